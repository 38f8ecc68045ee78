/*
 * Drives one shared BombScreen from the main menu through whole levels, calling keyPressed and
 * pointerPressed on the test thread while the game thread runs the level. Each test enters a level
 * with Host.startLevel or Host.begin, then acts and waits. select and waitIdle poll the screen's
 * fields until the game thread has taken the input and its swaps, blasts and markers have settled,
 * so the assertions run on a stable board. The tests check the board, score, clock, bombs, popups
 * and saved records through Host's field reads and paint captures, and drawn searches the texts
 * that a paint captures.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 9 and 12-18: a level played by keys and taps while the game thread runs it
public class PlayTest {
    static BombScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Host.startAtMenu();
    }

    @Before
    public void atMenu() throws Exception {
        // The screen still holds the previous test's level, so it is first sent back to the menu;
        // score and bombsOwned are then reset below.
        Host.toMenu(screen);
        // A level start reads the saved bombs and score: none are saved
        RecordStoreHelper.delete("BombScore");
        screen.score = 100;
        screen.bombsOwned = 0;
    }

    void press(int key) {
        // Only the key handler runs here, on the test thread; the game thread acts on the key
        // later, which is why select and waitIdle wait afterwards.
        screen.keyPressed(key);
    }

    // The select key, then a wait until the game thread has taken it
    void select() throws Exception {
        press(Canvas.KEY_NUM5);
        // selectPressed going back to false shows that the game thread has consumed the key; the
        // wait gives up after 2000 ms.
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.get(screen, "selectPressed").equals(Boolean.FALSE);
            }
        }, 2000);
    }

    // Waits until no input, swap, blast or marker is under way
    void waitIdle() throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                // All of these must hold at once: no pending select, mode 0, busy 0, swapStep 0,
                // no blast and neither marker visible. The wait allows up to 5000 ms.
                return Host.get(screen, "selectPressed").equals(Boolean.FALSE)
                    && Host.getInt(screen, "mode") == 0 && screen.busy == 0
                    && Host.getInt(screen, "swapStep") == 0
                    && Host.get(screen, "bombExploding").equals(Boolean.FALSE)
                    && !screen.bombMarker.isVisible() && !screen.timerMarker.isVisible();
            }
        }, 5000);
        // A further 100 ms margin after the idle state is first seen.
        Thread.sleep(100);
    }

    boolean drawn(String start) {
        // True when any captured text begins with start; a prefix match lets a test check only a
        // string's opening words.
        Vector texts = Host.texts(screen);
        for (int i = 0; i < texts.size(); i++) {
            if (texts.elementAt(i).toString().startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void levelFileBecomesTheBoardBehindTheTutorial() throws Exception {
        // levelVariant picks one of the three level-1 files, so it can only be 0 to 2, and the
        // test then reads the same file the screen loaded.
        String name = new String[] {"/levels/1.txt", "/levels/l1.txt", "/levels/ll1.txt"}
            [Host.getInt(screen, "levelVariant")];
        screen.score = 0;
        Host.startLevel(screen, 1);
        assertEquals(12, screen.gameState);
        // The tutorial holds the level, so the board is as the file left it
        assertTrue(screen.popupOpen);
        InputStream in = getClass().getResourceAsStream(name);
        // The board has 81 cells, 9 by 9. The file's first 81 bytes are read as one letter per
        // cell, so for the check to line up the rows must run with no line breaks between them.
        for (int i = 0; i < 81; i++) {
            char letter = (char) in.read();
            int frame = Host.frame(screen, i);
            if (letter == 'L') {
                // a random tile of the level's three kinds
                assertTrue(frame < 3);
            } else {
                // Any letter other than L must show the frame at that letter's index in
                // Host.LETTERS.
                assertEquals("cell " + i, Host.LETTERS.indexOf(letter), frame);
            }
        }
        // popup.png fills the middle of the screen; 5 closes it
        Host.Recorder recorder = new Host.Recorder();
        screen.paint(recorder);
        int[] rgb = new int[1];
        // Reads one pixel at (120, 160), the centre of the 240 by 320 screen; the mask drops the
        // alpha byte before the compare.
        recorder.image.getRGB(rgb, 0, 1, 120, 160, 1, 1);
        assertEquals(0x6e328c, rgb[0] & 0xffffff);
        press(Canvas.KEY_NUM5);
        assertFalse(screen.popupOpen);
        Host.toMenu(screen);
        screen.score = 0;
        Host.startLevel(screen, 1);
        assertTrue(screen.popupOpen);
        // A tap at the screen centre closes the reopened tutorial just as 5 closed the first one.
        screen.pointerPressed(120, 160);
        assertFalse(screen.popupOpen);
    }
    @Test
    public void swapsClearRunsAndAreUndoneWithoutOne() throws Exception {
        // Rows go top to bottom with 9 letters each, so cell = row * 9 + column; J fills the top
        // row and the right column.
        Host.begin(screen, 2, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BACBACBAJ",
            "CDDCDACBJ",
            "ACBJCBACJ",
            "BACBACBAJ",
            "CBACBACBJ"}, true);
        // Cell 21 is row 2, column 3, a C. One press of 8 moves the cursor 9 cells down to 30, an
        // A in row 3.
        assertEquals(21, Host.getInt(screen, "cursor"));
        // 21 and 30 make no run: the swap is undone
        select();
        press(Canvas.KEY_NUM8);
        select();
        waitIdle();
        // Cells 21 and 30 still show their starting frames 2 and 0, so the swap was reverted.
        assertEquals(2, Host.frame(screen, 21));
        assertEquals(0, Host.frame(screen, 30));
        // 30 then 48 are not neighbours: nothing is swapped
        select();
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        select();
        waitIdle();
        // Two presses of 8 take the cursor from 30 to 48, two rows down, so the second select
        // picks a cell that is not a neighbour.
        assertEquals(48, Host.getInt(screen, "cursor"));
        assertEquals(0, Host.frame(screen, 30));
        assertEquals(2, Host.frame(screen, 48));
        // The cursor does not step onto the blank below
        press(Canvas.KEY_NUM8);
        assertEquals(48, Host.getInt(screen, "cursor"));
        // 48 with 49, the second one tapped, lines up three D
        int score = screen.score;
        select();
        // The tap lands at (112 + 64 + 8, 160 + 96 + 8) = (184, 264), the middle of a 16-pixel
        // cell. It swaps 48, a C, with 49, a D, turning row 5 from CDDCD into CDDDC.
        screen.pointerPressed(112 + 4 * 16 + 8, 160 + 6 * 16 + 8);
        waitIdle();
        // The board holds only three D, and after the swap they stand in cells 46 to 48, so
        // clearing that run leaves no cell with frame 3.
        assertEquals(0, Host.count(screen, 3));
        assertTrue(screen.score > score);
    }

    @Test
    public void bonusTilesGiveTimeOrABomb() throws Exception {
        // The bonus tiles sit at cell 30 (M), cell 69 (N) and cell 74 (I).
        Host.begin(screen, 3, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "CBACBACBJ",
            "ACBMCBACJ",
            "BACBACBAJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BACBACNAJ",
            "CBICBACBJ"}, false);
        // Reset to 0 before gameState is set to 12, so the first bonus box still opens its popup.
        Host.set(screen, "bonusPopupShown", new Integer(0));
        int time = screen.timeLeft;
        screen.gameState = 12;
        // The first bonus box on levels 1-5 opens its popup
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return screen.popupOpen;
            }
        }, 2000);
        assertTrue(drawn("Select a bonus box"));
        press(Canvas.KEY_NUM5);
        assertFalse(screen.popupOpen);
        // The timer tile and the bomb tile at the bottom: their markers fly to the gauge
        waitIdle();
        // Once the popup is closed, the two bottom tiles pay out: at least 9 more seconds and
        // exactly one bomb.
        assertTrue(screen.timeLeft >= time + 9);
        assertEquals(1, screen.bombsOwned);
        time = screen.timeLeft;
        press(Canvas.KEY_NUM8);
        press(Canvas.KEY_NUM8);
        // Two steps of 8, 18 cells in all, bring the cursor down onto the M tile at 30.
        assertEquals(30, Host.getInt(screen, "cursor"));
        select();
        waitIdle();
        boolean bomb = screen.bombsOwned == 2;
        boolean extraTime = screen.timeLeft >= time + 9;
        // The M box grants either a bomb or extra time, never both, so exactly one of the two
        // checks holds.
        assertTrue(bomb != extraTime);
    }

    @Test
    public void armedBombPreviewsItsShapeAndFiresOnce() throws Exception {
        Host.begin(screen, 2, Host.QUIET, true);
        // No bomb owned: 1 does not arm
        press(Canvas.KEY_NUM1);
        // With bombsOwned at 0, the arm key is ignored.
        assertEquals(Boolean.FALSE, Host.get(screen, "bombArmed"));
        screen.bombsOwned = 2;
        press(Canvas.KEY_NUM1);
        assertEquals(Boolean.TRUE, Host.get(screen, "bombArmed"));
        // Waits until the game thread has set blastShape to 1 for the preview; pressing 1 again
        // then disarms the bomb.
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return Host.getInt(screen, "blastShape") == 1;
            }
        }, 2000);
        press(Canvas.KEY_NUM1);
        assertEquals(Boolean.FALSE, Host.get(screen, "bombArmed"));
        // A tap on the bomb icon arms it again; 5 fires
        screen.pointerPressed(10, 150);
        assertEquals(Boolean.TRUE, Host.get(screen, "bombArmed"));
        int score = screen.score;
        select();
        waitIdle();
        // Firing uses one of the two bombs and clears bombArmed, and the blast adds to the score.
        assertEquals(1, screen.bombsOwned);
        assertEquals(Boolean.FALSE, Host.get(screen, "bombArmed"));
        assertTrue(screen.score > score);
    }

    @Test
    public void pointsBuyABombOrTimeFromLevelSix() throws Exception {
        Host.begin(screen, 6, Host.QUIET, true);
        // At 6000 points the 3500 bomb leaves 2500, exactly the price of time, and buying that
        // leaves 0 for the refusal check.
        screen.score = 6000;
        press(Canvas.KEY_NUM7);
        assertTrue(screen.popupOpen);
        assertTrue(drawn("Buy a bomb for 3500"));
        press(Canvas.KEY_POUND);
        assertFalse(screen.popupOpen);
        // The # key declines the offer and leaves the score as it was.
        assertEquals(6000, screen.score);
        press(Canvas.KEY_NUM7);
        press(Canvas.KEY_STAR);
        // The * key accepts the offer: 6000 - 3500 = 2500.
        assertEquals(2500, screen.score);
        waitIdle();
        assertEquals(1, screen.bombsOwned);
        int time = screen.timeLeft;
        press(Canvas.KEY_NUM9);
        assertTrue(drawn("Buy extra time for 2500"));
        press(Canvas.KEY_STAR);
        assertEquals(0, screen.score);
        waitIdle();
        // Checked only after waitIdle, so the timer marker has landed: the clock gained at least
        // 39 seconds.
        assertTrue(screen.timeLeft >= time + 39);
        // Too few points: the refusal stays until 5 closes it
        press(Canvas.KEY_NUM7);
        assertTrue(drawn("Not enough points"));
        press(Canvas.KEY_STAR);
        // Neither * nor # closes the refusal popup.
        press(Canvas.KEY_POUND);
        assertTrue(screen.popupOpen);
        press(Canvas.KEY_NUM5);
        assertFalse(screen.popupOpen);
        // The bomb count is still 1, so the refused purchase gave nothing.
        assertEquals(1, screen.bombsOwned);
    }

    @Test
    public void pauseStopsTheClockUntilResumed() throws Exception {
        Host.begin(screen, 3, Host.QUIET, true);
        press(Canvas.KEY_STAR);
        assertTrue(screen.paused);
        assertTrue(drawn("Press 1 or tap"));
        int time = screen.timeLeft;
        Thread.sleep(1500);
        // The clock must not move during 1.5 s of pause.
        assertEquals(time, screen.timeLeft);
        press(Canvas.KEY_STAR);
        assertFalse(screen.paused);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                // The clock falling below 60 within 3 s shows that it runs again after the resume.
                return screen.timeLeft < 60;
            }
        }, 3000);
        // The bottom-left corner pauses and resumes too
        screen.pointerPressed(10, 310);
        // The corner tap both pauses the game and opens the pause menu.
        assertTrue(screen.paused && screen.menuOpen);
        screen.pointerPressed(10, 310);
        assertFalse(screen.paused || screen.menuOpen);
    }

    @Test
    public void zeroShowsTheGoalUntilClosed() throws Exception {
        Host.begin(screen, 3, Host.QUIET, true);
        press(Canvas.KEY_NUM0);
        // Key 0 opens the goal box and pauses the game; 5 then closes both.
        assertTrue(screen.infoBoxOpen && screen.paused);
        assertTrue(drawn("Bring all 4 gifts down!"));
        press(Canvas.KEY_NUM5);
        assertFalse(screen.infoBoxOpen || screen.paused);
        // A tap at the bottom middle, (120, 315), opens the goal box again.
        screen.pointerPressed(120, 315);
        assertTrue(screen.infoBoxOpen);
        press(Canvas.KEY_NUM5);
        assertFalse(screen.infoBoxOpen);
    }

    @Test
    public void leavingALevelSavesAndResumeContinuesTheBoard() throws Exception {
        Host.begin(screen, 2, Host.QUIET, true);
        screen.bombsOwned = 3;
        screen.score = 777;
        screen.bestScore = 0;
        // Gives the game thread time to run before the board is dumped for the later comparison.
        Thread.sleep(200);
        String board = Host.dump(screen);
        press(Canvas.KEY_POUND);
        assertEquals(9, screen.gameState);
        assertTrue(screen.paused);
        RecordStoreHelper store = new RecordStoreHelper();
        store.open("BombScore");
        // BombScore holds two records, the bombs first and then the score.
        assertEquals("[3, 777]", store.readRecords().toString());
        store.close();
        store.open("HighScore1");
        // With bestScore at 0, HighScore1 ends up holding the 777 score.
        assertEquals("[777]", store.readRecords().toString());
        store.close();
        assertTrue(Host.texts(screen).contains("Resume"));
        // Each press of 2 steps through the menu until the cursor reaches index 1.
        while (screen.menuIndex != 1) {
            press(Canvas.KEY_NUM2);
        }
        press(Canvas.KEY_NUM5);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return screen.gameState == 12 && !screen.paused;
            }
        }, 2000);
        assertEquals(2, screen.currentLevel);
        // The resumed level shows the same board it was left with, not a newly dealt one.
        assertEquals(board, Host.dump(screen));
        // The bottom-right corner leaves too
        screen.pointerPressed(230, 315);
        assertEquals(9, screen.gameState);
    }
}
