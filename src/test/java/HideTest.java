/*
 * Plays level 2 on a quiet board with the game thread running, covers the canvas with a Form, and
 * polls with Host.waitFor until the game raises its exit question. It then checks that the level
 * is paused and the score is saved, that * resumes the level, and that # after a second hide ends
 * the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

// Job 19: another screen over the level (a call) pauses it, saves, and asks whether to exit
public class HideTest {
    @Test
    public void hiddenLevelPausesSavesAndAsksToExit() throws Exception {
        final BombScreen screen = Host.startAtMenu();
        Host.begin(screen, 2, Host.QUIET, true);
        // A distinct score makes the saved record easy to recognise in the store read below.
        screen.score = 555;
        final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        display.setCurrent(new Form("Call"));
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return screen.exitQuestionOpen;
            }
        }, 3000);
        assertTrue(screen.paused);
        RecordStoreHelper store = new RecordStoreHelper();
        store.open("BombScore");
        // Vector.toString lists the records in id order, so the store must hold exactly two
        // records, "0" then "555". Any extra record breaks the match.
        assertEquals("[0, 555]", store.readRecords().toString());
        store.close();
        display.setCurrent(screen);
        assertTrue(Host.texts(screen).contains("Exit game?"));
        // * resumes the level
        screen.keyPressed(Canvas.KEY_STAR);
        assertFalse(screen.paused || screen.exitQuestionOpen);
        // 12 is the state Host.begin waits for as a running level.
        assertEquals(12, screen.gameState);
        // Hidden again, # exits
        display.setCurrent(new Form("Call"));
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return screen.exitQuestionOpen;
            }
        }, 3000);
        display.setCurrent(screen);
        screen.keyPressed(Canvas.KEY_POUND);
        // The test passes once the emulator's current MIDlet is no longer an EMidlet, which
        // happens after # destroys it.
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                return !(MIDletBridge.getCurrentMIDlet() instanceof EMidlet);
            }
        }, 3000);
    }
}
