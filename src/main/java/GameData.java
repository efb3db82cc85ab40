/*
 * The game's core, advanced once a frame by GameEngine's loop. Keys (from the UI thread) and timer
 * ticks come in as command codes through enqueue; update dispatches them to the elements that
 * subscribed to each code (GameEngine.dispatchCommands) and then runs the current page, which reads
 * the same codes as flags until the end of the pass. GameData also owns the layer slots, the text
 * table and fonts, the image tables, and the saved records. Everything but the page state is
 * static and shared with GameState and RandomSource.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameData {

    // ========================= Page ids and commands =========================

    /** Title page: full screen, no soft-key bar. */
    static final int PAGE_TITLE = 2;
    /** Main menu: its soft-key bar is drawn without the black background. */
    static final int PAGE_MENU = 3;
    /** First pages of the main menu's entries, in the order of MENU_PAGES. */
    static final int PAGE_PROFILES = 10;
    static final int PAGE_BIORHYTHM = 37;
    static final int PAGE_PUZZLE = 40;
    static final int PAGE_SCORES = 50;
    /** Shown while the next page is built; keys are dropped and the bar shows text 52. */
    static final int PAGE_WAIT = 53;

    /** Commands bound to the soft keys through GameEngine.setHudState, and the title timeout. */
    static final byte CMD_SELECT = 21;
    static final byte CMD_BACK = 22;
    static final byte CMD_EXIT = 23;
    static final byte CMD_TIMEOUT = 24;

    /** Text ids of the pages here (resource /text.txt). */
    static final int TXT_TITLE = 220;
    static final int TXT_PRESS_KEY = 221;
    static final int TXT_EXIT = 206;
    static final int TXT_SELECT = 207;
    static final int TXT_BACK = 208;

    /** Main menu entries and the pages they open; the entry after the last page is Exit. */
    private static final int[] MENU_TEXTS = {222, 223, 204, 205, TXT_EXIT};
    private static final int[] MENU_PAGES = {PAGE_PROFILES, PAGE_BIORHYTHM, PAGE_PUZZLE, PAGE_SCORES};

    // ========================= Page state =========================

    public int currentPage;
    /** The page shown before the wait page 53. */
    public int previousPage;
    /** Items of the current menu page. */
    public RandomSource[] currentItems;
    /** Page to build on the next update, or -1. */
    private int pendingPage = -1;

    /** The canvas; its setHudState sets the soft-key labels and commands. */
    static GameEngine hud;
    /** Number of layer slots in use. */
    static int usedSlots;
    static int savedPage;
    /** Milliseconds the canvas was hidden; the timers skip them on the next update. */
    static long hiddenMillis;
    static boolean resumeHandled;
    static boolean inTransition;
    /** A resume came during the wait page; refreshState runs once the next page is built. */
    static boolean refreshPending;
    static boolean restoringBoard;
    static boolean puzzleRunning;
    static boolean cursorBlocked;

    // ========================= Constant data =========================

    /** Entries of the main menu, the name list, the choice lists and the per-profile menu. */
    static int[] menuSizes = {5, 5, 4, 4};
    /** Labels of the marks of kinds 26, 25 and 24 (GameState.loadLabels). */
    static int[] labelCounts = {5, 4, 3};
    /** First codeTable entry of each grid column; a column's codes are text ids of row 0. */
    static int[] codeOffsets = {0, 3, 6};
    static short[] codeTable = {60, 61, 62, 63, 64, 65, 66, 67, 68};
    /** The three biorhythm levels, and the number of messages per level (GameState.pickMessages). */
    static int[] biorhythmLevels;
    static int messagesPerLevel = 1;
    /** Puzzle sizes by difficulty; matrix holds the largest. */
    static int[] gridSizes = {3, 4, 5};
    static int[] defaultScores = {100, 80, 60, 40};

    // ========================= Saved data =========================

    static byte[][] names;
    static byte[][][] grids;
    static byte[] firstMarks, secondMarks, thirdMarks;
    static byte[][] partsDone;
    static int[] scores;
    static byte[][] scoreNames;
    /** Saved puzzle board and its counters; savedStage -1 means no board is saved. */
    static byte[][] matrix = new byte[5][5];
    static byte savedStage = -1;
    static byte savedHints;
    static int savedSeconds;
    static int savedSwaps;

    private static final String STORE = "GameData";

    // ========================= Command queue, subscribers, flags =========================

    private static final int CODES = 128;
    private static final int[] queue = new int[64];
    private static int queueHead, queueSize;
    /** Number of elements subscribed to each code (the lists are in subscribers). */
    static int[] subscriberCounts = new int[CODES];
    private static final RandomSource[][] subscribers = new RandomSource[CODES][];
    private static final boolean[] flags = new boolean[CODES];
    /** A digit (codes 0 to 9) was dequeued in this pass; the text fields clear the digit flags. */
    private static boolean digitTyped;
    /** Commands of the left soft key (16), the right soft key (17) and fire (18); -1 unbound. */
    private static final byte[] softCommands = {-1, -1, -1};

    // ========================= Timers =========================

    private static final int MAX_TIMERS = 16;
    private static final boolean[] timerUsed = new boolean[MAX_TIMERS];
    private static final boolean[] timerPaused = new boolean[MAX_TIMERS];
    private static final boolean[] timerRepeat = new boolean[MAX_TIMERS];
    private static final int[] timerPeriod = new int[MAX_TIMERS];
    private static final int[] timerCode = new int[MAX_TIMERS];
    private static final int[] timerElapsed = new int[MAX_TIMERS];
    private static long lastTick;

    // ========================= Layers =========================

    private static final int[] slotLayers = new int[10];
    private static final boolean[] frozen = new boolean[10];
    private static RandomSource upArrow, downArrow;

    // ========================= Text and images =========================

    private static byte[][] strings = new byte[0][];
    /** Font index: 0 bar and light text, 1 body text, 2 bold body text, 3 light titles. */
    private static final int[] FONT_STYLE = {Font.STYLE_BOLD, Font.STYLE_PLAIN, Font.STYLE_BOLD, Font.STYLE_BOLD};
    private static final int[] FONT_SIZE = {Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_SMALL, Font.SIZE_LARGE};
    private static final int[] FONT_COLOR = {0xFFFFFF, 0x000000, 0x000000, 0xFFFFFF};

    /** [img] = {width, height}. */
    static short[][] imageSizes = new short[0][];
    /** [img] = ARGB 4444 pixels, one row of width after another. */
    static short[][] imagePixels = new short[0][];
    /** [img][frame] = piece list: count in byte 0, frame width and height in bits 8-31, pieces of 64 bits from bit 32. */
    static byte[][][] imageFrames = new byte[0][][];
    /** Image 0 is the scroll arrow; frame 1 points up, frame 2 down (packed ids: image | frame + 1 << 16). */
    private static final int IMG_ARROW_UP = 1 << 16;
    private static final int IMG_ARROW_DOWN = 2 << 16;

    /**
     * Runs on the MIDlet thread inside GameEngine's constructor, before the loop starts: loads the
     * text, images and saved records and builds the title page.
     */
    public GameData(GameEngine canvas) {
        hud = canvas;
        loadText();
        loadImages();
        load();
        openPage(PAGE_TITLE);
    }

    // ========================= Frame =========================

    /**
     * One frame: timer ticks are queued, the queue is dispatched to the subscribers, then the
     * page reads the commands of the pass; all flags are cleared at the end.
     */
    public void update() {
        resumeHandled = false;
        tickTimers();
        GameEngine.dispatchCommands();
        if (pendingPage >= 0) {
            openPage(pendingPage);
        } else {
            runPage();
        }
        for (int i = 0; i < CODES; i++) {
            flags[i] = false;
        }
        digitTyped = false;
    }

    /**
     * After a resume: the page is redrawn whole and the soft keys are shown again.
     */
    public void refreshState() {
        GameEngine.setInputLocked(false);
        GameEngine.fullRepaint = true;
        hud.markAllDirty();
    }

    // ========================= Pages =========================

    /**
     * Builds a page at once, each part of the game through its own page-building method.
     */
    private void openPage(int page) {
        clearPage();
        currentPage = page;
        switch (page) {
            case PAGE_TITLE:
                titlePage();
                break;
            case PAGE_MENU:
                menuPage();
                break;
            case PAGE_PUZZLE:
                puzzlePage();
                break;
            case PAGE_PLAY:
                playPage();
                break;
            case PAGE_NAME:
                namePage();
                break;
            case PAGE_SCORES:
                scoresPage();
                break;
            case PAGE_PROFILES:
            case PAGE_NEW_NAME:
            case PAGE_PROFILE:
            case PAGE_CLEAR_NAME:
            case PAGE_GRID:
            case PAGE_PHRASE:
            case PAGE_MARK:
            case PAGE_BIORHYTHM:
            case PAGE_LEVELS:
                profilePage(page);
                break;
        }
        inTransition = false;
        if (refreshPending) {
            refreshPending = false;
            refreshState();
        }
    }

    /**
     * Shows the wait page over the frozen current page; the next update builds the page.
     */
    private void waitFor(int page) {
        previousPage = currentPage;
        currentPage = PAGE_WAIT;
        pendingPage = page;
        inTransition = true;
        for (int i = 0; i < usedSlots; i++) {
            frozen[i] = true;
        }
        GameEngine.needsRepaint = true;
    }

    /**
     * The per-frame logic of the current page; other pages go back to the menu on Back.
     */
    private void runPage() {
        switch (currentPage) {
            case PAGE_TITLE:
                if (isFlagSet(44) || isFlagSet(CMD_TIMEOUT)) {
                    openPage(PAGE_MENU);
                }
                break;
            case PAGE_MENU:
                if (isFlagSet(CMD_EXIT)) {
                    GameEngine.stopped = true;
                } else if (isFlagSet(CMD_SELECT)) {
                    int entry = selectedItem();
                    if (entry < MENU_PAGES.length) {
                        waitFor(MENU_PAGES[entry]);
                    } else {
                        GameEngine.stopped = true;
                    }
                }
                break;
            case PAGE_PUZZLE:
            case PAGE_PLAY:
            case PAGE_PUZZLE_MENU:
            case PAGE_PICTURE:
            case PAGE_NAME:
                runPuzzle();
                break;
            case PAGE_PROFILES:
            case PAGE_NEW_NAME:
            case PAGE_PROFILE:
            case PAGE_CLEAR_NAME:
            case PAGE_GRID:
            case PAGE_PHRASE:
            case PAGE_MARK:
            case PAGE_BIORHYTHM:
            case PAGE_LEVELS:
                runProfilePage();
                break;
            default:
                if (isFlagSet(CMD_BACK)) {
                    openPage(PAGE_MENU);
                }
                break;
        }
    }

    /**
     * Drops every element, subscription and timer of the page and resets the slots, the list area
     * and the soft keys.
     */
    private void clearPage() {
        pendingPage = -1;
        for (int i = 0; i < usedSlots; i++) {
            GameEngine.clearLayer(0, i);
            GameEngine.reduceLayerCount(i, GameEngine.layerOrderCounts[i]);
        }
        GameEngine.lastClip = null;
        GameEngine.resetGameState();
        GameEngine.resetHudSprite();
        GameEngine.useAltKeyMap = true;
        GameEngine.fullRepaint = true;
        currentItems = null;
        upArrow = null;
        downArrow = null;
    }

    private void titlePage() {
        addElement(background(), 0);
        addElement(new RandomSource((short) 0, (short) 40, (short) 128, (short) 40, TXT_TITLE, (byte) 3, (byte) 1, (byte) 0), 1);
        addElement(new RandomSource((short) 0, (short) 120, (short) 128, (short) 20, TXT_PRESS_KEY, (byte) 0, (byte) 1, (byte) 0), 1);
        startTimer(3000, CMD_TIMEOUT, false);
    }

    /**
     * Kind 2 entries linked in a ring, scrolled inside the list area (the last clip), with the
     * scroll arrows above and below it.
     */
    private void menuPage() {
        addElement(background(), 0);
        addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, TXT_TITLE, (byte) 3, (byte) 1, (byte) 0), 1);
        Bounds list = new Bounds(0, 34, 128, 140);
        RandomSource[] items = new RandomSource[MENU_TEXTS.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new RandomSource((short) 0, (short) (38 + 20 * i), (short) 128, (short) 18, MENU_TEXTS[i], (byte) 0, (byte) 0, (byte) 1, false, false);
            items[i].flags = 2;
            addElement(items[i], 2);
            GameEngine.pushSavedRef(items[i], list);
        }
        for (int i = 0; i < items.length; i++) {
            items[i].upNeighbor = items[(i + items.length - 1) % items.length];
            items[i].downNeighbor = items[(i + 1) % items.length];
        }
        currentItems = items;
        upArrow = new RandomSource((byte) 3, (short) 61, (short) 28, IMG_ARROW_UP, (byte) 0);
        downArrow = new RandomSource((byte) 3, (short) 61, (short) 141, IMG_ARROW_DOWN, (byte) 0);
        addElement(upArrow, 3);
        addElement(downArrow, 3);
        items[0].setHighlighted(true);
        updateScrollArrows();
        hud.setHudState(TXT_SELECT, CMD_SELECT, TXT_EXIT, CMD_EXIT);
    }

    // ========================= Picture puzzle and high scores =========================

    /**
     * The running puzzle, the score and name of a new high score; 45 (the puzzle's menu) and 18
     * (its whole picture) are shown over the running puzzle, which paintGrid hides on them.
     */
    static final int PAGE_PLAY = 41;
    static final int PAGE_NAME = 42;
    static final int PAGE_PUZZLE_MENU = 45;
    static final int PAGE_PICTURE = 18;
    /** The puzzle's menu key, the clock's second tick, and the pick/swap command of the puzzle. */
    static final byte CMD_MENU = 60;
    static final byte CMD_SECOND = 61;
    static final byte CMD_PICK = 90;
    /** Texts: 15, 16 and 19 are the pick, drop and swap labels that RandomSource sets itself. */
    private static final int TXT_PICK = 15;
    private static final int TXT_SWAP = 19;
    private static final int[] SIZE_TEXTS = {240, 241, 242};
    private static final int[] PUZZLE_MENU_TEXTS = {243, 244, 245};
    private static final int TXT_MENU = 246;
    private static final int TXT_OK = 247;
    private static final int TXT_TIME = 248;
    private static final int TXT_SWAPS = 249;
    private static final int TXT_HINTS = 250;
    private static final int TXT_SCORE = 251;
    private static final int TXT_NEW_HIGH = 252;
    private static final int TXT_NO_SCORES = 253;
    private static final int TXT_SIZE = 254;
    private static final int TXT_PUZZLE = 204;
    private static final int TXT_SCORES = 205;
    /** The picture, 128 pixels wide as paintGrid cuts it. */
    private static final int IMG_PUZZLE = 8;
    /** Looks at the whole picture a puzzle allows; each one left adds to the score. */
    private static final byte HINTS = 3;
    /** Slots of the puzzle page; pages 45 and 18 take the ones after them. */
    private static final int PLAY_SLOTS = 3;

    /** The running puzzle (kept under pages 45 and 18), its status lines and the name entry. */
    static RandomSource puzzle;
    private static RandomSource status;
    private static RandomSource nameInput;
    private static boolean newHighScore;

    /** Resumes the saved board if there is one, else offers the sizes (GameState.stage). */
    private void puzzlePage() {
        if (savedStage >= 0) {
            restoringBoard = true;
            GameState.stage = savedStage;
            playPage();
            return;
        }
        addElement(background(), 0);
        listPage(TXT_SIZE, SIZE_TEXTS, 1);
    }

    /**
     * A fresh shuffled puzzle of the stage's size, or the saved board when restoringBoard; the blink timer
     * startPuzzle leaves paused runs while the puzzle is shown, and a clock counts its seconds in
     * GameState.elapsedSeconds.
     */
    private void playPage() {
        currentPage = PAGE_PLAY;
        addElement(background(), 0);
        puzzle = new RandomSource(IMG_PUZZLE, gridSizes[GameState.stage]);
        addElement(puzzle, 1);
        status = new RandomSource((short) 0, (short) 121, (short) 128, (short) 26, new byte[0], (byte) 0, (byte) 1, (byte) 0);
        addElement(status, 2);
        if (!restoringBoard) {
            GameState.elapsedSeconds = 0;
            GameState.swapCount = 0;
            GameState.hintCount = HINTS;
        }
        puzzle.startPuzzle();
        restoringBoard = false;
        startTimer(1000, CMD_SECOND, true);
        showOverPuzzle(PAGE_PLAY);
    }

    /**
     * Shows page 45 or 18 over the running puzzle, whose keys and timers rest meanwhile, or with
     * PAGE_PLAY gives the puzzle back its keys, timers and soft keys.
     */
    private void showOverPuzzle(int page) {
        while (usedSlots > PLAY_SLOTS) {
            usedSlots--;
            GameEngine.clearLayer(0, usedSlots);
            GameEngine.reduceLayerCount(usedSlots, GameEngine.layerOrderCounts[usedSlots]);
        }
        GameEngine.savedRefCount = 0;
        GameEngine.lastClip = null;
        GameEngine.fullRepaint = true;
        currentItems = null;
        currentPage = page;
        clearAll();
        pauseTimers(86, page != PAGE_PLAY);
        pauseTimers(CMD_SECOND, page != PAGE_PLAY);
        if (page == PAGE_PLAY) {
            puzzle.registerPuzzleKeys();
            hud.setHudState(puzzle.puzzleState == 2 ? TXT_SWAP : TXT_PICK, CMD_PICK, TXT_MENU, CMD_MENU);
            showStatus();
        } else if (page == PAGE_PICTURE) {
            addElement(background(), 5);
            addElement(new RandomSource((byte) 3, (short) 0, (short) 0, IMG_PUZZLE, (byte) 0), 6);
            hud.setHudState(-1, (byte) -1, TXT_BACK, CMD_BACK);
        } else {
            addElement(background(), 5);
            listPage(TXT_PUZZLE, PUZZLE_MENU_TEXTS, 6);
        }
    }

    /** The per-frame logic of pages 40, 41, 45, 18 and 42. */
    private void runPuzzle() {
        boolean select = isFlagSet(CMD_SELECT);
        switch (currentPage) {
            case PAGE_PUZZLE:
                if (select) {
                    GameState.stage = (byte) selectedItem();
                    openPage(PAGE_PLAY);
                } else if (isFlagSet(CMD_BACK)) {
                    openPage(PAGE_MENU);
                }
                break;
            case PAGE_PLAY:
                if (isFlagSet(CMD_SECOND)) {
                    GameState.elapsedSeconds++;
                }
                if (puzzleRunning && puzzle.puzzleState == 0) {
                    // Solved: the saved board is dropped and the score shown under the picture.
                    puzzleRunning = false;
                    pauseTimers(CMD_SECOND, true);
                    resetMatrix();
                    saveRecord();
                    newHighScore = GameState.isHighScore();
                    hud.setHudState(TXT_OK, CMD_SELECT, -1, (byte) -1);
                    showStatus();
                } else if (!puzzleRunning && select) {
                    openPage(newHighScore ? PAGE_NAME : PAGE_SCORES);
                } else if (isFlagSet(CMD_MENU)) {
                    showOverPuzzle(PAGE_PUZZLE_MENU);
                } else if (isFlagSet(CMD_SECOND) || isFlagSet(CMD_PICK)) {
                    showStatus();
                }
                break;
            case PAGE_PUZZLE_MENU:
                int entry = select ? selectedItem() : isFlagSet(CMD_BACK) ? 0 : -1;
                if (entry == 2) {
                    // Leaving keeps the board for the next time the puzzle is opened.
                    puzzle.saveBoard();
                    puzzle.endPuzzle();
                    openPage(PAGE_MENU);
                } else if (entry == 1 && GameState.hintCount > 0) {
                    GameState.hintCount--;
                    showOverPuzzle(PAGE_PICTURE);
                } else if (entry >= 0) {
                    showOverPuzzle(PAGE_PLAY);
                }
                break;
            case PAGE_PICTURE:
                if (isFlagSet(CMD_BACK)) {
                    showOverPuzzle(PAGE_PLAY);
                }
                break;
            case PAGE_NAME:
                if (select) {
                    byte[] name = nameInput.getText();
                    GameState.addHighScore(name.length > 0 ? name : text(TXT_EMPTY));
                    openPage(PAGE_SCORES);
                }
                break;
        }
    }

    /** Time and swaps, then the hints left or, once solved, the score. */
    private static void showStatus() {
        byte[] line = concat(concat(text(TXT_TIME), GameState.formatTime(GameState.elapsedSeconds)),
                concat(text(TXT_SWAPS), bytes(String.valueOf(GameState.swapCount))));
        byte[] last = puzzleRunning ? concat(text(TXT_HINTS), bytes(String.valueOf(GameState.hintCount)))
                : concat(text(TXT_SCORE), bytes(String.valueOf(GameState.score)));
        status.setData(concat(concat(line, bytes("\n")), last));
    }

    /** Multi-tap entry of the name of a new high score; the digit keys type instead of moving. */
    private void namePage() {
        addElement(background(), 0);
        addElement(new RandomSource((short) 0, (short) 30, (short) 128, (short) 36, TXT_NEW_HIGH, (byte) 0, (byte) 1, (byte) 0), 1);
        addElement(new RandomSource((short) 14, (short) 76, (short) 100, (short) 20, 0xFFFFFF), 1);
        nameInput = new RandomSource(new Bounds(16, 78, 112, 94), (byte) 1, 10, 1, true);
        addElement(nameInput, 2);
        nameInput.setHighlighted(true);
        GameEngine.useAltKeyMap = false;
        hud.setHudState(TXT_OK, CMD_SELECT, -1, (byte) -1);
    }

    /** The four high scores with their names; a table never beaten says so. */
    private void scoresPage() {
        addElement(background(), 0);
        addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, TXT_SCORES, (byte) 3, (byte) 1, (byte) 0), 1);
        for (int i = 0; i < scores.length; i++) {
            byte[] name = concat(bytes((i + 1) + ". "), scoreNames[i]);
            addElement(new RandomSource((short) 4, (short) (36 + 20 * i), (short) 90, (short) 18, name, (byte) 0, (byte) 0, (byte) 0), 1);
            addElement(new RandomSource((short) 94, (short) (36 + 20 * i), (short) 30, (short) 18, bytes(String.valueOf(scores[i])), (byte) 0, (byte) 2, (byte) 0), 1);
        }
        if (GameState.isDefaultTable()) {
            addElement(new RandomSource((short) 0, (short) 120, (short) 128, (short) 20, TXT_NO_SCORES, (byte) 0, (byte) 1, (byte) 0), 1);
        }
        hud.setHudState(-1, (byte) -1, TXT_BACK, CMD_BACK);
    }

    /** A title and a ring of kind 2 entries below it, the first highlighted, with Select and Back. */
    private void listPage(int title, int[] texts, int layer) {
        addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, title, (byte) 3, (byte) 1, (byte) 0), layer);
        Bounds list = new Bounds(0, 34, 128, 140);
        RandomSource[] items = new RandomSource[texts.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new RandomSource((short) 0, (short) (38 + 20 * i), (short) 128, (short) 18, texts[i], (byte) 0, (byte) 0, (byte) 1, false, false);
            items[i].flags = 2;
            addElement(items[i], layer + 1);
            GameEngine.pushSavedRef(items[i], list);
        }
        for (int i = 0; i < items.length; i++) {
            items[i].upNeighbor = items[(i + items.length - 1) % items.length];
            items[i].downNeighbor = items[(i + 1) % items.length];
        }
        currentItems = items;
        items[0].setHighlighted(true);
        hud.setHudState(TXT_SELECT, CMD_SELECT, TXT_BACK, CMD_BACK);
    }

    /** Pauses or resumes every timer that ticks code. */
    private static void pauseTimers(int code, boolean pause) {
        for (int i = 0; i < MAX_TIMERS; i++) {
            if (timerUsed[i] && timerCode[i] == code) {
                timerPaused[i] = pause;
            }
        }
    }

    // ========================= Profiles, choice grid and biorhythm =========================

    /**
     * After the name list (10): a new name, a profile's menu of its four parts (the choice grid and
     * three marks), the name to clear, the grid, its phrase and the list of one mark; the levels
     * follow the date page (37).
     */
    static final int PAGE_NEW_NAME = 11;
    static final int PAGE_PROFILE = 12;
    static final int PAGE_CLEAR_NAME = 13;
    static final int PAGE_GRID = 14;
    static final int PAGE_PHRASE = 15;
    static final int PAGE_MARK = 16;
    static final int PAGE_LEVELS = 38;
    /** Texts: 33 is an empty slot (20, which ends the name list, is read by GameState); the parts, cycles and levels 0-2. */
    private static final int TXT_EMPTY = 33;
    private static final int TXT_PROFILES = 300;
    private static final int TXT_NEW_NAME = 301;
    private static final int TXT_NAME_TAKEN = 303;
    private static final int TXT_WHICH_NAME = 304;
    private static final int TXT_NO_NAMES = 305;
    private static final int[] PART_TEXTS = {306, 307, 308, 309};
    private static final int TXT_DONE = 310;
    private static final int TXT_CLEAR_ALL = 311;
    private static final int TXT_ROW = 312;
    private static final int TXT_NONE = 314;
    private static final int TXT_BIRTH_DATE = 315;
    private static final int TXT_DATE_HINT = 316;
    private static final int TXT_WHOLE_DATE = 317;
    private static final int TXT_BAD_DATE = 318;
    private static final int[] CYCLE_TEXTS = {319, 320, 321};
    private static final int[] LEVEL_TEXTS = {322, 323, 324};
    private static final int TXT_LEVELS = 325;
    /** The date fields' group (GameState.readDate). */
    private static final int DATE_GROUP = 11;

    /** Slot of a new name, the part whose mark is chosen and the focused date field. */
    private static int nameSlot;
    private static int markPart;
    private static int dateField;
    private static RandomSource nameField;
    /** The line that tells why an entry is refused. */
    private static RandomSource refusal;

    /** Builds a profile or biorhythm page. */
    private void profilePage(int page) {
        addElement(background(), 0);
        switch (page) {
            case PAGE_PROFILES:
                addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, TXT_PROFILES, (byte) 3, (byte) 1, (byte) 0), 1);
                entryList(GameState.initNames(), 0, 34);
                hud.setHudState(TXT_SELECT, CMD_SELECT, TXT_BACK, CMD_BACK);
                break;
            case PAGE_NEW_NAME:
                addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, TXT_NEW_NAME, (byte) 3, (byte) 1, (byte) 0), 1);
                addElement(new RandomSource((short) 8, (short) 56, (short) 112, (short) 20, 0xFFFFFF), 1);
                nameField = new RandomSource(new Bounds(8, 56, 120, 76), (byte) 1, 10, 1, true);
                addElement(nameField, 2);
                nameField.setHighlighted(true);
                GameEngine.useAltKeyMap = false;
                refusalLine();
                hud.setHudState(TXT_OK, CMD_SELECT, TXT_BACK, CMD_BACK);
                break;
            case PAGE_CLEAR_NAME:
                addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, TXT_WHICH_NAME, (byte) 0, (byte) 1, (byte) 0), 1);
                byte[][] named = GameState.getNonEmptyNames();
                if (named.length == 0) {
                    refusalLine();
                    refusal.setString(TXT_NO_NAMES);
                    hud.setHudState(-1, (byte) -1, TXT_BACK, CMD_BACK);
                } else {
                    entryList(named, 0, 34);
                    hud.setHudState(TXT_SELECT, CMD_SELECT, TXT_BACK, CMD_BACK);
                }
                break;
            case PAGE_PROFILE:
                addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, names[GameState.slot], (byte) 3, (byte) 1, (byte) 0), 1);
                GameState.updateEnabled();
                byte[][] parts = GameState.numberedLabels(PART_TEXTS);
                byte[][] entries = new byte[GameState.hasEntries() ? 5 : 4][];
                for (int i = 0; i < entries.length; i++) {
                    entries[i] = i == 4 ? text(TXT_CLEAR_ALL) : GameState.enabled[i] ? concat(parts[i], text(TXT_DONE)) : parts[i];
                }
                entryList(entries, 0, 34);
                hud.setHudState(TXT_SELECT, CMD_SELECT, TXT_BACK, CMD_BACK);
                break;
            case PAGE_GRID:
                gridPage();
                break;
            case PAGE_PHRASE:
                addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, PART_TEXTS[0], (byte) 3, (byte) 1, (byte) 0), 1);
                addElement(new RandomSource((short) 4, (short) 32, (short) 120, (short) 112, GameState.encodeGrid(), (byte) 0, (byte) 0, (byte) 0), 1);
                hud.setHudState(-1, (byte) -1, TXT_BACK, CMD_BACK);
                break;
            case PAGE_MARK:
                addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, PART_TEXTS[markPart], (byte) 3, (byte) 1, (byte) 0), 1);
                byte[][] labels = GameState.loadLabels(23 + markPart);
                byte[][] marks = new byte[labels.length + 1][];
                System.arraycopy(labels, 0, marks, 0, labels.length);
                marks[labels.length] = text(TXT_NONE);
                int mark = markPart == 1 ? GameState.firstMark : markPart == 2 ? GameState.secondMark : GameState.thirdMark;
                entryList(marks, mark < 0 ? labels.length : mark, 34);
                hud.setHudState(TXT_SELECT, CMD_SELECT, TXT_BACK, CMD_BACK);
                break;
            case PAGE_BIORHYTHM:
                datePage();
                break;
            case PAGE_LEVELS:
                addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, TXT_LEVELS, (byte) 3, (byte) 1, (byte) 0), 1);
                int[] messages = GameState.pickMessages();
                byte[] levels = new byte[0];
                for (int i = 0; i < 3; i++) {
                    levels = concat(levels, concat(text(CYCLE_TEXTS[i]), bytes(": ")));
                    levels = concat(levels, concat(text(LEVEL_TEXTS[biorhythmLevels[i]]), bytes("\n")));
                    levels = concat(levels, concat(text(messages[i]), bytes("\n")));
                }
                addElement(new RandomSource((short) 4, (short) 30, (short) 120, (short) 116, levels, (byte) 0, (byte) 0, (byte) 0), 1);
                hud.setHudState(-1, (byte) -1, TXT_BACK, CMD_BACK);
                break;
        }
    }

    /**
     * The row at the cursor: its chosen tokens, and the choices of its first empty cell (a
     * column's codes in codeTable from codeOffsets, shown as the row's texts).
     */
    private void gridPage() {
        int row = GameState.cursor;
        int col = filledCells(row);
        addElement(new RandomSource((short) 0, (short) 2, (short) 128, (short) 20, concat(text(TXT_ROW), bytes(" " + (row + 1))), (byte) 3, (byte) 1, (byte) 0), 1);
        byte[] chosen = new byte[0];
        for (int c = 0; c < col; c++) {
            chosen = concat(chosen, concat(text(codeTable[codeOffsets[c] + GameState.grid[row][c]] + row * 10), bytes(" ")));
        }
        addElement(new RandomSource((short) 0, (short) 22, (short) 128, (short) 26, chosen, (byte) 0, (byte) 1, (byte) 0), 1);
        int end = col < 2 ? codeOffsets[col + 1] : codeTable.length;
        byte[][] choices = new byte[end - codeOffsets[col]][];
        for (int i = 0; i < choices.length; i++) {
            choices[i] = text(codeTable[codeOffsets[col] + i] + row * 10);
        }
        entryList(choices, 0, 52);
        hud.setHudState(TXT_SELECT, CMD_SELECT, TXT_BACK, CMD_BACK);
    }

    /** Cells filled at the start of a row. */
    private static int filledCells(int row) {
        int n = 0;
        while (n < 3 && GameState.grid[row][n] != -1) {
            n++;
        }
        return n;
    }

    /** Eight one-digit fields in group 11: two of the day, two of the month, four of the year. */
    private void datePage() {
        addElement(new RandomSource((short) 0, (short) 4, (short) 128, (short) 24, TXT_BIRTH_DATE, (byte) 3, (byte) 1, (byte) 0), 1);
        addElement(new RandomSource((short) 4, (short) 30, (short) 120, (short) 28, TXT_DATE_HINT, (byte) 0, (byte) 1, (byte) 0), 1);
        for (int i = 0; i < 8; i++) {
            int x = 8 + 12 * i + (i < 2 ? 0 : i < 4 ? 6 : 12);
            addElement(new RandomSource((short) x, (short) 66, (short) 11, (short) 16, 0xFFFFFF), 1);
            addElement(new RandomSource(new Bounds(x, 66, x + 11, 82), (byte) 1, 1, 2, true), DATE_GROUP);
            // Only the focused field shows its caret.
            dateField(i).setHighlighted(i == 0);
        }
        dateField = 0;
        GameEngine.useAltKeyMap = false;
        refusalLine();
        hud.setHudState(TXT_OK, CMD_SELECT, TXT_BACK, CMD_BACK);
    }

    private static RandomSource dateField(int i) {
        return GameEngine.getSpriteFromLayer(DATE_GROUP, i);
    }

    /** A line under the entry, empty until an entry is refused. */
    private void refusalLine() {
        refusal = new RandomSource((short) 0, (short) 100, (short) 128, (short) 40, -1, (byte) 0, (byte) 1, (byte) 0);
        addElement(refusal, 1);
    }

    /**
     * A ring of kind 2 entries in the list area from top, as on the main menu, with the given one
     * highlighted.
     */
    private void entryList(byte[][] entries, int selected, int top) {
        Bounds list = new Bounds(0, top, 128, 140);
        RandomSource[] items = new RandomSource[entries.length];
        for (int i = 0; i < items.length; i++) {
            items[i] = new RandomSource((short) 0, (short) (top + 4 + 20 * i), (short) 128, (short) 18, -1, (byte) 0, (byte) 0, (byte) 1, false, false);
            items[i].setData(entries[i]);
            items[i].flags = 2;
            addElement(items[i], 2);
            GameEngine.pushSavedRef(items[i], list);
        }
        for (int i = 0; i < items.length; i++) {
            items[i].upNeighbor = items[(i + items.length - 1) % items.length];
            items[i].downNeighbor = items[(i + 1) % items.length];
        }
        currentItems = items;
        upArrow = new RandomSource((byte) 3, (short) 61, (short) (top - 6), IMG_ARROW_UP, (byte) 0);
        downArrow = new RandomSource((byte) 3, (short) 61, (short) 141, IMG_ARROW_DOWN, (byte) 0);
        addElement(upArrow, 3);
        addElement(downArrow, 3);
        items[selected].setHighlighted(true);
        updateScrollArrows();
    }

    /** The keys of a profile or biorhythm page. */
    private void runProfilePage() {
        boolean select = isFlagSet(CMD_SELECT);
        if (isFlagSet(CMD_BACK)) {
            if (currentPage == PAGE_GRID) {
                GameState.saveState();
            }
            openPage(currentPage == PAGE_PROFILES || currentPage == PAGE_BIORHYTHM ? PAGE_MENU
                    : currentPage == PAGE_NEW_NAME || currentPage == PAGE_CLEAR_NAME || currentPage == PAGE_PROFILE ? PAGE_PROFILES
                    : currentPage == PAGE_LEVELS ? PAGE_BIORHYTHM : PAGE_PROFILE);
            return;
        }
        switch (currentPage) {
            case PAGE_PROFILES:
                if (select) {
                    int entry = selectedItem();
                    if (entry == 4) {
                        openPage(PAGE_CLEAR_NAME);
                    } else if (GameState.matchesName(GameState.savedNames[entry], text(TXT_EMPTY))) {
                        nameSlot = entry;
                        openPage(PAGE_NEW_NAME);
                    } else {
                        GameState.slot = entry;
                        GameState.loadState();
                        openPage(PAGE_PROFILE);
                    }
                }
                break;
            case PAGE_NEW_NAME:
                if (select) {
                    byte[] name = nameField.getText();
                    if (GameState.containsName(name)) {
                        refusal.setString(TXT_NAME_TAKEN);
                    } else {
                        GameState.savedNames[nameSlot] = name;
                        GameState.storeName(nameSlot);
                        GameState.slot = nameSlot;
                        GameState.loadState();
                        if (GameState.hasEntries()) {
                            GameState.resetAll();
                        }
                        openPage(PAGE_PROFILE);
                    }
                }
                break;
            case PAGE_CLEAR_NAME:
                if (select) {
                    GameState.clearName(selectedItem());
                    openPage(PAGE_PROFILES);
                }
                break;
            case PAGE_PROFILE:
                if (select) {
                    int part = selectedItem();
                    if (part == 4) {
                        GameState.resetAll();
                        openPage(PAGE_PROFILE);
                    } else if (part > 0) {
                        markPart = part;
                        openPage(PAGE_MARK);
                    } else if (GameState.enabled[0]) {
                        openPage(PAGE_PHRASE);
                    } else {
                        GameState.cursor = GameState.findActiveRow();
                        openPage(PAGE_GRID);
                    }
                }
                break;
            case PAGE_GRID:
                runGrid(select);
                break;
            case PAGE_PHRASE:
                // Left takes back the last choice, as on the grid.
                GameState.cursor = 4;
                runGrid(false);
                break;
            case PAGE_MARK:
                if (select) {
                    byte mark = (byte) selectedItem();
                    if (mark == currentItems.length - 1) {
                        GameState.resetPart(markPart);
                    } else {
                        if (markPart == 1) {
                            GameState.firstMark = mark;
                        } else if (markPart == 2) {
                            GameState.secondMark = mark;
                        } else {
                            GameState.thirdMark = mark;
                        }
                        GameState.partsDone[markPart] = 1;
                        GameState.saveState();
                    }
                    openPage(PAGE_PROFILE);
                }
                break;
            case PAGE_BIORHYTHM:
                runDate(select);
                break;
        }
    }

    /**
     * Select fills the row's next cell; a full row moves the cursor on, and a full grid shows its
     * phrase. Left (14) takes back the last cell, from the row before when this one is empty.
     */
    private void runGrid(boolean select) {
        int row = GameState.cursor;
        int col = filledCells(row);
        if (select) {
            GameState.grid[row][col] = selectedItem();
            // A row whose first choice is 2 is done with it (GameState.findActiveRow).
            if (col == 2 || GameState.grid[row][0] == 2) {
                GameState.updateEnabled();
                if (GameState.enabled[0]) {
                    GameState.partsDone[0] = 1;
                    GameState.saveState();
                    openPage(PAGE_PHRASE);
                    return;
                }
                if (!GameState.moveCursor(true)) {
                    GameState.cursor = GameState.findActiveRow();
                }
            }
            GameState.saveState();
            openPage(PAGE_GRID);
        } else if (isFlagSet(14)) {
            if (col == 0 && GameState.moveCursor(false)) {
                row = GameState.cursor;
                col = filledCells(row);
            }
            if (col > 0) {
                GameState.grid[row][col - 1] = -1;
                GameState.partsDone[0] = 0;
                GameState.saveState();
                openPage(PAGE_GRID);
            }
        }
    }

    /**
     * Left and right move between the fields, and a typed digit moves on to the next; Select reads
     * the date and shows its levels, or tells why it is refused.
     */
    private void runDate(boolean select) {
        if (select) {
            for (int i = 0; i < 8; i++) {
                if (dateField(i).length == 0) {
                    refusal.setString(TXT_WHOLE_DATE);
                    return;
                }
            }
            GameState.readDate();
            if (GameState.isValidDate()) {
                biorhythmLevels = GameState.computeLevels();
                openPage(PAGE_LEVELS);
            } else {
                refusal.setString(TXT_BAD_DATE);
            }
            return;
        }
        int next = isFlagSet(14) ? dateField - 1 : isFlagSet(15) || digitTyped ? dateField + 1 : dateField;
        if (next != dateField && next >= 0 && next < 8) {
            dateField(dateField).setHighlighted(false);
            dateField = next;
            dateField(dateField).setHighlighted(true);
        }
    }

    private static RandomSource background() {
        RandomSource bg = new RandomSource((short) 0, (short) 0, (short) 128, (short) 160, 0x102060);
        bg.gradientColor = 0x5080C0;
        bg.gradientType = 2;
        return bg;
    }

    /** Index of the highlighted entry of currentItems. */
    private int selectedItem() {
        for (int i = 0; i < currentItems.length; i++) {
            if (currentItems[i].highlighted) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Shows the arrows while saved (scrolling) elements lie above or below the list area.
     */
    static final void updateScrollArrows() {
        if (upArrow == null || GameEngine.lastClip == null) {
            return;
        }
        boolean above = false;
        boolean below = false;
        for (int i = 0; i < GameEngine.savedRefCount; i++) {
            Bounds b = GameEngine.getSavedSprite(i).bounds;
            above |= b.top < GameEngine.lastClip.top;
            below |= b.bottom > GameEngine.lastClip.bottom;
        }
        upArrow.setVisible(above);
        downArrow.setVisible(below);
    }

    // ========================= Layer slots =========================

    /**
     * Puts an element into the slot of a logical layer, taking the next free slot for a new
     * layer; slots are painted in the order they were taken.
     */
    static final void addElement(RandomSource e, int layer) {
        int slot = findSlot(layer);
        if (slot < 0) {
            slot = usedSlots++;
            slotLayers[slot] = layer;
        }
        int index = GameEngine.layerSpriteCounts[slot]++;
        GameEngine.layerSprites[slot][index] = e;
        e.placeInLayer(index, slot);
        GameEngine.registerSpriteIndex(e);
    }

    static final int findSlot(int layer) {
        for (int i = 0; i < usedSlots; i++) {
            if (slotLayers[i] == layer) {
                return i;
            }
        }
        return -1;
    }

    /** A frozen slot is painted only on a full repaint. */
    static final boolean isFrozen(int slot) {
        return frozen[slot];
    }

    static final void clearSlots() {
        usedSlots = 0;
        for (int i = 0; i < frozen.length; i++) {
            frozen[i] = false;
        }
    }

    /** Drops every subscription, queued command, flag and soft-key command. */
    static final synchronized void clearAll() {
        for (int i = 0; i < CODES; i++) {
            subscriberCounts[i] = 0;
            subscribers[i] = null;
            flags[i] = false;
        }
        queueSize = 0;
        softCommands[0] = softCommands[1] = softCommands[2] = -1;
    }

    // ========================= Commands =========================

    /** Called from the UI thread too; -1 (an unmapped key) is never queued. */
    static final synchronized void enqueue(int code) {
        if (code < 0 || code >= CODES || queueSize == queue.length) {
            return;
        }
        queue[(queueHead + queueSize) % queue.length] = code;
        queueSize++;
    }

    /**
     * Next command, or -1 when the queue is empty. The soft keys and fire become the commands
     * bound to them, and the command's flag is set for the rest of the pass.
     */
    static final synchronized int dequeue() {
        if (queueSize == 0) {
            return -1;
        }
        int code = queue[queueHead];
        queueHead = (queueHead + 1) % queue.length;
        queueSize--;
        if (code >= 16 && code <= 18 && softCommands[code - 16] != -1) {
            code = softCommands[code - 16];
        }
        flags[code] = true;
        digitTyped |= code <= 9;
        return code;
    }

    static final RandomSource getSubscriber(byte code, int i) {
        return i < subscriberCounts[code] ? subscribers[code][i] : null;
    }

    static final void subscribe(RandomSource sprite, byte code) {
        int count = subscriberCounts[code];
        RandomSource[] list = subscribers[code];
        for (int i = 0; i < count; i++) {
            if (list[i] == sprite) {
                return;
            }
        }
        if (list == null || count == list.length) {
            list = new RandomSource[count + 8];
            if (count > 0) {
                System.arraycopy(subscribers[code], 0, list, 0, count);
            }
            subscribers[code] = list;
        }
        list[count] = sprite;
        subscriberCounts[code] = count + 1;
    }

    static final void unsubscribe(RandomSource sprite, byte code) {
        RandomSource[] list = subscribers[code];
        for (int i = 0; i < subscriberCounts[code]; i++) {
            if (list[i] == sprite) {
                System.arraycopy(list, i + 1, list, i, subscriberCounts[code] - i - 1);
                list[--subscriberCounts[code]] = null;
                return;
            }
        }
    }

    static final boolean isFlagSet(int code) {
        return flags[code];
    }

    static final void clearFlag(int code) {
        flags[code] = false;
    }

    /** slot 16, 17 or 18 (left soft, right soft, fire) gets the command cmd. */
    static final void bindSoftCommand(int slot, byte cmd) {
        softCommands[slot - 16] = cmd;
    }

    // ========================= Timers =========================

    static final void cancelAllTimers() {
        clearAllTimers();
        lastTick = 0;
    }

    static final void clearAllTimers() {
        for (int i = 0; i < MAX_TIMERS; i++) {
            timerUsed[i] = false;
        }
    }

    /** A timer whose tick queues code every periodMs; returns its handle, or -1 when all are taken. */
    static final int startTimer(int periodMs, int code, boolean repeat) {
        for (int i = 0; i < MAX_TIMERS; i++) {
            if (!timerUsed[i]) {
                timerUsed[i] = true;
                timerPaused[i] = false;
                timerRepeat[i] = repeat;
                timerPeriod[i] = periodMs;
                timerCode[i] = code;
                timerElapsed[i] = 0;
                return i;
            }
        }
        return -1;
    }

    static final void stopTimer(int h) {
        if (h >= 0) {
            timerUsed[h] = false;
        }
    }

    static final void pauseTimer(int h) {
        if (h >= 0) {
            timerPaused[h] = true;
        }
    }

    static final void resumeTimer(int h) {
        if (h >= 0) {
            timerPaused[h] = false;
        }
    }

    static final void restartTimer(int h) {
        if (h >= 0) {
            timerElapsed[h] = 0;
        }
    }

    /** Restarts the timer, and with resume also unpauses it. */
    static final void restartTimer(int h, boolean resume) {
        restartTimer(h);
        if (resume) {
            resumeTimer(h);
        }
    }

    /** Advances running timers by the time since the last frame, leaving out the hidden time. */
    private static void tickTimers() {
        long now = System.currentTimeMillis();
        int step = lastTick == 0 ? 0 : (int) (now - lastTick - hiddenMillis);
        lastTick = now;
        hiddenMillis = 0;
        for (int i = 0; i < MAX_TIMERS; i++) {
            if (timerUsed[i] && !timerPaused[i] && step > 0) {
                timerElapsed[i] += step;
                if (timerElapsed[i] >= timerPeriod[i]) {
                    timerElapsed[i] = 0;
                    timerUsed[i] = timerRepeat[i];
                    enqueue(timerCode[i]);
                }
            }
        }
    }

    // ========================= Strings =========================

    /** Text by id from /text.txt; an unknown id gives an empty string. */
    static final byte[] getStringData(int id) {
        return id >= 0 && id < strings.length && strings[id] != null ? strings[id] : new byte[0];
    }

    static final byte[] text(int id) {
        return getStringData(id);
    }

    /** One byte per character. */
    static final byte[] bytes(String s) {
        byte[] b = new byte[s.length()];
        for (int i = 0; i < b.length; i++) {
            writeChar(b, s.charAt(i), i);
        }
        return b;
    }

    /** Names are stored as typed, so decoding is a copy. */
    static final byte[] decode(byte[] b) {
        return copyOf(b);
    }

    static final byte[] copyOf(byte[] b) {
        return subarray(b, 0, b.length);
    }

    static final byte[] concat(byte[] a, byte[] b) {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /** Bytes from..to; an end before the start gives an empty array. */
    static final byte[] subarray(byte[] b, int from, int to) {
        byte[] r = new byte[to > from ? to - from : 0];
        System.arraycopy(b, from, r, 0, r.length);
        return r;
    }

    static final byte[] toUpperCaseBytes(byte[] b) {
        byte[] r = copyOf(b);
        for (int i = 0; i < r.length; i++) {
            if (isLowerCase((char) r[i])) {
                r[i] -= 32;
            }
        }
        return r;
    }

    static final void writeChar(byte[] buf, char c, int pos) {
        buf[pos] = (byte) c;
    }

    static final boolean isLowerCase(char c) {
        return c >= 'a' && c <= 'z';
    }

    // ========================= Fonts and text drawing =========================

    private static Font font(byte f) {
        return Font.getFont(Font.FACE_PROPORTIONAL, FONT_STYLE[f], FONT_SIZE[f]);
    }

    /** Bytes as characters, without trailing line breaks. */
    private static String chars(byte[] b, int from, int to) {
        while (to > from && (b[to - 1] & 0xFF) < 32) {
            to--;
        }
        char[] c = new char[to - from];
        for (int i = 0; i < c.length; i++) {
            c[i] = (char) (b[from + i] & 0xFF);
        }
        return new String(c);
    }

    /** Line height. */
    static final int lineHeight(byte f) {
        return font(f).getHeight();
    }

    static final int measureTextWidth(byte[] b, int from, int to, byte f) {
        return font(f).stringWidth(chars(b, from, to));
    }

    static final int measureTextWidth(byte[] b, byte f) {
        return measureTextWidth(b, 0, b.length, f);
    }

    /** Draws bytes from..to with their top-left corner at x, y. */
    static final void drawText(byte[] b, int from, int to, int x, int y, Graphics g, byte f) {
        g.setFont(font(f));
        g.setColor(FONT_COLOR[f]);
        g.drawString(chars(b, from, to), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static final void drawBytes(byte[] b, int x, int y, Graphics g, byte f) {
        drawText(b, 0, b.length, x, y, g, f);
    }

    /**
     * Line starts for the width, breaking after the last space that fits, inside a word that
     * does not fit, and after each line break; the last entry is the length.
     */
    static final int[] wrapText(byte[] b, int width, byte f) {
        if (b == null) {
            return new int[] {0};
        }
        int[] starts = new int[b.length + 1];
        int lines = 0;
        int start = 0;
        while (start < b.length) {
            int end = start;
            int space = -1;
            while (end < b.length && b[end] != '\n') {
                if (end > start && measureTextWidth(b, start, end + 1, f) > width) {
                    break;
                }
                if (b[end] == ' ') {
                    space = end;
                }
                end++;
            }
            if (end < b.length && b[end] == '\n') {
                end++;
            } else if (end < b.length && space > start) {
                end = space + 1;
            }
            starts[++lines] = end;
            start = end;
        }
        int[] r = new int[lines + 1];
        System.arraycopy(starts, 0, r, 0, r.length);
        return r;
    }

    // ========================= Images =========================

    static final int lowWord(int id) {
        return id & 0xFFFF;
    }

    static final int highWord(int id) {
        return id >>> 16;
    }

    /** Frame width, from the frame header. */
    static final int frameWidth(int img, int frame) {
        return readBits(12, imageFrames[img][frame], 8);
    }

    /** Frame height, from the frame header. */
    static final int frameHeight(int img, int frame) {
        return readBits(12, imageFrames[img][frame], 20);
    }

    /**
     * Piece transform to a DirectGraphics manipulation: 0 none, 1 flip horizontally, 2 flip
     * vertically, 3 turn 180, 4 turn 90, 5 turn 270; 20 (the whole image) is none.
     */
    static final int toManipulation(int t) {
        switch (t) {
            case 1: return DirectGraphics.FLIP_HORIZONTAL;
            case 2: return DirectGraphics.FLIP_VERTICAL;
            case 3: return DirectGraphics.ROTATE_180;
            case 4: return DirectGraphics.ROTATE_90;
            case 5: return DirectGraphics.ROTATE_270;
            default: return 0;
        }
    }

    /** Where a transformed piece is counted from: 1 rows from the bottom, 2 columns from the right, 3 both. */
    static final int transformOrigin(int t) {
        switch (t) {
            case 1: return 2;
            case 2: return 1;
            case 3: return 3;
            default: return 0;
        }
    }

    /** Unsigned n-bit value at bit bitOff, most significant bit first. */
    static final int readBits(int n, byte[] d, int bitOff) {
        int v = 0;
        for (int i = 0; i < n; i++, bitOff++) {
            v = v << 1 | (d[bitOff >> 3] >> (7 - (bitOff & 7)) & 1);
        }
        return v;
    }

    private static void writeBits(int n, byte[] d, int bitOff, int v) {
        for (int i = n - 1; i >= 0; i--, bitOff++) {
            if ((v >> i & 1) != 0) {
                d[bitOff >> 3] |= 1 << (7 - (bitOff & 7));
            }
        }
    }

    /**
     * /images.txt: "id file frame frame ...", each frame pieces "x1,y1,x2,y2,dstX,dstY,transform"
     * joined by '/'. The PNG becomes 4444 pixels; a missing file gives a blank 16x16 image.
     */
    private static void loadImages() {
        String[] lines = lines("/images.txt");
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            count = Math.max(count, Integer.parseInt(words(lines[i], ' ')[0]) + 1);
        }
        imageSizes = new short[count][];
        imagePixels = new short[count][];
        imageFrames = new byte[count][][];
        for (int i = 0; i < lines.length; i++) {
            String[] w = words(lines[i], ' ');
            int img = Integer.parseInt(w[0]);
            int width = 16;
            int height = 16;
            int[] argb = new int[width * height];
            try {
                Image image = Image.createImage("/" + w[1]);
                width = image.getWidth();
                height = image.getHeight();
                argb = new int[width * height];
                image.getRGB(argb, 0, width, 0, 0, width, height);
            } catch (Exception e) {
                System.out.println("missing image: " + w[1]);
            }
            imageSizes[img] = new short[] {(short) width, (short) height};
            imagePixels[img] = new short[argb.length];
            for (int p = 0; p < argb.length; p++) {
                int c = argb[p];
                imagePixels[img][p] = (short) ((c >>> 28) << 12 | (c >> 20 & 15) << 8 | (c >> 12 & 15) << 4 | (c >> 4 & 15));
            }
            imageFrames[img] = new byte[w.length - 2][];
            for (int f = 2; f < w.length; f++) {
                String[] pieces = words(w[f], '/');
                byte[] frame = new byte[4 + 8 * pieces.length];
                frame[0] = (byte) pieces.length;
                int frameW = 0;
                int frameH = 0;
                for (int p = 0; p < pieces.length; p++) {
                    String[] v = words(pieces[p], ',');
                    for (int k = 0; k < 7; k++) {
                        writeBits(k < 6 ? 10 : 4, frame, 32 + 64 * p + 10 * k, Integer.parseInt(v[k]));
                    }
                    int x1 = Integer.parseInt(v[0]), y1 = Integer.parseInt(v[1]);
                    frameW = Math.max(frameW, Integer.parseInt(v[4]) + Integer.parseInt(v[2]) - x1 + 1);
                    frameH = Math.max(frameH, Integer.parseInt(v[5]) + Integer.parseInt(v[3]) - y1 + 1);
                }
                writeBits(12, frame, 8, frameW);
                writeBits(12, frame, 20, frameH);
                imageFrames[img][f - 2] = frame;
            }
        }
    }

    /** Numbered table /table<type>_<id>.txt of whitespace-separated values, as bytes; null when missing. */
    static final byte[] loadTable(byte type, int id) {
        String[] lines = lines("/table" + type + "_" + id + ".txt");
        if (lines.length == 0) {
            return null;
        }
        String all = "";
        for (int i = 0; i < lines.length; i++) {
            all = all + lines[i] + " ";
        }
        String[] w = words(all, ' ');
        byte[] table = new byte[w.length];
        for (int i = 0; i < w.length; i++) {
            table[i] = (byte) Integer.parseInt(w[i]);
        }
        return table;
    }

    // ========================= Resources =========================

    private static byte[] resource(String name) {
        try {
            InputStream in = GameData.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /** Lines of a text resource, without empty lines and '#' comments. */
    private static String[] lines(String name) {
        byte[] raw = resource(name);
        String[] all = words(raw == null ? "" : chars(raw, 0, raw.length).replace('\r', '\n'), '\n');
        int n = 0;
        for (int i = 0; i < all.length; i++) {
            if (all[i].charAt(0) != '#') {
                all[n++] = all[i];
            }
        }
        String[] r = new String[n];
        System.arraycopy(all, 0, r, 0, n);
        return r;
    }

    /** Non-empty parts of s between separators. */
    private static String[] words(String s, char sep) {
        String[] parts = new String[s.length() / 2 + 1];
        int n = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == sep) {
                if (i > start) {
                    parts[n++] = s.substring(start, i);
                }
                start = i + 1;
            }
        }
        String[] r = new String[n];
        System.arraycopy(parts, 0, r, 0, n);
        return r;
    }

    /** /text.txt: "id text" per line. */
    private static void loadText() {
        String[] lines = lines("/text.txt");
        int count = 0;
        for (int i = 0; i < lines.length; i++) {
            count = Math.max(count, Integer.parseInt(words(lines[i], ' ')[0]) + 1);
        }
        strings = new byte[count][];
        for (int i = 0; i < lines.length; i++) {
            int space = lines[i].indexOf(' ');
            strings[Integer.parseInt(lines[i].substring(0, space))] = bytes(lines[i].substring(space + 1));
        }
    }

    // ========================= Records =========================

    /** Clears the saved board. */
    static final void resetMatrix() {
        for (int i = 0; i < matrix.length; i++) {
            for (int j = 0; j < matrix[i].length; j++) {
                matrix[i][j] = 0;
            }
        }
        savedStage = -1;
        savedHints = 0;
        savedSeconds = 0;
        savedSwaps = 0;
    }

    /** Record 1: names, grids, marks, parts and scores. */
    static final void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int s = 0; s < 4; s++) {
                out.writeShort(names[s].length);
                out.write(names[s]);
                for (int i = 0; i < 5; i++) {
                    out.write(grids[s][i]);
                }
                out.writeByte(firstMarks[s]);
                out.writeByte(secondMarks[s]);
                out.writeByte(thirdMarks[s]);
                out.write(partsDone[s]);
            }
            for (int i = 0; i < scores.length; i++) {
                out.writeInt(scores[i]);
                out.writeShort(scoreNames[i].length);
                out.write(scoreNames[i]);
            }
            writeRecord(1, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Record 2: the puzzle board and its counters. */
    static final void saveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(savedStage);
            out.writeByte(savedHints);
            out.writeInt(savedSeconds);
            out.writeInt(savedSwaps);
            for (int i = 0; i < matrix.length; i++) {
                out.write(matrix[i]);
            }
            writeRecord(2, bytes.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeRecord(int id, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        try {
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Sets the defaults, then reads back whatever records exist. */
    private static void load() {
        names = new byte[4][];
        grids = new byte[4][5][3];
        firstMarks = new byte[4];
        secondMarks = new byte[4];
        thirdMarks = new byte[4];
        partsDone = new byte[4][4];
        scores = new int[defaultScores.length];
        scoreNames = new byte[scores.length][];
        for (int s = 0; s < 4; s++) {
            names[s] = text(TXT_EMPTY);
            for (int i = 0; i < 5; i++) {
                for (int j = 0; j < 3; j++) {
                    grids[s][i][j] = -1;
                }
            }
            firstMarks[s] = secondMarks[s] = thirdMarks[s] = -1;
        }
        for (int i = 0; i < scores.length; i++) {
            scores[i] = defaultScores[i];
            scoreNames[i] = text(TXT_EMPTY);
        }
        resetMatrix();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                byte[] data = store.getNextRecordID() > 1 ? store.getRecord(1) : null;
                if (data != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    for (int s = 0; s < 4; s++) {
                        names[s] = new byte[in.readShort()];
                        in.readFully(names[s]);
                        for (int i = 0; i < 5; i++) {
                            in.readFully(grids[s][i]);
                        }
                        firstMarks[s] = in.readByte();
                        secondMarks[s] = in.readByte();
                        thirdMarks[s] = in.readByte();
                        in.readFully(partsDone[s]);
                    }
                    for (int i = 0; i < scores.length; i++) {
                        scores[i] = in.readInt();
                        scoreNames[i] = new byte[in.readShort()];
                        in.readFully(scoreNames[i]);
                    }
                }
                data = store.getNextRecordID() > 2 ? store.getRecord(2) : null;
                if (data != null) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    savedStage = in.readByte();
                    savedHints = in.readByte();
                    savedSeconds = in.readInt();
                    savedSwaps = in.readInt();
                    for (int i = 0; i < matrix.length; i++) {
                        in.readFully(matrix[i]);
                    }
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
