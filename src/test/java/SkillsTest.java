/*
 * Runs each unit's skill on a fresh level 0 battle and checks damage, healing and which units end
 * up acted. Before every test, freshBattle starts a new campaign and keeps its units. skill moves
 * a unit and calls useSkill. useSkill waits through battleState 3 (target), 33 (skill running) and
 * 0 (next pick). Expected damage ranges come from the attack and defence figures noted beside each
 * check.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Each skill from the option menu, on a fresh level 0 battle. */
public class SkillsTest extends GameTest {

	/**
	 * The sprites of the current battle, taken once per test so that index n always means the same
	 * unit.
	 */
	Sprite[] units;

	@Before
	public void freshBattle() {
		// Any mode but the start mode 3 means an earlier test left a battle open, so the test
		// waits for a pick and uses menu(4) before starting again.
		if (GameView.mode != 3) {
			waitFor("a pick", () -> GameView.mode == 40 && num("battleState") == 0);
			menu(4);
		}
		newCampaignToBattle();
		units = units();
	}

	/** Moves the unit to the destination and runs its skill on the target tile, to the next pick. */
	void skill(int unit, int col, int row, int targetCol, int targetRow) {
		moveUnit(unit, col, row);
		useSkill(unit, targetCol, targetRow);
	}

	/** Runs the skill of the unit whose option menu is open; a negative column needs no target. */
	void useSkill(int unit, int targetCol, int targetRow) {
		// Each skill's option sits one past the unit's skill value.
		option(units[unit].skill + 1);
		if (targetCol >= 0) {
			waitFor("the target step", () -> num("battleState") == 3);
			cursorTo(targetCol, targetRow);
			select();
		}
		waitFor("the skill", () -> num("battleState") == 33);
		waitFor("the next pick", () -> num("battleState") == 0);
		// acted set to 1 shows the skill spent the unit's turn.
		assertEquals(1, units[unit].acted);
	}

	static void between(int low, int high, int value) {
		assertTrue(value + " not in " + low + ".." + high, value >= low && value <= high);
	}

	@Test
	public void jointAttackTakesInEveryUnactedFriendAroundTheTarget() {
		// unitMap is indexed [row][column], so moving unit 2 to column 7, row 3 clears its old
		// cell and fills the new one, which keeps map and sprite in step beside the target at 7,4.
		units[2].column = 7;
		units[2].row = 3;
		unitMap()[3][3] = -1;
		unitMap()[3][7] = 2;
		skill(0, 6, 4, 7, 4);
		assertEquals(1, units[2].acted);
		// Unit 4 is not beside the target, so it stays unacted.
		assertEquals(0, units[4].acted);
		assertTrue(units[6].health < 60);
	}

	@Test
	public void tenThousandHitsEveryEnemyAroundTheUnit() {
		skill(1, 6, 4, -1, -1);
		// attack 46 on defence 20: 28..35, two thirds of it
		between(60 - 23, 60 - 18, units[6].health);
		between(50 - 23, 50 - 18, units[7].health);
		// Unit 8 lies outside the area and keeps its 50.
		assertEquals(50, units[8].health);
	}

	@Test
	public void fullStrikeDoublesTheDamageAndHurtsTheAttacker() {
		units[7].maxHealth = units[7].health = 100;
		skill(2, 6, 4, 6, 5);
		// attack 49 on defence 20: base 33, 29..36, doubled
		between(100 - 72, 100 - 58, units[7].health);
		// The attacker loses health from its own strike.
		between(88, 92, units[2].health);
	}

	@Test
	public void supplyHealsFriendsAroundTheTileMostAtTheCentreNeverAboveMax() {
		units[0].health = 40;
		units[4].health = 90;
		skill(5, 2, 5, 3, 4);
		// From 40, a result of 85..95 means the centre heals about 45..55.
		between(85, 95, units[0].health);
		// 90 plus any heal is capped at the maximum of 100.
		assertEquals(100, units[4].health);
		assertEquals(100, units[2].health);
	}

	@Test
	public void hundredStepsReachesFarWithTwoThirdsDamage() {
		// The unit is moved without useSkill so the option codes can be read before choosing.
		moveUnit(3, 4, 6);
		// no enemy beside the unit: no attack, only the skill and defend
		assertEquals("[6, 1]", java.util.Arrays.toString((byte[]) get("optionCodes")));
		useSkill(3, 7, 6);
		// attack 42 on defence 18: base 31, 27..34, two thirds of it
		between(50 - 22, 50 - 18, units[8].health);
	}

	@Test
	public void rescueHealsOneFriend() {
		units[0].health = 60;
		units[2].health = 60;
		skill(4, 2, 4, 3, 4);
		between(82, 88, units[0].health);
		// Only the targeted friend is healed.
		assertEquals(60, units[2].health);
	}
}
