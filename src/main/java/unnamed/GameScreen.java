/*
 * Connects the engine loop to an MIDP canvas, holding the sound player, screen size and
 * orientation, and the key bit sets. It interprets packed action codes whose low ten bits choose
 * the operation and whose higher bits carry its argument. Input arrives as actions 7 and 8, which
 * set press and release bits, and each runFrame snapshots them into keyState before onTick runs
 * and the canvas repaints. Size changes are only recorded by sizeChanged and applied at the next
 * init or frame. A resource-backed cheat table maps entries to further actions and hold bits.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends GameEngine {

    /**
     * Aktuelle Bildschirmbreite
     */
    public int width;
    /**
     * Aktuelle Bildschirmhöhe
     */
    public int height;
    /**
     * Breite von Geräteänderungen
     */
    public int resizeWidth;
    /**
     * Höhe von Geräteänderungen
     */
    public int resizeHeight;
    /**
     * Orientierung des Spiels
     */
    public int orientation;
    /**
     * Landschaftsorientierung
     */
    public int landscape;
    /**
     * Bits set by action 7; the consume methods clear them so the next frame's keyState no longer
     * has them.
     */
    public int pressedKeys;
    /**
     * Freigegebene Tastaturschaltflächen
     */
    public int releasedKeys;
    /**
     * Rückstände von gedrückten Tasten
     */
    public int pendingKeys;
    /**
     * Aktuelle Tastatur
     */
    public int keyState;
    /**
     * paintFrame skips drawing while this is false.
     */
    private boolean drawEnabled = true;
    /**
     * Pending size from sizeChanged; a width of 0 means nothing is pending.
     */
    private int sizeHeight;
    private int sizeWidth;
    /**
     * One bit per cheat-table entry, set by action 3 and cleared by action 4.
     */
    private int holdMask;
    /**
     * Resource id of the cheat table; -1 means none.
     */
    public int cheatIndex = -1;
    /**
     * Counts action-6 taps that arrive less than 1000 ms apart.
     */
    private int cheatCounter;
    private long lastCheatTime;
    /**
     * Sound Mmapi
     */
    public SoundPlayer sound;
    /**
     * frameCount at the last call accepted by accumulateKeys.
     */
    private int lastCounter = 0;
    public static boolean wasHidden;
    private Canvas canvas;
    private Graphics graphics;
    /**
     * Loaded lazily by runCheat, eight ints per entry.
     */
    private int[] cheatTable;
    public Canvas2 renderer;

    /**
     *
     * @return : Aktuelles Objekt
     */
    public static GameScreen getCurrent() {
        // Casts the shared instance, so this only works while that instance is a GameScreen.
        return (GameScreen) instance;
    }

    protected abstract void onStart();

    protected abstract void onTick();

    protected void onResize(int w, int h) {
    }

    protected abstract void onPaint(Canvas2 g);

    /**
     *Konstruktor, Deklaration von Sound über
     * die Klasse [ SoundSingle ].
     */
    public GameScreen() {
        // Loaded by class name; createInstance yields null if that fails, which most sound methods
        // check before use.
        sound = (SoundPlayer) createInstance("sound.mmapi_single.SoundSingle");
    }

    /**
     * Beenden von allen Objekte/Daten
     */
    public void destroy() {
        // Sound is released before the superclass teardown runs.
        disposeSound();
        canvas = null;
        super.destroy();
    }

    /**
     * Freigeben für Sound Objeckte
     */
    public final void disposeSound() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }

    /**
     * Lädt den Sound mit der ID vor
     *
     * @param id SoundID
     */
    public final void preloadSound(int id, int loops) {
        sound.preload(id);
    }

    public void playSound(int id) {
        if (sound != null) {
            sound.play(id);
        }
    }

    public final void playSoundNow(int id) {
        if (sound != null) {
            sound.playNow(id);
        }
    }

    public final void stopChannel(int id) {
        if (sound != null) {
            sound.stop(id);
        }
    }

    public void setSoundOn(boolean on) {
        if (sound != null) {
            sound.setMute(!on);
        }
    }

    public final void resetSound() {
        if (sound != null) {
            sound.reset();
        }
    }

    /**
     * Only records the size; applyPendingSize applies it at the next runFrame or init.
     */
    public final void sizeChanged(int w, int h) {
        sizeWidth = w;
        sizeHeight = h;
    }

    /**
     * Initializiere das Spiel
     */
    public void init() {
        this.canvas = (Canvas) GameEngine.createInstance("core.canvas.nokia.CanvasNokia");
        ((CanvasHost) this.canvas).setView(this); 
        Display.getDisplay(host).setCurrent(this.canvas);
        this.renderer = (Canvas2) GameEngine.createInstance("core.graphics.MIDP20Graphics");
         // graphics is set only by paintFrame, so on a first init this paint is skipped.
         if (graphics != null) {
            renderer.paint(graphics);
        }
         // Initial orientation comes from the current fields; the pending size applied next can
         // still change width, height and landscape.
         if (width > height) {
           landscape = 1; 
           orientation = 1;
        } else {
           landscape = 0; 
           orientation = 0;
        }
        // Applied before onStart so the game starts with any size reported earlier through
        // sizeChanged.
        applyPendingSize();
        onStart();
    }

    private final void resize(int w, int h) {
        // Computed before the fields are overwritten; landscape is recomputed on every call, but
        // setTarget and onResize run only on a real change.
        boolean changed = w != width || h != height;
        width = w;
        height = h;
        landscape = (w > h ? 1 : 0);
        if (changed) {
            ResourceCache.setTarget(width, height);
            onResize(width, height);
        }
    }

    /**
     * Cases 1 and 3 swap the dimensions, e.g. orientation 1 with 240 by 320 resizes to 320 by 240;
     * any other value changes nothing.
     */
    public void onOrientationChange(int orientation, int width, int height) {
        switch (orientation) {
            case 0:
            case 2:
                resize(width, height);
                break;

            case 1:
            case 3:
                resize(height, width);
                break;
        }
       
    }

    public final int getWidth2() {
        return width;
    }

    public final int getHeight2() {
        return height;
    }

    public int getLandscape() {
        return landscape;
    }

    /**
     * Returns and clears the keys gathered by accumulateKeys.
     */
    public final int takeKeys() {
        int keys = pendingKeys;
        pendingKeys = 0;
        return keys;
    }

    /**
     * Clears only the requested bits, leaving the other pending keys for later callers.
     */
    public final boolean consumePressed(int key) {
        if ((pendingKeys & key) != 0) {
            pendingKeys &= ~key;
            return true;
        }
        return false;
    }

    /**
     * graphics keeps the last Graphics so init can paint with it; any Throwable, including one
     * from onPaint, is dropped so a paint call always returns normally.
     */
    public final void paintFrame(Graphics g) {
        try {
            if ((drawEnabled) && (running) && (g != null)) {
                graphics = g;
                renderer.paint(g);
                Canvas2 r = renderer;
                try {
                    // Clip and origin reset are guarded separately so a failure there still lets
                    // onPaint run.
                    r.setClip(0, 0, width, height);
                    r.moveTo(0, 0);
                } catch (Exception ex) {
                }
                onPaint(r);
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Spiellogik
     */
    protected final void runFrame() {
        if (sound != null) {
            sound.update();
        }
        // keyState is this frame's view, so a key pressed and released within one frame still
        // shows here; only afterwards are released bits removed from pressedKeys.
        keyState = pressedKeys;
        pressedKeys &= ~releasedKeys;
        releasedKeys = 0;
        // Size is applied before onTick so the tick and the following paint see the same
        // dimensions.
        applyPendingSize();
        if (running) {
            try {
                onTick();
            } catch (Throwable ex) {
            }
            canvas.repaint();
            // serviceRepaints waits until the requested paint has run, so each paint finishes
            // before the next tick.
            canvas.serviceRepaints();
        }
    }

    private final void applyPendingSize() {
        if (sizeWidth != 0) {
            resizeWidth = sizeWidth;
            resizeHeight = sizeHeight;
            sizeWidth = 0;
            sizeHeight = 0;
            // Passes the landscape flag as the orientation, so while landscape is 1 the reported
            // width and height are swapped.
            onOrientationChange(getLandscape(), resizeWidth, resizeHeight);
        }
    }

    /**
     * Führt die Aktionen eines Eintrags der Cheat-Tabelle aus
     */
    private void runCheat(int color) {
        // Loads the table once, on first use, and only if the resource exists.
        if ((cheatIndex >= 0) && (cheatTable == null) && (ResourceCache.hasEntry(cheatIndex))) {
            ResourceCache.getHeight(cheatIndex);
            cheatTable = ResourceCache.getInts(cheatIndex);
        }
        // Entry n starts at n * 8, e.g. entry 2 reads ints 21, 22 and 23.
        int idx = color << 3;
        int data = cheatTable[idx + 5];
        if ((data & 1023) != 0) {
            (new StringBuffer()).append("Cheat ").append(color).append(" action ").append(data).toString();
            applyAction(data);
        }
        // A held entry runs slot 7, first clearing its hold bit with action 4 unless slot 7 is
        // itself opcode 4 or 0; an unheld entry runs slot 6, first setting the hold bit with
        // action 3 unless slot 6 is itself opcode 3 or 0.
        if (isHeld(color)) {
            data = cheatTable[idx + 7];
            if (((data & 1023) != 0) && ((data & 1023) != 4)) {
                applyAction(4 | color << 10);
            }
            applyAction(cheatTable[idx + 7]);
        } else {
            data = cheatTable[idx + 6];
            if (((data & 1023) != 0) && ((data & 1023) != 3)) {
                applyAction(3 | color << 10);
            }
            applyAction(cheatTable[idx + 6]);
        }
    }

    public final int findKeyAction(int keycode) {
        // The hint bit is 1 for portrait rows and 2 for landscape rows.
        return resolveKeyAction(281, keycode, 0 | 1 << landscape);
    }

    /**
     * Returns 0 when the resource is absent or nothing matches.
     */
    private final int resolveKeyAction(int resId, int keyCode, int orientationHint) {
        int action = 0;
        if (ResourceCache.hasEntry(resId)) {
            int[] data = ResourceCache.getInts(resId);
            int count = ResourceCache.getHeight(resId);
            int idx = 0;
            for (int i = 0; i < count; i++) {
                // Rows are keyCode, action and orientation mask; the first row whose mask holds
                // every hint bit wins.
                if ((data[idx + 0] == keyCode) && ((data[idx + 2] & orientationHint) == orientationHint)) {
                    action = data[idx + 1];
                    break;
                }
                idx += 3;
            }
            if (action == 0) {
                int gameCode = 0;
                try {
                    if (canvas != null) {
                        // Falls back to the MIDP game action; an exception leaves gameCode 0, so
                        // no second search happens.
                        gameCode = canvas.getGameAction(keyCode);
                    } else {
                        return 0;
                    }
                } catch (Exception ex) {
                }
                // Ersatz-Tastencode je Spielaktion, erneut in der Tabelle gesucht
                int mappedKey = 0;
                // Cases are the Canvas UP, DOWN, FIRE, LEFT and RIGHT game actions.
                switch (gameCode) {
                    case 1:
                        mappedKey = 232644061;
                        break;

                    case 6:
                        mappedKey = 196852667;
                        break;

                    case 8:
                        mappedKey = 250539758;
                        break;

                    case 2:
                        mappedKey = 178956970;
                        break;

                    case 5:
                        mappedKey = 214748364;
                        break;
                }
                if (mappedKey != 0) {
                    // Searches again with the substitute code and the same orientation hint.
                    action = resolveKeyAction(resId, mappedKey, orientationHint);
                }
            }
        }
        return action;
    }

    /**
     * Actions für Cheats, gehaltene Zustände und Tasten
     *
     * @param action : Code
     */
    public void applyAction(int action) {
        // Arithmetic shift, e.g. 3 | 2 << 10 = 2051 gives opcode 3 and argument 2.
        int argument = action >> 10;
        switch (action & 1023) {
            case 5:
                runCheat(argument);
                break;

            case 6:
                // Each tap less than 1000 ms after the previous one raises the count, and reaching
                // 21 runs entry 0 and restarts at 0; any slower tap resets the count to 1.
                long time = System.currentTimeMillis();
                if (time - lastCheatTime < 1000L) {
                    cheatCounter++;
                    if (cheatCounter >= 21) {
                        runCheat(0);
                        cheatCounter = 0;
                    }
                } else {
                    cheatCounter = 1;
                }
                lastCheatTime = time;
                break;

            case 3:
                holdMask |= 1 << argument;
                break;

            case 4:
                holdMask &= ~(1 << argument);
                break;

            case 7:
                // Action 7 adds key bits to pressedKeys; action 8 marks bits to drop at the next
                // runFrame.
                pressedKeys |= argument;
                break;

            case 8:
                releasedKeys |= argument;
                break;

            default:
                // Other opcodes, including 0, go to the superclass.
                super.applyAction(action);
        }
    }

    public boolean checkCondition(int action) {
        int argument = action >> 10;
        switch (action & 1023) {
            case 4:
                // Here opcode 4 tests the hold bit instead of clearing it.
                return isHeld(argument);
        }
        return super.checkCondition(action);
    }

    public final void accumulateKeys(int cs, int fs, int ms) {
        // Accepts only when cs equals fs and more than three frames have passed, e.g. with
        // lastCounter at 10 the next accepted frame is 14.
        if (cs == fs) {
            int fc = frameCount;
            if (fc - lastCounter > 3) { 
                lastCounter = fc; 
                pendingKeys |= ms;
            }
        }
    }

    public final boolean isHeld(int color) {
        if ((holdMask & 1 << color) != 0) {
            return true;
        }
        return false;
    }

    public final boolean consumeKey(int key) {
        // Tests this frame's snapshot but clears pressedKeys, so the bit stays in keyState until
        // the next runFrame.
        if ((keyState & key) != 0) {
            pressedKeys &= ~key;
            return true;
        }
        return false;
    }

    public final boolean checkRight() {
        // Each direction and fire check accepts either of two key bits.
        if ((keyState & 0x802) != 0) {
            return true;
        }
        return false;
    }

    public final boolean checkDown() {
        if ((keyState & 0x2004) != 0) {
            return true;
        }
        return false;
    }

    public final boolean checkLeft() {
        if ((keyState & 0x208) != 0) {
            return true;
        }
        return false;
    }

    public final boolean checkFire() {
        if ((keyState & 0x410) != 0) {
            return true;
        }
        return false;
    }

    public final boolean consumeUp() {
        if ((keyState & 0x81) != 0) {
            // Unlike the other consume methods, this tests keyState directly instead of calling a
            // check method.
            pressedKeys &= ~0x81;
            return true;
        }
        return false;
    }

    public final boolean consumeDown() {
        if (checkDown()) {
            pressedKeys &= ~0x2004;
            return true;
        }
        return false;
    }

    public final boolean consumeLeft() {
        if (checkLeft()) {
            pressedKeys &= ~0x208;
            return true;
        }
        return false;
    }

    public final boolean consumeFire() {
        if (checkFire()) {
            pressedKeys &= ~0x410;
            return true;
        }
        return false;
    }

    public final boolean consumeRight() {
        if (checkRight()) {
            pressedKeys &= ~0x802;
            return true;
        }
        return false;
    }

    public void pause() {
        // Sound is reset before the superclass pauses.
        resetSound();
        super.pause();
    }
}
