import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends GameScreen2 {
    private Widget[] bottomSprites;
    private Widget[] boardSprites;
    private Widget[] labelSprites;
    private Widget[] leftSprites;
    private Widget[] rightSprites;
    private Widget[] resultSprites;
    private static Image topGradient;
    private static Image bottomGradient;
    private static Image leftGradient;
    private static Image rightGradient;
    private static int finalRank;
    private static int roundIndex;
    private static int cursorX;
    private static int cursorRow;
    private static int lastCursorX;
    private static int lastCursorRow;
    private static int fadeCursorX;
    private static int fadeCursorRow;
    private static int menuIndex;
    private static int cursorY;
    private static int cursorFromY;
    private static int cursorToY;
    private static int cursorAnimTime;
    private static int activeSlot;
    private static int[] buzzTimes = new int[3];
    private static byte[] answerOrder = new byte[4];
    private static boolean selectionMade;
    private static boolean wagerActive;
    private static String[] dialogLines;
    private static int dialogLineCount;
    private static int dialogScroll;
    private static boolean dialogAtEnd;
    private static int highlightMode;
    private static String[] roundNames = new String[7];
    private static String[] roundTitles = new String[31];
    private static String[][] moveLabels = new String[31][4];
    private static String[] roundLabels = new String[31];
    private static int turnsLeft;
    private static byte[] cellStates = new byte[15];
    private static int finalCell;
    private static int finalCell2;
    private static int hitStreak;
    private static int hitThreshold;
    private static boolean[] resultShown = new boolean[3];
    private static boolean[] scoreApplied = new boolean[3];
    private static int[] rankOrder = new int[3];
    private static int solventPlayers;
    private static String caption;
    private static int introPhase;
    private static int introStep;
    private static int cursorFadeTime;
    private static int prevLayerMask;
    private static int[] scoreColumnX = {39, 119, 199};
    private static Image introImage;
    private static Widget[] arrowSprites;
    private static Widget[] frameSprites;
    private static Widget[] hudSprites;
    private static Widget[] uiSprites;
    private static int readOffset;
    private static int readTail;
    private static int blinkCounter = 0;
    private static String currencySymbol = "$";
    private static int[] sectionOffsets = {0, 354};
    private static int[] sectionLengths = {354, 62};

    public GameScreen(MIDlet midlet) {
        super(midlet);
        fontTable = new BitmapFont[4];
    }

    private void initKeyMappings() {
        startAnimation(0, settings[0] == 0 ? 1025 : 1024, 0);
        startAnimation(3, 1031, 1);
        startAnimation(5, 1027, 0);
        startAnimation(6, 1027, 1);
        startAnimation(7, 1028, 3);
        startAnimation(10, 1029, 0);
        startAnimation(9, 1028, 1);
    }

    public static void openUrl(String url) {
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
        switch (progress) {
            case 0:
                leftPanelImage = loadImage(1053);
                rightPanelImage = loadImage(1052);
                loadAnimation(1031);
                setResident(1031, true);
                startAnimation(3, 1031, 1);
                overlayPanels = loadSprites(1043);
                break;
            case 1: {
                selectTexts(5120 + historyIndex);
                stageData = readResource(7168 + historyIndex);
                loadLevelInfo(1033);
                byte[] bArr = readResource(1032);
                hueRules = new short[5][3];
                fillRules = new short[24][5];
                int afterHue = readShorts(hueRules, 5, 3, bArr, 0);
                readShorts(fillRules, 24, 5, bArr, afterHue);
                if (midlet.getAppProperty("Glu-Cheats-Enable") != null) {
                    hintsEnabled = midlet.getAppProperty("Glu-Cheats-Enable").toLowerCase().equals("true");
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
                        IDLE_TIMEOUT_MS = Long.parseLong(midlet.getAppProperty("ms-demoDuration"));
                    }
                    String str2 = loadText(144);
                    int index;
                    if ((index = str2.indexOf("xx")) == 0) {
                        demoLengthText = new StringBuffer().append(String.valueOf(IDLE_TIMEOUT_MS / 1000)).append(str2.substring(2)).toString();
                    } else {
                        demoLengthText = new StringBuffer().append(str2.substring(0, index - 1)).append(" ").append(String.valueOf(IDLE_TIMEOUT_MS / 1000)).append(str2.substring(index + 2, str2.length() - 1)).toString();
                    }
                    if (midlet.getAppProperty("Glu-Demo-Enabled") != null) {
                        demoMode = midlet.getAppProperty("Glu-Demo-Enabled").toLowerCase().equals("true");
                    }
                    if (midlet.getAppProperty("Glu-Upsell-Enabled") != null) {
                        upsellEnabled = midlet.getAppProperty("Glu-Upsell-Enabled").toLowerCase().equals("true");
                    }
                    if (demoMode) {
                        demoLabel = loadText(141);
                        loadText(145);
                        demoAction = loadText(147);
                        loadText(146);
                        demoSub = loadText(142);
                    }
                    if (upsellEnabled)
                        upsellLabel = loadText(143);
                }
                if (midlet.getAppProperty("MIDlet-Version") != null)
                    VERSION = midlet.getAppProperty("MIDlet-Version");
                break;
            }
            case 2:
                scratchBuffer = readBlock(historyIndex);
                savedSettings = readSaveSection(0);
                settings = readSaveSection(1);
                if (scratchBuffer == null)
                    scratchBuffer = new byte[416];
                if (settings == null)
                    startNewGame(false);
                if (settings[1] == -1)
                    resetRequested = true;
                animFrame = readIntAt(settings, 10);
                energy = settings[9];
                spinCount = readIntAt(settings, 14);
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
                introPanels = loadSprites(1038);
                loadAnimation(1026);
                startAnimation(4, 1026, 0);
                splashImage = loadImage(2052);
                backgroundImage = loadImage(1054);
                arrowSprites = loadSprites(1039);
                uiSprites = loadSprites(1040);
                hudSprites = loadSprites(1041);
                initKeyMappings();
                fontTable[1] = new BitmapFont("font_main_menu");
                break;
            case 4:
                if (checkBack(false))
                    return false;
                break;
            case 5:
                rebuildPanels();
                if (4 == historyIndex) {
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

    private static String readLine(byte[] bArr) {
        int i = 0;
        char c;
        while ((c = (char) bArr[readOffset + i]) != 10 && c != '|')
            i++;
        try {
            if (c == 10) {
                return new String(bArr, readOffset, i + readTail, "UTF-8");
            }
            return new String(bArr, readOffset, i, "UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            readOffset = i + 1 + readOffset;
        }
    }

    final boolean handleSelect(boolean flag) {
        switch (gameLoadStep) {
            case 0:
                introImage = null;
                fontTable[1] = null;
                soundPlayer.stopPlayback();
                soundPlayer.stop(8);
                menuLoadStep = 0;
                clearAnimations();
                initKeyMappings();
                moveLabels = new String[31][4];
                if (settings[8] == 0)
                    saveSettings();
                break;
            case 1:
                bottomSprites = loadSprites(3082);
                break;
            case 2: {
                fontTable[2] = new BitmapFont("font_board_val");
                fontTable[3] = new BitmapFont("font_score");
                int[] iArr = {1319269};
                int[] iArr2 = {6684672};
                fontTable[3].setPalette(iArr, iArr2);
                break;
            }
            case 3:
                boardSprites = loadSprites(3083);
                break;
            case 4: {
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
                labelSprites = loadSprites(3087);
                break;
            case 6:
                leftSprites = loadSprites(3084);
                break;
            case 7:
                rightSprites = loadSprites(3085);
                break;
            case 8:
                resultSprites = loadSprites(3088);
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
                soundPlayer.configure(1, 6145, 1, 0);
                soundPlayer.configure(2, 6146, 1, 0);
                soundPlayer.configure(3, 6147, 1, 0);
                soundPlayer.configure(4, 6148, 1, 0);
                soundPlayer.configure(5, 6149, 1, 0);
                soundPlayer.configure(6, 6151, 1, 0);
                soundPlayer.configure(7, 6152, 1, 0);
                break;
            default:
                clearTexts(null);
                trimCache();
                return false;
        }
        gameLoadStep++;
        trimCache();
        return true;
    }

    final void onEnter() {
        bottomSprites = null;
        fontTable[2] = null;
        fontTable[3] = null;
        boardSprites = null;
        resultSprites = null;
        labelSprites = null;
        leftSprites = null;
        rightSprites = null;
        panelSets[1] = null;
        panelSets[2] = null;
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

    final boolean checkBack(boolean flag) {
        switch (menuLoadStep) {
            case 0:
                if (flag) {
                    onEnter();
                    clearAnimations();
                    initKeyMappings();
                    break;
                }
                break;
            case 1:
            case 2:
            case 5:
            case 7:
                break;
            case 3:
                try {
                    introImage = Image.createImage("/s.png");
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

    final void resetState() {
        settings = new byte[62];
        for (int i = 0; i < 62; i++) {
            settings[i] = 0;
        }
    }

    final boolean canUpdate() {
        if (timeoutTicks > 0 && timeoutTicks != 9 && timeoutTicks != 6 && timeoutTicks != 14 && timeoutTicks != 15 && timeoutTicks != 10 && timeoutTicks != 11) {
            return false;
        }
        return true;
    }

    final boolean handleKeys(boolean leftPressed, boolean rightPressed, boolean upPressed, boolean downPressed) {
        int i;
        if (timeoutTicks == 12) {
            if (elapsedTicks >= 500) {
                setScreenState(14);
            }
            pendingFlags |= 1;
            return true;
        } else if (timeoutTicks == 13) {
            if (elapsedTicks >= 500) {
                resumeGame();
            }
            pendingFlags |= 1;
            return true;
        } else {
            if (timeoutTicks == 11) {
                byte tile = levelTiles[(targetIndex << 2) + 1];
                if (upPressed && !fastMode) {
                    adjustSetting(tile, -1);
                    startAnimation(5, 1027, 2);
                } else if (downPressed && !fastMode) {
                    adjustSetting(tile, 1);
                    startAnimation(6, 1027, 3);
                } else {
                    refreshArrows();
                }
            }
            if (timeoutTicks == 3) {
                if (elapsedTicks > 600) {
                    if (levelKind == 0) {
                        setScreenState(0);
                    } else {
                        setScreenState(6);
                    }
                }
                return true;
            }
            if (timeoutTicks == 0) {
                i = targetIndex;
                if (upPressed && !pendingExit && !pausePending) {
                    if (targetIndex == 0) {
                        if (demoMode) {
                            targetIndex = -1;
                            setScreenState(2);
                        } else if (upsellEnabled && !demoMode) {
                            targetIndex = prevTile(targetIndex, 2);
                            if (i != targetIndex) {
                                setScreenState(2);
                            }
                        }
                    } else if (targetIndex == 1) {
                        if (upsellEnabled) {
                            targetIndex = -2;
                            setScreenState(2);
                        } else if (demoMode && !upsellEnabled) {
                            targetIndex = prevTile(targetIndex, 2);
                            if (i != targetIndex) {
                                setScreenState(2);
                            }
                        } else {
                            targetIndex = prevTile(targetIndex, 2);
                            if (i != targetIndex) {
                                setScreenState(2);
                            }
                        }
                    } else if (targetIndex == -2) {
                        if (upsellEnabled) {
                            targetIndex = 0;
                        }
                        setScreenState(2);
                    } else {
                        targetIndex = prevTile(targetIndex, 2);
                        if (i != targetIndex) {
                            setScreenState(2);
                        }
                    }
                }
                if (downPressed && !pendingExit && !pausePending) {
                    if (targetIndex == -2) {
                        targetIndex = 1;
                        setScreenState(1);
                    } else if (targetIndex == 0) {
                        if (upsellEnabled) {
                            targetIndex = -2;
                            setScreenState(1);
                        } else {
                            targetIndex = nextTile(targetIndex, 2);
                        }
                    } else {
                        targetIndex = nextTile(targetIndex, 2);
                    }
                    if (i != targetIndex) {
                        setScreenState(1);
                    }
                }
            } else if (timeoutTicks == 2 || timeoutTicks == 1) {
                refreshArrows();
                if (elapsedTicks >= 500) {
                    setScreenState(0);
                }
            } else if (timeoutTicks == 7 || timeoutTicks == 8) {
                if (elapsedTicks >= 500) {
                    switch (levelKind) {
                        case 0:
                            setScreenState(0);
                            break;
                        case 1:
                        case 5:
                        case 6:
                            setScreenState(9);
                            break;
                        case 2:
                            setScreenState(6);
                            break;
                        case 7:
                            setScreenState(11);
                            break;
                        case 10:
                            setScreenState(10);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (levelKind == 3 || levelKind == 7 || levelKind == 10) {
                if (levelKind == 7) {
                    updateSlots();
                }
                if (leftPressed) {
                    targetIndex = prevTile(targetIndex, 2);
                } else if (rightPressed) {
                    targetIndex = nextTile(targetIndex, 2);
                }
            }
            return false;
        }
    }

    private void refreshArrows() {
        if (!advanceAnimation(5, frameTime)) {
            startAnimation(5, 1027, 0);
        }
        if (!advanceAnimation(6, frameTime)) {
            startAnimation(6, 1027, 1);
        }
    }

    final void onLevelChanged() {
        switch (levelKind) {
            case 0:
                if (timeoutTicks == 9 || timeoutTicks == 11 || timeoutTicks == 10) {
                    setScreenState(8);
                } else {
                    setScreenState(3);
                }
                if (targetIndex > 0) {
                    if ((levelTiles[(targetIndex << 2) + 3] & 2) == 0) {
                        targetIndex = nextTile(targetIndex, 2);
                    }
                } else if (demoMode) {
                    targetIndex = 0;
                    if ((levelTiles[(targetIndex << 2) + 3] & 2) == 0) {
                        targetIndex = nextTile(targetIndex, 2);
                    }
                    targetIndex = -1;
                } else if ((levelTiles[(targetIndex << 2) + 3] & 2) == 0) {
                    targetIndex = nextTile(targetIndex, 2);
                }
                break;
            case 1:
                if (timeoutTicks < 9) {
                    setScreenState(7);
                } else {
                    setScreenState(9);
                }
                setFont(0, false);
                stringTable = wrapTextLines(firstRow, maxRow, 256);
                break;
            case 2:
                if (timeoutTicks < 9) {
                    setScreenState(3);
                } else {
                    setScreenState(8);
                }
                setFont(0, false);
                stringTable = wrapTextLines(firstRow, maxRow, 256);
                break;
            case 3:
                if (timeoutTicks < 0) {
                    setScreenState(12);
                } else {
                    setScreenState(14);
                }
                if ((levelTiles[(targetIndex << 2) + 3] & 2) == 0) {
                    targetIndex = nextTile(targetIndex, 2);
                    return;
                }
                return;
            case 4:
                setScreenState(15);
                setFont(0, false);
                stringTable = wrapTextLines(firstRow, maxRow, 256);
                return;
            case 5:
                String bet;
                int i;
                int i2;

                hintTexts = new String[7];
                i = 0;
                while (i < 7) {
                    stringTable[i] = loadText(i + 80);
                    i++;
                }
                hintTexts[0] = formatScore(readIntAt(settings, 18));
                hintTexts[1] = new StringBuffer().append(readIntAt(settings, 22)).append("/").append(readIntAt(settings, 26)).toString();
                hintTexts[2] = formatScore(readIntAt(settings, 30));
                hintTexts[3] = formatScore(readIntAt(settings, 34));
                hintTexts[4] = new StringBuffer().append(readIntAt(settings, 38)).append("/").append(readIntAt(settings, 42)).toString();
                hintTexts[5] = new StringBuffer().append(readIntAt(settings, 46)).append("/").append(readIntAt(settings, 50)).toString();
                hintTexts[6] = new StringBuffer().append(readIntAt(settings, 54)).append("/").append(readIntAt(settings, 58)).toString();

                lineCount = 7;
                lineScroll = 0;
                atEndOfText = false;
                // Cheat mode shows fixed statistics
                if (hintsEnabled && showValues) {
                    bet = formatScore(-999999);

                    hintTexts[0] = bet;
                    hintTexts[1] = "760/760";
                    hintTexts[2] = bet;
                    hintTexts[3] = bet;
                    hintTexts[4] = "760/760";
                    hintTexts[5] = "760/760";
                    hintTexts[6] = "760/760";
                }

                scrollLengths = new int[7];
                scrollOffsets = new int[7];

                // Labels too wide to fit beside their value get a scroll length
                i2 = 0;
                while (i2 < 7) {
                    if (!(stringTable[i2] == null || hintTexts[i2] == null)) {
                        setFont(0, false);
                        int measureText = 228 - measureText(hintTexts[i2]);
                        measureText -= 5;
                        if (measureText(stringTable[i2]) > measureText) {
                            for (int i3 = stringTable[i2].length() - 1; i3 >= 0; i3--) {
                                if (measureText(stringTable[i2].substring(0, i3)) <= measureText) {
                                    scrollLengths[i2] = i3;
                                    scrollOffsets[i2] = -10;
                                    break;
                                }
                            }
                        }
                    }
                    i2++;
                }
                setScreenState(7);
                return;
            case 6:
                buildScoreTable();
                setScreenState(7);
                return;
            case 7:
                clearSlots();
                if (timeoutTicks == 9 || timeoutTicks == 10) {
                    setScreenState(11);
                } else {
                    setScreenState(7);
                }
                if (resetRequested) {
                    markRebuild();
                    return;
                }
                return;
            case 8:
                changeState(4);
                return;
            case 9:
                changeState(4);
                return;
            case 10:
                if (timeoutTicks == 11 || timeoutTicks == 10) {
                    setScreenState(10);
                    return;
                } else {
                    setScreenState(7);
                    return;
                }
            default:
                return;
        }
    }

    private void setScreenState(int i) {
        switch (i) {
            case 0:
            case 6:
                if (timeoutTicks == 8) {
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
        elapsedTicks = 0;
        timeoutTicks = i;
    }

    final boolean isReady() {
        if (timeoutTicks == 0 && timeoutTicks == 11 && timeoutTicks == 14) {
            return false;
        }
        return true;
    }

    final void onPause() {
        setScreenState(12);
    }

    final void onSelect() {
        setScreenState(13);
    }

    final void onShow() {
        setScreenState(0);
    }

    final void onHide() {
        setScreenState(6);
    }

    private void drawSlotBoxes(Graphics graphics, int i, int i2) {
        fillGradientRect(graphics, i + 27, i2 - 36, 93, 84, 2130667, 2927335);
        fillGradientRect(graphics, i + 120, i2 - 36, 93, 84, 2927335, 2130667);
        drawAnimation(graphics, uiSprites, 7, i + 120, i2, 0);
    }

    private void drawSelectBoxes(Graphics graphics, int i) {
        fillGradientRect(graphics, i + 6, 147, 114, 178, 2130667, 2927335);
        fillGradientRect(graphics, i + 120, 147, 120, 178, 2927335, 2130667);
        drawAnimation(graphics, uiSprites, 8, i, 0, 0);
        setFont(0, true);
        if (timeoutTicks != 8) {
            drawLabel(graphics, loadText(levelGoal), 120 + i, 130, textY);
        }
    }

    final void drawHud(Graphics graphics) {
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
        drawLabel(graphics, loadText(77), 120, 202, textY);
        drawProgress(graphics, 3, 120, 232, gameLoadStep, 13);
    }

    final void drawMenu(Graphics graphics) {
        if (needsFullRepaint()) {
            if (redrawNeeded) {
                redrawNeeded = false;
            } else {
                drawBackground(graphics);
            }
        }
        drawSlotBoxes(graphics, 0, 160);
        setFont(0, false);
        drawLabel(graphics, loadText(77), 120, 160 - lineHeight(), textY);
        drawProgress(graphics, 3, 120, 160 + lineHeight(), menuLoadStep, 9);
    }

    final void drawProgress(Graphics graphics, int i, int i2, int i3, int i4, int i5) {
        drawAnimation(graphics, overlayPanels, 3, 120, i3, 0);
        Widget drawable = overlayPanels[2];
        int width = i4 * 110 / i5 / drawable.width;
        int i6 = i2 - 55;
        for (int i7 = 0; i7 < width; i7++) {
            drawable.draw(graphics, i6, i3, 0);
            i6 += drawable.width;
        }
        overlayPanels[6].draw(graphics, i6, i3, 0);
    }

    final void drawScene(Graphics graphics) {
        if (timeoutTicks < 0) {
            return;
        }
        if (timeoutTicks >= 0 && timeoutTicks <= 11) {
            if (fullRedraw) {
                drawBackground(graphics);
            } else if (!isFlagSet(2) && timeoutTicks != 3 && timeoutTicks != 2 && timeoutTicks != 1 && timeoutTicks != 7) {
                if (isFlagSet(4) || timeoutTicks == 8) {
                    drawClipped(introImage, 0, 123, 240, 180, graphics, 0, 123);
                    pendingFlags = 0;
                }
            } else {
                drawClipped(introImage, 0, 183, 240, 92, graphics, 0, 183);
                pendingFlags = 0;
            }
            int offset = elapsedTicks * 240 / 500;
            if (timeoutTicks != 5) {
                if (timeoutTicks < 6 && timeoutTicks != 3) {
                    if (targetIndex == 0 && demoMode) {
                        drawAnimation(graphics, arrowSprites, 5, 19, 217, 0);
                        drawAnimation(graphics, arrowSprites, 6, 221, 217, 0);
                    } else {
                        if (targetIndex > firstRow || targetIndex == -2) {
                            drawAnimation(graphics, arrowSprites, 5, 19, 217, 0);
                        }
                        if (targetIndex < maxRow) {
                            drawAnimation(graphics, arrowSprites, 6, 221, 217, 0);
                        }
                    }
                }
                if (timeoutTicks <= 6) {
                    if (timeoutTicks == 1) {
                        drawSlotBoxes(graphics, -offset, 223);
                        drawSlotBoxes(graphics, 240 - offset, 223);
                    } else if (timeoutTicks == 2) {
                        drawSlotBoxes(graphics, offset, 223);
                        drawSlotBoxes(graphics, offset - 240, 223);
                    } else {
                        drawSlotBoxes(graphics, 0, 223);
                    }
                    if (timeoutTicks == 3) {
                        fillGradientRect(graphics, 27, 187, 93, 84, 545206, 797785);
                        fillGradientRect(graphics, 120, 187, 93, 84, 797785, 545206);
                        int phase = 255 * elapsedTicks / 600;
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
                } else if (timeoutTicks == 7) {
                    drawSlotBoxes(graphics, -offset, 223);
                    drawSelectBoxes(graphics, 240 - offset);
                } else if (timeoutTicks == 8) {
                    drawSelectBoxes(graphics, offset);
                    drawSlotBoxes(graphics, offset - 240, 223);
                } else {
                    drawSelectBoxes(graphics, 0);
                    if (timeoutTicks == 11) {
                        drawPlayer(graphics, 0, 190, 238);
                        drawAnimation(graphics, hudSprites, 10, 190, 238, 0);
                        drawTiles(graphics);
                    } else if (timeoutTicks == 10 && targetIndex != 6) {
                        drawTiles(graphics);
                    }
                }
                setSprites(null);
                String leftBoxText = null;
                String centerBoxText = null;
                String rightBoxText = null;
                if (!fastMode) {
                    if (targetIndex == -1) {
                        leftBoxText = demoLabel;
                        centerBoxText = demoSub;
                        rightBoxText = "";
                    } else if (targetIndex == 0) {
                        if (demoMode && upsellEnabled) {
                            leftBoxText = demoSub;
                            centerBoxText = upsellLabel;
                            rightBoxText = demoLabel;
                        } else if (demoMode && !upsellEnabled) {
                            leftBoxText = demoSub;
                            centerBoxText = slotLabel(1);
                            rightBoxText = demoLabel;
                        } else if (demoMode || !upsellEnabled) {
                            leftBoxText = slotLabel(targetIndex);
                            centerBoxText = slotLabel(targetIndex + 1);
                            rightBoxText = slotLabel(targetIndex - 1);
                        } else {
                            leftBoxText = slotLabel(targetIndex);
                            centerBoxText = upsellLabel;
                            rightBoxText = slotLabel(targetIndex - 1);
                        }
                    } else if (targetIndex == -2) {
                        leftBoxText = upsellLabel;
                        centerBoxText = slotLabel(1);
                        rightBoxText = demoSub;
                        if (!demoMode) {
                            rightBoxText = slotLabel(0);
                        }
                    } else if (targetIndex == 1) {
                        if (upsellEnabled) {
                            leftBoxText = slotLabel(targetIndex);
                            centerBoxText = slotLabel(targetIndex + 1);
                            rightBoxText = upsellLabel;
                        } else if (upsellEnabled || !demoMode) {
                            leftBoxText = slotLabel(targetIndex);
                            centerBoxText = slotLabel(targetIndex + 1);
                            rightBoxText = slotLabel(targetIndex - 1);
                        } else {
                            leftBoxText = slotLabel(targetIndex);
                            centerBoxText = slotLabel(targetIndex + 1);
                            rightBoxText = demoSub;
                        }
                    } else {
                        leftBoxText = slotLabel(targetIndex);
                        centerBoxText = slotLabel(targetIndex + 1);
                        rightBoxText = slotLabel(targetIndex - 1);
                    }
                }
                switch (timeoutTicks) {
                    case 0:
                        // The upsell entry blinks
                        if (leftBoxText == upsellLabel && upsellEnabled) {
                            if (blinkCounter < 20) {
                                drawCenteredText(graphics, leftBoxText, 120);
                            } else {
                                drawCenteredText(graphics, "", 120);
                            }
                            if (blinkCounter >= 30)
                                blinkCounter = 0;
                            blinkCounter++;
                            return;
                        }
                        drawCenteredText(graphics, leftBoxText, 120);
                        return;
                    case 1:
                        drawCenteredText(graphics, rightBoxText, 120 - offset);
                        drawCenteredText(graphics, leftBoxText, 360 - offset);
                        break;
                    case 2:
                        drawCenteredText(graphics, centerBoxText, offset + 120);
                        drawCenteredText(graphics, leftBoxText, offset - 120);
                        return;
                    case 6:
                    case 9:
                        setFont(0, false);
                        drawText(graphics, stringTable);
                        return;
                    case 11:
                        return;
                    default:
                        break;
                }
                return;
            }
            drawSlotBoxes(graphics, 0, 223);
            setFont(0, false);
            drawLabel(graphics, loadText(78), 120, 202, textY);
            drawProgress(graphics, 3, 120, 232, Math.abs(elapsedTicks % 2000) / 20, 100);
        } else if (timeoutTicks >= 12 && timeoutTicks <= 16) {
            int introWidth = 120;
            if (timeoutTicks == 12) {
                introWidth = -120 + elapsedTicks * 240 / 500;
            } else if (timeoutTicks == 13) {
                introWidth = 120 + elapsedTicks * 240 / 500;
            }
            drawSlotBoxes(graphics, introWidth - 120, 160);
            if (timeoutTicks == 14) {
                drawTiles(graphics);
                return;
            }
            if (timeoutTicks == 15) {
                setFont(0, false);
                drawText(graphics, stringTable);
            }
        }
    }

    final void drawFrame(Graphics graphics, int cap, int id, int index, int phase) {
        String txt = loadText(id);
        setFont(0, false);
        if (index == 1) {
            txt = new StringBuffer().append(txt).append(soundPlayer.isEnabled() ? loadText(35) : loadText(36)).toString();
        }
        int x = leftMargin + (textWidth >> 1);
        if (historyIndex == 1 && timeoutTicks == 11) {
            x += 10;
        }
        if (phase == targetIndex) {
            int hw = measureText(txt) >> 1;
            int left = x - hw;
            int right = x + hw;
            if (levelKind == 7) {
                drawAnimation(graphics, arrowSprites, 5, left, cap, 0);
                drawAnimation(graphics, arrowSprites, 6, right, cap, 0);
            } else {
                drawAnimation(graphics, arrowSprites, 6, left - 21, cap, 0);
                drawAnimation(graphics, arrowSprites, 5, right + 21, cap, 0);
            }
        }
        drawLabel(graphics, txt, x, cap, textY);
    }

    private static String slotLabel(int index) {
        if (index < firstRow || index > maxRow) {
            return "";
        }
        String result = loadText(levelTiles[index << 2]);
        if (levelTiles[(index << 2) + 1] == 1) {
            if (soundPlayer.isEnabled()) {
                result = new StringBuffer().append(result).append(loadText(37)).toString();
            } else {
                result = new StringBuffer().append(result).append(loadText(38)).toString();
            }
        }
        return result;
    }

    private void drawBackground(Graphics graphics) {
        if (introImage != null) {
            graphics.drawImage(introImage, 0, 0, highlightColor);
            if (demoMode) {
                setFont(0, false);
                drawLabel(graphics, demoAction, 120, 158, textY);
                return;
            }
            return;
        }
        graphics.setColor(3429050);
        graphics.fillRect(0, 0, 240, 303);
    }

    private void drawCenteredText(Graphics graphics, String str, int i) {
        setFont(1, false);
        if (measureText(str) < 186 || str.indexOf(" ") == -1) {
            drawLabel(graphics, str, i, 211, textY);
            return;
        }
        String[] split = splitText(str);
        drawLabel(graphics, split[0], i, 211 - (lineHeight() >> 1), textY);
        drawLabel(graphics, split[1], i, 211 + (lineHeight() >> 1), textY);
    }

    final void onLayout() {
        if (paused && screenState == 5) {
            return;
        }
        if (screenState != 3 || levelIndex == 16) {
            if (currentMode == 19 || currentMode == 20) {
                playSound(6);
            }
            return;
        }
        playSound(8);
    }

    final void onRestart() {
        if (timeoutTicks == 0) {
            setScreenState(3);
        }
        soundPlayer.setEnabled(!soundPlayer.isEnabled());
        if (soundPlayer.isEnabled() && timeoutTicks == 10) {
            playSound(8);
        } else if (soundPlayer.isEnabled()) {
            playSound(4);
        }
    }

    private void enterPhase(int phase) {
        enterPhase(phase, true);
    }

    private void enterPhase(int phase, boolean isNew) {
        dialogTimer = 0;
        startOffset = 0;
        endOffset = 0;
        selectionMade = false;
        muteFlag = totalScore != 0;
        menuIndex = 0;
        cursorFadeTime = 0;
        boardFlags = 0;
        muteFlag = totalScore != 0;
        int prize = wagerActive ? slotStates[totalScore][15] : roundPrize(cursorRow);
        if (currentMode == 20) {
            soundPlayer.stopPlayback();
        }
        if (currentMode == 1) {
            cursorX = 0;
            cursorRow = 0;
        }
        switch (phase) {
            case 0:
                setSoftKeys(93, 7);
                setHighlightMode(0);
                activateSlots();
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
                activateSlots();
                setCaption(loadText(97 + roundIndex));
                break;
            case 2:
                setSoftKeys(93, 7);
                startAnimation(24, 3074, roundIndex);
                setHighlightMode(0);
                clearSlots();
                introPhase = 0;
                introStep = 0;
                layerMask = 544;
                if (menuPage == 2) {
                    setCaption(loadText(130));
                    break;
                }
                setCaption(loadText(131));
                break;
            case 3:
                layerMask = 1024;
                pendingFlags = 32;
                setCaption(roundName(cursorX));
                setSoftKeys(muteFlag ? -1 : 1, 7);
                setHighlightMode(1);
                if (isNew) {
                    lastCursorX = -1;
                    wagerActive = false;
                    if (turnsLeft <= 0) {
                        if (menuPage == 2) {
                            enterPhase(23);
                            return;
                        }
                        startNextRound();
                        return;
                    }
                    findFirstCell();
                    if (muteFlag) {
                        pickRandomCell();
                        selectionMade = true;
                    }
                }
                clearSlots();
                break;
            case 4:
                setHighlightMode(0);
                setSoftKeys(93, 7);
                layerMask = 1032;
                if (cursorRow == 4) {
                    boardFlags |= 0x160;
                }
                break;
            case 5: {
                if (isNew && allSlotsFilled()) {
                    enterPhase(14);
                    return;
                }
                setHighlightMode(0);
                boolean canAnswer = slotStates[0][13] < 0;
                setSoftKeys(canAnswer ? 1 : -1, 7);
                setCaption(roundName(cursorX));
                showDialog(roundTitle(cursorX, cursorRow));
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
                    if (roundIndex < 2 && activeSlot > 0) {
                        if (rollCorrect()) {
                            enterPhase(7);
                            return;
                        }
                        slotStates[activeSlot][13] = pickWrongAnswer();
                        enterPhase(8);
                        return;
                    }
                    for (int i = 1; i < slotCount; i++) {
                        if (buzzTimes[i] > 500 && buzzTimes[i] != 500000) {
                            buzzTimes[i] /= 10;
                        }
                    }
                }
                if (phase != 20) {
                    setHighlightMode(2);
                }
                cursorFromY = 44;
                cursorToY = 44;
                cursorY = 44;
                setSoftKeys(1, 7);
                int wager = wagerActive ? slotStates[totalScore][15] : roundPrize(cursorRow);
                if (phase == 20) {
                    wager = slotStates[0][15];
                }
                setCaption(new StringBuffer().append(roundLabel(cursorX, cursorRow)).append(insertNumber(loadText(112), wager)).toString());
                startAnimation(19, 3076, 0);
                startAnimation(13, 3077, 0);
                layerMask = 38;
                break;
            }
            case 7: {
                String amount = formatScore(prize);
                if (isNew) {
                    playSound(4);
                    totalScore = activeSlot;
                    addScore(activeSlot, prize);
                }
                setCaption(roundName(cursorX));
                setHighlightMode(2);
                setSlotState(activeSlot, (short) 13);
                setSoftKeys(8, 7);
                layerMask = 33;
                int textId = activeSlot == 0 ? 106 : 107;
                showDialog(new StringBuffer().append(playerName(activeSlot)).append(loadText(textId)).append(roundLabel(cursorX, cursorRow)).append("... ")
                        .append(moveLabel(cursorX, cursorRow, 0)).append(", ").append(playerName(activeSlot)).append(loadText(activeSlot == 0 ? 110 : 134))
                        .append(amount).append(".").toString());
                break;
            }
            case 8: {
                String amount = formatScore(prize);
                if (isNew) {
                    playSound(5);
                    addScore(activeSlot, -prize);
                }
                setCaption(roundName(cursorX));
                setHighlightMode(2);
                setSlotState(activeSlot, (short) 15);
                setSoftKeys(8, 7);
                layerMask = 33;
                String answer = moveLabel(cursorX, cursorRow, slotStates[activeSlot][13]);
                String reveal = "";
                if (wagerActive) {
                    reveal = new StringBuffer().append(loadText(104)).append(roundLabel(cursorX, cursorRow)).append("... ")
                            .append(moveLabel(cursorX, cursorRow, 0)).append("\n\n").toString();
                }
                int textId = activeSlot == 0 ? 108 : 109;
                showDialog(new StringBuffer().append(playerName(activeSlot)).append(loadText(textId)).append(roundLabel(cursorX, cursorRow)).append("... ")
                        .append(answer).append(", ").append(reveal).append(playerName(activeSlot)).append(loadText(activeSlot == 0 ? 111 : 135))
                        .append(amount).append(".").toString());
                break;
            }
            case 9:
                if (isNew) {
                    wagerActive = true;
                    activeSlot = totalScore;
                    chooseFinalWagers();
                }
                layerMask = 1024;
                setCell(cursorX, cursorRow, (byte) 3);
                setCaption(loadText(127));
                break;
            case 10:
                if (isNew) {
                    setCell(cursorX, cursorRow, (byte) 0);
                }
                setSlotState(totalScore, (short) 14);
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
                if (muteFlag && phase == 12) {
                    layerMask = 33;
                    setSoftKeys(93, 7);
                    showDialog(new StringBuffer().append(playerName(totalScore)).append(insertNumber(loadText(activeSlot == 0 ? 122 : 137), slotStates[totalScore][15]))
                            .toString());
                    break;
                }
                startAnimation(5, 1027, 0);
                startAnimation(6, 1027, 1);
                setCaption(roundName(cursorX));
                if (phase == 18) {
                    setHighlightMode(0);
                }
                layerMask = 48;
                setSoftKeys(1, 7);
                hitStreak = 0;
                hitThreshold = 200;
                slotStates[0][15] = 0;
                if (phase == 12) {
                    slotStates[0][15] = 5;
                }
                break;
            case 13:
                setCaption(roundName(cursorX));
                showDialog(roundTitle(cursorX, cursorRow));
                startAnimation(13, 3077, 0);
                layerMask = 99;
                if (muteFlag) {
                    layerMask -= 64;
                    setSoftKeys(93, 7);
                    break;
                }
                setSoftKeys(96, 7);
                break;
            case 14: {
                setCaption(roundName(cursorX));
                setHighlightMode(0);
                setSoftKeys(8, 7);
                layerMask = 33;
                String intro;
                if (isFinalCell()) {
                    intro = loadText(103);
                } else {
                    intro = loadText(102);
                }
                showDialog(new StringBuffer().append(intro).append(loadText(104)).append(" ").append(roundLabel(cursorX, cursorRow)).append("... ")
                        .append(moveLabel(cursorX, cursorRow, 0)).toString());
                break;
            }
            case 15:
                if (isNew) {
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
                showDialog(roundNames[6]);
                layerMask = 33;
                setSoftKeys(8, 7);
                break;
            case 19:
                setHighlightMode(0);
                setSoftKeys(1, 7);
                showDialog(roundTitles[30]);
                setCaption(roundName(0));
                startAnimation(13, 3077, 0);
                layerMask = 99;
                break;
            case 21:
                setHighlightMode(2);
                pendingFlags |= 1;
                setCaption(roundNames[6]);
                setSoftKeys(8, 7);
                layerMask = 33;
                menuIndex = 0;
                updateRanks();
                scoreApplied = new boolean[3];
                selectNextSlot();
                break;
            case 23: {
                setSoftKeys(8, -1);
                layerMask = 33;
                setCaption(loadText(128));
                finalRank = 1;
                for (int i = 1; i < slotCount; i++) {
                    if (slotStates[i][12] > slotStates[0][12]) {
                        finalRank++;
                    }
                }
                String standing = "";
                if (slotCount > 1) {
                    standing = new StringBuffer().append(loadText(125)).append(loadText(118 + finalRank - 1)).append("\n\n").toString();
                }
                showDialog(new StringBuffer().append(standing).append(loadText(124)).append(formatScore(slotStates[0][12])).append(".")
                        .toString());
                break;
            }
            case 24:
                finalRank = 3;
                setSoftKeys(8, -1);
                layerMask = 33;
                setCaption(loadText(128));
                showDialog(new StringBuffer().append(loadText(100)).append(loadText(126)).toString());
                break;
            default:
                break;
        }
        if (hasLayer(1024)) {
            pendingFlags |= 0x140;
        } else if ((prevLayerMask & 2) != 0 && !hasLayer(2)) {
            pendingFlags |= 0x80;
        }
        if ((prevLayerMask & 0x295) != 0 && !hasLayer(661)) {
            pendingFlags |= 0x10;
        }
        if (isNew) {
            currentMode = phase;
            if (!demoMode && currentMode == 3 && turnsLeft % 5 == 0 && (roundIndex != 0 || turnsLeft != 15)) {
                saveGame();
            }
        }
    }

    private static void setHighlightMode(int mode) {
        if (mode == 0) {
            if (highlightMode != 0) {
                if (highlightMode == 2) {
                    pendingFlags |= 512 << activeSlot;
                } else {
                    pendingFlags |= 512 << totalScore;
                }
            }
        } else if (mode == 2) {
            pendingFlags |= 512 << activeSlot;
        } else {
            pendingFlags |= 512 << totalScore;
        }
        highlightMode = mode;
    }

    final void onTick() {
        dialogTimer += frameTime;
        startOffset += frameTime;
        endOffset += frameTime;
        updateSlots();
        if (hasLayer(2)) {
            advanceAnimation(13, frameTime);
        }
        advanceAnimation(19, frameTime);
        advanceAnimation(20, frameTime);
        if (endOffset > 2400) {
            endOffset -= 2400;
        }
        keyRepeatTimer += frameTime;
        pollInput();
    }

    private void pollInput() {
        boolean upKey = hasKeyPressed(262146, 400);
        boolean downKey = hasKeyPressed(16777280, 400);
        boolean leftKey = hasKeyPressed(1048580, 400);
        boolean rightKey = hasKeyPressed(4194336, 400);
        if (upKey || downKey || leftKey || rightKey) {
            keyRepeatTimer = 0;
        }
        switch (currentMode) {
            case 0:
                if (!isBackPressed(true) && dialogTimer < 3000) {
                    break;
                }
                if (roundIndex == 2) {
                    enterPhase(15);
                    return;
                }
                enterPhase(1);
                return;
            case 1:
                if (isBackPressed(true)) {
                    for (int i = 0; i < 15; i++) {
                        if (menuPage != 2 || i % 3 == 1) {
                            cellStates[i] = 1;
                        }
                    }
                    turnsLeft = -1;
                } else if (dialogTimer > 130) {
                    // Reveal one random hidden cell at a time
                    if (turnsLeft > 0) {
                        dialogTimer -= 130;
                        int pick = randomBelow(turnsLeft);
                        int i = 0;
                        while (true) {
                            int cell = i;
                            if (menuPage == 2) {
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
                    turnsLeft--;
                }
                if (turnsLeft < 0) {
                    turnsLeft = 15;
                    if (menuPage == 2) {
                        turnsLeft = 5;
                    }
                    enterPhase(2);
                    return;
                }
                break;
            case 2: {
                boolean skip = false;
                if (introPhase == 0) {
                    if (dialogTimer > 300 && introStep > 0 || dialogTimer > 1000) {
                        dialogTimer = 0;
                        introPhase = 1;
                    }
                } else if (introPhase == 1) {
                    if (dialogTimer > 1500) {
                        if (introStep == 2 || menuPage == 2) {
                            skip = true;
                        }
                        dialogTimer = 0;
                        introPhase = 2;
                    }
                } else if (introPhase == 2 && dialogTimer > 600) {
                    dialogTimer = 0;
                    introStep++;
                    introPhase = 0;
                }
                if (!skip && !isBackPressed(true)) {
                    break;
                }
                clearSlots();
                enterPhase(3);
                return;
            }
            case 3: {
                if (lastCursorX >= 0) {
                    if (cursorFadeTime >= 300) {
                        cursorFadeTime = 0;
                        lastCursorX = -1;
                        pendingFlags |= 8;
                    }
                    cursorFadeTime += frameTime;
                    cursorFadeTime = Math.min(300, cursorFadeTime);
                }
                if (muteFlag) {
                    if (dialogTimer <= 1000 && !isBackPressed(true)) {
                        if (dialogTimer >= 800) {
                            selectionMade = true;
                        }
                        return;
                    }
                    endRound();
                    return;
                }
                int oldX = cursorX;
                int oldRow = cursorRow;
                if (selectionMade) {
                    if (startOffset > 200) {
                        endRound();
                        return;
                    }
                    break;
                }
                moveSelection(upKey, downKey, leftKey, rightKey);
                setCaption(roundName(cursorX));
                if (oldX != cursorX || oldRow != cursorRow) {
                    setCaption(roundName(cursorX));
                    cursorFadeTime = 0;
                    if (lastCursorX != cursorX || lastCursorRow != cursorRow) {
                        fadeCursorX = lastCursorX;
                        fadeCursorRow = lastCursorRow;
                    }
                    lastCursorX = oldX;
                    lastCursorRow = oldRow;
                }
                if (isBackPressed(true) && cellValue(cursorX, cursorRow) == 1) {
                    selectionMade = true;
                    startOffset = 0;
                    return;
                }
                break;
            }
            case 4:
                if (!isBackPressed(true) && dialogTimer <= 750 || currentMode != 4) {
                    break;
                }
                enterPhase(5);
                resetKeys();
                pollInput();
                return;
            case 5:
                if (selectionMade) {
                    if (startOffset >= 200) {
                        playSound(2);
                        enterPhase(6);
                        return;
                    }
                    break;
                }
                if (dialogTimer > 6600) {
                    if (checkBuzzers()) {
                        return;
                    }
                    playSound(7);
                    enterPhase(14);
                    return;
                }
                if (isBackPressed(true) && slotStates[0][13] < 0) {
                    if (menuIndex == 0) {
                        activeSlot = 0;
                        setSlotState(activeSlot, (short) 9);
                        selectionMade = true;
                        startOffset = 0;
                        return;
                    }
                    slotStates[0][13] = 4;
                    dialogTimer += 10000;
                    return;
                }
                if (leftKey) {
                    menuIndex = 0;
                    return;
                }
                if (rightKey) {
                    menuIndex = 1;
                    return;
                }
                if (upKey) {
                    scrollSelection(true);
                    return;
                }
                if (downKey) {
                    scrollSelection(false);
                    return;
                }
                if (checkBuzzers()) {
                    return;
                }
                break;
            case 6:
            case 20: {
                if (selectionMade) {
                    if (startOffset >= 200) {
                        soundPlayer.stopPlayback();
                        int player = totalScore;
                        if (currentMode == 20) {
                            player = 0;
                            totalScore = 0;
                            activeSlot = 0;
                        }
                        slotStates[activeSlot][17]++;
                        if (answerOrder[menuIndex] == 0) {
                            slotStates[activeSlot][18]++;
                            if (isFinalCell()) {
                                slotStates[totalScore][20]++;
                            }
                            if (roundIndex == 2) {
                                slotStates[player][21] = 1;
                            }
                        }
                        byte answer = answerOrder[menuIndex];
                        slotStates[activeSlot][13] = answer;
                        if (currentMode == 20) {
                            enterPhase(21);
                            break;
                        }
                        if (answer == 0) {
                            if (!hintsEnabled || !rightHeld) {
                                enterPhase(7);
                                break;
                            }
                        } else if (hintsEnabled && leftHeld) {
                            enterPhase(7);
                            break;
                        }
                        enterPhase(8);
                        return;
                    }
                    break;
                }
                int previous = menuIndex;
                if (dialogTimer > 6600 && !selectionMade) {
                    int wager = !isFinalCell() && roundIndex != 2 ? roundPrize(cursorRow) : slotStates[totalScore][15];
                    setCaption(new StringBuffer().append(roundLabel(cursorX, cursorRow)).append(insertNumber(loadText(112), wager)).toString());
                    if (currentMode != 20) {
                        addScore(activeSlot, -wager);
                    }
                    slotStates[activeSlot][13] = 4;
                    if (currentMode == 20) {
                        menuIndex = -1;
                        enterPhase(21);
                        return;
                    }
                    if (isFinalCell()) {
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
                if (isBackPressed(true)) {
                    selectionMade = true;
                    startOffset = 0;
                    cursorY = cursorToY;
                    if (answerOrder[menuIndex] == 0) {
                        startAnimation(19, 3076, 4);
                    } else {
                        startAnimation(19, 3076, 3);
                    }
                } else if (upKey) {
                    menuIndex = wrapIndex(menuIndex - 1, 4);
                } else if (downKey) {
                    menuIndex = wrapIndex(menuIndex + 1, 4);
                } else {
                    tickCursor();
                }
                if (menuIndex != previous) {
                    cursorFromY = cursorY;
                    cursorToY = 44 + menuIndex * 27;
                    cursorAnimTime = 0;
                }
                return;
            }
            case 7:
            case 14:
                if (isBackPressed(true)) {
                    enterPhase(3);
                }
                if (upKey) {
                    scrollSelection(true);
                    return;
                }
                if (downKey) {
                    scrollSelection(false);
                    return;
                }
                break;
            case 8:
                if (isBackPressed(true)) {
                    if (isFinalCell()) {
                        enterPhase(3);
                    } else if (allSlotsFilled()) {
                        enterPhase(14);
                    } else {
                        enterPhase(5);
                        resetKeys();
                        pollInput();
                    }
                }
                if (upKey) {
                    scrollSelection(true);
                    return;
                }
                if (downKey) {
                    scrollSelection(false);
                    return;
                }
                break;
            case 9:
                if (isBackPressed(true)) {
                    enterPhase(12);
                    setCell(cursorX, cursorRow, (byte) 0);
                    return;
                }
                if (dialogTimer > 1000) {
                    enterPhase(10);
                    return;
                }
                break;
            case 10:
                if (isBackPressed(true)) {
                    enterPhase(12);
                    return;
                }
                if (dialogTimer >= 1000) {
                    enterPhase(11);
                    return;
                }
                break;
            case 11:
                if (!isBackPressed(true) && dialogTimer < 3000) {
                    break;
                }
                enterPhase(12);
                return;
            case 12:
            case 18: {
                if (currentMode == 12 && muteFlag) {
                    if (dialogTimer <= 1000 && !isBackPressed(true)) {
                        break;
                    }
                    enterPhase(13);
                    return;
                }
                int minWager = 0;
                int maxWager = slotStates[0][12];
                if (currentMode == 12) {
                    minWager = 5;
                    maxWager = Math.max((roundIndex + 1) * 1000, maxWager);
                }
                if (menuIndex == 0) {
                    // Held keys repeat faster the longer they are held
                    boolean decrease = leftKey | ((keysHeld() & 0x100004) != 0 && dialogTimer >= hitThreshold);
                    boolean increase = rightKey | ((keysHeld() & 0x400020) != 0 && dialogTimer >= hitThreshold);
                    if ((keysPressed() & 0x500024) != 0) {
                        dialogTimer = 0;
                        hitThreshold = 200;
                        hitStreak = 0;
                    }
                    if (decrease || increase) {
                        int wager = slotStates[0][15];
                        int steps = dialogTimer / hitThreshold;
                        dialogTimer %= hitThreshold;
                        int max = Math.max(1, steps);
                        if (++hitStreak >= 3) {
                            hitThreshold = 150;
                        }
                        if (hitStreak >= 8) {
                            hitThreshold = 100;
                        }
                        if (hitStreak >= 15) {
                            hitThreshold = 60;
                        }
                        if (hitStreak >= 30) {
                            hitThreshold = 30;
                        }
                        if (decrease) {
                            wager -= max * 100 - wager % 100;
                        }
                        if (increase) {
                            wager += max * 100 - wager % 100;
                        }
                        slotStates[0][15] = Math.min(Math.max(wager, minWager), maxWager);
                        return;
                    }
                }
                if (upKey && menuIndex != 0) {
                    menuIndex = 0;
                    cursorFromY = 119;
                    cursorToY = 85;
                    cursorAnimTime = 0;
                    return;
                }
                if (downKey && menuIndex != 1) {
                    menuIndex = 1;
                    cursorFromY = 85;
                    cursorToY = 119;
                    cursorAnimTime = 0;
                    return;
                }
                if (isBackPressed(true)) {
                    if (menuIndex == 1) {
                        slotStates[0][15] = maxWager;
                    }
                    if (currentMode == 18) {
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
                boolean fire = isBackPressed(true);
                if (!fire && dialogTimer < 6600) {
                    if (leftKey) {
                        menuIndex = 0;
                        return;
                    }
                    if (rightKey) {
                        menuIndex = 1;
                        return;
                    }
                    if (upKey) {
                        scrollSelection(true);
                        return;
                    }
                    if (downKey) {
                        scrollSelection(false);
                        return;
                    }
                    break;
                }
                enterPhase(6);
                return;
            }
            case 15:
                if (!isBackPressed(true) && dialogTimer < 750) {
                    break;
                }
                enterPhase(16);
                return;
            case 16:
                if (!isBackPressed(true) && dialogTimer < 750) {
                    break;
                }
                enterPhase(17);
                return;
            case 17:
                if (isBackPressed(true)) {
                    enterPhase(18);
                    return;
                }
                break;
            case 19:
                if (isBackPressed(true) || dialogTimer > 6600) {
                    enterPhase(20);
                }
                if (upKey) {
                    scrollSelection(true);
                    return;
                }
                if (downKey) {
                    scrollSelection(false);
                    return;
                }
                break;
            case 21:
                if (isBackPressed(true)) {
                    if (++menuIndex >= slotCount) {
                        enterPhase(23);
                    } else {
                        selectNextSlot();
                    }
                    pendingFlags |= 1;
                }
                if (upKey) {
                    scrollSelection(true);
                    return;
                }
                if (downKey) {
                    scrollSelection(false);
                    return;
                }
                break;
            case 23:
            case 24:
                if (isBackPressed(true)) {
                    applyKeys(false, finalRank == 1, false);
                }
                break;
            default:
                break;
        }
    }

    private static void scrollSelection(boolean up) {
        if (up) {
            if (dialogScroll > 0) {
                dialogScroll--;
            }
        } else if (dialogScroll < dialogLineCount - 1 && !dialogAtEnd) {
            dialogScroll++;
        }
        pendingFlags |= 0x1000;
    }

    private static int cellValue(int i, int i2) {
        if (i < 0 || i >= 3 || i2 < 0 || i2 >= 5) {
            return -1;
        }
        return cellStates[i + (i2 * 3)];
    }

    private static void setCell(int i, int i2, byte b) {
        cellStates[i + (i2 * 3)] = b;
    }

    private static void addScore(int slot, int points) {
        slotStates[slot][12] = slotStates[slot][12] + points;
        pendingFlags |= 512 << slot;
    }

    private static String roundTitle(int i, int i2) {
        if (menuPage == 2) {
            return roundTitles[i2];
        }
        if (roundIndex == 2) {
            return roundTitles[30];
        }
        return roundTitles[(roundIndex * 15) + (i * 5) + i2];
    }

    private static String roundName(int i) {
        if (menuPage == 2) {
            return roundNames[0];
        }
        if (roundIndex == 2) {
            return roundNames[6];
        }
        return roundNames[(roundIndex * 3) + i];
    }

    private static String moveLabel(int i, int i2, int i3) {
        if (menuPage == 2) {
            return moveLabels[i2][i3];
        }
        if (roundIndex == 2) {
            return moveLabels[30][i3];
        }
        return moveLabels[(roundIndex * 15) + (i * 5) + i2][i3];
    }

    private static String roundLabel(int i, int j) {
        if (menuPage == 2) {
            return roundLabels[j];
        }
        if (roundIndex == 2) {
            return roundLabels[30];
        }
        return roundLabels[(roundIndex * 15) + (i * 5) + j];
    }

    private static void tickCursor() {
        if ((cursorAnimTime += frameTime) > 200) {
            cursorY = cursorToY;
            return;
        }
        cursorY = cursorFromY + (cursorToY - cursorFromY) * cursorAnimTime / 200;
    }

    private void moveSelection(boolean up, boolean down, boolean left, boolean right) {
        if (turnsLeft <= 1) {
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
            } while (cellValue(cursorX, cursorRow) != 1);
            return;
        }
        int step = 1;
        if (left) {
            step = -1;
        }
        // Move to the next column and pick the nearest open row
        while (true) {
            cursorX = wrapIndex(cursorX + step, 3);
            for (int distance = 0; distance <= 4; distance++) {
                cursorRow -= distance;
                if (cellValue(cursorX, cursorRow) == 1) {
                    return;
                }
                cursorRow += distance * 2;
                if (cellValue(cursorX, cursorRow) == 1) {
                    return;
                }
                cursorRow -= distance;
            }
        }
    }

    private static boolean isFinalCell() {
        int cell = cursorX + cursorRow * 3;
        if (cell != finalCell && cell != finalCell2) {
            return false;
        }
        return true;
    }

    private static boolean allSlotsFilled() {
        for (int i = 0; i < slotCount; i++) {
            if (slotStates[i][13] < 0 && (i == 0 || buzzTimes[i] < 500000)) {
                return false;
            }
        }
        return true;
    }

    private void endRound() {
        turnsLeft--;
        for (int i = 0; i < slotCount; i++) {
            slotStates[i][13] = -1;
        }
        shuffleAnswers();
        chooseBuzzTimes();
        if (isFinalCell()) {
            slotStates[totalScore][19]++;
            enterPhase(9, true);
            return;
        }
        setCell(cursorX, cursorRow, (byte) 0);
        enterPhase(4, true);
    }

    private static void shuffleAnswers() {
        for (int i = 0; i < 4; i++) {
            int other = randomBelow(4);
            byte swap = answerOrder[i];
            answerOrder[i] = answerOrder[other];
            answerOrder[other] = swap;
        }
    }

    private void showDialog(String text) {
        pendingFlags |= 0x1000;
        footerText = text;
        setFont(0, true);
        setTextArea(14, 42, 212, 114, 0, 0);
        dialogLines = wrapTextLines(-1, -1, 16);
        dialogLineCount = lineCount;
        dialogScroll = 0;
        endTextArea();
    }

    private void selectNextSlot() {
        activeSlot = rankOrder[menuIndex];
        int answer = slotStates[activeSlot][13];
        boolean correct = false;
        if (activeSlot > 0) {
            if (!resultShown[activeSlot]) {
                correct = rollCorrect();
                answer = 1 + randomBelow(3);
                slotStates[activeSlot][13] = answer;
            } else if (slotStates[activeSlot][14] != 1) {
                correct = answer == 0;
            } else {
                correct = true;
            }
        } else if (answer >= 0 && answer < 4) {
            correct = answer == 0;
        }
        String name = playerName(activeSlot);
        String text;
        if (slotStates[activeSlot][12] <= 0) {
            text = new StringBuffer().append(name).append(loadText(activeSlot == 0 ? 126 : 139)).toString();
        } else if (correct) {
            slotStates[activeSlot][14] = 1;
            addScore(activeSlot, slotStates[activeSlot][15]);
            String intro;
            if (activeSlot == 0) {
                intro = new StringBuffer().append(name).append(loadText(106)).toString();
            } else {
                intro = new StringBuffer().append(name).append(loadText(107)).toString();
            }
            String answerText = new StringBuffer().append(intro).append(roundLabels[30]).append("... ").append(moveLabel(0, 0, 0)).toString();
            text = new StringBuffer().append(answerText).append("\n\n").append(playerName(activeSlot))
                    .append(insertAmount(loadText(activeSlot == 0 ? 121 : 136), formatNumber(slotStates[activeSlot][15]))).append(loadText(activeSlot == 0 ? 123 : 138))
                    .append(formatScore(slotStates[activeSlot][12])).toString();
        } else {
            slotStates[activeSlot][14] = 0;
            addScore(activeSlot, -slotStates[activeSlot][15]);
            String intro;
            if (answer >= 0 && answer < 4) {
                String prefix;
                if (activeSlot == 0) {
                    prefix = new StringBuffer().append(name).append(loadText(108)).toString();
                } else {
                    prefix = new StringBuffer().append(name).append(loadText(109)).toString();
                }
                intro = new StringBuffer().append(prefix).append(roundLabels[30]).append("... ").toString();
                if (answer < 4 && answer > 0) {
                    intro = new StringBuffer().append(intro).append(moveLabel(0, 0, answer)).toString();
                }
            } else {
                intro = new StringBuffer().append(name).append(loadText(activeSlot == 0 ? 132 : 140)).toString();
            }
            text = new StringBuffer().append(intro).append("\n\n").append(playerName(activeSlot))
                    .append(insertAmount(loadText(activeSlot == 0 ? 121 : 136), formatNumber(slotStates[activeSlot][15]))).append(loadText(activeSlot == 0 ? 123 : 138))
                    .append(formatScore(slotStates[activeSlot][12])).append(".").toString();
        }
        resultShown[activeSlot] = true;
        scoreApplied[activeSlot] = true;
        showDialog(text);
    }

    final void applyKeys(boolean quit, boolean won, boolean toMenu) {
        if (quit) {
            if (demoMode) {
                clearSavedGame();
            } else {
                saveGame();
            }
            if (toMenu) {
                returnMode = 4;
            } else {
                returnMode = 0;
            }
        } else {
            clearSavedGame();
            int recordOffset;
            if (menuPage == 0 && slotCount > 1) {
                writeIntAt(settings, 26, readIntAt(settings, 26) + 1);
                if (won) {
                    writeIntAt(settings, 22, readIntAt(settings, 22) + 1);
                }
                recordOffset = 30;
            } else {
                recordOffset = 34;
            }
            int score = slotStates[0][12];
            if (won) {
                if (score > readIntAt(settings, recordOffset)) {
                    writeIntAt(settings, recordOffset, score);
                }
                writeIntAt(settings, 18, readIntAt(settings, 18) + score);
            }
            writeIntAt(settings, 42, readIntAt(settings, 42) + slotStates[0][17]);
            writeIntAt(settings, 38, readIntAt(settings, 38) + slotStates[0][18]);
            writeIntAt(settings, 50, readIntAt(settings, 50) + slotStates[0][19]);
            writeIntAt(settings, 46, readIntAt(settings, 46) + slotStates[0][20]);
            if (currentMode == 23) {
                writeIntAt(settings, 58, readIntAt(settings, 58) + 1);
                if (slotStates[0][21] > 0) {
                    writeIntAt(settings, 54, readIntAt(settings, 54) + 1);
                }
            }
            saveRecord(1, settings);
            returnMode = 18;
        }
        changeState(6);
    }

    private void startNextRound() {
        if (++roundIndex > 0) {
            if (roundIndex == 1) {
                totalScore = rankOrder[0];
            }
            slotStates[0][22 + roundIndex - 1] = slotStates[0][12];
        }
        if (roundIndex == 2 && slotStates[0][12] <= 0) {
            enterPhase(24, true);
            return;
        }
        turnsLeft = 15;
        finalCell2 = finalCell = 6 + randomBelow(9);
        cursorX = 0;
        cursorRow = 0;
        while (finalCell == finalCell2) {
            if (roundIndex == 1) {
                finalCell2 = 6 + randomBelow(9);
                continue;
            }
            finalCell2 = -1;
        }
        if (menuPage == 2) {
            cursorX = 1;
            turnsLeft = 5;
            finalCell = 7 + 3 * randomBelow(3);
        }
        for (int i = 0; i < 15; i++) {
            if (roundIndex < 2) {
                cellStates[i] = 2;
            } else {
                cellStates[i] = 0;
            }
        }
        enterPhase(0, true);
        updateRanks();
        chooseWagers();
    }

    private static void updateRanks() {
        solventPlayers = 0;
        for (int i = 0; i < slotCount; i++) {
            if (slotStates[i][12] > 0) {
                solventPlayers++;
            }
            int rank = 1;
            for (int j = 0; j < slotCount; j++) {
                if (slotStates[i][12] < slotStates[j][12]) {
                    rank++;
                }
            }
            slotStates[i][16] = rank;
        }
        int position = 0;
        for (int rank = 3; rank >= 1; rank--) {
            for (int i = slotCount - 1; i >= 0; i--) {
                if (slotStates[i][16] == rank) {
                    rankOrder[position] = i;
                    position++;
                }
            }
        }
    }

    final void onResume() {
        soundPlayer.stopPlayback();
        dialogTimer = 0;
        startOffset = 0;
        endOffset = 0;
        paused = false;
        caption = "";
        highlightMode = 0;
        if (settings[8] > 0) {
            menuPage = savedSettings[3];
        } else {
            animFrame = spinCount;
        }
        readTail = -1;
        if (stageData == null) {
            stageData = readResource(7168 + historyIndex);
            trimCache();
        }
        byte[] data = stageData;
        readOffset = animFrame;
        // Each block is a round name followed by five questions
        int nameIndex = 0;
        int titleIndex = 0;
        int inBlock = 5;
        for (int i = 0; i < 38; i++) {
            if (inBlock < 5) {
                roundTitles[titleIndex] = readLine(data);
                roundLabels[titleIndex] = readLine(data);
                for (int j = 0; j < 4; j++) {
                    moveLabels[titleIndex][j] = readLine(data);
                }
                titleIndex++;
                inBlock++;
            } else {
                roundNames[nameIndex] = readLine(data);
                nameIndex++;
                inBlock = 0;
            }
        }
        if (menuPage != 2) {
            spinCount = readOffset;
        }
        writeIntAt(settings, 10, animFrame);
        writeIntAt(settings, 14, spinCount);
        settings[9] = (byte) energy;
        resultShown[2] = false;
        resultShown[1] = false;
        resultShown[0] = false;
        if (settings[8] > 0) {
            roundIndex = savedSettings[0];
            totalScore = savedSettings[1];
            currentMode = savedSettings[2];
            menuPage = savedSettings[3];
            slotCount = savedSettings[4];
            finalCell = savedSettings[5];
            finalCell2 = savedSettings[6];
            turnsLeft = savedSettings[7];
            cursorX = savedSettings[8];
            cursorRow = savedSettings[9];
            menuIndex = savedSettings[10];
            activeSlot = savedSettings[11];
            selectionMade = savedSettings[12] == 1;
            layerMask = savedSettings[13];
            wagerActive = savedSettings[15] == 1;
            highlightMode = savedSettings[18];
            setSoftKeys(savedSettings[16], savedSettings[17]);
            gameClock = readIntAt(savedSettings, 38);
            lastCursorX = cursorX;
            lastCursorRow = cursorRow;
            System.arraycopy(savedSettings, 19, answerOrder, 0, 4);
            System.arraycopy(savedSettings, 23, cellStates, 0, 15);
            int position = 54;
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 24; j++) {
                    slotStates[i][j] = readIntAt(savedSettings, position);
                    position += 4;
                }
                resultShown[i] = 1 == readIntAt(savedSettings, position);
                position += 4;
            }
            enterPhase(currentMode, false);
            updateRanks();
            chooseBuzzTimes();
            chooseWagers();
            for (int i = 1; i < slotCount; i++) {
                panelSets[i] = createPanels(slotStates[i][2], slotStates[i][4], slotStates[i][3], slotStates[i][5], slotStates[i][7], slotStates[i][6],
                        slotStates[i][8] == 1);
            }
        } else {
            for (int i = 0; i < 4; i++) {
                answerOrder[i] = (byte) i;
            }
            shuffleAnswers();
            savedSettings = new byte[354];
            roundIndex = -1;
            slotStates[0][12] = 0;
            for (int i = 0; i < slotCount; i++) {
                for (int j = 0; j < 24; j++) {
                    slotStates[i][j] = 0;
                }
                slotStates[i][9] = 15 * difficulty + randomBelow(11);
                slotStates[i][10] = 40 + 10 * difficulty + randomBelow(11);
                if (i > 0) {
                    panelSets[i] = buildPanels(i);
                }
            }
            totalScore = 0;
            energy--;
            settings[9] = (byte) energy;
            startNextRound();
            saveSettings();
            if (!demoMode) {
                saveGame();
            }
        }
        clearSlots();
    }

    private static void setCaption(String text) {
        caption = text;
        pendingFlags |= 8;
    }

    private static int roundPrize(int row) {
        return (row + 1) * 200 * (roundIndex + 1);
    }

    private void findFirstCell() {
        for (int row = cursorRow; row < 5; row++) {
            if (cellValue(cursorX, row) == 1) {
                cursorRow = row;
                setCaption(roundName(cursorX));
                return;
            }
        }
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 5; row++) {
                if (cellValue(col, row) == 1) {
                    cursorX = col;
                    cursorRow = row;
                    setCaption(roundName(col));
                    return;
                }
            }
        }
    }

    private void clearSavedGame() {
        savedSettings = null;
        settings[8] = 0;
    }

    final void prepareSave() {
        savedSettings = new byte[354];
        savedSettings[0] = (byte) roundIndex;
        savedSettings[1] = (byte) totalScore;
        savedSettings[2] = (byte) currentMode;
        savedSettings[3] = (byte) menuPage;
        savedSettings[4] = (byte) slotCount;
        savedSettings[5] = (byte) finalCell;
        savedSettings[6] = (byte) finalCell2;
        savedSettings[7] = (byte) turnsLeft;
        savedSettings[8] = (byte) cursorX;
        savedSettings[9] = (byte) cursorRow;
        savedSettings[10] = (byte) menuIndex;
        savedSettings[11] = (byte) activeSlot;
        savedSettings[12] = (byte) (selectionMade ? 1 : 0);
        savedSettings[13] = (byte) layerMask;
        savedSettings[14] = 0;
        savedSettings[15] = (byte) (wagerActive ? 1 : 0);
        savedSettings[16] = (byte) savedSoftKeyLeft;
        savedSettings[17] = (byte) savedSoftKeyRight;
        savedSettings[18] = (byte) highlightMode;
        writeIntAt(savedSettings, 38, gameClock);
        System.arraycopy(answerOrder, 0, savedSettings, 19, 4);
        System.arraycopy(cellStates, 0, savedSettings, 23, 15);
        int position = 54;
        for (int i = 0; i < 3; i++) {
            // Undo a final-round result that is shown but not yet confirmed
            if (currentMode == 21 && scoreApplied[i]) {
                if (slotStates[i][14] == 1 && scoreApplied[i]) {
                    slotStates[i][12] -= slotStates[i][15];
                } else if (scoreApplied[i] && slotStates[i][12] >= 0 && slotStates[i][14] == 0) {
                    slotStates[i][12] += slotStates[i][15];
                    scoreApplied[i] = false;
                }
            }
            for (int j = 0; j < 24; j++) {
                writeIntAt(savedSettings, position, slotStates[i][j]);
                position += 4;
            }
            writeIntAt(savedSettings, position, resultShown[i] ? 1 : 0);
            position += 4;
        }
    }

    final String formatScore(int value) {
        int abs = Math.abs(value);
        String symbol = currencySymbol;
        if (value < 0) {
            symbol = new StringBuffer().append("-").append(currencySymbol).toString();
        }
        return insertAmount(symbol, formatNumber(abs));
    }

    private void buildScoreTable() {
        hintTexts = new String[6];
        int row = 0;
        for (int i = 0; i < 6; i++) {
            if (slotCount > 1 || i != 1 && i != 2) {
                stringTable[row] = loadText(i + 87);
                row++;
            }
        }
        int firstRound = slotStates[0][22];
        int secondRound = slotStates[0][23] - firstRound;
        int total = slotStates[0][12];
        int index = 0;
        hintTexts[index++] = formatScore(total);
        if (slotCount > 1) {
            hintTexts[index++] = formatScore(slotStates[1][12]);
            hintTexts[index++] = formatScore(slotStates[2][12]);
        }
        hintTexts[index++] = formatScore(firstRound);
        hintTexts[index++] = formatScore(secondRound);
        hintTexts[index] = formatScore(total - firstRound - secondRound);
        lineCount = slotCount > 1 ? 6 : 4;
        lineScroll = 0;
        atEndOfText = false;
        if (hintsEnabled && showValues) {
            int cheatIndex = 0;
            String bet = formatScore(-999999);
            hintTexts[cheatIndex++] = bet;
            if (slotCount > 1) {
                hintTexts[cheatIndex++] = bet;
                hintTexts[cheatIndex++] = bet;
            }
            hintTexts[cheatIndex++] = bet;
            hintTexts[cheatIndex++] = bet;
            hintTexts[cheatIndex] = bet;
            energy = 0;
        }
        scrollLengths = new int[6];
        scrollOffsets = new int[6];
        for (int i = 0; i < 6; i++) {
            if (stringTable[i] != null && hintTexts[i] != null) {
                setFont(0, false);
                int available = 228 - measureText(hintTexts[i]) - 5;
                if (measureText(stringTable[i]) > available) {
                    for (int length = stringTable[i].length() - 1; length >= 0; length--) {
                        if (measureText(stringTable[i].substring(0, length)) <= available) {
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
        if (randomBelow(100) < 80) {
            return;
        }
        int pick = randomBelow(turnsLeft);
        for (int col = 0; col < 3; col++) {
            for (int row = 0; row < 5; row++) {
                if (cellValue(col, row) == 1 && --pick < 0) {
                    cursorX = col;
                    cursorRow = row;
                    return;
                }
            }
        }
    }

    private static void chooseWagers() {
        for (int i = 1; i < slotCount; i++) {
            if (!resultShown[i]) {
                if (slotStates[i][16] == 1) {
                    // The leader bets enough to stay ahead of the runner-up
                    int runnerUp = rankOrder[1];
                    int money = slotStates[i][12];
                    int rivalMoney;
                    if ((rivalMoney = slotStates[runnerUp][12]) > 0) {
                        slotStates[i][15] = (rivalMoney << 1) + 1 - money;
                    } else {
                        slotStates[i][15] = money * slotStates[i][10] / 40;
                    }
                    slotStates[i][15] = Math.min(slotStates[i][12], Math.max(0, slotStates[i][15]));
                } else {
                    int choice;
                    if ((choice = randomBelow(3)) == 0) {
                        slotStates[i][15] = slotStates[i][12];
                    } else if (choice == 1) {
                        slotStates[i][15] = 0;
                    } else {
                        int hundreds;
                        if ((hundreds = slotStates[i][12] / 100) == 0) {
                            slotStates[i][15] = 0;
                        } else {
                            slotStates[i][15] = randomBelow(hundreds) * 100;
                        }
                    }
                }
            }
        }
    }

    private static void chooseFinalWagers() {
        for (int i = 1; i < slotCount; i++) {
            int limit = (roundIndex + 1) * 1000;
            if (slotStates[i][12] <= limit) {
                if (randomBelow(2) == 0) {
                    slotStates[i][15] = limit;
                } else {
                    slotStates[i][15] = randomBelow(limit / 100) * 100;
                }
            } else {
                int choice;
                if ((choice = randomBelow(3)) == 0) {
                    slotStates[i][15] = slotStates[i][12];
                } else if (choice == 1) {
                    slotStates[i][15] = 5;
                } else {
                    int hundreds = slotStates[i][12] / 100;
                    slotStates[i][15] = randomBelow(hundreds) * 100;
                }
            }
        }
    }

    private static void chooseBuzzTimes() {
        for (int i = 1; i < slotCount; i++) {
            int speed = slotStates[i][9];
            int accuracy = slotStates[i][10];
            if (randomBelow(100) <= accuracy) {
                buzzTimes[i] = 5000 + randomBelow(1600) * (100 - speed) / 100;
            } else {
                buzzTimes[i] = 500000;
            }
        }
    }

    private boolean checkBuzzers() {
        int first = -1;
        int firstTime = 0;
        for (int i = 1; i < slotCount; i++) {
            int time;
            if ((time = buzzTimes[i]) <= dialogTimer && slotStates[i][13] < 0 && (first < 0 || time < firstTime)) {
                first = i;
                firstTime = time;
                setSlotState(i, (short) 9);
                if (!selectionMade) {
                    activeSlot = i;
                    selectionMade = true;
                    startOffset = 0;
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
        int skill = slotStates[activeSlot][9];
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
        int answer;
        boolean free;
        do {
            answer = 1 + randomBelow(3);
            free = true;
            for (int i = 0; i < slotCount; i++) {
                if (slotStates[i][13] == answer) {
                    free = false;
                }
            }
        } while (!free);
        return answer;
    }

    final void drawOverlay(Graphics graphics) {
        fullRedraw |= (timeoutTicks == 13 || timeoutTicks == 12) && paused;
        if (paused && !fullRedraw) {
            return;
        }
        if (fullRedraw) {
            pendingFlags = 16777215;
        }
        resetClip(graphics);
        prevLayerMask = layerMask;
        if (isFlagSet(16)) {
            if (!fullRedraw) {
                graphics.setClip(0, 0, 240, 270);
            }
            drawBoardBackground(graphics);
            stateFlags |= 0x10;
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
        if (currentMode == 3 && lastCursorX >= 0 && lastCursorX != cursorX) {
            // Slide the caption banner when the column changes
            int slide = 240 * cursorFadeTime / 300;
            if (lastCursorX < cursorX) {
                slide = -slide;
            }
            if (Math.abs(lastCursorX - cursorX) > 1) {
                slide = -slide;
            }
            drawBanner(graphics, roundName(lastCursorX), slide, true);
            drawBanner(graphics, caption, slide - 240, true);
            if (slide > 0) {
                drawBanner(graphics, roundName(lastCursorX), slide, true);
                drawBanner(graphics, caption, slide - 240, true);
            } else {
                drawBanner(graphics, roundName(lastCursorX), slide, true);
                drawBanner(graphics, caption, slide + 240, true);
            }
        } else if (isFlagSet(8)) {
            drawBanner(graphics, caption, 0, true);
        }
        if (!hasFlagX10(16)) {
            graphics.setClip(0, 203, 240, 67);
            drawBoardBackground(graphics);
            resetClip(graphics);
        }
        for (int i = 0; i < 3; i++) {
            if (i < slotCount) {
                graphics.setClip(0, 203, 240, 67);
                drawPlayer(graphics, i, scoreColumnX[i], 275);
                resetClip(graphics);
            }
            if (fullRedraw || isFlagSet(512 << i)) {
                drawAnimation(graphics, hudSprites, 10, scoreColumnX[i], 275, 0);
                if (i < slotCount) {
                    int score = slotStates[i][12];
                    String text = formatScore(score);
                    int x = scoreColumnX[i];
                    if (score >= 0) {
                        setFont(3, false);
                        drawLabel(graphics, text, x, 280, textY);
                    } else {
                        bottomSprites[8].draw(graphics, x, 275, 0);
                        setFont(3, true);
                        drawLabel(graphics, text, scoreColumnX[i], 280, textY);
                    }
                    if (highlightMode == 1 && totalScore == i || highlightMode == 2 && activeSlot == i) {
                        drawAnimation(graphics, hudSprites, 22, x, 275, 0);
                    }
                }
            }
        }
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
                        bottomSprites[0].draw(graphics, x, y, 0);
                        bottomSprites[1].draw(graphics, x, y, 0);
                        if (currentMode == 3) {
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
                        if ((state = cellValue(col, row)) == 1) {
                            drawLabel(graphics, insertNumber(currencySymbol, roundPrize(row)), x + 30, y + 8, textY);
                        } else if (state == 2 || state == 3) {
                            bottomSprites[6].draw(graphics, x, 34 + row * 29, 0);
                            int frame = 3;
                            if (state == 3) {
                                frame = 7;
                            }
                            if (roundIndex == 1) {
                                frame = 4;
                            } else if (roundIndex == 2) {
                                frame = 5;
                            }
                            bottomSprites[frame].draw(graphics, x, 34 + row * 29, 0);
                        }
                    }
                }
            }
            fadeCursorX = -1;
        }
        if (hasLayer(256)) {
            // Spinning card that flies from the chosen cell to the screen centre
            graphics.setClip(0, 29, 240, 150);
            int angle = dialogTimer * 360 / 1000;
            int radius = 14 + dialogTimer * 50 / 1000;
            int dx = cosDegrees(angle) * radius >> 8;
            int dy = sinDegrees(angle) * radius >> 8;
            int slant = dx / 3;
            int startLeft = 30 + cursorX * 60;
            int startRight = 30 + cursorX * 60 + 60;
            int startY = 34 + cursorRow * 29 + 14;
            int left = startLeft + dialogTimer * (10 - startLeft) / 1000;
            int right = startRight + dialogTimer * (230 - startRight) / 1000;
            int centerY = startY + dialogTimer * (100 - startY) / 1000;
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
        } else if (!hasLayer(1) && (currentMode != 8 || !isFlagSet(4096))) {
            if (hasLayer(4)) {
                drawPanel(graphics, 0, true, false);
                setFont(0, true);
                if (!paused) {
                    drawAnswerCursor(graphics);
                    int y = 44;
                    for (int i = 0; i < 4; i++) {
                        String answer;
                        if (currentMode == 20) {
                            answer = moveLabel(0, 0, answerOrder[i]);
                        } else {
                            answer = moveLabel(cursorX, cursorRow, answerOrder[i]);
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
            drawAnimation(graphics, resultSprites, 13, 0, 0, 0);
        }
    }

    private void drawHLine(Graphics graphics, int x1, int y, int color) {
        graphics.setColor(color);
        graphics.drawLine(30 + x1, y, x1 + 211, y);
    }

    final String[] splitText(String str) {
        int total = measureText(str);
        String[] strArr = new String[2];
        int lastSpace = 0;
        int splitAt = 0;
        int lastWidth = 0;
        int remaining = 0;
        int width = 0;
        for (int i = 0; i < str.length(); i++) {
            char charAt = str.charAt(i);
            width += charWidth(charAt);
            if (charAt == ' ') {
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
            strArr[0] = str.substring(0, lastSpace);
            strArr[1] = str.substring(lastSpace, str.length());
        } else {
            strArr[0] = str.substring(0, splitAt);
            strArr[1] = str.substring(splitAt, str.length());
        }
        return strArr;
    }

    private void drawBanner(Graphics graphics, String text, int x, boolean highlight) {
        bottomSprites[0].draw(graphics, x, 0, 0);
        bottomSprites[1].draw(graphics, x + 240 - 60, 0, 0);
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
            drawLabel(graphics, parts[0], x + 120, 3, textY);
            drawLabel(graphics, parts[1], x + 120, 14, textY);
            return;
        }
        drawLabel(graphics, text, x + 120, 9, textY);
    }

    private void drawBoardBackground(Graphics graphics) {
        drawSpriteRange(graphics, boardSprites, 0, 5, 0, 29, 0);
        drawSpriteRange(graphics, boardSprites, 0, 5, 240, 29, 2);
        if (!hasLayer(1024)) {
            for (int i = 0; i < 3; i++) {
                int x = 30 + i * 60;
                bottomSprites[0].draw(graphics, x, 150, 0);
                bottomSprites[1].draw(graphics, x, 150, 0);
            }
        }
    }

    private void drawPlayer(Graphics graphics, int player, int x, int y) {
        drawAnimation(graphics, panelSets[player], player, x, y, 0);
    }

    private void drawZoom(Graphics graphics) {
        int percent = dialogTimer * 100 / 750;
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
        drawTriangle(graphics, x1, y1, x2, y2, x4, y4);
        drawTriangle(graphics, x4, y4, x2, y2, x3, y3);
    }

    private void drawPanel(Graphics graphics, int x, boolean fill, boolean noFrame) {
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
            int hOffset = 113 - 226 * endOffset / 1200;
            int vOffset = 68 - 136 * endOffset / 1200;
            int h1;
            int h2;
            int v1;
            int v2;
            Image first;
            Image second;
            Image third;
            Image fourth;
            if (endOffset < 1200) {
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
            graphics.drawImage(first, x + 7 + h1, 36, textY);
            graphics.drawImage(second, x + 7 + h2, 36, textY);
            graphics.drawImage(third, x + 230, v1 + 36, imageAnchor);
            graphics.drawImage(fourth, x + 230, v2 + 36, imageAnchor);
            graphics.drawImage(second, x + 233 - h1, 169, textY);
            graphics.drawImage(first, x + 233 - h2, 169, textY);
            graphics.drawImage(fourth, x + 7, 169 - v1, imageAnchor);
            graphics.drawImage(third, x + 7, 169 - v2, imageAnchor);
        }
    }

    private void drawDialog(Graphics graphics) {
        drawPanel(graphics, 0, true, !isFlagSet(4096));
        if (hasLayer(64)) {
            setTextArea(14, 42, 212, 92, dialogScroll, dialogLineCount);
            boolean singleButton = currentMode == 13 || currentMode == 19;
            int first;
            int second;
            if (menuIndex != 0 && !singleButton) {
                first = 21;
                second = 20;
            } else {
                first = 20;
                second = 21;
            }
            drawAnimation(graphics, labelSprites, first, 67, 146, 0);
            if (!singleButton) {
                drawAnimation(graphics, labelSprites, second, 173, 146, 0);
            }
            setFont(0, true);
            drawLabel(graphics, loadText(96), 67, 147, textY);
            if (!singleButton) {
                drawLabel(graphics, loadText(95), 173, 147, textY);
            }
        } else {
            setTextArea(14, 42, 212, 114, dialogScroll, dialogLineCount);
        }
        if (isFlagSet(4096) && (!paused || currentMode != 6 && currentMode != 5 && currentMode != 13 && currentMode != 19 && currentMode != 20)) {
            drawScrollText(graphics, dialogLines, 0, true);
            dialogAtEnd = atEndOfText;
        }
        endTextArea();
    }

    private void drawTitlePanel(Graphics graphics) {
        drawTitleAt(graphics, 0);
    }

    private void drawTitleAt(Graphics graphics, int x) {
        drawPanel(graphics, x, false, false);
        resetClip(graphics);
        drawAnimation(graphics, leftSprites, 23, x, 29, 0);
        drawAnimation(graphics, rightSprites, 24, x, 29, 0);
    }

    private void drawAnswerText(Graphics graphics, String text, int y) {
        if (measureText(text) < 214) {
            drawLabel(graphics, text, 120, y + 7, textY);
            return;
        }
        String[] parts = splitText(text);
        drawLabel(graphics, parts[0], 120, y + 1, textY);
        drawLabel(graphics, parts[1], 120, y + 13, textY);
    }

    private void drawAnswerCursor(Graphics graphics) {
        drawAnimation(graphics, labelSprites, 19, 120, cursorY, 0);
    }

    private void drawWagerPanel(Graphics graphics) {
        drawPanel(graphics, 0, true, false);
        setFont(0, true);
        drawAnswerCursor(graphics);
        drawLabel(graphics, loadText(114), 120, 51, textY);
        int wager = slotStates[0][15];
        int limit = slotStates[0][12];
        if (currentMode == 12) {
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
        drawAnswerText(graphics, new StringBuffer().append(insertAmount(loadText(currentMode == 18 ? 116 : 117), formatNumber(limit))).append(")").toString(), 119);
    }

    private void drawCategoryPanel(Graphics graphics, int x, String text) {
        resetClip(graphics);
        drawPanel(graphics, x, true, false);
        setFont(0, true);
        if (measureText(text) > 230) {
            String[] parts = splitText(text);
            drawLabel(graphics, parts[0], x + 120, 75, textY);
            drawLabel(graphics, parts[1], x + 120, 99, textY);
            return;
        }
        drawLabel(graphics, text, x + 120, 91, textY);
    }

    private void drawIntro(Graphics graphics) {
        String name = roundNames[roundIndex * 3 + introStep];
        if (introPhase == 0) {
            drawTitleAt(graphics, 0);
            return;
        }
        if (introPhase == 1) {
            drawCategoryPanel(graphics, 0, name);
            return;
        }
        int x = -240 * dialogTimer / 600;
        drawTitleAt(graphics, x + 240);
        drawCategoryPanel(graphics, x, name);
    }

    private void drawCellHighlight(Graphics graphics, int x, int y, int fade) {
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

    final boolean isSelectionReady() {
        switch (progress) {
            case 0:
                break;
            case 1:
                selectTexts(5125);
                historyEntries = new String[menuIndices.length];
                recentItems = new Vector();
                for (int i = 0; i < menuIndices.length; i++) {
                    historyEntries[i] = loadText(menuIndices[i]);
                    if (i < MENU_COUNT) {
                        recentItems.addElement(historyEntries[i]);
                    }
                }
                break;
            case 2:
                try {
                    introImage = Image.createImage("/s.png");
                } catch (IOException e) {
                }
                arrowSprites = loadSprites(1039);
                uiSprites = loadSprites(1040);
                break;
            case 3:
                backgroundImage = loadImage(1054);
                break;
            case 4: {
                fontTable[0] = new BitmapFont("font_normal");
                int[] iArr = {1929625, 2127262, 2390179, 2859225, 6068405, 9287628, 11195110, 13887730, 15264240,
                        16448764, 16777215};
                int[] iArr2 = {395339, 658257, 921944, 3027083, 3619216, 7698098, 10790349, 13619172, 14737646,
                        16382460, 16777215};
                fontTable[0].setPalette(iArr, iArr2);
                break;
            }
            default:
                return true;
        }
        progress++;
        return false;
    }

    final void drawResult(Graphics graphics) {
        if (progress <= 4) {
            clearScreen(graphics);
            graphics.setColor(2130667);
            graphics.drawRect(60, 150, 120, 20);
            graphics.setColor(2927335);
            graphics.fillRect(61, 151, 120 / (4 - progress + 1) - 1, 19);
            return;
        }
        Vector items = recentItems;
        drawPanel(graphics, true);
        setFont(0, false);
        for (int i = 0; i < items.size(); i++) {
            String item = (String) items.elementAt(i);
            int width = measureText(item);
            int x = 120 - (width >> 1);
            int y = 177 + i * (lineHeight() + 5);
            drawLabel(graphics, item, x, y, 0);
            if (historyCursor == i) {
                int gap = arrowSprites[0].width + 5;
                arrowSprites[0].draw(graphics, x - gap, y + 6, 0);
                arrowSprites[0].draw(graphics, x + width + gap, y + 6, 2);
            }
        }
    }

    final void drawPanel(Graphics graphics, boolean withBackground) {
        if (withBackground) {
            drawBackground(graphics);
        }
        fillGradientRect(graphics, 6, 147, 114, 178 - backgroundImage.getHeight() - 4, 2130667, 2927335);
        fillGradientRect(graphics, 120, 147, 120, 178 - backgroundImage.getHeight() - 4, 2927335, 2130667);
        graphics.setClip(0, 147, 240, 178 - backgroundImage.getHeight() - 4);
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
        int index;
        if ((index = text.indexOf(currencySymbol)) >= 0) {
            if (4 == historyIndex) {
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
        if (scratchBuffer == null) {
            return null;
        }
        byte[] data = new byte[sectionLengths[section]];
        System.arraycopy(scratchBuffer, sectionOffsets[section], data, 0, data.length);
        trimCache();
        return data;
    }

    public final boolean saveRecord(int section, byte[] data) {
        System.arraycopy(data, 0, scratchBuffer, sectionOffsets[section], sectionLengths[section]);
        return writeBlock(historyIndex, scratchBuffer);
    }
}
