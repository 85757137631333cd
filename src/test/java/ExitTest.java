/*
 * Confirms the exit item, one left of the first, and checks that after state 11 the MIDlet is no
 * longer the emulator's current one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitConfirmedEndsTheLoopAndTheMidlet() throws Exception {
		Emulator.toMenu(false);
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.FIRE);
		assertEquals(true, Emulator.field("submenuOpen"));
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(11);
		// This gives the MIDlet time to close before the bridge is queried.
		Thread.sleep(500);
		assertNotSame(GloftSOFD.instance, org.microemu.MIDletBridge.getCurrentMIDlet());
	}
}
