/*
 * Picks unit 0 at (3, 4) and checks its move area. The test moves it beside the enemy general,
 * checks the options offered there, and opens the target step. It then backs out one state at a
 * time: the move is undone, the map is restored and the unit stays unacted.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MoveTest extends GameTest {

	@Test
	public void pickMoveAndStepBackFromTargetOptionsAndDestination() {
		newCampaignToBattle();
		Sprite liu = units()[0];
		cursorTo(3, 4);
		select();
		waitFor("the move area", () -> num("battleState") == 1);
		byte[][] reach = (byte[][]) get("reachMap");
		// The unit's own tile is marked 2.
		assertEquals(2, reach[4][3]);
		// three steps on, beside the enemy general: entered
		assertEquals(1, reach[4][6]);
		// forest, an own unit, five steps away
		assertEquals(-1, reach[2][4]);
		assertEquals(-1, reach[5][3]);
		assertEquals(0, reach[9][3]);
		cursorTo(6, 4);
		select();
		waitFor("the option menu", () -> num("battleState") == 2);
		// The move is applied at once, before any option is chosen.
		assertEquals(6, liu.column);
		assertEquals(0, unitMap()[4][6]);
		assertEquals(-1, unitMap()[4][3]);
		// attack, 合攻, defend
		assertArrayEquals(new byte[]{0, 2, 1}, (byte[]) get("optionCodes"));
		option(0);
		waitFor("the target step", () -> num("battleState") == 3);
		// Back from the target step returns to the options with the unit still moved.
		back();
		waitFor("the option menu", () -> num("battleState") == 2);
		// A second back undoes the move and puts the unit back on its tile; the move area is kept.
		back();
		waitFor("the move area", () -> num("battleState") == 1);
		assertEquals(3, liu.column);
		assertEquals(4, liu.row);
		assertEquals(0, unitMap()[4][3]);
		assertEquals(-1, unitMap()[4][6]);
		assertEquals(1, ((byte[][]) get("reachMap"))[4][6]);
		back();
		waitFor("unit selection", () -> num("battleState") == 0);
		// Stepping all the way back does not use up the unit's turn.
		assertEquals(0, liu.acted);
	}
}
