/*
 * Drives the game through Phone from a first start, or from the main menu, and checks scene ids,
 * shown texts, the focused item, record stores and emulator calls for each menu path. Most tests
 * run frames in the test thread. The pause and timer tests instead start GameThread.run in its own
 * thread, synchronize on the game, and always end that thread in a finally block. The statics that
 * Phone fills are cleared once all tests have run.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Test;

// The menus on the game as the MIDlet starts it (see Phone).
public class MenuTest {

    @AfterClass
    public static void clearStatics() throws Exception {
        // Runs once after all the tests, so that the resource cache and text tables filled here do
        // not carry into other test classes.
        Phone.resetStatics();
    }

    @Test
    public void startShowsLoadingThenSoundPromptThenSplashesThenTheMainMenu() throws Exception {
        // firstStart deletes all record stores, so the sound prompt appears.
        Phone phone = Phone.firstStart();
        phone.frame();
        assertEquals(0, phone.scene());
        assertEquals(Collections.singletonList("Loading..."), phone.texts());
        assertFalse(ResourceCache.isFullyLoaded());
        phone.frames(30);
        assertTrue(ResourceCache.isFullyLoaded());
        assertEquals("the loading screen stays 2.5 s", 0, phone.scene());
        // Moves the loading timer on by hand instead of waiting in real time. The 12 frames then
        // let the scene change finish and be drawn.
        phone.pass(2500);
        phone.frames(12);
        assertEquals(4, phone.scene());
        assertEquals(Arrays.asList("Enable sound?", "Select", "Yes", "No"), phone.texts());
        phone.select("No");
        // Answering No leaves 0 in state[4], and the game goes on to the first splash (scene 1).
        assertEquals(0, phone.game.state[4]);
        assertEquals(1, phone.scene());
        phone.pass(2500);
        phone.frames(12);
        assertEquals(2, phone.scene());
        // 5000 ms is less than the second splash's 6 s, so the scene stays 2 until the soft key
        // skips it.
        phone.pass(5000);
        phone.frames(12);
        assertEquals("splash 2 stays 6 s", 2, phone.scene());
        phone.press(RIGHT_SOFT);
        assertEquals(6, phone.scene());
        assertEquals("Play", phone.focusedText());
    }

    @Test
    public void everyMainMenuEntryOpensItsScreenAndBackReturnsToTheEntry() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        String[] entries = {"Play", "Options", "Help", "About", "More games", "Exit"};
        // Parallel to entries. Each screen's first text is its title, which equals the entry, and
        // Back returns the focus to that entry.
        int[] scenes = {18, 10, 11, 19, 8, 20};
        for (int i = 0; i < entries.length; i++) {
            phone.select(entries[i]);
            assertEquals(entries[i], scenes[i], phone.scene());
            assertEquals(entries[i], phone.texts().get(0));
            phone.press(RIGHT_SOFT);
            assertEquals(6, phone.scene());
            assertEquals(entries[i], phone.focusedText());
        }
    }

    @Test
    public void optionsChangeAtOnceAndAreSavedWhenLeft() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("Options");
        assertEquals("Sound: on", phone.focusedText());
        phone.press(FIRE);
        assertEquals("Sound: off", phone.focusedText());
        // Turning the sound off writes 0 to state[4]. The sound object's private muted field is
        // read by reflection.
        assertEquals(0, phone.game.state[4]);
        assertEquals(true, Phone.get(phone.game.sound.getClass(), phone.game.sound, "muted"));

        phone.select("Screen: portrait");
        assertEquals("Screen: landscape", phone.focusedText());
        assertTrue(phone.game.width > phone.game.height);
        // The options record store does not exist yet: the test asserts it appears only once the
        // options screen is left.
        assertNull("saved when the options are left", Phone.record("TINLET_opt"));

        phone.select("Language");
        assertEquals(3, phone.scene());
        assertEquals("English", phone.focusedText());
        phone.press(DOWN);
        // Moving the focus onto a language already switches the texts, before FIRE confirms it.
        assertEquals("focusing a language shows it", "Sprache", phone.texts().get(0));
        phone.press(FIRE);
        assertEquals(10, phone.scene());
        assertEquals(Arrays.asList("Optionen", "Wählen", "Zurück", "Ton: aus", "Geist: an", "Sprache", "Bild: quer",
                "Fortschritt löschen"), phone.texts());

        phone.press(RIGHT_SOFT);
        assertEquals(6, phone.scene());
        // The saved ints are the state array: 0 at index 4 for the sound, and 1 at indices 6 and 7
        // after the changes made above.
        int[] saved = Phone.record("TINLET_opt");
        assertEquals(0, saved[4]);
        assertEquals(1, saved[6]);
        assertEquals(1, saved[7]);
    }

    @Test
    public void resetProgressDeletesTheProgressOnlyAfterYes() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        // Two progress stores of one int each, so there is something to delete.
        Phone.saveRecord("TINLET", 7);
        Phone.saveRecord("TINLET_his", 7);
        phone.select("Options");
        phone.select("Reset progress");
        assertEquals(21, phone.scene());
        assertTrue(phone.texts().contains("Delete all saved progress?"));
        phone.select("No");
        assertEquals(10, phone.scene());
        assertNotNull(Phone.record("TINLET"));

        phone.select("Reset progress");
        phone.select("Yes");
        assertEquals(10, phone.scene());
        // After Yes, only the options store is still listed.
        assertEquals(Arrays.asList("TINLET_opt"), Arrays.asList(RecordStore.listRecordStores()));
    }

    @Test
    public void helpShowsWrappedTextAndAboutShowsTheJadVersion() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("Help");
        Widget text = phone.game.root.findByViewId(15);
        // Taller than five lines of font 1 yet no wider than the screen, so the help text has been
        // wrapped.
        assertTrue("wrapped", text.getBounds().getHeight() > 5 * Texts.getLineHeight(1));
        assertTrue("wrapped", text.getBounds().getWidth() <= phone.game.width);
        phone.press(RIGHT_SOFT);

        phone.select("About");
        assertEquals("Version 2.7.1", phone.focusedText());
    }

    @Test
    public void helpTextTallerThanTheScreenScrollsWithDownAndUp() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("Options");
        // Landscape makes the screen short enough that the help text runs past its bottom.
        phone.select("Screen: portrait");
        phone.press(RIGHT_SOFT);
        phone.select("Help");
        Widget list = phone.game.root.findByViewId(12);
        Widget text = phone.game.root.findByViewId(15);
        // The text reaches below the top of view 10, so there is something to scroll.
        assertTrue(text.getBounds().bottom > phone.game.root.findByViewId(10).getBounds().top);
        phone.press(DOWN);
        int page = scroll(list);
        assertTrue("Down scrolls", page < 0);
        for (int i = 0; i < 10; i++) {
            phone.press(DOWN);
        }
        // Ten more Downs scroll at least as far as the first page, but never past the text's whole
        // height.
        assertTrue("to the end and no further", scroll(list) <= page && scroll(list) > -text.getBounds().getHeight());
        for (int i = 0; i < 10; i++) {
            phone.press(UP);
        }
        assertEquals("back at the top", 0, scroll(list));
    }

    // The offset the list is drawn at.
    private static int scroll(Widget list) throws Exception {
        // Reads the list's private scroll offset by reflection. A negative y means the content is
        // drawn shifted up.
        return ((Vec2) Phone.get(Widget.class, list, "scroll")).y;
    }

    @Test
    public void moreGamesSaysSoWithoutALinkAndOpensTheJadLinkAndQuits() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("More games");
        assertEquals(8, phone.scene());
        assertTrue(phone.texts().contains("No more games available right now."));

        phone = Phone.atMainMenu(true, "DCHOC-GMG-0", "http://games.example/more");
        phone.select("More games");
        assertEquals(7, phone.scene());
        assertTrue(phone.texts().contains("Get more games from the web?"));
        assertEquals("Yes", phone.focusedText());
        // Only the key is given here: runsToEnd runs the real loop, which handles it, opens the
        // link and ends the MIDlet.
        phone.key(FIRE);
        assertTrue(phone.runsToEnd());
        assertEquals(Arrays.asList("platformRequest http://games.example/more", "notifyDestroyed"), Fixtures.EMULATOR_CALLS);
    }

    @Test
    public void exitAsksAndOnlyYesEndsTheMidlet() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("Exit");
        assertTrue(phone.texts().contains("Quit the game?"));
        phone.select("No");
        assertEquals(6, phone.scene());
        // No returns to the main menu, and the loop flag stays set.
        assertTrue(phone.game.running);

        phone.select("Exit");
        assertEquals("Yes", phone.focusedText());
        phone.key(FIRE);
        assertTrue(phone.runsToEnd());
        assertEquals(Arrays.asList("notifyDestroyed"), Fixtures.EMULATOR_CALLS);
    }

    @Test
    public void twentyOneTapsOnAboutEachWithinASecondUnlockAll() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        phone.select("About");
        assertEquals("Version 2.7.1", phone.focusedText());
        // Tap timing uses the real clock, so the 1100 ms sleep breaks the run of taps. Twenty taps
        // after the break are not enough, and a twenty-first unlocks.
        tap(phone, 20);
        Thread.sleep(1100);
        tap(phone, 20);
        assertFalse("a pause of a second starts the count again", phone.game.isHeld(1));
        tap(phone, 1);
        assertTrue(phone.game.isHeld(1));
    }

    private static void tap(Phone phone, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // One frame per tap, so the game sees each press on its own.
            phone.press(FIRE, 1);
        }
    }

    @Test
    public void hidingTheCanvasPausesAndShowingItResumesWithTheSoundAsItWas() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        phone.select("Help");
        Displayable canvas = phone.canvas();
        // Showing another screen makes the canvas hidden, which pauses the game. The frames then
        // move it to the pause scene (16).
        phone.show(new Form("call"));
        assertTrue(phone.game.paused);
        phone.frames(12);
        assertEquals(16, phone.scene());
        assertEquals("Paused", phone.texts().get(0));

        phone.show(canvas);
        assertFalse(phone.game.paused);
        phone.press(RIGHT_SOFT);
        assertEquals("Resume", 11, phone.scene());
        assertEquals(0, phone.game.state[4]);
        // The sound answer given at start (No) is still in force after resuming.
        assertEquals(true, Phone.get(phone.game.sound.getClass(), phone.game.sound, "muted"));
    }

    @Test
    public void aSoundThatCannotBePlayedLeavesTheGameRunning() throws Exception {
        Phone phone = Phone.atMainMenu(true);
        ResourceCache.setPixel(284, 2, 3, 5); // the game music of a type with no MIME string, played once
        ResourceCache.setPixel(284, 2, 6, 0);
        phone.startLevel("Rookie", "1-1");
        phone.frames(20);
        // The level scene is still current after 20 frames, so the failing sound did not stop the
        // game.
        assertEquals(25, phone.scene());
    }

    // The program's own loop (GameThread.run) in a thread, as the MIDlet starts it.
    private static Thread loop(GameScreen2 game) {
        // The game is Runnable, and this is the loop the MIDlet would start.
        Thread loop = new Thread(game);
        loop.start();
        return loop;
    }

    // Waits until the loop stands in GameThread.run in this state (BLOCKED: at its lock, WAITING: paused).
    private static void awaitLoop(Thread loop, Thread.State state) throws Exception {
        // Polls every millisecond, about 2 s in all. The state is read before and after taking the
        // stack, so that both readings agree with the place found. The first frame outside java.*
        // must be GameThread.run.
        for (int i = 0; i < 2000; i++) {
            Thread.State before = loop.getState();
            StackTraceElement at = null;
            for (StackTraceElement element : loop.getStackTrace()) {
                if (!element.getClassName().startsWith("java.")) {
                    at = element;
                    break;
                }
            }
            if (before == state && loop.getState() == state && at != null
                    && at.getClassName().equals(GameThread.class.getName()) && at.getMethodName().equals("run")) {
                return;
            }
            Thread.sleep(1);
        }
        throw new AssertionError("the loop is not " + state);
    }

    // Ends the loop if it still runs, the waiting loop woken.
    private static void end(GameScreen2 game, Thread loop) throws Exception {
        // running is cleared first, so that the loop sees it once woken. paused is cleared under
        // the game's lock, as wait and notifyAll require.
        game.running = false;
        synchronized (game) {
            game.paused = false;
            game.notifyAll();
        }
        loop.join();
    }

    @Test
    public void theLoopGoesOnWhenShownAgainAtOnceAndEndsWhenStoppedWhileHidden() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        GameScreen2 game = phone.game;
        Thread loop = loop(game);
        try {
            // Holding the game's lock keeps the loop blocked in run. It is paused and resumed
            // before the lock is released, so the loop has to carry on instead of waiting.
            synchronized (game) { // hidden, and shown again after the loop saw it but before it waits
                game.paused = true;
                awaitLoop(loop, Thread.State.BLOCKED);
                game.resume();
            }
            int frames = game.frameCount;
            Thread.sleep(300);
            assertTrue("goes on", game.frameCount > frames);

            phone.show(new Form("call"));
            // WAITING means the loop is parked in its pause. stop has to wake it and let it end
            // with destroyed set.
            awaitLoop(loop, Thread.State.WAITING);
            game.stop(); // as the MIDlet's destroyApp does
            loop.join(2000);
            assertTrue("ends", game.destroyed);
        } finally {
            // Always ends and joins the loop, so no thread outlives the test.
            end(game, loop);
        }
    }

    @Test
    public void aTimerSetAfterAPauseRunsForItsOwnTimeOnly() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        GameScreen2 game = phone.game;
        Displayable canvas = phone.canvas();
        Thread loop = loop(game);
        try {
            phone.show(new Form("call"));
            Thread.sleep(500);
            phone.show(canvas);
            int frames = game.frameCount;
            // A new frame after showing the canvas means the loop has left its pause. Only then is
            // the 100 ms deadline set.
            while (game.frameCount == frames) { // the loop goes on from the pause
                Thread.sleep(1);
            }
            game.setDeadline(0, 100);
            Thread.sleep(300);
            // 300 ms later the 100 ms timer has run out, whatever time the 500 ms pause took.
            assertTrue(game.isExpired(0));
        } finally {
            end(game, loop);
        }
    }

    @Test
    public void optionsComeBackAfterARestart() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        phone.select("Options");
        phone.select("Screen: portrait");
        phone.select("Language");
        phone.select("Deutsch");
        phone.press(RIGHT_SOFT);
        // The menu is in German now, so its exit entry is found by its German text.
        phone.select("Beenden");
        phone.key(FIRE);
        assertTrue(phone.runsToEnd());

        // restart keeps the record stores but clears the statics, so the options can only come
        // back from the saved record.
        phone = Phone.restart();
        phone.frame();
        assertEquals(0, phone.game.state[4]);
        assertEquals(true, Phone.get(phone.game.sound.getClass(), phone.game.sound, "muted"));
        assertEquals("Optionen", Texts.getText(101));
        assertEquals(1, phone.game.state[7]);
    }

    @Test
    public void aSavedLandscapeOrientationIsAppliedAtStart() throws Exception {
        Phone.firstStart();
        // Eight ints written as the game's options record. Index 4 (sound) is 1 here, unlike the 0
        // that No gives.
        Phone.saveRecord("TINLET_opt", 0, 0, 1, 0, 1, 0, 0, 1);
        Phone phone = Phone.restart();
        phone.frames(2);
        assertArrayEquals(new int[] {0, 0, 1, 0, 1, 0, 0, 1}, phone.game.state);
        // The saved orientation is applied at start, and the screen comes out wider than it is
        // tall.
        assertTrue(phone.game.width > phone.game.height);
    }
}
