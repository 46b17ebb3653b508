import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A career time trial (area 3, event 2) ridden over the line: the lap is timed and
 * kept as the best lap, which the time trial's result is judged on.
 */
public class TimeTrialTest {

    @Test
    public void aTimeTrialLapIsTimed() {
        CareerRewardTest.startTimeTrial();
        Actor p = GameCanvas.player;
        // Ride: back toward the middle of the road when off it, otherwise boost.
        Phone.waitFor("the first lap over the line", () -> {
            if (Math.abs(p.lateralPos) > 150) {
                Phone.hold(p.lateralPos > 0 ? Phone.LEFT : Phone.RIGHT, 100);
            } else {
                Phone.hold(Phone.UP, 300);
            }
            return p.lap >= 2;
        });
        // Gives the game time to store the lap's time before it is read.
        Phone.sleep(300);
        assertTrue("the lap is timed", GameCanvas.lapTimes[0] > 10000);
        assertEquals(GameCanvas.lapTimes[0], GameCanvas.bestTime);
        assertFalse("a time trial has no rival on the road", GameCanvas.actors[0].enabled);
    }
}
