/*
 * Starts levels 6, 9 and 10 after the cheat call and keeps each one's checkpoint x and hidden
 * layer. It then checks that both the pause menu's Restart and a later Continue from the main menu
 * bring them back.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestoreTest {
	@Test
	public void continueAndRestartBringBackLevelsSixNineAndTen() throws Exception {
		Emulator.toMenu(false);
		Emulator.cheat();
		for (int level : new int[] {6, 9, 10}) {
			// The loop only ends because each '0' press raises levelIndex.
			while (GameEngine.levelIndex < level) {
				Emulator.press('0');
			}
			Emulator.press('*');
			Emulator.playSelected();
			int checkpointX = GameEngine.player.posX, layer = GameEngine.hiddenLayer;
			restartAndCheck(level, checkpointX, layer);
			Emulator.quitToMenu();
			// Continue from the menu must land on the same level and checkpoint.
			Emulator.press(Emulator.FIRE);
			Emulator.playSelected();
			assertEquals(level, GameEngine.levelIndex);
			assertEquals(checkpointX, GameEngine.player.posX);
			restartAndCheck(level, checkpointX, layer);
			Emulator.quitToMenu();
		}
	}

	/** Walks away, then the pause menu's Restart: play again at the checkpoint, the layers as on a fresh load. */
	private static void restartAndCheck(int level, int checkpointX, int layer) throws Exception {
		Emulator.hold(Emulator.RIGHT, 800);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(8);
		assertEquals(level, GameEngine.levelIndex);
		assertEquals(checkpointX, GameEngine.player.posX);
		assertEquals(layer, GameEngine.hiddenLayer);
	}
}
