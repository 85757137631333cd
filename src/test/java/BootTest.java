/*
 * Boots with sound on and checks that the title track 0 plays, the menu text is loaded and the
 * sine table is filled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BootTest {
	@Test
	public void bootLoadsThenYesStartsTheTitleMusic() throws Exception {
		Emulator.toMenu(true);
		assertTrue(GameEngine.soundEnabled);
		assertEquals(0, Emulator.field("currentTrack"));
		assertTrue(((String[][]) Emulator.field("menuText"))[0] != null && GameEngine.sineTable[64] == 256);
	}
}
