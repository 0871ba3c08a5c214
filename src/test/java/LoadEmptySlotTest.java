/*
 * Opens the load list from the main menu with an empty store. All ten slots read as empty, and
 * loading slot A shows an error. The error returns to the list by itself and the cursor still
 * moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class LoadEmptySlotTest extends GameTest {

	@Test
	public void loadingAnEmptySlotShowsTheErrorAndReturnsToTheList() {
		toMainMenu();
		// One DOWN from the first entry reaches load.
		press(DOWN);
		select();
		waitFor("the load list", () -> GameView.mode == 31);
		String[] names = (String[]) get("saveSlotNames");
		assertEquals(10, names.length);
		assertEquals("A.\u65e0\u8bb0\u5f55", names[0]);
		select();
		waitFor("the error message", () -> GameView.mode == 18);
		assertTrue(((Vector) get("textLines")).firstElement().toString().startsWith("\u8bb0\u5f55\u4e0d\u5b58\u5728"));
		// No key is pressed: the error dialog leaves for the list on its own.
		waitFor("the list again", () -> GameView.mode == 31);
		press(DOWN);
		waitFor("the cursor to move", () -> num("listCursor") == 1);
	}
}
