/*
 * Test helpers start the game once per JVM and feed it timed key and pointer events, each followed
 * by 70 ms frames of waiting so the game loop can react. waitForState polls the screen state with
 * a 30 second limit, and toMainMenu and toPlay chain these steps into longer routes.
 */
import static org.junit.Assert.fail;

import org.microemu.app.Headless;

// Runs the real GameMidlet in MicroEmulator's headless mode and drives it as a player does.
public class GameHarness {
    static GameCanvasScreen canvas;

    static void start() {
        start("320", "240");
    }

    static void start(String width, String height) {
        // canvas is static, so later calls reuse the running game and ignore the size they pass.
        if (canvas == null) {
            Headless.main(new String[]{"--usesystemclassloader", "--resizableDevice", width, height, "GameMidlet"});
            long end = System.currentTimeMillis() + 30000;
            // If no instance appears within 30 seconds, canvas ends null.
            while (GameCanvasBase.instance == null && System.currentTimeMillis() < end) {
                frames(1);
            }

            canvas = (GameCanvasScreen) GameCanvasBase.instance;
        }
    }

    static void waitForState(int state) {
        long end = System.currentTimeMillis() + 30000;
        while (GameCanvasBase.screenState != state) {
            if (System.currentTimeMillis() > end) {
                fail("state " + GameCanvasBase.screenState + " instead of " + state);
            }

            frames(1);
        }

        // Three extra frames let the new screen draw and settle before the test acts.
        frames(3);
    }

    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frames(2);
        canvas.keyReleased(keyCode);
        frames(3);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        frames(2);
        canvas.pointerReleased(x, y);
        frames(3);
    }

    static void frames(int n) {
        try {
            Thread.sleep(70L * n);
        } catch (InterruptedException e) {
        }
    }

    static void toMainMenu() {
        start();
        waitForState(1);
        press(53);
        waitForState(2);
        press(53);
        waitForState(3);
        press(53);
        waitForState(4);
    }

    static void open(int state) {
        // The state is set while holding the GameCanvasBase class lock, which the tests also hold
        // around each direct change to game data.
        synchronized (GameCanvasBase.class) {
            GameCanvasScreen.setState(state);
        }

        waitForState(state);
    }

    // From the goals pages into play, the hint dismissed; returns the number of pages.
    static int toPlay() {
        int pages = 0;
        // Key -7 is pressed for as long as the state stays 10, counting each press.
        while (GameCanvasBase.screenState == 10) {
            press(-7);
            ++pages;
        }

        waitForState(11);
        if (GameData.hintVisible) {
            press(-7);
        }

        return pages;
    }
}
