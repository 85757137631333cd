/*
 * Resumes play from the pause menu's first item, restarts the level with its second item, opens
 * Help with its fourth item, and backs out to play before quitting.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest {
	@Test
	public void pauseMenuItemsDoWhatTheySay() throws Exception {
		Emulator.toMenu(false);
		Emulator.toPlay();
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(14);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(8);

		Emulator.hold(Emulator.RIGHT, 800);
		// The hero must move past x 100 so that the restart visibly sends it back to x 60.
		assertTrue(GameEngine.player.posX > 100);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LEFT_SOFT);
		// The restart goes through a loading screen that needs fire presses before play comes
		// back.
		while (GameEngine.state != 8) {
			Emulator.press(Emulator.FIRE);
		}
		assertEquals(60, GameEngine.player.posX);

		Emulator.press(Emulator.LEFT_SOFT);
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.DOWN);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(5);
		// Leaving Help opens the pause menu (state 14) again, not play.
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(14);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(8);
		Emulator.quitToMenu();
	}
}
