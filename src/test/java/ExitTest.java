/*
 * Chooses exit from the main menu and checks that the host takes the MIDlet back and starts its
 * launcher.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends GameTest {

	@Test
	public void exitReportsTheMidletDestroyedToTheHost() {
		toMainMenu();
		FallOfQin midlet = (FallOfQin) MIDletBridge.getCurrentMIDlet();
		// From the first entry UP wraps to the fifth and last entry, exit.
		press(UP);
		waitFor("exit highlighted", () -> num("listCursor") == 4);
		select();
		// the host drops a destroyed MIDlet and starts its launcher
		waitFor("the host to take the MIDlet back", () -> MIDletBridge.getCurrentMIDlet() != midlet);
		assertTrue(MIDletBridge.getCurrentMIDlet().getClass().getName().contains("Launcher"));
	}
}
