import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN, not the real part. The original module here is the in-game promotion of other games
 * ("more games", game state 3, data "/dataIGP"), an ad service that is not rebuilt. This plain
 * stand-in shows a screen with a title line and "back", and leaves it on the select or back
 * code. It uses no network and loads nothing. It also holds the pointer position and the
 * promotion link that GameCanvas stores here.
 */
final class Settings {

    /** Whether the main menu shows its "more games" entry. */
    static boolean extraEnabled = true;

    /** A system form on show; the stand-in never shows one. */
    static Object activeForm;

    static int pointerX, pointerY;

    static String url;

    static void init(MIDlet midlet) {
    }

    static void loadData(String name, boolean flag) {
    }

    static void open(String text, int mode) {
    }

    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0xffffff);
        g.setFont(Font.getDefaultFont());
        g.drawString("MORE GAMES", 120, 20, Graphics.TOP | Graphics.HCENTER);
        g.drawString("back", 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
    }

    static int pollCommand() {
        return 0;
    }

    /** Codes: 25 select (left soft key), 26 back (right soft key). True leaves the screen. */
    static boolean handleKey(int code) {
        return code == 25 || code == 26;
    }
}
