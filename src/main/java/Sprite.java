/*
 * Sprite keeps one screen item, built from a short definition as a sheet frame, a filled rectangle
 * or a pack image. It draws only while bit 256 of its flags is set and bit 64 is clear, and it
 * clears 256 after each draw. playAnimation and update step through sheet frames at two ticks
 * each, setting 256 again whenever the frame changes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
    public static Image backgroundImage;
    public Image image;
    public ListItemRenderer sheet;
    public short posX;
    public short posY;
    public short baseX;
    public short baseY;
    private int frame;
    /**
     * Starting at 256 makes a new sprite draw on its first draw call.
     */
    private int flags = 256;
    private int color;
    private int width;
    private int height;
    private int tick;
    private int ticks;

    public Sprite(short[] def) {
        posX = def[1];
        posY = def[2];
        // def is {kind, x, y, ...}: below 100 kind is a sheet id with an optional start frame, 100
        // gives a def[3] by def[4] rectangle, and above 100 it loads image def[0] - 100 from pack
        // /2, so 105 loads image 5.
        if (def[0] < 100) {
            sheet = ListItemRenderer.load(def[0]);
            if (def.length > 3) {
                frame = def[3];
            }
        } else if (def[0] == 100) {
            width = def[3];
            height = def[4];
        } else {
            image = TextRenderer.loadImage("/2", def[0] - 100);
        }
    }

    public void draw(Graphics g, int dx, int dy) {
        // Masking with 320 tests both bits at once: only 256 set with 64 clear passes. The clip is
        // reset so an earlier narrowed clip cannot cut the sprite, and a frame below zero draws
        // nothing but still clears 256.
        if ((flags & 320) == 256) {
            g.setClip(0, 0, 320, 240);
            if (image != null) {
                g.drawImage(image, posX + dx, posY + dy, Graphics.TOP | Graphics.LEFT);
            } else if (sheet == null) {
                g.setColor(color);
                g.fillRect(posX + dx, posY + dy, width, height);
            } else if (frame >= 0) {
                sheet.drawFrame(g, frame, posX + dx, posY + dy, 0);
            }

            flags &= ~256;
        }
    }

    public void addFlags(int f) {
        flags |= f;
    }

    public void clearFlags(int f) {
        flags &= ~f;
    }

    public void setPosition(int x, int y) {
        posX = (short) x;
        posY = (short) y;
    }

    public void setColor(int c) {
        color = c;
    }

    public void setFrame(int f) {
        frame = f;
    }

    /**
     * Returns {left, top, right, bottom}; a sheet sprite with a negative frame falls back to width
     * and height, which only the rectangle constructor sets.
     */
    public int[] getBounds() {
        int w = width;
        int h = height;
        if (image != null) {
            w = image.getWidth();
            h = image.getHeight();
        } else if (sheet != null && frame >= 0) {
            w = sheet.getWidth(frame);
            h = sheet.getHeight(frame);
        }

        return new int[]{posX, posY, posX + w, posY + h};
    }

    public void playAnimation(int anim, int loops) {
        frame = 0;
        tick = 0;
        // Four frames played twice give 4 * 2 * 2 = 16 ticks.
        ticks = sheet.frames.length * 2 * loops;
        flags |= 256;
    }

    // Two ticks a frame; the last frame stays when the animation ends.
    public void update(long time) {
        if (tick < ticks) {
            // With 4 frames and 16 ticks, ticks 1 to 15 show frames 0,1,1,2,2,3,3,0,0,1,1,2,2,3,3;
            // tick 16 fails the second test, so frame 15 / 2 % 4 = 3 stays.
            int f = ++tick / 2 % sheet.frames.length;
            if (tick < ticks && f != frame) {
                frame = f;
                flags |= 256;
            }
        }
    }

    public boolean isAnimationDone() {
        return tick >= ticks;
    }
}
