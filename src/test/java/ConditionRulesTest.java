/*
 * Calls checkUnitConditions, checkDayConditions and checkTerrainWin directly, with conditions
 * written as {kind, value} pairs. A positive result names a victory and a negative one a defeat.
 * Every unit is loaded on row 0 at the column equal to its index, so moving a unit's column puts
 * it on a different terrain.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** checkUnitConditions, checkDayConditions and checkTerrainWin on a small field of four units. */
public class ConditionRulesTest extends GameTest {

	Sprite[] units;

	@Before
	public void field() {
		// own general (index 0), own troops (1), enemy general (2), enemy troops (3)
		units = new Sprite[4];
		// {type, side} for each unit; the rest of the bytes are shared.
		int[][] written = {{1, 0}, {100, 0}, {51, 1}, {100, 1}};
		for (int i = 0; i < 4; i++) {
			units[i] = new Sprite();
			// Column i, row 0; health 50 for all.
			units[i].load(new byte[]{(byte) written[i][0], 2, 50, 30, 30, 0, (byte) i, 0, (byte) written[i][1]});
		}
		set("units", units);
		// terrain row: plain, village, bridge, bridge
		set("terrainMap", new byte[][]{{0, 3, 1, 2}});
	}

	int defeat(byte[][] victory, byte[][] defeat) {
		set("victoryConditions", victory);
		set("defeatConditions", defeat);
		return (Integer) call("checkUnitConditions");
	}

	@Test
	public void fallenGeneralsAndWipedOutSidesWithDefeatFirst() {
		byte[][] victory = {{1, 2}, {0, 0}}, defeat = {{0, 0}, {1, 0}};
		// {1, 2} is met only once unit 2 has fallen; victory {0, 0} is met once both enemies are
		// down, and defeat {0, 0} once both own units are down.
		assertEquals(0, defeat(victory, defeat));
		units[3].health = 0;
		assertEquals(0, defeat(victory, defeat));
		units[2].health = 0;
		// both victory conditions hold: the last one is reported
		assertEquals(2, defeat(victory, defeat));
		units[3].health = 50;
		assertEquals(1, defeat(victory, defeat));
		units[0].health = 0;
		// Defeat {1, 0} is met once unit 0 falls, reported as -2 although both victories still
		// hold.
		assertEquals(-2, defeat(victory, defeat));
		units[1].health = 0;
		units[3].health = 0;
		// With both own units down, -1 is reported rather than -2.
		assertEquals(-1, defeat(victory, defeat));
	}

	@Test
	public void dayLimitsWithDefeatFirst() {
		set("victoryConditions", new byte[][]{{2, 3}});
		set("defeatConditions", new byte[][]{{0, 0}, {2, 5}});
		// {day, expected}: the victory on day 3 holds from day 3 on, but the day-5 defeat wins
		// over it.
		int[][] dayResult = {{2, 0}, {3, 1}, {4, 1}, {5, -2}};
		for (int[] c : dayResult) {
			set("dayCounter", c[0]);
			assertEquals("day " + c[0], c[1], (int) (Integer) call("checkDayConditions"));
		}
	}

	@Test
	public void villageAndBridgeReachedByTheNamedGeneral() {
		set("victoryConditions", new byte[][]{{3, 0}, {4, 1}});
		// Unit 0 starts on plain and unit 1 on the village, neither matching its condition.
		assertEquals(0, (int) (Integer) call("checkTerrainWin"));
		units[0].column = 1;
		assertEquals(3, (int) (Integer) call("checkTerrainWin"));
		units[0].column = 2;
		// Column 2 is a bridge, but only unit 1 is named for the bridge.
		assertEquals(0, (int) (Integer) call("checkTerrainWin"));
		units[1].column = 3;
		assertEquals(4, (int) (Integer) call("checkTerrainWin"));
		units[1].column = 1;
		// The village does not meet unit 1's bridge condition.
		assertEquals(0, (int) (Integer) call("checkTerrainWin"));
	}
}
