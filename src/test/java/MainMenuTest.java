/*
 * Moves the selection across the seven main menu items with keys, which wrap at both ends, and
 * with touches left, right and in the middle of the row at y 195.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void keysAndTouchesMoveThroughTheItemsAndSelect() throws Exception {
		Emulator.toMenu(false);
		assertEquals(0, GameEngine.selectedIndex);
		Emulator.press(Emulator.RIGHT);
		assertEquals(1, GameEngine.selectedIndex);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		assertEquals(6, GameEngine.selectedIndex);
		// A touch on the right side steps forward, so 6 wraps to 0.
		Emulator.touch(220, 195);
		assertEquals(0, GameEngine.selectedIndex);
		Emulator.touch(20, 195);
		Emulator.touch(20, 195);
		assertEquals(5, GameEngine.selectedIndex);
		// A middle touch opens the selected item 5, which is state 6.
		Emulator.touch(120, 195);
		Emulator.waitFor(6);
	}
}
