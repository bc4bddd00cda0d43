/*
 * Full-screen Nokia canvas that passes painting, keys, visibility and size changes to an attached
 * GameScreen, and does nothing until setView supplies one. Key presses and releases are ORed into
 * the screen's pressedKeys and releasedKeys bit masks. Hiding resets sound, sets the shared
 * wasHidden flag and pauses the screen once. Showing resets sound again if that flag was set, then
 * resumes a paused screen.
 */
package core.canvas.nokia;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

import unnamed.CanvasHost;
import unnamed.GameScreen;

public class CanvasNokia extends FullCanvas implements CanvasHost {
    private GameScreen view;

    public final void setView(GameScreen view) {
        this.view = view;
        // The new view gets the canvas size at once, so it never starts without dimensions.
        view.sizeChanged(getWidth(), getHeight());
    }

    protected void paint(Graphics g) {
        if (view != null) {
            view.paintFrame(g);
        }
    }

    protected void keyPressed(int keyCode) {
        // Key code -10 is skipped on both press and release.
        if (keyCode != -10 && view != null) {
            GameScreen screen = view;
            // Codes -6 and -7 go to accumulateKeys with bit values 131072 and 262144 before the
            // general lookup. An action of 0 from findKeyAction adds no bits.
            screen.accumulateKeys(keyCode, -6, 131072);
            screen.accumulateKeys(keyCode, -7, 262144);
            int action = screen.findKeyAction(keyCode);
            if (action != 0) {
                screen.pressedKeys |= action;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        if (keyCode != -10 && view != null) {
            GameScreen screen = view;
            int action = screen.findKeyAction(keyCode);
            screen.releasedKeys |= action;
        }
    }

    protected void hideNotify() {
        if (view != null) {
            GameScreen screen = view;
            screen.resetSound();
            GameScreen.wasHidden = true;
            // The check keeps a second hide from pausing again. paused is written under the
            // screen's lock, so code that synchronizes on the screen sees it before pause() runs.
            if (!screen.paused) {
                synchronized (screen) {
                    screen.paused = true;
                }
                screen.pause();
            }
        }
    }

    protected void showNotify() {
        if (view != null) {
            GameScreen screen = view;
            if (GameScreen.wasHidden) {
                screen.resetSound();
                GameScreen.wasHidden = false;
            }
            if (screen.paused) {
                screen.resume();
            }
        }
    }

    protected void sizeChanged(int width, int height) {
        if (view != null) {
            view.sizeChanged(width, height);
        }
    }
}
