/*
 * A 240 by 320 device stays in state 0 and one press ends it; start resizes only when it boots
 * first.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PortraitTest {
    @Test
    public void aPortraitScreenShowsTheMessageAndAPressEndsTheGame() {
        GameHarness.start("240", "320");
        GameHarness.frames(60);
        assertEquals(0, GameCanvasBase.screenState);
        GameHarness.press(53);
        GameHarness.frames(5);
        assertEquals(-1, GameCanvasBase.screenState);
    }
}
