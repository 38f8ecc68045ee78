import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The rules of runs, blasts, falls and refills, on boards laid over a started level and run
// through the game loop's own steps
public class ClearTest {
    static BombScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = Host.startAtMenu();
        screen.unlockedLevel = 12;
        screen.score = 100;
    }

    @Before
    public void backToMenu() throws Exception {
        Host.toMenu(screen);
    }

    // Selects the cell as the player does: cursor on it, select key, one loop pass
    void select(int cell) throws Exception {
        Host.set(screen, "cursor", new Integer(cell));
        screen.onKeyAction(Canvas.KEY_NUM5);
        Host.loop(screen);
    }

    void swap(int first, int second) throws Exception {
        select(first);
        select(second);
        settle();
    }

    // Runs the loop until the swap is over
    void settle() throws Exception {
        for (int i = 0; i < 20 && Host.getInt(screen, "mode") != 0; i++) {
            Host.loop(screen);
        }
    }

    // Arms the one bomb owned at the cell, checks the shape the preview chose and fires it
    void fireBomb(int cell, int shape) throws Exception {
        screen.bombsOwned = 1;
        Host.set(screen, "cursor", new Integer(cell));
        screen.onKeyAction(Canvas.KEY_NUM1);
        Host.loop(screen);
        assertEquals(shape, Host.getInt(screen, "blastShape"));
        select(cell);
        for (int i = 0; i < 10 && ((Boolean) Host.get(screen, "bombExploding")).booleanValue(); i++) {
            Host.loop(screen);
        }
    }

    @Test
    public void fourBonusBoxesOnTheBoardStopNewOnes() throws Exception {
        Host.begin(screen, 6, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "MBACBAMBJ",
            "ACBACBACJ",
            "BACBACBAJ",
            "MBACBAMBJ",
            "ACBACBACJ",
            "BEEEEEBAJ",
            "CBACBACBJ"}, false);
        Host.loop(screen);
        assertEquals(0, Host.count(screen, 4));
        assertEquals(4, Host.count(screen, 10));
    }

    @Test
    public void crossOfFiveAndThreeDropsTheColumnThreeRows() throws Exception {
        Host.begin(screen, 2, new String[] {
            "JJJEJJJJJ",
            "BACBFGHKJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BACBACBAJ",
            "CBADBACBJ",
            "ADDADDACJ",
            "BACDACBAJ",
            "CBADBACBJ"}, false);
        swap(57, 48);
        // The tile from the top row lands three rows down and none is lost
        assertEquals(4, Host.frame(screen, 30));
    }

    @Test
    public void runOnALockedCellOpensTheLockAndKeepsTheTile() throws Exception {
        Host.begin(screen, 5, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "CBAJBACBJ",
            "AEEEACACJ",
            "BACBACBAJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BACBACBAJ",
            "CBACBACBJ"}, false);
        Host.loop(screen);
        Sprite[] locks = (Sprite[]) Host.get(screen, "lockSprites");
        assertEquals(1, locks[1].getFrame());
        assertEquals(4, Host.frame(screen, 30));
    }

    @Test
    public void runEndingUnderABlankGetsANewTile() throws Exception {
        Host.begin(screen, 2, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "CBACBACBJ",
            "ACBAJBACJ",
            "BAEEACBAJ",
            "CBACEACBJ",
            "ACBACBACJ",
            "BACBACBAJ",
            "CBACBACBJ"}, false);
        swap(40, 49);
        assertEquals(0, Host.count(screen, 4));
    }

    // The letters of one column, rows 1 to 8
    String column(int col) throws Exception {
        String letters = "";
        for (int row = 1; row < 9; row++) {
            letters += Host.LETTERS.charAt(Host.frame(screen, row * 9 + col));
        }
        return letters;
    }

    @Test
    public void columnOfFiveTakesTheTilesFiveRowsUpAndIsResolvedOnce() throws Exception {
        // Only A-C drop in on level 2 and columns 1 and 3 hold no A-C, so no new run can form
        // beside column 2; four bonus boxes stop new ones
        Host.begin(screen, 2, new String[] {
            "JJJJJJJJJ",
            "BEEDFGHKJ",
            "CDDEBACBJ",
            "AEEDCBACJ",
            "BDDEACBAJ",
            "CEDMBACBJ",
            "ADDMCBACJ",
            "BEDEACBAJ",
            "MDDMBACBJ"}, false);
        Host.loop(screen);
        assertEquals("EDE", column(2).substring(5));
        // Column 3 is no run: rows 4 and 7 match, and a match replayed at the run's old anchor
        // would take them for one
        assertEquals("DEDEMMEM", column(3));
    }

    @Test
    public void columnOfFourUnderTheTopRefillsItsTopCell() throws Exception {
        Host.begin(screen, 2, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BADBACBAJ",
            "CBDCBACBJ",
            "ACDACBACJ",
            "BADBACBAJ",
            "CBACBACBJ"}, false);
        Host.loop(screen);
        assertEquals(0, Host.count(screen, 3));
    }

    @Test
    public void bombShapeOneBlastsItsRowArmAndItsColumn() throws Exception {
        Host.begin(screen, 2, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "CBACBADBJ",
            "ACBACBECJ",
            "BACBACDAJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BACBACBAJ",
            "CBACBACBJ"}, false);
        fireBomb(60, 1);
        // The row arm takes the tiles above it, the column the tiles three rows up
        assertEquals("ADEDB", "" + Host.LETTERS.charAt(Host.frame(screen, 59))
            + Host.LETTERS.charAt(Host.frame(screen, 51)) + Host.LETTERS.charAt(Host.frame(screen, 60))
            + Host.LETTERS.charAt(Host.frame(screen, 69)) + Host.LETTERS.charAt(Host.frame(screen, 61)));
        assertEquals(0, screen.bombsOwned);
    }

    @Test
    public void bombOnTheBottomRowTakesAShape() throws Exception {
        Host.begin(screen, 2, Host.QUIET, false);
        fireBomb(76, 2);
        assertEquals(0, screen.bombsOwned);
    }

    @Test
    public void rowOfFiveFoundFromItsFirstTileBlastsAllFive() throws Exception {
        Host.begin(screen, 2, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BACBACBAJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BEEEEEBAJ",
            "CBACBACBJ"}, false);
        Sprite[] blasts = (Sprite[]) Host.get(screen, "blastSprites");
        for (int i = 0; i < blasts.length; i++) {
            blasts[i].setPosition(0, 0);
        }
        Host.loop(screen);
        Sprite[] tiles = (Sprite[]) Host.get(screen, "tileSprites");
        for (int cell = 64; cell <= 68; cell++) {
            boolean blasted = false;
            for (int i = 0; i < blasts.length; i++) {
                blasted |= blasts[i].getX() == tiles[cell].getX() && blasts[i].getY() == tiles[cell].getY();
            }
            assertTrue("no blast on " + cell, blasted);
        }
    }

    @Test
    public void bombShapeFourBlastsTheLeftArmAndTheColumn() throws Exception {
        Host.begin(screen, 2, new String[] {
            "JJJJJJJJJ",
            "BACBFGHKJ",
            "CBACBECBJ",
            "ACBACBDDJ",
            "BACBACBAJ",
            "CBACBACBJ",
            "ACBACBACJ",
            "BACBACBAJ",
            "CBACBACBJ"}, false);
        fireBomb(32, 4);
        // The right arm is kept; the left arm's tiles are gone
        assertEquals(3, Host.frame(screen, 33));
        assertEquals(3, Host.frame(screen, 34));
        assertTrue(Host.frame(screen, 30) != 0);
        assertTrue(Host.frame(screen, 31) != 2);
        assertEquals(0, screen.bombsOwned);
    }
    @Test
    public void swapWithoutARunIsUndoneAndOnlyNeighboursSwap() throws Exception {
        Host.begin(screen, 2, Host.QUIET, false);
        String board = Host.dump(screen);
        select(21);
        select(30);
        assertEquals(2, Host.getInt(screen, "mode"));
        settle();
        assertEquals(board, Host.dump(screen));
        // A second cell that is no neighbour ends the selection
        select(30);
        select(48);
        assertEquals(0, Host.getInt(screen, "mode"));
        assertEquals(board, Host.dump(screen));
    }

    @Test
    public void lockedTileCannotBeSelected() throws Exception {
        Host.begin(screen, 5, Host.QUIET, false);
        select(28);
        assertEquals(0, Host.getInt(screen, "mode"));
        select(27);
        assertEquals(1, Host.getInt(screen, "mode"));
        // Nor can it be the second
        select(28);
        assertEquals(0, Host.getInt(screen, "mode"));
        assertEquals(0, ((Sprite[]) Host.get(screen, "lockSprites"))[0].getFrame());
    }
}
