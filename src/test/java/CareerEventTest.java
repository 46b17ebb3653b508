import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pick one of an area's 4 events; the 4th stays locked until the first 3 are done. */
public class CareerEventTest {

    @Test
    public void theFourthEventOpensAfterTheFirstThree() {
        CareerMapTest.toEvents();
        // Left from the first card wraps to the fourth, which is locked: message 232.
        Phone.press(Phone.LEFT);
        Phone.waitFor("the fourth card", () -> GameCanvas.selectedIndex == 3);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the lock message", () -> GameCanvas.menuState == 13 && GameCanvas.animFrame >= 8);
        assertArrayEquals(ResourceLoader.getText(232), GameCanvas.dialogText);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the event list again", () -> GameCanvas.menuState == 10);

        // The first three events of area 3 won (stamps 12..14: the place + 1).
        GameCanvas.cellStamps[12] = 1;
        GameCanvas.cellStamps[13] = 2;
        GameCanvas.cellStamps[14] = 3;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the bike screen", () -> GameCanvas.gameState == 20);
        // saveData[1] is the area and saveData[2] the event, here 3, the fourth.
        assertEquals(3, GameCanvas.saveData[1]);
        assertEquals(3, GameCanvas.saveData[2]);
    }
}
