/*
 * Runs a tile puzzle game on a full-screen MIDP canvas, along with its menus, text pages, results
 * and ending picture. A thread in run calls update twice per frame of about 62 ms and repaints
 * when a call reports a change. Both update and paint switch on the state field, and the key
 * callbacks only set flags that update later consumes. A stage is read from a numbered resource
 * into tile, flag and box arrays, then drawn through mapBuffer, a wrapping ring of tiles that is
 * updated cell by cell as the camera moves or the map changes. Progress, purchases and language
 * live in one record of the record store BC4Data, which saveProgress rewrites, and text is drawn
 * glyph by glyph from bitmap packs held in static caches.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. Every method first compares its check value with the integrity table
 * and does nothing when the two differ.
 */
public final class GameScreen extends Canvas implements Runnable {
    /**
     * Strings for the current language, read by loadStrings from "<language>.dat" and addressed by
     * fixed numeric indices throughout the drawing and menu code.
     */
    public String[] texts;
    /**
     * Resource path of the looping piece now playing, or null; playMusic compares new requests
     * against it so that the same loop is not restarted.
     */
    public String currentMusic;
    private Player player;
    /**
     * 1 means sound on and any other value means off; every check compares with 1. It is not part
     * of the save record: hideNotify forces it to 0, and the answer to screen kind 4 sets it.
     */
    public byte soundOn;
    private Bobby midlet;
    private int width;
    private int height;
    private int softKeyY;
    /**
     * Drives both update and paint: 0 start-up loading, 1 play, 2 dialog over play, 3 exit, 4
     * title, 5 scrolling text, 6 loading message, 7 results, 8 ending picture, 9 help, 10 question
     * screen, 11 logo fade, 12 black background for the first-run language choice.
     */
    private int state;
    private String language;
    private Random random;
    /**
     * Set by showNotify and cleared by hideNotify; run only paints while it is true.
     */
    public boolean visible;
    public boolean stopped;
    public boolean firstRun;
    /**
     * One entry per world 0-6: -1 means locked, and any other value is the stage to resume at.
     * completeStage stores the next stage number, so a value past the world's last stage (10, or 5
     * for worlds 5 and 6) means the world is done, and the continue list skips it.
     */
    private byte[] worldProgress;
    /**
     * Set when the last stage of a world is cleared; it drives the world-list status icon and the
     * pieces of the ending picture.
     */
    private boolean[] worldFinished;
    /**
     * Each Owned flag records a shop purchase. The matching On flag is the player's toggle, which
     * the in-game menu offers only once the item is owned.
     */
    private boolean hintsOwned;
    private boolean hintsOn;
    private boolean speedOwned;
    private boolean speedOn;
    private boolean musicOwned;
    private boolean altMusicOn;
    private boolean bonusEnabled;
    /**
     * Points spent in the shop. Bonus pickups are added to it on each results screen, a gamble
     * adds or removes 3, and a star-then-pound key pair adds 5 once bonusEnabled is set.
     */
    private short score;
    /**
     * Number of extra worlds bought with shop item 3, at most two; world 5 or 6 is listed once
     * extraWorlds exceeds w - 5.
     */
    private byte extraWorlds;
    /**
     * Times shop item 4 was bought, at most two; ending pieces -1 and -2 unlock at one and two.
     */
    private byte penalty;
    private boolean moveUp;
    private boolean moveDown;
    private boolean moveLeft;
    private boolean moveRight;
    private boolean fire;
    /**
     * The soft key flags stay set until a consumer clears them, so one press triggers one action.
     */
    private boolean softKey1Pressed;
    private boolean softKey2Pressed;
    /**
     * Set by any key press. The pause, title and ending screens wait for it, then clear it or the
     * key flags.
     */
    private boolean inputActive;
    /**
     * Raw key codes for the two soft keys, read from app properties in the constructor.
     */
    private int leftSoftKeyCode;
    private int rightSoftKeyCode;
    /**
     * The key sequence 1, 3, 7, 9; konamiIndex counts how many of these keys have matched in a
     * row.
     */
    private int[] konamiCode = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM7, Canvas.KEY_NUM9};
    private int konamiIndex;
    private boolean cheatUnlocked;
    /**
     * Armed by the star key during play while bonusEnabled is set; a pound key that follows adds
     * to score.
     */
    private boolean cheatPending;
    /**
     * Toggled on each play tick. Movement steps of 1 and 2 px alternate, so an ordinary 24 px step
     * takes 16 ticks.
     */
    private boolean slowTick;
    /**
     * Soft key captions of the open dialog; a null caption also disables that key in updateDialog.
     */
    private String dialogLeftLabel;
    private String dialogRightLabel;
    /**
     * The dialog option that applyDialogOption handles: -1 message only, 0-4 shop items, 5 gamble
     * payment, 6 bonus mode.
     */
    private int optionIndex;
    /**
     * gamblePaid allows one round on tile 38; gamblePlayed switches the offer text after a round
     * has been played.
     */
    private boolean gamblePaid;
    private boolean gamblePlayed;
    /**
     * Player sprite position in map pixels, at the top-left of its 24 px cell.
     */
    private int playerX;
    private int playerY;
    /**
     * The tile the player occupies or is stepping into. tryMove updates it when a step starts,
     * before playerX and playerY catch up.
     */
    private int tileCol;
    private int tileRow;
    private int mapWidthPx;
    private int mapHeightPx;
    private int frame;
    /**
     * 0 left, 1 right, 2 up and 3 down serve both as headings and as sprite sheet indices; 4 is
     * the idle animation, 5 a failed attempt, and 6 entering or leaving the stage.
     */
    private int direction;
    /**
     * Heading kept while direction is 6, so advanceMove can finish the step onto the exit.
     */
    private int prevDirection;
    /**
     * Pixels left in the current step; 0 means the player may start a new one.
     */
    private int moveCountdown;
    /**
     * Index of the box the player stepped onto, or -1.
     */
    private int pushedIndex;
    /**
     * Counts down once per 8 ticks through alertFrame. While it is set, an icon above the player
     * blinks and shows for alertFrame 4 to 7.
     */
    private int alertTimer;
    private int alertFrame;
    /**
     * Ticks without a step; the idle animation starts at 160. The logo fade also reuses it as its
     * hold counter.
     */
    private int idleCounter;
    /**
     * Runs 0-11 and is divided by 3 to pick one of four 24 px frames of the slide or mowing
     * effect.
     */
    private int animTick;
    /**
     * The cracked, rail and target fields each queue the tile entered last. Its change is applied
     * when the next tile is entered, and a column of -1 means nothing is queued.
     */
    private int crackedCol;
    private int crackedRow;
    private int railCol;
    private int railRow;
    private int targetCol;
    private int targetRow;
    /**
     * Steps of forced sliding left after an arrow tile; while this is above 0 the player moves 3
     * px per tick.
     */
    private int slideCounter;
    /**
     * Ticks of camera shake left; bumps and broken tiles set it to 8.
     */
    private int shakeTimer;
    /**
     * 1 boards the mower and 2 leaves it; both take effect when the current step finishes.
     */
    private byte actionState;
    /**
     * True while the camera eases back to the player after map mode, which raises its speed cap to
     * 12.
     */
    private boolean returning;
    /**
     * Direction of the frame ping-pong in the idle, entry and exit animations.
     */
    private boolean framesRising;
    /**
     * Toggled in updateAnim so that frames advance on every other tick, except while sliding.
     */
    private boolean skipTick;
    /**
     * Set when a step starts, so that onTileEntered runs once at mid-step.
     */
    private boolean justMoved;
    private boolean hasKey;
    /**
     * boxAt sets pushPending while a move is being probed; pushing raises the sprite 6 px while
     * pushedIndex is set.
     */
    private boolean pushPending;
    private boolean pushing;
    /**
     * The mower variant: it draws sprites[7], cuts grass tiles 1 and 12 and may break tile 40
     * while sliding, but it cannot enter rails or tiles 71, 79 and 87.
     */
    private boolean mowerMode;
    private boolean mowingGrass;
    /**
     * Set by the speed upgrade for a plain step, so that the step runs at 3 px per tick.
     */
    private boolean fastStep;
    /**
     * Blink of one hidden bonus cell at (hintX, hintY); a hintX of -1 means none.
     */
    private int hintTimer;
    private int hintX;
    private int hintY;
    /**
     * Prices of shop tiles 88-92, indexed by tile - 88.
     */
    private final byte[] scoreCosts = new byte[]{10, 20, 50, 20, 15};
    /**
     * wanderX and wanderY are in 1/16 px, so shift them right by 4 to get pixels; the targets are
     * in plain pixels.
     */
    private int wanderX;
    private int wanderY;
    private int wanderTargetX;
    private int wanderTargetY;
    /**
     * Bob counter running 0-8; bobPhase / 3 picks sprite row 0, 1 or 2.
     */
    private byte bobPhase;
    private boolean bobUp;
    /**
     * Runs 0-2. Non-zero phases draw arrow tiles 33-36 from ta.png column phase - 1.
     */
    private int flashPhase;
    /**
     * Tick divider for animateTiles, running 0-3.
     */
    private int tickCount;
    /**
     * Top-left of the view in map pixels, kept within 0..maxX and 0..maxY.
     */
    private int viewX;
    private int viewY;
    private int maxX;
    private int maxY;
    private int camOffX;
    private int camOffY;
    /**
     * The point the camera is heading for. centerCamera or the map-mode arrows set it, and
     * moveCamera eases viewX and viewY toward it.
     */
    private int targetX;
    private int targetY;
    /**
     * Per-axis camera speed in px per tick. brakingX and brakingY hold the braking distance, which
     * is the sum of the speeds reached so far.
     */
    private int speedX;
    private int speedY;
    private int brakingX;
    private int brakingY;
    /**
     * world 99 is the shop area outside the numbered worlds: stage 1 is reached from the main menu
     * and stage 2 between stages. savedWorld and savedStage hold where play resumes.
     */
    private int stage;
    private int world;
    private int savedStage;
    private int savedWorld;
    /**
     * Counts changes of heading rather than steps; the results screen shows it.
     */
    private int moveCount;
    /**
     * bonusPoints collected this stage, compared with bonusTotal, the number of flag-2 cells in
     * the level file.
     */
    private int bonusPoints;
    private int bonusTotal;
    /**
     * Play time: elapsedMs banks the finished intervals and startTimeMs marks the start of the
     * running one.
     */
    private long elapsedMs;
    private long startTimeMs;
    private boolean timerPaused;
    /**
     * In the logo state this is a grey level from 0 to 255; otherwise it is the progress of the
     * tile fade, where 24 or more means complete.
     */
    private int fadeLevel;
    /**
     * -1, -2 and -3 are the logo fade in, hold and fade out; 0 means no fade; 1 is a tile fade
     * revealing the picture and 2 one covering it.
     */
    private byte fadeState;
    private boolean fadeSlowStep;
    /**
     * Animation phase 0-3 of the exit tile once every target is cleared.
     */
    private int exitFrame;
    private Image fontImage;
    private Image numbersImage;
    private Image arrowsImage;
    private Image hudImage;
    private Image miscImage;
    private Image tileImage;
    private Image mowImage;
    private Image wandererImage;
    private Image[] sprites;
    private Image tileAnimImage;
    /**
     * Level map indexed [row][col]. Tile ids are cells of ts.png laid out 8 per row.
     */
    private byte[][] tiles;
    /**
     * Per-cell overlay: 1 blocks movement, 2 is a bonus pickup, 3 is a mower spot that needs the
     * key. redrawTile draws the matching overlay tiles.
     */
    private byte[][] tileFlags;
    private int boxCount;
    private int targetsLeft;
    private int exitCol;
    private int exitRow;
    /**
     * A boxDir of 4 means the box is resting; 0-3 means it is moving, with boxSteps pixels left in
     * the current tile.
     */
    private byte[] boxDir;
    private byte[] boxSteps;
    private short[] boxX;
    private short[] boxY;
    /**
     * Queue of cleared targets that are crumbling away; its capacity is the stage's target count.
     */
    private byte[] crumbleCols;
    private byte[] crumbleRows;
    private byte[] crumbleTimers;
    private int crumbleCount;
    private int mapCols;
    private int mapRows;
    /**
     * viewW and viewH are the view size in pixels; tilesX and tilesY are the tiles needed to cover
     * it, rounded up.
     */
    private int viewW;
    private int viewH;
    private int tilesX;
    private int tilesY;
    private int bufferW;
    private int bufferH;
    /**
     * Size of the tile ring cache: map cell (c, r) is cached in ring cell (c % ringCols, r %
     * ringRows).
     */
    private int ringCols;
    private int ringRows;
    /**
     * With wrapping, the ring has one spare row and column and the refresh margins are 0; without
     * it, there are three spares and a margin of 1.
     */
    private boolean wrapping;
    /**
     * The tile and flag last drawn in each ring cell, with -1 for an empty cell, so that
     * refreshCell can skip unchanged cells.
     */
    private byte[][] ringTiles;
    private byte[][] ringFlags;
    /**
     * Off-screen image of ringCols x ringRows tiles. It is also reused as the canvas for the
     * ending picture.
     */
    private Image mapBuffer;
    private Graphics bufferGraphics;
    private Image logoImage;
    /**
     * blinkTimer counts 20 ticks per toggle of the title's prompt bubble.
     */
    private int blinkTimer;
    private boolean blinkOn;
    /**
     * transitionState is 0 idle, 1 opening or 2 closing. transitionTicks runs from 18 down past 0,
     * and transitionAction runs when a closing transition ends.
     */
    private int transitionTicks;
    private byte transitionState;
    private byte transitionAction;
    /**
     * Eased fraction in 1/256ths for each transition tick 0-18; 256 means the panel is fully
     * collapsed.
     */
    private final short[] easeTable = new short[]{0, 0, 1, 3, 5, 8, 12, 17, 23, 31, 41, 53, 70, 91, 118, 153, 198, 256, 256};
    /**
     * paused stops play until a key is pressed; mapVisible is the free-camera map mode; hudVisible
     * shows the HUD and the menu hint arrow.
     */
    private boolean paused;
    private boolean mapVisible;
    private boolean menuOpen;
    private boolean hudVisible;
    /**
     * menuItems and menuActions hold up to 20 entries; the action byte selects what
     * activateMenuItem does.
     */
    private String[] menuItems;
    private byte[] menuActions;
    /**
     * 0 main, 1 in-game, 2 language, 3 world list.
     */
    private byte menuType;
    private byte menuIndex;
    private byte menuCount;
    private byte visibleRows;
    /**
     * First visible menu item; it is adjusted so that menuIndex stays within visibleRows of it.
     */
    private byte scrollOffset;
    /**
     * Argument of the world list: 0 for a new game, 1 for continue.
     */
    private byte menuArg;
    /**
     * Ticks left for the bubble message; messageAlign is the placement passed to drawBubble.
     */
    private byte messageTimer;
    private byte messageAlign;
    private String message;
    private int menuTop;
    private int menuWidth;
    /**
     * X of the flag or status icon column in the language and world menus; rightIconX is the x of
     * the world icon.
     */
    private int flagX;
    private int rightIconX;
    /**
     * Results text with '#' as line breaks; textBlockW and textBlockH are the panel size that
     * drawResults(null) measures.
     */
    private String textBlock;
    private int textBlockW;
    private int textBlockH;
    /**
     * The state to return to after showText.
     */
    private int savedState;
    /**
     * Text area settings: textTop and textBottomMargin trim the space above the soft keys,
     * scrollPos is the first line shown, and maxScroll is the largest useful scroll value,
     * negative when all lines fit.
     */
    private int textTop;
    private int textBottomMargin;
    private int scrollPos;
    private int maxScroll;
    private int textWidth;
    private int lineCount;
    private int visibleLines;
    /**
     * menuOpen as it was before showText; resumeFromText restores it.
     */
    private boolean savedMenuOpen;
    private String bodyText;
    /**
     * endType is the kind of ending, blinkingPiece the piece that blinks, and endTimer the ticks
     * of blinking left.
     */
    private int endType;
    private int blinkingPiece;
    private int endTimer;
    private boolean blinkFlag;
    /**
     * Pieces of the 3x3 ending picture in row order: world indices, plus -1 and -2 for the penalty
     * count.
     */
    private byte[] endingPieces = new byte[]{0, 1, 2, -1, 6, 3, 5, 4, -2};
    private byte helpPage;
    /**
     * Text index for each help page.
     */
    private short[] helpPages = new short[]{48, 47, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62};
    /**
     * Tile ids shown in the header of each help page; an empty list shows a caption instead.
     */
    private byte[][] helpIcons = new byte[][]{{}, {}, {86}, {12}, {95}, {78}, {70}, {74, 75, 76, 77}, {40}, {21, 22, 23, 80}, {64, 65}, {42, 43, 44, 46}, {66, 67}, {103}, {33, 34, 35, 36}, {68, 69}};
    /**
     * Which question screen is shown, 0-4; see showScreen.
     */
    private byte screenKind;
    /**
     * Glyph data shared by all instances, each part loaded once on first use.
     */
    public static byte[] cnPack = null;
    public static byte[] enPack = null;
    public static Hashtable glyphIndex = null;
    /**
     * Bit masks for pixel columns 0-7, with the most significant bit leftmost.
     */
    static int[] bitMask = new int[]{128, 64, 32, 16, 8, 4, 2, 1};
    /**
     * One colour per glyph pixel row, which gives the glyphs a row-by-row shade.
     */
    static short[] palette = new short[]{-1, -1, -1, -785, -785, -785, -785, -1314, -1314, -1314, -1314, -1314};
    /**
     * Sizes in pixels; loadGlyphIndex overwrites them from the index file header.
     */
    static int cnGlyphSize = 10;
    static int enGlyphHeight = 10;
    static int cnGlyphWidth = 10;
    /**
     * The width returned when an ASCII glyph fails to draw.
     */
    static int fallbackWidth = 6;
    /**
     * Each ASCII glyph record is one width byte followed by enGlyphHeight row bytes.
     */
    static int enHeaderSize = 1;
    /**
     * Characters from 32 up to, but not including, 126 use the ASCII pack.
     */
    static int firstAsciiChar = 32;
    static int lastAsciiChar = 126;
    public static int CHECK_0 = 8224;
    public static int CHECK_1 = 4247;
    public static int CHECK_2 = 35120;
    public static int CHECK_3 = 23760;
    public static int CHECK_4 = 14110;
    public static int CHECK_5 = 57648;
    public static int CHECK_6 = 6846;
    public static int CHECK_7 = 6072;

    /**
     * The resource holds a short count, then that many modified-UTF-8 strings. Any failure is
     * swallowed: texts stays null if nothing was allocated, or keeps nulls after the last string
     * read.
     */
    public final void loadStrings(String fileName) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        // Cleared first so that strings from another language never survive a failed load.
        this.texts = null;
        try {
            DataInputStream in = new DataInputStream(Bobby.openResource(this.getClass(), fileName));
            short count = in.readShort();
            this.texts = new String[count];
            for (int index = 0; index < count; index++) {
                this.texts[index] = in.readUTF();
            }
            try {
                in.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    private final void playMusic(String fileName, int volume, boolean loop) {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return;
        }
        // A looping request for the piece already playing returns at once, so menus can call this
        // without restarting the music.
        if (loop) {
            if (this.currentMusic != null && this.currentMusic.compareTo(fileName) == 0) {
                return;
            }
        } else {
            // One-shot pieces always restart, and they are not remembered as current because they
            // end by themselves.
            this.currentMusic = null;
        }
        this.stopMusic();
        try {
            this.player = Manager.createPlayer(Bobby.openResource(this.getClass(), fileName), "audio/midi");
            // A loop count of -1 plays forever in MIDP media.
            this.player.setLoopCount(loop ? -1 : 1);
            this.player.realize();
            try {
                VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
                if (control != null) {
                    // Callers pass 3, which gives level 75 on the control's 0-100 scale.
                    control.setLevel(volume * 25);
                }
            } catch (Exception e) {
            }
            this.player.prefetch();
            this.player.start();
            // Recorded only after start succeeds, so a failed start leaves currentMusic null and
            // the next looping request tries again.
            this.currentMusic = fileName;
        } catch (Exception e) {
        }
    }

    /**
     * Releases the player in stop, deallocate, close order, ignoring errors, and forgets the
     * current piece in every case.
     */
    private final void stopMusic() {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return;
        }
        if (this.player != null) {
            try {
                this.player.stop();
                this.player.deallocate();
                this.player.close();
            } catch (Exception e) {
            }
            this.player = null;
        }
        this.currentMusic = null;
    }

    /**
     * Runs before the canvas is shown: it loads the English strings, seeds the random generator,
     * sets the soft key codes, sizes the tile ring for the full screen and starts the logo fade in
     * state 11. Heavier assets wait for startGame, which state 0 triggers once the fade ends.
     */
    public GameScreen(Bobby midlet) {
        this.texts = null;
        this.currentMusic = null;
        this.player = null;
        this.language = "EN";
        this.visible = false;
        this.stopped = false;
        this.worldProgress = new byte[7];
        this.worldFinished = new boolean[7];
        this.bonusEnabled = false;
        this.konamiIndex = 0;
        this.cheatUnlocked = false;
        this.cheatPending = false;
        this.world = 1;
        this.sprites = new Image[8];
        this.paused = false;
        this.mapVisible = false;
        this.menuOpen = false;
        this.hudVisible = false;
        this.helpPage = 0;
        this.midlet = midlet;
        this.loadStrings(this.language + ".dat");
        this.random = new Random(System.currentTimeMillis());

        try {
            // A missing property makes parseInt throw, so the codes fall back to -6 and -7.
            this.leftSoftKeyCode = Integer.parseInt(midlet.getAppProperty("X-SoftKey1"));
            this.rightSoftKeyCode = Integer.parseInt(midlet.getAppProperty("X-SoftKey2"));
        } catch (Exception e) {
            this.leftSoftKeyCode = -6;
            this.rightSoftKeyCode = -7;
        }

        this.soundOn = 1;
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.height = this.getHeight();
        // Top of the soft key bar: a 2 px gap, 9 px of text and 4 px of padding above the bottom
        // edge. For example, a height of 208 gives 193.
        this.softKeyY = this.height - 2 - 9 - 4;
        // The view covers the whole screen and the ring cache wraps.
        this.setViewSize(this.width, this.height, true);
        this.fontImage = this.loadImage(this.fontImage, "/font.png");
        this.logoImage = this.loadImage(this.logoImage, "/logo.png");
        this.fadeLevel = 0;
        // -1 starts the logo fade-in from level 0.
        this.fadeState = -1;
        this.state = 11;
    }

    /**
     * Shows the error alert and blocks the calling thread until fire is pressed, then destroys the
     * MIDlet. Needs texts to be loaded.
     */
    private final void showErrorAndExit() {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        // Text 39 is the error message. The alert stays until dismissed, with the canvas shown
        // behind it.
        Alert alert = new Alert("Error", this.texts[39], null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        this.midlet.display.setCurrent(alert, this);

        // Polls the fire flag every 50 ms; keyPressed sets it from key 5 or the fire game action.
        while (!this.fire) {
            try {
                Thread.sleep(50L);
            } catch (Exception e) {
            }
        }

        this.midlet.destroyApp(true);
        this.midlet.notifyDestroyed();
    }

    @Override
    public void hideNotify() {
        // Hiding the canvas stops the music and turns sound off, and pauses play so that it waits
        // for a key after return.
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        if (this.visible) {
            this.visible = false;
            // soundOn stays 0 after the canvas returns; showNotify refreshes the sound menu label
            // to match.
            if (this.soundOn == 1) {
                this.stopMusic();
                this.soundOn = 0;
            }
        }

        // Banks the running time so that time spent hidden is not counted.
        if (!this.paused) {
            this.inputActive = false;
            this.paused = true;
            this.pauseTimer();
        }
    }

    @Override
    public void showNotify() {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        // Relabels each sound item (action 11) of the open menu, since hideNotify may have
        // switched sound off.
        if (!this.visible && this.menuItems != null) {
            for (int index = 0; index < this.menuCount; index++) {
                if (this.menuActions[index] == 11) {
                    this.menuItems[index] = this.texts[11] + this.texts[this.soundOn != 1 ? 10 : 9];
                }
            }
        }

        this.visible = true;
    }

    @Override
    public void run() {
        // The loop runs once per frame of about 62 ms, calling update twice and repainting when
        // either call reports a change. A change reported while the canvas is hidden is carried
        // over in dirty and painted once it is visible again.
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        // Starts true so that the first frame paints.
        boolean dirty = true;

        while (!this.stopped) {
            long frameStart = System.currentTimeMillis();
            // The non-short-circuit | makes update run even when dirty is already true.
            boolean needsPaint = dirty | this.update();
            if (this.visible && needsPaint) {
                needsPaint = false;
                this.repaint();
                // serviceRepaints waits for paint to finish, so update and paint never overlap
                // within this loop.
                this.serviceRepaints();
            }

            dirty = needsPaint | this.update();
            // The frame time plus a 10 ms margin. A frame that took 20 ms sleeps 62 - 30 = 32 ms,
            // and a frame over 52 ms does not sleep at all.
            long frameTime = System.currentTimeMillis() - frameStart + 10L;
            if (frameTime < 62L) {
                try {
                    Thread.sleep(62L - frameTime);
                } catch (Exception e) {
                }
            }
        }

        // Leaving the loop ends the app.
        if (this.soundOn == 1) {
            this.stopMusic();
        }

        this.midlet.notifyDestroyed();
    }

    /**
     * Runs once, from state 0 after the logo fade: it prepares the save record, reads it, loads
     * the shared images, builds the ring buffer, then asks the first question.
     */
    private final void startGame() {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        // Menu rows are 19 px tall and 20 px are reserved above them. A soft key top of 193 gives
        // (193 - 20) / 19 = 9 rows.
        this.visibleRows = (byte) ((this.softKeyY - 20) / 19);
        // initSaveStore must run first so that a record exists for loadSave to read.
        this.initSaveStore();
        String previousLanguage = this.language;
        this.loadSave();
        // The save may hold another language, and the strings are reloaded only in that case.
        if (previousLanguage.compareTo(this.language) != 0) {
            this.loadStrings(this.language + ".dat");
        }

        // Paints the loading message before the slow image loads that follow.
        this.showLoadingScreen();
        this.numbersImage = this.loadImage(this.numbersImage, "/numbers.png");
        this.arrowsImage = this.loadImage(this.arrowsImage, "/arrows.png");
        this.miscImage = this.loadImage(this.miscImage, "/misc.png");
        this.tileImage = this.loadImage(this.tileImage, "/ts.png");
        this.mowImage = this.loadImage(this.mowImage, "/mow.png");
        this.createBuffers();
        // A returning player gets screen kind 4, whose answer sets soundOn. A first run gets the
        // language menu on a black screen first (state 12).
        if (!this.firstRun) {
            this.showScreen((byte) 4);
        } else {
            this.fire = false;
            this.softKey2Pressed = false;
            this.softKey1Pressed = false;
            this.state = 12;
            this.showMenu((byte) 2, (byte) -1);
        }
    }

    /**
     * Makes sure the store holds exactly one record and writes defaults otherwise; firstRun is
     * true exactly when defaults were written.
     */
    private final void initSaveStore() {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        this.firstRun = false;
        RecordStore store = null;
        int recordCount = -1;

        try {
            try {
                store = RecordStore.openRecordStore("BC4Data", true);
                recordCount = store.getNumRecords();
            } catch (Exception e) {
            }

            // recordCount stays -1 when opening failed. Any count other than 1 means a fresh
            // start, and any count other than 0, including -1, deletes and recreates the store
            // first.
            if (recordCount != 1) {
                this.firstRun = true;
                if (recordCount != 0) {
                    if (store != null) {
                        store.closeRecordStore();
                    }

                    RecordStore.deleteRecordStore("BC4Data");
                    store = RecordStore.openRecordStore("BC4Data", true);
                }

                // Default progress: world 0 open at stage 0, worlds 1-4 locked, and worlds 5 and 6
                // open but hidden until bought.
                this.worldProgress[0] = 0;

                for (int index = 1; index < 5; index++) {
                    this.worldProgress[index] = -1;
                    this.worldFinished[index] = false;
                }

                for (int index = 0; index < 2; index++) {
                    this.worldProgress[index + 5] = 0;
                    this.worldFinished[index + 5] = false;
                }

                this.musicOwned = false;
                this.speedOwned = false;
                this.hintsOwned = false;
                this.altMusicOn = false;
                this.speedOn = false;
                this.hintsOn = false;
                this.score = 0;
                this.penalty = 0;
                this.extraWorlds = 0;
                // The record keeps the current language, which is EN at start-up.
                byte[] data = this.buildSaveBytes();
                store.addRecord(data, 0, data.length);
            }

            store.closeRecordStore();
        } catch (Exception e) {
            // A store that cannot be opened or written ends the app.
            this.showErrorAndExit();
        }
    }

    /**
     * Reads record 1 in exactly the order buildSaveBytes writes it. A read failure is swallowed
     * and leaves the remaining fields as they were.
     */
    private final void loadSave() {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(this.readRecord(1));
            DataInputStream in = new DataInputStream(bytes);
            this.language = in.readUTF();

            for (int index = 0; index < 7; index++) {
                this.worldProgress[index] = in.readByte();
                this.worldFinished[index] = in.readBoolean();
            }

            this.hintsOwned = in.readBoolean();
            this.speedOwned = in.readBoolean();
            this.musicOwned = in.readBoolean();
            this.score = in.readShort();
            this.extraWorlds = in.readByte();
            this.penalty = in.readByte();
            this.hintsOn = in.readBoolean();
            this.speedOn = in.readBoolean();
            this.altMusicOn = in.readBoolean();
            try {
                in.close();
            } catch (Exception e) {
            }

            try {
                bytes.close();
            } catch (Exception e) {
            }
        } catch (Exception e) {
        }
    }

    private final void saveProgress() {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return;
        }
        // Overwrites the single record with the current progress, purchases and language.
        this.writeRecord(1, this.buildSaveBytes());
    }

    /**
     * Layout: writeUTF language, then seven pairs of (byte worldProgress, boolean worldFinished).
     * Then booleans hintsOwned, speedOwned, musicOwned; short score; bytes extraWorlds and penalty;
     * booleans hintsOn, speedOn, altMusicOn. With language EN the record is 28 bytes.
     */
    private final byte[] buildSaveBytes() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return null;
        }
        byte[] data = null;

        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(this.language);

            for (int index = 0; index < 7; index++) {
                out.writeByte(this.worldProgress[index]);
                out.writeBoolean(this.worldFinished[index]);
            }

            out.writeBoolean(this.hintsOwned);
            out.writeBoolean(this.speedOwned);
            out.writeBoolean(this.musicOwned);
            out.writeShort(this.score);
            out.writeByte(this.extraWorlds);
            out.writeByte(this.penalty);
            out.writeBoolean(this.hintsOn);
            out.writeBoolean(this.speedOn);
            out.writeBoolean(this.altMusicOn);
            data = bytes.toByteArray();
            try {
                out.close();
            } catch (Exception e) {
            }

            try {
                bytes.close();
            } catch (Exception e) {
            }

            return data;
        } catch (Exception e) {
        }
        return data;
    }

    /**
     * Returns the record bytes. On any failure it deletes the whole store, so the next start
     * writes defaults, then shows the error and exits.
     */
    private final byte[] readRecord(int recordId) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return null;
        }
        byte[] data = null;

        try {
            RecordStore store = RecordStore.openRecordStore("BC4Data", false);
            data = store.getRecord(recordId);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore("BC4Data");
            } catch (Exception e1) {
            }

            this.showErrorAndExit();
        }
        return data;
    }

    /**
     * Same failure handling as readRecord: delete the store, then the error alert and exit.
     */
    private final void writeRecord(int recordId, byte[] data) {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        try {
            RecordStore store = RecordStore.openRecordStore("BC4Data", false);
            store.setRecord(recordId, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore("BC4Data");
            } catch (Exception e1) {
            }

            this.showErrorAndExit();
        }
    }

    /**
     * Switches to the loading state and forces a paint at once, so the message shows while the
     * calling thread blocks on loading.
     */
    private final void showLoadingScreen() {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        this.state = 6;
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Turns key presses into flags for update. Only the key sequence checks below act directly on
     * game fields.
     */
    @Override
    public final void keyPressed(int keyCode) {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        // A wrong key resets the match to 0 without counting itself. After a full match,
        // cheatUnlocked stays set until updatePlay consumes it or startLevel clears it.
        if (!this.cheatUnlocked) {
            if (keyCode == this.konamiCode[this.konamiIndex]) {
                this.konamiIndex++;
                if (this.konamiIndex >= this.konamiCode.length) {
                    this.konamiIndex = 0;
                    this.cheatUnlocked = true;
                }
            } else {
                this.konamiIndex = 0;
            }
        }

        // Star arms and pound fires: star then pound adds 5 to score, and any other key in between
        // disarms it.
        if (this.state == 1 && this.bonusEnabled) {
            if (keyCode == Canvas.KEY_STAR) {
                this.cheatPending = true;
            } else if (keyCode == Canvas.KEY_POUND) {
                if (this.cheatPending) {
                    this.cheatPending = false;
                    this.score += 5;
                }
            } else {
                this.cheatPending = false;
            }
        }

        this.inputActive = true;
        // Soft keys return early so that they never also map to a game action.
        if (keyCode == this.leftSoftKeyCode) {
            this.softKey1Pressed = true;
            return;
        }
        if (keyCode == this.rightSoftKeyCode) {
            this.softKey2Pressed = true;
            return;
        }
        // Number keys are checked before getGameAction, so 2, 4, 6, 8 and 5 work whatever the
        // device's game action mapping.
        if (keyCode == Canvas.KEY_NUM2) {
            this.moveUp = true;
        } else if (keyCode == Canvas.KEY_NUM8) {
            this.moveDown = true;
        } else if (keyCode == Canvas.KEY_NUM4) {
            this.moveLeft = true;
        } else if (keyCode == Canvas.KEY_NUM6) {
            this.moveRight = true;
        } else if (keyCode == Canvas.KEY_NUM5) {
            this.fire = true;
        } else {
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == Canvas.UP) {
                this.moveUp = true;
            } else if (gameAction == Canvas.DOWN) {
                this.moveDown = true;
            } else if (gameAction == Canvas.LEFT) {
                this.moveLeft = true;
            } else if (gameAction == Canvas.RIGHT) {
                this.moveRight = true;
            } else if (gameAction == Canvas.FIRE) {
                this.fire = true;
            }
        }
    }

    /**
     * Clears the same flags that keyPressed sets. Consumers that clear flags themselves make a
     * held key act only once.
     */
    @Override
    public final void keyReleased(int keyCode) {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        if (keyCode == 0) {
            return;
        }
        if (keyCode == this.leftSoftKeyCode) {
            this.softKey1Pressed = false;
            return;
        }
        if (keyCode == this.rightSoftKeyCode) {
            this.softKey2Pressed = false;
            return;
        }
        if (keyCode == Canvas.KEY_NUM2) {
            this.moveUp = false;
        } else if (keyCode == Canvas.KEY_NUM8) {
            this.moveDown = false;
        } else if (keyCode == Canvas.KEY_NUM4) {
            this.moveLeft = false;
        } else if (keyCode == Canvas.KEY_NUM6) {
            this.moveRight = false;
        } else if (keyCode == Canvas.KEY_NUM5) {
            this.fire = false;
        } else {
            int gameAction = this.getGameAction(keyCode);
            if (gameAction == Canvas.UP) {
                this.moveUp = false;
            } else if (gameAction == Canvas.DOWN) {
                this.moveDown = false;
            } else if (gameAction == Canvas.LEFT) {
                this.moveLeft = false;
            } else if (gameAction == Canvas.RIGHT) {
                this.moveRight = false;
            } else if (gameAction == Canvas.FIRE) {
                this.fire = false;
            }
        }
    }

    /**
     * Paints play in layers: map, hint blink, boxes, player, key-needed icon, wandering sprite,
     * HUD, fade and finally one bubble. Most draws go through drawImageRegion, which leaves the
     * clip set.
     */
    private final void paintGame(Graphics g) {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        this.drawMapView(g, this.viewX, this.viewY);
        // The hint shows on four of every eight ticks of hintTimer.
        if (this.hintX != -1 && this.hintTimer % 8 >= 4) {
            int row = 12;
            // Sheet cell 101 sits at row 101 >> 3 = 12 and column 101 - 96 = 5, so its source is
            // (120, 288).
            this.drawImageRegion(g, this.tileImage, (101 - (row << 3)) * 24, row * 24, 24, 24, this.hintX - this.viewX, this.hintY - this.viewY);
        }

        this.drawBoxes(g, this.viewX, this.viewY);
        this.drawPlayer(g, this.viewX, this.viewY);
        // The alert icon sits 38 px above the sprite top. When that is above the view, it moves 57
        // px down, below the player.
        if (this.alertTimer > 0 && this.alertFrame >= 4) {
            int iconX = this.playerX + 2;
            int iconY = this.playerY - 1 - 18 - 19;
            if (iconY - this.viewY < 0) {
                iconY += 57;
            }

            this.drawImageRegion(g, this.hudImage, 40, 0, 20, 19, iconX - this.viewX, iconY - this.viewY);
        }

        // Drawn after the player, so the wanderer passes in front.
        this.drawImageRegion(g, this.wandererImage, 0, this.bobPhase / 3 * 16, 16, 16, (this.wanderX >> 4) - this.viewX, (this.wanderY >> 4) - this.viewY);
        this.drawHud(g);
        if (this.fadeState > 0) {
            this.drawFade(g);
        }

        // Only one bubble is drawn: the pause notice wins, then a timed message, then the
        // failed-attempt text.
        if (!this.menuOpen) {
            if (this.paused) {
                this.drawBubble(g, this.texts[28], (byte) 1, 0);
            } else if (this.messageTimer > 0) {
                this.drawBubble(g, this.message, this.messageAlign, 0);
            } else if (this.direction == 5) {
                this.drawBubble(g, this.texts[42], (byte) 0, 0);
            }
        }
    }

    /**
     * Draws the timer top-left, the target count and icon top-right, the map-mode icon centred and
     * the key icon under the count. World 99 shows only the map icon.
     */
    private final void drawHud(Graphics g) {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return;
        }
        int x = 2;
        int y = 2;
        if (this.world != 99) {
            long elapsed;
            // While the timer runs, the time is the banked total plus the running interval.
            if (!this.timerPaused) {
                elapsed = System.currentTimeMillis() - this.startTimeMs + this.elapsedMs;
            } else {
                elapsed = this.elapsedMs;
            }

            // Example: 125000 ms gives 2 minutes and a remainder of 5000, so 5 seconds, drawn as
            // 02 and 05.
            int minutes = (int) elapsed / 60000;
            long remainder = elapsed % 60000L;
            this.drawDigits(g, x, y, minutes, 2);
            // Two 13 px digits plus a 6 px gap.
            x += 32;
            int seconds = (int) remainder / 1000;
            this.drawDigits(g, x, y, seconds, 2);
            if (this.timerPaused || seconds % 2 == 0) {
                // blinking colon between minutes and seconds
                x -= 6;
                // The colon is the 5 px cell at x 120 of numbers.png, just past ten 12 px digits.
                // It shows while the timer is paused, and otherwise only on even seconds.
                g.setClip(x, y, 5, 13);
                g.drawImage(this.numbersImage, x - 120, y, Graphics.TOP | Graphics.LEFT);
            }

            // hud.png cells are addressed by offset; the 19 px target icon starts at x 21.
            int iconX = this.width - 19 - 2;
            g.setClip(iconX, y, 19, 19);
            g.drawImage(this.hudImage, iconX - 21, y, Graphics.TOP | Graphics.LEFT);
            iconX -= 28;
            this.drawDigits(g, iconX, y + 3, this.targetsLeft, 2);
        }

        if (this.mapVisible) {
            // >> binds after -, so this is (width - 21) / 2.
            int iconX = this.width - 21 >> 1;
            g.setClip(iconX, y, 21, 19);
            g.drawImage(this.hudImage, iconX, y, Graphics.TOP | Graphics.LEFT);
        }

        if (this.world != 99) {
            int keyX = this.width;
            // The key icon sits on a second row, 21 px lower.
            y += 21;
            if (this.hasKey) {
                keyX -= 22;
                g.setClip(keyX, y, 20, 19);
                g.drawImage(this.hudImage, keyX - 40, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    @Override
    public final void paint(Graphics g) {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        // Draws according to state. States 2 and 6 return early, so only the other states get the
        // menu and the hint arrow drawn after the switch.
        switch (this.state) {
            case 1:
                this.paintGame(g);
                break;
            case 2:
                this.paintGame(g);
                // The dialog panel is drawn over the live game picture.
                this.drawTextPanel(g, 14708736, 10506240, true, false);
                this.drawSoftKeys(g, this.dialogLeftLabel, this.dialogRightLabel);
                return;
            case 4:
                // Title: the scrolling lawn, the mower sprite, the logo and a blinking prompt.
                this.drawMapView(g, this.viewX, this.viewY);
                this.drawPlayer(g, this.viewX, this.viewY);
                // Resets the clip to the buffer size, because drawPlayer left it on the sprite.
                g.setClip(0, 0, this.bufferW, this.bufferH);
                // The logo is centred across the screen, a third of the way down the height left
                // under it.
                g.drawImage(this.logoImage, this.width >> 1, (this.height - this.logoImage.getHeight()) / 3, Graphics.TOP | Graphics.HCENTER);
                if (!this.menuOpen && this.blinkOn) {
                    this.drawBubble(g, this.texts[63], (byte) 3, this.height - 22 - 5);
                }

                if (this.fadeState > 0) {
                    this.drawFade(g);
                }
                break;
            case 5:
                this.drawTextPanel(g, 14708736, 10506240, true, true);
                this.drawSoftKeys(g, null, this.texts[23]);
                break;
            case 6:
                g.setClip(0, 0, this.width, this.height);
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
                this.drawBubble(g, this.texts[29], (byte) 0, 0);
                return;
            case 7:
                // Results appear over the game while the closing fade runs, then over black.
                if (this.fadeState > 0) {
                    this.paintGame(g);
                } else {
                    g.setColor(0);
                    g.fillRect(0, 0, this.width, this.height);
                }

                this.drawResults(g);
                this.drawSoftKeys(g, this.texts[25], null);
                break;
            case 8:
                g.setClip(0, 0, this.width, this.height);
                // drawEnding already drew the ending picture into mapBuffer.
                g.drawImage(this.mapBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
            case 9:
                this.drawHelp(g);
                break;
            case 10:
                this.drawTextPanel(g, 14708736, 10506240, true, true);
                switch (this.screenKind) {
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                        this.drawSoftKeys(g, this.texts[26], this.texts[27]);
                        break;
                    default:
                        this.drawSoftKeys(g, this.texts[24], null);
                        break;
                }
                break;
            case 11:
                // Grey background at the fade level.
                g.setColor(this.fadeLevel, this.fadeLevel, this.fadeLevel);
                g.fillRect(0, 0, this.width, this.height);
                g.drawImage(this.logoImage, this.width >> 1, this.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                break;
            case 12:
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
                break;
            default:
                break;
        }

        if (this.menuOpen) {
            this.drawMenu(g);
        }

        // The hint arrow for the menu key shows while the HUD is visible and no fade runs.
        if (this.hudVisible && this.fadeState == 0) {
            this.drawImageRegion(g, this.arrowsImage, 0, 6, 11, 6, 2, this.height - 6 - 2);
        }
    }

    /**
     * Covers the screen with black in 24 px columns and rows, each following column or row
     * trailing the one before by 1 or 2 levels, so the edge sweeps diagonally. Opening (1) shrinks
     * bars starting from the left and bottom; closing (2) grows them from the right and top.
     * fadeState is reset to 0 here, in paint, once the last row and column reach 24.
     */
    private final void drawFade(Graphics g) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        int rowLevel = this.fadeLevel;
        int columnLevel = this.fadeLevel;
        boolean slowStep = this.fadeSlowStep;
        int rowCount = (this.height + 24 - 1) / 24;
        int columnCount = (this.width + 24 - 1) / 24;
        g.setClip(0, 0, this.width, this.height);
        g.setColor(0);
        switch (this.fadeState) {
            case 1: {
                int y = (rowCount - 1) * 24;
                int x = 0;
                for (int column = 0; column < columnCount; column++) {
                    // Example: fadeLevel 10 with slowStep true gives column levels 10, 9, 7, 6 and
                    // 4 across five columns, so bars 14, 15, 17, 18 and 20 px wide.
                    g.fillRect(x, 0, 24 - columnLevel, this.height);
                    columnLevel -= slowStep ? 1 : 2;
                    slowStep = !slowStep;
                    if (columnLevel < 0) {
                        columnLevel = 0;
                    }

                    x += 24;
                }

                // The rows continue the 1/2 alternation where the columns left it.
                for (int row = 0; row < rowCount; row++) {
                    g.fillRect(0, y, this.width, 24 - rowLevel);
                    rowLevel -= slowStep ? 1 : 2;
                    slowStep = !slowStep;
                    if (rowLevel < 0) {
                        rowLevel = 0;
                    }

                    y -= 24;
                }

                // rowLevel and columnLevel now hold the level one past the last row and column;
                // both reaching 24 means even the last cell is done.
                if (rowLevel >= 24 && columnLevel >= 24) {
                    this.fadeState = 0;
                }
                break;
            }
            case 2: {
                int y = 0;
                int x = (columnCount - 1) * 24;
                for (int column = 0; column < columnCount; column++) {
                    g.fillRect(x, 0, columnLevel, this.height);
                    columnLevel -= slowStep ? 1 : 2;
                    slowStep = !slowStep;
                    if (columnLevel < 0) {
                        columnLevel = 0;
                    }

                    x -= 24;
                }

                for (int row = 0; row < rowCount; row++) {
                    g.fillRect(0, y, this.width, rowLevel);
                    rowLevel -= slowStep ? 1 : 2;
                    slowStep = !slowStep;
                    if (rowLevel < 0) {
                        rowLevel = 0;
                    }

                    y += 24;
                }

                if (rowLevel >= 24 && columnLevel >= 24) {
                    this.fadeState = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Adds 1 and 2 alternately, 3 per two ticks, the same rhythm drawFade uses for its lag.
     */
    private final void advanceFade() {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        this.fadeLevel += this.fadeSlowStep ? 1 : 2;
        this.fadeSlowStep = !this.fadeSlowStep;
    }

    private final void drawPlayer(Graphics g, int left, int top) {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        // Walking sprite: sprites[direction] holds 24 x 36 frames side by side, drawn 18 px above
        // the tile so the figure stands on it. The slide effect is drawn behind the sprite when
        // heading down and in front otherwise, offset 18 px behind a sideways heading.
        if (!this.mowerMode) {
            int drawFirst = 0;
            int effectX = 0;
            int frameW;
            int frameH;
            int offsetX;
            int offsetY;
            if (this.direction == 5) {
                frameW = 24;
                frameH = 36;
                offsetX = 0;
                offsetY = -18;
            } else {
                frameW = 24;
                frameH = 36;
                offsetX = 0;
                offsetY = -18;
                if (this.slideCounter > 0) {
                    switch (this.direction) {
                        case 0:
                            effectX = 18;
                            break;
                        case 1:
                            effectX = -18;
                            break;
                        case 3:
                            drawFirst = 1;
                            break;
                        default:
                            break;
                    }
                }
            }

            int drawX = this.playerX + offsetX;
            // Raised 6 px while pushing.
            int drawY = this.playerY + offsetY - (this.pushing ? 6 : 0);
            if (this.slideCounter > 0 && drawFirst != 0) {
                this.drawEffect(g, effectX, left, top);
            }

            this.drawImageRegion(g, this.sprites[this.direction], this.frame * frameW, 0, frameW, frameH, drawX - left, drawY - top);
            if (this.slideCounter > 0 && drawFirst == 0) {
                this.drawEffect(g, effectX, left, top);
            }
        } else {
            // Mower: sprites[7] has four frame columns at 0, 31, 62 and 86, with frames stacked 42
            // px apart. Sideways frames are 31 px wide and shifted 3 px left, and the effect is
            // drawn behind the mower except when heading up (2).
            int drawFirst = 1;
            int effectX = 0;
            int frameW;
            int offsetX;
            int sourceX;
            switch (this.direction) {
                case 0:
                    frameW = 31;
                    offsetX = -3;
                    sourceX = 0;
                    effectX = 24;
                    break;
                case 1:
                    frameW = 31;
                    offsetX = -3;
                    sourceX = frameW;
                    effectX = -24;
                    break;
                case 2:
                    frameW = 24;
                    offsetX = 0;
                    sourceX = 62;
                    drawFirst = 0;
                    break;
                default:
                    frameW = 24;
                    offsetX = 0;
                    sourceX = 62 + frameW;
                    break;
            }

            int frameH = 42;
            int offsetY = -24;
            if ((this.slideCounter > 0 || this.mowingGrass) && drawFirst != 0) {
                this.drawEffect(g, effectX, left, top);
            }

            this.drawImageRegion(g, this.sprites[7], sourceX, this.frame * frameH, frameW, frameH, this.playerX + offsetX - left, this.playerY + offsetY - top);
            if ((this.slideCounter > 0 || this.mowingGrass) && drawFirst == 0) {
                this.drawEffect(g, effectX, left, top);
            }
        }
    }

    /**
     * Uses frame animTick / 3 of mow.png, row 0 while mowing grass and row 24 while sliding, drawn
     * 6 px above the tile.
     */
    private final void drawEffect(Graphics g, int offsetX, int left, int top) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        this.drawImageRegion(g, this.mowImage, this.animTick / 3 * 24, this.mowingGrass ? 0 : 24, 24, 24, this.playerX + offsetX - left, this.playerY - 6 - top);
    }

    private final void drawBoxes(Graphics g, int left, int top) {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        // Every box uses sheet cell 103: row 12, column 7, source (168, 288).
        int row = 12;
        int sourceY = row * 24;
        int sourceX = (103 - (row << 3)) * 24;

        for (int index = 0; index < this.boxCount; index++) {
            int x = this.boxX[index] - left;
            int y = this.boxY[index] - top;
            this.drawImageRegion(g, this.tileImage, sourceX, sourceY, 24, 24, x, y);
        }
    }

    /**
     * Draws a regionW x regionH cell of a sheet at (x, y) by clipping and offsetting the whole
     * image. The clip stays set afterwards.
     */
    private final void drawImageRegion(Graphics g, Image image, int sourceX, int sourceY, int regionW, int regionH, int x, int y) {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return;
        }
        g.setClip(x, y, regionW, regionH);
        g.drawImage(image, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws one 24 px cell into the ring buffer at (x, y): either an animated variant or the plain
     * sheet cell, then an overlay for the cell's flag.
     */
    private final void redrawTile(short tile, byte flag, int x, int y) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        this.bufferGraphics.setClip(x, y, 24, 24);
        // Once all targets are done the exit cycles through ta.png column x 48. exitFrame 0 keeps
        // the plain tile.
        if (tile == 95 && this.targetsLeft == 0 && this.exitFrame != 0) {
            int sourceX = 48;
            int sourceY = (this.exitFrame - 1) * 24;
            this.bufferGraphics.drawImage(this.tileAnimImage, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
        } else if (this.flashPhase != 0 && tile >= 33 && tile <= 36) {
            int sourceX = (this.flashPhase - 1) * 24;
            this.bufferGraphics.drawImage(this.tileAnimImage, x - sourceX, y - (tile - 33) * 24, Graphics.TOP | Graphics.LEFT);
        } else {
            // Sheet cells are at row tile >> 3 and column tile - row * 8; tile 95, for example, is
            // at (7 * 24, 11 * 24).
            int row = tile >> 3;
            this.bufferGraphics.drawImage(this.tileImage, x - (tile - (row << 3)) * 24, y - row * 24, Graphics.TOP | Graphics.LEFT);
        }

        int overlay;
        // Flag overlays: 1 draws cell 102 and 3 draws cell 100. Flag 2 draws cell 101 except on
        // tiles 1 and 12, where the bonus stays hidden until updateHint blinks it.
        switch (flag) {
            case 1:
                overlay = 102;
                break;
            case 2:
                if (tile != 1 && tile != 12) {
                    overlay = 101;
                    break;
                }
                overlay = -1;
                break;
            case 3:
                overlay = 100;
                break;
            default:
                overlay = -1;
                break;
        }

        if (overlay != -1) {
            int row = overlay >> 3;
            this.bufferGraphics.drawImage(this.tileImage, x - (overlay - (row << 3)) * 24, y - row * 24, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Banks the time since startTimeMs into elapsedMs. A call while the timer is already stopped
     * banks nothing.
     */
    private final void pauseTimer() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        if (!this.timerPaused) {
            this.elapsedMs += System.currentTimeMillis() - this.startTimeMs;
        }
        this.timerPaused = true;
    }

    /**
     * Starts a new interval; elapsedMs keeps the time banked so far.
     */
    private final void resumeTimer() {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        this.startTimeMs = System.currentTimeMillis();
        this.timerPaused = false;
    }

    /**
     * One logic tick: advances a running fade, lets an open menu take the input, and otherwise
     * dispatches on state. Returns true when something visible changed, so that run repaints.
     */
    public final boolean update() {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return false;
        }
        if (this.fadeState > 0) {
            this.advanceFade();
        }

        // An open menu freezes everything under it; play resumes once closeMenu clears menuOpen.
        if (this.menuOpen) {
            if (!this.updateMenu() && this.fadeState <= 0) {
                return false;
            }
            return true;
        }
        switch (this.state) {
            case 0:
                this.startGame();
                return true;
            case 1:
                // The pause menu opens only with the HUD shown and no fade running, so not during
                // entry, exit or a failed attempt.
                if (this.hudVisible && this.softKey1Pressed && this.fadeState == 0) {
                    this.softKey1Pressed = false;
                    this.showMenu((byte) 1, (byte) -1);
                    return true;
                }
                if (!this.paused) {
                    if (this.messageTimer > 0) {
                        this.messageTimer--;
                    }
                    // Fire toggles map mode, which frees the camera, and leaving it sends the
                    // camera back. This is not allowed while the camera is still returning or
                    // after a failed attempt.
                    if (!this.returning && this.direction != 5 && this.fire) {
                        this.fire = false;
                        this.mapVisible = !this.mapVisible;
                        if (!this.mapVisible) {
                            this.resetCamera();
                        }
                    }
                    // Toggled once per play tick; advanceMove and updateBoxes read it for their
                    // 1/2 px rhythm.
                    this.slowTick = !this.slowTick;
                    if (this.alertTimer > 0) {
                        this.alertFrame = (this.alertFrame + 1) % 8;
                        if (this.alertFrame == 0) {
                            this.alertTimer--;
                        }
                    }
                    // updatePlay returns false when play stopped for a dialog, results or a
                    // restart, and then nothing else ticks.
                    if (this.updatePlay()) {
                        this.updateBoxes();
                        this.updateCrumbling();
                        this.animateTiles();
                        this.updateWanderer();
                        this.updateShake();
                        if (this.hintsOn) {
                            this.updateHint();
                        } else {
                            this.hintX = -1;
                        }
                        // In map mode the arrows move the camera target 12 px per tick along one
                        // axis at a time. The player stays still because tryMove ignores keys in
                        // this mode.
                        if (this.mapVisible) {
                            if (this.moveLeft) {
                                this.targetX -= 12;
                            } else if (this.moveRight) {
                                this.targetX += 12;
                            } else if (this.moveUp) {
                                this.targetY -= 12;
                            } else if (this.moveDown) {
                                this.targetY += 12;
                            }
                            this.clampTarget();
                        }
                        // No easing while shaking, so the shake offsets are not undone until the
                        // shake ends.
                        if ((this.targetX != this.viewX || this.targetY != this.viewY) && this.shakeTimer == 0) {
                            this.moveCamera();
                        }
                    }
                    return true;
                }
                // While paused, wait for any key. Then clear every flag so that this key does
                // nothing else, and resume the timer.
                if (!this.inputActive) {
                    if (this.fadeState > 0) {
                        return true;
                    }
                    return false;
                }
                this.softKey1Pressed = false;
                this.softKey2Pressed = false;
                this.fire = false;
                this.moveLeft = false;
                this.moveRight = false;
                this.moveUp = false;
                this.moveDown = false;
                this.paused = false;
                this.resumeTimer();
                return true;
            case 2:
                return this.updateDialog();
            case 3:
                // State 3 ends the app on the next tick.
                this.midlet.destroyApp(true);
                return false;
            case 4:
                if (!this.updateTitle() && this.fadeState <= 0) {
                    return false;
                }
                return true;
            case 5:
                return this.updateText();
            case 6:
                return false;
            case 7:
                if (!this.completeStage() && this.fadeState <= 0) {
                    return false;
                }
                return true;
            case 8:
                return this.updateEnding();
            case 9:
                return this.updateHelp();
            case 10:
                return this.updateTextScreen();
            case 11:
                // Logo: fade in by 5 per tick up to 255 (51 ticks), hold for 40 ticks, fade out by
                // 5, then drop the logo and go to state 0.
                if (this.fadeState == -1) {
                    this.fadeLevel += 5;
                    if (this.fadeLevel >= 255) {
                        this.fadeState = -2;
                        this.fadeLevel = 255;
                        this.idleCounter = 0;
                    }
                } else if (this.fadeState == -2) {
                    this.idleCounter++;
                    if (this.idleCounter >= 40) {
                        this.fadeState = -3;
                    }
                } else {
                    this.fadeLevel -= 5;
                    if (this.fadeLevel <= 0) {
                        this.fadeState = 0;
                        this.fadeLevel = 0;
                        this.logoImage = null;
                        this.state = 0;
                    }
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Opens a dialog over play. A layout pass without graphics counts the lines, and short text is
     * centred by splitting the spare lines between top and bottom. Example: 10 visible lines with
     * 4 used give 72 px spare, and 36 px is added to each margin.
     */
    private final void showDialog(int option, String body, String leftLabel, String rightLabel) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        this.optionIndex = option;
        this.dialogLeftLabel = leftLabel;
        this.dialogRightLabel = rightLabel;
        this.bodyText = body;
        this.scrollPos = 0;
        this.textTop = 12;
        this.textBottomMargin = 12;
        // Leaves a 12 px margin on each side.
        this.textWidth = this.width - 24;
        this.drawTextPanel(null, 0, 0, true, false);
        if (this.visibleLines > this.lineCount) {
            int spare = (this.visibleLines - this.lineCount) * 12;
            this.textTop += spare >> 1;
            this.textBottomMargin += spare >> 1;
            this.maxScroll = 0;
        }

        this.state = 2;
        this.startTransition(true, -1);
    }

    /**
     * While idle, up and down scroll two lines per press, and a soft key with a caption starts the
     * closing transition. The choice is applied only when that transition ends, 19 ticks later.
     */
    private final boolean updateDialog() {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return false;
        }
        boolean changed = false;
        if (this.transitionState == 0) {
            if (this.moveUp) {
                this.moveUp = false;
                if (this.scrollPos > 0) {
                    this.scrollPos -= 2;
                    if (this.scrollPos < 0) {
                        this.scrollPos = 0;
                    }

                    changed = true;
                }
            } else if (this.moveDown) {
                this.moveDown = false;
                if (this.scrollPos < this.maxScroll) {
                    this.scrollPos += 2;
                    if (this.scrollPos > this.maxScroll) {
                        this.scrollPos = this.maxScroll;
                    }

                    changed = true;
                }
            } else if (this.dialogLeftLabel != null && this.softKey1Pressed) {
                this.softKey1Pressed = false;
                this.startTransition(false, 0);
            } else if (this.dialogRightLabel != null && this.softKey2Pressed) {
                this.softKey2Pressed = false;
                this.startTransition(false, 1);
            }
        } else {
            this.transitionTicks--;
            if (this.transitionTicks < 0) {
                this.transitionTicks = 0;
                if (this.transitionState == 2) {
                    this.transitionState = 0;
                    switch (this.transitionAction) {
                        case 0:
                            this.applyDialogOption(true);
                            break;
                        case 1:
                            this.applyDialogOption(false);
                            break;
                        default:
                            break;
                    }
                } else {
                    this.transitionState = 0;
                }
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Returns to play and applies an accepted option. Declining, or option -1, does nothing else.
     */
    private final boolean applyDialogOption(boolean accepted) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return false;
        }
        this.state = 1;
        if (this.optionIndex == -1) {
            return true;
        }
        if (!accepted) {
            return true;
        }
        if (this.optionIndex <= 4) {
            // A purchase deducts the price and turns the shop tile under the player into 93, the
            // same tile scanLevel uses once an item has no stock left.
            this.score -= this.scoreCosts[this.optionIndex];
            this.tiles[this.tileRow][this.tileCol] = 93;
            this.refreshRegion(this.viewX, this.viewY);
            switch (this.optionIndex) {
                case 0:
                    this.hintsOn = true;
                    this.hintsOwned = true;
                    break;
                case 1:
                    this.altMusicOn = true;
                    this.musicOwned = true;
                    break;
                case 2:
                    this.speedOn = true;
                    this.speedOwned = true;
                    break;
                case 3:
                    this.extraWorlds++;
                    break;
                default:
                    // Item 4 raises penalty, saves, and shows the ending picture with piece
                    // -penalty blinking; play resumes after it.
                    this.penalty++;
                    this.saveProgress();
                    this.setHudVisible(false);
                    this.showEnding(2, -this.penalty);
                    return true;
            }

            this.saveProgress();
            return true;
        }
        if (this.optionIndex == 5) {
            // Paying for a gamble turns every 39 tile into 38, where canMoveTo then plays one
            // round.
            this.gamblePaid = true;

            for (int row = 0; row < this.mapRows; row++) {
                for (int col = 0; col < this.mapCols; col++) {
                    if (this.tiles[row][col] == 39) {
                        this.tiles[row][col] = 38;
                    }
                }
            }

            this.refreshRegion(this.viewX, this.viewY);
            return true;
        }
        if (this.optionIndex == 6) {
            this.bonusEnabled = true;
            return true;
        }
        return false;
    }

    /**
     * Negates a negative draw and returns its remainder by bound. A bound of 0 would throw
     * ArithmeticException.
     */
    private final int randomInt(int bound) {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return 0;
        }
        int value = this.random.nextInt();
        if (value < 0) {
            value = -value;
        }

        return value % bound;
    }

    /**
     * With no hint showing, tests one random point of the view per tick. A hidden bonus there
     * (flag 2 on tile 1 or 12) then blinks for 32 ticks.
     */
    private final void updateHint() {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        if (this.hintX != -1) {
            this.hintTimer--;
            if (this.hintTimer <= 0) {
                this.hintX = -1;
            }
        } else {
            int col = (this.viewX + this.randomInt(this.viewW)) / 24;
            int row = (this.viewY + this.randomInt(this.viewH)) / 24;
            // The view can reach past the map edge, so the cell is range-checked.
            if (col < this.mapCols && row < this.mapRows && this.tileFlags[row][col] == 2 && (this.tiles[row][col] == 1 || this.tiles[row][col] == 12)) {
                this.hintX = col * 24;
                this.hintY = row * 24;
                this.hintTimer = 32;
            }
        }
    }

    /**
     * Jolts the view by random offsets that shrink with shakeTimer, clamped to the map. With
     * shakeTimer 8, the first tick uses amplitude 24 * 7 / 8 = 21, giving offsets from -10 to 11.
     */
    private final void updateShake() {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        if (this.shakeTimer > 0) {
            this.shakeTimer--;
            int amplitude = 24 * this.shakeTimer / 8;
            int offsetX = this.randomInt(amplitude + 1) - (amplitude >> 1);
            int offsetY = this.randomInt(amplitude + 1) - (amplitude >> 1);
            this.viewX += offsetX;
            this.viewY += offsetY;
            if (this.viewX < 0) {
                this.viewX = 0;
            } else if (this.viewX > this.maxX) {
                this.viewX = this.maxX;
            }

            if (this.viewY < 0) {
                this.viewY = 0;
            } else if (this.viewY > this.maxY) {
                this.viewY = this.maxY;
            }

            // Only the new border cells need drawing after the jolt.
            this.refreshEdges(this.viewX, this.viewY);
        }
    }

    /**
     * One play tick: resolve a pending box push, try a new step when idle, animate, then advance
     * the step, firing tile effects at mid-step and mower changes at its end, and finally follow
     * with the camera. Returns false when play stopped for something else this tick.
     */
    private final boolean updatePlay() {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return false;
        }
        // In the menu shop stage, a completed 1-3-7-9 key sequence offers the bonus mode once, as
        // dialog option 6.
        if (this.world == 99 && this.stage == 1 && !this.bonusEnabled && this.cheatUnlocked) {
            this.cheatUnlocked = false;
            this.showDialog(6, "\u542f\u52a8\u4f5c\u5f0a\u6a21\u5f0f?", this.texts[26], this.texts[27]);
            return false;
        }
        int oldViewX = this.viewX;
        int oldViewY = this.viewY;
        // Only between steps, and never after a failed attempt.
        if (this.direction <= 4 && this.moveCountdown == 0) {
            // The previous step ended on a resting box found by boxAt. That box starts sliding 24
            // px in the player's heading if the tile under it lets it leave that way and the next
            // tile is box floor with no box in the way.
            if (this.pushPending) {
                this.pushPending = false;
                this.slideCounter = 0;
                boolean canPush = false;
                boolean free = true;
                short boxLeft = this.boxX[this.pushedIndex];
                short boxTop = this.boxY[this.pushedIndex];
                int row = boxTop / 24;
                int col = boxLeft / 24;
                byte under = this.tiles[row][col];
                // Arrow tiles 33 point down, 34 up, 35 right and 36 left; a box standing on one
                // cannot be pushed against the arrow.
                if (under >= 33 && under <= 36) {
                    if (under == 33 && this.direction == 2) {
                        free = false;
                    } else if (under == 34 && this.direction == 3) {
                        free = false;
                    } else if (under == 35 && this.direction == 0) {
                        free = false;
                    } else if (under == 36 && this.direction == 1) {
                        free = false;
                    }
                }

                if (free) {
                    switch (this.direction) {
                        case 0:
                            if (this.isBoxFloor(col - 1, row, this.direction) && !this.boxBlocked(boxLeft - 24, boxTop, this.pushedIndex, 0)) {
                                canPush = true;
                            }
                            break;
                        case 1:
                            if (this.isBoxFloor(col + 1, row, this.direction) && !this.boxBlocked(boxLeft + 24, boxTop, this.pushedIndex, 1)) {
                                canPush = true;
                            }
                            break;
                        case 2:
                            if (this.isBoxFloor(col, row - 1, this.direction) && !this.boxBlocked(boxLeft, boxTop - 24, this.pushedIndex, 2)) {
                                canPush = true;
                            }
                            break;
                        case 3:
                            if (this.isBoxFloor(col, row + 1, this.direction) && !this.boxBlocked(boxLeft, boxTop + 24, this.pushedIndex, 3)) {
                                canPush = true;
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (canPush) {
                    this.boxSteps[this.pushedIndex] = 24;
                    this.boxDir[this.pushedIndex] = (byte) this.direction;
                }
            }

            // No new step while the box under the player is still moving; updateBoxes carries the
            // player along with it.
            if (this.pushedIndex == -1 || this.boxDir[this.pushedIndex] == 4) {
                if (this.tryMove()) {
                    // The box index is kept when the new step lands on another box.
                    if (!this.pushPending) {
                        this.pushedIndex = -1;
                    }

                    this.justMoved = true;
                    if (!this.mowerMode) {
                        this.frame = 3;
                    }
                } else if (this.idleCounter == 0 && !this.mowerMode) {
                    this.frame = 3;
                }
            }
        }

        // updateAnim returns true only when the exit animation finished and left play.
        if (this.updateAnim()) {
            return false;
        }
        // After a failed attempt, any key restarts the stage.
        if (this.direction == 5 && this.inputActive) {
            this.softKey2Pressed = false;
            this.softKey1Pressed = false;
            this.fire = false;
            this.startLevel();
            this.setHudVisible(true);
            return true;
        }
        if (this.moveCountdown != 0) {
            // Tile effects fire once per step, when 12 px or less remain, so they trigger as the
            // sprite reaches mid-tile.
            if (this.justMoved && this.moveCountdown <= 12) {
                this.justMoved = false;
                this.onTileEntered();
                this.pushing = this.pushedIndex != -1;
            }

            this.idleCounter = 0;
            this.advanceMove();
            if (this.moveCountdown == 0) {
                this.fastStep = false;
                // A finished mowing step turns tile 1 into 96 and any other cut tile into 86.
                if (this.mowingGrass) {
                    this.mowingGrass = false;
                    if (this.tiles[this.tileRow][this.tileCol] == 1) {
                        this.tiles[this.tileRow][this.tileCol] = 96;
                    } else {
                        this.tiles[this.tileRow][this.tileCol] = 86;
                    }

                    this.refreshRegion(this.viewX, this.viewY);
                }

                switch (this.actionState) {
                    // Boarding clears the spot's flag 3 so that it no longer needs the key, and
                    // starts the mower music.
                    case 1:
                        this.actionState = 0;
                        this.tileFlags[this.tileRow][this.tileCol] = 0;
                        this.refreshRegion(this.viewX, this.viewY);
                        this.slideCounter = 0;
                        this.mowerMode = true;
                        this.frame = 0;
                        if (this.soundOn == 1) {
                            this.playMusic("/mow.mid", 3, true);
                        }
                        break;
                    // Leaving puts flag 3 back on the spot and moves the player one tile right.
                    // Held keys are cleared so that the next step needs a fresh press.
                    case 2:
                        this.actionState = 0;
                        this.mowerMode = false;
                        this.slideCounter = 0;
                        this.tileFlags[this.tileRow][this.tileCol] = 3;
                        this.refreshRegion(this.viewX, this.viewY);
                        this.tileCol++;
                        this.playerX += 24;
                        if (this.soundOn == 1) {
                            this.playMusic("/ingame" + (this.altMusicOn ? 2 : 1) + ".mid", 3, true);
                        }

                        this.moveDown = false;
                        this.moveUp = false;
                        this.moveRight = false;
                        this.moveLeft = false;
                        break;
                    default:
                        break;
                }
            }
        } else if (!this.mowerMode && this.direction < 4 && ++this.idleCounter >= 160) {
            this.direction = 4;
            this.frame = 0;
            this.framesRising = true;
        }

        // Outside map mode, the camera target follows the player on every tick.
        if (!this.mapVisible) {
            this.centerCamera();
        }

        if (this.viewX != oldViewX || this.viewY != oldViewY) {
            this.refreshEdges(this.viewX, this.viewY);
        }

        return true;
    }

    /**
     * Runs at mid-step. It first applies the change queued by the previously entered tile, then
     * the flag of the new tile, then the new tile's own effect. At most one queued change is
     * applied per call, checked in the order cracked, rail, target.
     */
    private final void onTileEntered() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        byte tile = this.tiles[this.tileRow][this.tileCol];
        // A cracked tile 64 becomes 65 once the player has stepped off it.
        if (this.crackedCol != -1) {
            this.tiles[this.crackedRow][this.crackedCol] = 65;
            this.refreshRegion(this.viewX, this.viewY);
            this.crackedCol = -1;
        } else if (this.railCol != -1) {
            this.tiles[this.railRow][this.railCol] = this.flipTile(this.tiles[this.railRow][this.railCol]);
            this.refreshRegion(this.viewX, this.viewY);
            this.railCol = -1;
        } else if (this.targetCol != -1) {
            this.targetsLeft--;
            this.crumbleCols[this.crumbleCount] = (byte) this.targetCol;
            this.crumbleRows[this.crumbleCount] = (byte) this.targetRow;
            this.crumbleTimers[this.crumbleCount] = 64;
            this.crumbleCount++;
            this.tiles[this.targetRow][this.targetCol] = 41;
            this.refreshRegion(this.viewX, this.viewY);
            this.targetCol = -1;
        }

        if (!this.mowerMode) {
            byte flag = this.tileFlags[this.tileRow][this.tileCol];
            // Flag 2 is a bonus pickup; flag 3 boards the mower when this step ends.
            if (flag == 2) {
                this.tileFlags[this.tileRow][this.tileCol] = 0;
                this.bonusPoints++;
                this.refreshRegion(this.viewX, this.viewY);
            } else if (flag == 3) {
                this.actionState = 1;
            }
        }

        // Tile 66 flips every rail and every 66/67 pair, 72 and 68 reverse the arrows of one
        // group, and 80-85 swap a closed/open pair.
        if (tile == 66) {
            this.flipAllTiles();
        } else if (tile == 72) {
            this.rotateTiles(0);
        } else if (tile == 80 || tile == 81) {
            this.swapTileGroup(0);
        } else if (tile == 82 || tile == 83) {
            this.swapTileGroup(1);
        } else if (tile == 84 || tile == 85) {
            this.swapTileGroup(2);
        } else if (tile == 68) {
            this.rotateTiles(1);
        } else if (!this.mowerMode && tile == 78) {
            this.alertTimer = 0;
            this.hasKey = true;
            this.tiles[this.tileRow][this.tileCol] = 96;
            this.refreshRegion(this.viewX, this.viewY);
        } else if (!this.mowerMode && (tile == 86 || tile == 12)) {
            this.targetCol = this.tileCol;
            this.targetRow = this.tileRow;
        } else if (tile == 64) {
            this.crackedCol = this.tileCol;
            this.crackedRow = this.tileRow;
        } else if (!this.mowerMode && tile >= 42 && tile <= 47) {
            this.railCol = this.tileCol;
            this.railRow = this.tileRow;
        } else if (!this.mowerMode && tile == 65) {
            this.setHudVisible(false);
            this.pauseTimer();
            this.moveCountdown = 0;
            this.direction = 5;
            this.frame = 0;
            if (this.mapVisible) {
                this.mapVisible = false;
                this.resetCamera();
            }

            if (this.soundOn == 1) {
                this.playMusic("/death.mid", 3, false);
            }

            this.inputActive = false;
        } else if (!this.mowerMode && this.targetsLeft == 0 && tile == 95) {
            this.setHudVisible(false);
            this.pauseTimer();
            this.prevDirection = this.direction;
            this.direction = 6;
            this.frame = 0;
            this.framesRising = true;
        } else if (this.mowerMode && tile == 70) {
            this.actionState = 2;
        } else if (tile >= 88 && tile <= 92) {
            int option = tile - 88;
            boolean affordable = this.score >= this.scoreCosts[option];
            this.showDialog(affordable ? option : -1,
                    this.texts[65 + option] + this.texts[70 + option] + (affordable ? this.texts[76] : this.texts[75]),
                    affordable ? this.texts[26] : this.texts[24], affordable ? this.texts[27] : null);
        }
    }

    /**
     * Applies flipTile to every cell, then redraws the view.
     */
    private final void flipAllTiles() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                this.tiles[row][col] = this.flipTile(this.tiles[row][col]);
            }
        }

        this.refreshRegion(this.viewX, this.viewY);
    }

    /**
     * Group 0 uses arrow tiles 74-77 with switch 72/73, and group 1 uses arrow tiles 33-36 with
     * switch 68/69. Each arrow swaps with its opposite (77 with 76, 75 with 74) and the switch
     * swaps with its other state.
     */
    private final void rotateTiles(int group) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        int left;
        int right;
        int up;
        int down;
        int switchOff;
        int switchOn;
        switch (group) {
            case 0:
                left = 77;
                right = 76;
                up = 75;
                down = 74;
                switchOff = 73;
                switchOn = 72;
                break;
            default:
                left = 36;
                right = 35;
                up = 34;
                down = 33;
                switchOff = 69;
                switchOn = 68;
                break;
        }

        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                this.tiles[row][col] = this.swapTiles(this.tiles[row][col], (byte) left, (byte) up, (byte) right, (byte) down, (byte) switchOff, (byte) switchOn);
            }
        }

        this.refreshRegion(this.viewX, this.viewY);
    }

    /**
     * Three groups: 21/61 with 80/81, 22/62 with 82/83, and 23/63 with 84/85. Both pairs of a
     * group swap, so stepping on either switch tile flips the whole group.
     */
    private final void swapTileGroup(int group) {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        int closed;
        int open;
        int switchA;
        int switchB;
        switch (group) {
            case 0:
                closed = 21;
                open = 61;
                switchA = 80;
                switchB = 81;
                break;
            case 1:
                closed = 22;
                open = 62;
                switchA = 82;
                switchB = 83;
                break;
            default:
                closed = 23;
                open = 63;
                switchA = 84;
                switchB = 85;
                break;
        }

        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                this.tiles[row][col] = this.swapTiles(this.tiles[row][col], (byte) closed, (byte) open, (byte) switchA, (byte) switchB);
            }
        }

        this.refreshRegion(this.viewX, this.viewY);
    }

    /**
     * Swaps thirdA with thirdB, secondA with secondB and firstA with firstB; tiles in no pair pass
     * through unchanged.
     */
    private final byte swapTiles(byte tile, byte firstA, byte secondA, byte firstB, byte secondB, byte thirdA, byte thirdB) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return 0;
        }
        if (tile == thirdA) {
            return thirdB;
        }
        if (tile == thirdB) {
            return thirdA;
        }
        if (tile == secondB) {
            return secondA;
        }
        if (tile == secondA) {
            return secondB;
        }
        if (tile == firstB) {
            return firstA;
        }
        if (tile == firstA) {
            return firstB;
        }
        return tile;
    }

    /**
     * Swaps firstA with firstB and secondA with secondB; other tiles pass through unchanged.
     */
    private final byte swapTiles(byte tile, byte firstA, byte firstB, byte secondA, byte secondB) {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return 0;
        }
        if (tile == secondA) {
            return secondB;
        }
        if (tile == secondB) {
            return secondA;
        }
        if (tile == firstA) {
            return firstB;
        }
        if (tile == firstB) {
            return firstA;
        }
        return tile;
    }

    /**
     * 66 and 67 swap, 46 and 47 swap, and 42-45 step round, 42 to 43 up to 45, which returns to
     * 42.
     */
    private final byte flipTile(byte tile) {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return 0;
        }
        if (tile == 67) {
            return 66;
        }
        if (tile == 66) {
            return 67;
        }
        if (tile == 46) {
            return 47;
        }
        if (tile == 47) {
            return 46;
        }
        if (tile >= 42 && tile <= 45) {
            byte next = (byte) (tile + 1);
            if (next > 45) {
                next = 42;
            }
            return next;
        }
        return tile;
    }

    /**
     * Finds a resting box at the cell. A hit also records it as the pending push, so a move probe
     * through canMoveTo can queue a push.
     */
    private final boolean boxAt(int col, int row) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return false;
        }
        int x = col * 24;
        int y = row * 24;

        for (int index = 0; index < this.boxCount; index++) {
            if (this.boxDir[index] == 4 && this.boxX[index] == x && this.boxY[index] == y) {
                this.pushPending = true;
                this.pushedIndex = index;
                return true;
            }
        }

        return false;
    }

    /**
     * Starts a step if it can and returns true. Arrow tiles 74-77 under the player force a slide,
     * and a slide keeps going while slideCounter lasts. Otherwise a held key starts a normal step,
     * checked in the order left, right, up, down.
     */
    private final boolean tryMove() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return false;
        }
        byte tile = this.tiles[this.tileRow][this.tileCol];
        // Arrows: 77 points left, 76 right, 75 up and 74 down.
        if (tile == 77 && this.canMoveTo(-1, 0, true)) {
            this.direction = 0;
            this.slideCounter = 3;
        } else if (tile == 76 && this.canMoveTo(1, 0, true)) {
            this.direction = 1;
            this.slideCounter = 3;
        } else if (tile == 75 && this.canMoveTo(0, -1, true)) {
            this.direction = 2;
            this.slideCounter = 3;
        } else if (tile == 74 && this.canMoveTo(0, 1, true)) {
            this.direction = 3;
            this.slideCounter = 3;
        }

        if (this.slideCounter > 0) {
            boolean slowDown = true;
            boolean blocked = false;
            switch (this.direction) {
                case 0:
                    if (this.canMoveTo(-1, 0, false)) {
                        this.tileCol--;
                        if (!this.mapVisible && this.moveLeft) {
                            slowDown = false;
                        }
                        break;
                    }
                    blocked = true;
                    break;
                case 1:
                    if (this.canMoveTo(1, 0, false)) {
                        this.tileCol++;
                        if (!this.mapVisible && this.moveRight) {
                            slowDown = false;
                        }
                        break;
                    }
                    blocked = true;
                    break;
                case 2:
                    if (this.canMoveTo(0, -1, false)) {
                        this.tileRow--;
                        if (!this.mapVisible && this.moveUp) {
                            slowDown = false;
                        }
                        break;
                    }
                    blocked = true;
                    break;
                case 3:
                    if (this.canMoveTo(0, 1, false)) {
                        this.tileRow++;
                        if (!this.mapVisible && this.moveDown) {
                            slowDown = false;
                        }
                        break;
                    }
                    blocked = true;
                    break;
                default:
                    break;
            }

            if (!blocked) {
                // A mower sliding onto 40 breaks it into 98 and shakes the camera.
                if (this.mowerMode && this.tileAt(this.tileCol, this.tileRow) == 40) {
                    this.tiles[this.tileRow][this.tileCol] = 98;
                    this.refreshRegion(this.viewX, this.viewY);
                    this.shakeTimer = 8;
                }

                // Holding the slide heading keeps slideCounter at 3; otherwise it counts down.
                // From an arrow with no key held, it goes 3, 2, 1, 0 across three sliding steps.
                if (!slowDown) {
                    this.slideCounter = 3;
                } else {
                    this.slideCounter--;
                }

                this.moveCountdown = 24;
                return true;
            }

            // Blocked mid-slide: stop and shake.
            this.slideCounter = 0;
            this.shakeTimer = 8;
        }

        // Map mode uses the arrow keys for the camera, so the player does not walk.
        if (!this.mapVisible) {
            if (this.moveLeft) {
                if (this.canMoveTo(-1, 0, false)) {
                    if (this.direction != 0) {
                        this.moveCount++;
                    }

                    this.tileCol--;
                    this.direction = 0;
                    this.moveCountdown = 24;
                    if (!this.mowerMode && this.speedOn) {
                        this.fastStep = true;
                    }

                    return true;
                }
            } else if (this.moveRight) {
                if (this.canMoveTo(1, 0, false)) {
                    if (this.direction != 1) {
                        this.moveCount++;
                    }

                    this.tileCol++;
                    this.direction = 1;
                    this.moveCountdown = 24;
                    if (!this.mowerMode && this.speedOn) {
                        this.fastStep = true;
                    }

                    return true;
                }
            } else if (this.moveUp) {
                if (this.canMoveTo(0, -1, false)) {
                    if (this.direction != 2) {
                        this.moveCount++;
                    }

                    this.tileRow--;
                    this.direction = 2;
                    this.moveCountdown = 24;
                    if (!this.mowerMode && this.speedOn) {
                        this.fastStep = true;
                    }

                    return true;
                }
            } else if (this.moveDown && this.canMoveTo(0, 1, false)) {
                if (this.direction != 3) {
                    this.moveCount++;
                }

                this.tileRow++;
                this.direction = 3;
                this.moveCountdown = 24;
                if (!this.mowerMode && this.speedOn) {
                    this.fastStep = true;
                }

                return true;
            }
        }

        return false;
    }

    /**
     * Returns the tile, or -1 outside the map.
     */
    private final byte tileAt(int col, int row) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return 0;
        }
        if (col >= 0 && row >= 0 && col < this.mapCols && row < this.mapRows) {
            return this.tiles[row][col];
        }
        return -1;
    }

    /**
     * A round needs 3 points, and the offer text changes once a round has been played. With fewer
     * points only a notice shows.
     */
    private final void offerGamble() {
        if (this.score >= 3) {
            this.showDialog(5, this.texts[this.gamblePlayed ? 82 : 80] + this.score + this.texts[this.gamblePlayed ? 83 : 81], this.texts[26], this.texts[27]);
        } else {
            this.showDialog(-1, this.texts[85], this.texts[24], null);
        }
    }

    /**
     * Tests a step by (dx, dy) from the player's tile. It has side effects: it may set alertTimer,
     * queue a push, set mowingGrass, open a dialog or play a gamble round, so each call counts as
     * an attempt. forced lets a mower enter tile 40 outside a slide.
     */
    private final boolean canMoveTo(int dx, int dy, boolean forced) {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return false;
        }
        int col = this.tileCol + dx;
        int row = this.tileRow + dy;
        if (col >= 0 && row >= 0 && col < this.mapCols && row < this.mapRows) {
            // Flag 1 blocks outright; flag 3 blocks a walker without the key and raises the alert.
            if (this.tileFlags[row][col] == 1) {
                return false;
            }
            if (!this.mowerMode && !this.hasKey && this.tileFlags[row][col] == 3) {
                this.alertTimer = 4;
                return false;
            }
            boolean allowed = true;
            byte current = this.tiles[this.tileRow][this.tileCol];
            byte next = this.tiles[row][col];
            // Leaving a rail tile: 46 allows only sideways moves, 47 only vertical ones, 42 right
            // or down, 43 left or down, 44 left or up, and 45 right or up.
            if (current >= 42 && current <= 47) {
                if (current == 46) {
                    allowed = dx != 0;
                } else if (current == 47) {
                    allowed = dy != 0;
                } else if (current == 42) {
                    allowed = dx == 1 || dy == 1;
                } else if (current == 43) {
                    allowed = dx == -1 || dy == 1;
                } else if (current == 44) {
                    allowed = dx == -1 || dy == -1;
                } else if (current == 45) {
                    allowed = dx == 1 || dy == -1;
                }

                if (!allowed) {
                    return false;
                }
            }
            // A resting box on the target cell allows the step; whether it moves is decided later
            // in updatePlay.
            if (!this.mowerMode && this.boxAt(this.tileCol + dx, this.tileRow + dy)) {
                return true;
            }
            // Tiles 41-98 pass on to the rail checks. Of the rest, 1 and 12 need the mower, 40
            // needs a mower that is sliding or forced, 37-39 open dialogs and block, and anything
            // else blocks.
            if (next < 41 || next > 98) {
                if (next != 1 && next != 12) {
                    if (next != 40) {
                        if (next == 37) {
                            // Tile 37 shows the score on stage 1. On later stages it offers the
                            // gamble, or shows a notice once the round is paid.
                            if (this.stage == 1) {
                                this.showDialog(-1, this.texts[77] + this.score + this.texts[78], this.texts[24], null);
                            } else if (!this.gamblePaid) {
                                this.offerGamble();
                            } else {
                                this.showDialog(-1, this.texts[84], this.texts[24], null);
                            }
                        } else if (next == 38) {
                            if (!this.gamblePaid) {
                                this.offerGamble();
                            } else {
                                // A paid round turns the tile into 39, and randomInt(3) picks no
                                // change, +3 or -3 points.
                                this.gamblePaid = false;
                                this.gamblePlayed = true;
                                this.tiles[row][col] = 39;
                                this.refreshRegion(this.viewX, this.viewY);
                                int resultText;
                                switch (this.randomInt(3)) {
                                    case 0:
                                        resultText = 86;
                                        break;
                                    case 1:
                                        this.score += 3;
                                        resultText = 87;
                                        break;
                                    default:
                                        this.score -= 3;
                                        resultText = 88;
                                        break;
                                }

                                this.showDialog(-1, this.texts[resultText], this.texts[24], null);
                            }
                        } else if (next == 39) {
                            this.offerGamble();
                        }

                        return false;
                    }
                    if (!this.mowerMode || this.slideCounter <= 0 && !forced) {
                        return false;
                    }
                } else {
                    if (!this.mowerMode) {
                        return false;
                    }
                    this.mowingGrass = true;
                }
            }

            // Entering a rail: 46 sideways, 47 vertically, 42 when moving left or up, 43 right or
            // up, 44 right or down, 45 left or down. The mower never enters rails.
            if (next >= 42 && next <= 47) {
                if (!this.mowerMode) {
                    if (next == 46) {
                        return dx != 0;
                    }
                    if (next == 47) {
                        return dy != 0;
                    }
                    if (next == 42) {
                        return dx == -1 || dy == -1;
                    }
                    if (next == 43) {
                        return dx == 1 || dy == -1;
                    }
                    if (next == 44) {
                        return dx == 1 || dy == 1;
                    }
                    if (next == 45) {
                        return dx == -1 || dy == 1;
                    }
                }
                return false;
            }
            // The mower also cannot enter tiles 71, 79 or 87.
            if (this.mowerMode && (next == 71 || next == 79 || next == 87)) {
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Moves the sprite 3 px per tick while sliding or on a fast step, else 1 and 2 px alternately,
     * so 24 px take 8 or 16 ticks. With direction 6 it keeps walking along prevDirection.
     */
    private final void advanceMove() {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        int moveDirection = this.direction;
        byte step = this.slideCounter <= 0 && !this.fastStep ? (byte) (this.slowTick ? 1 : 2) : (byte) 3;
        this.moveCountdown -= step;
        if (this.direction == 6) {
            moveDirection = this.prevDirection;
        }

        switch (moveDirection) {
            case 0:
                this.playerX -= step;
                break;
            case 1:
                this.playerX += step;
                break;
            case 2:
                this.playerY -= step;
                break;
            case 3:
                this.playerY += step;
                break;
            default:
                break;
        }
    }

    /**
     * Advances animation on every other call, or on every call while sliding. Walking frames cycle
     * 0-7 during a step, idle frames bounce 1, 2, 1, 0, and a failed attempt runs up to frame 7
     * and holds. Returns true only when the exit animation finished and changed state.
     */
    private final boolean updateAnim() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return false;
        }
        if (this.skipTick && this.slideCounter <= 0) {
            this.skipTick = false;
        } else {
            this.animTick = (this.animTick + 1) % 12;
            if (!this.mowerMode) {
                switch (this.direction) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        if (this.moveCountdown != 0) {
                            this.frame = this.frame + 1 & 7;
                        }
                        break;
                    case 4:
                        if (this.framesRising) {
                            this.frame++;
                            if (this.frame >= 3) {
                                this.frame = 1;
                                this.framesRising = false;
                            }
                            break;
                        }
                        this.frame--;
                        if (this.frame < 0) {
                            this.frame = 1;
                            this.framesRising = true;
                        }
                        break;
                    case 5:
                        if (this.frame < 7) {
                            this.frame++;
                        }
                        break;
                    case 6:
                        // Exit frames run 0-9, then lead to the results in a world, back to the
                        // title from the menu shop, or on to the next stage from the between-stage
                        // shop.
                        if (this.framesRising) {
                            this.frame++;
                            if (this.frame >= 10) {
                                if (this.world != 99) {
                                    this.showResults();
                                } else if (this.stage == 1) {
                                    this.startTitle();
                                    this.shakeTimer = 0;
                                    this.targetX = this.viewX;
                                    this.targetY = this.viewY;
                                } else {
                                    this.world = this.savedWorld;
                                    this.stage = this.savedStage;
                                    this.continueOrEnd();
                                }

                                return true;
                            }
                            break;
                        }
                        // Entry: startLevel sets frame 9 with framesRising false, so frames count
                        // down. Past 0, play begins in direction 3 and the timer starts.
                        this.frame--;
                        if (this.frame < 0) {
                            this.direction = 3;
                            this.frame = 3;
                            this.resumeTimer();
                        }
                        break;
                    default:
                        break;
                }
            } else {
                // Mower frames alternate between 0 and 1.
                this.frame = (this.frame + 1) % 2;
            }

            this.skipTick = true;
        }

        return false;
    }

    /**
     * Moves each sliding box 1 or 2 px per tick. When it reaches the end of a tile, an arrow under
     * it turns it; otherwise it keeps its heading if the next cell is free, or comes to rest (dir
     * 4). A pushed box therefore slides until blocked.
     */
    private final void updateBoxes() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        byte step = (byte) (this.slowTick ? 1 : 2);
        for (int index = 0; index < this.boxCount; index++) {
            byte dir = this.boxDir[index];
            int x = this.boxX[index];
            int y = this.boxY[index];
            int remaining = this.boxSteps[index];
            if (remaining > 0) {
                int dy = 0;
                int dx = 0;
                switch (dir) {
                    case 0:
                        dx = -step;
                        break;
                    case 1:
                        dx = step;
                        break;
                    case 2:
                        dy = -step;
                        break;
                    case 3:
                        dy = step;
                        break;
                    default:
                        break;
                }

                x += dx;
                y += dy;
                this.boxX[index] = (short) x;
                this.boxY[index] = (short) y;
                // The box carrying the player drags them along, and the tile coordinates follow by
                // integer division of the pixel position.
                if (this.pushedIndex == index) {
                    this.playerX += dx;
                    this.playerY += dy;
                    this.tileCol = this.playerX / 24;
                    this.tileRow = this.playerY / 24;
                }

                remaining -= step;
            }

            // At the end of a tile (remaining at or below 0), the next move is chosen from the
            // tile under the box.
            if (remaining <= 0) {
                int row = y / 24;
                int col = x / 24;
                byte under = this.tiles[row][col];
                remaining = 0;
                if (under == 36) {
                    if (this.isBoxFloor(col - 1, row, 0) && !this.boxBlocked(x - 24, y, index, 0)) {
                        dir = 0;
                        remaining = 24;
                    }
                } else if (under == 35) {
                    if (this.isBoxFloor(col + 1, row, 1) && !this.boxBlocked(x + 24, y, index, 1)) {
                        dir = 1;
                        remaining = 24;
                    }
                } else if (under == 34) {
                    if (this.isBoxFloor(col, row - 1, 2) && !this.boxBlocked(x, y - 24, index, 2)) {
                        dir = 2;
                        remaining = 24;
                    }
                } else if (under == 33) {
                    if (this.isBoxFloor(col, row + 1, 3) && !this.boxBlocked(x, y + 24, index, 3)) {
                        dir = 3;
                        remaining = 24;
                    }
                } else {
                    switch (dir) {
                        case 0:
                            if (this.isBoxFloor(col - 1, row, 0) && !this.boxBlocked(x - 24, y, index, 0)) {
                                remaining = 24;
                            }
                            break;
                        case 1:
                            if (this.isBoxFloor(col + 1, row, 1) && !this.boxBlocked(x + 24, y, index, 1)) {
                                remaining = 24;
                            }
                            break;
                        case 2:
                            if (this.isBoxFloor(col, row - 1, 2) && !this.boxBlocked(x, y - 24, index, 2)) {
                                remaining = 24;
                            }
                            break;
                        case 3:
                            if (this.isBoxFloor(col, row + 1, 3) && !this.boxBlocked(x, y + 24, index, 3)) {
                                remaining = 24;
                            }
                            break;
                        default:
                            break;
                    }
                }

                if (remaining == 0) {
                    dir = 4;
                }
            }

            this.boxSteps[index] = (byte) remaining;
            this.boxDir[index] = dir;
        }
    }

    /**
     * Tests whether a box at (x, y) would overlap another. With an index to ignore, boxes moving
     * in movingDir are skipped because they move away at the same pace. With -1, each box is
     * tested at the end of its current tile move.
     */
    private final boolean boxBlocked(int x, int y, int ignoredIndex, int movingDir) {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return false;
        }
        for (int index = 0; index < this.boxCount; index++) {
            if (index != ignoredIndex) {
                if (ignoredIndex != -1) {
                    if (this.boxDir[index] != movingDir && this.rectsOverlap(x, y, this.boxX[index], this.boxY[index])) {
                        return true;
                    }
                } else {
                    byte steps = this.boxSteps[index];
                    short otherX = this.boxX[index];
                    short otherY = this.boxY[index];
                    switch (this.boxDir[index]) {
                        case 0:
                            otherX -= steps;
                            break;
                        case 1:
                            otherX += steps;
                            break;
                        case 2:
                            otherY -= steps;
                            break;
                        case 3:
                            otherY += steps;
                            break;
                        default:
                            break;
                    }

                    if (this.rectsOverlap(x, y, otherX, otherY)) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * For two 24 px squares with inclusive edges: x1 0 and x2 24 do not overlap (the right edge is
     * 23), while x2 23 does.
     */
    private final boolean rectsOverlap(int x1, int y1, int x2, int y2) {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return false;
        }
        int right1 = x1 + 24 - 1;
        int right2 = x2 + 24 - 1;
        int bottom1 = y1 + 24 - 1;
        int bottom2 = y2 + 24 - 1;
        if (bottom1 < y2) {
            return false;
        }
        if (y1 > bottom2) {
            return false;
        }
        if (right1 < x2) {
            return false;
        }
        if (x1 <= right2) {
            return true;
        }
        return false;
    }

    /**
     * Boxes may only enter tiles 32-36, and an arrow refuses a box moving against it: 33 refuses
     * up, 34 down, 35 left and 36 right.
     */
    private final boolean isBoxFloor(int col, int row, int dir) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return false;
        }
        if (col >= 0 && row >= 0 && col < this.mapCols && row < this.mapRows) {
            byte tile = this.tiles[row][col];
            if (tile >= 32 && tile <= 36) {
                if (tile >= 33 && tile <= 36) {
                    if (tile == 33 && dir == 2) {
                        return false;
                    }
                    if (tile == 34 && dir == 3) {
                        return false;
                    }
                    if (tile == 35 && dir == 0) {
                        return false;
                    }
                    if (tile == 36 && dir == 1) {
                        return false;
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Counts down each cleared target. After 64 ticks tile 41 becomes 30, 8 ticks later 31, and
     * then the entry is removed. Standing on the cell restarts its 64 ticks.
     */
    private final void updateCrumbling() {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        boolean changed = false;

        for (int index = 0; index < this.crumbleCount; index++) {
            byte col = this.crumbleCols[index];
            byte row = this.crumbleRows[index];
            if (this.tileCol == col && this.tileRow == row) {
                this.crumbleTimers[index] = 64;
            } else if (this.crumbleTimers[index] <= 0) {
                byte tile = this.tiles[row][col];
                byte next;
                if (tile == 41) {
                    next = 30;
                } else {
                    next = (byte) (tile + 1);
                }

                this.crumbleTimers[index] = 8;
                this.tiles[row][col] = next;
                changed = true;
                if (next == 31) {
                    // Removal shifts later entries down and steps index back, so the shifted entry
                    // is still processed this tick.
                    for (int shift = index; shift < this.crumbleCount - 1; shift++) {
                        this.crumbleCols[shift] = this.crumbleCols[shift + 1];
                        this.crumbleRows[shift] = this.crumbleRows[shift + 1];
                        this.crumbleTimers[shift] = this.crumbleTimers[shift + 1];
                    }

                    this.crumbleCount--;
                    index--;
                }
            } else {
                this.crumbleTimers[index]--;
            }
        }

        if (changed) {
            this.refreshRegion(this.viewX, this.viewY);
        }
    }

    /**
     * A sprite drifting over the map. It bobs, and moves toward a random target point in random
     * steps of up to 23/16 px across and 11/16 px down, picking a new target coordinate when it
     * reaches the current one exactly.
     */
    private final void updateWanderer() {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        if (this.bobUp) {
            this.bobPhase++;
            if (this.bobPhase >= 8) {
                this.bobUp = false;
                this.bobPhase = 8;
            }
        } else {
            this.bobPhase--;
            if (this.bobPhase <= 0) {
                this.bobUp = true;
                this.bobPhase = 0;
            }
        }

        int x = this.wanderX >> 4;
        int y = this.wanderY >> 4;
        if (x == this.wanderTargetX) {
            this.wanderTargetX = this.randomInt(this.mapWidthPx + 1 - 16);
        }

        if (y == this.wanderTargetY) {
            this.wanderTargetY = this.randomInt(this.mapHeightPx + 1 - 16);
        }

        int stepX = this.randomInt(24);
        this.wanderX += x >= this.wanderTargetX ? -stepX : stepX;
        int stepY = this.randomInt(12);
        this.wanderY += y >= this.wanderTargetY ? -stepY : stepY;
    }

    /**
     * Does its work on every fourth tick: advances the exit animation once the targets are cleared
     * and the flash phase of arrow tiles 33-36, redrawing only cells already held in the ring
     * cache.
     */
    private final void animateTiles() {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        if (this.tickCount == 0) {
            if (this.targetsLeft == 0) {
                this.exitFrame = this.exitFrame + 1 & 3;
                int ringCol = this.exitCol % this.ringCols;
                int ringRow = this.exitRow % this.ringRows;
                // The exit is redrawn only while its ring cell currently holds it.
                if (this.ringTiles[ringRow][ringCol] == 95) {
                    this.redrawTile((short) 95, this.tileFlags[this.exitRow][this.exitCol], ringCol * 24, ringRow * 24);
                }
            }

            this.flashPhase = (this.flashPhase + 1) % 3;
            this.redrawTilesOf((short) 33);
            this.redrawTilesOf((short) 34);
            this.redrawTilesOf((short) 35);
            this.redrawTilesOf((short) 36);
        }

        this.tickCount++;
        if (this.tickCount >= 4) {
            this.tickCount = 0;
        }
    }

    /**
     * Aims the camera back at the player after map mode. It restarts the easing from rest and
     * marks the camera returning, so it may travel at up to 12 px per tick.
     */
    private final void resetCamera() {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        this.camOffX = 0;
        this.camOffY = 0;
        this.centerCamera();
        this.speedY = 0;
        this.speedX = 0;
        this.brakingY = 0;
        this.brakingX = 0;
        this.returning = true;
        this.moveCamera();
    }

    /**
     * Puts the centre of the player's 24 px cell at the view centre. Example: playerX 240 and
     * viewW 176 give 240 + 12 - 88 = 164, before clamping.
     */
    private final void centerCamera() {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        this.targetX = this.playerX + 12 - (this.viewW >> 1) + this.camOffX;
        this.targetY = this.playerY + 12 - (this.viewH >> 1) + this.camOffY;
        this.clampTarget();
    }

    private final void clampTarget() {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        if (this.targetX < 0) {
            this.targetX = 0;
        } else if (this.targetX > this.maxX) {
            this.targetX = this.maxX;
        }

        if (this.targetY < 0) {
            this.targetY = 0;
        } else if (this.targetY > this.maxY) {
            this.targetY = this.maxY;
        }
    }

    /**
     * Eases each axis toward the target. The speed rises by 1 while the remaining distance exceeds
     * the braking distance plus the speed, up to 3 px while following or 12 in map mode or while
     * returning, then falls by 1. Example: a distance of 10 while following moves 1, 2, 3, 2, 1, 1
     * and stops exactly.
     */
    private final void moveCamera() {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return;
        }
        int distanceX = this.targetX - this.viewX;
        int distanceY = this.targetY - this.viewY;
        boolean positiveX = true;
        boolean positiveY = true;
        if (distanceX < 0) {
            distanceX = -distanceX;
            positiveX = false;
        }

        if (distanceY < 0) {
            distanceY = -distanceY;
            positiveY = false;
        }

        if (distanceX != 0) {
            if (distanceX > this.brakingX + this.speedX) {
                if (this.speedX < (!this.returning && !this.mapVisible ? 3 : 12)) {
                    this.speedX++;
                    this.brakingX += this.speedX;
                }
            } else if (distanceX < this.brakingX + this.speedX && this.speedX > 1) {
                this.brakingX -= this.speedX;
                this.speedX--;
            }
        } else {
            this.brakingX = 0;
            this.speedX = 0;
        }

        if (distanceY != 0) {
            if (distanceY > this.brakingY + this.speedY) {
                if (this.speedY < (!this.returning && !this.mapVisible ? 3 : 12)) {
                    this.speedY++;
                    this.brakingY += this.speedY;
                }
            } else if (distanceY < this.brakingY + this.speedY && this.speedY > 1) {
                this.brakingY -= this.speedY;
                this.speedY--;
            }
        } else {
            this.brakingY = 0;
            this.speedY = 0;
        }

        // Clamps the final step to the distance so the view never overshoots.
        if (distanceX - this.speedX < 0) {
            this.speedX = distanceX;
        }

        if (distanceY - this.speedY < 0) {
            this.speedY = distanceY;
        }

        this.viewX += positiveX ? this.speedX : -this.speedX;
        this.viewY += positiveY ? this.speedY : -this.speedY;
        this.refreshEdges(this.viewX, this.viewY);
        // returning ends once the view has caught up.
        if (this.returning && this.targetX == this.viewX && this.targetY == this.viewY) {
            this.returning = false;
        }
    }

    /**
     * loadImage skips images already held, so this only fills gaps.
     */
    private final void loadImages() {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        for (int index = 0; index < this.sprites.length; index++) {
            this.sprites[index] = this.loadImage(this.sprites[index], "/b" + index + ".png");
        }

        this.tileAnimImage = this.loadImage(this.tileAnimImage, "/ta.png");
        this.hudImage = this.loadImage(this.hudImage, "/hud.png");
        this.wandererImage = this.loadImage(this.wandererImage, "/bf.png");
        System.gc();
    }

    /**
     * Drops the per-level images but keeps sprites[7], which the title still uses.
     */
    private final void unloadImages() {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        for (int index = 0; index < 7; index++) {
            this.sprites[index] = null;
        }

        this.tileAnimImage = null;
        this.hudImage = null;
        this.wandererImage = null;
    }

    /**
     * Collects garbage first to free the old level, then reloads the images and starts world and
     * stage.
     */
    private final void reloadImages() {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        System.gc();
        this.loadImages();
        this.startLevel();
    }

    /**
     * Loads world and stage and resets all per-attempt state. The player starts in the entry
     * animation (direction 6, frames counting down from 9) with the timer stopped, and updateAnim
     * starts the timer when that animation ends.
     */
    private final void startLevel() {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        this.cheatUnlocked = false;
        this.startFade(true);
        this.loadLevel(this.world, this.stage);
        this.scanLevel();
        // The wanderer starts just outside the left or right map edge, at a random height.
        this.wanderTargetX = this.randomInt(2) != 0 ? this.mapWidthPx + 1 : -16;
        this.wanderTargetY = this.randomInt(this.mapHeightPx + 1 - 16);
        this.wanderX = this.wanderTargetX << 4;
        this.wanderY = this.wanderTargetY << 4;
        this.hintX = -1;
        this.moveCount = 0;
        this.bonusPoints = 0;
        this.timerPaused = true;
        this.elapsedMs = 0L;
        this.exitFrame = 0;
        this.flashPhase = 0;
        this.paused = false;
        this.moveCountdown = 0;
        this.direction = 6;
        this.framesRising = false;
        this.skipTick = false;
        this.frame = 9;
        this.justMoved = false;
        this.pushPending = false;
        this.hasKey = false;
        this.slideCounter = 0;
        this.shakeTimer = 0;
        this.pushedIndex = -1;
        this.mowerMode = false;
        this.actionState = 0;
        this.mowingGrass = false;
        this.fastStep = false;
        this.alertTimer = 0;
        this.idleCounter = 0;
        this.pushing = false;
        this.crackedCol = -1;
        this.railCol = -1;
        this.targetCol = -1;
        // The last pixel index of the map; 10 columns give 239, for example. maxX keeps the view
        // inside the map and is 0 when the map is narrower than the view.
        this.mapWidthPx = this.mapCols * 24 - 1;
        this.mapHeightPx = this.mapRows * 24 - 1;
        this.maxX = this.mapWidthPx - this.viewW;
        this.maxY = this.mapHeightPx - this.viewH;
        if (this.maxX < 0) {
            this.maxX = 0;
        }

        if (this.maxY < 0) {
            this.maxY = 0;
        }

        this.mapVisible = false;
        this.returning = false;
        this.camOffX = 0;
        this.camOffY = 0;
        this.centerCamera();
        // The camera jumps straight to the player instead of easing there.
        this.viewX = this.targetX;
        this.viewY = this.targetY;
        // Clearing the cache forces every visible cell to redraw for the new map.
        this.clearBuffer();
        this.refreshRegion(this.viewX, this.viewY);
        // Shown for 75 ticks. World 99 uses text 17 or 79; a numbered world uses texts[30]
        // followed by world + 1, '-' and the stage, so world 0 stage 3 ends in "1-3".
        this.setMessage((byte) 75,
                this.world == 99 ? this.texts[this.stage != 1 ? 79 : 17]
                : this.texts[30] + (this.world + 1) + '-' + this.stage, (byte) 1);
        if (this.soundOn == 1) {
            this.playMusic(this.world == 99 ? "/end.mid" : "/ingame" + (this.altMusicOn ? 2 : 1) + ".mid", 3, true);
        }
    }

    private final void setMessage(byte timer, String text, byte align) {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return;
        }
        this.messageTimer = timer;
        this.message = text;
        this.messageAlign = align;
    }

    /**
     * Returns the given image unchanged when it is already loaded; a resource that fails to load
     * ends the app.
     */
    private final Image loadImage(Image image, String path) {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return null;
        }
        if (image != null) {
            return image;
        }
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            this.showErrorAndExit();
            return null;
        }
    }

    /**
     * Drops the previous level's arrays before loading, giving gc a chance to free them first.
     */
    private final void clearLevelData() {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return;
        }
        this.tiles = null;
        this.tileFlags = null;
        this.boxDir = null;
        this.boxSteps = null;
        this.boxX = null;
        this.boxY = null;
        this.crumbleCols = null;
        this.crumbleRows = null;
        this.crumbleTimers = null;
        System.gc();
    }

    /**
     * Reads stage stageIndex from resource "NN.dat", with world numbers below 10 zero-padded, so
     * world 0 reads "00.dat". Each stage record starts with its length as a short.
     */
    private final void loadLevel(int worldIndex, int stageIndex) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        this.clearLevelData();
        this.bonusTotal = 0;

        try {
            String fileName = (worldIndex >= 10 ? "" : "0") + worldIndex + ".dat";
            DataInputStream in = new DataInputStream(Bobby.openResource(this.getClass(), fileName));
            int current = 1;

            // skip the stages stored before the requested one
            while (current < stageIndex) {
                int length = in.readShort();

                // skipBytes may skip fewer bytes than asked, so this loops until the whole record
                // is passed.
                while (true) {
                    int skipped = in.skipBytes(length);
                    if (skipped >= length) {
                        current++;
                        break;
                    }

                    length -= skipped;
                }
            }

            // The requested record's length is not needed once it is reached.
            in.readShort();
            // Then come the column and row counts, the rows of tile bytes, a box count with a
            // column/row pair per box, and a flag count with a flag, column, row triple per entry.
            this.mapCols = in.readByte();
            this.mapRows = in.readByte();
            this.tiles = new byte[this.mapRows][this.mapCols];

            for (int row = 0; row < this.mapRows; row++) {
                in.readFully(this.tiles[row]);
            }

            byte boxes = in.readByte();
            this.boxDir = new byte[boxes];
            this.boxSteps = new byte[boxes];
            this.boxX = new short[boxes];
            this.boxY = new short[boxes];
            this.boxCount = boxes;

            for (int index = 0; index < boxes; index++) {
                // Box positions are stored in tiles and kept in pixels.
                this.boxX[index] = (short) (in.readByte() * 24);
                this.boxY[index] = (short) (in.readByte() * 24);
                this.boxDir[index] = 4;
                this.boxSteps[index] = 0;
            }

            this.tileFlags = new byte[this.mapRows][this.mapCols];

            for (int row = 0; row < this.mapRows; row++) {
                for (int col = 0; col < this.mapCols; col++) {
                    this.tileFlags[row][col] = 0;
                }
            }

            byte flagCount = in.readByte();

            for (int index = 0; index < flagCount; index++) {
                byte flag = in.readByte();
                byte col = in.readByte();
                byte row = in.readByte();
                this.tileFlags[row][col] = flag;
                // bonusTotal counts flag-2 cells for the results screen.
                if (flag == 2) {
                    this.bonusTotal++;
                }
            }

            in.close();
        } catch (Exception e) {
            this.showErrorAndExit();
        }
    }

    /**
     * Finds the start (94) and the exit (95), counts the targets (86 and 12), limits shop stock in
     * world 99 and sizes the crumble queue.
     */
    private final void scanLevel() {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        byte[] shopStock = new byte[5];
        // Stock per shop item: 1 for items 0-2 unless already owned, and 2 minus the number bought
        // for items 3 and 4.
        if (this.world == 99) {
            shopStock[0] = (byte) (this.hintsOwned ? 0 : 1);
            shopStock[1] = (byte) (this.musicOwned ? 0 : 1);
            shopStock[2] = (byte) (this.speedOwned ? 0 : 1);
            shopStock[3] = (byte) (2 - this.extraWorlds);
            shopStock[4] = (byte) (2 - this.penalty);
        }

        this.targetsLeft = 0;

        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                byte tile = this.tiles[row][col];
                if (tile == 94) {
                    this.tileCol = col;
                    this.tileRow = row;
                    this.playerX = col * 24;
                    this.playerY = row * 24;
                } else if (tile == 95) {
                    this.exitCol = col;
                    this.exitRow = row;
                } else if (tile != 86 && tile != 12) {
                    if (this.world == 99 && tile >= 88 && tile <= 92) {
                        int item = tile - 88;
                        if (shopStock[item] > 0) {
                            shopStock[item]--;
                        } else {
                            // Shop tiles beyond the stock, in row-major order, become 93. Example:
                            // with extraWorlds 1, the first tile 91 stays and any later ones are
                            // replaced.
                            this.tiles[row][col] = 93;
                        }
                    }
                } else {
                    this.targetsLeft++;
                }
            }
        }

        this.crumbleCount = 0;
        this.crumbleCols = new byte[this.targetsLeft];
        this.crumbleRows = new byte[this.targetsLeft];
        this.crumbleTimers = new byte[this.targetsLeft];
    }

    /**
     * Sizes the ring cache for a view. Example: a width of 176 gives tilesX 8, and with wrapping
     * ringCols 9 and bufferW 216.
     */
    private final void setViewSize(int viewWidth, int viewHeight, boolean wrap) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        this.viewW = viewWidth;
        this.viewH = viewHeight;
        this.wrapping = wrap;
        this.tilesX = (viewWidth + 24 - 1) / 24;
        this.tilesY = (viewHeight + 24 - 1) / 24;
        int margin;
        if (!this.wrapping) {
            margin = 3;
        } else {
            margin = 1;
        }

        this.ringCols = this.tilesX + margin;
        this.ringRows = this.tilesY + margin;
        this.bufferW = this.ringCols * 24;
        this.bufferH = this.ringRows * 24;
    }

    /**
     * Allocates the ring image and its cache, where -1 marks a cell with nothing drawn.
     */
    private final void createBuffers() {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        this.bufferGraphics = null;
        this.mapBuffer = null;
        this.mapBuffer = Image.createImage(this.bufferW, this.bufferH);
        this.bufferGraphics = this.mapBuffer.getGraphics();
        this.ringFlags = null;
        this.ringTiles = null;
        this.ringTiles = new byte[this.ringRows][this.ringCols];
        this.ringFlags = new byte[this.ringRows][this.ringCols];

        for (int row = 0; row < this.ringRows; row++) {
            for (int col = 0; col < this.ringCols; col++) {
                this.ringTiles[row][col] = -1;
                this.ringFlags[row][col] = 0;
            }
        }
    }

    /**
     * Blacks out the buffer and marks every cell empty, so the next refresh redraws every visible
     * cell.
     */
    private final void clearBuffer() {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        this.bufferGraphics.setColor(0);
        this.bufferGraphics.setClip(0, 0, this.bufferW, this.bufferH);
        this.bufferGraphics.fillRect(0, 0, this.bufferW, this.bufferH);

        for (int row = 0; row < this.ringRows; row++) {
            for (int col = 0; col < this.ringCols; col++) {
                this.ringTiles[row][col] = -1;
                this.ringFlags[row][col] = 0;
            }
        }
    }

    /**
     * Brings each ring cell covering the view up to date. refreshCell skips cells whose tile and
     * flag are unchanged, so this is cheap to call after any map edit.
     */
    private final void refreshRegion(int left, int top) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        int margin;
        if (!this.wrapping) {
            margin = 1;
        } else {
            margin = 0;
        }

        int firstCol = left / 24 - margin;
        int firstRow = top / 24 - margin;
        // The range holds tilesX + margin + 1 columns; with wrapping that equals ringCols, so each
        // visible column gets its own ring column. Example: viewX 30 covers columns 1 to 9.
        int lastCol = firstCol + this.tilesX + margin;
        int lastRow = firstRow + this.tilesY + margin;
        if (firstCol < 0) {
            firstCol = 0;
        }

        if (lastCol >= this.mapCols) {
            lastCol = this.mapCols - 1;
        }

        if (firstRow < 0) {
            firstRow = 0;
        }

        if (lastRow >= this.mapRows) {
            lastRow = this.mapRows - 1;
        }

        // Map column c sits in ring column c % ringCols, the same modulus drawMapView uses for
        // pixels.
        int firstRingCol = firstCol % this.ringCols;
        int ringRow = firstRow % this.ringRows;

        for (int row = firstRow; row <= lastRow; row++) {
            int ringCol = firstRingCol;

            for (int col = firstCol; col <= lastCol; col++) {
                this.refreshCell(col, row, ringCol, ringRow);
                ringCol++;
                if (ringCol >= this.ringCols) {
                    ringCol = 0;
                }
            }

            ringRow++;
            if (ringRow >= this.ringRows) {
                ringRow = 0;
            }
        }
    }

    /**
     * Updates only the first and last row and column of the view range, which is enough for a view
     * that moved less than a tile since the last refresh.
     */
    private final void refreshEdges(int left, int top) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        int margin;
        if (!this.wrapping) {
            margin = 1;
        } else {
            margin = 0;
        }

        int firstCol = left / 24 - margin;
        int firstRow = top / 24 - margin;
        int lastCol = firstCol + this.tilesX + margin;
        int lastRow = firstRow + this.tilesY + margin;
        int startCol = firstCol < 0 ? 0 : firstCol;
        int endCol = lastCol >= this.mapCols ? this.mapCols - 1 : lastCol;
        int topRingRow = firstRow % this.ringRows;
        int bottomRingRow = lastRow % this.ringRows;
        int ringCol = startCol % this.ringCols;

        for (int col = startCol; col <= endCol; col++) {
            if (firstRow >= 0) {
                this.refreshCell(col, firstRow, ringCol, topRingRow);
            }

            if (lastRow < this.mapRows) {
                this.refreshCell(col, lastRow, ringCol, bottomRingRow);
            }

            ringCol++;
            if (ringCol >= this.ringCols) {
                ringCol = 0;
            }
        }

        int startRow = firstRow < 0 ? 0 : firstRow;
        int endRow = lastRow >= this.mapRows ? this.mapRows - 1 : lastRow;
        int leftRingCol = firstCol % this.ringCols;
        int rightRingCol = lastCol % this.ringCols;
        int ringRow = startRow % this.ringRows;

        for (int row = startRow; row <= endRow; row++) {
            if (firstCol >= 0) {
                this.refreshCell(firstCol, row, leftRingCol, ringRow);
            }

            if (lastCol < this.mapCols) {
                this.refreshCell(lastCol, row, rightRingCol, ringRow);
            }

            ringRow++;
            if (ringRow >= this.ringRows) {
                ringRow = 0;
            }
        }
    }

    /**
     * Redraws each ring cell holding tile; the & 0xff compares tile ids as unsigned bytes.
     */
    private final boolean redrawTilesOf(short tile) {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return false;
        }
        boolean found = false;

        for (int row = 0; row < this.ringRows; row++) {
            for (int col = 0; col < this.ringCols; col++) {
                if ((this.ringTiles[row][col] & 0xff) == tile) {
                    this.redrawTile(tile, this.ringFlags[row][col], col * 24, row * 24);
                    found = true;
                }
            }
        }

        return found;
    }

    /**
     * Draws map cell (col, row) into ring cell (ringCol, ringRow) unless that cell already shows
     * the same tile and flag.
     */
    private final void refreshCell(int col, int row, int ringCol, int ringRow) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        byte tile = this.tiles[row][col];
        byte flag = this.tileFlags[row][col];
        if (this.ringTiles[ringRow][ringCol] == tile && this.ringFlags[ringRow][ringCol] == flag) {
            return;
        }
        this.ringTiles[ringRow][ringCol] = tile;
        this.ringFlags[ringRow][ringCol] = flag;
        this.redrawTile((short) (tile & 0xff), flag, ringCol * 24, ringRow * 24);
    }

    /**
     * Blits the ring image so that map pixel (left, top) lands at screen (0, 0), drawing up to
     * four copies where the view straddles the image's wrap. Example: bufferW 216 and left 300
     * give offset 84, and since 84 + 176 > 216 a second copy goes at x 132.
     */
    private final void drawMapView(Graphics g, int left, int top) {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        if (this.mapBuffer != null) {
            boolean wrapX = false;
            boolean wrapY = false;
            int offsetX = left % this.bufferW;
            int offsetY = top % this.bufferH;
            if (offsetX + this.viewW > this.bufferW) {
                wrapX = true;
            }

            if (offsetY + this.viewH > this.bufferH) {
                wrapY = true;
            }

            g.drawImage(this.mapBuffer, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            if (wrapX) {
                g.drawImage(this.mapBuffer, this.bufferW - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
            }

            if (wrapY) {
                g.drawImage(this.mapBuffer, -offsetX, this.bufferH - offsetY, Graphics.TOP | Graphics.LEFT);
            }

            if (wrapX && wrapY) {
                g.drawImage(this.mapBuffer, this.bufferW - offsetX, this.bufferH - offsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private final void setHudVisible(boolean shown) {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return;
        }
        this.hudVisible = shown;
    }

    /**
     * Builds a screen-sized lawn as a map for the title, with the mower (sprites[7]) cutting a
     * grass row between decoration rows, then shows the title logo with a fade.
     */
    private final void startTitle() {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        this.showLoadingScreen();
        this.unloadImages();
        this.sprites[7] = this.loadImage(this.sprites[7], "/b7.png");
        this.tiles = null;
        this.tileFlags = null;
        // Five spare columns let the lawn scroll 48 px past the screen.
        this.mapCols = this.width / 24 + 5;
        this.mapRows = this.height / 24 + 1;
        this.tiles = new byte[this.mapRows][this.mapCols];
        this.tileFlags = new byte[this.mapRows][this.mapCols];
        this.viewY = 0;
        this.viewX = 0;
        // Computed in tiles first and scaled by 24 below. Example: 176 x 208 gives column 3, row
        // 7.
        this.playerX = this.width / 24 >> 1;
        this.playerY = (this.height - 1) / 24 - 1;

        for (int row = 0; row < this.mapRows; row++) {
            for (int col = 0; col < this.mapCols; col++) {
                byte tile;
                // On the player row, grass lies from the mower's column onward and cut tiles lie
                // behind it.
                if (row == this.playerY) {
                    tile = (byte) (col >= this.playerX ? 1 : 96);
                } else if (row == this.playerY - 1) {
                    tile = 1;
                } else if (row == this.playerY - 2) {
                    tile = (byte) (col % 2 != 0 ? 30 : 31);
                } else if (row == this.playerY + 1) {
                    tile = 9;
                } else if (row == 0) {
                    tile = 1;
                } else if (row == 1) {
                    tile = 4;
                } else if (row == 2) {
                    tile = (byte) (col % 2 != 0 ? 98 : 97);
                } else {
                    tile = 96;
                }

                this.tiles[row][col] = tile;
                this.tileFlags[row][col] = 0;
            }
        }

        this.playerX *= 24;
        this.playerY *= 24;
        this.mowerMode = true;
        this.direction = 1;
        this.slideCounter = 0;
        this.mowingGrass = true;
        this.frame = 0;
        this.clearBuffer();
        this.refreshRegion(this.viewX, this.viewY);
        this.logoImage = this.loadImage(this.logoImage, "/title.png");
        this.startFade(true);
        this.state = 4;
        if (this.soundOn == 1) {
            this.playMusic("/title.mid", 3, true);
        }

        this.blinkTimer = 0;
        this.blinkOn = true;
        this.setHudVisible(false);
        this.inputActive = false;
    }

    /**
     * After the fade, any key opens the main menu. Otherwise the view scrolls 1 or 2 px per tick
     * and wraps every 48 px (two tiles), matching the two-tile pattern of the lawn rows. The mower
     * moves by the same amount, so it stays put on screen while cutting.
     */
    private final boolean updateTitle() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return false;
        }
        if (this.fadeState == 0 && this.inputActive) {
            this.showMenu((byte) 0, (byte) -1);
            return true;
        }
        this.blinkTimer++;
        if (this.blinkTimer >= 20) {
            this.blinkTimer = 0;
            this.blinkOn = !this.blinkOn;
        }

        int oldViewX = this.viewX;
        byte step = (byte) (this.slowTick ? 1 : 2);
        this.slowTick = !this.slowTick;
        // % 48 keeps viewX within 0-47, so a value smaller than before signals a wrap.
        this.viewX = (this.viewX + step) % 48;
        this.playerX += step;
        int col = this.playerX / 24;
        int row = this.playerY / 24;
        // Cuts the tile under the mower.
        if (this.tiles[row][col] != 96) {
            this.tiles[row][col] = 96;
            this.refreshRegion(this.viewX, this.viewY);
        }

        if (this.viewX < oldViewX) {
            // scrolled a full loop: move the mower back and regrow the grass ahead of it
            this.playerX -= 48;
            for (int grassCol = this.playerX / 24; grassCol < this.mapCols; grassCol++) {
                this.tiles[row][grassCol] = 1;
            }

            this.refreshRegion(this.viewX, this.viewY);
        }

        if (!this.skipTick) {
            this.frame = (this.frame + 1) % 2;
            this.animTick = (this.animTick + 1) % 12;
        }

        // Mower frames advance on every other tick.
        this.skipTick = !this.skipTick;
        this.refreshEdges(this.viewX, this.viewY);
        return true;
    }

    /**
     * Returns how much of size to take away for the transition. An opening transition reads
     * easeTable downward from tick 18 to 0, shrinking the amount to 0; a closing one reads it
     * upward. Example: size 100 at opening tick 9 gives 31 * 100 >> 8 = 12.
     */
    private final int easedSize(int size) {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return 0;
        }
        switch (this.transitionState) {
            case 0:
                return 0;
            case 1:
                return this.easeTable[this.transitionTicks] * size >> 8;
            default:
                return this.easeTable[18 - this.transitionTicks] * size >> 8;
        }
    }

    /**
     * Lasts 18 ticks. Action 0 accepts, 1 cancels and -1 does nothing when it ends.
     */
    private final void startTransition(boolean opening, int action) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        this.transitionState = (byte) (opening ? 1 : 2);
        this.transitionAction = (byte) action;
        this.transitionTicks = 18;
    }

    /**
     * Fills the item and action lists for a menu type, picks the selection and scroll, and sizes
     * the panel. The first call opens the menu over the current state, pausing the timer and
     * hiding the HUD; later calls switch menus in place.
     */
    private final void showMenu(byte type, byte argument) {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return;
        }
        int count = 0;
        this.menuType = type;
        this.menuArg = argument;
        if (!this.menuOpen) {
            if (!this.paused) {
                this.pauseTimer();
            }

            this.setHudVisible(false);
            this.menuOpen = true;
        }

        this.menuItems = new String[20];
        this.menuActions = new byte[20];
        this.scrollOffset = 0;
        this.menuIndex = 0;
        switch (type) {
            case 0: {
                for (int w = 0; w < 7; w++) {
                    // Continue appears once when any world has a stage in progress, above 0 and at
                    // most its last stage.
                    if (this.worldProgress[w] > 0 && this.worldProgress[w] <= (w >= 5 ? 5 : 10)) {
                        this.menuItems[count] = this.texts[8];
                        this.menuActions[count++] = 1;
                        break;
                    }
                }

                // Actions: 0 new game, 20 the menu shop stage, 5 the ending gallery (only when
                // some piece is unlocked), 10 help, 11 sound, 12 language, 3 a text page, and 4
                // screen kind 1, whose accept exits.
                this.menuItems[count] = this.texts[7];
                this.menuActions[count++] = 0;
                this.menuItems[count] = this.texts[17];
                this.menuActions[count++] = 20;
                int piece = 0;
                // blinkFlag true and blinkingPiece 99 make isUnlocked report pieces plainly,
                // without hiding a blinking one.
                this.blinkFlag = true;
                this.blinkingPiece = 99;
                for (; piece < this.endingPieces.length; piece++) {
                    if (this.isUnlocked(this.endingPieces[piece])) {
                        this.menuItems[count] = this.texts[18];
                        this.menuActions[count++] = 5;
                        break;
                    }
                }

                this.menuItems[count] = this.texts[13];
                this.menuActions[count++] = 10;
                this.menuItems[count] = this.texts[11] + this.texts[this.soundOn != 1 ? 10 : 9];
                this.menuActions[count++] = 11;
                this.menuItems[count] = this.texts[12];
                this.menuActions[count++] = 12;
                this.menuItems[count] = this.texts[14];
                this.menuActions[count++] = 3;
                this.menuItems[count] = this.texts[16];
                this.menuActions[count++] = 4;
                break;
            }
            case 1:
                // Inside a world the menu adds bonus (99), toggles for owned upgrades (30-32),
                // restart (6) and help (10). Sound (11) and leave (8) are offered in both cases.
                if (this.world != 99) {
                    if (this.bonusEnabled) {
                        this.menuItems[count] = "\u52a8\u611f\u5149\u6ce2";
                        this.menuActions[count++] = 99;
                    }

                    if (this.speedOwned) {
                        this.menuItems[count] = this.texts[67] + this.texts[this.speedOn ? 9 : 10];
                        this.menuActions[count++] = 30;
                    }

                    if (this.hintsOwned) {
                        this.menuItems[count] = this.texts[65] + this.texts[this.hintsOn ? 9 : 10];
                        this.menuActions[count++] = 31;
                    }

                    if (this.musicOwned) {
                        this.menuItems[count] = this.texts[66] + this.texts[this.altMusicOn ? 9 : 10];
                        this.menuActions[count++] = 32;
                    }

                    this.menuItems[count] = this.texts[21];
                    this.menuActions[count++] = 6;
                    this.menuItems[count] = this.texts[13];
                    this.menuActions[count++] = 10;
                }

                this.menuItems[count] = this.texts[11] + this.texts[this.soundOn != 1 ? 10 : 9];
                this.menuActions[count++] = 11;
                this.menuItems[count] = this.texts[this.world == 99 ? (this.stage != 1 ? 20 : 19) : 15];
                this.menuActions[count++] = 8;
                break;
            case 2: {
                // Entries are "name=code;"; the name is shown and the code is stored as the
                // language.
                String languages = "\u4e2d\u6587=DE;ENGLISH=EN;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;";
                int languageCount = 0;
                int end;
                for (int from = 0; (end = languages.indexOf(';', from)) != -1; from = end + 1) {
                    languageCount++;
                }

                int start = 0;
                for (int index = 0; index < languageCount; index++) {
                    int separator = languages.indexOf('=', start);
                    this.menuItems[count] = languages.substring(start, separator);
                    int codeStart = separator + 1;
                    // the action stores where the language code starts in the list
                    this.menuActions[count++] = (byte) codeStart;
                    int codeEnd = languages.indexOf(';', codeStart);
                    if (this.language.compareTo(languages.substring(codeStart, codeEnd)) == 0) {
                        this.menuIndex = (byte) index;
                    }

                    start = codeEnd + 1;
                }
                break;
            }
            case 3:
                // New game (argument 0) lists worlds 0-4 plus the bought extras; continue (1)
                // lists only those with a stage in progress.
                for (int w = 0; w < 7; w++) {
                    if ((argument == 0 || argument == 1 && this.worldProgress[w] > 0 && this.worldProgress[w] <= (w >= 5 ? 5 : 10))
                            && (w < 5 || this.extraWorlds > w - 5)) {
                        this.menuItems[count] = this.texts[w];
                        this.menuActions[count++] = (byte) w;
                    }
                }
                break;
            default:
                break;
        }

        this.menuCount = (byte) count;
        // Centres the visible rows above the soft keys; >> applies after the subtraction. Example:
        // soft key top 193 with 5 rows gives (193 - 95) / 2 = 49.
        this.menuTop = this.softKeyY - Math.min(this.visibleRows, count) * 19 >> 1;
        // Keeps a preselected index inside the list.
        if (this.menuIndex >= count) {
            this.menuIndex = (byte) (count - 1);
        }

        if (this.scrollOffset > this.menuIndex) {
            this.scrollOffset = this.menuIndex;
        }

        if (this.menuIndex >= this.scrollOffset + this.visibleRows) {
            this.scrollOffset = (byte) (this.menuIndex - this.visibleRows + 1);
        }

        this.menuWidth = 0;

        for (int index = 0; index < count; index++) {
            int length = this.menuItems[index].length();
            if (length > this.menuWidth) {
                this.menuWidth = length;
            }
        }

        // Width is estimated at 7 px per character, so a longest item of 10 characters gives 83.
        // Icon columns add width, and the panel is at least two thirds of the screen wide.
        this.menuWidth = (this.menuWidth + 1) * 7 + 6;
        if (this.menuType == 2) {
            this.flagX = (this.width - this.menuWidth >> 1) - 17;
            this.menuWidth += 48;
        } else if (this.menuType == 3) {
            this.flagX = (this.width - this.menuWidth >> 1) - 18;
            this.rightIconX = this.width - this.flagX - 18;
            this.menuWidth += 50;
        }

        this.menuWidth = Math.max((this.width << 1) / 3, this.menuWidth);
        this.startTransition(true, -1);
    }

    /**
     * Handles input once the opening transition ends. Up and down wrap around, fire or the left
     * soft key activates, and the right soft key cancels. Toggle items apply at once; others close
     * the menu with a transition first, plus a fade for those that leave the current screen, and
     * run only when both have ended.
     */
    private final boolean updateMenu() {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return false;
        }
        boolean changed = false;
        if (this.transitionState == 0) {
            if (this.moveUp) {
                this.moveUp = false;
                if (this.menuIndex > 0) {
                    this.menuIndex--;
                } else {
                    this.menuIndex = (byte) (this.menuCount - 1);
                }

                if (this.menuIndex < this.scrollOffset) {
                    this.scrollOffset = this.menuIndex;
                } else if (this.menuIndex >= this.scrollOffset + this.visibleRows) {
                    this.scrollOffset = (byte) (this.menuIndex - this.visibleRows + 1);
                }

                changed = true;
            } else if (this.moveDown) {
                this.moveDown = false;
                this.moveRight = false;
                if (this.menuIndex < this.menuCount - 1) {
                    this.menuIndex++;
                } else {
                    this.menuIndex = 0;
                }

                if (this.menuIndex < this.scrollOffset) {
                    this.scrollOffset = this.menuIndex;
                } else if (this.menuIndex >= this.scrollOffset + this.visibleRows) {
                    this.scrollOffset = (byte) (this.menuIndex - this.visibleRows + 1);
                }

                changed = true;
            } else if (!this.softKey1Pressed && !this.fire) {
                if (this.softKey2Pressed) {
                    this.inputActive = false;
                    this.softKey2Pressed = false;
                    // In state 12 a language must be chosen, so cancel does nothing.
                    if (this.state != 12) {
                        this.startTransition(false, 1);
                    }
                }
            } else {
                this.inputActive = false;
                this.fire = false;
                this.softKey1Pressed = false;
                byte action = this.menuActions[this.menuIndex];
                // Sound and upgrade toggles change in place without closing the menu.
                if (this.menuType != 2 && (action == 11 || action == 30 || action == 31 || action == 32 || action == 33)) {
                    changed = this.activateMenuItem();
                } else {
                    if (this.menuType == 0 && action != 0 && action != 1 && action != 12 || this.menuType == 1 && action != 5 && action != 99 || this.menuType == 3) {
                        this.startFade(false);
                    }

                    this.startTransition(false, 0);
                }
            }
        } else {
            this.transitionTicks--;
            if (this.transitionTicks < 0) {
                this.transitionTicks = 0;
                // Waits for any fade started with the choice, so the new screen appears while the
                // old one is covered.
                if (this.fadeState <= 0) {
                    if (this.transitionState == 2) {
                        this.transitionState = 0;
                        switch (this.transitionAction) {
                            case 0:
                                this.activateMenuItem();
                                break;
                            case 1:
                                this.cancelMenu();
                                break;
                            default:
                                break;
                        }
                    } else {
                        this.transitionState = 0;
                    }
                }
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Runs the selected action and returns true when the display changed.
     */
    private final boolean activateMenuItem() {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return false;
        }
        boolean changed = false;
        boolean close = false;
        byte action = this.menuActions[this.menuIndex];
        switch (this.menuType) {
            case 0:
            case 1:
                switch (action) {
                    case 0:
                    case 1:
                        // New game and continue open the world list, with the action as its
                        // argument.
                        this.showMenu((byte) 3, action);
                        changed = true;
                        break;
                    case 3:
                        this.showText(this.texts[40], 0);
                        this.menuOpen = false;
                        changed = true;
                        break;
                    case 4:
                        this.showScreen((byte) 1);
                        return true;
                    case 5:
                        this.logoImage = null;
                        this.showEnding(1, 99);
                        this.menuOpen = false;
                        return true;
                    case 6:
                        this.showLoadingScreen();
                        this.startLevel();
                        this.state = 1;
                        this.setHudVisible(true);
                        close = true;
                        break;
                    // Leave: inside a world it asks with screen 0; in the shop it returns to the
                    // title or to the saved stage.
                    case 8:
                        if (this.world != 99) {
                            this.showScreen((byte) 0);
                        } else {
                            this.closeMenu();
                            if (this.stage == 1) {
                                this.startTitle();
                            } else {
                                this.world = this.savedWorld;
                                this.stage = this.savedStage;
                                this.continueOrEnd();
                            }
                        }
                        return true;
                    case 10:
                        this.openHelp();
                        this.menuOpen = false;
                        changed = true;
                        break;
                    case 11:
                        // On the title this toggles the title piece; in play it toggles the piece
                        // for the current world or the mower.
                        if (this.state == 4) {
                            if (this.soundOn == 1) {
                                this.stopMusic();
                            } else {
                                this.playMusic("/title.mid", 3, true);
                            }
                        } else if (this.soundOn == 1) {
                            this.stopMusic();
                        } else {
                            this.playMusic(this.world == 99 ? "/end.mid"
                                    : this.mowerMode ? "/mow.mid"
                                    : "/ingame" + (this.altMusicOn ? 2 : 1) + ".mid", 3, true);
                        }

                        if (this.soundOn == 1) {
                            this.soundOn = 0;
                        } else {
                            this.soundOn = 1;
                        }

                        this.saveProgress();
                        this.menuItems[this.menuIndex] = this.texts[11] + this.texts[this.soundOn != 1 ? 10 : 9];
                        changed = true;
                        break;
                    case 12:
                        this.showMenu((byte) 2, (byte) -1);
                        changed = true;
                        break;
                    // Menu shop: world 99, stage 1.
                    case 20:
                        this.showLoadingScreen();
                        this.logoImage = null;
                        if (this.soundOn == 1) {
                            this.stopMusic();
                        }

                        this.world = 99;
                        this.stage = 1;
                        this.reloadImages();
                        this.state = 1;
                        close = true;
                        break;
                    case 30:
                        this.speedOn = !this.speedOn;
                        this.saveProgress();
                        this.menuItems[this.menuIndex] = this.texts[67] + this.texts[this.speedOn ? 9 : 10];
                        changed = true;
                        break;
                    case 31:
                        this.hintsOn = !this.hintsOn;
                        this.saveProgress();
                        this.menuItems[this.menuIndex] = this.texts[65] + this.texts[this.hintsOn ? 9 : 10];
                        changed = true;
                        break;
                    case 32:
                        this.altMusicOn = !this.altMusicOn;
                        if (this.soundOn == 1) {
                            this.playMusic(this.mowerMode ? "/mow.mid" : "/ingame" + (this.altMusicOn ? 2 : 1) + ".mid", 3, true);
                        }

                        this.saveProgress();
                        this.menuItems[this.menuIndex] = this.texts[66] + this.texts[this.altMusicOn ? 9 : 10];
                        changed = true;
                        break;
                    case 99:
                        // Bonus: clears all targets and goes straight to the results through the
                        // exit state.
                        this.closeMenu();
                        this.targetsLeft = 0;
                        this.setHudVisible(false);
                        this.pauseTimer();
                        if (this.mapVisible) {
                            this.mapVisible = false;
                            this.resetCamera();
                        }

                        this.prevDirection = this.direction;
                        this.direction = 6;
                        this.frame = 0;
                        this.framesRising = true;
                        this.showResults();
                        changed = true;
                        break;
                    default:
                        break;
                }
                break;
            case 2: {
                String languages = "\u4e2d\u6587=DE;ENGLISH=EN;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;";
                // The action byte is the start index of the code in the list.
                String code = languages.substring(action, languages.indexOf(';', action));
                if (code.compareTo(this.language) != 0) {
                    this.language = code;
                    this.loadStrings(this.language + ".dat");
                    this.saveProgress();
                }

                // On a first run the language choice is followed by screen 4.
                if (this.state != 12) {
                    this.showMenu((byte) 0, (byte) -1);
                } else {
                    this.closeMenu();
                    this.showScreen((byte) 4);
                }

                changed = true;
                break;
            }
            case 3:
                switch (this.menuArg) {
                    case 0:
                        // A locked world shows screen 2 instead.
                        if (this.worldProgress[action] < 0) {
                            this.showScreen((byte) 2);
                            changed = true;
                            break;
                        }

                        this.showLoadingScreen();
                        this.logoImage = null;
                        if (this.soundOn == 1) {
                            this.stopMusic();
                        }

                        this.world = action;
                        this.stage = 1;
                        this.reloadImages();
                        this.state = 1;
                        close = true;
                        break;
                    case 1:
                        this.showLoadingScreen();
                        this.logoImage = null;
                        if (this.soundOn == 1) {
                            this.stopMusic();
                        }

                        this.world = action;
                        // Continue resumes at the stage stored in worldProgress.
                        this.stage = this.worldProgress[action];
                        this.reloadImages();
                        this.state = 1;
                        close = true;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        if (close) {
            this.closeMenu();
            changed = true;
        }

        return changed;
    }

    /**
     * Main and in-game menus close; the language and world menus go back to the main menu.
     */
    private final boolean cancelMenu() {
        if (CHECK_2 != IntegrityTable.VALUES[2]) {
            return false;
        }
        boolean changed = false;
        boolean close = false;
        switch (this.menuType) {
            case 0:
            case 1:
                close = true;
                break;
            case 2:
            case 3:
                this.showMenu((byte) 0, (byte) -1);
                changed = true;
                break;
            default:
                break;
        }

        if (close) {
            this.closeMenu();
            changed = true;
        }

        return changed;
    }

    /**
     * Shows the HUD again only in play states, and restarts the timer unless play is paused.
     */
    private final void closeMenu() {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        this.menuOpen = false;
        if (this.state != 4 && this.state != 12) {
            this.setHudVisible(true);
        }

        this.menuItems = null;
        this.menuActions = null;
        if (!this.paused) {
            this.resumeTimer();
        }
    }

    /**
     * Draws the visible rows. During transitions the block slides by easedSize(height) and the
     * rows close up as their 19 px spacing eases; the selected row uses a different fill, and
     * arrows mark more items above or below.
     */
    private final void drawMenu(Graphics g) {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return;
        }
        int row = 0;
        int item = this.scrollOffset;
        int y = this.menuTop - this.easedSize(this.height);
        int rowStep = 19 - this.easedSize(19);
        if (this.scrollOffset > 0) {
            this.drawImageRegion(g, this.arrowsImage, 0, 0, 11, 6, this.width - 11 >> 1, y - 6 - 2);
        }

        for (; row < this.visibleRows && item < this.menuCount; item++, row++) {
            this.drawPanel(g, this.width - this.menuWidth >> 1, y, this.menuWidth, 17, item != this.menuIndex ? 14708736 : 16748544, 10506240);
            // Centred by the 7 px per character estimate.
            this.drawText(this.menuItems[item], g, this.width - (this.menuItems[item].length() - 1) * 7 - 6 >> 1, y + 2 + 2, false);
            if (this.menuType == 2) {
                int flag = -1;
                String languages = "\u4e2d\u6587=DE;ENGLISH=EN;FRAN\u00c7AIS=FR;ITALIANO=IT;ESPA\u00d1OL=SP;PORTUGU\u00caS=PG;";
                // The flag is picked from the language code as cell 60 + flag * 17 of misc.png.
                String code = languages.substring(this.menuActions[item], languages.indexOf(';', this.menuActions[item]));
                if (code.compareTo("DE") == 0) {
                    flag = 0;
                } else if (code.compareTo("EN") == 0) {
                    flag = 1;
                } else if (code.compareTo("FR") == 0) {
                    flag = 2;
                } else if (code.compareTo("IT") == 0) {
                    flag = 3;
                } else if (code.compareTo("SP") == 0) {
                    flag = 4;
                } else if (code.compareTo("PG") == 0) {
                    flag = 5;
                }

                if (flag != -1) {
                    this.drawImageRegion(g, this.miscImage, 60 + flag * 17, 0, 17, 11, this.flagX, y + 2 + 2 - 1);
                }
            } else if (this.menuType == 3) {
                byte worldIndex = this.menuActions[item];
                // Status icon per world: locked, finished, or otherwise.
                if (this.worldProgress[worldIndex] < 0) {
                    this.drawImageRegion(g, this.miscImage, 0, 0, 10, 11, this.flagX + 4, y + 2 + 2 - 1);
                } else if (this.worldFinished[worldIndex]) {
                    this.drawImageRegion(g, this.miscImage, 21, 0, 18, 11, this.flagX, y + 2 + 2 - 1);
                } else {
                    this.drawImageRegion(g, this.miscImage, 10, 0, 11, 11, this.flagX + 3, y + 2 + 2 - 1);
                }

                int sourceY;
                int size;
                int iconH;
                // Worlds 0-1, world 4, and the rest each use their own icon size.
                if (worldIndex <= 1) {
                    sourceY = 5;
                    size = 5;
                    iconH = 4;
                } else if (worldIndex > 3 && worldIndex < 5) {
                    sourceY = 0;
                    size = 11;
                    iconH = 9;
                } else {
                    sourceY = 5;
                    size = 11;
                    iconH = 4;
                }

                this.drawImageRegion(g, this.miscImage, 39, sourceY, size, size, this.rightIconX + (18 - size >> 1), y + 2 + 2 + (9 - iconH >> 1));
            }

            y += rowStep;
        }

        if (this.scrollOffset + this.visibleRows < this.menuCount) {
            this.drawImageRegion(g, this.arrowsImage, 0, 6, 11, 6, this.width - 11 >> 1, y + 2);
        }

        this.drawSoftKeys(g, this.texts[24], this.state == 12 ? null : this.texts[23]);
    }

    /**
     * With g null it only measures textBlock into textBlockW and textBlockH (longest line * 7 +
     * 16, lines * 12 + 10). With g it draws the panel centred above the soft keys and each
     * '#'-separated line centred in it; "##" gives an empty line.
     */
    private final void drawResults(Graphics g) {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        int y = 0;
        int index = 0;
        int lineStart = 0;
        int length = this.textBlock.length();
        int longest = 0;
        int lines = 0;
        if (g != null) {
            int x = this.width - this.textBlockW >> 1;
            y = this.softKeyY - this.textBlockH >> 1;
            this.drawPanel(g, x, y, this.textBlockW, this.textBlockH, 14708736, 10506240);
            y += 6;
        }

        // '#' separates lines; without graphics only the panel size is measured
        for (; index < length; index++) {
            char c = this.textBlock.charAt(index);
            // The last character closes the final line and is included in it.
            if (c == '#' || index == length - 1) {
                if (c != '#') {
                    index++;
                }

                int lineLength = index - lineStart;
                if (lineLength > longest) {
                    longest = lineLength;
                }

                if (g != null) {
                    StringBuffer line = new StringBuffer();
                    for (int charIndex = lineStart; charIndex < index; charIndex++) {
                        line.append(this.textBlock.charAt(charIndex));
                    }

                    int x = this.width - measureText(line.toString()) >> 1;
                    for (int charIndex = lineStart; charIndex < index; charIndex++) {
                        x += this.drawChar(g, x, y, this.textBlock.charAt(charIndex));
                    }

                    y += 12;
                }

                lineStart = index + 1;
                lines++;
            }
        }

        if (g == null) {
            this.textBlockW = longest * 7 + 16;
            this.textBlockH = lines * 12 + 10;
        }
    }

    /**
     * Two overlapping fills in borderColor leave the four corner pixels undrawn; the inner fill
     * plus two lines round off the inside.
     */
    private final void drawPanel(Graphics g, int x, int y, int panelW, int panelH, int fillColor, int borderColor) {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        g.setClip(x, y, panelW, panelH);
        g.setColor(borderColor);
        g.fillRect(x, y + 1, panelW, panelH - 2);
        g.fillRect(x + 1, y, panelW - 2, panelH);
        g.setColor(fillColor);
        g.fillRect(x + 3, y + 2, panelW - 6, panelH - 4);
        g.drawLine(x + 2, y + 3, x + 2, y + panelH - 4);
        g.drawLine(x + panelW - 3, y + 3, x + panelW - 3, y + panelH - 4);
    }

    /**
     * A one-line panel 22 px tall and 7 px per character plus 16 wide. align 0 centres it above
     * the soft keys, 1 puts it at y 26, 3 uses the given y, and others sit just above the soft
     * keys.
     */
    private final void drawBubble(Graphics g, String text, byte align, int y) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        int bubbleW = text.length() * 7 + 16;
        int bubbleH = 22;
        int x = this.width - bubbleW >> 1;
        if (align != 3) {
            if (align == 0) {
                y = this.softKeyY - bubbleH >> 1;
            } else if (align == 1) {
                y = 26;
            } else {
                y = this.softKeyY - bubbleH - 5;
            }
        }

        this.drawPanel(g, x, y, bubbleW, bubbleH, 14708736, 10506240);
        this.drawText(text, g, this.width >> 1, y + 6, true);
    }

    /**
     * Draws text starting at x, or centred on x, and returns the starting x. text must not be
     * empty, since its last character is read.
     */
    private final int drawText(String text, Graphics g, int x, int y, boolean centered) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return 0;
        }
        int length = text.length();
        int trailing;
        // Extra width for centring: 6 after a single-byte last character, 11 after a wider one.
        if (text.charAt(length - 1) > '\0' && text.charAt(length - 1) < '\u00ff') {
            trailing = 6;
        } else {
            trailing = 11;
        }

        int textW = measureText(text) + trailing;
        if (centered) {
            x -= textW >> 1;
        }

        int startX = x;
        for (int index = 0; index < length; index++) {
            x += this.drawChar(g, x, y, text.charAt(index));
        }

        return startX;
    }

    /**
     * Draws value right to left in 13 px cells, digit i being value % 10^(i+1) / 10^i. Example: 47
     * with 2 digits draws 7 at x + 13, then 4 at x; higher digits are dropped.
     */
    private final void drawDigits(Graphics g, int x, int y, int value, int digits) {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return;
        }
        int modulus = 10;
        int divisor = 1;
        int digitX = x + 13 * (digits - 1);

        for (int index = 0; index < digits; index++) {
            g.setClip(digitX, y, 12, 13);
            g.drawImage(this.numbersImage, digitX - value % modulus / divisor * 12, y, Graphics.TOP | Graphics.LEFT);
            digitX -= 13;
            divisor = modulus;
            modulus *= 10;
        }
    }

    /**
     * Draws one character through drawGlyphText and returns its advance; '#' draws nothing and
     * advances 0. Accented capitals get a 6 x 2 px mark from font.png above the letter, or below
     * it for accent 5.
     */
    private final int drawChar(Graphics g, int x, int y, char c) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return 0;
        }
        int accent = -1;
        // index into the bitmap font; drawing uses the glyph packs instead
        int glyph = -1;
        if (c >= '0' && c <= '9') {
            glyph = c - 48;
        } else if (c >= 'A' && c <= 'Z') {
            glyph = 10 + c - 65;
        } else {
            switch (c) {
                case '!':
                    glyph = 40;
                    break;
                case '\'':
                    glyph = 43;
                    break;
                case '*':
                    glyph = 42;
                    break;
                case ',':
                    glyph = 37;
                    break;
                case '-':
                    glyph = 38;
                    break;
                case '.':
                    glyph = 36;
                    break;
                case ':':
                    glyph = 39;
                    break;
                case '?':
                    glyph = 41;
                    break;
                case '@':
                    glyph = 45;
                    break;
                case '\u00a9':
                    glyph = 44;
                    break;
                case '\u00c0':
                    glyph = 46;
                    accent = 0;
                    break;
                case '\u00c1':
                    glyph = 46;
                    accent = 4;
                    break;
                case '\u00c2':
                    glyph = 46;
                    accent = 2;
                    break;
                case '\u00c3':
                    glyph = 46;
                    accent = 3;
                    break;
                case '\u00c4':
                    glyph = 46;
                    accent = 1;
                    break;
                case '\u00c7':
                    glyph = 12;
                    accent = 5;
                    break;
                case '\u00c8':
                    glyph = 47;
                    accent = 0;
                    break;
                case '\u00c9':
                    glyph = 47;
                    accent = 4;
                    break;
                case '\u00ca':
                    glyph = 47;
                    accent = 2;
                    break;
                case '\u00cb':
                    glyph = 47;
                    accent = 1;
                    break;
                case '\u00cc':
                    glyph = 48;
                    accent = 0;
                    break;
                case '\u00cd':
                    glyph = 48;
                    accent = 4;
                    break;
                case '\u00ce':
                    glyph = 48;
                    accent = 2;
                    break;
                case '\u00cf':
                    glyph = 48;
                    accent = 1;
                    break;
                case '\u00d1':
                    glyph = 51;
                    accent = 3;
                    break;
                case '\u00d2':
                    glyph = 49;
                    accent = 0;
                    break;
                case '\u00d3':
                    glyph = 49;
                    accent = 4;
                    break;
                case '\u00d4':
                    glyph = 49;
                    accent = 2;
                    break;
                case '\u00d5':
                    glyph = 49;
                    accent = 3;
                    break;
                case '\u00d6':
                    glyph = 49;
                    accent = 1;
                    break;
                case '\u00d9':
                    glyph = 50;
                    accent = 0;
                    break;
                case '\u00da':
                    glyph = 50;
                    accent = 4;
                    break;
                case '\u00db':
                    glyph = 50;
                    accent = 2;
                    break;
                case '\u00dc':
                    glyph = 50;
                    accent = 1;
                    break;
                default:
                    break;
            }
        }

        int advance = 0;
        if (c != '#') {
            advance = drawGlyphText(g, String.valueOf(c), x, y - 1, Graphics.TOP | Graphics.LEFT);
        }

        if (accent != -1) {
            // The clip is saved and restored so that the accent's clip does not cut off later
            // characters.
            int clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
            g.setClip(x, y + (accent == 5 ? 9 : -2), 6, 2);
            int accentRow = accent / 2;
            int accentCol = accent % 2;
            g.drawImage(this.fontImage, x - (96 + accentCol * 6), y + (accent == 5 ? 9 : -2) - (18 + accentRow * 2), Graphics.TOP | Graphics.LEFT);
            g.setClip(clipX, clipY, clipW, clipH);
        }

        return advance;
    }

    /**
     * Reads the glyph index once: glyph size, ASCII glyph height, a count, then that many strings
     * mapped to their positions. On failure it returns null and leaves the cache empty, so the
     * next call tries again.
     */
    public static Hashtable loadGlyphIndex() {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return null;
        }
        if (glyphIndex != null) {
            return glyphIndex;
        }
        try {
            // "a".getClass() is String.class, used only to locate the resource.
            DataInputStream in = new DataInputStream(Bobby.openResource("a".getClass(), "/minisoyo_index.pak"));
            cnGlyphSize = in.readByte();
            cnGlyphWidth = cnGlyphSize;
            enGlyphHeight = in.readByte();
            short count = in.readShort();
            glyphIndex = new Hashtable(count);

            for (int index = 0; index < count; index++) {
                glyphIndex.put(in.readUTF(), new Integer(index));
            }

            in.close();
            return glyphIndex;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file name contains cnGlyphSize, which loadGlyphIndex sets, so the index must be loaded
     * first; glyphIndexOf does that. The whole pack is read in 1 KB chunks and cached.
     */
    public static byte[] loadCnPack() {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return null;
        }
        if (cnPack != null) {
            return cnPack;
        }
        try {
            DataInputStream in = new DataInputStream(Bobby.openResource("a".getClass(), "/minisoyo_cn_" + cnGlyphSize + ".pak"));
            byte[] chunk = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }

            cnPack = out.toByteArray();
            in.close();
            out.close();
            return cnPack;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same as loadCnPack for the ASCII pack, whose file name uses enGlyphHeight.
     */
    public static byte[] loadEnPack() {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return null;
        }
        if (enPack != null) {
            return enPack;
        }
        try {
            DataInputStream in = new DataInputStream(Bobby.openResource("a".getClass(), "/minisoyo_en_" + enGlyphHeight + ".pak"));
            byte[] chunk = new byte[1024];
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            int read;
            while ((read = in.read(chunk)) != -1) {
                out.write(chunk, 0, read);
            }

            enPack = out.toByteArray();
            in.close();
            out.close();
            return enPack;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns 0 or a negative offset for printable ASCII, -255 for unknown text
     * and a positive index into the Chinese pack otherwise.
     */
    public static int glyphIndexOf(String text) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return 0;
        }
        Hashtable table = loadGlyphIndex();
        if (text.charAt(0) < firstAsciiChar) {
            return -255;
        }
        // Example: 'A' (65) gives 32 - 65 = -33, a space gives 0, and '~' (126) and above go to
        // the table.
        if (text.charAt(0) < lastAsciiChar) {
            return firstAsciiChar - text.charAt(0);
        }
        Integer index = (Integer) table.get(text);
        if (index == null) {
            return -255;
        }
        // The +1 keeps 0 free for the space character.
        return index.intValue() + 1;
    }

    /**
     * Sums the advances: ASCII widths come from the first byte of each glyph record, unknown
     * characters count 7 and pack glyphs 12.
     */
    public static int measureText(String text) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return 0;
        }
        char[] chars = text.toCharArray();
        int total = 0;

        for (int index = 0; index < chars.length; index++) {
            int glyph = glyphIndexOf(String.valueOf(chars[index]));
            if (glyph <= 0 && glyph > -255) {
                // The record for 'A' starts at 33 * (enGlyphHeight + 1).
                int offset = -glyph * (enGlyphHeight + enHeaderSize);
                total += loadEnPack()[offset];
            } else if (glyph == -255) {
                total += 7;
            } else {
                total += 12;
            }
        }

        return total;
    }

    /**
     * Draws one glyph at (x, y) and returns its advance. ASCII and pack glyphs are bitmaps
     * expanded into a 16-bit pixel array and drawn with DirectGraphics.drawPixels in format 4444,
     * transparent where no bit is set; unknown text uses the system font with an outline.
     */
    public static int drawGlyphText(Graphics g, String text, int x, int y, int anchor) {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return 0;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);
        int glyph = glyphIndexOf(text);
        if (glyph <= 0 && glyph > -255) {
            try {
                int offset = -glyph * (enGlyphHeight + enHeaderSize);
                byte[] pack = loadEnPack();
                byte glyphW = pack[offset++];
                short[] pixels = new short[glyphW * enGlyphHeight];
                for (int row = 0; row < enGlyphHeight; row++) {
                    // One byte per row, with bit 7 as the leftmost pixel, coloured by that row's
                    // palette entry.
                    byte bits = pack[offset++];
                    if (bits != 0) {
                        for (int col = 0; col < glyphW; col++) {
                            if ((bits & bitMask[col]) == bitMask[col]) {
                                pixels[row * glyphW + col] = palette[row];
                            }
                        }
                    }
                }

                directGraphics.drawPixels(pixels, true, 0, glyphW, x, y, glyphW, enGlyphHeight, 0, 4444);
                return glyphW;
            } catch (Exception e) {
                e.printStackTrace();
                return fallbackWidth;
            }
        }
        if (glyph == -255) {
            // Outline: the string drawn four times, offset by 1 px in one colour, then once on top
            // in another.
            g.setColor(2117632);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
            g.setColor(16777215);
            g.drawString(text, x, y, anchor);
            return g.getFont().stringWidth(text);
        }
        // Undoes the +1 from glyphIndexOf.
        glyph--;
        try {
            short[] pixels = new short[cnGlyphWidth * cnGlyphSize];
            // Two bytes per row: the first covers pixels 0-7, the second the remaining cnGlyphSize
            // - 8.
            int offset = glyph * 2 * cnGlyphSize;
            byte[] pack = loadCnPack();
            for (int row = 0; row < cnGlyphSize; row++) {
                byte leftBits = pack[offset++];
                if (leftBits != 0) {
                    for (int col = 0; col < 8; col++) {
                        if ((leftBits & bitMask[col]) == bitMask[col]) {
                            pixels[row * cnGlyphSize + col] = palette[row];
                        }
                    }
                }
                byte rightBits = pack[offset++];
                if (rightBits != 0) {
                    for (int col = 0; col < cnGlyphSize - 8; col++) {
                        if ((rightBits & bitMask[col]) == bitMask[col]) {
                            pixels[row * cnGlyphSize + col + 8] = palette[row];
                        }
                    }
                }
            }

            directGraphics.drawPixels(pixels, true, 0, cnGlyphWidth, x, y, cnGlyphWidth, cnGlyphSize, 0, 4444);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns the cell width even when drawing failed.
        return cnGlyphWidth;
    }

    /**
     * Opens a scrolling text page starting at top, remembering the state and menu to return to.
     */
    private final void showText(String text, int top) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        this.savedMenuOpen = this.menuOpen;
        this.bodyText = text;
        this.scrollPos = 0;
        this.textTop = top;
        this.textBottomMargin = 0;
        this.textWidth = this.width;
        this.drawTextPanel(null, 0, 0, true, true);
        this.savedState = this.state;
        this.state = 5;
        this.startTransition(true, -1);
    }

    /**
     * Up and down scroll two lines per press; any soft key or fire closes, and once the closing
     * transition ends resumeFromText restores the previous screen.
     */
    private final boolean updateText() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return false;
        }
        boolean changed = false;
        if (this.transitionState == 0) {
            if (this.moveUp) {
                this.moveUp = false;
                if (this.scrollPos > 0) {
                    this.scrollPos -= 2;
                    if (this.scrollPos < 0) {
                        this.scrollPos = 0;
                    }

                    changed = true;
                }
            } else if (this.moveDown) {
                this.moveDown = false;
                if (this.scrollPos < this.maxScroll) {
                    this.scrollPos += 2;
                    if (this.scrollPos > this.maxScroll) {
                        this.scrollPos = this.maxScroll;
                    }

                    changed = true;
                }
            } else if (this.softKey1Pressed || this.softKey2Pressed || this.fire) {
                this.fire = false;
                this.softKey2Pressed = false;
                this.softKey1Pressed = false;
                this.startTransition(false, 0);
            }
        } else {
            this.transitionTicks--;
            if (this.transitionTicks < 0) {
                this.transitionTicks = 0;
                if (this.transitionState == 2) {
                    this.transitionState = 0;
                    switch (this.transitionAction) {
                        case 0:
                            this.resumeFromText();
                            break;
                        default:
                            break;
                    }
                } else {
                    this.transitionState = 0;
                }
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Restores the saved state and menu with a fade and an opening transition.
     */
    private final void resumeFromText() {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        this.state = this.savedState;
        this.menuOpen = this.savedMenuOpen;
        this.startFade(true);
        this.startTransition(true, -1);
    }

    /** Lays out and, with graphics, draws the word-wrapped body text; '#' forces a line break. */
    private final void drawTextPanel(Graphics g, int fillColor, int borderColor, boolean framed, boolean clearScreen) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        int y = 0;
        int areaH = this.softKeyY - this.textTop - this.textBottomMargin;
        if (g != null && framed) {
            if (clearScreen) {
                g.setClip(0, 0, this.width, this.height);
                g.setColor(0);
                g.fillRect(0, 0, this.width, this.height);
            }

            int panelW = this.textWidth - this.easedSize(this.textWidth);
            int panelH = areaH - this.easedSize(areaH);
            this.drawPanel(g, this.width - panelW >> 1, this.textTop + (areaH - panelH >> 1), panelW, panelH, fillColor, borderColor);
        }

        // Wrapping is by character count at 7 px per character; a width of 176 gives 24 characters
        // per line.
        int lineChars = (this.textWidth - 7) / 7;
        // The number of 12 px lines that fit in the area after 16 px of padding when framed, or 7
        // px otherwise.
        this.visibleLines = (areaH - (framed ? 16 : 7)) / 12;
        int lastLine = this.scrollPos + this.visibleLines;
        int length = this.bodyText.length();
        int lineLength = 0;
        this.lineCount = 0;
        int index = 0;
        int breakAt = -1;
        if (g != null) {
            y = 5 + this.textTop + (areaH - (framed ? 16 : 7) - this.visibleLines * 12 >> 1);
            // A negative maxScroll means the text is shorter than the area, and half the unused
            // lines go above it.
            if (this.maxScroll < 0) {
                y -= this.maxScroll * 12 >> 1;
            }
        }

        for (; index < length; index++) {
            char c = this.bodyText.charAt(index);
            lineLength++;
            // Candidate break points. A full line breaks after the last of them, or mid-word if
            // there are none.
            if (c == ' ' || c == '.' || c == ',' || c == '-' || c == ':' || c == '#') {
                breakAt = index;
            }

            if (lineLength >= lineChars || c == '#' || index >= length - 1) {
                if (breakAt == -1 || index >= length - 1) {
                    breakAt = index;
                }

                // Lines before scrollPos are laid out but not drawn, and no text is drawn while
                // the panel is resizing.
                if (g != null && this.lineCount >= this.scrollPos) {
                    if (this.transitionState == 0) {
                        char lastChar = this.bodyText.charAt(breakAt);
                        StringBuffer line = new StringBuffer();
                        for (int charIndex = index - lineLength + 1; charIndex <= breakAt; charIndex++) {
                            line.append(this.bodyText.charAt(charIndex));
                        }

                        String lineText = line.toString();
                        int x;
                        // A trailing space or '#' is left out of the width, so the line centres on
                        // its visible text.
                        if (lastChar != ' ' && lastChar != '#') {
                            x = this.width - measureText(lineText) >> 1;
                        } else {
                            x = this.width - measureText(lineText.substring(0, lineText.length() - 1)) >> 1;
                        }

                        for (int charIndex = index - lineLength + 1; charIndex <= breakAt; charIndex++) {
                            x += this.drawChar(g, x, y, this.bodyText.charAt(charIndex));
                        }
                    }

                    y += 12;
                }

                lineLength = index - breakAt;
                // The space after a break is skipped so that the next line does not start with it.
                if (breakAt + 1 < length && this.bodyText.charAt(breakAt + 1) == ' ') {
                    index++;
                }

                breakAt = -1;
                this.lineCount++;
                if (g != null && this.lineCount >= lastLine) {
                    break;
                }
            }
        }

        if (g != null) {
            if (framed && this.transitionState == 0) {
                if (this.scrollPos > 0) {
                    this.drawImageRegion(g, this.arrowsImage, 0, 0, 11, 6, (this.width >> 1) - 11 + 1, this.textTop + areaH - 6 - 4);
                }

                if (this.scrollPos < this.maxScroll) {
                    this.drawImageRegion(g, this.arrowsImage, 0, 6, 11, 6, (this.width >> 1) - 1, this.textTop + areaH - 6 - 4);
                }
            }
        } else {
            if (lineLength > 0) {
                this.lineCount++;
            }

            // The number of lines beyond the visible ones, negative when everything fits.
            this.maxScroll = this.lineCount - this.visibleLines;
        }
    }

    /**
     * The level counts up from 0 in advanceFade, and drawFade ends the fade.
     */
    private final void startFade(boolean opening) {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        this.fadeLevel = 0;
        this.fadeState = (byte) (opening ? 1 : 2);
        this.fadeSlowStep = true;
    }

    /**
     * Adds the stage's bonus pickups to score, then builds the results text: a heading, a blank
     * line, then time, turns, bonus as collected/separator/total, and score, each value padded to
     * the same column. drawResults(null) then sizes the panel.
     */
    private final void showResults() {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return;
        }
        this.score += this.bonusPoints;
        if (this.soundOn == 1) {
            this.playMusic("/cleared.mid", 3, false);
        }

        this.messageTimer = 0;
        this.startFade(false);
        this.setHudVisible(false);
        // Column width: the bonus separator text plus 2.
        int column = 2 + this.texts[36].length();
        // Example: 125400 ms gives 125 s, shown as 02:05.
        int totalSeconds = (int) this.elapsedMs / 1000;
        int minutes = totalSeconds / 60;
        int seconds = totalSeconds - minutes * 60;
        StringBuffer buffer = new StringBuffer(100);
        buffer.append(this.texts[31]);
        buffer.append("##");
        buffer.append(this.texts[32]);
        int timeStart = buffer.length();
        if (minutes <= 9) {
            buffer.append('0');
        }

        buffer.append(minutes);
        buffer.append(':');
        if (seconds <= 9) {
            buffer.append('0');
        }

        buffer.append(seconds);
        this.pad(buffer, "", column - (buffer.length() - timeStart), ' ', false);
        buffer.append("#");
        buffer.append(this.texts[33]);
        this.pad(buffer, String.valueOf(this.moveCount), column, ' ', false);
        buffer.append("#");
        buffer.append(this.texts[34]);
        int bonusStart = buffer.length();
        buffer.append(this.bonusPoints);
        buffer.append(this.texts[36]);
        buffer.append(this.bonusTotal);
        this.pad(buffer, "", column - (buffer.length() - bonusStart), ' ', false);
        buffer.append("#");
        buffer.append(this.texts[35]);
        this.pad(buffer, String.valueOf(this.score), column, ' ', false);
        this.textBlock = buffer.toString();
        this.drawResults(null);
        this.state = 7;
    }

    /**
     * Appends text and then fill characters until columnWidth is reached, or the fill first when
     * padLeft is set; text already at or past the width gets no fill.
     */
    private final void pad(StringBuffer buffer, String text, int columnWidth, char fill, boolean padLeft) {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        int length = text.length();
        if (!padLeft) {
            buffer.append(text);
        }

        int filled = length;
        while (true) {
            if (filled >= columnWidth) {
                if (padLeft) {
                    buffer.append(text);
                }
                return;
            }
            buffer.append(fill);
            filled++;
        }
    }

    /**
     * On a key press it advances to the next stage and stores it in worldProgress. Past the world's
     * last stage (10, or 5 for worlds 5 and 6) it marks the world finished and opens the next world
     * below 5. After every fifth stage, with at least 3 points, the shop is offered.
     */
    private final boolean completeStage() {
        if (CHECK_5 != IntegrityTable.VALUES[5]) {
            return false;
        }
        // Waits on the results screen for the left soft key or fire.
        if (!this.softKey1Pressed && !this.fire) {
            return false;
        }
        this.fire = false;
        this.softKey2Pressed = false;
        this.softKey1Pressed = false;
        this.stage++;
        // Stored before the range check, so a finished world stores 11, or 6 for worlds 5 and 6.
        this.worldProgress[this.world] = (byte) this.stage;
        if (this.stage > (this.world >= 5 ? 5 : 10)) {
            this.worldFinished[this.world] = true;
            // world is raised only to open the next world and is restored at once, so play
            // continues in the current world.
            this.world++;
            if (this.world < 5 && this.worldProgress[this.world] < 0) {
                this.worldProgress[this.world] = 0;
            }

            this.world--;
        }

        this.saveProgress();
        // The shop is offered when stage - 1 is a multiple of 5, that is after stages 5 and 10.
        if ((this.stage - 1) % 5 == 0 && this.score >= 3) {
            this.showScreen((byte) 3);
        } else {
            this.continueOrEnd();
        }

        return true;
    }

    /**
     * Past the world's last stage, shows the ending with that world's piece blinking; otherwise
     * starts the stage.
     */
    private final void continueOrEnd() {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        if (this.stage > (this.world >= 5 ? 5 : 10)) {
            this.showEnding(0, this.world);
        } else {
            this.showLoadingScreen();
            this.startLevel();
            this.state = 1;
            this.setHudVisible(true);
        }
    }

    /**
     * type 0 is a finished world, 1 the gallery from the menu, 2 a penalty bought in the shop.
     * piece is the one that blinks: a world index or -penalty. The ending is drawn into the map
     * buffer, so the map must be redrawn before play continues.
     */
    private final void showEnding(int type, int piece) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        this.setHudVisible(false);
        this.endType = type;
        this.blinkingPiece = piece;
        // 68 ticks with a toggle every 4 ticks give 17 toggles.
        this.endTimer = 68;
        this.blinkFlag = false;
        this.showLoadingScreen();
        if (this.soundOn == 1) {
            this.playMusic("/end.mid", 3, true);
        }

        this.logoImage = this.loadImage(this.logoImage, "/end.png");
        // The picture is drawn once into the buffer, and paint state 8 just copies it.
        this.drawEnding(this.bufferGraphics);
        this.inputActive = false;
        this.state = 8;
    }

    /**
     * Draws the end picture centred, covers each locked cell of a 3 x 3 grid with a black rounded
     * rectangle, and adds corner pieces for each cell.
     */
    private final void drawEnding(Graphics g) {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return;
        }
        g.setColor(0);
        g.setClip(0, 0, this.width, this.height);
        g.fillRect(0, 0, this.width, this.height);
        g.drawImage(this.logoImage, this.width >> 1, this.height >> 1, Graphics.VCENTER | Graphics.HCENTER);
        // Rounded up so three cells cover the screen; a width of 176 gives 59.
        int cellW = (this.width + 2) / 3;
        int cellH = (this.height + 2) / 3;

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                if (!this.isUnlocked(this.endingPieces[row * 3 + col])) {
                    g.fillRoundRect(col * cellW, row * cellH, cellW, cellH, 10, 10);
                }

                this.drawEndingCorner(g, cellW, cellH, col, row, -1, -1);
                this.drawEndingCorner(g, cellW, cellH, col, row, 1, -1);
                this.drawEndingCorner(g, cellW, cellH, col, row, 1, 1);
                this.drawEndingCorner(g, cellW, cellH, col, row, -1, 1);
                g.setClip(0, 0, this.width, this.height);
            }
        }

        if (this.endType == 0) {
            this.drawText(this.texts[41], this.bufferGraphics, this.width >> 1, 12, true);
        }
    }

    /**
     * Non-negative pieces are finished worlds. -1 and -2 need one and two penalties. The piece
     * equal to blinkingPiece reads as locked while blinkFlag is false, which makes it blink.
     */
    private final boolean isUnlocked(int piece) {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return false;
        }
        if (!this.blinkFlag && piece == this.blinkingPiece) {
            return false;
        }
        if (piece >= 0) {
            return this.worldFinished[piece];
        }
        if (this.penalty >= -piece) {
            return true;
        }
        return false;
    }

    /**
     * Picks a 5 x 5 corner piece from misc.png for one corner of a cell. Screen corners get one in
     * every case. An unlocked cell gets one only where both neighbours on that side are locked or
     * off the grid, and a locked cell where either neighbour is.
     */
    private final void drawEndingCorner(Graphics g, int cellW, int cellH, int col, int row, int dx, int dy) {
        if (CHECK_3 != IntegrityTable.VALUES[3]) {
            return;
        }
        boolean draw = false;
        boolean outsideX = false;
        boolean outsideY = false;
        if (col + dx < 0 || col + dx >= 3) {
            outsideX = true;
        }

        if (row + dy < 0 || row + dy >= 3) {
            outsideY = true;
        }

        if (outsideX && outsideY) {
            draw = true;
        } else if (this.isUnlocked(this.endingPieces[row * 3 + col])) {
            if ((outsideY || !this.isUnlocked(this.endingPieces[(row + dy) * 3 + col])) && (outsideX || !this.isUnlocked(this.endingPieces[row * 3 + col + dx]))) {
                draw = true;
            }
        } else if (outsideY || !this.isUnlocked(this.endingPieces[(row + dy) * 3 + col]) || outsideX || !this.isUnlocked(this.endingPieces[row * 3 + col + dx])) {
            draw = true;
        }

        int x = col;
        int y = row;
        int sourceX = cellW;
        int sourceY = cellH;
        if (draw) {
            if (dx == -1) {
                x = col * cellW;
                sourceX = 50;
                if (dy == -1) {
                    y = row * cellH;
                    sourceY = 0;
                } else {
                    y = row * cellH + cellH - 5;
                    sourceY = 5;
                }
            } else {
                x = col * cellW + cellW - 5;
                sourceX = 55;
                if (dy == -1) {
                    y = row * cellH;
                    sourceY = 0;
                } else {
                    y = row * cellH + cellH - 5;
                    sourceY = 5;
                }
            }
        }

        g.setClip(x, y, 5, 5);
        g.drawImage(this.miscImage, x - sourceX, y - sourceY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Blinks the chosen piece while endTimer runs, redrawing the buffer on each toggle. Any key
     * leaves: the penalty ending returns to play after redrawing the map that the picture
     * overwrote, and the other endings go to the title.
     */
    private final boolean updateEnding() {
        if (CHECK_6 != IntegrityTable.VALUES[6]) {
            return false;
        }
        boolean changed = false;
        if (this.endTimer > 0) {
            this.endTimer--;
            if (this.endTimer % 4 == 0) {
                this.blinkFlag = !this.blinkFlag;
                this.drawEnding(this.bufferGraphics);
                changed = true;
            }
        }

        if (this.inputActive) {
            this.fire = false;
            this.softKey2Pressed = false;
            this.softKey1Pressed = false;
            this.logoImage = null;
            if (this.endType != 2) {
                this.startTitle();
            } else {
                this.clearBuffer();
                this.refreshRegion(this.viewX, this.viewY);
                this.setHudVisible(true);
                this.state = 1;
            }

            changed = true;
        }

        return changed;
    }

    /**
     * Shows the current help page below a 36 px header and switches to the help state, which adds
     * page turning to the text page.
     */
    private final void openHelp() {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return;
        }
        this.showText(this.texts[this.helpPages[this.helpPage]], 36);
        this.state = 9;
    }

    /**
     * Left and right turn pages cyclically and re-measure the text; scrolling and closing go
     * through updateText.
     */
    private final boolean updateHelp() {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return false;
        }
        boolean changed = false;
        if (this.moveRight) {
            this.moveRight = false;
            this.helpPage++;
            if (this.helpPage >= this.helpPages.length) {
                this.helpPage = 0;
            }

            this.scrollPos = 0;
            this.bodyText = this.texts[this.helpPages[this.helpPage]];
            this.textWidth = this.width;
            this.drawTextPanel(null, 0, 0, true, true);
            changed = true;
        } else if (this.moveLeft) {
            this.moveLeft = false;
            this.helpPage--;
            if (this.helpPage < 0) {
                this.helpPage = (byte) (this.helpPages.length - 1);
            }

            this.scrollPos = 0;
            this.bodyText = this.texts[this.helpPages[this.helpPage]];
            this.textWidth = this.width;
            this.drawTextPanel(null, 0, 0, true, true);
            changed = true;
        }

        return changed | this.updateText();
    }

    /**
     * Draws the page, then a 34 px header panel holding the page's tiles spaced 30 px apart or a
     * caption, and page arrows on both sides.
     */
    private final void drawHelp(Graphics g) {
        if (CHECK_4 != IntegrityTable.VALUES[4]) {
            return;
        }
        this.drawTextPanel(g, 14708736, 10506240, true, true);
        int headerH = 34;
        int panelW = this.width - this.easedSize(this.width);
        int panelH = headerH - this.easedSize(headerH);
        this.drawPanel(g, this.width - panelW >> 1, headerH - panelH >> 1, panelW, panelH, 14708736, 10506240);
        if (this.transitionState == 0) {
            if (this.helpIcons[this.helpPage].length != 0) {
                int count = this.helpIcons[this.helpPage].length;
                int x = this.width - count * 30 + 6 >> 1;
                int y = headerH - 24 >> 1;
                for (int index = 0; index < count; index++) {
                    byte tile = this.helpIcons[this.helpPage][index];
                    g.setClip(x, y, 24, 24);
                    int row = tile >> 3;
                    this.drawImageRegion(g, this.tileImage, (tile - (row << 3)) * 24, row * 24, 24, 24, x, y);
                    x += 30;
                }
            } else {
                String caption;
                if (this.helpPage == 0) {
                    caption = this.texts[37];
                } else {
                    caption = this.texts[38];
                }

                this.drawText(caption, g, this.width >> 1, 12, true);
            }

            this.drawImageRegion(g, this.arrowsImage, 11, 0, 6, 11, 5, headerH - 11 >> 1);
            this.drawImageRegion(g, this.arrowsImage, 17, 0, 6, 11, this.width - 6 - 5, headerH - 11 >> 1);
        }

        this.drawSoftKeys(g, null, this.texts[23]);
    }

    /**
     * A 13 px bar above the bottom edge that slides down by easedSize(13) during transitions. The
     * left label sits at x 2 and the right one 6 px from the right edge.
     */
    private final void drawSoftKeys(Graphics g, String leftLabel, String rightLabel) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        int offset = this.easedSize(13);
        g.setClip(0, 0, this.width, this.height);
        g.setColor(14708736);
        g.fillRect(0, this.softKeyY + 2 + offset, this.width, 13);
        if (leftLabel != null) {
            this.drawText(leftLabel, g, 2, this.softKeyY + 2 + 1 + offset, false);
        }

        if (rightLabel != null) {
            int labelW = measureText(rightLabel);
            this.drawText(rightLabel, g, this.width - labelW - 6, this.softKeyY + 2 + 1 + offset, false);
        }
    }

    /**
     * Opens a question or notice page: kinds 0-4 show texts 43, 44, 64, 45 and 46. A layout pass
     * sets maxScroll before the opening transition.
     */
    private final void showScreen(byte kind) {
        if (CHECK_0 != IntegrityTable.VALUES[0]) {
            return;
        }
        this.screenKind = kind;
        this.scrollPos = 0;
        this.textTop = 0;
        this.textBottomMargin = 0;
        this.textWidth = this.width;
        this.menuOpen = false;
        switch (this.screenKind) {
            case 0:
                this.bodyText = this.texts[43];
                break;
            case 1:
                this.bodyText = this.texts[44];
                break;
            case 2:
                this.bodyText = this.texts[64];
                break;
            case 3:
                this.bodyText = this.texts[45];
                break;
            case 4:
                this.bodyText = this.texts[46];
                break;
            default:
                break;
        }

        this.state = 10;
        this.drawTextPanel(null, 0, 0, true, true);
        this.startTransition(true, -1);
    }

    /**
     * The left soft key accepts and the right one declines, each taking effect after the closing
     * transition. Kind 2 has only one choice, so the right key does nothing there.
     */
    private final boolean updateTextScreen() {
        if (CHECK_1 != IntegrityTable.VALUES[1]) {
            return false;
        }
        if (this.transitionState == 0) {
            if (this.softKey1Pressed) {
                this.softKey1Pressed = false;
                this.startTransition(false, 0);
                return true;
            }
            if (this.softKey2Pressed) {
                this.softKey2Pressed = false;
                if (this.screenKind == 2) {
                    return false;
                }
                this.startTransition(false, 1);
                return true;
            }
            if (this.moveUp) {
                this.moveUp = false;
                if (this.scrollPos > 0) {
                    this.scrollPos -= 2;
                    if (this.scrollPos < 0) {
                        this.scrollPos = 0;
                    }
                    return true;
                }
            } else if (this.moveDown) {
                this.moveDown = false;
                if (this.scrollPos < this.maxScroll) {
                    this.scrollPos += 2;
                    if (this.scrollPos > this.maxScroll) {
                        this.scrollPos = this.maxScroll;
                    }
                    return true;
                }
            }
            return false;
        }
        this.transitionTicks--;
        if (this.transitionTicks < 0) {
            this.transitionTicks = 0;
            if (this.transitionState == 2) {
                this.transitionState = 0;
                switch (this.transitionAction) {
                    case 0:
                        this.applyScreenChoice(true);
                        break;
                    case 1:
                        this.applyScreenChoice(false);
                        break;
                    default:
                        break;
                }
            } else {
                this.transitionState = 0;
            }
        }
        return true;
    }

    /**
     * Kind 0: accept leaves to the title, decline reopens the in-game menu. Kind 1: accept exits,
     * decline reopens the main menu on the title. Kind 2 returns to the main menu. Kind 3: accept
     * visits the shop stage after saving where play resumes, decline goes on. Kind 4 sets sound
     * from the answer and opens the title.
     */
    private final void applyScreenChoice(boolean accepted) {
        if (CHECK_7 != IntegrityTable.VALUES[7]) {
            return;
        }
        switch (this.screenKind) {
            case 0:
                if (accepted) {
                    this.startTitle();
                    break;
                }
                this.state = 1;
                this.menuOpen = true;
                this.startFade(true);
                this.startTransition(true, -1);
                break;
            case 1:
                if (accepted) {
                    // State 3 makes the next update call destroyApp.
                    this.state = 3;
                    this.menuOpen = false;
                    break;
                }
                this.state = 4;
                this.menuOpen = true;
                this.startFade(true);
                this.startTransition(true, -1);
                break;
            case 2:
                this.state = 4;
                this.menuOpen = true;
                this.startFade(true);
                this.startTransition(true, -1);
                break;
            case 3:
                if (accepted) {
                    this.savedStage = this.stage;
                    this.savedWorld = this.world;
                    this.gamblePlayed = false;
                    this.gamblePaid = false;
                    this.showLoadingScreen();
                    if (this.soundOn == 1) {
                        this.stopMusic();
                    }

                    this.world = 99;
                    this.stage = 2;
                    this.reloadImages();
                    this.setHudVisible(true);
                    this.state = 1;
                    break;
                }
                this.continueOrEnd();
                break;
            case 4:
                this.soundOn = (byte) (accepted ? 1 : 0);
                this.startTitle();
                break;
            default:
                break;
        }
    }
}
