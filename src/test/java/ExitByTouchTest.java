import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** By touch: the main menu's Exit row asks first, after an earlier "no" (the sound question). */
public class ExitByTouchTest {

    private static void tapExit() {
        // These are the coordinates of the seventh visible row. It is Exit only while continue and
        // championship are hidden.
        Phone.tap(100, 244); // the list's seventh row on a new game: Exit
        Phone.waitForState(9);
        Phone.waitFor("the dialog", () -> GameCanvas.confirmTop > 0);
        assertArrayEquals("Exit the game?", ResourceLoader.getText(180), GameCanvas.dialogText);
    }

    @Test
    public void tappingExitAsksAndNoReturnsToTheMenu() {
        Phone.toMainMenu();
        tapExit();
        // The "no" button.
        Phone.tap(130, 215); // no
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);
        // Exit is option 8, though it is shown as the seventh row.
        assertEquals("still on exit", 8, GameCanvas.selectedIndex);

        tapExit();
        Phone.tap(120, 160); // yes
        Phone.waitFor("the MIDlet to end", () -> GloftORDM.instance == null);
    }
}
