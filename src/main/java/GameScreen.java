/*
 * Runs a three-column quiz board game and its menus and loading screens on a 240-pixel-wide MIDP
 * screen. Loading is split into step methods (isLoaded, loadGameStep, loadMenuStep,
 * isLanguageListLoaded). Each call does one stage and advances a counter, so the caller can draw a
 * progress bar between calls. During play, onTick advances the timers and calls pollInput, which
 * acts on gamePhase and moves between phases through enterPhase. enterPhase sets layerMask and
 * pendingFlags, and drawGame reads them so it repaints only the regions that changed. Game state
 * lives in static fields that every method shares; prepareSave packs it into savedGame and
 * startGame unpacks it when a saved game is resumed.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameScreen2 {
    /**
     * Game-board sprite set, loaded by loadGameStep and cleared by releaseGame. Entries 0 and 1
     * form a cell or banner background, 6 underlies hidden cells, 3, 4, 5 and 7 are cell overlays,
     * and 8 sits behind a negative score.
     */
    private Widget[] cellSprites;
    private Widget[] boardSprites;
    private Widget[] buttonSprites;
    private Widget[] titleLeftSprites;
    private Widget[] titleRightSprites;
    private Widget[] timerSprites;
    /**
     * Built once in loadGameStep as 226x3 horizontal and 3x136 vertical colour ramps. drawPanel
     * swaps them end for end so the strips seem to travel around the panel border.
     */
    private static Image topGradient;
    private static Image bottomGradient;
    private static Image leftGradient;
    private static Image rightGradient;
    /**
     * Finishing position of player 0. Phase 23 sets it to 1 plus the number of opponents with more
     * money, and phase 24 forces it to 3; endGame counts place 1 as a win.
     */
    private static int place;
    /**
     * Starts at -1 for a new game and is raised by startNextRound to 0, 1 and then 2, the
     * single-clue final round. It scales clue values and selects which block of category and clue
     * texts is used.
     */
    private static int roundIndex;
    /**
     * Selected board cell: column 0 to 2 and row 0 to 4. Its index in cellStates and in the daily
     * double fields is cursorX + cursorRow * 3.
     */
    private static int cursorX;
    private static int cursorRow;
    /**
     * Cell the cursor just left, faded out over cursorFadeTime and used to slide the caption
     * banner. A value of -1 means there is no such cell.
     */
    private static int lastCursorX;
    private static int lastCursorRow;
    /**
     * Cell left before lastCursor. drawGame repaints it once more so no highlight is left behind,
     * then resets fadeCursorX to -1.
     */
    private static int fadeCursorX;
    private static int fadeCursorRow;
    /**
     * Index of the highlighted option, which depends on the phase. It is the answer slot 0 to 3 in
     * phases 6 and 20, the wager row 0 or 1 in phases 12 and 18, and the button 0 or 1 in phases 5
     * and 13. In phase 21 it is the position in rankOrder whose final result is shown.
     */
    private static int choice;
    /**
     * Vertical position of the answer and wager cursor. tickCursor moves it in a straight line
     * from cursorFromY to cursorToY over 200 ms, timed by cursorAnimTime.
     */
    private static int cursorY;
    private static int cursorFromY;
    private static int cursorToY;
    private static int cursorAnimTime;
    /**
     * Player slot answering the current clue, while chooser is the slot that picks cells. Slot 0
     * is the human player.
     */
    private static int responder;
    /**
     * phaseTime in milliseconds at which each computer opponent buzzes in phase 5. Slots 1 and 2
     * are used, and 500000 means that opponent will not buzz on this clue.
     */
    private static int[] buzzTimes = new int[3];
    /**
     * Permutation of 0 to 3 that maps on-screen answer slots to answer indices. Answer index 0 is
     * treated as correct everywhere, so shuffling only reorders the display.
     */
    private static byte[] answerOrder = new byte[4];
    /**
     * Set when a cell, buzz or answer is confirmed. Phases then wait until selectTime reaches 200
     * ms before acting, so the confirmed choice is drawn first.
     */
    private static boolean selectionMade;
    /**
     * Set on entering phase 9. While set, the prize is the chooser's wager players[chooser][15]
     * instead of the value of the cell.
     */
    private static boolean dailyDoubleActive;
    /**
     * Wrapped lines of the current dialog text and their count. dialogScroll is the first visible
     * line, and dialogAtEnd is copied from the text drawer so scrolling down stops at the end.
     */
    private static String[] dialogLines;
    private static int dialogLineCount;
    private static int dialogScroll;
    private static boolean dialogAtEnd;
    /**
     * Whose score box gets the highlight overlay: 0 none, 1 the chooser, 2 the responder.
     */
    private static int highlightMode;
    /**
     * Seven names: three per round for rounds 0 and 1, and the final category at index 6. The 31
     * clue entries are 15 per round (column * 5 + row) plus the final clue at index 30.
     */
    private static String[] categoryNames = new String[7];
    private static String[] clueTexts = new String[31];
    private static String[][] answerTexts = new String[31][4];
    private static String[] cluePrefixes = new String[31];
    /**
     * Number of open cells left in the round. During the phase 1 reveal it instead counts hidden
     * cells, and -1 marks the end of the reveal.
     */
    private static int cluesLeft;
    /**
     * Fifteen cells indexed col + row * 3. 0 is used and blank, 1 is open with its value shown, 2
     * is hidden until revealed, and 3 is the daily double marker set in phase 9.
     */
    private static byte[] cellStates = new byte[15];
    /**
     * Daily double cell indices for the current round. The second one is -1 except in round 1,
     * which gets two distinct cells.
     */
    private static int dailyDoubleCell;
    private static int dailyDoubleCell2;
    /**
     * Key-repeat state for the wager amount. The delay between steps shrinks from 200 ms as
     * repeatCount grows while a key is held.
     */
    private static int repeatCount;
    private static int repeatDelay;
    /**
     * Per player: whether a final-round result has been decided (resultShown), and whether its
     * score change has been applied and not yet undone by prepareSave (scoreApplied).
     */
    private static boolean[] resultShown = new boolean[3];
    private static boolean[] scoreApplied = new boolean[3];
    /**
     * Player slots ordered by updateRanks from the worst rank to the best.
     */
    private static int[] rankOrder = new int[3];
    /**
     * Number of players with positive money, recounted by updateRanks.
     */
    private static int solventPlayers;
    /**
     * Text shown in the banner at the top of the board. setCaption also marks the banner for
     * repaint.
     */
    private static String caption;
    /**
     * Category intro state for phase 2. introPhase is 0 for the title, 1 for the category panel
     * and 2 for the slide, and introStep is which of the round's categories is shown.
     */
    private static int introPhase;
    private static int introStep;
    /**
     * Milliseconds since the cursor moved, capped at 300. It drives the cell highlight fade and
     * the banner slide.
     */
    private static int cursorFadeTime;
    /**
     * layerMask as of the last drawGame. enterPhase compares it with the new mask to find layers
     * that vanished and need the area behind them repainted.
     */
    private static int prevLayerMask;
    /**
     * Centre x of the three score columns at the bottom of the board.
     */
    private static int[] scoreColumnX = {39, 119, 199};
    private static Image menuBackground;
    private static Widget[] arrowSprites;
    private static Widget[] frameSprites;
    private static Widget[] hudSprites;
    private static Widget[] uiSprites;
    /**
     * readLine's cursor into the clue bytes. readTail is added to a line's length when that line
     * ends in a newline byte.
     */
    private static int readOffset;
    private static int readTail;
    /**
     * Frame counter for the blinking upsell label in drawScene.
     */
    private static int blinkCounter = 0;
    private static String currencySymbol = "$";
    /**
     * saveData is 416 bytes: section 0 is the saved game at 0..353 and section 1 is the settings
     * at 354..415.
     */
    private static int[] sectionOffsets = {0, 354};
    private static int[] sectionLengths = {354, 62};

    public GameScreen(MIDlet midlet) {
        super(midlet);
        // Four font slots: 0 is the normal text font from the language-list stage, 1 the main
        // menu, 2 the board values and 3 the scores.
        fontTable = new BitmapFont[4];
    }

    private void startAnimations() {
        // Restarts the menu animation slots. Slot 0 picks between two animations by settings[0],
        // and the others start at fixed frames.
        startAnimation(0, settings[0] == 0 ? 1025 : 1024, 0);
        startAnimation(3, 1031, 1);
        startAnimation(5, 1027, 0);
        startAnimation(6, 1027, 1);
        startAnimation(7, 1028, 3);
        startAnimation(10, 1029, 0);
        startAnimation(9, 1028, 1);
    }

    public static void openUrl(String url) {
        // A null url does nothing. Otherwise sound stops and both offer links are cleared before
        // the platform request. The app pauses 200 ms and then ends itself. Any exception is
        // swallowed, so a failed request leaves the app running.
        if (url != null) {
            soundPlayer.stopPlayback();
            try {
                demoUrl = null;
                upsellUrl = null;
                midlet.platformRequest(url);
                try {
                    Thread.sleep(200L);
                } catch (InterruptedException e) {
                }
                midlet.notifyDestroyed();
            } catch (Exception e2) {
            }
        }
    }

    final boolean isLoaded() {
        // Does one loading stage per call and returns false until every stage has run; the default
        // case then returns true. Stage 4 returns early without raising progress while
        // loadMenuStep still has work, so the menu loads across several calls inside one stage.
        switch (progress) {
            case 0:
                loadingImageLeft = loadImage(1053);
                loadingImageRight = loadImage(1052);
                loadAnimation(1031);
                setResident(1031, true);
                startAnimation(3, 1031, 1);
                progressSprites = loadSprites(1043);
                break;
            case 1: {
                selectTexts(5120 + language);
                clueData = readResource(7168 + language);
                loadScreens(1033);
                byte[] rules = readResource(1032);
                skinToneRules = new short[5][3];
                outfitColourRules = new short[24][5];
                // The rules resource holds two short tables back to back. readShorts returns the
                // offset after the 5x3 table, which is where the 24x5 table starts.
                int afterHue = readShorts(skinToneRules, 5, 3, rules, 0);
                readShorts(outfitColourRules, 24, 5, rules, afterHue);
                // Optional application properties override cheats and the type value in wapType.
                // The demo and upsell settings are read only when that type is 2.
                if (midlet.getAppProperty("Glu-Cheats-Enable") != null) {
                    cheatsEnabled = midlet.getAppProperty("Glu-Cheats-Enable").toLowerCase().equals("true");
                }
                if (midlet.getAppProperty("Glu-Wap-Type") != null) {
                    wapType = Integer.parseInt(midlet.getAppProperty("Glu-Wap-Type"));
                }
                if (wapType == 2) {
                    demoUrl = midlet.getAppProperty("Glu-Demo-URL");
                    upsellUrl = midlet.getAppProperty("Glu-Upsell-URL");
                    if (midlet.getAppProperty("Glu-Demo-Play-Limit") != null) {
                        Integer.parseInt(midlet.getAppProperty("Glu-Demo-Play-Limit"));
                    }
                    if (midlet.getAppProperty("ms-demoDuration") != null) {
                        DEMO_DURATION_MS = Long.parseLong(midlet.getAppProperty("ms-demoDuration"));
                    }
                    String demoText = loadText(144);
                    int index;
                    // The demo text must contain the two-character marker "xx", which is replaced
                    // by the demo length in seconds. For example, 90000 ms and a text starting
                    // "xx" give "90" plus the rest. Otherwise the code keeps the text up to one
                    // character before the marker, then adds a space, the seconds and the
                    // remainder minus its last character.
                    if ((index = demoText.indexOf("xx")) == 0) {
                        demoLengthText = new StringBuffer().append(String.valueOf(DEMO_DURATION_MS / 1000)).append(demoText.substring(2)).toString();
                    } else {
                        demoLengthText = new StringBuffer().append(demoText.substring(0, index - 1)).append(" ").append(String.valueOf(DEMO_DURATION_MS / 1000)).append(demoText.substring(index + 2, demoText.length() - 1)).toString();
                    }
                    if (midlet.getAppProperty("Glu-Demo-Enabled") != null) {
                        demoMode = midlet.getAppProperty("Glu-Demo-Enabled").toLowerCase().equals("true");
                    }
                    if (midlet.getAppProperty("Glu-Upsell-Enabled") != null) {
                        upsellEnabled = midlet.getAppProperty("Glu-Upsell-Enabled").toLowerCase().equals("true");
                    }
                    if (demoMode) {
                        buyLabel = loadText(141);
                        loadText(145);
                        demoBanner = loadText(147);
                        loadText(146);
                        playDemoLabel = loadText(142);
                    }
                    if (upsellEnabled)
                        upsellLabel = loadText(143);
                }
                if (midlet.getAppProperty("MIDlet-Version") != null)
                    VERSION = midlet.getAppProperty("MIDlet-Version");
                break;
            }
            case 2:
                // Splits the stored block into the saved game and the settings. Settings bytes 10
                // and 14 hold the current and next clue offsets, and byte 9 holds the games-left
                // count.
                saveData = readBlock(language);
                savedGame = readSaveSection(0);
                settings = readSaveSection(1);
                if (saveData == null)
                    saveData = new byte[416];
                if (settings == null)
                    startNewGame(false);
                // A settings[1] of -1 marks that no contestant has been set up. onScreenChanged
                // later calls markContestantChanged when this flag is set.
                if (settings[1] == -1)
                    contestantMissing = true;
                clueOffset = readIntAt(settings, 10);
                gamesLeft = settings[9];
                nextClueOffset = readIntAt(settings, 14);
                break;
            case 3:
                loadAnimation(1025);
                loadAnimation(1024);
                setResident(1025, true);
                setResident(1024, true);
                loadAnimation(1027);
                loadAnimation(1028);
                loadAnimation(1029);
                setResident(1027, true);
                setResident(1028, true);
                setResident(1029, true);
                logoSprites = loadSprites(1038);
                loadAnimation(1026);
                startAnimation(4, 1026, 0);
                splashImage = loadImage(2052);
                softKeyBarImage = loadImage(1054);
                arrowSprites = loadSprites(1039);
                uiSprites = loadSprites(1040);
                hudSprites = loadSprites(1041);
                startAnimations();
                fontTable[1] = new BitmapFont("font_main_menu");
                break;
            case 4:
                if (loadMenuStep(false))
                    return false;
                break;
            case 5:
                buildPlayerAvatar();
                // Language 4 swaps the currency symbol for a different one-character symbol.
                // insertAmount also places amounts before the symbol for this language.
                if (4 == language) {
                    char[] chars = {8364};
                    currencySymbol = new String(chars);
                }
                break;
            default:
                trimCache();
                return true;
        }
        progress++;
        trimCache();
        return false;
    }

    private static String readLine(byte[] data) {
        // Scans forward to a newline byte or '|' and decodes the bytes before it as UTF-8. A line
        // ending in a newline gets readTail added to its length, so with readTail -1 the byte
        // before the newline is dropped. A delimiter must exist before the end of the array.
        // Whatever happens, the finally block moves readOffset past the delimiter, so a decoding
        // failure still returns null and skips the field. Example: for "Ab|Cd\n" the first call
        // returns "Ab" and leaves readOffset at 3.
        int i = 0;
        char c;
        while ((c = (char) data[readOffset + i]) != 10 && c != '|')
            i++;
        try {
            if (c == 10) {
                return new String(data, readOffset, i + readTail, "UTF-8");
            }
            return new String(data, readOffset, i, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            readOffset = i + 1 + readOffset;
        }
    }

    final boolean loadGameStep(boolean flag) {
        // Unlike isLoaded, returns true while steps remain and false when done. Each step loads
        // one asset group, and drawGameLoading shows gameLoadStep out of 13.
        switch (gameLoadStep) {
            case 0:
                // Frees the menu background and menu font before game assets are loaded. The text
                // table is replaced so no answer text from the previous game survives.
                menuBackground = null;
                fontTable[1] = null;
                soundPlayer.stopPlayback();
                soundPlayer.stop(8);
                menuLoadStep = 0;
                clearAnimations();
                startAnimations();
                answerTexts = new String[31][4];
                // A settings[8] of 0 means no game is in progress, so settings are written before
                // play starts.
                if (settings[8] == 0)
                    saveSettings();
                break;
            case 1:
                cellSprites = loadSprites(3082);
                break;
            case 2: {
                fontTable[2] = new BitmapFont("font_board_val");
                fontTable[3] = new BitmapFont("font_score");
                // The score font gets one normal and one alternate colour. drawGame switches to
                // the alternate palette for negative scores.
                int[] normalColours = {1319269};
                int[] altColours = {6684672};
                fontTable[3].setPalette(normalColours, altColours);
                break;
            }
            case 3:
                boardSprites = loadSprites(3083);
                break;
            case 4: {
                // Builds the four border strips once per game load; each is a ramp between the
                // same two colours in opposite directions.
                topGradient = Image.createImage(226, 3);
                Graphics graphics = topGradient.getGraphics();
                fillGradientRect(graphics, 0, 0, 226, 3, 3634895, 2482);
                bottomGradient = Image.createImage(226, 3);
                graphics = bottomGradient.getGraphics();
                fillGradientRect(graphics, 0, 0, 226, 3, 2482, 3634895);
                leftGradient = Image.createImage(3, 136);
                graphics = leftGradient.getGraphics();
                drawGradient(graphics, 0, 0, 3, 136, 2482, 3634895);
                rightGradient = Image.createImage(3, 136);
                graphics = rightGradient.getGraphics();
                drawGradient(graphics, 0, 0, 3, 136, 3634895, 2482);
                break;
            }
            case 5:
                buttonSprites = loadSprites(3087);
                break;
            case 6:
                titleLeftSprites = loadSprites(3084);
                break;
            case 7:
                titleRightSprites = loadSprites(3085);
                break;
            case 8:
                timerSprites = loadSprites(3088);
                break;
            case 9:
                frameSprites = loadSprites(3086);
                break;
            case 10:
                break;
            case 11:
                loadAnimation(3072);
                loadAnimation(3076);
                loadAnimation(3073);
                loadAnimation(3074);
                loadAnimation(3077);
                loadAnimation(3075);
                startAnimation(11, 3075, 0);
                startAnimation(5, 1027, 0);
                startAnimation(6, 1027, 1);
                startAnimation(20, 3076, 1);
                startAnimation(21, 3076, 2);
                startAnimation(22, 1029, 1);
                startAnimation(23, 3073, 0);
                startAnimation(19, 3076, 0);
                break;
            case 12:
                // Sound slots 1 to 7 hold game effects and music. pollInput and enterPhase play
                // them by slot, and releaseGame stops exactly these seven.
                soundPlayer.configure(1, 6145, 1, 0);
                soundPlayer.configure(2, 6146, 1, 0);
                soundPlayer.configure(3, 6147, 1, 0);
                soundPlayer.configure(4, 6148, 1, 0);
                soundPlayer.configure(5, 6149, 1, 0);
                soundPlayer.configure(6, 6151, 1, 0);
                soundPlayer.configure(7, 6152, 1, 0);
                break;
            default:
                // After the last step, the loaded text selection is released before the caller
                // starts the game.
                clearTexts(null);
                trimCache();
                return false;
        }
        gameLoadStep++;
        trimCache();
        return true;
    }

    final void releaseGame() {
        // Drops every game-only sprite set, font and opponent avatar, and stops sound slots 1 to
        // 7. It resets gameLoadStep so the next game reloads from step 0.
        cellSprites = null;
        fontTable[2] = null;
        fontTable[3] = null;
        boardSprites = null;
        timerSprites = null;
        buttonSprites = null;
        titleLeftSprites = null;
        titleRightSprites = null;
        avatars[1] = null;
        avatars[2] = null;
        soundPlayer.stop(1);
        soundPlayer.stop(2);
        soundPlayer.stop(3);
        soundPlayer.stop(4);
        soundPlayer.stop(5);
        soundPlayer.stop(6);
        soundPlayer.stop(7);
        gameLoadStep = 0;
        trimCache();
    }

    final boolean loadMenuStep(boolean flag) {
        // Returns true while steps remain. drawMenuLoading shows menuLoadStep out of 9. Steps 1,
        // 2, 5 and 7 do nothing but still count toward the bar. Step 0 tears down the game only
        // when flag is set.
        switch (menuLoadStep) {
            case 0:
                if (flag) {
                    releaseGame();
                    clearAnimations();
                    startAnimations();
                    break;
                }
                break;
            case 1:
            case 2:
            case 5:
            case 7:
                break;
            case 3:
                // A missing background image is tolerated: drawBackground falls back to a flat
                // colour fill when menuBackground is null.
                try {
                    menuBackground = Image.createImage("/s.png");
                    break;
                } catch (IOException e) {
                    break;
                }
            case 4:
                fontTable[1] = new BitmapFont("font_main_menu");
                break;
            case 6:
                startAnimation(8, 1028, 0);
                break;
            case 8:
                // Slot 8 is the menu music, played by restartMusic and toggleSound; slot 9 is a
                // second menu sound.
                soundPlayer.configure(8, 6144, -1, 0);
                soundPlayer.configure(9, 6153, 0, 0);
                break;
            default:
                return false;
        }
        menuLoadStep++;
        trimCache();
        return true;
    }

    final void clearSettings() {
        // Sized to match section 1 of the save block (62 bytes), all zeros.
        settings = new byte[62];
        for (int i = 0; i < 62; i++) {
            settings[i] = 0;
        }
    }

    final boolean canUpdate() {
        // Returns false only for positive menu states other than 6, 9, 10, 11, 14 and 15. State 0,
        // negative states and those listed all allow the update.
        if (menuState > 0 && menuState != 9 && menuState != 6 && menuState != 14 && menuState != 15 && menuState != 10 && menuState != 11) {
            return false;
        }
        return true;
    }

    final boolean handleKeys(boolean up, boolean down, boolean left, boolean right) {
        int previous;
        // States 12 and 13 are the pause box sliding in and out. Each lasts 500 ms, then shows the
        // pause list (14) or resumes play. Returning true with flag 1 set tells the caller this
        // frame was handled here.
        if (menuState == 12) {
            if (menuStateTime >= 500) {
                setMenuState(14);
            }
            pendingFlags |= 1;
            return true;
        } else if (menuState == 13) {
            if (menuStateTime >= 500) {
                resumeGame();
            }
            pendingFlags |= 1;
            return true;
        } else {
            if (menuState == 11) {
                // Each menu item takes four bytes in items. The second byte names the setting that
                // left and right change on the options screen (state 11).
                byte tile = items[(selectedItem << 2) + 1];
                if (left && !textScreen) {
                    adjustSetting(tile, -1);
                    startAnimation(5, 1027, 2);
                } else if (right && !textScreen) {
                    adjustSetting(tile, 1);
                    startAnimation(6, 1027, 3);
                } else {
                    refreshArrows();
                }
            }
            if (menuState == 3) {
                // State 3 is the 600 ms flash after a choice. It then settles on the carousel (0)
                // or the text screen (6), depending on screenKind.
                if (menuStateTime > 600) {
                    if (screenKind == 0) {
                        setMenuState(0);
                    } else {
                        setMenuState(6);
                    }
                }
                return true;
            }
            if (menuState == 0) {
                // Left in the carousel. -1 is the buy entry, shown only in demo mode, and -2 is
                // the upsell entry that sits between items 0 and 1. For example, in demo mode left
                // from item 0 goes to -1, and with upsell enabled left from item 1 goes to -2. A
                // change starts slide state 2.
                previous = selectedItem;
                if (left && !pendingExit && !pausePending) {
                    if (selectedItem == 0) {
                        if (demoMode) {
                            selectedItem = -1;
                            setMenuState(2);
                        } else if (upsellEnabled && !demoMode) {
                            selectedItem = prevItem(selectedItem, 2);
                            if (previous != selectedItem) {
                                setMenuState(2);
                            }
                        }
                    } else if (selectedItem == 1) {
                        if (upsellEnabled) {
                            selectedItem = -2;
                            setMenuState(2);
                        } else if (demoMode && !upsellEnabled) {
                            selectedItem = prevItem(selectedItem, 2);
                            if (previous != selectedItem) {
                                setMenuState(2);
                            }
                        } else {
                            selectedItem = prevItem(selectedItem, 2);
                            if (previous != selectedItem) {
                                setMenuState(2);
                            }
                        }
                    } else if (selectedItem == -2) {
                        if (upsellEnabled) {
                            selectedItem = 0;
                        }
                        setMenuState(2);
                    } else {
                        selectedItem = prevItem(selectedItem, 2);
                        if (previous != selectedItem) {
                            setMenuState(2);
                        }
                    }
                }
                if (right && !pendingExit && !pausePending) {
                    // Right goes from -2 to item 1, and from item 0 to -2 when upsell is enabled.
                    // Otherwise it moves to the next item, and any change starts slide state 1.
                    if (selectedItem == -2) {
                        selectedItem = 1;
                        setMenuState(1);
                    } else if (selectedItem == 0) {
                        if (upsellEnabled) {
                            selectedItem = -2;
                            setMenuState(1);
                        } else {
                            selectedItem = nextItem(selectedItem, 2);
                        }
                    } else {
                        selectedItem = nextItem(selectedItem, 2);
                    }
                    if (previous != selectedItem) {
                        setMenuState(1);
                    }
                }
            } else if (menuState == 2 || menuState == 1) {
                // Slide states 1 and 2 keep the arrows animating and return to the carousel after
                // 500 ms.
                refreshArrows();
                if (menuStateTime >= 500) {
                    setMenuState(0);
                }
            } else if (menuState == 7 || menuState == 8) {
                // States 7 and 8 slide the list box in or out over 500 ms. The state they settle
                // on depends on the screen now shown.
                if (menuStateTime >= 500) {
                    switch (screenKind) {
                        case 0:
                            setMenuState(0);
                            break;
                        case 1:
                        case 5:
                        case 6:
                            setMenuState(9);
                            break;
                        case 2:
                            setMenuState(6);
                            break;
                        case 7:
                            setMenuState(11);
                            break;
                        case 10:
                            setMenuState(10);
                            break;
                        default:
                            break;
                    }
                }
            }
            // List screens (kinds 3, 7 and 10) move the selection with up and down. Kind 7 also
            // animates the player figures each call.
            if (screenKind == 3 || screenKind == 7 || screenKind == 10) {
                if (screenKind == 7) {
                    updatePlayers();
                }
                if (up) {
                    selectedItem = prevItem(selectedItem, 2);
                } else if (down) {
                    selectedItem = nextItem(selectedItem, 2);
                }
            }
            return false;
        }
    }

    private void refreshArrows() {
        // Restarts arrow animations 5 and 6 whenever advanceAnimation reports that they have
        // finished, so the arrows loop.
        if (!advanceAnimation(5, frameTime)) {
            startAnimation(5, 1027, 0);
        }
        if (!advanceAnimation(6, frameTime)) {
            startAnimation(6, 1027, 1);
        }
    }

    final void onScreenChanged() {
        // Chooses the menu state for the screen that just became current and prepares its text.
        switch (screenKind) {
            case 0:
                // Returning from a list state slides the list out (8); any other entry uses the
                // 600 ms flash (3).
                if (menuState == 9 || menuState == 11 || menuState == 10) {
                    setMenuState(8);
                } else {
                    setMenuState(3);
                }
                // The fourth byte of an item must have bit value 2 set, or nextItem moves the
                // selection on. In demo mode a selection at or below 0 is checked at item 0 and
                // then set to -1, so the carousel opens on the buy entry.
                if (selectedItem > 0) {
                    if ((items[(selectedItem << 2) + 3] & 2) == 0) {
                        selectedItem = nextItem(selectedItem, 2);
                    }
                } else if (demoMode) {
                    selectedItem = 0;
                    if ((items[(selectedItem << 2) + 3] & 2) == 0) {
                        selectedItem = nextItem(selectedItem, 2);
                    }
                    selectedItem = -1;
                } else if ((items[(selectedItem << 2) + 3] & 2) == 0) {
                    selectedItem = nextItem(selectedItem, 2);
                }
                break;
            case 1:
                if (menuState < 9) {
                    setMenuState(7);
                } else {
                    setMenuState(9);
                }
                setFont(0, false);
                // Wraps the texts of items firstItem to lastItem into screenLines for drawText.
                screenLines = wrapTextLines(firstItem, lastItem, 256);
                break;
            case 2:
                if (menuState < 9) {
                    setMenuState(3);
                } else {
                    setMenuState(8);
                }
                setFont(0, false);
                screenLines = wrapTextLines(firstItem, lastItem, 256);
                break;
            case 3:
                if (menuState < 0) {
                    setMenuState(12);
                } else {
                    setMenuState(14);
                }
                if ((items[(selectedItem << 2) + 3] & 2) == 0) {
                    selectedItem = nextItem(selectedItem, 2);
                    return;
                }
                return;
            case 4:
                setMenuState(15);
                setFont(0, false);
                screenLines = wrapTextLines(firstItem, lastItem, 256);
                return;
            case 5:
                String cheatScore;
                int i;
                int row;

                // Statistics screen: labels come from texts 80 to 86 and values from settings.
                // Offset 18 is total winnings, 22/26 wins over multi-player games, 30 and 34 the
                // best scores, 38/42 correct over answered, 46/50 daily doubles right over found,
                // and 54/58 final clues right over played. endGame keeps these counters.
                valueTexts = new String[7];
                i = 0;
                while (i < 7) {
                    screenLines[i] = loadText(i + 80);
                    i++;
                }
                valueTexts[0] = formatScore(readIntAt(settings, 18));
                valueTexts[1] = new StringBuffer().append(readIntAt(settings, 22)).append("/").append(readIntAt(settings, 26)).toString();
                valueTexts[2] = formatScore(readIntAt(settings, 30));
                valueTexts[3] = formatScore(readIntAt(settings, 34));
                valueTexts[4] = new StringBuffer().append(readIntAt(settings, 38)).append("/").append(readIntAt(settings, 42)).toString();
                valueTexts[5] = new StringBuffer().append(readIntAt(settings, 46)).append("/").append(readIntAt(settings, 50)).toString();
                valueTexts[6] = new StringBuffer().append(readIntAt(settings, 54)).append("/").append(readIntAt(settings, 58)).toString();

                lineCount = 7;
                lineScroll = 0;
                atEndOfText = false;
                // Cheat mode shows fixed statistics
                if (cheatsEnabled && cheatValues) {
                    cheatScore = formatScore(-999999);

                    valueTexts[0] = cheatScore;
                    valueTexts[1] = "760/760";
                    valueTexts[2] = cheatScore;
                    valueTexts[3] = cheatScore;
                    valueTexts[4] = "760/760";
                    valueTexts[5] = "760/760";
                    valueTexts[6] = "760/760";
                }

                scrollLengths = new int[7];
                scrollOffsets = new int[7];

                // Labels too wide to fit beside their value get a scroll length
                row = 0;
                while (row < 7) {
                    if (!(screenLines[row] == null || valueTexts[row] == null)) {
                        setFont(0, false);
                        int available = 228 - measureText(valueTexts[row]);
                        available -= 5;
                        if (measureText(screenLines[row]) > available) {
                            for (int length = screenLines[row].length() - 1; length >= 0; length--) {
                                if (measureText(screenLines[row].substring(0, length)) <= available) {
                                    scrollLengths[row] = length;
                                    scrollOffsets[row] = -10;
                                    break;
                                }
                            }
                        }
                    }
                    row++;
                }
                setMenuState(7);
                return;
            case 6:
                buildScoreTable();
                setMenuState(7);
                return;
            case 7:
                // Player figures stop animating on entering the player screen. A pending
                // contestant setup is then flagged through markContestantChanged.
                idlePlayers();
                if (menuState == 9 || menuState == 10) {
                    setMenuState(11);
                } else {
                    setMenuState(7);
                }
                if (contestantMissing) {
                    markContestantChanged();
                    return;
                }
                return;
            case 8:
                // Screen kinds 8 and 9 both hand control to application state 4.
                changeState(4);
                return;
            case 9:
                changeState(4);
                return;
            case 10:
                if (menuState == 11 || menuState == 10) {
                    setMenuState(10);
                    return;
                } else {
                    setMenuState(7);
                    return;
                }
            default:
                return;
        }
    }

    private void setMenuState(int state) {
        // States 0 and 6 ask drawScene for a partial background repaint. Flag 4, after the list
        // slides out, repaints the region from y 123 to 303; flag 2 repaints the smaller band from
        // y 183. menuStateTime is cleared so every timed transition counts from the state change.
        switch (state) {
            case 0:
            case 6:
                if (menuState == 8) {
                    pendingFlags = 4;
                    break;
                } else {
                    pendingFlags = 2;
                    break;
                }
            case 1:
                startAnimation(6, 1027, 3);
                break;
            case 2:
                startAnimation(5, 1027, 2);
                break;
            case 14:
                requestFullRedraw();
                break;
        }
        menuStateTime = 0;
        menuState = state;
    }

    final boolean isReady() {
        if (menuState == 0 && menuState == 11 && menuState == 14) {
            return false;
        }
        return true;
    }

    final void openPauseMenu() {
        // State 12 slides the pause box in over 500 ms; handleKeys then moves to state 14.
        setMenuState(12);
    }

    final void closePauseMenu() {
        setMenuState(13);
    }

    final void onShow() {
        setMenuState(0);
    }

    final void onHide() {
        setMenuState(6);
    }

    private void drawMenuBox(Graphics graphics, int x, int y) {
        // Two mirrored gradients meet at x + 120 to form a 186x84 box whose top is 36 pixels above
        // y, with a frame sprite over it.
        fillGradientRect(graphics, x + 27, y - 36, 93, 84, 2130667, 2927335);
        fillGradientRect(graphics, x + 120, y - 36, 93, 84, 2927335, 2130667);
        drawAnimation(graphics, uiSprites, 7, x + 120, y, 0);
    }

    private void drawListBox(Graphics graphics, int x) {
        // Tall list panel whose left edge is at x; the screen title is hidden while the panel
        // slides out (state 8).
        fillGradientRect(graphics, x + 6, 147, 114, 178, 2130667, 2927335);
        fillGradientRect(graphics, x + 120, 147, 120, 178, 2927335, 2130667);
        drawAnimation(graphics, uiSprites, 8, x, 0, 0);
        setFont(0, true);
        if (menuState != 8) {
            drawLabel(graphics, loadText(screenTitle), 120 + x, 130, anchorTopCenter);
        }
    }

    final void drawGameLoading(Graphics graphics) {
        // When a full repaint is due, a set redrawNeeded skips the background once and clears
        // itself. Otherwise the whole background is drawn first.
        if (needsFullRepaint()) {
            if (redrawNeeded) {
                redrawNeeded = false;
            } else {
                drawBackground(graphics);
            }
        }
        fillGradientRect(graphics, 6, 129, 114, 196, 2130667, 2927335);
        fillGradientRect(graphics, 120, 129, 120, 196, 2927335, 2130667);
        drawAnimation(graphics, uiSprites, 9, 0, 0, 0);
        setFont(0, false);
        drawLabel(graphics, loadText(77), 120, 202, anchorTopCenter);
        // Progress is gameLoadStep out of the 13 steps in loadGameStep.
        drawProgress(graphics, 3, 120, 232, gameLoadStep, 13);
    }

    final void drawMenuLoading(Graphics graphics) {
        if (needsFullRepaint()) {
            if (redrawNeeded) {
                redrawNeeded = false;
            } else {
                drawBackground(graphics);
            }
        }
        // Centres the box at y 160 and shows menuLoadStep out of the 9 steps in loadMenuStep.
        drawMenuBox(graphics, 0, 160);
        setFont(0, false);
        drawLabel(graphics, loadText(77), 120, 160 - lineHeight(), anchorTopCenter);
        drawProgress(graphics, 3, 120, 160 + lineHeight(), menuLoadStep, 9);
    }

    final void drawProgress(Graphics g, int margin, int centerX, int y, int step, int lastStep) {
        // Draws whole bar tiles for step / lastStep of a 110-pixel track that starts 55 pixels
        // left of centerX, then an end cap. For example, step 6 of 13 with 5-pixel tiles gives 6 *
        // 110 / 13 = 50, which is 10 tiles. The track background sprite is always centred at x
        // 120.
        drawAnimation(g, progressSprites, 3, 120, y, 0);
        Widget drawable = progressSprites[2];
        int width = step * 110 / lastStep / drawable.width;
        int x = centerX - 55;
        for (int i = 0; i < width; i++) {
            drawable.draw(g, x, y, 0);
            x += drawable.width;
        }
        progressSprites[6].draw(g, x, y, 0);
    }

    final void drawScene(Graphics graphics) {
        // Negative menu states draw nothing. States 0 to 11 draw the menu, and 12 to 16 draw the
        // pause box over the game.
        if (menuState < 0) {
            return;
        }
        if (menuState >= 0 && menuState <= 11) {
            // Without a full redraw, only a band of the background image is restored. Which band
            // depends on the pending flags and the state, and drawing it clears pendingFlags.
            if (fullRedraw) {
                drawBackground(graphics);
            } else if (!isFlagSet(2) && menuState != 3 && menuState != 2 && menuState != 1 && menuState != 7) {
                if (isFlagSet(4) || menuState == 8) {
                    drawClipped(menuBackground, 0, 123, 240, 180, graphics, 0, 123);
                    pendingFlags = 0;
                }
            } else {
                drawClipped(menuBackground, 0, 183, 240, 92, graphics, 0, 183);
                pendingFlags = 0;
            }
            // Slide distance: 240 pixels over the 500 ms transition. For example, at 250 ms the
            // offset is 120.
            int offset = menuStateTime * 240 / 500;
            if (menuState != 5) {
                if (menuState < 6 && menuState != 3) {
                    // The left and right arrows appear only when a neighbour exists in that
                    // direction. The demo buy entry always shows both.
                    if (selectedItem == 0 && demoMode) {
                        drawAnimation(graphics, arrowSprites, 5, 19, 217, 0);
                        drawAnimation(graphics, arrowSprites, 6, 221, 217, 0);
                    } else {
                        if (selectedItem > firstItem || selectedItem == -2) {
                            drawAnimation(graphics, arrowSprites, 5, 19, 217, 0);
                        }
                        if (selectedItem < lastItem) {
                            drawAnimation(graphics, arrowSprites, 6, 221, 217, 0);
                        }
                    }
                }
                if (menuState <= 6) {
                    if (menuState == 1) {
                        drawMenuBox(graphics, -offset, 223);
                        drawMenuBox(graphics, 240 - offset, 223);
                    } else if (menuState == 2) {
                        drawMenuBox(graphics, offset, 223);
                        drawMenuBox(graphics, offset - 240, 223);
                    } else {
                        drawMenuBox(graphics, 0, 223);
                    }
                    if (menuState == 3) {
                        // The flash draws a darker box and an inner quad made of two triangles.
                        // phase runs 0 to 255 over 600 ms, and fade = |phase - 128| * 2, so the
                        // quad's half-height fade * 84 / 512 shrinks from 42 to 0 at mid-flash and
                        // grows back. The corners skew by up to about 10 pixels, in opposite
                        // directions before and after mid-flash.
                        fillGradientRect(graphics, 27, 187, 93, 84, 545206, 797785);
                        fillGradientRect(graphics, 120, 187, 93, 84, 797785, 545206);
                        int phase = 255 * menuStateTime / 600;
                        int fade = Math.abs(phase - 128) << 1;
                        int half = fade * 84 >> 9;
                        int top = 229 - half;
                        int bottom = half + 229;
                        if (phase < 128) {
                            offset = phase * 10 >> 7;
                        } else {
                            offset = -((256 - phase) * 10) >> 7;
                        }
                        graphics.setColor(blendColor(2927077, 2127262, fade));
                        drawTriangle(graphics, offset + 27, top, 213 - offset, top, 27 - offset, bottom);
                        drawTriangle(graphics, 27 - offset, bottom, 213 - offset, top, offset + 213, bottom);
                    }
                } else if (menuState == 7) {
                    drawMenuBox(graphics, -offset, 223);
                    drawListBox(graphics, 240 - offset);
                } else if (menuState == 8) {
                    drawListBox(graphics, offset);
                    drawMenuBox(graphics, offset - 240, 223);
                } else {
                    drawListBox(graphics, 0);
                    if (menuState == 11) {
                        drawPlayer(graphics, 0, 190, 238);
                        drawAnimation(graphics, hudSprites, 10, 190, 238, 0);
                        drawItems(graphics);
                    } else if (menuState == 10 && selectedItem != 6) {
                        drawItems(graphics);
                    }
                }
                setSprites(null);
                String currentLabel = null;
                String nextLabel = null;
                String previousLabel = null;
                // Picks the labels for the current, previous and next carousel entries. Around
                // items 0 and 1 it substitutes the buy, demo and upsell entries according to
                // demoMode and upsellEnabled. itemLabel returns "" past either end.
                if (!textScreen) {
                    if (selectedItem == -1) {
                        currentLabel = buyLabel;
                        nextLabel = playDemoLabel;
                        previousLabel = "";
                    } else if (selectedItem == 0) {
                        if (demoMode && upsellEnabled) {
                            currentLabel = playDemoLabel;
                            nextLabel = upsellLabel;
                            previousLabel = buyLabel;
                        } else if (demoMode && !upsellEnabled) {
                            currentLabel = playDemoLabel;
                            nextLabel = itemLabel(1);
                            previousLabel = buyLabel;
                        } else if (demoMode || !upsellEnabled) {
                            currentLabel = itemLabel(selectedItem);
                            nextLabel = itemLabel(selectedItem + 1);
                            previousLabel = itemLabel(selectedItem - 1);
                        } else {
                            currentLabel = itemLabel(selectedItem);
                            nextLabel = upsellLabel;
                            previousLabel = itemLabel(selectedItem - 1);
                        }
                    } else if (selectedItem == -2) {
                        currentLabel = upsellLabel;
                        nextLabel = itemLabel(1);
                        previousLabel = playDemoLabel;
                        if (!demoMode) {
                            previousLabel = itemLabel(0);
                        }
                    } else if (selectedItem == 1) {
                        if (upsellEnabled) {
                            currentLabel = itemLabel(selectedItem);
                            nextLabel = itemLabel(selectedItem + 1);
                            previousLabel = upsellLabel;
                        } else if (upsellEnabled || !demoMode) {
                            currentLabel = itemLabel(selectedItem);
                            nextLabel = itemLabel(selectedItem + 1);
                            previousLabel = itemLabel(selectedItem - 1);
                        } else {
                            currentLabel = itemLabel(selectedItem);
                            nextLabel = itemLabel(selectedItem + 1);
                            previousLabel = playDemoLabel;
                        }
                    } else {
                        currentLabel = itemLabel(selectedItem);
                        nextLabel = itemLabel(selectedItem + 1);
                        previousLabel = itemLabel(selectedItem - 1);
                    }
                }
                switch (menuState) {
                    case 0:
                        // The upsell entry blinks
                        if (currentLabel == upsellLabel && upsellEnabled) {
                            if (blinkCounter < 20) {
                                drawCenteredText(graphics, currentLabel, 120);
                            } else {
                                drawCenteredText(graphics, "", 120);
                            }
                            if (blinkCounter >= 30)
                                blinkCounter = 0;
                            blinkCounter++;
                            return;
                        }
                        drawCenteredText(graphics, currentLabel, 120);
                        return;
                    case 1:
                        // State 1 slides the old label off to the left while the new one comes in
                        // from x 360; state 2 does the opposite.
                        drawCenteredText(graphics, previousLabel, 120 - offset);
                        drawCenteredText(graphics, currentLabel, 360 - offset);
                        break;
                    case 2:
                        drawCenteredText(graphics, nextLabel, offset + 120);
                        drawCenteredText(graphics, currentLabel, offset - 120);
                        return;
                    case 6:
                    case 9:
                        setFont(0, false);
                        drawText(graphics, screenLines);
                        return;
                    case 11:
                        return;
                    default:
                        break;
                }
                return;
            }
            // State 5 shows a looping bar: menuStateTime % 2000 / 20 fills 0 to 99 of 100 and
            // restarts every 2 seconds.
            drawMenuBox(graphics, 0, 223);
            setFont(0, false);
            drawLabel(graphics, loadText(78), 120, 202, anchorTopCenter);
            drawProgress(graphics, 3, 120, 232, Math.abs(menuStateTime % 2000) / 20, 100);
        } else if (menuState >= 12 && menuState <= 16) {
            // The pause box slides from x -120 to 120 while opening (12) and from 120 to 360 while
            // closing (13).
            int slideX = 120;
            if (menuState == 12) {
                slideX = -120 + menuStateTime * 240 / 500;
            } else if (menuState == 13) {
                slideX = 120 + menuStateTime * 240 / 500;
            }
            drawMenuBox(graphics, slideX - 120, 160);
            if (menuState == 14) {
                drawItems(graphics);
                return;
            }
            if (menuState == 15) {
                setFont(0, false);
                drawText(graphics, screenLines);
            }
        }
    }

    final void drawItem(Graphics graphics, int y, int textId, int op, int index) {
        // Kind-1 items get the sound on or off text appended. The selected item gets arrows,
        // placed at the text edges on screen kind 7 and 21 pixels outside them with the sprites
        // swapped elsewhere. Language 1 shifts the options screen text right by 10 pixels.
        String txt = loadText(textId);
        setFont(0, false);
        if (op == 1) {
            txt = new StringBuffer().append(txt).append(soundPlayer.isEnabled() ? loadText(35) : loadText(36)).toString();
        }
        int x = leftMargin + (textWidth >> 1);
        if (language == 1 && menuState == 11) {
            x += 10;
        }
        if (index == selectedItem) {
            int hw = measureText(txt) >> 1;
            int left = x - hw;
            int right = x + hw;
            if (screenKind == 7) {
                drawAnimation(graphics, arrowSprites, 5, left, y, 0);
                drawAnimation(graphics, arrowSprites, 6, right, y, 0);
            } else {
                drawAnimation(graphics, arrowSprites, 6, left - 21, y, 0);
                drawAnimation(graphics, arrowSprites, 5, right + 21, y, 0);
            }
        }
        drawLabel(graphics, txt, x, y, anchorTopCenter);
    }

    private static String itemLabel(int index) {
        // Out-of-range indices give "", so the carousel shows nothing past its ends. Kind-1 items
        // append the sound state text.
        if (index < firstItem || index > lastItem) {
            return "";
        }
        String result = loadText(items[index << 2]);
        if (items[(index << 2) + 1] == 1) {
            if (soundPlayer.isEnabled()) {
                result = new StringBuffer().append(result).append(loadText(37)).toString();
            } else {
                result = new StringBuffer().append(result).append(loadText(38)).toString();
            }
        }
        return result;
    }

    private void drawBackground(Graphics graphics) {
        // With a background image, demo mode also prints the demo banner; without one, the top 303
        // rows are filled with a flat colour.
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, 0, 0, anchorTopLeft);
            if (demoMode) {
                setFont(0, false);
                drawLabel(graphics, demoBanner, 120, 158, anchorTopCenter);
                return;
            }
            return;
        }
        graphics.setColor(3429050);
        graphics.fillRect(0, 0, 240, 303);
    }

    private void drawCenteredText(Graphics graphics, String text, int x) {
        // Text under 186 pixels, or with no space, is drawn on one line at y 211. Otherwise
        // splitText divides it into two lines half a line height above and below that y.
        setFont(1, false);
        if (measureText(text) < 186 || text.indexOf(" ") == -1) {
            drawLabel(graphics, text, x, 211, anchorTopCenter);
            return;
        }
        String[] split = splitText(text);
        drawLabel(graphics, split[0], x, 211 - (lineHeight() >> 1), anchorTopCenter);
        drawLabel(graphics, split[1], x, 211 + (lineHeight() >> 1), anchorTopCenter);
    }

    final void restartMusic() {
        // No music while paused in screen state 5. Screen state 3, except screen index 16, plays
        // the menu track (slot 8). Elsewhere only final-round phases 19 and 20 restart slot 6.
        if (paused && screenState == 5) {
            return;
        }
        if (screenState != 3 || screenIndex == 16) {
            if (gamePhase == 19 || gamePhase == 20) {
                playSound(6);
            }
            return;
        }
        playSound(8);
    }

    final void toggleSound() {
        // Toggling from the carousel first starts the flash state. Turning sound on plays the menu
        // track on screen 10 and a short effect elsewhere.
        if (menuState == 0) {
            setMenuState(3);
        }
        soundPlayer.setEnabled(!soundPlayer.isEnabled());
        if (soundPlayer.isEnabled() && menuState == 10) {
            playSound(8);
        } else if (soundPlayer.isEnabled()) {
            playSound(4);
        }
    }

    private void enterPhase(int phase) {
        // A new phase: sounds, score changes and board changes for the phase all happen.
        enterPhase(phase, true);
    }

    private void enterPhase(int phase, boolean isNew) {
        // Resets the per-phase timers and selection, sets the layers, soft keys and caption for
        // the phase, and then marks the areas to repaint. isNew is false when startGame restores a
        // saved game, so scoring, sounds and cell changes are not repeated and gamePhase keeps its
        // restored value.
        phaseTime = 0;
        selectTime = 0;
        borderTime = 0;
        selectionMade = false;
        opponentChooses = chooser != 0;
        choice = 0;
        cursorFadeTime = 0;
        boardFlags = 0;
        opponentChooses = chooser != 0;
        // Computed from the cursor as it stands on entry. For example, row 2 in round 1 is worth 3
        // * 200 * 2 = 1200 unless a daily double wager applies.
        int prize = dailyDoubleActive ? players[chooser][15] : clueValue(cursorRow);
        if (gamePhase == 20) {
            soundPlayer.stopPlayback();
        }
        // Leaving the reveal phase puts the cursor back at the top-left, since the reveal moved it
        // to each revealed cell.
        if (gamePhase == 1) {
            cursorX = 0;
            cursorRow = 0;
        }
        switch (phase) {
            case 0:
                setSoftKeys(93, 7);
                setHighlightMode(0);
                readyPlayers();
                setCaption(loadText(129));
                layerMask = 128;
                startAnimation(24, 3074, roundIndex);
                break;
            case 1:
                if (isNew) {
                    playSound(1);
                }
                layerMask = 1024;
                pendingFlags = 288;
                setHighlightMode(0);
                readyPlayers();
                setCaption(loadText(97 + roundIndex));
                break;
            case 2:
                setSoftKeys(93, 7);
                startAnimation(24, 3074, roundIndex);
                setHighlightMode(0);
                idlePlayers();
                introPhase = 0;
                introStep = 0;
                layerMask = 544;
                if (gameType == 2) {
                    setCaption(loadText(130));
                    break;
                }
                setCaption(loadText(131));
                break;
            case 3:
                layerMask = 1024;
                pendingFlags = 32;
                setCaption(categoryName(cursorX));
                setSoftKeys(opponentChooses ? -1 : 1, 7);
                setHighlightMode(1);
                if (isNew) {
                    lastCursorX = -1;
                    dailyDoubleActive = false;
                    // No open cells left ends the round. A single-column game (type 2) ends the
                    // whole game at phase 23, and otherwise the next round starts.
                    if (cluesLeft <= 0) {
                        if (gameType == 2) {
                            enterPhase(23);
                            return;
                        }
                        startNextRound();
                        return;
                    }
                    // Puts the cursor on an open cell. For a computer chooser, pickRandomCell may
                    // move it, and the choice is shown at once.
                    findFirstCell();
                    if (opponentChooses) {
                        pickRandomCell();
                        selectionMade = true;
                    }
                }
                idlePlayers();
                break;
            case 4:
                setHighlightMode(0);
                setSoftKeys(93, 7);
                layerMask = 1032;
                // A cell in the bottom row also marks the board regions under the zoom for
                // repaint.
                if (cursorRow == 4) {
                    boardFlags |= 0x160;
                }
                break;
            case 5: {
                // Re-entering the clue when everyone has already answered goes straight to
                // revealing the answer (phase 14).
                if (isNew && allAnswered()) {
                    enterPhase(14);
                    return;
                }
                setHighlightMode(0);
                // Player 0 may buzz only while their answer slot is still negative. The button
                // layer (64) is added only in that case.
                boolean canAnswer = players[0][13] < 0;
                setSoftKeys(canAnswer ? 1 : -1, 7);
                setCaption(categoryName(cursorX));
                showDialog(clueText(cursorX, cursorRow));
                startAnimation(13, 3077, 0);
                layerMask = 35;
                if (canAnswer) {
                    layerMask |= 0x40;
                }
                break;
            }
            case 6:
            case 20: {
                if (isNew) {
                    // In rounds 0 and 1 a computer responder skips the answer screen: a roll
                    // decides, and a wrong answer gets a wrong choice that nobody else has given.
                    if (roundIndex < 2 && responder > 0) {
                        if (rollCorrect()) {
                            enterPhase(7);
                            return;
                        }
                        players[responder][13] = pickWrongAnswer();
                        enterPhase(8);
                        return;
                    }
                    // When player 0 answers, each opponent's pending buzz time above 500 ms drops
                    // to a tenth. After a wrong answer returns to phase 5 with phaseTime reset, an
                    // opponent at 5800 ms then buzzes at 580 ms.
                    for (int i = 1; i < playerCount; i++) {
                        if (buzzTimes[i] > 500 && buzzTimes[i] != 500000) {
                            buzzTimes[i] /= 10;
                        }
                    }
                }
                if (phase != 20) {
                    setHighlightMode(2);
                }
                // The answer cursor starts on the first of four slots at y 44, 71, 98 and 125.
                cursorFromY = 44;
                cursorToY = 44;
                cursorY = 44;
                setSoftKeys(1, 7);
                int wager = dailyDoubleActive ? players[chooser][15] : clueValue(cursorRow);
                if (phase == 20) {
                    wager = players[0][15];
                }
                setCaption(new StringBuffer().append(cluePrefix(cursorX, cursorRow)).append(insertNumber(loadText(112), wager)).toString());
                startAnimation(19, 3076, 0);
                startAnimation(13, 3077, 0);
                layerMask = 38;
                break;
            }
            case 7: {
                String amount = formatScore(prize);
                if (isNew) {
                    playSound(4);
                    // A correct responder picks the next cell.
                    chooser = responder;
                    addScore(responder, prize);
                }
                setCaption(categoryName(cursorX));
                setHighlightMode(2);
                setPlayerAnimation(responder, (short) 13);
                setSoftKeys(8, 7);
                layerMask = 33;
                int textId = responder == 0 ? 106 : 107;
                showDialog(new StringBuffer().append(playerName(responder)).append(loadText(textId)).append(cluePrefix(cursorX, cursorRow)).append("... ")
                        .append(answerText(cursorX, cursorRow, 0)).append(", ").append(playerName(responder)).append(loadText(responder == 0 ? 110 : 134))
                        .append(amount).append(".").toString());
                break;
            }
            case 8: {
                String amount = formatScore(prize);
                if (isNew) {
                    playSound(5);
                    addScore(responder, -prize);
                }
                setCaption(categoryName(cursorX));
                setHighlightMode(2);
                setPlayerAnimation(responder, (short) 15);
                setSoftKeys(8, 7);
                layerMask = 33;
                String answer = answerText(cursorX, cursorRow, players[responder][13]);
                String reveal = "";
                // A missed daily double also reveals the right answer, since nobody else gets to
                // answer it.
                if (dailyDoubleActive) {
                    reveal = new StringBuffer().append(loadText(104)).append(cluePrefix(cursorX, cursorRow)).append("... ")
                            .append(answerText(cursorX, cursorRow, 0)).append("\n\n").toString();
                }
                int textId = responder == 0 ? 108 : 109;
                showDialog(new StringBuffer().append(playerName(responder)).append(loadText(textId)).append(cluePrefix(cursorX, cursorRow)).append("... ")
                        .append(answer).append(", ").append(reveal).append(playerName(responder)).append(loadText(responder == 0 ? 111 : 135))
                        .append(amount).append(".").toString());
                break;
            }
            case 9:
                if (isNew) {
                    dailyDoubleActive = true;
                    responder = chooser;
                    chooseDailyDoubleWagers();
                }
                layerMask = 1024;
                // Marks the chosen cell with the daily double overlay; phase 10 clears it.
                setCell(cursorX, cursorRow, (byte) 3);
                setCaption(loadText(127));
                break;
            case 10:
                if (isNew) {
                    setCell(cursorX, cursorRow, (byte) 0);
                }
                setPlayerAnimation(chooser, (short) 14);
                playSound(3);
                layerMask = 1280;
                boardFlags = 288;
                break;
            case 11:
                layerMask = 128;
                startAnimation(24, 3074, 3);
                break;
            case 12:
            case 18:
                startAnimation(19, 3076, 0);
                cursorFromY = 85;
                cursorToY = 85;
                cursorY = 85;
                // A computer chooser's wager is announced in a dialog. Otherwise the wager panel
                // opens with the amount row selected, starting at 5 for a daily double or 0 for
                // the final.
                if (opponentChooses && phase == 12) {
                    layerMask = 33;
                    setSoftKeys(93, 7);
                    showDialog(new StringBuffer().append(playerName(chooser)).append(insertNumber(loadText(responder == 0 ? 122 : 137), players[chooser][15]))
                            .toString());
                    break;
                }
                startAnimation(5, 1027, 0);
                startAnimation(6, 1027, 1);
                setCaption(categoryName(cursorX));
                if (phase == 18) {
                    setHighlightMode(0);
                }
                layerMask = 48;
                setSoftKeys(1, 7);
                repeatCount = 0;
                repeatDelay = 200;
                players[0][15] = 0;
                if (phase == 12) {
                    players[0][15] = 5;
                }
                break;
            case 13:
                setCaption(categoryName(cursorX));
                showDialog(clueText(cursorX, cursorRow));
                startAnimation(13, 3077, 0);
                // The dialog plus button layout; a computer chooser loses the button layer (64)
                // and gets different soft keys.
                layerMask = 99;
                if (opponentChooses) {
                    layerMask -= 64;
                    setSoftKeys(93, 7);
                    break;
                }
                setSoftKeys(96, 7);
                break;
            case 14: {
                setCaption(categoryName(cursorX));
                setHighlightMode(0);
                setSoftKeys(8, 7);
                layerMask = 33;
                String intro;
                if (isDailyDoubleCell()) {
                    intro = loadText(103);
                } else {
                    intro = loadText(102);
                }
                showDialog(new StringBuffer().append(intro).append(loadText(104)).append(" ").append(cluePrefix(cursorX, cursorRow)).append("... ")
                        .append(answerText(cursorX, cursorRow, 0)).toString());
                break;
            }
            case 15:
                if (isNew) {
                    // The final round shows two overlay cells in the middle column and puts the
                    // cursor on the upper one.
                    setCell(1, 2, (byte) 2);
                    setCell(1, 3, (byte) 2);
                    cursorX = 1;
                    cursorRow = 2;
                }
                setHighlightMode(2);
                setSoftKeys(93, 7);
                layerMask = 1024;
                pendingFlags = 288;
                setCaption(loadText(99));
                break;
            case 16:
                setHighlightMode(2);
                layerMask = 1032;
                break;
            case 17:
                setHighlightMode(2);
                setCaption(loadText(113));
                showDialog(categoryNames[6]);
                layerMask = 33;
                setSoftKeys(8, 7);
                break;
            case 19:
                setHighlightMode(0);
                setSoftKeys(1, 7);
                showDialog(clueTexts[30]);
                setCaption(categoryName(0));
                startAnimation(13, 3077, 0);
                layerMask = 99;
                break;
            case 21:
                setHighlightMode(2);
                pendingFlags |= 1;
                setCaption(categoryNames[6]);
                setSoftKeys(8, 7);
                layerMask = 33;
                choice = 0;
                // Re-ranks players and clears scoreApplied before the first final result is shown;
                // choice indexes rankOrder.
                updateRanks();
                scoreApplied = new boolean[3];
                showNextFinalResult();
                break;
            case 23: {
                setSoftKeys(8, -1);
                layerMask = 33;
                setCaption(loadText(128));
                place = 1;
                // place is 1 plus the number of opponents with more money than player 0, so tied
                // players share a place.
                for (int i = 1; i < playerCount; i++) {
                    if (players[i][12] > players[0][12]) {
                        place++;
                    }
                }
                String standing = "";
                // Solo games omit the standing sentence.
                if (playerCount > 1) {
                    standing = new StringBuffer().append(loadText(125)).append(loadText(118 + place - 1)).append("\n\n").toString();
                }
                showDialog(new StringBuffer().append(standing).append(loadText(124)).append(formatScore(players[0][12])).append(".")
                        .toString());
                break;
            }
            case 24:
                place = 3;
                setSoftKeys(8, -1);
                layerMask = 33;
                setCaption(loadText(128));
                showDialog(new StringBuffer().append(loadText(100)).append(loadText(126)).toString());
                break;
            default:
                break;
        }
        // A visible board layer repaints cells and board. When the timer layer (2) vanishes, its
        // strip is cleared. When any of the layers in 0x295 vanishes, the whole board background
        // is repainted.
        if (hasLayer(1024)) {
            pendingFlags |= 0x140;
        } else if ((prevLayerMask & 2) != 0 && !hasLayer(2)) {
            pendingFlags |= 0x80;
        }
        if ((prevLayerMask & 0x295) != 0 && !hasLayer(661)) {
            pendingFlags |= 0x10;
        }
        if (isNew) {
            gamePhase = phase;
            // Autosaves on entering cell selection whenever the open-cell count is a multiple of
            // 5. The opening state of round 0 (15 cells left) is skipped, since startGame already
            // saved it. Demo games are never saved here.
            if (!demoMode && gamePhase == 3 && cluesLeft % 5 == 0 && (roundIndex != 0 || cluesLeft != 15)) {
                saveGame();
            }
        }
    }

    private static void setHighlightMode(int mode) {
        // Clearing the highlight marks the score box of whoever had it. Setting mode 1 or 2 marks
        // the chooser's or responder's box. Each player's score box is pendingFlags bit 512
        // shifted by the slot.
        if (mode == 0) {
            if (highlightMode != 0) {
                if (highlightMode == 2) {
                    pendingFlags |= 512 << responder;
                } else {
                    pendingFlags |= 512 << chooser;
                }
            }
        } else if (mode == 2) {
            pendingFlags |= 512 << responder;
        } else {
            pendingFlags |= 512 << chooser;
        }
        highlightMode = mode;
    }

    final void onTick() {
        // The three timers advance together each tick; enterPhase resets all three.
        phaseTime += frameTime;
        selectTime += frameTime;
        borderTime += frameTime;
        updatePlayers();
        if (hasLayer(2)) {
            advanceAnimation(13, frameTime);
        }
        advanceAnimation(19, frameTime);
        advanceAnimation(20, frameTime);
        // borderTime wraps at 2400 ms, two 1200 ms halves of the border strip cycle in drawPanel.
        if (borderTime > 2400) {
            borderTime -= 2400;
        }
        keyRepeatTimer += frameTime;
        pollInput();
    }

    private void pollInput() {
        // Reads the four directions once per tick. Any direction press restarts keyRepeatTimer.
        boolean upKey = hasKeyPressed(262146, 400);
        boolean downKey = hasKeyPressed(16777280, 400);
        boolean leftKey = hasKeyPressed(1048580, 400);
        boolean rightKey = hasKeyPressed(4194336, 400);
        if (upKey || downKey || leftKey || rightKey) {
            keyRepeatTimer = 0;
        }
        switch (gamePhase) {
            case 0:
                // The round title stays for 3 seconds or until confirm. Round 2 then goes to the
                // final intro instead of the board reveal.
                if (!isConfirmPressed(true) && phaseTime < 3000) {
                    break;
                }
                if (roundIndex == 2) {
                    enterPhase(15);
                    return;
                }
                enterPhase(1);
                return;
            case 1:
                // Confirm reveals every cell at once, or only the middle column in a type 2 game,
                // and ends the reveal.
                if (isConfirmPressed(true)) {
                    for (int i = 0; i < 15; i++) {
                        if (gameType != 2 || i % 3 == 1) {
                            cellStates[i] = 1;
                        }
                    }
                    cluesLeft = -1;
                } else if (phaseTime > 130) {
                    // Reveal one random hidden cell at a time
                    if (cluesLeft > 0) {
                        // Every 130 ms one hidden cell is chosen at random and opened. For
                        // example, with 15 hidden and pick 4, the fifth state-2 cell in index
                        // order is opened and the cursor moves to it. In a type 2 game only
                        // middle-column cells (i * 3 + 1) are scanned.
                        phaseTime -= 130;
                        int pick = randomBelow(cluesLeft);
                        int i = 0;
                        while (true) {
                            int cell = i;
                            if (gameType == 2) {
                                cell = i * 3 + 1;
                            }
                            if (cellStates[cell] == 2 && --pick < 0) {
                                cursorX = cell % 3;
                                cursorRow = cell / 3;
                                cellStates[cell] = 1;
                                break;
                            }
                            i++;
                        }
                    }
                    cluesLeft--;
                }
                // After the reveal, cluesLeft becomes the count of open cells: 15, or 5 in a type
                // 2 game.
                if (cluesLeft < 0) {
                    cluesLeft = 15;
                    if (gameType == 2) {
                        cluesLeft = 5;
                    }
                    enterPhase(2);
                    return;
                }
                break;
            case 2: {
                boolean skip = false;
                // Intro cycle for each category. The title shows for 1000 ms, or 300 ms after the
                // first category. The category panel shows for 1500 ms, then a 600 ms slide leads
                // to the next category. After the third category, or the first in a type 2 game,
                // play starts; confirm skips the whole intro.
                if (introPhase == 0) {
                    if (phaseTime > 300 && introStep > 0 || phaseTime > 1000) {
                        phaseTime = 0;
                        introPhase = 1;
                    }
                } else if (introPhase == 1) {
                    if (phaseTime > 1500) {
                        if (introStep == 2 || gameType == 2) {
                            skip = true;
                        }
                        phaseTime = 0;
                        introPhase = 2;
                    }
                } else if (introPhase == 2 && phaseTime > 600) {
                    phaseTime = 0;
                    introStep++;
                    introPhase = 0;
                }
                if (!skip && !isConfirmPressed(true)) {
                    break;
                }
                idlePlayers();
                enterPhase(3);
                return;
            }
            case 3: {
                // The previous cell fades over 300 ms. After that it is forgotten and the banner
                // is repainted.
                if (lastCursorX >= 0) {
                    if (cursorFadeTime >= 300) {
                        cursorFadeTime = 0;
                        lastCursorX = -1;
                        pendingFlags |= 8;
                    }
                    cursorFadeTime += frameTime;
                    cursorFadeTime = Math.min(300, cursorFadeTime);
                }
                // A computer chooser's cell shows as selected from 800 ms and opens at 1000 ms, or
                // earlier on confirm.
                if (opponentChooses) {
                    if (phaseTime <= 1000 && !isConfirmPressed(true)) {
                        if (phaseTime >= 800) {
                            selectionMade = true;
                        }
                        return;
                    }
                    openClue();
                    return;
                }
                int oldX = cursorX;
                int oldRow = cursorRow;
                // After a human confirms a cell, the selection shows for 200 ms before the clue
                // opens.
                if (selectionMade) {
                    if (selectTime > 200) {
                        openClue();
                        return;
                    }
                    break;
                }
                moveCursor(upKey, downKey, leftKey, rightKey);
                setCaption(categoryName(cursorX));
                // Remembers where the cursor came from, keeping the older position for one extra
                // repaint if it differs.
                if (oldX != cursorX || oldRow != cursorRow) {
                    setCaption(categoryName(cursorX));
                    cursorFadeTime = 0;
                    if (lastCursorX != cursorX || lastCursorRow != cursorRow) {
                        fadeCursorX = lastCursorX;
                        fadeCursorRow = lastCursorRow;
                    }
                    lastCursorX = oldX;
                    lastCursorRow = oldRow;
                }
                // Only open cells (state 1) can be confirmed.
                if (isConfirmPressed(true) && cellState(cursorX, cursorRow) == 1) {
                    selectionMade = true;
                    selectTime = 0;
                    return;
                }
                break;
            }
            case 4:
                // The zoom lasts 750 ms, matching drawZoom, unless skipped. The keys are cleared
                // before the clue phase is polled, so the skipping press is not taken as a buzz.
                if (!isConfirmPressed(true) && phaseTime <= 750 || gamePhase != 4) {
                    break;
                }
                enterPhase(5);
                resetKeys();
                pollInput();
                return;
            case 5:
                if (selectionMade) {
                    if (selectTime >= 200) {
                        playSound(2);
                        enterPhase(6);
                        return;
                    }
                    break;
                }
                // After 6600 ms any opponent whose buzz time has passed still gets in. Otherwise
                // the clue times out and the answer is revealed.
                if (phaseTime > 6600) {
                    if (checkBuzzers()) {
                        return;
                    }
                    playSound(7);
                    enterPhase(14);
                    return;
                }
                // On confirm, button 0 buzzes player 0 in. Button 1 records answer 4 (no answer)
                // and pushes phaseTime past the timeout, so on the next tick any opponent that
                // would buzz does so at once.
                if (isConfirmPressed(true) && players[0][13] < 0) {
                    if (choice == 0) {
                        responder = 0;
                        setPlayerAnimation(responder, (short) 9);
                        selectionMade = true;
                        selectTime = 0;
                        return;
                    }
                    players[0][13] = 4;
                    phaseTime += 10000;
                    return;
                }
                if (leftKey) {
                    choice = 0;
                    return;
                }
                if (rightKey) {
                    choice = 1;
                    return;
                }
                if (upKey) {
                    scrollDialog(true);
                    return;
                }
                if (downKey) {
                    scrollDialog(false);
                    return;
                }
                if (checkBuzzers()) {
                    return;
                }
                break;
            case 6:
            case 20: {
                // Once the chosen answer has shown for 200 ms, the answered count is raised, plus
                // the correct and daily double counts when right. The answer index is stored. The
                // final round always goes to the results. With cheats enabled, cheatWrong and
                // cheatRight force the other outcome.
                if (selectionMade) {
                    if (selectTime >= 200) {
                        soundPlayer.stopPlayback();
                        int player = chooser;
                        if (gamePhase == 20) {
                            player = 0;
                            chooser = 0;
                            responder = 0;
                        }
                        players[responder][17]++;
                        if (answerOrder[choice] == 0) {
                            players[responder][18]++;
                            if (isDailyDoubleCell()) {
                                players[chooser][20]++;
                            }
                            if (roundIndex == 2) {
                                players[player][21] = 1;
                            }
                        }
                        byte answer = answerOrder[choice];
                        players[responder][13] = answer;
                        if (gamePhase == 20) {
                            enterPhase(21);
                            break;
                        }
                        if (answer == 0) {
                            if (!cheatsEnabled || !cheatWrong) {
                                enterPhase(7);
                                break;
                            }
                        } else if (cheatsEnabled && cheatRight) {
                            enterPhase(7);
                            break;
                        }
                        enterPhase(8);
                        return;
                    }
                    break;
                }
                int previous = choice;
                // No answer within 6600 ms loses the clue value or wager, except in the final, and
                // records answer 4. A daily double then reveals the answer; otherwise buzzing
                // reopens for the others.
                if (phaseTime > 6600 && !selectionMade) {
                    int wager = !isDailyDoubleCell() && roundIndex != 2 ? clueValue(cursorRow) : players[chooser][15];
                    setCaption(new StringBuffer().append(cluePrefix(cursorX, cursorRow)).append(insertNumber(loadText(112), wager)).toString());
                    if (gamePhase != 20) {
                        addScore(responder, -wager);
                    }
                    players[responder][13] = 4;
                    if (gamePhase == 20) {
                        choice = -1;
                        enterPhase(21);
                        return;
                    }
                    if (isDailyDoubleCell()) {
                        enterPhase(14);
                        playSound(7);
                        return;
                    }
                    enterPhase(5);
                    resetKeys();
                    pollInput();
                    playSound(7);
                    return;
                }
                if (isConfirmPressed(true)) {
                    selectionMade = true;
                    selectTime = 0;
                    cursorY = cursorToY;
                    // The cursor animation shows frame 4 for the correct slot and frame 3
                    // otherwise.
                    if (answerOrder[choice] == 0) {
                        startAnimation(19, 3076, 4);
                    } else {
                        startAnimation(19, 3076, 3);
                    }
                } else if (upKey) {
                    choice = wrapIndex(choice - 1, 4);
                } else if (downKey) {
                    choice = wrapIndex(choice + 1, 4);
                } else {
                    tickCursor();
                }
                // Slot n is at 44 + n * 27; for example, choice 2 targets y 98, and tickCursor
                // moves there over 200 ms.
                if (choice != previous) {
                    cursorFromY = cursorY;
                    cursorToY = 44 + choice * 27;
                    cursorAnimTime = 0;
                }
                return;
            }
            case 7:
            case 14:
                // Confirm goes back to the board, and up and down scroll the dialog.
                if (isConfirmPressed(true)) {
                    enterPhase(3);
                }
                if (upKey) {
                    scrollDialog(true);
                    return;
                }
                if (downKey) {
                    scrollDialog(false);
                    return;
                }
                break;
            case 8:
                // After a wrong answer, a daily double ends the clue. If everyone has answered,
                // the answer is revealed; otherwise buzzing resumes for the rest.
                if (isConfirmPressed(true)) {
                    if (isDailyDoubleCell()) {
                        enterPhase(3);
                    } else if (allAnswered()) {
                        enterPhase(14);
                    } else {
                        enterPhase(5);
                        resetKeys();
                        pollInput();
                    }
                }
                if (upKey) {
                    scrollDialog(true);
                    return;
                }
                if (downKey) {
                    scrollDialog(false);
                    return;
                }
                break;
            case 9:
                // The daily double flash lasts 1000 ms before the next step, or confirm jumps
                // straight to the wager.
                if (isConfirmPressed(true)) {
                    enterPhase(12);
                    setCell(cursorX, cursorRow, (byte) 0);
                    return;
                }
                if (phaseTime > 1000) {
                    enterPhase(10);
                    return;
                }
                break;
            case 10:
                if (isConfirmPressed(true)) {
                    enterPhase(12);
                    return;
                }
                if (phaseTime >= 1000) {
                    enterPhase(11);
                    return;
                }
                break;
            case 11:
                if (!isConfirmPressed(true) && phaseTime < 3000) {
                    break;
                }
                enterPhase(12);
                return;
            case 12:
            case 18: {
                // A computer's wager is shown for 1000 ms, or until confirm, before its clue.
                if (gamePhase == 12 && opponentChooses) {
                    if (phaseTime <= 1000 && !isConfirmPressed(true)) {
                        break;
                    }
                    enterPhase(13);
                    return;
                }
                // A daily double wager runs from 5 to the larger of (round + 1) * 1000 and player
                // 0's money; a final wager runs from 0 to player 0's money. For example, round 1
                // with 800 money allows 5 to 2000.
                int minWager = 0;
                int maxWager = players[0][12];
                if (gamePhase == 12) {
                    minWager = 5;
                    maxWager = Math.max((roundIndex + 1) * 1000, maxWager);
                }
                if (choice == 0) {
                    // Held keys repeat faster the longer they are held
                    boolean decrease = leftKey | ((keysHeld() & 0x100004) != 0 && phaseTime >= repeatDelay);
                    boolean increase = rightKey | ((keysHeld() & 0x400020) != 0 && phaseTime >= repeatDelay);
                    if ((keysPressed() & 0x500024) != 0) {
                        phaseTime = 0;
                        repeatDelay = 200;
                        repeatCount = 0;
                    }
                    if (decrease || increase) {
                        int wager = players[0][15];
                        int steps = phaseTime / repeatDelay;
                        phaseTime %= repeatDelay;
                        int max = Math.max(1, steps);
                        if (++repeatCount >= 3) {
                            repeatDelay = 150;
                        }
                        if (repeatCount >= 8) {
                            repeatDelay = 100;
                        }
                        if (repeatCount >= 15) {
                            repeatDelay = 60;
                        }
                        if (repeatCount >= 30) {
                            repeatDelay = 30;
                        }
                        if (decrease) {
                            // Each step snaps to multiples of 100. From 250, one decrease gives
                            // 250 - (100 - 50) = 200 and one increase gives 250 + 50 = 300. The
                            // result is clamped to the phase's range.
                            wager -= max * 100 - wager % 100;
                        }
                        if (increase) {
                            wager += max * 100 - wager % 100;
                        }
                        players[0][15] = Math.min(Math.max(wager, minWager), maxWager);
                        return;
                    }
                }
                // Up and down move the cursor between the amount row (y 85) and the row for the
                // maximum (y 119).
                if (upKey && choice != 0) {
                    choice = 0;
                    cursorFromY = 119;
                    cursorToY = 85;
                    cursorAnimTime = 0;
                    return;
                }
                if (downKey && choice != 1) {
                    choice = 1;
                    cursorFromY = 85;
                    cursorToY = 119;
                    cursorAnimTime = 0;
                    return;
                }
                if (isConfirmPressed(true)) {
                    // Confirming on the second row bets the maximum. The final wager leads to the
                    // final clue with its music, and a daily double wager leads to its clue.
                    if (choice == 1) {
                        players[0][15] = maxWager;
                    }
                    if (gamePhase == 18) {
                        if (soundPlayer.isEnabled()) {
                            playSound(6);
                        }
                        enterPhase(19);
                        return;
                    }
                    enterPhase(13);
                    return;
                }
                tickCursor();
                return;
            }
            case 13: {
                // The daily double clue waits up to 6600 ms for confirm, then goes to the answer
                // choice.
                boolean fire = isConfirmPressed(true);
                if (!fire && phaseTime < 6600) {
                    if (leftKey) {
                        choice = 0;
                        return;
                    }
                    if (rightKey) {
                        choice = 1;
                        return;
                    }
                    if (upKey) {
                        scrollDialog(true);
                        return;
                    }
                    if (downKey) {
                        scrollDialog(false);
                        return;
                    }
                    break;
                }
                enterPhase(6);
                return;
            }
            case 15:
                if (!isConfirmPressed(true) && phaseTime < 750) {
                    break;
                }
                enterPhase(16);
                return;
            case 16:
                if (!isConfirmPressed(true) && phaseTime < 750) {
                    break;
                }
                enterPhase(17);
                return;
            case 17:
                if (isConfirmPressed(true)) {
                    enterPhase(18);
                    return;
                }
                break;
            case 19:
                // The final clue times out after 6600 ms into the final answer phase.
                if (isConfirmPressed(true) || phaseTime > 6600) {
                    enterPhase(20);
                }
                if (upKey) {
                    scrollDialog(true);
                    return;
                }
                if (downKey) {
                    scrollDialog(false);
                    return;
                }
                break;
            case 21:
                // Each confirm shows the next player's final result, in rankOrder, and after the
                // last one the game-over summary.
                if (isConfirmPressed(true)) {
                    if (++choice >= playerCount) {
                        enterPhase(23);
                    } else {
                        showNextFinalResult();
                    }
                    pendingFlags |= 1;
                }
                if (upKey) {
                    scrollDialog(true);
                    return;
                }
                if (downKey) {
                    scrollDialog(false);
                    return;
                }
                break;
            case 23:
            case 24:
                // Finishing counts as a win only for first place.
                if (isConfirmPressed(true)) {
                    endGame(false, place == 1, false);
                }
                break;
            default:
                break;
        }
    }

    private static void scrollDialog(boolean up) {
        // Up stops at the first line. Down stops at the last line, or once drawDialog has reported
        // the end of the text through dialogAtEnd. Flag 0x1000 repaints the dialog text.
        if (up) {
            if (dialogScroll > 0) {
                dialogScroll--;
            }
        } else if (dialogScroll < dialogLineCount - 1 && !dialogAtEnd) {
            dialogScroll++;
        }
        pendingFlags |= 0x1000;
    }

    private static int cellState(int col, int row) {
        // Off-board positions return -1, which never equals 1, so cursor searches pass over them.
        if (col < 0 || col >= 3 || row < 0 || row >= 5) {
            return -1;
        }
        return cellStates[col + (row * 3)];
    }

    private static void setCell(int col, int row, byte state) {
        cellStates[col + (row * 3)] = state;
    }

    private static void addScore(int slot, int points) {
        // Also marks that player's score box for repaint.
        players[slot][12] = players[slot][12] + points;
        pendingFlags |= 512 << slot;
    }

    private static String clueText(int col, int row) {
        // A type 2 game indexes by row alone, and the final round always uses entry 30. Otherwise
        // the index is round * 15 + col * 5 + row; for example, round 1, column 2, row 3 is 15 +
        // 10 + 3 = 28.
        if (gameType == 2) {
            return clueTexts[row];
        }
        if (roundIndex == 2) {
            return clueTexts[30];
        }
        return clueTexts[(roundIndex * 15) + (col * 5) + row];
    }

    private static String categoryName(int col) {
        // The same selection as clueText, with three categories per round and index 6 for the
        // final.
        if (gameType == 2) {
            return categoryNames[0];
        }
        if (roundIndex == 2) {
            return categoryNames[6];
        }
        return categoryNames[(roundIndex * 3) + col];
    }

    private static String answerText(int col, int row, int answer) {
        if (gameType == 2) {
            return answerTexts[row][answer];
        }
        if (roundIndex == 2) {
            return answerTexts[30][answer];
        }
        return answerTexts[(roundIndex * 15) + (col * 5) + row][answer];
    }

    private static String cluePrefix(int col, int row) {
        if (gameType == 2) {
            return cluePrefixes[row];
        }
        if (roundIndex == 2) {
            return cluePrefixes[30];
        }
        return cluePrefixes[(roundIndex * 15) + (col * 5) + row];
    }

    private static void tickCursor() {
        // Linear move over 200 ms. From y 44 to 98, 100 ms in gives 44 + 54 * 100 / 200 = 71.
        if ((cursorAnimTime += frameTime) > 200) {
            cursorY = cursorToY;
            return;
        }
        cursorY = cursorFromY + (cursorToY - cursorFromY) * cursorAnimTime / 200;
    }

    private void moveCursor(boolean up, boolean down, boolean left, boolean right) {
        // With one cell or fewer left, the cursor stays put. Up and down wrap within the column to
        // the next open cell. This ends because the cell under the cursor is itself open.
        if (cluesLeft <= 1) {
            return;
        }
        if (!left && !right) {
            if (!up && !down) {
                return;
            }
            int step = 1;
            if (up) {
                step = -1;
            }
            do {
                cursorRow = wrapIndex(cursorRow + step, 5);
            } while (cellState(cursorX, cursorRow) != 1);
            return;
        }
        int step = 1;
        if (left) {
            step = -1;
        }
        // Move to the next column and pick the nearest open row
        while (true) {
            // Moves one column at a time, wrapping, and tries rows at growing distance from the
            // current row, above first. For example, from row 2 it tries 2, then 1 and 3, then 0
            // and 4. cursorRow is restored after each distance. If the column has no open cell,
            // the next column is tried, and the search ends at the original column at worst.
            cursorX = wrapIndex(cursorX + step, 3);
            for (int distance = 0; distance <= 4; distance++) {
                cursorRow -= distance;
                if (cellState(cursorX, cursorRow) == 1) {
                    return;
                }
                cursorRow += distance * 2;
                if (cellState(cursorX, cursorRow) == 1) {
                    return;
                }
                cursorRow -= distance;
            }
        }
    }

    private static boolean isDailyDoubleCell() {
        // True for either daily double cell of the round; the second is -1 when unused.
        int cell = cursorX + cursorRow * 3;
        if (cell != dailyDoubleCell && cell != dailyDoubleCell2) {
            return false;
        }
        return true;
    }

    private static boolean allAnswered() {
        // Player 0 must have answered. An opponent counts as done if it has answered or is set
        // never to buzz (500000).
        for (int i = 0; i < playerCount; i++) {
            if (players[i][13] < 0 && (i == 0 || buzzTimes[i] < 500000)) {
                return false;
            }
        }
        return true;
    }

    private void openClue() {
        // Uses up the cell and clears every player's answer. It shuffles the answers and draws new
        // buzz times, then goes to the daily double flash or the zoom. A daily double cell keeps
        // its state here because phases 9 and 10 change it.
        cluesLeft--;
        for (int i = 0; i < playerCount; i++) {
            players[i][13] = -1;
        }
        shuffleAnswers();
        chooseBuzzTimes();
        if (isDailyDoubleCell()) {
            players[chooser][19]++;
            enterPhase(9, true);
            return;
        }
        setCell(cursorX, cursorRow, (byte) 0);
        enterPhase(4, true);
    }

    private static void shuffleAnswers() {
        // Swaps each position with a random one. The array stays a permutation of 0 to 3, so the
        // correct answer 0 is always on screen.
        for (int i = 0; i < 4; i++) {
            int other = randomBelow(4);
            byte swap = answerOrder[i];
            answerOrder[i] = answerOrder[other];
            answerOrder[other] = swap;
        }
    }

    private void showDialog(String text) {
        // Wraps the text into a 212x114 area at (14, 42), takes the line count the wrap produced,
        // and starts at the top.
        pendingFlags |= 0x1000;
        dialogText = text;
        setFont(0, true);
        setDialogArea(14, 42, 212, 114, 0, 0);
        dialogLines = wrapTextLines(-1, -1, 16);
        dialogLineCount = lineCount;
        dialogScroll = 0;
        restoreTextArea();
    }

    private void showNextFinalResult() {
        // Shows the result for rankOrder[choice]. An opponent without a result yet rolls
        // correctness and gets a random wrong answer 1 to 3, which is used only when wrong. A
        // shown opponent reuses its stored outcome. Player 0 is right only with answer 0.
        responder = rankOrder[choice];
        int answer = players[responder][13];
        boolean correct = false;
        if (responder > 0) {
            if (!resultShown[responder]) {
                correct = rollCorrect();
                answer = 1 + randomBelow(3);
                players[responder][13] = answer;
            } else if (players[responder][14] != 1) {
                correct = answer == 0;
            } else {
                correct = true;
            }
        } else if (answer >= 0 && answer < 4) {
            correct = answer == 0;
        }
        String name = playerName(responder);
        String text;
        // A player with no positive money gets a not-playing line and no score change. A right
        // answer adds the wager and a wrong one subtracts it.
        if (players[responder][12] <= 0) {
            text = new StringBuffer().append(name).append(loadText(responder == 0 ? 126 : 139)).toString();
        } else if (correct) {
            players[responder][14] = 1;
            addScore(responder, players[responder][15]);
            String intro;
            if (responder == 0) {
                intro = new StringBuffer().append(name).append(loadText(106)).toString();
            } else {
                intro = new StringBuffer().append(name).append(loadText(107)).toString();
            }
            String answerLine = new StringBuffer().append(intro).append(cluePrefixes[30]).append("... ").append(answerText(0, 0, 0)).toString();
            text = new StringBuffer().append(answerLine).append("\n\n").append(playerName(responder))
                    .append(insertAmount(loadText(responder == 0 ? 121 : 136), formatNumber(players[responder][15]))).append(loadText(responder == 0 ? 123 : 138))
                    .append(formatScore(players[responder][12])).toString();
        } else {
            players[responder][14] = 0;
            addScore(responder, -players[responder][15]);
            String intro;
            // An answer outside 0 to 3, such as 4 after a timeout, gets the no-answer wording
            // instead of naming a wrong answer.
            if (answer >= 0 && answer < 4) {
                String prefix;
                if (responder == 0) {
                    prefix = new StringBuffer().append(name).append(loadText(108)).toString();
                } else {
                    prefix = new StringBuffer().append(name).append(loadText(109)).toString();
                }
                intro = new StringBuffer().append(prefix).append(cluePrefixes[30]).append("... ").toString();
                if (answer < 4 && answer > 0) {
                    intro = new StringBuffer().append(intro).append(answerText(0, 0, answer)).toString();
                }
            } else {
                intro = new StringBuffer().append(name).append(loadText(responder == 0 ? 132 : 140)).toString();
            }
            text = new StringBuffer().append(intro).append("\n\n").append(playerName(responder))
                    .append(insertAmount(loadText(responder == 0 ? 121 : 136), formatNumber(players[responder][15]))).append(loadText(responder == 0 ? 123 : 138))
                    .append(formatScore(players[responder][12])).append(".").toString();
        }
        // prepareSave relies on these flags to undo a result whose score is already applied.
        resultShown[responder] = true;
        scoreApplied[responder] = true;
        showDialog(text);
    }

    final void endGame(boolean quit, boolean won, boolean toMenu) {
        // Quitting saves the game, or clears it in demo mode, and returns to screen 4 or 0.
        // Finishing clears the save and adds this game to the stored statistics in settings. It
        // writes section 1 and returns to screen 18.
        if (quit) {
            if (demoMode) {
                clearSavedGame();
            } else {
                saveGame();
            }
            if (toMenu) {
                returnScreen = 4;
            } else {
                returnScreen = 0;
            }
        } else {
            clearSavedGame();
            int recordOffset;
            // Multi-player games of type 0 count games and wins and keep their best score at
            // offset 30; all other games use offset 34. Total winnings and best scores change only
            // on a win.
            if (gameType == 0 && playerCount > 1) {
                writeIntAt(settings, 26, readIntAt(settings, 26) + 1);
                if (won) {
                    writeIntAt(settings, 22, readIntAt(settings, 22) + 1);
                }
                recordOffset = 30;
            } else {
                recordOffset = 34;
            }
            int score = players[0][12];
            if (won) {
                if (score > readIntAt(settings, recordOffset)) {
                    writeIntAt(settings, recordOffset, score);
                }
                writeIntAt(settings, 18, readIntAt(settings, 18) + score);
            }
            writeIntAt(settings, 42, readIntAt(settings, 42) + players[0][17]);
            writeIntAt(settings, 38, readIntAt(settings, 38) + players[0][18]);
            writeIntAt(settings, 50, readIntAt(settings, 50) + players[0][19]);
            writeIntAt(settings, 46, readIntAt(settings, 46) + players[0][20]);
            // Only a game that reached the final summary (phase 23) counts as a final played.
            if (gamePhase == 23) {
                writeIntAt(settings, 58, readIntAt(settings, 58) + 1);
                if (players[0][21] > 0) {
                    writeIntAt(settings, 54, readIntAt(settings, 54) + 1);
                }
            }
            saveRecord(1, settings);
            returnScreen = 18;
        }
        changeState(6);
    }

    private void startNextRound() {
        // Entering round 1, the first chooser is rankOrder[0] as updateRanks last built it. On
        // leaving rounds 0 and 1, player 0's money is stored in slots 22 and 23 for
        // buildScoreTable.
        if (++roundIndex > 0) {
            if (roundIndex == 1) {
                chooser = rankOrder[0];
            }
            players[0][22 + roundIndex - 1] = players[0][12];
        }
        // Player 0 without positive money does not play the final and goes to phase 24.
        if (roundIndex == 2 && players[0][12] <= 0) {
            enterPhase(24, true);
            return;
        }
        cluesLeft = 15;
        // Daily doubles fall in cells 6 to 14, rows 2 to 4. Round 1 redraws the second until it
        // differs from the first; other rounds set it to -1. A type 2 game uses the middle column
        // with five cells and one daily double at index 7, 10 or 13.
        dailyDoubleCell2 = dailyDoubleCell = 6 + randomBelow(9);
        cursorX = 0;
        cursorRow = 0;
        while (dailyDoubleCell == dailyDoubleCell2) {
            if (roundIndex == 1) {
                dailyDoubleCell2 = 6 + randomBelow(9);
                continue;
            }
            dailyDoubleCell2 = -1;
        }
        if (gameType == 2) {
            cursorX = 1;
            cluesLeft = 5;
            dailyDoubleCell = 7 + 3 * randomBelow(3);
        }
        // Rounds 0 and 1 start fully hidden for the reveal; the final round has no board cells.
        for (int i = 0; i < 15; i++) {
            if (roundIndex < 2) {
                cellStates[i] = 2;
            } else {
                cellStates[i] = 0;
            }
        }
        // The new phase is entered before ranks and opponent final wagers are computed from the
        // current money.
        enterPhase(0, true);
        updateRanks();
        chooseFinalWagers();
    }

    private static void updateRanks() {
        // A player's rank is 1 plus the number of players with more money, so ties share a rank.
        // rankOrder then lists players from rank 3 to rank 1, higher slots first within a rank.
        // For example, money 500, 900, 500 gives ranks 2, 1, 2 and rankOrder 2, 0, 1.
        solventPlayers = 0;
        for (int i = 0; i < playerCount; i++) {
            if (players[i][12] > 0) {
                solventPlayers++;
            }
            int rank = 1;
            for (int j = 0; j < playerCount; j++) {
                if (players[i][12] < players[j][12]) {
                    rank++;
                }
            }
            players[i][16] = rank;
        }
        int position = 0;
        for (int rank = 3; rank >= 1; rank--) {
            for (int i = playerCount - 1; i >= 0; i--) {
                if (players[i][16] == rank) {
                    rankOrder[position] = i;
                    position++;
                }
            }
        }
    }

    final void startGame() {
        // Loads the clue block at clueOffset. It then either resumes the saved game, when
        // settings[8] is above 0, or sets up a new one.
        soundPlayer.stopPlayback();
        phaseTime = 0;
        selectTime = 0;
        borderTime = 0;
        paused = false;
        caption = "";
        highlightMode = 0;
        if (settings[8] > 0) {
            gameType = savedGame[3];
        } else {
            // A new game takes the next clue block; a resumed game keeps its stored offset so the
            // same clues reload.
            clueOffset = nextClueOffset;
        }
        readTail = -1;
        if (clueData == null) {
            clueData = readResource(7168 + language);
            trimCache();
        }
        byte[] data = clueData;
        readOffset = clueOffset;
        // Each block is a round name followed by five questions
        int nameIndex = 0;
        int titleIndex = 0;
        int inBlock = 5;
        for (int i = 0; i < 38; i++) {
            if (inBlock < 5) {
                clueTexts[titleIndex] = readLine(data);
                cluePrefixes[titleIndex] = readLine(data);
                for (int j = 0; j < 4; j++) {
                    answerTexts[titleIndex][j] = readLine(data);
                }
                titleIndex++;
                inBlock++;
            } else {
                categoryNames[nameIndex] = readLine(data);
                nameIndex++;
                inBlock = 0;
            }
        }
        // A type 2 game does not move nextClueOffset on, so the next game starts from the same
        // block.
        if (gameType != 2) {
            nextClueOffset = readOffset;
        }
        writeIntAt(settings, 10, clueOffset);
        writeIntAt(settings, 14, nextClueOffset);
        settings[9] = (byte) gamesLeft;
        resultShown[2] = false;
        resultShown[1] = false;
        resultShown[0] = false;
        // Saved layout: bytes 0 to 18 hold scalar state, 19 to 22 answerOrder, 23 to 37
        // cellStates, and 38 to 41 the clock. From byte 54, each of three players takes 24 ints
        // plus a resultShown int, 300 bytes in all, ending at 354.
        if (settings[8] > 0) {
            roundIndex = savedGame[0];
            chooser = savedGame[1];
            gamePhase = savedGame[2];
            gameType = savedGame[3];
            playerCount = savedGame[4];
            dailyDoubleCell = savedGame[5];
            dailyDoubleCell2 = savedGame[6];
            cluesLeft = savedGame[7];
            cursorX = savedGame[8];
            cursorRow = savedGame[9];
            choice = savedGame[10];
            responder = savedGame[11];
            selectionMade = savedGame[12] == 1;
            layerMask = savedGame[13];
            dailyDoubleActive = savedGame[15] == 1;
            highlightMode = savedGame[18];
            setSoftKeys(savedGame[16], savedGame[17]);
            gameClock = readIntAt(savedGame, 38);
            lastCursorX = cursorX;
            lastCursorRow = cursorRow;
            System.arraycopy(savedGame, 19, answerOrder, 0, 4);
            System.arraycopy(savedGame, 23, cellStates, 0, 15);
            int position = 54;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 24; j++) {
                    players[i][j] = readIntAt(savedGame, position);
                    position += 4;
                }
                resultShown[i] = 1 == readIntAt(savedGame, position);
                position += 4;
            }
            // Rebuilds the phase display without repeating its effects. It then recomputes ranks,
            // buzz times and opponent final wagers, which are not saved, and recreates opponent
            // avatars from stored appearance values.
            enterPhase(gamePhase, false);
            updateRanks();
            chooseBuzzTimes();
            chooseFinalWagers();
            for (int i = 1; i < playerCount; i++) {
                avatars[i] = createAvatar(players[i][2], players[i][4], players[i][3], players[i][5], players[i][7], players[i][6],
                        players[i][8] == 1);
            }
        } else {
            // A new game starts from the identity answer order, shuffled.
            for (int i = 0; i < 4; i++) {
                answerOrder[i] = (byte) i;
            }
            shuffleAnswers();
            savedGame = new byte[354];
            roundIndex = -1;
            players[0][12] = 0;
            for (int i = 0; i < playerCount; i++) {
                for (int j = 0; j < 24; j++) {
                    players[i][j] = 0;
                }
                // Opponent ability rises with difficulty. For example, difficulty 2 gives slot 9
                // from 30 to 40 and slot 10 from 60 to 70. Slot 9 speeds buzzing and raises
                // correctness, and slot 10 raises the chance to buzz and the leader's bet with a
                // broke runner-up.
                players[i][9] = 15 * difficulty + randomBelow(11);
                players[i][10] = 40 + 10 * difficulty + randomBelow(11);
                if (i > 0) {
                    avatars[i] = randomAvatar(i);
                }
            }
            chooser = 0;
            // Each new game uses up one of gamesLeft, stored at settings byte 9.
            gamesLeft--;
            settings[9] = (byte) gamesLeft;
            startNextRound();
            saveSettings();
            if (!demoMode) {
                saveGame();
            }
        }
        idlePlayers();
    }

    private static void setCaption(String text) {
        // Flag 8 repaints the banner.
        caption = text;
        pendingFlags |= 8;
    }

    private static int clueValue(int row) {
        // For example, row 4 in round 1 is worth 5 * 200 * 2 = 2000.
        return (row + 1) * 200 * (roundIndex + 1);
    }

    private void findFirstCell() {
        // Looks for an open cell at or below the current row in the current column, then the first
        // open cell in column order. With no open cell the cursor is left unchanged.
        for (int row = cursorRow; row < 5; row++) {
            if (cellState(cursorX, row) == 1) {
                cursorRow = row;
                setCaption(categoryName(cursorX));
                return;
            }
        }
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 5; row++) {
                if (cellState(col, row) == 1) {
                    cursorX = col;
                    cursorRow = row;
                    setCaption(categoryName(col));
                    return;
                }
            }
        }
    }

    private void clearSavedGame() {
        // settings[8] of 0 marks that no game is in progress; the caller writes settings later.
        savedGame = null;
        settings[8] = 0;
    }

    final void prepareSave() {
        // Mirrors the restore in startGame. Byte 14 is written as 0, and players are packed from
        // byte 54, 100 bytes each.
        savedGame = new byte[354];
        savedGame[0] = (byte) roundIndex;
        savedGame[1] = (byte) chooser;
        savedGame[2] = (byte) gamePhase;
        savedGame[3] = (byte) gameType;
        savedGame[4] = (byte) playerCount;
        savedGame[5] = (byte) dailyDoubleCell;
        savedGame[6] = (byte) dailyDoubleCell2;
        savedGame[7] = (byte) cluesLeft;
        savedGame[8] = (byte) cursorX;
        savedGame[9] = (byte) cursorRow;
        savedGame[10] = (byte) choice;
        savedGame[11] = (byte) responder;
        savedGame[12] = (byte) (selectionMade ? 1 : 0);
        savedGame[13] = (byte) layerMask;
        savedGame[14] = 0;
        savedGame[15] = (byte) (dailyDoubleActive ? 1 : 0);
        savedGame[16] = (byte) savedSoftKeyLeft;
        savedGame[17] = (byte) savedSoftKeyRight;
        savedGame[18] = (byte) highlightMode;
        writeIntAt(savedGame, 38, gameClock);
        System.arraycopy(answerOrder, 0, savedGame, 19, 4);
        System.arraycopy(cellStates, 0, savedGame, 23, 15);
        int position = 54;
        for (int i = 0; i < 3; i++) {
            // Undo a final-round result that is shown but not yet confirmed
            if (gamePhase == 21 && scoreApplied[i]) {
                if (players[i][14] == 1 && scoreApplied[i]) {
                    players[i][12] -= players[i][15];
                } else if (scoreApplied[i] && players[i][12] >= 0 && players[i][14] == 0) {
                    players[i][12] += players[i][15];
                    scoreApplied[i] = false;
                }
            }
            for (int j = 0; j < 24; j++) {
                writeIntAt(savedGame, position, players[i][j]);
                position += 4;
            }
            writeIntAt(savedGame, position, resultShown[i] ? 1 : 0);
            position += 4;
        }
    }

    final String formatScore(int value) {
        // Negative values get a minus before the symbol. For example, -1500 becomes "-" plus the
        // symbol plus formatNumber(1500), and language 4 puts the amount before the symbol.
        int abs = Math.abs(value);
        String symbol = currencySymbol;
        if (value < 0) {
            symbol = new StringBuffer().append("-").append(currencySymbol).toString();
        }
        return insertAmount(symbol, formatNumber(abs));
    }

    private void buildScoreTable() {
        // Labels come from texts 87 to 92, leaving out the two opponent rows in a solo game. The
        // values are total money, opponents' money and the round 0 money. After those come the
        // round 1 gain and the final gain, both taken from the round snapshots. For example,
        // snapshots 1000 and 2400 and a total of 3000 give 1000, 1400 and 600.
        valueTexts = new String[6];
        int row = 0;
        for (int i = 0; i < 6; i++) {
            if (playerCount > 1 || i != 1 && i != 2) {
                screenLines[row] = loadText(i + 87);
                row++;
            }
        }
        int firstRound = players[0][22];
        int secondRound = players[0][23] - firstRound;
        int total = players[0][12];
        int index = 0;
        valueTexts[index++] = formatScore(total);
        if (playerCount > 1) {
            valueTexts[index++] = formatScore(players[1][12]);
            valueTexts[index++] = formatScore(players[2][12]);
        }
        valueTexts[index++] = formatScore(firstRound);
        valueTexts[index++] = formatScore(secondRound);
        valueTexts[index] = formatScore(total - firstRound - secondRound);
        lineCount = playerCount > 1 ? 6 : 4;
        lineScroll = 0;
        atEndOfText = false;
        if (cheatsEnabled && cheatValues) {
            int cheatIndex = 0;
            String cheatScore = formatScore(-999999);
            valueTexts[cheatIndex++] = cheatScore;
            if (playerCount > 1) {
                valueTexts[cheatIndex++] = cheatScore;
                valueTexts[cheatIndex++] = cheatScore;
            }
            valueTexts[cheatIndex++] = cheatScore;
            valueTexts[cheatIndex++] = cheatScore;
            valueTexts[cheatIndex] = cheatScore;
            // In cheat mode this also sets gamesLeft to 0.
            gamesLeft = 0;
        }
        scrollLengths = new int[6];
        scrollOffsets = new int[6];
        // Same prefix fitting as the statistics screen: labels too wide for the space beside their
        // values get a scroll length.
        for (int i = 0; i < 6; i++) {
            if (screenLines[i] != null && valueTexts[i] != null) {
                setFont(0, false);
                int available = 228 - measureText(valueTexts[i]) - 5;
                if (measureText(screenLines[i]) > available) {
                    for (int length = screenLines[i].length() - 1; length >= 0; length--) {
                        if (measureText(screenLines[i].substring(0, length)) <= available) {
                            scrollLengths[i] = length;
                            scrollOffsets[i] = -10;
                            break;
                        }
                    }
                }
            }
        }
    }

    private void pickRandomCell() {
        // Keeps the current cell 80 times in 100. Otherwise it picks one of the cluesLeft open
        // cells at random, counting in column order.
        if (randomBelow(100) < 80) {
            return;
        }
        int pick = randomBelow(cluesLeft);
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 5; row++) {
                if (cellState(col, row) == 1 && --pick < 0) {
                    cursorX = col;
                    cursorRow = row;
                    return;
                }
            }
        }
    }

    private static void chooseFinalWagers() {
        // Only opponents whose final result is not yet decided get a wager. A first-ranked
        // opponent bets twice rankOrder[1]'s money plus 1 minus its own, clamped to 0 up to its
        // money. For example, 5000 against 3000 bets 1001. When rankOrder[1] has no money, it bets
        // money times slot 10 over 40. Others bet everything, nothing or random hundreds below
        // their money.
        for (int i = 1; i < playerCount; i++) {
            if (!resultShown[i]) {
                if (players[i][16] == 1) {
                    // The leader bets enough to stay ahead of the runner-up
                    int runnerUp = rankOrder[1];
                    int money = players[i][12];
                    int rivalMoney;
                    if ((rivalMoney = players[runnerUp][12]) > 0) {
                        players[i][15] = (rivalMoney << 1) + 1 - money;
                    } else {
                        players[i][15] = money * players[i][10] / 40;
                    }
                    players[i][15] = Math.min(players[i][12], Math.max(0, players[i][15]));
                } else {
                    int strategy;
                    if ((strategy = randomBelow(3)) == 0) {
                        players[i][15] = players[i][12];
                    } else if (strategy == 1) {
                        players[i][15] = 0;
                    } else {
                        int hundreds;
                        if ((hundreds = players[i][12] / 100) == 0) {
                            players[i][15] = 0;
                        } else {
                            players[i][15] = randomBelow(hundreds) * 100;
                        }
                    }
                }
            }
        }
    }

    private static void chooseDailyDoubleWagers() {
        // The limit is (round + 1) * 1000. At or under it, an opponent bets the limit half the
        // time, or else random hundreds below it. Above it, the bet is all its money, 5, or random
        // hundreds below its money. For example, round 0 with 600 money bets 1000 or hundreds up
        // to 900.
        for (int i = 1; i < playerCount; i++) {
            int limit = (roundIndex + 1) * 1000;
            if (players[i][12] <= limit) {
                if (randomBelow(2) == 0) {
                    players[i][15] = limit;
                } else {
                    players[i][15] = randomBelow(limit / 100) * 100;
                }
            } else {
                int strategy;
                if ((strategy = randomBelow(3)) == 0) {
                    players[i][15] = players[i][12];
                } else if (strategy == 1) {
                    players[i][15] = 5;
                } else {
                    int hundreds = players[i][12] / 100;
                    players[i][15] = randomBelow(hundreds) * 100;
                }
            }
        }
    }

    private static void chooseBuzzTimes() {
        // Slot 10 sets the chance to buzz at all. The buzz time is 5000 ms plus a random part
        // under 1600 ms scaled by 100 minus slot 9. For example, slot 9 of 30 and a draw of 1000
        // give 5700 ms.
        for (int i = 1; i < playerCount; i++) {
            int speed = players[i][9];
            int accuracy = players[i][10];
            if (randomBelow(100) <= accuracy) {
                buzzTimes[i] = 5000 + randomBelow(1600) * (100 - speed) / 100;
            } else {
                buzzTimes[i] = 500000;
            }
        }
    }

    private boolean checkBuzzers() {
        // Looks for an opponent whose buzz time has passed and who has not answered. With no
        // selection yet, the first such slot in index order becomes the responder and the call
        // returns true. With a selection already made, it only plays the buzz animation and
        // reports that someone was eligible.
        int first = -1;
        int firstTime = 0;
        for (int i = 1; i < playerCount; i++) {
            int time;
            if ((time = buzzTimes[i]) <= phaseTime && players[i][13] < 0 && (first < 0 || time < firstTime)) {
                first = i;
                firstTime = time;
                setPlayerAnimation(i, (short) 9);
                if (!selectionMade) {
                    responder = i;
                    selectionMade = true;
                    selectTime = 0;
                    return true;
                }
            }
        }
        if (first >= 0) {
            return true;
        }
        return false;
    }

    private static boolean rollCorrect() {
        // Chance = min(95, slot 9 + 75 - 5 * level), where level is round plus row, or 8 in the
        // final. For example, slot 9 of 30 in round 1, row 4 gives 30 + 75 - 25 = 80 in 100.
        int skill = players[responder][9];
        int level = roundIndex + cursorRow;
        if (roundIndex >= 2) {
            level = 8;
        }
        int chance = Math.min(95, skill + 75 - level * 5);
        if (randomBelow(100) < chance) {
            return true;
        }
        return false;
    }

    private static int pickWrongAnswer() {
        // Draws 1 to 3 until no player holds that answer. The responder's own answer is still -1
        // and at most two other players hold wrong answers, so one of the three stays free.
        int answer;
        boolean free;
        do {
            answer = 1 + randomBelow(3);
            free = true;
            for (int i = 0; i < playerCount; i++) {
                if (players[i][13] == answer) {
                    free = false;
                }
            }
        } while (!free);
        return answer;
    }

    final void drawGame(Graphics graphics) {
        // Entering or leaving pause forces a full redraw, and while paused nothing else is drawn.
        // A full redraw sets all 24 flag bits. layerMask is recorded so enterPhase can tell which
        // layers later vanish.
        fullRedraw |= (menuState == 13 || menuState == 12) && paused;
        if (paused && !fullRedraw) {
            return;
        }
        if (fullRedraw) {
            pendingFlags = 16777215;
        }
        resetClip(graphics);
        prevLayerMask = layerMask;
        // Flag 16 repaints the whole board background, clipped above the score area unless this is
        // a full redraw. Otherwise flag 64 repaints the side edges, 32 the top frame, and 128 the
        // strip from y 175 to 203.
        if (isFlagSet(16)) {
            if (!fullRedraw) {
                graphics.setClip(0, 0, 240, 270);
            }
            drawBoardBackground(graphics);
            drawnFlags |= 0x10;
        } else {
            if (isFlagSet(64)) {
                boardSprites[3].draw(graphics, 0, 29, 0);
                boardSprites[3].draw(graphics, 240, 29, 2);
            }
            if (isFlagSet(32)) {
                drawSpriteRange(graphics, boardSprites, 0, 2, 0, 29, 0);
                drawSpriteRange(graphics, boardSprites, 0, 2, 240, 29, 2);
            }
            if (isFlagSet(128)) {
                graphics.setClip(0, 175, 240, 28);
                drawBoardBackground(graphics);
            }
        }
        resetClip(graphics);
        // While the column changes, the old and new category banners slide together. slide = 240 *
        // cursorFadeTime / 300; moving right slides left, and wrapping across two columns reverses
        // it. For example, 150 ms after moving from column 0 to 1, the old banner is at -120 and
        // the new one at 120.
        if (gamePhase == 3 && lastCursorX >= 0 && lastCursorX != cursorX) {
            // Slide the caption banner when the column changes
            int slide = 240 * cursorFadeTime / 300;
            if (lastCursorX < cursorX) {
                slide = -slide;
            }
            if (Math.abs(lastCursorX - cursorX) > 1) {
                slide = -slide;
            }
            drawBanner(graphics, categoryName(lastCursorX), slide, true);
            drawBanner(graphics, caption, slide - 240, true);
            if (slide > 0) {
                drawBanner(graphics, categoryName(lastCursorX), slide, true);
                drawBanner(graphics, caption, slide - 240, true);
            } else {
                drawBanner(graphics, categoryName(lastCursorX), slide, true);
                drawBanner(graphics, caption, slide + 240, true);
            }
        } else if (isFlagSet(8)) {
            drawBanner(graphics, caption, 0, true);
        }
        // If the board background was not repainted this frame, the player strip is cleared before
        // the figures are drawn.
        if (!isDrawn(16)) {
            graphics.setClip(0, 203, 240, 67);
            drawBoardBackground(graphics);
            resetClip(graphics);
        }
        for (int i = 0; i < 3; i++) {
            if (i < playerCount) {
                graphics.setClip(0, 203, 240, 67);
                drawPlayer(graphics, i, scoreColumnX[i], 275);
                resetClip(graphics);
            }
            // A score is repainted on a full redraw or when its player's flag bit 512 << slot is
            // set. Negative scores get a backdrop and the alternate palette, and the highlighted
            // player gets an overlay.
            if (fullRedraw || isFlagSet(512 << i)) {
                drawAnimation(graphics, hudSprites, 10, scoreColumnX[i], 275, 0);
                if (i < playerCount) {
                    int score = players[i][12];
                    String text = formatScore(score);
                    int x = scoreColumnX[i];
                    if (score >= 0) {
                        setFont(3, false);
                        drawLabel(graphics, text, x, 280, anchorTopCenter);
                    } else {
                        cellSprites[8].draw(graphics, x, 275, 0);
                        setFont(3, true);
                        drawLabel(graphics, text, scoreColumnX[i], 280, anchorTopCenter);
                    }
                    if (highlightMode == 1 && chooser == i || highlightMode == 2 && responder == i) {
                        drawAnimation(graphics, hudSprites, 22, x, 275, 0);
                    }
                }
            }
        }
        // Cells are 60x29 starting at (30, 34). Only the cells under the cursor and the two
        // previous positions are repainted, unless flag 256 or a full redraw asks for all. fade
        // runs 0 to 256 over 300 ms, and the old cell uses 256 - fade.
        if (hasLayer(1024)) {
            setFont(2, false);
            if (lastCursorX < 0) {
                cursorFadeTime = 300;
            }
            int fade = (Math.min(300, cursorFadeTime) << 8) / 300;
            for (int col = 0; col < 3; col++) {
                int x = 30 + col * 60;
                for (int row = 0; row < 5; row++) {
                    if (fullRedraw || isFlagSet(256) || col == lastCursorX && row == lastCursorRow || col == cursorX && row == cursorRow || col == fadeCursorX && row == fadeCursorRow) {
                        int y = 34 + row * 29;
                        cellSprites[0].draw(graphics, x, y, 0);
                        cellSprites[1].draw(graphics, x, y, 0);
                        if (gamePhase == 3) {
                            if (col == cursorX && row == cursorRow) {
                                drawCellHighlight(graphics, x, y, fade);
                                if (selectionMade) {
                                    graphics.setColor(2927335);
                                    graphics.fillRect(x + 6, y + 4, 48, 20);
                                }
                            } else if (col == lastCursorX && row == lastCursorRow && cursorFadeTime < 300) {
                                drawCellHighlight(graphics, x, y, 256 - fade);
                            }
                        }
                        int state;
                        if ((state = cellState(col, row)) == 1) {
                            // Open cells show their value; hidden or daily double cells show an
                            // overlay. Rounds 1 and 2 use their own overlay frames over the state
                            // choice.
                            drawLabel(graphics, insertNumber(currencySymbol, clueValue(row)), x + 30, y + 8, anchorTopCenter);
                        } else if (state == 2 || state == 3) {
                            cellSprites[6].draw(graphics, x, 34 + row * 29, 0);
                            int frame = 3;
                            if (state == 3) {
                                frame = 7;
                            }
                            if (roundIndex == 1) {
                                frame = 4;
                            } else if (roundIndex == 2) {
                                frame = 5;
                            }
                            cellSprites[frame].draw(graphics, x, 34 + row * 29, 0);
                        }
                    }
                }
            }
            fadeCursorX = -1;
        }
        if (hasLayer(256)) {
            // Spinning card that flies from the chosen cell to the screen centre
            graphics.setClip(0, 29, 240, 150);
            int angle = phaseTime * 360 / 1000;
            int radius = 14 + phaseTime * 50 / 1000;
            int dx = cosDegrees(angle) * radius >> 8;
            int dy = sinDegrees(angle) * radius >> 8;
            int slant = dx / 3;
            int startLeft = 30 + cursorX * 60;
            int startRight = 30 + cursorX * 60 + 60;
            int startY = 34 + cursorRow * 29 + 14;
            int left = startLeft + phaseTime * (10 - startLeft) / 1000;
            int right = startRight + phaseTime * (230 - startRight) / 1000;
            int centerY = startY + phaseTime * (100 - startY) / 1000;
            int top = centerY - dy;
            int bottom = centerY + dy;
            int topLeftX = left - slant;
            int bottomLeftX = left + slant;
            int topRightX = right + slant;
            int bottomRightX = right - slant;
            int height = bottom - top;
            int topInnerLeftX = topLeftX + ((topRightX - topLeftX) * 38 >> 8);
            int topInnerRightX = topRightX + ((topLeftX - topRightX) * 38 >> 8);
            int bottomInnerLeftX = bottomLeftX + ((bottomRightX - bottomLeftX) * 38 >> 8);
            int bottomInnerRightX = bottomRightX + ((bottomLeftX - bottomRightX) * 38 >> 8);
            int upperLeftX = topLeftX + ((bottomLeftX - topLeftX) * 38 >> 8);
            int lowerLeftX = bottomLeftX + ((topLeftX - bottomLeftX) * 38 >> 8);
            int upperRightX = topRightX + ((bottomRightX - topRightX) * 38 >> 8);
            int lowerRightX = bottomRightX + ((topRightX - bottomRightX) * 38 >> 8);
            int upperY = top + (height * 38 >> 8);
            int lowerY = bottom - (height * 38 >> 8);
            int shade;
            if (angle < 90) {
                shade = 255 - angle * 255 / 90;
            } else if (angle < 180) {
                shade = (angle - 90) * 255 / 90;
            } else if (angle < 270) {
                shade = 255 - 255 * (angle - 180) / 90;
            } else {
                shade = (angle - 270) * 255 / 90;
            }
            graphics.setColor(blendColor(1199600, 1064117, shade));
            fillQuad(graphics, topLeftX, top, topRightX, top, upperRightX, upperY, upperLeftX, upperY);
            fillQuad(graphics, lowerLeftX, lowerY, lowerRightX, lowerY, bottomRightX, bottom, bottomLeftX, bottom);
            graphics.setColor(blendColor(16756992, 16743680, shade));
            fillQuad(graphics, upperLeftX, upperY, upperRightX, upperY, lowerRightX, lowerY, lowerLeftX, lowerY);
            graphics.setColor(0);
            graphics.drawLine(upperLeftX, upperY, upperRightX, upperY);
            graphics.drawLine(lowerLeftX, lowerY, lowerRightX, lowerY);
            graphics.drawLine(topInnerLeftX, top, bottomInnerLeftX, bottom);
            graphics.drawLine(topInnerRightX, top, bottomInnerRightX, bottom);
            resetClip(graphics);
        } else if (!hasLayer(1) && (gamePhase != 8 || !isFlagSet(4096))) {
            if (hasLayer(4)) {
                drawPanel(graphics, 0, true, false);
                setFont(0, true);
                if (!paused) {
                    drawAnswerCursor(graphics);
                    int y = 44;
                    for (int i = 0; i < 4; i++) {
                        String answer;
                        if (gamePhase == 20) {
                            answer = answerText(0, 0, answerOrder[i]);
                        } else {
                            answer = answerText(cursorX, cursorRow, answerOrder[i]);
                        }
                        drawAnswerText(graphics, answer, y);
                        y += 27;
                    }
                }
            } else if (hasLayer(16)) {
                drawWagerPanel(graphics);
            } else if (hasLayer(128)) {
                drawTitlePanel(graphics);
            } else if (hasLayer(512)) {
                drawIntro(graphics);
            }
        } else {
            drawDialog(graphics);
        }
        resetClip(graphics);
        if (hasLayer(8)) {
            drawZoom(graphics);
        }
        if (hasLayer(2)) {
            drawAnimation(graphics, timerSprites, 13, 0, 0, 0);
        }
    }

    private void drawHLine(Graphics graphics, int x1, int y, int color) {
        // Draws a line from x + 30 to x + 211, the width of the banner between its end caps.
        graphics.setColor(color);
        graphics.drawLine(30 + x1, y, x1 + 211, y);
    }

    final String[] splitText(String text) {
        // Walks the characters summing widths and stops at the first space at or past half the
        // total width. It keeps that space or the previous one, whichever leaves the other line
        // shorter, and the second part starts with the space. Text with no suitable space can give
        // an empty first part.
        int total = measureText(text);
        String[] parts = new String[2];
        int lastSpace = 0;
        int splitAt = 0;
        int lastWidth = 0;
        int remaining = 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            width += charWidth(ch);
            if (ch == ' ') {
                if (width >= total >> 1) {
                    remaining = total - width;
                    splitAt = i;
                    break;
                }
                lastWidth = width;
                lastSpace = i;
            }
        }
        if (lastWidth > remaining) {
            parts[0] = text.substring(0, lastSpace);
            parts[1] = text.substring(lastSpace, text.length());
        } else {
            parts[0] = text.substring(0, splitAt);
            parts[1] = text.substring(splitAt, text.length());
        }
        return parts;
    }

    private void drawBanner(Graphics graphics, String text, int x, boolean highlight) {
        // Draws the end caps, seven coloured border lines and the fill. Text wider than 230 pixels
        // is split into two lines.
        cellSprites[0].draw(graphics, x, 0, 0);
        cellSprites[1].draw(graphics, x + 240 - 60, 0, 0);
        drawHLine(graphics, x, 0, 5329233);
        drawHLine(graphics, x, 1, 0);
        drawHLine(graphics, x, 2, 5088958);
        drawHLine(graphics, x, 25, 2214);
        drawHLine(graphics, x, 26, 0);
        drawHLine(graphics, x, 27, 0);
        drawHLine(graphics, x, 28, 5066061);
        graphics.setColor(265398);
        graphics.fillRect(x + 4, 3, 232, 22);
        setFont(0, true);
        if (measureText(text) > 230) {
            String[] parts = splitText(text);
            drawLabel(graphics, parts[0], x + 120, 3, anchorTopCenter);
            drawLabel(graphics, parts[1], x + 120, 14, anchorTopCenter);
            return;
        }
        drawLabel(graphics, text, x + 120, 9, anchorTopCenter);
    }

    private void drawBoardBackground(Graphics graphics) {
        // Draws the board edges on both sides, mirrored. When the cell grid is hidden, a row of
        // three cell backgrounds appears at y 150.
        drawSpriteRange(graphics, boardSprites, 0, 5, 0, 29, 0);
        drawSpriteRange(graphics, boardSprites, 0, 5, 240, 29, 2);
        if (!hasLayer(1024)) {
            for (int i = 0; i < 3; i++) {
                int x = 30 + i * 60;
                cellSprites[0].draw(graphics, x, 150, 0);
                cellSprites[1].draw(graphics, x, 150, 0);
            }
        }
    }

    private void drawPlayer(Graphics graphics, int player, int x, int y) {
        drawAnimation(graphics, avatars[player], player, x, y, 0);
    }

    private void drawZoom(Graphics graphics) {
        // Over 750 ms a rectangle grows from the chosen cell to the area from (0, 29) to (240,
        // 169). It has 1 to 4 dark outlines and the same number of light ones inside. For example,
        // at 375 ms percent is 50 and there are 2 of each.
        int percent = phaseTime * 100 / 750;
        int left = 30 + cursorX * 60;
        int right = 30 + cursorX * 60 + 60;
        int top = 34 + cursorRow * 29;
        int bottom = 34 + cursorRow * 29 + 29;
        int[] from = lerpPoint(left, top, 0, 29, percent);
        int[] to = lerpPoint(right, bottom, 240, 169, percent);
        graphics.setColor(2482);
        graphics.fillRect(from[0], from[1], to[0] - from[0], to[1] - from[1]);
        int border = Math.min(4, Math.max(1, percent * 5 / 100));
        graphics.setColor(0);
        for (int i = 0; i < border; i++) {
            graphics.drawRect(from[0] + i, from[1] + i, to[0] - from[0] - i * 2, to[1] - from[1] - i * 2);
        }
        graphics.setColor(7137279);
        for (int i = border; i < border << 1; i++) {
            graphics.drawRect(from[0] + i, from[1] + i, to[0] - from[0] - i * 2, to[1] - from[1] - i * 2);
        }
    }

    private void fillQuad(Graphics graphics, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        // Splits the quad into two triangles along the diagonal from the second corner to the
        // fourth, so corners must be given in order around the edge.
        drawTriangle(graphics, x1, y1, x2, y2, x4, y4);
        drawTriangle(graphics, x4, y4, x2, y2, x3, y3);
    }

    private void drawPanel(Graphics graphics, int x, boolean fill, boolean noFrame) {
        // The frame sprite is skipped when noFrame is true. The moving border strips are drawn
        // only while layer 32 is set.
        if (!noFrame) {
            if (fill) {
                graphics.setColor(2482);
                graphics.fillRect(x + 10, 39, 220, 130);
            }
            drawAnimation(graphics, frameSprites, 11, x, 0, 0);
        }
        if (hasLayer(32)) {
            // Gradient strips running around the panel border
            graphics.setClip(x + 7, 36, 226, 136);
            // Each edge has two strips one panel length apart, moving together so each crosses the
            // edge in 1200 ms. In the second half of the 2400 ms cycle the images swap, so the
            // ramp colours alternate.
            int hOffset = 113 - 226 * borderTime / 1200;
            int vOffset = 68 - 136 * borderTime / 1200;
            int h1;
            int h2;
            int v1;
            int v2;
            Image first;
            Image second;
            Image third;
            Image fourth;
            if (borderTime < 1200) {
                h1 = hOffset;
                h2 = hOffset + 226;
                v1 = vOffset;
                v2 = vOffset + 136;
                first = topGradient;
                second = bottomGradient;
                third = leftGradient;
                fourth = rightGradient;
            } else {
                h1 = hOffset + 226;
                h2 = hOffset + 452;
                v1 = vOffset + 136;
                v2 = vOffset + 272;
                first = bottomGradient;
                second = topGradient;
                third = rightGradient;
                fourth = leftGradient;
            }
            graphics.drawImage(first, x + 7 + h1, 36, anchorTopCenter);
            graphics.drawImage(second, x + 7 + h2, 36, anchorTopCenter);
            graphics.drawImage(third, x + 230, v1 + 36, anchorLeftCenter);
            graphics.drawImage(fourth, x + 230, v2 + 36, anchorLeftCenter);
            graphics.drawImage(second, x + 233 - h1, 169, anchorTopCenter);
            graphics.drawImage(first, x + 233 - h2, 169, anchorTopCenter);
            graphics.drawImage(fourth, x + 7, 169 - v1, anchorLeftCenter);
            graphics.drawImage(third, x + 7, 169 - v2, anchorLeftCenter);
        }
    }

    private void drawDialog(Graphics graphics) {
        // The panel frame is drawn only when the dialog text is being repainted. With buttons
        // (layer 64) the text area shrinks from 114 to 92 pixels. Phases 13 and 19 show only the
        // first button, and the highlight follows choice.
        drawPanel(graphics, 0, true, !isFlagSet(4096));
        if (hasLayer(64)) {
            setDialogArea(14, 42, 212, 92, dialogScroll, dialogLineCount);
            boolean singleButton = gamePhase == 13 || gamePhase == 19;
            int first;
            int second;
            if (choice != 0 && !singleButton) {
                first = 21;
                second = 20;
            } else {
                first = 20;
                second = 21;
            }
            drawAnimation(graphics, buttonSprites, first, 67, 146, 0);
            if (!singleButton) {
                drawAnimation(graphics, buttonSprites, second, 173, 146, 0);
            }
            setFont(0, true);
            drawLabel(graphics, loadText(96), 67, 147, anchorTopCenter);
            if (!singleButton) {
                drawLabel(graphics, loadText(95), 173, 147, anchorTopCenter);
            }
        } else {
            setDialogArea(14, 42, 212, 114, dialogScroll, dialogLineCount);
        }
        // While paused in the clue and answer phases, the dialog text is not drawn. After drawing,
        // dialogAtEnd records whether the last line is visible.
        if (isFlagSet(4096) && (!paused || gamePhase != 6 && gamePhase != 5 && gamePhase != 13 && gamePhase != 19 && gamePhase != 20)) {
            drawScrollText(graphics, dialogLines, 0, true);
            dialogAtEnd = atEndOfText;
        }
        restoreTextArea();
    }

    private void drawTitlePanel(Graphics graphics) {
        drawTitleAt(graphics, 0);
    }

    private void drawTitleAt(Graphics graphics, int x) {
        drawPanel(graphics, x, false, false);
        resetClip(graphics);
        drawAnimation(graphics, titleLeftSprites, 23, x, 29, 0);
        drawAnimation(graphics, titleRightSprites, 24, x, 29, 0);
    }

    private void drawAnswerText(Graphics graphics, String text, int y) {
        // Under 214 pixels the text is one line at y + 7; longer text is split into lines at y + 1
        // and y + 13.
        if (measureText(text) < 214) {
            drawLabel(graphics, text, 120, y + 7, anchorTopCenter);
            return;
        }
        String[] parts = splitText(text);
        drawLabel(graphics, parts[0], 120, y + 1, anchorTopCenter);
        drawLabel(graphics, parts[1], 120, y + 13, anchorTopCenter);
    }

    private void drawAnswerCursor(Graphics graphics) {
        drawAnimation(graphics, buttonSprites, 19, 120, cursorY, 0);
    }

    private void drawWagerPanel(Graphics graphics) {
        drawPanel(graphics, 0, true, false);
        setFont(0, true);
        drawAnswerCursor(graphics);
        drawLabel(graphics, loadText(114), 120, 51, anchorTopCenter);
        // The limit matches pollInput's maximum wager. The left arrow hides at 0 or 5, the two
        // minimum wagers, and the right arrow hides at the limit.
        int wager = players[0][15];
        int limit = players[0][12];
        if (gamePhase == 12) {
            limit = Math.max((roundIndex + 1) * 1000, limit);
        }
        String text = insertAmount(loadText(115), formatNumber(wager));
        drawAnswerText(graphics, text, 85);
        int half = measureText(text) >> 1;
        if (wager != 0 && wager != 5) {
            drawAnimation(graphics, arrowSprites, 5, 120 - half, 92, 0);
        }
        if (limit != wager) {
            drawAnimation(graphics, arrowSprites, 6, half + 120, 92, 0);
        }
        drawAnswerText(graphics, new StringBuffer().append(insertAmount(loadText(gamePhase == 18 ? 116 : 117), formatNumber(limit))).append(")").toString(), 119);
    }

    private void drawCategoryPanel(Graphics graphics, int x, String text) {
        resetClip(graphics);
        drawPanel(graphics, x, true, false);
        setFont(0, true);
        if (measureText(text) > 230) {
            String[] parts = splitText(text);
            drawLabel(graphics, parts[0], x + 120, 75, anchorTopCenter);
            drawLabel(graphics, parts[1], x + 120, 99, anchorTopCenter);
            return;
        }
        drawLabel(graphics, text, x + 120, 91, anchorTopCenter);
    }

    private void drawIntro(Graphics graphics) {
        // Category index is round * 3 + introStep. During the slide (introPhase 2) both panels
        // move left by 240 pixels over 600 ms, with the title following the category panel.
        String name = categoryNames[roundIndex * 3 + introStep];
        if (introPhase == 0) {
            drawTitleAt(graphics, 0);
            return;
        }
        if (introPhase == 1) {
            drawCategoryPanel(graphics, 0, name);
            return;
        }
        int x = -240 * phaseTime / 600;
        drawTitleAt(graphics, x + 240);
        drawCategoryPanel(graphics, x, name);
    }

    private void drawCellHighlight(Graphics graphics, int x, int y, int fade) {
        // Draws a 52x24 box with cut corners, inset 4 and 2 into the cell. Its three colours are
        // each blended by fade.
        x += 4;
        y += 2;
        graphics.setColor(blendColor(16777215, 3318214, fade));
        graphics.drawLine(x + 1, y, x + 52 - 2, y);
        graphics.drawLine(x + 1, y + 24 - 1, x + 52 - 2, y + 24 - 1);
        graphics.drawLine(x, y + 1, x, y + 24 - 2);
        graphics.drawLine(x + 52 - 1, y + 1, x + 52 - 1, y + 24 - 2);
        graphics.setColor(blendColor(3318214, 331701, fade));
        graphics.drawRect(x + 1, y + 1, 49, 21);
        graphics.setColor(blendColor(9720, 331701, fade));
        graphics.fillRect(x + 2, y + 2, 48, 20);
    }

    final boolean isLanguageListLoaded() {
        // Same one-stage-per-call pattern as isLoaded. It returns false until stage 4 has run and
        // builds the language rows, the menu art and the normal font with two 11-colour palettes.
        switch (progress) {
            case 0:
                break;
            case 1:
                selectTexts(5125);
                languageNames = new String[languageTextIds.length];
                languageRows = new Vector();
                for (int i = 0; i < languageTextIds.length; i++) {
                    languageNames[i] = loadText(languageTextIds[i]);
                    if (i < LANGUAGE_ROWS) {
                        languageRows.addElement(languageNames[i]);
                    }
                }
                break;
            case 2:
                try {
                    menuBackground = Image.createImage("/s.png");
                } catch (IOException e) {
                }
                arrowSprites = loadSprites(1039);
                uiSprites = loadSprites(1040);
                break;
            case 3:
                softKeyBarImage = loadImage(1054);
                break;
            case 4: {
                fontTable[0] = new BitmapFont("font_normal");
                int[] normalColours = {1929625, 2127262, 2390179, 2859225, 6068405, 9287628, 11195110, 13887730, 15264240,
                        16448764, 16777215};
                int[] altColours = {395339, 658257, 921944, 3027083, 3619216, 7698098, 10790349, 13619172, 14737646,
                        16382460, 16777215};
                fontTable[0].setPalette(normalColours, altColours);
                break;
            }
            default:
                return true;
        }
        progress++;
        return false;
    }

    final void drawLanguageList(Graphics graphics) {
        // While loading, a bar fills 120 / (5 - progress) - 1 pixels; for example, progress 2
        // gives 39.
        if (progress <= 4) {
            clearScreen(graphics);
            graphics.setColor(2130667);
            graphics.drawRect(60, 150, 120, 20);
            graphics.setColor(2927335);
            graphics.fillRect(61, 151, 120 / (4 - progress + 1) - 1, 19);
            return;
        }
        Vector rows = languageRows;
        drawMenuPanel(graphics, true);
        setFont(0, false);
        // Each language row is centred, with a mirrored arrow pair around the selected row.
        for (int i = 0; i < rows.size(); i++) {
            String item = (String) rows.elementAt(i);
            int width = measureText(item);
            int x = 120 - (width >> 1);
            int y = 177 + i * (lineHeight() + 5);
            drawLabel(graphics, item, x, y, 0);
            if (languageCursor == i) {
                int gap = arrowSprites[0].width + 5;
                arrowSprites[0].draw(graphics, x - gap, y + 6, 0);
                arrowSprites[0].draw(graphics, x + width + gap, y + 6, 2);
            }
        }
    }

    final void drawMenuPanel(Graphics graphics, boolean withBackground) {
        if (withBackground) {
            drawBackground(graphics);
        }
        // The panel height leaves room for the soft key bar. Edge sprites are tiled along the top,
        // bottom and sides, and then drawn mirrored from x 150 and 240 for the right half.
        fillGradientRect(graphics, 6, 147, 114, 178 - softKeyBarImage.getHeight() - 4, 2130667, 2927335);
        fillGradientRect(graphics, 120, 147, 120, 178 - softKeyBarImage.getHeight() - 4, 2927335, 2130667);
        graphics.setClip(0, 147, 240, 178 - softKeyBarImage.getHeight() - 4);
        int x = 0;
        for (int i = 0; i < 3; i++) {
            uiSprites[1].draw(graphics, x + 6, 147, 0);
            x += uiSprites[1].width;
        }
        int bottomX = 0;
        for (int i = 0; i < 3; i++) {
            uiSprites[2].draw(graphics, bottomX + 6, 294, 0);
            bottomX += uiSprites[2].width;
        }
        int y = uiSprites[4].height;
        for (int i = 0; i < 4; i++) {
            uiSprites[3].draw(graphics, -1, y + 147, 0);
            y += uiSprites[3].height;
        }
        uiSprites[4].draw(graphics, -1, 147, 0);
        uiSprites[5].draw(graphics, -1, 293, 0);
        int mirroredX = 150;
        for (int i = 0; i < 3; i++) {
            uiSprites[1].draw(graphics, mirroredX + 6, 147, 2);
            mirroredX += uiSprites[1].width;
        }
        int mirroredBottomX = 150;
        for (int i = 0; i < 3; i++) {
            uiSprites[2].draw(graphics, mirroredBottomX + 6, 294, 2);
            mirroredBottomX += uiSprites[2].width;
        }
        int mirroredY = uiSprites[4].height;
        for (int i = 0; i < 4; i++) {
            uiSprites[3].draw(graphics, 240, mirroredY + 147, 2);
            mirroredY += uiSprites[3].height;
        }
        uiSprites[4].draw(graphics, 240, 147, 2);
        uiSprites[5].draw(graphics, 240, 293, 2);
    }

    // Inserts the amount next to the currency symbol found in the text
    private static String insertAmount(String text, String amount) {
        // Text without the symbol is returned unchanged. Language 4 puts the amount just before
        // the symbol, a symbol at the end gets the amount appended, and otherwise the amount goes
        // right after the symbol. For example, "$ bet" with 500 gives "$500 bet".
        int index;
        if ((index = text.indexOf(currencySymbol)) >= 0) {
            if (4 == language) {
                text = new StringBuffer().append(text.substring(0, index)).append(amount).append(text.substring(index))
                        .toString();
            } else if (text.length() - 1 == index) {
                text = new StringBuffer().append(text).append(amount).toString();
            } else {
                text = new StringBuffer().append(text.substring(0, index + 1)).append(amount)
                        .append(text.substring(index + 1)).toString();
            }
        }
        return text;
    }

    private String insertNumber(String text, int value) {
        return insertAmount(text, Integer.toString(value));
    }

    private byte[] readSaveSection(int section) {
        // Returns a fresh copy of one section, or null when there is no save data.
        if (saveData == null) {
            return null;
        }
        byte[] data = new byte[sectionLengths[section]];
        System.arraycopy(saveData, sectionOffsets[section], data, 0, data.length);
        trimCache();
        return data;
    }

    public final boolean saveRecord(int section, byte[] data) {
        // Copies the section into the shared buffer and writes the whole block; the result is
        // whatever writeBlock reports.
        System.arraycopy(data, 0, saveData, sectionOffsets[section], sectionLengths[section]);
        return writeBlock(language, saveData);
    }
}
