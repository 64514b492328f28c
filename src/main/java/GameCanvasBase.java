/*
 * Runs a fixed-rate game loop on its own thread that draws each frame into an off-screen image and
 * copies it to a full-screen canvas. Key and pointer callbacks write into pending state under the
 * class lock. Each pass of the loop takes the same lock, moves pending state into the per-frame
 * snapshot that the static query methods read, and calls the subclass paint(). Setting screenState
 * to -1 ends the loop and the MIDlet. The class also reads whole resources into byte arrays and
 * loads a numbered resource pack.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public abstract class GameCanvasBase extends Canvas implements Runnable {
    /**
     * Set by the constructor, so it holds the most recently built canvas.
     */
    public static GameCanvasBase instance;
    public static Graphics canvasGraphics;
    /**
     * The run loop checks only for -1, which makes it notify the MIDlet it is destroyed and
     * return.
     */
    public static int screenState;
    /**
     * Filled by loadPack in index order, so element n holds the bytes of resource "name/n".
     */
    static Vector packEntries;
    private static int screenWidth;
    private static int screenHeight;
    private static int frameRate;
    private static int timerPeriod;
    private static boolean soundEnabled;
    /**
     * Indexed by logical key; the slot holds a device key code, and 0 means unbound. keyOf never
     * searches slot 0, so logical key 0 stands for an unbound code.
     */
    private static final int[] boundCodes;
    private static final boolean[] boundRepeats;
    /**
     * The three masks use one bit per logical key. keysPressed is this frame's snapshot,
     * keysPending collects events since the last frame, and keysHeld tracks keys that are down
     * now.
     */
    private static int keysPressed;
    private static int keysPending;
    private static int keysHeld;
    private static boolean pointerIsDown;
    private static int pointerX;
    private static int pointerY;
    /**
     * The pointer arrays each hold a flag, then x, then y. The pending pair is written by
     * callbacks and copied into these frame arrays once per loop pass.
     */
    private static final int[] pointerPress;
    private static final int[] pointerRelease;
    private static final int[] pendingPress;
    private static final int[] pendingRelease;
    /**
     * These are stored as Object and cast to MIDlet and Display where they are used.
     */
    private final Object midlet;
    private final Object display;
    private Image buffer;

    public GameCanvasBase(Object midlet, Object display) {
        this.midlet = midlet;
        this.display = display;
        instance = this;
    }

    public abstract void paint();

    public void init() {
        setFullScreenMode(true);
        // The buffer is sized from the values at the time init runs, so size setters must be
        // called before init to take effect.
        buffer = Image.createImage(screenWidth, screenHeight);
        canvasGraphics = buffer.getGraphics();
        ((Display) display).setCurrent(this);
        // The thread starts last so that the buffer and canvasGraphics exist before the first
        // paint().
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            long frameStart = System.currentTimeMillis();
            // This is the same lock the input callbacks take, so a frame never sees half of an
            // event.
            synchronized (GameCanvasBase.class) {
                if (screenState == -1) {
                    ((MIDlet) midlet).notifyDestroyed();
                    return;
                }

                // A press or release reported during the frame becomes visible for exactly one
                // frame, then pending starts empty again.
                keysPressed = keysPending;
                keysPending = 0;
                latchPointer(pointerPress, pendingPress);
                latchPointer(pointerRelease, pendingRelease);
                paint();
            }

            repaint();
            serviceRepaints();
            // The frame budget is timerPeriod / frameRate in integer milliseconds. With the
            // defaults 1000/15 that is 66 ms; if 20 ms were spent, it sleeps 46 ms.
            long rest = timerPeriod / frameRate - (System.currentTimeMillis() - frameStart);
            try {
                // The sleep never goes below 1 ms, even when a frame overruns, so other threads
                // still get time.
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Only the pending flag is cleared. The stale coordinates are harmless because queries check
     * the flag first.
     */
    private static void latchPointer(int[] frame, int[] pending) {
        frame[0] = pending[0];
        frame[1] = pending[1];
        frame[2] = pending[2];
        pending[0] = 0;
    }

    protected void paint(Graphics g) {
        // The null check covers a repaint that arrives before init has created the buffer.
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    protected void showNotify() {
        synchronized (GameCanvasBase.class) {
            // Runs update under the loop's lock so it cannot interleave with a frame.
            update();
        }
    }

    public void update() {
    }

    public void onResume() {
    }

    public static void setScreenWidth(int width) {
        screenWidth = width;
    }

    public static void setScreenHeight(int height) {
        screenHeight = height;
    }

    public static void setFrameRate(int fps) {
        frameRate = fps;
    }

    public static void setTimerPeriod(int ms) {
        timerPeriod = ms;
    }

    public static void bindKey(boolean repeat, int keyCode, int key) {
        // key must be below 20, the array size set in the static block.
        boundCodes[key] = keyCode;
        boundRepeats[key] = repeat;
    }

    public static void clearKeyBindings() {
        for (int i = 0; i < boundCodes.length; ++i) {
            boundCodes[i] = 0;
            boundRepeats[i] = false;
        }
    }

    /**
     * This is a linear search from slot 1. If two slots share a code, the lowest index wins, and 0
     * is returned when nothing matches.
     */
    private static int keyOf(int keyCode) {
        for (int i = 1; i < boundCodes.length; ++i) {
            if (boundCodes[i] == keyCode) {
                return i;
            }
        }

        return 0;
    }

    public void keyPressed(int keyCode) {
        synchronized (GameCanvasBase.class) {
            // The shift binds tighter than &, so this is (1 << key) & ~1. Masking out bit 0 keeps
            // unbound keys from ever being held.
            keysHeld |= 1 << keyOf(keyCode) & ~1;
        }
    }

    public void keyRepeated(int keyCode) {
        int key = keyOf(keyCode);
        synchronized (GameCanvasBase.class) {
            // Only bound keys flagged as repeating register a repeat, and a repeat adds a press
            // straight away without waiting for a release.
            if (key > 0 && boundRepeats[key]) {
                keysPending |= 1 << key;
            }
        }
    }

    // A key counts as pressed when it is let go, so a soft key is lit while held and acts on release.
    public void keyReleased(int keyCode) {
        int bit = 1 << keyOf(keyCode);
        synchronized (GameCanvasBase.class) {
            // Masking with keysHeld drops releases whose press was not recorded, such as unbound
            // keys or keys cleared by resetKeys in between.
            keysPending |= keysHeld & bit;
            keysHeld &= ~bit;
        }
    }

    public static boolean wasKeyPressed(int key) {
        // This reads the latched snapshot, so it answers the same way for the whole frame.
        return (keysPressed & 1 << key) != 0;
    }

    public static boolean isKeyHeld(int key) {
        return (keysHeld & 1 << key) != 0;
    }

    public static boolean isAnyKeyPressed() {
        // A pointer press latched this frame counts as a key press here.
        return keysPressed != 0 || pointerPress[0] != 0;
    }

    public static boolean isUpPressed() {
        // Each direction accepts two logical slots; for example, up is slot 1 or slot 8.
        return wasKeyPressed(1) || wasKeyPressed(8);
    }

    public static boolean isDownPressed() {
        return wasKeyPressed(2) || wasKeyPressed(14);
    }

    public static boolean isLeftPressed() {
        return wasKeyPressed(3) || wasKeyPressed(10);
    }

    public static boolean isRightPressed() {
        return wasKeyPressed(4) || wasKeyPressed(12);
    }

    public static boolean isFirePressed() {
        return wasKeyPressed(5) || wasKeyPressed(11);
    }

    /**
     * Clearing keysHeld as well means a key that is down during a reset does not fire when it is
     * later let go.
     */
    public static void resetKeys() {
        keysPressed = 0;
        keysPending = 0;
        keysHeld = 0;
    }

    protected void pointerPressed(int x, int y) {
        synchronized (GameCanvasBase.class) {
            pointerIsDown = true;
            pointerX = x;
            pointerY = y;
            // The live position and the pending press are both updated. The press is seen by the
            // game only after the next latch.
            pendingPress[0] = 1;
            pendingPress[1] = x;
            pendingPress[2] = y;
        }
    }

    protected void pointerDragged(int x, int y) {
        synchronized (GameCanvasBase.class) {
            // Dragging moves only the live position that pointerDownIn reads; it latches nothing.
            pointerX = x;
            pointerY = y;
        }
    }

    protected void pointerReleased(int x, int y) {
        synchronized (GameCanvasBase.class) {
            pointerIsDown = false;
            pendingRelease[0] = 1;
            pendingRelease[1] = x;
            pendingRelease[2] = y;
        }
    }

    private static boolean inside(int px, int py, int x, int y, int w, int h) {
        // The rectangle is half-open. With x = 122 and w = 24, px from 122 to 145 is inside and
        // 146 is not.
        return px >= x && py >= y && px < x + w && py < y + h;
    }

    public static boolean pointerPressedIn(int x, int y, int w, int h) {
        return pointerPress[0] != 0 && inside(pointerPress[1], pointerPress[2], x, y, w, h);
    }

    public static boolean pointerReleasedIn(int x, int y, int w, int h) {
        return pointerRelease[0] != 0 && inside(pointerRelease[1], pointerRelease[2], x, y, w, h);
    }

    public static boolean pointerDownIn(int x, int y, int w, int h) {
        // This uses the live position rather than the latched one, so it follows drags within the
        // frame.
        return pointerIsDown && inside(pointerX, pointerY, x, y, w, h);
    }

    public static void resetPointer() {
        // Both frame and pending flags are cleared, so a tap made just before the reset is not
        // seen in the next frame either.
        pointerPress[0] = 0;
        pointerRelease[0] = 0;
        pendingPress[0] = 0;
        pendingRelease[0] = 0;
    }

    public static void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    public static boolean isSoundEnabled() {
        return soundEnabled;
    }

    public static void writeByte(byte[] data, int offset, int value) {
        data[offset] = (byte) value;
    }

    public static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    public static int readShort(byte[] data, int offset) {
        // The value is little-endian, with the low byte read unsigned and the high byte signed.
        // Bytes 0x34, 0x12 give 0x1234, and 0xFF, 0xFF give -1.
        return (data[offset] & 0xFF) | data[offset + 1] << 8;
    }

    static byte[] readResource(String name) {
        InputStream in = GameCanvasBase.class.getResourceAsStream(name);
        // A missing resource gives null, which is also what loadPack uses to stop.
        if (in == null) {
            return null;
        }

        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            // Reading stops when read returns 0 or -1.
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }

            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            // Any read failure also yields null, so callers cannot tell it apart from a missing
            // resource.
            return null;
        }
    }

    /**
     * Resources are read as name/0, name/1, and so on up to the first index that is missing, so a
     * gap in the numbering ends the pack. Each call replaces the previous vector.
     */
    public static void loadPack(String name) {
        packEntries = new Vector();
        byte[] entry;
        while ((entry = readResource(name + "/" + packEntries.size())) != null) {
            packEntries.addElement(entry);
        }
    }

    static {
        // The defaults are a 320x240 buffer, 15 frames per second, a 1000 ms timer period and
        // sound on.
        screenWidth = 320;
        screenHeight = 240;
        frameRate = 15;
        timerPeriod = 1000;
        soundEnabled = true;
        boundCodes = new int[20];
        boundRepeats = new boolean[20];
        pointerPress = new int[3];
        pointerRelease = new int[3];
        pendingPress = new int[3];
        pendingRelease = new int[3];
    }
}
