/*
 * Plays the picture puzzle on one headless MIDlet. It solves a shuffled 3x3 board by swaps, checks
 * the score formula and the high-score entry, then leaves a 4x4 board mid-game and checks that a
 * new GameData restores it. The tests depend on name order: b reads the score that a leaves. Board
 * state is read by reflection on RandomSource fields of GameData.puzzle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The picture puzzle, its score and high scores, and its saved board, played through CMIDlet's
 * keys on one running game (MicroEmulator without a window, record store in memory).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PuzzleTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        // An exit that another class's last key started ends first.
        Thread.sleep(300);
        // Starts the emulator only when no game is already running, so the class can follow
        // another test class.
        if (GameEngine.engine == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "CMIDlet"});
        }
        for (int i = 0; i < 100 && GameEngine.engine == null; i++) {
            Thread.sleep(20);
        }
        GameData.resetMatrix();
    }

    /** A key press as the UI thread makes it (the debounce skipped), then two painted frames. */
    private static void press(int keyCode) throws Exception {
        // Zeroing lastKeyTime skips the debounce, so presses need no spacing.
        GameEngine.lastKeyTime = 0;
        CMIDlet.game.keyPressed(keyCode);
        for (int frame = 0; frame < 2; frame++) {
            // Each frame sets fullRepaint and waits, up to one second, for the loop to clear it
            // after painting.
            GameEngine.fullRepaint = true;
            GameEngine.needsRepaint = true;
            for (int i = 0; i < 100 && GameEngine.fullRepaint; i++) {
                Thread.sleep(10);
            }
        }
        Thread.sleep(20);
    }

    /** From the title, the main menu or a page with Back, through the main menu to the puzzle. */
    private static void openPuzzle() throws Exception {
        // Page 2 is the title, where '1' reaches the main menu (page 3); from any other page Back
        // (-7) must lead there.
        if (GameEngine.engine.currentPage != 3) {
            press(GameEngine.engine.currentPage == 2 ? '1' : -7);
        }
        assertEquals(3, GameEngine.engine.currentPage);
        press(-2);
        press(-2);
        press(-5);
        Thread.sleep(300);
    }

    private static Object field(String name) throws Exception {
        Field f = RandomSource.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameData.puzzle);
    }

    /**
     * Cell 5, for example, is tiles[1][2].
     */
    private static int tile(int cell) throws Exception {
        return ((int[][]) field("tiles"))[cell / 3][cell % 3];
    }

    /** Cursor keys from the cursor cell to cell, then select. */
    private static void pick(int cell) throws Exception {
        int at = ((Integer) field("cursorCell")).intValue();
        // The keys wrap around, so only the row key (-2) and column key (-4) are needed. From cell
        // 7 to cell 1 that is (0-2+3)%3 = 1 row press and (1-1+3)%3 = 0 column presses.
        for (int i = (cell / 3 - at / 3 + 3) % 3; i > 0; i--) {
            press(-2);
        }
        for (int i = (cell % 3 - at % 3 + 3) % 3; i > 0; i--) {
            press(-4);
        }
        press(-5);
    }

    @Test
    public void a_puzzleIsShuffledBlinksAndSolvedBySwaps() throws Exception {
        openPuzzle();
        assertEquals(40, GameEngine.engine.currentPage);
        press(-5);
        assertEquals(41, GameEngine.engine.currentPage);
        assertEquals(0, GameState.stage);
        // The blink phase must advance within 400 ms, so the board is animating.
        int phase = ((Integer) field("blinkPhase")).intValue();
        Thread.sleep(400);
        assertTrue(((Integer) field("blinkPhase")).intValue() > phase);
        int swaps = 0;
        // Selection by swaps: for each cell i, the later cell j holding tile i is swapped in by
        // picking i, then j.
        for (int i = 0; i < 9; i++) {
            int j = i;
            while (tile(j) != i) {
                j++;
            }
            if (j != i) {
                pick(i);
                assertEquals(2, GameData.puzzle.puzzleState);
                pick(j);
                swaps++;
                assertEquals(i, tile(i));
            }
        }
        assertTrue(swaps > 0);
        assertEquals(swaps, GameState.swapCount);
        // The solved board leaves state 0, the puzzle stopped and no saved stage (-1).
        assertEquals(0, GameData.puzzle.puzzleState);
        assertFalse(GameData.puzzleRunning);
        assertEquals(-1, GameData.savedStage);
    }

    @Test
    public void b_highScoreAsksForNameAndTableListsIt() throws Exception {
        // Each divisor is at least 1. For example, 10 s and 5 swaps give 70 + 40 + 300 = 410.
        int expected = 700 / Math.max(GameState.elapsedSeconds, 1) + 200 / Math.max(GameState.swapCount, 1) + 300;
        assertEquals(expected, GameState.score);
        int top = GameData.scores[0];
        // Select opens the name page (42), and '2' '2' '3' type "bd". Select then stores it first
        // in the table (page 50), moving the old top score down.
        press(-5);
        assertEquals(42, GameEngine.engine.currentPage);
        press('2');
        press('2');
        press('3');
        press(-5);
        assertEquals(50, GameEngine.engine.currentPage);
        assertEquals(expected, GameData.scores[0]);
        assertEquals("bd", new String(GameData.scoreNames[0]));
        assertEquals(top, GameData.scores[1]);
        assertFalse(GameState.isDefaultTable());
    }

    @Test
    public void c_scoreWithoutSecondsOrSwapsDoesNotDivideByZero() {
        GameState.stage = 1;
        GameState.elapsedSeconds = 0;
        GameState.swapCount = 0;
        GameState.hintCount = 0;
        GameState.computeScore();
        // Zero seconds, swaps and hints must still give 2 * 900.
        assertEquals(2 * 900, GameState.score);
    }

    @Test
    public void d_pictureUsesHintAndLeftPuzzleIsResumedAfterRestart() throws Exception {
        openPuzzle();
        press(-2);
        press(-5);
        // Stage 1 has a 4x4 grid; the next three presses make one swap.
        assertEquals(4, GameData.gridSizes[GameState.stage]);
        press(-5);
        press(-4);
        press(-5);
        assertEquals(1, GameState.swapCount);
        int[][] tiles = (int[][]) field("tiles");
        // Back opens page 45, and its second entry shows the picture (page 18), after which
        // hintCount reads 2.
        press(-7);
        assertEquals(45, GameEngine.engine.currentPage);
        press(-2);
        press(-5);
        assertEquals(18, GameEngine.engine.currentPage);
        assertEquals(2, GameState.hintCount);
        press(-7);
        assertEquals(41, GameEngine.engine.currentPage);
        press(-7);
        press(-1);
        press(-5);
        assertEquals(3, GameEngine.engine.currentPage);
        assertEquals(1, GameData.savedStage);

        // A new GameData stands for a restart, so the board must come back from the saved record;
        // zeroing swapCount shows that value is restored too.
        GameEngine.pauseLoop();
        Thread.sleep(100);
        GameData.resetMatrix();
        GameEngine.engine = new GameData(CMIDlet.game);
        GameEngine.paused = false;
        GameState.swapCount = 0;
        Thread.sleep(250);
        openPuzzle();
        assertEquals(41, GameEngine.engine.currentPage);
        assertEquals(1, GameState.swapCount);
        assertEquals(2, GameState.hintCount);
        int[][] resumed = (int[][]) field("tiles");
        for (int i = 0; i < 4; i++) {
            assertArrayEquals(tiles[i], resumed[i]);
        }
    }
}
