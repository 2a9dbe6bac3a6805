/*
 * Abstract canvas that runs the app's screens as a state machine and leaves game content, loading
 * steps and most drawing to subclasses through the abstract hooks at the end. Each frame, update()
 * reads input and advances screenState: from language choice, to loading, then a splash image, a
 * logo, menus, game loading and play. paint() draws whatever that state needs. Menu screens and
 * items come from two byte tables that loadScreens cuts out of one resource. showScreen applies a
 * screen's layout and commands, and handleCommand and activateSelection carry out key presses.
 * Almost all state is static and shared: the settings byte array persisted as record 1, avatar
 * widgets rebuilt by recolouring image data, wrapped text lines with their scroll position, and
 * the demo timer.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Subclasses must implement every abstract hook below. update() and paint() call them in the order
 * their own state tests run, so a hook can rely on the state values set just before it.
 */
public abstract class GameScreen2 extends AppCanvas {
    /**
     * Set by changeState only when the state really changes.
     */
    boolean redrawNeeded;
    /**
     * The anchors are ORed Graphics flags passed to drawImage and drawLabel. anchorCenter pairs
     * HCENTER with VCENTER, so its y is the middle of the text.
     */
    static int anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
    static int anchorTopLeft = Graphics.TOP | Graphics.LEFT;
    private static int anchorTopRight = Graphics.TOP | Graphics.RIGHT;
    private static int anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
    static int anchorLeftCenter = Graphics.LEFT | Graphics.VCENTER;
    static Image splashImage;
    /**
     * Index into languageNames. The language list in update() keeps it between 0 and
     * languageTextIds.length - 1.
     */
    static int language = 0;
    /**
     * Only the length of this table is used here. It is the number of languages the list can step
     * through.
     */
    static final int[] languageTextIds = {
            0, 1, 2, 3, 4
    };
    static final int LANGUAGE_ROWS = languageTextIds.length;
    static String[] languageNames;
    /**
     * Visible window of language names. update() slides it by removing a name at one end and
     * adding the next one at the other end.
     */
    Vector languageRows;
    /**
     * Row of the highlighted language inside the visible window.
     */
    int languageCursor = 0;
    static int frameCounter = 0;
    /**
     * One row per skin tone, holding hue, saturation and lightness shifts in columns 0 to 2, as
     * loadFace reads them.
     */
    static short[][] skinToneRules;
    /**
     * One row per gender and colour pair at gender * 12 + colour. Columns 0 to 4 are the hue,
     * saturation and lightness shifts and the contrast low and high bounds.
     */
    static short[][] outfitColourRules;
    /**
     * State values handled here: 0 or below leads to 8 (language list), 1 is loading, 7 shows
     * splashImage, 2 the logo, 3 the menus, 4 game loading, 5 the game and 6 menu loading.
     */
    static int screenState = 0;
    static int gamePhase;
    static int difficulty;
    static int gameType = 0;
    /**
     * Set to 10 when the demo time runs out.
     */
    static int menuState;
    /**
     * Reset by showScreen and advanced by frameTime in updateInput.
     */
    static int menuStateTime;
    /**
     * Time since a direction last fired. A held direction repeats only after this passes the delay
     * given to hasKeyPressed.
     */
    static int keyRepeatTimer;
    /**
     * paint draws nothing in the loading state while this is 0 or less. The progress bar shows
     * step progress - 1.
     */
    static int progress = 0;
    static int gameLoadStep = 0;
    static int menuLoadStep = 0;
    /**
     * Six steps, so drawProgress is given 5 as the last step.
     */
    private static int loadingSteps = 6;
    byte[] saveData = null;
    /**
     * Record 0 as written by saveGame. It is dropped when a fresh game starts.
     */
    byte[] savedGame = null;
    /**
     * Persisted as record 1. Bytes 0 to 6 describe the contestant: gender, outfit (-1 while none
     * has been made), outfit colour, face, skin tone, hair and long hair. Byte 8 is set once a
     * game has been saved, byte 9 mirrors gamesLeft, bytes 10 to 13 and 14 to 17 hold ints, and
     * bytes 18 to 61 are cleared when a new season starts.
     */
    byte[] settings = null;
    /**
     * Sticky: after one failed write, neither saveSettings nor saveGame tries again, and the sound
     * choice leads to screen 20.
     */
    private static boolean saveFailed;
    /**
     * Set by any avatar edit. Command 107 saves settings only when this is set.
     */
    private static boolean contestantChanged;
    /**
     * Set by startNewGame and cleared when the contestant editor is left normally. While set, the
     * play option first sends the player to screen 25.
     */
    static boolean contestantMissing;
    static Image loadingImageLeft;
    static Image loadingImageRight;
    static Widget[] logoSprites;
    static Image softKeyBarImage;
    /**
     * Three slots of avatar widgets. Slot 0 is the player and is rebuilt from settings.
     */
    static Widget[][] avatars = new Widget[3][];
    static Widget[] progressSprites;
    /**
     * Three rows of 24 ints, allocated in handleEvent(0). Column 1 holds the animation state, and
     * columns 2 to 8 hold gender, outfit, face, hair, outfit colour, skin tone and long hair.
     */
    static int[][] players;
    static int chooser;
    static boolean opponentChooses;
    static int playerCount;
    /**
     * Screen shown after the contestant editor closes or menu loading finishes.
     */
    static int returnScreen;
    /**
     * When set, paint redraws the soft key bar even without a full redraw.
     */
    private static boolean softKeysChanged;
    static int layerMask = 0;
    /**
     * Bit 1 forces a full redraw in paint. It is reloaded from boardFlags on every game tick.
     */
    static int pendingFlags;
    static int drawnFlags;
    static int boardFlags;
    /**
     * Time since the last frame, taken from frameDelta at the start of every update().
     */
    static int frameTime;
    static int phaseTime;
    static int selectTime;
    static int borderTime;
    /**
     * Text ids of the soft key labels. A value of 0 or below draws no label.
     */
    private static int softKeyRight = -1;
    private static int softKeyLeft = -1;
    /**
     * Copies of the soft keys taken by pauseGame, because showScreen(5) replaces them with the
     * pause screen's own.
     */
    static int savedSoftKeyLeft = 0;
    static int savedSoftKeyRight = 0;
    private static Random random;
    byte[] clueData;
    int clueOffset;
    int gameClock;
    int nextClueOffset;
    /**
     * Games left in the current season, starting at 20 and mirrored in settings[9]. At 0,
     * askNextGame ends the season.
     */
    int gamesLeft;
    static String[] screenLines;
    /**
     * Number of wrapped lines in use, set by wrapTextLines and setDialogArea.
     */
    static int lineCount;
    /**
     * Index of the first line drawn. scrollText moves it by one line at a time.
     */
    static int lineScroll;
    /**
     * Set by drawScrollText when the last line is on screen, which stops scrolling down.
     */
    static boolean atEndOfText;
    /**
     * Text used for token id -1 in wrapTextLines.
     */
    static String dialogText;
    /**
     * Optional right-aligned value per line. When non-null, labels are drawn left-aligned instead
     * of centred.
     */
    static String[] valueTexts;
    /**
     * Nine bytes per screen: title, kind, first item, last item, soft keys packed as two nibbles,
     * left command, right command, and the fire command in byte 8.
     */
    private static byte[] screens;
    /**
     * Four bytes per item: text id, operation, argument, and flags. Bit 1 of the flags marks items
     * that are drawn and selectable.
     */
    static byte[] items;
    /**
     * Text panel geometry in pixels, set by showScreen per screen kind.
     */
    static int leftMargin;
    private static int topMargin;
    static int textWidth;
    private static int panelHeight;
    static int screenTitle;
    static int screenIndex;
    static int selectedItem;
    /**
     * Layout kind read from byte 1 of the screen record. It decides the panel geometry and whether
     * the screen scrolls text.
     */
    static int screenKind = -1;
    static int firstItem;
    static int lastItem;
    private static int leftCommand;
    private static int rightCommand;
    /**
     * Command run by the fire key. The value 100 means the highlighted item is activated instead.
     */
    private static int fireCommand;
    /**
     * True for kinds 1, 2, 4, 5 and 6. Up and down then scroll text, and keys repeat faster.
     */
    static boolean textScreen = false;
    /**
     * Copies kept by setDialogArea for restoreTextArea.
     */
    private static int savedLeftMargin;
    private static int savedTopMargin;
    private static int savedTextWidth;
    private static int savedPanelHeight;
    private static int savedLineScroll;
    private static int savedLineCount;
    public static String VERSION = "1.0.0";
    /**
     * Demo exit confirmation: the first press on item 0 sets it and shows the notice, and the next
     * confirms.
     */
    public static boolean pendingExit = false;
    /**
     * Demo pause notice. While set, command 104 is treated as 112.
     */
    public static boolean pausePending = false;
    public static boolean cheatsEnabled = false;
    public static boolean cheatRight = false;
    public static boolean cheatWrong = false;
    public static boolean cheatValues = false;
    /**
     * Cleared the first time showScreen runs in demo mode, which selects nothing (-1) on that
     * screen.
     */
    private static boolean firstRun = true;
    /**
     * Per-line length and offset of a sliding window that drawScrollText moves across long lines.
     * A null array or a length of 0 or less means the line is drawn whole.
     */
    static int[] scrollLengths;
    static int[] scrollOffsets;
    static boolean paused;
    /**
     * Number of finished clips per player slot since its last state change. Above 5, updatePlayers
     * widens its random choices.
     */
    private int[] animationCounts;
    /**
     * 60000 ms, that is 60 seconds of play before the demo stops.
     */
    public static long DEMO_DURATION_MS = 60000L;
    /**
     * Time play started in demo mode. A value of 0 means the timer is not running.
     */
    private static long demoStartMillis = 0;
    private static long nowMillis = 0;
    private static boolean demoOver = false;
    private static long pauseStartMillis = 0;
    private static boolean seasonOver = false;

    /**
     * One animation counter for each of the three player slots.
     */
    public GameScreen2(MIDlet parent) {
        super(parent);
        animationCounts = new int[3];
    }

    /**
     * nextInt() % limit lies strictly between -limit and limit, so the absolute value is 0 to
     * limit - 1. random is created in handleEvent(0), so this must not run before that.
     */
    static int randomBelow(int limit) {
        return Math.abs(random.nextInt() % limit);
    }

    /**
     * Runs the entry work of the new state first: 5 starts the game and the demo clock, 3 shows
     * screen 0 and calls onShow, and 4 and 6 blank the soft keys. It then drops buffered input so
     * the key that caused the change is not seen again in the new state.
     */
    final void changeState(int newState) {
        switch (newState) {
            case 5:
                startGame();
                if (demoMode)
                    demoStartMillis = System.currentTimeMillis();
                break;
            case 3:
                updatePlayItem();
                showScreen(0);
                onShow();
                break;
            case 4:
            case 6:
                setSoftKeys(-1, -1);
                break;
        }
        flushInput();
        if (screenState != newState) {
            redrawNeeded = true;
            screenState = newState;
        }
        resetKeys();
    }

    /**
     * Wraps single steps only: any index at or past count becomes 0 and any negative index becomes
     * count - 1. With count 3, index 3 gives 0 and -1 gives 2.
     */
    static int wrapIndex(int index, int count) {
        if (index >= count) index = 0;
        if (index < 0) index = count - 1;
        return index;
    }

    /**
     * Fills the whole 240 by 320 canvas with black after widening the clip to cover it.
     */
    static void clearScreen(Graphics g) {
        g.setColor(0);
        g.setClip(0, 0, 240, 320);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Uses cos x = sin(x + 90). The loop brings results above 360 back into range, so 300 becomes
     * 390 and then 30. Negative inputs are not normalised.
     */
    static int cosDegrees(int deg) {
        deg += 90;
        while (deg > 360) deg -= 360;
        return sinDegrees(deg);
    }

    // fixed-point sine from a Taylor series, folded into the first quadrant
    static int sinDegrees(int deg) {
        // The sign comes from the half-turn: 0 to 180 is positive. The folding below then maps the
        // angle to 0..90, so 120 becomes 60, 200 becomes 20 and 300 becomes 60.
        boolean positive = deg <= 180;
        if (deg > 90) {
            if (deg < 270) {
                deg = 180 < deg ? deg - 180 : 180 - deg;
            } else {
                deg = 360 - deg;
            }
        }
        // Turns degrees into radians scaled by 256, because 180 maps to 804, about pi times 256.
        // The series x - x^3/6 + x^5/120 is then evaluated at that scale. For 90 degrees, angle is
        // 402, cube is 991, and the result is 402 - 165 + 20 = 257, close to 1.0 times 256.
        int angle = deg * 804 / 180;
        int cube = angle * angle * angle >> 16;
        int val = angle + (-cube / 6 + (cube * (angle * angle >> 8) / 120 >> 8));
        return positive ? val : -val;
    }

    /**
     * pct is a percentage from start to end, and integer division truncates. From (0,0) to
     * (200,100) at 25 gives (50,25).
     */
    static int[] lerpPoint(int x1, int y1, int x2, int y2, int pct) {
        int[] result = new int[2];
        result[0] = x1 + pct * (x2 - x1) / 100;
        result[1] = y1 + pct * (y2 - y1) / 100;
        return result;
    }

    /**
     * t is the weight of c1 out of 256: 256 gives c1, 0 gives c2. Each channel is (t * a + (256 -
     * t) * b) >> 8, with the shifts and masks keeping the channels in place. Red 0xFF0000 blended
     * with 0 at t = 128 gives 128 * 255 = 0x7F80, which masks to 0x7F0000.
     */
    static int blendColor(int c1, int c2, int t) {
        int inv = 256 - t;
        return (t * (c1 >> 16 & 0xff) + inv * (c2 >> 16 & 0xff) << 8 & 0xff0000)
                + (t * (c1 >> 8 & 0xff) + inv * (c2 >> 8 & 0xff) & 0xff00)
                + (t * (c1 & 0xff) + inv * (c2 & 0xff) >> 8);
    }

    static String formatNumber(int value) {
        // For 1234567, the length is 7. A comma goes in at index 4, giving 1234,567. i then jumps
        // to 7 and a comma goes in at index 1, giving 1,234,567.
        StringBuffer sb = new StringBuffer(Integer.toString(value));
        // each inserted comma moves the next group one place further from the end
        for (int i = 3; i < sb.length(); i++, i += 3)
            sb.insert(sb.length() - i, ',');
        return sb.toString();
    }

    /**
     * first and last are both inclusive.
     */
    public static void drawSpriteRange(Graphics g, Widget[] widgets, int first, int last, int x, int y, int anchor) {
        for (int i = first; i <= last; i++)
            widgets[i].draw(g, x, y, anchor);
    }

    /**
     * Big-endian, most significant byte first, so 0x01020304 is stored as 01 02 03 04.
     */
    static void writeIntAt(byte[] buf, int offset, int value) {
        for (int i = 3; i >= 0; i--) {
            buf[offset + i] = (byte) value;
            value >>= 8;
        }
    }

    /**
     * Reads len bytes big-endian as unsigned values. Two bytes FF F6 give 65526.
     */
    private static int readInt(byte[] buf, int offset, int len) {
        int result = 0;
        for (int i = 0; i < len; i++)
            result = (result << 8) | (buf[offset + i] & 0xff);
        return result;
    }

    /**
     * Reverses writeIntAt.
     */
    final int readIntAt(byte[] buf, int offset) {
        return readInt(buf, offset, 4);
    }

    static void playSound(int clip) {
        soundPlayer.play(clip);
    }

    /**
     * Fills arr row by row from two-byte big-endian values and returns the offset just past the
     * last one. The short cast restores the sign, so 65526 becomes -10.
     */
    final int readShorts(short[][] arr, int rows, int cols, byte[] buf, int offset) {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++) {
                arr[i][j] = (short) readInt(buf, offset, 2);
                offset += 2;
            }
        return offset;
    }

    final void saveSettings() {
        // Settings are record 1. Once saveFailed is set, this never writes again.
        if (!saveFailed) saveFailed |= !saveRecord(1, settings);
    }

    /**
     * prepareSave runs before the write of record 0. settings[8] is raised and settings saved only
     * while it is still 0, so later saves do not rewrite record 1.
     */
    final void saveGame() {
        prepareSave();
        if (!saveFailed) {
            saveFailed |= !saveRecord(0, savedGame);
            if (settings[8] == 0) {
                settings[8] = 1;
                saveSettings();
            }
        }
    }

    /**
     * settings[1] = -1 marks that no contestant has been made, and the season restarts with 20
     * games. When fresh is true, buildPlayerAvatar therefore takes the random path, which writes a
     * new contestant into settings[0..6].
     */
    final void startNewGame(boolean fresh) {
        clearSettings();
        settings[1] = -1;
        settings[7] = 1;
        clueOffset = 0;
        nextClueOffset = 0;
        settings[10] = 0;
        settings[14] = 0;
        gamesLeft = 20;
        settings[9] = 20;
        saveSettings();
        contestantMissing = true;
        if (fresh) {
            buildPlayerAvatar();
            savedGame = null;
            updatePlayItem();
        }
    }

    static void markContestantChanged() {
        contestantChanged = true;
    }

    /**
     * A stored contestant exists only when settings[1] is 0 or more. Otherwise a random one is
     * made for slot 0. Gender 0 uses animation 1025 and any other value uses 1024.
     */
    final void buildPlayerAvatar() {
        if (settings[1] >= 0) {
            avatars[0] = createAvatar(settings[0], settings[3], settings[1], settings[5], settings[4], settings[2], settings[6] == 1);
            startAnimation(0, settings[0] == 0 ? 1025 : 1024, 0);
            return;
        }
        avatars[0] = randomAvatar(0);
    }

    // shifts hue, saturation and lightness of each RGB triple, working in 16-bit fixed point
    private void shiftColors(byte[] pixels, int offset, int hueShift, int satShift, int lightShift) {
        // Triples start at byte 3 and continue while their start index is at most pixels.length -
        // offset, so the tail of the buffer is not changed. Each pass reads one RGB triple and
        // writes it back recoloured.
        for (int i = 3; i <= pixels.length - offset; i += 3) {
            byte[] rgb = new byte[]{pixels[i], pixels[i + 1], pixels[i + 2]};
            // Each channel is scaled by 256, so full intensity is 65280 and all HSL values below
            // use 65536 for 1.0.
            long red = (rgb[0] & 0xff) << 8;
            long green = (rgb[1] & 0xff) << 8;
            long blue = (rgb[2] & 0xff) << 8;
            long maxRgb = Math.max(red, Math.max(green, blue));
            long minRgb = Math.min(red, Math.min(green, blue));
            long[] hsl;
            // A grey pixel has no hue, so hsl stays null and the pixel is left unchanged,
            // including by the lightness shift.
            if (maxRgb == minRgb) {
                hsl = null;
            } else {
                long hue;
                if (maxRgb == red) {
                    // Hue runs from 0 to 65536 for a full turn. 10922 is one sixth, 21845 one
                    // third and 43690 two thirds, giving the standard sector offsets for a red,
                    // green or blue maximum. A negative red-sector hue is wrapped by adding a full
                    // turn.
                    hue = 10922L * (green - blue) / (maxRgb - minRgb);
                    if (green < blue) {
                        hue += 65536L;
                    }
                } else if (maxRgb == green) {
                    hue = 21845L + 10922L * (blue - red) / (maxRgb - minRgb);
                } else {
                    hue = 43690L + 10922L * (red - green) / (maxRgb - minRgb);
                }

                long lightness;
                long saturation;
                // Lightness is the mean of max and min. Saturation follows the HSL formula,
                // dividing by 2L below half lightness and by 2 - 2L above it, scaled to 65536.
                if ((lightness = maxRgb + minRgb >> 1) <= 32768L) {
                    saturation = (maxRgb - minRgb << 16) / (lightness << 1);
                } else {
                    saturation = (maxRgb - minRgb << 16) / (131072L - (lightness << 1));
                }

                hsl = new long[]{hue, saturation, lightness};
            }

            if (hsl != null) {
                // The shift is given in degrees and converted to the 65536 scale, so 90 becomes
                // 16384. It is wrapped once into range.
                hsl[0] += (hueShift << 16) / 360;
                if (hsl[0] < 0L) {
                    hsl[0] += 65536L;
                } else if (hsl[0] > 65536L) {
                    hsl[0] -= 65536L;
                }

                // Negative percentages scale saturation toward 0, and positive ones move it that
                // fraction of the way to full. With -50 the value halves, and with +50 it goes
                // halfway to 65536. The lightness shift below works the same way.
                if (satShift < 0) {
                    hsl[1] = hsl[1] * (satShift + 100) / 100L;
                } else {
                    hsl[1] += (65536L - hsl[1]) * satShift / 100L;
                }

                if (lightShift < 0) {
                    hsl[2] = hsl[2] * (lightShift + 100) / 100L;
                } else {
                    hsl[2] += (65536L - hsl[2]) * lightShift / 100L;
                }

                long hue = hsl[0];
                long sat = hsl[1];
                long light = hsl[2];
                long temp2;
                // temp2 and temp1 are the usual q and p of HSL to RGB conversion, with p = 2L - q.
                if (light < 32768L) {
                    temp2 = light * (sat + 65536L) >> 16;
                } else {
                    temp2 = light + sat - (light * sat >> 16);
                }

                long temp1 = (131072L * light >> 16) - temp2;
                long[] rgbTemp;
                (rgbTemp = new long[3])[0] = hue + 21845L;
                rgbTemp[1] = hue;
                rgbTemp[2] = hue - 21845L;

                for (int c = 0; c < 3; c++) {
                    if (rgbTemp[c] < 0L) {
                        rgbTemp[c] += 65536L;
                    } else if (rgbTemp[c] > 65536L) {
                        rgbTemp[c] -= 65536L;
                    }
                }

                byte[] result = new byte[3];
                for (int c = 0; c < 3; c++) {
                    // Piecewise channel curve: it rises from p to q over the first sixth (393216
                    // is 6 * 65536), holds q up to one half, falls back to p up to two thirds,
                    // then stays at p. The >> 8 returns to 8-bit values.
                    if (rgbTemp[c] < 10922L) {
                        rgbTemp[c] = temp1 + ((temp2 - temp1) * (393216L * rgbTemp[c] >> 16) >> 16);
                    } else if (rgbTemp[c] < 32768L) {
                        rgbTemp[c] = temp2;
                    } else if (rgbTemp[c] < 43690L) {
                        rgbTemp[c] = temp1 + ((temp2 - temp1) * ((43690L - rgbTemp[c]) * 393216L >> 16) >> 16);
                    } else {
                        rgbTemp[c] = temp1;
                    }
                    result[c] = (byte) (rgbTemp[c] >> 8);
                }

                pixels[i] = result[0];
                pixels[i + 1] = result[1];
                pixels[i + 2] = result[2];
            }
        }
    }

    // maps pixel brightness from [lo..hi] to [0..255]
    private static void adjustContrast(byte[] pixels, int offset, int end, int lo, int hi, int unused) {
        // A zero range returns at once. loadFace passes 0 and 0, so face data is never
        // contrast-adjusted.
        if (hi - lo == 0) return;
        int range = hi - lo;
        // Works on single bytes from index 3 up to end, not on triples. With lo 20 and hi 220, a
        // value of 120 becomes 100 * 255 / 200 = 127, and values at hi or above become -1, that is
        // 255.
        for (int i = 3; i < end; i++) {
            int val = pixels[i] & 0xFF;
            if (val <= lo) pixels[i] = 0;
            else if (val >= hi) pixels[i] = -1;
            else pixels[i] = (byte) ((val - lo) * 255 / range);
        }
    }

    // picks a random value not yet used in the given column by the earlier slots
    private static int pickUnusedRandom(int count, int column, int bound) {
        // Rerolls until no earlier slot from 0 to count - 1 holds the value in that column. It can
        // finish only while bound is greater than count. For slot 0 no check is made.
        int val = randomBelow(bound);
        boolean dup = true;
        while (dup) {
            dup = false;
            for (int i = 0; i < count; i++)
                if (players[i][column] == val) {
                    dup = true;
                    val = randomBelow(bound);
                }
        }
        return val;
    }

    /**
     * Face, outfit and outfit colour are kept different from the lower slots, while gender, hair,
     * skin tone and long hair are free. Slot 0 also writes the choice into settings so it is
     * persisted as the player's contestant.
     */
    final Widget[] randomAvatar(int slot) {
        int gender = randomBelow(2);
        int face = pickUnusedRandom(slot, 4, 7);
        int outfit = pickUnusedRandom(slot, 3, 5);
        int hair = randomBelow(3);
        int skinTone = randomBelow(5);
        int outfitColour = pickUnusedRandom(slot, 6, 12);
        int longHair = randomBelow(2);
        if (slot == 0) {
            settings[3] = (byte) face;
            settings[1] = (byte) outfit;
            settings[5] = (byte) hair;
            settings[6] = (byte) longHair;
            settings[4] = (byte) skinTone;
            settings[2] = (byte) outfitColour;
            settings[0] = (byte) gender;
        }
        players[slot][2] = gender;
        players[slot][3] = outfit;
        players[slot][4] = face;
        players[slot][5] = hair;
        players[slot][7] = skinTone;
        players[slot][6] = outfitColour;
        players[slot][8] = longHair;
        startAnimation(slot, gender == 0 ? 1025 : 1024, 0);
        return createAvatar(gender, face, outfit, hair, skinTone, outfitColour, longHair != 0);
    }

    /**
     * Gender 0 needs 42 panels and other genders 45. Panels 0 and 1 come from the face, 2 to 20
     * from the hair, and 21 to the last from the outfit. The three loaders fill disjoint ranges,
     * so their order does not matter.
     */
    final Widget[] createAvatar(int gender, int face, int outfit, int hair, int skinTone, int outfitColour, boolean longHair) {
        Widget[] panels = new Widget[gender == 0 ? 42 : 45];
        loadHair(panels, gender, hair, longHair);
        loadFace(panels, gender, face, skinTone);
        loadOutfit(panels, gender, outfit, outfitColour);
        return panels;
    }

    /**
     * thru is the inclusive last index in dst. dstPos 4 with thru 20 copies 17 widgets, starting
     * at src[3].
     */
    private static void copyRange(Object[] src, int srcPos, Object[] dst, int dstPos, int thru) {
        System.arraycopy(src, srcPos, dst, dstPos, thru - dstPos + 1);
    }

    /**
     * Sprite tiles 3 onward fill panels 4 to 20. Long hair puts tiles 0 and 1 into panels 2 and 3,
     * and otherwise tile 2 fills both. trimCache runs after each loader.
     */
    private void loadHair(Widget[] dst, int gender, int hair, boolean longHair) {
        int tileGroupId = gender == 0 ? 4109 : 4106;
        Widget[] tiles = loadSprites(tileGroupId + hair);
        copyRange(tiles, 3, dst, 4, 20);
        if (longHair) copyRange(tiles, 0, dst, 2, 3);
        else for (int i = 2; i <= 3; i++) dst[i] = tiles[2];
        trimCache();
    }

    /**
     * The face image is recoloured by the skin tone's shifts, passed through applyPalette, and
     * then cut into widgets, of which the first two become panels 0 and 1.
     */
    private void loadFace(Widget[] dst, int gender, int face, int skinTone) {
        short hueShift = skinToneRules[skinTone][0];
        short satShift = skinToneRules[skinTone][1];
        short lightShift = skinToneRules[skinTone][2];
        int widgetGroupId = gender == 0 ? 4119 : 4112;
        byte[] back = loadImageData((gender == 0 ? 4149 : 4142) + face);
        shiftColors(back, 4, hueShift, satShift, lightShift);
        adjustContrast(back, 3, back.length - 4, 0, 0, 0);
        applyPalette(back);
        copyRange(createWidgets(widgetGroupId + face, back), 0, dst, 0, 1);
        trimCache();
    }

    /**
     * The rule row is gender * 12 + colour, so gender 1 with colour 5 uses row 17. The recoloured
     * outfit data yields the widgets for panels 21 to the last one.
     */
    private void loadOutfit(Widget[] dst, int gender, int outfit, int colour) {
        int lastPanel = gender == 0 ? 41 : 44;
        short hueShift = outfitColourRules[gender * 12 + colour][0];
        short satShift = outfitColourRules[gender * 12 + colour][1];
        short lightShift = outfitColourRules[gender * 12 + colour][2];
        short contrastLow = outfitColourRules[gender * 12 + colour][3];
        short contrastHigh = outfitColourRules[gender * 12 + colour][4];
        int paletteBase = gender == 0 ? 4131 : 4126;
        int spriteBase = gender == 0 ? 4101 : 4096;
        byte[] palette = loadImageData(paletteBase + outfit);
        shiftColors(palette, 55, hueShift, satShift, lightShift);
        adjustContrast(palette, 3, palette.length - 55, contrastLow, contrastHigh, 0);
        applyPalette(palette);
        copyRange(createWidgets(spriteBase + outfit, palette), 0, dst, 21, lastPanel);
        trimCache();
    }

    final void loadScreens(int screenId) {
        // Byte 0 of the resource is the screen count, followed by 9 bytes per screen and then the
        // item table. With a count of 30, bytes 1 to 270 are screens and items start at byte 271.
        byte[] data = readResource(1033);
        int size = data[0] * 9;
        screens = new byte[size];
        for (int i = 1; i < size + 1; i++)
            screens[i - 1] = data[i];
        int offset = size + 1;
        items = new byte[data.length - offset];
        for (int i = offset; i < data.length; i++)
            items[i - offset] = data[i];
        trimCache();
    }

    /**
     * Copies the current panel geometry for restoreTextArea, then places the panel at left 14, top
     * 42 and width 212 with the given height, scroll and line count. A second call before
     * restoring overwrites the saved copy.
     */
    static void setDialogArea(int x, int y, int width, int height, int scroll, int count) {
        savedLeftMargin = leftMargin;
        savedTopMargin = topMargin;
        savedTextWidth = textWidth;
        savedPanelHeight = panelHeight;
        savedLineScroll = lineScroll;
        savedLineCount = lineCount;
        leftMargin = 14;
        topMargin = 42;
        textWidth = 212;
        panelHeight = height;
        lineScroll = scroll;
        lineCount = count;
    }

    static void restoreTextArea() {
        leftMargin = savedLeftMargin;
        topMargin = savedTopMargin;
        textWidth = savedTextWidth;
        panelHeight = savedPanelHeight;
        lineScroll = savedLineScroll;
        lineCount = savedLineCount;
    }

    /**
     * Loads the 9-byte record of the target screen, resets its selection to the first item, and
     * applies the layout of its kind. Kinds not listed keep the previous geometry.
     */
    private void showScreen(int target) {
        resetKeys();
        menuStateTime = 0;
        int i = target * 9;
        screenIndex = target;
        screenTitle = screens[i];
        firstItem = screens[i + 2];
        selectedItem = firstItem;
        lastItem = screens[i + 3];
        screenKind = screens[i + 1];
        leftCommand = screens[i + 5];
        rightCommand = screens[i + 6];
        fireCommand = screens[i + 8];
        byte flags;
        switch (screenKind) {
            case 0: // fall-through
            case 2:
                leftMargin = 27;
                topMargin = 187;
                textWidth = 186;
                panelHeight = 84;
                break;
            case 3: // fall-through
            case 4:
                leftMargin = 42;
                topMargin = 129;
                textWidth = 157;
                panelHeight = 64;
                break;
            case 1: // fall-through
            case 5: // fall-through
            case 6: // fall-through
            case 7: // fall-through
            case 10:
                leftMargin = 11;
                topMargin = 134;
                textWidth = 210;
                panelHeight = 156;
                // A positive title byte reserves a 15-pixel title row: the panel moves down by 15
                // and shrinks by 15.
                if (screens[screenIndex * 9] > 0) {
                    topMargin += 15;
                    panelHeight -= 15;
                }
                if (screenKind == 7) {
                    topMargin--;
                    textWidth = 124;
                }
                break;
        }
        // The high nibble is the left soft key and the low nibble the right, so 0x73 gives 7 and
        // 3.
        setSoftKeys(((flags = screens[i + 4]) & 0xf0) >> 4, flags & 0xf);
        // In demo mode the first screen shown selects nothing. activateSelection treats -1 as the
        // demo link entry.
        if (demoMode && firstRun) {
            selectedItem = -1;
            firstRun = false;
        }
        onScreenChanged();
        // Entering screen 1 with no games left starts a new season of 20 before the play item is
        // updated.
        if (target == 1) {
            if (gamesLeft == 0) {
                settings[7] = 1;
                clueOffset = 0;
                nextClueOffset = 0;
                writeIntAt(settings, 10, 0);
                writeIntAt(settings, 14, 0);
                gamesLeft = 20;
                settings[9] = (byte) gamesLeft;
                saveSettings();
            }
            settings[8] = 0;
            updatePlayItem();
        }
        textScreen = screenKind == 1 || screenKind == 4 || screenKind == 5 || screenKind == 6 || screenKind == 2;
    }

    /**
     * Returns the next item after index whose flag byte matches mask. Past lastItem it gives back
     * the starting index, so callers see no movement rather than a wrap.
     */
    static int nextItem(int index, int mask) {
        int beginIndex = index;
        do {
            if (++index > lastItem) return beginIndex;
        } while ((items[(index << 2) + 3] & mask) == 0);
        return index;
    }

    /**
     * Mirror of nextItem, stopping at firstItem.
     */
    static int prevItem(int index, int mask) {
        int beginIndex = index;
        do {
            if (--index < firstItem) return beginIndex;
        } while ((items[(index << 2) + 3] & mask) == 0);
        return index;
    }

    /**
     * Commands below 100 are screen numbers, and 101 and above are actions. A finished season
     * takes over 101 and 108 before anything else.
     */
    private void handleCommand(int cmd, boolean hasArg, boolean clearHeld) {
        // Leaving a sliding-text screen with 108 or 0 drops the window arrays so later screens
        // draw lines whole.
        if ((screenKind == 5 || screenKind == 6) && (cmd == 108 || cmd == 0)) {
            scrollLengths = null;
            scrollOffsets = null;
        }
        // Clears the season's bytes 18 to 61, starts 20 new games with three players at difficulty
        // 0, and shows screen 2.
        if (seasonOver && (cmd == 108 || cmd == 101)) {
            for (int i = 18; i < 62; i++) {
                settings[i] = 0;
            }
            settings[7] = 1;
            clueOffset = 0;
            nextClueOffset = 0;
            writeIntAt(settings, 10, 0);
            writeIntAt(settings, 14, 0);
            gamesLeft = 20;
            settings[9] = (byte) gamesLeft;
            saveSettings();
            difficulty = 0;
            playerCount = 3;
            seasonOver = false;
            showScreen(2);
            return;
        }
        if (pausePending && cmd == 104) cmd = 112;
        // A screen number is shown here and then reaches the default case.
        if (cmd < 100) showScreen(cmd);
        switch (cmd) {
            case 101:
                activateSelection();
                return;

            case 102:
                // The game is saved only outside demo mode and only while a game is running,
                // before handleEvent(3) is passed on.
                if (!demoMode && screenState == 5) saveGame();
                handleEvent(3);
                return;

            case 103:
                // Releases the current game, starts a fresh contestant, shows screen 3 and sets up
                // clip 8. It returns early once the clip has been played.
                releaseGame();
                startNewGame(true);
                showScreen(3);
                soundPlayer.configure(8, 6144, -1, 0);
                if (soundPlayer.isEnabled()) {
                    soundPlayer.play(8);
                    return;
                }
                break;

            case 104:
                closePauseMenu();
                return;

            // 105 turns sound on and 106 off, unless the clear key is held. A failed save diverts
            // to screen 20. Otherwise clip 9 plays and the splash state starts.
            case 105:
            case 106:
                if (clearHeld) return;
                soundPlayer.setEnabled(cmd == 105);
                if (saveFailed) {
                    showScreen(20);
                    return;
                }
                soundPlayer.play(9);
                changeState(7);
                return;

            // Saves edits, then leaves the contestant editor. With the clear key held it goes only
            // to screen 3 or 0 and the contestant stays missing.
            case 107:
                if (contestantChanged) saveSettings();
                contestantChanged = false;
                if (clearHeld) {
                    if (returnScreen == 3) {
                        showScreen(3);
                    } else {
                        showScreen(0);
                    }
                } else {
                    contestantMissing = false;
                    showScreen(returnScreen);
                }
                return;

            case 108:
                askNextGame();
                return;

            case 112:
                endGame(true, false, false);
                return;

            // Resets the season and the saved-game flag, then falls into 114, which loads the
            // game.
            case 113:
                settings[7] = 1;
                settings[9] = 20;
                clueOffset = 0;
                nextClueOffset = 0;
                gamesLeft = 20;
                settings[8] = 0;
                writeIntAt(settings, 10, 0);
                writeIntAt(settings, 14, 0);
                saveSettings();
                // falls through
            case 114:
                changeState(4);
                break;

            case 115:
                endGame(true, false, true);
                return;

            default:
                break;
        }
    }

    /**
     * Changes one contestant field, wraps it with wrapIndex against its count (3 hairs, 7 faces, 5
     * outfits, 12 colours, 5 skin tones), and reloads only the panels it affects into avatars[0].
     * Face 6 plus 1 becomes 0.
     */
    final void adjustSetting(int setting, int delta) {
        byte gender;
        boolean changed = true;
        switch (setting) {
            case 15: {
                // Gender changes the panel count from 42 to 45 or back, so the whole avatar is
                // rebuilt rather than patched.
                settings[0] = (byte) (1 - settings[0]);
                buildPlayerAvatar();
                break;
            }
            case 16: {
                settings[5] = (byte) wrapIndex(settings[5] + delta, 3);
                loadHair(avatars[0], settings[0], settings[5], settings[6] != 0);
                break;
            }
            case 17: {
                gender = settings[0];
                settings[3] = (byte) wrapIndex(settings[3] + delta, 7);
                loadFace(avatars[0], gender, settings[3], settings[4]);
                break;
            }
            case 18: {
                settings[1] = (byte) wrapIndex(settings[1] + delta, 5);
                loadOutfit(avatars[0], settings[0], settings[1], settings[2]);
                break;
            }
            case 19: {
                settings[2] = (byte) wrapIndex(settings[2] + delta, 12);
                loadOutfit(avatars[0], settings[0], settings[1], settings[2]);
                break;
            }
            case 20: {
                settings[4] = (byte) wrapIndex(settings[4] + delta, 5);
                loadFace(avatars[0], settings[0], settings[3], settings[4]);
                break;
            }
            case 21: {
                settings[6] = (byte) (1 - settings[6]);
                loadHair(avatars[0], settings[0], settings[5], settings[6] != 0);
                break;
            }
            case 22: {
                avatars[0] = randomAvatar(0);
                break;
            }
            default: {
                changed = false;
            }
        }
        if (changed) {
            contestantChanged = true;
        }
    }

    /**
     * Decides which item operation to run, then dispatches it. Demo links, the demo pause on item
     * 21 and the two-step demo exit on item 0 are handled first. After a link for -1 or -2, op and
     * arg stay 0, so the switch shows screen 0.
     */
    private void activateSelection() {
        if (!isReady()) return;
        int arg = 0;
        int op = 0;
        if (pausePending && demoMode) {
            pausePending = false;
            if (demoMode && demoUrl != null) {
                GameScreen.openUrl(demoUrl);
            }
            return;
        }
        if (selectedItem == -1 && demoMode) {
            if (demoMode && demoUrl != null) {
                GameScreen.openUrl(demoUrl);
            }
        } else if (selectedItem == 21) {
            if (demoMode) {
                pausePending = true;
                return;
            }
            arg = items[(selectedItem << 2) + 2];
            op = items[(selectedItem << 2) + 1];
        } else {
            if (selectedItem == 0) {
                if (!demoMode) {
                    arg = items[(selectedItem << 2) + 2];
                    op = items[(selectedItem << 2) + 1];
                } else {
                    // the first press only shows the exit notice, the second one confirms
                    if (!pendingExit) {
                        pendingExit = true;
                        return;
                    }
                    pendingExit = false;
                    arg = items[(selectedItem << 2) + 2];
                    op = items[(selectedItem << 2) + 1];
                }
            } else if (selectedItem == -2) {
                if (upsellEnabled && upsellUrl != null) {
                    GameScreen.openUrl(upsellUrl);
                }
            } else {
                arg = items[(selectedItem << 2) + 2];
                op = items[(selectedItem << 2) + 1];
            }
        }
        switch (op) {
            case 0: {
                showScreen(arg);
                return;
            }
            case 1: {
                toggleSound();
                return;
            }
            // Play: a missing contestant goes to the editor (screen 25) with screen 2 as the
            // return. A saved game goes to screen 26. Otherwise play starts at difficulty 0.
            case 2: {
                playerCount = 3;
                if (contestantMissing) {
                    showScreen(25);
                    returnScreen = 2;
                    contestantChanged = true;
                    return;
                }
                if (settings[8] > 0) {
                    showScreen(26);
                    return;
                }
                difficulty = 0;
                showScreen(2);
                return;
            }
            // Op 10 sets one player and falls into the cases below, giving gameType 10 - 7 = 3.
            // Ops 7 to 9 give types 0 to 2.
            case 10: {
                playerCount = 1;
            }
            case 7:
            case 8:
            case 9: {
                settings[8] = 0;
                gameType = op - 7;
                askNextGame();
                return;
            }
            // Opens the contestant editor on screen 6, returning to screen 3. A missing contestant
            // is marked changed so leaving the editor saves it.
            case 11: {
                showScreen(6);
                if (contestantMissing) {
                    contestantChanged = true;
                }
                returnScreen = 3;
                return;
            }
            case 12: {
                closePauseMenu();
                return;
            }
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22: {
                adjustSetting(op, 1);
            }
        }
    }

    /**
     * Shows screen 19 while games remain. Otherwise it only sets seasonOver, which paint and
     * handleCommand then act on.
     */
    private void askNextGame() {
        if (gamesLeft > 0) {
            showScreen(19);
        } else {
            seasonOver = true;
        }
    }

    /**
     * True on a fresh press of any key in mask, or while one is held and keyRepeatTimer has passed
     * delay.
     */
    final boolean hasKeyPressed(int mask, int delay) {
        return ((keysPressed() & mask) != 0 || (keysHeld() & mask) != 0 && keyRepeatTimer > delay);
    }

    private void updateInput() {
        // Text screens repeat held directions after 150 and other screens after 400. Each
        // direction mask groups several key codes.
        int delay = textScreen ? 150 : 400;
        menuStateTime += frameTime;
        boolean up = hasKeyPressed(262146, delay);
        boolean down = hasKeyPressed(16777280, delay);
        boolean left = hasKeyPressed(1048580, delay);
        boolean right = hasKeyPressed(4194336, delay);
        // Any direction firing resets the timer, so a held key repeats once per delay.
        keyRepeatTimer += frameTime;
        if (up || down || right || left) {
            keyRepeatTimer = 0;
        }
        // The subclass sees directions first and can consume them. canUpdate can then block the
        // command keys.
        if (handleKeys(up, down, left, right)) {
            return;
        }
        if (!canUpdate()) {
            return;
        }
        // Whether key 15 is held is passed on, so commands 105 to 107 can act differently when it
        // is down.
        boolean clearHeld = isKeyHeld((byte) 15);
        if (isConfirmPressed(false)) {
            handleCommand(leftCommand, false, false);
        } else if (isBackPressed()) {
            handleCommand(rightCommand, false, clearHeld);
            if (pendingExit && demoMode) {
                pendingExit = false;
                selectedItem = -1;
                showScreen(0);
            }
            if (pausePending && demoMode) {
                pausePending = false;
                showScreen(items[(selectedItem << 2) + 2]);
            }
        } else {
            // With a fire command of 100, fire activates the highlighted item, but only on
            // non-text screens.
            boolean anyKey = isKeyPressed((byte) FIRE) || isKeyPressed((byte) 21);
            if (anyKey && fireCommand != 100) {
                handleCommand(fireCommand, false, false);
            } else if (anyKey && !textScreen) {
                activateSelection();
            }
        }
        if (textScreen) {
            if (up) {
                scrollText(true);
            } else if (down) {
                scrollText(false);
            }
        }
    }

    /**
     * Bytes 1 and 2 are item 0's operation and argument. With a saved game, item 0 opens screen 7.
     * Otherwise it runs play operation 2.
     */
    private void updatePlayItem() {
        if (settings[8] > 0) {
            items[1] = 0;
            items[2] = 7;
        } else {
            items[1] = 2;
        }
    }

    /**
     * Replaces every match, searching again from the start after each one. A replacement that
     * contains the needle, or an empty needle, would never finish.
     */
    private static String replaceAll(String text, String needle, String replacement) {
        int index = text.indexOf(needle);
        while (index != -1) {
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + needle.length())).toString();
            index = text.indexOf(needle);
        }
        return text;
    }

    /**
     * Wraps the texts for token ids firstId to lastId into at most maxLines lines, fitting each
     * into textWidth minus 8 pixels. Ids -1, 61, 62 and 144 are built here instead of loaded. It
     * also resets the scroll position and line count used by drawScrollText.
     */
    final String[] wrapTextLines(int firstId, int lastId, int maxLines) {
        valueTexts = null;
        String[] lines = new String[maxLines];
        int count = 0;
        for (int tokenId = firstId; tokenId <= lastId; tokenId++) {
            String token = "";
            if (tokenId == -1) {
                token = dialogText;
            } else if (tokenId == 62) {
                token = new StringBuffer().append(loadText(79)).append("\n").append(loadText(39)).append(VERSION).toString();
            } else if (tokenId == 61) {
                token = "";
            } else if (tokenId == 144) {
                token = new StringBuffer().append(demoLengthText).append("\n").append("\n").append(contactText).append("\n").append("\n").toString();
            } else {
                token = loadText(tokenId);
            }
            if (tokenId == 72) {
                token = replaceAll(token, "LSK", loadText(44));
                token = replaceAll(token, "RSK", loadText(45));
            } else if (tokenId == 68 && screenIndex == 30) {
                token = replaceAll(token, loadText(13), loadText(148));
            }
            int totalLen = token.length();
            int wordStart = 0;
            int charPos = 0;
            int maxWidth = textWidth - 4 - 4;
            while (wordStart < totalLen) {
                int lineBreak = 0;
                char ch;
                // Adds character widths while the running width has not yet passed maxWidth, so
                // charPos ends one past the character that overflowed, or at a newline.
                for (int pixelWidth = 0; pixelWidth <= maxWidth && charPos < totalLen; charPos++) {
                    ch = token.charAt(charPos);
                    if (ch == '\n') {
                        lineBreak = 1;
                        break;
                    }
                    pixelWidth += charWidth(ch);
                }
                // A space just after the scanned run is not used as the break point.
                if (charPos < totalLen && token.charAt(charPos) == ' ' && charPos > 0) {
                    charPos--;
                }
                int breakAt;
                if (lineBreak != 0) {
                    breakAt = charPos;
                } else if (charPos == totalLen) {
                    breakAt = totalLen - 1;
                } else {
                    // Breaks after the later of the last space and the last full stop, so the stop
                    // stays on the line. Without either, the break is hard at charPos. A break
                    // point before this line's start falls back to charPos - 1.
                    int lastSpace = token.lastIndexOf(32, charPos);
                    int lastDot = token.lastIndexOf(46, charPos - 1);

                    if (lastSpace != -1) {
                        breakAt = Math.max(lastSpace, lastDot);
                    } else {
                        breakAt = lastDot;
                    }

                    if (breakAt == -1) {
                        breakAt = Math.min(charPos, totalLen - 1);
                    } else if (breakAt < wordStart) {
                        breakAt = charPos - 1;
                    }
                }

                // The break character is included and then trimmed, and the next line starts just
                // after it.
                String line = token.substring(wordStart, breakAt + 1).trim();
                lines[count] = line;
                charPos = breakAt + 1;
                wordStart = breakAt + 1;
                count++;
            }
        }
        // Game phases 6, 8 and 13 get one blank line at the end.
        if (screenState == 5 && (gamePhase == 6 || gamePhase == 8 || gamePhase == 13)) {
            lines[count++] = "";
        }
        lineCount = count;
        lineScroll = 0;
        atEndOfText = false;
        return lines;
    }

    private static void scrollText(boolean up) {
        if (up) {
            if (lineScroll <= 0) {
                return;
            }
            lineScroll--;
        } else {
            if (lineScroll >= lineCount - 1) {
                return;
            }

            if (atEndOfText) {
                return;
            }
            lineScroll++;
        }
    }

    final void drawText(Graphics g, String[] lines) {
        drawScrollText(g, lines, 0, false);
    }

    /**
     * Text that fits is centred vertically. Text that overflows starts at the top, shifts 2 pixels
     * left and gets a scrollbar. The colour variable holds an anchor, not a colour: centred labels
     * without valueTexts, left-aligned with them.
     */
    final void drawScrollText(Graphics g, String[] lines, int paletteIndex, boolean alt) {
        g.setClip(0, topMargin, 240, panelHeight);
        int xShift = 0;
        setFont(0, alt);
        int lineH = lineHeight();
        int yPos = topMargin;
        int heightDiff = panelHeight - lineCount * lineH;
        if (heightDiff < 0) {
            xShift = -2;
        } else {
            yPos = topMargin + (heightDiff >> 1);
        }

        int lineIndex;
        for (lineIndex = lineScroll; lineIndex < lineCount && yPos < topMargin + panelHeight; lineIndex++) {
            if (lines[lineIndex] != null) {
                String drawLine;
                // The centred x is the middle of the panel's text width. For kind 0, 27 + 182 / 2
                // + 1 gives 119.
                int xPos = leftMargin + xShift + (valueTexts == null ? (textWidth - 4) / 2 + 1 : 0);
                int colour = valueTexts != null ? anchorTopLeft : anchorTopCenter;
                if (scrollLengths == null || scrollLengths[lineIndex] <= 0) {
                    drawLabel(g, lines[lineIndex], xPos, yPos, colour);
                } else {
                    // lines with a scroll length are shown as a moving window over the text
                    if (scrollOffsets[lineIndex] < 0 || scrollOffsets[lineIndex] + scrollLengths[lineIndex] > lines[lineIndex].length()) {
                        // A negative offset holds the start of the line, and an offset past the
                        // end holds its tail. A line of 20 with a window of 12 shows its start for
                        // offsets -10 to -1, slides for 0 to 8, shows its tail for 9 to 18, and is
                        // reset to -10 when the offset reaches 19.
                        if (scrollOffsets[lineIndex] < 0) {
                            drawLine = lines[lineIndex].substring(0, scrollLengths[lineIndex]);
                        } else {
                            drawLine = lines[lineIndex].substring(lines[lineIndex].length() - scrollLengths[lineIndex], lines[lineIndex].length());
                        }
                    } else {
                        drawLine = lines[lineIndex].substring(scrollOffsets[lineIndex], scrollOffsets[lineIndex] + scrollLengths[lineIndex]);
                    }
                    scrollOffsets[lineIndex]++;
                    if (scrollOffsets[lineIndex] + scrollLengths[lineIndex] > lines[lineIndex].length() + 10) {
                        scrollOffsets[lineIndex] = -10;
                    }
                    drawLabel(g, drawLine, xPos, yPos, colour);
                }
                if (valueTexts != null && valueTexts[lineIndex] != null) {
                    drawLabel(g, valueTexts[lineIndex], leftMargin + xShift + 10 + textWidth, yPos, anchorTopRight);
                }
            }
            yPos += lineH;
        }
        // Reaching lineCount means the last line fitted on screen.
        if (lineIndex == lineCount) {
            atEndOfText = true;
        } else {
            atEndOfText = false;
        }
        finishText(g);
        // The thumb spans the shown lines relative to all lines over panelHeight - 1 pixels. With
        // 100 pixels, 20 lines, scroll 5 and 10 lines shown, it runs from top + 25 to top + 75. A
        // thumb covering the whole track counts as the end.
        if (heightDiff <= 0) {
            int scrollThumbHeight = panelHeight - 1;
            int from = topMargin + lineScroll * scrollThumbHeight / lineCount;
            int to = topMargin + lineIndex * scrollThumbHeight / lineCount;
            if (to - from == scrollThumbHeight) {
                atEndOfText = true;
            } else {
                g.setClip(0, 0, 240, 320);
                g.setColor(4474111);
                g.fillRect(leftMargin + textWidth - 4, from, 3, to - from);
                g.setColor(11184810);
                g.drawRect(leftMargin + textWidth - 4 - 1, topMargin, 4, panelHeight - 1);
            }
        } else {
            atEndOfText = true;
        }
    }

    static boolean isFlagSet(int mask) {
        return (pendingFlags & mask) != 0;
    }

    static boolean isDrawn(int mask) {
        return (drawnFlags & 16) != 0;
    }

    /**
     * layerMask selects which layers are active.
     */
    static boolean hasLayer(int mask) {
        return (layerMask & mask) != 0;
    }

    /**
     * Only pauses once. The soft keys are saved before showScreen(5) replaces them, so resumeGame
     * can restore them.
     */
    private void pauseGame() {
        if (!paused) {
            soundPlayer.stopPlayback();
            paused = true;
            fullRedraw = true;
            savedSoftKeyLeft = softKeyLeft;
            savedSoftKeyRight = softKeyRight;
            showScreen(5);
            openPauseMenu();
        }
    }

    /**
     * Restores the soft keys, requests a full redraw through bit 1, and moves the demo start
     * forward by the paused time. A pause from 30000 to 35000 adds 5000, so paused time does not
     * count against the demo.
     */
    final void resumeGame() {
        if (paused) {
            paused = false;
            restartMusic();
            softKeyLeft = savedSoftKeyLeft;
            softKeyRight = savedSoftKeyRight;
            softKeysChanged = true;
            pendingFlags |= 1;
            nowMillis = System.currentTimeMillis();
            demoStartMillis += nowMillis - pauseStartMillis;
            pauseStartMillis = 0;
        }
    }

    /**
     * Index 0 uses text 100. Others append their one-based number to text 101, so index 2 gives
     * text 101 followed by 3.
     */
    static String playerName(int index) {
        if (index == 0) {
            return loadText(100);
        }
        return new StringBuffer().append(loadText(101)).append(index + 1).toString();
    }

    /**
     * Stores the new state, resets the slot's finished-clip count, and starts the clip for states
     * that have one here. States without a case keep the running clip until updatePlayers picks
     * the next. Slot 0 takes gender from settings and the other slots from players.
     */
    final void setPlayerAnimation(int slot, short state) {
        animationCounts[slot] = 0;
        players[slot][1] = state;
        int animId = slot > 0
                ? (players[slot][2] == 0 ? 1025 : 1024)
                : (settings[0] == 0 ? 1025 : 1024);
        switch (state) {
            case 0:
                startAnimation(slot, animId, 1 + randomBelow(2));
                break;
            case 9:
                startAnimation(slot, animId, 31);
                break;
            case 10:
                startAnimation(slot, animId, 0);
                break;
            case 11:
                startAnimation(slot, animId, 32);
                break;
            case 12:
                startAnimation(slot, animId, 36);
                break;
            case 14:
                startAnimation(slot, animId, 35);
                break;
            case 15:
                startAnimation(slot, animId, 33 + randomBelow(2));
                break;
        }
    }

    /**
     * Puts every active slot into state 0, starting clip 1 or 2.
     */
    final void idlePlayers() {
        for (int i = 0; i < playerCount; i++) {
            setPlayerAnimation(i, (short) 0);
        }
    }

    /**
     * Puts every active slot into state 10, starting clip 0.
     */
    final void readyPlayers() {
        for (int i = 0; i < playerCount; i++) {
            setPlayerAnimation(i, (short) 10);
        }
    }

    /**
     * Advances every slot's clip. When a clip ends, the slot's state chooses the next clip at
     * random, and some choices move the slot to another state. In each call, only the first
     * finished idle slot leaves state 0, and at most one slot in state 10 moves on, with a chance
     * of one in three.
     */
    final void updatePlayers() {
        boolean activeSlotFound = false;
        boolean freeSlotFound = false;
        for (int i = 0; i < playerCount; i++) {
            boolean finished = !advanceAnimation(i, frameTime);

            int gender = (i == 0) ? settings[0] : players[i][2];
            int animId = (gender == 0) ? 1025 : 1024;
            // After more than five finished clips the random range widens to include the choices
            // that change state.
            boolean urgent = animationCounts[i] > 5;

            if (finished) {
                int r;
                handled:
                {
                    switch (players[i][1]) {
                        case 0:
                            if (!freeSlotFound) {
                                freeSlotFound = true;
                                setPlayerAnimation(i, (short) (1 + randomBelow(3)));
                            }
                            break handled;

                        case 1:
                            // Plays clips 1 to 4 while staying in state 1. When urgent, r values
                            // 4, 5 and 6 move to states 5, 2 and 3.
                            r = urgent ? randomBelow(7) : randomBelow(4);
                            startAnimation(i, animId, r + 1);
                            if (r == 4) setPlayerAnimation(i, (short) 5);
                            if (r == 5) setPlayerAnimation(i, (short) 2);
                            if (r == 6) setPlayerAnimation(i, (short) 3);
                            break handled;

                        case 2:
                            // The unlabelled breaks leave only the switch, so the shared clip
                            // below replaces the one started here. r = 2 still moves to state 4
                            // first.
                            r = urgent ? randomBelow(4) : randomBelow(2);
                            startAnimation(i, animId, r + 8);
                            if (r == 2) {
                                setPlayerAnimation(i, (short) 4);
                                break;
                            }
                            if (r == 3) setPlayerAnimation(i, (short) 1);
                            break;

                        case 3:
                            r = urgent ? randomBelow(6) : randomBelow(4);
                            // Plays clips 12 to 15, or 16 and 17 when urgent. Those last two move
                            // to states 1 and 7.
                            startAnimation(i, animId, r + 12);
                            if (r == 4) {
                                setPlayerAnimation(i, (short) 1);
                                break handled;
                            }
                            if (r == 5) setPlayerAnimation(i, (short) 7);
                            break handled;

                        case 4:
                            // Plays clips 18 to 20, and clip 21 when urgent, which moves to state
                            // 2.
                            r = urgent ? randomBelow(4) : randomBelow(3);
                            startAnimation(i, animId, r + 18);
                            if (r == 3) setPlayerAnimation(i, (short) 2);
                            break handled;

                        case 5:
                            break;

                        case 7:
                            // Plays clips 27 to 29, and clip 30 when urgent, which moves to state
                            // 3.
                            r = urgent ? randomBelow(4) : randomBelow(3);
                            startAnimation(i, animId, r + 27);
                            if (r == 3) setPlayerAnimation(i, (short) 3);
                            break handled;

                        case 10:
                            if (!activeSlotFound && randomBelow(3) == 0) {
                                activeSlotFound = true;
                                setPlayerAnimation(i, (short) (11 + randomBelow(2)));
                            }
                            break handled;

                        case 13:
                            setPlayerAnimation(i, (short) 10);
                            break handled;

                        // Any state not listed, such as 9, 11, 12, 14 or 15, returns to idle state
                        // 0 once its clip ends.
                        default:
                            setPlayerAnimation(i, (short) 0);
                            break handled;
                    }
                    // states 2 and 5 go on to this animation
                    r = urgent ? randomBelow(5) : randomBelow(4);
                    startAnimation(i, animId, r + 22);
                    if (r == 4) setPlayerAnimation(i, (short) 1);
                }
                // A state change has already reset the count, so after a transition it stands at
                // 1.
                animationCounts[i]++;
            }
        }
    }

    /**
     * The centring counts every item from firstItem to lastItem, hidden ones included. Only items
     * with flag bit 1 are drawn and take a row. The loop ends when nextItem returns the same
     * index.
     */
    final void drawItems(Graphics g) {
        int yPos = topMargin;
        setFont(0, false);
        int lineH = lineHeight();
        int rows = lastItem - firstItem + 1;
        int blocksHeight = rows * lineH;
        if (blocksHeight < panelHeight) {
            yPos += panelHeight - blocksHeight >> 1;
        }

        int idx = firstItem;
        int beforeIndex;
        do {
            beforeIndex = idx;
            int offset = idx << 2;
            byte op = items[offset + 1];
            byte tileFlags = items[offset + 3];
            byte textId = items[offset + 0];
            if ((tileFlags & 1) != 0) {
                drawItem(g, yPos, textId, op, idx);
                yPos += lineH;
            }
            idx = nextItem(idx, 1);
        } while (beforeIndex != idx);
    }

    /**
     * Clips drawing to the area above the 17-pixel soft key bar that starts at y = 303.
     */
    static void resetClip(Graphics g) {
        g.setClip(0, 0, 240, 303);
        g.clipRect(0, 0, 240, 303);
    }

    /**
     * Tiles the bar image across the full width at y = 303, then draws the left label at x = 3 and
     * the right at x = 237.
     */
    private void drawSoftKeyBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        int tileWidth = softKeyBarImage.getWidth();
        for (int x = 0; x < 240; x += tileWidth) {
            g.drawImage(softKeyBarImage, x, 303, anchorTopLeft);
        }
        setFont(0, true);
        int leftLabel = softKeyLeft;
        int rightLabel = softKeyRight;
        if (leftLabel > 0) {
            drawLabel(g, loadText(leftLabel), 3, 305, anchorTopLeft);
        }
        if (rightLabel > 0) {
            drawLabel(g, loadText(rightLabel), 240 - 3, 305, anchorTopRight);
        }
        softKeysChanged = false;
    }

    /**
     * Only records the ids. paint draws them on its next pass because softKeysChanged is set.
     */
    static void setSoftKeys(int left, int right) {
        softKeysChanged = true;
        softKeyRight = right;
        softKeyLeft = left;
    }

    /**
     * Key 27 always confirms. Fire and key 21 count only when checkFire is true.
     */
    final boolean isConfirmPressed(boolean checkFire) {
        return isKeyPressed((byte) 27)
                || (checkFire && (isKeyPressed((byte) FIRE) || isKeyPressed((byte) 21)));
    }

    private boolean isBackPressed() {
        return isKeyPressed((byte) 29) || isKeyPressed((byte) 15);
    }

    /**
     * Runs once per frame. It handles cheat keys, the shortcut for item 6 and the end-of-demo keys
     * before reading the frame time and keys, then advances the current screenState.
     */
    public final void update() {
        if (cheatsEnabled) {
            if (isKeyHeld((byte) 3)) {
                cheatRight = true;
                cheatWrong = false;
            } else if (isKeyHeld((byte) 10)) {
                cheatRight = false;
                cheatWrong = true;
            } else if (isKeyPressed((byte) 16)) {
                cheatValues = !cheatValues;
            }
        }
        // While item 6 is selected, confirm and back jump straight to screens 2 and 0, and paint
        // draws nothing.
        if (selectedItem == 6) {
            if (isConfirmPressed(true)) { showScreen(2); return; }
            if (isBackPressed()) { showScreen(0); return; }
        }
        // After the demo time runs out, back ends the game and loads the menus, returning to
        // returnScreen with the demo clock cleared.
        if (demoMode && isBackPressed() && demoOver) {
            demoOver = false;
            selectedItem = 0;
            endGame(true, false, false);
            changeState(6);
            showScreen(returnScreen);
            demoStartMillis = 0;
            return;
        }
        if (demoMode && isConfirmPressed(true) && demoOver) {
            demoStartMillis = 0;
            if (demoMode && demoUrl != null) {
                GameScreen.openUrl(demoUrl);
            }
        }
        frameTime = frameDelta();
        updateKeys();
        if (screenState <= 0) {
            changeState(8);
            return;
        }
        if (screenState == 1) {
            if (isLoaded()) {
                changeState(3);
                showScreen(16);
                onHide();
                loadingImageLeft = null;
                loadingImageRight = null;
            }
            return;
        }
        if (screenState == 8) {
            // The window scrolls only when the highlighted name is at its edge. Moving up from the
            // top row drops the bottom name and inserts the previous one, and otherwise the cursor
            // moves. Confirming discards the list and starts loading.
            if (isLanguageListLoaded()) {
                setSoftKeys(6, 0);
                if (isConfirmPressed(true)) {
                    languageNames = null;
                    languageRows = null;
                    languageCursor = 0;
                    progress = 0;
                    changeState(1);
                    return;
                }
                if ((isKeyPressed((byte) UP) || isKeyPressed((byte) 18)) && language > 0) {
                    if (languageNames[language].equals(languageRows.firstElement())) {
                        languageRows.removeElementAt(languageRows.size() - 1);
                        languageRows.insertElementAt(languageNames[language - 1], 0);
                    } else {
                        languageCursor--;
                    }
                    language--;
                    return;
                }
                if ((isKeyPressed((byte) DOWN) || isKeyPressed((byte) 24)) && language < languageTextIds.length - 1) {
                    if (languageNames[language].equals(languageRows.lastElement())) {
                        languageRows.removeElementAt(0);
                        languageRows.addElement(languageNames[language + 1]);
                    } else {
                        languageCursor++;
                    }
                    language++;
                }
            }
            return;
        }
        if (screenState == 4) {
            // Each call performs one loading step. A false result means loading is finished.
            if (!loadGameStep(true)) {
                changeState(5);
            }
            return;
        }
        if (screenState == 6) {
            if (!loadMenuStep(true)) {
                changeState(3);
                showScreen(returnScreen);

                if (screenIndex != 16) {
                    restartMusic();
                }
            }
            return;
        }
        // There is no return after this change, so the logo state below starts in the same frame
        // with phaseTime already advanced.
        if (screenState == 7 && (phaseTime += frameTime) >= 3000) {
            changeState(2);
            phaseTime = 0;
            splashImage = null;
            soundPlayer.stop(9);
        }
        if (screenState == 2) {
            phaseTime += frameTime;
            // The logo plays animation slot 4 for 3000 before the menus start with clip 8.
            advanceAnimation(4, frameTime);
            if (phaseTime >= 3000) {
                changeState(3);
                soundPlayer.play(8);
                showScreen(0);
                logoSprites = null;
            }
        }
        if (screenState == 3) {
            updateInput();
            return;
        }
        if (screenState == 5) {
            if (demoMode) {
                nowMillis = System.currentTimeMillis();
                // While paused, the demo only records when the pause began. Otherwise, once 60000
                // ms have passed since a non-zero start, the game pauses and demoOver is set.
                if (paused) {
                    if (pauseStartMillis == 0) {
                        pauseStartMillis = nowMillis;
                    }
                } else if (nowMillis - demoStartMillis > DEMO_DURATION_MS && demoStartMillis != 0) {
                    demoOver = true;
                    pauseGame();
                    menuState = 10;
                }
            }
            // The board's flags are copied in every tick, so flags set outside it last only one
            // tick.
            pendingFlags = boardFlags;
            if (paused) {
                updateInput();
                return;
            }
            // Back pauses the game only when the right soft key shows text 7.
            if (softKeyRight == 7 && isBackPressed()) {
                pauseGame();
                return;
            }
            onTick();
        }
    }

    /**
     * Draws only the current screenState and skips everything while item 6 is selected or the
     * canvas is hidden. Text is centred on x = 120, half of the 240-pixel width.
     */
    public void paint(Graphics g) {
        if (selectedItem != 6 && !hidden) {
            drawnFlags = 0;
            fullRedraw = needsFullRepaint();
            if (screenState <= 0)
                return;
            if (screenState == 1) {
                if (progress <= 0) {
                    return;
                }
                clearScreen(g);
                // Both loading images are centred as a pair using the first image's size, the
                // second placed to its right. The bar shows steps 0 to 5.
                int x = 240 - loadingImageLeft.getWidth() >> 1;
                int y = 320 - loadingImageLeft.getHeight() >> 1;
                g.drawImage(loadingImageLeft, x, y, anchorTopLeft);
                g.drawImage(loadingImageRight, x + loadingImageLeft.getWidth(), y, anchorTopLeft);
                drawProgress(g, 3, 240 / 2, 240, progress - 1, loadingSteps - 1);
                return;
            }
            // Unless softKeyBarImage is still null, the language list falls through so the soft
            // key bar is drawn under it.
            if (screenState == 8) {
                drawLanguageList(g);
                if (softKeyBarImage == null) {
                    return;
                }
            }
            if (screenState == 7) {
                clearScreen(g);
                g.drawImage(splashImage, 240 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 0);
                return;
            }
            if (screenState == 2) {
                clearScreen(g);
                drawAnimation(g, logoSprites, 4, 240 / 2, 320 / 2, 0);
                return;
            }
            resetClip(g);
            if (screenState == 4) {
                drawGameLoading(g);
            } else if (screenState == 6) {
                drawMenuLoading(g);
            } else if (screenState == 3) {
                drawScene(g);
                // Season summary: text 66 is split into two lines when it is 228 pixels or wider
                // and contains a space. With a line height of 20, the lines sit at 194 and 214 and
                // the score goes to 244. A single line leaves the score at 229.
                if (seasonOver) {
                    drawMenuPanel(g, true);
                    setFont(0, false);
                    String line1 = loadText(66);
                    int line2Y;
                    if (measureText(line1) >= 240 - 12 && line1.indexOf(" ") != -1) {
                        String[] lines = splitText(line1);
                        drawLabel(g, lines[0], 240 / 2, 408 - lineHeight() >> 1, anchorCenter);
                        drawLabel(g, lines[1], 240 / 2, 408 + lineHeight() >> 1, anchorCenter);
                        line2Y = 408 + (lineHeight() << 2) >> 1;
                    } else {
                        drawLabel(g, line1, 240 / 2, 408 - lineHeight() >> 1, anchorCenter);
                        line2Y = 229;
                    }
                    // The season score is the int stored in settings bytes 18 to 21. With cheat
                    // values on, -999999 is shown instead.
                    int score = readIntAt(settings, 18);
                    String scoreStr = formatScore(score);
                    if (cheatsEnabled && cheatValues) {
                        scoreStr = formatScore(-999999);
                    }
                    String finalScore = new StringBuffer().append(loadText(149)).append(" ").toString();
                    // When label and score together are too wide, the score goes on the next line.
                    if (measureText(new StringBuffer().append(finalScore).append(scoreStr).toString()) >= 240 - 12) {
                        drawLabel(g, finalScore, 240 / 2, line2Y, anchorCenter);
                        drawLabel(g, scoreStr, 240 / 2, line2Y + lineHeight(), anchorCenter);
                    } else {
                        drawLabel(g, new StringBuffer().append(finalScore).append(scoreStr).toString(), 240 / 2, line2Y, anchorCenter);
                    }
                    setSoftKeys(3, 0);
                }
                if (pendingExit) {
                    drawMenuPanel(g, true);
                    setFont(0, false);
                    drawLabel(g, loadText(142), 240 / 2, 201, anchorCenter);
                    drawLabel(g, contactText, 240 / 2, 224, anchorCenter);
                    setFont(0, true);
                    setSoftKeys(1, 2);
                }
            } else if (screenState == 5) {
                // A full redraw is forced by flag bit 1 unless paused. While paused, the menu
                // scene is drawn over the game.
                pendingFlags |= boardFlags;
                if (isFlagSet(1) && !paused) {
                    fullRedraw = true;
                }
                drawGame(g);
                if (!pausePending && !demoOver) {
                    if (paused) {
                        drawScene(g);
                    }
                } else {
                    // The demo notice replaces the pause view when the demo was paused by the
                    // player or its time ran out.
                    drawMenuPanel(g, false);
                    setFont(0, false);
                    drawLabel(g, loadText(145), 240 / 2, 207, anchorTopCenter);
                    String line1 = loadText(146);
                    if (measureText(line1) >= 240 - 12 && line1.indexOf(" ") != -1) {
                        String[] lines = splitText(line1);
                        drawLabel(g, lines[0], 240 / 2, 227 - (lineHeight() >> 1), anchorTopCenter);
                        drawLabel(g, lines[1], 240 / 2, 227 + (lineHeight() >> 1), anchorTopCenter);
                    } else {
                        drawLabel(g, line1, 240 / 2, 227, anchorTopCenter);
                    }
                    setSoftKeys(1, 13);
                }
            }
            if (softKeysChanged || fullRedraw) {
                drawSoftKeyBar(g);
            }
            // In demo mode without a link, or with upsell enabled but no link, the app waits 200
            // ms and then ends the MIDlet.
            if (demoMode && demoUrl == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                midlet.notifyDestroyed();
                return;
            }
            if (upsellEnabled && upsellUrl == null) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                midlet.notifyDestroyed();
            }
        }
    }

    /**
     * One step of menu loading per call. Returning false ends state 6.
     */
    abstract boolean loadMenuStep(boolean fire);

    /**
     * One step of game loading per call. Returning false moves to state 5.
     */
    abstract boolean loadGameStep(boolean fire);

    /**
     * Polled in state 1. True ends loading and opens screen 16.
     */
    abstract boolean isLoaded();

    abstract void clearSettings();

    abstract void releaseGame();

    abstract void onScreenChanged();

    /**
     * Receives the direction results each frame. Returning true stops the rest of updateInput.
     */
    abstract boolean handleKeys(boolean up, boolean down, boolean left, boolean right);

    /**
     * Returning false blocks confirm, back and fire handling for this frame.
     */
    abstract boolean canUpdate();

    /**
     * Returning false makes activateSelection do nothing.
     */
    abstract boolean isReady();

    abstract void onShow();

    abstract void onHide();

    abstract void toggleSound();

    abstract void drawScene(Graphics g);

    abstract void drawItem(Graphics g, int y, int textId, int op, int index);

    abstract void drawProgress(Graphics g, int margin, int centerX, int y, int step, int lastStep);

    abstract void drawGameLoading(Graphics g);

    abstract void drawMenuLoading(Graphics g);

    abstract void onTick();

    abstract void startGame();

    abstract void openPauseMenu();

    abstract void closePauseMenu();

    abstract void prepareSave();

    abstract void endGame(boolean resetFlag, boolean holdFlag, boolean confirmFlag);

    abstract String formatScore(int value);

    abstract void drawGame(Graphics g);

    abstract void restartMusic();

    /**
     * Must return at least two lines, because the callers draw the first and second entries.
     */
    abstract String[] splitText(String text);

    abstract void drawMenuPanel(Graphics g, boolean showSelector);

    abstract void drawLanguageList(Graphics g);

    abstract boolean isLanguageListLoaded();

    /**
     * Returning false marks saveFailed and stops all later saves.
     */
    protected abstract boolean saveRecord(int record, byte[] data);

    /**
     * Trims the cache after every record read and write.
     */
    public final byte[] readBlock(int index) {
        byte[] result = super.readBlock(index);
        trimCache();
        return result;
    }

    public final boolean writeBlock(int index, byte[] data) {
        boolean result = super.writeBlock(index, data);
        trimCache();
        return result;
    }

    /**
     * Event 0 sets up the sound player, the player table, the frame interval, the cache size and
     * random, so it must come before anything that uses them. Event 1 pauses a running game whose
     * right soft key is 7, otherwise stops menu playback, and marks the canvas hidden. Event 5
     * restarts music. Every event is then passed to the superclass.
     */
    public final void handleEvent(int event) {
        if (event == 0) {
            soundPlayer = new SoundPlayer(this, 10);
            players = new int[3][24];
            setFrameInterval(16);
            setCacheSize(120);
            random = new Random();
        } else if (event == 1) {
            if (screenState == 5 && softKeyRight == 7) {
                pauseGame();
            } else if (screenState == 3) {
                soundPlayer.stopPlayback();
            }
            hidden = true;
        } else if (event == 5) {
            restartMusic();
        }
        super.handleEvent(event);
    }
}
