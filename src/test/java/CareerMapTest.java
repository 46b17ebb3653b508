import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The career map. The arrows pick an area; a locked one is bought with money, or refused. */
public class CareerMapTest {

    /** Main menu → career (the first visible option on a new game) → the map with its areas. */
    static void toMap() {
        Phone.toMainMenu();
        Phone.press(Phone.FIRE);
        // Both values must match; state 17 alone does not mean the map is up.
        Phone.waitFor("the career map", () -> GameCanvas.gameState == 17 && GameCanvas.menuState == 5);
    }

    /** Map → area 3's event list (state 17, menu 10). */
    static void toEvents() {
        toMap();
        Phone.press(Phone.FIRE);
        Phone.waitFor("area 3's events", () -> GameCanvas.menuState == 10);
    }

    /** From the event list: event e of area 3 → the bike screen → the tutorial → the race (state 44). */
    static void rideEvent(int event) {
        // One RIGHT per event from the first card; event 3 is the duel.
        for (int i = 0; i < event; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the bike screen", () -> GameCanvas.gameState == 20 && GameCanvas.menuState == 2);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the tutorial", () -> GameCanvas.gameState == 101);
        // RIGHT_SOFT leaves the tutorial and goes on to the race.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(44);
    }

    @Test
    public void buyAnAreaOrBeRefused() {
        toMap();
        // A new career starts on area 3, the only unlocked one, with 1000 money.
        assertEquals(3, GameCanvas.selectedIndex);
        Phone.press(Phone.LEFT);
        Phone.waitFor("the area to the left", () -> GameCanvas.selectedIndex == 1 && GameCanvas.menuState == 5);

        // Area 1 costs 50000: refused with message 231.
        Phone.press(Phone.FIRE);
        Phone.waitFor("the refusal", () -> GameCanvas.menuState == 14 && GameCanvas.animFrame >= 8);
        assertArrayEquals(ResourceLoader.getText(231), GameCanvas.dialogText);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the map again", () -> GameCanvas.menuState == 5);
        assertEquals(0, GameCanvas.unlockFlags[1]);

        // 60000 less the 50000 price leaves the 10000 checked below.
        GameCanvas.money = 60000;
        Phone.press(Phone.FIRE);
        // confirmTop > 0 means the dialog is up before the keys below are sent.
        Phone.waitFor("the unlock dialog", () -> GameCanvas.menuState == 6 && GameCanvas.confirmTop > 0);
        // UP picks the buy option.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        // Bought: the money is taken, the area is open and its event list shows.
        Phone.waitFor("the area's events", () -> GameCanvas.menuState == 10);
        assertEquals(10000, GameCanvas.money);
        assertEquals(1, GameCanvas.unlockFlags[1]);
        assertEquals(1, GameCanvas.saveData[1]);
        byte[] saved = Phone.savedGame();
        // Save bytes 39 onward hold the unlock flags, one per area.
        assertEquals("area 1 unlocked in the save", 1, saved[39 + 1]);
        // Money is a big-endian 16-bit value at bytes 64..65; 10000 is 0x2710.
        assertEquals("money in the save", 10000, (saved[64] & 0xff) << 8 | saved[65] & 0xff);
    }
}
