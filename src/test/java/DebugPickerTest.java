import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The debug race picker (state 43), opened with '*' in the main menu once the money code
 * #9731 is on. Up/down pick a row, left/right change it (area 0..6, event 0..3, jump factor 0..6,
 * bike 0..1, enemies), '5' starts the race through state 34.
 */
public class DebugPickerTest {

    @Test
    public void aRaceIsSetUpFromThePicker() {
        Phone.toMainMenu();
        for (char key : "#9731".toCharArray()) {
            Phone.press(key);
        }
        Phone.press('*');
        Phone.waitForState(43);

        // LEFT at area 0 stays at 0 instead of wrapping.
        Phone.press(Phone.LEFT); // area stays at 0
        assertEquals(0, GameCanvas.quickRaceArea);
        Phone.press(Phone.RIGHT); // area 1
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT); // event 2
        // Two DOWNs pass the jump factor row to reach the bike.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // the second bike
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT); // no enemies
        assertEquals(1, GameCanvas.quickRaceArea);
        assertEquals(2, GameCanvas.eventIndex);
        // saveData[0] holds the picked bike.
        assertEquals(1, GameCanvas.saveData[0]);
        assertTrue(GameCanvas.noRivals);
        // Read before the start, to check the race takes its mode from the picked event.
        int mode = GameCanvas.eventRecords[1][2][0];

        Phone.press('5');
        Phone.waitFor("the race", () -> GameCanvas.gameState == 101 || GameCanvas.gameState == 47);
        assertEquals("the event's kind of race", mode, GameCanvas.gameMode);
    }
}
