package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import core.Tinlet;

// The game as the MIDlet starts it (GameScreen2.getInstance, init on the headless device), run
// frame by frame in the test thread as GameThread.run does, painted into an image, with keys
// given to the canvas through the emulator's display and the timers moved on by hand.
final class Phone {
    // key codes of the emulator's default device
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, RIGHT_SOFT = -7;

    final Tinlet midlet = new Tinlet();
    final GameScreen2 game = (GameScreen2) GameScreen2.getInstance();
    /**
     * Frames are painted into an offscreen 320 by 320 image.
     */
    private final Graphics graphics = Image.createImage(320, 320).getGraphics();

    // A first start: no record stores, the JAD of the suite plus the given name/value pairs.
    static Phone firstStart(String... jad) throws Exception {
        Fixtures.startDevice();
        // MIDP returns null, not an empty array, when there are no record stores.
        for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores()) {
            RecordStore.deleteRecordStore(name);
        }
        return restart(jad);
    }

    // A start with the record stores as they are; everything else as in a new VM.
    static Phone restart(String... jad) throws Exception {
        Fixtures.startDevice();
        // JAD pairs from an earlier start must not remain.
        Fixtures.APP_PROPERTIES.clear();
        Fixtures.APP_PROPERTIES.setProperty("MIDlet-Name", "Tinlet");
        Fixtures.APP_PROPERTIES.setProperty("MIDlet-Version", "2.7.1");
        for (int i = 0; i < jad.length; i += 2) {
            Fixtures.APP_PROPERTIES.setProperty(jad[i], jad[i + 1]);
        }
        Fixtures.EMULATOR_CALLS.clear();
        // No locale set before may reach the new start.
        System.clearProperty("microedition.locale");
        // The statics are cleared before the new game's init, which loads into the empty cache.
        resetStatics();
        Phone phone = new Phone();
        // The game reaches the MIDlet through host, so host is set before init.
        phone.game.host = phone.midlet;
        phone.game.init();
        phone.game.running = true;
        return phone;
    }

    // The static state a new VM starts with: resource cache, texts, link, sound flag. Also run after
    // the tests, for the tests that fill the resource cache themselves.
    static void resetStatics() throws Exception {
        for (Field field : ResourceCache.class.getDeclaredFields()) {
            field.setAccessible(true);
            String name = field.getName();
            // These three start at -1 in a new VM; the other ints start at 0.
            if (name.equals("activeGroup") || name.equals("cachedIndex") || name.equals("readIndex")) {
                field.setInt(null, -1);
            } else if (field.getType() == int.class) {
                field.setInt(null, 0);
            } else if (!field.getType().isPrimitive() && !name.equals("varIntOut")) {
                field.set(null, null);
            }
        }
        ((java.util.Hashtable<?, ?>) get(Texts.class, null, "overrides")).clear();
        ((java.util.Hashtable<?, ?>) get(Texts.class, null, "links")).clear();
        java.util.Arrays.fill((String[]) get(Texts.class, null, "values"), null);
        LinkConfig.link = null;
        GameScreen.wasHidden = false;
    }

    static Object get(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    // One pass of GameThread.run: frame start, timers, tick; then a paint as the canvas does.
    // MicroEmulator prints a stack trace to System.err when no MIDI line is found; muted here.
    void frame() throws Exception {
        PrintStream err = System.err;
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            step();
        } finally {
            System.setErr(err);
        }
    }

    private void step() throws Exception {
        game.onFrameStart();
        long[] deadlines = (long[]) get(GameThread.class, game, "deadlines");
        for (int i = 0; i < deadlines.length; i++) {
            // A deadline above 0 is running, and once passed it becomes -1; 0 and -1 are left
            // alone.
            if (deadlines[i] > 0 && System.currentTimeMillis() >= deadlines[i]) {
                deadlines[i] = -1;
            }
        }
        game.runFrame();
        game.frameCount++;
        game.paintFrame(graphics);
    }

    void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    // Moves the running timers on by ms.
    void pass(int ms) throws Exception {
        // Only running deadlines move. The next frame's check then finds them passed with no wall
        // time spent, so pass(2500) ends a 2.5 s screen at once.
        long[] deadlines = (long[]) get(GameThread.class, game, "deadlines");
        for (int i = 0; i < deadlines.length; i++) {
            if (deadlines[i] > 0) {
                deadlines[i] -= ms;
            }
        }
    }

    DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    Displayable canvas() {
        return Display.getDisplay(midlet).getCurrent();
    }

    // Shows another screen (or the canvas again) and waits until the display has done so: the
    // change runs in the event thread and queues the hideNotify of the screen it replaces.
    void show(Displayable displayable) throws Exception {
        Display.getDisplay(midlet).setCurrent(displayable);
        settle();
        settle();
    }

    // The emulator hands keys and screen changes to the canvas in its event thread: wait for it.
    private void settle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events already queued, so the latch opens once the key or
        // screen change has reached the canvas.
        Display.getDisplay(midlet).callSerially(done::countDown);
        // Fails after 2 s rather than hang.
        assertTrue(done.await(2, TimeUnit.SECONDS));
    }

    // A key pressed and released on the canvas.
    void key(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        settle();
    }

    // A key, then frames until a scene change has been drawn.
    void press(int keyCode) throws Exception {
        press(keyCode, 12);
    }

    void press(int keyCode, int frames) throws Exception {
        key(keyCode);
        frames(frames);
    }

    // From a first start to the main menu: loading, sound prompt (answered), two splash screens.
    static Phone atMainMenu(boolean sound, String... jad) throws Exception {
        Phone phone = firstStart(jad);
        // Thirty frames load the cache, and pass(2500) ends the loading screen's 2.5 s.
        phone.frames(30);
        phone.pass(2500);
        phone.frames(12);
        // The sound prompt (scene 4) is answered with FIRE on Yes or No; the two Right softs then
        // skip both splash screens.
        phone.pickFocus(sound ? "Yes" : "No");
        phone.press(FIRE);
        phone.press(RIGHT_SOFT);
        phone.press(RIGHT_SOFT);
        assertEquals(6, phone.scene());
        return phone;
    }

    int scene() {
        return game.currentId;
    }

    Widget focused() throws Exception {
        return (Widget) get(Scene.class, game, "focusedWidget");
    }

    String focusedText() throws Exception {
        // The first text under the focused widget, which is its label.
        return focused() == null ? null : texts(focused()).get(0);
    }

    // The texts of the current screen, in tree order.
    List<String> texts() {
        return texts(game.root);
    }

    static List<String> texts(Widget widget) {
        List<String> texts = new ArrayList<>();
        // A text id below 0 means no text.
        if (widget.getTextId() >= 0) {
            texts.add(Texts.getText(widget.getTextId()));
        }
        for (int i = 0; i < widget.childCount(); i++) {
            texts.addAll(texts(widget.getChild(i)));
        }
        return texts;
    }

    // Whether the widget is shown (its visible condition holds).
    static boolean shown(Widget widget) {
        try {
            // isVisible is private, so it is called through reflection.
            Method visible = Widget.class.getDeclaredMethod("isVisible");
            visible.setAccessible(true);
            return (Boolean) visible.invoke(widget);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    // Fails unless every widget shown on the screen lies inside the screen.
    void assertOnScreen(Widget widget) throws Exception {
        Rect bounds = widget.getBounds();
        assertTrue(texts(widget) + " at " + bounds.left + "," + bounds.top + " to " + bounds.right + "," + bounds.bottom,
                !shown(widget) || bounds.left >= 0 && bounds.top >= 0 && bounds.right <= game.getWidth2()
                        && bounds.bottom <= game.getHeight2());
        // The children of a widget that is not shown are not checked.
        for (int i = 0; shown(widget) && i < widget.childCount(); i++) {
            assertOnScreen(widget.getChild(i));
        }
    }

    // Down until the item with this text has the focus.
    void pickFocus(String text) throws Exception {
        // After at most 12 Downs, the assert fails and names the text that has the focus.
        for (int i = 0; i < 12 && !text.equals(focusedText()); i++) {
            press(DOWN, 2);
        }
        assertEquals(text, focusedText());
    }

    void select(String item) throws Exception {
        pickFocus(item);
        press(FIRE);
    }

    // Runs the program's own loop (GameThread.run) until it ends; false if it still runs after 2 s.
    boolean runsToEnd() throws Exception {
        Thread thread = new Thread(game);
        thread.start();
        thread.join(2000);
        if (thread.isAlive()) {
            // A loop that does not end is stopped through running, so its thread does not outlive
            // the test.
            game.running = false;
            thread.join();
            return false;
        }
        // True only if the loop ended with the game destroyed.
        return game.destroyed;
    }

    // A record store holding one record: the given ints.
    static void saveRecord(String name, int... ints) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int value : ints) {
            // Four bytes per int, high byte first, as record reads them back.
            out.writeInt(value);
        }
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    // The ints of the first record of a record store, null if there is no store.
    static int[] record(String name) throws Exception {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // The first record in a store has id 1.
            byte[] bytes = store.getRecord(1);
            store.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            int[] ints = new int[bytes.length / 4];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = in.readInt();
            }
            return ints;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return null;
        }
    }

    // A key held down until release: the game reads it on every frame in between.
    void hold(int keyCode) throws Exception {
        display().keyPressed(keyCode);
        settle();
    }

    void release(int keyCode) throws Exception {
        display().keyReleased(keyCode);
        settle();
    }

    // Frames until the condition holds, at most max; whether it came to hold.
    boolean framesUntil(BooleanSupplier condition, int max) throws Exception {
        for (int i = 0; i < max && !condition.getAsBoolean(); i++) {
            frame();
        }
        return condition.getAsBoolean();
    }

    // One frame; the drawing calls GameScreen2.paintHud makes in it, as "name arg arg ...".
    List<String> hud() throws Exception {
        List<String> calls = new ArrayList<>();
        Canvas2 canvas = game.renderer;
        game.renderer = recorder(canvas, calls, true);
        try {
            frame();
        } finally {
            game.renderer = canvas;
        }
        return calls;
    }

    // A canvas that notes the draw calls (only those of paintHud if asked) and passes all calls on, if there is a canvas.
    private static Canvas2 recorder(Canvas2 canvas, List<String> calls, boolean hudOnly) {
        return (Canvas2) Proxy.newProxyInstance(Canvas2.class.getClassLoader(), new Class<?>[] {Canvas2.class},
                (proxy, method, args) -> {
                    // With hudOnly, a draw counts only while paintHud is on the stack, even when
                    // it draws through other methods.
                    if (method.getName().startsWith("draw") && (!hudOnly || inHud())) {
                        StringBuilder call = new StringBuilder(method.getName());
                        for (Object arg : args) {
                            call.append(' ').append(arg);
                        }
                        calls.add(call.toString());
                    }
                    // Without a canvas the calls are only noted. An int result must then be 0,
                    // since a null cannot be unboxed to int.
                    return canvas != null ? method.invoke(canvas, args) : method.getReturnType() == int.class ? 0 : null;
                });
    }

    private static boolean inHud() {
        for (StackTraceElement element : new Throwable().getStackTrace()) {
            if (element.getMethodName().equals("paintHud")) {
                return true;
            }
        }
        return false;
    }

    // The lines paintHud draws in one frame for its top line of text (time or score).
    List<String> hudText() throws Exception {
        // glyphSize is in 1/1024. The top line starts at y 5 and is one glyph high, and the third
        // word of a drawLine call is its first y; glyphSize 8192 gives a bottom of 13.
        int bottom = 5 + ((Integer) get(GameScreen2.class, game, "glyphSize") >> 10);
        List<String> lines = new ArrayList<>();
        for (String call : hud()) {
            if (call.startsWith("drawLine ") && Integer.parseInt(call.split(" ")[2]) <= bottom) {
                lines.add(call);
            }
        }
        return lines;
    }

    // The lines the HUD's line font draws for a text in that place.
    List<String> hudText(String text) throws Exception {
        Method drawText = GameScreen2.class.getDeclaredMethod("drawText", Canvas2.class, char[].class, int.class,
                int.class, int.class, int.class, int.class, int.class);
        drawText.setAccessible(true);
        int size = (Integer) get(GameScreen2.class, game, "glyphSize");
        List<String> lines = new ArrayList<>();
        drawText.invoke(game, recorder(null, lines, false), text.toCharArray(), text.length(), size, size,
                get(GameScreen2.class, game, "centerX"), 5, 17);
        return lines;
    }

    // Saved progress as the game writes it: record "TINLET" (opened moves and riders as bits, progress points,
    // stats, no achievements) and "TINLET_his" (7 ints per level: 1 rating, 3 best; no replays).
    static void saveProgress(int moves, int riders, int points, int[] stats, int[] ratings, int[] bests) throws Exception {
        // Three ints, then a short count of 28 followed by 28 stat ints, then a short count of 24
        // followed by 24 bytes.
        saveBytes("TINLET", out -> {
            out.writeInt(moves);
            out.writeInt(riders);
            out.writeInt(points);
            out.writeShort(28);
            for (int stat = 0; stat < 28; stat++) {
                out.writeInt(stat < stats.length ? stats[stat] : 0);
            }
            out.writeShort(24);
            out.write(new byte[24]);
        });
        saveBytes("TINLET_his", out -> {
            out.writeShort(50);
            for (int level = 0; level < 50; level++) {
                for (int i = 0; i < 7; i++) {
                    // Column 1 comes from ratings and column 3 from bests, the rest are 0; levels
                    // past an array's end get 0.
                    int[] column = i == 1 ? ratings : i == 3 ? bests : new int[0];
                    out.writeInt(level < column.length ? column[level] : 0);
                }
            }
            // A replay count of 0.
            out.writeShort(0);
        });
    }

    // A new record store holding one record, as written.
    static void saveBytes(String name, Fixtures.Content content) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        content.write(new DataOutputStream(bytes));
        RecordStore store = RecordStore.openRecordStore(name, true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    // From a restart to the main menu: loading, the sound prompt if it comes (No), the splash screens skipped.
    Phone toMainMenu() throws Exception {
        frames(30);
        pass(2500);
        frames(12);
        // Scene 4 is the sound prompt.
        if (scene() == 4) {
            select("No");
        }
        // Up to three Right softs, one for each splash screen that comes.
        for (int i = 0; i < 3 && scene() != 6; i++) {
            press(RIGHT_SOFT);
        }
        assertEquals(6, scene());
        return this;
    }

    // From the main menu into a level of a book: Play, the book, the level, Start; the player's racer.
    Racer startLevel(String book, String level) throws Exception {
        select("Play");
        select(book);
        select(level);
        select("Start");
        assertEquals(25, scene());
        return game.racer;
    }

    // Frames until the results screen of the run shows.
    void rideToResults() throws Exception {
        // Allows up to 2000 frames for the run to reach the results screen, scene 15.
        assertTrue("the run ends", framesUntil(() -> scene() == 15, 2000));
    }

    // As if the game had been started the given seconds ago (achievements keep the seconds of play).
    void playedFor(int seconds) throws Exception {
        set(GameScreen2.class, game, "startTime", System.currentTimeMillis() - seconds * 1000L);
    }

    static void set(Class<?> type, Object object, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    // The x of the bike's root node (the seat).
    static int x(Racer racer) {
        Vec2 root = new Vec2();
        racer.chassis.getRootPoint(root);
        return root.x;
    }

    // The value of a stat (row of 235).
    static int stat(int row) {
        // Column 4 of that row in table 235.
        return ResourceCache.getPixel(235, row, 4);
    }
}
