import java.util.Random;
import javax.microedition.lcdui.game.Sprite;

/**
 * Canvas that resolves matches on a grid of tile sprites stored row by row. Cell i has the cell
 * above it at i - columns and its right neighbour at i + 1. Each effect is animated over animSteps
 * calls and commits frame changes only once animStep reaches animSteps.
 */
public final class BombScreen extends BaseGameCanvas {

    /**
     * Supplies the refill frames and the cell chosen for frame 10. It is shared across calls, so
     * the order of draws changes the results.
     */
    private Random random;

    /**
     * Every branch treats animStep < animSteps as a slide step and animStep >= animSteps as the
     * commit step. resolveMatches reads both fields but never assigns them.
     */
    private int animStep;
    private int animSteps;

    /**
     * Frame 10 is placed only while this stays below 4.
     */
    private int blinkCounter;

    /**
     * Starts as a single -1, which equals no cell index, so until the array is replaced no cell
     * counts as an anchor. It is indexed with activeIndex, comboY, comboZ, comboCount and
     * chainCount, so each of those must stay below its length; all of them start at 0.
     */
    private int[] anchorIndices = { -1 };
    private int activeIndex;
    private int comboCount;
    private int comboY;
    private int comboZ;
    private int chainCount;
    private int frameCount;
    private int blankFrame;
    private int spriteCount;
    private int columns;

    /**
     * Cells whose tile positions the target markers copy at the end of resolveMatches. Each must
     * be a valid index into tileSprites.
     */
    private int anchor0;
    private int anchor1;
    private int anchor2;
    private int anchor3;

    private boolean flagLevelClear;
    private boolean flagDoubleMatch;
    private boolean flagTimerActive;
    private boolean flagGiftReady;
    private boolean flagGiftCollected;
    private boolean flagEdgeMatch;
    private boolean flagShiftColumn;
    private boolean flagChainRun;
    private boolean flagVibrateOn;
    private boolean flagBonusAvailable;
    private boolean bombFlag;
    private boolean flagSoundOn;
    private boolean flagDropping;
    private boolean diagonalMatchA;
    private boolean diagonalMatchB;
    private boolean flagColumnMatch;
    /**
     * Five entries. The column loops clear entries 0 to 4, each on the commit step and only in the
     * last loop pass, when offset + columns reaches spriteCount.
     */
    private boolean[] cellFlags = { false, false, false, false, false };

    /**
     * Eighteen slots, all null at first. resolveMatches calls setFrame(1) on the slot picked by an
     * index, so that slot must be filled before a drop commits there.
     */
    private Sprite[] buttons = { null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null };

    // Drops tiles into the cells cleared around idx for each pending match kind; once the
    // fall animation is done the emptied cells get random frames and the score is raised.
    private void resolveMatches(int idx) {
        // The effects form fixed priority chains. flagGiftReady wins over flagDoubleMatch, which
        // wins over flagTimerActive, and the timer effect is also skipped while diagonalMatchA is
        // set. The later chains are separate if statements, so several effects can run in one call
        // unless an earlier branch clears their flags first.
        if (flagGiftReady) {
            // Vertical run of three with idx as its top cell. Cells idx, idx+columns and
            // idx+2*columns each take the frame three rows above them. This block fills idx from
            // idx-3*columns: with columns 6 and idx 24, the source is 6. idx must be at least
            // 3*columns so the source exists.
            if (idx > 3 * columns - 1 && tileSprites[idx - 3 * columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                // bombFlag and the anchor are read only after this call for the same cell, so the
                // call must stay ahead of those reads.
                findSlotX(idx);
                if (!bombFlag) {
                    if (animStep < animSteps) {
                        // Slide step. Each call nudges the source sprite down by height/animSteps
                        // pixels. With a height of 24 and animSteps 6 that is 4 px per call, or 24
                        // px after six calls, which matches the full-height jump back on the
                        // commit step. The sprite lands exactly on its start only when the tile
                        // height divides evenly by animSteps.
                        tileSprites[idx - 3 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        // Commit step. The sprite moves back up one tile height and its frame
                        // passes to the target cell. Positions return to the grid, and the fall
                        // shows up only as a change of frame.
                        tileSprites[idx - 3 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx].setFrame(tileSprites[idx - 3 * columns].getFrame());
                    }
                }
                // The anchor cell does not pull its column down. On the commit step its button
                // slot is reset instead, in the else branch.
                if (idx != anchorIndices[activeIndex]) {
                    // Walks up the column in strides of three rows, moving each frame down by
                    // three. Going upward means each cell is read before the pass overwrites it.
                    // Example with columns 6 and idx 42: 24 takes from 6, then 6 has no source and
                    // gets a random frame.
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            // The remainder of nextInt lies in -(frameCount-1)..frameCount-1, so
                            // abs yields 0..frameCount-1. For example, -7 % 5 is -2, which gives
                            // 2. frameCount must be positive, or the remainder throws
                            // ArithmeticException.
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            // Cells showing blankFrame are left untouched, both as sources and as
                            // targets.
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    // On the commit step the anchor cell stays in place. Its button slot shows
                    // frame 1, and bombFlag is cleared so the next cell starts unflagged.
                    bombFlag = false;
                    buttons[activeIndex].setFrame(1);
                }
            } else if (animStep >= animSteps) {
                // There is no three-row source above idx. On the commit step idx simply gets a
                // random frame, unless bombFlag is set after the lookup; in that case the button
                // slot is updated and the tile keeps its frame.
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx >= 0 && idx < spriteCount && tileSprites[idx].getFrame() != blankFrame) {
                    findSlotX(idx);
                    if (bombFlag) {
                        bombFlag = false;
                        buttons[activeIndex].setFrame(1);
                    } else {
                        tileSprites[idx].setFrame(newFrame);
                    }
                }
            }
            // The bottom cell of the run, idx+2*columns, takes its frame from idx-columns, three
            // rows above it. With columns 6 and idx 18, cell 30 takes from 12. Requires idx >=
            // columns.
            if (idx > columns - 1 && tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx + 2 * columns].getFrame() != blankFrame) {
                findSlotX(idx + 2 * columns);
                if (!bombFlag) {
                    if (animStep < animSteps) {
                        tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx + 2 * columns].setFrame(tileSprites[idx - columns].getFrame());
                    }
                }
                if (idx + 2 * columns != anchorIndices[activeIndex]) {
                    // Starts one row above idx and strides by three rows, so it covers
                    // idx-columns, idx-4*columns and so on.
                    for (int offset = columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    bombFlag = false;
                    buttons[activeIndex].setFrame(1);
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + 2 * columns < spriteCount && tileSprites[idx + 2 * columns].getFrame() != blankFrame) {
                    findSlotX(idx + 2 * columns);
                    if (bombFlag) {
                        bombFlag = false;
                        buttons[activeIndex].setFrame(1);
                    } else {
                        tileSprites[idx + 2 * columns].setFrame(newFrame);
                    }
                }
            }
            // The middle cell, idx+columns, takes its frame from idx-2*columns, three rows above
            // it. Requires idx >= 2*columns.
            if (idx > 2 * columns - 1 && tileSprites[idx - 2 * columns].getFrame() != blankFrame && tileSprites[idx + columns].getFrame() != blankFrame) {
                if (tileSprites[idx - 2 * columns].getFrame() != blankFrame) {
                    findSlotX(idx + columns);
                    if (!bombFlag) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 * columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + columns].setFrame(tileSprites[idx - 2 * columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + columns < spriteCount && tileSprites[idx + columns].getFrame() != blankFrame) {
                        tileSprites[idx + columns].setFrame(newFrame);
                    }
                }
                if (idx + columns != anchorIndices[activeIndex]) {
                    for (int offset = 2 * columns; offset < spriteCount; offset += columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                                }
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    bombFlag = false;
                    buttons[activeIndex].setFrame(1);
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + columns < spriteCount && tileSprites[idx + columns].getFrame() != blankFrame) {
                    findSlotX(idx + columns);
                    if (bombFlag) {
                        bombFlag = false;
                        buttons[activeIndex].setFrame(1);
                    } else {
                        tileSprites[idx + columns].setFrame(newFrame);
                    }
                }
            }
            // Row part of the gift effect. Cells idx-2 to idx+2 each take the frame of the cell
            // one row above them. The idx >= 3*columns test keeps every row-above index
            // non-negative: with columns 6 and idx 18, idx-2-columns is 10.
            if (idx >= 3 * columns) {
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    // The drop is skipped only when the cell is flagged and is also the current
                    // anchor. An unflagged anchor still drops.
                    if (!bombFlag || idx + 1 != anchorIndices[activeIndex]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findSlotX(idx + 1);
                        if (bombFlag) {
                            bombFlag = false;
                            buttons[activeIndex].setFrame(1);
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                // Each neighbour has its own lookup method and index: idx+1 uses findSlotX with
                // activeIndex, idx+2 uses findSlotY with comboY, idx-1 uses locateFirstSlot with
                // comboZ, and idx-2 uses locateSecondSlot with comboCount. Keep each pair together
                // when editing, because the button slot that gets reset is chosen by that index.
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotY(idx + 2);
                    if (!bombFlag || idx + 2 != anchorIndices[comboY]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findSlotY(idx + 2);
                        if (bombFlag) {
                            bombFlag = false;
                            buttons[comboY].setFrame(1);
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 1);
                    // The left neighbour reads comboZ after locateFirstSlot, matching the pairing
                    // used by the column pass below.
                    if (!bombFlag || idx - 1 != anchorIndices[comboZ]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                        locateFirstSlot(idx - 1);
                        if (bombFlag) {
                            bombFlag = false;
                            buttons[comboZ].setFrame(1);
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 2 - columns].getFrame() != blankFrame && tileSprites[idx - 2].getFrame() != blankFrame) {
                    locateSecondSlot(idx - 2);
                    if (!bombFlag || idx - 2 != anchorIndices[comboCount]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2].setFrame(tileSprites[idx - 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 2 >= 0 && tileSprites[idx - 2].getFrame() != blankFrame) {
                        locateSecondSlot(idx - 2);
                        if (bombFlag) {
                            bombFlag = false;
                            buttons[comboCount].setFrame(1);
                        } else {
                            tileSprites[idx - 2].setFrame(newFrame);
                        }
                    }
                }
                // Shifts the four neighbour columns down by one row. Offsets grow upward from one
                // row above idx, so each cell copies its upper neighbour before that neighbour is
                // itself overwritten. Running the loop top-down would instead copy one frame down
                // the whole column. Example with columns 6 and idx 20, column idx+1 on the commit
                // step: 15 takes from 9, then 9 takes from 3, then 3 has no source above it and
                // gets a random frame. The single-cell drops just above must stay ahead of this
                // loop, because they read the cells it overwrites.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != anchorIndices[activeIndex]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        // The entry is cleared only on the commit step and only in the final pass,
                        // once offset + columns reaches spriteCount.
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    }
                    // The same upward shift for column idx-1. It uses the comboZ anchor, which
                    // must agree with the lookup paired with idx-1 above.
                    if (idx - 1 != anchorIndices[comboZ]) {
                        if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - 1 - offset > 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    }
                    // Column idx-2 uses the comboCount anchor.
                    if (idx - 2 != anchorIndices[comboCount]) {
                        if (idx - 2 - (offset + columns) >= 0 && tileSprites[idx - 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 2 - offset].setFrame(tileSprites[idx - 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - 2 - offset > 0 && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboCount].setFrame(1);
                        bombFlag = false;
                    }
                    // Column idx+2 uses the comboY anchor.
                    if (idx + 2 != anchorIndices[comboY]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        cellFlags[3] = false;
                    } else if (animStep >= animSteps) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    }
                }
            } else if (animStep >= animSteps) {
                // The top three rows have no column source. On the commit step the four neighbours
                // get fresh random frames. All four draws happen up front, even for cells skipped
                // later, so the random sequence advances by four every time.
                int rightFrame = Math.abs(random.nextInt() % frameCount);
                int farRightFrame = Math.abs(random.nextInt() % frameCount);
                int leftFrame = Math.abs(random.nextInt() % frameCount);
                int farLeftFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    if (bombFlag) {
                        bombFlag = false;
                        buttons[activeIndex].setFrame(1);
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotY(idx + 2);
                    if (bombFlag) {
                        bombFlag = false;
                        buttons[comboY].setFrame(1);
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
                if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 1);
                    if (bombFlag) {
                        bombFlag = false;
                        buttons[comboZ].setFrame(1);
                    } else {
                        tileSprites[idx - 1].setFrame(leftFrame);
                    }
                }
                if (idx - 2 >= 0 && tileSprites[idx - 2].getFrame() != blankFrame) {
                    locateSecondSlot(idx - 2);
                    if (bombFlag) {
                        bombFlag = false;
                        buttons[comboCount].setFrame(1);
                    } else {
                        tileSprites[idx - 2].setFrame(farLeftFrame);
                    }
                }
            }
            // Gift commit: place frame 10 once, clear the flag and add 50.
            if (animStep >= animSteps) {
                // Makes up to spriteCount-columns random tries over cells
                // 0..spriteCount-columns-1, which is every row but the last. The first tile found
                // with a frame below frameCount gets frame 10, and the loop stops. With
                // spriteCount 48 and columns 6 that is 42 tries over cells 0..41. If every try
                // misses, nothing is placed. The loop bound equals the divisor, so when
                // spriteCount <= columns the loop never runs and the remainder never sees zero.
                for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                    int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                    // Only tiles showing a frame below frameCount qualify. blinkCounter does not
                    // change inside the loop, so once it reaches 4 every try fails and frame 10 is
                    // not placed.
                    if (tileSprites[cell].getFrame() < frameCount && blinkCounter < 4) {
                        tileSprites[cell].setFrame(10);
                        break;
                    }
                }
                flagGiftReady = false;
                super.score += 50;
            }
            // Cleared on every call, not only on the commit step. While the gift drop runs, none
            // of these effects starts, and whatever they had pending for this move is discarded.
            flagDoubleMatch = false;
            flagTimerActive = false;
            flagLevelClear = false;
            flagGiftCollected = false;
            flagEdgeMatch = false;
            flagColumnMatch = false;
            flagVibrateOn = false;
        } else if (flagDoubleMatch) {
            // Double match: the five cells idx-2 to idx+2 in one row each take the frame from the
            // row above. idx itself drops only when flagShiftColumn, flagChainRun and both
            // diagonal flags are all off.
            if (idx >= columns) {
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    // This anchor test ignores bombFlag, so the anchor never drops here, flagged
                    // or not. The idx+2 test below drops an unflagged anchor.
                    if (idx + 1 != anchorIndices[activeIndex]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findSlotX(idx + 1);
                        if (bombFlag) {
                            buttons[activeIndex].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotY(idx + 2);
                    if (!bombFlag || idx + 2 != anchorIndices[comboY]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findSlotY(idx + 2);
                        if (bombFlag) {
                            buttons[comboY].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 1);
                    if (idx - 1 != anchorIndices[comboZ]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 1 < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                        locateFirstSlot(idx - 1);
                        if (bombFlag) {
                            buttons[comboZ].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 2 - columns].getFrame() != blankFrame && tileSprites[idx - 2].getFrame() != blankFrame) {
                    locateSecondSlot(idx - 2);
                    if (!bombFlag || idx - 2 != anchorIndices[comboCount]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2].setFrame(tileSprites[idx - 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 2 < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                        locateSecondSlot(idx - 2);
                        if (bombFlag) {
                            buttons[comboCount].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - 2].setFrame(newFrame);
                        }
                    }
                }
                // The same four-flag gate applies to the column pass for idx below, so idx's
                // column shifts only when idx itself dropped.
                if (!flagShiftColumn && !flagChainRun && !diagonalMatchA && !diagonalMatchB) {
                    if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                        locateThirdSlot(idx);
                        if (!bombFlag || idx != anchorIndices[chainCount]) {
                            if (animStep < animSteps) {
                                tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % frameCount);
                        if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                            locateThirdSlot(idx);
                            if (bombFlag) {
                                buttons[chainCount].setFrame(1);
                                bombFlag = false;
                            } else {
                                tileSprites[idx].setFrame(newFrame);
                            }
                        }
                    }
                }
                // Upward column pass for idx+1, idx, idx-1, idx-2 and idx+2. It must run after the
                // single-cell drops above, which read the cells it overwrites.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != anchorIndices[activeIndex]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    }
                    if (!flagShiftColumn && !flagChainRun && !diagonalMatchA && !diagonalMatchB) {
                        if (idx != anchorIndices[chainCount]) {
                            if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                                }
                            } else if (animStep >= animSteps) {
                                int newFrame = Math.abs(random.nextInt() % frameCount);
                                if (idx - offset > 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                    tileSprites[idx - offset].setFrame(newFrame);
                                }
                            }
                            if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                                cellFlags[1] = false;
                            }
                        } else if (animStep >= animSteps) {
                            buttons[chainCount].setFrame(1);
                            bombFlag = false;
                        }
                    }
                    if (idx - 1 != anchorIndices[comboZ]) {
                        if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - 1 - offset > 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx - 2 != anchorIndices[comboCount]) {
                        if (idx - 2 - (offset + columns) >= 0 && tileSprites[idx - 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 2 - offset].setFrame(tileSprites[idx - 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - 2 - offset > 0 && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[3]) {
                            cellFlags[3] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboCount].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx + 2 != anchorIndices[comboY]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[4]) {
                            cellFlags[4] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    }
                }
            } else if (animStep >= animSteps) {
                // Top row: five fresh frames, drawn in a fixed order: right, far right, left, far
                // left, centre.
                int rightFrame = Math.abs(random.nextInt() % frameCount);
                int farRightFrame = Math.abs(random.nextInt() % frameCount);
                int leftFrame = Math.abs(random.nextInt() % frameCount);
                int farLeftFrame = Math.abs(random.nextInt() % frameCount);
                int centerFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    if (bombFlag) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotY(idx + 2);
                    if (bombFlag) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
                if (idx - 1 < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 1);
                    if (bombFlag) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx - 1].setFrame(leftFrame);
                    }
                }
                if (idx - 2 < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                    locateSecondSlot(idx - 2);
                    if (bombFlag) {
                        buttons[comboCount].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx - 2].setFrame(farLeftFrame);
                    }
                }
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    locateThirdSlot(idx);
                    if (bombFlag) {
                        buttons[chainCount].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx].setFrame(centerFrame);
                    }
                }
            }
            // Double-match commit: frame 10 placed once, flag cleared, score plus 20.
            if (animStep >= animSteps) {
                for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                    int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                    if (tileSprites[cell].getFrame() < frameCount && blinkCounter < 4) {
                        tileSprites[cell].setFrame(10);
                        break;
                    }
                }
                flagDoubleMatch = false;
                super.score += 20;
            }
            // Cleared on every call while the double match runs. flagTimerActive is not in this
            // list, but the else-if already keeps the timer effect from running in this call.
            flagLevelClear = false;
            flagColumnMatch = false;
            flagVibrateOn = false;
            flagGiftCollected = false;
            flagEdgeMatch = false;
        } else if (flagTimerActive && !diagonalMatchA) {
            // Timer: the same vertical run of three as the gift branch, with each cell fed from
            // three rows up. There is no row part.
            if (idx >= 3 * columns && tileSprites[idx - 3 * columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                if (tileSprites[idx - 3 * columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                    findSlotX(idx);
                    if (idx != anchorIndices[activeIndex]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 3 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 3 * columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx].setFrame(tileSprites[idx - 3 * columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                        tileSprites[idx].setFrame(newFrame);
                    }
                }
                if (idx != anchorIndices[activeIndex]) {
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    buttons[activeIndex].setFrame(1);
                    bombFlag = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    findSlotX(idx);
                    if (bombFlag) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx].setFrame(newFrame);
                    }
                }
            }
            // The bottom cell, idx+2*columns, takes its frame from idx-columns. Requires idx >=
            // columns.
            if (idx >= columns && tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx + 2 * columns].getFrame() != blankFrame) {
                findSlotX(idx + 2 * columns);
                if (idx + 2 * columns != anchorIndices[activeIndex]) {
                    if (animStep < animSteps) {
                        tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx + 2 * columns].setFrame(tileSprites[idx - columns].getFrame());
                    }
                }
                if (idx + 2 * columns != anchorIndices[activeIndex]) {
                    for (int offset = columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    buttons[activeIndex].setFrame(1);
                    bombFlag = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + 2 * columns >= 0 && tileSprites[idx + 2 * columns].getFrame() != blankFrame) {
                    findSlotX(idx + 2 * columns);
                    if (bombFlag) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 2 * columns].setFrame(newFrame);
                    }
                }
            }
            // The middle cell, idx+columns, takes its frame from idx-2*columns. Requires idx >=
            // 2*columns.
            if (idx >= 2 * columns && tileSprites[idx - 2 * columns].getFrame() != blankFrame && tileSprites[idx + columns].getFrame() != blankFrame) {
                findSlotX(idx + columns);
                if (idx + columns != anchorIndices[activeIndex]) {
                    if (animStep < animSteps) {
                        tileSprites[idx - 2 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - 2 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx + columns].setFrame(tileSprites[idx - 2 * columns].getFrame());
                    }
                }
                if (idx + columns != anchorIndices[activeIndex]) {
                    for (int offset = 2 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    buttons[activeIndex].setFrame(1);
                    bombFlag = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + columns < spriteCount && tileSprites[idx + columns].getFrame() != blankFrame) {
                    findSlotX(idx + columns);
                    if (bombFlag) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + columns].setFrame(newFrame);
                    }
                }
            }
            // Timer commit: flag cleared and score plus 10.
            if (animStep >= animSteps) {
                // Cleared before the test below, so that test depends only on flagColumnMatch and
                // flagVibrateOn.
                flagTimerActive = false;
                super.score += 10;
                if (flagColumnMatch || flagVibrateOn || flagTimerActive) {
                    for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                        int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                        if (tileSprites[cell].getFrame() < frameCount && blinkCounter < 4) {
                            tileSprites[cell].setFrame(10);
                            break;
                        }
                    }
                }
            }
        }
        // Second chain, independent of the first: flagGiftCollected, else flagEdgeMatch. The gift
        // and double-match branches clear both flags, so after either of those runs this chain
        // does nothing in the same call.
        if (flagGiftCollected) {
            if (idx >= columns) {
                // Gift-collected cells are idx-1, idx, idx+1 and idx+2, each dropping one row.
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    if (!bombFlag || idx + 1 != anchorIndices[activeIndex]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findSlotX(idx + 1);
                        if (bombFlag) {
                            buttons[activeIndex].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotY(idx + 2);
                    if (idx + 2 != anchorIndices[comboY]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findSlotY(idx + 2);
                        if (bombFlag) {
                            buttons[comboY].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 1);
                    if (!bombFlag || idx - 1 != anchorIndices[comboZ]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                        locateFirstSlot(idx - 1);
                        if (bombFlag) {
                            buttons[comboZ].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
                // Here idx uses locateSecondSlot with comboCount, the pair that idx-2 uses in the
                // row branches above.
                if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                    locateSecondSlot(idx);
                    if (idx != anchorIndices[comboCount]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                        locateSecondSlot(idx);
                        if (bombFlag) {
                            buttons[comboCount].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx].setFrame(newFrame);
                        }
                    }
                }
                // Upward column pass for idx+1, idx, idx-1 and idx+2. The anchor index for each
                // column must match the one used for its single-cell drop above.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != anchorIndices[activeIndex]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx != anchorIndices[comboCount]) {
                        if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset > 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboCount].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx - 1 != anchorIndices[comboZ]) {
                        if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - 1 - offset > 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx + 2 != anchorIndices[comboY]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[3]) {
                            cellFlags[3] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    }
                }
            } else if (animStep >= animSteps) {
                // Four draws, for idx+1, idx+2, idx-1 and idx.
                int rightFrame = Math.abs(random.nextInt() % frameCount);
                int farRightFrame = Math.abs(random.nextInt() % frameCount);
                int leftFrame = Math.abs(random.nextInt() % frameCount);
                int centerFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    if (bombFlag) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotY(idx + 2);
                    if (bombFlag) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
                if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 1);
                    if (bombFlag) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx - 1].setFrame(leftFrame);
                    }
                }
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    locateSecondSlot(idx);
                    if (bombFlag) {
                        buttons[comboCount].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx].setFrame(centerFrame);
                    }
                }
            }
            // Gift-collected commit: flag cleared and score plus 10.
            if (animStep >= animSteps) {
                flagGiftCollected = false;
                super.score += 10;
            }
            // Cleared on every call, so the column-match and level-clear effects never run
            // alongside this one.
            flagColumnMatch = false;
            flagLevelClear = false;
        } else if (flagEdgeMatch) {
            // Edge match: cells idx-2, idx-1, idx and idx+1. The pairings shift compared with the
            // branch above: idx-1 uses findSlotY with comboY, and idx-2 uses locateFirstSlot with
            // comboZ. Requires idx > columns.
            if (idx > columns) {
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    if (idx + 1 != anchorIndices[activeIndex]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 1 >= 0 && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findSlotX(idx + 1);
                        if (bombFlag) {
                            buttons[activeIndex].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findSlotY(idx - 1);
                    if (!bombFlag || idx - 1 != anchorIndices[comboY]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findSlotY(idx - 1);
                        if (bombFlag) {
                            buttons[comboY].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 2 - columns].getFrame() != blankFrame && tileSprites[idx - 2].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 2);
                    if (!bombFlag || idx - 2 != anchorIndices[comboZ]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2].setFrame(tileSprites[idx - 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 2 >= 0 && tileSprites[idx - 2].getFrame() != blankFrame) {
                        locateFirstSlot(idx - 2);
                        if (bombFlag) {
                            buttons[comboZ].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - 2].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                    locateSecondSlot(idx);
                    if (!bombFlag || idx != anchorIndices[comboCount]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                        locateSecondSlot(idx);
                        if (bombFlag) {
                            buttons[comboCount].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx].setFrame(newFrame);
                        }
                    }
                }
                // Upward column pass. Here the idx-1 column uses comboY and the idx-2 column uses
                // comboZ, matching the single-cell drops above.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != anchorIndices[activeIndex]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 1 - offset >= 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx != anchorIndices[comboCount]) {
                        if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboCount].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx - 1 != anchorIndices[comboY]) {
                        if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - 1 - offset >= 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx - 2 != anchorIndices[comboZ]) {
                        if (idx - 2 - (offset + columns) >= 0 && tileSprites[idx - 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 2 - offset].setFrame(tileSprites[idx - 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - 2 - offset >= 0 && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[3]) {
                            cellFlags[3] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    }
                }
            } else if (animStep >= animSteps) {
                // No draw for idx+2, since this effect spans idx-2 to idx+1. idx+1 is looked up
                // with findSlotY in this fallback.
                int rightFrame = Math.abs(random.nextInt() % frameCount);
                int leftFrame = Math.abs(random.nextInt() % frameCount);
                int farLeftFrame = Math.abs(random.nextInt() % frameCount);
                int centerFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotY(idx + 1);
                    if (bombFlag) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx - 1 < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 1);
                    if (bombFlag) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx - 1].setFrame(leftFrame);
                    }
                }
                if (idx - 2 < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                    locateSecondSlot(idx - 2);
                    if (bombFlag) {
                        buttons[comboCount].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx - 2].setFrame(farLeftFrame);
                    }
                }
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    locateThirdSlot(idx);
                    if (bombFlag) {
                        buttons[chainCount].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx].setFrame(centerFrame);
                    }
                }
            }
            // Edge-match commit: flag cleared and score plus 10.
            if (animStep >= animSteps) {
                flagEdgeMatch = false;
                super.score += 10;
            }
            // Cleared on every call, so level clear and vibrate do not run alongside an edge
            // match.
            flagLevelClear = false;
            flagVibrateOn = false;
        }
        // Third chain: flagSoundOn, else flagDropping, else flagColumnMatch. updateNeighbors(idx)
        // runs on every step before idx+1 and idx+2 drop.
        if (flagSoundOn) {
            updateNeighbors(idx);
            if (idx >= columns) {
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    if (!bombFlag || idx + 1 != anchorIndices[activeIndex]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findSlotX(idx + 1);
                        if (animStep >= animSteps) {
                            buttons[activeIndex].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotY(idx + 2);
                    if (!bombFlag || idx + 2 != anchorIndices[comboY]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findSlotY(idx + 2);
                        if (animStep >= animSteps) {
                            buttons[comboY].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                // Upward column pass for idx+1 and idx+2 only.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != anchorIndices[activeIndex]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx + 2 != anchorIndices[comboY]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    }
                }
            } else if (animStep >= animSteps) {
                int rightFrame = Math.abs(random.nextInt() % frameCount);
                int farRightFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotY(idx + 2);
                    if (animStep >= animSteps) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
            }
            // Sound commit: frame 10 placed once, flag cleared, score plus 50.
            if (animStep >= animSteps) {
                for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                    int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                    if (tileSprites[cell].getFrame() < frameCount && blinkCounter < 4) {
                        tileSprites[cell].setFrame(10);
                        break;
                    }
                }
                flagSoundOn = false;
                super.score += 50;
            }
            // Cleared on every call. While this effect runs, the dropping, column-match, diagonal,
            // chain-run and shift-column effects are discarded for this move.
            flagDropping = false;
            flagColumnMatch = false;
            diagonalMatchA = false;
            diagonalMatchB = false;
            flagChainRun = false;
            flagShiftColumn = false;
        } else if (flagDropping) {
            // Dropping: updateNeighbors(idx) does the cell work on every step. On the commit step
            // frame 10 is placed once and 20 is added.
            updateNeighbors(idx);
            if (animStep >= animSteps) {
                for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                    int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                    if (tileSprites[cell].getFrame() < frameCount && blinkCounter < 4) {
                        tileSprites[cell].setFrame(10);
                        break;
                    }
                }
                super.score += 20;
                flagDropping = false;
            }
            // Cleared on every call, which also keeps the diagonal, shift-column and chain-run
            // branches below from running.
            diagonalMatchA = false;
            diagonalMatchB = false;
            flagChainRun = false;
            flagShiftColumn = false;
        } else if (flagColumnMatch) {
            // Column match: cells idx, idx+1 and idx+2 each drop one row. idx is left alone while
            // flagShiftColumn is set, which leaves that cell to the shift-column branch further
            // down.
            if (idx - columns >= 0) {
                if (!flagShiftColumn) {
                    if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                        findSlotX(idx);
                        if (!bombFlag || idx != anchorIndices[activeIndex]) {
                            if (animStep < animSteps) {
                                tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % frameCount);
                        if (idx >= 0 && idx < spriteCount && tileSprites[idx].getFrame() != blankFrame) {
                            findSlotX(idx);
                            if (bombFlag) {
                                buttons[activeIndex].setFrame(1);
                                bombFlag = false;
                            } else {
                                tileSprites[idx].setFrame(newFrame);
                            }
                        }
                    }
                }
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    // idx+1 uses findSlotY with comboY, and idx+2 uses locateFirstSlot with
                    // comboZ. This differs from the row branches above.
                    findSlotY(idx + 1);
                    if (!bombFlag || idx + 1 != anchorIndices[comboY]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findSlotY(idx + 1);
                        if (bombFlag) {
                            buttons[comboY].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    locateFirstSlot(idx + 2);
                    if (!bombFlag || idx + 2 != anchorIndices[comboZ]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        locateFirstSlot(idx + 2);
                        if (bombFlag) {
                            buttons[comboZ].setFrame(1);
                            bombFlag = false;
                        }
                        tileSprites[idx + 2].setFrame(newFrame);
                    }
                }
                // Upward column pass for idx, idx+1 and idx+2. The idx column is skipped while
                // flagShiftColumn is set, for the same reason as above.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx != anchorIndices[activeIndex] && !flagShiftColumn) {
                        if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset > 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx + 1 != anchorIndices[comboY]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    }
                    if (idx + 2 != anchorIndices[comboZ]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    }
                }
            } else if (animStep >= animSteps) {
                // Three draws, for idx+1, idx+2 and idx.
                int rightFrame = Math.abs(random.nextInt() % frameCount);
                int farRightFrame = Math.abs(random.nextInt() % frameCount);
                int centerFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findSlotX(idx + 1);
                    if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findSlotX(idx + 2);
                    if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
                if (idx < spriteCount && tileSprites[idx].getFrame() != blankFrame) {
                    findSlotX(idx);
                    if (animStep >= animSteps) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx].setFrame(centerFrame);
                    }
                }
            }
            if (animStep >= animSteps) {
                // Frame 10 is placed only when flagChainRun or flagShiftColumn is still set on the
                // commit step.
                if (flagChainRun || flagShiftColumn) {
                    for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                        int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                        if (tileSprites[cell].getFrame() < frameCount && blinkCounter < 4) {
                            tileSprites[cell].setFrame(10);
                            break;
                        }
                    }
                }
                super.score += 10;
                flagColumnMatch = false;
            }
        }
        // Fourth chain: diagonalMatchB, else diagonalMatchA. It runs after the third chain, so
        // flagSoundOn or flagDropping may already have cleared both diagonal flags in this same
        // call, in which case neither runs.
        if (diagonalMatchB) {
            // advanceCells(idx) does the cell work. On the commit step the flag is cleared and 10
            // is added.
            advanceCells(idx);
            if (animStep >= animSteps) {
                diagonalMatchB = false;
                super.score += 10;
            }
            // Clearing these keeps the shift-column and chain-run branches further down from
            // running in this call.
            flagShiftColumn = false;
            flagChainRun = false;
        } else if (diagonalMatchA) {
            // advanceCellsReversed(idx) does the cell work. On the commit step the flag is cleared
            // and 10 is added.
            advanceCellsReversed(idx);
            if (animStep >= animSteps) {
                diagonalMatchA = false;
                super.score += 10;
            }
            // Also clears flagTimerActive; the timer branch above was already skipped in this call
            // because diagonalMatchA was set.
            flagChainRun = false;
            flagTimerActive = false;
        }
        // Vibrate: cells idx, idx-1 and idx-2 each drop one row. idx is left alone while
        // flagShiftColumn is set.
        if (flagVibrateOn) {
            if (!flagShiftColumn) {
                if (idx - columns >= 0) {
                    if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                        findSlotX(idx);
                        if (idx != anchorIndices[activeIndex]) {
                            if (animStep < animSteps) {
                                tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % frameCount);
                        if (idx - columns >= 0 && idx < spriteCount && tileSprites[idx - columns].getFrame() != blankFrame) {
                            findSlotX(idx);
                            if (bombFlag) {
                                buttons[activeIndex].setFrame(1);
                                bombFlag = false;
                            } else {
                                tileSprites[idx - columns].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - columns >= 0 && idx < spriteCount && tileSprites[idx - columns].getFrame() != blankFrame) {
                        findSlotX(idx);
                        if (bombFlag) {
                            buttons[activeIndex].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - columns].setFrame(newFrame);
                        }
                    }
                }
            }
            // The guard makes sure the row above idx-1 exists before that cell is read.
            if (idx - 1 - columns >= 0) {
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findSlotY(idx - 1);
                    if (!bombFlag || idx - 1 != anchorIndices[comboY]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 1 - columns >= 0 && idx - 1 - columns < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findSlotY(idx - 1);
                        if (bombFlag) {
                            buttons[comboY].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx - 1 - columns >= 0 && idx - 1 - columns < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findSlotY(idx - 1);
                    if (bombFlag) {
                        buttons[comboY].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx - 1].setFrame(newFrame);
                    }
                }
            }
            // The guard makes sure the row above idx-2 exists before that cell is read.
            if (idx - 2 - columns >= 0) {
                if (tileSprites[idx - 2 - columns].getFrame() != blankFrame && tileSprites[idx - 2].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 2);
                    if (!bombFlag || idx - 2 != anchorIndices[comboZ]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2].setFrame(tileSprites[idx - 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx - 2 - columns >= 0 && idx - 2 - columns < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                        locateFirstSlot(idx - 2);
                        if (bombFlag) {
                            buttons[comboZ].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - 2].setFrame(newFrame);
                        }
                    }
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx - 2 - columns >= 0 && idx - 2 - columns < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                    locateFirstSlot(idx - 2);
                    if (bombFlag) {
                        buttons[comboZ].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx - 2].setFrame(newFrame);
                    }
                }
            }
            // Upward column pass for idx, idx-1 and idx-2, using activeIndex, comboY and comboZ
            // respectively.
            for (int offset = columns; offset < spriteCount; offset += columns) {
                if (idx != anchorIndices[activeIndex]) {
                    if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                        if (animStep < animSteps) {
                            tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % frameCount);
                        if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                            tileSprites[idx - offset].setFrame(newFrame);
                        }
                    }
                    if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                        cellFlags[0] = false;
                    }
                } else if (animStep >= animSteps) {
                    buttons[activeIndex].setFrame(1);
                    bombFlag = false;
                }
                if (idx - 1 != anchorIndices[comboY]) {
                    if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % frameCount);
                        if (idx - 1 - offset >= 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            tileSprites[idx - 1 - offset].setFrame(newFrame);
                        }
                    }
                    if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                        cellFlags[1] = false;
                    }
                } else if (animStep >= animSteps) {
                    buttons[comboY].setFrame(1);
                    bombFlag = false;
                }
                if (idx - 2 != anchorIndices[comboZ]) {
                    if (idx - 2 - (offset + columns) >= 0 && tileSprites[idx - 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2 - offset].setFrame(tileSprites[idx - 2 - (offset + columns)].getFrame());
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % frameCount);
                        if (idx - 2 - offset >= 0 && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                            tileSprites[idx - 2 - offset].setFrame(newFrame);
                        }
                    }
                    if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                        cellFlags[2] = false;
                    }
                } else if (animStep >= animSteps) {
                    buttons[comboZ].setFrame(1);
                    bombFlag = false;
                }
            }
            // Frame 10 is placed only when flagShiftColumn is set. Score plus 10 and the flag is
            // cleared.
            if (animStep >= animSteps) {
                if (flagShiftColumn) {
                    for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                        int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                        if (tileSprites[cell].getFrame() < frameCount && blinkCounter < 4) {
                            tileSprites[cell].setFrame(10);
                            break;
                        }
                    }
                }
                super.score += 10;
                flagVibrateOn = false;
            }
        }
        // The sound, dropping and diagonalMatchB branches all clear flagShiftColumn earlier in
        // this call, so this runs only when none of them fired. shiftColumn(idx) does the cell
        // work.
        if (flagShiftColumn && !flagDropping && !diagonalMatchB) {
            shiftColumn(idx);
            if (animStep >= animSteps) {
                flagShiftColumn = false;
                super.score += 10;
            }
        }
        // Level clear: cells idx-1, idx and idx+1. The gift, double-match, gift-collected and
        // edge-match branches all clear this flag earlier in the call.
        if (flagLevelClear) {
            // The cell work here runs only while animStep is 0. With a positive animSteps, that
            // means one downward nudge of height/animSteps and no commit in this block. The flag
            // is still cleared and 10 added on the call where animStep reaches animSteps.
            if (animStep == 0) {
                if (idx > columns) {
                    if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findSlotX(idx + 1);
                        if (idx + 1 != anchorIndices[activeIndex]) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % frameCount);
                        if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                            findSlotX(idx + 1);
                            if (bombFlag) {
                                buttons[activeIndex].setFrame(1);
                                bombFlag = false;
                            } else {
                                tileSprites[idx + 1].setFrame(newFrame);
                            }
                        }
                    }
                    if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findSlotY(idx - 1);
                        if (idx - 1 != anchorIndices[comboY]) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % frameCount);
                        if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                            findSlotY(idx - 1);
                            if (bombFlag) {
                                buttons[comboY].setFrame(1);
                                bombFlag = false;
                            } else {
                                tileSprites[idx - 1].setFrame(newFrame);
                            }
                        }
                    }
                    // idx is handled here only when flagChainRun is off, because the chain-run
                    // branch below moves idx's column itself.
                    if (!flagChainRun) {
                        if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                            locateFirstSlot(idx);
                            if (idx != anchorIndices[comboZ]) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                                }
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                                locateFirstSlot(idx);
                                if (bombFlag) {
                                    buttons[comboY].setFrame(1);
                                    bombFlag = false;
                                } else {
                                    tileSprites[idx].setFrame(newFrame);
                                }
                            }
                        }
                    }
                    // Upward column pass for idx+1, idx and idx-1. The idx column is again skipped
                    // while flagChainRun is set.
                    for (int offset = columns; offset < spriteCount; offset += columns) {
                        if (idx + 1 != anchorIndices[activeIndex]) {
                            if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                                }
                            } else if (animStep >= animSteps) {
                                int newFrame = Math.abs(random.nextInt() % frameCount);
                                if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                    tileSprites[idx + 1 - offset].setFrame(newFrame);
                                }
                            }
                            if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                                cellFlags[0] = false;
                            }
                        } else if (animStep >= animSteps) {
                            bombFlag = false;
                            buttons[activeIndex].setFrame(1);
                        }
                        if (idx != anchorIndices[comboZ] && !flagChainRun) {
                            if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                                }
                            } else if (animStep >= animSteps) {
                                int newFrame = Math.abs(random.nextInt() % frameCount);
                                if (idx - offset > 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                    tileSprites[idx - offset].setFrame(newFrame);
                                }
                            }
                            if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                                cellFlags[1] = false;
                            }
                        } else if (animStep >= animSteps) {
                            bombFlag = false;
                            buttons[comboZ].setFrame(1);
                        }
                        if (idx - 1 != anchorIndices[comboY]) {
                            if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                                }
                            } else if (animStep >= animSteps) {
                                int newFrame = Math.abs(random.nextInt() % frameCount);
                                if (idx - 1 - offset > 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                    tileSprites[idx - 1 - offset].setFrame(newFrame);
                                }
                            }
                            if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                                cellFlags[2] = false;
                            }
                        } else if (animStep >= animSteps) {
                            bombFlag = false;
                            buttons[comboY].setFrame(1);
                        }
                    }
                } else if (animStep >= animSteps) {
                    int rightFrame = Math.abs(random.nextInt() % frameCount);
                    int leftFrame = Math.abs(random.nextInt() % frameCount);
                    int centerFrame = Math.abs(random.nextInt() % frameCount);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findSlotX(idx + 1);
                        if (bombFlag) {
                            bombFlag = false;
                            buttons[activeIndex].setFrame(1);
                        } else {
                            tileSprites[idx + 1].setFrame(rightFrame);
                        }
                    }
                    if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                        tileSprites[idx - 1].setFrame(leftFrame);
                        findSlotY(idx - 1);
                        if (bombFlag) {
                            buttons[comboY].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx - 1].setFrame(leftFrame);
                        }
                    }
                    if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                        locateFirstSlot(idx);
                        if (bombFlag) {
                            buttons[comboY].setFrame(1);
                            bombFlag = false;
                        } else {
                            tileSprites[idx].setFrame(centerFrame);
                        }
                    }
                }
            }
            if (animStep >= animSteps) {
                flagLevelClear = false;
                super.score += 10;
            }
        }
        // Chain run: a vertical run idx-columns, idx, idx+columns, with each cell taking the frame
        // three rows above it. Example with columns 6 and idx 24: 18 takes from 0, 24 from 6, and
        // 30 from 12.
        if (flagChainRun) {
            if (idx - 3 * columns >= 0 && tileSprites[idx - 3 * columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                findSlotX(idx);
                if (idx != anchorIndices[activeIndex]) {
                    if (animStep < animSteps) {
                        tileSprites[idx - 3 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - 3 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx].setFrame(tileSprites[idx - 3 * columns].getFrame());
                    }
                }
                if (idx != anchorIndices[activeIndex]) {
                    // Strides up the column three rows at a time, reading each cell before the
                    // pass overwrites it.
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    buttons[activeIndex].setFrame(1);
                    bombFlag = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    findSlotX(idx);
                    if (bombFlag) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx].setFrame(newFrame);
                    }
                }
            }
            if (idx - 2 * columns >= 0 && tileSprites[idx - 2 * columns].getFrame() != blankFrame && tileSprites[idx + columns].getFrame() != blankFrame) {
                findSlotX(idx + columns);
                if (idx + columns != anchorIndices[activeIndex]) {
                    if (animStep < animSteps) {
                        // idx + columns - 3*columns is idx - 2*columns, the cell three rows above
                        // idx+columns. With columns 6 and idx 24, cell 30 takes from 12.
                        tileSprites[idx + columns - 3 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx + columns - 3 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx + columns].setFrame(tileSprites[idx + columns - 3 * columns].getFrame());
                    }
                }
                if (idx + columns != anchorIndices[activeIndex]) {
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx + columns - (offset + 3 * columns) >= 0 && tileSprites[idx + columns - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx + columns - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + columns - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + columns - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + columns - offset].setFrame(tileSprites[idx + columns - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx + columns - offset < spriteCount && idx + columns - offset >= 0 && tileSprites[idx + columns - offset].getFrame() != blankFrame) {
                                tileSprites[idx + columns - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    buttons[activeIndex].setFrame(1);
                    bombFlag = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx + columns < spriteCount && tileSprites[idx + columns].getFrame() != blankFrame) {
                    findSlotX(idx + columns);
                    if (bombFlag) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx + columns].setFrame(newFrame);
                    }
                }
            }
            // Needs idx >= 4*columns so that idx-4*columns, the source for idx-columns, exists.
            if (idx - 4 * columns >= 0 && tileSprites[idx - 4 * columns].getFrame() != blankFrame && tileSprites[idx - columns].getFrame() != blankFrame) {
                findSlotX(idx - columns);
                if (idx - columns != anchorIndices[activeIndex]) {
                    if (animStep < animSteps) {
                        tileSprites[idx - 4 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - 4 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx - columns].setFrame(tileSprites[idx - 4 * columns].getFrame());
                    }
                }
                if (idx - columns != anchorIndices[activeIndex]) {
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - columns - (offset + 3 * columns) >= 0 && tileSprites[idx - columns - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - columns - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - columns - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - columns - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - columns - offset].setFrame(tileSprites[idx - columns - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % frameCount);
                            if (idx - columns - offset >= 0 && idx < spriteCount && tileSprites[idx - columns - offset].getFrame() != blankFrame) {
                                tileSprites[idx - columns - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    buttons[activeIndex].setFrame(1);
                    bombFlag = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % frameCount);
                if (idx - columns >= 0 && idx < spriteCount && tileSprites[idx - columns].getFrame() != blankFrame) {
                    findSlotX(idx - columns);
                    if (bombFlag) {
                        buttons[activeIndex].setFrame(1);
                        bombFlag = false;
                    } else {
                        tileSprites[idx - columns].setFrame(newFrame);
                    }
                }
            }
            // Chain-run commit: flag cleared and score plus 10.
            if (animStep >= animSteps) {
                flagChainRun = false;
                super.score += 10;
            }
        }
        // Cleared on every call with no other work.
        if (flagBonusAvailable) {
            flagBonusAvailable = false;
        }
        // Runs on every call, including slide steps. Each marker whose hintUsed entry is false
        // sits on the current position of its anchor tile, so it follows that tile while the tile
        // slides. The order 3, 2, 1, 0 has no effect, because each marker reads only its own
        // anchor.
        if (!hintUsed[3]) {
            targetSprites[3].setPosition(tileSprites[anchor3].getX(), tileSprites[anchor3].getY());
        }
        if (!hintUsed[2]) {
            targetSprites[2].setPosition(tileSprites[anchor2].getX(), tileSprites[anchor2].getY());
        }
        if (!hintUsed[1]) {
            targetSprites[1].setPosition(tileSprites[anchor1].getX(), tileSprites[anchor1].getY());
        }
        if (!hintUsed[0]) {
            targetSprites[0].setPosition(tileSprites[anchor0].getX(), tileSprites[anchor0].getY());
        }
    }
}
