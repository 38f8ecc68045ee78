import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BombScreen extends BaseGameCanvas {

	private int rectCount, columnCount;

	private Sprite[] backBtns = { null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null }, blastSprites = { null, null, null, null, null, null, null, null, null, null };

	private int gridIdx;
	private int idx;
	private int idx1;
	private int bfrIdx;
	private int bombFrame;

	private Sprite backgroundSprite, spr, spr2;

	private Image imgExplosion, imgBomb;

	private int[] jumpArr = { -1 };
	private int actionId;

	private InputStream is;

	private boolean finished;

	private boolean bombFound;

	int tick;
	int bombs;

	private StringBuffer sb;
	private int count;
	private int level;

	private boolean letterMsgLock;
	private boolean levelMsgLock;
	private boolean bombLock;

	private int animCounter;

	private Sprite[] animSpr = new Sprite[4];

	// Draws the blast overlay for the current cell, choosing its shape from the free neighbouring cells
	private void drawLanguageMenu(Graphics g) {
		try {
			if (bombLock && !paused) {
				for(int i = 0; i < spriteArrays.length; i++) {
					spriteArrays[i].setVisible(true);
				}
				if (actionId == 1) {
					g.drawImage(Image.createImage("/midle.png"), spriteArrays[gridIdx].getX() - spriteArrays[gridIdx].getWidth(),
							spriteArrays[gridIdx].getY() - spriteArrays[gridIdx].getHeight(), 0);
				} else if (actionId == 2) {
					g.drawImage(Image.createImage("/down_right.png"), spriteArrays[gridIdx].getX() - 2 * spriteArrays[gridIdx].getWidth(),
							spriteArrays[gridIdx].getY() - 2 * spriteArrays[gridIdx].getHeight(), 0);
				} else if (actionId == 3) {
					g.drawImage(Image.createImage("/down_left.png"), spriteArrays[gridIdx].getX(),
							spriteArrays[gridIdx].getY() - 2 * spriteArrays[gridIdx].getHeight(), 0);
				} else if (actionId == 4) {
					g.drawImage(Image.createImage("/top_right.png"), spriteArrays[gridIdx - 2].getX(), spriteArrays[gridIdx].getY(), 0);
				} else if (actionId == 5) {
					g.drawImage(Image.createImage("/top_left.png"), spriteArrays[gridIdx].getX(), spriteArrays[gridIdx].getY(), 0);
				} else if (actionId == 6) {
					g.drawImage(Image.createImage("/top.png"), spriteArrays[gridIdx].getX(), spriteArrays[gridIdx].getY(), 0);
				} else if (actionId == 7) {
					g.drawImage(Image.createImage("/2.png"), spriteArrays[gridIdx].getX(),
							spriteArrays[gridIdx - columnCount].getY(), 0);
				}
			}
			// Once a shape is chosen it is kept in actionId, and the block above redraws it on
			// later paints without testing the cells again.
			if (bombLock && !paused) {
				for(int i = 0; i < spriteArrays.length; i++) {
					spriteArrays[i].setVisible(true);
				}
				if (actionId == 0) {
					// Each "% columnCount" test keeps a neighbour on the current row. For example,
					// with columnCount 5 and gridIdx 9, (9 + 1) % 5 == 0, so the cell to the right
					// would wrap to the next row and this shape is skipped.
					if (((gridIdx - 1) % columnCount) != 0) {
						if (((gridIdx - 1) % columnCount) != 0) {
							if (((gridIdx + 1) % columnCount) != 0) {
								// A cell counts as free while its frame is below bombFrame. Every
								// cell the shape covers must be free.
								if (!(spriteArrays[(gridIdx)].getFrame() >= bombFrame)) {
									if (!(spriteArrays[(gridIdx + 1)].getFrame() >= bombFrame)) {
										if (!(spriteArrays[(gridIdx - 1)].getFrame() >= bombFrame)) {
											if (!(spriteArrays[(gridIdx + columnCount)].getFrame() >= bombFrame)) {
												if (!(spriteArrays[(gridIdx - columnCount)].getFrame() >= bombFrame)) {

													// midle is drawn one cell left of and one cell above
													// the current cell, so it covers the 3x3 block
													// centred on gridIdx.
													g.drawImage(Image.createImage("/midle.png"),
															spriteArrays[gridIdx].getX() - spriteArrays[gridIdx].getWidth(),
															spriteArrays[gridIdx].getY() - spriteArrays[gridIdx].getHeight(), 0);
													actionId = 1;
												}
											}
										}
									}
								}
							}
						}
					}
				}
				// Every shape test below runs only while actionId is still 0, so the first match
				// wins. The order is midle, down_right, down_left, top_right, top_left, then 7 and
				// finally 6.
				if (actionId == 0) {
					// The part after || passes whenever at least two full rows lie above (gridIdx
					// >= 2 * columnCount), whatever the column tests say.
					if ((((gridIdx - 2) % columnCount) != 0 && ((gridIdx - 1) % columnCount) != 0
							&& (gridIdx > (rectCount - (2 * columnCount)))) || !((gridIdx - (2 * columnCount)) < 0)) {
						if (!(spriteArrays[(gridIdx)].getFrame() >= bombFrame)) {
							if (!(spriteArrays[(gridIdx - 2)].getFrame() >= bombFrame)) {
								if (!(spriteArrays[(gridIdx - 1)].getFrame() >= bombFrame)) {
									if (!(spriteArrays[(gridIdx - columnCount)].getFrame() >= bombFrame)) {
										if (!(spriteArrays[(gridIdx - (2 * columnCount))].getFrame() >= bombFrame)) {

											// down_right is anchored two cells left and two cells
											// up, so it covers the block that ends at gridIdx.
											g.drawImage(Image.createImage("/down_right.png"),
													spriteArrays[gridIdx].getX() - (2 * spriteArrays[gridIdx].getWidth()),
													spriteArrays[gridIdx].getY() - (2 * spriteArrays[gridIdx].getHeight()), 0);
											actionId = 2;
										}
									}
								}
							}
						}
					}
				}
				if (actionId == 0) {
					if (((gridIdx + 4) % columnCount) != 0) {
						if (((gridIdx + 2) % columnCount) != 0) {
							if (((gridIdx + 3) % columnCount) != 0) {
								if (gridIdx > (3 * columnCount)) {
									if (!((gridIdx - (2 * columnCount)) < 0)) {
										if (!(spriteArrays[(gridIdx)].getFrame() >= bombFrame)) {
											if (!(spriteArrays[(gridIdx + 2)].getFrame() >= bombFrame)) {
												if (!(spriteArrays[(gridIdx + 1)].getFrame() >= bombFrame)) {
													if (!(spriteArrays[(gridIdx - columnCount)].getFrame() >= bombFrame)) {
														if (!(spriteArrays[(gridIdx - (2 * columnCount))].getFrame() >= bombFrame)) {
															g.drawImage(Image.createImage("/down_left.png"),
																	spriteArrays[gridIdx].getX(),
																	spriteArrays[gridIdx].getY() - (2 * spriteArrays[gridIdx].getHeight()),
																	0);
															actionId = 3;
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
				if (actionId == 0) {
					if (((gridIdx - 3) % columnCount) != 0) {
						if (((gridIdx - 2) % columnCount) != 0) {
							if (gridIdx > columnCount) {
								if ((gridIdx + (2 * columnCount)) < (rectCount - columnCount)) {
									if (!(spriteArrays[(gridIdx)].getFrame() >= bombFrame)) {
										if (!(spriteArrays[(gridIdx)].getFrame() >= bombFrame)) {
											if (!(spriteArrays[(gridIdx - 2)].getFrame() >= bombFrame)) {
												if (!(spriteArrays[(gridIdx - 1)].getFrame() >= bombFrame)) {
													if (!(spriteArrays[(gridIdx + columnCount)].getFrame() >= bombFrame)) {
														if (!(spriteArrays[(gridIdx + (2 * columnCount))]
																.getFrame() >= bombFrame)) {

															g.drawImage(Image.createImage("/top_right.png"),
																	spriteArrays[gridIdx - 2].getX(), spriteArrays[gridIdx].getY(), 0);
															actionId = 4;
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
				if (actionId == 0) {
					if (gridIdx > columnCount) {
						if ((gridIdx + (2 * columnCount)) < (rectCount - columnCount)) {
							if (((gridIdx + 3) % columnCount) != 0) {
								// top_left also needs the cell to the left to show bfrIdx and the
								// cell two to the right not to show it.
								if (!(spriteArrays[(gridIdx + 2)].getFrame() == bfrIdx)) {
									if (spriteArrays[(gridIdx - 1)].getFrame() == bfrIdx) {
										if (!(spriteArrays[(gridIdx)].getFrame() >= bombFrame)) {
											if (!(spriteArrays[(gridIdx + 2)].getFrame() >= bombFrame)) {
												if (!(spriteArrays[(gridIdx + 1)].getFrame() >= bombFrame)) {
													if (!(spriteArrays[(gridIdx + columnCount)].getFrame() >= bombFrame)) {
														if (!(spriteArrays[(gridIdx + (2 * columnCount))]
																.getFrame() >= bombFrame)) {

															g.drawImage(Image.createImage("/top_left.png"),
																	spriteArrays[gridIdx].getX(), spriteArrays[gridIdx].getY(), 0);
															actionId = 5;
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
				// actionId 7 needs only the cell itself and the one directly above to be free. It
				// is drawn from the row above (gridIdx - columnCount).
				if (actionId == 0) {
					if ((gridIdx - columnCount) > 0) {
						if (!(spriteArrays[(gridIdx)].getFrame() >= bombFrame)) {
							if (!(spriteArrays[(gridIdx - columnCount)].getFrame() >= bombFrame)) {
								actionId = 7;
							}
						}
					}
				}

				// If the current cell itself holds a bomb frame, actionId stays 0 and the choice
				// is tried again on the next paint.
				if (actionId == 0) {
					if ((spriteArrays[(gridIdx)].getFrame() >= bombFrame)) {
						actionId = 0;
					} else {
						actionId = 6;
					}
				}
			}
		} catch (Exception e) {

		}
	}

	public final void drawLevel(Graphics g) {
		try {
			if (currentLevel < 13) {
				if (backgroundSprite != null)
					backgroundSprite.paint(g);
				g.setColor(0x180006);
				g.fillRect(0, 53, getWidth(), 246);
				// Face 0 is FACE_SYSTEM and size 0 is SIZE_MEDIUM.
				g.setFont(Font.getFont(0, Font.STYLE_BOLD, 0));
				g.setColor(0xffffff);
				// Anchor 0x14 is TOP | LEFT, 0x28 is BOTTOM | RIGHT, 0x24 is BOTTOM | LEFT and
				// 0x21 is BOTTOM | HCENTER.
				g.drawImage(barImage, 0, 50, 0x14);
				g.drawString("" + BaseGameCanvas.messages[25] + score, 0, 57, 0x14);
				g.setFont(Font.getFont(0, Font.STYLE_BOLD, 0));
				g.drawString(":" + (4 - animCounter), spr.getX() + spr.getWidth(), 15, 0x14);
				g.setFont(Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_SMALL));
				g.setColor(0xffffff);
				g.drawString(BaseGameCanvas.messages[16], 70, 15, 0x14);
				g.drawString(currentLevel + "", 121, 15, 0x14);
				if (hintCount > 0)
					g.drawString(hintCount + "", 214, 15, 0x14);
				else
					g.drawString("0", 214, 15, 0x14);
				g.drawString(missCount + "", 171, 15, 0x14);
				if (currentLevel >= 6) {
					g.drawImage(upperSideImage, 0, getHeight() / 2, 0x14);
					g.drawImage(lowerSideImage, 0, getHeight() / 2 + upperSideImage.getHeight() + 5, 0x14);
				}
				// The character advances one frame every fifth tick while bombLock is on, and
				// otherwise shows frame 0.
				if (tick % 5 == 0 && bombLock) {
					characterSprite.nextFrame();
				}

				else if (!bombLock)
					characterSprite.setFrame(0);
				if (!menuOpen)
					characterSprite.setPosition(0, getHeight() / 2 - 2 * characterSprite.getHeight());
				characterSprite.paint(g);
				// The overlay is painted before the grid sprites, so the grid cells are drawn on
				// top of it.
				drawLanguageMenu(g);
				
				for (int j = 0; j < rectCount; j++) {
					if (spriteArrays[j] != null)
						spriteArrays[j].paint(g);
				}
				for (int j = 0; j < animSpr.length; j++) {
					if (animSpr[j] != null && !collected[j])
						animSpr[j].paint(g);
				}
				for (int j = 0; j < blastSprites.length; j++) {
					if (blastSprites[j] != null && blastSprites[j].isVisible()) {
						blastSprites[j].paint(g);
					}
				}
				// Only the first jumpArr.length buttons are painted, so jumpArr must stay no
				// longer than backBtns, which has 18 slots.
				for (int j = 0; j < jumpArr.length; j++) {
					if (backBtns[j] != null)
						backBtns[j].paint(g);
				}
				if (spr != null) {
					spr.paint(g);
					if (!finished) {

						for (int i = 0; i < collectSprites.length; i++) {
							if (!paused && collected[i] && !correctFlag) {
								// Collected sprites first rise 8 px per paint, then slide left 8
								// px per paint. The snap below stops them from overshooting the
								// target.
								if (collectSprites[i].getY() > targetY[i]) {
									collectSprites[i].move(0, -8);
								} else if (collectSprites[i].getY() <= targetY[i] && collectSprites[i].getX() > targetX[i]) {
									collectSprites[i].move(-8, 0);
								}
								if (collectSprites[i].getY() <= targetY[i] && collectSprites[i].getX() <= targetX[i]) {
									collectSprites[i].setPosition(targetX[i], targetY[i]);
									// The visibility check makes animCounter count each collected
									// sprite once. The value drawn as 4 - animCounter reaches 0
									// after four.
									if (collectSprites[i].isVisible() && collected[i]) {
										animCounter++;
										collectSprites[i].setVisible(false);
									}
								}
							}
							if (collectSprites[i] != null)
								collectSprites[i].paint(g);
						}
					}
				}
				if (mark != null)
					mark.paint(g);
				if (spr2 != null)
					spr2.paint(g);
				if (imageXSprite.isVisible() && !paused && !correctFlag) {
					if (imageXSprite.getY() > 20) {
						imageXSprite.move(0, -6);
					}
					if (imageXSprite.getY() <= 20
							&& imageXSprite.getX() < (getWidth() - (9 * imgExplosion.getWidth() / 2) - imgBomb.getWidth())) {
						imageXSprite.move(6, 0);
					}
					// Once the target x is reached, or starCount reaches bombs, missCount rises by
					// one. Hiding the sprite keeps the outer isVisible test from counting it
					// again.
					if (imageXSprite.getX() >= (getWidth() - (9 * imgExplosion.getWidth() / 2) - imgBomb.getWidth())
							&& imageXSprite.getY() <= 20 && imageXSprite.isVisible() || (starCount >= bombs)) {
						missCount++;
						imageXSprite.setVisible(false);
					}
					if (imageXSprite != null)
						imageXSprite.paint(g);
				}
				if (coinSprite.isVisible() && !paused && !correctFlag) {
					int temp = (getWidth() - coinSprite.getWidth() - 30);
					if (coinSprite.getY() > 21) {
						coinSprite.move(0, -5);
					}
					if (coinSprite.getY() <= 21 && coinSprite.getX() < temp) {
						coinSprite.move(5, 0);
					}
					// Like imageXSprite, the coin adds level to hintCount only once, because it is
					// hidden straight away.
					if (coinSprite.getX() >= temp && coinSprite.getY() <= 21 && coinSprite.isVisible()
							|| (starCount >= bombs)) {
						hintCount += level;
						coinSprite.setVisible(false);
					}
					if (coinSprite != null)
						coinSprite.paint(g);
				}
				if (correctFlag && !paused && !finished && hintCount > 0) {
					if (currentLevel < 6) {
						if (score == 0 && currentLevel == 1) {
							g.drawImage(Image.createImage("/popup.png"), getWidth() / 2, getHeight() / 2,
									Graphics.HCENTER | Graphics.VCENTER);
						}

						else {
							if (score != 0) {
								g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2,
										Graphics.HCENTER | Graphics.VCENTER);
								drawWrappedText(g, BaseGameCanvas.messages[19], normalFont,
										getWidth() / 2, getHeight() / 2 - 3 * normalFont.getHeight() / 2, 50,
										0xFFFFFF, 0x11);
							Image img = Image.createImage("/tiles.png");
							// tiles.png is cut into a 5 x 3 grid. Frame 10 is the first cell of
							// the third row.
							Sprite spr = new Sprite(img, img.getWidth() / 5, img.getHeight() / 3);
							spr.setFrame(10);
							spr.setPosition(getWidth() / 2 + 50, getHeight() / 2 - 3 * normalFont.getHeight() / 2 - spr.getHeight() / 2);
							spr.paint(g);
							}
						}
					}
					
					else {
						g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2,
								Graphics.HCENTER | Graphics.VCENTER);
						if (levelMsgLock) {
							// These score limits, 3500 here and 2500 for letterMsgLock, are the
							// same ones that choose the soft-key labels further down.
							if (score < 3500)
								drawWrappedText(g, BaseGameCanvas.messages[23], normalFont,
										getWidth() / 2, getHeight() / 2 - 2 * normalFont.getHeight(), 50, 0xffffff,
										0x11);
							else
								drawWrappedText(g, BaseGameCanvas.messages[20], normalFont, getWidth() / 2, getHeight() / 2
										- 4 * normalFont.getHeight(), 50, 0xffffff, 0x11);
						}

						else if (letterMsgLock) {
							if (score < 2500)
								drawWrappedText(g, BaseGameCanvas.messages[23], normalFont,
										getWidth() / 2, getHeight() / 2 - 2 * normalFont.getHeight(), 50, 0xffffff,
										0x11);
							else
								drawWrappedText(g, BaseGameCanvas.messages[21], normalFont, getWidth() / 2, getHeight() / 2
										- 4 * normalFont.getHeight(), 50, 0xffffff, 0x11);
						}
					}
				}
				if (finished && !paused) {
					if (currentLevel < 12) {
						drawLevelComplete(g);
					} else
						drawGameComplete(g);
				}

				if (hintCount <= 0 && !paused) {
					if (currentLevel > 2 && currentLevel != 12) {
						// currentLevel > 2 keeps the indexes currentLevel - 3 .. currentLevel - 1
						// inside levelStars.
						if (levelStars[currentLevel - 3] == 5 && levelStars[currentLevel - 2] == 5
								&& levelStars[currentLevel - 1] >= 3 && unlockedLevel <= (currentLevel + 1)) {
							try {
								if (!paused) {
									Image img2 = Image.createImage("/box4.png");
									g.drawImage(img2, getWidth() / 2, getHeight() / 2, Graphics.HCENTER
											| Graphics.VCENTER);
									g.setFont(titleFont);
									g.setColor(0xffffff);
									drawWrappedText(g, BaseGameCanvas.messages[24], normalFont,
											getWidth() / 2, getHeight() / 2 - 2 * normalFont.getHeight(), 50, 0xffffff,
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
				if (!letterMsgLock && !levelMsgLock && !gameOver) {
					if (pauseBtnOn)
						pauseButton.setFrame(1);
					else
						pauseButton.setFrame(0);
					pauseButton.paint(g);
					g.drawImage(Image.createImage("/icon/icon2.png"), getWidth() / 2, getHeight(), 0x21);
					g.setColor(0xffffff);
					g.setFont(titleFont);
					g.drawString("" + BaseGameCanvas.messages[30], getWidth(), getHeight(), 0x28);
				}

				else if ((levelMsgLock && score >= 3500) || (letterMsgLock && score >= 2500)) {
					if (!paused) {
						g.setColor(0xffffff);
						g.setFont(titleFont);
						g.drawString("" + BaseGameCanvas.messages[18], getWidth(), getHeight(), 0x28);
						g.drawString("" + BaseGameCanvas.messages[17], 0, getHeight(), 0x24);
					}
				}
				if (finished && currentLevel >= 12)
					drawGameComplete(g);

				if (pauseBtnOn && paused && !gameOver) {
					drawPauseMenu(g);
				} else if (gameOver) {
					drawGameOver(g);
				}
				
				if (menuOpen && !gameOver) {
					drawMenu(g);
				}
			}
		} catch (Exception e) {
			// An exception stops the rest of this frame's drawing. Later parts such as the menus
			// are not drawn on that paint.
			e.printStackTrace();
		}
	}

	// Releases the references to the level's sprites, images and stream
	private void stopMusic() {
		count = 0;

		// Only the first rectCount entries of spriteArrays are cleared.
		for (int i = 0; i < rectCount; i++) {
			if (spriteArrays[i] != null) {
				spriteArrays[i] = null;
			}
		}
		for (int i = 0; i < blastSprites.length; i++) {
			if (blastSprites[i] != null)
				blastSprites[i] = null;
		}
		for (int i = 0; i < backBtns.length; i++) {
			if (backBtns[i] != null)
				backBtns[i] = null;
		}
		
		if (imageXSprite != null)
			imageXSprite = null;

		if (imgBomb != null)
			imgBomb = null;
		if (imgExplosion != null)
			imgExplosion = null;

		if (imgExplosion != null)
			imgExplosion = null;

		if (coinSprite != null)
			coinSprite = null;
		if (backgroundSprite != null)
			backgroundSprite = null;
		if (sb != null)
			sb = null;
		if (is != null)
			is = null;
		if (spr2 != null)
			spr2 = null;
	}

	/**
	 * Finds the last slot whose value equals k and whose button shows frame 0. If none matches,
	 * idx1 points to the last slot and bombFound keeps its earlier value.
	 */
	private void findSlotX(int k) {

		idx1 = jumpArr.length - 1;
		for (int i = 0; i < jumpArr.length; i++) {
			// The short-circuit means getFrame is only called on slots whose value matches k.
			if (k == jumpArr[i] && backBtns[i].getFrame() == 0) {
				idx1 = i;
				bombFound = true;
			}
		}
	}

	/**
	 * Same search as findSlotX, but the result goes to idx.
	 */
	private void findSlotY(int k) {

		idx = jumpArr.length - 1;
		for (int i = 0; i < jumpArr.length; i++) {
			if (k == jumpArr[i] && backBtns[i].getFrame() == 0) {
				idx = i;
				bombFound = true;
			}
		}
	}

}
