/*
 * Saves a changed field on day 1 into slot 1, plays on and alters it, then loads slot 1 in battle
 * and checks the saved field comes back. Ending the turn autosaves into slot A. The battle is then
 * left, and the same field is loaded from slot A through the main menu. Both loads must lead on to
 * the same day-2 line.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoadTest extends GameTest {

	static final String DAY_ONE_LINE = "\u5468\u52c3: \u654c\u519b\u6e10\u5f31\uff0c\u518d\u52a0\u628a\u52b2\u3002";

	static void load(int slot) {
		choose(slot);
		// Dialogs between the load and the battle are skipped.
		playUntil("the loaded battle", () -> GameView.mode == 40 && num("battleState") == 0);
	}

	/** The field as saved on day 1: 刘邦 moved and done, the enemy troops fallen, the general hurt. */
	static void assertSavedField() {
		Sprite[] units = units();
		assertEquals(1, num("dayCounter"));
		// Unit 0 on (6, 4) and unit 1 on (3, 5); (6, 5) stays empty because unit 7 fell.
		assertEquals(0, unitMap()[4][6]);
		assertEquals(1, units[0].acted);
		assertEquals(1, unitMap()[5][3]);
		assertEquals(-1, unitMap()[5][6]);
		int live = 0;
		for (Sprite unit : units)
			live += unit.health > 0 ? 1 : 0;
		assertEquals(9, live);
		// The general is found by its tile (7, 4) rather than by index.
		Sprite general = units[unitMap()[4][7]];
		assertEquals(51, general.type);
		assertEquals(33, general.health);
	}

	/** Ends the turn: the day-1 line opens day 2. */
	static void endTurnToDayTwo() {
		menu(1);
		waitFor("the day-1 line", () -> num("dayCounter") == 2 && num("battleState") == 41);
		assertEquals(DAY_ONE_LINE, text());
		waitFor("day 2", () -> GameView.mode == 40 && num("battleState") == 0);
	}

	@Test
	public void slotsLoadInBattleAndFromTheMainMenuAndSoDoesTheAutosave() {
		newCampaignToBattle();
		// Unit 7's fall and the general's 33 health are what the saved field must show.
		remove(7);
		units()[6].health = 33;
		moveUnit(0, 6, 4);
		option(1);
		waitFor("the next pick", () -> num("battleState") == 0);
		records(0);
		waitFor("the save list", () -> GameView.mode == 30);
		// The save list's first entry is slot 1, so select saves there.
		select();
		waitFor("the battle", () -> GameView.mode == 40);
		// play on, then load slot 1 in battle
		moveUnit(1, 4, 5);
		option(1);
		waitFor("the next pick", () -> num("battleState") == 0);
		// Moving unit 1 and setting 10 health come after the save, so the load must undo them.
		units()[6].health = 10;
		records(1);
		waitFor("the load list", () -> GameView.mode == 31);
		// In the load list, entry 1 is slot 1.
		load(1);
		assertSavedField();
		endTurnToDayTwo();

		// from the main menu: the autosave made as day 1 ended
		menu(4);
		toMainMenu();
		press(DOWN);
		select();
		waitFor("the load list", () -> GameView.mode == 31);
		assertEquals("A.\u521d\u6218\u6c9b\u53bf \u7b2c1\u65e5", ((String[]) get("saveSlotNames"))[0]);
		// Entry 0 is slot A, the autosave.
		load(0);
		assertSavedField();
		endTurnToDayTwo();
	}
}
