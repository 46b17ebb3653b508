import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** After a won career event, the reward tally adds the prize to the money and saves. */
public class CareerRewardTest {

    /** Starts area 3's event 2, a time trial: map → event → bike → tutorial → the race (state 44). */
    static void startTimeTrial() {
        CareerMapTest.toEvents();
        CareerMapTest.rideEvent(2);
    }

    /**
     * Ends the race at once with the finish cheat (#2727; in a time trial that is a win), leaves
     * the results table and waits for the reward screen (state 28) to have run its first frame.
     */
    static void finishAndCollect() {
        for (char c : "#2727".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitForState(49);
        // Presses select only while the results table is up, so no extra press reaches the reward
        // screen.
        while (GameCanvas.gameState == 49) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor("the reward screen", () -> GameCanvas.gameState == 28 && GameCanvas.menuState >= 1);
    }

    @Test
    public void theWinIsPaidAndSaved() {
        startTimeTrial();
        finishAndCollect();
        // Prize 1000 x 10 for first place, added to the 1000 money; the event is stamped (place + 1).
        assertEquals(11000, GameCanvas.money);
        // Stamps are indexed area * 4 + event: area 3, event 2 gives 14, the same offset the save
        // uses at 156 + 14.
        assertEquals(1, GameCanvas.cellStamps[3 * 4 + 2]);
        byte[] saved = Phone.savedGame();
        // Money is saved big-endian in bytes 64 and 65: 11000 is 42 * 256 + 248.
        assertEquals("money in the save", 11000, (saved[64] & 0xff) << 8 | saved[65] & 0xff);
        assertEquals("stamp in the save", 1, saved[156 + 14]);
        assertEquals("no event to continue", 0, saved[178]);
        // Select shows the whole tally, a second one returns to the map on area 3.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the tally", () -> GameCanvas.menuState == 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the map", () -> GameCanvas.gameState == 17 && GameCanvas.menuState == 5);
        assertEquals(3, GameCanvas.selectedIndex);
    }
}
