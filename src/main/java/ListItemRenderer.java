/*
 * Loads frame sheets from resources under /3/ as lists of coloured rectangles and caches them by
 * id. A frame is drawn as a filled box with an optional inner box in its middle third.
 */
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class ListItemRenderer {
    private static final Hashtable cache = new Hashtable();
    int[][] frames;

    // Sheet file: one frame a line, "width height colour [inner]", sizes decimal, colours hex RRGGBB.
    public static ListItemRenderer load(int id) {
        Integer key = new Integer(id);
        ListItemRenderer r = (ListItemRenderer) cache.get(key);
        if (r == null) {
            byte[] b = GameCanvasBase.readResource("/3/" + id);
            Vector v = new Vector();
            int[] f = new int[4];
            int n = 0;
            int value = -1;
            // The loop runs one byte past the end as a newline so the last line is flushed. value
            // is -1 until a digit arrives, and the first two fields are read in decimal, the rest
            // in hex.
            for (int i = 0; i <= b.length; ++i) {
                char c = i < b.length ? (char) b[i] : '\n';
                int radix = n < 2 ? 10 : 16;
                int d = Character.digit(c, radix);
                if (d >= 0) {
                    value = (value < 0 ? 0 : value * radix) + d;
                } else {
                    if (value >= 0) {
                        f[n++] = value;
                        value = -1;
                    }

                    if (c == '\n' && n > 0) {
                        // A line without a fourth number gets -1, which drawFrame takes as no
                        // inner box. For example, "24 24 FF0000" gives {24, 24, 0xFF0000, -1}.
                        v.addElement(new int[]{f[0], f[1], f[2], n > 3 ? f[3] : -1});
                        n = 0;
                    }
                }
            }

            r = new ListItemRenderer();
            r.frames = new int[v.size()][];
            v.copyInto(r.frames);
            // Later loads of the same id return this object until releaseCache empties the cache.
            cache.put(key, r);
        }

        return r;
    }

    public static void releaseCache() {
        cache.clear();
    }

    public int getWidth(int f) {
        return frames[f][0];
    }

    public int getHeight(int f) {
        return frames[f][1];
    }

    public void drawFrame(Graphics g, int f, int x, int y, int flags) {
        int[] a = frames[f];
        g.setClip(0, 0, 320, 240);
        g.setColor(a[2]);
        g.fillRect(x, y, a[0], a[1]);
        if (a[3] >= 0) {
            g.setColor(a[3]);
            // The inner box covers the middle third. For a 24-pixel frame at x, it spans x+8 to
            // x+16.
            g.fillRect(x + a[0] / 3, y + a[1] / 3, a[0] / 3, a[1] / 3);
        }
    }

    public void measureFrame(int[] out, int f, int x, int y, int flags) {
        out[0] = x;
        out[1] = y;
        out[2] = getWidth(f);
        out[3] = getHeight(f);
    }

    public void frameBoundsAt(int[] out, int f, int part, int x, int y, int flags) {
        measureFrame(out, f, x, y, flags);
        // Turns the width and height into the right and bottom edges, giving x, y, x+w, y+h.
        out[2] += x;
        out[3] += y;
    }
}
