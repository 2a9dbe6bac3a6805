/*
 * Checks the game's rules by calling its own methods on one frozen instance whose frame loop is
 * stopped, and steps frames with update only where key input matters. Private members are read,
 * written and called by name through Quiz.get, set, num and call. The static fields q, s and st
 * are shared by every test, and newGame sets up a fresh game before most checks. JUnit runs the
 * tests in name order, so a test may see what the one before left in settings or in the question
 * offset.
 */
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, through the game's own methods: the game is loaded on the phone, its frame loop
 * stopped, and the test calls its methods and steps its frames itself.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RuleChecks {
    /**
     * The frozen game, its screen, and the players table the screen set up; st is read again after
     * each newGame so that it names the table changeState(5) built.
     */
    static Quiz q;
    static GameScreen s;
    static int[][] st;

    /**
     * Runs once for the whole class, so every test works on the same game and screen until the
     * save test replaces s after a restart.
     */
    @BeforeClass
    public static void load() {
        q = Quiz.frozen();
        s = q.screen();
    }

    /** A new game set up by the game (changeState(5)): type 0 standard, 1 practice, 2 one category, 3 solo. */
    static void newGame(int type, int players) {
        // Byte 8 of settings is zeroed first because the other tests treat it as the saved-game
        // mark; with it at zero, changeState(5) builds a fresh game instead of restoring one.
        s.settings[8] = 0;
        GameScreen2.gameType = type;
        GameScreen2.playerCount = players;
        s.changeState(5);
        st = GameScreen2.players;
    }

    /** One frame with a key pressed, then frames frames. */
    static void press(int key, int frames) {
        // The key is down for exactly one update and released before the extra frames, so those
        // frames run with no key held.
        s.keyPressed(key);
        s.update();
        s.keyReleased(key);
        for (int i = 0; i < frames; i++) {
            s.update();
        }
    }

    @Test
    public void buzzers_anOpponentWhoKnowsBuzzesInTimeAndOnlyOneWhoseTimeHasComeAnswers() {
        newGame(0, 3);
        // Opponent 1 gets 50 and 100 at indices 9 and 10, and opponent 2 gets -1 at index 10. The
        // asserts expect opponent 1 to buzz between 5000 and 5799 ms and opponent 2 to get 500000,
        // a time no clue reaches.
        st[1][9] = 50;
        st[1][10] = 100;
        st[2][10] = -1;
        Quiz.call(null, "chooseBuzzTimes");
        int[] t = (int[]) Quiz.get("buzzTimes");
        assertTrue("within the clue's 6.6 s: " + t[1], t[1] >= 5000 && t[1] < 5800);
        assertEquals("never, for one who does not know", 500000, t[2]);
        // only the opponent whose buzz time has come answers
        t[1] = 9000;
        // With phaseTime at 6000, opponent 2's time of 5200 has passed and opponent 1's 9000 has
        // not, so checkBuzzers must report a buzz and make 2 the responder.
        t[2] = 5200;
        st[1][13] = st[2][13] = -1;
        Quiz.set("selectionMade", false);
        GameScreen2.phaseTime = 6000;
        assertTrue((Boolean) Quiz.call(s, "checkBuzzers"));
        assertEquals("the opponent who buzzed", 2, Quiz.num("responder"));
    }

    @Test
    public void opponents_giveAWrongResponseNobodyGaveAndNeverKnowWithoutSkill() {
        newGame(0, 3);
        // Responses 2 and 3 are held by players 0 and 2, and responder 1 has -100 at index 9.
        // Fifty rounds cover the random draws, and in each one the pick must be response 1 and
        // rollCorrect must fail.
        st[0][13] = 2;
        st[1][13] = -1;
        st[2][13] = 3;
        st[1][9] = -100;
        Quiz.set("responder", 1);
        for (int i = 0; i < 50; i++) {
            assertEquals(1, Quiz.call(null, "pickWrongAnswer"));
            assertFalse((Boolean) Quiz.call(null, "rollCorrect"));
        }
    }

    @Test
    public void wagers_theLeaderCoversAndDailyDoublesStayWithinTheirLimits() {
        newGame(0, 3);
        // Player 1 leads with 5000, and the runner-up's 3000 doubled is 6000, so a wager of 1001
        // takes the leader to 6001, one ahead. Player 2's wager must stay within its own 1000;
        // both are checked over 200 random draws.
        st[0][12] = 3000;
        st[1][12] = 5000;
        st[2][12] = 1000;
        Quiz.call(null, "updateRanks");
        for (int i = 0; i < 200; i++) {
            Quiz.call(null, "chooseFinalWagers");
            assertEquals("the leader stays ahead of the runner-up doubling up", 1001, st[1][15]);
            assertTrue("at most its score: " + st[2][15], st[2][15] >= 0 && st[2][15] <= 1000);
        }
        // In round 0 with a score of 500, the Daily Double wager must fall between 0 and 1000. The
        // score is set again on every pass so that each draw starts from 500.
        Quiz.set("roundIndex", 0);
        for (int i = 0; i < 300; i++) {
            st[1][12] = 500;
            Quiz.call(null, "chooseDailyDoubleWagers");
            assertTrue("a Daily Double wager up to $1,000: " + st[1][15], st[1][15] >= 0 && st[1][15] <= 1000);
        }
    }

    @Test
    public void ranks_shareTiesAndOnlyStandardGamesCountAsGamesPlayed() {
        newGame(0, 3);
        // Two players tied at 1000 both get rank 1 and the next player gets rank 3, not 2.
        // rankOrder lists player indices from last place, with the tie ordered 1 before 0.
        st[0][12] = st[1][12] = 1000;
        st[2][12] = -200;
        Quiz.call(null, "updateRanks");
        assertEquals(Arrays.asList(1, 1, 3), Arrays.asList(st[0][16], st[1][16], st[2][16]));
        assertArrayEquals("last place first", new int[] {2, 1, 0}, (int[]) Quiz.get("rankOrder"));
        for (int type = 0; type < 2; type++) {
            // Bytes 18 to 61 of settings hold the statistics; they are cleared so that each
            // endGame call counts from zero.
            Arrays.fill(s.settings, 18, 62, (byte) 0);
            GameScreen2.gameType = type;
            GameScreen2.gamePhase = 23;
            // From these counts the table below expects 4 at statistics offset 42, 3 at 38, and 1
            // at each of 50, 46, 58 and 54.
            int[] counts = {4, 3, 1, 1, 1};
            for (int i = 0; i < 5; i++) {
                st[0][17 + i] = counts[i];
            }
            // Type 0 adds a game at offsets 26 and 22 and the player's 1000 at 30. Type 1 adds no
            // game and puts the 1000 at 34. Both types add the 1000 at 18.
            s.endGame(false, true, false);
            int[][] want = {{26, 1 - type}, {22, 1 - type}, {30, type == 0 ? 1000 : 0}, {34, type == 0 ? 0 : 1000}, {18, 1000},
                    {42, 4}, {38, 3}, {50, 1}, {46, 1}, {58, 1}, {54, 1}};
            for (int[] w : want) {
                assertEquals("game type " + type + ", statistics at " + w[0], w[1], s.readIntAt(s.settings, w[0]));
            }
        }
    }

    @Test
    public void scores_aNewGameStartsEveryPlayersScoreAndCountsAtZero() {
        newGame(0, 3);
        // Every count from index 12 to 23 is set to 7 for two players, so the second newGame has
        // to clear each one.
        for (int i = 12; i < 24; i++) {
            st[0][i] = st[1][i] = 7; // what a game leaves: score, responses, Daily Doubles, round totals
        }
        newGame(0, 3);
        for (int i : new int[] {12, 17, 18, 19, 20, 21, 22, 23}) { // score, responses, right, Daily Doubles, final, rounds
            assertEquals("an opponent's count " + i, 0, st[1][i]);
            assertEquals("the player's count " + i, 0, st[0][i]);
        }
    }

    @Test
    public void questions_eachNewGameReadsTheNextBlockAndAOneCategoryGameUsesNone() {
        // The lines of question resource 7168 are compared with what three successive standard
        // games load, starting from offset 0.
        String[] lines = Quiz.lines(7168);
        s.nextClueOffset = 0;
        for (int game = 0; game < 3; game++) {
            newGame(0, 3);
            for (int j = 0; j < 38; j++) {
                String line = lines[38 * game + j];
                // Each game spans 38 lines: every sixth line is a category name and the rest are
                // clues. k numbers the clues without counting the category lines; for j = 7, k = 1
                // * 5 + 1 - 1 = 5, the second category's first clue, and j = 37 gives k = 30.
                int k = j / 6 * 5 + j % 6 - 1;
                if (j % 6 == 0) {
                    assertEquals(line, ((String[]) Quiz.get("categoryNames"))[j / 6]);
                } else {
                    // A clue line holds the clue, its prefix and four answers, split on the bar.
                    String[] f = line.split("\\|");
                    assertEquals(f[0], ((String[]) Quiz.get("clueTexts"))[k]);
                    assertEquals(f[1], ((String[]) Quiz.get("cluePrefixes"))[k]);
                    assertArrayEquals(Arrays.copyOfRange(f, 2, 6), ((String[][]) Quiz.get("answerTexts"))[k]);
                }
            }
            // After each game the offset must stand at the start of the next 38-line block, as
            // found by counting newlines.
            assertEquals(SaveJobs.block(7168, game + 1), s.nextClueOffset);
        }
        // A one-category game shows the first line of the fourth block as its category, yet it
        // leaves the offset at that block.
        newGame(2, 3);
        assertEquals(lines[38 * 3], ((String[]) Quiz.get("categoryNames"))[0]);
        assertEquals(SaveJobs.block(7168, 3), s.nextClueOffset);
    }

    static String saved() {
        // Builds one string from what a save must keep: Quiz.game(), the named fields, every
        // player's row without index 15, answerOrder and resultShown. Equal strings before and
        // after a restart mean the game came back unchanged.
        StringBuilder b = new StringBuilder(Quiz.game());
        for (String f : new String[] {"chooser", "gamePhase", "gameType", "playerCount", "dailyDoubleCell", "dailyDoubleCell2", "cursorX",
                "cursorRow", "responder", "dailyDoubleActive"}) {
            b.append(' ').append(f).append('=').append(Quiz.num(f));
        }
        for (int[] p : GameScreen2.players) {
            int[] kept = p.clone();
            kept[15] = 0; // the opponents' wagers are chosen again when a game goes on
            b.append(Arrays.toString(kept));
        }
        return b.append(Arrays.toString((byte[]) Quiz.get("answerOrder"))).append(Arrays.toString((boolean[]) Quiz.get("resultShown")))
                .toString();
    }

    @Test
    public void save_aGameComesBackAfterARestartAsItWasSaved() {
        newGame(0, 3);
        // Three FIRE presses, each followed by three frames, move the new game on before its state
        // is altered by hand.
        press(Phone.FIRE, 3);
        press(Phone.FIRE, 3);
        press(Phone.FIRE, 3);
        // Scores, player 1's count at index 19, the round, the clues left, the cursor and one cell
        // are set by hand, so the saved state differs from a freshly started game.
        st[0][12] = 1400;
        st[1][12] = -600;
        st[2][12] = 2200;
        st[1][19] = 1;
        Quiz.set("roundIndex", 1);
        Quiz.set("cluesLeft", 9);
        Quiz.set("cursorX", 2);
        Quiz.set("cursorRow", 3);
        ((byte[]) Quiz.get("cellStates"))[4] = 0;
        // Ranks are recomputed from the new scores before saving, so the saved rows hold ranks
        // that match them.
        Quiz.call(null, "updateRanks");
        s.saveGame();
        String before = saved();
        // After the restart the screen object is new, so s is fetched again and its frame loop
        // stopped before changeState(5) reads the saved game back; settings byte 8 is left as
        // saveGame set it.
        q.restart();
        q.phone.press(Phone.FIRE);
        Quiz.on(16);
        s = q.screen();
        s.stop();
        Phone.await("the frame loop to stop", () -> !Phone.loopRunning());
        s.changeState(5);
        assertEquals(before, saved());
    }

    @Test
    public void wrapping_keepsEveryLineOfADialogInsideItsBox() {
        StringBuilder edge = new StringBuilder("aaaaa ");
        s.setFont(0, true);
        // Grows a second word until the text is wider than the dialog's 212 px less 8, so that the
        // word cannot share a line with the first.
        while (s.measureText(edge.toString()) <= 212 - 8) {
            edge.append('a');
        }
        // The texts are a long result message, the two words, and the same string with its space
        // turned into an a: one word too wide for any line, which must be broken inside.
        String[] texts = {"You got it right: What is 42?... 42, You win $1,000. Player 2 got it wrong: What is 41?... 41, Player 2 loses $800.",
                edge.toString(), edge.toString().replace(' ', 'a')};
        for (String text : texts) {
            Quiz.call(s, "showDialog", text);
            String[] lines = Arrays.copyOf((String[]) Quiz.get("dialogLines"), Quiz.num("dialogLineCount"));
            s.setFont(0, true);
            for (String line : lines) {
                assertTrue("\"" + line + "\" is " + s.measureText(line) + " px wide", s.measureText(line) <= 212);
            }
            // No text may be lost or doubled: the lines joined together, with spaces dropped, must
            // equal the input with spaces dropped.
            assertEquals(text.replace(" ", ""), String.join("", lines).replace(" ", ""));
        }
        assertEquals("text 61 adds no line", Quiz.text(79), s.wrapTextLines(61, 62, 16)[0]);
    }

    static int lightness(int rgb) {
        // Returns the sum of the largest and smallest channel, which runs from 0 to 510, so the
        // starting value of 511 exceeds any colour.
        int r = rgb >> 16 & 255, g = rgb >> 8 & 255, b = rgb & 255;
        return Math.max(r, Math.max(g, b)) + Math.min(r, Math.min(g, b));
    }

    @Test
    public void avatars_takeTheSkinToneAndOutfitColourOfTheirRules() {
        int last = 511;
        for (int tone = 0; tone < 5; tone++) {
            // Part 0's colour must get strictly darker with each tone from 0 to 4.
            int face = s.createAvatar(0, 0, 0, 0, tone, 0, false)[0].colour;
            assertTrue("skin tone " + tone + " darker than the one before", lightness(face) < last);
            last = lightness(face);
        }
        int base = s.createAvatar(0, 0, 0, 0, 0, 0, false)[21].colour;
        byte[] palette = Quiz.resource(4131);
        // Bytes 3 to 5 of resource 4131 give red, green and blue. The shift 16 - 8 * c picks red
        // for c = 0, green for 1 and blue for 2, and each may differ by 1.
        int[] want = {palette[3] & 255, palette[4] & 255, palette[5] & 255};
        for (int c = 0; c < 3; c++) {
            assertEquals("outfit colour 0 keeps the outfit's palette", want[c], base >> 16 - 8 * c & 255, 1);
        }
        // Outfit colours 10 and 11 must have three equal channels; colour 10 must be darker than
        // colour 0 and colour 11 lighter.
        int black = s.createAvatar(0, 0, 0, 0, 0, 10, false)[21].colour;
        int white = s.createAvatar(0, 0, 0, 0, 0, 11, false)[21].colour;
        for (int grey : new int[] {black, white}) {
            assertTrue("grey: " + Integer.toHexString(grey), (grey >> 16 & 255) == (grey & 255) && (grey >> 8 & 255) == (grey & 255));
        }
        assertTrue(lightness(black) < lightness(base) && lightness(base) < lightness(white));
    }
}
