/*
 * Rendering tests boot the game for its fonts and packs, then draw into a 320 by 240 off-screen
 * image and judge the result by the bounding box of non-black pixels. They cover text wrapping and
 * anchoring, mark replacement, the sprite draw bits, animation length and the lazy reload of
 * strings.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class RenderTest {
    private static Image image;
    private static Graphics g;

    @BeforeClass
    public static void device() {
        GameHarness.start();
        image = Image.createImage(320, 240);
        g = image.getGraphics();
    }

    private static void clear() {
        // A full clip comes first because earlier drawing may have left the clip narrowed.
        g.setClip(0, 0, 320, 240);
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
    }

    // {left, top, right, bottom} of the lit pixels
    private static int[] litBox() {
        int[] rgb = new int[320 * 240];
        image.getRGB(rgb, 0, 320, 0, 0, 320, 240);
        // An image with nothing lit returns {320, 240, -1, -1}, so a left edge of 320 means
        // nothing was drawn.
        int[] box = {320, 240, -1, -1};
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                // Pixels are scanned row by row, so index 645 is x 5, y 2.
                box[0] = Math.min(box[0], i % 320);
                box[1] = Math.min(box[1], i / 320);
                box[2] = Math.max(box[2], i % 320);
                box[3] = Math.max(box[3], i / 320);
            }
        }

        return box;
    }

    @Test
    public void wrappedLinesFitTheWidthAndAnchorsPlaceTheBlock() {
        synchronized (GameCanvasBase.class) {
            // Style 1 is Font.STYLE_BOLD, matching the font built below to measure the lines.
            TextRenderer.loadFont(0, 1);
            TextRenderer.setFont(0);
            Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            String text = "one two three four five six\nseven eight nine unbreakablylongwordhere ten";
            String wrapped = TextRenderer.wrapText(text, 70);
            int lines = 1;
            int start = 0;
            for (int i = 0; i <= wrapped.length(); ++i) {
                if (i == wrapped.length() || wrapped.charAt(i) == '\n') {
                    assertTrue(font.stringWidth(wrapped.substring(start, i)) <= 70);
                    start = i + 1;
                    // Only newlines inside the string add a line, so text without newlines counts
                    // as 1.
                    lines += i < wrapped.length() ? 1 : 0;
                }
            }

            assertEquals(lines, TextRenderer.lineCount());
            assertTrue(lines >= 6);
            // With spaces and newlines removed the text is unchanged, since wrapping only turns
            // spaces into newlines or inserts newlines.
            assertEquals(text.replace('\n', ' ').replace(" ", ""), wrapped.replace('\n', ' ').replace(" ", ""));
            int lh = TextRenderer.lineHeight();
            clear();
            TextRenderer.drawText("Loading", g, 320, 160, 120, Graphics.BOTTOM | Graphics.HCENTER);
            int[] box = litBox();
            // Anchored at the bottom on 120, the line lies within one line height above it, and
            // its centre stays within a pixel of x 160.
            assertTrue(box[3] < 120 && box[1] >= 120 - lh);
            assertTrue(Math.abs(box[0] + box[2] - 320) <= 2);
            clear();
            TextRenderer.drawText("Hello world", g, 320, 10, 20, 0);
            box = litBox();
            // Anchor 0 places the top left corner at 10, 20.
            assertTrue(box[0] >= 10 && box[0] < 14 && box[1] >= 20 && box[3] < 20 + lh);
            clear();
            TextRenderer.drawText("Hello world", g, 40, 100, 120, Graphics.VCENTER | Graphics.HCENTER);
            box = litBox();
            // A width of 40 breaks the text into more than one line, and the block is centred
            // vertically on y 120.
            assertTrue(box[1] >= 120 - lh && box[3] < 120 + lh && box[3] - box[1] > lh);
        }
    }

    @Test
    public void replaceSwapsEveryMark() {
        assertEquals("Clear 12 of 12!", TextRenderer.replace("Clear %N of %N!", "%N", "12"));
        assertEquals("Good luck!", TextRenderer.replace("Good luck!", "%N", "12"));
    }

    @Test
    public void spritesDrawOnlyWhenMarkedForRedrawAndNotHidden() {
        synchronized (GameCanvasBase.class) {
            Sprite s = new Sprite(new short[]{100, 5, 5, 10, 10});
            s.setColor(0xFF0000);
            int[] left = {5, 320, 320, 5};
            // Draw 1 lights pixels from x 5. Draw 2 lights nothing because bit 256 was cleared,
            // and draw 3 nothing while 64 hides the sprite. Draw 4 lights from x 5 again once 64
            // is cleared with 256 still set.
            for (int i = 0; i < 4; ++i) {
                if (i == 2) {
                    s.addFlags(256 | 64);
                } else if (i == 3) {
                    s.clearFlags(64);
                }

                clear();
                s.draw(g, 0, 0);
                assertEquals(left[i], litBox()[0]);
            }
        }
    }

    @Test
    public void anAnimationEndsAfterTwoTicksAFrameForEachLoop() {
        synchronized (GameCanvasBase.class) {
            Sprite s = new Sprite(new short[]{5, 0, 0});
            s.playAnimation(0, 2);
            // The 16 updates assume sheet 5 has 4 frames, played twice at two ticks each.
            for (int i = 0; i < 4 * 2 * 2; ++i) {
                assertFalse(s.isAnimationDone());
                s.update(0L);
            }

            assertTrue(s.isAnimationDone());
        }
    }

    @Test
    public void freedStringsComeBackInTheRememberedLanguage() {
        synchronized (GameCanvasBase.class) {
            TextRenderer.loadLanguage(1);
            TextRenderer.freeResources();
            assertNull(TextRenderer.strings);
            assertEquals("Aide", TextRenderer.getString(2));
            assertEquals("Niveau", TextRenderer.strings[64]);
            // Language 0 is restored for the tests that follow.
            TextRenderer.loadLanguage(0);
        }
    }
}
