/*
 * Opens the options on a new game, toggles sound and units with select, and checks both in save
 * bytes 3 and 2. Then it answers the reset-progress dialog twice. The default answer keeps the
 * 5000 money. UP then select resets the money to 1000, the area to 3 and the units to km/h.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The options from the main menu (state 13) and the reset of progress (state 27). */
public class OptionsTest {

    @Test
    public void optionsToggleSaveAndResetProgress() {
        Phone.toMainMenu();
        MenuTest.open(5, 13);
        assertTrue("a new game: sound off (answered no), km/h", !GameCanvas.soundOn && GameCanvas.metricUnits);
        Phone.press(Phone.FIRE);
        assertTrue("sound on", GameCanvas.soundOn);
        // The units row sits two rows below sound, and one more DOWN reaches the reset row.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("units: mph", !GameCanvas.metricUnits);
        assertEquals("each change is saved: sound, units", "1 0", Phone.savedGame()[3] + " " + Phone.savedGame()[2]);

        // Reset progress asks first; "no" (the default) keeps the progress.
        GameCanvas.money = 5000;
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(27);
        Phone.waitFor("the dialog", () -> GameCanvas.confirmTop > 0);
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        assertEquals("no keeps the money", 5000, GameCanvas.money);
        Phone.press(Phone.FIRE);
        Phone.waitForState(27);
        Phone.waitFor("the dialog", () -> GameCanvas.confirmTop > 0);
        // UP moves the choice from the default no to yes.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        assertEquals("yes resets the money", 1000, GameCanvas.money);
        assertEquals("and only area 3 is open", 3, GameCanvas.saveData[1]);
        assertTrue("and km/h again; the sound stays on", GameCanvas.metricUnits && GameCanvas.soundOn);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);
    }
}
