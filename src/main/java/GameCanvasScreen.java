/*
 * Runs a 320x240 game front end as a numbered state machine: paint() calls updateState() to
 * advance the current state, then drawState() to render it, and setState() is the only way to
 * change screenState. A state's update branch opens its resources when subPhase is 0, or 512 after
 * a resume, then sets 513; leaveState() tears down the old state and prepares the new one before
 * screenState is switched. Static stateFlags bits gate each sub-screen's draw and update code, and
 * two shared HUD sprites act as soft-key icons that both keys and taps can trigger. Level stars,
 * unlock marks, scores, trophies and the chosen language are packed into saveBuffer and kept in a
 * single RMS record.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends GameCanvasBase, whose screenState, canvasGraphics, instance and key/pointer helpers are
 * used throughout; nearly all state here is static, so the drawing and update methods run without
 * an instance.
 */
public class GameCanvasScreen extends GameCanvasBase {
    /**
     * Cached in the constructor; it picks touch or key wording for prompts (strings 34/16 over
     * 33/15) and picks stopMenuIds over startMenuIds for the help pages.
     */
    private static boolean hasPointerEvents;
    /**
     * Set while paint() shows its "not ready" prompt, so that showNotify() runs once on the first
     * paint after that prompt is gone.
     */
    private static boolean needsShowNotify;
    /**
     * Bitmask of the FLAG_* values below. An open method sets a bit and its stop method clears it;
     * the matching draw and update methods return at once while their bit is clear. FLAG_GRID is
     * shared by the level grid (state 13) and the end-of-level menu (state 16).
     */
    public static int stateFlags;
    public static int FLAG_LOADING;
    public static int FLAG_TITLE;
    public static int FLAG_ACTION;
    public static int FLAG_DIALOG;
    public static int FLAG_FADE;
    public static int FLAG_LIST;
    public static int FLAG_SUBMENU;
    public static int FLAG_HINT;
    public static int FLAG_OPTIONS;
    public static int FLAG_GRID;
    public static int FLAG_RESULTS;
    /**
     * Bit 8 asks drawDialog to draw its text once, and bit 16 asks openTitle to draw the title
     * image once; each drawer clears its bit after use.
     */
    public static int redrawFlags;
    /**
     * screenState before the last setState. resumePrevious() returns to it, and the language menu
     * and HUD check whether it was 6 (options) to decide on a back icon and a return target.
     */
    private static int previousState;
    private static int stateTimer;
    /**
     * 0 means the state was just entered, 512 means it was re-entered through resumePrevious() or
     * needs reopening, and 513 means it is open. paint() draws only at 512 or above, so no frame
     * is drawn in which setState() has just reset this to 0.
     */
    private static int subPhase;
    /**
     * Time taken in initLoading(); updateLoading() leaves state 0 once 3000 ms have passed since
     * then.
     */
    private static long loadStartTime;
    private static Sprite loadingBanner;
    private static Sprite loadingSplash;
    /**
     * Slot 0 is made by initMenuPanel() and slot 1 is the progress animation from initDialog();
     * updateDialog() will not leave until slot 1's animation is done.
     */
    private static Sprite[] dialogSprites;
    private static int scrollOffset;
    /**
     * Chooses which loading script updateDialog() runs (1, 4 or 6); dialogTick counts that
     * script's progress up to 100, and dialogNextState is the state entered when it finishes.
     */
    private static int dialogMode;
    private static int dialogTick;
    private static int dialogNextState;
    private static Image titleImage;
    public static int selectedIndex;
    /**
     * Item lists passed to ScreenBackground.open(); the on*Option handlers read
     * ScreenBackground.selection as an index into the list that is showing.
     */
    private static final int[] languageItems;
    private static final int[] soundItems;
    public static final int[] mainMenuItems;
    public static int[] optionsItems;
    public static final int[] yesNoItems;
    public static final int[] pauseItems;
    private static final int[] continueItems;
    private static final int[] playItems;
    private static final int[] quitItems;
    private static final int[] leaveLevelItems;
    /**
     * -1 until a language is picked or loaded from the save; written as byte 0 of saveBuffer and
     * used as the index for TextRenderer.loadLanguage().
     */
    private static int language;
    /**
     * Index 0 is the left soft-key icon and index 1 the right. hudValues holds their icon ids in
     * the same order (0 or -1 means hidden and inactive), and hudPressed marks an icon whose
     * pointer press is still in progress.
     */
    public static Sprite[] hudSprites;
    private static int[] hudValues;
    private static boolean[] hudPressed;
    private static String pageTitle;
    private static String savedTitle;
    /**
     * Both lists hold 15 string ids for the help pages and differ only in their first entry;
     * menuLayouts has 15 matching rows of item frames drawn above each page's text, and menuCursor
     * indexes all three.
     */
    private static final int[] startMenuIds;
    private static final int[] stopMenuIds;
    private static final int[][] menuLayouts;
    private static int[] activeMenuIds;
    private static int menuCursor;
    /**
     * Page state for the help list: pageBody is the wrapped text, linesPerPageValue and pageCount
     * come from openList(), and pageCursor is the page shown within the current entry.
     */
    private static int linesPerPageValue;
    private static int pageCount;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxPadding;
    private static int pageCursor;
    private static String pageBody;
    private static int boxBottom;
    /**
     * Width kept clear of the left soft-key icon when the list's tap zones are split at x 160;
     * boxBottom is the height those zones cover.
     */
    private static int tapZoneLeft;
    private static int listOffsetX;
    private static int listOffsetY;
    private static int[] listExtent;
    private static int[] itemBounds;
    private static int[] listItems;
    private static ListItemRenderer itemRenderer;
    private static int boxY;
    private static int columnLeft;
    private static int arrowLeft;
    private static int arrowRight;
    private static int bobRange;
    /**
     * The list's scroll arrows move by bobOffset, one pixel per frame, reversing direction once it
     * passes ±bobRange.
     */
    private static int bobOffset;
    private static boolean bobDirection;
    public static int idleCounter;
    /**
     * -1 makes state 14 offer playItems in place of continueItems; clearPanels() sets it to 0.
     */
    public static int lastChoice;
    public static int retryCount;
    private static int bannerTick;
    private static int pointerCounter;
    private static boolean unusedFlag;
    private static String emptyString;
    /**
     * Save layout: a 12-byte header, 6 bytes for each of RECORD_COUNT levels, then 11 trophy
     * bytes. SAVE_BUFFER_SIZE is therefore the offset where the trophy bytes begin, and
     * RECORD_SIZE is the full record length.
     */
    public static final int RECORD_COUNT;
    public static final int SAVE_BUFFER_SIZE;
    public static final int RECORD_SIZE;
    private static final byte[] levelStars;
    private static final int[] levelScores;
    private static final byte[] levelUnlocked;
    private static final byte[] trophyFlags;
    static byte[] saveBuffer;
    private static int gridPage;
    private static int gridCursor;
    /**
     * gridCellSize is the width of frame 0 of sheet 7, and gridColumns (a sixth of that) is used
     * as the gap between cells and around the grid, not as a column count.
     */
    private static int gridCellSize;
    private static int gridColumns;
    private static int gridVisibleCols;
    private static int gridVisibleRows;
    private static int gridVisibleCount;
    private static int gridOriginX;
    private static int gridOriginY;
    private static int saveMenuCursor;
    /**
     * End-of-level menu layout; all y values are first stacked from the top and then shifted down
     * together by layoutSaveMenu().
     */
    private static boolean saveMenuRefresh;
    private static boolean hasThirdButton;
    private static int saveMenuBottom;
    private static int saveMenuHeight;
    private static int saveMenuListBottom;
    private static int saveMenuY;
    private static int saveMenuRowY;
    private static int saveMenuUnused;
    private static int saveMenuUnused2;
    private static int saveMenuUnused3;
    private static int saveMenuUnused4;
    private static int saveMenuUnused5;
    private static int saveMenuOffsetY;
    private static int saveMenuTextY;
    private static int saveButtonX;
    private static int saveButtonX2;
    private static int saveButtonX3;
    private static int saveButtonRow;
    private static int saveButtonSize;
    private static int earnedStars;
    /**
     * Results pages are parallel Vectors: menuTitles holds the text, menuItemLists the icon ids
     * and menuRenderers the sheet that draws them (null for pages with no icons); resultsPageIndex
     * selects the page shown.
     */
    private static UiLayout menuPanel;
    private static int resultsLeft;
    private static int resultsTop;
    private static int resultsRight;
    private static int resultsBottom;
    private static int resultsWidth;
    private static int resultsPadding;
    private static Vector menuTitles;
    private static Vector menuItemLists;
    private static Vector menuRenderers;
    private static int resultsPageIndex;
    private static int resultsUnused;
    private static int resultsUnused2;
    private static int resultsSpacing;
    private static int resultsTextY;
    private static int resultsTextX;
    private static String footerText;

    /**
     * Binds raw codes to the action numbers that the rest of the class tests: digit keys 49-57 to
     * 7-15, '*' to 16, '#' to 17, the MIDP game actions UP, DOWN, LEFT, RIGHT and FIRE (1, 6, 2,
     * 5, 8) to 1-5, and -6/-7 to 18/19, the two soft-key actions that updateHud() checks. mapKey()
     * turns other keys into those game actions first, so the bindings match what the base class
     * receives.
     */
    public void init() {
        super.init();
        clearKeyBindings();
        bindKey(false, 49, 7);
        bindKey(false, 50, 8);
        bindKey(false, 51, 9);
        bindKey(false, 52, 10);
        bindKey(false, 53, 11);
        bindKey(false, 54, 12);
        bindKey(false, 55, 13);
        bindKey(false, 56, 14);
        bindKey(false, 57, 15);
        bindKey(false, 35, 17);
        bindKey(false, 42, 16);
        bindKey(false, 1, 1);
        bindKey(false, 6, 2);
        bindKey(false, 2, 3);
        bindKey(false, 5, 4);
        bindKey(false, 8, 5);
        bindKey(false, -6, 18);
        bindKey(false, -7, 19);
        GameCanvasBase.setFrameRate(15);
        GameCanvasBase.setTimerPeriod(1000);
    }

    // Digits, '*' and '#' pass through; other keys become their game action when it is a direction or fire.
    private final int mapKey(int keyCode, int leftKey, int rightKey) {
        // The two codes given as leftKey and rightKey (-6 and -7 from every caller) are passed on
        // unchanged, so they reach the 18/19 bindings as-is.
        if (keyCode != leftKey && keyCode != rightKey) {
            try {
                switch(keyCode) {
                case 35:
                case 42:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                    return keyCode;
                default:
                    int gameAction = getGameAction(keyCode);
                    // Any other game action, or none, falls through to the raw code, so such a key
                    // matches no binding in init().
                    if (gameAction != 1 && gameAction != 6 && gameAction != 2 && gameAction != 5 && gameAction != 8) {
                        break;
                    }
                    return gameAction;
                }
            } catch (Exception e) {
                return keyCode;
            }

            return keyCode;
        } else {
            return keyCode;
        }
    }

    /**
     * Checks pointer support once here, because the static drawing code has no instance of its own
     * to ask.
     */
    public GameCanvasScreen(Object midlet, Object display) {
        super(midlet, display);
        hasPointerEvents = this.hasPointerEvents();
    }

    /**
     * Clears held keys and stops all sounds, so nothing stays pressed or playing from before the
     * pause.
     */
    public void onResume() {
        super.onResume();
        GameCanvasBase.resetKeys();
        UiLayout.stopSounds();
    }

    public void update() {
        super.update();
        // A run in gameplay (state 11) is moved to the pause menu (state 8); setState has already
        // changed screenState by the time the switch below runs.
        if (screenState == 11) {
            setState(8);
        }

        switch(screenState) {
        // The title screen also sets redraw bit 16 so its image is painted again, then falls
        // through to start title music.
        case 3:
            redrawFlags |= 16;
        case 4:
        case 6:
        case 7:
        case 12:
            playMusic(1, 0);
            break;
        case 11:
            setState(8);
        }

        // When this runs with subPhase at 512 or above, it blanks the canvas and lowers subPhase
        // to 512; the next updateState() then re-runs the opening branch of every state that
        // accepts 512.
        if (subPhase >= 512) {
            TextRenderer.fillBackground(canvasGraphics, 0, 0, 320, 240);
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, 320, 240);
            subPhase = 512;
        }

    }

    public void keyPressed(int keyCode) {
        super.keyPressed(this.mapKey(keyCode, -6, -7));
    }

    public void keyRepeated(int keyCode) {
        super.keyRepeated(this.mapKey(keyCode, -6, -7));
    }

    public void keyReleased(int keyCode) {
        super.keyReleased(this.mapKey(keyCode, -6, -7));
    }

    public void paint() {
        // Until TextRenderer reports it is ready, each paint shows only a prompt and returns. A
        // tap anywhere or fire sets screenState to -1, which updateState and drawState do not
        // handle, and the screenState != -1 test keeps this block from running again.
        if (screenState != -1 && !TextRenderer.isReady(instance)) {
            needsShowNotify = true;
            canvasGraphics.setClip(0, 0, getWidth(), getHeight());
            canvasGraphics.setColor(0);
            canvasGraphics.fillRect(0, 0, getWidth(), getHeight());
            TextRenderer.loadFont(0, 1);
            if (!TextRenderer.isLanguageLoaded()) {
                TextRenderer.loadLanguage(0);
            }

            TextRenderer.setFont(0);
            int stringId = 33;
            if (hasPointerEvents) {
                stringId = 34;
            }

            TextRenderer.drawText(TextRenderer.getString(stringId), canvasGraphics, getWidth(), getWidth() / 2, getHeight() / 2, 3);
            if (!this.pointerReleasedIn(0, 0, getWidth(), getHeight()) && !this.isFirePressed()) {
                return;
            }

            screenState = -1;
        }

        if (needsShowNotify) {
            needsShowNotify = false;
            this.showNotify();
        }

        // Update always runs before draw in the same paint. If update changed state, subPhase is 0
        // and the draw is skipped, so a new state is not drawn before it has opened.
        updateState();
        if (subPhase >= 512) {
            drawState(canvasGraphics);
        }

    }

    /**
     * State 10 shows the results pages for the freshly loaded level. Advancing past the last page
     * starts the loading dialog (mode 4), which leads into gameplay.
     */
    public static void startLevel(int playerLevel) {
        GameData.loadLevel(playerLevel);
        setState(10);
    }

    /**
     * Dispatches on screenState. Menu states draw the ScreenBackground list and the HUD; the other
     * states hand off to their own draw methods. Unlisted states draw nothing.
     */
    static final void drawState(Graphics g) {
        switch(screenState) {
        case 0:
            drawLoadingSplash(g);
            break;
        case 1:
            ScreenBackground.draw(g);
            TextRenderer.setFont(0);
            TextRenderer.fillBackground(g, 0, 0, 320, TextRenderer.lineHeight() * 2);
            TextRenderer.drawText(TextRenderer.getString(24), g, 320, 160, TextRenderer.lineHeight(), 3);
            // The language menu shows a back icon (3) on the right only when it was opened from
            // options; at first start the right icon is hidden (-1).
            if (previousState == 6) {
                refreshHud(3, 2);
                drawHud(g);
            } else {
                refreshHud(-1, 2);
                drawHud(g);
            }
            break;
        case 2:
            ScreenBackground.draw(g);
            TextRenderer.setFont(0);
            TextRenderer.fillBackground(g, 0, 0, 320, TextRenderer.lineHeight() * 2);
            TextRenderer.drawText(TextRenderer.getString(25), g, 320, 160, TextRenderer.lineHeight(), 3);
            drawHud(g);
            break;
        case 3:
            // State 3 draws through openTitle(), which does nothing until openTitleFade() has set
            // FLAG_FADE.
            openTitle(g);
            break;
        case 4:
            ScreenBackground.draw(g);
            drawHud(g);
            break;
        case 6:
            ScreenBackground.draw(g);
            drawHud(g);
            break;
        case 7:
            drawMenuList(g);
            break;
        case 8:
            GameData.drawBackground(g);
            ScreenBackground.draw(g);
            break;
        case 9:
            drawDialog(g);
            drawHud(g);
            break;
        case 10:
            drawResults(g);
            break;
        case 11:
            drawActions(g);
            drawHud(g);
            break;
        case 12:
            drawTitleScreen(g);
            break;
        case 13:
            drawGridScreen(g);
            break;
        case 14:
            ScreenBackground.draw(g);
            drawHud(g);
            break;
        case 15:
            ScreenBackground.draw(g);
            TextRenderer.setFont(0);
            TextRenderer.fillBackground(g, 0, 0, 320, 240);
            // Quit confirmation (state 15) and leave-level confirmation (state 115) draw their
            // question text at the top over the menu background.
            TextRenderer.drawText(TextRenderer.getString(35), g, 320, 160, TextRenderer.lineHeight(), 17);
            drawHud(g);
            break;
        case 16:
            drawSaveMenu(g);
            break;
        case 115:
            ScreenBackground.draw(g);
            TextRenderer.setFont(0);
            TextRenderer.fillBackground(g, 0, 0, 320, 240);
            TextRenderer.drawText(TextRenderer.getString(37), g, 320, 160, TextRenderer.lineHeight(), 17);
            refreshHud(2, 3);
            drawHud(g);
            break;
        default:
            break;
        }

    }

    /**
     * Each case opens its screen on the first call after entry (subPhase 0), or on re-entry at
     * 512, then sets 513 and advances it on every call. Sound updates run for every state.
     */
    static final void updateState() {
        switch(screenState) {
        case 0:
            // Loading splash: the first call creates the sprites. On a re-entry at 512 the sprites
            // are only flagged again so they redraw, and subPhase is left at 512.
            if (subPhase == 0) {
                subPhase = 513;
                initLoading();
            } else if (subPhase == 512) {
                loadingBanner.addFlags(256);
                loadingSplash.addFlags(256);
            }

            updateLoading();
            break;
        case 1:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                clearLoading();
                ScreenBackground.open(0, 0, 320, 240, languageItems, false);
                if (previousState == 6) {
                    showHud(3, 2);
                } else {
                    showHud(-1, 2);
                }
            }

            ScreenBackground.update();
            updateHud();
            break;
        case 2:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                ScreenBackground.open(0, 0, 320, 240, soundItems, false);
                showHud(-1, 2);
            }

            ScreenBackground.update();
            updateHud();
            break;
        case 3:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                openTitle(canvasGraphics);
                playMusic(1, 0);
            }

            checkFade();
            break;
        case 4:
            // Main menu: title music starts only if slot 0 is not already playing, so coming back
            // from a sub-menu does not restart it; any error from that check is ignored.
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                ScreenBackground.open(0, 0, 320, 240, mainMenuItems, false);
                showHud(-1, 2);

                try {
                    if (!UiLayout.isPlaying(0)) {
                        playMusic(1, 0);
                    }
                } catch (Exception e) {
                }
            }

            ScreenBackground.update();
            updateHud();
            break;
        case 5:
            // Quit: screenState -1 matches no case in updateState or drawState, so nothing runs
            // after this.
            screenState = -1;
            break;
        case 6:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                ScreenBackground.open(0, 0, 320, 240, optionsItems, false);
                showHud(3, 2);
            }

            ScreenBackground.update();
            updateHud();
            break;
        case 7:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                startMenuList();
            }

            updateMenuList();
            break;
        // Pause opens in two calls: the first builds the pause menu and stops sounds (subPhase
        // 512), and the second draws the game scene once onto the canvas before setting 513.
        case 8:
            if (subPhase == 0) {
                subPhase = 512;
                TextRenderer.loadFont(0, 1);
                ScreenBackground.open(0, 0, 320, 240, pauseItems, true);
                UiLayout.stopSounds();
                showHud(0, 0);
            } else if (subPhase == 512) {
                subPhase = 513;
                GameData.draw(canvasGraphics);
            }

            ScreenBackground.update();
            break;
        case 9:
            if (subPhase == 0 || subPhase == 512) {
                // Re-entering the dialog asks for its text and background sprite to be drawn
                // again.
                if (subPhase == 512) {
                    redrawFlags |= 8;
                    if (dialogSprites[0] != null) {
                        dialogSprites[0].addFlags(256);
                    }
                }

                subPhase = 513;
            }

            updateDialog();
            break;
        case 10:
            if (subPhase == 0) {
                openResults();
                subPhase = 513;
            }

            updateResults();
            break;
        case 11:
            // Gameplay: GameData.prepare() runs only on a fresh entry (0). A resume from pause
            // arrives at 512 and skips it, then re-enables actions, shows hint icon 5 while a hint
            // is visible (otherwise no right icon) and starts the level's music.
            if (subPhase == 0) {
                subPhase = 512;
                GameData.prepare();
            }

            if (subPhase == 512) {
                subPhase = 513;
                enableActions();
                GameData.setActive(true);
                showHud(GameData.hintVisible ? 5 : 0, 1);
                playMusic(GameData.getMusicTrack(), 0);
            }

            updateHud();
            updateActions();
            break;
        case 12:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                startTitleScreen();
            }

            updateTitleScreen();
            break;
        case 13:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                startGrid();
            }

            updateGrid();
            break;
        case 14:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                // The continue screen offers playItems while lastChoice is still -1, and
                // continueItems after clearPanels() has set it to 0.
                int[] layers = continueItems;
                if (lastChoice == -1) {
                    layers = playItems;
                }

                ScreenBackground.open(0, 0, 320, 240, layers, false);
                showHud(3, 2);
            }

            ScreenBackground.update();
            updateHud();
            break;
        case 15:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                ScreenBackground.open(0, 0, 320, 240, quitItems, false);
                showHud(3, 2);
            }

            ScreenBackground.update();
            updateHud();
            break;
        case 16:
            if (subPhase == 0) {
                startSaveMenu();
                subPhase = 513;
            }

            updateSaveInput();
            break;
        case 115:
            if (subPhase == 0 || subPhase == 512) {
                subPhase = 513;
                ScreenBackground.open(0, 0, 320, 240, leaveLevelItems, false);
                showHud(3, 2);
            }

            ScreenBackground.update();
            updateHud();
        }

        UiLayout.updateSounds();
    }

    /**
     * Held keys and pointer are cleared first, so the press that caused the change cannot trigger
     * the new state. leaveState() runs while screenState still holds the old value, so it can act
     * on both the old and the new state.
     */
    public static final void setState(int newState) {
        GameCanvasBase.resetKeys();
        GameCanvasBase.resetPointer();
        leaveState(newState);
        subPhase = 0;
        previousState = screenState;
        screenState = newState;
        stateTimer = 0;
    }

    /**
     * Options (6) always returns to the main menu, and pause (8) returns to gameplay while
     * FLAG_ACTION is still set. subPhase is set to 512 after setState(), so the target reopens
     * through its resume path.
     */
    private static final void resumePrevious() {
        int nextSub = 512;
        if (screenState == 6) {
            previousState = 4;
        }

        if (screenState == 8 && (stateFlags & FLAG_ACTION) != 0) {
            previousState = 11;
        }

        setState(previousState);
        subPhase = nextSub;
    }

    /**
     * First switch: clean up the state being left. Second switch: prepare the state being entered.
     */
    private static final void leaveState(int newState) {
        switch(screenState) {
        case 0:
            clearLoading();
            // Leaving the splash loads the save (saveGame(false)). With a known language it loads
            // it and targets the sound prompt (2); otherwise it targets the language menu (1).
            // Either way the target goes through the loading dialog (mode 1), because
            // updateLoading() is entering state 9.
            int nextState = 2;
            saveGame(false);
            showHud(-1, 2);
            if (language != -1) {
                TextRenderer.loadLanguage(language);
            } else {
                nextState = 1;
            }

            showDialog(nextState, 1);
            break;
        case 2:
            ScreenBackground.close();
            Sprite.backgroundImage = null;
            break;
        case 3:
            closeTitle();
            break;
        case 7:
            stopMenuList();
            break;
        case 8:
            if (newState == 4) {
                GameData.endLevel();
            }
            break;
        // Leaving the end-of-level menu (16) falls through, so stopResults() also runs and
        // releases the background image and results sheets.
        case 16:
            stopSaveMenu();
        case 10:
            stopResults();
            break;
        case 11:
            // Pausing (to 8) keeps the level loaded; any other exit from gameplay ends it.
            if (newState != 8) {
                GameData.endLevel();
            }
            break;
        case 13:
            stopGrid();
        }

        switch(newState) {
        case 4:
            // Going straight from gameplay to the main menu also resets the panel counters and
            // cleans up GameData.
            if (screenState == 11) {
                GameData.endLevel();
                clearPanels();
                lastChoice = -1;
                GameData.cleanup();
            }
            break;
        case 11:
            Sprite.backgroundImage = null;
            ScreenBackground.close();
        }

    }

    /**
     * The banner is centred horizontally and placed one third of the way down; the splash is a
     * full-screen sprite filled with 0xFFFFFF white. Language 0 is loaded so the splash has
     * strings before any choice is made.
     */
    private static final void initLoading() {
        loadStartTime = System.currentTimeMillis();
        short[] animFrame = new short[]{105, 0, 0, 0};
        loadingBanner = new Sprite(animFrame);
        loadingBanner.setPosition((320 - loadingBanner.image.getWidth()) / 2, (240 - loadingBanner.image.getHeight()) / 3);
        animFrame = new short[]{100, 0, 0, 320, 240};
        loadingSplash = new Sprite(animFrame);
        loadingSplash.setColor(16777215);
        loadingSplash.addFlags(256);
        TextRenderer.loadLanguage(0);
        stateFlags |= FLAG_LOADING;
    }

    private static final void clearLoading() {
        stateFlags &= ~FLAG_LOADING;
        loadingBanner = null;
        loadingSplash = null;
        TextRenderer.freeResources();
    }

    private static final void drawLoadingSplash(Graphics g) {
        if ((stateFlags & FLAG_LOADING) != 0) {
            loadingSplash.draw(GameCanvasBase.canvasGraphics, 0, 0);
            loadingBanner.draw(GameCanvasBase.canvasGraphics, 0, 0);
        }
    }

    /**
     * Only the 3000 ms timer ends this state, and only by entering state 9; leaveState() then sets
     * the dialog's script and its target.
     */
    private static final void updateLoading() {
        if ((stateFlags & FLAG_LOADING) != 0) {
            loadingSplash.update(0L);
            loadingBanner.update(0L);
            if (System.currentTimeMillis() >= loadStartTime + 3000L) {
                setState(9);
            }

        }
    }

    /**
     * Hides both soft-key icons (-1) while loading and asks for the dialog text to be drawn on the
     * next frame.
     */
    private static final void showDialog(int newState, int mode) {
        dialogNextState = newState;
        initDialog();
        dialogMode = mode;
        dialogTick = 0;
        refreshHud(-1, -1);
        stateFlags |= FLAG_DIALOG;
        redrawFlags |= 8;
    }

    private static final void initDialog() {
        if (dialogSprites == null) {
            dialogSprites = new Sprite[2];
        }

        if (dialogSprites[1] == null) {
            short[] animFrame = new short[]{5, 0, 0};
            dialogSprites[1] = new Sprite(animFrame);
        }

        TextRenderer.loadFont(0, 1);
        dialogSprites[1].playAnimation(0, 1);
        // The progress animation is centred horizontally on the width of frame 0 and placed just
        // below mid-screen by the font's baseline offset.
        dialogSprites[1].posX = (short)(160 - dialogSprites[1].sheet.getWidth(0) / 2);
        dialogSprites[1].posY = (short)(120 + TextRenderer.baselineOffset(0));
        dialogSprites[1].baseX = dialogSprites[1].posX;
        dialogSprites[1].baseY = dialogSprites[1].posY;
        dialogSprites[1].addFlags(256);
        initMenuPanel();
    }

    private static final void drawDialog(Graphics g) {
        if ((stateFlags & FLAG_DIALOG) != 0) {
            for(int i = 0; i < dialogSprites.length; ++i) {
                if (dialogSprites[i] != null) {
                    dialogSprites[i].draw(g, 0, 0);
                }
            }

            if ((redrawFlags & 8) != 0) {
                // Before a language has been chosen, a literal English word is shown, because no
                // language table may be loaded yet.
                String text = "Loading";
                TextRenderer.setFont(0);
                if (language != -1) {
                    TextRenderer.setFont(0);
                    text = TextRenderer.getString(18);
                }

                TextRenderer.drawText(text, g, 320, 160, 120, 33);
                redrawFlags &= ~8;
            }

        }
    }

    /**
     * Each call does one step and then advances dialogTick, so the loading is spread over several
     * frames while the progress sprite animates.
     */
    private static final void updateDialog() {
        if ((stateFlags & FLAG_DIALOG) != 0) {
            switch(dialogMode) {
            // Mode 1 goes through tick 0→20→30→50→70→100. At tick 30 it loads pack "/0" and four
            // sound slots; a failure is printed and loading goes on.
            case 1:
                if (0 <= dialogTick && dialogTick < 20) {
                    TextRenderer.loadFont(0, 1);
                    dialogTick += 20;
                } else if (20 <= dialogTick && dialogTick < 30) {
                    TextRenderer.loadFont(0, 1);
                    dialogTick += 10;
                } else if (30 <= dialogTick && dialogTick < 40) {
                    try {
                        loadPack("/0");
                        UiLayout.initSounds(4);
                        UiLayout.loadSound("/4", 0);
                        UiLayout.loadSound("/4", 1);
                        UiLayout.loadSound("/4", 2);
                        UiLayout.loadSound("/4", 3);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    dialogTick += 20;
                } else if (40 <= dialogTick && dialogTick < 60) {
                    dialogTick += 20;
                } else if (60 <= dialogTick && dialogTick < 100) {
                    dialogTick = 100;
                }
                break;
            case 4:
                // Mode 4 runs GameData.loadStep 0 to 8 on ticks 0 to 80 and steps 9 and 10
                // together on tick 90, one band of 10 per frame; later ticks only count on.
                if (dialogTick == 0) {
                    GameData.loadStep(0);
                } else if (dialogTick >= 10 && dialogTick < 20) {
                    GameData.loadStep(1);
                } else if (dialogTick >= 20 && dialogTick < 30) {
                    GameData.loadStep(2);
                } else if (dialogTick >= 30 && dialogTick < 40) {
                    GameData.loadStep(3);
                } else if (dialogTick >= 40 && dialogTick < 50) {
                    GameData.loadStep(4);
                } else if (dialogTick >= 50 && dialogTick < 60) {
                    GameData.loadStep(5);
                } else if (dialogTick >= 60 && dialogTick < 70) {
                    GameData.loadStep(6);
                } else if (dialogTick >= 70 && dialogTick < 80) {
                    GameData.loadStep(7);
                } else if (dialogTick >= 80 && dialogTick < 90) {
                    GameData.loadStep(8);
                } else if (dialogTick >= 90 && dialogTick < 100) {
                    GameData.loadStep(9);
                    GameData.loadStep(10);
                }

                dialogTick += 10;
                break;
            case 6:
                // Mode 6 goes 0→20, then every tick outside the two bands, 20 and 100 included,
                // calls openTitleFade() and holds the tick at 100 until the animation ends.
                if (0 <= dialogTick && dialogTick < 20) {
                    TextRenderer.loadFont(0, 1);
                    dialogTick += 20;
                } else if (40 <= dialogTick && dialogTick < 60) {
                    dialogTick += 20;
                    TextRenderer.freeResources();
                } else {
                    openTitleFade();
                    dialogTick = 100;
                }
                break;
            default:
                break;
            }

            // The dialog ends only when both the script has reached 100 and the progress animation
            // has finished; sprite 0 is dropped before going to the target state.
            if (dialogTick >= 100 && dialogSprites[1] != null && dialogSprites[1].isAnimationDone()) {
                dialogSprites[0] = null;
                setState(dialogNextState);
            } else {
                for(int i = 0; i < dialogSprites.length; ++i) {
                    Sprite sprite = dialogSprites[i];
                    if (sprite != null) {
                        sprite.update(0L);
                    }
                }

            }
        }
    }

    /**
     * Loads the title image and the title resource, then sets FLAG_FADE and redraw bit 16 so that
     * state 3 draws the image.
     */
    private static final void openTitleFade() {
        titleImage = TextRenderer.loadImage("/2", 1);
        TextRenderer.loadResource(10, 0, 0);
        stateFlags |= FLAG_FADE;
        redrawFlags |= 16;
    }

    private static final void closeTitle() {
        stateFlags &= ~FLAG_FADE;
        titleImage = null;
        TextRenderer.freeResources();
    }

    /**
     * The full image is drawn only when bit 16 is set. The bottom strip of two font heights is
     * copied from the image on each call (unless the renderer turns that off) so the prompt is
     * drawn onto a fresh strip; with a 12-pixel font the strip covers y 216 to 240.
     */
    private static final void openTitle(Graphics g) {
        if ((stateFlags & FLAG_FADE) != 0) {
            TextRenderer.fillBackground(g, 0, 0, 320, 240);
            if ((redrawFlags & 16) != 0 && titleImage != null) {
                g.drawImage(titleImage, 160, 120, 3);
            }

            redrawFlags &= ~16;
            String text = TextRenderer.strings[15];
            if (hasPointerEvents) {
                text = TextRenderer.strings[16];
            }

            if (!TextRenderer.noFooterBackground) {
                g.drawRegion(titleImage, 0, 240 - 2 * TextRenderer.fontHeight(), 320, 2 * TextRenderer.fontHeight(), 0, 0, 240 - 2 * TextRenderer.fontHeight(), 0);
            }

            TextRenderer.drawText(text, g, 320, 160, 240 - TextRenderer.lineHeight(), 33);
        }
    }

    /**
     * Any key or fire press on the title moves to the main menu; input is cleared again after
     * setState so it does not carry over.
     */
    private static final void checkFade() {
        if ((stateFlags & FLAG_FADE) != 0) {
            if (isFirePressed() || isAnyKeyPressed()) {
                setState(4);
                resetKeys();
                resetPointer();
            }

        }
    }

    /**
     * Main menu list order {14, 17, 1}: play opens the level grid (13), then options (6), then
     * quit confirmation (15).
     */
    public static final void onMainMenuOption() {
        switch(ScreenBackground.selection) {
        case 0:
            idleCounter = 0;
            setState(13);
            UiLayout.stopSounds();
            break;
        case 1:
            setState(6);
            break;
        case 2:
            setState(15);
        }

    }

    /**
     * Every music call goes through slot 0, the slot that state 4 checks with
     * UiLayout.isPlaying(0).
     */
    public static final void playMusic(int track, int loops) {
        UiLayout.playSound(0, track, loops, 100, 1);
    }

    /**
     * Selection 0 turns sound off and 1 turns it on and plays track 0. Either way, loading dialog
     * mode 6 follows and leads to the title screen (3); leaving state 2 closes its background.
     */
    public static final void onSoundOption() {
        switch(ScreenBackground.selection) {
        case 0:
            GameCanvasBase.setSoundEnabled(false);
            subPhase = 513;
            break;
        case 1:
            GameCanvasBase.setSoundEnabled(true);
            playMusic(0, 1);
            subPhase = 513;
        }

        showDialog(3, 6);
        setState(9);
    }

    public static final void onOptionsOption() {
        switch(ScreenBackground.selection) {
        case 0:
            // Toggles sound. Turning it on enables sound before music starts. Turning it off stops
            // and releases sounds before disabling. The menu is then flagged for a refresh so the
            // item can show the new setting.
            boolean soundOn = !GameCanvasBase.isSoundEnabled();
            if (soundOn) {
                GameCanvasBase.setSoundEnabled(soundOn);
                playMusic(1, 0);
            } else {
                UiLayout.stopSounds();
                UiLayout.releaseSounds();
                GameCanvasBase.setSoundEnabled(soundOn);
            }

            ScreenBackground.refreshNeeded = true;
            break;
        case 1:
            // The language menu (1) sees previousState 6, so it shows a back icon and returns here
            // after a choice.
            setState(1);
            break;
        case 2:
            setState(7);
            break;
        case 3:
            setState(12);
        }

    }

    /**
     * The chosen list index becomes the language id and is saved at once, before the new strings
     * are loaded.
     */
    public static final void onLanguageOption() {
        language = ScreenBackground.selection;
        saveGame(true);
        TextRenderer.loadLanguage(language);
        if (previousState == 6) {
            setState(6);
        } else {
            setState(2);
        }

    }

    public static final void onPauseOption() {
        switch(ScreenBackground.selection) {
        // FLAG_ACTION is cleared before resumePrevious(), so its pause check does not apply and
        // the stored previousState (gameplay, when paused from there) is used. Gameplay then
        // reopens at subPhase 512 and sets the flag again.
        case 0:
            stateFlags &= ~FLAG_ACTION;
            resumePrevious();
            GameData.setActive(true);
            GameData.setPaused(false);
            break;
        case 1:
            // Restart reloads the current level and shows its results pages again; returning to
            // the main menu ends the level in leaveState().
            startLevel(GameData.levelNumber);
            break;
        case 2:
            setState(4);
        }

    }

    public static final void onContinueOption() {
        // When the single-entry playItems list is showing, any selection just resets the counters
        // and opens the grid.
        if (ScreenBackground.currentItems() == playItems) {
            clearPanels();
            setState(13);
        } else {
            switch(ScreenBackground.selection) {
            case 0:
                clearPanels();
                // Selection 0 reloads the saved progress into memory and selection 1 writes the
                // current progress; both then open the grid.
                saveGame(false);
                setState(13);
                break;
            case 1:
                clearPanels();
                saveGame(true);
                setState(13);
            }
        }

    }

    /**
     * Selection 0 returns to the screen this confirmation was opened from, and 1 saves progress
     * and goes to the level grid.
     */
    public static final void onLeaveLevelOption() {
        switch(ScreenBackground.selection) {
        case 0:
            resumePrevious();
            break;
        case 1:
            clearPanels();
            saveGame(true);
            setState(13);
        }

    }

    public static final void onQuitOption() {
        switch(ScreenBackground.selection) {
        case 0:
            resumePrevious();
            break;
        case 1:
            // State 5 sets screenState to -1 on its next update.
            setState(5);
        }

    }

    /**
     * Maps a HUD icon id to its frame in the HUD sheet; the pressed frame is the normal frame plus
     * one (id 1 gives 8, or 9 when held). Ids 3 and 4 share frames 2/3, and unknown ids give -1.
     */
    private static int iconFrame(int iconId, boolean highlighted) {
        int frame = -1;
        if (!highlighted) {
            switch(iconId) {
            case 1:
                frame = 8;
                break;
            case 2:
                frame = 0;
                break;
            case 3:
                frame = 2;
                break;
            case 4:
                frame = 2;
                break;
            case 5:
                frame = 4;
                break;
            case 6:
                frame = 10;
                break;
            case 7:
                frame = 6;
            }
        } else {
            switch(iconId) {
            case 1:
                frame = 9;
                break;
            case 2:
                frame = 1;
                break;
            case 3:
                frame = 3;
                break;
            case 4:
                frame = 3;
                break;
            case 5:
                frame = 5;
                break;
            case 6:
                frame = 11;
                break;
            case 7:
                frame = 7;
            }
        }

        return frame;
    }

    /**
     * The arguments run right then left, but hudValues stores left at index 0 and right at index 1
     * to match hudSprites.
     */
    private static void refreshHud(int rightIconId, int leftIconId) {
        layoutHud(rightIconId, leftIconId, -1);
    }

    private static void layoutHud(int rightIconId, int leftIconId, int option) {
        if (hudValues == null) {
            hudValues = new int[]{leftIconId, rightIconId};
        } else {
            hudValues[0] = leftIconId;
            hudValues[1] = rightIconId;
        }

        // A positive id sets the icon's frame and clears flag 64; 0 or a negative id sets flag 64
        // instead, and updateHud() treats such a slot as inactive.
        for(int i = 0; i < hudSprites.length; ++i) {
            Sprite hud = hudSprites[i];
            if (hud != null) {
                if (hudValues[i] > 0) {
                    hud.setFrame(iconFrame(hudValues[i], false));
                    hud.clearFlags(64);
                    hud.addFlags(256);
                } else {
                    hud.addFlags(64);
                }
            }
        }

    }

    private static void showHud(int rightIconId, int leftIconId) {
        buildHud(rightIconId, leftIconId, -1);
    }

    /**
     * Icon sprites are built once, from sheet 2's frame sizes. Both sit at y = 240 minus the
     * height of frame 8; the left icon is at x 10 and the right icon is 10 pixels from the right
     * edge, using the width of frame 4. If the sheet is missing, the sizes stay 0.
     */
    private static void buildHud(int rightIconId, int leftIconId, int option) {
        GameData.loadSheet(2);
        ListItemRenderer pointerArrows = GameData.sheets[2];
        int rightX = 0;
        int rightW = 0;
        int leftX = 0;
        int leftW = 0;
        if (pointerArrows != null) {
            rightX = pointerArrows.getHeight(8);
            rightW = pointerArrows.getWidth(4);
            leftX = pointerArrows.getHeight(8);
            leftW = pointerArrows.getWidth(4);
        }

        if (hudSprites == null) {
            hudSprites = new Sprite[2];
            short[] animFrame = new short[]{6, 10, (short)(240 - rightX), -1};
            hudSprites[0] = new Sprite(animFrame);
            animFrame = new short[]{6, (short)(320 - rightW - 10), (short)(240 - rightX), -1};
            hudSprites[1] = new Sprite(animFrame);
        }

        layoutHud(rightIconId, leftIconId, option);
        stateFlags |= FLAG_SUBMENU;
    }

    /**
     * Flags both icons to redraw; screens that repaint their whole background call this every
     * frame before drawHud().
     */
    public static void redrawHud() {
        for(int i = 0; i < hudSprites.length; ++i) {
            Sprite sprite = hudSprites[i];
            if (sprite != null) {
                sprite.addFlags(256);
            }
        }

    }

    /**
     * Id 0 hides both icons and makes them inactive.
     */
    public static void finishHud() {
        refreshHud(0, 0);
    }

    private static void drawHud(Graphics g) {
        if ((stateFlags & FLAG_SUBMENU) != 0) {
            TextRenderer.setFont(0);

            for(int i = 0; i < hudSprites.length; ++i) {
                Sprite sprite = hudSprites[i];
                if (sprite != null) {
                    sprite.draw(g, 0, 0);
                }
            }

        }
    }

    /**
     * Pointer handling runs first; taps on an icon are sent on as soft-key codes -6/-7, which
     * init() binds to actions 18 (left) and 19 (right). An icon id of 0 or -1 turns its key off.
     */
    private static final void updateHud() {
        if ((stateFlags & FLAG_SUBMENU) != 0) {
            boolean draggedOff = updateHudPointer();
            boolean canActivateRight = hudValues[1] != 0 && hudValues[1] != -1;
            boolean canActivateLeft = hudValues[0] != 0 && hudValues[0] != -1;
            Sprite hudIcon = hudSprites[1];
            Sprite prevIcon = hudSprites[0];
            if (wasKeyPressed(19) && canActivateRight) {
                // Right soft key per state: back from the language menu when it came from options;
                // main menu from options, help and credits; next results page, or loading gameplay
                // after the last; dismiss the in-game hint; next grid page; cancel quit.
                switch(screenState) {
                case 1:
                    if (previousState == 6) {
                        resumePrevious();
                    }
                    break;
                case 6:
                case 7:
                case 12:
                    setState(4);
                    break;
                case 10:
                    if (advanceResultsPageCheck()) {
                        showDialog(11, 4);
                        setState(9);
                    }
                    break;
                case 11:
                    if (GameData.hintVisible) {
                        GameData.dismissHint();
                        showHud(0, 1);
                    }
                    break;
                case 13:
                    nextGridPage();
                    break;
                case 15:
                    setState(4);
                }

                // After an action the icon returns to its normal frame and keys are cleared so a
                // held key does not fire again on the next frame.
                hudIcon.setFrame(iconFrame(hudValues[1], false));
                hudIcon.addFlags(256);
                resetKeys();
            } else if (wasKeyPressed(18) && canActivateLeft) {
                // Left soft key: menu lists set backRequested for ScreenBackground; results go
                // back to the grid; gameplay pauses unless GameData's phase is 2 or 3; the grid
                // goes to the previous page.
                switch(screenState) {
                case 1:
                case 2:
                case 4:
                case 6:
                case 15:
                    ScreenBackground.backRequested = true;
                    break;
                case 10:
                    setState(13);
                    break;
                case 11:
                    if (GameData.getPhase() != 2 && GameData.getPhase() != 3) {
                        setState(8);
                        GameData.setPaused(true);
                    }
                    break;
                case 13:
                    prevGridPage();
                    break;
                default:
                    break;
                }

                prevIcon.setFrame(iconFrame(hudValues[0], false));
                prevIcon.addFlags(256);
                resetKeys();
            } else if (isKeyHeld(19) && canActivateRight && !draggedOff) {
                hudIcon.setFrame(iconFrame(hudValues[1], true));
                hudIcon.addFlags(256);
            } else if (isKeyHeld(18) && canActivateLeft && !draggedOff) {
                prevIcon.setFrame(iconFrame(hudValues[0], true));
                prevIcon.addFlags(256);
            } else if (draggedOff) {
                prevIcon.setFrame(iconFrame(hudValues[0], false));
                prevIcon.addFlags(256);
                hudIcon.setFrame(iconFrame(hudValues[1], false));
                hudIcon.addFlags(256);
                resetKeys();
            }

        }
    }

    /**
     * Example: a press inside the right icon marks it and sends keyPressed(-7); releasing inside
     * sends keyReleased(-7); moving off while still down returns true instead. Once true, the
     * result also clears the pressed mark of any later icon in the loop.
     */
    private static final boolean updateHudPointer() {
        boolean anyPressed = false;

        for(int i = 0; i < hudSprites.length; ++i) {
            Sprite hud = hudSprites[i];
            if (hud != null) {
                int[] bounds = hud.getBounds();
                if (hudValues[i] != 0 && hudValues[i] != -1) {
                    if (pointerPressedIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1])) {
                        hudPressed[i] = true;
                        if (i == 0) {
                            instance.keyPressed(-6);
                        } else {
                            instance.keyPressed(-7);
                        }
                    }

                    boolean releasedInside = pointerReleasedIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                    anyPressed = anyPressed || !GameCanvasBase.pointerDownIn(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]) && hudPressed[i];
                    if (releasedInside || anyPressed) {
                        hudPressed[i] = false;
                        if (releasedInside) {
                            if (i == 0) {
                                instance.keyReleased(-6);
                            } else {
                                instance.keyReleased(-7);
                            }
                        }

                        resetPointer();
                    }
                } else {
                    hudPressed[i] = false;
                }
            }
        }

        return anyPressed;
    }

    /**
     * Help pages with string ids 51, 52 or 53 draw their items from sheet 6; all others use sheet
     * 3.
     */
    private static ListItemRenderer currentMenuDescriptor() {
        int currentSelection = activeMenuIds[menuCursor];
        if (currentSelection != 51 && currentSelection != 53 && currentSelection != 52) {
            return GameData.sheets[3];
        } else {
            return GameData.sheets[6];
        }
    }

    /**
     * The help list has a back icon (3) on the right and no left icon. It starts at entry 0, page
     * 0; sheets 3 and 6 are both loaded because entries can use either one.
     */
    private static void startMenuList() {
        stateFlags |= FLAG_LIST;
        showHud(3, 0);
        savedTitle = TextRenderer.getString(2);
        if (hasPointerEvents) {
            activeMenuIds = stopMenuIds;
        } else {
            activeMenuIds = startMenuIds;
        }

        linesPerPageValue = 0;
        menuCursor = 0;
        GameData.loadSheet(3);
        GameData.loadSheet(6);
        openList(TextRenderer.getString(activeMenuIds[menuCursor]), 213, 160, true, menuLayouts[menuCursor], GameData.sheets[3]);
    }

    private static final void stopMenuList() {
        stateFlags &= ~FLAG_LIST;
        GameData.unloadSheet(3);
        GameData.unloadSheet(6);
        closeList();
    }

    private static final void drawMenuList(Graphics g) {
        if ((stateFlags & FLAG_LIST) != 0) {
            int top = 5;
            if (Sprite.backgroundImage != null) {
                g.drawImage(Sprite.backgroundImage, 0, 0, 0);
            }

            TextRenderer.setFont(0);
            TextRenderer.drawText(savedTitle, g, 320, 160, top, 17);
            top += TextRenderer.lineHeight() + 1;
            // The box's x of 53 centres the 213-pixel box on the 320-pixel screen: (320 - 213) / 2
            // = 53.
            drawList(g, 53, top);
            redrawHud();
            drawHud(g);
        }
    }

    private static final void updateMenuList() {
        if ((stateFlags & FLAG_LIST) != 0) {
            updateHud();
            if (screenState == 7) {
                // pollListInput() pages within the current entry and returns ±1 only when paging
                // past its first or last page. Moving forward opens the next entry at its first
                // page, and moving back opens the previous entry at its last page, so paging reads
                // as one continuous text.
                int scroll = pollListInput();
                if (scroll > 0 && menuCursor + 1 < activeMenuIds.length) {
                    ++menuCursor;
                    openList(TextRenderer.getString(activeMenuIds[menuCursor]), 213, 160, true, menuLayouts[menuCursor], currentMenuDescriptor());
                } else if (scroll < 0 && menuCursor > 0) {
                    --menuCursor;
                    openList(TextRenderer.getString(activeMenuIds[menuCursor]), 213, 160, false, menuLayouts[menuCursor], currentMenuDescriptor());
                }

            }
        }
    }

    /**
     * Wraps the text inside the frame's border width plus 1. When the items measure wider than 0,
     * 48 pixels of the box are kept for an item row centred in 213x48, and the text gets the rest.
     * Example: height 160 gives 112; with padding 5 and 12-pixel lines, (112 - 10) / 12 = 8 lines
     * per page, so 20 lines make 3 pages. linesPerPage must be above 0 for the page count.
     */
    private static final void openList(String text, int width, int height, boolean fromStart, int[] items, ListItemRenderer renderer) {
        GameData.loadSheet(12);
        ListItemRenderer frame = GameData.sheets[12];
        int padding = frame.getWidth(0) + 1;
        pageBody = TextRenderer.wrapText(text, width - 2 * padding);
        boxY = height;
        listItems = items;
        itemRenderer = renderer;
        if (listItems != null) {
            if (listExtent == null) {
                listExtent = new int[2];
                itemBounds = new int[4];
            }

            measureList(listExtent);
            if (listExtent[0] > 0) {
                listOffsetX = (213 - listExtent[0]) / 2;
                listOffsetY = (48 - listExtent[1]) / 2;
                boxY -= 48;
            }
        }

        int lineHeight = TextRenderer.lineHeightOf(0);
        int linesPerPage = (boxY - 2 * padding) / lineHeight;
        boxWidth = width;
        boxHeight = height;
        boxPadding = padding;
        linesPerPageValue = linesPerPage;
        int textHeight = TextRenderer.lineCount();
        pageCount = textHeight / linesPerPage + (textHeight % linesPerPage > 0 ? 1 : 0);
        if (fromStart) {
            pageCursor = 0;
        } else {
            pageCursor = pageCount - 1;
        }

        // Arrow geometry comes from frame 4 of sheet 2: with h = 24, w = 8, the bob range is 6,
        // columnLeft is 156, the left arrow is at 124 and the right arrow at 172. The caller has
        // already loaded sheet 2 through showHud().
        ListItemRenderer pointerArrows = GameData.sheets[2];
        int h = pointerArrows.getWidth(4);
        int w = h / 3;
        bobRange = h / 4;
        bobOffset = 0;
        bobDirection = true;
        columnLeft = (320 - w) / 2;
        arrowLeft = columnLeft - h - w;
        arrowRight = columnLeft + 2 * w;
        tapZoneLeft = 0;
        boxBottom = 240;
        // Keeps the tap zones clear of the left icon: if it sits in the left half, the zone starts
        // at its right edge; otherwise at 320 minus its left edge.
        if (hudSprites[0] != null) {
            int[] bbox = hudSprites[0].getBounds();
            tapZoneLeft = bbox[0] < 160 ? bbox[2] : 320 - bbox[0];
        }

    }

    private static final void closeList() {
        pageBody = null;
        listExtent = null;
        itemBounds = null;
        itemRenderer = null;
        GameData.unloadSheet(12);
    }

    /**
     * Items are drawn at the top of the box and the text below them, starting at line pageCursor *
     * linesPerPage; a cursor past the last page draws nothing.
     */
    private static final void drawList(Graphics g, int x, int y) {
        if (pageBody != null && pageCursor < pageCount) {
            drawListPanel(g, pageBody, x, y);
            int itemY = y + boxPadding;
            if (listItems != null && listItems.length > 0) {
                drawListItems(g, x + listOffsetX, itemY + listOffsetY);
                itemY += 48 + boxPadding;
            }

            TextRenderer.drawLines(pageBody, g, boxWidth - 2 * boxPadding, x + boxPadding, itemY, pageCursor * linesPerPageValue, linesPerPageValue, 0);
        }
    }

    /**
     * Draws the box from sheet 12 frames, then the two arrows three paddings below it. The offset
     * moves one pixel per call and flips once it passes ±bobRange, so the arrows swing toward and
     * away from each other.
     */
    public static final void drawListPanel(Graphics g, String title, int left, int top) {
        UiLayout.drawFrame(g, GameData.sheets[12], left, top, left + boxWidth, top + boxHeight, 8, 0, 1, 2, 3, 4, 6, 5, 7);
        top += boxHeight + 3 * boxPadding;
        ListItemRenderer arrows = GameData.sheets[2];
        arrows.drawFrame(g, 2, arrowLeft + bobOffset, top, 0);
        arrows.drawFrame(g, 4, arrowRight - bobOffset, top, 0);
        if (bobDirection) {
            --bobOffset;
            if (bobOffset < -bobRange) {
                bobDirection = false;
            }
        } else {
            ++bobOffset;
            if (bobOffset > bobRange) {
                bobDirection = true;
            }
        }

    }

    /**
     * A tap in [tapZoneLeft, 160) or [160, 320 - tapZoneLeft) works like left or right. A step
     * within the entry changes pageCursor and returns 0; a step beyond either end leaves it alone
     * and returns -1 or 1 for updateMenuList().
     */
    private static final int pollListInput() {
        int scroll = 0;
        boolean tapLeft = false;
        boolean tapRight = false;
        int tapZoneWidth = 160 - tapZoneLeft;
        if (pointerReleasedIn(tapZoneLeft, 0, tapZoneWidth, boxBottom)) {
            tapLeft = true;
            resetPointer();
        } else if (pointerReleasedIn(160, 0, tapZoneWidth, boxBottom)) {
            tapRight = true;
            resetPointer();
        }

        if (isLeftPressed()) {
            tapLeft = true;
        } else if (isRightPressed()) {
            tapRight = true;
        }

        if (tapLeft) {
            if (pageCursor > 0) {
                --pageCursor;
            } else {
                scroll = -1;
            }
        }

        if (tapRight) {
            if (pageCursor + 1 < pageCount) {
                ++pageCursor;
            } else {
                scroll = 1;
            }
        }

        return scroll;
    }

    /**
     * Total width is item widths plus 6-pixel gaps; starting at -6 removes the gap after the last
     * item (widths 30 and 40 give -6 + 36 + 46 = 76). Height is the tallest item.
     */
    private static void measureList(int[] out) {
        if (listItems != null) {
            int width = -6;
            int height = 0;

            for(int i = 0; i < listItems.length; ++i) {
                itemRenderer.measureFrame(itemBounds, listItems[i], 0, 0, 0);
                width = width + itemBounds[2] + 6;
                if (itemBounds[3] > height) {
                    height = itemBounds[3];
                }
            }

            out[0] = width;
            out[1] = height;
        }
    }

    private static void drawListItems(Graphics g, int startX, int startY) {
        if (listItems != null) {
            int x = startX;

            for(int i = 0; i < listItems.length; ++i) {
                int id = listItems[i];
                itemRenderer.measureFrame(itemBounds, id, 0, 0, 0);
                itemRenderer.drawFrame(g, id, x, startY, 0);
                x += itemBounds[2] + 6;
            }

        }
    }

    /**
     * Credits screen: a back icon on the right, no left icon, and string 23 set up to scroll.
     */
    private static void startTitleScreen() {
        stateFlags |= FLAG_TITLE;
        showHud(3, -1);
        TextRenderer.startScroll(TextRenderer.getString(23), 160);
    }

    private static void drawTitleScreen(Graphics g) {
        if ((stateFlags & FLAG_TITLE) != 0) {
            if (TextRenderer.isScrolling()) {
                TextRenderer.drawScrollText(TextRenderer.prepareText(TextRenderer.getString(23)), g, ScreenBackground.panels[0], new Sprite[]{hudSprites[0], hudSprites[1]});
            }

            TextRenderer.setFont(0);
            TextRenderer.drawText(TextRenderer.getString(22), g, 320, 160, 2, 17);
            drawHud(g);
        }
    }

    private static void updateTitleScreen() {
        if ((stateFlags & FLAG_TITLE) != 0) {
            updateHud();
        }
    }

    private static final void enableActions() {
        stateFlags |= FLAG_ACTION;
    }

    private static final void drawActions(Graphics g) {
        if ((stateFlags & FLAG_ACTION) != 0) {
            GameData.draw(g);
        }
    }

    private static final void updateActions() {
        if ((stateFlags & FLAG_ACTION) != 0) {
            GameData.update();
        }
    }

    /**
     * Also changes what state 14 offers, since lastChoice leaves -1 here.
     */
    public static void clearPanels() {
        lastChoice = 0;
        idleCounter = 0;
        GameData.counter = 0;
    }

    /**
     * Indexes at or above RECORD_COUNT are ignored; the values stay in memory until writeRecords()
     * copies them into saveBuffer.
     */
    public static final void writeRecord(int index, byte stars, int score) {
        if (index < RECORD_COUNT) {
            levelStars[index] = stars;
            levelScores[index] = score;
        }
    }

    /**
     * An index past the last level counts as unlocked, so layoutSaveMenu() shows the "next" button
     * after the final level and activateSaveButton() then sends the player to the grid.
     */
    public static final boolean isLevelLocked(int index) {
        boolean result = false;
        if (index < RECORD_COUNT) {
            result = levelUnlocked[index] != 1;
        }

        return result;
    }

    public static final void unlockNextLevel(int index) {
        int i = index + 1;
        if (i < RECORD_COUNT) {
            levelUnlocked[i] = 1;
        }
    }

    // Each record takes 6 bytes after a 12-byte header in the save buffer.
    public static final void writeRecords() {
        // Level 0 is forced unlocked before every write, so it is stored as playable.
        levelUnlocked[0] = 1;

        for(int i = 0; i < RECORD_COUNT; ++i) {
            writeByte(saveBuffer, 12 + 6 * i, levelStars[i]);
            writeByte(saveBuffer, 12 + 6 * i + 1, levelUnlocked[i]);
            // The score goes in as two bytes at offsets 2 and 3 of the record, the low part first
            // and then levelScores[i] >> 8; readRecords() reads the same pair back with
            // readShort().
            writeByte(saveBuffer, 12 + 6 * i + 2, levelScores[i]);
            writeByte(saveBuffer, 12 + 6 * i + 3, levelScores[i] >> 8);
        }

    }

    public static final void readRecords() {
        for(int i = 0; i < RECORD_COUNT; ++i) {
            levelStars[i] = readByte(saveBuffer, 12 + 6 * i);
            levelUnlocked[i] = readByte(saveBuffer, 12 + 6 * i + 1);
            levelScores[i] = readShort(saveBuffer, 12 + 6 * i + 2);
        }

        // Level 0 is forced unlocked after every read too, even when the save held nothing for it.
        levelUnlocked[0] = 1;
    }

    /**
     * Saves at once; index must be below 11, the size of trophyFlags.
     */
    public static final void unlockTrophy(int index) {
        trophyFlags[index] = 1;
        saveGame(true);
    }

    public static final void writeTrophies() {
        for(int i = 0; i < 11; ++i) {
            writeByte(saveBuffer, SAVE_BUFFER_SIZE + i, trophyFlags[i]);
        }

    }

    public static final void readTrophies() {
        for(int i = 0; i < 11; ++i) {
            trophyFlags[i] = readByte(saveBuffer, SAVE_BUFFER_SIZE + i);
        }

    }

    /**
     * With write true, the buffer is filled (language at byte 0, 100 at byte 8, records, trophies)
     * and stored as record 1, which is created when the store is empty. With write false, record 1
     * is read into the buffer and decoded. On an empty store the read returns early, leaving
     * memory unchanged (language stays -1 at first launch); the finally block still closes the
     * store.
     */
    public static void saveGame(boolean write) {
        if (write) {
            writeByte(saveBuffer, 0, language);
            writeByte(saveBuffer, 8, 100);
            writeRecords();
            writeTrophies();
        }

        try {
            RecordStore rs = RecordStore.openRecordStore("/bb_rec.sav", true);
            try {
                if (rs.getNumRecords() <= 0) {
                    if (!write) {
                        return;
                    }

                    rs.addRecord(saveBuffer, 0, RECORD_SIZE);
                } else if (write) {
                    rs.setRecord(1, saveBuffer, 0, RECORD_SIZE);
                } else {
                    rs.getRecord(1, saveBuffer, 0);
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }

        if (!write) {
            language = readShort(saveBuffer, 0);
            readRecords();
            readTrophies();
        }

    }

    /**
     * Finds the largest count from 4 down whose leftover space exceeds count * gap. Example: cell
     * 48, gap 8: 4 columns leave 320 - 224 - 8 = 88 > 32; 4 rows leave 8 (not > 32), 3 rows leave
     * 64 > 24. The origin is then 44, 32, with 12 cells per page. If nothing fits, the count ends
     * at 1.
     */
    private static void startGrid() {
        stateFlags |= FLAG_GRID;
        showHud(5, 4);
        if (Sprite.backgroundImage == null) {
            Sprite.backgroundImage = TextRenderer.loadImage("/2", 2);
        }

        GameData.loadSheet(7);
        ListItemRenderer levelCells = GameData.sheets[7];
        gridCellSize = levelCells.getWidth(0);
        gridColumns = gridCellSize / 6;

        int w;
        for(w = 4; w > 0; --w) {
            int ox = 320 - (gridCellSize + gridColumns) * w - gridColumns;
            gridVisibleCols = w;
            if (ox > w * gridColumns) {
                break;
            }
        }

        for(w = 4; w > 0; --w) {
            int oy = 240 - (gridCellSize + gridColumns) * w - gridColumns;
            gridVisibleRows = w;
            if (oy > w * gridColumns) {
                break;
            }
        }

        gridCursor = 0;
        gridOriginX = (320 - (gridCellSize + gridColumns) * gridVisibleCols - gridColumns) / 2;
        gridOriginY = (240 - (gridCellSize + gridColumns) * gridVisibleRows - gridColumns) / 2;
        gridPage = 0;
        gridVisibleCount = gridVisibleCols * gridVisibleRows;
    }

    private static void stopGrid() {
        stateFlags &= ~FLAG_GRID;
        GameData.unloadSheet(7);
    }

    private static void drawGridScreen(Graphics g) {
        if ((stateFlags & FLAG_GRID) != 0) {
            g.drawImage(Sprite.backgroundImage, 0, 0, 0);
            ListItemRenderer levelCells = GameData.sheets[7];
            // Draws the cells of the current page row by row; index runs on across rows and stops
            // at the page size or the last level.
            int base = gridPage * gridVisibleCols * gridVisibleRows;
            int index = base;

            for(int r = 0; r < gridVisibleRows; ++r) {
                int y = gridOriginY + r * (gridCellSize + gridColumns);

                for(int c = 0; c < gridVisibleCols && index < base + gridVisibleCount && index < GameConstants.levelCount; ++index) {
                    int x = gridOriginX + c * (gridCellSize + gridColumns);
                    levelCells.drawFrame(g, gridCellFrame(index, gridCursor == index - base), x, y, 0);
                    ++c;
                }
            }

            // Shows the 1-based level under the cursor, e.g. page 1 with 12 cells and cursor 2
            // gives "15/" plus the level count.
            TextRenderer.drawText((base + gridCursor + 1) + "/" + GameConstants.levelCount, g, 320, 160, 240 - 5 * TextRenderer.lineHeight() / 3, 1);
            int hudLeftIcon;
            // On page 0 the left icon is 3, and pressing it leaves for the main menu through
            // prevGridPage(); later pages show 4 for the previous page. The right icon (5) shows
            // only while levels remain past this page. showHud runs each frame so the icons follow
            // the page.
            if (gridPage > 0) {
                hudLeftIcon = 4;
            } else {
                hudLeftIcon = 3;
            }

            int hudRightIcon;
            if (GameConstants.levelCount > gridVisibleCols * gridVisibleRows && GameConstants.levelCount - gridPage * gridVisibleCols * gridVisibleRows > gridVisibleCols * gridVisibleRows) {
                hudRightIcon = 5;
            } else {
                hudRightIcon = 0;
            }

            showHud(hudRightIcon, hudLeftIcon);
            drawHud(g);
        }
    }

    /**
     * Locked cells use frame 0 (1 when selected). Unlocked cells use 2-5 by stars 0-3, or 6-9 when
     * selected; more than 3 stars looks like 3.
     */
    private static int gridCellFrame(int slotIndex, boolean selected) {
        int frame = 0;
        if (isLevelLocked(slotIndex)) {
            if (selected) {
                frame = 1;
            }
        } else {
            byte record = levelStars[slotIndex];
            if (selected) {
                frame = 6;
                if (record >= 1) {
                    frame = 7;
                }

                if (record >= 2) {
                    frame = 8;
                }

                if (record >= 3) {
                    frame = 9;
                }
            } else {
                frame = 2;
                if (record >= 1) {
                    frame = 3;
                }

                if (record >= 2) {
                    frame = 4;
                }

                if (record >= 3) {
                    frame = 5;
                }
            }
        }

        return frame;
    }

    private static void updateGrid() {
        if ((stateFlags & FLAG_GRID) != 0) {
            int base = gridPage * gridVisibleCols * gridVisibleRows;
            int index = base;

            for(int r = 0; r < gridVisibleRows; ++r) {
                int y = gridOriginY + r * (gridCellSize + gridColumns);

                // A press on a cell moves the cursor there; a release selects the level under the
                // cursor, which is the same cell when press and release land on it.
                for(int c = 0; c < gridVisibleCols && index < base + gridVisibleCount; ++c) {
                    int x = gridOriginX + c * (gridCellSize + gridColumns);
                    if (pointerPressedIn(x, y, gridCellSize, gridCellSize)) {
                        gridCursor = index - base;
                    } else if (pointerReleasedIn(x, y, gridCellSize, gridCellSize)) {
                        selectLevel();
                    }

                    ++index;
                }
            }

            // Left at the first cell and right at the last visible cell turn the page; up clamps
            // at cell 0, and down moves only if the target cell is on the page.
            if (isLeftPressed()) {
                if (gridCursor > 0) {
                    --gridCursor;
                } else {
                    prevGridPage();
                }
            } else if (isRightPressed()) {
                if (gridCursor + 1 < gridVisibleCount) {
                    ++gridCursor;
                } else {
                    nextGridPage();
                }
            } else if (isUpPressed()) {
                gridCursor -= gridVisibleCols;
                if (gridCursor < 0) {
                    gridCursor = 0;
                }
            } else if (isDownPressed()) {
                if (gridCursor + gridVisibleCols < gridVisibleCount) {
                    gridCursor += gridVisibleCols;
                }
            } else if (isFirePressed()) {
                selectLevel();
            }

            updateHud();
        }
    }

    /**
     * Slot is page * cells-per-page + cursor. Locked slots do nothing. Otherwise the level is
     * loaded and its results pages are shown; the cursor is reset for the next visit.
     */
    private static void selectLevel() {
        int slot;
        if (gridPage == 0) {
            slot = gridCursor;
        } else {
            slot = gridCursor + gridPage * gridVisibleCols * gridVisibleRows;
        }

        if (!isLevelLocked(slot)) {
            GameData.reset();
            GameData.loadLevel(slot);
            UiLayout.stopSounds();
            idleCounter = 0;
            retryCount = 0;
            setState(10);
            gridCursor = 0;
        }
    }

    /**
     * Forward moves only if a level exists past this page; back moves a page or, on page 0, leaves
     * for the main menu. Example: 30 levels, 12 per page, page 2 holds 30 - 24 = 6 cells, and
     * forward from there finds -6 remaining and stays.
     */
    private static void shiftGridPage(int direction) {
        if (direction > 0) {
            int remaining = GameConstants.levelCount - (gridPage + 1) * gridVisibleCols * gridVisibleRows;
            if (Math.min(gridVisibleCols * gridVisibleRows, remaining) > 0) {
                ++gridPage;
                gridCursor = 0;
            }
        } else if (gridPage > 0) {
            --gridPage;
            gridCursor = 0;
        } else {
            setState(4);
        }

        int remainingCount = GameConstants.levelCount - gridPage * gridVisibleCols * gridVisibleRows;
        gridVisibleCount = Math.min(gridVisibleCols * gridVisibleRows, remainingCount);
    }

    private static void nextGridPage() {
        shiftGridPage(1);
    }

    private static void prevGridPage() {
        shiftGridPage(-1);
    }

    /**
     * Every branch loads sheet 10, so the banner sheet is the same for every language value.
     */
    private static void prepareSaveMenuData() {
        switch(language) {
        case 0:
            GameData.loadSheet(10);
            break;
        case 1:
            GameData.loadSheet(10);
            break;
        case 2:
            GameData.loadSheet(10);
            break;
        default:
            GameData.loadSheet(10);
        }

    }

    private static void releaseSaveMenuData() {
        switch(language) {
        case 0:
            GameData.unloadSheet(10);
            break;
        case 1:
            GameData.unloadSheet(10);
            break;
        case 2:
            GameData.unloadSheet(10);
            break;
        default:
            GameData.unloadSheet(10);
        }

    }

    private static ListItemRenderer saveMenuRenderer() {
        switch(language) {
        case 0:
            return GameData.sheets[10];
        case 1:
            return GameData.sheets[10];
        case 2:
            return GameData.sheets[10];
        default:
            return GameData.sheets[10];
        }
    }

    /**
     * Reuses FLAG_GRID as the gate for this menu. When the level is cleared, this run's stars and
     * score overwrite the stored record, the next level is unlocked and the save is written before
     * the menu appears.
     */
    private static void startSaveMenu() {
        stateFlags |= FLAG_GRID;
        showHud(5, 4);
        TextRenderer.loadFont(0, 1);
        Sprite.backgroundImage = TextRenderer.loadImage("/2", 2);
        GameData.loadSheet(9);
        GameData.loadSheet(12);
        GameData.loadSheet(2);
        prepareSaveMenuData();
        saveMenuCursor = 0;
        saveMenuRefresh = true;
        hasThirdButton = true;
        layoutSaveMenu();
        earnedStars = 0;
        if (GameData.isCleared()) {
            earnedStars = GameData.starCount();
            writeRecord(GameData.levelNumber, (byte)earnedStars, GameData.getScore());
            unlockNextLevel(GameData.levelNumber);
            saveGame(true);
        }

    }

    private static void stopSaveMenu() {
        stateFlags &= ~FLAG_GRID;
        Sprite.backgroundImage = null;
        GameData.unloadSheet(9);
        GameData.unloadSheet(12);
        GameData.unloadSheet(2);
        releaseSaveMenuData();
    }

    private static void drawSaveMenu(Graphics g) {
        if ((stateFlags & FLAG_GRID) != 0) {
            g.drawImage(Sprite.backgroundImage, 0, 0, 0);
            ListItemRenderer stars = GameData.sheets[9];
            ListItemRenderer frame = GameData.sheets[12];
            ListItemRenderer buttons = GameData.sheets[2];
            UiLayout.drawFrame(g, frame, 1, saveMenuBottom, 318, saveMenuListBottom, 8, 0, 1, 2, 3, 4, 6, 5, 7);
            ListItemRenderer banner = saveMenuRenderer();
            byte iconIndex = 0;
            if (!GameData.isCleared()) {
                iconIndex = 1;
            }

            // Banner frame 0 is used for a cleared level and 1 otherwise, centred horizontally.
            banner.drawFrame(g, iconIndex, (320 - banner.getWidth(iconIndex)) / 2, saveMenuY, 0);
            int markerWidth = stars.getWidth(0);
            // Three markers with 2-pixel gaps are centred; a marker 20 wide starts at (320 - 66 -
            // 2) / 2 = 126. Earned stars use frame 0 and the rest frame 1.
            int startX = (320 - (markerWidth + 2) * 3 - 2) / 2;

            for(int i = 0; i < 3; ++i) {
                byte markerFrame = 1;
                if (i < earnedStars && earnedStars > 0) {
                    markerFrame = 0;
                }

                stars.drawFrame(g, markerFrame, startX + (markerWidth + 2) * i, saveMenuRowY, 0);
            }

            TextRenderer.drawText(TextRenderer.getString(63) + ": " + GameData.getScore(), g, 320, 160, saveMenuTextY, 1);
            // The buttons match activateSaveButton(): cursor 0 (frames 6/7) replays the level, 1
            // (10/11) goes to the grid, and 2 (4/5) starts the next level; the second frame of
            // each pair marks the cursor.
            iconIndex = 6;
            if (saveMenuCursor == 0) {
                iconIndex = 7;
            }

            buttons.drawFrame(g, iconIndex, saveButtonX, saveButtonRow, 0);
            iconIndex = 10;
            if (saveMenuCursor == 1) {
                iconIndex = 11;
            }

            buttons.drawFrame(g, iconIndex, saveButtonX2, saveButtonRow, 0);
            if (hasThirdButton) {
                iconIndex = 4;
                if (saveMenuCursor == 2) {
                    iconIndex = 5;
                }

                buttons.drawFrame(g, iconIndex, saveButtonX3, saveButtonRow, 0);
            }

        }
    }

    private static void updateSaveInput() {
        if ((stateFlags & FLAG_GRID) != 0) {
            // A press on a button moves the cursor; a release activates whatever the cursor points
            // at.
            if (pointerPressedIn(saveButtonX, saveButtonRow, saveButtonSize, saveButtonSize)) {
                saveMenuCursor = 0;
            } else if (pointerReleasedIn(saveButtonX, saveButtonRow, saveButtonSize, saveButtonSize)) {
                activateSaveButton();
            }

            if (pointerPressedIn(saveButtonX2, saveButtonRow, saveButtonSize, saveButtonSize)) {
                saveMenuCursor = 1;
            } else if (pointerReleasedIn(saveButtonX2, saveButtonRow, saveButtonSize, saveButtonSize)) {
                activateSaveButton();
            }

            if (hasThirdButton) {
                if (pointerPressedIn(saveButtonX3, saveButtonRow, saveButtonSize, saveButtonSize)) {
                    saveMenuCursor = 2;
                } else if (pointerReleasedIn(saveButtonX3, saveButtonRow, saveButtonSize, saveButtonSize)) {
                    activateSaveButton();
                }
            }

            if (isLeftPressed()) {
                if (saveMenuCursor > 0) {
                    --saveMenuCursor;
                }
            } else if (isRightPressed()) {
                // Right stops at the last button shown, which is index 2 with the third button or
                // index 1 without it.
                int maxCursor = 3;
                if (!hasThirdButton) {
                    maxCursor = 2;
                }

                if (saveMenuCursor + 1 < maxCursor) {
                    ++saveMenuCursor;
                }
            } else if (isFirePressed()) {
                activateSaveButton();
            }

        }
    }

    private static void activateSaveButton() {
        if (saveMenuCursor == 0) {
            startLevel(GameData.getLevel());
        } else if (saveMenuCursor == 1) {
            setState(13);
        } else if (saveMenuCursor == 2) {
            // Starts the next level if one exists; after the last level this goes to the grid.
            int maxCursor = GameData.getLevel() + 1;
            if (maxCursor < GameConstants.levelCount) {
                startLevel(maxCursor);
            } else {
                setState(13);
            }
        }

    }

    /**
     * Stacks frame top, banner, stars row and score line from y = frame height + 8, then shifts
     * them all down so the block sits midway above the button row.
     */
    private static void layoutSaveMenu() {
        ListItemRenderer stars = GameData.sheets[9];
        ListItemRenderer frame = GameData.sheets[12];
        ListItemRenderer buttons = GameData.sheets[2];
        ListItemRenderer banner = saveMenuRenderer();
        saveMenuHeight = frame.getHeight(4);
        saveMenuBottom = 4;
        int contentBottom = saveMenuHeight + 8;
        saveMenuY = contentBottom;
        byte iconIndex = 0;
        if (!GameData.isCleared()) {
            iconIndex = 1;
        }

        contentBottom += banner.getHeight(iconIndex) + 4;
        saveMenuRowY = contentBottom;
        contentBottom += stars.getHeight(0) + 8;
        saveMenuTextY = contentBottom;
        saveMenuListBottom = contentBottom + TextRenderer.lineHeight();
        // Three button slots with gaps of half a button are centred: size 32 gives a width of 32 *
        // 3 + 16 * 2 = 128, so x is 96, 144 and 192, on row 208.
        saveButtonSize = buttons.getWidth(4);
        saveButtonRow = 240 - saveButtonSize;
        int buttonSpacing = saveButtonSize / 2;
        saveButtonX = (320 - ((saveButtonSize + buttonSpacing) * 2 + saveButtonSize)) / 2;
        saveButtonX2 = saveButtonX + saveButtonSize + buttonSpacing;
        saveButtonX3 = saveButtonX2 + saveButtonSize + buttonSpacing;
        hasThirdButton = false;
        // The third button is shown when the level was cleared or the next level is already
        // unlocked.
        if (GameData.isCleared() || !isLevelLocked(GameData.getLevel() + 1)) {
            hasThirdButton = true;
        }

        saveMenuBottom = (saveButtonRow - saveMenuListBottom + saveMenuHeight + 8) / 2;
        saveMenuY += saveMenuBottom;
        saveMenuRowY += saveMenuBottom;
        saveMenuOffsetY += saveMenuBottom;
        saveMenuTextY += saveMenuBottom;
        saveMenuListBottom += saveMenuBottom;
    }

    /**
     * Kinds 0-5 use frame = kind, or 25 + kind, 19 + kind or 13 + kind for grades 1, 3 and 4 (kind
     * 2 with grade 3 gives 21). Kinds 6, 7 and 8 use fixed frames 12, 6 and 32; grade 5 gives 31
     * for any kind, and other unknown kinds give -1.
     */
    private static int mapMenuIcon(int kind, int grade) {
        int result = -1;
        switch(kind) {
        case 0:
            result = 0;
            switch(grade) {
            case 1:
                result = 25;
                break;
            case 3:
                result = 19;
                break;
            case 4:
                result = 13;
            }
            break;
        case 1:
            result = 1;
            switch(grade) {
            case 1:
                result = 26;
                break;
            case 3:
                result = 20;
                break;
            case 4:
                result = 14;
            }
            break;
        case 2:
            result = 2;
            switch(grade) {
            case 1:
                result = 27;
                break;
            case 3:
                result = 21;
                break;
            case 4:
                result = 15;
            }
            break;
        case 3:
            result = 3;
            switch(grade) {
            case 1:
                result = 28;
                break;
            case 3:
                result = 22;
                break;
            case 4:
                result = 16;
            }
            break;
        case 4:
            result = 4;
            switch(grade) {
            case 1:
                result = 29;
                break;
            case 3:
                result = 23;
                break;
            case 4:
                result = 17;
            }
            break;
        case 5:
            result = 5;
            switch(grade) {
            case 1:
                result = 30;
                break;
            case 3:
                result = 24;
                break;
            case 4:
                result = 18;
            }
            break;
        case 6:
            result = 12;
            break;
        case 7:
            result = 6;
            break;
        case 8:
            result = 32;
        }

        if (grade == 5) {
            result = 31;
        }

        return result;
    }

    /**
     * Returns 0 for any input.
     */
    private static int mapMenuValue(int iconIndex) {
        return 0;
    }

    /**
     * The icon row is measured first so the text gets the height left between the top padding and
     * the icons. The row is placed just below the laid-out text (or at the text limit if the text
     * is taller) and centred on its summed width, spacing after each item included.
     */
    private static void layoutResultsMenu() {
        showHud(5, 0);
        int x = resultsLeft + resultsPadding;
        int y = resultsTop + resultsPadding;
        int iconsHeight = 0;
        int iconsWidth = 0;
        Vector list = (Vector)menuItemLists.elementAt(resultsPageIndex);
        ListItemRenderer renderer = (ListItemRenderer)menuRenderers.elementAt(resultsPageIndex);
        if (renderer != null) {
            int count = list.size();

            for(int i = 0; i < count; ++i) {
                int id = (Integer)list.elementAt(i);
                int itemH = renderer.getHeight(id);
                int itemW = renderer.getWidth(id);
                if (itemH > iconsHeight) {
                    iconsHeight = itemH;
                }

                iconsWidth += itemW + resultsSpacing;
            }
        }

        if (iconsHeight > 0) {
            iconsHeight += 2 * resultsPadding;
        }

        int textHeight = resultsBottom - y - resultsPadding - iconsHeight;
        TextRenderer.layoutText((String)menuTitles.elementAt(resultsPageIndex), resultsWidth - 2 * resultsPadding, textHeight, x, y);
        int laidOut = TextRenderer.layoutHeight();
        resultsTextY = y + (laidOut < textHeight ? laidOut : textHeight) + resultsPadding;
        resultsTextX = resultsLeft + (resultsWidth - iconsWidth) / 2;
    }

    /**
     * Builds the results pages: an opening page (string 54), one page for each GameData result
     * entry, and a closing page (string 60). MenuBuilder runs before the entries are read. The
     * panel bounds set the text box: it is centred in 192 pixels when there is room, and grown
     * upward so that two text lines plus the tallest icon fit.
     */
    public static void openResults() {
        stateFlags |= FLAG_RESULTS;
        GameData.loadSheet(5);
        GameData.loadSheet(12);
        GameData.loadSheet(3);
        GameData.loadSheet(6);
        menuTitles = new Vector();
        menuItemLists = new Vector();
        menuRenderers = new Vector();
        resultsPageIndex = 0;
        menuPanel = new UiLayout();
        menuPanel.setSheet(GameData.sheets[5]);
        menuPanel.setAnimation(0);
        TextRenderer.loadFont(0, 1);
        resultsSpacing = 8;
        menuPanel.moveTo(53, 8);
        if (Sprite.backgroundImage == null) {
            Sprite.backgroundImage = TextRenderer.loadImage("/2", 2);
        }

        int[] box = new int[4];
        menuPanel.getSheet().frameBoundsAt(box, menuPanel.getFrame(), 0, menuPanel.posX, menuPanel.posY, 0);
        resultsLeft = box[0];
        resultsTop = box[3];
        resultsRight = 320 - box[0];
        resultsWidth = 320 - 2 * box[0];
        int contentHeight = 192 - resultsTop;
        contentHeight = Math.min(contentHeight, resultsWidth);
        int dh = box[3] - box[1];
        int offset = (192 - dh - contentHeight) / 2;
        if (offset > 8) {
            menuPanel.moveTo(53, offset);
            resultsTop = offset + dh;
        }

        menuTitles.addElement(TextRenderer.getString(54));
        menuItemLists.addElement(new Vector());
        menuRenderers.addElement(null);
        (new MenuBuilder()).build();
        Vector entries = GameData.results.getEntries();
        int entryCount = entries.size();

        for(int i = 0; i < entryCount; ++i) {
            Vector ids = new Vector(2);
            ListItemRenderer renderer = null;
            SaveEntry entry = (SaveEntry)entries.elementAt(i);
            int type = entry.getType();
            // Entry type 0 shows points with no icons; type 1 shows one item from sheet 3 (kind 6
            // uses string 59); type 2 shows two items; type 3 shows a single sheet 6 item.
            if (type == 0) {
                menuTitles.addElement(TextRenderer.replace(TextRenderer.getString(55), "%N", String.valueOf(entry.getPoints())));
            } else if (type == 1) {
                String title = TextRenderer.replace(TextRenderer.getString(56), "%N", String.valueOf(entry.getQuantity()));
                if (entry.getFirstKind() == 6) {
                    title = TextRenderer.getString(59);
                }

                menuTitles.addElement(title);
                ids.addElement(new Integer(mapMenuIcon(entry.getFirstKind(), entry.getFirstGrade())));
                renderer = GameData.sheets[3];
            } else if (type == 2) {
                menuTitles.addElement(TextRenderer.replace(TextRenderer.getString(57), "%N", String.valueOf(entry.getQuantity())));
                ids.addElement(new Integer(mapMenuIcon(entry.getFirstKind(), entry.getFirstGrade())));
                ids.addElement(new Integer(mapMenuIcon(entry.getSecondKind(), entry.getSecondGrade())));
                renderer = GameData.sheets[3];
            } else if (type == 3) {
                menuTitles.addElement(TextRenderer.replace(TextRenderer.getString(61), "%N", String.valueOf(entry.getQuantity())));
                ids.addElement(new Integer(mapMenuValue(0)));
                renderer = GameData.sheets[6];
            }

            menuItemLists.addElement(ids);
            menuRenderers.addElement(renderer);
        }

        menuTitles.addElement(TextRenderer.getString(60));
        menuItemLists.addElement(new Vector());
        menuRenderers.addElement(null);
        int iconHeight = 0;
        int listCount = menuItemLists.size();

        for(int i = 0; i < listCount; ++i) {
            Vector ids = (Vector)menuItemLists.elementAt(i);
            ListItemRenderer renderer = (ListItemRenderer)menuRenderers.elementAt(i);
            if (renderer != null) {
                int idCount = ids.size();

                for(int j = 0; j < idCount; ++j) {
                    int h = renderer.getHeight((Integer)ids.elementAt(j));
                    if (h > iconHeight) {
                        iconHeight = h;
                    }
                }
            }
        }

        int minContent = 2 * (TextRenderer.fontHeight() + 8) + iconHeight;
        if (contentHeight < minContent) {
            resultsTop -= minContent - contentHeight;
            contentHeight = minContent;
        }

        resultsBottom = resultsTop + contentHeight;
        // Padding scales with width: a 300-pixel box gets 10.
        resultsPadding = resultsWidth / 30;
        layoutResultsMenu();
        ListItemRenderer.releaseCache();
        // The level number is shown 1-based.
        footerText = TextRenderer.getString(64) + " " + (GameData.levelNumber + 1);
    }

    public static void drawResults(Graphics g) {
        if ((stateFlags & FLAG_RESULTS) != 0) {
            g.drawImage(Sprite.backgroundImage, 0, 0, 0);
            menuPanel.refresh();
            UiLayout.drawFrame(g, GameData.sheets[12], resultsLeft, resultsTop, resultsRight, resultsBottom, 8, 0, 1, 2, 3, 4, 6, 5, 7);
            if (TextRenderer.isScrolling()) {
                TextRenderer.drawScrollText((String)menuTitles.elementAt(resultsPageIndex), g, null, null);
            }

            Vector list = (Vector)menuItemLists.elementAt(resultsPageIndex);
            ListItemRenderer renderer = (ListItemRenderer)menuRenderers.elementAt(resultsPageIndex);
            int x = resultsTextX;
            if (renderer != null) {
                int count = list.size();

                for(int i = 0; i < count; ++i) {
                    int id = (Integer)list.elementAt(i);
                    int w = renderer.getWidth(id);
                    renderer.drawFrame(g, id, x, resultsTextY, 0);
                    x += w + resultsSpacing;
                }
            }

            TextRenderer.drawText(footerText, g, 320, 160, resultsBottom + resultsPadding + TextRenderer.lineHeight(), 1);
            redrawHud();
            drawHud(g);
        }
    }

    /**
     * Returns true once the index passes the last page; the caller then leaves the state, so the
     * out-of-range index is never drawn.
     */
    private static boolean advanceResultsPageCheck() {
        ++resultsPageIndex;
        if (resultsPageIndex >= menuTitles.size()) {
            return true;
        } else {
            layoutResultsMenu();
            return false;
        }
    }

    public static void updateResults() {
        menuPanel.animate();
        updateHud();
    }

    public static void stopResults() {
        Sprite.backgroundImage = null;
        GameData.unloadSheet(5);
        GameData.unloadSheet(12);
        GameData.unloadSheet(3);
        GameData.unloadSheet(6);
        menuPanel = null;
        menuTitles = null;
        menuItemLists = null;
        menuRenderers = null;
        footerText = null;
        stateFlags &= ~FLAG_RESULTS;
    }

    /**
     * Sprite 0 is created only once and clears Sprite.backgroundImage when it is made; later calls
     * just flag it to redraw.
     */
    public static final void initMenuPanel() {
        if (dialogSprites[0] == null) {
            Sprite.backgroundImage = null;
            short[] animIDs = new short[]{8, 0, 0, 2};
            dialogSprites[0] = new Sprite(animIDs);
        }

        dialogSprites[0].addFlags(256);
    }

    public static final void clearSprites() {
        if (dialogSprites[0] != null) {
            dialogSprites[0] = null;
            Sprite.backgroundImage = null;
            ScreenBackground.close();
        }

    }

    static {
        // Screen size is fixed at 320x240 before any instance exists; the layout code throughout
        // uses these literal values.
        GameCanvasBase.setScreenWidth(320);
        GameCanvasBase.setScreenHeight(240);
        hasPointerEvents = false;
        needsShowNotify = false;
        stateFlags = 0;
        // Each flag is a distinct power of two, so the bits in stateFlags can be set and cleared
        // independently.
        FLAG_LOADING = 1;
        FLAG_TITLE = 2;
        FLAG_ACTION = 4;
        FLAG_DIALOG = 8;
        FLAG_FADE = 16;
        FLAG_LIST = 32;
        FLAG_SUBMENU = 64;
        FLAG_HINT = 128;
        FLAG_OPTIONS = 256;
        FLAG_GRID = 512;
        FLAG_RESULTS = 1024;
        redrawFlags = 0;
        previousState = 0;
        stateTimer = 0;
        subPhase = 0;
        loadStartTime = 0L;
        loadingBanner = null;
        dialogSprites = new Sprite[2];
        scrollOffset = 0;
        dialogMode = 0;
        dialogTick = 0;
        dialogNextState = 0;
        titleImage = null;
        selectedIndex = 0;
        languageItems = new int[]{5, 6, 8};
        soundItems = new int[]{20, 19};
        mainMenuItems = new int[]{14, 17, 1};
        optionsItems = new int[]{11, 3, 2, 22};
        yesNoItems = new int[]{19, 20};
        pauseItems = new int[]{21, 65, 9};
        continueItems = new int[]{28, 26};
        playItems = new int[]{26};
        quitItems = new int[]{20, 19};
        leaveLevelItems = new int[]{20, 19};
        // -1 marks "no language chosen", so leaving the splash goes to the language menu unless
        // the save supplies one.
        language = -1;
        hudSprites = null;
        hudValues = new int[]{-1, -1};
        hudPressed = new boolean[]{false, false};
        pageTitle = null;
        savedTitle = null;
        startMenuIds = new int[]{32, 40, 41, 42, 43, 46, 44, 45, 47, 48, 49, 50, 51, 52, 53};
        stopMenuIds = new int[]{31, 40, 41, 42, 43, 46, 44, 45, 47, 48, 49, 50, 51, 52, 53};
        menuLayouts = new int[][]{new int[0], new int[0], {13}, {19}, {25}, {31}, {6}, {12}, {32}, {19, 25, 13}, {19, 25, 31}, {31, 31}, {0}, {3}, {6}};
        boxWidth = 213;
        boxHeight = 160;
        boxPadding = 1;
        boxBottom = 160;
        tapZoneLeft = 0;
        bobOffset = 0;
        idleCounter = 0;
        lastChoice = -1;
        retryCount = 0;
        bannerTick = 0;
        pointerCounter = 35;
        unusedFlag = false;
        emptyString = "";
        // Save sizes follow the level count: with 20 levels, trophies start at 12 + 120 = 132 and
        // the record is 143 bytes long.
        RECORD_COUNT = GameConstants.levelCount;
        SAVE_BUFFER_SIZE = 12 + 6 * RECORD_COUNT;
        RECORD_SIZE = SAVE_BUFFER_SIZE + 11;
        levelStars = new byte[RECORD_COUNT];
        levelScores = new int[RECORD_COUNT];
        levelUnlocked = new byte[RECORD_COUNT];
        trophyFlags = new byte[11];
        saveBuffer = new byte[RECORD_SIZE];
        gridPage = 0;
        gridCursor = 0;
        gridCellSize = 0;
        gridColumns = 0;
        gridVisibleCols = 0;
        gridVisibleRows = 0;
        gridVisibleCount = 0;
        gridOriginX = 0;
        gridOriginY = 0;
        saveMenuCursor = 0;
        saveMenuRefresh = true;
        hasThirdButton = true;
        saveMenuBottom = 0;
        saveMenuHeight = 0;
        saveMenuListBottom = 0;
        saveMenuY = 0;
        saveMenuRowY = 0;
        saveMenuUnused = 0;
        saveMenuUnused2 = 0;
        saveMenuUnused3 = 0;
        saveMenuUnused4 = 0;
        saveMenuUnused5 = 0;
        saveMenuOffsetY = 0;
        saveMenuTextY = 0;
        saveButtonX = 0;
        saveButtonX2 = 0;
        saveButtonX3 = 0;
        saveButtonRow = 0;
        saveButtonSize = 0;
        earnedStars = 0;
        resultsLeft = 0;
        resultsTop = 0;
        resultsRight = 0;
        resultsBottom = 0;
        resultsWidth = 0;
        resultsPadding = 0;
        menuTitles = null;
        menuItemLists = null;
        menuRenderers = null;
        resultsUnused = 0;
        resultsUnused2 = 0;
        resultsSpacing = 0;
        resultsTextY = 0;
        resultsTextX = 0;
        footerText = null;
    }
}
