/*
 * Checks that the game stops in two cases: when another screen is made current and when the
 * display turns to landscape, and that it runs again in both cases once the original display
 * returns.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class PauseTest {
	@Test
	public void hidingAndLandscapePauseTheGame() throws Exception {
		Emulator.toMenu(true);
		// Making a Form current hides the canvas, which stops the game and stores track 0 for
		// resuming.
		GloftSOFD.display.setCurrent(new Form("away"));
		Thread.sleep(300);
		assertTrue(GameEngine.stopped);
		assertEquals(0, Emulator.field("resumeTrack"));
		GloftSOFD.display.setCurrent(GloftSOFD.canvas);
		Thread.sleep(500);
		assertFalse(GameEngine.stopped);
		// Half a second back on the canvas should be enough for both resume fields to be reset to
		// -1.
		assertEquals(-1, Emulator.field("resumeDelay"));
		assertEquals(-1, Emulator.field("resumeTrack"));

		J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
		Rectangle portrait = display.getDisplayRectangle();
		rotate(display, new Rectangle(0, 0, 320, 240));
		assertTrue(GameEngine.landscape && GameEngine.stopped);
		// The frame count must not change during a 500 ms wait while the display is in landscape.
		int frames = GameEngine.frameCount;
		Thread.sleep(500);
		assertEquals(frames, GameEngine.frameCount);
		rotate(display, portrait);
		assertFalse(GameEngine.landscape || GameEngine.stopped);
		// The 500 ms wait inside rotate must give more than three new frames once the game runs
		// again.
		assertTrue(GameEngine.frameCount > frames + 3);
	}

	/**
	 * Changes the emulated display size the way turning the phone would, tells the MIDlet's
	 * display about the change, and repaints, then waits for the game to respond.
	 */
	private static void rotate(J2SEDeviceDisplay display, Rectangle size) throws Exception {
		display.setDisplayRectangle(size);
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		GloftSOFD.canvas.repaint();
		Thread.sleep(500);
	}
}
