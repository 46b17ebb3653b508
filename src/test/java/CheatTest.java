import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The cheat codes typed with '#' (keyPressed, cheatCodes): #9731 money ('*' adds 5000 on
 * the map and in the garage; '*' in the main menu opens the debug race picker), #1379 unlocks
 * everything, #0147 and #1133 toggle two flags that exclude each other (#1133: boost without
 * using up the gauge; nothing reads the other one), #9412 marks the first 5 events won, #2727
 * finishes the race, #721721 lets '9' unlock the next area, event or bike. The tests run in name
 * order, from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatTest {

    /**
     * Runs once for the class; each test starts where the previous one, in name order, left off.
     */
    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    static void type(String keys) {
        for (char c : keys.toCharArray()) {
            Phone.press(c);
        }
    }

    @Test
    public void codesToggleFlagsThatTheMapReads() {
        type("#9731");
        type("#721721");
        // Stops on career (option 1), with at most 9 presses.
        for (int i = 0; i < 9 && GameCanvas.selectedIndex != 1; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE); // career
        Phone.waitFor("the map", () -> GameCanvas.gameState == 17 && GameCanvas.menuState == 5);
        assertEquals("area 0 is locked at the start", 0, GameCanvas.unlockFlags[0]);
        // With #721721 on, '9' on the map unlocks the next area, here area 0.
        Phone.press('9');
        assertEquals(1, GameCanvas.unlockFlags[0]);
        int money = GameCanvas.money;
        // '*' adds money here only because #9731 is on.
        Phone.press('*');
        assertEquals(money + 5000, GameCanvas.money);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);

        type("#19731"); // a wrong key starts the code over
        assertTrue(GameCanvas.moneyCheatOn);
        type("#1133");
        assertTrue(GameCanvas.infiniteBoost);
        // This code sets its own flag and clears the one set by #1133.
        type("#0147");
        assertTrue(GameCanvas.cleared);
        assertFalse("the two flags exclude each other", GameCanvas.infiniteBoost);
        type("#9412");
        // Only the first five events are stamped; the sixth stays 0.
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 0}, java.util.Arrays.copyOf(GameCanvas.cellStamps, 6));
    }

    @Test
    public void everythingIsUnlockedByTheCode() {
        for (int i = 0; i < 9 && GameCanvas.selectedIndex != 2; i++) {
            Phone.press(Phone.DOWN);
        }
        type("#1379");
        assertArrayEquals(new byte[] {1, 1, 1, 1, 1}, GameCanvas.unlockFlags);
        assertArrayEquals("both bikes", new byte[] {1, 1}, GameCanvas.bikeUnlockFlags);
        // Every event is stamped, not only the five of #9412.
        for (byte event : GameCanvas.cellStamps) {
            assertEquals(1, event);
        }
        // The main menu now shows the championship below the quick race.
        Phone.press(Phone.DOWN);
        assertEquals(3, GameCanvas.selectedIndex);
    }

    @Test
    public void raceIsFinishedByTheCode() {
        // After #1379 the championship (3) is shown, and UP from it lands on the quick race (2).
        Phone.press(Phone.UP); // the quick race
        assertEquals(2, GameCanvas.selectedIndex);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the tutorial", () -> GameCanvas.gameState == 101);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(44);
        type("#2727");
        Phone.waitForState(49); // the results
    }
}
