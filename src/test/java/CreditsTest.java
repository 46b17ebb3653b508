import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The credits (state 15) scroll up, with the MIDlet's version after credits entry 304. */
public class CreditsTest {

    /** Holds the key for the time and returns the largest step (pixels a frame) that the credits moved up. */
    static int largestStepWhileHolding(final int key) throws InterruptedException {
        Thread holder = new Thread(() -> Phone.hold(key, 1200));
        holder.start();
        // Lets the held key take effect before sampling.
        Phone.sleep(300);
        int step = 0;
        int y = GameCanvas.textY;
        // 60 samples 10 ms apart cover about 600 ms of the 1200 ms hold. Only upward moves count,
        // so a restart jump is ignored.
        for (int i = 0; i < 60; i++) {
            Phone.sleep(10);
            int now = GameCanvas.textY;
            if (now < y) {
                step = Math.max(step, y - now);
            }
            y = now;
        }
        holder.join();
        return step;
    }

    @Test
    public void creditsScrollShowTheVersionAndGoBack() throws InterruptedException {
        Phone.toMainMenu();
        MenuTest.open(7, 15);
        Phone.waitFor("the credits", () -> GameCanvas.versionBytes != null);
        assertEquals("MIDlet-Version from the JAD", "1.0.0", new String(GameCanvas.versionBytes));
        // Key 0 presses nothing, giving the plain speed.
        assertEquals("the credits scroll up 2 pixels a frame", 2, largestStepWhileHolding(0));
        assertEquals("UP holds them", 0, largestStepWhileHolding(Phone.UP));
        assertEquals("DOWN speeds them up", 4, largestStepWhileHolding(Phone.DOWN));

        // After the last entry has left the top, they start again from the bottom.
        GameCanvas.textY = -5000;
        Phone.waitFor("the credits to restart", () -> GameCanvas.textY > 300);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);
    }
}
