/*
 * The tests drive a started game through Phone: they seed or save progress, restart, move through
 * menus by item text, and then read screen texts, game fields or table cells. The helpers
 * startWith, value, screen, moveRows and bars read a start or a screen for the tests. Progress
 * outlives Phone.restart, which is how each save is checked against what a later start loads.
 * Private fields are read and set by name through Phone.get and Phone.set, and the rows of tables
 * 235 and 272 through ResourceCache.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.FIRE;
import static unnamed.Phone.RIGHT_SOFT;
import static unnamed.Phone.x;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

// Saved progress, stats, achievements, unlocks and riders on the game as the MIDlet starts it (see Phone), then the rules they rest on.
public class ProgressTest {

    /**
     * Runs once after the last test of the class, so progress and cache left by these tests cannot
     * reach the test classes that run later.
     */
    @AfterClass
    public static void clearStatics() throws Exception {
        Phone.resetStatics();
    }

    // A start with saved progress: opened moves and riders (bits), points and stats.
    static Phone startWith(int moves, int riders, int points, int[] stats) throws Exception {
        // The first start comes before the save and the restart after it, so the restarted game
        // loads exactly what was saved here; the last two arrays are saved empty.
        Phone.firstStart();
        Phone.saveProgress(moves, riders, points, stats, new int[0], new int[0]);
        return Phone.restart().toMainMenu();
    }

    // The value shown after a name on a screen of name/value rows.
    static String value(List<String> texts, String name) {
        // Assumes the name is present and not last: a missing name gives indexOf -1, so the first
        // text is returned instead of an error.
        return texts.get(texts.indexOf(name) + 1);
    }

    // The texts of a screen of the main menu, then back.
    static List<String> screen(Phone phone, String item) throws Exception {
        phone.select(item);
        List<String> texts = phone.texts();
        // The right soft key leaves the screen, so a test can read several main-menu screens one
        // after another.
        phone.press(RIGHT_SOFT);
        return texts;
    }

    @Test
    public void progressIsSavedWhenARunEndsAndOnExitAndComesBackAfterARestartUntilReset() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        phone.playedFor(60);
        phone.startLevel("Rookie", "1-2");
        phone.rideToResults();

        // A restart shows what the finished run saved: 1-2 now rates 2 and 1-3 is open, though the
        // rows above showed it locked before any run.
        phone = Phone.restart().toMainMenu();
        phone.select("Play");
        phone.select("Rookie");
        assertEquals("silver, 1-3 opened", Arrays.asList("1-1 0", "1-2 2", "1-3 0"), PlayTest.rows(phone).subList(0, 3));
        phone.select("1-2");
        assertTrue(phone.texts().contains("Best: 0:43.38"));
        phone.select("Start");
        // Start, leave, Restart, Start again, then leave through the menu; this adds one restart
        // to the stats before the exit.
        phone.press(RIGHT_SOFT);
        phone.select("Restart");
        phone.select("Start");
        phone.press(RIGHT_SOFT);
        phone.select("Menu");
        phone.select("Exit");
        // Fire confirms the exit, and runsToEnd checks that the program really finished, which is
        // when the exit save happens.
        phone.key(FIRE);
        assertTrue(phone.runsToEnd());

        // No run ended after the restart, so Restarts reading 1 here can only come from the save
        // on exit.
        phone = Phone.restart().toMainMenu();
        List<String> stats = screen(phone, "Stats");
        assertEquals("1", value(stats, "Runs finished"));
        assertEquals("saved on exit", "1", value(stats, "Restarts"));
        // The achievement rows start after the title and Back texts, so index 2 is the first
        // achievement's name and index 3 its state.
        assertEquals(Arrays.asList("First finish", "Done"), screen(phone, "Achievements").subList(2, 4));

        phone.select("Options");
        phone.select("Reset progress");
        phone.select("Yes");
        // After the reset is confirmed, the soft key returns to the main menu for the stats check.
        phone.press(RIGHT_SOFT);
        assertEquals("0", value(screen(phone, "Stats"), "Runs finished"));
        phone.select("Play");
        phone.select("Rookie");
        // The reset locks 1-3 again, showing the 4 it needs, as on a first start.
        assertEquals(Arrays.asList("1-1 0", "1-2 0", "1-3 locked 4"), PlayTest.rows(phone).subList(0, 3));
    }

    @Test
    public void theBestTimedRunRidesBesideThePlayerAsAGhostUnlessOptionsHideIt() throws Exception {
        Phone phone = startWith(0, 1, 3, new int[0]);
        phone.startLevel("Rookie", "1-4");
        // Layer 1 holds the ghost; it stays empty while no best run is saved for the level.
        assertNull("no ghost on a first try", phone.game.layers[1]);
        phone.rideToResults();
        assertTrue(phone.texts().get(2).startsWith("New record!"));

        // Only after a restart is the recorded best run loaded, so the ghost appears on this
        // second try.
        phone = Phone.restart().toMainMenu();
        Racer player = phone.startLevel("Rookie", "1-4");
        Racer ghost = phone.game.layers[1];
        assertNotNull("the best run, kept in TINLET_his", ghost);
        assertTrue(ghost.isVisible());
        // Equal x on each of 300 frames means the ghost replays the run instead of standing at the
        // start.
        for (int i = 0; i < 300; i++) {
            phone.frame();
            assertEquals("rides the same way", x(player), x(ghost));
        }
        phone.press(RIGHT_SOFT);
        phone.select("Menu");
        phone.select("Options");
        // Selecting the item flips the option off; the ghost layer still exists but must be
        // invisible once a frame has run.
        phone.select("Ghost: on");
        phone.press(RIGHT_SOFT);
        phone.startLevel("Rookie", "1-4");
        phone.frame();
        assertFalse(phone.game.layers[1].isVisible());
    }

    @Test
    public void theResultsScreenReplaysTheRun() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        // with no keys 1-2 crashes once; the respawn counts two ticks (254-256) in one step
        Racer run = phone.startLevel("Rookie", "1-2");
        // Maps each distance to the x of the first frame that reached it; putIfAbsent keeps that
        // first x when a distance repeats over several frames.
        Map<Integer, Integer> path = new HashMap<>();
        // Scene 25 lasts while the run is being ridden; leaving it means the results screen.
        while (phone.scene() == 25) {
            phone.frame();
            path.putIfAbsent(run.getDistance(), x(run));
        }
        phone.select("Watch replay");
        assertEquals(10, phone.game.state2);
        assertEquals(25, phone.scene());
        Racer replay = phone.game.racer;
        // The replay rides a new Racer, so its positions are not shared with the finished one.
        assertNotSame(run, replay);
        while (phone.scene() == 25) {
            phone.frame();
            // Only distances the live run passed are compared: the respawn step skips a distance,
            // and frames after the finish are left out.
            if (path.containsKey(replay.getDistance()) && !replay.finished) {
                assertEquals("at " + replay.getDistance(), path.get(replay.getDistance()).intValue(), x(replay));
            }
        }
        assertEquals(run.getDistance(), replay.getDistance());
        // After the replay the game goes to scene 13, the level's intro, not back to the results.
        assertEquals("then the level's intro", 13, phone.scene());
        assertEquals("Replays watched", 1, Phone.stat(14));
    }

    @Test
    public void aRacerRecordsAndReplaysASecondRunAsItDidTheFirst() throws Exception {
        Tank racer = new Tank();
        byte[][] runs = new byte[2][];
        for (int run = 0; run < 2; run++) {
            // The same Tank records twice and elapsedTicks is never reset here, so the second run
            // starts at tick 3; equal data shows the recording does not depend on that leftover
            // count.
            racer.startRecording(0);
            for (int tick = 0; tick < 3; tick++) {
                // Two ticks hold 0x0800 and the third 0x1000, so the input changes once during the
                // run.
                racer.controlBits = tick < 2 ? 0x0800 : 0x1000;
                // Each tick is flushed before elapsedTicks advances, so the inputs are stored
                // under the tick they were held on.
                racer.flushRecord();
                racer.elapsedTicks++;
            }
            racer.stopRecording(false);
            runs[run] = racer.getData();
        }
        assertArrayEquals("no tick gap before the first inputs", runs[0], runs[1]);
        racer.startPlayback();
        racer.readInput();
        // Playback must yield the first tick's inputs at once, not after a gap of empty ticks.
        assertEquals("the first inputs are read at the start", 0x0800, racer.controlBits);
    }

    @Test
    public void theStatsScreenShowsEachStatInItsFormat() throws Exception {
        int[] stats = new int[28];
        for (int i = 0; i < 28; i++) {
            // Each stat is 10 plus its index, except 19 and 22; so Completion 10% is stat 0,
            // Progress points 11 is stat 1, Crashes 16 is stat 6 and Expert moves 37 is stat 27.
            stats[i] = i == 19 ? 1000000 : i == 22 ? 61000 : 10 + i;
        }
        Phone phone = startWith(0, 1, 0, stats);
        List<String> texts = screen(phone, "Stats");
        // 2 + 2 * 26 = 54 texts: the title and Back, then a name and a value for each of the 26
        // stats shown.
        assertEquals("title, Back, then 26 shown of 28", 2 + 2 * 26, texts.size());
        String[] shown = {"Completion", "10%", "Progress points", "11", "Crashes", "16", "Prize money", "1,347,656",
            "Time after crashes", "1:01.00", "Expert moves", "37"};
        for (int i = 0; i < shown.length; i += 2) {
            assertEquals(shown[i], shown[i + 1], value(texts, shown[i]));
        }
    }

    @Test
    public void achievementsShowTheirStateAndOneReachedInPlayIsNoticedAndSaved() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        List<String> texts = screen(phone, "Achievements");
        assertEquals(Arrays.asList("First finish", "0/1", "Finish a run.", "Regular", "0/10"), texts.subList(2, 7));
        // 2 + 48 + 1 = 51: title and Back, a name and a state for each achievement, and one
        // description, which belongs to the focused row.
        assertEquals("24 with their state, the description of the focused one", 2 + 2 * 24 + 1, texts.size());
        phone.playedFor(60);
        Racer racer = phone.startLevel("Rookie", "1-1");
        assertTrue(phone.framesUntil(() -> racer.finished, 1000));
        // One more frame after the finish is needed before view 74 shows the reached achievement.
        phone.frame();
        assertEquals("noticed", Arrays.asList("First finish"), Phone.texts(phone.game.root.findByViewId(74)));
        phone.rideToResults();
        phone.select("Watch replay");
        GameScreen2 game = phone.game;
        // During the replay view 74 gets the text Director within 200 frames.
        assertTrue("watching a replay", phone.framesUntil(
                () -> Phone.texts(game.root.findByViewId(74)).equals(Arrays.asList("Director")), 200));

        // After a restart the first finish is still Done and Regular has moved to 1/10, so both
        // were saved.
        phone = Phone.restart().toMainMenu();
        assertEquals(Arrays.asList("First finish", "Done", "Finish a run.", "Regular", "1/10"),
                screen(phone, "Achievements").subList(2, 7));
    }

    // The rows of the moves screen, each as its texts.
    static List<String> moveRows(Phone phone) {
        // Each child of view 35 becomes one row, its texts joined by spaces, so a header row gives
        // its single text.
        List<String> rows = new ArrayList<>();
        Widget list = phone.game.root.findByViewId(35);
        for (int i = 0; i < list.childCount(); i++) {
            rows.add(String.join(" ", Phone.texts(list.getChild(i))));
        }
        return rows;
    }

    @Test
    public void theMovesScreenShowsTheMovesOpenedSoFar() throws Exception {
        // Moves bit 2 and 7 points are saved; compared with the next test's start, bit 2 adds the
        // Nac Nac row.
        Phone phone = startWith(1 << 2, 1, 7, new int[0]);
        phone.select("Moves");
        assertEquals("a move has the focus, not a header", Arrays.asList("Basic", "No Footer", "7000 points"),
                Phone.texts(phone.focused()));
        List<String> rows = new ArrayList<>();
        for (String row : moveRows(phone)) {
            // Header rows, which end in moves, are kept whole; move rows drop their first word,
            // the level label checked by the next test.
            rows.add(row.endsWith("moves") ? row : row.substring(row.indexOf(' ') + 1));
        }
        assertEquals(Arrays.asList("Basic moves", "No Footer 7000 points", "No Hander 7000 points", "Nac Nac 7000 points",
                "Advanced moves", "Heel Clicker 15000 points", "Expert moves", "Seat Grab 25000 points"), rows);
    }

    @Test
    public void eachMoveRowIsLabelledWithTheLevelOfItsMove() throws Exception {
        Phone phone = startWith(0, 1, 0, new int[0]);
        phone.select("Moves");
        assertEquals(Arrays.asList("Basic moves", "Basic No Footer 7000 points", "Basic No Hander 7000 points",
                "Advanced moves", "Advanced Heel Clicker 15000 points", "Expert moves", "Expert Seat Grab 25000 points"),
                moveRows(phone));
    }

    // The filled bars of the rider screen's speed, grip and steering rows.
    static List<Integer> bars(Phone phone) throws Exception {
        // One count per row of view 58: the bar images in its view 61 that show resource
        // packRef(1, 0), the filled bar.
        List<Integer> filled = new ArrayList<>();
        Widget rows = phone.game.root.findByViewId(58);
        for (int i = 0; i < rows.childCount(); i++) {
            Widget bars = rows.getChild(i).findByViewId(61);
            int count = 0;
            for (int j = 0; j < bars.childCount(); j++) {
                count += Phone.get(Widget.class, bars.getChild(j), "resourceId").equals(ResourceCache.packRef(1, 0)) ? 1 : 0;
            }
            filled.add(count);
        }
        return filled;
    }

    @Test
    public void theRiderChosenInTheIntroRidesTheLevel() throws Exception {
        // Riders 0b11 opens the first two riders, so Climber and Acrobat stay locked.
        Phone phone = startWith(0, 0b11, 29, new int[0]);
        phone.select("Play");
        phone.select("Rookie");
        phone.select("1-2");
        phone.select("Rider");
        assertEquals(12, phone.scene());
        assertEquals(Arrays.asList("Rookie", "Speedster", "Climber locked", "Acrobat locked"), PlayTest.rows(phone));
        assertEquals("Rookie: least speed, grip and steering", Arrays.asList(1, 1, 1), bars(phone));
        phone.pickFocus("Speedster");
        assertEquals("Speedster: most speed and grip, least steering", Arrays.asList(5, 5, 1), bars(phone));
        // Fire picks the focused rider and returns to scene 13, the intro; state[0] then holds 1,
        // Speedster's index.
        phone.press(FIRE);
        assertEquals(13, phone.scene());
        assertEquals(1, phone.game.state[0]);
        phone.select("Start");
        // The racer built on Start takes the rider chosen in the intro: seed 1 and a front grip of
        // 7000.
        assertEquals(1, phone.game.racer.seed);
        assertEquals(7000, Phone.get(Racer.class, phone.game.racer, "frontGrip"));
    }

    @Test
    public void ratingPointsOpenLaterLevelsAndBooksInTheLevelList() throws Exception {
        // 16 points is one short of the 17 that opens Dirt.
        Phone phone = startWith(0, 1, 16, new int[0]);
        phone.select("Play");
        assertEquals("Dirt locked", PlayTest.rows(phone).get(1));
        phone.press(RIGHT_SOFT);
        phone.startLevel("Rookie", "1-2");
        phone.rideToResults();
        // Silver on 1-2 gives 2 points, as view 63 shows, raising the total to 18.
        assertEquals("silver: 2 points, 18 in all", 2, phone.game.root.findByViewId(63).childCount());
        phone.select("Menu");
        phone.select("Play");
        assertEquals("Dirt opens at 17", "Dirt", PlayTest.rows(phone).get(1));
        phone.select("Dirt");
        // At 18 points 2-1 is open, but 2-2 needs 19 and stays locked.
        assertEquals("2-2 at 19", Arrays.asList("2-1 0", "2-2 locked 4"), PlayTest.rows(phone).subList(0, 2));
    }

    @Test
    public void theProgressRecordsRoundTripThroughTheRecordStores() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        // 350 stats and 50 replay slots, most of them null, so the saved lengths and empty slots
        // are part of what must come back.
        int[] stats = new int[350];
        byte[][] replays = new byte[50][];
        replays[3] = new byte[] {1, 2, 3};
        replays[49] = new byte[300];
        // The last byte is -1, so a signed byte must also survive the round trip.
        replays[49][299] = -1;
        for (int i = 0; i < stats.length; i++) {
            // The values cross zero and grow large: -100000 for stat 0, 2,663,731 for stat 349.
            stats[i] = i * 7919 - 100000;
        }
        for (int i = 0; i < 28; i++) {
            // Table 235 column 4 holds the 28 stats read by Phone.stat, and table 272 column 5
            // holds 24 achievement rows, so i % 24 covers each row.
            ResourceCache.setPixel(235, i, 4, Integer.MAX_VALUE - i);
            ResourceCache.setPixel(272, i % 24, 5, i % 24 * 5);
        }
        // Clones are stored, so the arrays kept for the comparison cannot be changed by the game.
        Phone.set(GameScreen2.class, phone.game, "stats", stats.clone());
        Phone.set(GameScreen2.class, phone.game, "pageData", replays.clone());
        Phone.set(GameScreen2.class, phone.game, "unlockedMask", 0xABC);
        Phone.set(GameScreen2.class, phone.game, "flagMask", 0b1011);
        Phone.set(GameScreen2.class, phone.game, "points", 96);
        // Exiting saves everything set above; the restart then loads it.
        phone.select("Exit");
        phone.key(FIRE);
        assertTrue(phone.runsToEnd());

        phone = Phone.restart().toMainMenu();
        assertArrayEquals(stats, (int[]) Phone.get(GameScreen2.class, phone.game, "stats"));
        assertTrue(Arrays.deepEquals(replays, (byte[][]) Phone.get(GameScreen2.class, phone.game, "pageData")));
        // The moves open from the start are ORed in on load: 0xABC | 0x113 = 0xBBF.
        assertEquals("with the moves open from the start", 0xABC | 0x113,
                Phone.get(GameScreen2.class, phone.game, "unlockedMask"));
        assertEquals(0b1011, Phone.get(GameScreen2.class, phone.game, "flagMask"));
        assertEquals(96, Phone.get(GameScreen2.class, phone.game, "points"));
        for (int i = 0; i < 28; i++) {
            assertEquals(Integer.MAX_VALUE - i, Phone.stat(i));
            assertEquals(i % 24 * 5, ResourceCache.getPixel(272, i % 24, 5));
        }
    }

    @Test
    public void recordsOfAnotherLengthAreReset() throws Exception {
        Phone.firstStart();
        // The options record is saved with 9 ints, a length the loader must reject.
        Phone.saveRecord("TINLET_opt", 0, 0, 0, 0, 1, 0, 0, 1, 0);
        // The progress record keeps a valid points field but holds 27 stats and 23 achievements
        // instead of 28 and 24.
        Phone.saveBytes("TINLET", out -> { // moves, riders, 5 points, 27 stats, 23 achievements: all 9
            out.write(new byte[] {0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 5, 0, 27});
            for (int i = 0; i < 27; i++) {
                out.writeInt(9);
            }
            out.writeShort(23);
            out.write(new byte[] {9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9});
        });
        Phone phone = Phone.restart().toMainMenu();
        // Rejected options fall back to the defaults, in which state[7] is 0, portrait.
        assertEquals("options of 9 ints: defaults (portrait)", 0, phone.game.state[7]);
        assertEquals("the points are kept", 5, Phone.get(GameScreen2.class, phone.game, "points"));
        // Stats and achievements of the wrong count are dropped whole, so every row reads 0.
        for (int i = 0; i < 28; i++) {
            assertEquals("27 stats: none read", 0, Phone.stat(i));
            assertEquals("23 achievements: none read", 0, ResourceCache.getPixel(272, i % 24, 5));
        }
    }

    @Test
    public void statConditionsAndProgressPointsOpenLevelsBooksMovesAndRiders() throws Exception {
        Phone phone = Phone.atMainMenu(false);
        GameScreen2 game = phone.game;
        // 16: the stat of bits 10-14 reaches the value from bit 15
        ResourceCache.setPixel(235, 27, 4, 99);
        // Condition 16 means stat 27 must reach 100, so 99 fails and 100 passes.
        assertFalse(game.checkCondition(16 | 27 << 10 | 100 << 15));
        ResourceCache.setPixel(235, 27, 4, 100);
        assertTrue(game.checkCondition(16 | 27 << 10 | 100 << 15));
        // Stat 26 is still 0 at this start, so it reaches 0 but not 1.
        assertFalse("another stat", game.checkCondition(16 | 26 << 10 | 1 << 15));
        assertTrue(game.checkCondition(16 | 26 << 10));

        // points, added by ratings (action 56, a point at a time here): a level opens at the points of its unlock row
        // (266 col 14 -> 267 col 3), a book with its first open level; moves and riders with the rows passed
        int[][] steps = { // points added, level open / closed, book open / closed, move open / closed, rider open / closed
            {0, 1, 2, 1, 2, 8, 2, 0, 1}, {1, 2, 3, 1, 2, 8, 2, 0, 1}, {15, 9, 10, 1, 2, 3, 5, 0, 1},
            {1, 10, 11, 2, 3, 3, 5, 0, 1}, {12, 16, 17, 2, 3, 6, 7, 1, 2}, {10, 21, 22, 0, 4, 7, 9, 1, 2},
        };
        // Each step adds its points one at a time, then checks pairs: level (19), book (18), move
        // slot and rider (21), each just open and just closed. Totals run 0, 1, 16, 17, 29, 39; at
        // 17 book 2 opens with level 10, as Dirt opened at 17.
        for (int[] step : steps) {
            for (int point = 0; point < step[0]; point++) {
                // Action 56 with 1 in bits 10 and up adds one point.
                game.applyAction(56 | 1 << 10);
            }
            String at = "at " + Phone.get(GameScreen2.class, game, "points") + " points";
            assertEquals(at, Arrays.asList(true, false, true, false, true, false, true, false), Arrays.asList(
                    game.checkCondition(19 | step[1] << 10), game.checkCondition(19 | step[2] << 10),
                    game.checkCondition(18 | step[3] << 10), game.checkCondition(18 | step[4] << 10),
                    game.isSlotAvailable(step[5]), game.isSlotAvailable(step[6]),
                    game.checkCondition(21 | step[7] << 10), game.checkCondition(21 | step[8] << 10)));
        }
    }
}
