/*
 * Acts as the MIDlet entry point: the first startApp builds and starts the game canvas, and later
 * calls only resume it.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet {
    private GameCanvasScreen screen;

    protected void startApp() {
        if (screen == null) {
            screen = new GameCanvasScreen(this, Display.getDisplay(this));
            screen.init();
        } else {
            screen.onResume();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
