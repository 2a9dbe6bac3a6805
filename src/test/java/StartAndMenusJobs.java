/*
 * Plays the start and the main menu with key presses on the emulated phone and checks the screen
 * fields, texts and sound. Tests run in name order. The first boots the game through language
 * choice, loading, sound prompt, splash and title to the menu, and sets q.plain; the later ones
 * start from Quiz.home(). shown joins the visible lines so that whole screens can be compared with
 * text entries.
 */
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1, 3, 9, 10 and 11: the start and the menus, played with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartAndMenusJobs {

    static String shown() {
        // Joins the first lineCount entries of screenLines, the lines on display, with newlines.
        return String.join("\n", Arrays.copyOf(GameScreen2.screenLines, GameScreen2.lineCount));
    }

    @Test
    public void a_startGoesThroughLanguagesLoadingSoundPromptSplashAndTitleToTheMenuWithMusic() {
        Quiz q = Quiz.start();
        for (int i = 0; i < 5; i++) {
            // The five language names must come from bank 5125 in order.
            assertEquals(Quiz.bank(5125, i), GameScreen2.languageNames[i]);
        }
        q.phone.press(Phone.FIRE);
        Phone.await("the loading screen", () -> GameScreen2.screenState == 1);
        Quiz.on(16);
        assertEquals(Quiz.text(41), shown().replace('\n', ' '));
        // LSK answers the prompt, and the asserts below expect sound to be on afterwards.
        q.phone.press(Phone.LSK);
        Phone.await("the splash", () -> GameScreen2.screenState == 7);
        long splash = System.currentTimeMillis();
        Phone.await("the title", () -> GameScreen2.screenState == 2);
        // The title must come more than 2500 ms after the splash appeared.
        assertTrue("the splash lasts 3 s", System.currentTimeMillis() - splash > 2500);
        Phone.await("the main menu", () -> GameScreen2.screenState == 3);
        Quiz.on(0);
        assertEquals("Play is the first entry", Quiz.text(16), Quiz.text(GameScreen2.items[GameScreen2.selectedItem * 4]));
        assertTrue(AppCanvas.soundPlayer.isEnabled());
        assertEquals("the menu music plays", 8, Quiz.music());
        assertTrue(Speaker.sounding());
        java.awt.image.BufferedImage shot = q.phone.screenshot();
        // The pixels at rows 229 and 100 of column 120 must differ, showing that the menu was
        // drawn.
        assertTrue("the menu is on the display", shot.getRGB(120, 229) != shot.getRGB(120, 100));
        q.plain = true;
    }

    @Test
    public void b_theCarouselShowsEachEntryInTurnStopsAtItsEndsAndOpensTheSelectedOne() {
        Quiz q = Quiz.home();
        for (int item = 0; item < 6; item++) {
            q.moveTo(item);
            // Item n is labelled with text 16 + n.
            assertEquals(Quiz.text(16 + item), Quiz.call(null, "itemLabel", item));
        }
        q.phone.press(Phone.RIGHT);
        // For 500 ms after RIGHT on the last item the selection must stay at 5, and after LEFT on
        // the first item it must stay at 0.
        assertFalse("nothing after Exit", Phone.within(500, () -> GameScreen2.selectedItem != 5));
        q.moveTo(0);
        q.phone.press(Phone.LEFT);
        assertFalse("nothing before Play", Phone.within(500, () -> GameScreen2.selectedItem != 0));
        q.go(Phone.FIRE, -1);
        // Play opens screen 2, 7 or 25, and up to three RSK presses return to screen 0.
        assertTrue("Play leads to a new game or the saved one", Arrays.asList(2, 7, 25).contains(GameScreen2.screenIndex));
        for (int i = 0; i < 3 && GameScreen2.screenIndex != 0; i++) {
            q.go(Phone.RSK, -1);
        }
        Quiz.on(0);
    }

    @Test
    public void c_theStatisticsScreenShowsTheSeasonFigures() {
        Quiz q = Quiz.home();
        // Eleven values go into statistics offsets, and the screen pairs some of them: 3 at 22 and
        // 7 at 26 show as 3/7, and 40 at 38 with 52 at 42 show as 40/52.
        int[] at = {18, 22, 26, 30, 34, 38, 42, 46, 50, 54, 58};
        int[] value = {1234567, 3, 7, 45600, 800, 40, 52, 1, 2, 1, 4};
        for (int i = 0; i < at.length; i++) {
            GameScreen2.writeIntAt(q.screen().settings, at[i], value[i]);
        }
        q.open(2, 10);
        // Money is shown with a dollar sign and commas between thousands.
        String[] want = {"$1,234,567", "3/7", "$45,600", "$800", "40/52", "1/2", "1/4"};
        for (int i = 0; i < 7; i++) {
            assertEquals(Quiz.text(80 + i), GameScreen2.screenLines[i]);
            assertEquals(want[i], GameScreen2.valueTexts[i]);
        }
        q.go(Phone.RSK, 0);
    }

    @Test
    public void d_helpAndAboutPagesScrollNameTheSoftKeysAndShowTheVersion() {
        Quiz q = Quiz.home();
        q.open(3, 8);
        String help = shown();
        assertTrue(help, help.contains(Quiz.text(44)) && help.contains(Quiz.text(45)));
        // Soft-key names must appear in the help as their texts, not as raw key names.
        assertFalse(help, help.contains("LSK") || help.contains("RSK"));
        q.phone.press(Phone.DOWN);
        // One DOWN press scrolls one line, and one UP press returns to the top.
        Phone.await("the help to scroll down", () -> GameScreen2.lineScroll == 1);
        q.phone.press(Phone.UP);
        Phone.await("the help to scroll up", () -> GameScreen2.lineScroll == 0);
        q.go(Phone.RSK, 0);
        q.open(4, 9);
        assertEquals(Quiz.text(79), GameScreen2.screenLines[0]);
        // The about page shows text 39 followed by the version.
        assertEquals(Quiz.text(39) + "1.0.3", GameScreen2.screenLines[1]);
        q.go(Phone.RSK, 0);
    }

    @Test
    public void e_optionsTurnTheSoundOffAndOnAndEraseAllData() {
        Quiz q = Quiz.home();
        GameScreen s = q.screen();
        GameScreen2.writeIntAt(s.settings, 18, 5000);
        s.saveSettings();
        q.open(1, 3);
        q.moveTo(13);
        for (int i = 0; i < 2; i++) {
            // Each pass flips the sound: on means menu music 8 and a sounding clip, and off means
            // no music and nothing sounding.
            boolean on = !AppCanvas.soundPlayer.isEnabled();
            q.phone.press(Phone.FIRE);
            Phone.await("the sound " + (on ? "on" : "off") + " and the music", () -> AppCanvas.soundPlayer.isEnabled() == on
                    && Quiz.music() == (on ? 8 : -1));
            assertEquals(on, Speaker.sounding());
        }
        // Erasing all data is confirmed with three LSK presses, and record block 0 is then read
        // back; the settings start at byte 354 of it.
        q.open(15, 29);
        q.go(Phone.LSK, 3);
        byte[] stored = s.readBlock(0);
        // The erase must also undo the 5000 that was written at offset 18 and saved above.
        assertEquals("no contestant", -1, stored[354 + 1]);
        assertEquals("no saved game", 0, stored[354 + 8]);
        assertEquals("a new season", 20, stored[354 + 9]);
        for (int i = 18; i < 62; i++) {
            assertEquals("statistics byte " + i, 0, stored[354 + i]);
        }
        q.go(Phone.RSK, 0);
    }
}
