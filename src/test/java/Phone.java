import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import static org.junit.Assert.fail;

/**
 * A phone for tests: MicroEmulator 2.0.4 in this JVM without a window, set up as org.microemu.app.Headless
 * does, on the 240x320 "large" device, with the record store in memory. The system class loader loads the
 * MIDlet, so tests see the game's static fields; as a phone starts a MIDlet in a new VM, each start first
 * gives the MIDlet's classes the static values they have right after their initialisation.
 */
public final class Phone {
    /** The large device's key codes (its keypad also has '0'..'9', '*' and '#'). */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    /** How long a wait lasts before it fails, in ms. */
    public static final long WAIT = 8000;
    /** One input method for the JVM: each one starts threads that never end. */
    private static J2SEInputMethod input;

    /** URLs the MIDlet handed to platformRequest (nothing is opened). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** Set once the MIDlet has called notifyDestroyed. */
    public volatile boolean exited;
    /** While true, every record store write fails as if the phone's storage were full. */
    public volatile boolean storageFull;
    /** Repaints finished so far: a frame of the MIDlet's loop ends with one. */
    public volatile int frames;
    /** Runs after each repaint, while the MIDlet's loop waits for it: the game's state is whole then. */
    public volatile Runnable onFrame;

    /**
     * The manager lives as long as the Phone, so restart() and every later boot() see the records
     * written before. Full storage is made by reporting 0 bytes available.
     */
    private final String midletClass;
    private final String[] props;
    private final MemoryRecordStoreManager rms = new MemoryRecordStoreManager() {
        public int getSizeAvailable(RecordStoreImpl rs) {
            return storageFull ? 0 : super.getSizeAvailable(rs);
        }
    };
    /** The display as the last finished repaint left it. */
    private final BufferedImage frame = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
    private NoUiDisplayComponent display;
    private MIDlet midlet;
    private MIDletAccess access;

    /** A phone for the MIDlet class, with application properties "Key", "value", ... (a JAD file). */
    public Phone(String midletClass, String... props) {
        this.midletClass = midletClass;
        this.props = props;
    }

    /** Starts the MIDlet; the record store is the one the phone had. */
    public Phone boot() {
        exited = false;
        freshStatics();
        display = new NoUiDisplayComponent();
        // The frame is copied under its lock, so screenshot() never reads a half-drawn copy.
        // onFrame runs before frames is counted, so a nextFrame() that returns has also seen
        // onFrame finish.
        display.addDisplayRepaintListener(image -> {
            synchronized (frame) {
                Graphics2D g = frame.createGraphics();
                g.drawImage(((J2SEMutableImage) image).getImage(), 0, 0, null);
                g.dispose();
            }
            Runnable r = onFrame;
            if (r != null) {
                r.run();
            }
            frames++;
        });
        // Shared by every Phone in the JVM: only the first boot creates it.
        if (input == null) {
            input = new J2SEInputMethod();
        }
        EmulatorContext context = new EmulatorContext() {
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) {
                // Resources come from the current MIDlet's class, which the system class loader
                // loaded, so they are looked up on the test class path.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) {
                requests.add(url);
                return false;
            }
        };
        Common common = new Common(context) {
            public void notifyDestroyed(MIDletContext c) {
                exited = true;
                super.notifyDestroyed(c);
            }
        };
        // --usesystemclassloader keeps the MIDlet in the test's class loader, so tests read the
        // live statics. The JAD is written again on each boot from props.
        List<String> args = new ArrayList<String>(Arrays.asList("--quiet", "--usesystemclassloader", "--rms", "memory",
                "--device", "org/microemu/device/large/device.xml", "--propertiesjad", jad(props).getPath(), midletClass));
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The same manager is installed on every boot, which is what keeps the record store across
        // restarts.
        common.setRecordStoreManager(rms);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Fails the test when no MIDlet started, or when another class than the one asked for is
        // current.
        if (midlet == null || !midlet.getClass().getName().equals(midletClass)) {
            fail("MicroEmulator did not start " + midletClass);
        }
        access = MIDletBridge.getMIDletAccess(midlet);
        return this;
    }

    private static File jad(String[] props) {
        StringBuilder b = new StringBuilder();
        // Takes key/value pairs, and an odd trailing key is dropped. For example, {"A", "1", "B"}
        // writes only "A: 1".
        for (int i = 0; i + 1 < props.length; i += 2) {
            b.append(props[i]).append(": ").append(props[i + 1]).append('\n');
        }
        try {
            File f = File.createTempFile("phone", ".jad");
            // Each boot makes a new temporary file; all of them go when the JVM exits.
            f.deleteOnExit();
            Files.write(f.toPath(), b.toString().getBytes("UTF-8"));
            return f;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Destroys the MIDlet as the phone does when the user leaves it. */
    public void stop() {
        try {
            // A running MIDlet is destroyed through MicroEmulator. One that already called
            // notifyDestroyed only gets its own destroyApp, and only while its loop still runs.
            if (midlet != null && !exited) {
                access.destroyApp(true);
            } else if (midlet != null && loopRunning()) {
                // after notifyDestroyed a phone ends the VM with the MIDlet's threads: here its destroyApp ends them
                Method destroy = midlet.getClass().getDeclaredMethod("destroyApp", boolean.class);
                destroy.setAccessible(true);
                destroy.invoke(midlet, true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // From here on, a second stop() leaves the MIDlet alone and only checks the loop.
        midlet = null;
        // a loop waiting in serviceRepaints once the MIDlet is no longer shown waits for ever: interrupt it
        if (!within(500, () -> !loopRunning())) {
            Thread.getAllStackTraces().forEach((t, stack) -> {
                if (inFrameLoop(stack)) {
                    t.interrupt();
                }
            });
        }
        if (!within(3000, () -> !loopRunning())) {
            fail("the MIDlet's frame loop did not stop");
        }
    }

    /** Ends the MIDlet and starts it again with the same properties; the record store is kept. */
    public Phone restart() {
        stop();
        return boot();
    }

    /** Whether a thread runs the game's frame loop (AppCanvas.run). */
    public static boolean loopRunning() {
        // Looks at every thread in the JVM, so a loop left by an earlier Phone counts too.
        return Thread.getAllStackTraces().values().stream().anyMatch(Phone::inFrameLoop);
    }

    private static boolean inFrameLoop(StackTraceElement[] stack) {
        // Matches the class name "AppCanvas" with no package, and any "run" frame anywhere on the
        // stack.
        return Arrays.stream(stack).anyMatch(e -> e.getMethodName().equals("run") && e.getClassName().equals("AppCanvas"));
    }

    /** Waits until the display has been repainted once more (at most 1 s), so the frame's update is done. */
    public void nextFrame() {
        int f = frames;
        // Gives up silently after 1 s. A caller that needs the repaint checks its own condition
        // afterwards.
        within(1000, () -> frames != f);
    }

    /** The screen the MIDlet shows. */
    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /** What the display shows (240x320 in full-screen mode) after the last repaint. */
    public BufferedImage screenshot() {
        // A copy, so later repaints do not change an image a test holds.
        BufferedImage out = new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
        synchronized (frame) {
            out.getGraphics().drawImage(frame, 0, 0, null);
        }
        return out;
    }

    /** Gives the static fields of the classes beside the MIDlet's their initial values, from fresh copies. */
    private void freshStatics() {
        try {
            URL where = Class.forName(midletClass).getProtectionDomain().getCodeSource().getLocation();
            File dir = new File(where.toURI());
            // Statics are reset only when the MIDlet's classes sit in a directory; from a jar the
            // last run's values stay.
            if (!dir.isDirectory()) {
                return;
            }
            ClassLoader app = Phone.class.getClassLoader();
            // Child-first for class files in that directory only, so the game's classes get fresh
            // copies. MicroEmulator and platform classes still come from the parent, so the two
            // copies share those types.
            ClassLoader fresh = new URLClassLoader(new URL[] {where}, app) {
                protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                    synchronized (getClassLoadingLock(name)) {
                        // findLoadedClass first: each class is defined once in this loader, even
                        // when it is asked for again.
                        Class<?> c = findLoadedClass(name);
                        return c != null ? c : new File(dir, name + ".class").isFile() ? findClass(name) : super.loadClass(name, resolve);
                    }
                }
            };
            for (String name : dir.list()) {
                // Only names whose first dot starts ".class": "GameScreen.class" and "A$1.class"
                // pass, but "a.b.class" does not.
                if (name.endsWith(".class") && name.indexOf('.') == name.length() - 6) {
                    name = name.substring(0, name.length() - 6);
                    // Initialising the fresh copy runs its static initialiser; the live class is
                    // only looked up, not initialised by this call.
                    Class<?> init = Class.forName(name, true, fresh);
                    for (Field field : Class.forName(name, false, app).getDeclaredFields()) {
                        // Finals are skipped: reflection cannot assign a static final field.
                        if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                            Field from = init.getDeclaredField(field.getName());
                            from.setAccessible(true);
                            field.setAccessible(true);
                            field.set(null, same(from.get(null), field.getType()));
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException("cannot reset the static fields of the MIDlet's classes", e);
        }
    }

    /** The value as the live classes can hold it (arrays of the fresh loader's classes are rebuilt). */
    private static Object same(Object value, Class<?> type) {
        // Null, primitives and values whose type both loaders share, such as String or int[][],
        // pass as they are.
        if (value == null || type.isPrimitive() || type.isInstance(value)) {
            return value;
        }
        // The rest are arrays typed by the fresh loader; they are rebuilt level by level with the
        // live component type.
        Object copy = Array.newInstance(type.getComponentType(), Array.getLength(value));
        for (int i = 0; i < Array.getLength(value); i++) {
            Array.set(copy, i, same(Array.get(value, i), type.getComponentType()));
        }
        return copy;
    }

    /** Presses and releases a key through the device's input method (the MIDlet gets the release 50 ms later). */
    public void press(int keyCode) {
        hold(keyCode, 0);
    }

    /** Presses a key and keeps it down for ms milliseconds. */
    public void hold(int keyCode, long ms) {
        // The first button with that key code is used; an unknown code throws rather than doing
        // nothing.
        for (Object b : DeviceFactory.getDevice().getButtons()) {
            if (((J2SEButton) b).getKeyCode() == keyCode) {
                input.buttonPressed((J2SEButton) b, '\0');
                pause(ms);
                input.buttonReleased((J2SEButton) b, '\0');
                return;
            }
        }
        throw new IllegalArgumentException("no key " + keyCode);
    }

    /** Polls the condition until it holds; fails with the message after WAIT ms. */
    public static void await(String what, BooleanSupplier condition) {
        if (!within(WAIT, condition)) {
            fail("timed out waiting for: " + what);
        }
    }

    /** Polls the condition for at most ms milliseconds and says whether it came to hold. */
    public static boolean within(long ms, BooleanSupplier condition) {
        // The condition is asked at least once, even for ms 0, and then every 3 ms until the
        // deadline has passed.
        for (long end = System.currentTimeMillis() + ms; ; pause(3)) {
            try {
                if (condition.getAsBoolean()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // the game's own thread is changing what the condition reads: ask again
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
        }
    }

    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set, so a loop that is being stopped still sees it after
            // this returns.
            Thread.currentThread().interrupt();
        }
    }
}
