/*
 * Runs a game canvas: the constructor loads shared images, menu text, saved progress and sounds,
 * then starts a thread in run. That thread times the logo and splash screens, and during a level
 * it calls updateFrame, drawLevel and flushGraphics on each pass. gameState picks the screen:
 * paint switches on it, and keyPressed and pointerPressed change it, with many touches passed on
 * to keyPressed as key codes. The flags paused, menuOpen, exitQuestionOpen, infoBoxOpen and
 * popupOpen are shared by the input handlers and the loop, and decide what each input does.
 * Subclasses supply the level logic, timers, saving and level input through the abstract methods,
 * and soundStarted makes menu music start once per main-menu visit.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The constructor calls loadBombsAndScore and loadSounds, and Java runs a superclass constructor
 * before a subclass's field initializers, so those overrides run before the subclass's own
 * initialized fields are assigned.
 */
public abstract class BaseGameCanvas extends GameCanvas implements Runnable {
    /**
     * Milliseconds that run sleeps in state 8, the logo, before it switches to state 10, the
     * splash.
     */
    protected static final int LOGO_DURATION = 3000;
    /**
     * Milliseconds that run sleeps in state 10 before it switches to state 9, the main menu.
     */
    protected static final int SPLASH_DURATION = 6000;

    // Level and scoring data
    public int gameState;
    /**
     * Current score. The high-score screen shows it when it beats the stored best, and hideNotify
     * adds 2000 when it grants a bonus unlock.
     */
    int score;
    /**
     * Raised to score before saving, in hideNotify and in the key and touch paths that pause a
     * level for the main menu.
     */
    int bestScore;
    /**
     * Counts from 1. Star lookups use currentLevel - 1, so the valid range matches the 12 entries
     * of levelStars.
     */
    int currentLevel;
    /**
     * Highest level that can be started: level select starts levelPreview only while it is at most
     * unlockedLevel. The code here only raises this value.
     */
    int unlockedLevel = 1;
    /**
     * Stars per level, indexed by level - 1. Saved progress stores unlockedLevel as record 0 and
     * these twelve values as records 1 to 12.
     */
    int[] levelStars = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    // Menu state
    private int[] languageIndexes = new int[]{-1};
    /**
     * Number of languageFiles entries that opened and read. A count of exactly 1 loads their text
     * at once and starts at the logo instead of the language menu.
     */
    private int languageCount = 0;
    private int touchMode;

    // UI sprites and layout
    Sprite bombButton;
    /**
     * Read in the pause paths of keyPressed and pointerPressed. A visible marker there adds one
     * bomb to bombsOwned and is hidden, so it must be assigned before a level takes pause input,
     * or the catch around that block skips the switch to the main menu.
     */
    Sprite bombMarker;
    Sprite pauseButton;
    Sprite timerMarker;

    // Language support
    private static String[] languageFiles = new String[]{"/lan/lang.en"};
    /**
     * Filled in file order by loadMessages. drawMainMenu uses entries 0 to 6 as menu rows, 7 the
     * exit question, 8 the info box, and 14 and 15 the help and about texts.
     */
    protected static final String[] messages = new String[34];

    // Loads the message table from a language resource
    private void loadMessages(String path) {
        // DataInputStream.readUTF reads a two-byte length and then modified UTF-8, once per entry
        // in order. A missing resource gives a null stream, and a short file ends early. Either
        // way the exception is swallowed and entries not yet read keep their old values.
        try {
            InputStream is = getClass().getResourceAsStream(path);
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < messages.length; i++) {
                messages[i] = dis.readUTF();
            }
            dis.close();
        } catch (Exception e) {
        }
    }

    /**
     * Probes each path by opening it and reading one byte. A missing resource returns null, so
     * read throws and the entry is skipped. Indexes of readable files are stored in order in
     * languageIndexes, which has room for one entry, the same as languageFiles.
     */
    private void detectLanguages() {
        for (int i = 0; i < languageFiles.length; i++) {
            try {
                InputStream is = getClass().getResourceAsStream(languageFiles[i]);
                is.read();
                is.close();
            } catch (Exception e) {
                continue;
            }
            languageIndexes[languageCount] = i;
            languageCount++;
        }
        // With a single readable file there is nothing to choose, so its text is loaded here. The
        // constructor then starts at the logo, state 8.
        if (languageCount == 1) {
            loadMessages(languageFiles[languageIndexes[0]]);
        }
    }

    // Language menu selection index
    private int menuSelection;

    // Cursor sprite for the level select screen
    Sprite cursorSprite;

    // Gift markers and the level counters
    Sprite[] targetSprites = new Sprite[]{null, null, null, null};
    int soundStarted;
    int starCount;
    int[] targetMaxX = new int[]{5, 10, 25, 3};
    int[] targetMaxY = new int[]{25, 19, 18, 35};
    int timeLeft;
    int bombsOwned;

    // Which gifts have been delivered
    boolean[] giftDelivered = new boolean[]{false, false, false, false};

    // Screen size
    private int SCREEN_WIDTH;
    int SCREEN_HEIGHT;

    // Fonts
    public Font textFont;
    public Font titleFont;

    // Graphics context for offscreen drawing
    Graphics graphics;

    // HUD bar image
    Image barImage;

    // Images drawn beside the panel texts
    Image buyBombImage;
    Image buyTimeImage;

    // Level selection and menu state
    private int levelPreview;
    /**
     * Y of main-menu item 0. Item i is drawn at menuTop + menuRowHeight * i, and pointerPressed
     * tests the same bands, so both places must change together if these values change.
     */
    private int menuTop;
    private int menuRowHeight;
    /**
     * Runs from 0 to 5. Players receive volumeLevel * 20, which spans 0 to 100 on the
     * VolumeControl scale, and the sound screen shows a bar 16 * volumeLevel px wide.
     */
    private int volumeLevel;
    /**
     * Set to 7 by drawMainMenu. It stays 0 until the main menu has been painted once, and the wrap
     * checks in keyPressed depend on it.
     */
    private int menuItemCount;
    /**
     * Width of the touch bands for main-menu rows 1 to 5. Rows 6 and 7 use menuWidth / 2 + 5,
     * which is 125 px.
     */
    private int menuWidth = 240;

    // Panel size
    int panelHeight;
    /**
     * From level 6 on, drawPausePanel lays out its texts from the panel's top-left corner at
     * (width/2 - panelWidth/2, height/2 - panelHeight/2). With 200 by 200 that corner is 100 px
     * left of and above the centre.
     */
    int panelWidth;

    // Flags for open UI and progress
    boolean menuOpen;
    /**
     * Stops level updates in run and blocks the timed logo and splash steps. It also decides
     * whether the main menu shows and accepts row 1, which resumes the level.
     */
    boolean paused;
    /**
     * While set, input only resumes the level, with the star key or the bottom-left area, or goes
     * through exitGame, with pound or the bottom-right area. Everything else is ignored.
     */
    boolean exitQuestionOpen;
    /**
     * The run loop continues while this is true. Only exitGame clears it, after its saves.
     */
    private boolean running;
    /**
     * While this or popupOpen is set, run does not advance the level, and the star and pound
     * handlers do not pause or resume. Only the 0 key path sets it here.
     */
    boolean infoBoxOpen;
    boolean popupOpen;

    // Level number digits
    private Sprite[] levelDigits;

    // Record store data and timers
    Vector savedData;
    Vector bombScoreData;
    /**
     * Records read from the store named "HighScore1". drawHighScoreScreen takes the last record as
     * the stored best.
     */
    Vector highScores;
    /**
     * Each use follows the order open, readRecords, close on one store name.
     */
    RecordStoreHelper recordStore;
    Timer timer;
    TimerTask timerTask;
    int savedHighScore;

    // Volume images (used in options)
    private Image volumeOffImage;
    /**
     * Drawn over the empty bar through a clip, so only its first 16 * volumeLevel px show.
     */
    private Image volumeOnImage;

    // Music and sfx helpers
    private Player musicPlayer;
    private Player levelMusicPlayer;
    private VolumeControl musicVolume;
    private VolumeControl levelMusicVolume;

    // Sound enabled flag
    private boolean soundOn;

    // Text wrapping and scrolling state
    private int lineCount;
    private String[] wrappedLines;
    /**
     * Scroll position in lines, not pixels. It moves by one per key or tap on the help and about
     * screens, within 0 to lineCount - linesPerPage, and is reset to 0 when a main-menu row is
     * chosen.
     */
    private int scrollOffset;
    /**
     * Set by each drawWrappedText call, along with wrappedLines and lineCount. The scroll checks
     * therefore use whichever text was wrapped last.
     */
    private int linesPerPage;
    /**
     * Main-menu row from 1 to 7, which maps to gameState 1 to 7 when chosen. Row 1, resume, can be
     * reached only while paused, and the starting value 2 is the level-select row.
     */
    int menuIndex;

    // Construct UI, load assets, and start the update thread

    public BaseGameCanvas() {
        // false leaves key events on, so the system calls keyPressed, keyReleased and keyRepeated
        // for the game keys as well.
        super(false);
        setFullScreenMode(true);
        // GameCanvas.getGraphics gives the off-screen buffer, and flushGraphics copies it to the
        // display.
        graphics = getGraphics();
        SCREEN_WIDTH = getWidth();
        SCREEN_HEIGHT = getHeight();
        // Rows 25 px tall from y 140 put the seven menu bands at 140 to 315, the area both
        // drawMainMenu and pointerPressed use.
        menuTop = 140;
        menuRowHeight = 25;
        volumeLevel = 5;
        menuItemCount = 0;
        soundOn = true;
        running = true;
        textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        panelHeight = 200;
        panelWidth = 200;
        levelDigits = new Sprite[]{null, null};
        detectLanguages();
        // run makes the same choice again when the thread starts: the logo (8) when exactly one
        // language loaded, otherwise the language menu (11).
        if (languageCount == 1) {
            gameState = 8;
        } else {
            gameState = 11;
        }

        recordStore = new RecordStoreHelper();
        savedData = new Vector();
        bombScoreData = new Vector();
        highScores = new Vector();
        currentLevel = 1;
        // Load shared image assets
        try {
            volumeOffImage = Image.createImage("/vol0.png");
            volumeOnImage = Image.createImage("/vol1.png");
            barImage = Image.createImage("/bar.png");
            buyBombImage = Image.createImage("/img3.png");
            buyTimeImage = Image.createImage("/img4.png");

            Image bombImage = Image.createImage("/bomb1.png");
            // Scaled to 66 by 32 and cut into frames half the width, which gives two 33 by 32
            // frames side by side. The sprite is placed at the bottom-right corner.
            Image scaledBomb = scaleImage(bombImage, 66, 32);
            bombButton = new Sprite(scaledBomb, scaledBomb.getWidth() / 2, scaledBomb.getHeight());
            bombButton.setPosition(getWidth() - bombButton.getWidth(), getHeight() - bombButton.getHeight());

            Image pauseImg = Image.createImage("/pause-play.png");
            // Cut into two 33 by 40 frames and placed at the bottom-left corner. pointerPressed
            // measures its soft-key hit boxes from this sprite's width and height.
            Image scaledPause = scaleImage(pauseImg, 66, 40);
            pauseButton = new Sprite(scaledPause, scaledPause.getWidth() / 2, scaledPause.getHeight());
            pauseButton.setPosition(0, getHeight() - pauseButton.getHeight());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Allow concrete subclasses to load level-specific assets
        loadBombsAndScore();

        // Load saved progress
        if (savedData != null) {
            recordStore.open("SampleGame");
            savedData = recordStore.readRecords();
            recordStore.close();
            System.out.println(savedData.size() + "***********************rite rms************************");

            // First record is the unlocked level, followed by the stars of each level
            if (savedData.size() > levelStars.length) {
                // With twelve star entries, at least 13 records are needed. A fresh store has
                // fewer, so unlockedLevel stays 1 and every star count stays 0. Values are parsed
                // from toString, so a record that is not a number throws NumberFormatException out
                // of the constructor.
                unlockedLevel = Integer.parseInt(savedData.elementAt(0).toString());
                for (int i = 0; i < levelStars.length; i++) {
                    levelStars[i] = Integer.parseInt(savedData.elementAt(i + 1).toString());
                }
            }
        }
        // Runs after saved progress is read, so level data can use unlockedLevel and levelStars.
        // loadBombsAndScore above runs before that but after the shared sprites exist.
        loadSounds();
        // Load bitmap fonts used by the renderer
        try {
            // Small bitmap font
            new BitmapFont(Image.createImage("/lan/font_small.png"),
                "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789:-/\";'!\\.#*()", 0);
            // Large bitmap font
            new BitmapFont(Image.createImage("/lan/font_big1.png"),
                "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz1234567890!\"#$%&'()*+,-.^:;<>=?@[]\\/`_{}~|", 0);
        } catch (Exception e) {
        }

        // Default main menu selection
        menuIndex = 2;

        // Start updater thread
        Thread t = new Thread(this);
        // Started last, after all shared fields above are set. run picks gameState again and loops
        // until running is false.
        t.start();
    }

    // Draw language selection entries
    private void drawLanguageMenu(Graphics g) {
        try {
            // Labels are indexed through languageIndexes, so their order must match the order of
            // languageFiles. Rows are drawn 30 px apart from a quarter of the screen height.
            String[] labels = new String[]{"English", "Deutsch", "Espa\u00f1ol", "Italiano", "Fran\u00e7ais"};
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
            g.setColor(16777215);
            for (int i = 0; i < languageCount; i++) {
                g.drawString("" + labels[languageIndexes[i]], SCREEN_WIDTH / 3, getHeight() / 4 + i * 30, 20);
            }
            // The highlight image sits 6 px above row menuSelection, so it frames the text drawn
            // at that row's y.
            if (menuSelection < 5) {
                g.drawImage(Image.createImage("/menuRect.png"), 0, getHeight() / 4 + menuSelection * 30 - 6, 0);
            }
        } catch (Exception e) {
        }
    }

    // Scale image to target width and height
    public static Image scaleImage(Image src, int targetWidth, int targetHeight) {
        // Nearest-neighbour scaling: target pixel (x, y) copies source pixel (x * srcWidth /
        // targetWidth, y * srcHeight / targetHeight), using integer division. For example, a 132
        // px wide source scaled to 66 maps target x 10 to source x 20.
        int srcWidth = src.getWidth();
        int srcHeight = src.getHeight();
        // Holds one source row. Each target row fetches only the single source row it samples.
        int[] srcData = new int[srcWidth];
        int[] destData = new int[targetWidth * targetHeight];
        for (int y = 0; y < targetHeight; y++) {
            int srcY = (y * srcHeight) / targetHeight;
            src.getRGB(srcData, 0, srcWidth, 0, srcY, srcWidth, 1);
            for (int x = 0; x < targetWidth; x++) {
                int srcX = (x * srcWidth) / targetWidth;
                destData[(y * targetWidth) + x] = srcData[srcX];
            }
        }
        // true keeps the alpha byte of each ARGB pixel, so transparent areas of the source stay
        // transparent.
        return Image.createRGBImage(destData, targetWidth, targetHeight, true);
    }

    // Menu and level music players
    public final void playMusic(String res) {
        // Resources are looked up under /sound/. A missing file gives a null stream, so
        // createPlayer throws. The exception is caught and printed, and musicPlayer keeps its
        // previous value.
        InputStream in = getClass().getResourceAsStream("/sound/" + res);
        try {
            // Realized but not started. setLoopCount(-1) makes it repeat without end once
            // updateMusicPlayback starts it.
            musicPlayer = Manager.createPlayer(in, "audio/midi");
            musicPlayer.realize();
            musicPlayer.setLoopCount(-1);
            musicVolume = (VolumeControl) musicPlayer.getControl("VolumeControl");
            musicVolume.setLevel(volumeLevel * 20);
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills levelMusicPlayer and levelMusicVolume and leaves musicPlayer alone, so menu music and
     * level music are started and stopped separately.
     */
    public final void playLevelMusic(String res) {
        InputStream in = getClass().getResourceAsStream("/sound/" + res);
        try {
            // As in playMusic: realized, looping without end, and started only by
            // updateLevelMusicPlayback.
            levelMusicPlayer = Manager.createPlayer(in, "audio/midi");
            levelMusicPlayer.realize();
            levelMusicPlayer.setLoopCount(-1);
            levelMusicVolume = (VolumeControl) levelMusicPlayer.getControl("VolumeControl");
            levelMusicVolume.setLevel(volumeLevel * 20);
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Word-wraps the text to the screen width minus the margin and draws the visible lines;
    // an '&' in the text forces a line break
    public final void drawWrappedText(Graphics g, String text, Font font, int x, int y, int margin, int color, int anchor) {
        // Lines may be at most SCREEN_WIDTH - margin wide. For example, a 240 px screen with
        // margin 30 gives 210 px.
        int maxWidth = SCREEN_WIDTH - margin;
        int length = text.length();
        int capacity;
        // First guess at the line count: whole text width / maxWidth * 3, at least 5. For example,
        // 1000 px of text at 210 px gives 4 * 3 = 12. The array doubles whenever it fills.
        if ((capacity = font.stringWidth(text) / maxWidth * 3) < 5) {
            capacity = 5;
        }
        String[] lines = new String[capacity];
        // Set to 1 when an '&' is reached, which forces the current line to end whatever its
        // width.
        int forceBreak = 0;
        int count = 0;
        int lineStart = 0;
        int wordEnd = 0;
        int nextWordEnd = 0;
        // Position of the next '&'. When none is left it equals length, so reaching the end of the
        // text forces a break like an '&'.
        int breakMark = text.indexOf('&');
        if (-1 == breakMark) {
            breakMark = length;
        }
        do {
            // Each pass moves wordEnd to the next space, the end of the current word. nextWordEnd
            // is the end of the following word, or an earlier '&', and decides whether that word
            // still fits on the line.
            wordEnd = text.indexOf(' ', wordEnd + 1);
            if (-1 == wordEnd) {
                wordEnd = length;
            } else {
                nextWordEnd = text.indexOf(' ', wordEnd + 1);
                if (-1 == nextWordEnd) {
                    nextWordEnd = length;
                }
                int nextMark;
                // An '&' before the next space cuts the following word short there, so the width
                // test only counts text up to the break.
                if (breakMark != length && (nextMark = text.indexOf('&', wordEnd + 1)) < nextWordEnd) {
                    nextWordEnd = nextMark;
                }
            }
            // Example for "ab cd": pass one has wordEnd 2 and nothing is emitted. Pass two finds
            // no space, so wordEnd becomes 5. breakMark is also 5, which forces a break and emits
            // "ab cd" as the last line.
            if (breakMark <= wordEnd) {
                forceBreak = 1;
                wordEnd = breakMark;
                breakMark = text.indexOf('&', breakMark + 1);
                if (-1 == breakMark) {
                    breakMark = length;
                }
            }
            // A line ends after the current word when a break is forced or when adding the next
            // word would exceed maxWidth. The line runs from lineStart to wordEnd.
            if (1 == forceBreak || maxWidth < font.substringWidth(text, lineStart, nextWordEnd - lineStart)) {
                forceBreak = 0;
                if (maxWidth < font.substringWidth(text, lineStart, wordEnd - lineStart)) {
                    // Word too long for one line: hyphenate it
                    do {
                        wordEnd--;
                    } while (maxWidth - 10 < font.substringWidth(text, lineStart, wordEnd - lineStart));
                    // The cut is found by trimming characters until the part fits in maxWidth -
                    // 10, which leaves room for the "-". Stepping wordEnd back one before the ++
                    // below makes the next line start at the first character that was cut.
                    lines[count] = text.substring(lineStart, wordEnd) + "-";
                    wordEnd--;
                } else {
                    lines[count] = text.substring(lineStart, wordEnd);
                }
                // When count reaches capacity, the lines are copied into an array twice the size.
                if (++count >= capacity) {
                    String[] old = new String[capacity];
                    System.arraycopy(lines, 0, old, 0, capacity);
                    lines = new String[capacity <<= 1];
                    System.arraycopy(old, 0, lines, 0, old.length);
                }
                // Skips the space or '&' that ended the line, so the next line starts at the
                // following character.
                wordEnd++;
                lineStart = wordEnd;
            }
        } while (wordEnd < length);
        String[] result = new String[count];
        System.arraycopy(lines, 0, result, 0, count);
        wrappedLines = result;
        lineCount = wrappedLines.length;
        // Number of lines that fit between y and 50 px above the bottom. For example, a 320 px
        // screen, y 50 and a 15 px font give 220 / 15 = 14.
        linesPerPage = (SCREEN_HEIGHT - y - 50) / font.getHeight();
        // Each line step is font height + 1, the same step drawLines uses, so scrollOffset 2 with
        // a 15 px font shifts the text up 32 px.
        int scrollPixels = scrollOffset * (font.getHeight() + 1);
        g.setColor(16777215);
        // Lines are drawn starting from y - scrollPixels, but only those whose top falls in [y,
        // SCREEN_HEIGHT - 50), so lines scrolled above y are left out.
        drawLines(g, y, SCREEN_HEIGHT - 50, font, wrappedLines, x, y - scrollPixels, anchor);
    }

    // Draws the lines that fall between top and bottom
    private static int drawLines(Graphics g, int top, int bottom, Font font, String[] lines, int x, int y, int anchor) {
        // Lines are placed one font height plus 1 px apart, and the returned y is just below the
        // last line.
        int lineHeight = font.getHeight() + 1;
        for (int i = 0; i < lines.length; i++) {
            // A line is drawn only when its top is inside the band, so a line that starts just
            // above the bottom may extend past it.
            if (top <= y && y < bottom) {
                g.drawString("" + lines[i], x, y, anchor);
            }
            y += lineHeight;
        }
        return y;
    }

    /**
     * Shows the up arrow once scrolled past the first line, and the down arrow while lines remain
     * below the page. For example, 20 lines at 14 per page show the down arrow for scrollOffset 0
     * to 5. It reads only the shared fields, so it must run after drawWrappedText.
     */
    private void drawScrollArrows(Graphics g, int areaHeight, int firstLine, int lastLine, int totalLines) {
        try {
            if (scrollOffset > 0) {
                g.drawImage(Image.createImage("/up.png"), getWidth() / 2, 50, 33);
            }
            if (scrollOffset < lineCount - linesPerPage) {
                g.drawImage(Image.createImage("/down.png"), getWidth() / 2, getHeight() - 19, 33);
            }
        } catch (Exception e) {
        }
    }

    public final void updateLevelMusicPlayback() {
        try {
            // With sound off the level music is stopped instead of started. With no level music
            // loaded nothing happens.
            if (!soundOn) {
                if (levelMusicPlayer != null) {
                    levelMusicPlayer.stop();
                }
                return;
            }
            if (levelMusicPlayer == null) {
                return;
            }
            // Player.start on a realized player prefetches and plays it. With a loop count of -1
            // it keeps playing until it is stopped.
            levelMusicPlayer.start();
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * drawMainMenu calls this once per visit, guarded by soundStarted. soundOn decides whether
     * musicPlayer starts or stops, and a missing player is skipped.
     */
    private void updateMusicPlayback() {
        try {
            if (soundOn) {
                if (musicPlayer != null) {
                    musicPlayer.start();
                }
            } else if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when a main-menu row is chosen, on exit, and when the canvas is hidden during the main
     * menu.
     */
    private void stopMusic() {
        try {
            if (musicPlayer != null) {
                musicPlayer.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Clearing soundStarted makes the next main-menu paint call updateMusicPlayback again.
        soundStarted = 0;
    }

    /**
     * Runs on pause, on opening the info box, on hide and on exit. run also calls it on every pass
     * while a level is paused. Clearing soundStarted makes the next main-menu paint start menu
     * music.
     */
    public final void stopLevelMusic() {
        try {
            if (levelMusicPlayer != null) {
                levelMusicPlayer.stop();
            }
        } catch (MediaException me) {
            me.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        soundStarted = 0;
    }

    /**
     * When a level is picked from level select, this runs after startTimer and loadBombsAndScore,
     * and before gameState becomes 12.
     */
    public abstract void setupLevel();

    /**
     * Runs once in the constructor, after the shared sprites are built, and again at each level
     * start.
     */
    abstract void loadBombsAndScore();

    /**
     * Prepares level select: rereads saved progress unless a level is paused, and builds the digit
     * and cursor sprites. It sets menuOpen and resets levelPreview to level 1.
     */
    private void prepareLevelSelect() {
        menuOpen = true;
        levelPreview = 1;
        int savedLevel = 1;
        // A paused level keeps its in-memory stars rather than reloading the saved ones.
        if (!paused && savedData != null) {
            recordStore.open("SampleGame");
            savedData = recordStore.readRecords();
            recordStore.close();
            if (savedData.size() > levelStars.length) {
                savedLevel = Integer.parseInt(savedData.elementAt(0).toString());
                for (int i = 0; i < levelStars.length; i++) {
                    levelStars[i] = Integer.parseInt(savedData.elementAt(i + 1).toString());
                }
            }
        }
        // The larger of the in-memory and saved values wins, so progress not yet saved is kept and
        // the saved value can only raise it.
        if (unlockedLevel < savedLevel) {
            unlockedLevel = savedLevel;
        }
        try {
            Image digits = Image.createImage("/numb.png");
            // numb.png is split into 12 frames of equal width. drawLevelSelect shows digit d with
            // frame 2 + d.
            levelDigits[0] = new Sprite(digits, digits.getWidth() / 12, digits.getHeight());
            levelDigits[1] = new Sprite(digits, digits.getWidth() / 12, digits.getHeight());
            // Offsets from the centre place the tens digit at (width/2 - 76, height/2 - 65) and
            // the units digit 16 px to its right.
            levelDigits[0].setPosition(getWidth() / 2 - 95 + 19, getHeight() / 2 - 83 + 18);
            levelDigits[1].setPosition(getWidth() / 2 - 95 + 35, getHeight() / 2 - 83 + 18);
            cursorSprite = new Sprite(Image.createImage("/cursor.png"));
            cursorSprite.setPosition(0, getHeight() / 8 - 10);
        } catch (Exception e) {
        }
    }

    /**
     * Anchors here and below are the Graphics bit flags: 17 centres text at the top, 40 puts it at
     * the bottom right, 33 centres it at the bottom, 3 centres it both ways, 20 is top-left, and 6
     * and 10 centre it vertically at the left or right edge.
     */
    private void drawLevelSelect(Graphics g) {
        try {
            g.setColor(786715);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(Image.createImage("/helpbg.png"), 0, 0, 0);
            g.setFont(titleFont);
            g.setColor(16777215);
            g.drawString("" + messages[26], getWidth() / 2, 2, 17);
            g.drawString("" + messages[30], getWidth(), getHeight(), 40);
            g.setFont(textFont);
            g.drawString("" + messages[31], getWidth() / 2, getHeight() - textFont.getHeight(), 33);
            g.setColor(0, 255, 0);
            g.setFont(textFont);
            g.setColor(16777215);
            // A locked level shows only the lock image, with no digits or stars.
            if (levelPreview > unlockedLevel) {
                g.drawImage(Image.createImage("/levellock.png"), getWidth() / 2, getHeight() / 2, 3);
            } else {
                g.drawImage(Image.createImage("/unlock.png"), getWidth() / 2, getHeight() / 2, 3);
                // Tens and units select frames. For example, level 12 shows frames 3 and 4.
                levelDigits[0].setFrame(2 + levelPreview / 10);
                levelDigits[1].setFrame(2 + levelPreview % 10);
                levelDigits[0].paint(g);
                levelDigits[1].paint(g);
                // Stars are 22 px apart starting 48 px left of the centre, and the fourth star
                // onward moves 1 px further. For example, star index 3 is at width/2 + 19.
                for (int i = 0; i < levelStars[levelPreview - 1]; i++) {
                    if (i < 3) {
                        g.drawImage(Image.createImage("/star1.png"), getWidth() / 2 - 48 + i * 22,
                            getHeight() / 2 + 58, 20);
                    } else {
                        g.drawImage(Image.createImage("/star1.png"), getWidth() / 2 - 48 + i * 22 + 1,
                            getHeight() / 2 + 58, 20);
                    }
                }
            }
            g.drawImage(Image.createImage("/left.png"), 0, getHeight() / 2, 6);
            g.drawImage(Image.createImage("/right.png"), getWidth(), getHeight() / 2, 10);
            g.drawString(messages[16] + ":" + levelPreview, getWidth() / 2, getHeight() - 50, 33);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The system calls this after repaint. States 1 and 7 act instead of drawing. In state 12, run
     * also draws the level itself straight into the buffer.
     */
    public void paint(Graphics g) {
        switch (gameState) {
            case 1:
                // State 1 comes from main-menu row 1, which can only be chosen while paused. It
                // clears the pause flags, restarts the timer and goes back to the level, state 12.
                if (paused) {
                    soundStarted = 0;
                    exitQuestionOpen = false;
                    menuOpen = false;
                    paused = false;
                    startTimer();
                    gameState = 12;
                    return;
                }
                break;
            case 2:
                drawLevelSelect(g);
                return;
            case 3:
                drawHelpScreen(g);
                return;
            case 4:
                drawHighScoreScreen(g);
                return;
            case 5:
                drawSound(g);
                return;
            case 6:
                drawAboutScreen(g);
                return;
            case 7:
                // Menu row 7 runs exitGame from paint, which ends the update loop.
                exitGame();
                return;
            case 8:
                drawLogo(g);
                return;
            case 9:
                drawMainMenu(g);
                return;
            case 10:
                drawSplashScreen(g);
                return;
            case 11:
                drawLanguageMenu(g);
                return;
            case 12:
                drawLevel(g);
                return;
        }
    }

    private void drawHelpScreen(Graphics g) {
        g.setColor(786715);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(Image.createImage("/helpbg.png"), 0, 0, 0);
        } catch (Exception e) {
        }
        g.setFont(textFont);
        g.setColor(0);
        // Help text: wrapped with margin 30 from x 10, starting at y 50.
        drawWrappedText(g, messages[14], textFont, 10, 50, 30, 16777215, 20);
        // Called after drawWrappedText so the arrows use the counts for this text.
        drawScrollArrows(g, SCREEN_HEIGHT - 100, linesPerPage * scrollOffset,
            linesPerPage * scrollOffset + linesPerPage - 1, lineCount);
        g.setColor(16777215);
        g.drawString(messages[2], SCREEN_WIDTH / 2, 2, 17);
        g.drawString("" + messages[30], SCREEN_WIDTH, SCREEN_HEIGHT, 40);
    }

    /**
     * Reopens the "HighScore1" store on every paint and shows the larger of its last record and
     * the current score.
     */
    private void drawHighScoreScreen(Graphics g) {
        g.setColor(786715);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(Image.createImage("/helpbg.png"), 0, 0, 0);
        } catch (Exception e) {
        }
        g.setColor(16777215);
        g.setFont(titleFont);
        g.drawString("" + messages[30], SCREEN_WIDTH, SCREEN_HEIGHT, 40);
        g.drawString("" + messages[3], SCREEN_WIDTH / 2, 2, 17);
        int best = 0;
        try {
            if (highScores != null) {
                recordStore.open("HighScore1");
                highScores = recordStore.readRecords();
                recordStore.close();
                System.out.println(highScores.size());
                if (highScores.size() > 0) {
                    // The last record is taken, not the largest one, so the order of the saved
                    // records decides what is shown.
                    best = Integer.parseInt(highScores.elementAt(highScores.size() - 1).toString());
                }
            }
        } catch (NumberFormatException nfe) {
            System.out.println("This is not a number");
            System.out.println(nfe.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the store is empty or its last record is not a number, best stays 0 and the current
        // score is shown.
        if (best < score) {
            best = score;
        }
        g.setFont(titleFont);
        g.setColor(255, 0, 0);
        g.drawString("" + best, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 17);
    }

    private void drawSound(Graphics g) {
        g.setColor(786715);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(Image.createImage("/helpbg.png"), 0, 0, 0);
        } catch (Exception e) {
        }
        try {
            g.drawString("" + messages[30], SCREEN_WIDTH, SCREEN_HEIGHT, 40);
            g.setColor(16777215);
            g.setFont(titleFont);
            g.setColor(16777215);
            g.drawString("" + messages[4], SCREEN_WIDTH / 2, 2, 17);
            g.drawImage(Image.createImage("/left.png"), 25, getHeight() / 2, 3);
            g.drawImage(Image.createImage("/right.png"), getWidth() - 25, getHeight() / 2, 3);
            g.drawString("" + messages[30], SCREEN_WIDTH, SCREEN_HEIGHT, 40);
            g.drawImage(Image.createImage("/vol.png"), getWidth() / 2 - volumeOffImage.getWidth() / 2,
                getHeight() / 2, 3);
            g.drawImage(volumeOffImage, getWidth() / 2 + volumeOffImage.getWidth() / 3, getHeight() / 2, 3);
            // Clip the filled volume bar to the current level
            g.setClip(getWidth() / 2 - volumeOffImage.getWidth() / 5, getHeight() / 2 - 25, 16 * volumeLevel, 55);
            g.drawImage(volumeOnImage, getWidth() / 2 + volumeOffImage.getWidth() / 3, getHeight() / 2, 3);
            // Requests another paint from inside paint, so the screen keeps redrawing while state
            // 5 is shown.
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same layout as help, using text entry 15 and title entry 5. The arrows are drawn last here.
     */
    private void drawAboutScreen(Graphics g) {
        g.setColor(786715);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(Image.createImage("/helpbg.png"), 0, 0, 0);
        } catch (Exception e) {
        }
        g.setColor(0);
        g.setFont(titleFont);
        g.setColor(16777215);
        g.drawString("" + messages[5], SCREEN_WIDTH / 2, 2, 17);
        g.setFont(textFont);
        drawWrappedText(g, messages[15], textFont, 10, 50, 30, 16777215, 20);
        g.drawString("" + messages[30], SCREEN_WIDTH, SCREEN_HEIGHT, 40);
        drawScrollArrows(g, SCREEN_HEIGHT - 100, linesPerPage * scrollOffset,
            linesPerPage * scrollOffset + linesPerPage - 1, lineCount);
    }

    /**
     * Shown in state 8 while run sleeps for LOGO_DURATION, then run switches to the splash.
     */
    private void drawLogo(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(Image.createImage("/logo.png"), getWidth() / 2, getHeight() / 2, 3);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the main menu and starts menu music once per visit. The menu image is centred, and the
     * button images and labels follow the menuTop grid.
     */
    private void drawMainMenu(Graphics g) {
        try {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            String[] items = new String[]{messages[0], messages[1], messages[2], messages[3], messages[4],
                messages[5], messages[6]};
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(Image.createImage("/menu.png"), getWidth() / 2, getHeight() / 2, 3);
            menuItemCount = items.length;
            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            g.setColor(1572870);
            // The first item is only shown while a game is paused
            if (paused) {
                for (int i = 0; i < items.length; i++) {
                    // Item i is drawn at menuTop + 25 * i, the band pointerPressed maps to
                    // menuIndex i + 1. For example, item 2 at y 190 to 214 selects menuIndex 3,
                    // help. Labels are centred at x 68.
                    g.drawImage(Image.createImage("/b1.png"), 0, menuTop + menuRowHeight * i, 20);
                    g.drawString("" + items[i], 68, menuTop + menuRowHeight * i + 2, 17);
                }
            } else {
                for (int i = 1; i < items.length; i++) {
                    g.drawImage(Image.createImage("/b1.png"), 0, menuTop + menuRowHeight * i, 20);
                    g.drawString("" + items[i], 68, menuTop + menuRowHeight * i + 2, 17);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // soundStarted 0 means music has not yet been started for this menu visit. Stopping audio
        // and leaving a screen reset it, so music starts once per visit rather than every frame.
        if (soundStarted == 0) {
            updateMusicPlayback();
            soundStarted = 1;
        }
    }

    private void drawSplashScreen(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, getWidth(), getHeight());
        try {
            g.drawImage(Image.createImage("/splash_bg.png"), 0, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Resets soundStarted so the main menu that follows the splash starts the music.
        soundStarted = 0;
    }

    abstract void startTimer();

    /**
     * The two bottom labels sit in the corners pointerPressed tests while exitQuestionOpen is set:
     * bottom-left resumes, bottom-right exits.
     */
    public final void drawExitQuestion(Graphics g) {
        try {
            g.setFont(titleFont);
            g.setColor(16777215);

            g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2, 3);
            g.drawString("" + messages[7], getWidth() / 2, getHeight() / 2, 17);
            g.drawString("" + messages[17], getWidth(), getHeight(), 40);
            g.drawString("" + messages[18], 0, getHeight(), 36);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Text entry 8 is drawn centred on the same box image as the exit question. Its open state is
     * infoBoxOpen, which the 0 key sets.
     */
    public final void drawInfoBox(Graphics g) {
        g.setFont(titleFont);
        g.setColor(16777215);
        try {
            g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2, 3);
            g.drawString("" + messages[8], getWidth() / 2, getHeight() / 2, 17);
        } catch (Exception e) {
        }
    }

    abstract void loadSounds();

    /**
     * fillRect uses whatever colour was set last, before the splash background and the popup are
     * drawn.
     */
    public final void drawGameComplete(Graphics g) {
        try {
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(Image.createImage("/splash_bg.png"), getWidth() / 2, getHeight() / 2, 3);
            g.drawImage(Image.createImage("/popup/c1.png"), getWidth() / 2, 52, 17);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws nothing while paused. Only the popup image is drawn, and the font and colour are left
     * set for whatever is drawn next.
     */
    public final void drawLevelFailed(Graphics g) {
        try {
            if (!paused) {
                g.drawImage(Image.createImage("/popup/LF.png"), getWidth() / 2, 52, 17);
                g.setFont(titleFont);
                g.setColor(16777215);
            }
        } catch (Exception e) {
        }
    }

    abstract void stopTimer();

    /**
     * Like drawLevelFailed, the popup is skipped while paused.
     */
    public final void drawLevelComplete(Graphics g) {
        try {
            g.setFont(titleFont);
            g.setColor(16777215);
            if (!paused) {
                g.drawImage(Image.createImage("/popup/Lc.png"), getWidth() / 2, 52, 17);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * run calls this with the off-screen graphics on each unpaused level pass, and paint calls it
     * for state 12.
     */
    abstract void drawLevel(Graphics g);

    /**
     * Exit order: stop both music players, raise unlockedLevel to currentLevel, save progress,
     * high score, and bombs and score, stop the timer and end the loop, then destroyMidlet.
     */
    private void exitGame() {
        stopMusic();
        stopLevelMusic();
        if (unlockedLevel < currentLevel) {
            unlockedLevel = currentLevel;
        }
        saveProgress();
        saveHighScore();
        saveBombsAndScore();
        try {
            stopTimer();
            // The loop in run finishes its current pass and then stops, because it checks running
            // only at the top.
            running = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        destroyMidlet();
    }

    /**
     * Runs last in exitGame, after every save has been called.
     */
    abstract void destroyMidlet();

    abstract void saveProgress();

    abstract void saveBombsAndScore();

    abstract void saveHighScore();

    /**
     * The platform calls this when the canvas leaves the screen. It scores a finished level, saves
     * everything, and pauses a running level with the exit question open.
     */
    public void hideNotify() {
        try {
            // Stars are scored only while a level is being played and timeLeft is zero or below.
            if (timeLeft <= 0 && gameState == 12) {
                starCount = 0;
                // Target i earns a star when its sprite exists and sits at or above and left of
                // (targetMaxX[i], targetMaxY[i]). For example, target 0 at (4, 20) is inside (5,
                // 25).
                for (int i = 0; i < targetSprites.length; i++) {
                    if (targetSprites[i] != null &&
                        targetSprites[i].getX() <= targetMaxX[i] &&
                        targetSprites[i].getY() <= targetMaxY[i]) {
                        starCount++;
                    }
                }
                // Only a better result replaces the stored stars, so replaying a level cannot
                // lower them.
                if (levelStars[currentLevel - 1] < starCount) {
                    levelStars[currentLevel - 1] = starCount;
                }
                // Bonus unlock for levels 3 to 11: the two previous levels both have 5 stars and
                // this one has at least 3. For example, on level 5 with levels 3 and 4 at 5 stars,
                // unlockedLevel becomes 6 and score gains 2000.
                if (currentLevel > 2 && currentLevel != 12 &&
                    levelStars[currentLevel - 3] == 5 &&
                    levelStars[currentLevel - 2] == 5 &&
                    levelStars[currentLevel - 1] >= 3 &&
                    unlockedLevel < currentLevel + 1) {
                    unlockedLevel = currentLevel + 1;
                    score += 2000;
                }
            }
            // The saves below run in every state, not only during a level.
            if (unlockedLevel < currentLevel) {
                unlockedLevel = currentLevel;
            }
            if (bestScore < score) {
                bestScore = score;
            }
            saveProgress();
            saveBombsAndScore();
            saveHighScore();
            // Hiding the canvas during a level pauses it with exitQuestionOpen set. The star key or
            // the bottom-left area then resumes it, and pound or the bottom-right area goes through
            // exitGame.
            if (gameState == 12) {
                paused = true;
                exitQuestionOpen = true;
                stopLevelMusic();
                stopTimer();
            }
            if (gameState == 9) {
                stopMusic();
            }
            soundStarted = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Language-menu keys are handled first. Then either the exit question takes the key, or the
     * pause, menu and info-box keys run before the per-state switch. getGameAction maps the key
     * code to UP, DOWN, LEFT, RIGHT or FIRE.
     */
    public void keyPressed(int keyCode) {
        int keyAction = getGameAction(keyCode);
        getGraphics();
        try {
            if (gameState == 11) {
                // Move down
                if (keyAction == DOWN) {
                    // Wraps around the length of languageFiles. With one entry, length - 2 is -1,
                    // so any DOWN resets the selection to 0.
                    if (menuSelection > languageFiles.length - 2) {
                        menuSelection = 0;
                    } else {
                        menuSelection++;
                    }
                }
                // Move up
                if (keyAction == UP) {
                    menuSelection--;
                    if (menuSelection < 0) {
                        menuSelection = languageFiles.length - 1;
                    }
                }
                // Select
                if (keyAction == FIRE) {
                    // Loads the chosen file and goes to the logo. run then moves on to the splash
                    // and the main menu after their sleeps.
                    loadMessages(languageFiles[languageIndexes[menuSelection]]);
                    gameState = 8;
                }
            }
            // The star key resumes only in state 12 while paused. Pound goes through exitGame from
            // any state.
            if (exitQuestionOpen) {
                if (gameState == 12 && keyCode == KEY_STAR && paused) {
                    startTimer();
                    soundStarted = 0;
                    paused = false;
                    menuOpen = false;
                    exitQuestionOpen = false;
                    repaint();
                } else if (keyCode == KEY_POUND) {
                    exitGame();
                    repaint();
                }
            } else {
                // The star key opens the in-level menu and pauses; pressed again with the menu
                // open, it resumes. Neither works while the info box or a popup is open.
                if (!paused && !menuOpen && gameState == 12 && keyCode == KEY_STAR && !infoBoxOpen && !popupOpen) {
                    menuOpen = true;
                    paused = true;
                    stopLevelMusic();
                    stopTimer();
                    repaint();
                } else if (menuOpen && keyCode == KEY_STAR && gameState == 12 && !infoBoxOpen && !popupOpen) {
                    startTimer();
                    menuOpen = false;
                    paused = false;
                    soundStarted = 0;
                    repaint();
                } else if (keyCode == KEY_POUND && gameState == 12 && !infoBoxOpen && !popupOpen) {
                    // Pound pauses the level and goes to the main menu, which then offers the
                    // resume row. A flying bomb marker adds its bomb, bestScore and
                    // unlockedLevel are raised, and the level music stops.
                    try {
                        if (gameState == 12) {
                            paused = true;
                            stopTimer();
                            if (timerMarker.isVisible()) {
                                timeLeft += 0;
                                timerMarker.setVisible(false);
                            }
                            if (bombMarker.isVisible()) {
                                bombsOwned++;
                                bombMarker.setVisible(false);
                            }
                            if (bestScore < score) {
                                bestScore = score;
                            }

                            saveBombsAndScore();
                            saveHighScore();
                            if (unlockedLevel < currentLevel) {
                                unlockedLevel = currentLevel;
                            }
                            stopLevelMusic();
                        }
                        soundStarted = 0;
                        // paused stays true, so the main menu shows the resume row. menuIndex is
                        // left unchanged here.
                        gameState = 9;
                        repaint();
                    } catch (Exception e) {
                    }
                }
                if (!popupOpen && !infoBoxOpen && keyCode == KEY_NUM0 && !menuOpen && !exitQuestionOpen) {
                    // The 0 key opens the info box only inside a level, while at least one of the
                    // four gifts is not delivered and timeLeft is above zero.
                    if (!(gameState != 12 || (giftDelivered[0] && giftDelivered[1] && giftDelivered[2] && giftDelivered[3]))) {
                        if (timeLeft > 0) {
                            infoBoxOpen = true;
                            paused = true;
                            stopLevelMusic();
                            repaint();
                        }
                    }
                }
                // Switches on gameState after the branches above may have changed it, so a key
                // that just left state 12 is also tested against the main-menu keys. Pound matches
                // none of them.
                switch (gameState) {
                    case 2:
                        // Pound returns to the main menu. The steps below still run in the same
                        // call, though they no longer affect the shown screen.
                        if (keyCode == KEY_POUND) {
                            gameState = 9;
                            soundStarted = 0;
                            repaint();
                        }
                        // levelPreview wraps around 1 to 12 in both directions.
                        if (keyAction == RIGHT || keyCode == KEY_NUM6) {
                            if (levelPreview < 12) {
                                levelPreview++;
                            } else {
                                levelPreview = 1;
                            }
                        } else if (keyAction == LEFT || keyCode == KEY_NUM4) {
                            if (levelPreview > 1) {
                                levelPreview--;
                            } else {
                                levelPreview = 12;
                            }
                        }
                        // Starts only unlocked levels. The order is startTimer, loadBombsAndScore,
                        // setupLevel, and then state 12, which run picks up on its next pass.
                        if ((keyAction == FIRE || keyCode == KEY_NUM5) && levelPreview <= unlockedLevel) {
                            currentLevel = levelPreview;
                            if (paused) {
                                paused = false;
                            }
                            startTimer();
                            loadBombsAndScore();
                            setupLevel();
                            soundStarted = 0;
                            gameState = 12;
                        }
                        repaint();
                        break;
                    case 3:
                        if (keyAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                            gameState = 9;
                            soundStarted = 0;
                            repaint();
                        }
                        // Up works once scrolled. Down works while lines remain: for example, 20
                        // lines at 14 per page allow scrollOffset up to 6.
                        if ((keyAction == UP || keyCode == KEY_NUM2) && linesPerPage * scrollOffset > 0) {
                            scrollOffset--;
                        } else if ((keyAction == DOWN || keyCode == KEY_NUM8) &&
                            scrollOffset < lineCount - linesPerPage) {
                            scrollOffset++;
                        }
                        repaint();
                        break;
                    case 4:
                        if (keyAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                            gameState = 9;
                            soundStarted = 0;
                            repaint();
                        }
                        break;
                    case 5:
                        if (keyAction == FIRE || keyCode == KEY_POUND) {
                            gameState = 9;
                            soundStarted = 0;
                            repaint();
                        }
                        // Volume runs 0 to 5 and reaches the players as level times 20. Reaching 0
                        // turns sound off, and any step up turns it back on. A player created
                        // later picks up the current level in playMusic or playLevelMusic.
                        if (keyAction == LEFT) {
                            if (volumeLevel > 0) {
                                volumeLevel--;
                                if (musicPlayer != null) {
                                    musicVolume.setLevel(volumeLevel * 20);
                                }
                                if (levelMusicPlayer != null) {
                                    levelMusicVolume.setLevel(volumeLevel * 20);
                                }
                            }
                            if (volumeLevel == 0) {
                                soundOn = false;
                            }
                            gameState = 5;
                            soundStarted = 0;
                            repaint();
                        } else if (keyAction == RIGHT) {
                            if (volumeLevel < 5) {
                                soundOn = true;
                                volumeLevel++;
                                if (musicPlayer != null) {
                                    musicVolume.setLevel(volumeLevel * 20);
                                }
                                if (levelMusicPlayer != null) {
                                    levelMusicVolume.setLevel(volumeLevel * 20);
                                }
                            }
                            gameState = 5;
                            repaint();
                        }
                        break;
                    case 6:
                        if (keyAction == FIRE || keyCode == KEY_NUM5 || keyCode == KEY_POUND) {
                            gameState = 9;
                            soundStarted = 0;
                            repaint();
                        }
                        // Same scroll limits as help. There is no repaint in this case, so the
                        // repaint after the switch redraws the screen.
                        if (keyAction == UP) {
                            if (linesPerPage * scrollOffset > 0) {
                                scrollOffset--;
                            }
                        } else if (keyAction == DOWN && scrollOffset < lineCount - linesPerPage) {
                            scrollOffset++;
                        }
                        break;
                    case 9:
                        // Move down
                        if (keyAction == DOWN || keyCode == KEY_NUM8) {
                            // While paused, DOWN cycles through rows 1 to 7. Otherwise it cycles
                            // through 2 to 7: with 7 items, row 7 goes to 2.
                            if (paused) {
                                if (menuIndex > menuItemCount - 1) {
                                    menuIndex = 1;
                                } else {
                                    menuIndex++;
                                }
                            } else if (menuIndex > menuItemCount - 1) {
                                menuIndex = 2;
                            } else {
                                menuIndex++;
                            }
                        }
                        // Move up
                        if (keyAction == UP || keyCode == KEY_NUM2) {
                            // UP wraps to the last row: from 1 while paused, or from 2 otherwise.
                            menuIndex--;
                            if (paused) {
                                if (menuIndex <= 0) {
                                    menuIndex = menuItemCount;
                                }
                            } else if (menuIndex < 2) {
                                menuIndex = menuItemCount;
                            }
                        }
                        if (keyAction == FIRE || keyCode == KEY_NUM5) {
                            scrollOffset = 0;
                            // menuIndex 1 to 7 becomes gameState 1 to 7: 1 resumes a paused game,
                            // 2 level select, 3 help, 4 high scores, 5 sound, 6 the drawAboutScreen
                            // text, 7 exitGame.
                            if (menuIndex > 0 && menuIndex < 8) {
                                gameState = menuIndex;
                                // Leaving the menu stops menu music and clears soundStarted, so
                                // coming back restarts it.
                                stopMusic();
                            }
                            // Level select is prepared after the state changes, which rereads
                            // saved progress.
                            if (gameState == 2) {
                                levelPreview = 1;
                                prepareLevelSelect();
                            }
                        }
                        repaint();
                        break;
                    case 12:
                        // Reached only when the exit question is closed. Paused, menuOpen and the
                        // info box do not block it, so the subclass must check those flags itself.
                        onKeyAction(keyCode);
                        repaint();
                        break;
                }
            }
            // Always requests a paint, even when no branch above matched.
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void onKeyAction(int keyCode);

    /**
     * Below level 6, draws one centred text and the bomb button at the right. From level 6 on,
     * draws three texts and two images at steps of the text height from the panel's top edge.
     * bombButton keeps the position set here.
     */
    public final void drawPausePanel(Graphics g) {
        g.setFont(textFont);
        g.setColor(0xffffff);
        try {
            g.drawImage(Image.createImage("/box4.png"), getWidth() / 2, getHeight() / 2, 3);
            // Text y is two text heights above the centre, and the bomb button is moved to the
            // same height, 60 px from the right edge.
            if (currentLevel < 6) {
                drawWrappedText(g, messages[27], textFont, getWidth() / 2,
                    getHeight() / 2 - (2 * textFont.getHeight()), 50, 0xffffff, 17);
                bombButton.setPosition(getWidth() - 60,
                    getHeight() / 2 - 2 * textFont.getHeight() - bombButton.getHeight() / 2);
                bombButton.paint(g);
            } else {
                // From level 6 on, texts start 0, 3 and 6 text heights below the panel top. The
                // two images sit at 2 and 5 heights, one row above their texts.
                drawWrappedText(g, messages[22], textFont,
                    getWidth() / 2 - panelWidth / 2, getHeight() / 2 - panelHeight / 2, 50, 0xffffff, 20);
                bombButton.setPosition(
                    getWidth() / 2 - 3 * bombButton.getWidth() / 2,
                    getHeight() / 2 - panelHeight / 2 - bombButton.getHeight() / 2);
                bombButton.paint(g);
                drawWrappedText(g, messages[32], textFont, getWidth() / 2 - panelWidth / 2,
                    getHeight() / 2 - panelHeight / 2 + 3 * textFont.getHeight(), 50, 0xffffff, 20);
                drawWrappedText(g, messages[33], textFont, getWidth() / 2 - panelWidth / 2,
                    getHeight() / 2 - panelHeight / 2 + 6 * textFont.getHeight(), 50, 0xffffff, 20);
                g.drawImage(buyBombImage,
                    getWidth() / 2 - buyBombImage.getWidth() * 3 / 2,
                    (getHeight() / 2 - panelHeight / 2) + 2 * textFont.getHeight(), 20);
                g.drawImage(buyTimeImage,
                    getWidth() / 2 - 3 * buyTimeImage.getWidth() / 2,
                    getHeight() / 2 - panelHeight / 2 + 5 * textFont.getHeight(), 20);
            }
        } catch (Exception e) {
        }
    }

    /**
     * If the thread is interrupted, the trace is printed and the sleep ends early.
     */
    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update thread. It times the logo and splash screens, drives level frames, and requests
     * paints for the states that paint draws.
     */
    public void run() {
        Graphics g = getGraphics();
        // Overwrites gameState with the same choice the constructor made, so the first pass starts
        // at the logo or the language menu.
        if (languageCount == 1) {
            gameState = 8;
        } else {
            gameState = 11;
        }
        while (running) {
            if (!paused) {
                // Logo and splash run one after another over two passes: 3 s, then state 10 for 6
                // s, then state 9.
                if (gameState == 8) {
                    sleep(LOGO_DURATION);
                    gameState = 10;
                    repaint();
                } else if (gameState == 10) {
                    sleep(SPLASH_DURATION);
                    gameState = 9;
                    repaint();
                } else if (gameState == 9) {
                    // The main menu and level select only request paints. All of their drawing is
                    // done in paint.
                    repaint();
                } else if (gameState == 2) {
                    repaint();
                } else if (gameState == 12) {
                    // Game updates and drawing run on this thread straight into the off-screen
                    // buffer, which flushGraphics then shows. Nothing advances while paused, while
                    // a popup or the info box is open, or past level 12.
                    if (!(paused || popupOpen || infoBoxOpen || currentLevel >= 13)) {
                        updateFrame();
                        drawLevel(g);
                        flushGraphics();
                    }
                    // While paused, the level music is stopped on every pass, which also keeps
                    // soundStarted at 0.
                    if (paused) {
                        stopLevelMusic();
                    }
                }
            }
            // Overlays in a paused or popup level, and the main menu, are painted by paint rather
            // than by the loop, so paints are requested for them.
            if ((gameState == 12 && (paused || popupOpen || infoBoxOpen)) || gameState == 9) {
                repaint();
            }
        }
    }

    /**
     * Overridden with no body, so a pointer release does nothing.
     */
    protected void pointerReleased(int x, int y) {
    }

    /**
     * Maps touches to the same actions as keys. It handles the language menu first, then either
     * the exit-question corners or the level soft keys, then the per-state switch, which often
     * calls keyPressed with the matching key code.
     */
    public void pointerPressed(int x, int y) {
        getGraphics();
        try {
            // Language menu pointer handling
            if (gameState == 11) {
                boolean validSelection = true;
                // Language rows are 25 px bands from a quarter of the height, with x at least 20.
                // For example, on a 320 px screen a tap at y 110 is in band 1 (105 to 129).
                if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 && y < getHeight() / 4 + menuRowHeight) {
                    menuSelection = 0;
                } else if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 + menuRowHeight && y < getHeight() / 4 + menuRowHeight * 2) {
                    menuSelection = 1;
                } else if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 + menuRowHeight * 2 && y < getHeight() / 4 + menuRowHeight * 3) {
                    menuSelection = 2;
                } else if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 + menuRowHeight * 3 && y < getHeight() / 4 + menuRowHeight * 4) {
                    menuSelection = 3;
                } else if (x >= 20 && x <= getWidth() && y >= getHeight() / 4 + menuRowHeight * 4 && y < getHeight() / 4 + menuRowHeight * 5) {
                    menuSelection = 4;
                } else {
                    validSelection = false;
                }
                // A tap outside every band leaves menuSelection as it was and loads nothing.
                if (menuSelection >= 0 && menuSelection <= 4 && validSelection) {
                    loadMessages(languageFiles[languageIndexes[menuSelection]]);
                    gameState = 8;
                }
                repaint();
            }

            if (exitQuestionOpen) {
                // The soft-key sprite frame is 33 by 40 (half of the 66 by 40 scaled image). While
                // the exit question is open, the bottom-left hit box is 33 * 5 / 4 = 41 px wide and
                // 40 * 3 / 2 = 60 px tall. Otherwise it is 33 * 3 / 2 = 49 px wide and 40 px tall.
                if (gameState == 12 && x >= 0 && x <= pauseButton.getWidth() * 5 / 4 &&
                    y >= getHeight() - pauseButton.getHeight() * 3 / 2 && y <= getHeight() && paused) {
                    startTimer();
                    soundStarted = 0;
                    paused = false;
                    menuOpen = false;
                    exitQuestionOpen = false;
                    repaint();
                } else if (x >= getWidth() - pauseButton.getWidth() * 5 / 4 && x <= getWidth() &&
                    y >= getHeight() - pauseButton.getHeight() * 3 / 2 && y <= getHeight()) {
                    // Exits from any state while the question is open, through the bottom-right
                    // box, which is 41 px wide and 60 px tall.
                    exitGame();
                    repaint();
                }
            } else {
                // Bottom-left box, 49 by 40 px: pauses a running level with menuOpen set. A second
                // tap there below resumes it.
                if (!paused && !menuOpen && gameState == 12 && x >= 0 && x <= pauseButton.getWidth() * 3 / 2 &&
                    y >= getHeight() - pauseButton.getHeight() && y <= getHeight() && !popupOpen && !infoBoxOpen) {
                    stopTimer();
                    menuOpen = true;
                    paused = true;
                    soundStarted = 0;
                    stopLevelMusic();
                    repaint();
                } else {
                    if (menuOpen && !infoBoxOpen && !popupOpen && x >= 0 && x <= pauseButton.getWidth() * 3 / 2 &&
                        y >= getHeight() - pauseButton.getHeight() && y <= getHeight() && gameState == 12 && !popupOpen && !infoBoxOpen) {
                        menuOpen = false;
                        paused = false;
                        soundStarted = 0;
                        startTimer();
                        repaint();
                    } else if (x >= getWidth() - pauseButton.getWidth() * 3 / 2 & x <= getWidth() &&
                        y >= getHeight() - titleFont.getHeight() && y <= getHeight()) {
                        // Bottom-right strip, one title-font height tall: pauses the level and
                        // opens the main menu, like pound in keyPressed, and also resets menuIndex
                        // to 2.
                        try {
                            if (gameState == 12 && !infoBoxOpen && !popupOpen) {
                                paused = true;
                                stopTimer();
                                if (timerMarker.isVisible()) {
                                    timeLeft += 0;
                                    timerMarker.setVisible(false);
                                }
                                if (bombMarker.isVisible()) {
                                    bombsOwned++;
                                    bombMarker.setVisible(false);
                                }
                                if (bestScore < score) {
                                    bestScore = score;
                                }
                                saveBombsAndScore();
                                saveHighScore();
                                if (unlockedLevel < currentLevel) {
                                    unlockedLevel = currentLevel;
                                }
                                stopLevelMusic();
                                soundStarted = 0;
                                // Row 2 is highlighted so the menu opens on level select rather
                                // than on resume.
                                menuIndex = 2;
                                paused = true;
                                gameState = 9;
                            }
                            repaint();
                        } catch (Exception e) {
                        }
                    }
                }
                // Tapping the middle of the bottom edge opens the info box
                if (!infoBoxOpen && (x >= getWidth() / 2 - pauseButton.getWidth() / 2 &
                    x <= getWidth() / 2 + pauseButton.getWidth() / 2) &&
                    y >= getHeight() - pauseButton.getHeight() / 2 && y <= getHeight()) {
                    // A tap in the bottom centre (33 px wide, 20 px tall) goes through the 0 key,
                    // so the same conditions apply.
                    keyPressed(KEY_NUM0);
                }

                // Switches on the state after the handling above, which may already have changed
                // it.
                switch (gameState) {
                    case 2:
                        // In the middle third of the height: the left band goes back a level as
                        // key 4, the right band goes forward as key 6, and the centre band between
                        // them starts the level as key 5.
                        if (x >= getWidth() / 2 - 150 && x <= getWidth() / 2 - 70 &&
                            y >= getHeight() / 3 && y <= 2 * getHeight() / 3) {
                            keyPressed(KEY_NUM4);
                        } else if (x >= getWidth() / 2 + 80 && x <= getWidth() / 2 + 130 &&
                            y >= getHeight() / 3 && y <= 2 * getHeight() / 3) {
                            keyPressed(KEY_NUM6);
                        }
                        if (x > getWidth() / 2 - 70 && x < getWidth() / 2 + 80 &&
                            y >= getHeight() / 3 && y <= 2 * getHeight() / 3) {
                            keyPressed(KEY_NUM5);
                        }
                        // The bottom 50 px of the right third act as pound, which goes back to the
                        // main menu.
                        if (x >= 2 * getWidth() / 3 && x <= getWidth() &&
                            y >= getHeight() - 50 && y <= getHeight()) {
                            keyPressed(KEY_POUND);
                            menuIndex = 9;
                        }
                        repaint();
                        break;
                    case 3:
                        // The bottom-right box, 49 by 60 px, returns to the menu. The
                        // bottom-centre box, 98 px wide, scrolls down as key 8, and the top 50 px
                        // scroll up as key 2.
                        if (x > getWidth() - 3 * pauseButton.getWidth() / 2 && x < getWidth() &&
                            y > getHeight() - 3 * pauseButton.getHeight() / 2 && y < getHeight()) {
                            soundStarted = 0;
                            gameState = 9;
                            repaint();
                        }
                        if (x > getWidth() / 2 - 3 * pauseButton.getWidth() / 2 &&
                            x < getWidth() / 2 + 3 * pauseButton.getWidth() / 2 &&
                            y > getHeight() - 3 * pauseButton.getHeight() / 2 && y < getHeight() &&
                            scrollOffset < lineCount - linesPerPage) {
                            keyPressed(KEY_NUM8);
                        } else if (x > getWidth() / 2 - 3 * pauseButton.getWidth() / 2 &&
                            x < getWidth() / 2 + 3 * pauseButton.getWidth() / 2 &&
                            y > 0 && y < 50 && linesPerPage * scrollOffset > 0) {
                            keyPressed(KEY_NUM2);
                        }
                        repaint();
                        break;
                    case 4:
                        if (x > getWidth() - 3 * pauseButton.getWidth() / 2 && x < getWidth() &&
                            y > getHeight() - 3 * pauseButton.getHeight() / 2 && y < getHeight()) {
                            soundStarted = 0;
                            gameState = 9;
                            repaint();
                        }
                        repaint();
                        break;
                    case 5:
                        if (x > getWidth() - 3 * pauseButton.getWidth() / 2 && x < getWidth() &&
                            y > getHeight() - 3 * pauseButton.getHeight() / 2 && y < getHeight()) {
                            soundStarted = 0;
                            gameState = 9;
                            repaint();
                        }
                        // The left third of the middle band steps the volume as key 4, and the
                        // right third as key 6.
                        if (x >= 0 && x <= getWidth() / 3 && y >= getHeight() / 3 && y <= 2 * getHeight() / 3) {
                            keyPressed(KEY_NUM4);
                        } else if (x >= 2 * getWidth() / 3 && x <= getWidth() && y >= getHeight() / 3 && y <= 2 * getHeight() / 3) {
                            keyPressed(KEY_NUM6);
                        }
                        repaint();
                        break;
                    case 6:
                        if (x > getWidth() - 3 * pauseButton.getWidth() / 2 && x < getWidth() &&
                            y > getHeight() - 3 * pauseButton.getHeight() / 2 && y < getHeight()) {
                            soundStarted = 0;
                            gameState = 9;
                            repaint();
                        }
                        // About screen: scrollOffset changes directly here. The up area covers the
                        // top 100 px, twice the height used on the help screen.
                        if (x > getWidth() / 2 - 3 * pauseButton.getWidth() / 2 &&
                            x < getWidth() / 2 + 3 * pauseButton.getWidth() / 2 &&
                            y > getHeight() - 3 * pauseButton.getHeight() / 2 && y < getHeight() &&
                            scrollOffset < lineCount - linesPerPage) {
                            scrollOffset++;
                        } else if (x > getWidth() / 2 - 3 * pauseButton.getWidth() / 2 &&
                            x < getWidth() + 3 * pauseButton.getWidth() / 2 && y > 0 && y < 100 &&
                            linesPerPage * scrollOffset > 0) {
                            scrollOffset--;
                        }
                        repaint();
                        break;
                    case 9:
                        touchMode = 0;
                        boolean validMenuTouch = true;
                        // Map touch to the touched menu row
                        if (paused && x >= 0 && x <= 0 + menuWidth &&
                            y >= menuTop && y < menuTop + menuRowHeight) {
                            // Bands mirror drawMainMenu: row k spans menuTop + (k - 1) * 25 up to
                            // 25 px below. For example, y 200 falls in 190 to 214, row 3, help.
                            // Row 1 counts only while paused.
                            menuIndex = 1;
                        } else if (x >= 0 && x <= 0 + menuWidth &&
                            y >= menuTop + menuRowHeight && y < menuTop + 2 * menuRowHeight) {
                            menuIndex = 2;
                        } else if (x >= 0 && x < 0 + menuWidth &&
                            y >= menuTop + 2 * menuRowHeight && y < menuTop + 3 * menuRowHeight) {
                            menuIndex = 3;
                        } else if (x >= 0 && x < 0 + menuWidth &&
                            y >= menuTop + 3 * menuRowHeight && y < menuTop + 4 * menuRowHeight) {
                            menuIndex = 4;
                        } else if (x >= 0 && x < 0 + menuWidth &&
                            y >= menuTop + 4 * menuRowHeight && y < menuTop + 5 * menuRowHeight) {
                            menuIndex = 5;
                        } else if (x >= 0 && x < 0 + (menuWidth / 2 + 5) &&
                            y >= menuTop + 5 * menuRowHeight && y < menuTop + 6 * menuRowHeight) {
                            menuIndex = 6;
                        } else if (x >= 0 && x < 0 + (menuWidth / 2 + 5) &&
                            y >= menuTop + 6 * menuRowHeight && y < menuTop + 7 * menuRowHeight) {
                            menuIndex = 7;
                        } else {
                            validMenuTouch = false;
                        }
                        // A tap outside every band keeps gameState 9 and the previous menuIndex.
                        if (menuIndex > 0 && menuIndex < 8 && validMenuTouch) {
                            gameState = menuIndex;
                            scrollOffset = 0;
                            stopMusic();
                        }
                        // Runs whenever the chosen row is level select, the same as the FIRE path
                        // in keyPressed.
                        if (gameState == 2) {
                            levelPreview = 1;
                            prepareLevelSelect();
                        }
                        repaint();
                        break;
                    case 12:
                        // Reached only when the exit question is closed. The subclass receives the
                        // raw coordinates and must check paused and the popups itself.
                        onPointerAction(x, y);
                        repaint();
                        break;
                }
            }
            repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * run calls this once per unpaused level pass, before drawLevel and flushGraphics.
     */
    abstract void updateFrame();

    /**
     * Called for taps in state 12 that pass through the soft-key checks above.
     */
    abstract void onPointerAction(int x, int y);

    /**
     * Forwarded only during an unpaused level. In every other state a key release does nothing.
     */
    protected void keyReleased(int keyCode) {
        getGameAction(keyCode);
        getGraphics();
        if (gameState == 12 && !paused) {
            onKeyReleased(keyCode);
        }
    }

    abstract void onKeyReleased(int keyCode);

    /**
     * Same gate as keyRelease: repeats reach the subclass only in an unpaused level.
     */
    protected void keyRepeated(int keyCode) {
        getGameAction(keyCode);
        getGraphics();
        if (gameState == 12 && !paused) {
            onKeyRepeated(keyCode);
        }
    }

    abstract void onKeyRepeated(int keyCode);
}
