/*
 * Hides the canvas behind a Form. The game loop ends and sets exited, and showing the canvas again
 * starts a new loop thread on the same main menu, which still answers keys. A second hiding is
 * followed by showGame(20), which brings play back to the title with a loop running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class InterruptionTest extends GameTest {

	@Test
	public void hiddenTheLoopEndsShownItGoesOnAndShowGameReturnsToTheTitle() {
		toMainMenu();
		Thread first = gameThread();
		FallOfQin.display.setCurrent(new Form("call"));
		waitFor("the loop to end", () -> gameThread() == null && (Boolean) get("exited"));
		FallOfQin.display.setCurrent(game);
		waitFor("a new loop", () -> gameThread() != null);
		assertNotSame(first, gameThread());
		assertEquals(20, GameView.mode);
		int cursor = num("listCursor");
		press(DOWN);
		// The menu has five entries and wraps.
		waitFor("the menu to answer", () -> num("listCursor") == (cursor + 1) % 5);

		FallOfQin.display.setCurrent(new Form("call"));
		waitFor("the loop to end", () -> gameThread() == null);
		FallOfQin.showGame(20);
		waitFor("the title", () -> GameView.mode == 3 && gameThread() != null);
	}
}
