import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the host starts: it creates the game canvas once and shows it.
 */
public class EMidlet extends MIDlet {
    private BombScreen screen;

    public void startApp() {
        // startApp runs again after a pause; the canvas and its update thread are kept.
        if (screen == null) {
            screen = new BombScreen(this);
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    public void pauseApp() {
    }

    // Called by BombScreen.destroyMidlet before notifyDestroyed; progress is saved by then.
    public void destroyApp(boolean unconditional) {
    }
}
