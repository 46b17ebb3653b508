import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Pick a bike before a career race; the second bike stays locked until it is won. */
public class BikeSelectTest {

    /** Map → area 3 → its first event → the bike screen (state 20, menu 2). */
    static void toBikes() {
        CareerMapTest.toEvents();
        Phone.press(Phone.FIRE);
        // Waiting on both values means the wait ends only once the bike menu itself is up.
        Phone.waitFor("the bike screen", () -> GameCanvas.gameState == 20 && GameCanvas.menuState == 2);
    }

    @Test
    public void theSecondBikeIsLockedUntilWon() {
        toBikes();
        // saveData[0] is the chosen bike; a new game starts on bike 0.
        assertEquals(0, GameCanvas.saveData[0]);
        Phone.press(Phone.RIGHT);
        Phone.waitFor("the second bike", () -> GameCanvas.saveData[0] == 1 && GameCanvas.menuState == 2);
        // "Race" is the selected row: refused with message 234.
        Phone.press(Phone.FIRE);
        // The press below is sent only once animFrame reaches 8.
        Phone.waitFor("the lock message", () -> GameCanvas.dialogResult == 0 && GameCanvas.animFrame >= 8);
        assertArrayEquals(ResourceLoader.getText(234), GameCanvas.dialogText);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the message to close", () -> GameCanvas.dialogResult != 0);
        assertEquals(20, GameCanvas.gameState);

        // Set directly so the test needs no duel to be won.
        GameCanvas.bikeUnlockFlags[1] = 1; // the bike won in a duel
        Phone.press(Phone.FIRE);
        Phone.waitFor("the race set-up", () -> GameCanvas.gameState != 20);
        // The second bike stays chosen into the race.
        assertEquals(1, GameCanvas.saveData[0]);
    }
}
