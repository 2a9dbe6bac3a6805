/*
 * Four tests, each on a newly started phone with its own JAD properties, steer the quiz by keys
 * and check the game's static state and the URLs the MIDlet passed to platformRequest. Fixed name
 * order keeps them in the a_ to d_ order. The last test takes the game the previous one left at
 * its main menu if Quiz.menu can bring it back there, in any language.
 */
import java.util.Arrays;
import java.util.Collections;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 14, 15, 2 and 12, each on a phone of its own: the demo and the upsell of a distributor's JAD, Spanish, the exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OwnPhoneJobs {
    static final String BUY = "http://example.com/buy", MORE = "http://example.com/more";

    @Test
    public void a_theDemoEntryTheTimeLimitAndTheLinkToTheFullGame() {
        // The 2000 ms demo duration is what the timing check below relies on, with a 500 ms margin
        // for polling and startup.
        Quiz q = Quiz.start("Glu-Wap-Type", "2", "Glu-Demo-Enabled", "true", "Glu-Demo-URL", BUY, "ms-demoDuration", "2000");
        q.toMainMenu(0);
        assertTrue(AppCanvas.demoMode);
        assertEquals("the demo entry comes first", -1, GameScreen2.selectedItem);
        assertEquals(Quiz.text(141), AppCanvas.buyLabel);
        q.moveTo(0);
        q.phone.press(Phone.FIRE);
        Phone.await("the demo notice", () -> GameScreen2.pendingExit);
        q.startGame(7);
        long start = System.currentTimeMillis();
        Phone.await("the end of the demo", () -> GameScreen2.paused && (Boolean) Quiz.get("demoOver"));
        assertTrue("the demo lasts its 2 s", System.currentTimeMillis() - start > 1500);
        // No link may be opened while the demo plays: the purchase URL is requested only after the
        // left soft key.
        assertEquals(Collections.emptyList(), q.phone.requests);
        q.phone.press(Phone.LSK);
        Phone.await("the MIDlet to end", () -> q.phone.exited);
        assertEquals(Arrays.asList(BUY), q.phone.requests);
    }

    @Test
    public void b_theUpsellEntryOpensItsLink() {
        Quiz q = Quiz.start("Glu-Wap-Type", "2", "Glu-Upsell-Enabled", "true", "Glu-Upsell-URL", MORE);
        q.toMainMenu(0);
        q.phone.press(Phone.RIGHT);
        // Without a demo entry Play is selected first, so one RIGHT moves to the upsell entry
        // (-2); still() makes sure the carousel has stopped sliding before FIRE.
        Phone.await("the upsell entry", () -> GameScreen2.selectedItem == -2 && Quiz.still());
        assertEquals(Quiz.text(143), AppCanvas.upsellLabel);
        q.phone.press(Phone.FIRE);
        Phone.await("the MIDlet to end", () -> q.phone.exited);
        assertEquals(Arrays.asList(MORE), q.phone.requests);
    }

    @Test
    public void c_spanishBringsSpanishMenusQuestionsAndEuroAmounts() {
        Quiz q = Quiz.start();
        q.toMainMenu(4);
        assertEquals(Quiz.bank(5124, 16), Quiz.text(16));
        assertEquals(Quiz.bank(5124, 1), Quiz.text(1));
        assertEquals("1,500\u20ac", q.screen().formatScore(1500));
        q.startGame(7);
        assertEquals(Quiz.lines(7172)[0], ((String[]) Quiz.get("categoryNames"))[0]);
        q.playUntil("the responses", 12, () -> Quiz.mode() == 6);
        // Each row is worth 200 more, so cursor row 2 expects a caption ending in "(600€)".
        int value = 200 * (Quiz.num("cursorRow") + 1);
        assertTrue((String) Quiz.get("caption"), ((String) Quiz.get("caption")).endsWith("(" + value + "\u20ac)"));
    }

    @Test
    public void d_exitFromTheMenuEndsTheMidlet() {
        // false lets a Spanish game from the previous test count as being at the main menu.
        Quiz q = Quiz.menu(false);
        q.go(Phone.RSK, 4);
        q.go(Phone.RSK, 0);
        q.open(5, 4);
        assertEquals(Quiz.text(40), StartAndMenusJobs.shown());
        q.phone.press(Phone.LSK);
        Phone.await("the MIDlet to end", () -> q.phone.exited);
    }
}
