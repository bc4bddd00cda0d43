/*
 * Maps int keys to objects with open addressing: parallel key and value arrays of prime capacity,
 * indexed by the key's absolute value modulo capacity and probed linearly by put, get and remove.
 * Two key values are reserved as slot markers, one for never used and one for removed, so neither
 * can be stored as a key. The class also holds two static MIDP helpers, one that opens a URL and
 * one that draws RGB data inside the clip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class IntMap {

    private static final int NEWHASH_MARGIN = 10;
    private static final int KEY_FREE = Integer.MAX_VALUE;
    private static final int KEY_DELETED = 2147483646;

    /**
     * Returns platformRequest's result, which in MIDP is true when the MIDlet must exit before the
     * request is served; any throwable yields false.
     */
    public static final boolean openUrl(MIDlet midlet, String url) {
        boolean success = false;

        try {
            success = midlet.platformRequest(url);
        } catch (Throwable e) {
        }

        return success;
    }

    public static final void drawRgbClipped(Graphics g, int[] rgbData, int x, int y, int srcX, int srcY, int width, int height, int scanlength, boolean processAlpha) {
        // The translation is folded into x and y and removed, then restored at the end, so the
        // clip math runs in device coordinates.
        int translateX = g.getTranslateX();
        int translateY = g.getTranslateY();
        g.translate(-translateX, -translateY);
        x += translateX;
        y += translateY;

        Rect clipping = Rect.obtain();
        clipping.set(g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight());
        clipping.clipTo(x, y, width, height);

        if (!clipping.isEmpty()) {
            int cx = clipping.left;
            int cy = clipping.top;
            int cw = clipping.right - cx;
            int ch = clipping.bottom - cy;
            // Skips the source pixels cut off on the left and top; e.g. x=10 with the clip
            // starting at 15 moves the offset 5 pixels right.
            int off = srcX + cx - x + (srcY + cy - y) * scanlength;

            try {
                g.drawRGB(rgbData, off, scanlength, cx, cy, cw, ch, processAlpha);
            } catch (Exception e) {
            }

        }

        Rect.release();
        g.translate(translateX, translateY);
    }
    
    public int capacity;
    public int size;
    public int threshold;
    public int[] keys;
    public Object[] values;
    public int iterIndex;

    public IntMap() {
    }

    public IntMap(int size) {
        // Adds ten spare slots above size and rounds up to a prime; e.g. size 20 gives capacity 31
        // and threshold 21.
        capacity = nextPrime(NEWHASH_MARGIN + size);
        threshold = capacity - NEWHASH_MARGIN;
        keys = new int[capacity];
        values = new Object[capacity];
        ResourceCache.fillInts(keys, KEY_FREE);
    }

    /**
     * Reinserts the live keys into a prime at least twice the capacity (31 becomes 67); removed
     * markers are dropped and put recounts size.
     */
    public void grow() {
        int oldCap = capacity;
        capacity = nextPrime(capacity << 1);
        threshold = capacity - NEWHASH_MARGIN;

        int[] oldKeys = keys;
        keys = new int[capacity];
        ResourceCache.fillInts(keys, KEY_FREE);

        Object[] oldValues = values;
        values = new Object[capacity];
        size = 0;

        int key;
        for (int i = 0; i < oldCap; i++) {
            if ((key = oldKeys[i]) < KEY_DELETED) {
                put(key, oldValues[i]);
            }
        }
    }

    public int nextPrime(int i) {
        while (true) {
            boolean isPrime = true;

            for (int j = 2; j < i; ++j) {
                if (i % j != 0) {
                    continue;
                }
                isPrime = false;
                break;
            }

            if (isPrime) {
                return i;
            }
            ++i;
        }
    }

    public int indexFor(int key) {
        if (key < 0) {
            key = -key;
        }
        return key % capacity;
    }

    public void put(int key, Object value) {
        int idx = indexFor(key);
        int[] k = keys;
        int free = -1;
        int n = capacity;

        // The first removed slot passed is remembered; a new key goes there, or else where probing
        // stopped.
        while (k[idx] != key && k[idx] != KEY_FREE && --n > 0) {
            if (free < 0 && k[idx] == KEY_DELETED) {
                free = idx;
            }
            idx = (idx + 1) % capacity;
        }

        if (k[idx] != key) {
            ++size;
            if (free >= 0) {
                idx = free;
            }
        }
        k[idx] = key;
        values[idx] = value;

        if (size >= threshold) {
            grow();
        }
    }

    public Object get(int key) {
        int idx = indexFor(key);
        int[] k = keys;
        int n = capacity;

        while (k[idx] != key && k[idx] != KEY_FREE && --n > 0) {
            idx = (idx + 1) % capacity;
        }

        // A null result means either a missing key or a stored null.
        if (k[idx] == key) {
            return values[idx];
        }

        return null;
    }

    public Object remove(int key) {
        int idx = indexFor(key);
        int[] k = keys;
        int n = capacity;
        
        while (k[idx] != key && k[idx] != KEY_FREE && --n > 0) {
            idx = (idx + 1) % capacity;
        }
        
        if (k[idx] == key) {
            Object val = values[idx];
            values[idx] = null;
            // The slot is marked removed, not free, so keys further along the same probe run stay
            // reachable.
            k[idx] = KEY_DELETED;
            --size;
            return val;
        }

        return null;
    }

    public void resetIterator() {
        iterIndex = 0;
    }

    /**
     * Skips to the next live slot without consuming it; call it after resetIterator and before
     * each next.
     */
    public boolean hasNext() {
        int[] k = keys;
        
        for (; iterIndex < capacity; iterIndex++) {
            int key;
            if ((key = k[iterIndex]) != KEY_FREE && key != KEY_DELETED) {
                return true;
            }
        }
        
        return false;
    }

    public int next() {
        return keys[iterIndex++];
    }
}
