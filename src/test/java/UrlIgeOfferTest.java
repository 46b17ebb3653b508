import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * With URL-IGE in the JAD (urlIgeEnabled), the career round that completes the
 * fifth event offers the bonus area; "get it" unlocks area 4 and hands the JAD's link to Settings.
 */
public class UrlIgeOfferTest {

    @Test
    public void theFifthEventOffersTheBonusArea() {
        CareerRewardTest.startTimeTrial();
        // Four events already won elsewhere (two in area 0, two in area 1); this race is the fifth.
        GameCanvas.cellStamps[0] = 1;
        GameCanvas.cellStamps[1] = 1;
        GameCanvas.cellStamps[4] = 1;
        GameCanvas.cellStamps[5] = 1;
        CareerRewardTest.finishAndCollect();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the tally", () -> GameCanvas.menuState == 3);
        Phone.press(Phone.FIRE);
        // Waits more than 20 frames into the offer before pressing FIRE.
        Phone.waitFor("the offer", () -> GameCanvas.menuState == 5 && GameCanvas.stateTimer > 20);
        assertEquals(28, GameCanvas.gameState);
        assertEquals(0, GameCanvas.unlockFlags[4]);
        Phone.press(Phone.FIRE);
        Phone.waitFor("area 4 unlocked", () -> GameCanvas.unlockFlags[4] == 1);
        assertTrue(GameCanvas.premiumMessagePending);
        // The link handed on is the JAD's own URL-IGE value, which Settings keeps in url.
        assertEquals(GloftORDM.instance.getAppProperty("URL-IGE"), Settings.url);
        // Read from the record store, so the unlock and the message must have been saved, not only
        // set in memory.
        byte[] saved = Phone.savedGame();
        // Byte 39 plus the area index holds that area's unlock flag, so area 4 is byte 43.
        assertEquals("area 4 unlocked in the save", 1, saved[39 + 4]);
        // Byte 11 holds the pending bonus area message.
        assertEquals("bonus area message pending in the save", 1, saved[11]);
    }
}
