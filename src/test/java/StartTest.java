import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The game starts, loads, asks about sound, shows the title and reaches the main menu. */
public class StartTest {

    @Test
    public void startReachesTheMainMenu() {
        // start() rather than toMainMenu(), which would answer no.
        Phone.start();
        Phone.waitForState(8);
        // The sound question defaults to "no"; UP moves to "yes".
        Phone.waitFor("the dialog", () -> GameCanvas.confirmTop > 0);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11);
        // Checked once the title state is reached, when the answer has taken effect.
        assertTrue("sound is on after answering yes", GameCanvas.soundOn);
        Phone.waitFor("the title", () -> GameCanvas.menuState == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu list", () -> GameCanvas.menuState == 4);
        assertEquals(11, GameCanvas.gameState);
    }
}
