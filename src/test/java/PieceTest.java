/*
 * Plays a level in the emulator and takes an item worth 100 points. It then checks that a fourth
 * health piece raises maximum health, and that the saved record keeps what was taken.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PieceTest {
	@Test
	public void fourthHealthPieceRaisesTheMaximumAndWhatIsTakenStaysTaken() throws Exception {
		Emulator.toMenu(false);
		Emulator.toPlay();
		Emulator.finishLevel();
		Emulator.playSelected();
		Emulator.walkTo(104);
		assertEquals(0, GameEngine.score);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		assertNull(GameEngine.findActorById(7));
		assertEquals(100, GameEngine.score);

		// Seeded at three so the next piece collected is the fourth, which resets the count to 0.
		GameEngine.healthPieces = 3;
		Emulator.holdUntil(Emulator.RIGHT, 32);
		Thread.sleep(1000);
		assertEquals(70, GameEngine.maxHealth);
		assertEquals(70, GameEngine.health);
		assertEquals(0, GameEngine.healthPieces);
		Emulator.press(Emulator.FIRE);
		Emulator.waitFor(8);
		Emulator.holdUntil(Emulator.RIGHT, 32);
		assertEquals(1, GameEngine.energyPieces);
		while (GameEngine.state == 32) {
			Emulator.press(Emulator.FIRE);
		}
		Emulator.finishLevel();
		byte[] record = Emulator.savedRecord();
		assertEquals(3, record[92]);
		assertEquals(7, record[172]);
		assertEquals(5, record[174]);
		assertEquals(6, record[176]);
	}
}
