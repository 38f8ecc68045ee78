import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real EMidlet the way MicroEmulator's headless host does and hands out its canvas.
 * One start per JVM: the emulator keeps its state in static fields.
 */
final class Host {
    interface Condition {
        boolean holds() throws Exception;
    }

    static BombScreen start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
            "--resizableDevice", "240", "320", "EMidlet"});
        final Object[] current = new Object[1];
        waitFor(new Condition() {
            public boolean holds() {
                return (current[0] = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent()) != null;
            }
        }, 5000);
        return (BombScreen) current[0];
    }

    // Starts the MIDlet and waits through the logo and the splash for the main menu
    static BombScreen startAtMenu() throws Exception {
        final BombScreen screen = start();
        waitFor(new Condition() {
            public boolean holds() {
                return screen.gameState == 9 && screen.soundStarted == 1;
            }
        }, 15000);
        return screen;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    // A private field of the game or of BaseGameCanvas, e.g. the board
    static java.lang.reflect.Field field(String name) throws Exception {
        java.lang.reflect.Field field;
        try {
            field = BombScreen.class.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            field = BaseGameCanvas.class.getDeclaredField(name);
        }
        field.setAccessible(true);
        return field;
    }

    static Object get(Object target, String name) throws Exception {
        return field(name).get(target);
    }

    static int getInt(Object target, String name) throws Exception {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(name).set(target, value);
    }

    // Paints the screen as the host does and returns the texts drawn on it
    static Vector texts(BombScreen screen) {
        Recorder recorder = new Recorder();
        screen.paint(recorder);
        return recorder.texts;
    }

    /**
     * Graphics that draws into an off-screen image and keeps every string drawn.
     */
    static final class Recorder extends Graphics {
        final Image image = Image.createImage(240, 320);
        final Graphics g = image.getGraphics();
        final Vector texts = new Vector();

        public void drawString(String text, int x, int y, int anchor) {
            texts.addElement(text);
            g.drawString(text, x, y, anchor);
        }

        public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
        public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
        public int getClipX() { return g.getClipX(); }
        public int getClipY() { return g.getClipY(); }
        public int getClipWidth() { return g.getClipWidth(); }
        public int getClipHeight() { return g.getClipHeight(); }
        public void translate(int x, int y) { g.translate(x, y); }
        public int getTranslateX() { return g.getTranslateX(); }
        public int getTranslateY() { return g.getTranslateY(); }
        public void setColor(int rgb) { g.setColor(rgb); }
        public void setColor(int r, int gr, int b) { g.setColor(r, gr, b); }
        public int getColor() { return g.getColor(); }
        public void setFont(Font font) { g.setFont(font); }
        public Font getFont() { return g.getFont(); }
        public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
        public void drawImage(Image img, int x, int y, int anchor) { g.drawImage(img, x, y, anchor); }
        public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int anchor) {
            g.drawRegion(img, sx, sy, w, h, t, x, y, anchor);
        }
        public void drawRGB(int[] rgb, int off, int scan, int x, int y, int w, int h, boolean alpha) {
            g.drawRGB(rgb, off, scan, x, y, w, h, alpha);
        }
    }

    static int frame(BombScreen screen, int cell) throws Exception {
        return ((javax.microedition.lcdui.game.Sprite[]) get(screen, "tileSprites"))[cell].getFrame();
    }

    /**
     * Stops the game thread from running the level, so that a test can run the loop's steps
     * itself. In the main menu's state the thread keeps repainting, so it sees the state change
     * back.
     */
    static void hold(BombScreen screen) throws Exception {
        screen.gameState = 9;
        Thread.sleep(200);
    }

    // One pass of the game loop in a level
    static void loop(BombScreen screen) {
        screen.updateFrame();
        screen.drawLevel(screen.graphics);
        screen.flushGraphics();
    }

    /**
     * Lays a fresh board, one string a row: A-E tiles, F G H K gifts, M bonus box, N timer tile,
     * I bomb tile, J blank. No gift counts as delivered and no marker flies. A quiet board is laid
     * and run once first, so the loop starts settled.
     */
    static void lay(BombScreen screen, String[] rows) throws Exception {
        for (int i = 0; i < 4; i++) {
            screen.giftDelivered[i] = false;
        }
        screen.bombMarker.setVisible(false);
        screen.timerMarker.setVisible(false);
        javax.microedition.lcdui.game.Sprite[] tiles =
            (javax.microedition.lcdui.game.Sprite[]) get(screen, "tileSprites");
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < 81; i++) {
                char letter = pass == 0 ? QUIET[i / 9].charAt(i % 9) : rows[i / 9].charAt(i % 9);
                tiles[i].setFrame(LETTERS.indexOf(letter));
            }
            if (pass == 0) {
                loop(screen);
            }
        }
    }

    // How many cells of the board show the frame
    static int count(BombScreen screen, int frame) throws Exception {
        int n = 0;
        for (int i = 0; i < 81; i++) {
            if (frame(screen, i) == frame) {
                n++;
            }
        }
        return n;
    }

    static String dump(BombScreen screen) throws Exception {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < 81; i++) {
            b.append(LETTERS.charAt(frame(screen, i)));
            if (i % 9 == 8) b.append('\n');
        }
        return b.toString();
    }

    static final String LETTERS = "ABCDEFGHK?MNI?J";
    static final String[] QUIET = {
        "JJJJJJJJJ",
        "BACBFGHKJ",
        "CBACBACBJ",
        "ACBACBACJ",
        "BACBACBAJ",
        "CBACBACBJ",
        "ACBACBACJ",
        "BACBACBAJ",
        "CBACBACBJ",
    };

    // Back to the main menu from wherever a test left the game, with no level paused
    static void toMenu(BombScreen screen) throws Exception {
        hold(screen);
        screen.stopTimer();
        screen.paused = false;
        screen.gameState = 9;
    }

    /**
     * From the main menu: starts the level, holds the loop and lays the board; with run the game
     * thread plays on from there.
     */
    static void begin(final BombScreen screen, final int level, String[] board, boolean run) throws Exception {
        if (screen.unlockedLevel < level) {
            screen.unlockedLevel = level;
        }
        startLevel(screen, level);
        waitFor(new Condition() {
            public boolean holds() {
                return screen.gameState == 12 && screen.currentLevel == level;
            }
        }, 2000);
        hold(screen);
        // No bonus-box popup: it opens once, whenever a box first shows on levels 1-5
        set(screen, "bonusPopupShown", new Integer(1));
        screen.popupOpen = false;
        lay(screen, board);
        if (run) {
            screen.gameState = 12;
        }
    }

    // From the main menu: opens level select, browses to the level and starts it
    static void startLevel(BombScreen screen, int level) {
        while (screen.menuIndex != 2) {
            screen.keyPressed(Canvas.KEY_NUM8);
        }
        screen.keyPressed(Canvas.KEY_NUM5);
        for (int i = 1; i < level; i++) {
            screen.keyPressed(Canvas.KEY_NUM6);
        }
        screen.keyPressed(Canvas.KEY_NUM5);
    }
}
