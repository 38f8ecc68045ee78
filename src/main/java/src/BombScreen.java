import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// Game screen of the bomb puzzle: loads the assets and the level file and lays out the board.
public final class BombScreen extends BaseGameCanvas {
	private EMidlet midlet;
	private Random random;

	// Layout and gameplay variables.
	private int activeIndex, comboY, comboZ, comboCount, chainCount, boardLeft, boardTop,
			blankFrame, frameCount, readByte, spriteCount, columns, cursor, pendingIndex,
			anchor0, anchor1, anchor2, anchor3, animStep, animSteps, bonusTimer, bonusFlag,
			dropCount, dropLimit, mode, stepCount, counter, alarmFired, bottomRow, levelVariant, bonusStep,
			explosionTimer, actionType;
	int levelPoints, bonusTotal, levelCombo, levelCounter;
	private int[] anchorIndices = { -1 };

	// Gameplay state flags.
	private boolean flagLevelClear, doubleMatch, flagTimerActive, flagGiftReady,
			flagGiftCollected, edgeMatch, bonusSweep,
			flagBombPlaced, flagChainRunning, flagDropping,
			diagonalMatchA, diagonalMatchB, columnMatch;
	private boolean flagSoundOn, flagVibrateOn, flagBonusAvailable, bombFlag;
	private boolean[] cellFlags = { false, false, false, false, false };
	private boolean actionRunning, actionPending, boardSettled, flagInputLocked;
	private boolean flagMusicOn;
	private boolean flagExtraLife;

	private Image effectImage, bannerImage;
	/**
	 * There are 81 slots for the 9x9 board, so spriteCount and every cell index must stay below
	 * 81.
	 */
	private Sprite[] tileSprites = new Sprite[81];
	private Sprite[] buttons = { null, null, null, null, null, null, null, null, null, null, null, null, null, null,
			null, null, null, null, };
	private Sprite[] blastSprites = { null, null, null, null, null, null, null, null, null, null };
	private Sprite backgroundSprite, gaugeSprite, cursorSprite2;
	private InputStream dataStream;
	private StringBuffer levelText;
	private boolean finished2;
	private int blinkCounter;
	private int animCounter;
	private Sprite[] effectSprites = new Sprite[4];
	int tickCount = 0;

	public BombScreen(EMidlet midlet) {
		super();
		this.midlet = midlet;
		random = new Random();
		currentLevel = 1;
		levelVariant = 0;
		menuIndex = 2;
	}

	public final void loadLevelData() {
		playMusic("menu.mid");
		playEffect("Ingame.mid");
	}

	public final void initAssets() {
		// Records are read only when cacheData already exists. The last two entries are taken as
		// missCount and then score, so a non-empty store needs at least two of them.
		if (cacheData != null) {
			recordStore.openStore("BombScore");
			cacheData = recordStore.readRecords();
			recordStore.closeStore();
			if (cacheData.size() > 0) {
				missCount = Integer
						.parseInt(cacheData.elementAt(cacheData.size() - 2).toString());
				score = Integer
						.parseInt(cacheData.elementAt(cacheData.size() - 1).toString());
			}
		}
	}

	public final void setupLevel() {
		try {
			levelText = new StringBuffer();
			finished2 = false;
			animCounter = 0;
			flagInputLocked = false;
			counter = 0;
			spriteCount = 9 * 9;
			columns = 9;
			levelPoints = 0;
			bonusTotal = 0;
			levelCombo = 0;
			bonusStep = 0;
			pendingIndex = 0;
			actionType = 0;
			stepCount = 0;
			dropCount = 0;
			dropLimit = 0;
			explosionTimer = 0;
			mode = 0;
			bonusTimer = 0;
			bonusFlag = 0;
			if (currentLevel < 6) {
				hintCount = 60;
			} else {
				hintCount = 90;
			}
			activeIndex = 0;
			comboY = 0;
			comboZ = 0;
			comboCount = 0;
			chainCount = 0;
			animSteps = 5;
			animStep = 0;
			anchor0 = 0;
			anchor1 = 0;
			anchor2 = 0;
			anchor3 = 0;
			blankFrame = 14;
			starCount = 0;
			levelCounter = 4;
			// frameCount is the number of random tile kinds for 'L' cells: 3 on levels 1-2, 4 on
			// levels 3-7 and 5 from level 8 on.
			if (currentLevel < 3) {
				frameCount = 5 - 2;
			} else if (currentLevel >= 3 && currentLevel < 8) {
				frameCount = 5 - 1;
			} else {
				frameCount = 5;
			}
			if (!finished) {
				menuOpen = false;
				paused = false;
			}
			boardSettled = true;
			actionPending = false;
			actionRunning = false;
			bombFlag = false;
			flagLevelClear = false;
			doubleMatch = false;
			flagTimerActive = false;
			flagGiftReady = false;
			flagGiftCollected = false;
			edgeMatch = false;
			bonusSweep = false;
			flagBombPlaced = false;
			flagChainRunning = false;
			flagDropping = false;
			diagonalMatchA = false;
			diagonalMatchB = false;
			columnMatch = false;
			popupOpen = false;
			flagMusicOn = false;
			flagExtraLife = false;
			flagInputLocked = false;
			for (int i = 0; i < cellFlags.length; i++) {
				cellFlags[i] = false;
			}
			for (int i = 0; i < hintUsed.length; i++) {
				hintUsed[i] = false;
			}
			bannerImage = Image.createImage("/bomb.png");
			missMarker = new Sprite(bannerImage);
			missMarker.setVisible(false);
			effectImage = Image.createImage("/timer.png");
			hintMarker = new Sprite(effectImage);
			hintMarker.setVisible(false);
			Image image = Image.createImage("/bg1.png");
			backgroundSprite = new Sprite(image);
			cursorSprite = null;
			Image image1 = Image.createImage("/box.png");
			cursorSprite = new Sprite(image1);
			if (gaugeSprite != null) {
				gaugeSprite = null;
			}
			image = Image.createImage("/gifts.png");
			// The image is widened by 20 pixels before it is split into 4 equal frames.
			image = BaseGameCanvas.scaleImage(image, image.getWidth() + 20, image.getHeight() + 10);
			gaugeSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
			// One random gift frame in 0..3 is shared by the gauge and every target sprite.
			int giftFrame = Math.abs(random.nextInt() % 4);
			gaugeSprite.setFrame(giftFrame);
			Image image2 = Image.createImage("/tile10.png");
			cursorSprite2 = new Sprite(image2, image2.getWidth() / 2, image2.getHeight());
			cursorSprite2.setVisible(false);

			// The sheet is cut 5 frames across and 3 down, which gives frames 0..14; blankFrame 14
			// is the last of them.
			Image tilesImage = Image.createImage("/tiles.png");
			for (int i = 0; i < spriteCount; i++) {
				tileSprites[i] = new Sprite(tilesImage, tilesImage.getWidth() / 5,
						tilesImage.getHeight() / 3);
			}
			// The board's left edge is measured from the right side of the screen. With a
			// 240-pixel width and 24-pixel tiles it is 240 - 192 = 48.
			boardLeft = getWidth() - 8 * tileSprites[0].getWidth();
			// On a short screen, a height of 320 with 24-pixel tiles gives 320 - (240 - 12) - 8 =
			// 84.
			if (screenHeight < 350) {
				boardTop = getHeight() - (10 * tileSprites[0].getHeight()
						- tileSprites[0].getHeight() / 2) - 8;
			} else {
				boardTop = getHeight() - (12 * tileSprites[0].getHeight()
						- tileSprites[0].getHeight() / 2);
			}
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
			image = Image.createImage("/blast.png");
			for (int i = 0; i < blastSprites.length; i++) {
				blastSprites[i] = new Sprite(image,
						image.getWidth() / 4, image.getHeight() / 2);
				blastSprites[i].setVisible(false);
			}

			image = Image.createImage("/b03.png");
			for (int i = 0; i < effectSprites.length; i++) {
				if (effectSprites[i] != null) {
					effectSprites[i] = null;
				}
				effectSprites[i] = new Sprite(image, image.getWidth() / 5,
						image.getHeight() / 2);
			}
			Image image3 = Image.createImage("/lock.png");
			if (levelVariant == 0) {
				// getResourceAsStream returns null for a missing file. The read loop then throws,
				// and the catch ends setup with the board only partly filled.
				dataStream = getClass().getResourceAsStream("/levels/" + currentLevel + ".txt");
			} else if (levelVariant == 1) {
				dataStream = getClass().getResourceAsStream("/levels/l" + currentLevel + ".txt");
			} else if (levelVariant == 2) {
				dataStream = getClass().getResourceAsStream("/levels/ll" + currentLevel + ".txt");
			}
			switch (currentLevel) {
			case 1:
				if (score == 0) {
					popupOpen = true;
				}
				// With 9 columns this gives cursor 22 and bottom row 53; the other levels use
				// fixed numbers.
				cursor = 13 + columns;
				bottomRow = 62 - columns;
				int[] is = { 0, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2, image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(1);
				}
				break;
			case 2:
				cursor = 21;
				bottomRow = 62;
				is = new int[] { 0, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2, image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(1);
				}
				break;
			case 3:
				cursor = 12;
				bottomRow = 62;
				is = new int[] { 0, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2,
							image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(1);
				}
				break;
			case 4:
				cursor = 13;
				bottomRow = 62;
				is = new int[] { 0, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2,
							image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(1);
				}
				break;
			case 5:
				cursor = 55;
				bottomRow = 62;
				is = new int[] { 28, 30, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2,
							image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(0);
					if (i == 2) {
						buttons[2].setFrame(1);
					}
				}
				break;
			case 6:
				cursor = 55;
				bottomRow = 62;
				is = new int[] { 29, 31, 39, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2, image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(0);
					if (i == 3) {
						buttons[3].setFrame(1);
					}
				}
				break;
			case 7:
				cursor = 11;
				bottomRow = 62;
				is = new int[] { 12 + 2 * columns, 14 + 2 * columns, 46, 49, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2, image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(0);
					if (i == is.length - 1) {
						buttons[is.length - 1].setFrame(1);
					}
				}
				break;
			case 8:
				mode = 0;
				bonusTimer = 0;
				cursor = columns + 1;
				bottomRow = 120;
				is = new int[] { 20, 21, 23, 24, 31, 40, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2,
							image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(0);
					if (i == is.length - 1) {
						buttons[is.length - 1].setFrame(1);
					}
				}
				break;
			case 9:
				cursor = columns + 2;
				bottomRow = 62;
				is = new int[] { 21 + 2 * columns, 24, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2,
							image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(0);
					if (i == is.length - 1) {
						buttons[is.length - 1].setFrame(1);
					}
				}
				break;
			case 10:
				cursor = 4 * columns + 1;
				bottomRow = 62;
				is = new int[] { 0, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2,
							image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(1);
				}
				break;
			case 11:
				cursor = columns + 1;
				bottomRow = 62;
				is = new int[] { 0, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2,
							image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(1);
				}
				break;
			case 12:
				mode = 0;
				bonusTimer = 0;
				cursor = columns + 1;
				bottomRow = 62;
				is = new int[] { 4 * columns + 2, 4 * columns + 3, 4 * columns + 5, 4 * columns + 6, 5 * columns + 4,
						6 * columns + 2, 6 * columns + 3, 6 * columns + 5, 6 * columns + 6, 0 };
				anchorIndices = is;
				for (int i = 0; i < is.length; i++) {
					buttons[i] = new Sprite(image3, image3.getWidth() / 2, image3.getHeight());
					buttons[i].setPosition(tileSprites[is[i]].getX(),
							tileSprites[is[i]].getY());
					buttons[i].setFrame(0);
					if (i == is.length - 1) {
						buttons[is.length - 1].setFrame(1);
					}
				}
				break;
			default:
				break;
			}
			int[] is2 = { 6, 6, 6, 6 };
			int[] is3 = { 5, 5, 5, 5 };
			targetMaxX = is2;
			targetMaxY = is3;
			gaugeSprite.setPosition(6, 5);
			detectLanguages();
			cursorSprite.setPosition(tileSprites[cursor].getX(),
					tileSprites[cursor].getY());
			// Level reading.
			while ((readByte = dataStream.read()) != -1) {
				levelText.append((char) readByte);
			}
			// Every character, line breaks included, takes the next tile index, so a level file
			// must be one unbroken run of at most 81 letters. A longer file throws and ends setup
			// through the catch below. Characters not listed here leave the tile's frame
			// unchanged.
			for (int i = 0; i < levelText.length(); i++) {
				char charAt;
				if ((charAt = levelText.charAt(i)) == 'A') {
					tileSprites[i].setFrame(0);
				} else if (charAt == 'B') {
					tileSprites[i].setFrame(1);
				} else if (charAt == 'C') {
					tileSprites[i].setFrame(2);
				} else if (charAt == 'D') {
					tileSprites[i].setFrame(3);
				} else if (charAt == 'E') {
					tileSprites[i].setFrame(4);
				} else if (charAt == 'F') {
					// F, G, H and K each record the last cell where they appear. If a letter is
					// absent, its anchor stays 0 and its target sprite sits on the top-left tile.
					tileSprites[i].setFrame(5);
					anchor0 = i;
				} else if (charAt == 'G') {
					tileSprites[i].setFrame(6);
					anchor1 = i;
				} else if (charAt == 'H') {
					tileSprites[i].setFrame(7);
					anchor2 = i;
				} else if (charAt == 'K') {
					tileSprites[i].setFrame(8);
					anchor3 = i;
				} else if (charAt == 'L') {
					// Math.abs of the remainder keeps the frame in 0..frameCount-1, for example
					// 0..2 on levels 1 and 2.
					tileSprites[i].setFrame(Math.abs(random.nextInt() % frameCount));
				} else if (charAt == 'M') {
					tileSprites[i].setFrame(10);
				} else if (charAt == 'N') {
					tileSprites[i].setFrame(11);
				} else if (charAt == 'I') {
					tileSprites[i].setFrame(12);
				} else if (charAt == 'J') {
					tileSprites[i].setFrame(blankFrame);
				}
			}
			// The variant advances after every load, so setting up the same level again reads
			// n.txt, then ln.txt, then lln.txt, and then starts over.
			if (levelVariant == 0) {
				levelVariant = 1;
			} else if (levelVariant == 1) {
				levelVariant = 2;
			} else if (levelVariant == 2) {
				levelVariant = 0;
			}
			targetSprites[0].setPosition(tileSprites[anchor0].getX(),
					tileSprites[anchor0].getY());
			targetSprites[1].setPosition(tileSprites[anchor1].getX(),
					tileSprites[anchor1].getY());
			targetSprites[2].setPosition(tileSprites[anchor2].getX(),
					tileSprites[anchor2].getY());
			targetSprites[3].setPosition(tileSprites[anchor3].getX(),
					tileSprites[anchor3].getY());
			// The switch above placed the lock sprites before detectLanguages gave the tiles their
			// positions, so the locks sat at the tiles' starting coordinates; this pass moves them
			// onto their tiles. A level that falls to the default case keeps the previous level's
			// anchorIndices.
			for (int i = 0; i < anchorIndices.length; i++) {
				buttons[i].setPosition(tileSprites[anchorIndices[i]].getX(),
						tileSprites[anchorIndices[i]].getY());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This is set after the try, so it is 1 even when setup failed.
		counter = 1;
	}

	// Places the tiles row by row; the second row sits two tile heights below the first.
	private void detectLanguages() {
		for (int i = 0; i < spriteCount; i++) {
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

}
