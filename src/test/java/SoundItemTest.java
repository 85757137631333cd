/*
 * Moves three items right on the main menu to the sound entry. FIRE there turns sound on and
 * starts track 0, and a second FIRE after a second turns it off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundItemTest {
	@Test
	public void soundItemTurnsSoundAndMusicOnAndOff() throws Exception {
		Emulator.toMenu(false);
		assertFalse(GameEngine.soundEnabled);
		for (int i = 0; i < 3; i++) {
			Emulator.press(Emulator.RIGHT);
		}
		Emulator.press(Emulator.FIRE);
		assertTrue(GameEngine.soundEnabled);
		assertEquals(0, Emulator.field("currentTrack"));
		Thread.sleep(1000);
		Emulator.press(Emulator.FIRE);
		assertFalse(GameEngine.soundEnabled);
	}
}
