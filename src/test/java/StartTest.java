/*
 * Checks the game starts in mode 3 and that the title leads to a five-item main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends GameTest {

	@Test
	public void splashAndLoadingLeadToTheTitleAndAKeyOpensTheMainMenu() {
		assertEquals(3, GameView.mode);
		toMainMenu();
		assertEquals(5, num("itemCount"));
	}
}
