/*
 * Plays the game end to end through the Phone helper. Each test starts from saved or default
 * progress and moves through the menus by selecting visible texts. It then runs frames with keys
 * held or tapped, and checks widget trees, HUD draw calls, racer fields and static texts. The
 * helpers startWith, rows and drawn turn that state into plain lists, so one assertion can compare
 * whole rows or frame sequences. Several checks reach private members by name through reflection,
 * so renaming those members breaks the tests only at run time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.DOWN;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.LEFT;
import static unnamed.Phone.RIGHT;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.UP;
import static unnamed.Phone.x;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

import org.junit.AfterClass;
import org.junit.Test;

// Playing a level on the game as the MIDlet starts it (see Phone), then the rules they rest on.
public class PlayTest {

    /**
     * Runs once after all tests, so statics set by firstStart, saveProgress or the reflective
     * writes do not reach other test classes. Tests inside this class still share them, and each
     * one sets its own starting point through startWith or atMainMenu.
     */
    @AfterClass
    public static void clearStatics() throws Exception {
        Phone.resetStatics();
    }

    // A start with saved progress: points, and the ratings and best results of the first levels.
    static Phone startWith(int points, int[] ratings, int[] bests) throws Exception {
        Phone.firstStart();
        // The ratings and bests arrays are indexed from level 1-1. For example, ratings {0, 3, 1}
        // show as the icon frames "1-1 0", "1-2 3" and "1-3 1" in the first test, and bests[2] =
        // 600 shows as "Best: 600" for level 1-3.
        Phone.saveProgress(0, 1, points, new int[0], ratings, bests);
        // The saved values take effect only after restart reloads them, so firstStart and
        // saveProgress must come first.
        return Phone.restart().toMainMenu();
    }

    // The rows of the list: text, "locked" when not enabled, the icon frame when there is an icon.
    static List<String> rows(Phone phone) throws Exception {
        List<String> rows = new ArrayList<>();
        // Each child of the list found by view id 22 is one row, read in display order.
        Widget list = phone.game.root.findByViewId(22);
        for (int i = 0; i < list.childCount(); i++) {
            Widget row = list.getChild(i);
            String text = Phone.texts(row).get(0) + (row.isEnabled() ? "" : " locked");
            // The row's icon is the child of type 0. The high part of its resourceId, unpacked, is
            // the frame number added to the row text, as in "1-4 locked 4".
            Widget icon = row.findByType(0);
            rows.add(icon == null ? text
                    : text + " " + ResourceCache.unpackHigh((Integer) Phone.get(Widget.class, icon, "resourceId")));
        }
        return rows;
    }

    @Test
    public void theLevelListShowsBooksLocksAndRatingsAndALevelOpensWithItsGoals() throws Exception {
        // One point opens only the first book. Level 1-2 is saved with rating 3 and level 1-3 with
        // best 600.
        Phone phone = startWith(1, new int[] {0, 3, 1}, new int[] {0, 700, 600});
        phone.select("Play");
        assertEquals(Arrays.asList("Rookie", "Dirt locked", "Desert locked", "Canyon locked", "Master locked", "Bonus locked"),
                rows(phone));
        phone.select("Rookie");
        // icon frames: 0-3 rating (1-2 won with gold), 4 locked
        assertEquals(Arrays.asList("1-1 0", "1-2 3", "1-3 1", "1-4 locked 4", "1-5 locked 4", "1-6 locked 4",
                "1-7 locked 4", "1-8 locked 4", "1-9 locked 4", "1-10 locked 4"), rows(phone));
        phone.select("1-3");
        // The first ten texts are the screen's heading and soft keys, then the best result, then
        // each goal name followed by its score.
        assertEquals(Arrays.asList("Moves", "Select", "Back", "Best: 600", "Bronze", "500", "Silver", "2500",
                "Gold", "5000"), phone.texts().subList(0, 10));
        Widget goals = phone.game.root.findByViewId(48);
        // The second child of every goal row must share one left edge.
        for (int i = 0; i < 3; i++) {
            assertEquals("goals under each other", goals.getChild(0).getChild(1).getBounds().left,
                    goals.getChild(i).getChild(1).getBounds().left);
        }
        phone.select("Start");
        assertEquals(9, phone.game.state2);
        // currentPage counts from zero, so 2 is level 1-3.
        assertEquals("level 1-3 is played", 2, Phone.get(GameScreen2.class, phone.game, "currentPage"));
    }

    // The frames of the HUD's drawFrame calls of one image (the last argument), or the states of its drawTile calls.
    static List<Integer> drawn(List<String> hud, String call) {
        List<Integer> frames = new ArrayList<>();
        for (String line : hud) {
            // The trailing space keeps "drawFrame 5" from also matching calls such as "drawFrame
            // 50".
            if (line.startsWith(call + " ")) {
                String[] args = line.split(" ");
                // For drawTile the value is args[4], the fourth argument after the call word. For
                // drawFrame it is the last argument, so a line "drawFrame 5 0 0 2" adds 2.
                frames.add(Integer.parseInt(args[call.startsWith("drawTile") ? 4 : args.length - 1]));
            }
        }
        return frames;
    }

    @Test
    public void keysActOnTheBikeAndTheHudShowsTimeEnergyAndMoves() throws Exception {
        Phone phone = startWith(3, new int[0], new int[0]);
        Racer racer = phone.startLevel("Rookie", "1-4");
        racer.energy = 2048; // both bars full, as level 1-7 starts
        phone.frames(40);
        List<String> time = phone.hudText();
        // The HUD time is the racer's distance in ticks times 60 ms, formatted and compared
        // against the HUD's texts.
        assertEquals("the time: ticks of 60 ms", phone.hudText(Texts.formatTime(60 * racer.getDistance())), time);
        // The LinkedHashSet keeps each distinct frame once, in first-drawn order, so [2] means
        // every energy bar was drawn with frame 2.
        assertEquals("two full energy bars", Arrays.asList(2),
                new ArrayList<>(new LinkedHashSet<>(drawn(phone.hud(), "drawFrame 5"))));

        phone.hold(RIGHT);
        phone.frames(3);
        assertTrue("Right leans forward", racer.steer > 0);
        phone.release(RIGHT);
        phone.hold(LEFT);
        phone.frames(3);
        assertTrue("Left leans back", racer.steer < 0);
        phone.release(LEFT);
        // The speed is read after Left is released, so braking is measured from a free-running
        // bike.
        int speed = racer.chassis.getSpeed();
        phone.hold(FIRE);
        phone.frames(10);
        // Ten frames of Fire must more than halve the speed.
        assertTrue("Fire brakes", racer.chassis.getSpeed() < speed / 2);
        phone.release(FIRE);
        phone.hold(DOWN);
        phone.frame();
        phone.release(DOWN);
        // One boost spends one bar: 2048 - 1024 = 1024.
        assertEquals("Down boosts with a bar of energy", 1024, racer.getEnergy());
        // After the boost the bars draw as frame 2, then frame 0.
        assertEquals(Arrays.asList(2, 0), new ArrayList<>(new LinkedHashSet<>(drawn(phone.hud(), "drawFrame 5"))));

        // up the ramp the wheels stay on the track, in the air Up shows the Up moves (4 open, 5-7 locked), Left does 4
        Vec2 wheel = new Vec2();
        int low = Integer.MAX_VALUE;
        // The loop stops at the first airborne frame or after 300 frames. low keeps the lowest
        // rear-wheel height seen while that wheel was grounded.
        for (int i = 0; i < 300 && !racer.isAirborne(); i++) {
            phone.frame();
            racer.chassis.getPoint(5, wheel);
            if (racer.isRearGrounded()) {
                low = Math.min(low, wheel.y);
                // While grounded, point 5 must lie within 1024 of the track height the tracker
                // interpolates at its x.
                assertEquals("rear wheel on the track", phone.game.tracker.lerpOnPath(wheel.x), wheel.y, 1024);
            }
        }
        // When the bike leaves the ground, the wheel must have risen more than 20000 above its
        // lowest grounded height.
        assertTrue("up the ramp", wheel.y - low > 20000);
        // The three move levels are drawn as tile states 2, 2, 0: two open by energy and one
        // closed.
        assertEquals("move levels open by energy", Arrays.asList(2, 2, 0), drawn(phone.hud(), "drawTile"));
        phone.key(UP);
        List<String> buttons = new ArrayList<>();
        for (String call : phone.hud()) {
            if (call.matches("drawFrame [679] .*")) {
                // Index 10 is the digit right after "drawFrame ", so a call "drawFrame 9 ... 0" is
                // kept as "9 0".
                buttons.add(call.substring(10, 11) + " " + call.substring(call.lastIndexOf(' ') + 1));
            }
        }
        assertEquals("frame 6 open, 9 locked", Arrays.asList("6 4", "9 0", "9 0", "9 0"), buttons);
        phone.key(LEFT);
        // Left must start the move within 5 frames, at which point the rider's state becomes 1.
        assertTrue(phone.framesUntil(() -> racer.getState() == 1, 5));
        assertEquals("Heel Clicker", 15000, racer.getPoints());
        // The move used up the 1024 of energy left after the boost.
        assertEquals(0, racer.getEnergy());
        assertEquals("the move waits in the HUD", Arrays.asList(7), drawn(phone.hud(), "drawFrame 8"));
    }

    @Test
    public void aScoreLevelScoresAMoveDoneInTheAirWithTheKeysAndPasses() throws Exception {
        // Default progress, with level 1-1 open.
        Phone phone = Phone.atMainMenu(false);
        Racer racer = phone.startLevel("Rookie", "1-1");
        // off the ramp into the air: Fire then Left starts No Footer, then Left held levels the bike to land
        assertTrue(phone.framesUntil(racer::isAirborne, 400));
        phone.frames(2);
        phone.key(FIRE);
        phone.frame();
        phone.key(LEFT);
        assertTrue(phone.framesUntil(() -> racer.getState() == 1, 5));
        assertEquals("No Footer", 7000, racer.getPoints());
        // Holding Left for 4 frames levels the bike so that it lands and the move counts.
        phone.hold(LEFT);
        phone.frames(4);
        phone.release(LEFT);
        // On landing the move's 7000 points become the run's total.
        assertTrue("scored on landing", phone.framesUntil(() -> racer.getTotalDist() == 7000, 100));
        List<String> score = phone.hudText("7000");
        // The loop body is empty. Each condition check calls hudText again, at most 30 times,
        // until the HUD equals the expected texts.
        for (int i = 0; i < 30 && !phone.hudText().equals(score); i++) {
        }
        assertEquals("the HUD shows the score", score, phone.hudText());
        phone.rideToResults();
        assertEquals(Arrays.asList("Passed!", "New record! 7000"), phone.texts().subList(1, 3));
        // 7000 lies between 5000 and 9999, which the rating table below also rates 2 on a score
        // level.
        assertEquals("silver", 2, phone.game.currentRating);
    }

    @Test
    public void aRunEndsPastTheEndAndTheResultsShowPassOrFailTheRatingAndANewRecord() throws Exception {
        // Level 1-2 is saved with rating 1 and a best of 900 ticks, that is 900 × 60 ms = 54000
        // ms, or 0:54.00.
        Phone phone = startWith(6, new int[] {0, 1}, new int[] {0, 900});
        Racer racer = phone.startLevel("Rookie", "1-2");
        phone.rideToResults();
        // distanceTo turns negative once the racer is beyond maxValue.
        assertTrue("past the end", racer.distanceTo(phone.game.maxValue) < 0);
        assertEquals("better than 0:54.00", Arrays.asList("Passed!", "New record! 0:43.38"), phone.texts().subList(1, 3));
        // The rating rises from the saved 1 to 2, and one star child is shown for it.
        assertEquals("silver after bronze: a star", 1, phone.game.root.findByViewId(63).childCount());
        assertEquals("7 points open a move", "Opened move Nac Nac", Phone.texts(phone.game.root.findByViewId(65)).get(0));
        phone.assertOnScreen(phone.game.root);

        phone.select("Retry");
        phone.select("Start");
        racer = phone.game.racer;
        phone.hold(FIRE);
        // Braking for 200 frames makes this run slower than the record just set.
        phone.frames(200);
        phone.release(FIRE);
        phone.rideToResults();
        // Without a record the text is the plain time, with no "New record!" prefix.
        assertEquals("slower: bronze, no record", Arrays.asList("Passed!", Texts.formatTime(60 * racer.getDistance())),
                phone.texts().subList(1, 3));
        // A bronze result adds no star.
        assertEquals(0, phone.game.root.findByViewId(63).childCount());

        phone.select("Menu");
        phone.startLevel("Rookie", "1-1");
        phone.rideToResults();
        // A ride with no moves scores 0, below the 1000 bronze goal, so the run fails. Because the
        // saved best is empty, even 0 still counts as a new record.
        assertEquals("no score: failed, the bronze goal shown", Arrays.asList("Failed", "New record! 0", "1000"),
                phone.texts().subList(1, 4));
    }

    @Test
    public void theRightSoftKeyOrHidingTheCanvasPausesTheRunWithResumeRestartAndMenu() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        Racer racer = phone.startLevel("Rookie", "1-1");
        phone.frames(20);
        phone.press(RIGHT_SOFT);
        assertEquals(17, phone.scene());
        assertTrue(phone.texts().containsAll(Arrays.asList("Resume", "Restart", "Menu")));
        // getDistance counts ticks of the run, so an unchanged value means no tick ran.
        int time = racer.getDistance();
        phone.frames(20);
        assertEquals("the run waits", time, racer.getDistance());
        phone.select("Resume");
        phone.frames(5);
        assertTrue("and goes on", racer.getDistance() > time);

        Displayable canvas = phone.canvas();
        // Showing another Displayable hides the canvas, as an incoming call would.
        phone.show(new Form("call"));
        phone.frames(12);
        // Hiding the canvas alone brings up the same pause scene as the soft key.
        assertEquals(17, phone.scene());
        time = racer.getDistance();
        phone.show(canvas);
        phone.frames(20);
        // Showing the canvas again keeps the run paused until Resume is chosen.
        assertEquals(time, racer.getDistance());
        phone.select("Restart");
        assertEquals("the level's intro", 13, phone.scene());
        phone.select("Start");
        // Restart builds a new Racer rather than rewinding the old one.
        assertNotSame(racer, phone.game.racer);
        // Fewer than 20 ticks have passed since the new start.
        assertTrue("from the start", phone.game.racer.getDistance() < 20);
        phone.press(RIGHT_SOFT);
        phone.select("Menu");
        assertEquals(6, phone.scene());
    }

    @Test
    public void drawingTheRunLeavesItsCountersAsTheTickLeftThem() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        Racer racer = phone.startLevel("Rookie", "1-1");
        phone.frames(5);
        // Marking the racer airborne with 3 air ticks means a tick would change airTicks, so any
        // change here could only come from painting.
        racer.airborne = true;
        racer.airTicks = 3;
        // Paints into an off-screen 240x320 image without running a tick.
        phone.game.paintFrame(Image.createImage(240, 320).getGraphics());
        assertEquals("the ticks in the air count in the tick only", 3, racer.airTicks);
    }

    @Test
    public void theMainMenuAndTheBookScreensPlayDemoRuns() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        Racer demo = phone.game.racer;
        // A non-null recordIn marks the racer as a replay rather than a player's ride.
        assertTrue("a replay", demo.recordIn != null);
        int x = x(demo);
        phone.frames(50);
        // In 50 frames the demo must advance more than 50000 along x.
        assertTrue("rides on", x(demo) > x + 50000);

        phone.select("Play");
        phone.select("Rookie");
        Racer book = phone.game.racer;
        // The demo data's first big-endian int is 0 for the book's level 1-1.
        assertEquals("the demo of the book's level 1-1", 0, ResourceCache.readBigEndianInt(book.getData(), 0));
        // The demo must pass the level's end within 1000 frames.
        assertTrue(phone.framesUntil(() -> book.distanceTo(phone.game.maxValue) < 0, 1000));
        phone.frame();
        // One frame past the end replaces the demo racer with the next one.
        assertNotSame("past the end, the next demo", book, phone.game.racer);
        assertEquals(9, phone.scene());
    }

    @Test
    public void aLevelIsPreparedFromTheTablesOfItsTrackAndLights() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        ResourceCache.setPixel(266, 0, 7, -1); // level 1-1 without a range: it ends short of the track's end
        try {
            // Prepares level 1-1 again with the patched table entry.
            phone.game.selectTarget(0, 0);
            Rect track = phone.game.tracker.bounds;
            assertEquals(track.left, phone.game.minValue);
            // 9L makes the product a long so track.right * 9 cannot overflow an int. The end must
            // fall within the last tenth of the track, short of its right edge.
            assertTrue("on the track", phone.game.maxValue > track.right * 9L / 10 && phone.game.maxValue < track.right);
        } finally {
            // Restored in finally so the table keeps its value even when an assertion fails.
            ResourceCache.setPixel(266, 0, 7, 0);
        }

        Transform omni = new Transform(); // light 2: omni, 4096 above the origin
        Graphics3D.getInstance().getLight(2, omni);
        float[] matrix = new float[16];
        omni.get(matrix);
        // Transform.get fills a row-major 4x4 matrix, so element 7 is the y translation.
        assertEquals("placed where the light table puts it", 4096, matrix[7], 0);
    }

    @Test
    public void theRatingGoesByTheKindOfTheLevel() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        Racer racer = phone.game.racer;
        // evaluateResult is private, so it is called through reflection with -1 as its int
        // argument.
        java.lang.reflect.Method evaluate = GameScreen2.class.getDeclaredMethod("evaluateResult", int.class, Racer.class);
        evaluate.setAccessible(true);
        // level (kind), time in ticks or score, moves done (bits: rows of 234), rating, new record; in this order
        int[][] runs = {
            {1, 700, 0, 2, 1}, {1, 663, 0, 3, 1}, {1, 663, 0, 3, 0}, {1, 664, 0, 2, 0}, {1, 758, 0, 2, 0},
            {1, 759, 0, 1, 0}, {1, 916, 0, 1, 0}, {1, 917, 0, 0, 0}, {3, 657, 0, 3, 1}, // race, time trial: at most the goal
            {0, 999, 0, 0, 1}, {0, 1000, 0, 1, 1}, {0, 10000, 0, 3, 1}, {0, 9999, 0, 2, 0}, {0, 5000, 0, 2, 0},
            {0, 4999, 0, 1, 0}, {4, 5000, 0, 2, 1}, {7, 999, 0, 0, 1}, // score, two and four lanes: at least the goal
            {2, 5000, 7, 3, 1}, {2, 4999, 7, 2, 0}, {2, 9999, 3, 2, 1}, {2, 9999, 5, 1, 0}, {2, 9999, 6, 0, 0},
            {2, 499, 7, 0, 0},
        }; // moves: the score and the moves of the goal (gold 0-2, silver 0-1, bronze 0)
        // The runs share one game and one racer, so the record flag depends on the rows before.
        // For example, {1, 663, 0, 3, 1} sets the record, so the next row with 663 is no longer a
        // new record.
        for (int[] run : runs) {
            Phone.set(GameScreen2.class, phone.game, "currentPage", run[0]);
            // The level's kind comes from column 0 of its row in table 266.
            phone.game.bookKind = ResourceCache.getPixel(266, run[0], 0);
            boolean timed = GameScreen2.isTimed(phone.game.bookKind);
            // A timed kind is judged by distance in ticks with a total of 0; the other kinds are
            // judged by total with a distance of 0.
            racer.distance = timed ? run[1] : 0;
            Phone.set(Racer.class, racer, "totalDist", timed ? 0 : run[1]);
            for (int move = 0; move < 12; move++) {
                // Bit m of run[2] marks move m as done. For example, 5 sets moves 0 and 2; silver
                // needs moves 0 and 1, so {2, 9999, 5, 1, 0} only reaches bronze.
                racer.getSnapshot()[move] = run[2] >> move & 1;
            }
            evaluate.invoke(phone.game, -1, racer);
            String what = Arrays.toString(run);
            assertEquals(what, run[3], phone.game.currentRating);
            // Text 158 holds the result line: ticks × 60 ms for timed levels, for example 700
            // ticks gives formatTime(42000), or the raw score otherwise.
            assertEquals(what, (run[4] == 1 ? "New record! " : "") + (timed ? Texts.formatTime(60 * run[1]) : "" + run[1]),
                    Texts.getText(158));
        }
    }

    @Test
    public void aCrashPutsTheRiderBackAndOnlyPassingTheEndEndsTheRun() throws Exception {
        Phone phone = startWith(3, new int[0], new int[0]);
        Racer racer = phone.startLevel("Rookie", "1-4");
        // The racer must crash within 1000 frames on level 1-4.
        assertTrue(phone.framesUntil(racer::isCrashed, 1000));
        // Stat 6 counts crashes.
        assertEquals("a crash counted", 1, Phone.stat(6));
        Widget notice = phone.game.root.findByViewId(74);
        // The notice is still hidden at the moment of the crash and appears within the next 30
        // frames.
        assertFalse(Phone.shown(notice));
        assertTrue("the achievement is noticed", phone.framesUntil(() -> Phone.shown(notice), 30));
        assertEquals(Arrays.asList("Ouch"), Phone.texts(notice));
        assertTrue("at its width", notice.getBounds().getWidth() >= Texts.getTextWidth(notice.getTextId(), notice.getFontId()));
        assertTrue("then goes", phone.framesUntil(() -> !Phone.shown(notice), 100));
        // After the crash the rider returns to state 0, riding again, instead of the run ending.
        assertTrue("back on the bike", phone.framesUntil(() -> racer.getState() == 0, 100));
        assertEquals(9, phone.game.state2);

        // Moves the end 40000 ahead of the racer, so finishing is tested away from the track's own
        // end.
        int end = x(racer) + 40000;
        phone.game.maxValue = end;
        // finished must stay false while x is at or before the end.
        while (x(racer) <= end) {
            assertFalse("not before the end", racer.finished);
            phone.frame();
        }
        phone.frame();
        assertTrue("finished once past it", racer.finished);
        int time = racer.getDistance();
        // The result is rated at the moment of finishing, before the results screen.
        assertEquals("rated at once", "New record! " + Texts.formatTime(60 * time), Texts.getText(158));
        assertEquals(25, phone.scene());
        phone.rideToResults();
        assertEquals("ended by the rider's state", 3, racer.getState());
        // After the finish the racer's state is 3 and its time stays frozen.
        assertEquals(time, racer.getDistance());
    }

    @Test
    public void theBikeNeverSinksIntoTheTrack() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        Vec2 node = new Vec2();
        // Levels 0, 11, 22, 33 and 44, one per track, as the message divides by 11.
        for (int level = 0; level < 50; level += 11) {
            phone.game.selectTarget(level, level);
            Racer demo = phone.game.racer;
            // Checks each demo for up to 300 frames, stopping early once it is replaced.
            for (int frame = 0; frame < 300 && phone.game.racer == demo; frame++) {
                phone.frame();
                for (int i = 0; i < 3 && demo.chassis.isActive(); i++) {
                    demo.chassis.getPoint(new int[] {4, 5, 7}[i], node);
                    // Chassis points 4, 5 and 7 must stay above the track height minus 2048,
                    // checked only while the chassis is active.
                    assertTrue("track " + level / 11 + " node at " + node.x,
                            node.y > phone.game.tracker.lerpOnPath(node.x) - 2048);
                }
            }
        }
    }
}
