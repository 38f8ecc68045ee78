/*
 * Runs one level of a tile-matching puzzle on a 9 by 9 board of Sprite cells, where each sprite's
 * frame is the kind of tile in that cell. setupLevel builds the sprites, the lock layout and the
 * gift cells, then reads the level file into frames; startTimer then schedules a task every 100
 * ms. updateFrame advances the game one tick at a time. It consumes selectPressed, which
 * onKeyAction or onPointerAction sets, then swaps tiles and calls checkMatchAt to set pattern
 * flags and blastCell. resolveMatches and its helpers then slide and commit falls over animSteps
 * ticks, while drawLevel paints the board and HUD from the same shared fields.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Frames 0 to 4 are plain kinds and 5 to 8 are the four gifts. Frame 10 releases a timer or bomb
 * marker when selected, 11 releases a timer marker at the bottom and 12 releases a bomb marker.
 * Frame 14 (blankFrame) is an empty cell. Only frames below tileKinds count as free in the bomb
 * preview, and only those can become frame 10.
 */
public final class BombScreen extends BaseGameCanvas {

	// Draws the blast overlay for the current cell, choosing its shape from the free neighbouring cells
	private void drawBombPreview(Graphics g) {
		// Everything sits inside one try whose catch is empty. A neighbour index that falls
		// outside tileSprites, or a failed image load, simply ends the preview for this paint. The
		// overlay images are created from resources again on every paint that draws them.
		try {
			// Both blocks need bombArmed, which key 1 sets in onKeyAction, and an unpaused game.
			// The first block redraws a shape chosen earlier; the second chooses one while
			// blastShape is still 0.
			if (bombArmed && !paused) {
				// Makes all tiles visible, including a tile hidden when it was picked as the first
				// cell of a swap, so the overlay is drawn over a complete board.
				for(int i = 0; i < tileSprites.length; i++) {
					tileSprites[i].setVisible(true);
				}
				// Each nonzero blastShape has its own image and an anchor measured in tile widths
				// and heights from the cursor tile. midle starts one tile left and one tile up, so
				// a 3 by 3 image centres on the cursor. With 20 px tiles and the cursor at (100,
				// 140), it is drawn at (80, 120).
				if (blastShape == 1) {
					g.drawImage(Image.createImage("/midle.png"), tileSprites[cursor].getX() - tileSprites[cursor].getWidth(),
							tileSprites[cursor].getY() - tileSprites[cursor].getHeight(), 0);
				} else if (blastShape == 2) {
					// down_right is drawn from two tiles left and two tiles up, so its
					// bottom-right cell is the cursor. With 20 px tiles and the cursor at (100,
					// 140), it is drawn at (60, 100).
					g.drawImage(Image.createImage("/down_right.png"), tileSprites[cursor].getX() - 2 * tileSprites[cursor].getWidth(),
							tileSprites[cursor].getY() - 2 * tileSprites[cursor].getHeight(), 0);
				} else if (blastShape == 3) {
					// down_left keeps the cursor's x and starts two rows higher, so the cursor is
					// its bottom-left cell.
					g.drawImage(Image.createImage("/down_left.png"), tileSprites[cursor].getX(),
							tileSprites[cursor].getY() - 2 * tileSprites[cursor].getHeight(), 0);
				} else if (blastShape == 4) {
					// top_right takes its x from the tile two cells to the left and its y from the
					// cursor's own row, so the cursor is its top-right cell.
					g.drawImage(Image.createImage("/top_right.png"), tileSprites[cursor - 2].getX(), tileSprites[cursor].getY(), 0);
				} else if (blastShape == 5) {
					// top_left and top are drawn with the cursor tile as their top-left corner.
					g.drawImage(Image.createImage("/top_left.png"), tileSprites[cursor].getX(), tileSprites[cursor].getY(), 0);
				} else if (blastShape == 6) {
					g.drawImage(Image.createImage("/top.png"), tileSprites[cursor].getX(), tileSprites[cursor].getY(), 0);
				} else if (blastShape == 7) {
					// Shape 7 covers the cursor and the cell above it, so the image starts at the
					// y of the tile one row up.
					g.drawImage(Image.createImage("/2.png"), tileSprites[cursor].getX(),
							tileSprites[cursor - columns].getY(), 0);
				}
			}
			// Once a shape is chosen it is kept in blastShape, and the block above redraws it on
			// later paints without testing the cells again.
			if (bombArmed && !paused) {
				for(int i = 0; i < tileSprites.length; i++) {
					tileSprites[i].setVisible(true);
				}
				if (blastShape == 0) {
					// Each "% columns" test keeps a neighbour on the current row. For example,
					// with columns 5 and cursor 9, (9 + 1) % 5 == 0, so the cell to the right
					// would wrap to the next row and this shape is skipped. The shape also needs a
					// row below the cursor.
					if (((cursor - 1) % columns) != 0) {
						// With the test above, this keeps the cursor between column 2 and column
						// columns - 2. With columns 9, cursor 10 (column 1) fails the first test
						// because 9 % 9 == 0, and cursor 9 (column 0) fails this one.
						if ((cursor % columns) != 0) {
							if (((cursor + 1) % columns) != 0 && cursor + columns < spriteCount) {
								// A cell counts as free while its frame is below tileKinds. Every
								// cell the shape covers must be free.
								if (!(tileSprites[(cursor)].getFrame() >= tileKinds)) {
									// The right, left, lower and upper neighbours are tested in
									// turn. The four corner cells of the 3 by 3 image are not
									// examined.
									if (!(tileSprites[(cursor + 1)].getFrame() >= tileKinds)) {
										if (!(tileSprites[(cursor - 1)].getFrame() >= tileKinds)) {
											if (!(tileSprites[(cursor + columns)].getFrame() >= tileKinds)) {
												if (!(tileSprites[(cursor - columns)].getFrame() >= tileKinds)) {

													// midle is drawn one cell left of and one cell above
													// the current cell, so it covers the 3x3 block
													// centred on cursor.
													g.drawImage(Image.createImage("/midle.png"),
															tileSprites[cursor].getX() - tileSprites[cursor].getWidth(),
															tileSprites[cursor].getY() - tileSprites[cursor].getHeight(), 0);
													// Recording 1 makes every later test in this pass
													// skip, and the first block repeats this drawing on
													// later paints. onKeyAction and onPointerAction
													// reset blastShape to 0 whenever the cursor moves,
													// so the shape is chosen again for the new cell.
													blastShape = 1;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Every shape test below runs only while blastShape is still 0, so the first match
				// wins. The order is midle, down_right, down_left, top_right, top_left, then 7 and
				// finally 6.
				if (blastShape == 0) {
					// The part after || passes whenever at least two full rows lie above (cursor
					// >= 2 * columns), whatever the column tests say.
					if ((((cursor - 2) % columns) != 0 && ((cursor - 1) % columns) != 0
							&& (cursor > (spriteCount - (2 * columns)))) || !((cursor - (2 * columns)) < 0)) {
						// down_right needs five free cells: the cursor, the two cells to its left
						// and the two cells above it, an L whose corner is the cursor. With
						// columns 9 and cursor 40, the other four are 38, 39, 31 and 22.
						if (!(tileSprites[(cursor)].getFrame() >= tileKinds)) {
							if (!(tileSprites[(cursor - 2)].getFrame() >= tileKinds)) {
								if (!(tileSprites[(cursor - 1)].getFrame() >= tileKinds)) {
									if (!(tileSprites[(cursor - columns)].getFrame() >= tileKinds)) {
										if (!(tileSprites[(cursor - (2 * columns))].getFrame() >= tileKinds)) {

											// down_right is anchored two cells left and two cells
											// up, so it covers the block that ends at cursor.
											g.drawImage(Image.createImage("/down_right.png"),
													tileSprites[cursor].getX() - (2 * tileSprites[cursor].getWidth()),
													tileSprites[cursor].getY() - (2 * tileSprites[cursor].getHeight()), 0);
											// When the bomb is fired, updateFrame turns shape 2
											// into rowOfThreeLeft, with blastCell at the cursor.
											blastShape = 2;
										}
									}
								}
							}
						}
					}
				}
				// down_left needs the cursor, the two cells to its right and the two cells above.
				// The three modulo tests refuse any cursor whose cell two, three or four to the
				// right starts a row. With columns 9 that rejects columns 5, 6 and 7; for cursor
				// 7, 7 + 2 = 9.
				if (blastShape == 0) {
					if (((cursor + 4) % columns) != 0) {
						if (((cursor + 2) % columns) != 0) {
							if (((cursor + 3) % columns) != 0) {
								// With columns 9 the cursor must be 28 or more, past the first
								// cell of row 3, and that also satisfies the test on the next
								// line.
								if (cursor > (3 * columns)) {
									if (!((cursor - (2 * columns)) < 0)) {
										if (!(tileSprites[(cursor)].getFrame() >= tileKinds)) {
											if (!(tileSprites[(cursor + 2)].getFrame() >= tileKinds)) {
												if (!(tileSprites[(cursor + 1)].getFrame() >= tileKinds)) {
													if (!(tileSprites[(cursor - columns)].getFrame() >= tileKinds)) {
														if (!(tileSprites[(cursor - (2 * columns))].getFrame() >= tileKinds)) {
															g.drawImage(Image.createImage("/down_left.png"),
																	tileSprites[cursor].getX(),
																	tileSprites[cursor].getY() - (2 * tileSprites[cursor].getHeight()),
																	0);
															// When fired, shape 3 becomes rowOfThreeRight
															// anchored at the cursor.
															blastShape = 3;
														}
													}
												}
											}
										}
									}
								}
							}

						}
					}
				}
				// top_right needs the cursor, the two cells to its left and the two cells below.
				// The modulo tests refuse a cursor whose cell two or three to the left starts a
				// row. With columns 9, cursor 11 fails because 11 - 2 = 9, and cursor 12 fails
				// because 12 - 3 = 9.
				if (blastShape == 0) {
					if (((cursor - 3) % columns) != 0) {
						if (((cursor - 2) % columns) != 0) {
							// cursor > columns skips row 0 and the first cell of row 1. The next
							// test keeps two rows below the cursor inside all but the last row.
							// With columns 9 and spriteCount 81, cursor + 18 must be below 72, so
							// the cursor can be at most 53.
							if (cursor > columns) {
								if ((cursor + (2 * columns)) < (spriteCount - columns)) {
									if (!(tileSprites[(cursor)].getFrame() >= tileKinds)) {
										if (!(tileSprites[(cursor)].getFrame() >= tileKinds)) {
											if (!(tileSprites[(cursor - 2)].getFrame() >= tileKinds)) {
												if (!(tileSprites[(cursor - 1)].getFrame() >= tileKinds)) {
													if (!(tileSprites[(cursor + columns)].getFrame() >= tileKinds)) {
														if (!(tileSprites[(cursor + (2 * columns))]
																.getFrame() >= tileKinds)) {

															g.drawImage(Image.createImage("/top_right.png"),
																	tileSprites[cursor - 2].getX(), tileSprites[cursor].getY(), 0);
															// When fired, shape 4 sets rowOfThreeLeft and
															// columnOfThreeBelow at the cursor.
															blastShape = 4;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// top_left needs the cursor, the two cells to its right and the two cells below,
				// with the same row limits as top_right. (cursor + 3) % columns != 0 rejects
				// column 6 when columns is 9.
				if (blastShape == 0) {
					if (cursor > columns) {
						if ((cursor + (2 * columns)) < (spriteCount - columns)) {
							if (((cursor + 3) % columns) != 0) {
								// top_left also needs the cell to the left to show blankFrame and the
								// cell two to the right not to show it.
								if (!(tileSprites[(cursor + 2)].getFrame() == blankFrame)) {
									if (tileSprites[(cursor - 1)].getFrame() == blankFrame) {
										if (!(tileSprites[(cursor)].getFrame() >= tileKinds)) {
											if (!(tileSprites[(cursor + 2)].getFrame() >= tileKinds)) {
												if (!(tileSprites[(cursor + 1)].getFrame() >= tileKinds)) {
													if (!(tileSprites[(cursor + columns)].getFrame() >= tileKinds)) {
														if (!(tileSprites[(cursor + (2 * columns))]
																.getFrame() >= tileKinds)) {

															g.drawImage(Image.createImage("/top_left.png"),
																	tileSprites[cursor].getX(), tileSprites[cursor].getY(), 0);
															// When fired, shape 5 sets rowOfThreeRight and
															// columnOfThreeBelow.
															blastShape = 5;
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// blastShape 7 needs only the cell itself and the one directly above to be free. It
				// is drawn from the row above (cursor - columns).
				if (blastShape == 0) {
					// A row above is required. Cursor equal to columns, the first cell of row 1,
					// is also refused, because 0 > 0 is false.
					if ((cursor - columns) > 0) {
						if (!(tileSprites[(cursor)].getFrame() >= tileKinds)) {
							if (!(tileSprites[(cursor - columns)].getFrame() >= tileKinds)) {
								// Nothing is drawn in this pass; the first block draws /2.png on
								// the next paint.
								blastShape = 7;
							}
						}
					}
				}

				// If the current cell itself holds a bomb frame, blastShape stays 0 and the choice
				// is tried again on the next paint.
				if (blastShape == 0) {
					if ((tileSprites[(cursor)].getFrame() >= tileKinds)) {
						blastShape = 0;
					} else {
						// Shape 6, the single cell, is the fallback whenever the cursor tile is
						// free. The first block draws /top.png for it, and when it is fired
						// updateFrame drops just that cell's column.
						blastShape = 6;
					}
				}
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Paints one full frame in layers, each over the ones before. The order is HUD text and
	 * buttons, bomb preview, tiles, sparkles, blasts, locks, gauge and gift markers, cursor and
	 * highlight, flying reward markers, popups, end screens, soft keys and pause panels. It also
	 * moves the delivered gift markers and the reward markers one step per paint and applies their
	 * effects when they arrive, so those flights advance only as fast as paints happen.
	 */
	public final void drawLevel(Graphics g) {
		// Any exception is printed and the rest of this frame is skipped. showBlastsAt also calls
		// this method inside its redraw loop.
		try {
			// Levels above 12 draw nothing here. The final-level path in updateFrame raises
			// currentLevel to 13 before it changes gameState.
			if (currentLevel < 13) {
				if (backgroundSprite != null)
					backgroundSprite.paint(g);
				// A solid fill behind the board starts at y 53 and is 246 pixels tall. The bar
				// image is drawn over its top edge at y 50.
				g.setColor(0x180006);
				g.fillRect(0, 53, getWidth(), 246);
				// A medium bold font is used for the score and the gift count, and a small bold
				// font for the labels along the top.
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				g.setColor(0xffffff);
				// 0x14 is Graphics.TOP | Graphics.LEFT, the anchor used for every HUD item in this
				// block.
				g.drawImage(barImage, 0, 50, 0x14);
				// The score follows message 25 of the shared messages table; the leading empty
				// string makes the + build a String.
				g.drawString("" + BaseGameCanvas.messages[25] + score, 0, 57, 0x14);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
				// Shows the gifts still to arrive, to the right of the gauge. 4 - giftsArrived
				// goes 4, 3, 2, 1, 0 as drawLevel counts arrivals further down.
				g.drawString(":" + (4 - giftsArrived), gaugeSprite.getX() + gaugeSprite.getWidth(), 15, 0x14);
				g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.setColor(0xffffff);
				// The label, level number, bomb count and time left sit at fixed x positions 70,
				// 121, 171 and 214 on the same line.
				g.drawString(BaseGameCanvas.messages[16], 70, 15, 0x14);
				g.drawString(currentLevel + "", 121, 15, 0x14);
				// A timeLeft at or below 0 is shown as 0.
				if (timeLeft > 0)
					g.drawString(timeLeft + "", 214, 15, 0x14);
				else
					g.drawString("0", 214, 15, 0x14);
				g.drawString(bombsOwned + "", 171, 15, 0x14);
				// The buy-bomb and buy-time buttons appear from level 6, the same limit
				// onKeyAction uses for keys 7 and 9. The buy-time button sits 5 px below the
				// buy-bomb button.
				if (currentLevel >= 6) {
					g.drawImage(buyBombImage, 0, getHeight() / 2, 0x14);
					g.drawImage(buyTimeImage, 0, getHeight() / 2 + buyBombImage.getHeight() + 5, 0x14);
				}
				// The character advances one frame every fifth tick while bombArmed is on, and
				// otherwise shows frame 0.
				if (countdownTicks % 5 == 0 && bombArmed) {
					bombButton.nextFrame();
				}

				else if (!bombArmed)
					bombButton.setFrame(0);
				// Unless the pause menu is open, the bomb button is placed at the left edge, two
				// button heights above the vertical middle. onPointerAction tests the same
				// rectangle for key 1.
				if (!menuOpen)
					bombButton.setPosition(0, getHeight() / 2 - 2 * bombButton.getHeight());
				bombButton.paint(g);
				// The preview is painted before the tiles, so the tiles drawn next lie over it.
				drawBombPreview(g);
				
				// Only slots below spriteCount are painted; the null tests cover slots that
				// releaseLevel emptied.
				for (int j = 0; j < spriteCount; j++) {
					if (tileSprites[j] != null)
						tileSprites[j].paint(g);
				}
				// A gift's sparkle disappears once its giftDelivered flag is set.
				for (int j = 0; j < giftEffects.length; j++) {
					if (giftEffects[j] != null && !giftDelivered[j])
						giftEffects[j].paint(g);
				}
				// Only blasts that showBlastsAt made visible are painted.
				for (int j = 0; j < blastSprites.length; j++) {
					if (blastSprites[j] != null && blastSprites[j].isVisible()) {
						blastSprites[j].paint(g);
					}
				}
				// Only the first lockCells.length lockSprites are painted, so lockCells must stay no
				// longer than lockSprites, which has 18 slots.
				for (int j = 0; j < lockCells.length; j++) {
					if (lockSprites[j] != null)
						lockSprites[j].paint(g);
				}
				if (gaugeSprite != null) {
					gaugeSprite.paint(g);
					// Once the level is cleared, the gift markers are neither moved nor painted.
					if (!levelCleared) {

						for (int i = 0; i < targetSprites.length; i++) {
							if (!paused && giftDelivered[i] && !popupOpen) {
								// A marker moves up first, then left, 8 px per paint. With
								// targetMaxY 5, a marker at y 29 passes 21 and 13 and lands on 5
								// exactly. One at y 30 goes 22, 14, 6, -2 and is then set back
								// onto (targetMaxX, targetMaxY) by the next test.
								if (targetSprites[i].getY() > targetMaxY[i]) {
									targetSprites[i].move(0, -8);
								} else if (targetSprites[i].getY() <= targetMaxY[i] && targetSprites[i].getX() > targetMaxX[i]) {
									targetSprites[i].move(-8, 0);
								}
								if (targetSprites[i].getY() <= targetMaxY[i] && targetSprites[i].getX() <= targetMaxX[i]) {
									targetSprites[i].setPosition(targetMaxX[i], targetMaxY[i]);
									// The visibility check makes giftsArrived count each collected
									// sprite once. The value drawn as 4 - giftsArrived reaches 0
									// after four.
									if (targetSprites[i].isVisible() && giftDelivered[i]) {
										giftsArrived++;
										targetSprites[i].setVisible(false);
									}
								}
							}
							// An undelivered marker is painted too; resolveMatches and
							// showBlastsAt keep it on its gift tile.
							if (targetSprites[i] != null)
								targetSprites[i].paint(g);
						}
					}
				}
				if (cursorSprite != null)
					cursorSprite.paint(g);
				if (selectionSprite != null)
					selectionSprite.paint(g);
				// The bomb marker rises 6 px per paint to y 20, then slides right 6 px per paint
				// toward a point left of the timer and bomb images. With a 240 px screen, a 20 px
				// timer image and a 16 px bomb image, the target x is 240 - 90 - 16 = 134.
				if (bombMarker.isVisible() && !paused && !popupOpen) {
					if (bombMarker.getY() > 20) {
						bombMarker.move(0, -6);
					}
					if (bombMarker.getY() <= 20
							&& bombMarker.getX() < (getWidth() - (9 * timerImage.getWidth() / 2) - bombImage.getWidth())) {
						bombMarker.move(6, 0);
					}
					// Once the target x is reached, or starCount reaches giftTotal, bombsOwned rises by
					// one. Hiding the sprite keeps the outer isVisible test from counting it
					// again.
					if (bombMarker.getX() >= (getWidth() - (9 * timerImage.getWidth() / 2) - bombImage.getWidth())
							&& bombMarker.getY() <= 20 && bombMarker.isVisible() || (starCount >= giftTotal)) {
						bombsOwned++;
						bombMarker.setVisible(false);
					}
					if (bombMarker != null)
						bombMarker.paint(g);
				}
				// The timer marker rises 5 px per paint to y 21, then moves right 5 px per paint
				// until its x reaches the screen width minus its own width minus 30.
				if (timerMarker.isVisible() && !paused && !popupOpen) {
					int timerTargetX = (getWidth() - timerMarker.getWidth() - 30);
					if (timerMarker.getY() > 21) {
						timerMarker.move(0, -5);
					}
					if (timerMarker.getY() <= 21 && timerMarker.getX() < timerTargetX) {
						timerMarker.move(5, 0);
					}
					// Like bombMarker, the timer marker adds timeBonus to timeLeft only once, because
					// it is hidden straight away.
					if (timerMarker.getX() >= timerTargetX && timerMarker.getY() <= 21 && timerMarker.isVisible()
							|| (starCount >= giftTotal)) {
						// timeBonus is 10 for a marker released from a tile and 40 for one bought
						// with points.
						timeLeft += timeBonus;
						timerMarker.setVisible(false);
					}
					if (timerMarker != null)
						timerMarker.paint(g);
				}
				// Popups are drawn only during play: not paused, not cleared, and with time left.
				if (popupOpen && !paused && !levelCleared && timeLeft > 0) {
					// Below level 6 the popup shows a fixed picture or message. From level 6 it
					// shows the purchase text for bombs or for time.
					if (currentLevel < 6) {
						// popup.png is shown on level 1 while the score is still 0, the case in
						// which setupLevel opens the popup.
						if (score == 0 && currentLevel == 1) {
							g.drawImage(Image.createImage("/popup.png"), getWidth() / 2, getHeight() / 2,
									Graphics.HCENTER | Graphics.VCENTER);
						}

						else {
							// With any score, box4 shows message 19 and, beside it, tile frame 10
							// cut from tiles.png into the same 5 by 3 frames as the board.
							// updateFrame opens this popup the first time it sees a frame-10 tile
							// below level 6.
							if (score != 0) {
								g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2,
										Graphics.HCENTER | Graphics.VCENTER);
								drawWrappedText(g, BaseGameCanvas.messages[19], textFont,
										getWidth() / 2, getHeight() / 2 - 3 * textFont.getHeight() / 2, 50,
										0xFFFFFF, 0x11);
							// The image and the sprite are created again on every paint while this
							// popup is open.
							Image img = Image.createImage("/tiles.png");
							Sprite spr = new Sprite(img, img.getWidth() / 5, img.getHeight() / 3);
							spr.setFrame(10);
							spr.setPosition(getWidth() / 2 + 50, getHeight() / 2 - 3 * textFont.getHeight() / 2 - spr.getHeight() / 2);
							spr.paint(g);
							}
						}
					}
					
					else {
						g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2,
								Graphics.HCENTER | Graphics.VCENTER);
						// An unaffordable purchase shows message 23. An affordable one shows the
						// offer text two lines higher.
						if (buyingBomb) {
							// These score limits, 3500 here and 2500 for buyingTime, are the
							// same ones that choose the soft-key labels further down.
							if (score < 3500)
								drawWrappedText(g, BaseGameCanvas.messages[23], textFont,
										getWidth() / 2, getHeight() / 2 - 2 * textFont.getHeight(), 50, 0xffffff,
										0x11);
							else
								drawWrappedText(g, BaseGameCanvas.messages[20], textFont, getWidth() / 2, getHeight() / 2
										- 4 * textFont.getHeight(), 50, 0xffffff, 0x11);
						}

						else if (buyingTime) {
							if (score < 2500)
								drawWrappedText(g, BaseGameCanvas.messages[23], textFont,
										getWidth() / 2, getHeight() / 2 - 2 * textFont.getHeight(), 50, 0xffffff,
										0x11);
							else
								drawWrappedText(g, BaseGameCanvas.messages[21], textFont, getWidth() / 2, getHeight() / 2
										- 4 * textFont.getHeight(), 50, 0xffffff, 0x11);
						}
					}
				}
				// A cleared level shows the level-complete screen below level 12 and the
				// game-complete screen at level 12. updateFrame moves on after its sleep.
				if (levelCleared && !paused) {
					if (currentLevel < 12) {
						drawLevelComplete(g);
					} else
						drawGameComplete(g);
				}

				// When time is up on levels 3 to 11, message 24 replaces the failure screen if the
				// two previous levels have five stars each and this one has at least three. On
				// level 7 that reads levelStars[4], [5] and [6]. updateFrame uses the same rule to
				// unlock the next level.
				if (timeLeft <= 0 && !paused) {
					if (currentLevel > 2 && currentLevel != 12) {
						if (levelStars[currentLevel - 3] == 5 && levelStars[currentLevel - 2] == 5
								&& levelStars[currentLevel - 1] >= 3 && unlockedLevel <= (currentLevel + 1)) {
							// Any exception while this message is drawn is ignored.
							try {
								if (!paused) {
									g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2,
											Graphics.HCENTER | Graphics.VCENTER);
									g.setFont(titleFont);
									g.setColor(0xffffff);
									drawWrappedText(g, BaseGameCanvas.messages[24], textFont,
											getWidth() / 2, getHeight() / 2 - 2 * textFont.getHeight(), 50, 0xffffff,
											0x11);
								}
							} catch (Exception ex) {

							}
						} else {
							drawLevelFailed(g);
						}
					} else {
						drawLevelFailed(g);
					}
				}
				// With no purchase dialog and no exit question open, the pause button and the
				// bottom label are drawn. The pause button shows frame 1 while the info box is
				// open.
				if (!buyingTime && !buyingBomb && !exitQuestionOpen) {
					if (infoBoxOpen)
						pauseButton.setFrame(1);
					else
						pauseButton.setFrame(0);
					pauseButton.paint(g);
					// 0x21 is Graphics.BOTTOM | Graphics.HCENTER, which centres the icon on the
					// bottom edge. 0x28 is BOTTOM | RIGHT and puts the label in the corner.
					g.drawImage(Image.createImage("/icon/icon2.png"), getWidth() / 2, getHeight(), 0x21);
					g.setColor(0xffffff);
					g.setFont(titleFont);
					g.drawString("" + BaseGameCanvas.messages[30], getWidth(), getHeight(), 0x28);
				}

				else if ((buyingBomb && score >= 3500) || (buyingTime && score >= 2500)) {
					if (!paused) {
						g.setColor(0xffffff);
						g.setFont(titleFont);
						g.drawString("" + BaseGameCanvas.messages[18], getWidth(), getHeight(), 0x28);
						g.drawString("" + BaseGameCanvas.messages[17], 0, getHeight(), 0x24);
					}
				}
				// This draw does not test paused, so the game-complete screen also shows while the
				// game is paused.
				if (levelCleared && currentLevel >= 12)
					drawGameComplete(g);

				// The info box needs paused to be set; the exit question takes its place when both
				// are open.
				if (infoBoxOpen && paused && !exitQuestionOpen) {
					drawInfoBox(g);
				} else if (exitQuestionOpen) {
					drawExitQuestion(g);
				}
				
				// The pause panel is painted last, over everything else, unless the exit question
				// is showing.
				if (menuOpen && !exitQuestionOpen) {
					drawPausePanel(g);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Releases the references to the level's sprites, images and stream
	private void releaseLevel() {
		// levelLoaded 0 makes updateFrame, and the board input in onKeyAction and onPointerAction,
		// do nothing until setupLevel sets it back to 1.
		levelLoaded = 0;

		// Only the first spriteCount entries of tileSprites are cleared.
		for (int i = 0; i < spriteCount; i++) {
			if (tileSprites[i] != null) {
				tileSprites[i] = null;
			}
		}
		// The blast and lock arrays keep their length; setupLevel fills them again.
		for (int i = 0; i < blastSprites.length; i++) {
			if (blastSprites[i] != null)
				blastSprites[i] = null;
		}
		for (int i = 0; i < lockSprites.length; i++) {
			if (lockSprites[i] != null)
				lockSprites[i] = null;
		}
		
		// gaugeSprite, cursorSprite, targetSprites and giftEffects are not cleared here;
		// setupLevel replaces them.
		if (bombMarker != null)
			bombMarker = null;

		// setupLevel rebuilds these images from resources.
		if (bombImage != null)
			bombImage = null;
		if (timerImage != null)
			timerImage = null;

		if (timerImage != null)
			timerImage = null;

		if (timerMarker != null)
			timerMarker = null;
		if (backgroundSprite != null)
			backgroundSprite = null;
		if (levelText != null)
			levelText = null;
		// setupLevel has already closed this stream after reading it; only the reference is
		// dropped here.
		if (dataStream != null)
			dataStream = null;
		if (selectionSprite != null)
			selectionSprite = null;
	}

	/**
	 * Finds the last slot whose value equals k and whose lock sprite shows frame 0. If none matches,
	 * lockSlot points to the last slot and lockFound keeps its earlier value.
	 */
	private void findLockSlot(int k) {

		// Every layout in setupLevel ends with a cell-0 entry. After a miss, a caller's test cell
		// == lockCells[lockSlot] is therefore true only for cell 0.
		lockSlot = lockCells.length - 1;
		for (int i = 0; i < lockCells.length; i++) {
			// A slot counts only while its sprite shows frame 0. Callers set frame 1 once a lock
			// is used, so each lock can be found only until then.
			if (k == lockCells[i] && lockSprites[i].getFrame() == 0) {
				lockSlot = i;
				// lockFound is only ever set here, never cleared; it stays true until a caller
				// clears it.
				lockFound = true;
			}
		}
	}

	/**
	 * Same search as findLockSlot, but the result goes to lockSlotB.
	 */
	private void findLockSlotB(int k) {

		// resolveMatches pairs lockSlotB with a second neighbour of the anchor, so this result
		// survives later findLockSlot calls.
		lockSlotB = lockCells.length - 1;
		for (int i = 0; i < lockCells.length; i++) {
			if (k == lockCells[i] && lockSprites[i].getFrame() == 0) {
				lockSlotB = i;
				// lockFound is shared with every other lookup.
				lockFound = true;
			}
		}
	}

// Game screen of the bomb puzzle: loads the assets and the level file and lays out the board.
	private EMidlet midlet;
	// 基础对象
	/**
	 * Supplies the refill frames and the cell chosen for frame 10. It is shared across calls, so
	 * the order of draws changes the results.
	 * Source of the replacement frames given to cells that have no tile above them to slide down.
	 */
	private Random random;

	// Layout and gameplay variables.
	/**
	 * lockSlot
	 * Indexes both lockCells and lockSprites, so it must stay below the length of each.
	 * lockCells starts with one entry, so only 0 is valid until that array is replaced.
	 * This field picks the entry of lockCells and lockSprites, and it is read after each
	 * findLockSlot call.
	 */
	/**
	 * blankFrame
	 * The frame of an empty cell. A tile showing it never starts or joins a run.
	 */
	/**
	 * columns
	 * The row width of the board, which is stored row by row. index plus or minus 1 is a neighbour
	 * in the same row, and index plus or minus columns is the same column one row on or back.
	 * updateNeighbors reads tileSprites[index0 + 2*columns] with no upper bound check whenever
	 * index0 is at least columns, so callers must keep that index below spriteCount.
	 */
	/**
	 * giftCell0, giftCell1, giftCell2, giftCell3
	 * Each of these holds the last tile showing frame 5, 6, 7 or 8 while the matching gift is
	 * not delivered.
	 * Cells whose tile positions the target markers copy at the end of resolveMatches. Each must
	 * be a valid index into tileSprites.
	 */
	/**
	 * animStep, animSteps
	 * Every branch treats animStep < animSteps as a slide step and animStep >= animSteps as the
	 * commit step. resolveMatches reads both fields but never assigns them.
	 * updateNeighbors never changes animStep; callers advance it. Each step moves a tile down by
	 * height / animSteps using integer division, and the finishing step moves it back by the whole
	 * height. The height should therefore be a multiple of animSteps: height 16 with animSteps 4
	 * moves 4 px per step and ends exactly at the start.
	 * Number of animation steps a slide lasts. It must be nonzero because the tile height is
	 * divided by it. Once animStep reaches it, each call commits the slide instead of moving
	 * sprites.
	 */
	/**
	 * blastCell
	 * Holds the board index the blast is anchored on, not a time.
	 */
	private int lockSlot, lockSlotB, lockSlotC, lockSlotD, lockSlotE, boardLeft, boardTop,
			blankFrame, tileKinds, readByte, spriteCount, columns, cursor, bombTileCell,
			giftCell0, giftCell1, giftCell2, giftCell3, animStep, animSteps, selectedCell, swapCell,
			selectedFrame, swapFrame, mode, swapStep, levelLoaded, bonusPopupShown, bottomRow, levelVariant, timeBonus,
			blastCell, blastShape;
	/**
	 * busy
	 * The redraw counter for the blast loop. It is 0 before and after each blast.
	 */
	/**
	 * elapsedTicks
	 * When positive, the next unpaused pass advances every blast sprite one frame and sets this
	 * back to 0.
	 */
	int busy, elapsedTicks, countdownTicks, giftTotal;
	/**
	 * Each value is indexed the same as lockSprites, so it must hold no more entries than
	 * lockSprites (18).
	 * Starts as a single -1, which equals no cell index, so until the array is replaced no cell
	 * counts as an anchor. It is indexed with lockSlot, lockSlotB, lockSlotC, lockSlotD and
	 * lockSlotE, so each of those must stay below its length; all of them start at 0.
	 * Holds -1, which no cell index equals, so until it is replaced every cell counts as a
	 * non-anchor cell.
	 * -1 never equals a cell index that reaches the comparisons, because each one has passed a
	 * non-negative check first. With this one-element array, this.lockSlot must be 0 wherever
	 * it indexes here.
	 * Holds -1 so that no cell index matches a lock until real positions are stored.
	 */
	private int[] lockCells = { -1 };

	// Gameplay state flags.
	private boolean rowOfThree, rowOfFive, columnOfThreeBelow, rowOfFiveAndColumn,
			rowOfFour, rowOfFourLeft, columnOfThreeAbove,
			flagBombPlaced, columnOfThree, columnOfFive,
			columnOfFour, columnOfFourAbove, rowOfThreeRight;
	/**
	 * lockFound
	 * While set, the first cell that finishes its step with no tile above to take from updates
	 * lockSprites instead of receiving a random frame. It is cleared at once, so only one cell per set
	 * flag is affected.
	 */
	private boolean columnOfFiveAndRowRight, rowOfThreeLeft, columnOfFiveAndRowLeft, lockFound;
	/**
	 * cellFlags holds five flags. setupLevel resets them, and resolveMatches clears one on the
	 * commit step when a column walk reaches its last offset. Index i goes with the i-th column of
	 * that effect's walk.
	 */
	private boolean[] cellFlags = { false, false, false, false, false };
	/**
	 * bombExploding means updateFrame is resolving a fired bomb, and bombArmed means key 1 armed a
	 * bomb and the preview is shown. boardSettled means the last match check found no run, which
	 * both FIRE and the automatic scan require. selectPressed is a select waiting for updateFrame.
	 */
	private boolean bombExploding, bombArmed, boardSettled, selectPressed;
	/**
	 * Key 7 sets this to show the bomb purchase dialog. It is cleared on purchase with *, on
	 * cancel with #, or when the dialog is dismissed.
	 */
	private boolean buyingBomb;
	/**
	 * Key 9 sets this to show the time purchase dialog; it is cleared the same ways.
	 */
	private boolean buyingTime;

	/**
	 * Kept as fields because drawLevel uses their widths for the bomb marker's target, and
	 * onPointerAction uses the timer width for the # area.
	 */
	private Image timerImage, bombImage;
	/**
	 * The 81 slots match the 9 by 9 board that setupLevel sets up. spriteCount, and every index
	 * derived from columns, must stay below this length.
	 */
	private Sprite[] tileSprites = new Sprite[81];
	// 全局
	/**
	 * Eighteen slots, all null at first. resolveMatches calls setFrame(1) on the slot picked by an
	 * index, so that slot must be filled before a drop commits there.
	 * Eighteen slots, all null at first. lockSprites[lockSlot] must be filled before a finishing
	 * step reaches setFrame(1).
	 * All 18 slots start null. The slot picked by this.lockSlot must be assigned before a slide
	 * finishes on an anchor or while lockFound is set, or setFrame throws NullPointerException.
	 * Eighteen slots, all null until assigned. The slot at lockSlot must hold a sprite before a
	 * drop onto a lock finishes, since its frame is set then.
	 */
	private Sprite[] lockSprites = { null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, };
	/**
	 * Ten blast sprites from blast.png, each cut into 4 by 2 frames; showBlastsAt places fixed
	 * slots for each pattern.
	 */
	private Sprite[] blastSprites = { null, null, null, null, null, null, null, null, null, null };
	// 资源管理
	private Sprite backgroundSprite, gaugeSprite, selectionSprite;
	/**
	 * setupLevel opens this from /levels/<level>.txt, l<level>.txt or ll<level>.txt according to
	 * levelVariant, then reads and closes it.
	 */
	private InputStream dataStream;
	/**
	 * Holds the raw level file. Character i sets the frame of tile i, so every character,
	 * including a line break, takes up one cell index. A character not in the letter table leaves
	 * that tile at frame 0.
	 */
	private StringBuffer levelText;
	// 标志位
	private boolean levelCleared;
	/**
	 * updateFrame recounts this every tick as the number of frame-10 tiles outside row 0. At 4 or
	 * more, resolveMatches adds no new frame-10 tile.
	 */
	private int bonusBoxCount;
	/**
	 * drawLevel counts this up as delivered markers land; setupLevel resets it to 0.
	 */
	private int giftsArrived;
	/**
	 * One sparkle per gift, cut 5 by 2 from b03.png. updateFrame keeps each one 8 px up and left
	 * of its marker.
	 */
	private Sprite[] giftEffects = new Sprite[4];
	/**
	 * updateFrame advances all the sparkles while this is above 1, then sets it back to 0.
	 */
	int frameCounter = 0;

	/**
	 * Only sets the level counters. setupLevel must build the board before updateFrame or
	 * drawLevel can work on it.
	 */
	public BombScreen(EMidlet midlet) {
		super();
		this.midlet = midlet;
		// One Random serves every random frame and cell choice for the lifetime of this object.
		random = new Random();
		currentLevel = 1;
		levelVariant = 0;
		// The final-level path in updateFrame also sets menuIndex back to 2.
		menuIndex = 2;
	}

	/**
	 * Hands the menu and in-level track names to the base class. updateFrame starts level playback
	 * once, through soundStarted.
	 */
	public final void loadSounds() {
		playMusic("menu.mid");
		playLevelMusic("Ingame.mid");
	}

	/**
	 * Restores bombsOwned and score from the BombScore store that saveBombsAndScore writes.
	 */
	public final void loadBombsAndScore() {
		// Records are read only when bombScoreData already exists. The last two entries are taken as
		// bombsOwned and then score, so a non-empty store needs at least two of them.
		if (bombScoreData != null) {
			// The store is closed before parsing, so a parse failure leaves no store open.
			recordStore.open("BombScore");
			bombScoreData = recordStore.readRecords();
			recordStore.close();
			if (bombScoreData.size() > 0) {
				bombsOwned = Integer
						.parseInt(bombScoreData.elementAt(bombScoreData.size() - 2).toString());
				score = Integer
						.parseInt(bombScoreData.elementAt(bombScoreData.size() - 1).toString());
			}
		}
	}

	/**
	 * Rebuilds the level from scratch. It resets the per-level fields, creates every sprite, picks
	 * the lock layout for currentLevel, places the tiles and reads the level file into tile
	 * frames. It must run before startTimer, and levelLoaded ends at 1 even if an exception
	 * stopped it part way.
	 */
	public final void setupLevel() {
		// An exception is printed and the method still reaches levelLoaded = 1, so whatever was
		// built before it stays in play.
		try {
			// A fresh buffer each time, so the new level's text is not appended to the previous
			// one.
			levelText = new StringBuffer();
			levelCleared = false;
			giftsArrived = 0;
			selectPressed = false;
			levelLoaded = 0;
			// A 9 by 9 board fills all 81 slots of tileSprites.
			spriteCount = 9 * 9;
			columns = 9;
			busy = 0;
			elapsedTicks = 0;
			countdownTicks = 0;
			timeBonus = 0;
			bombTileCell = 0;
			blastShape = 0;
			swapStep = 0;
			selectedFrame = 0;
			swapFrame = 0;
			blastCell = 0;
			mode = 0;
			selectedCell = 0;
			swapCell = 0;
			// timeLeft starts at 60 below level 6 and at 90 from level 6, where purchases become
			// available.
			if (currentLevel < 6) {
				timeLeft = 60;
			} else {
				timeLeft = 90;
			}
			// Every lock index starts at 0, which is valid for each lockCells array set below.
			lockSlot = 0;
			lockSlotB = 0;
			lockSlotC = 0;
			lockSlotD = 0;
			lockSlotE = 0;
			// With animSteps 5, a fall makes five partial moves on animStep 0 to 4 and commits on
			// 5. updateFrame then reaches 6 and ends the move, six ticks in all.
			animSteps = 5;
			animStep = 0;
			giftCell0 = 0;
			giftCell1 = 0;
			giftCell2 = 0;
			giftCell3 = 0;
			// tiles.png is cut 5 by 3 into frames 0 to 14, so the empty cell uses the last frame.
			blankFrame = 14;
			starCount = 0;
			// giftTotal matches the four gift frames 5 to 8 and the four targetSprites.
			giftTotal = 4;
			// tileKinds is the number of random tile kinds for 'L' cells: 3 on levels 1-2, 4 on
			// levels 3-7 and 5 from level 8 on.
			if (currentLevel < 3) {
				tileKinds = 5 - 2;
			} else if (currentLevel >= 3 && currentLevel < 8) {
				tileKinds = 5 - 1;
			} else {
				tileKinds = 5;
			}
			// While the exit question is open, the menu and paused state are left as they were.
			if (!exitQuestionOpen) {
				menuOpen = false;
				paused = false;
			}
			// boardSettled true lets FIRE and the automatic scan run from the first tick.
			boardSettled = true;
			bombArmed = false;
			bombExploding = false;
			lockFound = false;
			rowOfThree = false;
			rowOfFive = false;
			columnOfThreeBelow = false;
			rowOfFiveAndColumn = false;
			rowOfFour = false;
			rowOfFourLeft = false;
			columnOfThreeAbove = false;
			flagBombPlaced = false;
			columnOfThree = false;
			columnOfFive = false;
			columnOfFour = false;
			columnOfFourAbove = false;
			rowOfThreeRight = false;
			popupOpen = false;
			buyingBomb = false;
			buyingTime = false;
			selectPressed = false;
			for (int i = 0; i < cellFlags.length; i++) {
				cellFlags[i] = false;
			}
			for (int i = 0; i < giftDelivered.length; i++) {
				giftDelivered[i] = false;
			}
			// The bomb and timer markers start hidden. updateFrame shows one when a tile releases
			// it or a purchase completes, and drawLevel flies it to the HUD.
			bombImage = Image.createImage("/bomb.png");
			bombMarker = new Sprite(bombImage);
			bombMarker.setVisible(false);
			timerImage = Image.createImage("/timer.png");
			timerMarker = new Sprite(timerImage);
			timerMarker.setVisible(false);
			Image image = Image.createImage("/bg1.png");
			backgroundSprite = new Sprite(image);
			cursorSprite = null;
			cursorSprite = new Sprite(Image.createImage("/box.png"));
			if (gaugeSprite != null) {
				gaugeSprite = null;
			}
			image = Image.createImage("/gifts.png");
			// The gauge uses gifts.png stretched 20 px wider and 10 px taller, cut into four
			// frames; the markers below use the unscaled image.
			image = BaseGameCanvas.scaleImage(image, image.getWidth() + 20, image.getHeight() + 10);
			gaugeSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
			// One gift frame is picked at random and shared by the gauge and all four markers.
			// Math.abs of the remainder gives 0 to 3; a remainder of -2 gives 2.
			int giftFrame = Math.abs(random.nextInt() % 4);
			gaugeSprite.setFrame(giftFrame);
			Image selectionImage = Image.createImage("/tile10.png");
			// The highlight is cut into two frames, which updateFrame alternates while a tile is
			// picked.
			selectionSprite = new Sprite(selectionImage, selectionImage.getWidth() / 2, selectionImage.getHeight());
			selectionSprite.setVisible(false);

			Image tilesImage = Image.createImage("/tiles.png");
			// All tiles share one image cut into 5 columns by 3 rows, and each new Sprite starts
			// at frame 0.
			for (int i = 0; i < spriteCount; i++) {
				tileSprites[i] = new Sprite(tilesImage, tilesImage.getWidth() / 5,
						tilesImage.getHeight() / 3);
			}
			// With a 240 px screen and 24 px tiles, boardLeft is 240 - 192 = 48.
			boardLeft = getWidth() - 8 * tileSprites[0].getWidth();
			// When SCREEN_HEIGHT is under 350, boardTop sits 9.5 tile heights plus 8 px above the
			// bottom edge. Otherwise it sits 11.5 tile heights above it.
			if (SCREEN_HEIGHT < 350) {
				boardTop = getHeight() - (10 * tileSprites[0].getHeight()
						- tileSprites[0].getHeight() / 2) - 8;
			} else {
				boardTop = getHeight() - (12 * tileSprites[0].getHeight()
						- tileSprites[0].getHeight() / 2);
			}
			// The old markers are dropped and four new ones made, all showing the gauge's gift
			// frame.
			for (int i = 0; i < targetSprites.length; i++) {
				if (targetSprites[i] != null) {
					targetSprites[i] = null;
				}
			}
			image = Image.createImage("/gifts.png");
			for (int i = 0; i < targetSprites.length; i++) {
				targetSprites[i] = new Sprite(image,
						image.getWidth() / 4, image.getHeight());
				targetSprites[i].setFrame(giftFrame);
			}
			// The blasts start hidden; showBlastsAt shows them.
			image = Image.createImage("/blast.png");
			for (int i = 0; i < blastSprites.length; i++) {
				blastSprites[i] = new Sprite(image,
						image.getWidth() / 4, image.getHeight() / 2);
				blastSprites[i].setVisible(false);
			}

			// The old sparkles are replaced by new ones cut 5 by 2.
			image = Image.createImage("/b03.png");
			for (int i = 0; i < giftEffects.length; i++) {
				if (giftEffects[i] != null) {
					giftEffects[i] = null;
				}
				giftEffects[i] = new Sprite(image, image.getWidth() / 5,
						image.getHeight() / 2);
			}
			// lock.png is cut into two frames. The lookups match only frame 0, and frame 1 is set
			// once a lock is used.
			Image lockImage = Image.createImage("/lock.png");
			// levelVariant picks one of three files for the level and is cycled after reading. A
			// retry of the same level after time runs out therefore reads the next file, and a
			// cleared level resets the variant to 0.
			if (levelVariant == 0) {
				dataStream = getClass().getResourceAsStream("/levels/" + currentLevel + ".txt");
			} else if (levelVariant == 1) {
				dataStream = getClass().getResourceAsStream("/levels/l" + currentLevel + ".txt");
			} else if (levelVariant == 2) {
				dataStream = getClass().getResourceAsStream("/levels/ll" + currentLevel + ".txt");
			}
			// Each case sets the starting cursor, bottomRow and lockCells, then creates and
			// positions one lock sprite per entry. bottomRow is the index past which a gift counts
			// as delivered; most levels use 62.
			switch (currentLevel) {
			case 1:
				// The popup opens at the start of level 1 only for a player with no score.
				if (score == 0) {
					popupOpen = true;
				}
				// 13 + 9 = 22, which is row 2, column 4. bottomRow is 62 - 9 = 53, so gifts in
				// cells 54 and up count as delivered.
				cursor = 13 + columns;
				bottomRow = 62 - columns;
				// Two entries on cell 0, both at frame 1, so no lookup on this level finds a
				// waiting lock.
				lockCells = new int[] { 0, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2, lockImage.getHeight());
					// The position is copied now and set again at the end of setupLevel, once
					// placeTiles has positioned the tiles.
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(1);
				}
				break;
			case 2:
				// Cell 21 is row 2, column 3.
				cursor = 21;
				bottomRow = 62;
				lockCells = new int[] { 0, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2, lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(1);
				}
				break;
			case 3:
				// Cell 12 is row 1, column 3.
				cursor = 12;
				bottomRow = 62;
				lockCells = new int[] { 0, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2,
							lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(1);
				}
				break;
			case 4:
				// Cell 13 is row 1, column 4.
				cursor = 13;
				bottomRow = 62;
				lockCells = new int[] { 0, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2,
							lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(1);
				}
				break;
			case 5:
				// Cell 55 is row 6, column 1.
				cursor = 55;
				bottomRow = 62;
				// Cells 28 and 30 (row 3, columns 1 and 3) are real locks at frame 0; the last
				// entry is cell 0 at frame 1.
				lockCells = new int[] { 28, 30, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2,
							lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(0);
					// Only the last entry is switched to frame 1, after the loop body gave it
					// frame 0.
					if (i == 2) {
						lockSprites[2].setFrame(1);
					}
				}
				break;
			case 6:
				cursor = 55;
				bottomRow = 62;
				// Locks on 29 and 31 (row 3, columns 2 and 4) and on 39 (row 4, column 3), plus
				// the cell-0 entry.
				lockCells = new int[] { 29, 31, 39, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2, lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(0);
					if (i == 3) {
						lockSprites[3].setFrame(1);
					}
				}
				break;
			case 7:
				// Cell 11 is row 1, column 2.
				cursor = 11;
				bottomRow = 62;
				// 12 + 18 = 30 and 14 + 18 = 32 lie on row 3, and 46 and 49 on row 5, followed by
				// the cell-0 entry.
				lockCells = new int[] { 12 + 2 * columns, 14 + 2 * columns, 46, 49, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2, lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(0);
					if (i == lockCells.length - 1) {
						lockSprites[lockCells.length - 1].setFrame(1);
					}
				}
				break;
			case 8:
				mode = 0;
				selectedCell = 0;
				// The cursor starts on cell 10, row 1, column 1. bottomRow 120 lies past the last
				// cell, so on this level only an empty cell below delivers a gift.
				cursor = columns + 1;
				bottomRow = 120;
				// Locks on 20, 21, 23 and 24 (row 2), 31 (row 3) and 40 (row 4), plus the cell-0
				// entry.
				lockCells = new int[] { 20, 21, 23, 24, 31, 40, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2,
							lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(0);
					if (i == lockCells.length - 1) {
						lockSprites[lockCells.length - 1].setFrame(1);
					}
				}
				break;
			case 9:
				// The cursor starts on cell 11.
				cursor = columns + 2;
				bottomRow = 62;
				// Locks on 21 + 18 = 39 and on 24, plus the cell-0 entry.
				lockCells = new int[] { 21 + 2 * columns, 24, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2,
							lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(0);
					if (i == lockCells.length - 1) {
						lockSprites[lockCells.length - 1].setFrame(1);
					}
				}
				break;
			case 10:
				// The cursor starts on cell 37, row 4, column 1.
				cursor = 4 * columns + 1;
				bottomRow = 62;
				lockCells = new int[] { 0, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2,
							lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(1);
				}
				break;
			case 11:
				cursor = columns + 1;
				bottomRow = 62;
				lockCells = new int[] { 0, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2,
							lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(1);
				}
				break;
			case 12:
				mode = 0;
				selectedCell = 0;
				cursor = columns + 1;
				bottomRow = 62;
				// Locks on 38, 39, 41 and 42 (row 4), 49 (row 5) and 56, 57, 59 and 60 (row 6),
				// then the cell-0 entry.
				lockCells = new int[] { 4 * columns + 2, 4 * columns + 3, 4 * columns + 5, 4 * columns + 6, 5 * columns + 4,
						6 * columns + 2, 6 * columns + 3, 6 * columns + 5, 6 * columns + 6, 0 };
				for (int i = 0; i < lockCells.length; i++) {
					lockSprites[i] = new Sprite(lockImage, lockImage.getWidth() / 2, lockImage.getHeight());
					lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
							tileSprites[lockCells[i]].getY());
					lockSprites[i].setFrame(0);
					if (i == lockCells.length - 1) {
						lockSprites[lockCells.length - 1].setFrame(1);
					}
				}
				break;
			// Other levels keep the previous level's cursor and bottomRow as well as its locks.
			default:
				break;
			}
			// All four slots are the gauge position (6, 5), so every delivered marker flies to the
			// same point.
			targetMaxX = new int[] { 6, 6, 6, 6 };
			targetMaxY = new int[] { 5, 5, 5, 5 };
			gaugeSprite.setPosition(6, 5);
			// placeTiles needs boardLeft, boardTop and spriteCount from above. It runs before the
			// cursor sprite is put on its tile and before the lock positions are corrected.
			placeTiles();
			cursorSprite.setPosition(tileSprites[cursor].getX(),
					tileSprites[cursor].getY());
			// Level reading.
			while ((readByte = dataStream.read()) != -1) {
				levelText.append((char) readByte);
			}
			dataStream.close();
			for (int i = 0; i < levelText.length(); i++) {
				char letter;
				if ((letter = levelText.charAt(i)) == 'A') {
					tileSprites[i].setFrame(0);
				} else if (letter == 'B') {
					tileSprites[i].setFrame(1);
				} else if (letter == 'C') {
					tileSprites[i].setFrame(2);
				} else if (letter == 'D') {
					tileSprites[i].setFrame(3);
				} else if (letter == 'E') {
					tileSprites[i].setFrame(4);
				} else if (letter == 'F') {
					tileSprites[i].setFrame(5);
					// If a gift letter appears twice, the later cell is recorded.
					giftCell0 = i;
				} else if (letter == 'G') {
					tileSprites[i].setFrame(6);
					giftCell1 = i;
				} else if (letter == 'H') {
					tileSprites[i].setFrame(7);
					giftCell2 = i;
				} else if (letter == 'K') {
					tileSprites[i].setFrame(8);
					giftCell3 = i;
				} else if (letter == 'L') {
					// Math.abs of the remainder keeps the frame in 0..tileKinds-1, for example
					// 0..2 on levels 1 and 2.
					tileSprites[i].setFrame(Math.abs(random.nextInt() % tileKinds));
				} else if (letter == 'M') {
					tileSprites[i].setFrame(10);
				} else if (letter == 'N') {
					tileSprites[i].setFrame(11);
				} else if (letter == 'I') {
					tileSprites[i].setFrame(12);
				} else if (letter == 'J') {
					tileSprites[i].setFrame(blankFrame);
				}
			}
			// Cycles 0, 1, 2, 0, so the next setupLevel for this level reads the next file.
			if (levelVariant == 0) {
				levelVariant = 1;
			} else if (levelVariant == 1) {
				levelVariant = 2;
			} else if (levelVariant == 2) {
				levelVariant = 0;
			}
			// The markers start on their gift tiles. A gift letter missing from the file leaves
			// its cell index at 0.
			targetSprites[0].setPosition(tileSprites[giftCell0].getX(),
					tileSprites[giftCell0].getY());
			targetSprites[1].setPosition(tileSprites[giftCell1].getX(),
					tileSprites[giftCell1].getY());
			targetSprites[2].setPosition(tileSprites[giftCell2].getX(),
					tileSprites[giftCell2].getY());
			targetSprites[3].setPosition(tileSprites[giftCell3].getX(),
					tileSprites[giftCell3].getY());
			// The switch above placed the lock sprites before placeTiles gave the tiles their
			// positions, so the locks sat at the tiles' starting coordinates; this pass moves them
			// onto their tiles. A level that falls to the default case keeps the previous level's
			// lockCells.
			for (int i = 0; i < lockCells.length; i++) {
				lockSprites[i].setPosition(tileSprites[lockCells[i]].getX(),
						tileSprites[lockCells[i]].getY());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Set even after a caught exception, which enables updateFrame and board input for
		// whatever was built.
		levelLoaded = 1;
	}

	// Places the tiles row by row; the second row sits two tile heights below the first.
	private void placeTiles() {
		// Gives every tile its home position. resolveMatches and the swap move sprites in partial
		// steps, and updateFrame calls this after each move to put every sprite back. With columns
		// 9, cell 20 is row 2, column 2, at boardLeft + 2 widths and boardTop + 3 heights.
		for (int i = 0; i < spriteCount; i++) {
			// A row k above 0 sits k + 1 heights below boardTop, and row 0 sits at boardTop
			// itself. Cells from 9 * columns on are not moved.
			if (i < columns) {
				tileSprites[i].setPosition(boardLeft + i * tileSprites[0].getWidth(),
						boardTop);
			} else if (i >= columns && i < 2 * columns) {
				tileSprites[i].setPosition(
						boardLeft + (i - columns) * tileSprites[0].getWidth(),
						boardTop + 2 * tileSprites[0].getHeight());
			} else if (i >= 2 * columns && i < 3 * columns) {
				tileSprites[i].setPosition(
						boardLeft + (i - 2 * columns) * tileSprites[0].getWidth(),
						boardTop + 3 * tileSprites[0].getHeight());
			} else if (i >= 3 * columns && i < 4 * columns) {
				tileSprites[i].setPosition(
						boardLeft + (i - 3 * columns) * tileSprites[0].getWidth(),
						boardTop + 4 * tileSprites[0].getHeight());
			} else if (i >= 4 * columns && i < 5 * columns) {
				tileSprites[i].setPosition(
						boardLeft + (i - 4 * columns) * tileSprites[0].getWidth(),
						boardTop + 5 * tileSprites[0].getHeight());
			} else if (i >= 5 * columns && i < 6 * columns) {
				tileSprites[i].setPosition(
						boardLeft + (i - 5 * columns) * tileSprites[0].getWidth(),
						boardTop + 6 * tileSprites[0].getHeight());
			} else if (i >= 6 * columns && i < 7 * columns) {
				tileSprites[i].setPosition(
						boardLeft + (i - 6 * columns) * tileSprites[0].getWidth(),
						boardTop + 7 * tileSprites[0].getHeight());
			} else if (i >= 7 * columns && i < 8 * columns) {
				tileSprites[i].setPosition(
						boardLeft + (i - 7 * columns) * tileSprites[0].getWidth(),
						boardTop + 8 * tileSprites[0].getHeight());
			} else if (i >= 8 * columns && i < 9 * columns) {
				tileSprites[i].setPosition(
						boardLeft + (i - 8 * columns) * tileSprites[0].getWidth(),
						boardTop + 9 * tileSprites[0].getHeight());
			}
		}
	}

	/** 1. 找第一个被标记就定位 */
	private void findLockSlotC(int cell) {
		lockSlotC = lockCells.length - 1;
		// Defaults to the last index. Of several unused matching locks, the last one wins.
		// lockFound is only set here, never cleared.
		for (int k = 0; k < lockCells.length; ++k)
			if (cell == lockCells[k]) // 被标记
				if (lockSprites[k].getFrame() == 0) { // 还没用过（正常）
					lockSlotC = k; // 用它
					lockFound = true;
				}
	}

	/** 2. 找第二个被标记就定位 */
	private void findLockSlotD(int cell) {
		// The same search as findLockSlotC, writing lockSlotD, so a fourth neighbour's lock can be
		// kept alongside the others.
		lockSlotD = lockCells.length - 1;
		for (int k = 0; k < lockCells.length; ++k)
			if (cell == lockCells[k]) // 被标记
				if (lockSprites[k].getFrame() == 0) { // 还没用过（正常）
					lockSlotD = k; // 用它
					lockFound = true;
				}
	}

	/** 3. 找第三个被标记就定位 */
	private void findLockSlotE(int cell) {
		// The same search, writing lockSlotE; resolveMatches uses it for the anchor cell itself in
		// the row effects.
		lockSlotE = lockCells.length - 1;
		for (int k = 0; k < lockCells.length; ++k)
			if (cell == lockCells[k]) // 被标记
				if (lockSprites[k].getFrame() == 0) { // 还没用过（正常）
					lockSlotE = k; // 用它
					lockFound = true;
				}
	}

	/**
	 * One tick of game logic, in this order: the frame-10 count, sparkles, and a pending select
	 * (frame-10 tile, bomb fire or the two-click swap). Then the swap animation, the bomb action,
	 * the scan for gifts and special tiles and a delayed bomb drop. Then level-clear handling,
	 * gift removal, the automatic match scan and the time-up result. Falls advance one animStep
	 * per tick.
	 */
	public final void updateFrame() {
		// Nothing updates while levelLoaded is not positive or a popup or the info box is open.
		if (levelLoaded > 0 && !popupOpen && !infoBoxOpen) {
			/*************************** 消除 ***************************/
			if (super.soundStarted == 0) { // Start the level music once
				updateLevelMusicPlayback();

				super.soundStarted = 1;
			}

			// Recounted from zero each tick, and row 0 is not counted. resolveMatches reads the
			// count to stop adding frame-10 tiles at 4.
			bonusBoxCount = 0;
			for (int x = columns; x < spriteCount; ++x) {
				if (tileSprites[x].getFrame() == 10) { // 更新计数器
					++bonusBoxCount;
				}
			}

			// The first sparkle whose gift is undelivered advances all four at once when
			// frameCounter is above 1, then resets the counter, so the four stay in step.
			for (int x = 0; x < giftEffects.length; ++x) {
				if (giftEffects[x] != null && !giftDelivered[x]) {
					if (frameCounter > 1) { // 帧率
						giftEffects[0].nextFrame();
						giftEffects[1].nextFrame();
						giftEffects[2].nextFrame();
						giftEffects[3].nextFrame();
						frameCounter = 0; // 重置
					}

					// The -8 offsets centre the sparkle on its marker.
					giftEffects[x].setPosition(targetSprites[x].getX() - 8,
							targetSprites[x].getY() - 8); // 保证居中
				}
			}

			getGraphics();

			/*************************** 成绩 ***************************/
			if (bestScore < score) { // 新纪录了
				bestScore = score;
			}

			/*************************** 玩家操作 ***************************/
			if (selectPressed) { // 玩家按键
				// A select on a frame-10 tile is handled first, even with a bomb armed.
				if (tileSprites[cursor].getFrame() == 10) {
					selectionSprite.setVisible(false);
					// 0 or 1 with about even odds: a timer marker or a bomb marker.
					int reward = Math.abs(random.nextInt() % 2);
					// blastShape 6 makes showBlastsAt explode only the cursor tile.
					blastShape = 6;
					showBlastsAt(cursor);
					if (reward == 0) {
						// Both outcomes drop the column into the cursor cell, which replaces frame
						// 10, and start a marker from that cell; drawLevel then flies the marker
						// to the HUD.
						dropColumn(cursor);

						timeBonus = 10;
						timerMarker.setPosition(tileSprites[cursor].getX(),
								tileSprites[cursor].getY());
						timerMarker.setVisible(true);
					} else {
						dropColumn(cursor);

						bombMarker.setPosition(tileSprites[cursor].getX(),
								tileSprites[cursor].getY());
						bombMarker.setVisible(true);
						// Clearing bombTileCell skips the delayed bomb-drop block later in this
						// tick.
						bombTileCell = 0;
					}
					selectPressed = false; // （解锁）
				} else if (bombArmed) {
					selectionSprite.setVisible(false); // 选中框隐藏

					if (blastShape > 0 && bombArmed) {
						if (blastShape > 0) {
							if (blastShape == 1) {
								blastCell = cursor;
								rowOfThree = true;
								columnOfThree = true;
							} else if (blastShape == 2) {
								blastCell = cursor;
								rowOfThreeLeft = true;
							} else if (blastShape == 3) {
								blastCell = cursor;
								rowOfThreeRight = true;
							} else if (blastShape == 4) {
								blastCell = cursor;
								rowOfThreeLeft = true;
								columnOfThreeBelow = true;
							} else if (blastShape == 5) {
								blastCell = cursor;
								rowOfThreeRight = true;
								columnOfThreeBelow = true;
							} else if (blastShape == 6) {
								blastCell = cursor;
							} else if (blastShape == 7) {
								blastCell = cursor;
							}

							System.out.println(blastShape + "============== bvalue ");
							// The fall restarts from animStep 0: five partial moves and one
							// commit.
							animStep = 0;

							busy = 0;
							// showBlastsAt plays the whole explosion before this method goes on.
							showBlastsAt(blastCell);

							// The bombExploding block below advances the fall on this tick and
							// later ones, but only while bombsOwned is above 0.
							bombExploding = true; // 播放
						}
						bombArmed = false; // 关闭
					}
					selectPressed = false; // （解锁）
				} else if (mode == 0 && !bombArmed) { // （模式一（选择））
					findLockSlot(cursor);
					// When lockFound is set, the tap is consumed and the flag cleared without
					// selecting.
					if (lockFound == false) { // 命令格跳过
						selectedCell = cursor; // 保存点击的位置A
						// The picked frame is kept so the swap can be undone.
						selectedFrame = tileSprites[selectedCell].getFrame();

						// Only plain kinds 0 to 4 have a highlight image, /tile10.png to
						// /tile14.png. Gifts and special tiles are picked without hiding the tile
						// or showing a highlight.
						if (selectedFrame < 5) {
							// The picked tile is hidden while the highlight stands in its place.
							tileSprites[selectedCell].setVisible(false); // 被替换已隐藏
							System.out.println("key fire" + selectedCell);
						}

						try {
							Image im = null;
							if (selectedFrame < 5) {
								im = Image.createImage("/tile1" + selectedFrame
										+ ".png"); // 切割
								// A new highlight sprite replaces the previous one on every pick.
								selectionSprite = new Sprite(im, im.getWidth() / 2,
										im.getHeight());
								selectionSprite.setPosition(
										tileSprites[selectedCell].getX(),
										tileSprites[selectedCell].getY());
								selectionSprite.setVisible(true);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}

						// Mode 1 waits for the second click.
						mode = 1; // 进入模式二
					} else {
						lockFound = false; // 关
					}

					selectPressed = false; // （解锁）
				} else if (mode == 1 && !bombArmed) { // （模式二（交换））

					// The first cell is shown again and its highlight hidden before the second
					// cell is judged.
					tileSprites[selectedCell].setVisible(true); // 显示A
					selectionSprite.setVisible(false); // 重置

					findLockSlot(cursor); // 保存点击的位置B
					// 越界或点到标记格就退出模式
					if (cursor < 0 || cursor >= spriteCount || lockFound) {
						// A lock cell, or an index outside the board, ends the swap attempt and
						// clears lockFound.
						mode = 0;
						selectedCell = 0;
						lockFound = false;
					} else if (cursor == selectedCell + columns ||
							cursor == selectedCell - columns ||
							cursor == selectedCell + 1 ||
							cursor == selectedCell - 1) {
						// swapStep drives the swap animation; animStep is reset for the fall that
						// may follow it.
						animStep = 0;
						swapCell = cursor;
						// Both frames are kept so the swap can be undone when no run forms.
						swapFrame = tileSprites[swapCell].getFrame();
						mode = 2; // 切换
					} else if (!(cursor == selectedCell + columns ||
							cursor == selectedCell - columns ||
							cursor == selectedCell + 1 ||
							cursor == selectedCell - 1)) {
						mode = 0;
						selectedCell = 0;
					}

					selectPressed = false; // （解锁）
				}
			}
			// 选中框动画
			if (mode == 1 && elapsedTicks > 1) {
				selectionSprite.nextFrame();
				elapsedTicks = 0;
			}

			/*************************** （模式三（移动）） ***************************/
			if (mode == 2) {
				// Steps 0 to 3: each tile moves a quarter tile toward the other's slot per tick.
				// With 24 px tiles that is 6 px a tick, and a full tile after four ticks.
				if (swapStep < 4) { // （第一步）
					if (selectedCell == swapCell + 1) {
						tileSprites[selectedCell].move(-tileSprites[0].getWidth() / 4, 0);
						tileSprites[swapCell].move(tileSprites[0].getWidth() / 4, 0);
					} else if (selectedCell == swapCell - 1) {
						tileSprites[selectedCell].move(tileSprites[0].getWidth() / 4, 0);
						tileSprites[swapCell].move(-tileSprites[0].getWidth() / 4, 0);
					} else if (selectedCell == swapCell + columns) {
						tileSprites[selectedCell].move(0, -tileSprites[0]
								.getHeight() / 4);
						tileSprites[swapCell].move(0,
								tileSprites[0].getHeight() / 4);
					} else if (selectedCell == swapCell - columns) {
						tileSprites[selectedCell].move(0,
								tileSprites[0].getHeight() / 4);
						tileSprites[swapCell].move(0,
								-tileSprites[0].getHeight() / 4);
					}
					swapStep++;
				} // 动画播放

				// Step 4 moves both sprites back to their own slots and swaps their frames, so
				// each sprite stays in its cell and only the frames change.
				if (swapStep == 4) { // （第二步）
					if (selectedCell == swapCell + 1) {
						tileSprites[selectedCell].move(tileSprites[0].getWidth(), 0);
						tileSprites[swapCell].move(-tileSprites[0].getWidth(), 0);
					} else if (selectedCell == swapCell - 1) {
						tileSprites[selectedCell].move(-tileSprites[0].getWidth(), 0);
						tileSprites[swapCell].move(tileSprites[0].getWidth(), 0);
					} else if (selectedCell == swapCell + columns) {
						tileSprites[selectedCell].move(0, tileSprites[0].getHeight());
						tileSprites[swapCell].move(0, -tileSprites[0].getHeight());
					} else if (selectedCell == swapCell - columns) {
						tileSprites[selectedCell].move(0, -tileSprites[0].getHeight());
						tileSprites[swapCell].move(0, tileSprites[0].getHeight());
					}
					// The frames swap here, now that the sprites are back in their own cells.
					tileSprites[selectedCell].setFrame(swapFrame); // 交换
					tileSprites[swapCell].setFrame(selectedFrame);

					// The swapCell check runs only when the selectedCell check found nothing,
					// because a hit sets boardSettled false. checkMatchAt also clears the flags on
					// entry, so the flags hold the result for one cell only.
					if (boardSettled) { // 可以消除
						checkMatchAt(selectedCell); // 消除判断
					}

					if (boardSettled) { // 可以消除
						checkMatchAt(swapCell); // 消除判断
					}

					swapStep++;
				}

				// Step 5 and later repeat each tick until the fall ends; swapStep stays at 5 until
				// then.
				if (swapStep >= 5) { // （第三步）

					// No run formed: both frames are put back, and animStep jumps past animSteps
					// so this same tick ends the move.
					if (!(rowOfThree || rowOfFive || columnOfThreeBelow ||
							rowOfFiveAndColumn || rowOfFour || rowOfFourLeft ||
							columnOfThreeAbove || columnOfThree || columnOfFive ||
							columnOfFour || columnOfFourAbove || rowOfThreeRight ||
							columnOfFiveAndRowRight || rowOfThreeLeft || columnOfFiveAndRowLeft)) { // 无效

						tileSprites[selectedCell].setFrame(selectedFrame); // 还原
						tileSprites[swapCell].setFrame(swapFrame);

						animStep = animSteps + 1; // 跳过
					}

					// Advances the fall by one step from the anchor that checkMatchAt chose.
					resolveMatches(blastCell);

					animStep++;

					// Once the commit step has run, every flag is cleared, placeTiles snaps the
					// sprites back and input returns to mode 0.
					if (animStep >= animSteps + 1) { // 所有标志清零

						rowOfThree = false;
						rowOfFive = false;
						columnOfThreeBelow = false;
						rowOfFiveAndColumn = false;
						rowOfFour = false;
						rowOfFourLeft = false;
						columnOfThreeAbove = false;
						flagBombPlaced = false;
						columnOfThree = false;
						columnOfFive = false;
						columnOfFour = false;
						columnOfFourAbove = false;
						rowOfThreeRight = false;
						columnOfFiveAndRowRight = false;
						rowOfThreeLeft = false;
						columnOfFiveAndRowLeft = false;

						// placeTiles puts every sprite back on its home position after the slides.
						placeTiles();

						swapStep = 0; // 恢复初始
						selectedCell = 0;
						swapCell = 0;

						mode = 0;
					}
				}
			}

			// Actions run only while bombsOwned > 0. Each finished action uses one.
			if (bombExploding && bombsOwned > 0) {
				// Shapes 6 and 7 do not animate: dropColumn shifts the column at once, twice for
				// shape 7 because its blast covers two cells. animStep is pushed past animSteps so
				// the action ends this tick.
				if (blastShape == 6 || blastShape == 7) {
					if (blastShape == 6) {
						dropColumn(blastCell);
					}
					if (blastShape == 7) {
						dropColumn(blastCell);
						dropColumn(blastCell);
					}
					animStep = animSteps + 1;
				} else {
					// Shapes 2 and 3 also call dropColumn on each of the first three ticks
					// (animStep 0, 1 and 2). Each call shifts the anchor column down one cell, on
					// top of the resolveMatches fall.
					if ((blastShape == 2 || blastShape == 3) && animStep < 3) {
						dropColumn(blastCell);
					}
					resolveMatches(blastCell);
				}

				// Each tick adds one, and the action ends when the count reaches animSteps + 1.
				animStep++;

				if (animStep >= animSteps + 1) { // 所有标志清零
					rowOfThree = false;
					rowOfFive = false;
					columnOfThreeBelow = false;
					rowOfFiveAndColumn = false;
					rowOfFour = false;
					rowOfFourLeft = false;
					columnOfThreeAbove = false;
					flagBombPlaced = false;
					columnOfThree = false;
					columnOfFive = false;
					columnOfFour = false;
					columnOfFourAbove = false;
					rowOfThreeRight = false;
					columnOfFiveAndRowRight = false;
					rowOfThreeLeft = false;
					columnOfFiveAndRowLeft = false;

					placeTiles();

					swapStep = 0; // 恢复初始
					selectedCell = 0;
					swapCell = 0;

					mode = 0;

					// The bomb is disarmed and blastShape cleared, so the next arming chooses a
					// fresh preview shape.
					bombExploding = false;
					bombArmed = false;

					blastShape = 0;

					// One bomb is spent per fired action, when the action finishes.
					bombsOwned = bombsOwned - 1;
				}

			}

			/*************************** 提示系统 ***************************/
			if (levelLoaded > 0 && swapStep <= 0 && !levelCleared) {
				// 先找出所有已存在的标记位置
				for (int y = spriteCount - 1; y > 0; y--) {
					// u runs over the gift frames 5 to 8. Gift u - 5 is tracked in the matching
					// giftCell field and in targetSprites[u - 5].
					for (int u = 5; u < 9; u++) {
						// 检查是否已有标记
						if (tileSprites[y].getFrame() == u && !giftDelivered[u - 5]) {
							if (u == 5) {
								giftCell0 = y;
								// A gift standing on a waiting lock marks that lock used. After a
								// miss, lockSlot points at the cell-0 entry, which no gift cell
								// above 0 equals.
								findLockSlot(giftCell0);
								if (giftCell0 == lockCells[lockSlot])
									lockSprites[lockSlot].setFrame(1);
								// The marker follows the gift tile's current position.
								targetSprites[0].setPosition(tileSprites[giftCell0].getX(), tileSprites[giftCell0].getY());
							} else if (u == 6) {
								giftCell1 = y;
								findLockSlot(giftCell1);
								if (giftCell1 == lockCells[lockSlot])
									lockSprites[lockSlot].setFrame(1);
								targetSprites[1].setPosition(tileSprites[giftCell1].getX(), tileSprites[giftCell1].getY());
							} else if (u == 7) {
								giftCell2 = y;
								findLockSlot(giftCell2);
								if (giftCell2 == lockCells[lockSlot])
									lockSprites[lockSlot].setFrame(1);
								targetSprites[2].setPosition(tileSprites[giftCell2].getX(), tileSprites[giftCell2].getY());
							} else if (u == 8) {
								giftCell3 = y;
								findLockSlot(giftCell3);
								if (giftCell3 == lockCells[lockSlot])
									lockSprites[lockSlot].setFrame(1);
								targetSprites[3].setPosition(tileSprites[giftCell3].getX(), tileSprites[giftCell3].getY());
							}

							// A gift is delivered when it is past bottomRow or the cell below it
							// is empty. With bottomRow 62 and columns 9, cells 63 to 80 (the last
							// two rows) count.
							if (y > bottomRow || tileSprites[y + columns].getFrame() == blankFrame)
								giftDelivered[u - 5] = true;
						} else if (tileSprites[y].getFrame() == u && giftDelivered[u - 5]) {
							tileSprites[y].setFrame(Math.abs(random.nextInt()
									% tileKinds));
						}
					}

					// Frame 12 is only recorded here. The drop and bomb marker happen below in the
					// same frame.
					if (tileSprites[y].getFrame() == 12) {
						// A bomb tile at the bottom, or above an empty cell, is recorded. The scan
						// runs upward, so the smallest such index is the one kept.
						if (y > bottomRow || tileSprites[y + columns].getFrame() == blankFrame)
							bombTileCell = y;
					}

					// A timer tile past bottomRow is used at once: its column drops, and the timer
					// marker starts from that cell with a bonus of 10.
					if (tileSprites[y].getFrame() == 11 && y > bottomRow) {
						// Setting the image at its full size keeps the marker a single frame.
						timerMarker.setImage(timerImage, timerImage.getWidth(),
								timerImage.getHeight());
						// dropColumn replaces the timer tile with the frame from the cell above.
						dropColumn(y);
						timeBonus = 10;
						timerMarker.setPosition(tileSprites[y].getX(),
								tileSprites[y].getY());
						timerMarker.setVisible(true);
					}

					if (tileSprites[y].getFrame() == 10) {
						// bonusPopupShown lets the popup open once. This needs time left and a level
						// below 6.
						if (bonusPopupShown == 0 && !levelCleared && timeLeft > 0 && currentLevel < 6) {
							popupOpen = true; // 打开提示窗口
							bonusPopupShown = 1; // 标记已触发
						}
					}
				}
				// 给还没标记的位置分配标记
				if (tileSprites[giftCell0].getFrame() != 5 && !giftDelivered[0] && giftCell0 > 0) {
					tileSprites[giftCell0].setFrame(5);
				}

				if (tileSprites[giftCell3].getFrame() != 8 && !giftDelivered[3]) {
					tileSprites[giftCell3].setFrame(8);
				}

				if (tileSprites[giftCell2].getFrame() != 7 && !giftDelivered[2]) {
					tileSprites[giftCell2].setFrame(7);
				}

				if (tileSprites[giftCell1].getFrame() != 6 && !giftDelivered[1]) {
					tileSprites[giftCell1].setFrame(6);
				}

				// 第二轮：修复可能多余的标记
				for (int y = spriteCount - 1; y > 0; y--) {
					if (tileSprites[y].getFrame() == 5 &&
							!(y == giftCell0)) {
						tileSprites[y]
								.setFrame(Math.abs(random.nextInt() % tileKinds));
					} else if (tileSprites[y].getFrame() == 6 &&
							!(y == giftCell1)) {
						tileSprites[y]
								.setFrame(Math.abs(random.nextInt() % tileKinds));
					} else if (tileSprites[y].getFrame() == 7 &&
							!(y == giftCell2)) {
						tileSprites[y]
								.setFrame(Math.abs(random.nextInt() % tileKinds));
					} else if (tileSprites[y].getFrame() == 8 &&
							!(y == giftCell3)) {
						tileSprites[y]
								.setFrame(Math.abs(random.nextInt() % tileKinds));
					}
				}
			}

			// 延迟逻辑
			if (bombTileCell > 0) {
				dropColumn(bombTileCell);

				bombMarker.setPosition(tileSprites[bombTileCell].getX(),
						tileSprites[bombTileCell].getY());
				bombMarker.setVisible(true);

				bombTileCell = 0;
			}

			// ===== 通关 =====
			if (levelCleared) {
				// Below level 12 the tick calls sleep(3500) so the level-complete screen stays up,
				// then loads the next level with the first file. If the player paused or opened
				// the exit question meanwhile, this block runs again on the next call instead.
				if (currentLevel < 12) {
					sleep(3500);

					if (!paused && !exitQuestionOpen) {
						// levelLoaded is set to 0 first, so input ignores the board while it is
						// rebuilt.
						levelLoaded = 0;
						currentLevel++;
						levelVariant = 0;
						// The timer is stopped before the level's sprites are released, and
						// restarted only after setupLevel has rebuilt them.
						stopTimer();
						releaseLevel();

						setupLevel();
						startTimer();
					}
				} else {
					sleep(2500);

					if (!paused && !exitQuestionOpen) {
						levelLoaded = 0;
						// The final level sets unlockedLevel to 12 before bombs, high score and
						// progress are saved.
						unlockedLevel = 12;
						saveBombsAndScore();
						saveHighScore();
						saveProgress();

						stopLevelMusic();
						releaseLevel();

						// currentLevel becomes 13, which makes drawLevel paint nothing.
						currentLevel++;
						menuIndex = 2;
						gameState = 9;
						repaint();
						// The level's tiles were released above; nothing below may run on them.
						return;
					}
				}
			}

			// 关卡结束
			if (giftDelivered[0] && giftDelivered[1] && giftDelivered[2] && giftDelivered[3] &&
					!levelCleared) {
				starCount = 0;
				for (int i = 0; i < targetSprites.length; i++) {
					if (levelCleared)
						break;

					// starCount is reset on any target outside its limits. Only a run of in-limit
					// targets that reaches the end of the array is compared with giftTotal.
					if (targetSprites[i].getX() <= targetMaxX[i] &&
							targetSprites[i].getY() <= targetMaxY[i]) {
						starCount++;
					} else {
						starCount = 0;
					}
				}
				if (starCount >= giftTotal) {
					levelCleared = true;
					// A clear always records 5 stars. The 2000 bonus is paid only when the clear
					// unlocks a new level.
					levelStars[currentLevel - 1] = 5; // 满星

					if (unlockedLevel < currentLevel + 1) {
						unlockedLevel = currentLevel + 1;

						score += 2000;
					}
					popupOpen = false;
				}
			}

			// 已完成的目标所在格下落
			if ((giftDelivered[0] || giftDelivered[1] || giftDelivered[2] || giftDelivered[3]) &&
					!levelCleared) {
				if (giftDelivered[0] && giftCell0 > 0) { // 只处理第一个找到的标记
					dropColumn(giftCell0);
					giftCell0 = 0;
				} else if (giftDelivered[1] && giftCell1 > 0) {
					dropColumn(giftCell1);
					giftCell1 = 0;
				} else if (giftDelivered[2] && giftCell2 > 0) {
					dropColumn(giftCell2);
					giftCell2 = 0;
				} else if (giftDelivered[3] && giftCell3 > 0) {
					dropColumn(giftCell3);
					giftCell3 = 0;
				}
			}

			// The automatic scan runs only while no swap or bomb is in progress and the last check
			// found nothing. Each hit is resolved at once in a single commit step, and the board
			// is snapped back.
			if (levelLoaded > 0 && swapStep <= 0 && !levelCleared && !bombArmed &&
					!bombExploding) {
				if (boardSettled) { // 可以消除
					for (int u = 0; u < spriteCount; u++) { // 消除判断
						checkMatchAt(u);
						// 发现可消除时立即处理
						if (rowOfThree || rowOfFive || columnOfThreeBelow ||
								rowOfFiveAndColumn || rowOfFour || rowOfFourLeft ||
								columnOfThreeAbove || columnOfThree || columnOfFive ||
								columnOfFour || columnOfFourAbove || rowOfThreeRight ||
								columnOfFiveAndRowRight || rowOfThreeLeft || columnOfFiveAndRowLeft) {
							// animStep = animSteps skips the slide and makes resolveMatches commit
							// directly. The next checkMatchAt clears any flags that resolveMatches
							// left set.
							animStep = animSteps;
							resolveMatches(blastCell);
							placeTiles();
						}
					}
				}
			}

			// ===== 只有没有待处理的消除标志时才可以继续检测 =====
			if (rowOfThree || rowOfFive || columnOfThreeBelow ||
					rowOfFiveAndColumn || rowOfFour || rowOfFourLeft ||
					columnOfThreeAbove || columnOfThree || columnOfFive ||
					columnOfFour || columnOfFourAbove || rowOfThreeRight ||
					columnOfFiveAndRowRight || rowOfThreeLeft || columnOfFiveAndRowLeft) {
				boardSettled = false;
			} else {
				boardSettled = true;
			}

			// 星级结算
			if (timeLeft <= 0) {
				starCount = 0;
				for (int i = 0; i < targetSprites.length; i++) {
					if (targetSprites[i].getX() <= targetMaxX[i] &&
							targetSprites[i].getY() <= targetMaxY[i]) {
						starCount++;
					}
				}

				// The levelStars index is currentLevel - 1, so level 1 uses entry 0.
				if (levelStars[currentLevel - 1] < starCount) { // 显示成绩
					levelStars[currentLevel - 1] = starCount;
				}

				// The same unlock rule drawLevel uses: on levels 3 to 11, five stars on each of
				// the two previous levels and three on this one. The 2000 bonus comes with the
				// unlock.
				if (currentLevel > 2 && currentLevel != 12 &&
						levelStars[currentLevel - 3] == 5 &&
						levelStars[currentLevel - 2] == 5 &&
						levelStars[currentLevel - 1] >= 3 &&
						unlockedLevel < currentLevel + 1) { // 所需星级
					unlockedLevel = currentLevel + 1;

					score += 2000; // 奖励积分
				}
				// The result screen is repainted before the wait so that it shows during the wait.
				repaint();

				sleep(3500);

				// Unless the game is paused or the exit question is open, the level restarts, or
				// the next level loads when the unlock rule holds.
				if (!paused && !exitQuestionOpen) {
					levelLoaded = 0;

					if (currentLevel > 2 && currentLevel != 12 &&
							levelStars[currentLevel - 3] == 5 &&
							levelStars[currentLevel - 2] == 5 &&
							levelStars[currentLevel - 1] >= 3 &&
							unlockedLevel <= currentLevel + 1) { // 所需星级
						levelLoaded = 0;
						// The next level loads only when the unlock rule holds; otherwise the same
						// level restarts with its next file.
						currentLevel++;
					}

					stopTimer();
					releaseLevel();
					setupLevel();
					startTimer();
				}
			}
		}
	}

	/** 从‘cell’格子往上全部下掉 */
	private void dropColumn(int cell) {
		// Each cell from the given one upward takes the frame of the cell above it, and the top
		// cell gets a random frame. With columns 9 and cell 40: 40 takes 31's frame, 31 takes
		// 22's, 22 takes 13's, 13 takes 4's, and 4 gets a random one. Because the walk goes
		// upward, each source is read before it is overwritten.
		findLockSlot(cell);
		// A waiting lock on the dropped cell is marked used and hidden.
		if (cell == lockCells[lockSlot]) {
			lockSprites[lockSlot].setFrame(1);
			lockSprites[lockSlot].setVisible(false);
		}
		for (int c = cell; c >= 0; c -= columns) {
			// 上面还有格子，且上面格子不是空
			if (c - columns >= 0) {
				// An empty cell above does not stop the walk. The current cell gets a random frame
				// instead, unless it is empty itself.
				if (tileSprites[c - columns].getFrame() != blankFrame) {
					tileSprites[c].setFrame(tileSprites[c - columns].getFrame()); // 正常放置图片
					// A gift moving down has its recorded cell updated, so the markers and the
					// gift scan follow it.
					if (tileSprites[c - columns].getFrame() == 5) {
						giftCell0 = c;
					}
					if (tileSprites[c - columns].getFrame() == 6) {
						giftCell1 = c;
					}
					if (tileSprites[c - columns].getFrame() == 7) {
						giftCell2 = c;
					}
					if (tileSprites[c - columns].getFrame() == 8) {
						giftCell3 = c;
					}
				} // 上面格子是空 -> 随机填充
				else {
					// Math.abs of the remainder gives 0 to tileKinds - 1. tileKinds must be
					// above 0. Blank cells are left blank.
					int nv = Math.abs(random.nextInt() % tileKinds);
					if (c >= 0 &&
							tileSprites[c].getFrame() != blankFrame) {
						tileSprites[c].setFrame(nv);
					}
				}
			} // 上面已经是顶 -> 随机填充
			else {
				int nv = Math.abs(random.nextInt() % tileKinds);
				if (c >= 0 &&
						tileSprites[c].getFrame() != blankFrame) {
					tileSprites[c].setFrame(nv);
				}
			}
		}
	}

   // Looks for runs of equal tiles around the given board index and sets the matching pattern flags.
   private void checkMatchAt(int index) {
      // Every flag starts clear, so a match that an earlier call found and resolved is not found
      // again at its old anchor.
      this.rowOfThree = this.rowOfFive = this.columnOfThreeBelow = this.rowOfFiveAndColumn = this.rowOfFour = this.rowOfFourLeft = this.columnOfThreeAbove = this.columnOfThree = this.columnOfFive = this.columnOfFour = this.columnOfFourAbove = this.rowOfThreeRight = this.columnOfFiveAndRowRight = this.rowOfThreeLeft = this.columnOfFiveAndRowLeft = false;

      // rowOfThree: index between its left and right neighbours. index % columns != 0 and (1 +
      // index) % columns != 0 keep both neighbours on the same row. With columns 9, index 18
      // (column 0) is refused because 17 ends the row above.
      if(index > 0 && index % this.columns != 0 && (1 + index) % this.columns != 0 && 1 + index < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[1 + index].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[-1 + index].getFrame()) {
         this.rowOfThree = true;
         this.blastCell = index;
      }

      // rowOfFive adds the cells two steps out on either side, and (index - 1) % columns != 0
      // keeps index - 2 on the same row. Index 19 fails, because 19 - 2 = 17 is on the row above.
      if(this.rowOfThree && index > 1 && 2 + index < this.spriteCount && (index + 2) % this.columns != 0 && (index - 1) % this.columns != 0 && index % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 2].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2].getFrame()) {
         this.rowOfFive = true;
         this.blastCell = index;
      }

      // columnOfThreeBelow: index and the two cells below it. index + 2 * columns must be inside
      // the board; a column needs no row test.
      if(index + 2 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + 2 * this.columns].getFrame()) {
         this.columnOfThreeBelow = true;
         this.blastCell = index;
      }

      // The combined flag is set in addition to rowOfFive and columnOfThreeBelow, which both stay
      // set.
      if(this.rowOfFive && this.columnOfThreeBelow) {
         this.rowOfFiveAndColumn = true;
         this.blastCell = index;
      }

      // rowOfFour: index - 1 to index + 2. (index + 2) % columns != 0 refuses a run whose last
      // cell would start the next row; with columns 9, index 7 is refused.
      if(index > 0 && 2 + index < this.spriteCount && (index + 2) % this.columns != 0 && (index + 1) % this.columns != 0 && index % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[-1 + index].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[2 + index].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[1 + index].getFrame()) {
         this.rowOfFour = true;
         this.blastCell = index;
      }

      // rowOfFourLeft: index - 2 to index + 1 on one row. index > 1 keeps index - 2 inside the
      // array.
      if(1 + index < this.spriteCount && index > 1 && (index - 1) % this.columns != 0 && (index + 1) % this.columns != 0 && index % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index - 1].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + 1].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2].getFrame()) {
         this.rowOfFourLeft = true;
         this.blastCell = index;
      }

      // columnOfThreeAbove: index and the two cells above it.
      if(index - 2 * this.columns >= 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index - this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2 * this.columns].getFrame()) {
         this.columnOfThreeAbove = true;
         this.blastCell = index;
      }

      // columnOfThree: index between the cells directly above and below it.
      if(index - this.columns >= 0 && index + this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index - this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + this.columns].getFrame()) {
         this.columnOfThree = true;
         this.blastCell = index;
      }

      // columnOfFive adds the cells two rows up and two rows down to a columnOfThree.
      if(this.columnOfThree && index - 2 * this.columns >= 0 && index + 2 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 2 * this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2 * this.columns].getFrame()) {
         this.columnOfFive = true;
         this.blastCell = index;
      }

      // columnOfFour extends columnOfThree one more row down, covering index - columns to index +
      // 2 * columns.
      if(this.columnOfThree && index + 2 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 2 * this.columns].getFrame()) {
         this.columnOfFour = true;
         this.blastCell = index;
      }

      // columnOfFourAbove extends columnOfThreeAbove one row down, covering index - 2 * columns to
      // index + columns.
      if(this.columnOfThreeAbove && index + this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + this.columns].getFrame()) {
         this.columnOfFourAbove = true;
         this.blastCell = index;
      }

      // rowOfThreeRight: index, index + 1 and index + 2. The two modulo tests keep index + 1 and
      // index + 2 off the next row, so with columns 9, index 7 and index 8 are refused.
      if((index + 2) % this.columns != 0 && (1 + index) % this.columns != 0 && 2 + index < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[1 + index].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[2 + index].getFrame()) {
         this.rowOfThreeRight = true;
         this.blastCell = index;
      }

      // The column-of-five plus right-row combination; both of its parts stay set.
      if(this.columnOfFive && this.rowOfThreeRight) {
         this.columnOfFiveAndRowRight = true;
         this.blastCell = index;
      }

      // rowOfThreeLeft: index, index - 1 and index - 2. index % columns != 0 and (index - 1) %
      // columns != 0 refuse columns 0 and 1.
      if(index > 1 && (index - 1) % this.columns != 0 && index % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index - 1].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index - 2].getFrame()) {
         this.rowOfThreeLeft = true;
         this.blastCell = index;
      }

      // The left-row combination, set only when columnOfFive is already set.
      if(this.rowOfThreeLeft && this.columnOfFive) {
         this.columnOfFiveAndRowLeft = true;
         this.blastCell = index;
      }

      // Four in a row from index to index + 3. The anchor moves to index + 1 so that the four-tile
      // rowOfFour shape (anchor - 1 to anchor + 2) lands on exactly these tiles. For
      // example, index 12 gives anchor 13 and tiles 12 to 15.
      if(this.rowOfThreeRight && 3 + index < this.spriteCount && (index + 3) % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 3].getFrame()) {
         this.blastCell = index + 1;
         this.rowOfFour = true;
      }

      // Runs longer than three that start at index are looked for only while swapStep is at most
      // zero.
      if(this.swapStep <= 0) {
         // Five in a row from index to index + 4, re-anchored at index + 2 so that the plus and
         // minus 2 tiles drawn for rowOfFive are the two ends. For example, index 12 gives
         // anchor 14 with ends 12 and 16.
         if(this.rowOfThreeRight && 3 + index < this.spriteCount && 4 + index < this.spriteCount && (index + 3) % this.columns != 0 && (index + 4) % this.columns != 0 && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 3].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + 4].getFrame()) {
            this.blastCell = index + 2;
            this.rowOfFive = true;
         }

         // Four in a column from index to index + 3 * columns, re-anchored at index + columns to
         // fit the columnOfFour shape (anchor - columns to anchor + 2 * columns). With columns 6
         // and index 2, the anchor is 8 and the tiles are 2, 8, 14 and 20.
         if(this.columnOfThreeBelow && index + 3 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 3 * this.columns].getFrame()) {
            this.blastCell = index + this.columns;
            this.columnOfFour = true;
         }

         // Five in a column, re-anchored at index + 2 * columns so that the columnOfFive shape
         // (anchor plus or minus columns and 2 * columns) covers it. With columns 6 and index 2,
         // the anchor is 14 and the tiles run from 2 to 26 in steps of 6.
         if(this.columnOfThreeBelow && index + 3 * this.columns < this.spriteCount && index + 4 * this.columns < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() == this.tileSprites[index + 3 * this.columns].getFrame() && this.tileSprites[index].getFrame() == this.tileSprites[index + 4 * this.columns].getFrame()) {
            this.blastCell = index + 2 * this.columns;
            this.columnOfFive = true;
         }
      }

      // Any set flag sends the blast to blastCell. Each check above overwrites it, so the
      // last check that fired picks the anchor, and every shape drawn in showBlastsAt is measured
      // from that one index.
      if(this.rowOfThree || this.rowOfFive || this.columnOfThreeBelow || this.rowOfFiveAndColumn || this.rowOfFour || this.rowOfFourLeft || this.columnOfThreeAbove || this.columnOfThree || this.columnOfFive || this.columnOfFour || this.columnOfFourAbove || this.rowOfThreeRight || this.columnOfFiveAndRowRight || this.rowOfThreeLeft || this.columnOfFiveAndRowLeft) {
         this.busy = 0;
         this.showBlastsAt(this.blastCell);
      }

      // The flags were cleared on entry, so boardSettled is true only when no check matched in
      // this call.
      if(this.rowOfThree || this.rowOfFive || this.columnOfThreeBelow || this.rowOfFiveAndColumn || this.rowOfFour || this.rowOfFourLeft || this.columnOfThreeAbove || this.columnOfThree || this.columnOfFive || this.columnOfFour || this.columnOfFourAbove || this.rowOfThreeRight || this.columnOfFiveAndRowRight || this.rowOfThreeLeft || this.columnOfFiveAndRowLeft) {
         this.boardSettled = false;
      } else {
         this.boardSettled = true;
      }
   }

   // Moves the target markers onto their tiles, then plays the blast animation over the matched tiles.
   private void showBlastsAt(int index) {
      // For each of frames 5 to 8 whose gift is not delivered yet, targetSprites[0..3] moves onto the
      // last tile showing that frame. The else-if chain lets a tile match only one frame.
      for(int tile = 0; tile < this.spriteCount; ++tile) {
         // Runs the explosion synchronously. After placing the markers, the loop below redraws and
         // flushes the screen six times before returning, so the calling tick blocks until it
         // ends. busy rises only on unpaused passes, so the loop ends only after six of them.
         if(this.tileSprites[tile].getFrame() == 5 && !super.giftDelivered[0]) {
            this.giftCell0 = tile;
            super.targetSprites[0].setPosition(this.tileSprites[this.giftCell0].getX(), this.tileSprites[this.giftCell0].getY());
         } else if(this.tileSprites[tile].getFrame() == 6 && !super.giftDelivered[1]) {
            this.giftCell1 = tile;
            super.targetSprites[1].setPosition(this.tileSprites[this.giftCell1].getX(), this.tileSprites[this.giftCell1].getY());
         } else if(this.tileSprites[tile].getFrame() == 7 && !super.giftDelivered[2]) {
            this.giftCell2 = tile;
            super.targetSprites[2].setPosition(this.tileSprites[this.giftCell2].getX(), this.tileSprites[this.giftCell2].getY());
         } else if(this.tileSprites[tile].getFrame() == 8 && !super.giftDelivered[3]) {
            this.giftCell3 = tile;
            super.targetSprites[3].setPosition(this.tileSprites[this.giftCell3].getX(), this.tileSprites[this.giftCell3].getY());
            // tile > bottomRow is tested first, so the tile one row on is read only when tile is
            // at most bottomRow. That read stays inside the array only while bottomRow + columns
            // is below its length. Once giftDelivered[3] is set, targetSprites[3] no longer follows
            // frame 8 tiles.
            if(tile > this.bottomRow || this.tileSprites[tile + this.columns].getFrame() == this.blankFrame) {
               super.giftDelivered[3] = true;
            }
         }
      }

      // The input handlers refuse board input while busy is not 0, so no move can start during the
      // six redraws.
      while(this.busy < 6) {
         // The blastShape branches do no neighbour checks of their own. blastShape 7 needs index
         // >= columns so that the tile one row back exists.
         if(this.blastShape == 6) {
            // Shape 6 hides the index tile and shows blast slot 0 on it.
            this.tileSprites[index].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[0].setVisible(true);
         }

         if(this.blastShape == 7) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - this.columns].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[1].setPosition(this.tileSprites[index - this.columns].getX(), this.tileSprites[index - this.columns].getY());
            this.blastSprites[1].setVisible(true);
         }

         // The exclusions between branches pick one shape when runs overlap. For example, with
         // rowOfFive the centre three are drawn here and the two ends by the next branch. Blast
         // slots are shared between branches, so when two branches fire, the later setPosition
         // decides where a shared slot sits.
         if(this.rowOfThree && !this.rowOfFourLeft && !this.rowOfThreeLeft || this.rowOfFive) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index + 1].setVisible(false);
            this.tileSprites[index - 1].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[1].setPosition(this.tileSprites[index + 1].getX(), this.tileSprites[index + 1].getY());
            this.blastSprites[2].setPosition(this.tileSprites[index - 1].getX(), this.tileSprites[index - 1].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[1].setVisible(true);
            this.blastSprites[2].setVisible(true);
         }

         // The two end cells of a five-run use slots 3 and 4.
         if(this.rowOfFive) {
            this.tileSprites[index + 2].setVisible(false);
            this.tileSprites[index - 2].setVisible(false);
            this.blastSprites[3].setPosition(this.tileSprites[index - 2].getX(), this.tileSprites[index - 2].getY());
            this.blastSprites[4].setPosition(this.tileSprites[index + 2].getX(), this.tileSprites[index + 2].getY());
            this.blastSprites[3].setVisible(true);
            this.blastSprites[4].setVisible(true);
         }

         // A column of four, when present, is drawn by the columnOfFour branch instead.
         if(this.columnOfThreeBelow && !this.columnOfFour) {
            // Index and the two cells below it use slots 0, 7 and 6.
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index + this.columns].setVisible(false);
            this.tileSprites[index + 2 * this.columns].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[7].setPosition(this.tileSprites[index + this.columns].getX(), this.tileSprites[index + this.columns].getY());
            this.blastSprites[6].setPosition(this.tileSprites[index + 2 * this.columns].getX(), this.tileSprites[index + 2 * this.columns].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[6].setVisible(true);
            this.blastSprites[7].setVisible(true);
         }

         // rowOfFour covers index - 1 to index + 2 with slots 0 to 3; a five-run already covers
         // these cells.
         if(this.rowOfFour && !this.rowOfFive) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - 1].setVisible(false);
            this.tileSprites[index + 2].setVisible(false);
            this.tileSprites[index + 1].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[1].setPosition(this.tileSprites[index + 1].getX(), this.tileSprites[index + 1].getY());
            this.blastSprites[2].setPosition(this.tileSprites[index - 1].getX(), this.tileSprites[index - 1].getY());
            this.blastSprites[3].setPosition(this.tileSprites[index + 2].getX(), this.tileSprites[index + 2].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[1].setVisible(true);
            this.blastSprites[2].setVisible(true);
            this.blastSprites[3].setVisible(true);
         }

         // rowOfFourLeft covers index - 2 to index + 1 with slots 0 to 3.
         if(this.rowOfFourLeft && !this.rowOfFive) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - 1].setVisible(false);
            this.tileSprites[index - 2].setVisible(false);
            this.tileSprites[index + 1].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[1].setPosition(this.tileSprites[index + 1].getX(), this.tileSprites[index + 1].getY());
            this.blastSprites[2].setPosition(this.tileSprites[index - 1].getX(), this.tileSprites[index - 1].getY());
            this.blastSprites[3].setPosition(this.tileSprites[index - 2].getX(), this.tileSprites[index - 2].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[1].setVisible(true);
            this.blastSprites[2].setVisible(true);
            this.blastSprites[3].setVisible(true);
         }

         // Index and the two cells above use slots 0, 6 and 5. This is skipped when a four- or
         // five-long run includes those cells.
         if(this.columnOfThreeAbove && !this.columnOfFourAbove && !this.columnOfFive) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - this.columns].setVisible(false);
            this.tileSprites[index - 2 * this.columns].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[6].setPosition(this.tileSprites[index - this.columns].getX(), this.tileSprites[index - this.columns].getY());
            this.blastSprites[5].setPosition(this.tileSprites[index - 2 * this.columns].getX(), this.tileSprites[index - 2 * this.columns].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[5].setVisible(true);
            this.blastSprites[6].setVisible(true);
         }

         // The centred three use slots 3, 4 and 5, only when no longer column run is flagged.
         if(this.columnOfThree && !this.columnOfFour && !this.columnOfFourAbove && !this.columnOfFive) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - this.columns].setVisible(false);
            this.tileSprites[index + this.columns].setVisible(false);
            this.blastSprites[3].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[4].setPosition(this.tileSprites[index + this.columns].getX(), this.tileSprites[index + this.columns].getY());
            this.blastSprites[5].setPosition(this.tileSprites[index - this.columns].getX(), this.tileSprites[index - this.columns].getY());
            this.blastSprites[3].setVisible(true);
            this.blastSprites[4].setVisible(true);
            this.blastSprites[5].setVisible(true);
         }

         // Five cells from index - 2 * columns to index + 2 * columns use slots 0, 1, 3, 4 and 5.
         if(this.columnOfFive) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - 2 * this.columns].setVisible(false);
            this.tileSprites[index + 2 * this.columns].setVisible(false);
            this.tileSprites[index - this.columns].setVisible(false);
            this.tileSprites[index + this.columns].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index + this.columns].getX(), this.tileSprites[index + this.columns].getY());
            this.blastSprites[1].setPosition(this.tileSprites[index - this.columns].getX(), this.tileSprites[index - this.columns].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[1].setVisible(true);
            this.blastSprites[3].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[4].setPosition(this.tileSprites[index - 2 * this.columns].getX(), this.tileSprites[index - 2 * this.columns].getY());
            this.blastSprites[5].setPosition(this.tileSprites[index + 2 * this.columns].getX(), this.tileSprites[index + 2 * this.columns].getY());
            this.blastSprites[3].setVisible(true);
            this.blastSprites[4].setVisible(true);
            this.blastSprites[5].setVisible(true);
         }

         // Four cells from index - columns to index + 2 * columns use slots 0 to 3.
         if(this.columnOfFour && !this.columnOfFive) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - this.columns].setVisible(false);
            this.tileSprites[index + this.columns].setVisible(false);
            this.tileSprites[index + 2 * this.columns].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[1].setPosition(this.tileSprites[index - this.columns].getX(), this.tileSprites[index - this.columns].getY());
            this.blastSprites[2].setPosition(this.tileSprites[index + this.columns].getX(), this.tileSprites[index + this.columns].getY());
            this.blastSprites[3].setPosition(this.tileSprites[index + 2 * this.columns].getX(), this.tileSprites[index + 2 * this.columns].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[1].setVisible(true);
            this.blastSprites[2].setVisible(true);
            this.blastSprites[3].setVisible(true);
         }

         // Four cells from index - 2 * columns to index + columns use slots 0 to 3.
         if(this.columnOfFourAbove && !this.columnOfFive) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - this.columns].setVisible(false);
            this.tileSprites[index - 2 * this.columns].setVisible(false);
            this.tileSprites[index + this.columns].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[1].setPosition(this.tileSprites[index + this.columns].getX(), this.tileSprites[index + this.columns].getY());
            this.blastSprites[2].setPosition(this.tileSprites[index - this.columns].getX(), this.tileSprites[index - this.columns].getY());
            this.blastSprites[3].setPosition(this.tileSprites[index - 2 * this.columns].getX(), this.tileSprites[index - 2 * this.columns].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[1].setVisible(true);
            this.blastSprites[2].setVisible(true);
            this.blastSprites[3].setVisible(true);
         }

         // A row of three that is part of a longer run is drawn by the rowOfFive or
         // rowOfFour shape instead.
         if(this.rowOfThreeRight && !this.rowOfFive && !this.rowOfFour) {
            // Slots 0, 8 and 9 hold index, index + 1 and index + 2.
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index + 1].setVisible(false);
            this.tileSprites[index + 2].setVisible(false);
            this.blastSprites[0].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[8].setPosition(this.tileSprites[index + 1].getX(), this.tileSprites[index + 1].getY());
            this.blastSprites[9].setPosition(this.tileSprites[index + 2].getX(), this.tileSprites[index + 2].getY());
            this.blastSprites[0].setVisible(true);
            this.blastSprites[9].setVisible(true);
            this.blastSprites[8].setVisible(true);
         }

         // The left run uses slots 3, 4 and 9. A longer left run or a five-run draws these cells
         // instead.
         if(this.rowOfThreeLeft && !this.rowOfFive && !this.rowOfFourLeft) {
            this.tileSprites[index].setVisible(false);
            this.tileSprites[index - 2].setVisible(false);
            this.tileSprites[index - 1].setVisible(false);
            this.blastSprites[3].setPosition(this.tileSprites[index].getX(), this.tileSprites[index].getY());
            this.blastSprites[4].setPosition(this.tileSprites[index - 2].getX(), this.tileSprites[index - 2].getY());
            this.blastSprites[9].setPosition(this.tileSprites[index - 1].getX(), this.tileSprites[index - 1].getY());
            this.blastSprites[3].setVisible(true);
            this.blastSprites[4].setVisible(true);
            this.blastSprites[9].setVisible(true);
         }

         // elapsedTicks is set outside this method and advances every blast sprite by at most one
         // frame per pass, then is cleared. Without it, the blasts keep a still frame.
         if(!super.paused) {
            if(this.elapsedTicks > 0) {
               for(int blast = 0; blast < this.blastSprites.length; ++blast) {
                  this.blastSprites[blast].nextFrame();
               }

               this.elapsedTicks = 0;
            }

            ++this.busy;
            // drawLevel paints the screen with the hidden tiles and the visible blasts, and
            // flushGraphics then shows that frame.
            this.drawLevel(super.graphics);
            this.flushGraphics();
         }
      }

      // busy goes back to 0 so that input can resume.
      this.busy = 0;

      int n;
      // Every blast is hidden again once the loop ends.
      for(n = 0; n < this.blastSprites.length; ++n) {
         this.blastSprites[n].setVisible(false);
      }

      // A marker sitting exactly at its targetMaxY is left as it is; any other marker is shown.
      for(n = 0; n < super.targetSprites.length; ++n) {
         if(super.targetSprites[n].getY() != super.targetMaxY[n]) {
            super.targetSprites[n].setVisible(true);
         }
      }

      // Every tile becomes visible again; the tiles hidden above were hidden only for the six
      // redraws.
      for(n = 0; n < this.tileSprites.length; ++n) {
         this.tileSprites[n].setVisible(true);
      }

   }


    // Drops tiles into the cells cleared around idx for each pending match kind; once the
    // fall animation is done the emptied cells get random frames and the score is raised.
    private void resolveMatches(int idx) {
        // The effects form fixed priority chains. rowOfFiveAndColumn wins over rowOfFive, which
        // wins over columnOfThreeBelow, and columnOfThreeBelow is also skipped while columnOfFour
        // is set. The later chains are separate if statements, so several effects can run in one call
        // unless an earlier branch clears their flags first.
        if (rowOfFiveAndColumn) {
            // Column part: the column run is idx, idx + columns and idx + 2 * columns, and each of
            // those cells takes the frame from three rows above it. With columns 9 and idx 40,
            // cell 40 takes 13's frame.
            if (idx > 3 * columns - 1 && tileSprites[idx - 3 * columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                // lockFound and the anchor are read only after this call for the same cell, so the
                // call must stay ahead of those reads.
                findLockSlot(idx);
                if (!lockFound) {
                    // Slide ticks move the source sprite. The commit tick returns it and copies
                    // its frame.
                    if (animStep < animSteps) {
                        tileSprites[idx - 3 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        // The source moves back up a full height. With 24 px tiles and animSteps
                        // 5, each slide is 24 / 5 = 4 px, 20 px in all, so after the commit it
                        // sits 4 px above its slot until placeTiles runs. In the automatic scan
                        // there are no slides, so it sits a whole tile up until then.
                        tileSprites[idx - 3 * columns].move(0, -tileSprites[0].getHeight());
                        // Only the frame travels. The source keeps its own frame until the walk
                        // below refills it, from higher up or at random.
                        tileSprites[idx].setFrame(tileSprites[idx - 3 * columns].getFrame());
                    }
                }
                // The anchor cell does not pull its column down. On the commit step its lock
                // sprite is reset instead, in the else branch.
                if (idx != lockCells[lockSlot]) {
                    // Walks up the column in strides of three rows. With columns 9 and idx 40,
                    // offset 27 looks for a source at 40 - 54 < 0, so on commit cell 13 gets a
                    // random frame.
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            // The remainder of nextInt lies in -(tileKinds-1)..tileKinds-1, so
                            // abs yields 0..tileKinds-1. For example, -7 % 5 is -2, which gives
                            // 2. tileKinds must be positive, or the remainder throws
                            // ArithmeticException.
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            // Empty cells stay empty; only cells holding a tile get a random
                            // frame.
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    // On the commit step the anchor cell stays in place. Its lock sprite shows
                    // frame 1, and lockFound is cleared so the next cell starts unflagged.
                    lockFound = false;
                    lockSprites[lockSlot].setFrame(1);
                }
            } else if (animStep >= animSteps) {
                // There is no three-row source above idx. On the commit step idx simply gets a
                // random frame, unless lockFound is set after the lookup; in that case the lock
                // sprite is updated and the tile keeps its frame.
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx >= 0 && idx < spriteCount && tileSprites[idx].getFrame() != blankFrame) {
                    // On a waiting lock the tile keeps its frame and the lock is marked used
                    // instead.
                    findLockSlot(idx);
                    if (lockFound) {
                        lockFound = false;
                        lockSprites[lockSlot].setFrame(1);
                    } else {
                        tileSprites[idx].setFrame(newFrame);
                    }
                }
            }
            // The bottom cell, idx + 2 * columns, takes the frame of the cell just above the run,
            // idx - columns.
            if (idx > columns - 1 && tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx + 2 * columns].getFrame() != blankFrame) {
                findLockSlot(idx + 2 * columns);
                if (!lockFound) {
                    if (animStep < animSteps) {
                        tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx + 2 * columns].setFrame(tileSprites[idx - columns].getFrame());
                    }
                }
                if (idx + 2 * columns != lockCells[lockSlot]) {
                    // This walk starts at offset columns: idx - columns takes from idx - 4 *
                    // columns, then the walk continues upward in three-row strides.
                    for (int offset = columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    lockFound = false;
                    lockSprites[lockSlot].setFrame(1);
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + 2 * columns < spriteCount && tileSprites[idx + 2 * columns].getFrame() != blankFrame) {
                    findLockSlot(idx + 2 * columns);
                    if (lockFound) {
                        lockFound = false;
                        lockSprites[lockSlot].setFrame(1);
                    } else {
                        tileSprites[idx + 2 * columns].setFrame(newFrame);
                    }
                }
            }
            // The middle cell, idx + columns, takes from idx - 2 * columns.
            if (idx > 2 * columns - 1 && tileSprites[idx - 2 * columns].getFrame() != blankFrame && tileSprites[idx + columns].getFrame() != blankFrame) {
                if (tileSprites[idx - 2 * columns].getFrame() != blankFrame) {
                    findLockSlot(idx + columns);
                    if (!lockFound) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 * columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + columns].setFrame(tileSprites[idx - 2 * columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + columns < spriteCount && tileSprites[idx + columns].getFrame() != blankFrame) {
                        tileSprites[idx + columns].setFrame(newFrame);
                    }
                }
                if (idx + columns != lockCells[lockSlot]) {
                    // This walk starts at idx - 2 * columns, which takes from idx - 5 * columns,
                    // then continues in three-row strides.
                    for (int offset = 2 * columns; offset < spriteCount; offset += 3 * columns) {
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
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    lockFound = false;
                    lockSprites[lockSlot].setFrame(1);
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + columns < spriteCount && tileSprites[idx + columns].getFrame() != blankFrame) {
                    findLockSlot(idx + columns);
                    if (lockFound) {
                        lockFound = false;
                        lockSprites[lockSlot].setFrame(1);
                    } else {
                        tileSprites[idx + columns].setFrame(newFrame);
                    }
                }
            }
            // Row part of the rowOfFiveAndColumn effect. Cells idx-2 to idx+2 each take the frame
            // of the cell one row above them. The idx >= 3*columns test keeps every row-above index
            // non-negative: with columns 6 and idx 18, idx-2-columns is 10.
            if (idx >= 3 * columns) {
                // idx + 1 takes the frame directly above it; idx itself is handled by the column
                // part above.
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    // The drop goes ahead when no lock was found, or when the lock found is on
                    // another cell.
                    if (!lockFound || idx + 1 != lockCells[lockSlot]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findLockSlot(idx + 1);
                        if (lockFound) {
                            lockFound = false;
                            lockSprites[lockSlot].setFrame(1);
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                // Each neighbour has its own lookup method and index: idx+1 uses findLockSlot with
                // lockSlot, idx+2 uses findLockSlotB with lockSlotB, idx-1 uses findLockSlotC with
                // lockSlotC, and idx-2 uses findLockSlotD with lockSlotD. Keep each pair together
                // when editing, because the lock sprite that gets reset is chosen by that index.
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlotB(idx + 2);
                    if (!lockFound || idx + 2 != lockCells[lockSlotB]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findLockSlotB(idx + 2);
                        if (lockFound) {
                            lockFound = false;
                            lockSprites[lockSlotB].setFrame(1);
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotC(idx - 1);
                    // The left neighbour reads lockSlotC after findLockSlotC, matching the pairing
                    // used by the column pass below.
                    if (!lockFound || idx - 1 != lockCells[lockSlotC]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findLockSlotC(idx - 1);
                        if (lockFound) {
                            lockFound = false;
                            lockSprites[lockSlotC].setFrame(1);
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
                // idx - 2 uses findLockSlotD and lockSlotD.
                if (tileSprites[idx - 2 - columns].getFrame() != blankFrame && tileSprites[idx - 2].getFrame() != blankFrame) {
                    findLockSlotD(idx - 2);
                    if (!lockFound || idx - 2 != lockCells[lockSlotD]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2].setFrame(tileSprites[idx - 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 2 >= 0 && tileSprites[idx - 2].getFrame() != blankFrame) {
                        findLockSlotD(idx - 2);
                        if (lockFound) {
                            lockFound = false;
                            lockSprites[lockSlotD].setFrame(1);
                        } else {
                            tileSprites[idx - 2].setFrame(newFrame);
                        }
                    }
                }
                // Walks up columns idx + 1, idx - 1, idx - 2 and idx + 2 one row at a time. With
                // columns 9 and idx 31, offset 9 makes cell 23 take 14's frame.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != lockCells[lockSlot]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            // A random refill here needs the target index above 0, so cell 0 is
                            // not refilled by this walk.
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        // cellFlags[0] is cleared only on the commit tick, at the last offset of
                        // the walk.
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    }
                    // The same upward shift for column idx-1. It uses the lockSlotC anchor, which
                    // must agree with the lookup paired with idx-1 above.
                    if (idx - 1 != lockCells[lockSlotC]) {
                        if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - 1 - offset > 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    }
                    // Column idx-2 uses the lockSlotD anchor.
                    if (idx - 2 != lockCells[lockSlotD]) {
                        if (idx - 2 - (offset + columns) >= 0 && tileSprites[idx - 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 2 - offset].setFrame(tileSprites[idx - 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - 2 - offset > 0 && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotD].setFrame(1);
                        lockFound = false;
                    }
                    // Column idx+2 uses the lockSlotB anchor.
                    if (idx + 2 != lockCells[lockSlotB]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[3]) {
                            cellFlags[3] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    }
                }
            } else if (animStep >= animSteps) {
                int rightFrame = Math.abs(random.nextInt() % tileKinds);
                int farRightFrame = Math.abs(random.nextInt() % tileKinds);
                int leftFrame = Math.abs(random.nextInt() % tileKinds);
                int farLeftFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    if (lockFound) {
                        lockFound = false;
                        lockSprites[lockSlot].setFrame(1);
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlotB(idx + 2);
                    if (lockFound) {
                        lockFound = false;
                        lockSprites[lockSlotB].setFrame(1);
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
                if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotC(idx - 1);
                    if (lockFound) {
                        lockFound = false;
                        lockSprites[lockSlotC].setFrame(1);
                    } else {
                        tileSprites[idx - 1].setFrame(leftFrame);
                    }
                }
                if (idx - 2 >= 0 && tileSprites[idx - 2].getFrame() != blankFrame) {
                    findLockSlotD(idx - 2);
                    if (lockFound) {
                        lockFound = false;
                        lockSprites[lockSlotD].setFrame(1);
                    } else {
                        tileSprites[idx - 2].setFrame(farLeftFrame);
                    }
                }
            }
            if (animStep >= animSteps) {
                // Makes up to spriteCount-columns random tries over cells
                // 0..spriteCount-columns-1, which is every row but the last. The first tile found
                // with a frame below tileKinds gets frame 10, and the loop stops. With
                // spriteCount 48 and columns 6 that is 42 tries over cells 0..41. If every try
                // misses, nothing is placed. The loop bound equals the divisor, so when
                // spriteCount <= columns the loop never runs and the remainder never sees zero.
                for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                    int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                    // Only tiles showing a frame below tileKinds qualify. bonusBoxCount does not
                    // change inside the loop, so once it reaches 4 every try fails and frame 10 is
                    // not placed.
                    if (tileSprites[cell].getFrame() < tileKinds && bonusBoxCount < 4) {
                        tileSprites[cell].setFrame(10);
                        break;
                    }
                }
                // rowOfFiveAndColumn ends on commit and is worth 50 points.
                rowOfFiveAndColumn = false;
                super.score += 50;
            }
            // Cleared on every call, not only on the commit step. While the rowOfFiveAndColumn drop
            // runs, none of these effects starts, and whatever they had pending for this move is discarded.
            rowOfFive = false;
            columnOfThreeBelow = false;
            rowOfThree = false;
            rowOfFour = false;
            rowOfFourLeft = false;
            rowOfThreeRight = false;
            rowOfThreeLeft = false;
        } else if (rowOfFive) {
            // Row of five: the five cells idx-2 to idx+2 in one row each take the frame from the
            // row above. idx itself drops only when columnOfThreeAbove, columnOfThree and both
            // columnOfFour flags are all off.
            if (idx >= columns) {
                // idx >= columns gives every cell of the five a row above, and each takes the
                // frame directly above it.
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    // This anchor test ignores lockFound, so the anchor never drops here, flagged
                    // or not. The idx+2 test below drops an unflagged anchor.
                    if (idx + 1 != lockCells[lockSlot]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findLockSlot(idx + 1);
                        if (lockFound) {
                            lockSprites[lockSlot].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                // idx + 2 lets the drop go ahead when no lock was found at all.
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlotB(idx + 2);
                    if (!lockFound || idx + 2 != lockCells[lockSlotB]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findLockSlotB(idx + 2);
                        if (lockFound) {
                            lockSprites[lockSlotB].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                // idx - 1 compares only the anchor and ignores lockFound, like idx + 1.
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotC(idx - 1);
                    if (idx - 1 != lockCells[lockSlotC]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 1 < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findLockSlotC(idx - 1);
                        if (lockFound) {
                            lockSprites[lockSlotC].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
                // idx - 2 uses findLockSlotD, and the drop goes ahead when no lock was found.
                if (tileSprites[idx - 2 - columns].getFrame() != blankFrame && tileSprites[idx - 2].getFrame() != blankFrame) {
                    findLockSlotD(idx - 2);
                    if (!lockFound || idx - 2 != lockCells[lockSlotD]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2].setFrame(tileSprites[idx - 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 2 < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                        findLockSlotD(idx - 2);
                        if (lockFound) {
                            lockSprites[lockSlotD].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - 2].setFrame(newFrame);
                        }
                    }
                }
                if (!columnOfThreeAbove && !columnOfThree && !columnOfFour && !columnOfFourAbove) {
                    // idx uses its own lookup, findLockSlotE with lockSlotE.
                    if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                        findLockSlotE(idx);
                        if (!lockFound || idx != lockCells[lockSlotE]) {
                            if (animStep < animSteps) {
                                tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % tileKinds);
                        if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                            findLockSlotE(idx);
                            if (lockFound) {
                                lockSprites[lockSlotE].setFrame(1);
                                lockFound = false;
                            } else {
                                tileSprites[idx].setFrame(newFrame);
                            }
                        }
                    }
                }
                // Walks up all five columns one row at a time. The idx column is walked only when
                // no column flag is set, matching the single-cell step for idx above.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != lockCells[lockSlot]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    }
                    if (!columnOfThreeAbove && !columnOfThree && !columnOfFour && !columnOfFourAbove) {
                        if (idx != lockCells[lockSlotE]) {
                            if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                                }
                            } else if (animStep >= animSteps) {
                                int newFrame = Math.abs(random.nextInt() % tileKinds);
                                if (idx - offset > 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                    tileSprites[idx - offset].setFrame(newFrame);
                                }
                            }
                            if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                                cellFlags[1] = false;
                            }
                        } else if (animStep >= animSteps) {
                            lockSprites[lockSlotE].setFrame(1);
                            lockFound = false;
                        }
                    }
                    if (idx - 1 != lockCells[lockSlotC]) {
                        if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - 1 - offset > 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    }
                    if (idx - 2 != lockCells[lockSlotD]) {
                        if (idx - 2 - (offset + columns) >= 0 && tileSprites[idx - 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 2 - offset].setFrame(tileSprites[idx - 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - 2 - offset > 0 && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[3]) {
                            cellFlags[3] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotD].setFrame(1);
                        lockFound = false;
                    }
                    if (idx + 2 != lockCells[lockSlotB]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[4]) {
                            cellFlags[4] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    }
                }
            } else if (animStep >= animSteps) {
                int rightFrame = Math.abs(random.nextInt() % tileKinds);
                int farRightFrame = Math.abs(random.nextInt() % tileKinds);
                int leftFrame = Math.abs(random.nextInt() % tileKinds);
                int farLeftFrame = Math.abs(random.nextInt() % tileKinds);
                int centerFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    if (lockFound) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlotB(idx + 2);
                    if (lockFound) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
                if (idx - 1 < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotC(idx - 1);
                    if (lockFound) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx - 1].setFrame(leftFrame);
                    }
                }
                if (idx - 2 < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                    findLockSlotD(idx - 2);
                    if (lockFound) {
                        lockSprites[lockSlotD].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx - 2].setFrame(farLeftFrame);
                    }
                }
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlotE(idx);
                    if (lockFound) {
                        lockSprites[lockSlotE].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx].setFrame(centerFrame);
                    }
                }
            }
            // Row-of-five commit: frame 10 placed once, flag cleared, score plus 20.
            if (animStep >= animSteps) {
                for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                    int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                    if (tileSprites[cell].getFrame() < tileKinds && bonusBoxCount < 4) {
                        tileSprites[cell].setFrame(10);
                        break;
                    }
                }
                rowOfFive = false;
                super.score += 20;
            }
            // Cleared on every call while the row of five runs. columnOfThreeBelow is not in this
            // list, but the else-if already keeps it from running in this call.
            rowOfThree = false;
            rowOfThreeRight = false;
            rowOfThreeLeft = false;
            rowOfFour = false;
            rowOfFourLeft = false;
        } else if (columnOfThreeBelow && !columnOfFour) {
            // Column run idx, idx + columns, idx + 2 * columns: the same three-row shift as the
            // column part of rowOfFiveAndColumn, starting with idx taking from idx - 3 * columns.
            if (idx >= 3 * columns && tileSprites[idx - 3 * columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                if (tileSprites[idx - 3 * columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlot(idx);
                    // Here the anchor test ignores lockFound.
                    if (idx != lockCells[lockSlot]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 3 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 3 * columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx].setFrame(tileSprites[idx - 3 * columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                        tileSprites[idx].setFrame(newFrame);
                    }
                }
                // Walks up idx's column in three-row strides.
                if (idx != lockCells[lockSlot]) {
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlot].setFrame(1);
                    lockFound = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlot(idx);
                    if (lockFound) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx].setFrame(newFrame);
                    }
                }
            }
            // idx + 2 * columns takes from idx - columns; a source exists from row 1 on.
            if (idx >= columns && tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx + 2 * columns].getFrame() != blankFrame) {
                findLockSlot(idx + 2 * columns);
                if (idx + 2 * columns != lockCells[lockSlot]) {
                    if (animStep < animSteps) {
                        tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx + 2 * columns].setFrame(tileSprites[idx - columns].getFrame());
                    }
                }
                // Walks up from idx - columns in three-row strides.
                if (idx + 2 * columns != lockCells[lockSlot]) {
                    for (int offset = columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlot].setFrame(1);
                    lockFound = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + 2 * columns >= 0 && tileSprites[idx + 2 * columns].getFrame() != blankFrame) {
                    findLockSlot(idx + 2 * columns);
                    if (lockFound) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 2 * columns].setFrame(newFrame);
                    }
                }
            }
            // idx + columns takes from idx - 2 * columns, which needs idx in row 2 or below.
            if (idx >= 2 * columns && tileSprites[idx - 2 * columns].getFrame() != blankFrame && tileSprites[idx + columns].getFrame() != blankFrame) {
                findLockSlot(idx + columns);
                if (idx + columns != lockCells[lockSlot]) {
                    if (animStep < animSteps) {
                        tileSprites[idx - 2 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - 2 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx + columns].setFrame(tileSprites[idx - 2 * columns].getFrame());
                    }
                }
                // Walks up from idx - 2 * columns.
                if (idx + columns != lockCells[lockSlot]) {
                    for (int offset = 2 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlot].setFrame(1);
                    lockFound = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + columns < spriteCount && tileSprites[idx + columns].getFrame() != blankFrame) {
                    findLockSlot(idx + columns);
                    if (lockFound) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + columns].setFrame(newFrame);
                    }
                }
            }
            if (animStep >= animSteps) {
                // Cleared before the test below, so that test depends only on rowOfThreeRight and
                // rowOfThreeLeft.
                columnOfThreeBelow = false;
                // A column of three is worth 10 points.
                super.score += 10;
                if (rowOfThreeRight || rowOfThreeLeft || columnOfThreeBelow) {
                    // One frame-10 tile is placed when a row of three is also flagged.
                    for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                        int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                        if (tileSprites[cell].getFrame() < tileKinds && bonusBoxCount < 4) {
                            tileSprites[cell].setFrame(10);
                            break;
                        }
                    }
                }
            }
        }
        // Second chain, independent of the first: rowOfFour, else rowOfFourLeft. The
        // rowOfFiveAndColumn and rowOfFive branches clear both flags, so after either of those runs
        // this chain does nothing in the same call.
        if (rowOfFour) {
            // Row of four with a row above: idx - 1, idx, idx + 1 and idx + 2 each take the frame
            // directly above them.
            if (idx >= columns) {
                // Row-of-four cells are idx-1, idx, idx+1 and idx+2, each dropping one row.
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    // idx + 1 uses findLockSlot and lockSlot.
                    findLockSlot(idx + 1);
                    if (!lockFound || idx + 1 != lockCells[lockSlot]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findLockSlot(idx + 1);
                        if (lockFound) {
                            lockSprites[lockSlot].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    // idx + 2 uses findLockSlotB and compares only the anchor.
                    findLockSlotB(idx + 2);
                    if (idx + 2 != lockCells[lockSlotB]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findLockSlotB(idx + 2);
                        if (lockFound) {
                            lockSprites[lockSlotB].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                // idx - 1 uses findLockSlotC, and the drop goes ahead when no lock was found.
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotC(idx - 1);
                    if (!lockFound || idx - 1 != lockCells[lockSlotC]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findLockSlotC(idx - 1);
                        if (lockFound) {
                            lockSprites[lockSlotC].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
                // Here idx uses findLockSlotD with lockSlotD, the pair that idx-2 uses in the
                // row branches above.
                if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlotD(idx);
                    if (idx != lockCells[lockSlotD]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                        findLockSlotD(idx);
                        if (lockFound) {
                            lockSprites[lockSlotD].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx].setFrame(newFrame);
                        }
                    }
                }
                // Walks up columns idx + 1, idx, idx - 1 and idx + 2 one row at a time, each with
                // its own lock index.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != lockCells[lockSlot]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    }
                    if (idx != lockCells[lockSlotD]) {
                        if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset > 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotD].setFrame(1);
                        lockFound = false;
                    }
                    if (idx - 1 != lockCells[lockSlotC]) {
                        if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - 1 - offset > 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    }
                    if (idx + 2 != lockCells[lockSlotB]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[3]) {
                            cellFlags[3] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    }
                }
            } else if (animStep >= animSteps) {
                int rightFrame = Math.abs(random.nextInt() % tileKinds);
                int farRightFrame = Math.abs(random.nextInt() % tileKinds);
                int leftFrame = Math.abs(random.nextInt() % tileKinds);
                int centerFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    if (lockFound) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlotB(idx + 2);
                    if (lockFound) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
                if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotC(idx - 1);
                    if (lockFound) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx - 1].setFrame(leftFrame);
                    }
                }
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlotD(idx);
                    if (lockFound) {
                        lockSprites[lockSlotD].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx].setFrame(centerFrame);
                    }
                }
            }
            // A row of four is worth 10 points.
            if (animStep >= animSteps) {
                rowOfFour = false;
                super.score += 10;
            }
            // Cleared on every call, so the rowOfThreeRight and rowOfThree effects never run
            // alongside this one.
            rowOfThreeRight = false;
            rowOfThree = false;
        } else if (rowOfFourLeft) {
            // Row of four to the left: cells idx-2, idx-1, idx and idx+1. The pairings shift
            // compared with the branch above: idx-1 uses findLockSlotB with lockSlotB, and idx-2 uses
            // findLockSlotC with lockSlotC. Requires idx > columns.
            if (idx > columns) {
                // idx + 1 uses findLockSlot and compares only the anchor.
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    if (idx + 1 != lockCells[lockSlot]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 1 >= 0 && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findLockSlot(idx + 1);
                        if (lockFound) {
                            lockSprites[lockSlot].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotB(idx - 1);
                    if (!lockFound || idx - 1 != lockCells[lockSlotB]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findLockSlotB(idx - 1);
                        if (lockFound) {
                            lockSprites[lockSlotB].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx - 2 - columns].getFrame() != blankFrame && tileSprites[idx - 2].getFrame() != blankFrame) {
                    findLockSlotC(idx - 2);
                    if (!lockFound || idx - 2 != lockCells[lockSlotC]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2].setFrame(tileSprites[idx - 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 2 >= 0 && tileSprites[idx - 2].getFrame() != blankFrame) {
                        findLockSlotC(idx - 2);
                        if (lockFound) {
                            lockSprites[lockSlotC].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - 2].setFrame(newFrame);
                        }
                    }
                }
                // idx uses findLockSlotD and lockSlotD.
                if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlotD(idx);
                    if (!lockFound || idx != lockCells[lockSlotD]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                        findLockSlotD(idx);
                        if (lockFound) {
                            lockSprites[lockSlotD].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx].setFrame(newFrame);
                        }
                    }
                }
                // Upward column pass. Here the idx-1 column uses lockSlotB and the idx-2 column uses
                // lockSlotC, matching the single-cell drops above.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != lockCells[lockSlot]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 1 - offset >= 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    }
                    if (idx != lockCells[lockSlotD]) {
                        if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotD].setFrame(1);
                        lockFound = false;
                    }
                    if (idx - 1 != lockCells[lockSlotB]) {
                        if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - 1 - offset >= 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    }
                    if (idx - 2 != lockCells[lockSlotC]) {
                        if (idx - 2 - (offset + columns) >= 0 && tileSprites[idx - 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 2 - offset].setFrame(tileSprites[idx - 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - 2 - offset >= 0 && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx - 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[3]) {
                            cellFlags[3] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    }
                }
            } else if (animStep >= animSteps) {
                // No draw for idx+2, since this effect spans idx-2 to idx+1. idx+1 is looked up
                // with findLockSlotB in this fallback.
                int rightFrame = Math.abs(random.nextInt() % tileKinds);
                int leftFrame = Math.abs(random.nextInt() % tileKinds);
                int farLeftFrame = Math.abs(random.nextInt() % tileKinds);
                int centerFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlotB(idx + 1);
                    if (lockFound) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx - 1 < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotC(idx - 1);
                    if (lockFound) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx - 1].setFrame(leftFrame);
                    }
                }
                if (idx - 2 < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                    findLockSlotD(idx - 2);
                    if (lockFound) {
                        lockSprites[lockSlotD].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx - 2].setFrame(farLeftFrame);
                    }
                }
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlotE(idx);
                    if (lockFound) {
                        lockSprites[lockSlotE].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx].setFrame(centerFrame);
                    }
                }
            }
            // The row of four to the left is worth 10 points when it commits.
            if (animStep >= animSteps) {
                rowOfFourLeft = false;
                super.score += 10;
            }
            // Cleared on every call, so rowOfThree and rowOfThreeLeft do not run alongside a row
            // of four to the left.
            rowOfThree = false;
            rowOfThreeLeft = false;
        }
        // Third chain: columnOfFiveAndRowRight, else columnOfFive, else rowOfThreeRight.
        // updateNeighbors(idx) runs on every step before idx+1 and idx+2 drop.
        if (columnOfFiveAndRowRight) {
            // updateNeighbors handles the column of five in five-row strides. The row part, idx +
            // 1 and idx + 2, follows here with one-row drops.
            updateNeighbors(idx);
            if (idx >= columns) {
                // idx + 1 uses findLockSlot, and idx + 2 uses findLockSlotB.
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    if (!lockFound || idx + 1 != lockCells[lockSlot]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findLockSlot(idx + 1);
                        if (animStep >= animSteps) {
                            lockSprites[lockSlot].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlotB(idx + 2);
                    if (!lockFound || idx + 2 != lockCells[lockSlotB]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findLockSlotB(idx + 2);
                        if (animStep >= animSteps) {
                            lockSprites[lockSlotB].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                // Walks up columns idx + 1 and idx + 2 one row at a time.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx + 1 != lockCells[lockSlot]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    }
                    if (idx + 2 != lockCells[lockSlotB]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    }
                }
            } else if (animStep >= animSteps) {
                int rightFrame = Math.abs(random.nextInt() % tileKinds);
                int farRightFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlotB(idx + 2);
                    if (animStep >= animSteps) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
            }
            // Worth 50 points, and one frame-10 tile is placed.
            if (animStep >= animSteps) {
                for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                    int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                    if (tileSprites[cell].getFrame() < tileKinds && bonusBoxCount < 4) {
                        tileSprites[cell].setFrame(10);
                        break;
                    }
                }
                columnOfFiveAndRowRight = false;
                super.score += 50;
            }
            // Cleared on every call. While this effect runs, the columnOfFive, rowOfThreeRight,
            // columnOfFour, columnOfThree and columnOfThreeAbove effects are discarded for this move.
            columnOfFive = false;
            rowOfThreeRight = false;
            columnOfFour = false;
            columnOfFourAbove = false;
            columnOfThree = false;
            columnOfThreeAbove = false;
        } else if (columnOfFive) {
            // Column of five: updateNeighbors(idx) does the cell work on every step. On the commit step
            // frame 10 is placed once and 20 is added.
            updateNeighbors(idx);
            if (animStep >= animSteps) {
                for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                    int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                    if (tileSprites[cell].getFrame() < tileKinds && bonusBoxCount < 4) {
                        tileSprites[cell].setFrame(10);
                        break;
                    }
                }
                super.score += 20;
                columnOfFive = false;
            }
            // Cleared on every call, which also keeps the columnOfFour, columnOfThreeAbove and
            // columnOfThree branches below from running.
            columnOfFour = false;
            columnOfFourAbove = false;
            columnOfThree = false;
            columnOfThreeAbove = false;
        } else if (rowOfThreeRight) {
            // Column match: cells idx, idx+1 and idx+2 each drop one row. idx is left alone while
            // columnOfThreeAbove is set, which leaves that cell to the shift-column branch further
            // down.
            if (idx - columns >= 0) {
                if (!columnOfThreeAbove) {
                    if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                        findLockSlot(idx);
                        if (!lockFound || idx != lockCells[lockSlot]) {
                            if (animStep < animSteps) {
                                tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % tileKinds);
                        if (idx >= 0 && idx < spriteCount && tileSprites[idx].getFrame() != blankFrame) {
                            findLockSlot(idx);
                            if (lockFound) {
                                lockSprites[lockSlot].setFrame(1);
                                lockFound = false;
                            } else {
                                tileSprites[idx].setFrame(newFrame);
                            }
                        }
                    }
                }
                if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                    // idx+1 uses findLockSlotB with lockSlotB, and idx+2 uses findLockSlotC with
                    // lockSlotC. This differs from the row branches above.
                    findLockSlotB(idx + 1);
                    if (!lockFound || idx + 1 != lockCells[lockSlotB]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findLockSlotB(idx + 1);
                        if (lockFound) {
                            lockSprites[lockSlotB].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 1].setFrame(newFrame);
                        }
                    }
                }
                // idx + 2 uses findLockSlotC and lockSlotC.
                if (tileSprites[idx + 2 - columns].getFrame() != blankFrame && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlotC(idx + 2);
                    if (!lockFound || idx + 2 != lockCells[lockSlotC]) {
                        if (animStep < animSteps) {
                            tileSprites[idx + 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx + 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx + 2].setFrame(tileSprites[idx + 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                        findLockSlotC(idx + 2);
                        if (lockFound) {
                            lockSprites[lockSlotC].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx + 2].setFrame(newFrame);
                        }
                    }
                }
                // Upward column pass for idx, idx+1 and idx+2. The idx column is skipped while
                // columnOfThreeAbove is set, for the same reason as above.
                for (int offset = columns; offset < spriteCount; offset += columns) {
                    if (idx != lockCells[lockSlot] && !columnOfThreeAbove) {
                        if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset > 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                            cellFlags[0] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    }
                    if (idx + 1 != lockCells[lockSlotB]) {
                        if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 1 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                            cellFlags[1] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    }
                    if (idx + 2 != lockCells[lockSlotC]) {
                        if (idx + 2 - (offset + columns) >= 0 && tileSprites[idx + 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 2 - offset].setFrame(tileSprites[idx + 2 - (offset + columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + 2 - offset > 0 && tileSprites[idx + 2 - offset].getFrame() != blankFrame) {
                                tileSprites[idx + 2 - offset].setFrame(newFrame);
                            }
                        }
                        if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                            cellFlags[2] = false;
                        }
                    } else if (animStep >= animSteps) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    }
                }
            } else if (animStep >= animSteps) {
                int rightFrame = Math.abs(random.nextInt() % tileKinds);
                int farRightFrame = Math.abs(random.nextInt() % tileKinds);
                int centerFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                    findLockSlot(idx + 1);
                    if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 1].setFrame(rightFrame);
                    }
                }
                if (idx + 2 < spriteCount && tileSprites[idx + 2].getFrame() != blankFrame) {
                    findLockSlot(idx + 2);
                    if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + 2].setFrame(farRightFrame);
                    }
                }
                if (idx < spriteCount && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlot(idx);
                    if (animStep >= animSteps) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx].setFrame(centerFrame);
                    }
                }
            }
            if (animStep >= animSteps) {
                // Frame 10 is placed only when columnOfThree or columnOfThreeAbove is still set on the
                // commit step.
                if (columnOfThree || columnOfThreeAbove) {
                    for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                        int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                        if (tileSprites[cell].getFrame() < tileKinds && bonusBoxCount < 4) {
                            tileSprites[cell].setFrame(10);
                            break;
                        }
                    }
                }
                super.score += 10;
                rowOfThreeRight = false;
            }
        }
        // Fourth chain: columnOfFourAbove, else columnOfFour. It runs after the third chain, so
        // columnOfFiveAndRowRight or columnOfFive may already have cleared both flags in this same
        // call, in which case neither runs.
        if (columnOfFourAbove) {
            // advanceCells shifts the four cells idx - 2 * columns to idx + columns by four rows.
            advanceCells(idx);
            if (animStep >= animSteps) {
                columnOfFourAbove = false;
                // Worth 10 points.
                super.score += 10;
            }
            // Clearing these keeps the columnOfThreeAbove and columnOfThree branches further down
            // from running in this call.
            columnOfThreeAbove = false;
            columnOfThree = false;
        } else if (columnOfFour) {
            // advanceCellsReversed shifts the four cells idx - columns to idx + 2 * columns by
            // four rows.
            advanceCellsReversed(idx);
            if (animStep >= animSteps) {
                columnOfFour = false;
                super.score += 10;
            }
            // Also clears columnOfThreeBelow; the timer branch above was already skipped in this call
            // because columnOfFour was set.
            columnOfThree = false;
            columnOfThreeBelow = false;
        }
        // Row of three to the left: cells idx, idx-1 and idx-2 each drop one row. idx is left alone
        // while columnOfThreeAbove is set.
        if (rowOfThreeLeft) {
            // idx is handled only while columnOfThreeAbove is off and a row above exists.
            if (!columnOfThreeAbove) {
                if (idx - columns >= 0) {
                    if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                        findLockSlot(idx);
                        if (idx != lockCells[lockSlot]) {
                            if (animStep < animSteps) {
                                tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % tileKinds);
                        if (idx - columns >= 0 && idx < spriteCount && tileSprites[idx].getFrame() != blankFrame) {
                            findLockSlot(idx);
                            if (lockFound) {
                                lockSprites[lockSlot].setFrame(1);
                                lockFound = false;
                            } else {
                                tileSprites[idx].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - columns >= 0 && idx < spriteCount && tileSprites[idx - columns].getFrame() != blankFrame) {
                        findLockSlot(idx);
                        if (lockFound) {
                            lockSprites[lockSlot].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - columns].setFrame(newFrame);
                        }
                    }
                }
            }
            // idx - 1 takes the frame directly above it when that row exists, using findLockSlotB.
            if (idx - 1 - columns >= 0) {
                if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotB(idx - 1);
                    if (!lockFound || idx - 1 != lockCells[lockSlotB]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 1 - columns >= 0 && idx - 1 - columns < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findLockSlotB(idx - 1);
                        if (lockFound) {
                            lockSprites[lockSlotB].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - 1].setFrame(newFrame);
                        }
                    }
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx - 1 - columns >= 0 && idx - 1 - columns < spriteCount && tileSprites[idx - 1].getFrame() != blankFrame) {
                    findLockSlotB(idx - 1);
                    if (lockFound) {
                        lockSprites[lockSlotB].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx - 1].setFrame(newFrame);
                    }
                }
            }
            // idx - 2 does the same with findLockSlotC.
            if (idx - 2 - columns >= 0) {
                if (tileSprites[idx - 2 - columns].getFrame() != blankFrame && tileSprites[idx - 2].getFrame() != blankFrame) {
                    findLockSlotC(idx - 2);
                    if (!lockFound || idx - 2 != lockCells[lockSlotC]) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - columns].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2].setFrame(tileSprites[idx - 2 - columns].getFrame());
                        }
                    }
                } else if (animStep >= animSteps) {
                    int newFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx - 2 - columns >= 0 && idx - 2 - columns < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                        findLockSlotC(idx - 2);
                        if (lockFound) {
                            lockSprites[lockSlotC].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - 2].setFrame(newFrame);
                        }
                    }
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx - 2 - columns >= 0 && idx - 2 - columns < spriteCount && tileSprites[idx - 2].getFrame() != blankFrame) {
                    findLockSlotC(idx - 2);
                    if (lockFound) {
                        lockSprites[lockSlotC].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx - 2].setFrame(newFrame);
                    }
                }
            }
            // Upward column pass for idx, idx-1 and idx-2, using lockSlot, lockSlotB and lockSlotC
            // respectively.
            for (int offset = columns; offset < spriteCount; offset += columns) {
                if (idx != lockCells[lockSlot]) {
                    if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                        if (animStep < animSteps) {
                            tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % tileKinds);
                        if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                            tileSprites[idx - offset].setFrame(newFrame);
                        }
                    }
                    if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                        cellFlags[0] = false;
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlot].setFrame(1);
                    lockFound = false;
                }
                if (idx - 1 != lockCells[lockSlotB]) {
                    if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % tileKinds);
                        if (idx - 1 - offset >= 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                            tileSprites[idx - 1 - offset].setFrame(newFrame);
                        }
                    }
                    if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                        cellFlags[1] = false;
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlotB].setFrame(1);
                    lockFound = false;
                }
                if (idx - 2 != lockCells[lockSlotC]) {
                    if (idx - 2 - (offset + columns) >= 0 && tileSprites[idx - 2 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                        if (animStep < animSteps) {
                            tileSprites[idx - 2 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                        } else {
                            tileSprites[idx - 2 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                            tileSprites[idx - 2 - offset].setFrame(tileSprites[idx - 2 - (offset + columns)].getFrame());
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % tileKinds);
                        if (idx - 2 - offset >= 0 && tileSprites[idx - 2 - offset].getFrame() != blankFrame) {
                            tileSprites[idx - 2 - offset].setFrame(newFrame);
                        }
                    }
                    if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                        cellFlags[2] = false;
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlotC].setFrame(1);
                    lockFound = false;
                }
            }
            // Frame 10 is placed only when columnOfThreeAbove is set. Score plus 10 and the flag is
            // cleared.
            if (animStep >= animSteps) {
                if (columnOfThreeAbove) {
                    for (int attempt = 0; attempt < spriteCount - columns; attempt++) {
                        int cell = Math.abs(random.nextInt() % (spriteCount - columns));
                        if (tileSprites[cell].getFrame() < tileKinds && bonusBoxCount < 4) {
                            tileSprites[cell].setFrame(10);
                            break;
                        }
                    }
                }
                super.score += 10;
                rowOfThreeLeft = false;
            }
        }
        // The columnOfFiveAndRowRight, columnOfFive and columnOfFourAbove branches all clear
        // columnOfThreeAbove earlier in this call, so this runs only when none of them fired.
        // shiftColumn(idx) does the cell work.
        if (columnOfThreeAbove && !columnOfFive && !columnOfFourAbove) {
            // shiftColumn shifts the three cells ending at idx by three rows.
            shiftColumn(idx);
            if (animStep >= animSteps) {
                columnOfThreeAbove = false;
                super.score += 10;
            }
        }
        // Row of three: cells idx-1, idx and idx+1. The rowOfFiveAndColumn, rowOfFive, rowOfFour
        // and rowOfFourLeft branches all clear this flag earlier in the call.
        if (rowOfThree) {
                // idx > columns means idx - 1 also has a row above it.
                if (idx > columns) {
                    if (tileSprites[idx + 1 - columns].getFrame() != blankFrame && tileSprites[idx + 1].getFrame() != blankFrame) {
                        // idx + 1 uses findLockSlot, idx - 1 uses findLockSlotB, and idx uses
                        // findLockSlotC.
                        findLockSlot(idx + 1);
                        if (idx + 1 != lockCells[lockSlot]) {
                            if (animStep < animSteps) {
                                tileSprites[idx + 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + 1 - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + 1].setFrame(tileSprites[idx + 1 - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % tileKinds);
                        if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                            findLockSlot(idx + 1);
                            if (lockFound) {
                                lockSprites[lockSlot].setFrame(1);
                                lockFound = false;
                            } else {
                                tileSprites[idx + 1].setFrame(newFrame);
                            }
                        }
                    }
                    if (tileSprites[idx - 1 - columns].getFrame() != blankFrame && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findLockSlotB(idx - 1);
                        if (idx - 1 != lockCells[lockSlotB]) {
                            if (animStep < animSteps) {
                                tileSprites[idx - 1 - columns].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - 1 - columns].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - 1].setFrame(tileSprites[idx - 1 - columns].getFrame());
                            }
                        }
                    } else if (animStep >= animSteps) {
                        int newFrame = Math.abs(random.nextInt() % tileKinds);
                        if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                            findLockSlotB(idx - 1);
                            if (lockFound) {
                                lockSprites[lockSlotB].setFrame(1);
                                lockFound = false;
                            } else {
                                tileSprites[idx - 1].setFrame(newFrame);
                            }
                        }
                    }
                    // idx is handled here only when columnOfThree is off, because the columnOfThree
                    // branch below moves idx's column itself.
                    if (!columnOfThree) {
                        if (tileSprites[idx - columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                            findLockSlotC(idx);
                            if (idx != lockCells[lockSlotC]) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - columns].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - columns].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx].setFrame(tileSprites[idx - columns].getFrame());
                                }
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                                findLockSlotC(idx);
                                if (lockFound) {
                                    lockSprites[lockSlotC].setFrame(1);
                                    lockFound = false;
                                } else {
                                    tileSprites[idx].setFrame(newFrame);
                                }
                            }
                        }
                    }
                    // Upward column pass for idx+1, idx and idx-1. The idx column is again skipped
                    // while columnOfThree is set.
                    for (int offset = columns; offset < spriteCount; offset += columns) {
                        if (idx + 1 != lockCells[lockSlot]) {
                            if (idx + 1 - (offset + columns) >= 0 && tileSprites[idx + 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx + 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx + 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx + 1 - offset].setFrame(tileSprites[idx + 1 - (offset + columns)].getFrame());
                                }
                            } else if (animStep >= animSteps) {
                                int newFrame = Math.abs(random.nextInt() % tileKinds);
                                if (idx + 1 - offset > 0 && tileSprites[idx + 1 - offset].getFrame() != blankFrame) {
                                    tileSprites[idx + 1 - offset].setFrame(newFrame);
                                }
                            }
                            if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[0]) {
                                cellFlags[0] = false;
                            }
                        } else if (animStep >= animSteps) {
                            lockFound = false;
                            lockSprites[lockSlot].setFrame(1);
                        }
                        if (idx != lockCells[lockSlotC] && !columnOfThree) {
                            if (idx - (offset + columns) >= 0 && tileSprites[idx - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + columns)].getFrame());
                                }
                            } else if (animStep >= animSteps) {
                                int newFrame = Math.abs(random.nextInt() % tileKinds);
                                if (idx - offset > 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                    tileSprites[idx - offset].setFrame(newFrame);
                                }
                            }
                            if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[1]) {
                                cellFlags[1] = false;
                            }
                        } else if (animStep >= animSteps) {
                            lockFound = false;
                            lockSprites[lockSlotC].setFrame(1);
                        }
                        if (idx - 1 != lockCells[lockSlotB]) {
                            if (idx - 1 - (offset + columns) >= 0 && tileSprites[idx - 1 - (offset + columns)].getFrame() != blankFrame && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                if (animStep < animSteps) {
                                    tileSprites[idx - 1 - (offset + columns)].move(0, tileSprites[0].getHeight() / animSteps);
                                } else {
                                    tileSprites[idx - 1 - (offset + columns)].move(0, -tileSprites[0].getHeight());
                                    tileSprites[idx - 1 - offset].setFrame(tileSprites[idx - 1 - (offset + columns)].getFrame());
                                }
                            } else if (animStep >= animSteps) {
                                int newFrame = Math.abs(random.nextInt() % tileKinds);
                                if (idx - 1 - offset > 0 && tileSprites[idx - 1 - offset].getFrame() != blankFrame) {
                                    tileSprites[idx - 1 - offset].setFrame(newFrame);
                                }
                            }
                            if (animStep >= animSteps && offset + columns >= spriteCount && cellFlags[2]) {
                                cellFlags[2] = false;
                            }
                        } else if (animStep >= animSteps) {
                            lockFound = false;
                            lockSprites[lockSlotB].setFrame(1);
                        }
                    }
                } else if (animStep >= animSteps) {
                    int rightFrame = Math.abs(random.nextInt() % tileKinds);
                    int leftFrame = Math.abs(random.nextInt() % tileKinds);
                    int centerFrame = Math.abs(random.nextInt() % tileKinds);
                    if (idx + 1 < spriteCount && tileSprites[idx + 1].getFrame() != blankFrame) {
                        findLockSlot(idx + 1);
                        if (lockFound) {
                            lockFound = false;
                            lockSprites[lockSlot].setFrame(1);
                        } else {
                            tileSprites[idx + 1].setFrame(rightFrame);
                        }
                    }
                    if (idx - 1 >= 0 && tileSprites[idx - 1].getFrame() != blankFrame) {
                        findLockSlotB(idx - 1);
                        if (lockFound) {
                            lockSprites[lockSlotB].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx - 1].setFrame(leftFrame);
                        }
                    }
                    if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                        findLockSlotC(idx);
                        if (lockFound) {
                            lockSprites[lockSlotC].setFrame(1);
                            lockFound = false;
                        } else {
                            tileSprites[idx].setFrame(centerFrame);
                        }
                    }
                }
            // A row of three is worth 10 points.
            if (animStep >= animSteps) {
                rowOfThree = false;
                super.score += 10;
            }
        }
        // Column of three: a vertical run idx-columns, idx, idx+columns, with each cell taking the
        // frame three rows above it. Example with columns 6 and idx 24: 18 takes from 0, 24 from 6, and
        // 30 from 12.
        if (columnOfThree) {
            // idx takes from idx - 3 * columns. With columns 9 and idx 40 that is cell 13, and the
            // walk then finds no source above 13.
            if (idx - 3 * columns >= 0 && tileSprites[idx - 3 * columns].getFrame() != blankFrame && tileSprites[idx].getFrame() != blankFrame) {
                findLockSlot(idx);
                if (idx != lockCells[lockSlot]) {
                    if (animStep < animSteps) {
                        tileSprites[idx - 3 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - 3 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx].setFrame(tileSprites[idx - 3 * columns].getFrame());
                    }
                }
                // Walks up from idx in three-row strides.
                if (idx != lockCells[lockSlot]) {
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - (offset + 3 * columns) >= 0 && tileSprites[idx - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - offset].setFrame(tileSprites[idx - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - offset >= 0 && tileSprites[idx - offset].getFrame() != blankFrame) {
                                tileSprites[idx - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlot].setFrame(1);
                    lockFound = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx < spriteCount && idx >= 0 && tileSprites[idx].getFrame() != blankFrame) {
                    findLockSlot(idx);
                    if (lockFound) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx].setFrame(newFrame);
                    }
                }
            }
            // idx + columns takes from idx - 2 * columns, written here as idx + columns - 3 *
            // columns.
            if (idx - 2 * columns >= 0 && tileSprites[idx - 2 * columns].getFrame() != blankFrame && tileSprites[idx + columns].getFrame() != blankFrame) {
                findLockSlot(idx + columns);
                if (idx + columns != lockCells[lockSlot]) {
                    if (animStep < animSteps) {
                        tileSprites[idx + columns - 3 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx + columns - 3 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx + columns].setFrame(tileSprites[idx + columns - 3 * columns].getFrame());
                    }
                }
                // Walks up from idx + columns in three-row strides.
                if (idx + columns != lockCells[lockSlot]) {
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx + columns - (offset + 3 * columns) >= 0 && tileSprites[idx + columns - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx + columns - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx + columns - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx + columns - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx + columns - offset].setFrame(tileSprites[idx + columns - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx + columns - offset < spriteCount && idx + columns - offset >= 0 && tileSprites[idx + columns - offset].getFrame() != blankFrame) {
                                tileSprites[idx + columns - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlot].setFrame(1);
                    lockFound = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx + columns < spriteCount && tileSprites[idx + columns].getFrame() != blankFrame) {
                    findLockSlot(idx + columns);
                    if (lockFound) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx + columns].setFrame(newFrame);
                    }
                }
            }
            // idx - columns takes from idx - 4 * columns, so idx must be in row 4 or below.
            if (idx - 4 * columns >= 0 && tileSprites[idx - 4 * columns].getFrame() != blankFrame && tileSprites[idx - columns].getFrame() != blankFrame) {
                findLockSlot(idx - columns);
                if (idx - columns != lockCells[lockSlot]) {
                    if (animStep < animSteps) {
                        tileSprites[idx - 4 * columns].move(0, tileSprites[0].getHeight() / animSteps);
                    } else {
                        tileSprites[idx - 4 * columns].move(0, -tileSprites[0].getHeight());
                        tileSprites[idx - columns].setFrame(tileSprites[idx - 4 * columns].getFrame());
                    }
                }
                // Walks up from idx - columns in three-row strides.
                if (idx - columns != lockCells[lockSlot]) {
                    for (int offset = 3 * columns; offset < spriteCount; offset += 3 * columns) {
                        if (idx - columns - (offset + 3 * columns) >= 0 && tileSprites[idx - columns - (offset + 3 * columns)].getFrame() != blankFrame && tileSprites[idx - columns - offset].getFrame() != blankFrame) {
                            if (animStep < animSteps) {
                                tileSprites[idx - columns - (offset + 3 * columns)].move(0, tileSprites[0].getHeight() / animSteps);
                            } else {
                                tileSprites[idx - columns - (offset + 3 * columns)].move(0, -tileSprites[0].getHeight());
                                tileSprites[idx - columns - offset].setFrame(tileSprites[idx - columns - (offset + 3 * columns)].getFrame());
                            }
                        } else if (animStep >= animSteps) {
                            int newFrame = Math.abs(random.nextInt() % tileKinds);
                            if (idx - columns - offset >= 0 && idx < spriteCount && tileSprites[idx - columns - offset].getFrame() != blankFrame) {
                                tileSprites[idx - columns - offset].setFrame(newFrame);
                            }
                        }
                    }
                } else if (animStep >= animSteps) {
                    lockSprites[lockSlot].setFrame(1);
                    lockFound = false;
                }
            } else if (animStep >= animSteps) {
                int newFrame = Math.abs(random.nextInt() % tileKinds);
                if (idx - columns >= 0 && idx < spriteCount && tileSprites[idx - columns].getFrame() != blankFrame) {
                    findLockSlot(idx - columns);
                    if (lockFound) {
                        lockSprites[lockSlot].setFrame(1);
                        lockFound = false;
                    } else {
                        tileSprites[idx - columns].setFrame(newFrame);
                    }
                }
            }
            // Column-of-three commit: flag cleared and score plus 10.
            if (animStep >= animSteps) {
                columnOfThree = false;
                super.score += 10;
            }
        }
        if (columnOfFiveAndRowLeft) {
            columnOfFiveAndRowLeft = false;
        }
        // Runs on every call, including slide steps. Each marker whose giftDelivered entry is false
        // sits on the current position of its anchor tile, so it follows that tile while the tile
        // slides. The order 3, 2, 1, 0 has no effect, because each marker reads only its own
        // anchor.
        if (!giftDelivered[3]) {
            targetSprites[3].setPosition(tileSprites[giftCell3].getX(), tileSprites[giftCell3].getY());
        }
        if (!giftDelivered[2]) {
            targetSprites[2].setPosition(tileSprites[giftCell2].getX(), tileSprites[giftCell2].getY());
        }
        if (!giftDelivered[1]) {
            targetSprites[1].setPosition(tileSprites[giftCell1].getX(), tileSprites[giftCell1].getY());
        }
        if (!giftDelivered[0]) {
            targetSprites[0].setPosition(tileSprites[giftCell0].getX(), tileSprites[giftCell0].getY());
        }
    }

	/**
	 * Moves the tiles above five neighbouring cells of the given index down by one animation step.
	 * Once the animation is complete, the cells get the frame of the tile above them or a random one.
	 */
	private void updateNeighbors(int index0)
	{
		// cell at index0, tile above it at 5 * columns
		if ((index0 - 5*columns) >= 0 && (tileSprites[index0 - 5*columns].getFrame() != blankFrame) && (tileSprites[index0].getFrame() != blankFrame))
		{
			// The five cells from index0 - 2 * columns to index0 + 2 * columns each take the frame
			// five rows above them. They are handled in the order index0, then 2 rows down, 1
			// down, 1 up and 2 up. With columns 9 and index0 58, cell 58 takes from 13.
			findLockSlot(index0);
			// The anchor cell keeps its frame, whatever lockFound is: its tile above does not fall,
			// and on the finishing step the else branch marks the lock instead.
			if (index0 != lockCells[lockSlot])
			{
				if (animStep < animSteps)
					tileSprites[index0 - 5*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 - 5*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0].setFrame(tileSprites[index0 - 5*columns].getFrame());
				}
			}

			if (index0 != lockCells[lockSlot])
			{
				// Walks up the column in five-row strides. With columns 9 and index0 58, the first
				// offset, 45, looks at 58 - 90 < 0, so on commit cell 13 gets a random frame.
				for (int i=5*columns; i< spriteCount; i+=5*columns)
				{
					if ((index0 - (i + 5*columns) >= 0) && (tileSprites[index0 - (i + 5*columns)].getFrame() != blankFrame) && (tileSprites[index0 - i].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 - i].setFrame(tileSprites[index0 - (i + 5*columns)].getFrame());
						}
					}
					else
					{
						if (animStep >= animSteps)
						{
							// The remainder lies between -(tileKinds-1) and tileKinds-1, so abs
							// gives 0 to tileKinds-1, and tileKinds must not be 0. With
							// tileKinds 6, -13 % 6 = -1 gives frame 1. Frame 0 comes from only
							// one remainder, so it is about half as likely as each other frame.
							int newFrame = Math.abs(random.nextInt() % tileKinds);
							if (((index0 - i) >= 0)&&((index0-i)<spriteCount))
								if (tileSprites[index0-i].getFrame() != blankFrame)
									tileSprites[index0-i].setFrame(newFrame);
						}
					}
				}
			}	
			else
			{
				if (animStep >= animSteps)
				{
					lockSprites[lockSlot].setFrame(1);
					lockFound=false;	
				}	
			}
		} 
		else
		{
			// When there is no tile above and lockFound is set, the cell keeps its frame and the
			// lock is marked instead. The flag is spent on the first such cell, so later such
			// cells in the same call get random frames.
			if (animStep >= animSteps )
			{
				int newFrame = Math.abs(random.nextInt() % tileKinds);
				if ((index0 >= 0)&&(index0<spriteCount))
					if (tileSprites[index0].getFrame() != blankFrame)
					{
						findLockSlot(index0);
						if (lockFound)
						{
							lockSprites[lockSlot].setFrame(1);
							lockFound = false;	
						}
						else	
							tileSprites[index0].setFrame(newFrame);
					}
			}
		}

		// cell at index0 + 2 * columns, tile above it at 5 * columns
		if ((index0 + 2*columns - 5*columns) >= 0 && (tileSprites[index0 + 2*columns - 5*columns].getFrame() != blankFrame) && (tileSprites[index0 + 2*columns].getFrame() != blankFrame))
		{
			// The bottom cell, index0 + 2 * columns, takes from index0 - 3 * columns.
			findLockSlot(index0 + 2*columns);
			// Once lockFound is cleared, the tile above the anchor cell also falls, but the column
			// walk below still skips the anchor cell.
			if (!lockFound || (index0 + 2*columns) != lockCells[lockSlot])
			{
				if (animStep < animSteps)
					tileSprites[index0 + 2*columns - 5*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 + 2*columns - 5*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0 + 2*columns].setFrame(tileSprites[index0 + 2*columns - 5*columns].getFrame());
				}
			}

			if ((index0 + 2*columns) != lockCells[lockSlot])
			{
				// Walks up the column in strides of 5 * columns. With columns 6, spriteCount 78
				// and index0 60, cell 72 takes from 42, then cell 42 takes from 12. Cell 12 has
				// nothing above it, so it gets a random frame on the finishing step.
				for (int i=5*columns; i< spriteCount; i+=5*columns)
				{
					if ((index0 + 2*columns - (i + 5*columns) >= 0) && (tileSprites[index0 + 2*columns - (i + 5*columns)].getFrame() != blankFrame) && (tileSprites[index0 + 2*columns - i].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 + 2*columns - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 + 2*columns - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 + 2*columns - i].setFrame(tileSprites[index0 + 2*columns - (i + 5*columns)].getFrame());
						}
					}
					else
					{
						if (animStep >= animSteps )
						{
							int newFrame = Math.abs(random.nextInt() % tileKinds);
							if (((index0 + 2*columns - i) >= 0)&&((index0 + 2*columns - i)<spriteCount))
								if (tileSprites[index0 + 2*columns - i].getFrame() != blankFrame)
									tileSprites[index0 + 2*columns - i].setFrame(newFrame);
						}
					}
				}
			}	
			else
			{
				if (animStep >= animSteps)
				{
					lockSprites[lockSlot].setFrame(1);
					lockFound=false;	
				}	
			}
		} 
		else
		{
			if (animStep >= animSteps )
			{
				// The same random fallback for the bottom cell, this time with an upper bound
				// check.
				int randomFeedback = Math.abs(random.nextInt() % tileKinds);

				if ((index0 + 2*columns) < spriteCount)
				{
					if (tileSprites[index0 + 2*columns].getFrame() != blankFrame)
					{
						findLockSlot(index0 + 2*columns);
						if (lockFound)
						{
							lockSprites[lockSlot].setFrame(1);
							lockFound = false;	
						}
						else	
							tileSprites[index0 + 2*columns].setFrame(randomFeedback);
					}
				}
			}
		}

		// cell at index0 + columns, tile above it at 5 * columns
		if ((index0 + columns - 5*columns) >= 0 && (tileSprites[index0 + columns - 5*columns].getFrame() != blankFrame) && (tileSprites[index0 + columns].getFrame() != blankFrame))
		{
			// index0 + columns takes from index0 - 4 * columns.
			findLockSlot(index0 + columns);
			if ( !lockFound || (index0 + columns) != lockCells[lockSlot] )
			{
				if (animStep < animSteps)
					tileSprites[index0 + columns - 5*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 + columns - 5*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0 + columns].setFrame(tileSprites[index0 + columns - 5*columns].getFrame());
				}
			}

			// Walks up from index0 + columns in five-row strides.
			if ((index0 + columns) != lockCells[lockSlot])
			{
				for (int i=5*columns; i< spriteCount; i+=5*columns)
				{
					if ((index0 + columns - (i + 5*columns) >= 0) && (tileSprites[index0 + columns - (i + 5*columns)].getFrame() != blankFrame) && (tileSprites[index0 + columns - i].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 + columns - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 + columns - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 + columns - i].setFrame(tileSprites[index0 + columns - (i + 5*columns)].getFrame());
						}
					}
					else if (animStep >= animSteps )
					{
						int newFrame = Math.abs(random.nextInt() % tileKinds);
						if (((index0 + columns - i) >= 0) && (tileSprites[index0 + columns - i].getFrame() != blankFrame))
							tileSprites[index0 + columns - i].setFrame(newFrame);
					}
				}
			}
			else
			{
				if (animStep >= animSteps)
				{
					lockSprites[lockSlot].setFrame(1);
					lockFound=false;	
				}	
			}
		} 
		else
		{
			if (animStep >= animSteps)
			{
				int newFrame = Math.abs(random.nextInt() % tileKinds);
				if ((index0 + columns) < spriteCount)
				{	
					if (tileSprites[index0 + columns].getFrame() != blankFrame)
					{	
						findLockSlot(index0 + columns);
						if (lockFound)
						{
							lockSprites[lockSlot].setFrame(1);
							lockFound = false;	
						}
						else
							tileSprites[index0 + columns].setFrame(newFrame);
					}
				}	
			}
		}

		// cell at index0 - columns, tile above it at 5 * columns
		if ((index0 - columns - 5*columns) >= 0 && (tileSprites[index0 - columns - 5*columns].getFrame() != blankFrame) && (tileSprites[index0 - columns].getFrame() != blankFrame))
		{
			// index0 - columns takes from index0 - 6 * columns.
			findLockSlot(index0 - columns);
			if ( !lockFound || (index0 - columns) != lockCells[lockSlot] )
			{
				if (animStep < animSteps)
					tileSprites[index0 - columns - 5*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 - columns - 5*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0 - columns].setFrame(tileSprites[index0 - columns - 5*columns].getFrame());
				}
			}

			if ((index0 - columns) != lockCells[lockSlot])
			{
				for (int i=5*columns; i< spriteCount; i+=5*columns)
				{
					if ((index0 - columns - (i + 5*columns) >= 0) && (tileSprites[index0 - columns - (i + 5*columns)].getFrame() != blankFrame) && (tileSprites[index0 - columns - i].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 - columns - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 - columns - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 - columns - i].setFrame(tileSprites[index0 - columns - (i + 5*columns)].getFrame());
						}
					}
					else if (animStep >= animSteps )
					{
						int newFrame = Math.abs(random.nextInt() % tileKinds);
						if (((index0 - columns - i) >= 0) && (tileSprites[index0 - columns - i].getFrame() != blankFrame))
							tileSprites[index0 - columns - i].setFrame(newFrame);
					}
				}
			}
			else
			{
				if (animStep >= animSteps)
				{
					lockSprites[lockSlot].setFrame(1);
					lockFound=false;	
				}	
			}
		} 
		else
		{
			if (animStep >= animSteps )
			{
				int newFrame = Math.abs(random.nextInt() % tileKinds);
				if ((index0 - columns) >= 0)
				{
					if (tileSprites[index0 - columns].getFrame() != blankFrame)
					{
						findLockSlot(index0 - columns);
						if (lockFound)
						{
							lockSprites[lockSlot].setFrame(1);
							lockFound = false;	
						}
						else		
							tileSprites[index0 - columns].setFrame(newFrame);
					}
				}
			}
		}

		// cell at index0 - 2 * columns, tile above it at 5 * columns
		if ((index0 - 2*columns - 5*columns) >= 0 && (tileSprites[index0 - 2*columns - 5*columns].getFrame() != blankFrame) && (tileSprites[index0 - 2*columns].getFrame() != blankFrame))
		{
			// index0 - 2 * columns takes from index0 - 7 * columns; with columns 9 that needs
			// index0 to be 63 or more.
			findLockSlot(index0 - 2*columns);
			if ( !lockFound || (index0 - 2*columns) != lockCells[lockSlot] )
			{
				if (animStep < animSteps)
					tileSprites[index0 - 2*columns - 5*columns].move(0, tileSprites[0].getHeight()/animSteps);
				else
				{
					tileSprites[index0 - 2*columns - 5*columns].move(0, -tileSprites[0].getHeight());
					tileSprites[index0 - 2*columns].setFrame(tileSprites[index0 - 2*columns - 5*columns].getFrame());
				}
			}

			if ((index0 - 2*columns) != lockCells[lockSlot])
			{
				for (int i=5*columns; i< spriteCount; i+=5*columns)
				{
					// Here the target is tested before the source; the outcome is the same.
					if ((index0 - 2*columns - (i + 5*columns) >= 0) && (tileSprites[index0 - 2*columns - i].getFrame() != blankFrame) && (tileSprites[index0 - 2*columns - (i + 5*columns)].getFrame() != blankFrame))
					{
						if (animStep < animSteps)
							tileSprites[index0 - 2*columns - (i + 5*columns)].move(0, tileSprites[0].getHeight()/animSteps);
						else
						{
							tileSprites[index0 - 2*columns - (i + 5*columns)].move(0, -tileSprites[0].getHeight());
							tileSprites[index0 - 2*columns - i].setFrame(tileSprites[index0 - 2*columns - (i + 5*columns)].getFrame());
						}
					}
					else if (animStep >= animSteps )
					{
						int newFrame = Math.abs(random.nextInt() % tileKinds);
						if (((index0 - 2*columns - i) >= 0) && (tileSprites[index0 - 2*columns - i].getFrame() != blankFrame))
							tileSprites[index0 - 2*columns - i].setFrame(newFrame);
					}
				}
			}
			else
			{
				if (animStep >= animSteps)
				{
					lockSprites[lockSlot].setFrame(1);
					lockFound=false;	
				}	
			}
		} 
		else
		{
			if (animStep >= animSteps )
			{
				int newFrame = Math.abs(random.nextInt() % tileKinds);
				if ((index0 - 2*columns) >= 0)
				{
					if (tileSprites[index0 - 2*columns].getFrame() != blankFrame)
					{
						findLockSlot(index0 - 2*columns);
						if (lockFound)
						{
							lockSprites[lockSlot].setFrame(1);
							lockFound = false;	
						}
						else		
							tileSprites[index0 - 2*columns].setFrame(newFrame);
					}
				}
			}
		}
	}

	


    // Slides the tiles above the given cell and its neighbours down one animation step; once the step
    // count is reached, frames are copied down and cells with nothing above get a random frame.
    private void advanceCells(int cell) {
        // The four cells cell, cell + columns, cell - columns and cell - 2 * columns run from two
        // rows above cell to one row below it. Each takes the frame four rows above it. With
        // columns 9 and cell 45, cell 45 takes from 9.
        if (cell - 4 * this.columns >= 0 && this.tileSprites[cell - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[cell].getFrame() != this.blankFrame) {
            // findLockSlot is called before the anchor comparison, and that comparison reads
            // this.lockSlot only after the call.
            this.findLockSlot(cell);
            // The anchor cell keeps its own tile and the column above it is left alone. Its only
            // effect is on lockSprites once the step count is reached.
            if (cell != this.lockCells[this.lockSlot]) {
                if (this.animStep < this.animSteps) {
                    this.tileSprites[cell - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                } else {
                    this.tileSprites[cell - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                    this.tileSprites[cell].setFrame(this.tileSprites[cell - 4 * this.columns].getFrame());
                }
            }

            int k;
            if (cell != this.lockCells[this.lockSlot]) {
                // Walks up the column in four-row strides.
                for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                    int newFrame;
                    if (cell - (k + 4 * this.columns) >= 0 && this.tileSprites[cell - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[cell - k].getFrame() != this.blankFrame) {
                        if (this.animStep < this.animSteps) {
                            this.tileSprites[cell - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                        } else {
                            this.tileSprites[cell - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                            this.tileSprites[cell - k].setFrame(this.tileSprites[cell - (k + 4 * this.columns)].getFrame());
                        }
                    } else if (this.animStep >= this.animSteps) {
                        // Taking the remainder before Math.abs keeps the result in 0 to tileKinds
                        // - 1 even for Integer.MIN_VALUE, whose absolute value stays negative.
                        // tileKinds must be nonzero.
                        newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                        if (cell - k >= 0 && cell - k < this.spriteCount && this.tileSprites[cell - k].getFrame() != this.blankFrame) {
                            this.tileSprites[cell - k].setFrame(newFrame);
                        }
                    }
                }
            } else if (this.animStep >= this.animSteps) {
                // Frame 1 on the lock sprite and a cleared lockFound mark that the slide reached the
                // anchor cell.
                this.lockSprites[this.lockSlot].setFrame(1);
                this.lockFound = false;
            }
        } else if (this.animStep >= this.animSteps) {
            int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
            if (cell >= 0 && cell < this.spriteCount && this.tileSprites[cell].getFrame() != this.blankFrame) {
                this.findLockSlot(cell);
                // The lock takes the place of a new tile only once. Any later cell reaching this
                // point in the same call gets a random frame, so the order the cells are visited
                // decides which one opens the lock.
                if (this.lockFound) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                } else {
                    this.tileSprites[cell].setFrame(newFrame);
                }
            }
        }

        // cell + columns takes from cell - 3 * columns.
        if (cell + this.columns - 4 * this.columns >= 0 && this.tileSprites[cell + this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[cell + this.columns].getFrame() != this.blankFrame) {
            this.findLockSlot(cell + this.columns);
            if (cell + this.columns != this.lockCells[this.lockSlot]) {
                if (this.animStep < this.animSteps) {
                    this.tileSprites[cell + this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                } else {
                    this.tileSprites[cell + this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                    this.tileSprites[cell + this.columns].setFrame(this.tileSprites[cell + this.columns - 4 * this.columns].getFrame());
                }
            }

            int k;
            // Walks up from cell + columns in four-row strides.
            if (cell + 1 * this.columns != this.lockCells[this.lockSlot]) {
                for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                    int newFrame;
                    if (cell + this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[cell + this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[cell + this.columns - k].getFrame() != this.blankFrame) {
                        if (this.animStep < this.animSteps) {
                            this.tileSprites[cell + this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                        } else {
                            this.tileSprites[cell + this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                            this.tileSprites[cell + this.columns - k].setFrame(this.tileSprites[cell + this.columns - (k + 4 * this.columns)].getFrame());
                        }
                    } else if (this.animStep >= this.animSteps) {
                        newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                        if (cell + this.columns - k >= 0 && this.tileSprites[cell + this.columns - k].getFrame() != this.blankFrame) {
                            this.tileSprites[cell + this.columns - k].setFrame(newFrame);
                        }
                    }
                }
            } else if (this.animStep >= this.animSteps) {
                this.lockSprites[this.lockSlot].setFrame(1);
                this.lockFound = false;
            }
        } else if (this.animStep >= this.animSteps) {
            int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
            if (cell + this.columns < this.spriteCount && this.tileSprites[cell + this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell + this.columns);
                if (this.lockFound) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                } else {
                    this.tileSprites[cell + this.columns].setFrame(newFrame);
                }
            }
        }

        int k;
        int newFrame;
        // cell - columns takes from cell - 5 * columns.
        if (cell - this.columns - 4 * this.columns >= 0) {
            if (cell - this.columns - 4 * this.columns >= 0 && this.tileSprites[cell - this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[cell - this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell - this.columns);
                if (cell - this.columns != this.lockCells[this.lockSlot]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[cell - this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else {
                        this.tileSprites[cell - this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[cell - this.columns].setFrame(this.tileSprites[cell - this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (cell - this.columns != this.lockCells[this.lockSlot]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        if (cell - this.columns - (k + 4 * this.columns) >= 0 && cell - this.columns - (k + 4 * this.columns) < this.spriteCount && this.tileSprites[cell - this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[cell - this.columns - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[cell - this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else {
                                this.tileSprites[cell - this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[cell - this.columns - k].setFrame(this.tileSprites[cell - this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                            if (cell - this.columns - k >= 0 && this.tileSprites[cell - this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[cell - this.columns - k].setFrame(newFrame);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                }
            } else if (this.animStep >= this.animSteps) {
                newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                if (cell - this.columns >= 0 && this.tileSprites[cell - this.columns].getFrame() != this.blankFrame) {
                    this.findLockSlot(cell - this.columns);
                    if (this.lockFound) {
                        this.lockSprites[this.lockSlot].setFrame(1);
                        this.lockFound = false;
                    } else {
                        this.tileSprites[cell - this.columns].setFrame(newFrame);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
            if (cell - this.columns >= 0 && this.tileSprites[cell - this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell - this.columns);
                if (this.lockFound) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                } else {
                    this.tileSprites[cell - this.columns].setFrame(newFrame);
                }
            }
        }

        // Same handling for the cell 2 * columns before the given one. All four cells are
        // processed in a fixed order, which matters for which one consumes lockFound.
        if (cell - 2 * this.columns - 4 * this.columns >= 0) {
            if (cell - 2 * this.columns - 4 * this.columns >= 0 && this.tileSprites[cell - 2 * this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[cell - 2 * this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell - 2 * this.columns);
                if (cell - 2 * this.columns != this.lockCells[this.lockSlot]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[cell - 2 * this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else {
                        this.tileSprites[cell - 2 * this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[cell - 2 * this.columns].setFrame(this.tileSprites[cell - 2 * this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (cell - 2 * this.columns != this.lockCells[this.lockSlot]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        if (cell - 2 * this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[cell - 2 * this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[cell - 2 * this.columns - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[cell - 2 * this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else {
                                this.tileSprites[cell - 2 * this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[cell - 2 * this.columns - k].setFrame(this.tileSprites[cell - 2 * this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                            if (cell - 2 * this.columns - k >= 0 && this.tileSprites[cell - 2 * this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[cell - 2 * this.columns - k].setFrame(newFrame);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                }
            } else if (this.animStep >= this.animSteps) {
                newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                if (cell - 2 * this.columns >= 0 && this.tileSprites[cell - 2 * this.columns].getFrame() != this.blankFrame) {
                    this.findLockSlot(cell - 2 * this.columns);
                    if (this.lockFound) {
                        this.lockSprites[this.lockSlot].setFrame(1);
                        this.lockFound = false;
                    } else {
                        this.tileSprites[cell - 2 * this.columns].setFrame(newFrame);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
            if (cell - 2 * this.columns >= 0 && this.tileSprites[cell - 2 * this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell - 2 * this.columns);
                if (this.lockFound) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                } else {
                    this.tileSprites[cell - 2 * this.columns].setFrame(newFrame);
                }
            }
        }

    }

    // Same as advanceCells, but for the cell, the one after it, the one before it and the one two after it.
    private void advanceCellsReversed(int cell) {
        // The four cells cell, cell + columns, cell - columns and cell + 2 * columns run from one
        // row above cell to two rows below it. Each takes the frame four rows above it.
        if (cell - 4 * this.columns >= 0) {
            if (cell - 4 * this.columns >= 0 && this.tileSprites[cell - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[cell].getFrame() != this.blankFrame) {
                this.findLockSlot(cell);
                if (cell != this.lockCells[this.lockSlot]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[cell - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else {
                        this.tileSprites[cell - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[cell].setFrame(this.tileSprites[cell - 4 * this.columns].getFrame());
                    }
                }

                int k;
                if (cell != this.lockCells[this.lockSlot]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        int newFrame;
                        if (cell - (k + 4 * this.columns) >= 0 && this.tileSprites[cell - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[cell - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[cell - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else {
                                this.tileSprites[cell - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[cell - k].setFrame(this.tileSprites[cell - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                            if (cell - k >= 0 && cell - k < this.spriteCount && this.tileSprites[cell - k].getFrame() != this.blankFrame) {
                                this.tileSprites[cell - k].setFrame(newFrame);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                }
            } else if (this.animStep >= this.animSteps) {
                int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                if (cell >= 0 && cell < this.spriteCount && this.tileSprites[cell].getFrame() != this.blankFrame) {
                    this.findLockSlot(cell);
                    if (this.lockFound) {
                        this.lockSprites[this.lockSlot].setFrame(1);
                        this.lockFound = false;
                    } else {
                        this.tileSprites[cell].setFrame(newFrame);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
            if (cell >= 0 && cell < this.spriteCount && this.tileSprites[cell].getFrame() != this.blankFrame) {
                this.findLockSlot(cell);
                if (this.lockFound) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                } else {
                    this.tileSprites[cell].setFrame(newFrame);
                }
            }
        }

        // cell + columns takes from cell - 3 * columns.
        if (cell + this.columns - 4 * this.columns >= 0) {
            if (cell + this.columns - 4 * this.columns >= 0 && this.tileSprites[cell + this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[cell + this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell + this.columns);
                int k;
                if (cell + this.columns != this.lockCells[this.lockSlot]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[cell + this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else if (this.animStep >= this.animSteps) {
                        this.tileSprites[cell + this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[cell + this.columns].setFrame(this.tileSprites[cell + this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (cell + this.columns != this.lockCells[this.lockSlot]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        if (cell + this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[cell + this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[cell + this.columns - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[cell + this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else if (this.animStep >= this.animSteps) {
                                this.tileSprites[cell + this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[cell + this.columns - k].setFrame(this.tileSprites[cell + this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                            if (cell + this.columns - k >= 0 && this.tileSprites[cell + this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[cell + this.columns - k].setFrame(newFrame);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                }
            } else if (this.animStep >= this.animSteps) {
                int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                if (cell + this.columns < this.spriteCount && this.tileSprites[cell + this.columns].getFrame() != this.blankFrame) {
                    this.findLockSlot(cell + this.columns);
                    if (this.lockFound) {
                        this.lockSprites[this.lockSlot].setFrame(1);
                        this.lockFound = false;
                    } else {
                        this.tileSprites[cell + this.columns].setFrame(newFrame);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
            if (cell + this.columns < this.spriteCount && this.tileSprites[cell + this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell + this.columns);
                if (this.lockFound) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                } else {
                    this.tileSprites[cell + this.columns].setFrame(newFrame);
                }
            }
        }

        int k;
        // cell - columns takes from cell - 5 * columns.
        if (cell - this.columns - 4 * this.columns >= 0) {
            if (cell - this.columns - 4 * this.columns >= 0 && this.tileSprites[cell - this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[cell - this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell - this.columns);
                if (cell - this.columns != this.lockCells[this.lockSlot]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[cell - this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else if (this.animStep >= this.animSteps) {
                        this.tileSprites[cell - this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[cell - this.columns].setFrame(this.tileSprites[cell - this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (cell - this.columns != this.lockCells[this.lockSlot]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        int newFrame;
                        if (cell - this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[cell - this.columns - k].getFrame() != this.blankFrame && this.tileSprites[cell - this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[cell - this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else if (this.animStep >= this.animSteps) {
                                this.tileSprites[cell - this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[cell - this.columns - k].setFrame(this.tileSprites[cell - this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                            if (cell - this.columns - k >= 0 && this.tileSprites[cell - this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[cell - this.columns - k].setFrame(newFrame);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                }
            } else if (this.animStep >= this.animSteps) {
                k = Math.abs(this.random.nextInt() % this.tileKinds);
                if (cell - this.columns >= 0 && this.tileSprites[cell - this.columns].getFrame() != this.blankFrame) {
                    this.findLockSlot(cell - this.columns);
                    if (this.lockFound) {
                        this.lockSprites[this.lockSlot].setFrame(1);
                        this.lockFound = false;
                    } else {
                        this.tileSprites[cell - this.columns].setFrame(k);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            k = Math.abs(this.random.nextInt() % this.tileKinds);
            if (cell - this.columns >= 0 && this.tileSprites[cell - this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell - this.columns);
                if (this.lockFound) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                } else {
                    this.tileSprites[cell - this.columns].setFrame(k);
                }
            }
        }

        // cell + 2 * columns takes from cell - 2 * columns; with columns 9 and cell 30, cell 48
        // takes from 12.
        if (cell + 2 * this.columns - 4 * this.columns >= 0) {
            if (cell + 2 * this.columns - 4 * this.columns >= 0 && this.tileSprites[cell + 2 * this.columns - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[cell + 2 * this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell + 2 * this.columns);
                if (cell + 2 * this.columns != this.lockCells[this.lockSlot]) {
                    if (this.animStep < this.animSteps) {
                        this.tileSprites[cell + 2 * this.columns - 4 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                    } else if (this.animStep >= this.animSteps) {
                        this.tileSprites[cell + 2 * this.columns - 4 * this.columns].move(0, -this.tileSprites[0].getHeight());
                        this.tileSprites[cell + 2 * this.columns].setFrame(this.tileSprites[cell + 2 * this.columns - 4 * this.columns].getFrame());
                    }
                }

                if (cell + 2 * this.columns != this.lockCells[this.lockSlot]) {
                    for(k = 4 * this.columns; k < this.spriteCount; k += 4 * this.columns) {
                        if (cell + 2 * this.columns - (k + 4 * this.columns) >= 0 && this.tileSprites[cell + 2 * this.columns - (k + 4 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[cell + 2 * this.columns - k].getFrame() != this.blankFrame) {
                            if (this.animStep < this.animSteps) {
                                this.tileSprites[cell + 2 * this.columns - (k + 4 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
                            } else if (this.animStep >= this.animSteps) {
                                this.tileSprites[cell + 2 * this.columns - (k + 4 * this.columns)].move(0, -this.tileSprites[0].getHeight());
                                this.tileSprites[cell + 2 * this.columns - k].setFrame(this.tileSprites[cell + 2 * this.columns - (k + 4 * this.columns)].getFrame());
                            }
                        } else if (this.animStep >= this.animSteps) {
                            int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
                            if (cell + 2 * this.columns - k < this.spriteCount && cell + 2 * this.columns - k >= 0 && this.tileSprites[cell + 2 * this.columns - k].getFrame() != this.blankFrame) {
                                this.tileSprites[cell + 2 * this.columns - k].setFrame(newFrame);
                            }
                        }
                    }
                } else if (this.animStep >= this.animSteps) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                }
            } else if (this.animStep >= this.animSteps) {
                k = Math.abs(this.random.nextInt() % this.tileKinds);
                if (cell + 2 * this.columns < this.spriteCount && this.tileSprites[cell + 2 * this.columns].getFrame() != this.blankFrame) {
                    this.findLockSlot(cell + 2 * this.columns);
                    if (this.lockFound) {
                        this.lockSprites[this.lockSlot].setFrame(1);
                        this.lockFound = false;
                    } else {
                        this.tileSprites[cell + 2 * this.columns].setFrame(k);
                    }
                }
            }
        } else if (this.animStep >= this.animSteps) {
            k = Math.abs(this.random.nextInt() % this.tileKinds);
            if (cell + 2 * this.columns < this.spriteCount && this.tileSprites[cell + 2 * this.columns].getFrame() != this.blankFrame) {
                this.findLockSlot(cell + 2 * this.columns);
                if (this.lockFound) {
                    this.lockSprites[this.lockSlot].setFrame(1);
                    this.lockFound = false;
                } else {
                    this.tileSprites[cell + 2 * this.columns].setFrame(k);
                }
            }
        }

    }

/**
 * Game canvas for the bomb board: grid cursor, tile falls, bomb placement, power purchases with
 * points, and saving progress and scores.
 */

	// Lets the tiles above a vertical run of three cells fall down step by step and refills emptied cells randomly.
	private void shiftColumn(int index) {
		// The same steps repeat below for the cells one and two rows higher. columns is
		// the row width, so the source three rows up is index - 3 * columns; with width
		// 8 and index 30 that is cell 6.
		if (index - 3 * this.columns >= 0 && this.tileSprites[index - 3 * this.columns].getFrame() != this.blankFrame && this.tileSprites[index].getFrame() != this.blankFrame) {
			// The run is index, index - columns and index - 2 * columns, handled in that order.
			findLockSlot(index);
			// The cell holding a closed lock is never overwritten. On the final step the lock
			// sprite switches to frame 1 and the drop ends instead.
			if (index != this.lockCells[this.lockSlot]) {
				if (this.animStep < this.animSteps) {
					// Each call before animStep reaches animSteps slides the
					// source sprite one slice of a tile height. The tile height should divide
					// evenly: 16 px over 4 steps is 4 px per call, and the -16 snap-back then
					// returns the sprite exactly to its slot.
					this.tileSprites[index - 3 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
				} else {
					this.tileSprites[index - 3 * this.columns].move(0, -this.tileSprites[0].getHeight());
					this.tileSprites[index].setFrame(this.tileSprites[index - 3 * this.columns].getFrame());
				}
			}
			if (index != this.lockCells[this.lockSlot]) {
				// Walks up in three-row strides. With columns 9 and index 40, cell 40 took 13's
				// frame; 13 has no source three rows above, so it gets a random frame on commit.
				int offset = 3 * this.columns;
				while (offset < this.spriteCount) {
					if (index - (offset + 3 * this.columns) >= 0 && this.tileSprites[index - (offset + 3 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[index - offset].getFrame() != this.blankFrame) {
						if (this.animStep < this.animSteps) {
							this.tileSprites[index - (offset + 3 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
						} else {
							this.tileSprites[index - (offset + 3 * this.columns)].move(0, -this.tileSprites[0].getHeight());
							this.tileSprites[index - offset].setFrame(this.tileSprites[index - (offset + 3 * this.columns)].getFrame());
						}
					} else if (this.animStep >= this.animSteps) {
						// nextInt() % tileKinds lies in (-tileKinds, tileKinds).
						// Taking abs after the modulo gives 0..tileKinds-1, so -13 % 5 = -3
						// becomes 3.
						int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
						if (index - offset >= 0 && this.tileSprites[index - offset].getFrame() != this.blankFrame) {
							this.tileSprites[index - offset].setFrame(newFrame);
						}
					}
					offset += 3 * this.columns;
				}
			} else if (this.animStep >= this.animSteps) {
				this.lockSprites[this.lockSlot].setFrame(1);
				this.lockFound = false;
			}
		} else if (this.animStep >= this.animSteps) {
			int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
			if (index >= 0 && index < this.spriteCount && this.tileSprites[index].getFrame() != this.blankFrame) {
				findLockSlot(index);
				if (this.lockFound) {
					this.lockSprites[this.lockSlot].setFrame(1);
					this.lockFound = false;
				} else {
					this.tileSprites[index].setFrame(newFrame);
				}
			}
		}
		// index - columns takes from index - 4 * columns.
		if (index - 4 * this.columns >= 0 && this.tileSprites[index - 4 * this.columns].getFrame() != this.blankFrame && this.tileSprites[index - this.columns].getFrame() != this.blankFrame) {
			findLockSlot(index - this.columns);
			if (index - this.columns != this.lockCells[this.lockSlot]) {
				if (this.animStep < this.animSteps) {
					this.tileSprites[index - this.columns - 3 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
				} else {
					this.tileSprites[index - this.columns - 3 * this.columns].move(0, -this.tileSprites[0].getHeight());
					this.tileSprites[index - this.columns].setFrame(this.tileSprites[index - this.columns - 3 * this.columns].getFrame());
				}
			}
			if (index - this.columns != this.lockCells[this.lockSlot]) {
				int offset = 3 * this.columns;
				while (offset < this.spriteCount) {
					if (index - this.columns - (offset + 3 * this.columns) >= 0 && this.tileSprites[index - this.columns - (offset + 3 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[index - this.columns - offset].getFrame() != this.blankFrame) {
						if (this.animStep < this.animSteps) {
							this.tileSprites[index - this.columns - (offset + 3 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
						} else {
							this.tileSprites[index - this.columns - (offset + 3 * this.columns)].move(0, -this.tileSprites[0].getHeight());
							this.tileSprites[index - this.columns - offset].setFrame(this.tileSprites[index - this.columns - (offset + 3 * this.columns)].getFrame());
						}
					} else if (this.animStep >= this.animSteps) {
						int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
						if (index - this.columns - offset >= 0 && this.tileSprites[index - this.columns - offset].getFrame() != this.blankFrame) {
							this.tileSprites[index - this.columns - offset].setFrame(newFrame);
						}
					}
					offset += 3 * this.columns;
				}
			} else if (this.animStep >= this.animSteps) {
				this.lockSprites[this.lockSlot].setFrame(1);
				this.lockFound = false;
			}
		} else if (this.animStep >= this.animSteps) {
			int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
			if (index - this.columns >= 0 && this.tileSprites[index - this.columns].getFrame() != this.blankFrame) {
				findLockSlot(index - this.columns);
				if (this.lockFound) {
					this.lockSprites[this.lockSlot].setFrame(1);
					this.lockFound = false;
				} else {
					this.tileSprites[index - this.columns].setFrame(newFrame);
				}
			}
		}
		// index - 2 * columns takes from index - 5 * columns.
		if (index - 5 * this.columns >= 0 && this.tileSprites[index - 5 * this.columns].getFrame() != this.blankFrame && this.tileSprites[index - 2 * this.columns].getFrame() != this.blankFrame) {
			findLockSlot(index - 2 * this.columns);
			if (index - 2 * this.columns != this.lockCells[this.lockSlot]) {
				if (this.animStep < this.animSteps) {
					this.tileSprites[index - 2 * this.columns - 3 * this.columns].move(0, this.tileSprites[0].getHeight() / this.animSteps);
				} else {
					this.tileSprites[index - 2 * this.columns - 3 * this.columns].move(0, -this.tileSprites[0].getHeight());
					this.tileSprites[index - 2 * this.columns].setFrame(this.tileSprites[index - 2 * this.columns - 3 * this.columns].getFrame());
				}
			}
			if (index - 2 * this.columns != this.lockCells[this.lockSlot]) {
				int offset = 3 * this.columns;
				while (offset < this.spriteCount) {
					if (index - 2 * this.columns - (offset + 3 * this.columns) >= 0 && this.tileSprites[index - 2 * this.columns - (offset + 3 * this.columns)].getFrame() != this.blankFrame && this.tileSprites[index - 2 * this.columns - offset].getFrame() != this.blankFrame) {
						if (this.animStep < this.animSteps) {
							this.tileSprites[index - 2 * this.columns - (offset + 3 * this.columns)].move(0, this.tileSprites[0].getHeight() / this.animSteps);
						} else {
							this.tileSprites[index - 2 * this.columns - (offset + 3 * this.columns)].move(0, -this.tileSprites[0].getHeight());
							this.tileSprites[index - 2 * this.columns - offset].setFrame(this.tileSprites[index - 2 * this.columns - (offset + 3 * this.columns)].getFrame());
						}
					} else if (this.animStep >= this.animSteps) {
						int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
						if (index - 2 * this.columns - offset >= 0 && this.tileSprites[index - 2 * this.columns - offset].getFrame() != this.blankFrame) {
							this.tileSprites[index - 2 * this.columns - offset].setFrame(newFrame);
						}
					}
					offset += 3 * this.columns;
				}
			} else if (this.animStep >= this.animSteps) {
				this.lockSprites[this.lockSlot].setFrame(1);
				this.lockFound = false;
			}
		} else if (this.animStep >= this.animSteps) {
			int newFrame = Math.abs(this.random.nextInt() % this.tileKinds);
			if (index - 2 * this.columns >= 0 && this.tileSprites[index - 2 * this.columns].getFrame() != this.blankFrame) {
				findLockSlot(index - 2 * this.columns);
				if (this.lockFound) {
					this.lockSprites[this.lockSlot].setFrame(1);
					this.lockFound = false;
				} else {
					this.tileSprites[index - 2 * this.columns].setFrame(newFrame);
				}
			}
		}
	}

	/**
	 * updateFrame calls this right after setupLevel on every level change.
	 */
	public final void startTimer() {
		// A running timer is cancelled, so the check below always creates a fresh Timer and
		// task, firing at once and then every 100 ms.
		if (super.timer != null) {
			super.timer.cancel();
			super.timer = null;
		}
		if (super.timer == null) {
			super.timer = new Timer();
			super.timerTask = new GameTickTask(this);
			super.timer.schedule(super.timerTask, 0, 100);
		}
	}

	/**
	 * updateFrame calls this before releaseLevel on every level change.
	 */
	public final void stopTimer() {
		try {
			// Nulling the timer after cancel lets startTimer start a new one. Exceptions here are
			// ignored.
			if (super.timer != null) {
				super.timer.cancel();
				super.timer = null;
			}
		} catch (Exception unused) {
		}
	}

	/**
	 * Board keys need all of these: not paused, no info box, busy at 0, a loaded level, no popup,
	 * and fewer than giftTotal markers home. Keys 7, 9, # and * are checked outside that gate.
	 */
	public final void onKeyAction(int keyCode) {
		int gameAction = getGameAction(keyCode);
		getGraphics();
		if (!super.paused) {
			if (!super.infoBoxOpen && this.busy == 0 && this.levelLoaded > 0 && !super.popupOpen && super.starCount < this.giftTotal && !super.paused) {
				// The number keys give the same moves as the game actions.
				if (gameAction == Canvas.RIGHT || keyCode == Canvas.KEY_NUM6) {
					// Right is refused in the last column: with columns 9, cursor 8 gives 9 % 9 ==
					// 0. The tile to the right must also not be empty.
					if (((this.cursor + 1) % this.columns) != 0 || this.cursor == 0) {
						if (this.tileSprites[this.cursor + 1].getFrame() != this.blankFrame) {
							this.cursor++;
							// Any cursor move clears blastShape, so drawBombPreview chooses the
							// shape again.
							this.blastShape = 0;
							// The cursor sprite moves one tile width from where it is now.
							super.cursorSprite.setPosition(super.cursorSprite.getX() + this.tileSprites[0].getWidth(), super.cursorSprite.getY());
						}
					}
				}
				if (gameAction == Canvas.LEFT || keyCode == Canvas.KEY_NUM4) {
					// Left is refused in column 0: cursor 9 gives 9 % 9 == 0.
					if ((this.cursor % this.columns) != 0 || this.cursor == 1) {
						if (this.tileSprites[this.cursor - 1].getFrame() != this.blankFrame) {
							this.cursor--;
							this.blastShape = 0;
							super.cursorSprite.setPosition(super.cursorSprite.getX() - this.tileSprites[0].getWidth(), super.cursorSprite.getY());
						}
					}
				}
				if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
					// FIRE only queues selectPressed; updateFrame acts on it.
					if (this.boardSettled) {
						// Selection is refused once all four giftDelivered flags are set.
						if (!(super.giftDelivered[0] && super.giftDelivered[1] && super.giftDelivered[2] && super.giftDelivered[3]) && !this.selectPressed) {
							this.selectPressed = true;
						}
					}
				}
				if (gameAction == Canvas.DOWN || keyCode == Canvas.KEY_NUM8) {
					// Down needs a non-empty row below the cursor, and up needs one above it.
					if ((this.cursor + this.columns) < this.spriteCount && this.tileSprites[this.cursor + this.columns].getFrame() != this.blankFrame) {
						this.cursor += this.columns;
						this.blastShape = 0;
						super.cursorSprite.setPosition(super.cursorSprite.getX(), super.cursorSprite.getY() + this.tileSprites[0].getHeight());
					}
				}
				if (gameAction == Canvas.UP || keyCode == Canvas.KEY_NUM2) {
					if (this.cursor >= this.columns && this.tileSprites[this.cursor - this.columns].getFrame() != this.blankFrame) {
						this.cursor -= this.columns;
						this.blastShape = 0;
						super.cursorSprite.setPosition(super.cursorSprite.getX(), super.cursorSprite.getY() - this.tileSprites[0].getHeight());
					}
				}
				// Key 1 arms a bomb when one is owned, no blast is running, no popup is open and
				// none is armed yet. Pressed while a bomb is armed, it disarms it.
				if (keyCode == Canvas.KEY_NUM1) {
					if (super.bombsOwned > 0 && !this.bombExploding && !super.popupOpen && !this.bombArmed) {
						this.selectionSprite.setVisible(false);
						if (!this.bombExploding) {
							this.bombArmed = true;
						}
					} else if (this.bombArmed) {
						this.bombArmed = false;
					}
				}
			}
			// From level 6, keys 9 and 7 open the time or bomb purchase, unless that marker is
			// already flying.
			if (keyCode == Canvas.KEY_NUM9 && super.currentLevel >= 6 && !super.timerMarker.isVisible()) {
				this.buyingTime = true;
				super.popupOpen = true;
				repaint();
			} else if (keyCode == Canvas.KEY_NUM7 && super.currentLevel >= 6 && !super.bombMarker.isVisible()) {
				this.buyingBomb = true;
				super.popupOpen = true;
				repaint();
			}
			// # closes an affordable purchase dialog without buying. An unaffordable one is closed
			// by FIRE below.
			if (keyCode == Canvas.KEY_POUND) {
				if (this.buyingBomb && super.score >= 3500) {
					super.popupOpen = false;
					this.buyingBomb = false;
				}
				if (this.buyingTime && super.score >= 2500) {
					super.popupOpen = false;
					this.buyingTime = false;
				}
			}
			// * confirms a purchase. A bomb costs 3500 points and extra time 2500, and time also
			// sets timeBonus to 40. Both costs are taken only after the balance check, so the
			// points never go negative.
			if (keyCode == Canvas.KEY_STAR) {
				if (this.buyingBomb && super.score >= 3500) {
					super.bombMarker.setPosition(5, getHeight() - super.bombMarker.getHeight());
					super.bombMarker.setVisible(true);
					if (super.score >= 3500) {
						super.score -= 3500;
					}
					super.popupOpen = false;
					this.buyingBomb = false;
				}
				if (this.buyingTime && super.score >= 2500) {
					super.timerMarker.setPosition(5, getHeight() - super.bombMarker.getHeight());
					super.timerMarker.setVisible(true);
					this.timeBonus = 40;
					if (super.score >= 2500) {
						super.score -= 2500;
					}
					super.popupOpen = false;
					this.buyingTime = false;
				}
			}
		}
		// FIRE or 5 dismisses a message, a plain dialog, or a purchase the player can't afford.
		// With 3000 points a bomb dialog closes here, while an affordable one waits for * or #.
		if (this.levelLoaded > 0 && (!this.buyingBomb || this.buyingBomb && super.score < 3500) && (!this.buyingTime || this.buyingTime && super.score < 2500) && (super.popupOpen && !super.paused || super.infoBoxOpen)) {
			if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
				super.popupOpen = false;
				super.infoBoxOpen = false;
				super.paused = false;
				this.buyingBomb = false;
				this.buyingTime = false;
			}
		}
	}

	public final void onPointerAction(int x, int y) {
		if (!super.paused) {
			if (this.buyingBomb || this.buyingTime) {
				if (x >= 0 && x <= 50 && y >= getHeight() - 50 && y < getHeight()) {
					onKeyAction(Canvas.KEY_STAR);
				}
				if (x >= getWidth() - this.timerImage.getWidth() && x <= getWidth() && y >= getHeight() - 50 && y < getHeight()) {
					onKeyAction(Canvas.KEY_POUND);
				}
			}
			if (super.timeLeft > 0 && !this.levelCleared && !super.infoBoxOpen && this.busy == 0 && this.levelLoaded > 0 && !super.popupOpen && super.starCount < this.giftTotal && !super.paused) {
				if (x >= 0 && x <= super.buyBombImage.getWidth() && y >= getHeight() / 2 && y <= (getHeight() / 2) + super.buyBombImage.getHeight() && super.currentLevel >= 6 && !super.bombMarker.isVisible()) {
					onKeyAction(Canvas.KEY_NUM7);
				}
				if (x >= 0 && x <= super.buyBombImage.getWidth() && y > (getHeight() / 2) + super.buyBombImage.getHeight() && y <= (getHeight() / 2) + (super.buyBombImage.getHeight() * 2) && super.currentLevel >= 6 && !super.bombMarker.isVisible()) {
					onKeyAction(Canvas.KEY_NUM9);
				}
				if (x >= 0 && x <= super.bombButton.getWidth() + 5 && y >= (getHeight() / 2) - (super.bombButton.getHeight() * 2) && y < getHeight() / 2) {
					onKeyAction(Canvas.KEY_NUM1);
				}
				if (this.boardSettled && (!super.giftDelivered[0] || !super.giftDelivered[1] || !super.giftDelivered[2] || !super.giftDelivered[3]) && !this.selectPressed && this.busy == 0) {
					for (int cell = 0; cell < this.spriteCount; cell++) {
						if (this.tileSprites[cell].getFrame() != this.blankFrame && !this.selectPressed && x > this.tileSprites[cell].getX() && x < this.tileSprites[cell].getX() + this.tileSprites[0].getWidth() && y > this.tileSprites[cell].getY() && y < this.tileSprites[cell].getY() + this.tileSprites[0].getHeight()) {
							if (this.cursor != cell) {
								this.cursor = cell;
								this.blastShape = 0;
								super.cursorSprite.setPosition(
										this.tileSprites[this.cursor].getX(),
										this.tileSprites[this.cursor].getY());
								if (this.bombArmed && this.mode == 1 || !this.bombArmed) {
									this.selectPressed = true;
								}
							} else {
								this.selectPressed = true;
							}
							repaint();
							break;
						}
					}
				}
			}
		}
		if (this.levelLoaded > 0 && (!this.buyingBomb || this.buyingBomb && super.score < 3500) && (!this.buyingTime || this.buyingTime && super.score < 2500) && (super.popupOpen || super.infoBoxOpen) && x >= (getWidth() / 2) - (super.panelWidth / 2) && x <= (getWidth() / 2) + (super.panelWidth / 2) && y >= (getHeight() / 2) - (super.panelHeight / 2) && y < (getHeight() / 2) + (super.panelHeight / 2)) {
			super.popupOpen = false;
			super.infoBoxOpen = false;
			super.paused = false;
			this.buyingBomb = false;
			this.buyingTime = false;
			repaint();
		}
		repaint();
	}

	public final void onKeyRepeated(int keyCode) {
		getGameAction(keyCode);
		getGraphics();
	}

	public final void onKeyReleased(int keyCode) {
		getGameAction(keyCode);
		getGraphics();
	}

	public final void saveProgress() {
		if (super.savedData != null) {
			int[] savedStars = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
			int i = 0;
			super.recordStore.open("SampleGame");
			super.savedData = super.recordStore.readRecords();
			super.recordStore.close();
			RecordStoreHelper.delete("SampleGame");
			// Stored layout: the unlocked level first, then one star count per level. Fewer than
			// 13 entries leaves both at 0, so the current values win. savedStars has 12 slots, so
			// levelStars may hold at most 12.
			if (super.savedData.size() > 12) {
				i = Integer.parseInt(super.savedData.elementAt(0).toString());
				for (int level = 0; level < super.levelStars.length; level++) {
					savedStars[level] = Integer.parseInt(super.savedData.elementAt(level + 1).toString());
				}
			}
			if (super.savedData.size() > 0) {
				super.savedData.removeAllElements();
			}
			if (i < super.unlockedLevel) {
				i = super.unlockedLevel;
			}
			for (int level = 0; level < super.levelStars.length; level++) {
				if (savedStars[level] < super.levelStars[level]) {
					savedStars[level] = super.levelStars[level];
				}
			}
			if (super.savedData.size() == 0) {
				super.recordStore.open("SampleGame");
				super.recordStore.write(String.valueOf(i));
				for (i = 0; i < super.levelStars.length; i++) {
					super.recordStore.write(String.valueOf(savedStars[i]));
				}
				super.recordStore.close();
			}
		}
	}

	public final void saveBombsAndScore() {
		if (super.bombScoreData != null) {
			// Old contents are read and discarded, then the store is deleted and rewritten with
			// the bomb count before the score. Readers must expect that order.
			super.recordStore.open("BombScore");
			super.bombScoreData = super.recordStore.readRecords();
			super.recordStore.close();
			RecordStoreHelper.delete("BombScore");
			if (super.bombScoreData.size() > 0) {
				super.bombScoreData.removeAllElements();
			}
			super.recordStore.open("BombScore");
			super.recordStore.write(String.valueOf(super.bombsOwned));
			super.recordStore.write(String.valueOf(super.score));
			super.recordStore.close();
		}
	}

	public final void saveHighScore() {
		if (super.highScores != null) {
			super.recordStore.open("HighScore1");
			super.highScores = super.recordStore.readRecords();
			super.recordStore.close();
			RecordStoreHelper.delete("HighScore1");
			if (super.highScores.size() > 0) {
				// The last stored entry is the saved high score. The larger of it and bestScore is
				// written back as the only record.
				super.savedHighScore = Integer.parseInt(super.highScores.elementAt(super.highScores.size() - 1).toString());
			}
			if (super.highScores.size() > 0) {
				super.highScores.removeAllElements();
			}
			if (super.savedHighScore < super.bestScore) {
				super.savedHighScore = super.bestScore;
			}
			super.recordStore.open("HighScore1");
			super.recordStore.write(String.valueOf(super.savedHighScore));
			super.recordStore.close();
		}
	}

	public final void destroyMidlet() {
		try {
			this.midlet.destroyApp(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.midlet.notifyDestroyed();
	}
}
