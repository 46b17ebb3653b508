import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The pause menu of a race (left soft key → 38): resume, restart (confirmed in 39),
 * in-race options (40), in-race help (42), quit to the main menu and exit the game (both
 * confirmed).
 */
public class PauseMenuTest {

    private static void pause() {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(38);
        // Each pause starts on row 0, so the row counts below start from the top.
        assertEquals("the menu opens on its first row", 0, GameCanvas.menuCursor[0]);
    }

    /** Moves down to the row, selects it and answers the confirmation with yes (UP) or no. */
    private static void confirmRow(int row, boolean yes) {
        // Counts DOWNs from row 0, which pause() asserts.
        for (int i = 0; i < row; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(39);
        Phone.waitFor("the choices", () -> GameCanvas.confirmTop > 0);
        // UP moves from the default "no" to "yes".
        if (yes) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
    }

    @Test
    public void everyRowOfThePauseMenu() {
        Phone.toMainMenu();
        Phone.toRace();
        pause();
        // 44 is the state that resume returns to.
        assertEquals("the race is the state to go back to", 44, GameCanvas.pauseReturnState);

        // options: FIRE toggles the sound row, back returns to the menu
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(40);
        boolean sound = GameCanvas.soundOn;
        Phone.press(Phone.FIRE);
        assertNotEquals("sound toggled", sound, GameCanvas.soundOn);
        // DOWN reaches the third toggle (units) and the info row after it
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals("the units row", 2, GameCanvas.menuCursor[0]);
        boolean units = GameCanvas.metricUnits;
        Phone.press(Phone.FIRE);
        assertNotEquals("units toggled", units, GameCanvas.metricUnits);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertTrue("the info text opens", GameCanvas.dialogOpen);
        // The first back only closes the info text; the second one leaves options.
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse("back closes the info text first", GameCanvas.dialogOpen);
        assertEquals(40, GameCanvas.gameState);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(38);

        // help: pages turn with RIGHT, back returns to the menu
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(42);
        Phone.press(Phone.RIGHT);
        assertEquals("second help page", 1, GameCanvas.selectedIndex);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(38);

        // resume
        Phone.press(Phone.FIRE);
        Phone.waitForState(44);

        // restart: "no" keeps the menu, "yes" starts the countdown again
        pause();
        confirmRow(1, false);
        // "No" goes back to the pause menu, and the next confirmRow again counts from row 0.
        Phone.waitForState(38);
        confirmRow(1, true);
        Phone.waitForState(47);
        Phone.waitForState(44);

        // quit the race to the main menu
        pause();
        confirmRow(4, true);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);

        // exit the game: the MIDlet ends
        Phone.toRace();
        pause();
        confirmRow(5, true);
        // The state turns negative first and the instance is cleared after, so the sleep comes
        // before the null check.
        Phone.waitFor("the MIDlet to end", () -> GameCanvas.gameState < 0);
        Phone.sleep(500);
        assertNull("the MIDlet was destroyed", GloftORDM.instance);
    }
}
