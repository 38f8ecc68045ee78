import javax.microedition.lcdui.game.Layer;
import javax.microedition.lcdui.game.Sprite;

public final class BombScreen extends BaseGameCanvas {

   /**
    * The frame of an empty cell. A tile showing it never starts or joins a run.
    */
   private int blankFrame;
   private int spriteCount;
   /**
    * The row width of the board, which is stored row by row. index plus or minus 1 is a neighbour
    * in the same row, and index plus or minus columns is the same column one row on or back.
    */
   private int columns;
   /**
    * Each of these holds the last tile showing frame 5, 6, 7 or 8 while the matching hint is
    * unused.
    */
   private int anchor0;
   private int anchor1;
   private int anchor2;
   private int anchor3;
   /**
    * The redraw counter for the blast loop. It is 0 before and after each blast.
    */
   int busy;
   private int stepCount;
   private int bottomRow;
   /**
    * When positive, the next unpaused pass advances every blast sprite one frame and sets this
    * back to 0.
    */
   int frameRequest;
   /**
    * Holds the board index the blast is anchored on, not a time.
    */
   private int explosionTimer;
   private int actionType;
   private boolean flagLevelClear;
   private boolean doubleMatch;
   private boolean flagTimerActive;
   private boolean flagGiftReady;
   private boolean flagGiftCollected;
   private boolean edgeMatch;
   private boolean bonusSweep;
   private boolean flagChainRunning;
   private boolean flagDropping;
   private boolean diagonalMatchA;
   private boolean diagonalMatchB;
   private boolean columnMatch;
   private boolean flagSoundOn;
   private boolean flagVibrateOn;
   private boolean flagBonusAvailable;
   private boolean boardSettled;
   /**
    * Ten blast slots, all null until filled. showBlastsAt touches every slot, so all ten must be
    * set before it runs.
    */
   private Sprite[] blastSprites = {null, null, null, null, null, null, null, null, null, null};

   // Looks for runs of equal tiles around the given board index and sets the matching pattern flags.
   private void checkMatchAt(int index) {
      // Three in a row centred on index; empty cells never count toward a run. The modulo tests
      // keep index off the first and last column so that index - 1 and index + 1 are in the same
      // row. With columns 6, index 7 passes (7 % 6 = 1, 8 % 6 = 2), while index 6 fails because
      // tile 5 ends the previous row.
      if(index > 0 && index % this.columns != 0 && (1 + index) % this.columns != 0 && 1 + index < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[1 + index].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[-1 + index].getFrame()) {
         this.flagLevelClear = true;
         this.explosionTimer = index;
      }

      // This is checked only once the centred three holds, and extends it to five tiles, index - 2
      // to index + 2. (index + 2) % columns != 0 keeps index + 2 in the row, and (index - 1) %
      // columns != 0 keeps index - 2 in it. With columns 6, index 9 covers 7 to 11, while index 10
      // fails because 12 starts the next row.
      if(this.flagLevelClear && index > 1 && 2 + index < this.spriteCount && (index + 2) % this.columns != 0 && (index - 1) % this.columns != 0 && index % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 2].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2].getFrame()) {
         this.doubleMatch = true;
         this.explosionTimer = index;
      }

      // Three in a column from index to index + 2 * columns. Stepping by columns stays in the same
      // column, so only the upper bound is checked.
      if(index + 2 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + 2 * this.columns].getFrame()) {
         this.flagTimerActive = true;
         this.explosionTimer = index;
      }

      // Five across plus three down, from the same index.
      if(this.doubleMatch && this.flagTimerActive) {
         this.flagGiftReady = true;
         this.explosionTimer = index;
      }

      // Four in a row, index - 1 to index + 2, with each modulo test keeping one neighbour inside
      // the row.
      if(index > 0 && 2 + index < this.spriteCount && (index + 2) % this.columns != 0 && (index + 1) % this.columns != 0 && index % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[-1 + index].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[2 + index].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[1 + index].getFrame()) {
         this.flagGiftCollected = true;
         this.explosionTimer = index;
      }

      // Four in a row, index - 2 to index + 1.
      if(1 + index < this.spriteCount && index > 1 && (index - 1) % this.columns != 0 && (index + 1) % this.columns != 0 && index % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index - 1].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + 1].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2].getFrame()) {
         this.edgeMatch = true;
         this.explosionTimer = index;
      }

      // Three in a column ending at index, starting from index - 2 * columns.
      if(index - 2 * this.columns >= 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index - this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2 * this.columns].getFrame()) {
         this.bonusSweep = true;
         this.explosionTimer = index;
      }

      // Three in a column centred on index.
      if(index - this.columns >= 0 && index + this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index - this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + this.columns].getFrame()) {
         this.flagChainRunning = true;
         this.explosionTimer = index;
      }

      // Extends the centred column to five, index - 2 * columns to index + 2 * columns.
      if(this.flagChainRunning && index - 2 * this.columns >= 0 && index + 2 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 2 * this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2 * this.columns].getFrame()) {
         this.flagDropping = true;
         this.explosionTimer = index;
      }

      // Four in a column, index - columns to index + 2 * columns.
      if(this.flagChainRunning && index + 2 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 2 * this.columns].getFrame()) {
         this.diagonalMatchA = true;
         this.explosionTimer = index;
      }

      // Four in a column, index - 2 * columns to index + columns.
      if(this.bonusSweep && index + this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + this.columns].getFrame()) {
         this.diagonalMatchB = true;
         this.explosionTimer = index;
      }

      // Three in a row starting at index. index itself may sit in the first column, so only index
      // + 1 and index + 2 are tested against the row end.
      if((index + 2) % this.columns != 0 && (1 + index) % this.columns != 0 && 2 + index < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[1 + index].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[2 + index].getFrame()) {
         this.columnMatch = true;
         this.explosionTimer = index;
      }

      // The centred column of five plus a row of three starting at index.
      if(this.flagDropping && this.columnMatch) {
         this.flagSoundOn = true;
         this.explosionTimer = index;
      }

      // Three in a row ending at index, index - 2 to index.
      if(index > 1 && (index - 1) % this.columns != 0 && index % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index - 1].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2].getFrame()) {
         this.flagVibrateOn = true;
         this.explosionTimer = index;
      }

      // A row of three ending at index together with the centred column of five.
      if(this.flagVibrateOn && this.flagDropping) {
         this.flagBonusAvailable = true;
         this.explosionTimer = index;
      }

      // Four in a row from index to index + 3. The anchor moves to index + 1 so that the four-tile
      // flagGiftCollected shape (anchor - 1 to anchor + 2) lands on exactly these tiles. For
      // example, index 12 gives anchor 13 and tiles 12 to 15.
      if(this.columnMatch && 3 + index < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 3].getFrame()) {
         this.explosionTimer = index + 1;
         this.flagGiftCollected = true;
      }

      // Runs longer than three that start at index are looked for only while stepCount is at most
      // zero.
      if(this.stepCount <= 0) {
         // Five in a row from index to index + 4, re-anchored at index + 2 so that the plus and
         // minus 2 tiles drawn for doubleMatch are the two ends. For example, index 12 gives
         // anchor 14 with ends 12 and 16.
         if(this.columnMatch && 3 + index < this.spriteCount && 4 + index < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 3].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + 4].getFrame()) {
            this.explosionTimer = index + 2;
            this.doubleMatch = true;
         }

         // Four in a column from index to index + 3 * columns, re-anchored at index + columns to
         // fit the diagonalMatchA shape (anchor - columns to anchor + 2 * columns). With columns 6
         // and index 2, the anchor is 8 and the tiles are 2, 8, 14 and 20.
         if(this.flagTimerActive && index + 3 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 3 * this.columns].getFrame()) {
            this.explosionTimer = index + this.columns;
            this.diagonalMatchA = true;
         }

         // Five in a column, re-anchored at index + 2 * columns so that the flagDropping shape
         // (anchor plus or minus columns and 2 * columns) covers it. With columns 6 and index 2,
         // the anchor is 14 and the tiles run from 2 to 26 in steps of 6.
         if(this.flagTimerActive && index + 3 * this.columns < this.spriteCount && index + 4 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 3 * this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + 4 * this.columns].getFrame()) {
            this.explosionTimer = index + 2 * this.columns;
            this.flagDropping = true;
         }
      }

      // Any set flag sends the blast to explosionTimer. Each check above overwrites it, so the
      // last check that fired picks the anchor, and every shape drawn in showBlastsAt is measured
      // from that one index.
      if(this.flagLevelClear || this.doubleMatch || this.flagTimerActive || this.flagGiftReady || this.flagGiftCollected || this.edgeMatch || this.bonusSweep || this.flagChainRunning || this.flagDropping || this.diagonalMatchA || this.diagonalMatchB || this.columnMatch || this.flagSoundOn || this.flagVibrateOn || this.flagBonusAvailable) {
         this.busy = 0;
         this.showBlastsAt(this.explosionTimer);
      }

      // This method only ever sets flags to true, never false. So boardSettled is true only when
      // every flag was already clear on entry and no check matched in this call.
      if(this.flagLevelClear || this.doubleMatch || this.flagTimerActive || this.flagGiftReady || this.flagGiftCollected || this.edgeMatch || this.bonusSweep || this.flagChainRunning || this.flagDropping || this.diagonalMatchA || this.diagonalMatchB || this.columnMatch || this.flagSoundOn || this.flagVibrateOn || this.flagBonusAvailable) {
         this.boardSettled = false;
      } else {
         this.boardSettled = true;
      }
   }

   // Moves the target markers onto their tiles, then plays the blast animation over the matched tiles.
   private void showBlastsAt(int index) {
      // For each of frames 5 to 8 whose hint is still unused, targetSprites[0..3] moves onto the
      // last tile showing that frame. The else-if chain lets a tile match only one frame.
      for(int tile = 0; tile < this.spriteCount; ++tile) {
         if(this.tileSprites[tile].getFrame() == 5 && !super.hintUsed[0]) {
            this.anchor0 = tile;
            super.targetSprites[0].setPosition(this.tileSprites[this.anchor0].getX(), this.tileSprites[this.anchor0].getY());
         } else if(this.tileSprites[tile].getFrame() == 6 && !super.hintUsed[1]) {
            this.anchor1 = tile;
            super.targetSprites[1].setPosition(this.tileSprites[this.anchor1].getX(), this.tileSprites[this.anchor1].getY());
         } else if(this.tileSprites[tile].getFrame() == 7 && !super.hintUsed[2]) {
            this.anchor2 = tile;
            super.targetSprites[2].setPosition(this.tileSprites[this.anchor2].getX(), this.tileSprites[this.anchor2].getY());
         } else if(this.tileSprites[tile].getFrame() == 8 && !super.hintUsed[3]) {
            this.anchor3 = tile;
            super.targetSprites[3].setPosition(this.tileSprites[this.anchor3].getX(), this.tileSprites[this.anchor3].getY());
            // tile > bottomRow is tested first, so the tile one row on is read only when tile is
            // at most bottomRow. That read stays inside the array only while bottomRow + columns
            // is below its length. Once hintUsed[3] is set, targetSprites[3] no longer follows
            // frame 8 tiles.
            if(tile > this.bottomRow || this.tileSprites[tile + this.columns].getFrame() == this.blankFrame) {
               super.hintUsed[3] = true;
            }
         }
      }

      // checkMatchAt resets busy to 0 before calling here, so the scene is redrawn six times. busy
      // only grows while not paused, so a pause holds the loop here, spinning without drawing,
      // until the pause ends.
      while(this.busy < 6) {
         // The actionType branches do no neighbour checks of their own. actionType 7 needs index
         // >= columns so that the tile one row back exists.
         if(this.actionType == 6) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
         }

         if(this.actionType == 7) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - this.columns]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[1]).setPosition(((Layer)this.tileSprites[index - this.columns]).getX(), ((Layer)this.tileSprites[index - this.columns]).getY());
            ((Layer)this.blastSprites[1]).setVisible(true);
         }

         // The exclusions between branches pick one shape when runs overlap. For example, with
         // doubleMatch the centre three are drawn here and the two ends by the next branch. Blast
         // slots are shared between branches, so when two branches fire, the later setPosition
         // decides where a shared slot sits.
         if(this.flagLevelClear && (!this.edgeMatch && !this.flagVibrateOn || this.doubleMatch)) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index + 1]).setVisible(false);
            ((Layer)this.tileSprites[index - 1]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[1]).setPosition(((Layer)this.tileSprites[index + 1]).getX(), ((Layer)this.tileSprites[index + 1]).getY());
            ((Layer)this.blastSprites[2]).setPosition(((Layer)this.tileSprites[index - 1]).getX(), ((Layer)this.tileSprites[index - 1]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[1]).setVisible(true);
            ((Layer)this.blastSprites[2]).setVisible(true);
         }

         if(this.doubleMatch) {
            ((Layer)this.tileSprites[index + 2]).setVisible(false);
            ((Layer)this.tileSprites[index - 2]).setVisible(false);
            ((Layer)this.blastSprites[3]).setPosition(((Layer)this.tileSprites[index - 2]).getX(), ((Layer)this.tileSprites[index - 2]).getY());
            ((Layer)this.blastSprites[4]).setPosition(((Layer)this.tileSprites[index + 2]).getX(), ((Layer)this.tileSprites[index + 2]).getY());
            ((Layer)this.blastSprites[3]).setVisible(true);
            ((Layer)this.blastSprites[4]).setVisible(true);
         }

         // A column of four, when present, is drawn by the diagonalMatchA branch instead.
         if(this.flagTimerActive && !this.diagonalMatchA) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index + this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index + 2 * this.columns]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[7]).setPosition(((Layer)this.tileSprites[index + this.columns]).getX(), ((Layer)this.tileSprites[index + this.columns]).getY());
            ((Layer)this.blastSprites[6]).setPosition(((Layer)this.tileSprites[index + 2 * this.columns]).getX(), ((Layer)this.tileSprites[index + 2 * this.columns]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[6]).setVisible(true);
            ((Layer)this.blastSprites[7]).setVisible(true);
         }

         if(this.flagGiftCollected && !this.doubleMatch) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - 1]).setVisible(false);
            ((Layer)this.tileSprites[index + 2]).setVisible(false);
            ((Layer)this.tileSprites[index + 1]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[1]).setPosition(((Layer)this.tileSprites[index + 1]).getX(), ((Layer)this.tileSprites[index + 1]).getY());
            ((Layer)this.blastSprites[2]).setPosition(((Layer)this.tileSprites[index - 1]).getX(), ((Layer)this.tileSprites[index - 1]).getY());
            ((Layer)this.blastSprites[3]).setPosition(((Layer)this.tileSprites[index + 2]).getX(), ((Layer)this.tileSprites[index + 2]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[1]).setVisible(true);
            ((Layer)this.blastSprites[2]).setVisible(true);
            ((Layer)this.blastSprites[3]).setVisible(true);
         }

         if(this.edgeMatch && !this.doubleMatch) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - 1]).setVisible(false);
            ((Layer)this.tileSprites[index - 2]).setVisible(false);
            ((Layer)this.tileSprites[index + 1]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[1]).setPosition(((Layer)this.tileSprites[index + 1]).getX(), ((Layer)this.tileSprites[index + 1]).getY());
            ((Layer)this.blastSprites[2]).setPosition(((Layer)this.tileSprites[index - 1]).getX(), ((Layer)this.tileSprites[index - 1]).getY());
            ((Layer)this.blastSprites[3]).setPosition(((Layer)this.tileSprites[index - 2]).getX(), ((Layer)this.tileSprites[index - 2]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[1]).setVisible(true);
            ((Layer)this.blastSprites[2]).setVisible(true);
            ((Layer)this.blastSprites[3]).setVisible(true);
         }

         if(this.bonusSweep && !this.diagonalMatchB && !this.flagDropping) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index - 2 * this.columns]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[6]).setPosition(((Layer)this.tileSprites[index - this.columns]).getX(), ((Layer)this.tileSprites[index - this.columns]).getY());
            ((Layer)this.blastSprites[5]).setPosition(((Layer)this.tileSprites[index - 2 * this.columns]).getX(), ((Layer)this.tileSprites[index - 2 * this.columns]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[5]).setVisible(true);
            ((Layer)this.blastSprites[6]).setVisible(true);
         }

         if(this.flagChainRunning && !this.diagonalMatchA && !this.diagonalMatchB && !this.flagDropping) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index + this.columns]).setVisible(false);
            ((Layer)this.blastSprites[3]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[4]).setPosition(((Layer)this.tileSprites[index + this.columns]).getX(), ((Layer)this.tileSprites[index + this.columns]).getY());
            ((Layer)this.blastSprites[5]).setPosition(((Layer)this.tileSprites[index - this.columns]).getX(), ((Layer)this.tileSprites[index - this.columns]).getY());
            ((Layer)this.blastSprites[3]).setVisible(true);
            ((Layer)this.blastSprites[4]).setVisible(true);
            ((Layer)this.blastSprites[5]).setVisible(true);
         }

         if(this.flagDropping) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - 2 * this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index + 2 * this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index - this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index + this.columns]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index + this.columns]).getX(), ((Layer)this.tileSprites[index + this.columns]).getY());
            ((Layer)this.blastSprites[1]).setPosition(((Layer)this.tileSprites[index - this.columns]).getX(), ((Layer)this.tileSprites[index - this.columns]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[1]).setVisible(true);
            ((Layer)this.blastSprites[3]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[4]).setPosition(((Layer)this.tileSprites[index - 2 * this.columns]).getX(), ((Layer)this.tileSprites[index - 2 * this.columns]).getY());
            ((Layer)this.blastSprites[5]).setPosition(((Layer)this.tileSprites[index + 2 * this.columns]).getX(), ((Layer)this.tileSprites[index + 2 * this.columns]).getY());
            ((Layer)this.blastSprites[3]).setVisible(true);
            ((Layer)this.blastSprites[4]).setVisible(true);
            ((Layer)this.blastSprites[5]).setVisible(true);
         }

         if(this.diagonalMatchA && !this.flagDropping) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index + this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index + 2 * this.columns]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[1]).setPosition(((Layer)this.tileSprites[index - this.columns]).getX(), ((Layer)this.tileSprites[index - this.columns]).getY());
            ((Layer)this.blastSprites[2]).setPosition(((Layer)this.tileSprites[index + this.columns]).getX(), ((Layer)this.tileSprites[index + this.columns]).getY());
            ((Layer)this.blastSprites[3]).setPosition(((Layer)this.tileSprites[index + 2 * this.columns]).getX(), ((Layer)this.tileSprites[index + 2 * this.columns]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[1]).setVisible(true);
            ((Layer)this.blastSprites[2]).setVisible(true);
            ((Layer)this.blastSprites[3]).setVisible(true);
         }

         if(this.diagonalMatchB && !this.flagDropping) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index - 2 * this.columns]).setVisible(false);
            ((Layer)this.tileSprites[index + this.columns]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[1]).setPosition(((Layer)this.tileSprites[index + this.columns]).getX(), ((Layer)this.tileSprites[index + this.columns]).getY());
            ((Layer)this.blastSprites[2]).setPosition(((Layer)this.tileSprites[index - this.columns]).getX(), ((Layer)this.tileSprites[index - this.columns]).getY());
            ((Layer)this.blastSprites[3]).setPosition(((Layer)this.tileSprites[index - 2 * this.columns]).getX(), ((Layer)this.tileSprites[index - 2 * this.columns]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[1]).setVisible(true);
            ((Layer)this.blastSprites[2]).setVisible(true);
            ((Layer)this.blastSprites[3]).setVisible(true);
         }

         // A row of three that is part of a longer run is drawn by the doubleMatch or
         // flagGiftCollected shape instead.
         if(this.columnMatch && !this.doubleMatch && !this.flagGiftCollected) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index + 1]).setVisible(false);
            ((Layer)this.tileSprites[index + 2]).setVisible(false);
            ((Layer)this.blastSprites[0]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[8]).setPosition(((Layer)this.tileSprites[index + 1]).getX(), ((Layer)this.tileSprites[index + 1]).getY());
            ((Layer)this.blastSprites[9]).setPosition(((Layer)this.tileSprites[index + 2]).getX(), ((Layer)this.tileSprites[index + 2]).getY());
            ((Layer)this.blastSprites[0]).setVisible(true);
            ((Layer)this.blastSprites[9]).setVisible(true);
            ((Layer)this.blastSprites[8]).setVisible(true);
         }

         if(this.flagVibrateOn && !this.doubleMatch && !this.edgeMatch) {
            ((Layer)this.tileSprites[index]).setVisible(false);
            ((Layer)this.tileSprites[index - 2]).setVisible(false);
            ((Layer)this.tileSprites[index - 1]).setVisible(false);
            ((Layer)this.blastSprites[3]).setPosition(((Layer)this.tileSprites[index]).getX(), ((Layer)this.tileSprites[index]).getY());
            ((Layer)this.blastSprites[4]).setPosition(((Layer)this.tileSprites[index - 2]).getX(), ((Layer)this.tileSprites[index - 2]).getY());
            ((Layer)this.blastSprites[9]).setPosition(((Layer)this.tileSprites[index - 1]).getX(), ((Layer)this.tileSprites[index - 1]).getY());
            ((Layer)this.blastSprites[3]).setVisible(true);
            ((Layer)this.blastSprites[4]).setVisible(true);
            ((Layer)this.blastSprites[9]).setVisible(true);
         }

         // frameRequest is set outside this method and advances every blast sprite by at most one
         // frame per pass, then is cleared. Without it, the blasts keep a still frame.
         if(!super.paused) {
            if(this.frameRequest > 0) {
               for(int blast = 0; blast < this.blastSprites.length; ++blast) {
                  this.blastSprites[blast].nextFrame();
               }

               this.frameRequest = 0;
            }

            ++this.busy;
            this.drawLevel(super.graphics);
            this.flushGraphics();
         }
      }

      // Cleanup: busy goes back to 0, all blasts are hidden, and every tile is shown again. The
      // tile frames themselves are not changed here.
      this.busy = 0;

      int n;
      for(n = 0; n < this.blastSprites.length; ++n) {
         ((Layer)this.blastSprites[n]).setVisible(false);
      }

      // A target sitting at its targetMaxY is left as it is; every other target is shown.
      for(n = 0; n < super.targetSprites.length; ++n) {
         if(((Layer)super.targetSprites[n]).getY() != super.targetMaxY[n]) {
            ((Layer)super.targetSprites[n]).setVisible(true);
         }
      }

      for(n = 0; n < this.tileSprites.length; ++n) {
         ((Layer)this.tileSprites[n]).setVisible(true);
      }

   }

}
