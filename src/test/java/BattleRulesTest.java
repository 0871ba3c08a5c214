/*
 * Drives single GameView rules by reflection on a hand-made 11x9 field, with no frames or keys.
 * field() hands the shared terrain, unit and reach arrays to the game. place() rebuilds the units
 * and unit map for each case, and the helpers then call one rule and read back healthChange,
 * optionCodes or a reach row. Because the arrays are shared, each helper clears what it reuses
 * before the call.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** Damage, heal, the option menu and the flood fill, on an 11x9 field set up by hand. */
public class BattleRulesTest extends GameTest {

	/**
	 * All indexed [row][column]; GameView keeps these same arrays, so writes here are seen by the
	 * called rules.
	 */
	byte[][] terrain = new byte[9][11], map = new byte[9][11], reach = new byte[9][11];

	@Before
	public void field() {
		set("terrainMap", terrain);
		set("unitMap", map);
		set("reachMap", reach);
		set("mapCols", 11);
		set("mapRows", 9);
	}

	/** Units as the level file writes them: type, soldier type, health, attack, defence, column, row, side. */
	Sprite[] place(int[]... written) {
		// -1 marks an empty tile in the unit map.
		for (byte[] row : map)
			Arrays.fill(row, (byte) -1);
		Sprite[] units = new Sprite[written.length];
		for (int i = 0; i < units.length; i++) {
			int[] w = written[i];
			units[i] = new Sprite();
			// A zero is inserted after defence to match the byte layout load reads; column sits at
			// index 6, row at 7, side at 8.
			units[i].load(new byte[]{(byte) w[0], (byte) w[1], (byte) w[2], (byte) w[3], (byte) w[4], 0, (byte) w[5], (byte) w[6], (byte) w[7]});
			map[w[6]][w[5]] = (byte) i;
		}
		set("units", units);
		return units;
	}

	/** The damage an attack with the attack type does when the random tenth is nextInt's value. */
	int damage(int attack, int defence, int attackType, int next) {
		set("random", new Random() {
			public int nextInt() {
				return next;
			}
		});
		// Attacker at (0, 0) on side 0 and target at (1, 0) on side 1, side by side; both on 100
		// health so the health caps never cut the result.
		Sprite[] units = place(new int[]{100, 2, 100, attack, 0, 0, 0, 0}, new int[]{100, 2, 100, 0, defence, 1, 0, 1});
		set("attackType", attackType);
		call("computeDamage", 0, 1);
		assertEquals(1, units[0].acted);
		// healthChange is negative for damage, so it is negated.
		return -units[1].healthChange;
	}

	@Test
	public void damageByTheAttackDefenceDifferenceWithItsClamps() {
		// below -30, -30 to 50, above 50; a tenth either way by the random value
		assertEquals(3, damage(10, 50, 0, 3));
		assertEquals(24, damage(50, 40, 0, 3));
		assertEquals(21, damage(50, 40, 0, 0));
		assertEquals(26, damage(50, 40, 0, 6));
		assertEquals(45, damage(100, 40, 0, 3));
		// at most 50 and at least 1 before the skills
		assertEquals(50, damage(127, 0, 0, 3));
		assertEquals(1, damage(0, 127, 0, 3));
		// joint attack a quarter more, ten thousand and hundred steps two thirds, full strike double
		assertEquals(30, damage(50, 40, 1, 3));
		assertEquals(16, damage(50, 40, 2, 3));
		assertEquals(16, damage(50, 40, 5, 3));
		assertEquals(100, damage(127, 0, 3, 3));
		// After the full strike the striker loses 10 itself.
		assertEquals(-10, units()[0].healthChange);
		// never more than the target's or the striker's own health
		units()[1].health = 5;
		units()[0].health = 6;
		// attackType 3 and the fixed random from the last damage() call still hold.
		call("computeDamage", 0, 1);
		assertEquals(-5, units()[1].healthChange);
		assertEquals(-6, units()[0].healthChange);
	}

	@Test
	public void healsStopAtMaximumHealth() {
		Sprite unit = place(new int[]{100, 2, 100, 30, 30, 0, 0, 0})[0];
		unit.health = 80;
		// applyHeal returns 1 when health rose: 80 + 30 stops at 100, a change of 20; at full
		// health it returns 0 and changes nothing.
		assertEquals(1, (int) (Integer) call("applyHeal", 0, 30));
		assertEquals(20, unit.healthChange);
		unit.health = 100;
		assertEquals(0, (int) (Integer) call("applyHeal", 0, 30));
		assertEquals(0, unit.healthChange);
	}

	/** The options offered to the unit standing at (5, 4) with the others placed around it. */
	String options(int soldierType, int skill, int[]... others) {
		int[][] written = new int[others.length + 1][];
		written[0] = new int[]{100, soldierType, 100, 30, 30, 5, 4, 0};
		for (int i = 0; i < others.length; i++)
			written[i + 1] = new int[]{100, 2, 100, 30, 30, 5 + others[i][0], 4 + others[i][1], others[i][2]};
		place(written)[0].skill = (byte) skill;
		// The unit's own tile is marked as its move origin, so selecting it in state 1 opens the
		// option menu.
		reach[4][5] = 2;
		set("attackerIndex", 0);
		set("cursorCol", 5);
		set("cursorRow", 4);
		set("battleState", (byte) 1);
		// With the cursor on the unit itself this is a move of zero steps, and optionCodes is
		// filled for that tile.
		call("handleBattleSelect");
		return Arrays.toString((byte[]) get("optionCodes"));
	}

	@Test
	public void attackOnlyWithAnEnemyInRangeAndTheSkillByItsCost() {
		// infantry reach the 3x3, archers 20 tiles
		assertEquals("[0, 1]", options(2, 0, new int[]{1, 1, 1}));
		assertEquals("[1]", options(2, 0, new int[]{2, 1, 1}));
		assertEquals("[0, 1]", options(3, 0, new int[]{2, 1, 1}));
		// full strike wants an enemy on the four sides, joint attack one in the 3x3
		assertEquals("[0, 1]", options(2, 3, new int[]{1, 1, 1}));
		// The enemy directly below makes full strike (skill 3, code 4) available; the diagonal one
		// at 176 did not.
		assertEquals("[0, 4, 1]", options(2, 3, new int[]{0, 1, 1}));
		assertEquals("[0, 2, 1]", options(2, 1, new int[]{1, 1, 1}));
		// hundred steps: 24 tiles
		assertEquals("[6, 1]", options(2, 5, new int[]{0, -3, 1}));
		// (0, -3) is three rows up and inside; (3, 1) is four steps away and outside.
		assertEquals("[1]", options(2, 5, new int[]{3, 1, 1}));
		// rescue: a friend within 12 tiles, an enemy does not count
		assertEquals("[7, 1]", options(2, 6, new int[]{0, 2, 0}));
		// The friend at (2, 1) is three steps away, and the enemy at (0, 1) only brings back the
		// attack.
		assertEquals("[0, 1]", options(2, 6, new int[]{2, 1, 0}, new int[]{0, 1, 1}));
	}

	/** Floods from (1, 4) in a corridor along row 4, mountains elsewhere. */
	byte[] flood(int move, int[]... others) {
		// Every tile is made terrain 6 and row 4 is then cleared to 0, leaving a one-row corridor.
		for (byte[] row : terrain)
			Arrays.fill(row, (byte) 6);
		Arrays.fill(terrain[4], (byte) 0);
		int[][] written = new int[others.length + 1][];
		written[0] = new int[]{100, 1, 100, 30, 30, 1, 4, 0};
		for (int i = 0; i < others.length; i++)
			written[i + 1] = new int[]{100, 2, 100, 30, 30, others[i][0], others[i][1], others[i][2]};
		place(written);
		for (byte[] row : reach)
			Arrays.fill(row, (byte) 0);
		// reach is shared and written by the flood, so it is cleared and the start marked 2 before
		// each call.
		reach[4][1] = 2;
		call("floodFillMove", 1, 4, move, 0);
		// The tile above the start stays -1: it is not enterable.
		assertEquals(-1, reach[3][1]);
		return reach[4];
	}

	@Test
	public void theFloodStopsAtItsRangeAtUnitsAndBesideEnemies() {
		// With move 4 the flood reaches column 0 and columns 2 to 5; 0 marks tiles never reached.
		assertEquals("[1, 2, 1, 1, 1, 1, 0, 0, 0, 0, 0]", Arrays.toString(flood(4)));
		// an enemy above (3, 4): that tile is entered, not passed
		assertEquals("[1, 2, 1, 1, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(flood(4, new int[]{3, 3, 1})));
		// a friend on (2, 4) blocks the way
		assertEquals("[1, 2, -1, 0, 0, 0, 0, 0, 0, 0, 0]", Arrays.toString(flood(4, new int[]{2, 4, 0})));
	}
}
