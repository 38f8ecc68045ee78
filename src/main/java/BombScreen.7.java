import java.util.Random;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game canvas for the bomb board: grid cursor, tile falls, bomb placement, power purchases with
 * stars, and saving progress and scores.
 */
public final class BombScreen extends BaseGameCanvas {
	private EMidlet midlet;
	private Random random;
	private int activeBomb;
	private int emptyTile;
	private int tileTypeCount;
	private int length_total_element;
	private int max_index_numberX;
	private int cursorIndex;
	private int fallStep;
	private int max_value_tile_index_number;
	int animationPhase;
	private int state;
	private int timeElapsedForLevel;
	private int powerBTimer;
	/**
	 * Holds -1 so that no cell index matches the active bomb until real positions are stored.
	 */
	private int[] tile_index_number = {-1};
	private int cursorTicks;
	int moveLimit;
	private boolean isBombDropping;
	private boolean bombExploding;
	private boolean bottomTile;
	private boolean canSelect;
	private boolean selectionMade;
	private boolean buyingPowerA;
	private boolean buyingPowerB;
	private Image cancelButton;
	/**
	 * Eighteen slots, all null until assigned. The slot at activeBomb must hold a sprite before a
	 * bomb drop finishes, since its frame is set then.
	 */
	private Sprite[] allElements = {null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null};
	private Sprite bombMarker;
	private boolean touchLocked;

	// Lets the tiles above a vertical run of three cells fall down step by step and refills emptied cells randomly.
	private void shiftColumn(int index) {
		// The same steps repeat below for the cells one and two rows higher. max_index_numberX is
		// the row width, so the source three rows up is index - 3 * max_index_numberX; with width
		// 8 and index 30 that is cell 6.
		if (index - 3 * this.max_index_numberX >= 0 && this.gameTiles[index - 3 * this.max_index_numberX].getFrame() != this.emptyTile && this.gameTiles[index].getFrame() != this.emptyTile) {
			findSlotX(index);
			// The cell holding the active bomb is never overwritten. On the final step the bomb
			// sprite switches to frame 1 and the drop ends instead.
			if (index != this.tile_index_number[this.activeBomb]) {
				if (this.fallStep < this.max_value_tile_index_number) {
					// Each call before fallStep reaches max_value_tile_index_number slides the
					// source sprite one slice of a tile height. The tile height should divide
					// evenly: 16 px over 4 steps is 4 px per call, and the -16 snap-back then
					// returns the sprite exactly to its slot.
					this.gameTiles[index - 3 * this.max_index_numberX].move(0, this.gameTiles[0].getHeight() / this.max_value_tile_index_number);
				} else {
					// Frames are rewritten only on the final step. The sprite snaps back up, and
					// its frame is copied into the cell three rows below.
					this.gameTiles[index - 3 * this.max_index_numberX].move(0, -this.gameTiles[0].getHeight());
					this.gameTiles[index].setFrame(this.gameTiles[index - 3 * this.max_index_numberX].getFrame());
				}
			}
			if (index != this.tile_index_number[this.activeBomb]) {
				int i3 = 3 * this.max_index_numberX;
				// Walks farther up the column in strides of three rows, shifting each cell's frame
				// down by three. Where no source exists above, the cell gets a random frame on the
				// final step.
				while (i3 < this.length_total_element) {
					if (index - (i3 + 3 * this.max_index_numberX) >= 0 && this.gameTiles[index - (i3 + 3 * this.max_index_numberX)].getFrame() != this.emptyTile && this.gameTiles[index - i3].getFrame() != this.emptyTile) {
						if (this.fallStep < this.max_value_tile_index_number) {
							this.gameTiles[index - (i3 + 3 * this.max_index_numberX)].move(0, this.gameTiles[0].getHeight() / this.max_value_tile_index_number);
						} else {
							this.gameTiles[index - (i3 + 3 * this.max_index_numberX)].move(0, -this.gameTiles[0].getHeight());
							this.gameTiles[index - i3].setFrame(this.gameTiles[index - (i3 + 3 * this.max_index_numberX)].getFrame());
						}
					} else if (this.fallStep >= this.max_value_tile_index_number) {
						// nextInt() % tileTypeCount lies in (-tileTypeCount, tileTypeCount).
						// Taking abs after the modulo gives 0..tileTypeCount-1, so -13 % 5 = -3
						// becomes 3.
						int i4 = Math.abs(this.random.nextInt() % this.tileTypeCount);
						if (index - i3 >= 0 && this.gameTiles[index - i3].getFrame() != this.emptyTile) {
							this.gameTiles[index - i3].setFrame(i4);
						}
					}
					i3 += 3 * this.max_index_numberX;
				}
			} else if (this.fallStep >= this.max_value_tile_index_number) {
				this.allElements[this.activeBomb].setFrame(1);
				this.isBombDropping = false;
			}
		} else if (this.fallStep >= this.max_value_tile_index_number) {
			int i7 = Math.abs(this.random.nextInt() % this.tileTypeCount);
			if (index >= 0 && index < this.length_total_element && this.gameTiles[index].getFrame() != this.emptyTile) {
				findSlotX(index);
				if (this.isBombDropping) {
					this.allElements[this.activeBomb].setFrame(1);
					this.isBombDropping = false;
				} else {
					this.gameTiles[index].setFrame(i7);
				}
			}
		}
		if (index - 4 * this.max_index_numberX >= 0 && this.gameTiles[index - 4 * this.max_index_numberX].getFrame() != this.emptyTile && this.gameTiles[index - this.max_index_numberX].getFrame() != this.emptyTile) {
			findSlotX(index - this.max_index_numberX);
			if (index - this.max_index_numberX != this.tile_index_number[this.activeBomb]) {
				if (this.fallStep < this.max_value_tile_index_number) {
					this.gameTiles[index - this.max_index_numberX - 3 * this.max_index_numberX].move(0, this.gameTiles[0].getHeight() / this.max_value_tile_index_number);
				} else {
					this.gameTiles[index - this.max_index_numberX - 3 * this.max_index_numberX].move(0, -this.gameTiles[0].getHeight());
					this.gameTiles[index - this.max_index_numberX].setFrame(this.gameTiles[index - this.max_index_numberX - 3 * this.max_index_numberX].getFrame());
				}
			}
			if (index - this.max_index_numberX != this.tile_index_number[this.activeBomb]) {
				int i8 = 3 * this.max_index_numberX;
				while (i8 < this.length_total_element) {
					if (index - this.max_index_numberX - (i8 + 3 * this.max_index_numberX) >= 0 && this.gameTiles[index - this.max_index_numberX - (i8 + 3 * this.max_index_numberX)].getFrame() != this.emptyTile && this.gameTiles[index - this.max_index_numberX - i8].getFrame() != this.emptyTile) {
						if (this.fallStep < this.max_value_tile_index_number) {
							this.gameTiles[index - this.max_index_numberX - (i8 + 3 * this.max_index_numberX)].move(0, this.gameTiles[0].getHeight() / this.max_value_tile_index_number);
						} else {
							this.gameTiles[index - this.max_index_numberX - (i8 + 3 * this.max_index_numberX)].move(0, -this.gameTiles[0].getHeight());
							this.gameTiles[index - this.max_index_numberX - i8].setFrame(this.gameTiles[index - this.max_index_numberX - (i8 + 3 * this.max_index_numberX)].getFrame());
						}
					} else if (this.fallStep >= this.max_value_tile_index_number) {
						int i9 = Math.abs(this.random.nextInt() % this.tileTypeCount);
						if (index - this.max_index_numberX - i8 >= 0 && this.gameTiles[index - this.max_index_numberX - i8].getFrame() != this.emptyTile) {
							this.gameTiles[index - this.max_index_numberX - i8].setFrame(i9);
						}
					}
					i8 += 3 * this.max_index_numberX;
				}
			} else if (this.fallStep >= this.max_value_tile_index_number) {
				this.allElements[this.activeBomb].setFrame(1);
				this.isBombDropping = false;
			}
		} else if (this.fallStep >= this.max_value_tile_index_number) {
			int i10 = Math.abs(this.random.nextInt() % this.tileTypeCount);
			if (index - this.max_index_numberX >= 0 && this.gameTiles[index - this.max_index_numberX].getFrame() != this.emptyTile) {
				findSlotX(index - this.max_index_numberX);
				if (this.isBombDropping) {
					this.allElements[this.activeBomb].setFrame(1);
					this.isBombDropping = false;
				} else {
					this.gameTiles[index - this.max_index_numberX].setFrame(i10);
				}
			}
		}
		if (index - 5 * this.max_index_numberX >= 0 && this.gameTiles[index - 5 * this.max_index_numberX].getFrame() != this.emptyTile && this.gameTiles[index - 2 * this.max_index_numberX].getFrame() != this.emptyTile) {
			findSlotX(index - 2 * this.max_index_numberX);
			if (index - 2 * this.max_index_numberX != this.tile_index_number[this.activeBomb]) {
				if (this.fallStep < this.max_value_tile_index_number) {
					this.gameTiles[index - 2 * this.max_index_numberX - 3 * this.max_index_numberX].move(0, this.gameTiles[0].getHeight() / this.max_value_tile_index_number);
				} else {
					this.gameTiles[index - 2 * this.max_index_numberX - 3 * this.max_index_numberX].move(0, -this.gameTiles[0].getHeight());
					this.gameTiles[index - 2 * this.max_index_numberX].setFrame(this.gameTiles[index - 2 * this.max_index_numberX - 3 * this.max_index_numberX].getFrame());
				}
			}
			if (index - 2 * this.max_index_numberX != this.tile_index_number[this.activeBomb]) {
				int i12 = 3 * this.max_index_numberX;
				while (i12 < this.length_total_element) {
					if (index - 2 * this.max_index_numberX - (i12 + 3 * this.max_index_numberX) >= 0 && this.gameTiles[index - 2 * this.max_index_numberX - (i12 + 3 * this.max_index_numberX)].getFrame() != this.emptyTile && this.gameTiles[index - 2 * this.max_index_numberX - i12].getFrame() != this.emptyTile) {
						if (this.fallStep < this.max_value_tile_index_number) {
							this.gameTiles[index - 2 * this.max_index_numberX - (i12 + 3 * this.max_index_numberX)].move(0, this.gameTiles[0].getHeight() / this.max_value_tile_index_number);
						} else {
							this.gameTiles[index - 2 * this.max_index_numberX - (i12 + 3 * this.max_index_numberX)].move(0, -this.gameTiles[0].getHeight());
							this.gameTiles[index - 2 * this.max_index_numberX - i12].setFrame(this.gameTiles[index - 2 * this.max_index_numberX - (i12 + 3 * this.max_index_numberX)].getFrame());
						}
					} else if (this.fallStep >= this.max_value_tile_index_number) {
						int i13 = Math.abs(this.random.nextInt() % this.tileTypeCount);
						if (index - 2 * this.max_index_numberX - i12 >= 0 && this.gameTiles[index - 2 * this.max_index_numberX - i12].getFrame() != this.emptyTile) {
							this.gameTiles[index - 2 * this.max_index_numberX - i12].setFrame(i13);
						}
					}
					i12 += 3 * this.max_index_numberX;
				}
			} else if (this.fallStep >= this.max_value_tile_index_number) {
				this.allElements[this.activeBomb].setFrame(1);
				this.isBombDropping = false;
			}
		} else if (this.fallStep >= this.max_value_tile_index_number) {
			int i11 = Math.abs(this.random.nextInt() % this.tileTypeCount);
			if (index - 2 * this.max_index_numberX >= 0 && this.gameTiles[index - 2 * this.max_index_numberX].getFrame() != this.emptyTile) {
				findSlotX(index - 2 * this.max_index_numberX);
				if (this.isBombDropping) {
					this.allElements[this.activeBomb].setFrame(1);
					this.isBombDropping = false;
				} else {
					this.gameTiles[index - 2 * this.max_index_numberX].setFrame(i11);
				}
			}
		}
	}

	public final void resetLevel() {
		// The old timer reference is dropped, so the check below always creates a fresh Timer and
		// task, firing at once and then every 100 ms.
		if (super.timer != null) {
			super.timer = null;
		}
		if (super.timer == null) {
			super.timer = new Timer();
			super.timerTask = new GameTickTask(this);
			super.timer.schedule(super.timerTask, 0, 100);
		}
	}

	public final void placeSprites() {
		try {
			// Nulling the timer after cancel lets resetLevel start a new one. Exceptions here are
			// ignored.
			if (super.timer != null) {
				super.timer.cancel();
				super.timer = null;
			}
		} catch (Exception unused) {
		}
	}

	public final void onKeyAction(int keyAction) {
		int gameAction = getGameAction(keyAction);
		getGraphics();
		if (!super.inputLocked) {
			// Grid input is accepted only while nothing is animating or shown, time remains and
			// moves are left.
			if (!super.messageShown && this.animationPhase == 0 && this.timeElapsedForLevel > 0 && !super.dialogShown && super.moveCount < this.moveLimit && !super.inputLocked) {
				// Canvas game actions: RIGHT is 5, LEFT 2, FIRE 8, DOWN 6 and UP 1. The number
				// keys give the same moves.
				if (gameAction == 5 || keyAction == Canvas.KEY_NUM6) {
					// Blocks leaving the last column: with row width 8, index 7 gives (7+1) % 8 ==
					// 0.
					if (((this.cursorIndex + 1) % this.max_index_numberX) != 0 || this.cursorIndex == 0) {
						// The cursor never steps onto an empty cell, and its sprite moves by one
						// tile width.
						if (this.gameTiles[this.cursorIndex + 1].getFrame() != this.emptyTile) {
							this.cursorIndex++;
							this.cursorTicks = 0;
							super.cursorSprite.setPosition(super.cursorSprite.getX() + this.gameTiles[0].getWidth(), super.cursorSprite.getY());
						}
					}
				}
				if (gameAction == 2 || keyAction == Canvas.KEY_NUM4) {
					if ((this.cursorIndex % this.max_index_numberX) != 0 || this.cursorIndex == 1) {
						if (this.gameTiles[this.cursorIndex - 1].getFrame() != this.emptyTile) {
							this.cursorIndex--;
							this.cursorTicks = 0;
							super.cursorSprite.setPosition(super.cursorSprite.getX() - this.gameTiles[0].getWidth(), super.cursorSprite.getY());
						}
					}
				}
				if (gameAction == 8 || keyAction == Canvas.KEY_NUM5) {
					if (this.canSelect) {
						// Selection is refused once all four buttonsPressed flags are set.
						if (!(super.buttonsPressed[0] && super.buttonsPressed[1] && super.buttonsPressed[2] && super.buttonsPressed[3]) && !this.selectionMade) {
							this.selectionMade = true;
						}
					}
				}
				if (gameAction == 6 || keyAction == Canvas.KEY_NUM8) {
					if ((this.cursorIndex + this.max_index_numberX) < this.length_total_element && this.gameTiles[this.cursorIndex + this.max_index_numberX].getFrame() != this.emptyTile) {
						this.cursorIndex += this.max_index_numberX;
						this.cursorTicks = 0;
						super.cursorSprite.setPosition(super.cursorSprite.getX(), super.cursorSprite.getY() + this.gameTiles[0].getHeight());
					}
				}
				if (gameAction == 1 || keyAction == Canvas.KEY_NUM2) {
					if (this.cursorIndex >= this.max_index_numberX && this.gameTiles[this.cursorIndex - this.max_index_numberX].getFrame() != this.emptyTile) {
						this.cursorIndex -= this.max_index_numberX;
						this.cursorTicks = 0;
						super.cursorSprite.setPosition(super.cursorSprite.getX(), super.cursorSprite.getY() - this.gameTiles[0].getHeight());
					}
				}
				// Key 1 toggles bomb placement. It arms when a bomb is owned, none is exploding
				// and no dialog is shown; a second press disarms.
				if (keyAction == Canvas.KEY_NUM1) {
					if (super.bombCount > 0 && !this.bombExploding && !super.dialogShown && !this.bottomTile) {
						this.bombMarker.setVisible(false);
						if (!this.bombExploding) {
							this.bottomTile = true;
						}
					} else if (this.bottomTile) {
						this.bottomTile = false;
					}
				}
			}
			if (keyAction == Canvas.KEY_NUM9 && super.levelNumber >= 6 && !super.powerSpriteB.isVisible()) {
				this.buyingPowerB = true;
				super.dialogShown = true;
				repaint();
			} else if (keyAction == Canvas.KEY_NUM7 && super.levelNumber >= 6 && !super.powerSpriteA.isVisible()) {
				this.buyingPowerA = true;
				super.dialogShown = true;
				repaint();
			}
			// # cancels only an affordable purchase. An unaffordable dialog is closed with FIRE or
			// 5 further down.
			if (keyAction == Canvas.KEY_POUND) {
				if (this.buyingPowerA && super.numberOfStars >= 3500) {
					super.dialogShown = false;
					this.buyingPowerA = false;
				}
				if (this.buyingPowerB && super.numberOfStars >= 2500) {
					super.dialogShown = false;
					this.buyingPowerB = false;
				}
			}
			// * confirms a purchase. Power A costs 3500 stars and power B 2500, and B also starts
			// powerBTimer at 40. Both costs are taken only after the balance check, so the stars
			// never go negative.
			if (keyAction == Canvas.KEY_STAR) {
				if (this.buyingPowerA && super.numberOfStars >= 3500) {
					super.powerSpriteA.setPosition(5, getHeight() - super.powerSpriteA.getHeight());
					super.powerSpriteA.setVisible(true);
					if (super.numberOfStars >= 3500) {
						super.numberOfStars -= 3500;
					}
					super.dialogShown = false;
					this.buyingPowerA = false;
				}
				if (this.buyingPowerB && super.numberOfStars >= 2500) {
					super.powerSpriteB.setPosition(5, getHeight() - super.powerSpriteA.getHeight());
					super.powerSpriteB.setVisible(true);
					this.powerBTimer = 40;
					if (super.numberOfStars >= 2500) {
						super.numberOfStars -= 2500;
					}
					super.dialogShown = false;
					this.buyingPowerB = false;
				}
			}
		}
		// FIRE or 5 dismisses a message, a plain dialog, or a purchase the player can't afford.
		// With 3000 stars a power A dialog closes here, while an affordable one waits for * or #.
		if (this.timeElapsedForLevel > 0 && (!this.buyingPowerA || this.buyingPowerA && super.numberOfStars < 3500) && (!this.buyingPowerB || this.buyingPowerB && super.numberOfStars < 2500) && (super.dialogShown && !super.inputLocked || super.messageShown)) {
			if (gameAction == 8 || keyAction == Canvas.KEY_NUM5) {
				super.dialogShown = false;
				super.messageShown = false;
				super.inputLocked = false;
				this.buyingPowerA = false;
				this.buyingPowerB = false;
			}
		}
	}

	public final void onPointerAction(int i, int i2) {
		if (!super.inputLocked) {
			if (this.buyingPowerA || this.buyingPowerB) {
				// Purchase dialog hit areas: a 50x50 square at the bottom left buys, and the
				// cancel image's width at the bottom right cancels.
				if (i >= 0 && i <= 50 && i2 >= getHeight() - 50 && i2 < getHeight()) {
					onKeyAction(Canvas.KEY_STAR);
				}
				if (i >= getWidth() - this.cancelButton.getWidth() && i <= getWidth() && i2 >= getHeight() - 50 && i2 < getHeight()) {
					onKeyAction(Canvas.KEY_POUND);
				}
			}
			if (super.lives > 0 && !this.touchLocked && !super.messageShown && this.animationPhase == 0 && this.timeElapsedForLevel > 0 && !super.dialogShown && super.moveCount < this.moveLimit && !super.inputLocked) {
				// Power buttons sit on the left edge from mid-height down, A above B, each one
				// button image tall. The bomb area spans two bomb-button heights just above
				// mid-height.
				if (i >= 0 && i <= super.buttonImage.getWidth() && i2 >= getHeight() / 2 && i2 <= (getHeight() / 2) + super.buttonImage.getHeight() && super.levelNumber >= 6 && !super.powerSpriteA.isVisible()) {
					onKeyAction(Canvas.KEY_NUM7);
				}
				if (i >= 0 && i <= super.buttonImage.getWidth() && i2 > (getHeight() / 2) + super.buttonImage.getHeight() && i2 <= (getHeight() / 2) + (super.buttonImage.getHeight() * 2) && super.levelNumber >= 6 && !super.powerSpriteA.isVisible()) {
					onKeyAction(Canvas.KEY_NUM9);
				}
				if (i >= 0 && i <= super.bombButton.getWidth() + 5 && i2 >= (getHeight() / 2) - (super.bombButton.getHeight() * 2) && i2 < getHeight() / 2) {
					onKeyAction(Canvas.KEY_NUM1);
				}
				// A tap on a tile other than the cursor moves the cursor there and selects it,
				// unless bomb mode is armed with state not 1. A tap on the cursor's tile always
				// selects. Tile edges are excluded and only the first hit counts.
				if (this.canSelect && (!super.buttonsPressed[0] || !super.buttonsPressed[1] || !super.buttonsPressed[2] || !super.buttonsPressed[3]) && !this.selectionMade && this.animationPhase == 0) {
					for (int i3 = 0; i3 < this.length_total_element; i3++) {
						if (this.gameTiles[i3].getFrame() != this.emptyTile && !this.selectionMade && i > this.gameTiles[i3].getX() && i < this.gameTiles[i3].getX() + this.gameTiles[0].getWidth() && i2 > this.gameTiles[i3].getY() && i2 < this.gameTiles[i3].getY() + this.gameTiles[0].getHeight()) {
							if (this.cursorIndex != i3) {
								this.cursorIndex = i3;
								this.cursorTicks = 0;
								super.cursorSprite.setPosition(
										this.gameTiles[this.cursorIndex].getX(),
										this.gameTiles[this.cursorIndex].getY());
								if (this.bottomTile && this.state == 1 || !this.bottomTile) {
									this.selectionMade = true;
								}
							} else {
								this.selectionMade = true;
							}
							repaint();
							break;
						}
					}
				}
			}
		}
		// A tap inside the centred panel dismisses the dialog under the same affordability rule as
		// FIRE.
		if (this.timeElapsedForLevel > 0 && (!this.buyingPowerA || this.buyingPowerA && super.numberOfStars < 3500) && (!this.buyingPowerB || this.buyingPowerB && super.numberOfStars < 2500) && (super.dialogShown || super.messageShown) && i >= (getWidth() / 2) - (super.panelWidth / 2) && i <= (getWidth() / 2) + (super.panelWidth / 2) && i2 >= (getHeight() / 2) - (super.panelHeight / 2) && i2 < (getHeight() / 2) + (super.panelHeight / 2)) {
			super.dialogShown = false;
			super.messageShown = false;
			super.inputLocked = false;
			this.buyingPowerA = false;
			this.buyingPowerB = false;
			repaint();
		}
		repaint();
	}

	/**
	 * Repeats and releases change no game state.
	 */
	public final void onKeyRepeated(int keyAction) {
		getGameAction(keyAction);
		getGraphics();
	}

	public final void onKeyReleased(int keyAction) {
		getGameAction(keyAction);
		getGraphics();
	}

	public final void updateSprites() {
		Vector vector;
		// Merges stored progress with the current run and writes it back. Runs only when savedData
		// is non-null.
		if (super.savedData != null) {
			int[] iArr = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			int i = 0;
			super.recordStore.open("SampleGame");
			super.savedData = super.recordStore.readAll();
			super.recordStore.close();
			RecordStoreHelper.delete("SampleGame");
			// Stored layout: the unlocked level first, then one star count per level. Fewer than
			// 13 entries leaves both at 0, so the current values win. iArr has 12 slots, so
			// levelStars may hold at most 12.
			if (super.savedData.size() > 12) {
				i = Integer.parseInt(super.savedData.elementAt(0).toString());
				for (int i2 = 0; i2 < super.levelStars.length; i2++) {
					iArr[i2] = Integer.parseInt(super.savedData.elementAt(i2 + 1).toString());
				}
				vector = super.savedData;
			} else {
				vector = super.savedData;
			}
			if (vector.size() > 0) {
				super.savedData.removeAllElements();
			}
			// Progress never goes backwards: the higher of the saved and current level and star
			// counts is kept, so saved level 4 against current 3 keeps 4.
			if (i < super.unlockedLevel) {
				i = super.unlockedLevel;
			}
			for (int i3 = 0; i3 < super.levelStars.length; i3++) {
				if (iArr[i3] < super.levelStars[i3]) {
					iArr[i3] = super.levelStars[i3];
				}
			}
			// savedData was just emptied, so the store is always rewritten here.
			if (super.savedData.size() == 0) {
				super.recordStore.open("SampleGame");
				super.recordStore.write(String.valueOf(i));
				for (i = 0; i < super.levelStars.length; i++) {
					super.recordStore.write(String.valueOf(iArr[i]));
				}
				super.recordStore.close();
			}
		}
	}

	public final void updateBoard() {
		if (super.cacheData != null) {
			// Old contents are read and discarded, then the store is deleted and rewritten with
			// the bomb count before the stars. Readers must expect that order.
			super.recordStore.open("BombScore");
			super.cacheData = super.recordStore.readList();
			super.recordStore.close();
			RecordStoreHelper.delete("BombScore");
			if (super.cacheData.size() > 0) {
				super.cacheData.removeAllElements();
			}
			super.recordStore.open("BombScore");
			super.recordStore.write(String.valueOf(super.bombCount));
			super.recordStore.write(String.valueOf(super.numberOfStars));
			super.recordStore.close();
		}
	}

	public final void updateScore() {
		if (super.highScores != null) {
			super.recordStore.open("HighScore1");
			super.highScores = super.recordStore.readList();
			super.recordStore.close();
			RecordStoreHelper.delete("HighScore1");
			if (super.highScores.size() > 0) {
				// The last stored entry is the saved high score. The larger of it and highScore is
				// written back as the only record.
				super.savedHighScore = Integer.parseInt(super.highScores.elementAt(super.highScores.size() - 1).toString());
			}
			if (super.highScores.size() > 0) {
				super.highScores.removeAllElements();
			}
			if (super.savedHighScore < super.highScore) {
				super.savedHighScore = super.highScore;
			}
			super.recordStore.open("HighScore1");
			super.recordStore.write(String.valueOf(super.savedHighScore));
			super.recordStore.close();
		}
	}

	public final void resetCounters() {
		// A failing destroyApp is only logged, so notifyDestroyed still runs.
		try {
			this.midlet.destroyApp(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.midlet.notifyDestroyed();
	}
}
