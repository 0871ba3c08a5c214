/*
 * Saves into slot 2 and checks the slot names in the save list: the level title and day for slot
 * 2, and empty for slot 1. It also runs FallOfQin's string encoding both ways.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SaveTest extends GameTest {

	@Test
	public void savingIntoASlotNamesTheLevelAndDayInTheList() {
		newCampaignToBattle();
		records(0);
		waitFor("the save list", () -> GameView.mode == 30);
		// slots 1 to 9: the autosave slot is not offered
		assertEquals(9, num("itemCount"));
		// DOWN moves to the second entry, slot 2; names are indexed by slot, so [2] gets the save.
		press(DOWN);
		select();
		waitFor("the battle", () -> GameView.mode == 40);
		records(0);
		waitFor("the save list", () -> GameView.mode == 30);
		assertEquals("2.\u521d\u6218\u6c9b\u53bf \u7b2c1\u65e5", ((String[]) get("saveSlotNames"))[2]);
		assertEquals("1.\u65e0\u8bb0\u5f55", ((String[]) get("saveSlotNames"))[1]);
		// a title with nothing behind it, and one that starts past the first bytes
		byte[] title = FallOfQin.encodeString("A.\u521d\u6218");
		assertEquals("A.\u521d\u6218", FallOfQin.decodeString(title, 0, title.length));
		// Offset 4 skips the two characters before the title, so each character takes two bytes
		// here.
		assertEquals("\u521d\u6218", FallOfQin.decodeString(title, 4, 4));
	}
}
