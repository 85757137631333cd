/*
 * Opens Help, three items left of the first, and checks that the left soft key steps through four
 * pages and wraps.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpHasFourPagesWithNextAndBack() throws Exception {
		Emulator.toMenu(false);
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.LEFT);
		}
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(5);
		for (int page = 1; page <= 4; page++) {
			Emulator.press(Emulator.LEFT_SOFT);
			// The page index goes 1, 2, 3 and then wraps to 0 on the fourth press.
			assertEquals(page % 4, GameEngine.selectedIndex);
		}
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(2);
	}
}
