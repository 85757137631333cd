/*
 * Opens two menu items that lead to state 7, leaves the second with the left soft key and a touch,
 * and checks that the status byte and its saved copy have bits 16 and 32 set.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinkItemsTest {
	@Test
	public void linkItemsSaveTheirFlagAndOpenTheLinkScreen() throws Exception {
		Emulator.toMenu(false);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(7);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(2);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(7);
		Emulator.press(Emulator.LEFT_SOFT);
		// This touch near the lower right corner leaves the link screen and returns to the menu.
		Emulator.touch(230, 250);
		Emulator.waitFor(2);
		assertEquals(16 | 32, GameEngine.statusByte);
		assertEquals(16 | 32, GameEngine.saveData[10]);
	}
}
