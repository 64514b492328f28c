/*
 * Menu tests walk the running game's screens with key presses and pointer taps. They check the
 * state reached and its side effects: the saved language byte in memory and in the record store,
 * the sound switch and its label. choose moves down item times with key 56, confirms with 53 and
 * waits for the expected state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The methods share one running game: the first run comes first, the exit last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static void choose(int item, int state) {
        for (int i = 0; i < item; ++i) {
            GameHarness.press(56);
        }

        GameHarness.press(53);
        GameHarness.waitForState(state);
    }

    @Test
    public void aFirstRunLanguageIsSavedThenTheSoundQuestion() throws Exception {
        GameHarness.start();
        GameHarness.waitForState(1);
        // Item 1 on state 1 loads string 14 as "Jouer" and stores 1 both in saveBuffer and in the
        // first byte of record 1.
        choose(1, 2);
        assertEquals("Jouer", TextRenderer.getString(14));
        assertEquals(1, GameCanvasScreen.saveBuffer[0]);
        RecordStore rs = RecordStore.openRecordStore("/bb_rec.sav", false);
        assertEquals(1, rs.getRecord(1)[0]);
        rs.closeRecordStore();
        choose(0, 3);
        // On state 2, item 0 turns sound off and item 1 turns it on.
        assertFalse(GameCanvasBase.isSoundEnabled());
        GameHarness.open(2);
        choose(1, 3);
        assertTrue(GameCanvasBase.isSoundEnabled());
    }

    @Test
    public void bOptionsSoundLanguageHelpAboutBack() {
        GameHarness.open(6);
        boolean sound = GameCanvasBase.isSoundEnabled();
        GameHarness.press(53);
        assertEquals(!sound, GameCanvasBase.isSoundEnabled());
        // The first label shows string 12 if sound was on before the toggle, or 11 if it was off.
        assertEquals(TextRenderer.getString(sound ? 12 : 11), ScreenBackground.labels[0]);
        choose(1, 1);
        GameHarness.press(-7);
        GameHarness.waitForState(6);
        choose(2, 7);
        GameHarness.open(6);
        choose(3, 12);
        GameHarness.open(6);
        GameHarness.press(-7);
        GameHarness.waitForState(4);
    }

    @Test
    public void dPauseAndLevelMapQuestionsReachTheMap() {
        GameHarness.open(115);
        choose(1, 13);
        GameHarness.open(14);
        choose(0, 13);
    }

    @Test
    public void zMainMenuPlayOptionsByTapExit() {
        GameHarness.open(4);
        choose(0, 13);
        GameHarness.open(4);
        int[] b = ScreenBackground.box(0);
        // A release with no press before it does nothing, so the state stays 4.
        GameHarness.canvas.pointerReleased(b[0] + 1, b[1] + 1);
        GameHarness.frames(3);
        assertEquals(4, GameCanvasBase.screenState);
        b = ScreenBackground.box(1);
        GameHarness.tap(b[0] + b[2] / 2, b[1] + b[3] / 2);
        GameHarness.waitForState(6);
        GameHarness.open(4);
        choose(2, 15);
        GameHarness.press(-6);
        GameHarness.waitForState(4);
        choose(2, 15);
        GameHarness.press(56);
        // The extra press plus choose's one move gives two moves down before confirming, which
        // ends in state -1.
        choose(1, -1);
    }
}
