/*
 * Opens the settings screen two rows up from the main menu, flips its one vibrate row and checks
 * that leaving stores the cleared flag in bit 0 of record 1 of the para record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SettingsTest extends GameTest {

	@Test
	public void theMenuOpensSettingsSelectFlipsAndLeavingStoresTheFlag() throws Exception {
		toMainMenu();
		press(UP);
		press(UP);
		select();
		waitFor("the settings", () -> GameView.mode == 23);
		assertEquals(1, num("itemCount"));
		assertTrue((Boolean) get("settingVibrate"));
		select();
		waitFor("the row to flip", () -> !(Boolean) get("settingVibrate"));
		back();
		waitFor("the main menu", () -> GameView.mode == 20);
		RecordStore para = RecordStore.openRecordStore("para", false);
		assertEquals(0, para.getRecord(1)[0] & 1);
		para.closeRecordStore();
		set("settingVibrate", true);
		call("loadSettings");
		assertFalse((Boolean) get("settingVibrate"));
	}
}
