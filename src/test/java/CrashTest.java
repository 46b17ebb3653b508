import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** A crash into the barrier slows the race (45), the black respawn screen (48), riding again (44). */
public class CrashTest {

    @Test
    public void crashAndRespawn() {
        Phone.toMainMenu();
        Phone.toRace();
        Phone.sleep(2000);
        // steering right at speed runs into the barrier
        new Thread(() -> Phone.hold(Phone.RIGHT, 8000)).start();
        Phone.waitForState(45);
        Phone.waitForState(48);
        Phone.waitForState(44);
        Actor p = GameCanvas.player;
        assertFalse(p.crashed);
        assertEquals("respawns counted", 1, GameCanvas.raceStats[15]);
        assertEquals("placed on the road", 0, p.lateralPos);
        // The race is still on 1.5 s later, though RIGHT is still held.
        Phone.sleep(1500);
        assertEquals(44, GameCanvas.gameState);
        Phone.waitFor("riding on", () -> p.speed > 0);
    }
}
