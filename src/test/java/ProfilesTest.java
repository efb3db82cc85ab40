import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Calendar;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The profile and biorhythm pages of the running CMIDlet, driven through GameEngine's keys; the
 * tests run in name order on one game, each starting from the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfilesTest {

    @BeforeClass
    public static void startMidlet() throws Exception {
        if (GameEngine.engine == null) {
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "128", "160", "CMIDlet"});
            for (int i = 0; i < 100 && GameEngine.engine == null; i++) {
                Thread.sleep(20);
            }
        } else {
            // After another test class on the same game: a fresh one on its title page.
            GameEngine.pauseLoop();
            Thread.sleep(100);
            GameEngine.engine = new GameData(CMIDlet.game);
            GameEngine.paused = false;
        }
        press('1');
    }

    /** Exit from the main menu, so that a later test class starts its own game. */
    @AfterClass
    public static void exitMidlet() throws Exception {
        press(-1, -5);
        for (int i = 0; i < 50 && GameEngine.engine != null; i++) {
            Thread.sleep(20);
        }
    }

    /** Key presses as the UI thread makes them (the debounce skipped), each followed by two painted frames. */
    private static void press(int... keyCodes) throws Exception {
        for (int i = 0; i < keyCodes.length; i++) {
            GameEngine.lastKeyTime = 0;
            CMIDlet.game.keyPressed(keyCodes[i]);
            for (int frame = 0; frame < 2; frame++) {
                GameEngine.fullRepaint = true;
                GameEngine.needsRepaint = true;
                for (int wait = 0; wait < 100 && GameEngine.fullRepaint; wait++) {
                    Thread.sleep(10);
                }
            }
        }
    }

    private static int page() {
        return GameEngine.engine.currentPage;
    }

    /** Text of the instance-th element of a kind in a layer. */
    private static String shown(int layer, int kind, int instance) {
        RandomSource e = GameEngine.findSpriteByType(GameData.findSlot(layer), (byte) kind, instance);
        return new String(kind == 6 ? e.getText() : e.data);
    }

    /** From the main menu, the menu entry's page (through the wait page). */
    private static void open(int entry) throws Exception {
        for (int i = 0; i < entry; i++) {
            press(-2);
        }
        press(-5);
        Thread.sleep(200);
    }

    @Test
    public void a_nameIsTypedAndATakenOneRefused() throws Exception {
        open(0);
        assertEquals(10, page());
        assertEquals(5, GameEngine.engine.currentItems.length);
        press(-5);
        assertEquals(11, page());
        assertFalse(GameEngine.useAltKeyMap);
        press(-6);
        assertEquals(11, page());
        assertEquals(new String(GameData.text(303)), shown(1, 5, 1));
        // b by two presses of 2, o by three of 6; after the commit tick, 6 6 is n; delete takes it
        // back and a keyboard letter (code 85) ends the name.
        press('2', '2', '6', '6', '6');
        Thread.sleep(1800);
        press('6', '6');
        assertEquals("bon", shown(2, 6, 0));
        press(-3, 'b');
        assertEquals("bob", shown(2, 6, 0));
        press(-6);
        assertEquals(12, page());
        assertEquals("bob", new String(GameData.names[0]));
        press(-7, -2, -5);
        assertEquals(11, page());
        press('b', 'o', 'b', -6);
        assertEquals(11, page());
        assertEquals(new String(GameData.text(33)), new String(GameData.names[1]));
        press(-7, -7);
        assertEquals(3, page());
    }

    @Test
    public void b_gridIsChosenRowByRowAndItsPhraseShown() throws Exception {
        open(0);
        press(-5, -5);
        assertEquals(14, page());
        assertEquals(3, GameEngine.engine.currentItems.length);
        // Row 1: I wake, early, and stretch. Row 2 is done with its first choice (2).
        press(-5, -5, -2, -5, -2, -2, -5);
        assertEquals(2, GameState.cursor);
        // Row 3 in full, then left takes back its last cell from the empty row 4.
        press(-5, -5, -5, -3);
        assertEquals(2, GameState.cursor);
        assertEquals(-1, GameData.grids[0][2][2]);
        press(-2, -5);
        press(-5, -5, -5, -5, -5, -5);
        assertEquals(15, page());
        assertEquals("I wake early and stretch. Busy day! I eat bread with friends. I walk home at dusk. I sleep deeply till dawn.", shown(1, 5, 1));
        assertEquals(1, GameData.partsDone[0][0]);
        assertArrayEquals(new byte[] {2, -1, -1}, GameData.grids[0][1]);
        // Left on the phrase takes back its last choice.
        press(-3);
        assertEquals(14, page());
        assertEquals(-1, GameData.grids[0][4][2]);
        assertEquals(0, GameData.partsDone[0][0]);
        press(-5, -7, -7, -7);
    }

    @Test
    public void c_marksAreChosenAndAllCleared() throws Exception {
        open(0);
        press(-5);
        assertEquals(12, page());
        assertEquals(5, GameEngine.engine.currentItems.length);
        press(-2, -2, -5);
        assertEquals(16, page());
        assertEquals(5, GameEngine.engine.currentItems.length);
        press(-2, -2, -5);
        assertEquals(12, page());
        assertEquals(1, GameData.secondMarks[0]);
        assertEquals(1, GameData.partsDone[0][2]);
        press(-1, -5);
        assertEquals(4, GameEngine.engine.currentItems.length);
        assertEquals(-1, GameData.secondMarks[0]);
        assertEquals(-1, GameData.grids[0][0][0]);
        press(-7, -7);
    }

    @Test
    public void d_nameIsCleared() throws Exception {
        open(0);
        press(-1, -5);
        assertEquals(13, page());
        assertEquals(1, GameEngine.engine.currentItems.length);
        press(-5);
        assertEquals(10, page());
        assertEquals(new String(GameData.text(33)), new String(GameData.names[0]));
        press(-7);
    }

    /** Types a date into the eight fields from the first, as DDMMYYYY. */
    private static void typeDate(String date) throws Exception {
        for (int i = 0; i < 8; i++) {
            press(date.charAt(i));
        }
    }

    /** Types the date of that many days before today. */
    private static void typeDaysAgo(long days) throws Exception {
        Calendar birth = Calendar.getInstance();
        birth.setTimeInMillis(birth.getTimeInMillis() - days * 24 * 3600 * 1000);
        typeDate(String.format("%02d%02d%04d", birth.get(Calendar.DAY_OF_MONTH), birth.get(Calendar.MONTH) + 1, birth.get(Calendar.YEAR)));
    }

    @Test
    public void e_dateIsRefusedOrGivesItsThreeLevels() throws Exception {
        open(1);
        assertEquals(37, page());
        press(-6);
        assertEquals(new String(GameData.text(317)), shown(1, 5, 2));
        typeDate("01012999");
        press(-6);
        assertEquals(37, page());
        assertEquals(new String(GameData.text(318)), shown(1, 5, 2));
        // Left goes back to the first field; the date typed over it, its own digits too, is read.
        press(-3, -3, -3, -3, -3, -3, -3);
        typeDate("01012000");
        press(-6);
        assertEquals(38, page());
        assertArrayEquals(new int[] {1, 1, 2000}, GameState.date);
        assertEquals(true, shown(1, 5, 1).startsWith("Physical: "));
        // 21252 days is a whole number of each period: every level is 0.
        press(-7);
        typeDaysAgo(21252);
        press(-6);
        assertArrayEquals(new int[] {0, 0, 0}, GameData.biorhythmLevels);
        assertEquals(true, shown(1, 5, 1).startsWith("Physical: neutral\n"));
        // 20 days puts the emotional cycle at 257 degrees, low as the other two.
        press(-7);
        typeDaysAgo(20);
        press(-6);
        assertArrayEquals(new int[] {1, 1, 1}, GameData.biorhythmLevels);
        press(-7, -7);
        assertEquals(3, page());
    }

    /** 10 January to 5 March of one year is 54 days, and a date of today 0 days (not -1). */
    @Test
    public void f_dateOfTheCurrentYearCountsItsDays() {
        GameState.currentYear = 2026;
        GameState.currentMonth = 3;
        GameState.currentDay = 5;
        GameState.date = new int[] {10, 1, 2026};
        assertArrayEquals(new int[] {2, 1, 1}, GameState.computeLevels());
        GameState.currentMonth = 1;
        GameState.date = new int[] {5, 1, 2026};
        assertArrayEquals(new int[] {0, 0, 0}, GameState.computeLevels());
    }
}
