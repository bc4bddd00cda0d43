/*
 * Runs the game loop on its own thread. start stores the host, calls init and then starts the
 * thread, whose run repeats runFrame about every 55 ms until running is cleared, then calls
 * destroy. A pause parks the loop in wait until resume notifies it, and the time spent is added to
 * pausedTime so deadline timers ignore pauses. Every eighth frame, averaged frame and cycle times
 * are turned into the scale factors timeScale and deltaScale.
 */
package unnamed;

import core.Tinlet;

public abstract class GameThread implements Runnable {

    /**
     * Aktuelles Objekte
     */
    public static GameThread instance; 
    /**
     * Thread des Spiels
     */
    private Thread thread;
    /**
     * Tinlet / MIDlet des Spiels
     */
    public Tinlet host;
    /**
     * Zeitpunkt des letzten Frames
     */
    private long lastFrameTime;
    /**
     * Gesamte Dauer der Pausen
     */
    private long pausedTime;
    /**
     * Zählt die gespeiste frames
     */
    int frameCount;
    /**
     * Rechenzeit für jeden frame
     */
    int frameTimeMs;
    /**
     * Zeit bei der die frames angezeigt werden
     */
    private int deltaMs;
    /**
     * Rechenzeit für jeden frame / Framesanzahl
     */
    private int frameTimeSum;
    /**
     * Zeit bei der die frames angezeigt werden / Framesanzahl
     */
    private int deltaSum;
    /**
     * Framerate
     */
    public int deltaScale;
    /**
     * Framerate
     */
    public int timeScale;
    /**
     * Spiel läuft
     */
    volatile boolean running;
    /**
     * Spiel beendet
     */
    public volatile boolean destroyed;
    /**
     * Pause
     */
    public volatile boolean paused;
    /**
     * Per-frame counters: positive values count down each frame, 0 turns into -1 one frame later,
     * and negative values stay.
     */
    private int[] countdowns = new int[2];
    /**
     * Ablaufzeitpunkte der Timer
     */
    private long[] deadlines = new long[2];

    protected abstract void init();

    protected abstract void runFrame();

    /**
     *Konstruktor, setzt das aktuelle Objekt
     */
    public GameThread() {
        instance = this;
    }

    public final void start(Tinlet host) {
        this.host = host;
        // init runs on the caller's thread before the loop thread starts.
        init();
        this.thread = new Thread(this);
        this.thread.start();
    }

    public final Tinlet getHost() {
        return this.host;
    }

    public final void stop() {
        running = false;
        // resume wakes a paused loop so it can see running is false and leave; the short sleep
        // gives it time to do so.
        resume();
        sleep(10L);
    }

    public void onFrameStart() {
    }

    /**
     * Beenden
     */
    protected void destroy() {
        destroyed = true;
        thread = null;
        instance = null;
        if (host != null) {
            host.notifyDestroyed();
            host = null;
        }
    }

    /**
     * Spielabläufe, Schleifen
     */
    public final void run() {
        running = true;
        while (running) {
            if (paused) {
                // pause only sets the flag; the loop reacts at the top of its next pass.
                long time = System.currentTimeMillis();
                this.host.notifyPaused();
                synchronized (this) {
                    try {
                        // Looping on paused ignores wakeups that are not from resume; an interrupt
                        // ends the wait early.
                        while (paused) {
                            this.wait();
                        }
                    } catch (InterruptedException ex) {
                    }
                    this.host.resumeRequest();
                }
                pausedTime += System.currentTimeMillis() - time;
            } else {
                onFrameStart();
                long time = System.currentTimeMillis();
                try {
                    int i = countdowns.length;
                    while (--i >= 0) {
                        int c = countdowns[i];
                        if (c > 0) {
                            countdowns[i]--;
                        } else if (c == 0) {
                            countdowns[i]--;
                        }
                    }
                    // Deadline clock without paused time, matching setDeadline.
                    long now = System.currentTimeMillis() - pausedTime;
                    i = deadlines.length;
                    while (--i >= 0) {
                        long l = deadlines[i];
                        // A reached deadline becomes -1 so isExpired reports it; 0 means unset and
                        // never fires.
                        if ((l > 0L) && (now >= l)) {
                            deadlines[i] = -1L;
                        }
                    }
                    // Exceptions from a frame are dropped so the loop keeps running.
                    runFrame();
                } catch (Exception ex) {
                }
                long time2 = System.currentTimeMillis();
                frameCount++;
                frameTimeMs = ((int) Math.abs(time2 - time));
                frameTimeSum += frameTimeMs;
                // Pads each frame to 55 ms: a 20 ms frame sleeps 35 ms, while a frame of 55 ms or
                // more only yields.
                sleep(Math.max(0, 55 - frameTimeMs));
                long l = System.currentTimeMillis();
                deltaMs = ((int) (l - lastFrameTime));
                lastFrameTime = l;
                deltaSum += deltaMs;
                // Every 8 frames the sums are divided by 8 and the result is kept as the start of
                // the next window, so later values are (previous average + 8 new samples) / 8.
                if ((frameCount & 0x7) == 0) {
                    deltaSum /= 8;
                    frameTimeSum /= 8;
                    if (deltaSum <= 0) {
                        deltaSum = 1;
                    }
                    if (frameTimeSum <= 0) {
                        frameTimeSum = 1;
                    }
                    // 1024 divided by the average in ms, clamped to at least 1 ms, e.g. 55 ms
                    // gives 18.
                    deltaScale = 1024 / deltaSum;
                    timeScale = 1024 / frameTimeSum;
                }
            }
        }
        destroy();
    }

    public synchronized void pause() {
        paused = true;
    }

    public final void resume() {
        synchronized (this) {
            if (paused) {
                paused = false;
                notifyAll();
            }
        }
    }

    private static void sleep(long time) {
        if (time <= 0L) {
            Thread.yield();
            return;
        }
        try {
            Thread.sleep(time);
        } catch (InterruptedException ex) {
        }
    }

    public final void setDeadline(int index, int in) {
        // Stored on the pause-free clock used by run; in is a delay in ms.
        deadlines[index] = (System.currentTimeMillis() - pausedTime + in);
    }

    public final boolean isExpired(int index) {
        if (deadlines[index] < 0L) {
            return true;
        }
        return false;
    }

    public final void resetTimer() {
        // Zeroing pausedTime moves the deadline clock forward by all pauses so far, which also
        // affects deadlines already set.
        pausedTime = 0L;
    }

    /**
     * Returns null if the class cannot be found or instantiated, so callers must handle null.
     */
    public static Object createInstance(String clazz) {
        Object obj = null;
        try {
            Class cls = Class.forName(clazz);
            obj = cls.newInstance();
        } catch (Exception e) {
        }
        return obj;
    }
}
