import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Quick race from the main menu (32, 34, 35, 47, 44): a race in a random unlocked area,
 * event 0 (a race); ending it in the top 3 goes from the results back to the main menu.
 */
public class QuickRaceTest {

    @Test
    public void quickRaceBackToMenu() {
        Phone.toMainMenu();
        Phone.toRace();
        assertTrue(GameCanvas.quickRace);
        assertEquals("area 3, the only one unlocked", 3, GameCanvas.quickRaceArea);
        assertEquals("a race", 0, GameCanvas.gameMode);
        // boost past the riders on the line into the top 3, then finish with the cheat code
        new Thread(() -> Phone.hold(Phone.UP, 3000)).start();
        Phone.waitFor("3rd place", () -> GameCanvas.playerPlace <= 2);
        // 3200 ms outlasts the hold (3000 ms plus its 200 ms tail), so UP is up before the code
        // keys go in.
        Phone.sleep(3200);
        for (char c : "#2727".toCharArray()) {
            Phone.press(c);
        }
        Phone.waitFor("the finish", () -> GameCanvas.raceFinished);
        Phone.waitForState(49);
        assertTrue(GameCanvas.goalReached);
        Phone.waitFor("the rows", () -> !GameCanvas.fadeOut && GameCanvas.flashCounter > 0);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11);
        Phone.waitFor("the menu list", () -> GameCanvas.menuState == 4);
    }
}
