/*
 * Answers the exit confirmation twice from the menu list. FIRE alone takes the default and comes
 * back to the list with Exit still selected. UP before FIRE ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Exit from the main menu with its confirmation (state 9). Ends the MIDlet, so it runs alone. */
public class ExitTest {

    @Test
    public void noReturnsToTheMenuAndYesEndsTheMidlet() {
        Phone.toMainMenu();
        MenuTest.open(8, 9);
        Phone.waitFor("the dialog", () -> GameCanvas.confirmTop > 0);
        // The dialog's default answer is no, as the wait back to the menu list shows.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);
        assertEquals("still on exit", 8, GameCanvas.selectedIndex);

        Phone.press(Phone.FIRE);
        Phone.waitForState(9);
        Phone.waitFor("the dialog", () -> GameCanvas.confirmTop > 0);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the MIDlet to end", () -> GloftORDM.instance == null);
        assertTrue(GameCanvas.gameState < 0);
    }
}
