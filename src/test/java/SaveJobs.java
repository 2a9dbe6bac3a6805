/*
 * Drives the running game with key presses to check what it keeps in the record store: a saved
 * game that resumes or is erased, a season that ends after twenty games, contestant settings that
 * survive a restart, and a failed save. Tests run in name order. The first reuses the game
 * recorded in Quiz.savedGame earlier in the run, or makes one, and clears it when done. block
 * turns a count of 38-line games into a byte offset in a question file, for comparison with the
 * game's nextClueOffset.
 */
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Jobs 7, 13, 8 and 17: what the game keeps in the phone's record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveJobs {

    /** The byte offset of question block n (38 lines a game) in a question file. */
    static int block(int file, int n) {
        // Walks the bytes counting newlines. at moves on after each byte, so the loop ends just
        // past the 38n-th newline, the first byte of block n. n = 0 gives 0, and a file with too
        // few lines ends in an ArrayIndexOutOfBoundsException.
        byte[] b = Quiz.resource(file);
        int at = 0;
        for (int lines = 0; lines < 38 * n; at++) {
            lines += b[at] == '\n' ? 1 : 0;
        }
        return at;
    }

    @Test
    public void a_theSavedGameContinuesAfterARestartOrIsErasedForANewOne() {
        Quiz q = Quiz.current;
        if (q == null || !q.plain || !q.phone.exited || Quiz.savedGame == null) { // GameJobs' job 6 left none
            // Plays until a clue is won, then records the game's state string and exits so that a
            // saved game exists.
            q = Quiz.home();
            q.startGame(7);
            q.playUntil("a clue won", 20, () -> Quiz.mode() == 7);
            q.next();
            Quiz.savedGame = Quiz.game();
            q.exit();
        }
        q.restart();
        q.toMainMenu(0);
        q.moveTo(0);
        q.go(Phone.FIRE, 7);
        q.open(11, 19);
        q.phone.press(Phone.FIRE);
        // Mode 3 is the resumed game; its state string must equal the one recorded before the
        // exit.
        Phone.await("the saved game", () -> Quiz.inGame() && Quiz.mode() == 3);
        assertEquals(Quiz.savedGame, Quiz.game());
        // The first category is kept to show that the new game started below loads other clues.
        String category = ((String[]) Quiz.get("categoryNames"))[0];
        q.quit();
        q.moveTo(0);
        q.go(Phone.FIRE, 7);
        // This path answers one more screen with LSK before the new game starts in mode 0.
        q.open(12, 26);
        q.go(Phone.LSK, 1);
        q.open(7, 19);
        q.phone.press(Phone.FIRE);
        Phone.await("a new game", () -> Quiz.inGame() && Quiz.mode() == 0);
        assertEquals("0,0,0 turns 15 round 0", Quiz.game().substring(0, 22));
        assertNotEquals("new clues", category, ((String[]) Quiz.get("categoryNames"))[0]);
        // Cleared so that no later test takes this game for a saved one.
        Quiz.savedGame = null;
    }

    @Test
    public void b_afterTwentyGamesTheSeasonEndsAndANewOneStartsFromTheFirstClues() {
        Quiz q = Quiz.home();
        GameScreen s = q.screen();
        // the season's 20th game is over: no game left, none saved, the clues 20 blocks on, some winnings
        s.gamesLeft = s.settings[9] = 0;
        s.nextClueOffset = block(7168, 20);
        s.settings[8] = 0;
        Quiz.call(s, "updatePlayItem");
        GameScreen2.writeIntAt(s.settings, 18, 4321);
        q.moveTo(0);
        q.go(Phone.FIRE, -1);
        // Screen 25 may come up first; if it does, two LSK presses leave it.
        if (GameScreen2.screenIndex == 25) {
            q.go(Phone.LSK, 2);
        }
        q.moveTo(7);
        q.phone.press(Phone.FIRE);
        Phone.await("the season-over notice", () -> (Boolean) Quiz.get("seasonOver"));
        assertEquals(2, GameScreen2.screenIndex);
        q.phone.press(Phone.LSK);
        Phone.await("a new season", () -> !(Boolean) Quiz.get("seasonOver") && Quiz.still());
        assertEquals(20, s.gamesLeft);
        for (int at : GameJobs.STATS) {
            assertEquals("statistics of the new season at " + at, 0, s.readIntAt(s.settings, at));
        }
        q.open(7, 19);
        q.phone.press(Phone.FIRE);
        Phone.await("the first game of the season", () -> Quiz.inGame() && Quiz.mode() == 0);
        assertEquals(Quiz.lines(7168)[0], ((String[]) Quiz.get("categoryNames"))[0]);
        assertEquals(19, s.gamesLeft);
    }

    @Test
    public void c_theContestantEditorChangesEverySettingAndKeepsItAfterARestart() {
        Quiz q = Quiz.home();
        q.open(1, 3);
        q.open(14, 6);
        byte[] s = q.screen().settings;
        // Each row gives a menu item, the settings byte it edits, and how many values that byte
        // has. Right, left, left, right must give v + 1, v, v - 1, v, wrapped by the count: with v
        // = 0 and 2 values, v - 1 becomes (-1 + 2) % 2 = 1.
        int[][] items = {{23, 0, 2}, {24, 5, 3}, {25, 6, 2}, {26, 3, 7}, {27, 4, 5}, {28, 1, 5}, {29, 2, 12}};
        for (int[] it : items) {
            q.moveTo(it[0]);
            int v = s[it[1]];
            int[] keys = {Phone.RIGHT, Phone.LEFT, Phone.LEFT, Phone.RIGHT};
            int[] want = {v + 1, v, v - 1, v};
            for (int k = 0; k < 4; k++) {
                q.phone.press(keys[k]);
                int w = (want[k] + it[2]) % it[2];
                Phone.await("setting " + it[1] + " = " + w, () -> s[it[1]] == w);
            }
        }
        q.moveTo(30);
        byte[] before = Arrays.copyOf(s, 7);
        q.phone.press(Phone.FIRE);
        // Bytes 0 to 6 are the contestant, and FIRE on item 30 must change at least one of them.
        Phone.await("a random contestant", () -> !Arrays.equals(before, Arrays.copyOf(s, 7)));
        byte[] chosen = Arrays.copyOf(s, 7);
        q.go(Phone.LSK, 3);
        q.restart();
        q.phone.press(Phone.FIRE);
        Quiz.on(16);
        assertArrayEquals(chosen, Arrays.copyOf(q.screen().settings, 7));
        // The restored contestant builds the player's avatar from 42 parts when byte 0 is 0, and
        // from 45 otherwise.
        assertEquals(chosen[0] == 0 ? 42 : 45, GameScreen2.avatars[0].length);
    }

    @Test
    public void d_aSaveThatFailsShowsTheSaveFailedScreen() {
        Phone full = new Phone("GameMIDlet", Quiz.PLAIN);
        // A phone whose storage is full makes the save fail, so twenty LSK presses end on the
        // screen showing text 43.
        full.storageFull = true;
        Quiz q = Quiz.boot(full);
        q.phone.press(Phone.FIRE);
        Quiz.on(16);
        q.go(Phone.LSK, 20);
        assertEquals(Quiz.text(43), StartAndMenusJobs.shown().replace('\n', ' '));
        q.go(Phone.LSK, 0);
    }
}
