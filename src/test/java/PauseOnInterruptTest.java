import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * An interruption (a call: the canvas's hideNotify, then showNotify) freezes the race and
 * brings it back in the pause menu.
 */
public class PauseOnInterruptTest {

    @Test
    public void anInterruptedRaceComesBackPaused() {
        Phone.toMainMenu();
        Phone.toRace();
        // Holding UP for a second gets the bike moving, so an unchanged distance below shows a
        // freeze and not a standing start.
        Phone.hold(Phone.UP, 1000);

        GloftORDM.canvas.hideNotify();
        // The distance is read only after 300 ms, so movement still under way at the hide does not
        // count against the freeze.
        Phone.sleep(300);
        int distance = GameCanvas.player.distance;
        Phone.sleep(1000);
        assertEquals("the race stands still while hidden", distance, GameCanvas.player.distance);
        assertEquals(44, GameCanvas.gameState);

        GloftORDM.canvas.showNotify();
        Phone.waitForState(38);
        assertEquals("the race stays where it was", distance, GameCanvas.player.distance);

        // the pause menu works as usual: the right soft key resumes the race
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(44);
        // distance is effectively final, so the lambda can read it; any change means the race runs
        // again.
        Phone.waitFor("the race to move on", () -> GameCanvas.player.distance != distance);
    }
}
