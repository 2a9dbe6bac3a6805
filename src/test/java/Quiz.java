import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** A player of the quiz: drives GameMIDlet on a Phone with keys and reads the game's state. */
final class Quiz {
    /** A plain install: the JAD of the full game, with the cheat keys on (only the cheat-key test presses them). */
    static final String[] PLAIN = {"MIDlet-Name", "TV Quiz", "MIDlet-Vendor", "TV Quiz developers", "MIDlet-Version", "1.0.3",
            "Glu-Cheats-Enable", "true"};
    /** The game the last test left on the phone. */
    static Quiz current;
    /** game() when a test exited from a game, for the test that continues it. */
    static String savedGame;

    static {
        // Set in the static block, so it is in place before the first phone boots and the game
        // opens any Clip.
        System.setProperty("javax.sound.sampled.Clip", "Speaker#test speaker"); // even where the machine has a sound card
    }

    final Phone phone;
    /** Started with PLAIN and played in English: home() may go on with it. */
    boolean plain;

    private Quiz(Phone phone) {
        this.phone = phone;
    }

    /** Starts the game with these properties (none: PLAIN), up to the language list. */
    static Quiz start(String... props) {
        // Non-empty props replace PLAIN as a whole; nothing of PLAIN is merged in.
        return boot(new Phone("GameMIDlet", props.length == 0 ? PLAIN : props));
    }

    /** Ends the game the last test left and starts this phone, up to the language list. */
    static Quiz boot(Phone phone) {
        // Only one phone runs at a time: loopRunning() looks at every thread, and the game's
        // statics are shared by all phones.
        if (current != null) {
            current.phone.stop();
        }
        current = new Quiz(phone.boot());
        current.toLanguages();
        return current;
    }

    void toLanguages() {
        Phone.await("the language list", () -> GameScreen2.screenState == 8 && GameScreen2.progress > 4);
    }

    /** Restarts the MIDlet (its record store kept) and waits for the language list. */
    void restart() {
        phone.restart();
        toLanguages();
    }

    /** The game loaded (English) up to its sound prompt, its frame loop stopped: for calling its methods. */
    static Quiz frozen() {
        Quiz q = start();
        q.phone.press(Phone.FIRE);
        on(16);
        // Stops the screen's loop; the test then calls update() itself.
        q.screen().stop();
        Phone.await("the frame loop to stop", () -> !Phone.loopRunning());
        return q;
    }

    /** A plain install in English at its main menu: the game the last test left if it gets there. */
    static Quiz home() {
        return menu(true);
    }

    /** The game at its main menu, as home(), in any language unless english. */
    static Quiz menu(boolean english) {
        Quiz q = current;
        // Starts over when there is no game, a non-PLAIN game is left but English is asked for,
        // the MIDlet has exited, or backHome() cannot reach the menu.
        if (q == null || !q.plain && english || q.phone.exited || !q.backHome()) {
            q = start().toMainMenu(0);
            q.plain = true;
        }
        return q;
    }

    private boolean backHome() {
        for (int i = 0; i < 8; i++) {
            // At most 8 moves, each after up to 9 s for a still menu or play.
            if (!Phone.within(9000, () -> still() || inGame())) {
                return false;
            }
            if (GameScreen2.screenIndex == 0 && still() && !(Boolean) get("seasonOver")) {
                return true;
            }
            // Modes 23 and 24 move on with FIRE.
            if (inGame() && (mode() == 23 || mode() == 24)) {
                phone.press(Phone.FIRE);
                Phone.within(2000, Quiz::still);
            } else if (GameScreen2.screenState == 5) {
                quit();
            } else {
                int at = GameScreen2.screenIndex;
                // Screens 16 and 18 go back with the left soft key, every other screen with the
                // right one.
                phone.press(at == 16 || at == 18 ? Phone.LSK : Phone.RSK);
                // Waits at most 2 s without failing; the next pass of the loop checks where it
                // landed.
                Phone.within(2000, () -> GameScreen2.screenIndex != at || GameScreen2.screenState != 3);
            }
        }
        return false;
    }

    GameScreen screen() {
        return (GameScreen) phone.current();
    }

    // ---------------------------------------------------------------- the game's state and data
    /** A static field of GameScreen or GameScreen2, private ones too. */
    static Object get(String name) {
        return field(name, null, false);
    }

    static int num(String name) {
        Object v = get(name);
        // Booleans read as 1 or 0; any other non-number type throws ClassCastException.
        return v instanceof Boolean ? (Boolean) v ? 1 : 0 : ((Number) v).intValue();
    }

    static void set(String name, Object value) {
        field(name, value, true);
    }

    private static Object field(String name, Object value, boolean set) {
        // Searches GameScreen and its superclasses below AppCanvas; AppCanvas's own fields are
        // never found. Static fields only, since the target object is null.
        for (Class<?> c = GameScreen.class; c != AppCanvas.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                if (set) {
                    f.set(null, value);
                }
                return f.get(null);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Calls a method of the game (private ones too) on the screen, or a static one (screen null). */
    static Object call(Object screen, String name, Object... args) {
        // Searches up to Object, and the first method with that name and argument count wins.
        // Among overloads of the same arity the choice follows getDeclaredMethods, whose order is
        // unspecified.
        for (Class<?> c = GameScreen.class; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(screen, args);
                    } catch (java.lang.reflect.InvocationTargetException e) {
                        // The game's own exception is passed on as the cause, not the reflection
                        // wrapper.
                        throw new RuntimeException(e.getCause());
                    } catch (ReflectiveOperationException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    static int score(int player) {
        return GameScreen2.players[player][12];
    }

    /** A text of the selected language, as the game loads it. */
    static String text(int id) {
        return AppCanvas.loadText(id);
    }

    /** The bytes of a resource file of the game. */
    static byte[] resource(int id) {
        try {
            return Files.readAllBytes(Paths.get(Quiz.class.getResource("/res/" + id).toURI()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The lines of a text resource (UTF-8, CRLF or LF). */
    static String[] lines(int id) {
        // split drops trailing empty lines.
        return new String(resource(id), StandardCharsets.UTF_8).split("\r?\n");
    }

    /** Text key of text bank id, read from the file itself. */
    static String bank(int id, int key) {
        // The match includes "=", so key 1 does not match a line "10=…". A missing key gives "".
        return Arrays.stream(lines(id)).filter(l -> l.startsWith(key + "=")).map(l -> l.substring(l.indexOf('=') + 1))
                .findFirst().orElse("");
    }

    /** The sound slot SoundPlayer plays (8 is the menu music), -1 when none. */
    static int music() {
        try {
            Field f = SoundPlayer.class.getDeclaredField("playingIndex");
            f.setAccessible(true);
            return f.getInt(AppCanvas.soundPlayer);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------- menus
    /** A menu screen is still: no slide or fade runs (a menu takes keys only then). */
    static boolean still() {
        int t = GameScreen2.menuState;
        // States 3 and 5 each have their own still menu states; only these take keys.
        return GameScreen2.screenState == 3 && (t == 0 || t == 6 || t == 9 || t == 10 || t == 11)
                || GameScreen2.screenState == 5 && (t == 14 || t == 15);
    }

    /** Waits until menu screen n is shown and still. */
    static void on(int n) {
        steady("menu screen " + n, () -> GameScreen2.screenIndex == n && still());
    }

    /** Waits until the condition holds, also after the next frame (a state passed through does not count). */
    static void steady(String what, BooleanSupplier condition) {
        // Repeats when the condition held only in passing: it must still hold after one more
        // frame.
        do {
            Phone.await(what + " (now screen " + GameScreen2.screenIndex + ")", condition);
            current.phone.nextFrame();
        } while (!condition.getAsBoolean());
    }

    /** From the language list (0..4) through the sound prompt (sound on) and the splash to the main menu. */
    Quiz toMainMenu(int lang) {
        for (int i = 0; i < lang; i++) {
            int before = GameScreen2.language;
            phone.press(Phone.DOWN);
            Phone.await("the next language", () -> GameScreen2.language == before + 1);
        }
        phone.press(Phone.FIRE);
        on(16);
        phone.press(Phone.LSK);
        Phone.await("the splash", () -> GameScreen2.screenState == 7);
        Phone.await("the title", () -> GameScreen2.screenState == 2);
        on(0);
        return this;
    }

    /** Moves a list or the carousel (LEFT/RIGHT; the demo entry -1 first, the upsell entry -2 after Play). */
    void moveTo(int item) {
        boolean carousel = GameScreen2.screenKind == 0;
        // At most 12 presses; the assert below reports a list that never reached the item.
        for (int i = 0; i < 12 && GameScreen2.selectedItem != item; i++) {
            int before = GameScreen2.selectedItem;
            // Carousel order puts -1 first and -2 between Play (0) and 1, ranked as 0.5. So from 0
            // to -2 goes RIGHT, and from 3 to -2 goes LEFT.
            boolean forward = carousel ? (item == -2 ? 0.5 : item) > (before == -2 ? 0.5 : before) : item > before;
            phone.press(carousel ? forward ? Phone.RIGHT : Phone.LEFT : forward ? Phone.DOWN : Phone.UP);
            steady("the menu to move from item " + before, () -> GameScreen2.selectedItem != before && still());
        }
        assertEquals("the selected menu item", item, GameScreen2.selectedItem);
    }

    /** Presses a key on a still menu and waits until screen n (-1: any other) is shown and still. */
    void go(int key, int n) {
        steady("a still menu", Quiz::still);
        int before = GameScreen2.screenIndex;
        phone.press(key);
        steady("menu screen " + n, () -> (n < 0 ? GameScreen2.screenIndex != before : GameScreen2.screenIndex == n) && still());
    }

    /** Selects item n of the current menu and opens it with FIRE; waits for screen target. */
    void open(int item, int target) {
        moveTo(item);
        go(Phone.FIRE, target);
    }

    // ---------------------------------------------------------------- playing
    static int mode() {
        return GameScreen2.gamePhase;
    }

    static boolean inGame() {
        return GameScreen2.screenState == 5 && !GameScreen2.paused;
    }

    /** From the main menu, a new game of a type (item 7 standard, 8 practice, 9 one category, 10 solo). */
    void startGame(int type) {
        moveTo(0);
        go(Phone.FIRE, -1);
        // At most 5 screens until screen 19. Screen 7 takes item 12, screens 1 and 2 take the game
        // type, and screens 25 and 26 go on with LSK.
        for (int i = 0; i < 5 && GameScreen2.screenIndex != 19; i++) {
            int at = GameScreen2.screenIndex;
            if (at == 7 || at == 1 || at == 2) {
                moveTo(at == 7 ? 12 : type);
            }
            go(at == 25 || at == 26 ? Phone.LSK : Phone.FIRE, -1);
        }
        // FIRE on screen 19 starts the first round.
        phone.press(Phone.FIRE);
        Phone.await("the first round", () -> inGame() && mode() == 0);
    }

    /** Pauses the game (the right soft key) and waits for the pause menu. */
    void pause() {
        // A game already paused at a still menu is accepted as it is.
        Phone.await("a game to pause", () -> inGame() || GameScreen2.paused && still());
        if (!GameScreen2.paused) {
            phone.press(Phone.RSK);
        }
        on(5);
    }

    /** Leaves the game for the main menu through the pause menu: the game is saved. */
    void quit() {
        pause();
        open(21, 27);
        go(Phone.LSK, 0);
    }

    /** Exits from the game through the pause menu: the game is saved and the MIDlet ends. */
    void exit() {
        pause();
        open(22, 28);
        phone.press(Phone.LSK);
        Phone.await("the MIDlet to end", () -> phone.exited);
    }

    /** What a saved game must bring back: scores, clues left, round, board, category. */
    static String game() {
        return score(0) + "," + score(1) + "," + score(2) + " turns " + num("cluesLeft") + " round " + num("roundIndex")
                + " board " + Arrays.toString((byte[]) get("cellStates")) + " " + ((String[]) get("categoryNames"))[0];
    }

    /** Presses the key until the game moves on (a key may come while the game takes none). */
    void step(int key, BooleanSupplier moved) {
        // Up to 4 presses, each given 600 ms; after them the full WAIT, failing with the mode.
        for (int i = 0; i < 4; i++) {
            phone.press(key);
            if (Phone.within(600, moved)) {
                phone.nextFrame(); // the change may be half made: let the frame end
                return;
            }
        }
        Phone.await("the game to react to key " + key + " in mode " + mode(), moved);
    }

    static String where() {
        return mode() + "/" + num("cluesLeft") + "/" + num("roundIndex") + "/" + num("selectionMade") + "/" + num("choice")
                + "/" + GameScreen2.paused + "/" + GameScreen2.screenState;
    }

    /** Does what a good player does next in the game: always buzzes in and gives the right response. */
    void next() {
        String at = where();
        int m = mode();
        boolean chosen = num("selectionMade") == 1;
        // Any change in the state where() shows counts as a move.
        BooleanSupplier moved = () -> !where().equals(at);
        // Before choosing in modes 6 and 20, DOWN moves until the highlighted choice's answerOrder
        // entry is 0. FIRE then picks it.
        if ((m == 6 || m == 20) && !chosen && ((byte[]) get("answerOrder"))[num("choice")] != 0) {
            step(Phone.DOWN, moved);
        } else if (m == 5 && (GameScreen2.players[0][13] >= 0 || chosen) || (m == 6 || m == 20) && chosen
                || m == 3 && chosen && !GameScreen2.opponentChooses) {
            Phone.await("the game to go on from mode " + m, moved);
            phone.nextFrame();
        } else {
            step(m == 5 && num("choice") != 0 ? Phone.LEFT : Phone.FIRE, moved);
        }
    }

    /** Plays on until the condition holds (at most steps moves). */
    void playUntil(String what, int steps, BooleanSupplier done) {
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            // Fails at once when play has ended before the condition held.
            assertTrue("the game left play before: " + what, GameScreen2.screenState == 5);
            next();
        }
        assertTrue(what + " (at " + where() + ")", done.getAsBoolean());
    }
}
