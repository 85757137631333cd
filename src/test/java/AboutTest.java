/*
 * Opens the About screen from the main menu and checks that its text, string 28 of the first menu
 * table, ends with the version.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
	@Test
	public void aboutShowsTheMidletVersion() throws Exception {
		Emulator.toMenu(false);
		// From item 0, two presses left wrap round to item 5.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(6);
		String about = ((String[][]) Emulator.field("menuText"))[0][28];
		assertTrue(about, about.endsWith(" 1.0.0"));
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(2);
	}
}
