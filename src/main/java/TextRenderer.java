/*
 * Static text services share one state: a string table loaded per language from pack /1, a chosen
 * system font, the line count of the last wrap, and a scrolling text box. wrapText breaks text to
 * a pixel width and stores the line count, which drawLines and layoutText read straight after
 * their own wrap. drawScrollText redraws the box on each call and moves the scroll by one pixel.
 * The class also replaces marks in strings and loads pack images.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TextRenderer {
    public static String[] strings;
    public static boolean noFooterBackground;
    private static int language;
    private static final Font[] fonts = new Font[1];
    private static Font font;
    private static int lines;
    private static int boxX;
    private static int boxY;
    private static int boxW;
    private static int boxH;
    private static int boxTextHeight;
    private static int scroll;

    public static void loadLanguage(int n) {
        language = n;
        Vector v = new Vector();
        try {
            // The resource is read as UTF-8 and cut at each newline. The piece after the last
            // newline is kept even when empty, and if reading fails the table holds whatever lines
            // were collected, possibly none.
            String s = new String(GameCanvasBase.readResource("/1/" + n), "UTF-8");
            int start = 0;
            int end;
            while ((end = s.indexOf('\n', start)) >= 0) {
                v.addElement(s.substring(start, end));
                start = end + 1;
            }

            v.addElement(s.substring(start));
        } catch (Exception e) {
        }

        strings = new String[v.size()];
        v.copyInto(strings);
    }

    public static boolean isLanguageLoaded() {
        return strings != null;
    }

    /**
     * After freeResources the table is reloaded on demand in the language last passed to
     * loadLanguage.
     */
    public static String getString(int id) {
        if (strings == null) {
            loadLanguage(language);
        }

        return strings[id];
    }

    public static void freeResources() {
        strings = null;
    }

    public static void loadFont(int id, int style) {
        // Slot id holds a medium system font of the given style; setFont must pick a loaded slot
        // before any wrap or draw, since those use the current font.
        fonts[id] = Font.getFont(Font.FACE_SYSTEM, style, Font.SIZE_MEDIUM);
    }

    public static void setFont(int id) {
        font = fonts[id];
    }

    public static int fontHeight() {
        return font.getHeight();
    }

    public static int lineHeight() {
        // Two pixels of spacing are added below each line.
        return fontHeight() + 2;
    }

    public static int lineHeightOf(int id) {
        return fonts[id].getHeight() + 2;
    }

    public static int baselineOffset(int id) {
        return fonts[id].getBaselinePosition();
    }

    public static void fillBackground(Graphics g, int x, int y, int w, int h) {
        // Only narrows the clip to the box, so anything drawn next is cut at the box edges.
        g.setClip(x, y, w, h);
    }

    public static void drawText(String text, Graphics g, int width, int x, int y, int anchor) {
        // 999 acts as a cap, which drawLines lowers to the real wrapped line count.
        drawLines(text, g, width, x, y, 0, 999, anchor);
    }

    // Breaks at the last space that fits, or inside a word wider than the width.
    public static String wrapText(String text, int width) {
        // added counts the newlines inserted into out, which shift later positions by that many. A
        // space turned into a newline shifts nothing.
        char[] c = text.toCharArray();
        StringBuffer out = new StringBuffer(text);
        int start = 0;
        int space = -1;
        int added = 0;
        lines = 1;
        for (int i = 0; i < c.length; ++i) {
            if (c[i] == '\n') {
                start = i + 1;
                space = -1;
                ++lines;
            } else if (c[i] == ' ') {
                space = i;
            } else if (i > start && font.charsWidth(c, start, i + 1 - start) > width) {
                ++lines;
                if (space > start) {
                    out.setCharAt(space + added, '\n');
                    start = space + 1;
                } else {
                    out.insert(i + added++, '\n');
                    start = i;
                }

                space = -1;
                // Stepping i back measures the same character again against the new line. For a
                // too-wide "ab cd", the space at 2 becomes a newline, start moves to 3, and "cd"
                // is measured afresh.
                --i;
            }
        }

        return out.toString();
    }

    public static int lineCount() {
        return lines;
    }

    public static void drawLines(String text, Graphics g, int width, int x, int y, int first, int count, int anchor) {
        String s = wrapText(text, width);
        // lines was set by the wrap just above; count is trimmed so first + count never passes the
        // last line.
        if (count > lines - first) {
            count = lines - first;
        }

        int lh = lineHeight();
        if ((anchor & Graphics.BOTTOM) != 0) {
            // The block is lifted by its full height for BOTTOM or by half for VCENTER, so 3 lines
            // of height 18 move up 54 or 27.
            y -= count * lh;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= count * lh / 2;
        }

        // Only the horizontal anchor bits are kept, and each line is placed with TOP, defaulting
        // to LEFT when no horizontal bit was given.
        int h = anchor & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        g.setColor(0xFFFFFF);
        g.setFont(font);
        int n = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() || s.charAt(i) == '\n') {
                if (n >= first && n < first + count) {
                    g.drawString(s.substring(start, i), x, y + (n - first) * lh, Graphics.TOP | (h == 0 ? Graphics.LEFT : h));
                }

                ++n;
                start = i + 1;
            }
        }
    }

    public static void layoutText(String text, int w, int h, int x, int y) {
        boxX = x;
        boxY = y;
        boxW = w;
        boxH = h;
        scroll = 0;
        wrapText(text, w);
        // The height comes from the line count that wrapText has just stored.
        boxTextHeight = lines * lineHeight();
    }

    public static int layoutHeight() {
        return boxTextHeight;
    }

    public static boolean isScrolling() {
        return boxW > 0;
    }

    public static void startScroll(String text, int h) {
        // The box spans the full 320 width and is centred vertically, so a box 200 high starts at
        // y 20.
        layoutText(text, 320, h, 0, (240 - h) / 2);
    }

    public static String prepareText(String text) {
        return wrapText(text, boxW);
    }

    public static void drawScrollText(String text, Graphics g, Sprite backdrop, Sprite[] sprites) {
        if (backdrop != null) {
            backdrop.addFlags(256);
            backdrop.draw(g, 0, 0);
        }

        fillBackground(g, boxX, boxY, boxW, boxH);
        drawLines(text, g, boxW, boxX + boxW / 2, boxY - scroll, 0, 999, Graphics.HCENTER);
        // The scroll grows one pixel per call only when the text is taller than the box. Once past
        // the text height it jumps to -boxH: with boxH 100 and height 150, reaching 151 restarts
        // the text just below the box.
        if (boxTextHeight > boxH && ++scroll > boxTextHeight) {
            scroll = -boxH;
        }

        // The clip is reset to the full screen so the sprites are not cut to the box; bit 256 is
        // set on each so it draws every call.
        g.setClip(0, 0, 320, 240);
        if (sprites != null) {
            for (int i = 0; i < sprites.length; ++i) {
                sprites[i].addFlags(256);
                sprites[i].draw(g, 0, 0);
            }
        }
    }

    public static String replace(String text, String from, String to) {
        StringBuffer b = new StringBuffer();
        int start = 0;
        int i;
        // Each match is copied together with the text before it, and the search resumes after the
        // match, so replaced text is never searched again.
        while ((i = text.indexOf(from, start)) >= 0) {
            b.append(text.substring(start, i)).append(to);
            start = i + from.length();
        }

        return b.append(text.substring(start)).toString();
    }

    public static Image loadImage(String pack, int index) {
        byte[] data = GameCanvasBase.readResource(pack + "/" + index);
        // A null resource gives a null image here rather than an exception.
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    public static void loadResource(int index, int x, int y) {
        GameCanvasBase.canvasGraphics.setClip(0, 0, 320, 240);
        GameCanvasBase.canvasGraphics.drawImage(loadImage("/2", index), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static boolean isReady(GameCanvasBase canvas) {
        // The canvas must be at least 320 by 240, the size every full-screen clip in these files
        // assumes.
        return canvas.getWidth() >= 320 && canvas.getHeight() >= 240;
    }
}
