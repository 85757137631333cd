/*
 * Starts with 1000 points, walks to the end of the first level and holds fire in the shop, then
 * checks the upgrade, the unlocked level, the map and their saved bytes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelCompleteTest {
	@Test
	public void levelEndLeadsThroughTheShopAndSavesItsUpgradeAndTheNextLevel() throws Exception {
		Emulator.toMenu(false);
		Emulator.toPlay();
		GameEngine.score = 1000;
		Emulator.holdUntil(Emulator.RIGHT, 15);
		while (GameEngine.state == 15) {
			Emulator.press(Emulator.FIRE);
		}
		Emulator.waitFor(31);
		// Holding fire for five seconds in the shop is expected to buy one level of upgrade 0.
		Emulator.hold(Emulator.FIRE, 5000);
		Emulator.press(Emulator.RIGHT_SOFT);
		Emulator.waitFor(19);
		assertEquals(1, Actor.upgradeLevels0[0]);
		assertEquals(1, GameEngine.maxLevel);
		assertEquals(1, GameEngine.mapIndex);
		byte[] record = Emulator.savedRecord();
		assertEquals(1, record[15]);
		assertEquals(1, record[24]);
		assertEquals(1, record[32]);
	}
}
