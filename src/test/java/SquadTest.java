/*
 * Enters the squad screen from a new game and presses select four times to cycle the first unit's
 * soldier type. After each press it checks the type's name and its shown attack and defence, which
 * are the base values plus the type bonuses. It then moves left to the start icon and begins the
 * battle. There it checks that the chosen bonuses are built into the unit's stats, that the day 1
 * banner and the two day-0 lines play, and that the player's turn follows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SquadTest extends GameTest {

	@Test
	public void selectCyclesTheSoldierTypeAndTheBattleTakesTheChoice() {
		toMainMenu();
		select();
		playUntil("the squad", () -> GameView.mode == 11);
		// The same sprite is kept so the checks after the battle starts see the chosen type.
		Sprite liu = units()[0];
		// cavalry as written: attack 40, defence 30
		String[] names = {"\u6b65\u5175", "\u5f13\u5175", "\u9a91\u5175", "\u6b65\u5175"};
		// From base 40/30: infantry 40/34 gives +0/+4, archers 36/30 give -4/+0, cavalry 44/26
		// gives +4/-4.
		int[][] shown = {{40, 34}, {36, 30}, {44, 26}, {40, 34}};
		for (int i = 0; i < names.length; i++) {
			// The old type is captured so the wait can notice the change.
			int soldierType = liu.soldierType;
			select();
			waitFor("a new soldier type", () -> liu.soldierType != soldierType);
			assertEquals(names[i], call("getSoldierTypeName", (int) liu.soldierType));
			assertEquals(shown[i][0], liu.attack + FallOfQin.attackBonus(liu.soldierType));
			assertEquals(shown[i][1], liu.defence + FallOfQin.defenceBonus(liu.soldierType));
		}
		press(LEFT);
		waitFor("the start icon", () -> num("selectedIndex") == 5);
		select();
		waitFor("day 1", () -> GameView.mode == 40 && num("battleState") == 21);
		// Infantry's bonus is now built in, 40 and 30+4, so the raw fields hold the shown values.
		assertEquals(40, liu.attack);
		assertEquals(34, liu.defence);
		assertEquals(3, liu.moveRange);
		// the others stay cavalry: attack up, defence down; the enemy keeps its values
		assertEquals(46, units()[1].attack);
		assertEquals(28, units()[1].defence);
		assertEquals(30, units()[6].attack);
		assertEquals("\u7b2c 1 \u65e5", get("dialogText"));
		waitFor("the first day-0 line", () -> GameView.mode == 19 && num("battleState") == 41);
		assertEquals("\u5218\u90a6: \u4f17\u5c06\u542c\u4ee4\uff0c\u62ff\u4e0b\u6c9b\u53bf\uff01", text());
		waitFor("the second day-0 line", () -> num("dialogueCursor") == 1 && num("battleState") == 41);
		assertEquals("\u5b50\u5a74: \u6765\u8005\u4f55\u4eba\uff0c\u7adf\u6562\u653b\u57ce\uff1f", text());
		waitFor("the player's turn", () -> GameView.mode == 40 && num("battleState") == 0);
		assertEquals(1, num("dayCounter"));
		// Both day-0 lines have been shown, so the cursor stands at 2.
		assertEquals(2, num("dialogueCursor"));
	}
}
