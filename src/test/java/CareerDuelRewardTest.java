import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The duel branch: a won duel (an area's 4th event) advances the career and grants its reward. */
public class CareerDuelRewardTest {

    @Test
    public void aWonDuelGrantsTheFirstReward() {
        CareerMapTest.toEvents();
        // The first three events of area 3 won, which opens the duel.
        GameCanvas.cellStamps[12] = 1;
        GameCanvas.cellStamps[13] = 1;
        GameCanvas.cellStamps[14] = 1;
        // Three RIGHT presses from the first card reach the fourth, the duel.
        CareerMapTest.rideEvent(3);
        // Boost past the rival, then finish with the cheat (#2727).
        Phone.waitFor("the lead", () -> {
            // UP is held again on every check until the rival is passed; place 0 is first.
            Phone.hold(Phone.UP, 300);
            return GameCanvas.playerPlace == 0;
        });
        for (char c : "#2727".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitFor("the reward screen", () -> GameCanvas.gameState == 28 && GameCanvas.menuState >= 1);
        assertEquals("the career advanced", 1, GameCanvas.mode);
        assertTrue("reward 1: the top part of tab 1", (GameCanvas.ownedLevels[1] & 1 << 6) != 0);
        byte[] saved = Phone.savedGame();
        // Byte 9 of the save holds mode, and bytes 71 onward hold ownedLevels, so 71 + 1 is tab 1.
        assertEquals(1, saved[9]);
        assertTrue((saved[71 + 1] & 1 << 6) != 0);
        // Select shows the tally, then the reward popup, then the map.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the tally", () -> GameCanvas.menuState == 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the reward popup", () -> GameCanvas.menuState == 4);
        // The pause comes before the press that closes the popup.
        Phone.sleep(500);
        Phone.press(Phone.FIRE);
        Phone.waitForState(17);
    }
}
