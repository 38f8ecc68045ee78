/*
 * Drives whole levels through the running game thread. Each level is started from the menu with
 * the unlock set to exactly that level, the board is laid, and the thread is left to play. Tests
 * then end the level by its gifts or by zeroing timeLeft, and wait on polled conditions. They
 * check the stars stored per level (index level - 1), the unlock, the score gain, and that only a
 * fresh clock runs afterwards. All four tests share one screen, reset to the menu before each.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 10 and 11: a level cleared by its gifts, the countdown and time-up, the star and unlock rules
public class LevelEndTest {
    static BombScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Host.startAtMenu();
        screen.score = 100;
    }

    @Before
    public void backToMenu() throws Exception {
        Host.toMenu(screen);
    }

    void begin(int level, String[] board) throws Exception {
        // The unlock is set to the level itself so a test can see whether the level's end raises
        // it; Host.begin only ever raises it.
        screen.unlockedLevel = level;
        Host.begin(screen, level, board, true);
    }

    // Gifts 0 .. n-1 delivered, with their markers at home in the gauge
    void giftsHome(int n) {
        for (int i = 0; i < n; i++) {
            screen.giftDelivered[i] = true;
            screen.targetSprites[i].setPosition(6, 5);
        }
    }

    // Waits until the game thread has set the level up
    void waitForLevel(final int level, long millis) throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                // Both must hold, the level number and the loaded flag.
                return screen.currentLevel == level && Host.getInt(screen, "levelLoaded") == 1;
            }
        }, millis);
    }

    /**
     * The old level's tick timer was stopped before the level's sprites were swapped (a tick
     * there reads the released markers), and the next level's clock counts down.
     */
    void clockRunsAnew(Timer old) throws Exception {
        try {
            // Timer.schedule throws IllegalStateException on a cancelled Timer, so reaching fail
            // means the old timer was never cancelled. On a live timer the task is empty and
            // harmless.
            old.schedule(new TimerTask() {
                public void run() {
                }
            }, 1000);
            fail("the old level's tick timer still runs");
        } catch (IllegalStateException cancelled) {
        }
        // The new level's clock must drop below its starting value within 3 s.
        final int start = screen.timeLeft;
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return screen.timeLeft < start;
            }
        }, 3000);
    }

    /**
     * Unlike QUIET, the gifts F, G, H and K sit in rows 5 to 8 instead of row 1, and row 7 opens
     * with a run of three D tiles.
     */
    static final String[] GIFTS_DOWN = {
        "JJJJJJJJJ",
        "BACBACBAJ",
        "CBACBACBJ",
        "ACBACBACJ",
        "BACBACBAJ",
        "CBACBACGJ",
        "AFBACBAJJ",
        "DDDBACHAJ",
        "CBAKBACBJ"};

    @Test
    public void fourGiftsAtTheBottomClearTheLevelAndStartTheNext() throws Exception {
        begin(2, GIFTS_DOWN);
        int score = screen.score;
        Timer clock = screen.timer;
        waitForLevel(3, 15000);
        clockRunsAnew(clock);
        // All four gifts delivered on level 2 gives 5 stars in slot 1.
        assertEquals(5, screen.levelStars[1]);
        assertEquals(3, screen.unlockedLevel);
        assertTrue(screen.score >= score + 2000);
    }

    @Test
    public void countdownEndsTheLevelWithStarsForTheGiftsHomeAndRestartsIt() throws Exception {
        // With two gifts home, level 3 earns two stars and the unlock stays at 3. In the next
        // test, three stars on level 5 unlock level 6.
        screen.levelStars[0] = 5;
        screen.levelStars[1] = 4;
        screen.levelStars[2] = 0;
        begin(3, Host.QUIET);
        assertEquals(60, screen.timeLeft);
        // The first tick shows the clock is running before it is zeroed.
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return screen.timeLeft == 59;
            }
        }, 3000);
        giftsHome(2);
        Timer clock = screen.timer;
        // Zeroing timeLeft ends the level as if the countdown ran out.
        screen.timeLeft = 0;
        waitForRestart();
        clockRunsAnew(clock);
        assertEquals(3, screen.currentLevel);
        assertEquals(2, screen.levelStars[2]);
        assertEquals(3, screen.unlockedLevel);
        // A poorer run keeps the stars already earned
        giftsHome(1);
        screen.timeLeft = 0;
        // The pause lets the level end run before checking that one gift did not lower the stored
        // 2.
        Thread.sleep(200);
        assertEquals(2, screen.levelStars[2]);
        waitForRestart();
    }

    void waitForRestart() throws Exception {
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                // A restart shows as timeLeft back at 60, the start value asserted above, with the
                // level loaded again.
                return screen.timeLeft == 60 && Host.getInt(screen, "levelLoaded") == 1;
            }
        }, 6000);
    }

    @Test
    public void timeUpThatUnlocksTheNextLevelMovesOnToIt() throws Exception {
        screen.levelStars[2] = 5;
        screen.levelStars[3] = 5;
        // Slot 4 is cleared so the 3 stars earned on level 5 show.
        screen.levelStars[4] = 0;
        begin(5, Host.QUIET);
        int score = screen.score;
        giftsHome(3);
        screen.timeLeft = 0;
        waitForLevel(6, 6000);
        assertEquals(3, screen.levelStars[4]);
        assertEquals(6, screen.unlockedLevel);
        assertTrue(screen.score >= score + 2000);
    }

    @Test
    public void afterTheLastLevelTheMenuShowsAndTheNextLevelRunsOneClock() throws Exception {
        // Level 12 cleared by its gifts returns to the menu (state 9) instead of starting another
        // level.
        begin(12, GIFTS_DOWN);
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return screen.gameState == 9 && screen.soundStarted == 1;
            }
        }, 15000);
        assertEquals(5, screen.levelStars[11]);
        assertEquals(12, screen.unlockedLevel);
        begin(1, Host.QUIET);
        // The game loop runs the new level
        screen.soundStarted = 0;
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return screen.soundStarted == 1;
            }
        }, 2000);
        // An open dialog holds the loop while the clock's ticks are still counted
        screen.popupOpen = true;
        int ticks = screen.elapsedTicks;
        Thread.sleep(2000);
        ticks = screen.elapsedTicks - ticks;
        // The lower bound fails if the open dialog stops the ticks. The upper bound fails if ticks
        // are counted more than once over, as they would be with more than one clock.
        assertTrue("ticks in 2 s: " + ticks, ticks > 5 && ticks < 30);
    }
}
