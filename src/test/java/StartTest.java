/*
 * Starts the MIDlet the way the emulator host does and records each new gameState it passes
 * through, until the screen reaches state 9 with music started. The two tests then check the
 * screen size, that recorded order of states, and the language texts loaded into
 * BaseGameCanvas.messages.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

// Jobs 1 and 21: the MIDlet as the host starts it, with the language file found
public class StartTest {
    static BombScreen screen;
    /**
     * Holds distinct gameState values in the order they were seen; a state is added only when it
     * differs from the last one, so repeated polls add nothing.
     */
    static Vector states = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        screen = Host.start();
        Host.waitFor(new Host.Condition() {
            public boolean holds() {
                Integer state = new Integer(screen.gameState);
                if (states.isEmpty() || !states.lastElement().equals(state)) {
                    states.addElement(state);
                }
                // Waits up to 15 s for state 9 with soundStarted at 1.
                return screen.gameState == 9 && screen.soundStarted == 1;
            }
        }, 15000);
    }

    @Test
    public void logoThenSplashThenMainMenuWithMusic() {
        assertEquals(240, screen.getWidth());
        assertEquals(320, screen.getHeight());
        // Only states 8, 10 and 9 were seen, in that order.
        assertArrayEquals(new Object[] {new Integer(8), new Integer(10), new Integer(9)}, states.toArray());
        // soundStarted 1: the menu paint has started the music
        assertEquals(1, screen.soundStarted);
    }

    @Test
    public void languageFileLoadsAndLanguageMenuIsSkipped() {
        assertEquals(new Integer(8), states.firstElement());
        // Every message slot must be filled from the language file.
        for (int i = 0; i < BaseGameCanvas.messages.length; i++) {
            assertNotNull("text " + i, BaseGameCanvas.messages[i]);
        }
        assertEquals("Resume", BaseGameCanvas.messages[0]);
        assertEquals("Press 5 to play", BaseGameCanvas.messages[31]);
        // Message 14 contains an & somewhere after its first character.
        assertTrue(BaseGameCanvas.messages[14].indexOf('&') > 0);
    }
}
