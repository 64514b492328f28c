/*
 * Play tests either drive a running level through the harness or set up a known 8 by 8 board with
 * fresh and put and then call the match logic directly. Cell c sits at row c / 8 and column c % 8.
 * Direct changes are made while holding the GameCanvasBase class lock, and every wait happens
 * after it is released.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest {
    // Level n in play, its hint dismissed.
    static void play(int n) {
        if (GameHarness.canvas == null) {
            GameHarness.toMainMenu();
        }

        synchronized (GameCanvasBase.class) {
            GameCanvasScreen.startLevel(n);
        }

        GameHarness.waitForState(10);
        GameHarness.toPlay();
    }

    // Level n's goals on a board without runs (kinds 0-3 in pairs), play stopped; refills always the same.
    static void fresh(int n) {
        GameData.random.setSeed(n);
        // The pack is loaded only on the first call in a JVM.
        if (GameCanvasBase.packEntries == null) {
            GameCanvasBase.loadPack("/0");
        }

        GameData.loadLevel(n);
        new MenuBuilder().build();
        GameData.loadStep(1);
        for (int c = 0; c < 64; ++c) {
            // Row 0 reads 0,0,1,1,2,2,3,3 and each row below shifts every kind up by one, so
            // vertically adjacent cells always differ and no row holds three alike.
            GameData.kinds[c] = (byte) ((c % 8 / 2 + c / 8) % 4);
        }

        GameData.active = false;
        GameData.reset();
        GameData.cascade = 1;
        GameData.moves = 10;
        GameData.need = 0;
    }

    static void put(int kind, int grade, int... cells) {
        for (int i = 0; i < cells.length; ++i) {
            GameData.kinds[cells[i]] = (byte) kind;
            GameData.grades[cells[i]] = (byte) grade;
        }
    }

    static void assertKind(int kind, int... cells) {
        for (int i = 0; i < cells.length; ++i) {
            assertEquals("cell " + cells[i], kind, GameData.kinds[cells[i]]);
        }
    }

    static void assertSpecial(int cell, int kind, int grade) {
        assertEquals(kind, GameData.kinds[cell]);
        assertEquals(grade, GameData.grades[cell]);
    }

    static int progress(int goal) {
        return ((SaveEntry) GameData.results.getEntries().elementAt(goal)).progress;
    }

    static void waitPhase(int phase) {
        for (int i = 0; i < 100 && GameData.getPhase() != phase; ++i) {
            GameHarness.frames(1);
        }

        assertEquals(phase, GameData.getPhase());
    }

    static void tapCell(int c) {
        // Cells are 24 pixels wide, so cell 10 is tapped at its centre, BX + 60, BY + 36.
        GameHarness.tap(GameData.BX + c % 8 * 24 + 12, GameData.BY + c / 8 * 24 + 12);
    }

    @Test
    public void aPlayerSwapsWithKeysAndTaps() {
        play(0);
        synchronized (GameCanvasBase.class) {
            fresh(0);
            GameData.active = true;
            GameData.moves = 15;
            // Kind 0 at cell 10, under cell 2, means swapping 2 and 10 gives row 0 the run 0,0,0.
            put(0, 0, 10);
            GameCanvasScreen.selectedIndex = 0;
        }

        GameHarness.press(54);
        GameHarness.press(54);
        GameHarness.press(53);
        // Two presses of 54 move the selection from cell 0 to cell 2 and 53 picks it; after 56 the
        // board settles with one move spent.
        assertEquals(2, GameData.picked);
        GameHarness.press(56);
        waitPhase(0);
        assertTrue(GameData.getScore() >= 120);
        assertEquals(14, GameData.moves);
        synchronized (GameCanvasBase.class) {
            fresh(0);
            GameData.active = true;
            GameData.moves = 14;
            put(0, 0, 10);
        }

        tapCell(3);
        tapCell(4);
        // Swapping 3 and 4 forms no run, so their kinds come back, no move is spent and the pick
        // is cleared.
        assertKind(1, 3);
        assertKind(2, 4);
        assertEquals(14, GameData.moves);
        assertEquals(-1, GameData.picked);
        tapCell(2);
        tapCell(10);
        waitPhase(0);
        assertEquals(13, GameData.moves);
        assertTrue(GameData.getScore() >= 120);
    }

    @Test
    public void thePauseMenuResumesTheSameBoardRestartsOrLeaves() {
        play(0);
        byte[] board;
        synchronized (GameCanvasBase.class) {
            board = (byte[]) GameData.kinds.clone();
        }

        GameHarness.press(-6);
        GameHarness.waitForState(8);
        GameHarness.press(53);
        GameHarness.waitForState(11);
        assertArrayEquals(board, GameData.kinds);
        GameHarness.canvas.showNotify();
        GameHarness.waitForState(8);
        GameHarness.press(56);
        GameHarness.press(53);
        GameHarness.waitForState(10);
        play(0);
        GameHarness.press(-6);
        GameHarness.waitForState(8);
        GameHarness.press(56);
        GameHarness.press(56);
        GameHarness.press(53);
        GameHarness.waitForState(4);
    }

    @Test
    public void runsOfThreeFourFiveAndCrossingLeaveTheirSpecials() {
        synchronized (GameCanvasBase.class) {
            fresh(0);
            // Kind 5 forms a row of four at 0 to 3 and a column of four from 23 to 47. Kind 4
            // forms a row of three at 13 to 15, a row of five at 58 to 62, and an L joined at 32
            // (32 to 34 across; 32, 40, 48 down).
            put(5, 0, 0, 1, 2, 3, 23, 31, 39, 47);
            put(4, 0, 13, 14, 15, 58, 59, 60, 61, 62, 32, 33, 34, 40, 48);
            GameData.swapA = 1;
            GameData.swapB = 9;
            assertTrue(GameData.clearMatches());
            // The swapped cell 1 keeps grade 1 from the row of four, the column of four leaves
            // grade 3 at its top cell 23, the five leaves grade 5 at 58 and the L leaves grade 4
            // at its corner 32; the row of three leaves nothing.
            assertSpecial(1, 5, 1);
            assertSpecial(23, 5, 3);
            assertSpecial(58, 4, 5);
            assertSpecial(32, 4, 4);
            assertKind(-1, 0, 2, 3, 31, 39, 47, 13, 14, 15, 59, 60, 61, 62, 33, 34, 40, 48);
            // The runs hold 4 + 4 + 3 + 5 + 5 = 21 cells at 20 points each, the special cells
            // included.
            assertEquals(21 * 20, GameData.score);
            assertEquals(2, GameData.cascade);
        }
    }

    @Test
    public void specialsFireAndCombinationsCount() {
        synchronized (GameCanvasBase.class) {
            fresh(8);
            // Kind 5 runs down column 1 (9, 17, 25) and along row 4 (37 to 39), with a grade 1
            // piece at 17 and a grade 3 piece at 38.
            put(5, 0, 9, 25);
            put(5, 1, 17);
            put(5, 0, 37, 39);
            put(5, 3, 38);
            GameData.clearMatches();
            // The grade 1 piece at 17 empties row 2 (16 to 23) and the grade 3 piece at 38 empties
            // column 6 (6 down to 62); cell 8, outside both, keeps kind 1.
            assertKind(-1, 9, 25, 16, 19, 23, 37, 39, 6, 62);
            assertKind(1, 8);

            fresh(8);
            put(5, 0, 33, 35);
            put(5, 4, 34);
            GameData.clearMatches();
            // The grade 4 piece at 34 empties the 3 by 3 square around it, rows 3 to 5 of columns
            // 1 to 3, while cell 24 beside it keeps kind 3.
            assertKind(-1, 25, 26, 27, 41, 42, 43);
            assertKind(3, 24);

            fresh(8);
            put(0, 5, 0);
            // Traded with the kind 1 piece at cell 8, the grade 5 piece removes every kind 1 cell:
            // the 16 on this board plus itself gives 17 * 20.
            GameData.trySwap(0, 8);
            GameData.clearMatches();
            for (int c = 0; c < 64; ++c) {
                assertTrue(GameData.kinds[c] != 1);
            }

            assertEquals(17 * 20, GameData.score);

            fresh(8);
            put(0, 1, 27);
            put(0, 3, 28);
            // Swapping a grade 1 and a grade 3 piece empties row 3 and column 3, seen at their
            // ends 24, 31, 3 and 59, and counts 1 toward goal 0.
            GameData.trySwap(27, 28);
            GameData.clearMatches();
            assertEquals(1, progress(0));
            assertKind(-1, 24, 31, 3, 59);

            fresh(8);
            put(2, 5, 27, 28);
            // Two grade 5 pieces swapped together clear all 64 cells but add nothing to goal 0.
            GameData.trySwap(27, 28);
            GameData.clearMatches();
            assertEquals(0, progress(0));
            assertEquals(64 * 20, GameData.score);
        }
    }

    @Test
    public void jellyClearsIngredientsComeAndLeave() {
        synchronized (GameCanvasBase.class) {
            fresh(13);
            put(5, 0, 0, 1, 2);
            GameData.jelly[1] = 1;
            GameData.jelly[9] = 1;
            // The jelly under the run at cell 1 is cleared while the jelly at 9 below it stays,
            // and goal 0 rises to 1.
            GameData.clearMatches();
            assertEquals(0, GameData.jelly[1]);
            assertEquals(1, GameData.jelly[9]);
            assertEquals(1, progress(0));

            put(6, 0, 60, 52);
            // The kind 6 piece on the bottom row at 60 is removed and counted for goal 1, while
            // the one at 52 stays.
            assertTrue(GameData.dropIngredient());
            assertKind(-1, 60);
            assertKind(6, 52);
            assertEquals(1, progress(1));

            int above = GameData.kinds[44];
            // collapse drops 52's piece into 60 and 44's piece into 52.
            assertTrue(GameData.collapse());
            assertKind(6, 60);
            assertKind(above, 52);

            // With need 3, spawned 1 and cells 0 to 59 emptied, the refill must leave exactly
            // three kind 6 pieces, counting the one at 60, and a second collapse finds nothing to
            // move.
            GameData.need = 3;
            GameData.spawned = 1;
            for (int c = 0; c < 60; ++c) {
                GameData.kinds[c] = -1;
            }

            GameData.collapse();
            int ingredients = 0;
            for (int c = 0; c < 64; ++c) {
                assertTrue(GameData.kinds[c] >= 0);
                ingredients += GameData.kinds[c] == 6 ? 1 : 0;
            }

            assertEquals(3, ingredients);
            assertFalse(GameData.collapse());
        }
    }

    @Test
    public void theSettledBoardIsWonLostOrReshuffled() {
        play(0);
        synchronized (GameCanvasBase.class) {
            fresh(0);
            for (int c = 0; c < 64; ++c) {
                // Even rows read 0,1,0,1 and odd rows 2,3,2,3, a board with no possible move.
                GameData.kinds[c] = (byte) (c % 2 + c / 8 % 2 * 2);
            }

            assertEquals(-1, GameData.findMove());
            // settle reshuffles it into a board that has a move, keeps each kind's count of 16 and
            // sets phase 1.
            GameData.settle();
            assertTrue(GameData.findMove() >= 0);
            assertEquals(1, GameData.getPhase());
            int[] count = new int[4];
            for (int c = 0; c < 64; ++c) {
                ++count[GameData.kinds[c]];
            }

            assertEquals(16, count[0]);
            assertEquals(16, count[3]);

            fresh(0);
            GameData.active = true;
            // From a score of 990, the run made by the swap leads to phase 2, state 16 and a
            // cleared level.
            GameData.score = 990;
            put(0, 0, 10);
            GameData.trySwap(2, 10);
        }

        waitPhase(2);
        GameHarness.waitForState(16);
        assertTrue(GameData.isCleared());
        play(0);
        synchronized (GameCanvasBase.class) {
            fresh(5);
            GameData.active = true;
            // With one move left on level 5, the same swap leads to phase 3 and state 16 without
            // clearing the level.
            GameData.moves = 1;
            put(0, 0, 10);
            GameData.trySwap(2, 10);
        }

        waitPhase(3);
        GameHarness.waitForState(16);
        assertFalse(GameData.isCleared());
    }
}
