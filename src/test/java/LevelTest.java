import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The methods share one running game: the first run comes first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {
    /**
     * Reads a private static field of GameCanvasScreen.
     */
    static Object field(String name) throws Exception {
        Field f = GameCanvasScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void winTo16() {
        synchronized (GameCanvasBase.class) {
            // Every goal is filled to its quantity, then settle ends the level at the result
            // screen, state 16, with a score of 30000.
            Vector v = GameData.results.getEntries();
            for (int i = 0; i < v.size(); ++i) {
                ((SaveEntry) v.elementAt(i)).progress = ((SaveEntry) v.elementAt(i)).getQuantity();
            }

            GameData.score = 30000;
            GameData.settle();
        }

        GameHarness.waitForState(16);
    }

    @Test
    public void aTheLevelMapHasTwentyLevelsOnTwoPagesOnlyTheFirstOpen() throws Exception {
        GameHarness.toMainMenu();
        GameHarness.press(53);
        GameHarness.waitForState(13);
        // 20 levels: 16 on the first map page and 4 on the second.
        assertEquals(20, GameCanvasBase.packEntries.size());
        assertFalse(GameCanvasScreen.isLevelLocked(0));
        assertTrue(GameCanvasScreen.isLevelLocked(1));
        // Choosing the locked level 1 leaves the map open.
        GameHarness.press(54);
        GameHarness.press(53);
        assertEquals(13, GameCanvasBase.screenState);
        assertEquals(16, field("gridVisibleCount"));
        GameHarness.press(-7);
        assertEquals(1, field("gridPage"));
        assertEquals(4, field("gridVisibleCount"));
        GameHarness.press(-6);
        assertEquals(0, field("gridPage"));
        GameHarness.press(-6);
        GameHarness.waitForState(4);
    }

    @Test
    public void bTheGoalsPagesLeadThroughLoadingIntoPlay() {
        GameHarness.open(13);
        GameHarness.press(53);
        GameHarness.waitForState(10);
        assertEquals(0, GameData.getLevel());
        // Level 0 has three goals pages.
        assertEquals(3, GameHarness.toPlay());
        assertEquals(0, GameData.getPhase());
        assertEquals(15, GameData.moves);
        assertFalse(GameData.hintVisible);
        assertEquals(0, GameData.getScore());
    }

    @Test
    public void cTheResultScreenRetriesOpensTheMapOrTheNextLevel() {
        winTo16();
        // From the result screen, 53 alone retries level 0.
        GameHarness.press(53);
        GameHarness.waitForState(10);
        assertEquals(0, GameData.getLevel());
        GameHarness.toPlay();
        winTo16();
        // 54 then 53 opens the map.
        GameHarness.press(54);
        GameHarness.press(53);
        GameHarness.waitForState(13);
        GameHarness.press(53);
        GameHarness.waitForState(10);
        GameHarness.toPlay();
        winTo16();
        // 54 twice then 53 starts level 1.
        GameHarness.press(54);
        GameHarness.press(54);
        GameHarness.press(53);
        GameHarness.waitForState(10);
        assertEquals(1, GameData.getLevel());
    }

    @Test
    public void dStarsOpenLevelsAndTrophiesSurviveASaveAndLoad() throws Exception {
        // Level 0 holds 3 stars and a 30000 score from the wins in the test before.
        byte[][] arrays = {(byte[]) field("levelStars"), (byte[]) field("levelUnlocked"), (byte[]) field("trophyFlags")};
        int[] scores = (int[]) field("levelScores");
        synchronized (GameCanvasBase.class) {
            assertEquals(3, arrays[0][0]);
            GameCanvasScreen.unlockTrophy(4);
            scores[0] = 0;
            for (int i = 0; i < 3; ++i) {
                // All in-memory progress is wiped, so the checks below pass only if
                // saveGame(false) brings back what was stored.
                java.util.Arrays.fill(arrays[i], (byte) 0);
            }

            GameCanvasScreen.saveGame(false);
        }

        assertEquals(3, arrays[0][0]);
        assertEquals(30000, scores[0]);
        // Winning level 0 opened level 1 alone.
        assertFalse(GameCanvasScreen.isLevelLocked(1));
        assertTrue(GameCanvasScreen.isLevelLocked(2));
        // Trophy 4, unlocked before the wipe, comes back; trophy 3 was never set.
        assertEquals(1, arrays[2][4]);
        assertEquals(0, arrays[2][3]);
    }

    @Test
    public void eGoalLinesOfEachTypeAndTheStarScores() {
        synchronized (GameCanvasBase.class) {
            // Added as level 20 and removed right after loading, so the pack keeps its 20 levels
            // for the other tests.
            GameCanvasBase.packEntries.addElement(("moves 7\nstars 100 200\nmusic 3\nhint -1\nkinds 4\ngoal 0 2500\ngoal 1 12 6 0\n"
                    + "goal 2 2 1 1 3 3\ngoal 3 10\nboard\nj.......\n........\n........\n........\n........\n........\n........\n.......j\n").getBytes());
            GameData.loadLevel(20);
            GameCanvasBase.packEntries.removeElementAt(20);
            new MenuBuilder().build();
            Vector v = GameData.results.getEntries();
            StringBuffer goals = new StringBuffer();
            for (int i = 0; i < v.size(); ++i) {
                SaveEntry e = (SaveEntry) v.elementAt(i);
                goals.append(e.getType()).append(' ').append(e.getPoints()).append(' ').append(e.getQuantity()).append(' ').append(e.getFirstKind())
                        .append(' ').append(e.getFirstGrade()).append(' ').append(e.getSecondKind()).append(' ').append(e.getSecondGrade()).append('|');
            }

            // Fields per goal are type, points, quantity, first kind and grade, then second kind
            // and grade. The second number of each line fills both points and quantity, and
            // missing numbers are 0.
            assertEquals("0 2500 2500 0 0 0 0|1 12 12 6 0 0 0|2 2 2 1 1 3 3|3 10 10 0 0 0 0|", goals.toString());
            assertEquals(7, GameData.value("moves", 0));
            assertEquals(3, GameData.getMusicTrack());
            // 'j' marks a board cell with 1 and '.' with 0, so corners 0 and 63 are set.
            assertEquals("1 0 1", GameData.layout[0] + " " + GameData.layout[1] + " " + GameData.layout[63]);
            // With stars 100 200 in phase 2, a score below 100 still earns one star, 100 earns two
            // and 200 three; phase 3 earns none.
            int[] scores = {99, 100, 200};
            for (int i = 0; i < 3; ++i) {
                GameData.phase = 2;
                GameData.score = scores[i];
                assertEquals(i + 1, GameData.starCount());
            }

            GameData.phase = 3;
            assertEquals(0, GameData.starCount());
        }
    }
}
