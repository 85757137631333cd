/*
 * Walks a little way into the first level, checks the save record, quits, and checks that the
 * selected menu item goes back to level 0 with the hero at x 60.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void continueGoesBackToTheSavedLevel() throws Exception {
		Emulator.toMenu(false);
		Emulator.toPlay();
		Emulator.hold(Emulator.RIGHT, 800);
		RecordStore store = RecordStore.openRecordStore("/dvseed.sav", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// Bytes 16 and 18 of the saved record must read 1 and 60 after the walk.
		assertEquals(1, record[16]);
		assertEquals(60, record[18]);

		Emulator.quitToMenu();
		assertEquals(2, Emulator.field("currentMenu"));
		assertEquals(1, GameEngine.selectedIndex);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(9);
		// The loading screen (state 9) needs fire presses before play starts.
		while (GameEngine.state == 9) {
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitFor(8);
		assertEquals(0, GameEngine.levelIndex);
		assertEquals(60, GameEngine.player.posX);
	}
}
