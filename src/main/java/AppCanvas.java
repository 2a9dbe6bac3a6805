// The framework base of the game screen: frame loop, lifecycle, keys, resources, animations, text, drawing and storage.
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class AppCanvas extends Canvas implements Runnable {
    static MIDlet midlet;
    static SoundPlayer soundPlayer;
    static boolean hidden;
    static boolean fullRedraw;

    // settings read from the application's properties
    static boolean demoMode;
    static String demoUrl;
    static boolean upsellEnabled;
    static String upsellUrl;
    static int wapType;
    static String buyLabel;
    static String playDemoLabel;
    static String demoBanner;
    static String upsellLabel;
    static String demoLengthText = "";
    static String contactText = "";

    // sound: one type per sound id (id & 0x3ff), 1 = wav
    byte[] soundTypes = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1};
    boolean soundEnabled = true;
    boolean manualMode;
    boolean manualEnabled;

    static BitmapFont[] fontTable;
    private static BitmapFont defaultFont;
    private static BitmapFont currentFont;
    private static boolean fontAlt;

    // the selected text bank, parsed: Integer id -> String
    private static Hashtable texts;
    private static int textBank = -1;

    private volatile Thread thread;
    private boolean started;
    private int frameInterval = 50;
    private int frameDelta;
    private long lastFrame;
    private volatile boolean repaintPending = true;

    // virtual key n is bit 1 << n; events land in liveHeld/pendingPressed, updateKeys latches them
    private final Object keyLock = new Object();
    private int liveHeld;
    private int pendingPressed;
    private int pressed;
    private int held;

    // resource cache: Integer id -> byte[] (raw data) or Object[] (parsed animation)
    private Hashtable cache = new Hashtable();
    private final Hashtable resident = new Hashtable();
    private int cacheSize = 16;

    // animation slots: each holds a sequence (row 0 = {loops, total ms}, rows 1.. = {ms, widget, dx, dy, ...})
    private static final int SLOTS = 25;
    private final int[][][] slotSequences = new int[SLOTS][][];
    private final int[] slotTimes = new int[SLOTS];
    private Widget[] sprites;

    public AppCanvas(MIDlet parent) {
        midlet = parent;
        setFullScreenMode(true);
        String vendor = parent.getAppProperty("MIDlet-Vendor");
        if (vendor != null)
            contactText = vendor;
    }

    public abstract void update();

    // ---- frame loop and lifecycle

    public void start() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public void stop() {
        thread = null;
    }

    public void run() {
        Thread me = Thread.currentThread();
        // Event 0 is sent only on the first run, not when start() follows a stop().
        if (!started) {
            started = true;
            handleEvent(0);
        }
        // Reset so the first frameDelta after a start is about 0, not the time spent stopped.
        lastFrame = System.currentTimeMillis();
        // stop() or a later start() replaces the field, and this thread then ends at its next
        // check. It is volatile so the loop sees the change.
        while (thread == me) {
            long now = System.currentTimeMillis();
            frameDelta = (int) (now - lastFrame);
            lastFrame = now;
            update();
            // update() may have stopped the loop, for example through handleEvent(3); no repaint
            // is done then.
            if (thread != me)
                break;
            repaint();
            // This blocks until paint has run, so clearing fullRedraw next cannot drop a request
            // that paint has not yet seen.
            serviceRepaints();
            // a full repaint asked for in this frame has been painted
            fullRedraw = false;
            // The frame's own time is taken off the interval: with 50 ms, a 30 ms frame sleeps 20
            // and a 60 ms frame sleeps 1. The 1 ms minimum always yields to other threads.
            long wait = frameInterval - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    final int frameDelta() {
        return frameDelta;
    }

    final void setFrameInterval(int ms) {
        frameInterval = ms;
    }

    // 0 start, 1 hide, 2 show, 3 exit, 5 resume after a hide
    public void handleEvent(int event) {
        if (event == 1) {
            hidden = true;
        } else if (event == 2) {
            hidden = false;
            repaintPending = true;
            repaint();
        } else if (event == 3) {
            if (soundPlayer != null)
                soundPlayer.release();
            stop();
            midlet.notifyDestroyed();
        }
    }

    protected void hideNotify() {
        // MicroEmulator sends a queued hide after the show when the same screen is set current again
        if (!isShown())
            handleEvent(1);
    }

    protected void showNotify() {
        // Read before handleEvent(2) clears it, so event 5 follows only a real hide and not the
        // first show.
        boolean wasHidden = hidden;
        handleEvent(2);
        if (wasHidden)
            handleEvent(5);
    }

    // true on the first paint, after a show or flushInput, and while fullRedraw is set; a second call in the
    // same paint agrees with the first because the paint stores the answer in fullRedraw
    final boolean needsFullRepaint() {
        boolean full = repaintPending || fullRedraw;
        repaintPending = false;
        return full;
    }

    final void requestFullRedraw() {
        fullRedraw = true;
    }

    // ---- input

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (keyLock) {
            liveHeld |= bit;
            pendingPressed |= bit;
        }
    }

    protected void keyReleased(int keyCode) {
        int bit = keyBit(keyCode);
        synchronized (keyLock) {
            liveHeld &= ~bit;
        }
    }

    private int keyBit(int keyCode) {
        // '#' (35) gives bit 3, '*' (42) bit 10, '0'..'9' bits 16..25. None of these overlap bits
        // 27, 29 and 15 or the game-action bits UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
        if (keyCode == '#' || keyCode == '*' || keyCode >= '0' && keyCode <= '9')
            return 1 << (keyCode - 32);
        if (keyCode == -6)
            return 1 << 27;
        if (keyCode == -7)
            return 1 << 29;
        if (keyCode == -8)
            return 1 << 15;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        if (action == UP || action == LEFT || action == RIGHT || action == DOWN || action == FIRE)
            return 1 << action;
        // Any other key sets no bit and is ignored.
        return 0;
    }

    // latches the presses since the last frame and the keys held now
    final void updateKeys() {
        synchronized (keyLock) {
            // Taken from pendingPressed, so a press released within the same frame still counts as
            // pressed once even though held never shows it.
            pressed = pendingPressed;
            pendingPressed = 0;
            held = liveHeld;
        }
    }

    final boolean isKeyPressed(byte key) {
        return (pressed & (1 << key)) != 0;
    }

    final boolean isKeyHeld(byte key) {
        return (held & (1 << key)) != 0;
    }

    final int keysPressed() {
        return pressed;
    }

    final int keysHeld() {
        return held;
    }

    // forgets this frame's keys
    final void resetKeys() {
        // pendingPressed is kept, so presses arriving after this frame's latch still show next
        // frame.
        synchronized (keyLock) {
            pressed = 0;
            held = 0;
        }
    }

    // forgets every key, latched or not, and asks for a full repaint
    final void flushInput() {
        synchronized (keyLock) {
            pendingPressed = 0;
            liveHeld = 0;
            pressed = 0;
            held = 0;
        }
        repaintPending = true;
    }

    // ---- resources: id = archive << 10 | entry, one file /res/<id>

    private static String path(int id) {
        // Example: archive 5, entry 4 is id 5124, read from "/res/5124".
        return new StringBuffer("/res/").append(id).toString();
    }

    private static byte[] readFile(String path) {
        InputStream in = AppCanvas.class.getResourceAsStream(path);
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * A cache hit counts only for raw data; an id holding a parsed animation is read from the file
     * again and never overwritten. A missing file gives null and is not cached, so it is looked up
     * again on every call. Once cacheSize entries are held, nothing new is cached and nothing is
     * evicted until trimCache.
     */
    final byte[] readResource(int id) {
        Integer key = new Integer(id);
        Object cached = cache.get(key);
        if (cached instanceof byte[])
            return (byte[]) cached;
        byte[] data = readFile(path(id));
        if (data != null && cached == null && cache.size() < cacheSize)
            cache.put(key, data);
        return data;
    }

    final byte[] readSound(int id) {
        return readResource(id);
    }

    final Image loadImage(int id) {
        byte[] data = readResource(id);
        return data == null ? null : Image.createImage(data, 0, data.length);
    }

    // a copy the caller may edit
    final byte[] loadImageData(int id) {
        // The resource must exist, since data is dereferenced. The copy keeps edits out of the
        // array readResource shares from the cache.
        byte[] data = readResource(id);
        byte[] copy = new byte[data.length];
        System.arraycopy(data, 0, copy, 0, data.length);
        return copy;
    }

    // createWidgets reads the edited triples as they are: nothing else to finish
    static void applyPalette(byte[] palette) {
    }

    /**
     * Lowering the size evicts nothing; it only stops new entries.
     */
    final void setCacheSize(int entries) {
        cacheSize = entries;
    }

    final void setResident(int id, boolean keep) {
        if (keep)
            resident.put(new Integer(id), Boolean.TRUE);
        else
            resident.remove(new Integer(id));
    }

    // drops the cached data that is not resident
    final void trimCache() {
        // A new table is built instead of removing while enumerating. Resident parsed animations
        // survive too, and resident ids not cached are skipped.
        Hashtable kept = new Hashtable();
        for (Enumeration e = resident.keys(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            if (cache.get(key) != null)
                kept.put(key, cache.get(key));
        }
        cache = kept;
    }

    // the lines of a text file, without CR, blank lines and # lines
    private static Vector lines(byte[] data) {
        String text = "";
        try {
            // An unsupported encoding is an IOException; it leaves the text empty, giving no
            // lines.
            text = data == null ? "" : new String(data, "UTF-8");
        } catch (IOException e) {
        }
        Vector result = split(text, '\n', false);
        // Walks backwards so removeElementAt does not shift lines still to be visited.
        for (int i = result.size() - 1; i >= 0; i--) {
            String line = (String) result.elementAt(i);
            if (line.endsWith("\r"))
                result.setElementAt(line = line.substring(0, line.length() - 1), i);
            if (line.trim().length() == 0 || line.trim().charAt(0) == '#')
                result.removeElementAt(i);
        }
        return result;
    }

    // the non-blank parts of text between separators, trimmed if asked
    private static Vector split(String text, char sep, boolean trim) {
        Vector result = new Vector();
        // start may equal the length so the part after the last separator is kept. Blank parts are
        // dropped: "a;;b" gives "a" and "b", while ";;" gives nothing.
        for (int start = 0, end; start <= text.length(); start = end + 1) {
            end = text.indexOf(sep, start);
            if (end < 0)
                end = text.length();
            String part = text.substring(start, end);
            if (part.trim().length() > 0)
                result.addElement(trim ? part.trim() : part);
        }
        return result;
    }

    // one widget a line: <w> <h> <x> <y> <colour>, colour #RRGGBB, - (blank) or pN (palette entry N)
    final Widget[] createWidgets(int id, byte[] palette) {
        Vector lines = lines(readResource(id));
        Widget[] widgets = new Widget[lines.size()];
        for (int i = 0; i < widgets.length; i++) {
            Vector f = split((String) lines.elementAt(i), ' ', true);
            String c = (String) f.elementAt(4);
            int colour = -1;
            if (c.charAt(0) == '#') {
                colour = Integer.parseInt(c.substring(1), 16);
            } else if (c.charAt(0) == 'p' && palette != null) {
                int n = Integer.parseInt(c.substring(1));
                // The palette holds its entry count in byte 2 and RGB triples from byte 3, so p2
                // reads bytes 9, 10 and 11.
                int at = 3 + 3 * n;
                if (n < (palette[2] & 0xff) && at + 2 < palette.length)
                    colour = (palette[at] & 0xff) << 16 | (palette[at + 1] & 0xff) << 8 | palette[at + 2] & 0xff;
            }
            int[] v = new int[4];
            for (int k = 0; k < 4; k++)
                v[k] = Integer.parseInt((String) f.elementAt(k));
            widgets[i] = new Widget(v[0], v[1], v[2], v[3], colour);
        }
        return widgets;
    }

    final Widget[] loadSprites(int id) {
        return createWidgets(id, null);
    }

    // the sprite set drawAnimation draws from when it is given none; null drops it
    final void setSprites(Widget[] set) {
        sprites = set;
    }

    // ---- animations: one sequence a line, <L|O> <ms>:<part> <part>...;<ms>:...

    private static Object[] parseAnimation(byte[] data) {
        Vector lines = lines(data);
        Object[] sequences = new Object[lines.size()];
        for (int s = 0; s < sequences.length; s++) {
            String line = ((String) lines.elementAt(s)).trim();
            Vector frames = split(line.substring(1), ';', true);
            int[][] seq = new int[frames.size() + 1][];
            int total = 0;
            for (int f = 0; f < frames.size(); f++) {
                String frame = (String) frames.elementAt(f);
                int colon = frame.indexOf(':');
                int ms = Integer.parseInt(frame.substring(0, colon).trim());
                Vector parts = split(frame.substring(colon + 1), ' ', true);
                int[] row = {ms};
                for (int p = 0; p < parts.size(); p++) {
                    String part = (String) parts.elementAt(p);
                    if (part.equals("-"))
                        continue;
                    int at = part.indexOf('@');
                    int comma = part.indexOf(',');
                    // A range dash is searched from index 1 and only in parts without '@'. This
                    // keeps the minus of a negative offset from being read as a range, so a range
                    // cannot carry an offset.
                    int dash = at < 0 ? part.indexOf('-', 1) : -1;
                    int first = Integer.parseInt(part.substring(0, at > 0 ? at : dash > 0 ? dash : part.length()));
                    int last = dash > 0 ? Integer.parseInt(part.substring(dash + 1)) : first;
                    int[] grown = new int[row.length + 3 * (last - first + 1)];
                    System.arraycopy(row, 0, grown, 0, row.length);
                    for (int w = first, o = row.length; w <= last; w++, o += 3) {
                        grown[o] = w;
                        grown[o + 1] = at > 0 ? Integer.parseInt(part.substring(at + 1, comma)) : 0;
                        grown[o + 2] = at > 0 ? Integer.parseInt(part.substring(comma + 1)) : 0;
                    }
                    row = grown;
                }
                seq[f + 1] = row;
                total += ms;
            }
            seq[0] = new int[]{line.charAt(0) == 'L' ? 1 : 0, total};
            sequences[s] = seq;
        }
        return sequences;
    }

    // prepares an animation: parses it into the cache
    final void loadAnimation(int id) {
        // This reads past the cache, ignores cacheSize and replaces any raw data under the same
        // id. A missing file gives zero sequences.
        cache.put(new Integer(id), parseAnimation(readFile(path(id))));
    }

    // restarts a slot at frame 0 of a sequence of an animation (prepared, or parsed now)
    final void startAnimation(int slot, int animId, int sequence) {
        Object cached = cache.get(new Integer(animId));
        // An animation that was not prepared is parsed again on every start and never cached.
        Object[] anim = cached instanceof Object[] ? (Object[]) cached : parseAnimation(readFile(path(animId)));
        // An out-of-range sequence empties the slot, so it then neither advances nor draws. The
        // slot must be 0..24.
        slotSequences[slot] = sequence >= 0 && sequence < anim.length ? (int[][]) anim[sequence] : null;
        slotTimes[slot] = 0;
    }

    // advances a slot; false once a non-looping sequence has ended (it keeps its last frame), or for an empty slot
    final boolean advanceAnimation(int slot, int ms) {
        // Looping time wraps: total 300, time 250 + 100 becomes 50. Looping with total 0 keeps
        // counting and still returns true. Non-looping time clamps at total.
        int[][] seq = slotSequences[slot];
        if (seq == null)
            return false;
        int total = seq[0][1];
        slotTimes[slot] += ms;
        if (seq[0][0] == 1) {
            if (total > 0)
                slotTimes[slot] %= total;
            return true;
        }
        if (slotTimes[slot] >= total) {
            slotTimes[slot] = total;
            return false;
        }
        return true;
    }

    final void clearAnimations() {
        for (int i = 0; i < SLOTS; i++) {
            slotSequences[i] = null;
            slotTimes[i] = 0;
        }
    }

    // draws the slot's current frame: each part's widget at (x + dx, y + dy), mirrored about x with flags 2
    final void drawAnimation(Graphics g, Widget[] widgets, int slot, int x, int y, int flags) {
        if (widgets == null)
            widgets = sprites;
        int[][] seq = slotSequences[slot];
        if (widgets == null || seq == null || seq.length < 2)
            return;
        // This default is the last row. A clamped non-looping sequence (time == total) never makes
        // t negative and so stays on it. Example: rows of 100 and 200 ms at t = 150 give 150 - 100
        // = 50, then 50 - 200 < 0, so row 2.
        int[] frame = seq[seq.length - 1];
        int t = slotTimes[slot];
        for (int i = 1; i < seq.length; i++) {
            t -= seq[i][0];
            if (t < 0) {
                frame = seq[i];
                break;
            }
        }
        // Index 0 is the duration; parts follow as {widget, dx, dy} triples, and widgets outside
        // the set are skipped.
        for (int p = 1; p + 2 < frame.length; p += 3) {
            int w = frame[p];
            if (w < 0 || w >= widgets.length || widgets[w] == null)
                continue;
            // Only dx is mirrored; flags also go on to the widget itself.
            int dx = (flags & 2) != 0 ? -frame[p + 1] : frame[p + 1];
            widgets[w].draw(g, x + dx, y + frame[p + 2], flags);
        }
    }

    // ---- text: banks of <id>=<text> lines, the two characters \n standing for a line break

    private static Hashtable parseTexts(byte[] data) {
        Hashtable table = new Hashtable();
        Vector lines = lines(data);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int eq = line.indexOf('=');
            if (eq < 0)
                continue;
            try {
                Integer id = new Integer(Integer.parseInt(line.substring(0, eq).trim()));
                String text = line.substring(eq + 1);
                // The search restarts from the front; the replacement inserts no backslash, so the
                // loop ends.
                for (int at; (at = text.indexOf("\\n")) >= 0; )
                    text = new StringBuffer(text.substring(0, at)).append('\n').append(text.substring(at + 2)).toString();
                // The text after '=' is not trimmed. A repeated id keeps its last line, and lines
                // with a non-numeric id are skipped.
                table.put(id, text);
            } catch (NumberFormatException e) {
            }
        }
        return table;
    }

    final void selectTexts(int id) {
        textBank = id;
        // A missing file gives an empty bank. textBank is kept so loadText can reread it after
        // clearTexts(null).
        texts = parseTexts(readFile(path(id)));
    }

    // replaces the parsed text bank; null drops it (it is read again when a text is next asked for)
    final void clearTexts(Hashtable table) {
        texts = table;
    }

    static String loadText(int id) {
        if (texts == null && textBank >= 0)
            texts = parseTexts(readFile(path(textBank)));
        String text = texts == null ? null : (String) texts.get(new Integer(id));
        // Never null: an unknown id, or no bank selected, gives "".
        return text == null ? "" : text;
    }

    final void setFont(int index, boolean alt) {
        // An index past the table, or no table, falls back to the plain font; a negative index
        // throws.
        currentFont = fontTable != null && index < fontTable.length ? fontTable[index] : null;
        fontAlt = alt;
    }

    // the font chosen by setFont, or a plain one while it has none
    private static BitmapFont font() {
        if (currentFont != null)
            return currentFont;
        if (defaultFont == null)
            defaultFont = new BitmapFont("font_normal");
        return defaultFont;
    }

    final int charWidth(char ch) {
        return font().charWidth(ch);
    }

    final int measureText(String text) {
        return font().stringWidth(text);
    }

    final int lineHeight() {
        return font().height();
    }

    // anchor: MIDP anchor bits, 0 = TOP|LEFT; draws inside the caller's clip
    final void drawLabel(Graphics g, String text, int x, int y, int anchor) {
        if (text != null)
            font().draw(g, text, x, y, anchor, fontAlt);
    }

    final void finishText(Graphics g) {
        // Gives the whole screen back as the clip after text drawn inside a narrower one.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    // ---- drawing

    private static int blend(int c1, int c2, int i, int n) {
        if (n <= 1)
            return c1;
        // Integer division truncates: from 0x000000 to 0xFF0000 with n = 3 and i = 1, red is 255 /
        // 2 = 127, giving 0x7F0000. Alpha is dropped.
        int r = (c1 >> 16 & 0xff) + ((c2 >> 16 & 0xff) - (c1 >> 16 & 0xff)) * i / (n - 1);
        int gr = (c1 >> 8 & 0xff) + ((c2 >> 8 & 0xff) - (c1 >> 8 & 0xff)) * i / (n - 1);
        int b = (c1 & 0xff) + ((c2 & 0xff) - (c1 & 0xff)) * i / (n - 1);
        return r << 16 | gr << 8 | b;
    }

    // c1 at the left edge to c2 at the right edge
    final void fillGradientRect(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        for (int i = 0; i < w; i++) {
            g.setColor(blend(c1, c2, i, w));
            g.fillRect(x + i, y, 1, h);
        }
    }

    // c1 at the top edge to c2 at the bottom edge
    final void drawGradient(Graphics g, int x, int y, int w, int h, int c1, int c2) {
        for (int i = 0; i < h; i++) {
            g.setColor(blend(c1, c2, i, h));
            g.fillRect(x, y + i, w, 1);
        }
    }

    // filled, in the current colour
    final void drawTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // copies the region (sx, sy, w, h) of img to (dx, dy), inside the caller's clip
    final void drawClipped(Image img, int sx, int sy, int w, int h, Graphics g, int dx, int dy) {
        if (img == null)
            return;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // clipRect intersects, so nothing lands outside the caller's clip. The image is shifted so
        // (sx, sy) falls on (dx, dy), and the clip is restored afterwards.
        g.clipRect(dx, dy, w, h);
        g.drawImage(img, dx - sx, dy - sy, Graphics.TOP | Graphics.LEFT);
        g.setClip(cx, cy, cw, ch);
    }

    // ---- storage: RecordStore "save<lang>", record 1

    public byte[] readBlock(int lang) {
        RecordStore store = null;
        try {
            // Without creating, a missing store throws and any failure gives null. Record ids in a
            // RecordStore start at 1.
            store = RecordStore.openRecordStore(new StringBuffer("save").append(lang).toString(), false);
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    public boolean writeBlock(int lang, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(new StringBuffer("save").append(lang).toString(), true);
            // Any failure here gives false, including setRecord on a store whose record 1 is gone.
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            close(store);
        }
    }

    /**
     * Close failures are swallowed so they cannot replace the result being returned.
     */
    private static void close(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
