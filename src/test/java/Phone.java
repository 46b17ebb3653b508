import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: the phone. It starts the MIDlet GloftORDM once per test JVM in MicroEmulator's
 * headless host, as a phone starts it from the JAD, and presses keys and taps the screen through
 * the emulator's display, as a user would.
 */
final class Phone {

    /**
     * Navigation and soft keys go by these negative codes; digit and # keys go by their character
     * code (see press(char)).
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private Phone() {
    }

    /**
     * The synchronized null check means one MIDlet per JVM however many tests call this; a second
     * Headless.main would start a second host with its own empty record store.
     */
    static synchronized void start() {
        if (GloftORDM.instance == null) {
            // "--rms memory": each test JVM starts with no saved game, as a newly installed game
            // does, instead of sharing ~/.microemulator's record stores with other runs.
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "400",
                    "--rms", "memory", "--propertiesjad", "GloftORDM.jad", "GloftORDM"});
            // The canvas may not exist yet when Headless.main returns, and every later step needs
            // it.
            waitFor("the MIDlet to start", () -> GloftORDM.canvas != null);
        }
    }

    /** Starts the game, answers the sound question (no) and waits for the main menu's list. */
    static void toMainMenu() {
        start();
        waitForState(8);
        waitFor("the sound question", () -> GameCanvas.confirmTop > 0);
        // FIRE takes the sound question's default answer, no.
        press(FIRE);
        waitFor("the title", () -> GameCanvas.gameState == 11 && GameCanvas.menuState == 1);
        press(FIRE);
        waitFor("the menu list", () -> GameCanvas.menuState == 4);
    }

    /**
     * From the main menu's list: quick race (the second option shown on a new game), through the
     * loading screen (35), the controls tutorial (101, left with the right soft key) and the
     * countdown (47), to the race (44).
     */
    static void toRace() {
        press(DOWN);
        press(FIRE);
        waitForState(35);
        // The tutorial comes only before the first race, so a later race can go from loading
        // straight to the countdown; either state ends this wait.
        waitFor("the loading screen to end", () -> GameCanvas.gameState == 101 || GameCanvas.gameState == 47);
        if (GameCanvas.gameState == 101) {
            press(RIGHT_SOFT);
        }
        waitForState(44);
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(GloftORDM.instance).getDisplayAccess();
    }

    /** Presses and releases a key, holding it for a few frames. */
    static void press(int keyCode) {
        display().keyPressed(keyCode);
        // The key stays down for 250 ms so the game's frame loop sees it down before the release.
        sleep(250);
        display().keyReleased(keyCode);
        sleep(250);
    }

    static void press(char digit) {
        // The key code is the character's code, e.g. '2' gives 50.
        press((int) digit);
    }

    static void hold(int keyCode, int millis) {
        display().keyPressed(keyCode);
        sleep(millis);
        display().keyReleased(keyCode);
        // A short pause after the release lets the game take it in before the next key arrives.
        sleep(200);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        sleep(200);
        display().pointerReleased(x, y);
        sleep(250);
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 30 s for the condition, failing the test when it never holds. */
    static void waitFor(String what, Condition c) {
        // The 30 s limit leaves room for the loading screen, which lasts at least 10 s.
        long end = System.currentTimeMillis() + 30000;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                // Both states go into the message, so a timeout shows where the game stood.
                throw new AssertionError("timed out waiting for " + what + " (gameState " + GameCanvas.gameState
                        + ", menuState " + GameCanvas.menuState + ")");
            }
            sleep(50);
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state, () -> GameCanvas.gameState == state);
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set instead of swallowing it; the sleep ends early and the
            // caller carries on.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Runs the call on the event thread, between two frames as the game's own key and paint calls
     * run, and returns its result.
     */
    static Object serially(java.util.concurrent.Callable<Object> call) {
        // result[1] marks completion on its own, since the call may return null.
        Object[] result = new Object[2];
        GloftORDM.display.callSerially(() -> {
            try {
                result[0] = call.call();
            } catch (Exception e) {
                // An exception becomes the result; left uncaught, result[1] would never be set and
                // the wait would time out.
                result[0] = e;
            }
            result[1] = Boolean.TRUE;
        });
        waitFor("the call on the event thread", () -> result[1] != null);
        return result[0];
    }

    /** The game's own static method of that name and parameter types, made callable. */
    static java.lang.reflect.Method method(String name, Class<?>... types) throws NoSuchMethodException {
        java.lang.reflect.Method m = GameCanvas.class.getDeclaredMethod(name, types);
        // The game's methods need not be public; setAccessible lets the tests call them.
        m.setAccessible(true);
        return m;
    }

    static boolean isCanvas() {
        return display().getCurrent() instanceof Canvas;
    }

    /** The game's saved record (record store "Moto", 180 bytes), as the next start would load it. */
    static byte[] savedGame() {
        try {
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("Moto", false);
            try {
                // Only the first record the enumeration gives is read; with no store at all,
                // openRecordStore throws and the test fails.
                return store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
            } finally {
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            throw new AssertionError("no saved game: " + e);
        }
    }
}
