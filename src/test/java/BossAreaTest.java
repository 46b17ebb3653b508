import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * Jobs 4 and 19 on the map: with URL-IGE in the JAD the last area (4) is not for sale. Before 5
 * events are won it is refused (message 176); after, it opens the bonus-area offer, and "later"
 * returns to the map with nothing changed.
 */
public class BossAreaTest {

    @Test
    public void theBonusAreaNeedsFiveEventsAndCanBeDeclined() {
        CareerMapTest.toMap();
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.waitFor("area 4", () -> GameCanvas.selectedIndex == 4 && GameCanvas.menuState == 5);
        // Set above the price so that the refusal can only come from the event count.
        GameCanvas.money = 100000; // more than its price: money does not open it
        Phone.press(Phone.FIRE);
        Phone.waitFor("the refusal", () -> GameCanvas.menuState == 14 && GameCanvas.animFrame >= 8);
        assertArrayEquals(ResourceLoader.getText(176), GameCanvas.dialogText);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the map again", () -> GameCanvas.menuState == 5);

        for (int i = 0; i < 5; i++) {
            // Stamps are area * 4 + event; any non-zero stamp counts as won, so stamps 0, 4, 8,
            // 12, 16 give one win in each of the five areas.
            GameCanvas.cellStamps[i * 4] = 1; // the first event of each area won
        }
        Phone.press(Phone.FIRE);
        // Waits more than 20 frames into the offer before pressing.
        Phone.waitFor("the offer", () -> GameCanvas.gameState == 28 && GameCanvas.menuState == 5
                && GameCanvas.stateTimer > 20);
        // DOWN moves to "later".
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the map", () -> GameCanvas.gameState == 17 && GameCanvas.menuState == 5);
        // Declining buys nothing, costs nothing and stores no URL.
        assertEquals(0, GameCanvas.unlockFlags[4]);
        assertEquals(100000, GameCanvas.money);
        assertNull(Settings.url);
    }
}
