import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The finish (here from the start, with the game's cheat code #2727, so 5th of 8: a
 * loss), the place and result, the results table (49) and the retry dialog (41): yes rides again.
 */
public class FinishTest {

    @Test
    public void finishLoseAndRetry() {
        Phone.toMainMenu();
        Phone.toRace();
        for (char c : "#2727".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitFor("the finish", () -> GameCanvas.raceFinished);
        // The rider coasts to a stop before the results table opens.
        Phone.waitFor("the rider to stop", () -> GameCanvas.player.speed == 0);
        assertFalse("5th is a loss", GameCanvas.goalReached);
        Phone.waitForState(49);
        // the results table: black bars close, then one row every half second (a key shows all)
        Phone.waitFor("the rows", () -> !GameCanvas.fadeOut && GameCanvas.flashCounter > 0);
        // One key skips the half-second reveal of the rows.
        Phone.press(Phone.FIRE);
        // 9 is the 8 rider rows plus the prompt.
        assertEquals("all 8 rows and the prompt", 9, GameCanvas.flashCounter);
        Phone.press(Phone.FIRE);
        Phone.waitForState(41);
        Phone.waitFor("the retry question", () -> GameCanvas.confirmTop > 0);
        // Select alone answers yes here, with no UP before it.
        Phone.press(Phone.FIRE);   // yes
        Phone.waitForState(47);
        // Retry starts again from lap 0.
        assertEquals(0, GameCanvas.player.lap);
        Phone.waitForState(44);
        assertFalse(GameCanvas.raceFinished);
    }
}
