import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu by keys: up/down, the 6-row window, the ticker, select opens the screen. */
public class MenuTest {

    /** From the main menu's list, moves down to the option and selects it, then waits for its screen. */
    static void open(int option, int state) {
        Phone.waitFor("the menu list", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);
        // Bounded by the option count, so an unreachable option fails the assertion instead of
        // looping.
        for (int i = 0; i < GameData.optionCount && GameCanvas.selectedIndex != option; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("the option", option, GameCanvas.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.waitForState(state);
    }

    static String ticker() {
        return ResourceLoader.getString(GameData.optionTextIds[GameCanvas.selectedIndex]);
    }

    @Test
    public void keysMoveTheSelectionScrollTheWindowAndOpenTheOption() {
        Phone.toMainMenu();
        // A new game hides "continue" (option 0) and "championship" (3).
        assertEquals(1, GameCanvas.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals("down skips the hidden championship", 2, GameCanvas.selectedIndex);
        Phone.press(Phone.DOWN);
        assertEquals(4, GameCanvas.selectedIndex);
        Settings.extraEnabled = false; // no promotion: "more games" (4) is hidden too
        Phone.press(Phone.UP);
        // UP then DOWN from 4 moves again with 4 hidden: 2, then 5.
        Phone.press(Phone.DOWN);
        assertEquals(5, GameCanvas.selectedIndex);
        Settings.extraEnabled = true;
        // Four UPs go 5, 4, 2, 1, then wrap to 8, since continue and championship are still
        // hidden.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals("up from the first option wraps to exit", 8, GameCanvas.selectedIndex);

        // A saved career and an unlocked cup show all 9 options in a window of 6 rows.
        GameCanvas.extraOptionCount = 1;
        // Unlocking the cup's three tracks, cupTable[0][2..4], shows the championship row.
        for (int i = 0; i < 3; i++) {
            GameCanvas.unlockFlags[GameCanvas.cupTable[0][2 + i]] = 1;
        }
        // DOWN from 8 wraps to continue, now shown.
        Phone.press(Phone.DOWN);
        assertEquals(0, GameCanvas.selectedIndex);
        assertEquals("continue", "Go on with your career", ticker());
        // Starts the window at the top for the scroll checks below.
        GameCanvas.firstIndex = 0;
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("rows 0-5 fit the window", 0, GameCanvas.firstIndex);
        Phone.press(Phone.DOWN);
        assertEquals(6, GameCanvas.selectedIndex);
        assertEquals("the window scrolls by one row", 1, GameCanvas.firstIndex);
        assertEquals("the ticker tells of the selected option", "How to play", ticker());
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(1, GameCanvas.selectedIndex);
        // Moving up inside the window does not scroll it; only passing its first row does.
        assertEquals("the window follows up", 1, GameCanvas.firstIndex);
        Phone.press(Phone.UP);
        assertEquals(0, GameCanvas.firstIndex);

        open(6, 14);
    }
}
