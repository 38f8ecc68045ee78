/*
 * Checks that the menu's Exit entry writes the level progress, the bombs, the score and the best
 * score to their record stores and ends the MIDlet. It also checks that a fresh start of the
 * MIDlet reads those values back. The test seeds an earlier SampleGame store and changes the live
 * screen's fields, then exits and compares the three stores record by record. Finally it restarts
 * the MIDlet through MicroEmulator and inspects the new BombScreen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

// Jobs 8 and 20: Exit saves the progress and ends the MIDlet; the next start reads it back
public class ProgressTest {
    /**
     * Opens the named store, copies every record into an array for assertArrayEquals, and closes
     * the store again.
     */
    static Object[] records(String name) {
        RecordStoreHelper store = new RecordStoreHelper();
        store.open(name);
        Object[] records = store.readRecords().toArray();
        store.close();
        return records;
    }

    @Test
    public void exitSavesTheProgressAndTheNextStartReadsItBack() throws Exception {
        final BombScreen screen = Host.startAtMenu();
        // Progress saved by an earlier run: its better stars are kept
        RecordStoreHelper store = new RecordStoreHelper();
        store.open("SampleGame");
        // 13 records. As the saved array below shows, the first one ends up as unlockedLevel and
        // the rest as levelStars; level 4 already has 2 stars here.
        String[] earlier = {"3", "4", "0", "0", "2", "0", "0", "0", "0", "0", "0", "0", "0"};
        for (int i = 0; i < earlier.length; i++) {
            store.write(earlier[i]);
        }
        store.close();
        screen.unlockedLevel = 4;
        screen.levelStars[0] = 5;
        screen.levelStars[1] = 5;
        screen.levelStars[2] = 3;
        screen.bombsOwned = 2;
        screen.score = 1234;
        screen.bestScore = 4321;

        // Each press of 8 moves down the menu until the cursor reaches index 7, the Exit entry.
        while (screen.menuIndex != 7) {
            screen.keyPressed(Canvas.KEY_NUM8);
        }
        screen.keyPressed(Canvas.KEY_NUM5);
        // The MIDlet is destroyed: the host no longer runs it
        Host.waitFor(new Host.Condition() {
            public boolean holds() throws Exception {
                return !(MIDletBridge.getCurrentMIDlet() instanceof EMidlet)
                    && Host.get(screen, "running").equals(Boolean.FALSE);
            }
        }, 3000);
        // Stars 5, 5 and 3 replace the earlier 4, 0 and 0, while level 4 keeps its earlier 2.
        assertArrayEquals(new Object[] {"4", "5", "5", "3", "2", "0", "0", "0", "0", "0", "0", "0", "0"},
            records("SampleGame"));
        assertArrayEquals(new Object[] {"2", "1234"}, records("BombScore"));
        assertArrayEquals(new Object[] {"4321"}, records("HighScore1"));

        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        final Object[] next = new Object[1];
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                next[0] = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
                return next[0] instanceof BombScreen && next[0] != screen;
            }
        }, 5000);
        BombScreen again = (BombScreen) next[0];
        assertNotSame(screen, again);
        assertEquals(4, again.unlockedLevel);
        assertEquals(2, again.levelStars[3]);
        assertEquals(5, again.levelStars[0]);
        assertEquals(2, again.bombsOwned);
        assertEquals(1234, again.score);
        // gameState is set to 4 so that the captured texts include the restored best score, 4321.
        again.gameState = 4;
        assertTrue(Host.texts(again).contains("4321"));
    }
}
