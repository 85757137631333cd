/*
 * Buys an upgrade with points: with 1000 the first upgrade level goes to 1 and the score drops by
 * 500, while with 10 the level stays and the menu index ends at 4.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ShopTest {
	@Test
	public void pointsBuyALevelOnlyWhenThereAreEnough() throws Exception {
		Emulator.toMenu(false);
		Emulator.toPlay();
		GameEngine.score = 1000;
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(31);
		Emulator.hold(Emulator.FIRE, 5000);
		assertEquals(1, Actor.upgradeLevels0[0]);
		assertEquals(500, GameEngine.score);
		Emulator.press(Emulator.FIRE);
		GameEngine.score = 10;
		Emulator.hold(Emulator.FIRE, 2000);
		assertEquals(1, Actor.upgradeLevels0[0]);
		assertEquals(4, GameEngine.menuIndex);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(8);
	}
}
