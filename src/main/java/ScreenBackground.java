/*
 * Shows a vertical menu of text items, one box per item, spread over a rectangle. Up and down keys
 * move the selection. Fire, a back request, or a tap released on the box it began in calls the
 * GameCanvasScreen handler chosen by the current screenState. open sets the area and items and
 * must come before update or draw. draw rebuilds the labels and the optional backdrop panel only
 * while refreshNeeded is set.
 */
import javax.microedition.lcdui.Graphics;

public class ScreenBackground {
    public static int selection;
    public static boolean backRequested;
    public static boolean refreshNeeded;
    public static Sprite[] panels = new Sprite[1];
    private static int[] items;
    static String[] labels;
    private static boolean overlay;
    private static int left;
    private static int top;
    private static int width;
    private static int height;
    /**
     * Holds the box where the pointer went down, so activation needs the release in that same box;
     * -1 means none.
     */
    private static int pressed;
    private static ListItemRenderer sheet;

    public static void open(int x, int y, int w, int h, int[] ids, boolean over) {
        left = x;
        top = y;
        width = w;
        height = h;
        items = ids;
        overlay = over;
        selection = 0;
        pressed = -1;
        sheet = ListItemRenderer.load(12);
        if (!over) {
            // Menus that are not overlays get a backdrop panel. The first panel's image is stored
            // in Sprite.backgroundImage and reused by later panels.
            panels[0] = new Sprite(new short[]{102, (short) x, (short) y});
            if (Sprite.backgroundImage == null) {
                Sprite.backgroundImage = panels[0].image;
            }

            panels[0].image = Sprite.backgroundImage;
        }

        refreshNeeded = true;
    }

    public static void close() {
        items = null;
        labels = null;
    }

    public static int[] currentItems() {
        return items;
    }

    static int[] box(int i) {
        int line = TextRenderer.lineHeightOf(0);
        int bandTop = top + line * 2;
        int slot = (top + height - 24 - bandTop) / items.length;
        // Boxes fill a band from two text lines below the top to 24 pixels above the bottom, one
        // equal slot each. With top 0, height 240, width 320, a 16-pixel line and 4 items: band
        // top 32, slot 46, and box 0 at x 64, y 41, 192 wide, 28 high.
        return new int[]{left + width / 5, bandTop + slot * i + (slot - line - 12) / 2, width * 3 / 5, line + 12};
    }

    public static void update() {
        if (GameCanvasBase.isUpPressed() && selection > 0) {
            --selection;
        }

        if (GameCanvasBase.isDownPressed() && selection < items.length - 1) {
            ++selection;
        }

        boolean activate = GameCanvasBase.isFirePressed() || backRequested;
        // A back request counts for one update only.
        backRequested = false;
        for (int i = 0; i < items.length; ++i) {
            int[] b = box(i);
            if (GameCanvasBase.pointerPressedIn(b[0], b[1], b[2], b[3])) {
                selection = pressed = i;
            }

            if (pressed == i && GameCanvasBase.pointerReleasedIn(b[0], b[1], b[2], b[3])) {
                activate = true;
            }
        }

        // Any release inside the menu clears the press. This check runs after the loop, so a
        // release on the pressed box still activates in the same frame.
        if (GameCanvasBase.pointerReleasedIn(left, top, width, height)) {
            pressed = -1;
        }

        if (activate) {
            switch (GameCanvasBase.screenState) {
            case 1:
                GameCanvasScreen.onLanguageOption();
                break;
            case 2:
                GameCanvasScreen.onSoundOption();
                break;
            case 4:
                GameCanvasScreen.onMainMenuOption();
                break;
            case 6:
                GameCanvasScreen.onOptionsOption();
                break;
            case 8:
                GameCanvasScreen.onPauseOption();
                break;
            case 14:
                GameCanvasScreen.onContinueOption();
                break;
            case 15:
                GameCanvasScreen.onQuitOption();
                break;
            case 115:
                GameCanvasScreen.onLeaveLevelOption();
            }
        }
    }

    public static void draw(Graphics g) {
        g.setClip(0, 0, 320, 240);
        TextRenderer.setFont(0);
        if (refreshNeeded) {
            if (!overlay) {
                panels[0].addFlags(256);
                panels[0].draw(g, 0, 0);
            }

            labels = new String[items.length];
            for (int i = 0; i < items.length; ++i) {
                // When sound is off, the first options item shows string 12 in place of its own
                // label.
                boolean soundOff = items == GameCanvasScreen.optionsItems && i == 0 && !GameCanvasBase.isSoundEnabled();
                labels[i] = TextRenderer.getString(soundOff ? 12 : items[i]);
            }

            GameCanvasScreen.redrawHud();
            refreshNeeded = false;
        }

        for (int i = 0; i < items.length; ++i) {
            int[] b = box(i);
            UiLayout.drawFrame(g, sheet, b[0], b[1], b[0] + b[2], b[1] + b[3], 8, 0, 1, 2, 3, 4, 6, 5, 7);
            if (i == selection) {
                g.setColor(0xFFFFFF);
                // The selection is an outline just inside the box.
                g.drawRect(b[0] + 1, b[1] + 1, b[2] - 3, b[3] - 3);
            }

            TextRenderer.drawText(labels[i], g, b[2], b[0] + b[2] / 2, b[1] + b[3] / 2, 3);
        }
    }
}
