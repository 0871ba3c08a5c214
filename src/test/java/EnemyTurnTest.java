/*
 * Ends day 1 through the battle menu. The test checks the autosave in slot A, taken before the
 * enemies move, against the record store, and checks that the enemies strike only the weakest own
 * unit and heal their hurt unit. On the new day every unit is unacted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EnemyTurnTest extends GameTest {

	@Test
	public void autosaveThenEnemiesStrikeTheWeakestAndHealThenTheNextDay() throws Exception {
		newCampaignToBattle();
		Sprite[] units = units();
		// 刘邦 is the weakest own unit: defence 26 + health 70
		units[0].health = 70;
		// Enemy unit 8 on 20 health shows the heal.
		units[8].health = 20;
		menu(1);
		waitFor("the next day's line", () -> num("dayCounter") == 2 && num("battleState") == 41);
		assertEquals("\u5468\u52c3: \u654c\u519b\u6e10\u5f31\uff0c\u518d\u52a0\u628a\u52b2\u3002", text());
		// slot A holds the field from before the enemies moved
		assertEquals("A.\u521d\u6218\u6c9b\u53bf \u7b2c1\u65e5", ((String[]) get("saveSlotNames"))[0]);
		RecordStore store = RecordStore.openRecordStore("save", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The offset starts from the value stored at index 5 plus 7, then skips six 12-byte unit
		// entries to reach unit 6; type, column (+6) and row (+7) still show (7, 4).
		int general = record[5] + 7 + 6 * 12;
		assertEquals(51, record[general]);
		assertEquals(7, record[general + 6]);
		assertEquals(4, record[general + 7]);
		// The live general has moved since the save.
		assertTrue(units[6].column != 7 || units[6].row != 4);
		assertTrue("struck " + units[0].health, units[0].health > 0 && units[0].health < 70);
		// Only unit 0 was struck; units 1 to 4 keep full health.
		for (int own = 1; own < 5; own++)
			assertEquals(100, units[own].health);
		assertTrue("healed " + units[8].health, units[8].health > 20);
		waitFor("day 2", () -> GameView.mode == 40 && num("battleState") == 0);
		for (Sprite unit : units)
			assertEquals(0, unit.acted);
	}
}
