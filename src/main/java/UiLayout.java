/*
 * Two separate jobs live here. One draws a resizable frame from nine sheet pieces, alongside an
 * animated sheet item for instances. The other is a single MIDI sound channel kept in static
 * state: playSound only records a request, and updateSounds later stops the current player, reuses
 * or creates a cached player for that sound and starts it. initSounds must run before loadSound
 * and updateSounds, since it allocates the arrays they index.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class UiLayout {
    public int posX;
    public int posY;
    private ListItemRenderer sheet;
    private int frame;
    private int tick;
    private static byte[][] sounds;
    private static Player[] players;
    private static Player current;
    private static int request = -1;
    private static int loopCount;
    private static int volume;
    private static boolean noDevice;

    // Pieces in reading order; the inside and the edges are drawn before the corners.
    public static void drawFrame(Graphics g, ListItemRenderer sheet, int left, int top, int right, int bottom, int centre, int topLeft, int topRight, int bottomLeft, int bottomRight, int topEdge, int bottomEdge, int leftEdge, int rightEdge) {
        // The thickness of all four borders comes from the top-left piece's size.
        int w = sheet.getWidth(topLeft);
        int h = sheet.getHeight(topLeft);
        int[] xs = {left, left + w, right - w, right};
        int[] ys = {top, top + h, bottom - h, bottom};
        int[] parts = {topLeft, topEdge, topRight, leftEdge, centre, rightEdge, bottomLeft, bottomEdge, bottomRight};
        for (int j = 0; j < 9; ++j) {
            // k picks a cell of the 3 by 3 grid, with column k % 3 and row k / 3 bounded by xs and
            // ys, so the centre, k = 4, spans left + w to right - w.
            int k = "413570268".charAt(j) - '0';
            int p = parts[k];
            int pw = sheet.getWidth(p);
            int ph = sheet.getHeight(p);
            int x1 = xs[k % 3 + 1];
            int y1 = ys[k / 3 + 1];
            for (int y = ys[k / 3]; y < y1; y += ph) {
                for (int x = xs[k % 3]; x < x1; x += pw) {
                    // Tiles step by the piece size, and Math.min pulls the last tile back so it
                    // ends exactly at the cell edge, overlapping the previous tile instead of
                    // overrunning.
                    sheet.drawFrame(g, p, Math.min(x, x1 - pw), Math.min(y, y1 - ph), 0);
                }
            }
        }
    }

    public void setSheet(ListItemRenderer s) {
        sheet = s;
    }

    public ListItemRenderer getSheet() {
        return sheet;
    }

    public void setAnimation(int a) {
        frame = 0;
        tick = 0;
    }

    public int getFrame() {
        return frame;
    }

    public void moveTo(int x, int y) {
        posX = x;
        posY = y;
    }

    public void animate() {
        // The frame advances on every fourth call and wraps to 0 after the sheet's last frame.
        if (++tick % 4 == 0) {
            frame = (frame + 1) % sheet.frames.length;
        }
    }

    public void refresh() {
        sheet.drawFrame(GameCanvasBase.canvasGraphics, frame, posX, posY, 0);
    }

    public static void initSounds(int n) {
        sounds = new byte[n][];
        players = new Player[n];
    }

    public static void loadSound(String pack, int i) {
        sounds[i] = GameCanvasBase.readResource(pack + "/" + i);
    }

    public static void playSound(int channel, int sound, int count, int vol, int priority) {
        request = sound;
        // A count of 0 becomes -1, which MMAPI treats as looping forever. A later call made before
        // updateSounds replaces this request.
        loopCount = count == 0 ? -1 : count;
        volume = vol;
    }

    public static boolean isPlaying(int channel) {
        // Only the player started most recently is tracked.
        return current != null && current.getState() == Player.STARTED;
    }

    public static void stopSounds() {
        request = -1;
        try {
            if (isPlaying(0)) {
                current.stop();
            }
        } catch (Exception e) {
        }
    }

    public static void releaseSounds() {
        stopSounds();
        // Closing every cached player and clearing noDevice lets the next request try a new
        // player.
        for (int i = 0; players != null && i < players.length; ++i) {
            if (players[i] != null) {
                players[i].close();
                players[i] = null;
            }
        }

        current = null;
        noDevice = false;
    }

    // A player ends CLOSED after its last loop and is made again; MicroEmulator hands back a CLOSED
    // player when there is no MIDI device, so the sound stays off until releaseSounds.
    public static void updateSounds() {
        int s = request;
        request = -1;
        if (s >= 0 && GameCanvasBase.isSoundEnabled() && !noDevice) {
            try {
                // Stopping first matters because MMAPI rejects setLoopCount on a started player,
                // which p can be when the same sound is requested again.
                stopSounds();
                Player p = players[s];
                if (p == null || p.getState() == Player.CLOSED) {
                    p = players[s] = Manager.createPlayer(new ByteArrayInputStream(sounds[s]), "audio/midi");
                    if (p.getState() == Player.CLOSED) {
                        noDevice = true;
                        return;
                    }
                }

                p.realize();
                p.setLoopCount(loopCount);
                // MMAPI makes the volume control optional, so a missing one leaves the level as it
                // was.
                VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
                if (vc != null) {
                    vc.setLevel(volume);
                }

                p.start();
                current = p;
            } catch (Exception e) {
            }
        }
    }
}
