import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Playing by touch. The dialogs' hit boxes, the keypad image below y=320 (a press there is
 * a key) and the list rows lead from the start into a quick race, where the steering zones turn
 * the bike.
 */
public class TouchTest {

    private static DisplayAccess screen() {
        return MIDletBridge.getMIDletAccess(GloftORDM.instance).getDisplayAccess();
    }

    /** Holds a finger on (x, y) for a second and returns how far the bike moved sideways. */
    private static int steer(int x, int y) {
        // Left comes out negative and right positive, matching the sign of lateralPos.
        int before = GameCanvas.player.lateralPos;
        screen().pointerPressed(x, y);
        // The finger stays down a full second; the asserts below expect more than 100 of sideways
        // movement in that time.
        Phone.sleep(1000);
        screen().pointerReleased(x, y);
        Phone.sleep(300);
        return GameCanvas.player.lateralPos - before;
    }

    @Test
    public void aRaceIsReachedAndSteeredByTouch() {
        Phone.start();
        Phone.waitForState(8);
        Phone.waitFor("the sound question", () -> GameCanvas.confirmTop > 0);
        Phone.tap(120, 140); // the "yes" box
        Phone.waitFor("the title", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 1);
        assertTrue("the tap answered yes", GameCanvas.soundOn);
        Phone.tap(120, 160);
        Phone.waitFor("the menu list", () -> GameCanvas.menuState == 4);

        assertEquals(1, GameCanvas.selectedIndex);
        // Taps on the keypad image below y=320 must move the cursor as the key itself would.
        Phone.tap(90, 400); // keypad: down
        assertEquals(2, GameCanvas.selectedIndex);
        Phone.tap(90, 350); // keypad: up
        assertEquals(1, GameCanvas.selectedIndex);

        // (100,107) must fall inside the second row's hit box, so a change in the list layout
        // breaks this tap.
        Phone.tap(100, 107); // the list's second row: quick race
        Phone.waitForState(101);
        Phone.sleep(500);
        int page = GameCanvas.tutorialPage;
        Phone.tap(220, 160); // the tutorial's right arrow
        assertEquals(page + 1, GameCanvas.tutorialPage);
        Phone.tap(225, 300); // "done"
        Phone.waitForState(44);

        Phone.sleep(1500);
        assertTrue("the left zone steers left", steer(50, 165) < -100);
        assertTrue("the right zone steers right", steer(200, 165) > 100);
        // (30,400) is the keypad image's left key, below the 320 rows of the game screen.
        assertTrue("the keypad's left key steers left", steer(30, 400) < -100);
        assertEquals(44, GameCanvas.gameState);

        // the pause menu's options: the keypad's left and up keys step through the three toggles
        // and the info row, both ways round
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForState(38);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(40);
        // Three taps on down reach rows 1 to 3; the fourth wraps to 0, and up from 0 wraps back to
        // 3.
        for (int row = 1; row <= 3; row++) {
            Phone.tap(90, 400);
            assertEquals(row, GameCanvas.menuCursor[0]);
        }
        Phone.tap(90, 400);
        assertEquals(0, GameCanvas.menuCursor[0]);
        Phone.tap(90, 350);
        assertEquals("back round to the info row", 3, GameCanvas.menuCursor[0]);
    }
}
