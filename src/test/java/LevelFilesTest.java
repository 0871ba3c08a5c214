/*
 * Loads all eight levels by reflection with the loop stopped. The test checks that each loads with
 * at least an 11x9 map and that dialogueDays starts with 0 and ends with -1. It also checks that
 * together the levels use victory kinds 0 to 4 and defeat kinds 0 to 2, and checks level 0's map
 * and units by value.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.BitSet;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class LevelFilesTest extends GameTest {

	@Test
	public void eachLevelLoadsAndTogetherTheyHoldEveryCondition() {
		// hidden, the title is not painted while the level fields change
		FallOfQin.display.setCurrent(new Form("levels"));
		waitFor("the loop to end", () -> gameThread() == null);
		BitSet victories = new BitSet(), defeats = new BitSet();
		for (int level = 0; level < 8; level++) {
			// loadLevel returns 0 for each of the eight levels.
			assertEquals(0, (int) (Integer) call("loadLevel", level));
			assertTrue(num("mapCols") >= 11 && num("mapRows") >= 9);
			for (byte[] c : (byte[][]) get("victoryConditions"))
				victories.set(c[0]);
			for (byte[] c : (byte[][]) get("defeatConditions"))
				defeats.set(c[0]);
			byte[] days = (byte[]) get("dialogueDays");
			assertEquals(0, days[0]);
			assertEquals(-1, days[days.length - 1]);
		}
		assertEquals("{0, 1, 2, 3, 4}", victories.toString());
		assertEquals("{0, 1, 2}", defeats.toString());
		// Level 0 is loaded last, so the fields read next are its own.
		call("loadLevel", 0);
		assertEquals("\u521d\u6218\u6c9b\u53bf", get("levelTitle"));
		assertEquals(14, num("mapCols"));
		assertEquals(10, num("mapRows"));
		// Terrain 3 at row 2, column 11.
		assertEquals(3, ((byte[][]) get("terrainMap"))[2][11]);
		Sprite[] units = units();
		assertEquals(10, units.length);
		assertEquals(51, units[6].type);
		assertEquals(7, units[6].column);
		assertEquals(4, units[6].row);
		assertEquals(1, units[6].side);
		assertEquals(4, units[5].skill);
	}
}
