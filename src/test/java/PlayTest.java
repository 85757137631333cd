/*
 * Checks hero control end to end: walking right moves both hero and camera, UP jumps and lands
 * back at height 280, and FIRE starts an attack. A touch left of the hero then turns it and moves
 * it left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
	@Test
	public void heroWalksJumpsAndAttacksWithKeysAndTouches() throws Exception {
		Emulator.toMenu(false);
		Emulator.toPlay();
		Actor hero = GameEngine.player;
		assertTrue(hero.onGround);
		int x = hero.posX, camera = GameEngine.cameraX;
		Emulator.hold(Emulator.RIGHT, 1000);
		assertTrue(hero.posX > x + 40 && GameEngine.cameraX > camera);
		GloftSOFD.canvas.keyPressed(Emulator.UP);
		Thread.sleep(200);
		assertTrue(!hero.onGround && hero.posY < 280);
		GloftSOFD.canvas.keyReleased(Emulator.UP);
		Thread.sleep(1500);
		assertTrue(hero.onGround && hero.posY == 280);
		GloftSOFD.canvas.keyPressed(Emulator.FIRE);
		Thread.sleep(120);
		assertEquals(16, hero.anim);
		GloftSOFD.canvas.keyReleased(Emulator.FIRE);
		Thread.sleep(400);
		x = hero.posX;
		// Touch coordinates are screen-relative, so the camera offset is subtracted, aiming 60
		// pixels left of and 20 above the hero.
		Emulator.touch(hero.posX - GameEngine.cameraX - 60, hero.posY - GameEngine.cameraY - 20);
		assertTrue(hero.posX < x && hero.facingLeft);
		assertEquals(60, GameEngine.health);
	}
}
