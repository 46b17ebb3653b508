/*
 * Walks from the bike screen into the garage and puts the cursor on tab 1, level 1. With the
 * starting money, both selects change nothing. With 10000, the first select marks the part and the
 * second buys and equips it, and the save's bytes then match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The garage. A part is bought with a second select and equipped; an unaffordable one is refused. */
public class GarageTest {

    /**
     * Tests bit `level` of the tab's mask, so level 1 is bit value 2, the same bit read from save
     * byte 71 + tab.
     */
    static boolean owned(int tab, int level) {
        return (GameCanvas.ownedLevels[tab] & 1 << level) != 0;
    }

    @Test
    public void buyAndEquipAPart() {
        BikeSelectTest.toBikes();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the garage", () -> GameCanvas.menuState == 5);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.waitFor("tab 1, level 1", () -> GameCanvas.cursorState[2] == 1 && GameCanvas.cursorState[3] == 1);
        // It costs 4000; with 1000 money select does nothing.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertFalse(owned(1, 1));
        assertEquals(1000, GameCanvas.money);

        GameCanvas.money = 10000;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the part marked", () -> GameCanvas.cellSelected);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the part bought", () -> owned(1, 1));
        assertEquals(6000, GameCanvas.money);
        assertEquals("equipped", 1, GameCanvas.equippedSetup[1]);
        byte[] saved = Phone.savedGame();
        assertEquals("equipped in the save", 1, saved[66 + 1]);
        assertTrue("owned in the save", (saved[71 + 1] & 2) != 0);
        // Money is kept as two big-endian bytes: 6000 is 23 at byte 64 and 112 at byte 65.
        assertEquals("money in the save", 6000, (saved[64] & 0xff) << 8 | saved[65] & 0xff);
    }
}
