/*
 * Wins level 7, the eighth level, by dropping its enemy general to 1 health and attacking with
 * unit 0. After the all-won dialog is dismissed, play returns to the title.
 */
import org.junit.Test;

public class CampaignEndTest extends GameTest {

	@Test
	public void winningTheEighthLevelEndsTheCampaignAtTheTitle() {
		newCampaignToBattle();
		set("levelIndex", 7);
		units()[6].health = 1;
		attackGeneral(0);
		// playUntil skips the dialogs that come before the all-won message.
		playUntil("the all-won message", () -> GameView.mode == 18 && text().contains("\u5168\u90e8\u6218\u5f79\u80dc\u5229\uff01"));
		waitForDialog("the all-won message");
		press(SELECT);
		waitFor("the title", () -> GameView.mode == 3);
	}
}
