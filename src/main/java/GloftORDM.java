import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. startApp makes the GameCanvas, shows it and runs it on its own thread; its run()
 * loops until the game state is negative and then calls destroyApp(true) and notifyDestroyed()
 * itself. Pauses reach the canvas through hideNotify/showNotify.
 */
public final class GloftORDM extends MIDlet {

    static GloftORDM instance;
    static Display display;
    static GameCanvas canvas;

    public void startApp() {
        // startApp runs again after every pause; the canvas and its thread already exist, so
        // returning here keeps a second canvas and a second run loop from starting.
        if (canvas != null) {
            return;
        }
        // The canvas constructor already reads instance (app properties, Settings.init).
        instance = this;
        display = Display.getDisplay(this);
        canvas = new GameCanvas();
        display.setCurrent(canvas);
        new Thread(canvas).start();
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // A negative state ends the run loop, which then calls notifyDestroyed.
        GameCanvas.gameState = -1;
    }
}
