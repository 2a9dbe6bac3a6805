/*
 * Plays whole games through the emulated phone's keys and checks the game's statics and the season
 * statistics in the settings bytes. Each test starts from Quiz.home(), takes a stats snapshot
 * before playing and compares the differences afterwards. The methods run in name order, so a_ to
 * d_ share one running game, and d_ ends by exiting the MIDlet and leaving the saved game in
 * Quiz.savedGame for the classes after it.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 4, 5, 16 and 6: games played with keys against the computer opponents. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameJobs {
    /**
     * Offsets of the eleven four-byte figures, 18 to 58 in steps of 4.
     */
    static final int[] STATS = {18, 22, 26, 30, 34, 38, 42, 46, 50, 54, 58};

    /** The season's statistics (settings bytes 18..61, four a figure), by offset. */
    static int[] stats(GameScreen s) {
        // Sized 62 so that a settings offset indexes the result directly; the entries between
        // offsets stay 0.
        int[] v = new int[62];
        for (int at : STATS) {
            v[at] = s.readIntAt(s.settings, at);
        }
        return v;
    }

    static int[] slot(int player) {
        return GameScreen2.players[player];
    }

    /** Presses a wager key and checks the wager it leaves. */
    static void wager(Quiz q, int key, int want) {
        q.phone.press(key);
        // Waits for the wager in slot 15, then asserts that no other wager shows within 200 ms, so
        // one press moves it exactly one step.
        Phone.await("the wager " + want + " (now " + slot(0)[15] + ")", () -> slot(0)[15] == want);
        assertFalse("one step a press", Phone.within(200, () -> slot(0)[15] != want));
    }

    @Test
    public void a_aFullGameAgainstTwoOpponents() {
        Quiz q = Quiz.home();
        GameScreen s = q.screen();
        int[] before = stats(s);
        q.startGame(7);
        assertEquals(3, GameScreen2.playerCount);
        assertEquals("the chosen clue's card turns by the cosine", GameScreen2.sinDegrees(90), GameScreen2.cosDegrees(0));
        int answers = 0, doubles = 0, doubleRound = 0, beforeFinal = 0;
        // Mode, round, row and score are taken before q.next() so that each step's change can be
        // checked against them.
        while (Quiz.mode() != 23) {
            int m = Quiz.mode(), round = Quiz.num("roundIndex"), row = Quiz.num("cursorRow"), was = Quiz.score(0);
            boolean mine = GameScreen2.chooser == 0 && !GameScreen2.opponentChooses;
            // On the player's own Daily Double the wager starts at 5, LEFT leaves it at the lower
            // bound 5, and RIGHT steps to 100, then 200.
            if (m == 12 && mine) { // a Daily Double: from $5 up in hundreds
                doubles++;
                assertEquals(5, slot(0)[15]);
                wager(q, Phone.LEFT, 5);
                wager(q, Phone.RIGHT, 100);
                wager(q, Phone.RIGHT, 200);
            }
            // The final wager goes down to 0, RIGHT raises it, and DOWN picks choice 1 before the
            // step; afterwards the wager must equal the score held before the final.
            if (m == 18) { // the final: from $0, or all of the score
                beforeFinal = was;
                wager(q, Phone.LEFT, 0);
                wager(q, Phone.RIGHT, 100);
                q.step(Phone.DOWN, () -> Quiz.num("choice") == 1);
            }
            boolean wagered = Quiz.num("dailyDoubleActive") == 1;
            q.next();
            if (m == 18) {
                assertEquals("all in", beforeFinal, slot(0)[15]);
            }
            if ((m == 6 || m == 20) && Quiz.mode() != m) {
                answers++;
            }
            if (m == 6 && Quiz.mode() == 7 && Quiz.num("responder") == 0) {
                // With no wager the gain is 200 × (row + 1) × (round + 1); for example row 2 in
                // round 1 gives 200 × 3 × 2 = 1200, while a wagered clue gains the 200 wagered
                // above.
                assertEquals("a right response wins the clue's value", wagered ? 200 : 200 * (row + 1) * (round + 1), Quiz.score(0) - was);
                doubleRound += round == 1 && !wagered ? 1 : 0;
            }
            // Only when the player responded is the mode compared with 8; otherwise 0 is compared,
            // which always passes.
            assertNotEquals("a right response is never wrong", 8, Quiz.num("responder") == 0 ? Quiz.mode() : 0);
        }
        assertTrue("Daily Doubles found", doubles > 0);
        assertTrue("round two played at double value", doubleRound > 0);
        int score = Quiz.score(0);
        assertEquals("the final wager won", 2 * beforeFinal, score);
        q.phone.press(Phone.FIRE);
        Quiz.on(18);
        // The six result values: the player's and both opponents' scores, then slot 22, slot 23
        // less slot 22, and the score less slot 23, matched row by row with texts 87 to 92.
        String[] rows = {s.formatScore(score), s.formatScore(Quiz.score(1)), s.formatScore(Quiz.score(2)), s.formatScore(slot(0)[22]),
                s.formatScore(slot(0)[23] - slot(0)[22]), s.formatScore(score - slot(0)[23])};
        for (int i = 0; i < 6; i++) {
            assertEquals(Quiz.text(87 + i), GameScreen2.screenLines[i]);
            assertEquals(rows[i], GameScreen2.valueTexts[i]);
        }
        int[] after = stats(s);
        // Pairs of {statistics offset, expected increase} over this game.
        int[][] want = {{26, 1}, {22, 1}, {18, score}, {42, answers}, {38, answers}, {50, doubles}, {58, 1}, {54, 1}};
        for (int[] w : want) {
            assertEquals("statistics at " + w[0], w[1], after[w[0]] - before[w[0]]);
        }
        // Offset 30 keeps the higher of its old value and this game's score.
        assertEquals("best game", Math.max(before[30], score), after[30]);
    }

    @Test
    public void b_oneCategorySoloAndPracticeGames() {
        Quiz q = Quiz.home();
        int[] before = stats(q.screen());
        q.startGame(9);
        assertEquals(2, GameScreen2.gameType);
        assertEquals("one category of five clues", 5, Quiz.num("cluesLeft"));
        while (Quiz.mode() != 23) {
            q.next();
            assertEquals("no second round", 0, Quiz.num("roundIndex"));
        }
        assertEquals(0, Quiz.num("cluesLeft"));
        int score = Quiz.score(0);
        q.phone.press(Phone.FIRE);
        Quiz.on(18);
        int[] after = stats(q.screen());
        q.go(Phone.RSK, 0);
        q.startGame(10);
        assertEquals("solo: no opponents", 1, GameScreen2.playerCount);
        q.playUntil("a clue won alone", 20, () -> Quiz.mode() == 7);
        assertTrue(Quiz.score(0) > 0);
        q.quit();
        q.startGame(8);
        assertEquals("practice: two opponents", 3, GameScreen2.playerCount);
        assertEquals(1, GameScreen2.gameType);
        // Both figures compare the snapshots around the one-category game only, taken before the
        // solo and practice games were started.
        assertEquals("one category: not counted as a game played", before[26], after[26]);
        assertEquals("one category: best other game", Math.max(before[34], score), after[34]);
    }

    @Test
    public void c_cheatKeysTurnResponsesAround() {
        Quiz q = Quiz.home();
        assertTrue(GameScreen2.cheatsEnabled);
        try {
            q.startGame(7);
            // '#' is tried first and '*' second: the cursor moves down until it sits on a wrong
            // response for '#' (answerOrder entry not 0) or the right one for '*'.
            for (int key : new int[] {'#', '*'}) {
                q.playUntil("the responses", 20, () -> Quiz.mode() == 6 && Quiz.num("selectionMade") == 0);
                q.phone.press(key);
                byte[] order = (byte[]) Quiz.get("answerOrder");
                boolean right = key == '*';
                while ((order[Quiz.num("choice")] == 0) != right) {
                    int at = Quiz.num("choice");
                    q.step(Phone.DOWN, () -> Quiz.num("choice") != at);
                }
                int was = Quiz.score(0);
                q.step(Phone.FIRE, () -> Quiz.mode() != 6);
                assertEquals(key == '#' ? "'#' makes a wrong response right" : "'*' makes a right response wrong", right ? 8 : 7, Quiz.mode());
                // Dividing by row + 1 leaves the per-row value, so a row-2 clue's ±600 gives ±200.
                assertEquals(right ? -200 : 200, (Quiz.score(0) - was) / (Quiz.num("cursorRow") + 1));
            }
            boolean[] last = {GameScreen2.cheatValues};
            int[] changes = {0};
            // Counts the frames on which cheatValues flips while '0' is held for 300 ms; a held
            // key must toggle it only once.
            q.phone.onFrame = () -> {
                changes[0] += last[0] != GameScreen2.cheatValues ? 1 : 0;
                last[0] = GameScreen2.cheatValues;
            };
            q.phone.hold('0', 300);
            q.phone.onFrame = null;
            assertEquals("one press of 0 shows the cheat figures once", 1, changes[0]);
        } finally {
            // The cheat flags are static, so they are reset even on failure to keep them from
            // reaching the classes run after this one.
            GameScreen2.cheatRight = GameScreen2.cheatWrong = GameScreen2.cheatValues = false;
        }
    }

    @Test
    public void d_pauseResumeSoundHelpQuitAndExit() {
        Quiz q = Quiz.home();
        q.startGame(7);
        q.playUntil("a clue won", 20, () -> Quiz.mode() == 7);
        q.next();
        q.pause();
        assertEquals("Resume first", 18, GameScreen2.selectedItem);
        q.moveTo(19);
        for (int i = 0; i < 2; i++) {
            boolean on = AppCanvas.soundPlayer.isEnabled();
            q.phone.press(Phone.FIRE);
            Phone.await("the sound switched", () -> AppCanvas.soundPlayer.isEnabled() != on);
        }
        q.open(20, 30);
        String help = StartAndMenusJobs.shown();
        assertTrue(help, help.contains(Quiz.text(148)));
        q.go(Phone.RSK, 5);
        q.moveTo(18);
        q.phone.press(Phone.FIRE);
        Phone.await("the game again", () -> Quiz.inGame() && Quiz.mode() == 3);
        String game = Quiz.game();
        q.quit();
        // Byte 362 of the language-0 save block is expected to be 1 once a game has been quit.
        assertEquals("the game is saved", 1, q.screen().readBlock(0)[354 + 8]);
        q.moveTo(0);
        q.go(Phone.FIRE, 7);
        q.open(11, 19);
        q.phone.press(Phone.FIRE);
        Phone.await("the saved game", () -> Quiz.inGame() && Quiz.mode() == 3);
        assertEquals(game, Quiz.game());
        q.exit();
        // Kept so that a later class can compare the game it finds with this one.
        Quiz.savedGame = game;
    }
}
