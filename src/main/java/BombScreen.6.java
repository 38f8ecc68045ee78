import java.util.Random;
import javax.microedition.lcdui.game.Sprite;

/**
 * The board is one flat array in tileSprites. The tile one row up from a cell sits 4 * columns
 * before it, and the side cells these methods visit are columns apart. A tile showing blankFrame
 * never moves and never gets a new frame, because every move and setFrame below first checks its
 * target is not blank.
 */
public final class BombScreen extends BaseGameCanvas {
    /**
     * Source of the replacement frames given to cells that have no tile above them to slide down.
     */
    private Random random;
    /**
     * This field is not the activeIndex parameter of the methods below, which shadows it. The
     * parameter is a cell index. This field picks the entry of anchorIndices and buttons, and it
     * is read after each findSlotX call.
     */
    private int activeIndex;
    private int blankFrame;
    private int frameCount;
    private int spriteCount;
    private int columns;
    private int animStep;
    /**
     * Number of animation steps a slide lasts. It must be nonzero because the tile height is
     * divided by it. Once animStep reaches it, each call commits the slide instead of moving
     * sprites.
     */
    private int animSteps;
    /**
     * -1 never equals a cell index that reaches the comparisons, because each one has passed a
     * non-negative check first. With this one-element array, this.activeIndex must be 0 wherever
     * it indexes here.
     */
    private int[] anchorIndices = {-1};
    /**
     * While set, the first cell that finishes its step with no tile above to take from updates
     * buttons instead of receiving a random frame. It is cleared at once, so only one cell per set
     * flag is affected.
     */
    private boolean bombFlag;
    /**
     * All 18 slots start null. The slot picked by this.activeIndex must be assigned before a slide
     * finishes on an anchor or while bombFlag is set, or setFrame throws NullPointerException.
     */
    private Sprite[] buttons = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null};

    // Slides the tiles above the given cell and its neighbours down one animation step; once the step
    // count is reached, frames are copied down and cells with nothing above get a random frame.
    private void advanceCells(int activeIndex) {
        // A cell slides only if both it and the tile one row up are non-blank. The >= 0 test comes
        // first so a top-row cell never reads a negative index.
        if (activeIndex - 4 * this.columns >= 0 && this.tileSprites[activeIndex - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[activeIndex].getFrame() != this.blankFrame) {
            // findSlotX is called before the anchor comparison, and that comparison reads
            // this.activeIndex only after the call.
            this.findSlotX(activeIndex);
            // The anchor cell keeps its own tile and the column above it is left alone. Its only
            // effect is on buttons once the step count is reached.
            if (activeIndex != this.anchorIndices[this.activeIndex]) {
                if (this.animStep < this.animSteps) {
                    // Every tile's height is taken from tileSprites[0]. With height 24 and
                    // animSteps 4, each call moves the sprite above down 6 px.
                    this.tileSprites[activeIndex - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                } else {
                    // On the final step the sprite jumps back up a whole tile height, for example
                    // undoing four 6 px moves with one 24 px move. Its frame is then copied into
                    // the cell below, so the picture ends one row lower while the sprite keeps its
                    // grid position.
                    this.tileSprites[activeIndex - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                    this.tileSprites[activeIndex].setFrame(this.tileSprites[activeIndex - 4 * this.columns].getFrame());
                }
            }

            int k;
            if (activeIndex != this.anchorIndices[this.activeIndex]) {
                // The column is walked bottom-up so each frame is copied down before its own cell
                // is overwritten from above. Walking top-down would spread one frame over the
                // whole column. Example with columns 1 (row stride 4), cell 12, spriteCount 16 and
                // no blanks: 8 is copied into 12 before the loop, k 4 copies 4 into 8, k 8 copies
                // 0 into 4, and at k 12 the index 12 - 16 is negative, so cell 0 gets a random
                // frame. columns must be positive; with 0 the stride is 0 and the loop never ends.
                for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                    int post;
                    if (activeIndex - (k + 4 * this.columns) >= 0 && this.tileSprites[activeIndex - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[activeIndex - k].getFrame() != this.blankFrame) {
                        if (this.animStep < this.animSteps) {
                            this.tileSprites[activeIndex - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                        } else {
                            this.tileSprites[activeIndex - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                            this.tileSprites[activeIndex - k].setFrame(this.tileSprites[activeIndex - (k + 4 * this.columns)].getFrame());
                        }
                    } else if (this.animStep >= this.animSteps) {
                        // Taking the remainder before Math.abs keeps the result in 0 to frameCount
                        // - 1 even for Integer.MIN_VALUE, whose absolute value stays negative.
                        // frameCount must be nonzero.
                        post = Math.abs(this.random.nextInt() % this.frameCount);
                        // Reached both for the topmost cell of the column and for indices above
                        // the board. Only real, non-blank cells get the new frame.
                        if (activeIndex - k >= 0 && activeIndex - k < this.spriteCount && this.tileSprites[activeIndex - k].getFrame() != this.blankFrame) {
                            this.tileSprites[activeIndex - k].setFrame(post);
                        }
                    }
                }
            } else if (this.animStep >= this.animSteps) {
                // Frame 1 on the button and a cleared bombFlag mark that the slide reached the
                // anchor cell.
                this.buttons[this.activeIndex].setFrame(1);
                this.bombFlag = false;
            }
        } else if (this.animStep >= this.animSteps) {
            // A random number is drawn on every final step here, even when the cell is out of
            // range or blank and the value goes unused, so the sequence advances regardless.
            int post = Math.abs(this.random.nextInt() % this.frameCount);
            if (activeIndex >= 0 && activeIndex < this.spriteCount && this.tileSprites[activeIndex].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex);
                // The bomb takes the place of a new tile only once. Any later cell reaching this
                // point in the same call gets a random frame, so the order the cells are visited
                // decides which one triggers the button.
                if (this.bombFlag) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                } else {
                    this.tileSprites[activeIndex].setFrame(post);
                }
            }
        }

        // Same slide for the cell columns after the given one. Its upper neighbour is 4 * columns
        // back from that cell, not from the given one.
        if (activeIndex + this.columns - 4 * this.columns >= 0 && this.tileSprites[activeIndex + this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[activeIndex + this.columns].getFrame() != this.blankFrame) {
            this.findSlotX(activeIndex + this.columns);
            if (activeIndex + this.columns != this.anchorIndices[this.activeIndex]) {
                if (this.animStep < this.animSteps) {
                    this.tileSprites[activeIndex + this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                } else {
                    this.tileSprites[activeIndex + this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                    this.tileSprites[activeIndex + this.columns].setFrame(this.tileSprites[activeIndex + this.columns - 4 * this.columns].getFrame());
                }
            }

            int k;
            if (activeIndex + 1 * this.columns != this.anchorIndices[this.activeIndex]) {
                for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                    int post;
                    if (activeIndex + this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[activeIndex + this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[activeIndex + this.columns - k].getFrame() != this.blankFrame) {
                        if (this.animStep < this.animSteps) {
                            this.tileSprites[activeIndex + this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                        } else {
                            this.tileSprites[activeIndex + this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                            this.tileSprites[activeIndex + this.columns - k].setFrame(this.tileSprites[activeIndex + this.columns - (k + 4 * this.columns)].getFrame());
                        }
                    } else if (this.animStep >= this.animSteps) {
                        post = Math.abs(this.random.nextInt() % this.frameCount);
                        if (activeIndex + this.columns - k >= 0 && this.tileSprites[activeIndex + this.columns - k].getFrame() != this.blankFrame) {
                            this.tileSprites[activeIndex + this.columns - k].setFrame(post);
                        }
                    }
                }
            } else if (this.animStep >= this.animSteps) {
                this.buttons[this.activeIndex].setFrame(1);
                this.bombFlag = false;
            }
        } else if (this.animStep >= this.animSteps) {
            int post = Math.abs(this.random.nextInt() % this.frameCount);
            if (activeIndex + this.columns < this.spriteCount && this.tileSprites[activeIndex + this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex + this.columns);
                if (this.bombFlag) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                } else {
                    this.tileSprites[activeIndex + this.columns].setFrame(post);
                }
            }
        }

        // k and post are shared by the remaining blocks. Each block resets k in its own loop
        // before reading it.
        int k;
        int post;
        // Cells in the top rows skip the slide entirely and only get a new frame or trigger the
        // bomb once the step count is reached.
        if (activeIndex - this.columns - 4 * this.columns >= 0) {
            if (activeIndex - this.columns - 4 * this.columns >= 0 && this.tileSprites[activeIndex - this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[activeIndex - this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex - this.columns);
                if (activeIndex - this.columns != this.anchorIndices[this.activeIndex]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[activeIndex - this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else {
                        this.tileSprites[activeIndex - this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[activeIndex - this.columns].setFrame(this.tileSprites[activeIndex - this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (activeIndex - this.columns != this.anchorIndices[this.activeIndex]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        if (activeIndex - this.columns - (k + 4 * this.columns) >= 0 && activeIndex - this.columns - (k + 4 * this.columns) < this.spriteCount && this.tileSprites[activeIndex - this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[activeIndex - this.columns - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[activeIndex - this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else {
                                this.tileSprites[activeIndex - this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[activeIndex - this.columns - k].setFrame(this.tileSprites[activeIndex - this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            post = Math.abs(this.random.nextInt() % this.frameCount);
                            if (activeIndex - this.columns - k >= 0 && this.tileSprites[activeIndex - this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[activeIndex - this.columns - k].setFrame(post);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                }
            } else if (this.animStep >= this.animSteps) {
                post = Math.abs(this.random.nextInt() % this.frameCount);
                if (activeIndex - this.columns >= 0 && this.tileSprites[activeIndex - this.columns].getFrame() != this.blankFrame) {
                    this.findSlotX(activeIndex - this.columns);
                    if (this.bombFlag) {
                        this.buttons[this.activeIndex].setFrame(1);
                        this.bombFlag = false;
                    } else {
                        this.tileSprites[activeIndex - this.columns].setFrame(post);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            post = Math.abs(this.random.nextInt() % this.frameCount);
            if (activeIndex - this.columns >= 0 && this.tileSprites[activeIndex - this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex - this.columns);
                if (this.bombFlag) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                } else {
                    this.tileSprites[activeIndex - this.columns].setFrame(post);
                }
            }
        }

        // Same handling for the cell 2 * columns before the given one. All four cells are
        // processed in a fixed order, which matters for which one consumes bombFlag.
        if (activeIndex - 2 * this.columns - 4 * this.columns >= 0) {
            if (activeIndex - 2 * this.columns - 4 * this.columns >= 0 && this.tileSprites[activeIndex - 2 * this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[activeIndex - 2 * this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex - 2 * this.columns);
                if (activeIndex - 2 * this.columns != this.anchorIndices[this.activeIndex]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[activeIndex - 2 * this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else {
                        this.tileSprites[activeIndex - 2 * this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[activeIndex - 2 * this.columns].setFrame(this.tileSprites[activeIndex - 2 * this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (activeIndex - 2 * this.columns != this.anchorIndices[this.activeIndex]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        if (activeIndex - 2 * this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[activeIndex - 2 * this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[activeIndex - 2 * this.columns - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[activeIndex - 2 * this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else {
                                this.tileSprites[activeIndex - 2 * this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[activeIndex - 2 * this.columns - k].setFrame(this.tileSprites[activeIndex - 2 * this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            post = Math.abs(this.random.nextInt() % this.frameCount);
                            if (activeIndex - 2 * this.columns - k >= 0 && this.tileSprites[activeIndex - 2 * this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[activeIndex - 2 * this.columns - k].setFrame(post);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                }
            } else if (this.animStep >= this.animSteps) {
                post = Math.abs(this.random.nextInt() % this.frameCount);
                if (activeIndex - 2 * this.columns >= 0 && this.tileSprites[activeIndex - 2 * this.columns].getFrame() != this.blankFrame) {
                    this.findSlotX(activeIndex - 2 * this.columns);
                    if (this.bombFlag) {
                        this.buttons[this.activeIndex].setFrame(1);
                        this.bombFlag = false;
                    } else {
                        this.tileSprites[activeIndex - 2 * this.columns].setFrame(post);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            post = Math.abs(this.random.nextInt() % this.frameCount);
            if (activeIndex - 2 * this.columns >= 0 && this.tileSprites[activeIndex - 2 * this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex - 2 * this.columns);
                if (this.bombFlag) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                } else {
                    this.tileSprites[activeIndex - 2 * this.columns].setFrame(post);
                }
            }
        }

    }

    // Same as advanceCells, but for the cell, the one after it, the one before it and the one two after it.
    private void advanceCellsReversed(int activeIndex) {
        // Processes the given cell, then the cell columns after it, then columns before it, then 2
        // * columns after it, in that order.
        if (activeIndex - 4 * this.columns >= 0) {
            if (activeIndex - 4 * this.columns >= 0 && this.tileSprites[activeIndex - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[activeIndex].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex);
                if (activeIndex != this.anchorIndices[this.activeIndex]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[activeIndex - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else {
                        this.tileSprites[activeIndex - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[activeIndex].setFrame(this.tileSprites[activeIndex - 4 * this.columns].getFrame());
                    }
                }

                int k;
                if (activeIndex != this.anchorIndices[this.activeIndex]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        int post;
                        if (activeIndex - (k + 4 * this.columns) >= 0 && this.tileSprites[activeIndex - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[activeIndex - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[activeIndex - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else {
                                this.tileSprites[activeIndex - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[activeIndex - k].setFrame(this.tileSprites[activeIndex - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            post = Math.abs(this.random.nextInt() % this.frameCount);
                            if (activeIndex - k >= 0 && activeIndex - k < this.spriteCount && this.tileSprites[activeIndex - k].getFrame() != this.blankFrame) {
                                this.tileSprites[activeIndex - k].setFrame(post);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                }
            } else if (this.animStep >= this.animSteps) {
                int post = Math.abs(this.random.nextInt() % this.frameCount);
                if (activeIndex >= 0 && activeIndex < this.spriteCount && this.tileSprites[activeIndex].getFrame() != this.blankFrame) {
                    this.findSlotX(activeIndex);
                    if (this.bombFlag) {
                        this.buttons[this.activeIndex].setFrame(1);
                        this.bombFlag = false;
                    } else {
                        this.tileSprites[activeIndex].setFrame(post);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            int post = Math.abs(this.random.nextInt() % this.frameCount);
            if (activeIndex >= 0 && activeIndex < this.spriteCount && this.tileSprites[activeIndex].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex);
                if (this.bombFlag) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                } else {
                    this.tileSprites[activeIndex].setFrame(post);
                }
            }
        }

        // A cell columns after the given one can lie past the end of the board. The else branch
        // checks against spriteCount before touching it.
        if (activeIndex + this.columns - 4 * this.columns >= 0) {
            if (activeIndex + this.columns - 4 * this.columns >= 0 && this.tileSprites[activeIndex + this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[activeIndex + this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex + this.columns);
                int k;
                if (activeIndex + this.columns != this.anchorIndices[this.activeIndex]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[activeIndex + this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else if (this.animStep >= this.animSteps) {
                        this.tileSprites[activeIndex + this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[activeIndex + this.columns].setFrame(this.tileSprites[activeIndex + this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (activeIndex + this.columns != this.anchorIndices[this.activeIndex]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        if (activeIndex + this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[activeIndex + this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[activeIndex + this.columns - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[activeIndex + this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else if (this.animStep >= this.animSteps) {
                                this.tileSprites[activeIndex + this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[activeIndex + this.columns - k].setFrame(this.tileSprites[activeIndex + this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            int post = Math.abs(this.random.nextInt() % this.frameCount);
                            if (activeIndex + this.columns - k >= 0 && this.tileSprites[activeIndex + this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[activeIndex + this.columns - k].setFrame(post);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                }
            } else if (this.animStep >= this.animSteps) {
                int post = Math.abs(this.random.nextInt() % this.frameCount);
                if (activeIndex + this.columns < this.spriteCount && this.tileSprites[activeIndex + this.columns].getFrame() != this.blankFrame) {
                    this.findSlotX(activeIndex + this.columns);
                    if (this.bombFlag) {
                        this.buttons[this.activeIndex].setFrame(1);
                        this.bombFlag = false;
                    } else {
                        this.tileSprites[activeIndex + this.columns].setFrame(post);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            int post = Math.abs(this.random.nextInt() % this.frameCount);
            if (activeIndex + this.columns < this.spriteCount && this.tileSprites[activeIndex + this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex + this.columns);
                if (this.bombFlag) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                } else {
                    this.tileSprites[activeIndex + this.columns].setFrame(post);
                }
            }
        }

        int k;
        if (activeIndex - this.columns - 4 * this.columns >= 0) {
            if (activeIndex - this.columns - 4 * this.columns >= 0 && this.tileSprites[activeIndex - this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[activeIndex - this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex - this.columns);
                if (activeIndex - this.columns != this.anchorIndices[this.activeIndex]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[activeIndex - this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else if (this.animStep >= this.animSteps) {
                        this.tileSprites[activeIndex - this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                    }

                    this.tileSprites[activeIndex - this.columns].setFrame(this.tileSprites[activeIndex - this.columns - 4 * this.columns].getFrame());
                }
            }

            if (activeIndex - this.columns != this.anchorIndices[this.activeIndex]) {
                for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                    int post;
                    if (activeIndex - this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[activeIndex - this.columns - k].getFrame() != this.blankFrame && this.tileSprites[activeIndex - this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame) {
                        if (this.animStep < this.animSteps) {
                            this.tileSprites[activeIndex - this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                        } else if (this.animStep >= this.animSteps) {
                            this.tileSprites[activeIndex - this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                            this.tileSprites[activeIndex - this.columns - k].setFrame(this.tileSprites[activeIndex - this.columns - (k + 4 * this.columns)].getFrame());
                        }
                    } else if (this.animStep >= this.animSteps) {
                        post = Math.abs(this.random.nextInt() % this.frameCount);
                        if (activeIndex - this.columns - k >= 0 && this.tileSprites[activeIndex - this.columns - k].getFrame() != this.blankFrame) {
                            this.tileSprites[activeIndex - this.columns - k].setFrame(post);
                        }
                    }
                }
            } else if (this.animStep >= this.animSteps) {
                this.buttons[this.activeIndex].setFrame(1);
                this.bombFlag = false;
            }
        } else if (this.animStep >= this.animSteps) {
            // Here k holds a random frame, not a row offset; the loop that uses k as an offset is
            // not run in this branch.
            k = Math.abs(this.random.nextInt() % this.frameCount);
            if (activeIndex - this.columns >= 0 && this.tileSprites[activeIndex - this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex - this.columns);
                if (this.bombFlag) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                } else {
                    this.tileSprites[activeIndex - this.columns].setFrame(k);
                }
            }
        }

        // For 2 * columns after the given cell, both the upper bound and the lower bound are
        // checked before a random frame is written, since this offset can overshoot the board on
        // either side.
        if (activeIndex + 2 * this.columns - 4 * this.columns >= 0) {
            if (activeIndex + 2 * this.columns - 4 * this.columns >= 0 && this.tileSprites[activeIndex + 2 * this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[activeIndex + 2 * this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex + 2 * this.columns);
                if (activeIndex + 2 * this.columns != this.anchorIndices[this.activeIndex]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[activeIndex + 2 * this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else if (this.animStep >= this.animSteps) {
                        this.tileSprites[activeIndex + 2 * this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[activeIndex + 2 * this.columns].setFrame(this.tileSprites[activeIndex + 2 * this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (activeIndex + 2 * this.columns != this.anchorIndices[this.activeIndex]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        if (activeIndex + 2 * this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[activeIndex + 2 * this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[activeIndex + 2 * this.columns - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[activeIndex + 2 * this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else if (this.animStep >= this.animSteps) {
                                this.tileSprites[activeIndex + 2 * this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[activeIndex + 2 * this.columns - k].setFrame(this.tileSprites[activeIndex + 2 * this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            int post = Math.abs(this.random.nextInt() % this.frameCount);
                            // Both bounds are needed because moving 2 * columns ahead and then k
                            // back can land past the end or before the start of tileSprites.
                            if (activeIndex + 2 * this.columns - k < this.spriteCount && activeIndex + 2 * this.columns - k >= 0 && this.tileSprites[activeIndex + 2 * this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[activeIndex + 2 * this.columns - k].setFrame(post);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                }
            } else if (this.animStep >= this.animSteps) {
                k = Math.abs(this.random.nextInt() % this.frameCount);
                if (activeIndex + 2 * this.columns < this.spriteCount && this.tileSprites[activeIndex + 2 * this.columns].getFrame() != this.blankFrame) {
                    this.findSlotX(activeIndex + 2 * this.columns);
                    if (this.bombFlag) {
                        this.buttons[this.activeIndex].setFrame(1);
                        this.bombFlag = false;
                    } else {
                        this.tileSprites[activeIndex + 2 * this.columns].setFrame(k);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            k = Math.abs(this.random.nextInt() % this.frameCount);
            if (activeIndex + 2 * this.columns < this.spriteCount && this.tileSprites[activeIndex + 2 * this.columns].getFrame() != this.blankFrame) {
                this.findSlotX(activeIndex + 2 * this.columns);
                if (this.bombFlag) {
                    this.buttons[this.activeIndex].setFrame(1);
                    this.bombFlag = false;
                } else {
                    this.tileSprites[activeIndex + 2 * this.columns].setFrame(k);
                }
            }
        }

    }
}
