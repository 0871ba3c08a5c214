/*
 * Moves unit 4 to (2, 3) and defends there. Selecting that tile again does nothing, while a fresh
 * unit at (3, 3) can still be picked.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DefendTest extends GameTest {

	@Test
	public void defendEndsTheTurnOfAUnitThatCannotBePickedAgain() {
		newCampaignToBattle();
		Sprite xiao = units()[4];
		moveUnit(4, 2, 3);
		option(1);
		waitFor("the next pick", () -> num("battleState") == 0 && xiao.acted == 1);
		assertEquals(2, xiao.column);
		assertEquals(3, xiao.row);
		cursorTo(2, 3);
		select();
		// Selecting an acted unit neither picks it nor opens the menu, which an empty tile would
		// do.
		assertEquals(0, num("battleState"));
		assertEquals(40, GameView.mode);
		cursorTo(3, 3);
		select();
		waitFor("another unit picked", () -> num("battleState") == 1);
	}
}
