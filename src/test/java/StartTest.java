import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start, as MicroEmulator does it: GloftSOFD builds GameEngine and its thread paints frames. */
public class StartTest {
	@Test
	public void startRunsTheGameLoop() throws Exception {
		org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GloftSOFD"});
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end && GameEngine.frameCount < 10) {
			Thread.sleep(50);
		}
		assertTrue(GloftSOFD.canvas != null && GloftSOFD.display.getCurrent() == GloftSOFD.canvas);
		assertTrue("frames painted: " + GameEngine.frameCount, GameEngine.frameCount >= 10);
		assertTrue("state " + GameEngine.state, GameEngine.state >= 1);
	}
}
