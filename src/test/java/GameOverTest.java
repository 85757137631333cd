/*
 * With the cheat on, plays level 1 and checks that god mode keeps health at 60 by the enemy, that
 * without it the game ends, and that a retry or a replay restores health and position.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void enemyBlowsEndTheGameUnlessGodModeIsOn() throws Exception {
		Emulator.toMenu(false);
		Emulator.cheat();
		Emulator.toPlay();
		Emulator.finishLevel();
		Emulator.playSelected();
		assertEquals(1, GameEngine.levelIndex);
		Emulator.press('*');
		Emulator.walkTo(130);
		Thread.sleep(1500);
		assertEquals(60, GameEngine.health);

		// The second '*' is expected to turn god mode off, so the enemy's blows bring the game to
		// state 12.
		Emulator.press('*');
		Emulator.waitFor(12);
		assertEquals(0, GameEngine.health);
		Emulator.press(Emulator.LEFT_SOFT);
		Emulator.waitFor(8);
		assertEquals(60, GameEngine.health);
		assertEquals(60, GameEngine.player.posX);

		// With health 10, one blow of 10 reaches 0 and ends the game.
		GameEngine.health = 10;
		Emulator.holdUntil(Emulator.RIGHT, 12);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(19);
		Emulator.playSelected();
		assertEquals(1, GameEngine.levelIndex);
		assertEquals(60, GameEngine.health);
	}
}
