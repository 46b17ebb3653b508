/*
 * Turns the help pages from the main menu with LEFT and RIGHT. It checks each page's title and, on
 * the text pages, the hint line against the game's strings. selectedIndex counts pages 0 to 7 and
 * stops at both ends. The private wrapText is then called through reflection, serially with the
 * game, to check the line breaking after a blank line.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help pages from the main menu (state 14). */
public class HelpTest {

    /**
     * Reads the title bytes that the help screen puts in textLabel for the current page.
     */
    static String title() {
        return new String(GameCanvas.textLabel);
    }

    @Test
    public void leftAndRightTurnTheEightPagesAndBackReturnsToTheMenu() throws Exception {
        Phone.toMainMenu();
        MenuTest.open(6, 14);
        Phone.waitFor("page 1", () -> GameCanvas.textLabel != null);
        assertEquals("Help 1", title());
        Phone.press(Phone.LEFT);
        assertEquals("no page before the first", 0, GameCanvas.selectedIndex);
        for (int page = 1; page < 5; page++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("the last illustrated page", "Help 5", title());
        Phone.press(Phone.RIGHT);
        assertEquals("the text pages", "Help", title());
        assertEquals(ResourceLoader.getString(120), new String(GameCanvas.hintLine).trim());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        assertEquals("8 pages, no wrap", 7, GameCanvas.selectedIndex);
        assertEquals(ResourceLoader.getString(122), new String(GameCanvas.hintLine).trim());
        Phone.press(Phone.LEFT);
        assertEquals(6, GameCanvas.selectedIndex);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor("the main menu", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 4);

        // the pages' wrapping: a blank line does not end the wrapping of the lines after it
        java.lang.reflect.Method wrapText = Phone.method("wrapText", byte[].class, int.class, int.class);
        byte[] text = "Help\n\nword word word word word word word word word word word word".getBytes();
        // "Help" and the blank line take indices 0 to 5, so a last newline past index 6 can only
        // be a break inside the long line of words.
        String wrapped = new String((byte[]) Phone.serially(() -> wrapText.invoke(null, text, 0, 120)));
        assertTrue("the long last line is broken: " + wrapped, wrapped.lastIndexOf('\n') > 6);
    }
}
