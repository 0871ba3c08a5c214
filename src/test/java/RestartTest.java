/*
 * Moves unit 0 and defends, then restarts through the records menu. The level plays from its intro
 * again up to day 1, with unit 0 back on (3, 4) and not acted.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RestartTest extends GameTest {

	@Test
	public void restartPlaysTheLevelAgainFromItsIntro() {
		newCampaignToBattle();
		moveUnit(0, 6, 4);
		option(1);
		waitFor("the next pick", () -> num("battleState") == 0);
		// Entry 2 of the records menu restarts the level.
		records(2);
		waitFor("the intro page", () -> GameView.mode == 16);
		assertEquals("\u79e6\u5175\u9a7b\u5b88\u6c9b\u53bf\uff0c\u6211\u519b\u8d77\u5175\u653b\u57ce\u3002", text());
		playUntil("the squad", () -> GameView.mode == 11);
		press(LEFT);
		select();
		playUntil("day 1", () -> GameView.mode == 40 && num("battleState") == 0);
		assertEquals(1, num("dayCounter"));
		assertEquals(0, unitMap()[4][3]);
		assertEquals(0, units()[0].acted);
	}
}
