/*
 * Starts a new campaign and checks each stage up to the squad screen: intro page, level title, the
 * rules dialog and the five generals' types. Each stage is left with its own key or waited out.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NewCampaignTest extends GameTest {

	@Test
	public void introTitleRulesThenTheSquadOfLevelZero() {
		toMainMenu();
		select();
		waitFor("the intro page", () -> GameView.mode == 16);
		assertEquals("\u79e6\u5175\u9a7b\u5b88\u6c9b\u53bf\uff0c\u6211\u519b\u8d77\u5175\u653b\u57ce\u3002", text());
		// The left soft key skips the intro page.
		back();
		waitFor("the level title", () -> GameView.mode == 19 && num("dialogNext") == 13);
		assertEquals("\u521d\u6218\u6c9b\u53bf", get("levelTitle"));
		waitForDialog("the rules");
		assertEquals("\u521d\u6218\u6c9b\u53bf", get("dialogText"));
		assertEquals("\u80dc\u5229\u6761\u4ef6:\n  1.\u5b50\u5a74\u64a4\u9000\n\u5931\u8d25\u6761\u4ef6:\n  1.\u5168\u519b\u8986\u6ca1\n", get("ruleText"));
		// The line breaks of ruleText split it into screen lines, so the joined text has none.
		assertEquals("\u80dc\u5229\u6761\u4ef6:  1.\u5b50\u5a74\u64a4\u9000\u5931\u8d25\u6761\u4ef6:  1.\u5168\u519b\u8986\u6ca1", text());
		press(SELECT);
		waitFor("the squad", () -> GameView.mode == 11);
		// five generals and the start icon
		assertEquals(6, num("itemCount"));
		// The types of the first five units, in order.
		int[] generals = {1, 6, 5, 7, 2};
		for (int i = 0; i < generals.length; i++)
			assertEquals(generals[i], units()[i].type);
	}
}
