import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CheatTest {
	@Test
	public void cheatSequenceUnlocksGodModeFlyingAndAllLevels() throws Exception {
		Emulator.toMenu(false);
		Emulator.cheat();
		Emulator.toPlay();
		Emulator.press('*');
		assertTrue(Actor.godMode && Actor.noDamage);
		assertEquals(50000, GameEngine.score);
		Emulator.press('#');
		Emulator.hold(Emulator.UP, 500);
		int y = GameEngine.player.posY;
		assertTrue(y < 260);
		// Flying cancels gravity, so with no key held the height must stay the same.
		Thread.sleep(500);
		assertEquals(y, GameEngine.player.posY);

		Emulator.quitToMenu();
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(19);
		Thread.sleep(1500);
		Emulator.press('*');
		assertEquals(11, GameEngine.maxLevel);
	}
}
