/*
 * Starts the game through a harness, checks for a 320 by 240 canvas, then waits for state 9,
 * reached no sooner than three seconds, and then state 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenLoadingThenLanguageMenu() {
        // Read before start, so the 3000 ms bound counts from launch.
        long started = System.currentTimeMillis();
        GameHarness.start();
        assertEquals(320, GameHarness.canvas.getWidth());
        assertEquals(240, GameHarness.canvas.getHeight());
        GameHarness.waitForState(9);
        assertTrue(System.currentTimeMillis() - started >= 3000);
        GameHarness.waitForState(1);
        assertEquals("English", TextRenderer.getString(5));
    }
}
