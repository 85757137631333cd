import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class LevelCompleteTest {
	@Test
	public void levelEndLeadsThroughTheShopAndUnlocksAndSavesTheNextLevel() throws Exception {
		Emulator.toMenu(false);
		Emulator.toPlay();
		Emulator.finishLevel();
		assertEquals(1, GameEngine.maxLevel);
		assertEquals(1, GameEngine.mapIndex);
		RecordStore store = RecordStore.openRecordStore("/dvseed.sav", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		assertEquals(1, record[15]);
		assertEquals(1, record[24]);
	}
}
