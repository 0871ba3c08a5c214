/*
 * Opens each of the three help entries from the main menu. The test checks each one's title and
 * first line, scrolls the longest with DOWN, and goes back to the help menu before moving on to
 * the next entry.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class HelpTest extends GameTest {

	@Test
	public void eachHelpEntryOpensItsTextAndBackReturnsToTheHelpMenu() {
		toMainMenu();
		// Two DOWNs from the first entry reach help.
		press(DOWN);
		press(DOWN);
		select();
		waitFor("the help menu", () -> GameView.mode == 22);
		String[] titles = {"\u5ba2\u670d\u8bf4\u660e", "\u6e38\u620f\u8bf4\u660e", "\u6b66\u5c06\u6280\u8bf4\u660e"};
		String[] firstLines = {"v1.0", "\u6e38\u620f\u8bf4\u660e:", "\u5408\u653b:"};
		for (int entry = 0; entry < 3; entry++) {
			assertEquals(entry, num("listCursor"));
			select();
			waitForDialog("help text " + entry);
			assertEquals(titles[entry], get("dialogText"));
			assertTrue(((Vector) get("textLines")).firstElement().toString().contains(firstLines[entry]));
			if (entry == 2) {
				// the skill help is longer than the screen: down scrolls it
				press(DOWN);
				waitFor("a scroll", () -> num("scrollOffset") > 0);
			}
			// The left soft key leaves the text for the help menu with the cursor kept, so the
			// next DOWN lands on the next entry.
			back();
			waitFor("the help menu again", () -> GameView.mode == 22);
			press(DOWN);
		}
	}
}
