import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Progress is saved to the record store "Moto" and loaded again when the game starts.
 *
 * A restart: the headless host keeps its record store in memory and a second host would start an
 * empty one, so the game is started again inside the running host the way startApp starts it:
 * new GameCanvas() (its initGame resets every field that persist loads, and it goes back to state
 * 1), with loaderStep put back to 0, its value in a fresh JVM, so that the start's loading steps run
 * again, persist(false) among them, as on a phone.
 */
public class SaveTest {

    @BeforeClass
    public static void start() {
        Phone.toMainMenu();
    }

    /** All the fields the record holds, as text. */
    private static String saved() {
        // Every field the record holds must be listed; a field left out escapes both comparisons
        // in progressSurvivesARestart.
        return Arrays.asList(GameCanvas.languageIndex, GameCanvas.metricUnits, GameCanvas.soundOn, GameCanvas.resultPending, GameCanvas.difficulty, GameCanvas.speed,
                GameCanvas.vibrationOn, GameCanvas.moreGamesSeen, GameCanvas.mode, GameCanvas.bonusCollected, GameCanvas.bonusAwarded, GameCanvas.premiumMessagePending,
                Arrays.toString(GameCanvas.saveData), Arrays.toString(GameCanvas.championshipState), Arrays.toString(GameCanvas.cupNoticeShown),
                Arrays.toString(GameCanvas.areaOfferStates), Arrays.toString(GameCanvas.unlockFlags), Arrays.toString(GameCanvas.areaNoticeShown),
                Arrays.toString(GameCanvas.racedUpgradeLevels), GameCanvas.money, Arrays.toString(GameCanvas.equippedSetup), Arrays.toString(GameCanvas.ownedLevels),
                Arrays.toString(GameCanvas.bestScores), Arrays.toString(GameCanvas.cellStamps), Arrays.toString(GameCanvas.bikeUnlockFlags),
                GameCanvas.extraOptionCount, GameCanvas.checkpointIndex).toString();
    }

    /** Restarts the game and returns the saved fields as they are right after the reset. */
    private static String restart() {
        String[] cleared = new String[1];
        // On the event thread the reset is not interleaved with a frame, and saved() reads the
        // fields before any loading step can run persist.
        GloftORDM.display.callSerially(() -> {
            new GameCanvas();
            // Left at its old value, the start's loading steps would not run again and
            // persist(false) would not load the record.
            GameCanvas.loaderStep = 0;
            cleared[0] = saved();
        });
        // new GameCanvas puts the state back to 1, so state 8 means the start's loading steps,
        // persist(false) among them, have run again.
        Phone.waitFor("the start's loading", () -> cleared[0] != null && GameCanvas.gameState == 8);
        return cleared[0];
    }

    private static void toMenuAfterRestart() {
        Phone.waitFor("the sound question", () -> GameCanvas.confirmTop > 0);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the title", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 1);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu list", () -> GameCanvas.menuState == 4);
    }

    @Test
    public void progressSurvivesARestart() {
        // Progress that takes long to earn: money, an area, an event won, a best score, raced upgrade
        // levels, the second bike, and a career event left unfinished in area 1.
        GameCanvas.money = 123456;
        GameCanvas.unlockFlags[0] = 1;
        GameCanvas.cellStamps[7] = 1;
        GameCanvas.bestScores[3] = 98765;
        GameCanvas.racedUpgradeLevels[2] = 4321;
        GameCanvas.bikeUnlockFlags[1] = 1;
        GameCanvas.extraOptionCount = 2;
        GameCanvas.checkpointIndex = 3;
        // The user switches the units in the options, which saves.
        for (int i = 0; i < 9 && GameCanvas.selectedIndex != 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse("mph", GameCanvas.metricUnits);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForState(11);
        // Taken back in the menu, after leaving the options, so it matches what was saved.
        String before = saved();

        String cleared = restart();
        String loaded = saved();
        toMenuAfterRestart();
        // Without this, equal before and loaded could come from a restart that reset nothing.
        assertNotEquals("the restart resets the progress", before, cleared);
        assertEquals("the start loads everything back", before, loaded);
        // The unfinished career event puts the cursor on row 0, the continue entry.
        assertEquals("the menu offers to continue the event", 0, GameCanvas.selectedIndex);
        assertFalse(GameCanvas.metricUnits);
        assertEquals(123456, GameCanvas.money);
    }

    /** A record without the marker 33 in its first byte is not loaded: the start keeps its defaults. */
    @Test
    public void aRecordWithoutTheMarkerIsIgnored() throws Exception {
        // Created if missing, because the test order is not fixed and nothing may have been saved
        // yet.
        RecordStore store = RecordStore.openRecordStore("Moto", true);
        // Left all zero apart from byte 65, so the first byte is not 33.
        byte[] record = new byte[180];
        record[65] = 77; // money of 77 if it were read
        if (store.getNumRecords() == 0) {
            store.addRecord(record, 0, 180);
        } else {
            store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), record, 0, 180);
        }
        store.closeRecordStore();

        restart();
        toMenuAfterRestart();
        // 1000 rather than 77 shows the record was not read.
        assertEquals("the starting money", 1000, GameCanvas.money);
    }
}
