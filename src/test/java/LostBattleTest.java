/*
 * Removes own units 1 to 5 and leaves unit 0 on 1 health. The enemy turn, started from the battle
 * menu's end-of-turn entry, takes that last unit. The defeat dialog follows, and dismissing it
 * returns to the title with inBattle cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class LostBattleTest extends GameTest {

	@Test
	public void aLostBattleShowsTheDefeatAndReturnsToTheTitle() {
		newCampaignToBattle();
		for (int unit = 1; unit <= 5; unit++)
			remove(unit);
		units()[0].health = 1;
		// the battle menu: end of turn; the enemy takes the last own unit
		back();
		waitFor("the battle menu", () -> GameView.mode == 25);
		// One DOWN in the battle menu reaches entry 1, end of turn.
		press(DOWN);
		select();
		waitFor("the defeat message", () -> GameView.mode == 18 && "\u6211\u519b\u5931\u8d25".equals(get("dialogText")));
		assertEquals(0, units()[0].health);
		waitForDialog("the defeat message");
		press(SELECT);
		waitFor("the title", () -> GameView.mode == 3);
		assertFalse((Boolean) get("inBattle"));
	}
}
