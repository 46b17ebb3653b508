import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A career event left mid-race is offered as "continue" in the main menu and restarts. */
public class ContinueCareerTest {

    @Test
    public void continueRestartsTheLeftEvent() {
        CareerMapTest.toEvents();
        CareerMapTest.rideEvent(1);
        // Pause → "quit race" (row 4) → yes → the main menu.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(38);
        // Four DOWNs from row 0 reach "quit race".
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the quit dialog", () -> GameCanvas.gameState == 39 && GameCanvas.confirmTop > 0);
        // UP moves from the default "no" to "yes".
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu list", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);

        // "Continue" is now shown, first, and selected.
        assertEquals(0, GameCanvas.selectedIndex);
        byte[] saved = Phone.savedGame();
        // The slot stores the area plus one, so 0 means no event to continue.
        assertEquals("area 3 (+1) in the continue slot", 4, saved[178]);
        assertEquals("event 1 in the continue slot", 1, saved[179]);
        // The event comes from the continue slot, not from the map's last selection.
        GameCanvas.saveData[1] = 0;
        GameCanvas.saveData[2] = 0;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race loading", () -> GameCanvas.gameState == 35);
        assertEquals(3, GameCanvas.saveData[1]);
        assertEquals(1, GameCanvas.saveData[2]);
        assertEquals("event 1 of area 3 is a crash-out", GameCanvas.eventRecords[3][1][0], GameCanvas.gameMode);
    }
}
