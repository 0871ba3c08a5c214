/*
 * Covers the battle menu from an empty tile: next unit, conditions and retreat. Its entries are
 * reached by index with the cursor moving down, and retreat (entry 4) ends the battle at the title
 * with inBattle cleared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class BattleMenuTest extends GameTest {

	@Test
	public void nextUnitConditionsAndRetreat() {
		newCampaignToBattle();
		// select on an empty tile opens the menu; the next unit is the first unacted one
		cursorTo(4, 4);
		select();
		waitFor("the battle menu", () -> GameView.mode == 25);
		assertEquals(5, num("itemCount"));
		select();
		waitFor("the battle", () -> GameView.mode == 40);
		// Unit 0 stands on (3, 4) at the start, so the cursor jumps there.
		assertEquals(3, num("cursorCol"));
		assertEquals(4, num("cursorRow"));
		menu(2);
		waitForDialog("the conditions");
		// text() joins the lines without separators, so the rule text's line breaks do not appear
		// here.
		assertEquals(get("levelTitle"), get("dialogText"));
		assertEquals("\u80dc\u5229\u6761\u4ef6:  1.\u5b50\u5a74\u64a4\u9000\u5931\u8d25\u6761\u4ef6:  1.\u5168\u519b\u8986\u6ca1", text());
		press(SELECT);
		waitFor("the battle", () -> GameView.mode == 40 && num("battleState") == 0);
		menu(4);
		waitFor("the title", () -> GameView.mode == 3);
		assertFalse((Boolean) get("inBattle"));
	}
}
