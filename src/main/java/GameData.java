/*
 * Holds and runs one match-three level on an 8x8 board. It parses level text from the resource
 * pack and fills a board that has no ready-made runs and at least one legal swap. It takes swaps
 * from keys and pointer, then resolves each swap through repeated steps of collapsing, ingredient
 * drops and match clearing until the board settles. Goal progress lives in the SaveEntry objects
 * reached through results, and add() updates it as cells clear. All state is static: phase 0 takes
 * input, 1 resolves, 2 is won and 3 is lost. The expected order is loadLevel, building results,
 * loadStep 0 and 1, prepare, then update and draw each frame.
 */
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GameData {
    /**
     * Sheets are indexed by sheet id; the game uses 3 for pieces and 6 for the jelly icon.
     */
    public static ListItemRenderer[] sheets = new ListItemRenderer[13];
    public static int levelNumber;
    public static MenuBuilder results;
    public static boolean hintVisible;
    public static int counter;
    /**
     * Maps each level-text key to its parsed int[6]. Lines whose key is "goal" go to goals
     * instead, in file order.
     */
    static Hashtable level;
    static Vector goals;
    /**
     * A cell holds 1 where its board row has a 'j'. prepare copies it into jelly at the start of
     * each attempt.
     */
    static byte[] layout;
    // The board: cell row * 8 + col; kind -1 empty, 6 ingredient; grade 0 plain, 1 row-striped, 3 column-striped, 4 wrapped, 5 colour bomb.
    static byte[] kinds;
    static byte[] grades;
    /**
     * A nonzero value is jelly that still has to be cleared.
     */
    static byte[] jelly;
    /**
     * This is rebuilt by each clearMatches pass. Bit 1 means the cell is to be cleared, and bit 2
     * means the cell already belongs to a run that made a special piece.
     */
    static byte[] marks;
    static int phase;
    static int score;
    static int moves;
    /**
     * picked is the cell chosen for a swap, or -1 for none. swapA and swapB are the cells of the
     * last swap; the next clearMatches reads them and then resets them to -1.
     */
    static int picked;
    static int swapA;
    static int swapB;
    /**
     * The multiplier starts at 1 on each swap and rises by 1 after each clearing pass, so a cell
     * cleared in the second pass scores 40.
     */
    static int cascade;
    /**
     * This is the kind a colour bomb destroys when a swap sets it off. At -1, hit picks a random
     * kind instead.
     */
    static int fireKind = -1;
    /**
     * spawned counts ingredients dropped in so far; need is the count the ingredient goal asks
     * for, which caps spawning.
     */
    static int spawned;
    static int need;
    static boolean active;
    static boolean paused;
    static final Random random = new Random();
    /**
     * The board's pixel origin; each cell is 24 pixels square.
     */
    static final int BX = 122;
    static final int BY = 12;

    public static void loadSheet(int i) {
        sheets[i] = ListItemRenderer.load(i);
    }

    public static void unloadSheet(int i) {
        sheets[i] = null;
    }

    public static int getLevel() {
        return levelNumber;
    }

    static int value(String key, int i) {
        // If the key is absent from the level text, get returns null and indexing it throws a
        // NullPointerException.
        return ((int[]) level.get(key))[i];
    }

    /**
     * The level text is a set of lines. A line "board" is followed by eight rows of cells. Every
     * other non-empty line is a key followed by up to six space-separated integers; unused slots
     * stay 0.
     */
    public static void loadLevel(int n) {
        levelNumber = n;
        level = new Hashtable();
        goals = new Vector();
        layout = new byte[64];
        String s = new String((byte[]) GameCanvasBase.packEntries.elementAt(n));
        int row = -1;
        for (int p = 0, e; p < s.length(); p = e + 1) {
            e = s.indexOf('\n', p);
            if (e < 0) {
                e = s.length();
            }

            String line = s.substring(p, e).trim();
            if (row >= 0 && row < 8) {
                for (int i = 0; i < 8; ++i) {
                    // Any character other than 'j' is a cell without jelly.
                    layout[row * 8 + i] = (byte) (line.charAt(i) == 'j' ? 1 : 0);
                }

                ++row;
            } else if (line.equals("board")) {
                row = 0;
            } else if (line.length() > 0) {
                int[] v = new int[6];
                int q = line.indexOf(' ');
                String key = line.substring(0, q);
                // q sits on the space before each number and r finds the next space or the end.
                // For "moves 25": q = 5, r = 8, v[0] = 25, and the loop ends with q = 8.
                for (int i = 0, r; q < line.length(); q = r) {
                    r = line.indexOf(' ', q + 1);
                    if (r < 0) {
                        r = line.length();
                    }

                    v[i++] = Integer.parseInt(line.substring(q + 1, r));
                }

                if (key.equals("goal")) {
                    goals.addElement(v);
                } else {
                    level.put(key, v);
                }
            }
        }
    }

    public static void dismissHint() {
        hintVisible = false;
    }

    public static void reset() {
        setPhase(0);
        score = 0;
        picked = -1;
        swapA = -1;
        swapB = -1;
        spawned = 0;
        // Resets the idle timer, which drives the move hint in draw.
        GameCanvasScreen.idleCounter = 0;
    }

    /**
     * Loading is split into steps: step 0 loads the piece and jelly sheets, and step 1 allocates
     * the board arrays.
     */
    public static void loadStep(int step) {
        if (step == 0) {
            loadSheet(3);
            loadSheet(6);
        } else if (step == 1) {
            kinds = new byte[64];
            grades = new byte[64];
            jelly = new byte[64];
        }
    }

    public static void prepare() {
        reset();
        moves = value("moves", 0);
        // The hint panel shows only when the level gives a hint string id of 0 or more.
        hintVisible = value("hint", 0) >= 0;
        paused = false;
        need = 0;
        Vector v = results.getEntries();
        for (int i = 0; i < v.size(); ++i) {
            SaveEntry e = (SaveEntry) v.elementAt(i);
            e.progress = 0;
            // A goal of type 1 on kind 6 is collecting ingredients, and its target sets how many
            // may spawn.
            if (e.v[0] == 1 && e.v[2] == 6) {
                need = e.v[1];
            }
        }

        // Each cell is rerolled until it completes no run. Cells after it are still -1 and match
        // nothing, so only the left and upper neighbours matter. The whole fill repeats if no
        // legal swap exists.
        do {
            for (int c = 0; c < 64; ++c) {
                kinds[c] = -1;
                grades[c] = 0;
                jelly[c] = layout[c];
            }

            for (int c = 0; c < 64; ++c) {
                do {
                    kinds[c] = (byte) random.nextInt(value("kinds", 0));
                } while (runAt(c));
            }
        } while (findMove() < 0);

        GameCanvasScreen.selectedIndex = 0;
    }

    public static void setActive(boolean a) {
        active = a;
    }

    public static void setPaused(boolean p) {
        paused = p;
    }

    public static int getMusicTrack() {
        return value("music", 0);
    }

    public static int getPhase() {
        return phase;
    }

    static void setPhase(int p) {
        phase = p;
        counter = 0;
    }

    public static void update() {
        // The level freezes while inactive, paused, or while the hint panel is up.
        if (!active || paused || hintVisible) {
            return;
        }

        ++counter;
        if (phase == 0) {
            ++GameCanvasScreen.idleCounter;
            input();
        } else if (phase == 1) {
            // Resolution runs one step every three frames so each fall and clear can be seen.
            if (counter >= 3) {
                counter = 0;
                step();
            }
        } else if (counter >= 30) {
            // A won or lost level holds its message for 30 frames before the screen changes.
            GameCanvasScreen.setState(16);
        }
    }

    static void input() {
        int s = GameCanvasScreen.selectedIndex;
        int t = -1;
        // Edge checks keep the cursor on the board: s > 7 is not the top row, s < 56 is not the
        // bottom row, and s % 8 tests the column.
        if (GameCanvasBase.isUpPressed() && s > 7) {
            t = s - 8;
        } else if (GameCanvasBase.isDownPressed() && s < 56) {
            t = s + 8;
        } else if (GameCanvasBase.isLeftPressed() && s % 8 > 0) {
            t = s - 1;
        } else if (GameCanvasBase.isRightPressed() && s % 8 < 7) {
            t = s + 1;
        }

        if (t >= 0) {
            // With a piece picked, an arrow key tries a swap in that direction instead of moving
            // the cursor.
            if (picked >= 0) {
                trySwap(picked, t);
            } else {
                GameCanvasScreen.selectedIndex = t;
            }
        } else if (GameCanvasBase.isFirePressed()) {
            pick(s);
        }

        for (int c = 0; c < 64; ++c) {
            int x = BX + c % 8 * 24;
            int y = BY + c / 8 * 24;
            // A press on a cell picks it. A release over a neighbour of the picked cell swaps
            // them, which gives a drag gesture.
            if (GameCanvasBase.pointerPressedIn(x, y, 24, 24)) {
                pick(c);
            } else if (picked >= 0 && adjacent(picked, c) && GameCanvasBase.pointerReleasedIn(x, y, 24, 24)) {
                trySwap(picked, c);
            }
        }
    }

    static boolean adjacent(int a, int b) {
        int d = a > b ? a - b : b - a;
        // A difference of 1 also needs the same row. Cells 7 and 8 differ by 1 but sit at the ends
        // of rows 0 and 1.
        return d == 8 || d == 1 && a / 8 == b / 8;
    }

    static void pick(int c) {
        if (picked >= 0 && adjacent(picked, c)) {
            trySwap(picked, c);
        } else {
            // Picking the same cell again drops the pick, and picking a non-adjacent cell moves
            // the pick there.
            picked = picked == c ? -1 : c;
            GameCanvasScreen.selectedIndex = c;
        }
    }

    static void trySwap(int a, int b) {
        // The pick is dropped even when the swap is refused. A refused swap costs no move.
        picked = -1;
        if (valid(a, b)) {
            swap(a, b);
            --moves;
            swapA = a;
            swapB = b;
            cascade = 1;
            setPhase(1);
            GameCanvasScreen.idleCounter = 0;
            GameCanvasScreen.selectedIndex = b;
        }
    }

    static void swap(int a, int b) {
        byte k = kinds[a];
        byte g = grades[a];
        kinds[a] = kinds[b];
        grades[a] = grades[b];
        kinds[b] = k;
        grades[b] = g;
    }

    static boolean valid(int a, int b) {
        // A colour bomb, or two special pieces, makes any swap legal. Otherwise the swap is tried,
        // checked for a run at either cell, and undone.
        if (grades[a] == 5 || grades[b] == 5 || grades[a] > 0 && grades[b] > 0) {
            return true;
        }

        swap(a, b);
        boolean run = runAt(a) || runAt(b);
        swap(a, b);
        return run;
    }

    static int findMove() {
        for (int c = 0; c < 64; ++c) {
            if (c % 8 < 7 && valid(c, c + 1)) {
                // The pair is packed as a * 64 + b; cells 9 and 10 give 586. draw unpacks it with
                // / 64 and % 64.
                return c * 64 + c + 1;
            }

            if (c < 56 && valid(c, c + 8)) {
                return c * 64 + c + 8;
            }
        }

        return -1;
    }

    static boolean matchable(int c) {
        // Empty cells (-1), ingredients (6) and colour bombs never form runs.
        return kinds[c] >= 0 && kinds[c] < 6 && grades[c] != 5;
    }

    static boolean same(int i, int c, int d) {
        // For a horizontal step (d = 1), i must stay on c's row, which stops runs wrapping across
        // row ends.
        return i >= 0 && i < 64 && (d == 8 || i / 8 == c / 8) && kinds[i] == kinds[c] && grades[i] != 5;
    }

    static int first(int c, int d) {
        while (same(c - d, c, d)) {
            c -= d;
        }

        return c;
    }

    /**
     * Counts the whole run through c along d. With kind 2 in cells 8, 9 and 10 and a different
     * kind in 11, len(9, 1) starts at 8 and returns 3.
     */
    static int len(int c, int d) {
        int n = 0;
        if (matchable(c)) {
            for (int i = first(c, d); same(i, c, d); i += d) {
                ++n;
            }
        }

        return n;
    }

    static boolean runAt(int c) {
        return len(c, 1) > 2 || len(c, 8) > 2;
    }

    static void step() {
        // Each step does only the first action that changes something, so pieces fall and refill
        // before any new match is cleared. Only a quiet board reaches settle.
        if (!collapse() && !dropIngredient() && !clearMatches()) {
            settle();
        }
    }

    static boolean collapse() {
        boolean moved = false;
        for (int col = 0; col < 8; ++col) {
            // w is the lowest free slot in the column. Each piece found going upward is copied to
            // w, and the slots left above w are refilled.
            int w = 56 + col;
            for (int c = w; c >= 0; c -= 8) {
                if (kinds[c] >= 0) {
                    if (c != w) {
                        kinds[w] = kinds[c];
                        grades[w] = grades[c];
                        kinds[c] = -1;
                        moved = true;
                    }

                    w -= 8;
                }
            }

            for (; w >= 0; w -= 8) {
                // While ingredients are still owed, each refilled cell has a 1 in 5 chance of
                // being one.
                boolean ingredient = spawned < need && random.nextInt(5) == 0;
                kinds[w] = (byte) (ingredient ? 6 : random.nextInt(value("kinds", 0)));
                grades[w] = 0;
                if (ingredient) {
                    ++spawned;
                }

                moved = true;
            }
        }

        return moved;
    }

    static boolean dropIngredient() {
        boolean any = false;
        // Ingredients that reach the bottom row are cleared, and clearCell credits them to type 1
        // goals as kind 6.
        for (int c = 56; c < 64; ++c) {
            if (kinds[c] == 6) {
                clearCell(c);
                any = true;
            }
        }

        return any;
    }

    // The swap's specials fire; runs leave specials (bombs, then wrapped, then stripes; the swapped cells first); hit cells clear.
    static boolean clearMatches() {
        marks = new byte[64];
        byte[] made = new byte[64];
        if (swapA >= 0) {
            int ga = grades[swapA];
            int gb = grades[swapB];
            // Swapping two specials first credits type 2 combo goals.
            if (ga > 0 && gb > 0) {
                add(2, kinds[swapA], ga, kinds[swapB], gb);
            }

            // Two colour bombs clear every cell. hit skips empty cells and ingredients.
            if (ga == 5 && gb == 5) {
                for (int c = 0; c < 64; ++c) {
                    hit(c);
                }
            } else if (ga == 5 || gb == 5 || ga > 0 && gb > 0) {
                // A bomb swapped with a piece clears that piece's kind. Two other specials each
                // fire their own pattern.
                fireKind = ga == 5 ? kinds[swapB] : gb == 5 ? kinds[swapA] : -1;
                hit(swapA);
                hit(swapB);
                fireKind = -1;
            }
        }

        // Grade 5 is handled first, then 4, then the stripes 1 and 3 together in the last pass.
        // Indices -2 and -1 visit the swapped cells before the scan, so specials land where the
        // player moved.
        for (int p = 5; p > 2; --p) {
            for (int i = -2; i < 64; ++i) {
                int c = i == -2 ? swapA : i == -1 ? swapB : i;
                if (c >= 0 && (marks[c] & 2) == 0) {
                    int r = len(c, 1);
                    int q = len(c, 8);
                    // Five in a line gives a bomb (5), a cross of two runs of three gives wrapped
                    // (4), four across gives 1 and four down gives 3. For example, r = 3 and q = 3
                    // give 4.
                    int g = r > 4 || q > 4 ? 5 : r > 2 && q > 2 ? 4 : r == 4 ? 1 : q == 4 ? 3 : 0;
                    if (g == p || p == 3 && g == 1) {
                        // kind * 8 + grade packs both into one byte. Grade is at least 1 here, so
                        // a made cell is never 0.
                        made[c] = (byte) (kinds[c] * 8 + g);
                        // Marking the run's cells with bit 2 stops them from seeding a second
                        // special in this pass.
                        use(c, 1, r);
                        use(c, 8, q);
                    }
                }
            }
        }

        for (int c = 0; c < 64; ++c) {
            // Every cell in a run is hit, so a special inside a run fires its own pattern too.
            if (runAt(c)) {
                hit(c);
            }
        }

        boolean any = false;
        for (int c = 0; c < 64; ++c) {
            if ((marks[c] & 1) != 0) {
                clearCell(c);
                any = true;
            }

            // The new special is written after clearing, so it takes the place of the cleared
            // piece at that cell.
            if (made[c] > 0) {
                kinds[c] = (byte) (made[c] / 8);
                grades[c] = (byte) (made[c] % 8);
            }
        }

        // The swap cells are dropped so that later cascade passes do not fire the swap's specials
        // again.
        swapA = -1;
        swapB = -1;
        if (any) {
            ++cascade;
        }

        return any;
    }

    static void use(int c, int d, int n) {
        if (n > 2) {
            for (int i = first(c, d); n-- > 0; i += d) {
                marks[i] |= 2;
            }
        }
    }

    static void hit(int c) {
        // Marking before recursing stops chains from revisiting a cell. Ingredients are never
        // cleared by blasts, only by reaching the bottom row.
        if ((marks[c] & 1) != 0 || kinds[c] < 0 || kinds[c] == 6) {
            return;
        }

        marks[c] |= 1;
        int g = grades[c];
        int k = fireKind;
        // A bomb with no set kind samples random cells until one is matchable and takes its kind.
        while (g == 5 && k < 0) {
            int j = random.nextInt(64);
            if (matchable(j)) {
                k = kinds[j];
            }
        }

        for (int i = 0; i < 64; ++i) {
            int dr = i / 8 - c / 8;
            int dc = i % 8 - c % 8;
            // Grade 1 hits its row, grade 3 its column, and grade 4 the 3x3 block (dr and dc each
            // in -1 to 1). Grade 5 hits every piece of kind k.
            if (g == 1 && dr == 0 || g == 3 && dc == 0 || g == 4 && dr * dr < 2 && dc * dc < 2 || g == 5 && kinds[i] == k) {
                hit(i);
            }
        }
    }

    static void clearCell(int c) {
        // Each cleared cell scores 20 times the cascade, before goal entries copy the score.
        score += 20 * cascade;
        if (jelly[c] > 0) {
            jelly[c] = 0;
            add(3, 0, 0, 0, 0);
        }

        add(1, kinds[c], grades[c], 0, 0);
        kinds[c] = -1;
        grades[c] = 0;
    }

    static boolean is(int[] v, int i, int k, int g) {
        // For a colour bomb (grade 5), kind is ignored, since a bomb's kind is not part of the
        // goal.
        return v[i + 1] == g && (g == 5 || v[i] == k);
    }

    static void add(int type, int k, int g, int k2, int g2) {
        Vector entries = results.getEntries();
        for (int i = 0; i < entries.size(); ++i) {
            SaveEntry e = (SaveEntry) entries.elementAt(i);
            int[] v = e.v;
            if (v[0] == 0) {
                e.progress = score;
            } else if (v[0] == type && (type == 3 || is(v, 2, k, g) && (type == 1 || is(v, 4, k2, g2)) || type == 2 && is(v, 2, k2, g2) && is(v, 4, k, g))) {
                ++e.progress;
            }
        }
    }

    static void settle() {
        boolean won = true;
        Vector entries = results.getEntries();
        for (int i = 0; i < entries.size(); ++i) {
            SaveEntry e = (SaveEntry) entries.elementAt(i);
            if (e.progress < e.v[1]) {
                won = false;
            }
        }

        // The level is won when every goal entry has reached its target, which is checked before
        // running out of moves. A level with no entries counts as won.
        if (won || moves == 0) {
            setPhase(won ? 2 : 3);
            GameCanvasScreen.finishHud();
        } else {
            // If no move exists, phase 1 is set before the shuffle so the resolve steps clear any
            // runs the shuffle makes.
            setPhase(findMove() < 0 ? 1 : 0);
            while (findMove() < 0) {
                // This is a Fisher–Yates pass that leaves ingredients in place, repeated until
                // some swap is legal.
                for (int c = 63; c > 0; --c) {
                    int j = random.nextInt(c + 1);
                    if (kinds[c] != 6 && kinds[j] != 6) {
                        swap(c, j);
                    }
                }
            }
        }
    }

    static int frame(int k, int g) {
        // Plain kinds use frames 0–5, the ingredient uses 12, wrapped pieces 13 + k, column
        // stripes 19 + k, row stripes 25 + k, and any bomb 31. For example, kind 2 wrapped gives
        // frame 15.
        return k == 6 ? 12 : g == 5 ? 31 : g == 4 ? 13 + k : g == 3 ? 19 + k : g == 1 ? 25 + k : k;
    }

    static void text(Graphics g, String s, int x, int y) {
        TextRenderer.drawText(s, g, 118, x, y, 17);
    }

    /**
     * Draws the label string id, then a space, then the number, in the side panel.
     */
    static void line(Graphics g, int id, int value, int y) {
        text(g, new StringBuffer(TextRenderer.getString(id)).append(' ').append(value).toString(), 59, y);
    }

    public static void drawBackground(Graphics g) {
        g.setClip(0, 0, 320, 240);
        g.setColor(0x1E2850);
        g.fillRect(0, 0, 320, 240);
        for (int c = 0; c < 64; ++c) {
            // Jelly cells are pink; other cells alternate two blues in a checkerboard by row plus
            // column.
            g.setColor(jelly[c] > 0 ? 0xC060A0 : (c + c / 8) % 2 == 0 ? 0x34407A : 0x2C366A);
            g.fillRect(BX + c % 8 * 24, BY + c / 8 * 24, 24, 24);
        }

        TextRenderer.setFont(0);
        int h = TextRenderer.lineHeight();
        // The level is shown 1-based.
        line(g, 64, levelNumber + 1, BY);
        line(g, 63, score, BY + h);
        line(g, 27, moves, BY + 2 * h);
        int y = BY + 3 * h + 6;
        text(g, TextRenderer.getString(29), 59, y);
        y += h + 2;
        Vector entries = results.getEntries();
        for (int i = 0; i < entries.size(); ++i) {
            SaveEntry e = (SaveEntry) entries.elementAt(i);
            int[] v = e.v;
            int x = 4;
            // Jelly goals draw the jelly icon. Types 1 and 2 draw one or two piece icons from
            // their kind and grade pairs, and score goals (type 0) draw none.
            if (v[0] == 3) {
                sheets[6].drawFrame(g, 0, x, y, 0);
                x += 26;
            }

            for (int j = 1; j <= v[0] && v[0] < 3; ++j) {
                sheets[3].drawFrame(g, frame(v[2 * j], v[2 * j + 1]), x, y, 0);
                x += 26;
            }

            // The "progress/target" text is centred between the end of the icons and the panel's
            // 118-pixel width.
            text(g, new StringBuffer().append(e.progress).append('/').append(v[1]).toString(), (x + 118) / 2, y + 4);
            y += 28;
        }
    }

    static void mark(Graphics g, int c, int colour, int inset) {
        g.setColor(colour);
        // An inset of 0 outlines the full 24-pixel cell; each step of inset shrinks it by one
        // pixel per side.
        g.drawRect(BX + c % 8 * 24 + inset, BY + c / 8 * 24 + inset, 23 - 2 * inset, 23 - 2 * inset);
    }

    static void message(Graphics g, int id, int h) {
        g.setColor(0x101830);
        // The box is centred on the board's vertical middle (BY plus half of 8 * 24).
        g.fillRect(BX + 4, BY + 96 - h / 2, 184, h);
        g.setColor(0xFFFFFF);
        g.drawRect(BX + 4, BY + 96 - h / 2, 183, h - 1);
        TextRenderer.drawText(TextRenderer.getString(id), g, 172, BX + 96, BY + 96, 3);
    }

    public static void draw(Graphics g) {
        drawBackground(g);
        for (int c = 0; c < 64; ++c) {
            if (kinds[c] >= 0) {
                sheets[3].drawFrame(g, frame(kinds[c], grades[c]), BX + c % 8 * 24, BY + c / 8 * 24, 0);
            }

            if (jelly[c] > 0) {
                mark(g, c, 0xFF60C0, 1);
                mark(g, c, 0xFF60C0, 2);
            }
        }

        mark(g, GameCanvasScreen.selectedIndex, 0xFFFFFF, 0);
        if (picked >= 0) {
            mark(g, picked, 0xFFFF00, 2);
        }

        // After 75 idle frames (five seconds at the default 15 fps), the cells of the first legal
        // swap are outlined.
        if (phase == 0 && GameCanvasScreen.idleCounter > 75) {
            int m = findMove();
            mark(g, m / 64, 0x00FF00, 4);
            mark(g, m % 64, 0x00FF00, 4);
        }

        if (hintVisible) {
            message(g, value("hint", 0), 184);
        } else if (phase > 1) {
            // String 30 is shown for a win and 36 for a loss.
            message(g, phase == 2 ? 30 : 36, 48);
        }

        GameCanvasScreen.redrawHud();
    }

    public static void endLevel() {
        active = false;
        UiLayout.stopSounds();
    }

    public static void cleanup() {
        kinds = null;
        grades = null;
        jelly = null;
        unloadSheet(3);
        unloadSheet(6);
    }

    public static boolean isCleared() {
        return phase == 2;
    }

    public static int starCount() {
        // A cleared level earns one star, plus one for each of the two "stars" thresholds reached.
        // With thresholds 1000 and 2000 and a score of 1500, that gives 2.
        return isCleared() ? 1 + (score >= value("stars", 0) ? 1 : 0) + (score >= value("stars", 1) ? 1 : 0) : 0;
    }

    public static int getScore() {
        return score;
    }
}
