/*
 * Wins the first battle and follows it to the next level. The test leaves enemy unit 6 at 1 health
 * and attacks it, then checks the closing line (dayCounter 255), the outro page and the victory
 * message. It ends on the intro of level 1 with its title and opening text.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WonBattleTest extends GameTest {

	@Test
	public void aWonBattlePlaysTheClosingLinesAndOutroThenTheNextIntro() {
		newCampaignToBattle();
		// At 1 health, unit 6 falls to any hit, so a single attack ends the battle.
		units()[6].health = 1;
		attackGeneral(0);
		waitFor("the closing line", () -> num("dayCounter") == 255 && GameView.mode == 19 && num("battleState") == 41);
		assertEquals("\u5218\u90a6: \u6c9b\u53bf\u5df2\u7834\uff0c\u5927\u5bb6\u8f9b\u82e6\u4e86\u3002", text());
		waitFor("the outro page", () -> GameView.mode == 16);
		assertEquals("\u6c9b\u53bf\u5df2\u4e0b\uff0c\u4f17\u4eba\u7686\u6765\u6295\u5954\u3002", text());
		back();
		waitForDialog("the victory message");
		assertEquals("\u6211\u519b\u80dc\u5229\uff01", text());
		press(SELECT);
		waitFor("the next intro", () -> GameView.mode == 16);
		assertEquals(1, num("levelIndex"));
		assertEquals("\u591c\u88ad\u4e30\u9091", get("levelTitle"));
		assertEquals("\u4e30\u9091\u5b88\u519b\u672a\u5907\uff0c\u4eca\u591c\u51fa\u5175\u3002", text());
	}
}
