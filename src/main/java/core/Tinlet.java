/*
 * Runs the game as a MIDlet: the first startApp gets the engine from GameScreen2 and starts it,
 * and later calls resume it. pauseApp pauses the running GameThread. destroyApp stops it and polls
 * every 20 ms until it reports destroyed, then clears the engine so another startApp would start a
 * fresh one.
 */
package core;

import javax.microedition.midlet.MIDlet;

import unnamed.GameScreen2;
import unnamed.GameThread;

public class Tinlet extends MIDlet {
    private static GameThread engine;

    protected void startApp() {
        if (engine == null) {
            engine = GameScreen2.getInstance();
            engine.start(this);
        } else {
            engine.resume();
        }
    }

    protected void pauseApp() {
        GameThread thread = GameThread.instance;
        if (thread != null) {
        	thread.pause();
        }
    }

    protected void destroyApp(boolean unconditional) {
		GameThread thread = GameThread.instance;
		if (thread != null) {
			thread.stop();
			// Gives the game thread a chance to run its shutdown before polling begins.
			Thread.yield();
			// Wait until the game thread has finished shutting down
			while (!thread.destroyed) {
				try {
					Thread.sleep(20);
				} catch (Exception e) {
				}
			}
		}
		engine = null;
		Thread.yield();
    }
}
