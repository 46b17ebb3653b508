import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** "more games" (state 3, the Settings stand-in) opens from the menu and returns to it. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensAndBackReturnsToTheMenu() {
        Phone.toMainMenu();
        // A new game has not opened more games yet.
        assertTrue("a new entry, not seen yet", !GameCanvas.moreGamesSeen);
        MenuTest.open(4, 3);
        // Half a second shows the screen stays up rather than returning by itself.
        Phone.sleep(500);
        assertTrue("still showing", GameCanvas.gameState == 3 && Phone.isCanvas());
        assertTrue("seen: the entry stops blinking", GameCanvas.moreGamesSeen);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);
        // Select (the left soft key) leaves too.
        MenuTest.open(4, 3);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);
    }
}
