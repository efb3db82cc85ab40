import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * CMIDlet started by MicroEmulator without a window (record store in memory) and driven through
 * GameEngine's keys; the tests run in name order on the one running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameDataTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "CMIDlet"});
        for (int i = 0; i < 100 && GameEngine.engine == null; i++) {
            Thread.sleep(20);
        }
    }

    /** A key press as the UI thread makes it, after the 200 ms debounce, then a few frames. */
    private static void press(int keyCode) throws Exception {
        Thread.sleep(250);
        CMIDlet.game.keyPressed(keyCode);
        Thread.sleep(150);
    }

    private static int highlighted() {
        RandomSource[] items = GameEngine.engine.currentItems;
        for (int i = 0; i < items.length; i++) {
            if (items[i].highlighted) {
                return i;
            }
        }
        return -1;
    }

    @Test
    public void a_startShowsTitleThenMainMenu() throws Exception {
        assertEquals(2, GameEngine.engine.currentPage);
        press('1');
        assertEquals(3, GameEngine.engine.currentPage);
        assertEquals(5, GameEngine.engine.currentItems.length);
        assertEquals(0, highlighted());
    }

    @Test
    public void b_keysMoveHighlightAndOpenEntry() throws Exception {
        press(-2);
        assertEquals(1, highlighted());
        press(-1);
        press(-1);
        assertEquals(4, highlighted());
        press(-2);
        press(-2);
        press(-5);
        assertEquals(37, GameEngine.engine.currentPage);
        press(-7);
        assertEquals(3, GameEngine.engine.currentPage);
    }

    @Test
    public void c_hideAndShowResumes() throws Exception {
        for (int i = 1; i <= 2; i++) {
            GameEngine.setInputLocked(true);
            CMIDlet.game.hideNotify();
            assertTrue(GameEngine.paused);
            CMIDlet.game.showNotify();
            press(i == 1 ? -2 : -1);
            assertEquals(i % 2, highlighted());
        }
        // The emulator pauses and resumes the MIDlet itself when its window is iconified and restored.
        org.microemu.MIDletBridge.getMIDletAccess(CMIDlet.instance).pauseApp();
        assertTrue(GameEngine.paused);
        org.microemu.MIDletBridge.getMIDletAccess(CMIDlet.instance).startApp();
        press(-2);
        assertEquals(1, highlighted());
    }

    /** A pass that takes under a millisecond still waits out its 20 ms frame: a second has about 50 updates. */
    @Test
    public void ca_loopUpdatesOncePerFrame() throws Exception {
        int passes = 0;
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; passes++) {
            GameData.resumeHandled = true;  // each update clears it first
            while (GameData.resumeHandled && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        }
        assertTrue(passes + " passes", passes <= 60);
    }

    @Test
    public void d_savedDataIsReadBackByNewGameData() throws Exception {
        GameEngine.pauseLoop();
        Thread.sleep(100);
        GameData.names[1] = GameData.bytes("ann");
        GameData.grids[1][2][0] = 3;
        GameData.scores[0] = 500;
        GameData.save();
        GameData.matrix[0][1] = 7;
        GameData.savedStage = 1;
        GameData.saveRecord();
        GameData.names[1] = GameData.bytes("x");
        GameData.matrix[0][1] = 0;
        GameEngine.engine = new GameData(CMIDlet.game);
        assertEquals("ann", new String(GameData.names[1]));
        assertEquals(3, GameData.grids[1][2][0]);
        assertEquals(500, GameData.scores[0]);
        assertEquals(7, GameData.matrix[0][1]);
        assertEquals(1, GameData.savedStage);
        GameEngine.paused = false;
    }

    @Test
    public void e_exitEndsTheMidlet() throws Exception {
        press('1');
        press(-1);
        press(-5);
        for (int i = 0; i < 50 && GameEngine.engine != null; i++) {
            Thread.sleep(20);
        }
        assertEquals(null, GameEngine.engine);
    }
}
