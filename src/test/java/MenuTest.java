/*
 * Checks the main menu and the screens it opens by sending key codes and taps straight to the
 * shared canvas. It reads private fields through Host and inspects the strings and pixels a fresh
 * paint produces. Each screen opens through open, which moves the menu cursor with 8 and confirms
 * with 5; the state number it reaches equals the row number. Before each test, Host.toMenu puts
 * the game back in state 9. Store and volume changes are undone at the end of their tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 2-7: the main menu and the screens it opens, by keys and taps
public class MenuTest {
    static BombScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Host.startAtMenu();
    }

    @Before
    public void atMenu() throws Exception {
        Host.toMenu(screen);
    }

    void press(int key) {
        screen.keyPressed(key);
    }

    void arrow(int action) {
        // getKeyCode maps the game action to this device's key, so arrow goes through the
        // game-action path while press uses number keys.
        screen.keyPressed(screen.getKeyCode(action));
    }

    // Moves to the menu row with the down key and opens it with 5
    void open(int row) {
        while (screen.menuIndex != row) {
            press(Canvas.KEY_NUM8);
        }
        press(Canvas.KEY_NUM5);
        assertEquals(row, screen.gameState);
    }

    /**
     * Paints a fresh frame into the Recorder's off-screen image and reads one pixel, masking off
     * alpha so it compares with a 0xRRGGBB value.
     */
    int pixel(int x, int y) {
        Host.Recorder recorder = new Host.Recorder();
        screen.paint(recorder);
        int[] rgb = new int[1];
        recorder.image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    @Test
    public void mainMenuRowsWrapAndOpenByKeyAndTap() {
        while (screen.menuIndex != 2) {
            press(Canvas.KEY_NUM8);
        }
        // Without a level to resume, the rows run from Play (2) to Exit (7)
        press(Canvas.KEY_NUM2);
        // Up from Play (row 2) wraps to Exit (row 7).
        assertEquals(7, screen.menuIndex);
        press(Canvas.KEY_NUM8);
        assertEquals(2, screen.menuIndex);
        // Down moves to row 3 and FIRE opens it as 5 does, giving state 3.
        arrow(Canvas.DOWN);
        arrow(Canvas.FIRE);
        assertEquals(3, screen.gameState);
        press(Canvas.KEY_POUND);
        assertEquals(9, screen.gameState);
        // Rows are 25 px apart from y 140; row 3 is High Score
        screen.pointerPressed(60, 140 + 3 * 25 + 10);
        // y = 140 + 3 * 25 + 10 = 225 falls inside row 3, so the tap opens state 4.
        assertEquals(4, screen.gameState);
        press(Canvas.KEY_POUND);
        // A tap between the rows' ends opens nothing
        screen.pointerPressed(200, 140 + 6 * 25 + 10);
        // y = 140 + 6 * 25 + 10 = 300 lies in row 6, but at x 200 the tap hits nothing and the
        // state stays 9.
        assertEquals(9, screen.gameState);
    }

    @Test
    public void levelSelectBrowsesWithWrapAndStartsOnlyUnlockedLevels() throws Exception {
        // Only levels 1 and 2 are open, and level 1 shows three stars.
        screen.unlockedLevel = 2;
        screen.levelStars[0] = 3;
        open(2);
        assertEquals(1, Host.getInt(screen, "levelPreview"));
        assertTrue(Host.texts(screen).contains("Level:1"));
        // unlock.png, three of five stars
        assertEquals(0x288c3c, pixel(120, 160));
        assertEquals(0xc8a028, pixel(126, 228));
        assertEquals(0x288c3c, pixel(149, 228));
        // 4 from level 1 wraps the preview back to 12.
        press(Canvas.KEY_NUM4);
        assertEquals(12, Host.getInt(screen, "levelPreview"));
        // levellock.png
        assertEquals(0x808080, pixel(120, 160));
        // 6 wraps 12 to 1, and each tap at x 220 steps forward once, so the preview reaches 3.
        press(Canvas.KEY_NUM6);
        screen.pointerPressed(220, 160);
        screen.pointerPressed(220, 160);
        assertEquals(3, Host.getInt(screen, "levelPreview"));
        // Level 3 is past the unlock of 2, so 5 leaves the screen in state 2.
        press(Canvas.KEY_NUM5);
        assertEquals(2, screen.gameState);
        press(Canvas.KEY_POUND);
        assertEquals(9, screen.gameState);
        open(2);
        // Reopened, the preview starts at 1 again; one tap right reaches 2, and the tap at the
        // centre starts that level.
        screen.pointerPressed(220, 160);
        screen.pointerPressed(120, 160);
        assertEquals(12, screen.gameState);
        assertEquals(2, screen.currentLevel);
    }

    @Test
    public void helpIsWrappedAndScrollsWithinItsBounds() throws Exception {
        open(3);
        assertTrue(Host.texts(screen).contains("HOW TO PLAY"));
        // lineCount - linesPerPage is the largest scroll offset. It must be positive, so the help
        // text needs scrolling.
        int last = Host.getInt(screen, "lineCount") - Host.getInt(screen, "linesPerPage");
        assertTrue(last > 0);
        // Five presses beyond what is needed show the offset clamps at last.
        for (int i = 0; i < last + 5; i++) {
            press(Canvas.KEY_NUM8);
        }
        assertEquals(last, Host.getInt(screen, "scrollOffset"));
        // The heading is drawn as a scrolled line, so it leaves the screen once the offset is past
        // it.
        assertFalse(Host.texts(screen).contains("HOW TO PLAY"));
        for (int i = 0; i < last + 5; i++) {
            arrow(Canvas.UP);
        }
        assertEquals(0, Host.getInt(screen, "scrollOffset"));
        press(Canvas.KEY_NUM5);
        assertEquals(9, screen.gameState);
    }

    @Test
    public void highScoreShowsTheLargerOfTheStoredAndTheSessionScore() {
        RecordStoreHelper store = new RecordStoreHelper();
        // The store is closed before the screen opens it to read the stored score.
        store.open("HighScore1");
        store.write("5000");
        store.close();
        screen.score = 300;
        open(4);
        // 5000 is above the session's 300, so the stored score shows; below, 7000 beats the stored
        // 5000.
        assertTrue(Host.texts(screen).contains("5000"));
        press(Canvas.KEY_POUND);
        screen.score = 7000;
        open(4);
        assertTrue(Host.texts(screen).contains("7000"));
        press(Canvas.KEY_NUM5);
        assertEquals(9, screen.gameState);
        // Deleting the store leaves later tests in this JVM without the written 5000.
        RecordStoreHelper.delete("HighScore1");
    }

    @Test
    public void soundStepsTheVolumeAndTurnsSoundOffAtZero() throws Exception {
        open(5);
        // Volume starts at 5, and RIGHT does not raise it beyond that.
        assertEquals(5, Host.getInt(screen, "volumeLevel"));
        arrow(Canvas.RIGHT);
        assertEquals(5, Host.getInt(screen, "volumeLevel"));
        for (int i = 0; i < 4; i++) {
            arrow(Canvas.LEFT);
        }
        assertEquals(1, Host.getInt(screen, "volumeLevel"));
        assertEquals(Boolean.TRUE, Host.get(screen, "soundOn"));
        // From 1, the first LEFT reaches 0 and turns sound off; the second leaves it at 0.
        arrow(Canvas.LEFT);
        arrow(Canvas.LEFT);
        assertEquals(0, Host.getInt(screen, "volumeLevel"));
        assertEquals(Boolean.FALSE, Host.get(screen, "soundOn"));
        // RIGHT from 0 reaches 1 and turns sound back on.
        arrow(Canvas.RIGHT);
        assertEquals(1, Host.getInt(screen, "volumeLevel"));
        assertEquals(Boolean.TRUE, Host.get(screen, "soundOn"));
        // Four more steps bring the volume back to the 5 the test started from.
        for (int i = 0; i < 4; i++) {
            arrow(Canvas.RIGHT);
        }
        arrow(Canvas.FIRE);
        assertEquals(9, screen.gameState);
    }

    @Test
    public void aboutIsWrappedAndScrolls() throws Exception {
        open(6);
        assertTrue(Host.texts(screen).contains("Version 1.0"));
        assertTrue(Host.texts(screen).contains("TILE SWAP PUZZLE"));
        arrow(Canvas.DOWN);
        arrow(Canvas.DOWN);
        // After two downs the offset is 1, which the test takes as About's last offset.
        assertEquals(1, Host.getInt(screen, "scrollOffset"));
        assertFalse(Host.texts(screen).contains("TILE SWAP PUZZLE"));
        arrow(Canvas.UP);
        assertEquals(0, Host.getInt(screen, "scrollOffset"));
        press(Canvas.KEY_POUND);
        assertEquals(9, screen.gameState);
    }
}
