/*
 * Uses the cheat to load the last level, walks to its end and follows the ending back to the menu,
 * checking the level indices, the unlocked count and saved byte 14.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
	@Test
	public void lastLevelLeadsThroughTheEndingToTheCreditsAndTheMenu() throws Exception {
		Emulator.toMenu(false);
		Emulator.cheat();
		// After the cheat, the ten presses of 0 and then '*' are expected to load level index 10.
		for (int i = 0; i < 10; i++) {
			Emulator.press('0');
		}
		Emulator.press('*');
		Emulator.waitFor(9);
		assertEquals(10, GameEngine.levelIndex);
		while (GameEngine.state == 9) {
			Emulator.press(Emulator.FIRE);
		}
		// The end of this level leads straight to another loading, of index 16.
		Emulator.holdUntil(Emulator.RIGHT, 9);
		assertEquals(16, GameEngine.levelIndex);
		assertEquals(11, GameEngine.maxLevel);
		while (GameEngine.state == 9) {
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitFor(6);
		assertEquals(false, GameEngine.overlayShown);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(2);
		assertEquals(10, GameEngine.saveData[14]);
	}
}
