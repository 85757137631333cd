import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

/** Starts the MIDlet in MicroEmulator's headless mode and drives it with key presses and touches. */
final class Emulator {
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static void start() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", "GloftSOFD.jad",
				"GloftSOFD"});
	}

	/** Boots, answers the sound question and leaves the title screen: ends on the main menu. */
	static void toMenu(boolean sound) throws Exception {
		start();
		waitFor(23);
		press(sound ? LEFT_SOFT : RIGHT_SOFT);
		waitFor(18);
		press(FIRE);
		waitFor(2);
	}

	/** From the main menu: New Game, the story, the first map of the level select, the loading. */
	static void toPlay() throws Exception {
		press(FIRE);
		waitFor(20);
		press(LEFT_SOFT);
		waitFor(19);
		playSelected();
	}

	/** From the level select: the map under the cursor, loaded and started. */
	static void playSelected() throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (GameEngine.state == 19 && System.currentTimeMillis() < end) {
			press(FIRE);
			Thread.sleep(500);
		}
		waitFor(9);
		while (GameEngine.state == 9) {
			press(FIRE);
		}
		waitFor(8);
	}

	/** From play: the pause menu's Main menu item, confirmed. */
	static void quitToMenu() throws Exception {
		press(LEFT_SOFT);
		for (int i = 0; i < 4; i++) {
			press(DOWN);
		}
		press(FIRE);
		press(LEFT_SOFT);
		waitFor(2);
	}

	/** Holds a key until the game reaches the state. */
	static void holdUntil(int key, int state) throws Exception {
		GloftSOFD.canvas.keyPressed(key);
		waitFor(state);
		GloftSOFD.canvas.keyReleased(key);
	}

	/** From play: walks to the level's end, confirms its panel and leaves the shop. Ends on the level select. */
	static void finishLevel() throws Exception {
		holdUntil(RIGHT, 15);
		while (GameEngine.state == 15) {
			press(FIRE);
		}
		waitFor(31);
		press(RIGHT_SOFT);
		waitFor(19);
	}

	/** Walks right until the hero stands at x or beyond. */
	static void walkTo(int x) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		GloftSOFD.canvas.keyPressed(RIGHT);
		while (GameEngine.player.posX < x && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		GloftSOFD.canvas.keyReleased(RIGHT);
		assertTrue(GameEngine.player.posX >= x);
		Thread.sleep(300);
	}

	/** On the main menu: the cheat sequence 1, 0, 0, 5. */
	static void cheat() throws Exception {
		for (int key : new int[] {'1', '0', '0', '5'}) {
			press(key);
		}
	}

	static void hold(int key, int millis) throws Exception {
		GloftSOFD.canvas.keyPressed(key);
		Thread.sleep(millis);
		GloftSOFD.canvas.keyReleased(key);
		Thread.sleep(300);
	}

	static void press(int key) throws Exception {
		hold(key, 150);
	}

	static void touch(int x, int y) throws Exception {
		GloftSOFD.canvas.pointerPressed(x, y);
		Thread.sleep(150);
		GloftSOFD.canvas.pointerReleased(x, y);
		Thread.sleep(200);
	}

	/** The game's save record as it is stored. */
	static byte[] savedRecord() throws Exception {
		RecordStore store = RecordStore.openRecordStore("/dvseed.sav", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	/** A private field of GameEngine, read as the game left it. */
	static Object field(String name) throws Exception {
		java.lang.reflect.Field f = GameEngine.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	static void waitFor(int state) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (GameEngine.state != state && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		assertEquals(state, GameEngine.state);
	}
}
