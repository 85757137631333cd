/*
 * Unlocks up to level 2 and saves, then checks that the level select cursor stops at map 2 however
 * far it moves right.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
	@Test
	public void levelSelectOffersTheUnlockedLevelsOnly() throws Exception {
		Emulator.toMenu(false);
		Emulator.toPlay();
		GameEngine.maxLevel = 2;
		GameEngine.saveCheckpoint();
		Emulator.quitToMenu();
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(19);
		// These pauses let the level select settle before and between cursor moves.
		Thread.sleep(1500);
		for (int i = 0; i < 4; i++) {
			Emulator.press(Emulator.RIGHT);
			Thread.sleep(500);
		}
		assertEquals(2, GameEngine.mapIndex);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(9);
		assertEquals(2, GameEngine.levelIndex);
	}
}
