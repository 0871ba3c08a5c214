/*
 * Plays level 0's first day through the keys. Unit 1 moves beside the enemy troops at (6, 5) and
 * attacks, and the shown damage is checked against the formula's range. Unit 0 then strikes the
 * enemy general, left on 1 health, and the test checks the farewell line and that the general
 * leaves the field.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AttackTest extends GameTest {

	@Test
	public void anAttackCostsHealthAndAFallenGeneralLeavesWithHisLine() {
		newCampaignToBattle();
		Sprite zhou = units()[1], troops = units()[7], general = units()[6];
		moveUnit(1, 5, 5);
		option(0);
		waitFor("the target step", () -> num("battleState") == 3);
		cursorTo(6, 5);
		select();
		waitFor("the damage shown", () -> num("battleState") == 33);
		// attack 46 (cavalry) on defence 20: base (26 + 30) / 2 + 4 = 32, a tenth either way
		int damage = -troops.healthChange;
		// A tenth either way of 32 gives about 28.8 to 35.2, so whole values from 28 to 35 pass.
		assertTrue("damage " + damage, damage >= 28 && damage <= 35);
		waitFor("the next pick", () -> num("battleState") == 0);
		// The shown change is applied once the next pick starts, from the troops' starting 50
		// health.
		assertEquals(50 - damage, troops.health);
		assertEquals(1, zhou.acted);

		// On 1 health any hit is fatal, so the general's fall and farewell path is reached.
		general.health = 1;
		attackGeneral(0);
		waitFor("the farewell line", () -> GameView.mode == 19 && num("battleState") == 43);
		assertEquals(call("getFarewellLine", 51), text());
		assertEquals(0, general.health);
		// (7, 4) is the general's tile; the fall clears it to -1.
		assertEquals(-1, unitMap()[4][7]);
	}
}
