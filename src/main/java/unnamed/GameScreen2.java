/*
 * Drives a game's screens and races on top of Scene. A numbered state machine (state2) steps from
 * the intro scenes through menus into play, pause and result handling, and applyAction turns
 * encoded menu commands into state changes, page selection and widget edits. onTick advances that
 * machine and, during a run, executes whole simulation steps for the racers, records replays,
 * rates finished runs and updates statistics and achievements held in ResourceCache tables.
 * Progress (unlock masks, points, per-page stats and replays) is read from record streams 1 and 2
 * by resetCounters and loadPages and written back by saveFlags and savePages. paintHud and
 * paintOverlay draw the score, energy bars and menu backdrops, using a line-segment font taken
 * from fontData.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

public abstract class GameScreen2 extends Scene {
   /**
    * Wall-clock time taken when state 7 begins; checkAchievements stores the seconds elapsed since
    * then as the unlock value of an achievement.
    */
   private long startTime;
   /**
    * Per-page counters, seven ints for each of 50 pages (350 in all, allocated by loadPages).
    * Offset 1 holds the best rating and offset 3 the best score or time; offsets 2, 4 and 5 are
    * counters raised by incrementPageStat.
    */
   private int[] stats;
   /**
    * Replays stored in record 2, one slot per page. A slot is filled only when a run sets a new
    * best, and savePages writes every filled slot back.
    */
   private byte[][] pageData;
   /**
    * Replay of the latest finished run on each page in this session, whether or not it set a
    * record; savePages does not write this array.
    */
   private byte[][] savedPages;
   /**
    * Set by setPage for modes 1 and 2. Together with locked and targetPage it decides isIdle,
    * which is true only for a run the player drives.
    */
   private boolean busy;
   /**
    * Set for mode 3, which is the mode selectTarget uses for an automatically chosen page.
    */
   private boolean locked;
   /**
    * Top-level state kept by changeState and onTick: 1 to 7 are the intro scenes, 8 the menus, 9 a
    * player run, 10 a run without player input, 11 paused and 12 a finished run being closed.
    */
   public int state2;
   /**
    * State that action 40 asked to skip; onTick leaves a timed intro state early when this equals
    * state2.
    */
   private int skipState;
   public int trackMinX;
   public int trackMaxX;
   /**
    * Racers stepped on every simulation step; the racer in slot 1 has its visibility tied to
    * state[2] in onTick.
    */
   public Racer[] layers;
   public Racer racer;
   public Racer rival;
   public PathTracker tracker;
   public int minValue;
   public int maxValue;
   private boolean saved;
   private boolean finished;
   private int animCounter;
   private int achievementIndex;
   private boolean bonusFlag;
   private int achievedMask;
   /**
    * Time advance for one tick, taken from updateSpeedCap, in units where 1024 equals one
    * simulation step.
    */
   private int timeStep;
   /**
    * Fraction of a step left over after each tick (0 to 1023 once whole steps are removed); it is
    * passed to advance after the steps run.
    */
   public int timeAccum;
   private int timeSteps;
   public int backgroundId;
   public int cameraPaintCount;
   /**
    * Steps still to run in this tick; set from timeAccum and counted down to -1 by the step loop.
    */
   private int stepIndex;
   /**
    * Page of the current or most recent player run; used to index stats, pageData and savedPages.
    */
   private int currentPage;
   /**
    * Text id from column 12 of the page row. When it is 0 or more, action 49 shows screen 29
    * before the run starts.
    */
   private int pageHint;
   public int paintCount;
   /**
    * Rating of the last evaluated run, 0 to 3.
    */
   public int currentRating;
   /**
    * True when the last run beat the stored best. It puts text 90 in front of the result and makes
    * the replay persistent.
    */
   private boolean dirty;
   /**
    * Whether the opened page has a stored best, which enables the best-score row on the page
    * detail screen.
    */
   private boolean hasCount;
   /**
    * Points granted by the last rating improvement; the result screen adds this many star widgets.
    */
   private int ratingDelta;
   /**
    * Slot bits unlocked by rewards or by the defaults in resetCounters; isSlotAvailable combines
    * it with achievedMask.
    */
   private int unlockedMask;
   /**
    * Flag bits granted by rewards; bit 0 is always set by resetCounters.
    */
   private int flagMask;
   /**
    * Reward points, compared against column 3 of table 267 to find which rewards and pages are
    * unlocked.
    */
   private int points;
   /**
    * Widgets for the rewards crossed by the last addPoints call, one per reward. Laying out the
    * result screen attaches them and clears this field.
    */
   private Vector pageItems;
   private boolean hasSlotInfo;
   private int selectedPage;
   private int bookType;
   /**
    * -1 when no book is chosen; otherwise pickNextTarget draws automatic pages only from this
    * book.
    */
   private int selectedBook = -1;
   private int selectedIndex;
   public int bookKind;
   /**
    * Page shown without the player, set by selectTarget; -1 when none. A value of 0 or more makes
    * isIdle false.
    */
   public int targetPage = -1;
   private int lastSlot;
   private int selectedSlot;
   public int frameWidth;
   public int frameHeight;
   private int centerX;
   private Rect[] buttons;
   private int[] buttonWidths;
   private int[] buttonKeys;
   private boolean showFlag;
   public Rect pageFrame;
   /**
    * State to return to after the pause screen opened by action 33; -1 when nothing is waiting.
    */
   private int savedState = -1;
   /**
    * -1 until a sound plays. Action 34 picks a sound from the previous screen if this is still -1.
    */
   private int currentSound = -1;
   /**
    * Sound queued by confirmPrompt; it is preloaded when a transition ends while screen 5 is
    * current.
    */
   private int pendingSound = -1;
   /**
    * Set when a run or pause was interrupted. Resuming a player run then asks for confirmation
    * first.
    */
   private boolean promptShown = false;
   /**
    * Makes the next onTransitionFinished skip its prompt handling once, after action 35.
    */
   private boolean skipPrompt = false;
   /**
    * Number of record names built in onInit.
    */
   private int recordCount = 4;
   /**
    * Text ids for the titles of up to four reward widgets built in one addPoints call.
    */
   private int[] slotIds = new int[]{30, 31, 32, 33};
   private static final int[] levelIcons = new int[]{34, 35, 36};
   private static final int[] stageIcons = new int[]{308, 304, 305};
   private static final int[] emptyIcons = new int[]{-1, -1, -1, -1};
   private StringBuffer textBuffer = new StringBuffer();
   /**
    * x offsets of the nine points of the 3x3 glyph grid, indexed row*3+column. drawText fills them
    * for a size, so drawGlyph draws at whatever size drawText last set.
    */
   private int[] glyphX = new int[9];
   private int[] glyphY = new int[9];
   private int shakeAmount;
   private static int[] iconIds = new int[]{16, 17, 18, 19};
   /**
    * Score glyph size in 1/1024 pixel. 6144 is 6 px until onResize scales it.
    */
   private int glyphSize = 6144;
   private int glyphSizeSmall = 4096;
   private int lastFrame = 0;
   private int lastLevel = 0;
   /**
    * Progress of the score roll animation, from 0 to 1024 in steps of 128; 1024 means the digits
    * have settled.
    */
   private int scrollStep = 1024;
   private char[] drawFrame = new char[9];
   /**
    * Current score digits, left-aligned after toDigits and the copy in paintHud.
    */
   private char[] textA = new char[9];
   private int prevCharCount = 0;
   private int charCount = 3;
   /**
    * Digits of the combo value, left-aligned, rebuilt only when the value changes.
    */
   private char[] textB = new char[9];
   private int levelChars = 0;
   /**
    * Popup colours, indexed by the popup level clamped to 0..3.
    */
   private int[] colors = new int[]{-1, -16724746, -256, -48060};
   /**
    * Stroke pairs for the line font, loaded in resetGame; drawGlyph indexes into it by character.
    */
   private byte[] fontData;
   /**
    * Top of the energy-bar row, derived in layoutButtons so that the bars sit vertically centred
    * in the button row.
    */
   private int buttonY;
   /**
    * Points still missing to the next reward; the page detail screen shows that many placeholder
    * widgets.
    */
   private int extraRows;

   protected abstract void update();

   protected abstract void advance(int var1);

   /**
    * Sets the fixed resource ids that the Scene base reads and allocates room for 50 session
    * replays. stats and pageData are created later by loadPages.
    */
   public GameScreen2() {
      this.setMenuResource(291);
      this.localeBankTable = 242;
      this.dataIndex = 283;
      this.cheatIndex = 204;
      this.stateId = 0;
      this.layers = new Racer[2];
      this.savedPages = new byte[50][];
      this.pageFrame = new Rect();
   }

   public final int getLandscape() {
      return this.orientation;
   }

   /**
    * pageFrame copies the viewport before layoutButtons, which measures from it. Glyph sizes scale
    * with the shorter side relative to 240 px: for 320x480, baseScale = (320<<10)/240 = 1365,
    * giving glyphSize 8190 (about 8 px) and glyphSizeSmall 5460. Both are floored at 4096 (4 px).
    */
   public void onResize(int w, int h) {
      super.onResize(w, h);
      this.pageFrame.copyFrom(this.viewport);
      this.frameWidth = this.pageFrame.getWidth();
      this.frameHeight = this.pageFrame.getHeight();
      this.centerX = this.pageFrame.getCenterX();
      ResourceCache.unload(271);
      this.layoutButtons();
      int baseScale = (Math.min(w, h) << 10) / 240;
      this.glyphSize = baseScale * 6144 >> 10;
      this.glyphSizeSmall = baseScale * 4096 >> 10;
      this.glyphSize = Math.max(4096, this.glyphSize);
      this.glyphSizeSmall = Math.max(4096, this.glyphSizeSmall);
      this.updateLabels();
   }

   /**
    * Does nothing while ResourceCache.hasEntry(201) is false, which is why resetGame calls it
    * again after loading table 201. Buttons 0 to 2 form a bottom row sized from table item 2.
    * Buttons 3 to 6 form a left/right/up/down pad around the frame centre sized from item 6. Keys
    * and widths are only set for the row.
    */
   private void layoutButtons() {
      if(ResourceCache.hasEntry(201)) {
         if(this.buttons == null) {
            this.buttons = new Rect[12];
            this.buttonWidths = new int[12];
            this.buttonKeys = new int[12];

            for(int bh = 0; bh < 12; ++bh) {
               this.buttons[bh] = new Rect();
            }
         }

         int bw = ResourceCache.getTableWidthAt(2);
         int bh1 = ResourceCache.getTableHeightAt(2);
         int idh = ResourceCache.getTableHeightAt(5);
         Rect rows = this.pageFrame;
         // The row ends at 988/1024 of the frame height. For a frame 320 px tall that is 308 px
         // below the top, and the button height is subtracted from it.
         int rowY = rows.top + (rows.getHeight() * 988 >> 10) - bh1;
         this.buttonY = rowY + (bh1 - idh >> 1);
         // The left button starts at 200/1024 (about 19.5%) of the frame width.
         int leftUpX = rows.left + (rows.getWidth() * 200 >> 10);
         int upX = rows.getCenterX() - bw / 2 - 1;
         // Places the right button so its gap to the middle button equals the left button's gap,
         // which mirrors the row around the centre.
         int rightUpX = upX + bw + 1 + (upX - leftUpX - bw - 3) + 2;
         this.buttons[0].set(leftUpX, rowY, bw, bh1);
         this.buttons[1].set(upX, rowY, bw, bh1);
         this.buttons[2].set(rightUpX, rowY, bw, bh1);
         this.buttonKeys[0] = 1040;
         this.buttonKeys[1] = 129;
         this.buttonKeys[2] = 8196;
         this.buttonWidths[0] = 1;
         this.buttonWidths[1] = 1;
         this.buttonWidths[2] = 1;
         int padCenterX = rows.getCenterX();
         int padCenterY = rows.top + (rows.getHeight() - bh1) / 2;
         // Horizontal pad spacing is a quarter of the smaller frame side. Vertical spacing is the
         // room left below the centre, capped at the horizontal spacing.
         int hSpacing = Math.min(rows.getWidth(), rows.getHeight()) / 4;
         int vSpacing = rows.bottom - bh1 * 2 - padCenterY;
         if(vSpacing > hSpacing) {
            vSpacing = hSpacing;
         }

         int _bw = ResourceCache.getTableWidthAt(6);
         int _bh = ResourceCache.getTableHeightAt(6);
         this.buttons[3].set(0, 0, _bw, _bh);
         this.buttons[3].setCenter(padCenterX - hSpacing, padCenterY);
         this.buttons[4].set(0, 0, _bw, _bh);
         this.buttons[4].setCenter(padCenterX + hSpacing, padCenterY);
         this.buttons[5].set(0, 0, _bw, _bh);
         this.buttons[5].setCenter(padCenterX, padCenterY - vSpacing);
         this.buttons[6].set(0, 0, _bw, _bh);
         this.buttons[6].setCenter(padCenterX, padCenterY + vSpacing);
      }

   }

   /**
    * Builds the four record names only when none are set yet, using the first title as a prefix. A
    * title that is null or "NULL" gives an empty prefix, so the names become "_opt", "", "_his"
    * and "".
    */
   protected final void onInit() {
      if(ResourceCache.getRecordNames() == null) {
         String[] fileNames = new String[this.recordCount];
         String fileName = this.titles[0];
         if("NULL".equals(fileName) || fileName == null) {
            fileName = "";
         }

         fileNames[0] = fileName + "_opt";
         fileNames[1] = fileName + "";
         fileNames[2] = fileName + "_his";
         fileNames[3] = fileName + "";
         ResourceCache.setRecordNames(fileNames);
      }

   }

   /**
    * Resolves the external link before the state machine starts. State 1 passes straight on to
    * state 2.
    */
   public void onStart() {
      super.onStart();
      LinkConfig.link = LinkConfig.resolveLink(GameThread.instance.host);
      this.changeState(1);
   }

   /**
    * After the intro (state2 above 7), turning sound on plays sound 1 when the current screen's
    * history entry is 6, and sound 0 otherwise.
    */
   public final void setSoundOn(boolean on) {
      super.setSoundOn(on);
      if(this.state2 > 7 && on) {
         if(this.history[this.currentId] == 6) {
            this.playSound(1);
         } else {
            this.playSound(0);
         }
      }

   }

   /**
    * A request for state 7 or below is refused while the current screen has flag 4; states above 7
    * always pass. Asking for the current state does nothing. Most cases only enter a scene and
    * leave state2 at the new value; case 1 chains into 2, and case 12 ends in state 8.
    */
   private void changeState(int newState) {
      if(newState > 7 || this.currentId < 0 || !this.hasFlag(this.currentId, 4)) {
         if(newState != this.state2) {
            this.state2 = newState;
            switch(newState) {
            case 1:
               this.changeState(2);
               return;
            case 2:
               // The first intro scene is held for 2500 ms on deadline 0, which onTick waits for
               // in state 3.
               this.enterScene(0, 1);
               this.setDeadline(0, 2500);
               return;
            case 3:
            case 8:
            default:
               return;
            case 4:
               // Focus for screen 3 is saved as -1 - localeIndex, a negative value; action 16
               // later replaces it with the chosen locale.
               this.setSavedFocus(3, -1 - this.localeIndex);
               this.enterScene(3, 1);
               return;
            case 5:
               this.enterScene(4, 1);
               return;
            case 6:
               this.enterScene(1, 1);
               this.setDeadline(0, 2500);
               return;
            case 7:
               this.enterScene(2, 1);
               // startTime marks the start of the time used for achievement timestamps. Deadline 1
               // gives this scene 6 s before onTick opens the menu.
               this.startTime = System.currentTimeMillis();
               this.setDeadline(1, 6000);
               return;
            case 9:
               // Entering a player run stops channel 1 and starts sound 2; case 10 does the same
               // for channel 2 and sound 1.
               this.stopChannel(1);
               this.playSound(2);
               return;
            case 10:
               this.stopChannel(2);
               this.playSound(1);
               return;
            case 11:
               if(this.sound != null) {
                  this.sound.pause();
               }

               return;
            case 12:
               // After a player run, unlocks and replays are saved and the results (position 15)
               // are shown above screen 33. Any other run either returns to screen 33 (when
               // showFlag is set) or restarts the current page in mode 0 under scene 13.
               if(this.isIdle()) {
                  this.saveFlags();
                  this.savePages();
                  // switch to screen 33 without building it
                  if(33 != this.currentId) {
                     this.history[33] = (byte)this.currentId;
                     super.saveFocusState();
                     this.currentId = 33;
                     if(this.root != null) {
                        this.root = null;
                     }
                  }

                  this.selectPosition(15);
               } else {
                  this.saveFlags();
                  if(this.showFlag) {
                     this.selectPosition(33);
                  } else {
                     this.openPage(this.currentPage);
                     this.setPage(0, this.currentPage);
                     this.enterScene(13, -1);
                  }
               }

               this.state2 = 8;
               return;
            }
         }

      }
   }

   /**
    * Commands in this class are built as type | param << 10 (for example 56 | delta << 10). Action
    * decodes the type to pick a case and the parameter into type. Types not handled here go to
    * Scene.
    */
   public final void applyAction(int cmd) {
      int type = Action.decodeParam(cmd);
      int pos2;
      switch(Action.decodeType(cmd)) {
      case 15:
         super.applyAction(cmd);
         // Action 15 moves on from scene 4 (state 5) to state 6.
         if(this.state2 == 5) {
            this.changeState(6);
         }
         break;
      case 16:
         super.applyAction(cmd);
         // Saves the chosen locale for screen 3. During the first-run locale screen (state 4) this
         // continues to state 5; otherwise action 19 is applied.
         this.setSavedFocus(3, this.getLocaleIndex());
         if(this.state2 == 4) {
            this.changeState(5);
         } else {
            this.applyAction(19);
         }
         break;
      case 26:
         // Starts the opened page. With prompts enabled (state 4 equal to 1) on screen 13, the
         // confirmation prompt is shown instead. From any other screen it goes to screen 13 first;
         // from screen 13 it starts a player run (state 9).
         pos2 = this.getCurrentId();
         if(this.getState2(4) == 1 && pos2 == 13) {
            this.confirmPrompt(2);
            return;
         }

         this.selectPosition(25);
         if(pos2 != 13) {
            this.selectPosition(13);
         } else {
            this.changeState(9);
         }

         return;
      case 27:
         this.selectPosition(13);
         break;
      case 28:
         // Opens page type, prepares it in mode 0, then shows position 29 for bonus pages and 13
         // for all others.
         this.openPage(type);
         this.setPage(0, this.selectedPage);
         if(this.bonusFlag) {
            this.selectPosition(29);
         } else {
            this.selectPosition(13);
         }
         break;
      case 29:
      case 30:
      case 31: {
         // Coming from screen 33 sets showFlag, which makes state 12 of a non-player run return to
         // screen 33.
         this.showFlag = false;
         if(this.getCurrentId() == 33) {
            this.showFlag = true;
            this.restoreState();
         }

         // The mode is chosen by comparing the whole command value, not the decoded type, so a
         // command whose full value differs from these bare numbers keeps mode 0.
         int mode = 0;
         if(cmd == 29) {
            mode = 1;
         }

         if(cmd == 31) {
            mode = 2;
         }

         if(cmd == 30) {
            mode = 3;
         }

         this.setPage(mode, this.selectedPage);
         this.selectPosition(25);
         this.changeState(10);
         // Stat 14 counts each start made this way.
         updateStat(14, 1);
         break;
      }
      case 32: {
         // Moves to the next page. When that page belongs to another book, the scene table row
         // whose column 3 holds the book's action-44 code is searched for. selectedIndex stays -1
         // if no row matches. Action 28 then opens the page.
         pos2 = this.nextUnlockedPage(this.currentPage);
         int book;
         if((book = ResourceCache.getPixel(266, pos2, 2)) != this.selectedBook) {
            this.selectedBook = book;
            int table = ResourceCache.getPixelValue(this.sceneId, 0);
            int rowCount = ResourceCache.getHeight(table);
            int key = Action.encode(44, book);
            int found = -1;

            for(int row = 0; row < rowCount; ++row) {
               if(key == ResourceCache.getPixel(table, row, 3)) {
                  found = row;
                  break;
               }
            }

            this.selectedIndex = found;
            this.setHistory(this.selectedIndex, 18);
         }

         this.applyAction(Action.encode(28, pos2));
         break;
      }
      case 33:
         // Opens pause screen 16 and remembers state2 so that action 34 can restore it. The switch
         // in changeState has no case for 13, so state2 simply becomes 13.
         this.selectPosition(16);
         this.savedState = this.state2;
         this.changeState(13);
         break;
      case 34:
         // Resume. If no sound has played yet, sound 2 is chosen when returning to screen 15 or 33
         // and sound 1 otherwise. The sound is preloaded from set 284 before it plays.
         pos2 = this.getPreviousId();
         if(this.currentSound == -1) {
            if(pos2 != 15 && pos2 != 33) {
               this.currentSound = 1;
            } else {
               this.currentSound = 2;
            }
         }

         this.preloadSound(this.currentSound, 284);
         this.playSound(this.currentSound);
         this.restoreState();
         if(this.savedState != -1) {
            this.changeState(this.savedState);
            this.savedState = -1;
         }
         break;
      case 35:
         // Pause with a prompt. skipPrompt makes the next transition end skip prompt handling
         // once.
         this.takeKeys();
         this.skipPrompt = true;
         this.promptShown = true;
         this.selectPosition(17);
         this.setHistory(17, 25);
         this.changeState(11);
         this.applyAction(23);
         break;
      case 36:
         // A player run that has already been rated (saved) pauses through action 35. Otherwise
         // state 11 pauses the sound and screen 17 opens.
         if(this.isIdle() && this.saved) {
            this.applyAction(35);
         } else {
            this.changeState(11);
            this.selectPosition(17);
         }
         break;
      case 37:
         // Resumes into state 9 for a player run or 10 otherwise. A player resume with prompts
         // enabled and promptShown set asks for confirmation first. The resume sound is only
         // played at once when state 4 is non-zero.
         pos2 = this.isIdle()?9:10;
         if(this.getState2(4) == 1 && this.promptShown && pos2 == 9) {
            this.confirmPrompt(2);
            return;
         }

         super.applyAction(19);
         if(this.getState2(4) != 0) {
            if(pos2 == 9) {
               this.playSoundNow(2);
            } else {
               this.playSoundNow(1);
            }
         }

         this.changeState(pos2);
         break;
      case 38:
         // Quit from pause. When screen 17 is current, stat 8 and page counter 4 count the quit
         // and the sound stops. The page is reopened in mode 0 and state 8 returns to the menu.
         if(this.getCurrentId() == 17) {
            updateStat(8, 1);
            this.incrementPageStat(4, 1);
            if(this.sound != null) {
               this.sound.stop();
            }
         }

         this.restoreState();
         this.openPage(this.currentPage);
         this.setPage(0, this.currentPage);
         this.changeState(8);
         this.selectPosition(25);
         this.selectPosition(13);
         break;
      case 39:
         this.changeState(8);
         this.enterScene(6, -1);
         break;
      case 40:
         // Records a skip request only when condition 5 holds; onTick compares skipState with
         // state2.
         if(this.checkCondition(5)) {
            this.skipState = this.state2;
            return;
         }
         break;
      case 41:
         this.selectPosition(26);
         break;
      case 42:
         // Starts an automatic page if none is shown, then switches the music to sound 1.
         if(this.targetPage < 0) {
            this.pickNextTarget();
         }

         this.stopChannel(2);
         this.playSound(1);
         break;
      case 43:
      default:
         super.applyAction(cmd);
         break;
      case 44:
         // Chooses book type, sets text 44 to the book's name from table 152, and starts a page of
         // that book in the background.
         this.selectedBook = type;
         this.selectedIndex = this.getCurrentId();
         Texts.setText(44, Texts.getText(ResourceCache.getPixel(152, this.selectedBook, 0)));
         this.pickNextTarget();
         this.stopChannel(2);
         this.playSound(1);
         break;
      case 45:
         this.changeState(8);
         this.enterScene(this.selectedIndex, -1);
         this.pickNextTarget();
         this.stopChannel(2);
         this.playSound(1);
         break;
      case 46:
         // Focus on screen 12 goes to the slot stored in state 0, or to slot 0 if that slot's flag
         // is not set.
         pos2 = this.getState2(0);
         if(!this.isFlagSet(pos2)) {
            pos2 = 0;
         }

         this.setSavedFocus(12, pos2);
         break;
      case 47:
         this.selectedSlot = type;
         if(this.getCurrentId() == 12) {
            // one bar row per stat, filled relative to the other slots
            Widget statRows = this.getRoot().findByViewId(58);
            int[] columns = new int[]{4, 3, 5};

            for(int row = 0; row < 3; ++row) {
               Widget rowWidget = statRows.getChild(row);
               int column = columns[row];
               int max = Integer.MIN_VALUE;
               int min = Integer.MAX_VALUE;
               int current = 0;

               for(int slot = 0; slot < 4; ++slot) {
                  int value = ResourceCache.getPixel(263, slot, column);
                  if(column == 3) {
                     // Column 3 is combined with column 4 as the square root of their product.
                     value = MathUtil.sqrt(value * ResourceCache.getPixel(263, slot, 4));
                  }

                  if(value > max) {
                     max = value;
                  }

                  if(value < min) {
                     min = value;
                  }

                  if(slot == this.selectedSlot) {
                     current = value;
                  }
               }

               // Maps current onto 1 to 5 bars. For values 10, 20, 30 and 50 with the third slot
               // selected, 1 + 4 * (30 - 10) / (50 - 10) = 3 filled bars.
               int filled = 1 + 4 * (current - min) / (max - min);
               Widget bars = rowWidget.findByViewId(61);

               int bar;
               for(bar = 0; bar < filled; ++bar) {
                  bars.getChild(bar).setResourceId(ResourceCache.packRef(1, 0));
               }

               for(; bar < 5; ++bar) {
                  bars.getChild(bar).setResourceId(ResourceCache.packRef(1, 1));
               }
            }

            this.applyAction(23);
         }
         break;
      case 48:
         this.applyAction(Action.encode(49, type));
         break;
      case 49: {
         // Confirms the slot. It is stored in state 0 and the page is prepared; then the hint
         // screen 29 is shown when the page has a hint, and otherwise action 26 starts the run.
         this.lastSlot = this.selectedSlot;
         this.setState(0, this.lastSlot);
         this.setPage(0, this.selectedPage);
         boolean shown = false;
         if(this.pageHint >= 0) {
            this.selectPosition(29);
            shown = true;
         }

         if(!shown) {
            this.applyAction(Action.encode(26, this.selectedPage));
         }
         break;
      }
      case 50:
         // Deletes both saved records and reloads the defaults. resetCounters runs before
         // loadPages, the same order as in resetGame.
         ResourceCache.deleteRecord(1);
         ResourceCache.deleteRecord(2);
         this.setState(0, 0);
         this.resetCounters();
         this.loadPages();
         this.restoreState();
         break;
      case 51:
         this.restoreState();
         this.changeState(12);
         break;
      case 52:
         this.restoreState();
         break;
      case 53:
         break;
      case 54: {
         pos2 = Action.decodeParam(cmd);
         // Focus action for achievement row pos2, built in applyAlign. A panel with view id 20 is
         // added only once. Its text is the achievement's column-1 text when column 6 equals 1 or
         // column 5 is non-zero, and text 263 otherwise.
         Widget root = this.getRoot();
         Widget container = root.findByViewId(35);
         Widget subContainer;
         if((subContainer = container.findByTag(pos2)).findByViewId(20) == null) {
            boolean isCorner = false;
            boolean isEdge = false;
            boolean isCenter = false;
            if(ResourceCache.getPixel(272, pos2, 6) == 1) {
               isCorner = true;
            }

            if(ResourceCache.getPixel(272, pos2, 5) != 0) {
               isEdge = true;
            }

            if(isCorner | isEdge) {
               isCenter = true;
            }

            int textId = ResourceCache.getPixel(272, pos2, 1);
            if(!isCenter) {
               textId = 263;
            }

            Widget panel;
            (panel = new Widget()).readAttributes(205, 20);
            panel.setLayout(0);
            panel.setGravity(20);
            Widget border;
            (border = new Widget()).readAttributes(205, 26);
            border.setGravity(4);
            border.setMinSize(Texts.getLineHeight(4), 1);
            border.setAnchorFlags(24);
            border.setColor(-7117306);
            border.setFillParent(true);
            Widget label;
            (label = new Widget()).readAttributes(205, 16);
            label.setGravity(4);
            label.setAnchorFlags(4);
            label.setColor(-11911904);
            label.setFillParent(true);
            label.setTextId(textId);
            panel.addChild(border);
            panel.addChild(label);
            subContainer.addChild(panel);
            this.applyAction(23);
         }
         break;
      }
      case 55: {
         // Blur action: removes the panel added by case 54, if it is there.
         pos2 = Action.decodeParam(cmd);
         Widget outerRoot = this.getRoot();
         Widget grid = outerRoot.findByViewId(35);
         Widget cell = grid.findByTag(pos2);
         Widget badge;
         if((badge = cell.findByViewId(20)) != null) {
            cell.removeChild(badge);
         }
         break;
      }
      case 56:
         // Adds the parameter as reward points; bonus pages grant none.
         if(!this.bonusFlag) {
            this.addPoints(type);
         }
         break;
      case 57: {
         String[] texts = new String[6];
         texts[0] = Texts.getText(-1);
         texts[1] = Texts.getText(-1);
         texts[2] = Texts.getText(-1);
         texts[3] = Texts.getText(-1);
         texts[4] = Texts.getText(-1);
         texts[5] = Texts.getText(-1);
         Texts.getText(-1).toLowerCase();
         break;
      }
      case 58:
         // Shows position 7 when the link is enabled and 8 otherwise.
         if(LinkConfig.isLinkEnabled()) {
            this.selectPosition(7);
         } else {
            this.selectPosition(8);
         }
         break;
      case 59: {
         // Opens the link through the host and then stops. Any exception returns without stopping.
         String code = LinkConfig.link;

         try {
            IntMap.openUrl(this.getHost(), code);
            this.stop();
         } catch (Exception e) {
            return;
         }
         break;
      }
      case 60:
         this.restoreState();
         break;
      }

   }

   /**
    * Remembers the sound so that action 34 can play it again after a pause.
    */
   public final void playSound(int soundId) {
      this.currentSound = soundId;
      super.playSound(soundId);
   }

   /**
    * Prompt handling applies only when state[4] is 1. After action 35, skipPrompt swallows one
    * transition end. The end of transition 5 starts a player run. The end of 12, 13 or 17 while
    * screen 5 is current preloads the sound queued by confirmPrompt, clears it and opens position
    * 25.
    */
   public final void onTransitionFinished(int a, int b) {
      if(this.state[4] == 1) {
         if(this.skipPrompt) {
            this.skipPrompt = false;
         } else if(a == 5) {
            this.changeState(9);
         } else if(a == 12 || a == 13 || a == 17) {
            if(this.currentId == 5) {
               this.preloadSound(this.pendingSound, 284);
               this.pendingSound = -1;
               this.selectPosition(25);
            }
         }
      }

      super.onTransitionFinished(a, b);
   }

   /**
    * Opens prompt screen 5, takes the keys, and queues sound 2 for the end of the transition.
    */
   private synchronized void confirmPrompt(int id) {
      this.promptShown = false;
      this.pendingSound = 2;
      this.takeKeys();
      this.selectPosition(5);
   }

   /**
    * Adds delta to points, never going below 0. When the total rises, one widget is built for each
    * reward crossed, and that reward's flag and unlock bits are set. Example: points 10, delta 15,
    * thresholds 12, 20, 30: the rewards at 12 and 20 are crossed and get 2 and 8 placeholder items
    * (12-10 and 20-12); 30 stops the loop. Stat 1 receives the new total.
    */
   private void addPoints(int delta) {
      this.pageItems = null;
      int scroll = this.points + delta;
      if(scroll < 0) {
         scroll = 0;
      }

      int startId;
      if(scroll > this.points && (startId = this.findNextReward()) >= 0) {
         int itemCount = 0;
         int endId = startId;
         int pageStart = this.points;

         for(int itemsPerPage = getRewardPoints(endId); itemsPerPage <= scroll && endId < 49; itemsPerPage = getRewardPoints(endId)) {
            if(this.pageItems == null) {
               this.pageItems = new Vector();
            }

            int bonusType = -1;
            String bonusValue = "";
            int bonusPage;
            // Reward column 0 names a page. Its text is the book name plus its level, with page 21
            // shown as level 6.
            if((bonusPage = ResourceCache.getPixel(267, endId, 0)) > 0) {
               int book = ResourceCache.getPixel(266, bonusPage, 2);
               int level = ResourceCache.getPixel(266, bonusPage, 3);
               if(bonusPage == 21) {
                  level = 6;
               }

               bonusType = 5;
               bonusValue = Texts.getText(ResourceCache.getPixel(152, book, 0)) + "-" + level;
            }

            int bonusFlag;
            if((bonusFlag = ResourceCache.getPixel(267, endId, 1)) > 0) {
               this.flagMask |= 1 << bonusFlag;
               int textId = ResourceCache.getPixel(263, bonusFlag, 0);
               bonusType = 6;
               bonusValue = Texts.getText(textId);
            }

            int bonusUnlock;
            if((bonusUnlock = ResourceCache.getPixel(267, endId, 2)) > 0) {
               this.unlockedMask |= 1 << bonusUnlock;
               int textId = ResourceCache.getPixel(234, bonusUnlock, 0);
               bonusType = 7;
               bonusValue = Texts.getText(textId);
            }

            // Each widget's title uses slotIds[itemCount], linked to the bonus text type chosen
            // above. When a reward fills several columns, the later column's text wins.
            Widget pageWidget = new Widget();
            pageWidget.inflate(205, 206, 10);
            Widget title = pageWidget.findByViewId(52);
            title.setTextId(this.slotIds[itemCount]);
            Texts.setValue(bonusType, bonusValue);
            Texts.linkText(this.slotIds[itemCount], bonusType);
            // pageStart follows the previous threshold, so each widget gets exactly the points
            // between consecutive rewards.
            int pageCount = itemsPerPage - pageStart;
            pageStart += pageCount;
            Widget pagesContainer = pageWidget.findByViewId(73);

            for(int i = 0; i < pageCount; ++i) {
               Widget item = new Widget();
               item.readAttributes(205, 54);
               pagesContainer.addChild(item);
            }

            this.pageItems.addElement(pageWidget);
            ++itemCount;
            ++endId;
            if(endId >= 49) {
               break;
            }
         }
      }

      this.points = scroll;
      updateStat(1, this.points);
   }

   /**
    * Index of the first of the 49 rewards whose threshold exceeds the current points, or -1 when
    * all are reached.
    */
   private int findNextReward() {
      int index = -1;

      for(int i = 0; i < 49; ++i) {
         if(getRewardPoints(i) > this.points) {
            index = i;
            break;
         }
      }

      return index;
   }

   /**
    * Column 3 of reward table 267 holds the points needed for reward pageIndex.
    */
   private static int getRewardPoints(int pageIndex) {
      return ResourceCache.getPixel(267, pageIndex, 3);
   }

   /**
    * Adds per-screen content after Scene has built it: root 8 is the page detail, id 15 the
    * result, 12 the slot stats, 31 the slot list and 29 the hint. On wide frames, every id-15
    * child of root 13 gets at least three quarters of the frame width.
    */
   public void layoutWidgets(Widget widget, int id) {
      super.layoutWidgets(widget, id);
      if(id == 6) {
         widget.findByViewId(8).setMinSize(0, Texts.getLineHeight(0));
      } else if(widget.getRootId() == 8) {
         Widget header = widget.findByViewId(6);
         Widget rowList = widget.findByRootId(44);
         if(!this.hasCount) {
            rowList.markFlagged(2);
         }

         // One placeholder widget for each point still missing to the next reward.
         for(int i = 0; i < this.extraRows; ++i) {
            Widget colWidget = new Widget();
            colWidget.readAttributes(205, 54);
            rowList.addChild(colWidget);
         }

         Widget spaceWidget = new Widget();
         spaceWidget.readAttributes(205, 52);
         rowList.addChild(spaceWidget);
         // For item-goal pages (type 3), a row of required item icons is inserted before the title
         // of each of the three goal rows, for goals 0, 1 and 2.
         if(this.bookType == 3) {
            Widget bonusList = widget.findMatching(48, -1);

            for(int i = 0; i < 3; ++i) {
               Widget pg = bonusList.getChild(i);
               Widget barIconDrawable = pg.findByViewId(52);
               Widget bonusRow = this.buildBonusRow(i, -1);
               pg.insertChild(barIconDrawable.getChildIndex(), bonusRow);
            }
         }

         Widget msgPanel;
         if((msgPanel = widget.findByViewId(22)) != null) {
            // The layout is updated first so the bounds are real. Half the free gap between header
            // and message, minus 2, goes to view 57 to centre the bonus panel.
            widget.update(this.screenRect, this);
            Widget bonusPanel = widget.findByViewId(48);
            int gap = msgPanel.getBounds().top - header.getBounds().bottom - bonusPanel.getBounds().getHeight();
            if(gap > 0) {
               widget.findByViewId(57).setMinSize(this.frameWidth, (gap >> 1) - 2);
            }
         }
      } else if(id == 15) {
         Widget title = widget.findByViewId(67);
         // Condition 23 means a non-zero rating. The screen then gets stars equal to ratingDelta
         // and the reward widgets from addPoints, which are cleared so they are attached only
         // once.
         if(this.checkCondition(23)) {
            if(this.ratingDelta > 0) {
               Widget stars = widget.findByViewId(63);

               for(int i = 0; i < this.ratingDelta; ++i) {
                  Widget star = new Widget();
                  star.readAttributes(205, 54);
                  stars.addChild(star);
               }

               if(this.pageItems != null) {
                  Widget itemList = widget.findByViewId(65);

                  for(int i = 0; i < this.pageItems.size(); ++i) {
                     itemList.addChild((Widget)this.pageItems.elementAt(i));
                  }

                  Widget footer;
                  if((footer = widget.findByViewId(66)) != null) {
                     Widget spacer;
                     (spacer = new Widget()).readAttributes(205, 44);
                     footer.addChild(spacer);
                  }
               }

               this.pageItems = null;
            }

            title.setTextId(159);
            Widget result = widget.findByViewId(68);
            result.setColor(-1072947132);
            result.setFillParent(true);
         } else {
            Widget result = widget.findByViewId(68);
            title.setTextId(160);
            result.setColor(-1057030144);
            Widget pLeft;
            (pLeft = new Widget()).readAttributes(205, 70);
            pLeft.setTextId(91);
            Widget scorebars = result.findByViewId(71);
            // For item-goal pages, a failed run also shows the bronze goal's items that the racer
            // did not collect.
            if(this.bookKind == 3) {
               Widget imgView = this.buildBonusRow(0, getMissingMovesMask(this.racer));
               imgView.setGravity(3);
               scorebars.addChild(imgView);
               scorebars.setLayout(2);
               scorebars.setGravity(3);
               scorebars.setAnchorFlags(0);
               pLeft.setGravity(6);
               pLeft.setActivateAction(6);
               pLeft.setAnchorFlags(0);
               pLeft.setPadding(10, 0);
            }

            scorebars.addChild(pLeft);
            result.setFillParent(true);
         }
      } else if(id == 12) {
         Widget statRows = widget.findByViewId(58);
         int[] cat = new int[]{331, 332, 333};

         for(int i = 0; i < 3; ++i) {
            Widget barOrigin = new Widget();
            barOrigin.inflate(205, 206, 6);
            statRows.addChild(barOrigin);
            barOrigin.setTextIdAll(cat[i]);
         }
      } else if(id == 31) {
         // Slots 0-3, 4-7 and 8-11 belong to levels 0, 1 and 2, and headersShown keeps one bit per
         // level. The test is slot >= level*4, so the first available slot also brings the headers
         // of earlier levels not yet shown. If only slot 5 is available, both the level 0 and
         // level 1 headers precede it.
         int headersShown = 0;
         int align = 0;

         for(int slot = 0; slot < 12; ++slot) {
            if(this.isSlotAvailable(slot)) {
               // a header row before the first available slot of each level
               for(int level = 0; level < 3; ++level) {
                  if(slot >= level << 2 && (headersShown & 1 << level) == 0) {
                     Widget img;
                     (img = new Widget()).readAttributes(205, 36);
                     img.setGravity(3);
                     img.setLayout(2);
                     img.setFocusable(false);
                     Widget header;
                     (header = new Widget()).readAttributes(205, 30);
                     header.setTextId(levelIcons[level]);
                     header.setGravity(3);
                     header.setDrawAnchor(3);
                     img.addChild(header);
                     align = this.addWidget(widget, img, align);
                     headersShown |= 1 << level;
                  }
               }

               Widget row;
               (row = new Widget()).readAttributes(205, 36);
               row.setLayout(2);
               row.setFocusable(true);
               Widget frame;
               (frame = new Widget()).readAttributes(205, 26);
               row.addChild(frame);
               Widget disp;
               (disp = new Widget()).readAttributes(205, 30);
               // Each row shows the level icon from slot >> 2, the slot icon from slot & 3, the
               // slot image, and two name lines from table 234.
               disp.setTextId(stageIcons[slot >> 2]);
               row.addChild(disp);
               Widget sub;
               (sub = new Widget()).readAttributes(205, 30);
               sub.setGravity(6);
               sub.setTextId(emptyIcons[slot & 3]);
               row.addChild(sub);
               Widget iconByIdx;
               (iconByIdx = new Widget()).readAttributes(205, 27);
               iconByIdx.setResourceId(ResourceCache.packRef(10, slot));
               row.addChild(iconByIdx);
               Widget texts;
               (texts = new Widget()).readAttributes(205, 20);
               texts.setLayout(4);
               texts.setGravity(20);
               Widget first;
               (first = new Widget()).readAttributes(205, 30);
               first.setFontId(4);
               first.setTextId(ResourceCache.getPixel(234, slot, 0));
               texts.addChild(first);
               Widget second;
               (second = new Widget()).readAttributes(205, 30);
               second.setFontId(4);
               second.setTextId(ResourceCache.getPixel(234, slot, 1));
               texts.addChild(second);
               row.addChild(texts);
               align = this.addWidget(widget, row, align);
            }
         }
      } else if(id == 29) {
         widget.findByViewId(6).setTextId(309);
         widget.findByViewId(15).setTextId(this.pageHint);
      }

      // (width << 10) / height above 1540 means an aspect ratio above about 1.5. For example,
      // 480x320 gives 1536 and is not wide, while 800x480 gives 1706 and is.
      if((this.frameWidth << 10) / this.frameHeight > 1540 && widget.getRootId() == 13) {
         int minWidth = this.frameWidth * 3 / 4;
         Widget[] found = new Widget[10];
         int count = widget.collectByViewId(15, found, 0);

         for(int i = 0; i < count; ++i) {
            found[i].setMinSize(minWidth, 0);
         }
      }

   }

   /**
    * Fills list widgets from tables: 235 lists statistics, 272 lists achievements, and 266
    * decorates the page rows already present. Cell layouts come from the scene's columns 3 and 4,
    * and addWidget threads a running alignment value through the rows.
    */
   protected final void applyAlign(Widget widget, int id) {
      if(id == 235) {
         int x = ResourceCache.getPixelValue(this.sceneId, 3);
         int v = ResourceCache.getPixelValue(this.sceneId, 4);
         int rowCount = ResourceCache.getHeight(id);
         int panel = 0;

         for(int cell = 0; cell < rowCount; ++cell) {
            int w = ResourceCache.getPixel(id, cell, 0);
            int value = ResourceCache.getPixel(id, cell, 4);
            int result = ResourceCache.getPixel(id, cell, 3);
            int typeBits = ResourceCache.getPixel(id, cell, 2);
            int slot;
            // Rows with bit 0 of column 5 set are left out.
            if(((slot = ResourceCache.getPixel(id, cell, 5)) & 1) == 0) {
               switch(typeBits) {
               case 6:
                  // Type 6 values are scaled by 1380/1024 (about 1.35) before grouping; type 7
                  // values are times, type 8 rates, and all others plain numbers.
                  Texts.setText(result, Texts.formatGrouped(value * 1380 >> 10));
                  break;
               case 7:
                  Texts.setText(result, Texts.formatTime(value));
                  break;
               case 8:
                  Texts.setText(result, Texts.formatRate(value));
                  break;
               default:
                  Texts.setText(result, String.valueOf(value));
               }

               Widget cellWidget = new Widget();
               cellWidget.inflate(x, v, 34);
               Widget nameCell = cellWidget.getChild(0);
               Widget valueCell = cellWidget.getChild(1);
               nameCell.setPadding(8, 0);
               valueCell.setPadding(8, 0);
               nameCell.setTextId(w);
               valueCell.setTextId(result);
               panel = this.addWidget(widget, cellWidget, panel);
            }
         }
      } else if(id == 272) {
         int x = ResourceCache.getPixelValue(this.sceneId, 3);
         int v = ResourceCache.getPixelValue(this.sceneId, 4);
         int rowCount = ResourceCache.getHeight(id);
         int align = 0;

         for(int index = 0; index < rowCount; ++index) {
            int pos = ResourceCache.getPixel(id, index, 0);
            int type = ResourceCache.getPixel(id, index, 2);
            int result = ResourceCache.getPixel(id, index, 3);
            int w = ResourceCache.getPixel(id, index, 5);
            Widget cell;
            (cell = new Widget()).inflate(x, v, 34);
            cell.setFillParent(true);
            // The focus and blur actions carry the row index above the low ten bits; applyAction
            // cases 54 and 55 read it back.
            cell.setFocusAction(54 | index << 10);
            cell.setBlurAction(55 | index << 10);
            Widget nameCell = cell.getChild(0);
            Widget valueCell = cell.getChild(1);
            // Value text: text 154 once the achievement is unlocked (column 5 non-zero), text 161
            // when column 3 is 0, and otherwise a progress ratio of stat against target for
            // conditions of type 16.
            if(w != 0) {
               Texts.setText(type, Texts.getText(154));
            } else if(result == 0) {
               Texts.setText(type, Texts.getText(161));
            } else {
               int condition = ResourceCache.getPixel(id, index, 4);
               if((condition & 1023) == 16) {
                  Texts.setText(type, Texts.formatRatio(ResourceCache.getPixel(235, Action.decodeSlot(condition), 4), Action.decodeValue(condition)));
               }
            }

            nameCell.setPadding(8, 0);
            valueCell.setPadding(8, 0);
            nameCell.setTextId(pos);
            valueCell.setTextId(type);
            align = this.addWidget(widget, cell, align);
         }
      } else if(id == 266) {
         Widget list = widget.findByViewId(22);
         int count = list.childCount();

         for(int index = 0; index < count; ++index) {
            Widget row = list.getChild(index);
            int action = row.getActivateAction();
            // Only rows whose activate action is type 28 (open page) are pages; the page number is
            // the part above bit 10. Unlocked pages show the icon for their stored rating from
            // table 202, and locked pages ref (0, 4).
            if((action & 1023) == 28) {
               int page = action >> 10;
               int icon = ResourceCache.packRef(0, 4);
               if(this.isPageUnlocked(page)) {
                  icon = ResourceCache.getPixel(202, this.getPageRating(page), 1);
               }

               Widget font;
               if((font = row.findByType(0)) != null) {
                  row.findByHash(font.getParentHash()).setLayout(2);
                  font.setResourceId(icon);
               }

               Widget label;
               if((label = row.findByType(1)).getTextId() < 0) {
                  label.setTextId(getBookTitle(page));
               }
            }
         }
      }

   }

   /**
    * Adjusts layouts once the position is set. For the slot list (31), rows are centred: a tenth
    * of the free width becomes an indent and half of the rest becomes padding. For example, free
    * 200 gives indent 20 and padding 90. Soft keys docked at a side reduce the free width.
    */
   protected final void onPositionChanged(int id) {
      if(id == 31) {
         Widget screen = this.root;
         Widget list;
         (list = screen.findByViewId(35)).alignChildren();
         list.setGravity(3);
         int width = list.getBounds().getWidth();
         int free = this.screenRect.getWidth() - width;
         if((this.pickWidget(screen).getGravity() & 12) != 0) {
            free -= this.contentWidth;
         }

         int indent = free / 10;
         int rest = free - indent;
         int rows = list.childCount();

         for(int i = 0; i < rows; ++i) {
            Widget row;
            (row = list.getChild(i)).setAnchorFlags(4);
            if(row.childCount() > 3) {
               row.getChild(0).setMinSize(indent, 1);
               row.getChild(3).setPadding(rest >> 1, 0);
            }
         }

         screen.update(screen.getBounds(), this);
         return;
      }

      if(id != 13 && id != 14) {
         if(id == 15) {
            Widget screen = this.root;
            screen.update(screen.getBounds(), this);
            Widget bar;
            if((bar = screen.findByViewId(79)) != null) {
               bar.setMinSize(this.width, bar.getBounds().getHeight());
               Widget line;
               if((line = screen.findByViewId(76)) != null) {
                  Widget first;
                  (first = line.findByViewId(77)).update(first.getBounds(), this);
                  int total = 0 + first.getBounds().getWidth();
                  Widget second;
                  (second = line.findByViewId(80)).update(second.getBounds(), this);
                  total += second.getBounds().getWidth();
                  Widget text;
                  (text = screen.findByViewId(78)).update(text.getBounds(), this);
                  total += Texts.getTextWidth(158, text.getFontId());
                  // center the line on the screen
                  int indent = this.width - total >> 1;
                  Widget spacer;
                  (spacer = line.findByViewId(26)).setMinSize(indent, spacer.getBounds().getHeight());
                  spacer.update(spacer.getBounds(), this);
               }

               screen.update(screen.getBounds(), this);
            }
         }

         return;
      }

      // Screens 13 and 14: the labels with view id 50 (at most 3 collected) all get the widest
      // label's width plus 4 px so that they line up.
      Widget screen = this.root;
      Widget[] labels = new Widget[3];
      int count = screen.collectByViewId(50, labels, 0);
      int maxWidth = 0;

      for(int i = 0; i < count; ++i) {
         int width;
         if((width = labels[i].getBounds().getWidth()) > maxWidth) {
            maxWidth = width;
         }
      }

      maxWidth += 4;

      for(int i = 0; i < count; ++i) {
         labels[i].setMinSize(maxWidth, 0);
      }

      this.applyAction(23);
   }

   /**
    * Menu rows (views 24, 28, 29) use font 1 normally, 2 when focused and 3 when disabled. Only
    * font 1 is swapped to 2, so a disabled row keeps font 3 when focused. Focus also widens the
    * spacer to 1/24 of the frame width.
    */
   private void setHighlight(Widget widget, boolean focused) {
      switch(widget.getViewId()) {
      case 24:
      case 28:
      case 29: {
         Widget label = widget.getChild(0);
         Widget spacer = widget.findByViewId(26);
         if(!widget.isEnabled()) {
            label.setFontId(3);
         } else {
            label.setFontId(1);
         }

         if(focused) {
            if(label.getFontId() == 1) {
               label.setFontId(2);
            }

            widget.setFillParent(true);
            spacer.setMinSize(this.frameWidth / 24, 0);
         } else {
            if(label.getFontId() == 2) {
               label.setFontId(1);
            }

            widget.setFillParent(false);
            spacer.setMinSize(0, 0);
         }

         this.applyAction(23);
         return;
      }
      case 36:
         // Slot rows (view 36) outside roots 35 and 36 fill with a highlight colour while focused.
         if(widget.getRootId() != 36 && widget.getRootId() != 35) {
            widget.setColor(-1334006);
            widget.setFillParent(focused);
         }
         break;
      default:
         break;
      }

   }

   public final void unfocusWidget(Widget widget) {
      super.unfocusWidget(widget);
      this.setHighlight(widget, false);
   }

   public final void onWidgetAdded(Widget widget) {
      super.onWidgetAdded(widget);
      this.setHighlight(widget, false);
   }

   public final void focusWidget(Widget widget) {
      super.focusWidget(widget);
      this.setHighlight(widget, true);
   }

   /**
    * Republishes the version and the fixed number texts. During a pause (state 11) it reopens the
    * current page so the page texts are set again. Racer tables are reinitialised last.
    */
   public final void refresh() {
      super.refresh();
      Texts.setValue(0, this.host.getAppProperty("MIDlet-Version"));
      Texts.setText(301, String.valueOf(7000));
      Texts.setText(302, String.valueOf(15000));
      Texts.setText(303, String.valueOf(25000));
      if(this.state2 == 11) {
         if(this.isIdle()) {
            Texts.linkText(156, getBookTitle(this.currentPage));
         }

         this.openPage(this.currentPage);
      }

      Racer.initTables();
   }

   /**
    * Rates a run 0 to 3 against the page thresholds (column 4 gold, 5 silver, 6 bronze) unless a
    * rating is passed in. Kinds 0 and 1 are timed, and lower is better: with gold 600, silver 800
    * and bronze 1000, a time of 700 rates 2. Kind 3 needs both the score and every goal item. The
    * stored rating only rises.
    */
   private void evaluateResult(int rating, Racer result) {
      boolean byScore = false;
      boolean byTime = false;
      this.currentRating = 0;
      if(rating >= 0) {
         this.currentRating = rating;
      } else {
         int bronze = ResourceCache.getPixel(266, this.currentPage, 6);
         int silver = ResourceCache.getPixel(266, this.currentPage, 5);
         int gold = ResourceCache.getPixel(266, this.currentPage, 4);
         switch(this.bookKind) {
         case 0:
         case 1: {
            byTime = true;
            int time = result.getDistance();
            this.currentRating = time <= gold ? 3 : (time <= silver ? 2 : (time <= bronze ? 1 : 0));
            break;
         }
         case 2:
            byScore = true;
            this.currentRating = rateByScore(result, bronze, silver, gold);
            break;
         case 3: {
            byScore = true;
            int bronzeItems = ResourceCache.getPixel(266, this.currentPage, 10);
            int silverItems = ResourceCache.getPixel(266, this.currentPage, 9);
            this.currentRating = this.meetsGoal(result, gold, ResourceCache.getPixel(266, this.currentPage, 8)) ? 3 : (this.meetsGoal(result, silver, silverItems) ? 2 : (this.meetsGoal(result, bronze, bronzeItems) ? 1 : 0));
            break;
         }
         case 4:
            byScore = true;
            this.currentRating = rateByScore(result, bronze, silver, gold);
            break;
         case 5:
            byScore = true;
            this.currentRating = rateByScore(result, bronze, silver, gold);
            break;
         default:
            break;
         }

         // dirty is cleared before checkRecord, which sets it again when this run beats the stored
         // best.
         this.dirty = false;
         StringBuffer buffer = new StringBuffer();
         if(byScore) {
            int score = result.getTotalDist();
            this.checkRecord(score, 1, buffer);
            buffer.append(score);
         } else if(byTime) {
            int time = result.getDistance();
            this.checkRecord(time, -1, buffer);
            buffer.append(this.formatScore(0, time));
         }

         Texts.setText(158, buffer.toString());
      }

      // base + 1 addresses this page's rating in stats. A rise grants the difference in table 202
      // column 2 through action 56.
      int base = this.currentPage * 7;
      int previous = this.stats[base + 1];
      int reached = this.currentRating;
      this.ratingDelta = 0;
      if(reached > previous) {
         if(!this.bonusFlag) {
            int before = ResourceCache.getPixel(202, previous, 2);
            this.ratingDelta = ResourceCache.getPixel(202, reached, 2) - before;
            this.applyAction(56 | this.ratingDelta << 10);
         }

         this.stats[base + 1] = this.currentRating;
      }

      this.updateStats(this.currentRating);
   }

   /**
    * Counts the run by kind (stat 10 timed, 11 kind 4, 12 kind 5, 9 others), counts all runs (stat
    * 7), the rating (stats 15-18) and records (stat 13), then derives percentages.
    */
   private void updateStats(int rating) {
      switch(this.bookKind) {
      case 0:
      case 1:
         updateStat(10, 1);
         break;
      case 4:
         updateStat(11, 1);
         break;
      case 5:
         updateStat(12, 1);
         break;
      default:
         updateStat(9, 1);
         break;
      }

      updateStat(7, 1);
      if(rating == 0) {
         updateStat(15, 1);
      } else if(rating == 1) {
         updateStat(16, 1);
      } else if(rating == 2) {
         updateStat(17, 1);
      } else if(rating == 3) {
         updateStat(18, 1);
      }

      if(this.dirty) {
         updateStat(13, 1);
      }

      int ratingSum = 0;
      int base = 0;

      for(int i = 0; i < 50; ++i) {
         ratingSum += this.stats[base + 1];
         base += 7;
      }

      // With ratings of at most 3 as evaluateResult assigns, 50 pages sum to 150, so this gives 0
      // to 100.
      updateStat(2, ratingSum * 100 / 150);

      // Each checkAchievements call looks at one achievement, or only counts down animCounter
      // while a notice is showing.
      for(int i = 0; i < 24; ++i) {
         this.achievementIndex = i;
         this.checkAchievements();
      }

      int achieved = 0;

      for(int i = 0; i < 24; ++i) {
         if(ResourceCache.getPixel(272, i, 5) != 0) {
            ++achieved;
         }
      }

      // The count covers 24 achievements but is divided by 23 and capped at 100.
      updateStat(3, Math.min(100, achieved * 100 / 23));
      int reachedPage = -1;

      // The first reward whose threshold is at least points is taken as the reward index reached;
      // -1 means all 49 are reached.
      for(int i = 0; i < 49; ++i) {
         if(getRewardPoints(i) >= this.points) {
            reachedPage = i;
            break;
         }
      }

      int pages = reachedPage;
      if(reachedPage < 0) {
         pages = 49;
      }

      updateStat(4, pages * 100 / 49);
      // 222 is the sum of the three maxima: 49 rewards, 23 achievements and a rating sum of 150.
      updateStat(0, (pages + achieved + ratingSum) * 100 / 222);

      for(int i = 0; i < 24; ++i) {
         this.achievementIndex = i;
         this.checkAchievements();
      }

      this.achievementIndex = 0;
   }

   /**
    * direction 1 prefers higher values and -1 lower ones; multiplying by it flips the comparison.
    * A best of 0 counts as no best. Example: best time 500, new time 450: -500 < -450, so 450 is
    * stored and dirty is set.
    */
   private void checkRecord(int value, int direction, StringBuffer buffer) {
      int best;
      if((best = this.getBestScore(this.currentPage)) == 0 || best * direction < value * direction) {
         this.stats[3 + this.currentPage * 7] = value;
         this.dirty = true;
      }

      if(this.dirty) {
         buffer.append(Texts.getText(90));
         buffer.append(" ");
      }

   }

   /**
    * Higher total distance is better; each threshold is inclusive.
    */
   private static int rateByScore(Racer result, int bronze, int silver, int gold) {
      int score;
      if((score = result.getTotalDist()) >= gold) {
         return 3;
      } else if(score >= silver) {
         return 2;
      } else if(score >= bronze) {
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Bits 0-11 are set for items whose snapshot count is zero, and the inversion sets every bit
    * from 12 up. meetsGoal ANDs it with a required-items mask, and buildBonusRow uses it to keep
    * only the missing items.
    */
   private static int getMissingMovesMask(Racer result) {
      int mask = 0;
      int[] items = result.getSnapshot();

      for(int i = 0; i < 12; ++i) {
         if(items[i] > 0) {
            mask |= 1 << i;
         }
      }

      return ~mask;
   }

   /**
    * A goal is met only when no required item is missing and the total distance reaches the score.
    */
   private boolean meetsGoal(Racer result, int score, int items) {
      if((getMissingMovesMask(result) & items) != 0) {
         return false;
      } else {
         return result.getTotalDist() >= score;
      }
   }

   /**
    * A slot is usable when its bit is in either mask, or whenever isHeld(1) is true.
    */
   public final boolean isSlotAvailable(int slot) {
      int bit = 1 << slot;
      return ((this.unlockedMask | this.achievedMask) & bit) == bit || this.isHeld(1);
   }

   /**
    * Discards all five trick keys after one is used, so that a second key does not act in the same
    * tick.
    */
   private void clearKeys() {
      this.consumeKey(129);
      this.consumeKey(520);
      this.consumeKey(8196);
      this.consumeKey(2050);
      this.consumeKey(1040);
   }

   /**
    * Runs once per tick. It advances the intro states and frees menu resources once screen 6
    * finishes its transition. On screens 6 or 18 it drops the selected book and restarts an
    * automatic page. Unless an overlay screen is shown it drives the simulation, and it updates
    * frame-timing and free-memory texts when isHeld(0) or isHeld(5).
    */
   public void onTick() {
      switch(this.state2) {
      case 1:
         // State 1 only moves on when a skip is requested, since changeState(1) already chains to
         // 2.
         if(this.skipState == this.state2) {
            this.changeState(2);
         }
         break;
      case 2:
         // While condition 5 fails, action 9 is applied every tick. Once it holds, state 3 waits
         // out the first scene's deadline.
         if(!this.checkCondition(5)) {
            this.applyAction(9);
            break;
         }

         this.changeState(3);
         break;
      case 3:
         if(!this.isExpired(0) && this.skipState != this.state2) {
            break;
         }

         // resetGame loads the saves and the font before any menu appears. Condition 6 decides
         // whether the locale screen (state 4) is shown.
         this.resetGame();
         if(this.checkCondition(6)) {
            this.changeState(4);
            break;
         }

         this.setSavedFocus(3, this.localeIndex);
         this.changeState(5);
         break;
      case 6:
         if(!this.isExpired(0) && this.skipState != this.state2) {
            break;
         }

         this.changeState(7);
         break;
      case 7:
         if(!this.isExpired(1) && this.skipState != this.state2) {
            break;
         }

         this.showMenu();
         break;
      default:
         break;
      }

      int screen = this.currentId;
      if(screen == 6 && this.transitionProgress >= 1024) {
         ResourceCache.unload(178);
         ResourceCache.unload(87);
         ResourceCache.unload(271);
      }

      if((screen == 6 || screen == 18) && this.selectedBook >= 0) {
         this.selectedBook = -1;
         this.pickNextTarget();
      }

      if(!isOverlayScreen(this.root)) {
         // With no run and no automatic page, the scene advances a full step and updates once per
         // tick.
         if(this.state2 != 9 && this.state2 != 10 && this.targetPage < 0) {
            this.advance(1024);
            this.update();
         } else {
            Racer ghost;
            if((ghost = this.layers[1]) != null) {
               // The racer in layer 1 is shown only while state[2] is non-zero.
               boolean visible = this.state[2] != 0;
               if(visible != ghost.isVisible()) {
                  ghost.setVisible(visible);
               }
            }

            // In a player run, the first of the three row keys pressed chooses the trick input
            // 1024, 64 or 128. While a trick is already being picked, the other two keys give 256
            // or 512.
            if(this.state2 == 9) {
               Racer player = this.racer;
               int input = 0;
               if(player.canPickTrick()) {
                  if(this.consumeKey(1040)) {
                     input = 1024;
                     this.clearKeys();
                  } else if(this.consumeKey(129)) {
                     input = 64;
                     this.clearKeys();
                  } else if(this.consumeKey(8196)) {
                     input = 128;
                     this.clearKeys();
                  } else if(player.isPickingTrick()) {
                     if(this.consumeKey(520)) {
                        input = 256;
                     } else if(this.consumeKey(2050)) {
                        input = 512;
                     }
                  }
               }

               player.pickTrick(input);
            }

            // run whole simulation steps for the accumulated time
            this.timeStep = this.racer.updateSpeedCap();
            this.timeAccum += this.timeStep;
            // Example: timeAccum 900 plus a step of 1331 gives 2231, so two steps run and 183
            // carries over. Below 1024, stepIndex stays negative from the last loop and no step
            // runs.
            if(this.timeAccum >= 1024) {
               this.stepIndex = this.timeAccum >> 10;
               this.timeAccum &= 1023;
               this.timeStep = MathUtil.clamp(this.timeStep, 1331, 1331);
            }

            this.advance(1024);

            while(--this.stepIndex >= 0) {
               ++this.timeSteps;
               Racer player = this.racer;
               if(this.state2 == 9) {
                  // Directional input is encoded only while the racer has not yet passed maxValue.
                  if(!this.stepRacer(player)) {
                     if(this.checkLeft()) {
                        player.encodeThrottle(2);
                     }

                     if(this.checkRight()) {
                        player.encodeThrottle(4);
                     }

                     if(this.checkFire()) {
                        player.encodeThrottle(16);
                     }

                     if(this.checkDown()) {
                        player.encodeThrottle(32);
                     }
                  }

                  Racer opponent;
                  if((opponent = this.rival) != null) {
                     this.stepRacer(opponent);
                  }
               } else if(this.state2 == 10) {
                  this.stepRacer(player);
               } else if(this.targetPage >= 0) {
                  if(this.racer.isCrashed()) {
                     this.pickNextTarget();
                  } else if(this.racer.isRecordEnded()) {
                     this.pickNextTarget();
                  } else if(this.racer.distanceTo(this.maxValue) < 0) {
                     this.pickNextTarget();
                  }
               }

               int length = this.layers.length;

               for(int i = 0; i < length; ++i) {
                  Racer layer;
                  if((layer = this.layers[i]) != null) {
                     layer.step(this.tracker);
                  }
               }

               Racer current = this.racer;
               // Runs once per run (guarded by finished) when the player racer reaches state 3. It
               // rates the run if stepRacer has not already done so, and stores the replay for the
               // session, and also in pageData when the run set a record.
               if(!this.finished && current.getState() == 3 && this.isIdle()) {
                  Racer finisher;
                  if((finisher = this.racer).getState() != 3) {
                     finisher.finish();
                  }

                  if(!this.saved) {
                     this.evaluateResult(-1, finisher);
                  }

                  if(finisher.isRecording()) {
                     finisher.stopRecording(false);
                     byte[] replay = finisher.getData();
                     this.savedPages[this.currentPage] = replay;
                     if(this.dirty) {
                        this.pageData[this.currentPage] = replay;
                     }
                  }

                  this.finished = true;
               }

               if(this.state2 == 9) {
                  // A rising edge of racer flag 16 starts a screen shake at 255 and counts stat 6
                  // and page counter 5. Flag 8 pushes streak, load and distance into stats 21, 19
                  // and 20.
                  if(current.risingEdge(16)) {
                     this.shakeAmount = 255;
                     updateStat(6, 1);
                     this.incrementPageStat(5, 1);
                  }

                  if(current.risingEdge(8)) {
                     updateStat(21, current.takeStreak(true));
                     updateStat(19, current.takeLoad(true));
                     updateStat(20, current.getDistance());
                  }

                  if(current.getState() == 2) {
                     updateStat(22, current.getElapsed());
                  }

                  if(current.isRunOver()) {
                     current.reset();
                  }

                  int combo;
                  // Combo values fall into buckets: below 4 counts stat 25, below 8 stat 26, and
                  // all others stat 27.
                  if((combo = current.takePendingTrick()) >= 0) {
                     updateStat(5, 1);
                     if(combo < 4) {
                        updateStat(25, 1);
                     } else if(combo < 8) {
                        updateStat(26, 1);
                     } else {
                        updateStat(27, 1);
                     }
                  }
               }

               switch(this.state2) {
               case 9:
               case 10:
                  if(this.state2 == 9) {
                     // State 9 checks one achievement per step in turn. State 10 always checks
                     // achievement 19.
                     this.checkAchievements();
                  }

                  if(this.state2 == 10) {
                     this.achievementIndex = 19;
                     this.checkAchievements();
                  }

                  // Racer state 3 or 4 ends the run through state 12.
                  if(current.getState() == 3 || current.getState() == 4) {
                     this.changeState(12);
                  }
                  break;
               default:
                  break;
               }

               this.update();
            }

            // advance receives the leftover fraction after the whole steps.
            this.advance(this.timeAccum);
         }
      }

      if(this.isHeld(0)) {
         int frames = super.frameCount;
         int duration = this.frameTimeMs;
         this.textBuffer.setLength(0);
         this.textBuffer.append(frames);
         this.textBuffer.append('(');
         this.textBuffer.append(duration);
         this.textBuffer.append(')');
         Texts.setText(323, this.textBuffer.toString());
      }

      if(this.isHeld(5)) {
         Texts.setText(-1, String.valueOf(Runtime.getRuntime().freeMemory()));
      }

      super.onTick();
   }

   /**
    * A run on screen 5 in the menus, or one leaving it, pauses through action 35. A run pauses
    * through action 36. Other menus open pause screen 33 unless screen 16 is current. Runs and
    * pauses set promptShown so that resuming asks for confirmation.
    */
   public final synchronized void pause() {
      if(this.state2 == 8 && (this.currentId == 5 || this.previousId == 5)) {
         this.applyAction(35);
      } else if(this.state2 == 9 || this.state2 == 10) {
         this.takeKeys();
         this.applyAction(36);
      } else if(this.state2 == 8 && this.currentId != 16) {
         this.takeKeys();
         this.applyAction(33);
      }

      if(this.state2 == 9 || this.state2 == 11) {
         this.promptShown = true;
      }

   }

   /**
    * Checks one achievement per call in round robin. An unachieved one whose condition holds gets
    * the seconds since startTime as its value in column 5, and its text appears in view 74. The
    * next 90 calls only count down, which delays any further unlock.
    */
   private void checkAchievements() {
      if(this.animCounter <= 0) {
         int[] table = ResourceCache.getInts(272);
         int base = this.achievementIndex * 7;
         if(table[base + 5] == 0 && this.checkCondition(table[base + 4])) {
            this.animCounter = 90;
            int seconds = (int)((System.currentTimeMillis() - this.startTime) / 1000L);
            ResourceCache.setPixel(272, this.achievementIndex, 5, seconds);
            int textId = ResourceCache.getPixel(272, this.achievementIndex, 0);
            Widget notice;
            if((notice = this.root.findByViewId(74)) != null) {
               notice.setTextIdAll(textId);
               notice.setLayout(4);
            }
         }

         ++this.achievementIndex;
         if(this.achievementIndex >= 24) {
            this.achievementIndex = 0;
         }

      } else {
         --this.animCounter;
      }
   }

   /**
    * Saves unlocks and pages before Scene shuts down.
    */
   public void destroy() {
      this.resetSound();
      this.saveFlags();
      this.savePages();
      super.destroy();
   }

   /**
    * Limits automatic pages to the rows of the selected book that have replay data (column 11 >=
    * 0). With no selection, or no such row, pages 0 to 49 are all candidates.
    */
   private void pickNextTarget() {
      this.busy = false;
      this.locked = false;
      int first = Integer.MAX_VALUE;
      int last = Integer.MIN_VALUE;
      if(this.selectedBook >= 0) {
         for(int i = 0; i < 50; ++i) {
            int book = ResourceCache.getPixel(266, i, 2);
            if(ResourceCache.getPixel(266, i, 11) >= 0 && book == this.selectedBook) {
               if(i < first) {
                  first = i;
               }

               if(i > last) {
                  last = i;
               }
            }
         }
      }

      if(first <= last) {
         this.selectTarget(first, last);
      } else {
         this.selectTarget(0, 49);
      }
   }

   private int findPageWithData(int from, int to) {
      int found = -1;
      // Example with range 3-7 and start 5: pages 5, 6, 7, 3, 4, 5, 6, 7 are tried before it gives
      // up with -1.
      int page = MathUtil.nextRandom(from, to + 1);
      int wrapped = 0;

      // start at a random page and wrap around once
      while(found < 0) {
         if(getPageResource(page) != null) {
            found = page;
         } else if(++page > to) {
            if(wrapped != 0) {
               break;
            }

            page = from;
            ++wrapped;
         }
      }

      return found;
   }

   /**
    * Falls back to the whole range when the given one has no data, then prepares the page in mode
    * 3 and applies its lane flags.
    */
   public void selectTarget(int from, int to) {
      this.targetPage = this.findPageWithData(from, to);
      if(this.targetPage < 0) {
         this.targetPage = this.findPageWithData(0, 49);
      }

      this.preparePage(this.targetPage, 3, -1, -1);
      this.applyPageMode(this.targetPage);
   }

   /**
    * Conditions carry their type in the low ten bits and an argument above them. Type 16 compares
    * a stat with a target packed into the condition. Types not listed go to Scene.
    */
   public final boolean checkCondition(int condition) {
      int arg = condition >> 10;
      switch(condition & 1023) {
      case 8:
         return this.state2 > 3;
      case 9:
         return this.busy;
      case 10:
         return this.locked;
      case 11:
         if(this.previousId == 3 && this.previousId == arg) {
            return this.state2 != 11;
         }

         return this.previousId == arg;
      case 12:
         return this.animCounter > 0;
      case 13:
         return this.savedPages[this.currentPage] != null;
      case 14:
         return this.pageData[this.currentPage] != null;
      case 15:
         return getPageResource(this.currentPage) != null;
      case 16:
         return ResourceCache.getPixel(235, Action.decodeSlot(condition), 4) >= Action.decodeValue(condition);
      case 17:
         return this.hasCount;
      case 18:
         return this.isBookOpen(arg);
      case 19:
         return this.isPageUnlocked(arg);
      case 20: {
         int count = 0;

         // Type 20 is true when more than one of the first four flags is set, and only on
         // non-bonus pages.
         for(int i = 0; i < 4; ++i) {
            if(this.isFlagSet(i)) {
               ++count;
            }
         }

         return !this.bonusFlag && count > 1;
      }
      case 21:
         return this.isFlagSet(arg);
      case 22:
         return this.nextUnlockedPage(this.currentPage) >= 0;
      case 23:
         return this.currentRating != 0;
      case 24:
         return this.currentRating == 0;
      case 25:
         return this.pageItems != null;
      case 26:
         return this.hasSlotInfo;
      case 27:
         return this.currentRating == arg;
      case 28:
         return this.getPageRating(arg) > 0;
      case 29:
         return this.dirty;
      case 30:
         return LinkConfig.link != null && !LinkConfig.link.equals("none");
      default:
         return super.checkCondition(condition);
      }
   }

   public final byte[] getStoredPage(int page) {
      return this.pageData[page];
   }

   public final byte[] getSavedPage(int page) {
      return this.savedPages[page];
   }

   /**
    * Column 11 of the page row names the replay resource; a negative value means the page has
    * none.
    */
   public static byte[] getPageResource(int page) {
      int resource;
      if((resource = ResourceCache.getPixel(266, page, 11)) >= 0) {
         return ResourceCache.getBytes(resource);
      } else {
         return null;
      }
   }

   private int getPageRating(int page) {
      return this.stats[1 + page * 7];
   }

   /**
    * Returns page + 1 only when that page exists and is unlocked; locked pages are not skipped
    * over.
    */
   private int nextUnlockedPage(int page) {
      if(++page < 50 && this.isPageUnlocked(page)) {
         return page;
      } else {
         return -1;
      }
   }

   /**
    * Column 14 names the reward whose threshold must be reached; a negative value means the page
    * is always unlocked.
    */
   private boolean isPageUnlocked(int page) {
      int unlock;
      if((unlock = ResourceCache.getPixel(266, page, 14)) < 0) {
         return true;
      }

      int required = ResourceCache.getPixel(267, unlock, 3);
      return this.points >= required || this.isHeld(1);
   }

   /**
    * Column 1 of table 235 decides how value merges into column 4: mode 3 keeps the maximum, mode
    * 4 replaces, and any other mode adds. The sum is made in a long and capped at
    * Integer.MAX_VALUE, so a counter stops rising instead of wrapping.
    */
   private static void updateStat(int stat, int value) {
      int mode = ResourceCache.getPixel(235, stat, 1);
      long total = ResourceCache.getPixel(235, stat, 4);
      switch(mode) {
      case 3:
         if(value > total) {
            total = value;
         }
         break;
      case 4:
         total = value;
         break;
      default:
         total += value;
         break;
      }

      if(total > 2147483647L) {
         total = 2147483647L;
      }

      ResourceCache.setPixel(235, stat, 4, (int)total);
   }

   /**
    * Mode 1 or 2 marks busy and mode 3 locked. Mode 0 leaves the scene idle, which makes this a
    * player run: currentPage and bookKind are set, page counter 2 counts the start, the run uses
    * the choices in state 0 and 1 (with state 0 replaced by 0 on bonus pages), and recording
    * starts. targetPage is cleared first so that isIdle sees only the new mode.
    */
   private void setPage(int mode, int page) {
      this.targetPage = -1;
      this.busy = mode == 2 || mode == 1;
      this.locked = mode == 3;
      if(this.isIdle()) {
         this.currentPage = page;
         this.bookKind = ResourceCache.getPixel(266, page, 0);
         Texts.linkText(156, getBookTitle(this.currentPage));
         this.incrementPageStat(2, 1);
      }

      if(!this.isIdle()) {
         this.preparePage(page, mode, -1, -1);
      } else {
         int first = this.state[0];
         int second = this.state[1];
         if(ResourceCache.getPixel(266, page, 2) == 0) {
            first = 0;
         }

         this.preparePage(page, mode, first, second);
         this.racer.startRecording(this.currentPage);
      }

      this.applyPageMode(page);
   }

   /**
    * Page kind 4 sets racer flags 2, kind 5 sets 4, and all others -1. Page 6 refills racers with
    * 2048 energy, which fills both bars in paintHud.
    */
   private void applyPageMode(int page) {
      int kind = ResourceCache.getPixel(266, page, 0);
      int lanes = -1;
      if(kind == 4) {
         lanes = 2;
      } else if(kind == 5) {
         lanes = 4;
      }

      this.racer.setFlags(lanes);
      if(this.rival != null) {
         this.rival.setFlags(lanes);
      }

      if(page == 6) {
         this.racer.refillEnergy(2048);
         if(this.rival != null) {
            this.rival.refillEnergy(2048);
         }
      }

   }

   /**
    * Resets the per-run flags. For player runs on bonus pages, the items of all three goals become
    * available through achievedMask, and texts 142 and 143 take the page's columns 12 and 13.
    * minValue and maxValue come from the track's range table, or are -1 when the page has no
    * range.
    */
   public void preparePage(int page, int mode, int first, int second) {
      this.animCounter = 0;
      this.achievedMask = 0;
      this.saved = false;
      this.finished = false;
      this.locked = mode == 3;
      if(this.isIdle()) {
         int openBooks = 0;

         for(int i = 0; i < 6; ++i) {
            if(this.isBookOpen(i)) {
               openBooks |= 1 << i;
            }
         }

         this.bonusFlag = ResourceCache.getPixel(266, page, 2) == 0;
         if(this.bonusFlag) {
            this.achievedMask |= ResourceCache.getPixel(266, page, 10);
            this.achievedMask |= ResourceCache.getPixel(266, page, 9);
            this.achievedMask |= ResourceCache.getPixel(266, page, 8);
            Texts.linkText(142, ResourceCache.getPixel(266, page, 12));
            Texts.linkText(143, ResourceCache.getPixel(266, page, 13));
         }
      }

      int track = ResourceCache.getPixel(266, page, 1);
      int range = ResourceCache.getPixel(266, page, 7);
      int table = ResourceCache.getPixel(255, track, 11);
      if(range >= 0) {
         this.minValue = ResourceCache.getPixel(table, range, 0);
         this.maxValue = ResourceCache.getPixel(table, range, 1);
      } else {
         this.minValue = -1;
         this.maxValue = -1;
      }
   }

   /**
    * A book counts as open when any of its pages is unlocked.
    */
   private boolean isBookOpen(int book) {
      for(int i = 0; i < 50; ++i) {
         if(book == ResourceCache.getPixel(266, i, 2) && this.checkCondition(19 | i << 10)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Adds one to counter stat of the current page.
    */
   private void incrementPageStat(int stat, int value) {
      int index = this.currentPage * 7 + stat;
      ++this.stats[index];
   }

   /**
    * Prepares the texts for the page detail screen: title, thresholds 91-93, and the best score
    * when one exists. For non-bonus pages it also prepares the next reward and how many points it
    * needs (extraRows). The reward text type here is 2, 3 or 4, while addPoints uses 5, 6 or 7 for
    * the same columns.
    */
   private void openPage(int page) {
      this.selectedPage = page;
      this.bookType = ResourceCache.getPixel(266, page, 0);
      this.bonusFlag = ResourceCache.getPixel(266, page, 2) == 0;
      if(this.bonusFlag) {
         Texts.linkText(334, ResourceCache.getPixel(266, page, 15));
      }

      this.pageHint = ResourceCache.getPixel(266, page, 12);
      Texts.setText(28, Texts.getText(getBookTitle(page)));
      int bronze = ResourceCache.getPixel(266, page, 6);
      int silver = ResourceCache.getPixel(266, page, 5);
      int gold = ResourceCache.getPixel(266, page, 4);
      this.setThresholdText(91, this.bookType, bronze);
      this.setThresholdText(92, this.bookType, silver);
      this.setThresholdText(93, this.bookType, gold);
      int best = this.getBestScore(page);
      this.hasCount = best > 0;
      if(this.hasCount) {
         Texts.setValue(9, this.formatScore(this.bookType, best));
      }

      this.extraRows = 0;
      this.hasSlotInfo = false;
      int next;
      if(!this.bonusFlag && (next = this.findNextReward()) >= 0) {
         this.extraRows = getRewardPoints(next) - this.points;
         int bonusType = -1;
         String bonusValue = "";
         this.hasSlotInfo = true;
         int bonusPage;
         if((bonusPage = ResourceCache.getPixel(267, next, 0)) > 0) {
            int book = ResourceCache.getPixel(266, bonusPage, 2);
            int level = ResourceCache.getPixel(266, bonusPage, 3);
            if(bonusPage == 21) {
               level = 6;
            }

            bonusType = 2;
            bonusValue = Texts.getText(ResourceCache.getPixel(152, book, 0)) + "-" + level;
         }

         int bonusFlagIndex;
         if((bonusFlagIndex = ResourceCache.getPixel(267, next, 1)) > 0) {
            int textId = ResourceCache.getPixel(263, bonusFlagIndex, 0);
            bonusType = 3;
            bonusValue = Texts.getText(textId);
         }

         int bonusUnlock;
         if((bonusUnlock = ResourceCache.getPixel(267, next, 2)) > 0) {
            int textId = ResourceCache.getPixel(234, bonusUnlock, 0);
            bonusType = 4;
            bonusValue = Texts.getText(textId);
         }

         Texts.setValue(bonusType, bonusValue);
         Texts.linkText(29, bonusType);
      }

   }

   /**
    * goal 0, 1 and 2 read columns 10, 9 and 8, the same columns evaluateResult uses for the
    * bronze, silver and gold items. A mask of -1 shows every required item.
    */
   private Widget buildBonusRow(int goal, int mask) {
      int items = ResourceCache.getPixel(266, this.currentPage, 10 - goal) & mask;
      Widget row;
      (row = new Widget()).readAttributes(205, 50);

      for(int i = 0; i < 12; ++i) {
         if((items >> i & 1) != 0) {
            Widget icon;
            (icon = new Widget()).readAttributes(205, 55);
            icon.setResourceId(ResourceCache.packRef(10, i));
            row.addChild(icon);
         }
      }

      return row;
   }

   /**
    * Maps the page kind from column 0 to its title text id; unknown kinds give -1.
    */
   private static int getBookTitle(int page) {
      switch(ResourceCache.getPixel(266, page, 0)) {
      case 0:
         return 39;
      case 1:
         return 38;
      case 2:
         return 40;
      case 3:
         return 41;
      case 4:
         return 42;
      case 5:
         return 43;
      default:
         return -1;
      }
   }

   /**
    * Ends a racer once it passes maxValue while its recording is still running. The player racer
    * in a player run is rated here once (saved), and the racer then rides out on the tracker.
    * Returns whether this happened.
    */
   private boolean stepRacer(Racer runner) {
      if(!runner.isRecordEnded() && runner.distanceTo(this.maxValue) < 0) {
         runner.finish();
         if(this.isIdle() && !this.saved && runner == this.racer) {
            this.evaluateResult(-1, runner);
            this.saved = true;
         }

         runner.rideOut(this.tracker);
         return true;
      } else {
         return false;
      }
   }

   private int getBestScore(int page) {
      return this.stats[page * 7 + 3];
   }

   /**
    * Timed values are multiplied by 60 (61440/1024) before formatTime.
    */
   private String formatScore(int kind, int value) {
      if(isTimed(kind)) {
         return Texts.formatTime(value * 61440 >> 10);
      } else {
         return String.valueOf(value);
      }
   }

   /**
    * A value of 0 means there is no threshold and gives an empty text. Timed texts have their last
    * character replaced by 0.
    */
   private void setThresholdText(int textId, int kind, int value) {
      if(value == 0) {
         Texts.setText(textId, "");
      } else {
         String text = this.formatScore(kind, value);
         if(isTimed(kind)) {
            text = text.substring(0, text.length() - 1) + "0";
         }

         Texts.setText(textId, text);
      }
   }

   /**
    * A flag counts as set when its bit is in flagMask, or whenever isHeld(1) is true.
    */
   private boolean isFlagSet(int flag) {
      return (this.flagMask & 1 << flag) != 0 || this.isHeld(1);
   }

   /**
    * Order matters: counters and pages are loaded before the sound set and timer. The table load
    * must come before layoutButtons and the fontData lookup that paintHud relies on.
    */
   public void resetGame() {
      this.resetCounters();
      this.loadPages();
      this.sound.setSoundSet(284);
      this.resetTimer();
      MathUtil.setSeed((int)System.currentTimeMillis());
      ResourceCache.loadCurrentTable(201);
      this.fontData = ResourceCache.getBytes(9);
      this.layoutButtons();
   }

   /**
    * A full reset sets state slots 0 and 1 to 0 and slots 2 and 4 to 1; slot 4 enables the resume
    * prompts and slot 2 shows the layer-1 racer.
    */
   public final void resetState(boolean full) {
      super.resetState(full);
      if(full) {
         this.setState(0, 0);
         this.setState(1, 0);
         this.setState(2, 1);
         this.setState(4, 1);
      }

   }

   /**
    * Reads the layout savePages writes: a short, 350 stat ints, a short count, and for each entry
    * an int marker, an unsigned byte page, an int length and that many bytes. With no record,
    * stats stay zero and every page has no replay.
    */
   private void loadPages() {
      this.stats = new int[350];
      this.pageData = new byte[50][];
      DataInputStream stream;
      if((stream = ResourceCache.openRecordStream(2)) != null) {
         try {
            // The leading short (the page count savePages writes) is read but not checked.
            stream.readUnsignedShort();
            ResourceCache.readIntArray(stream, this.stats);
            int count = stream.readUnsignedShort();

            for(int i = 0; i < count; ++i) {
               // record marker
               stream.readInt();
               int page = stream.readUnsignedByte();
               byte[] data = new byte[stream.readInt()];
               ResourceCache.readFully(stream, data);
               this.pageData[page] = data;
            }
         } catch (Exception e) {
            return;
         } finally {
            ResourceCache.closeInput(stream);
         }
      }
   }

   /**
    * Defaults are flag 0 and slots 0, 1, 4 and 8, with no points. The saved masks are OR-ed on
    * top, so defaults can't be lost. points is 0 here, so the OR stores the read value.
    */
   private void resetCounters() {
      this.flagMask = 1;
      this.unlockedMask = 0;
      this.unlockedMask |= 1;
      this.unlockedMask |= 2;
      this.unlockedMask |= 16;
      this.unlockedMask |= 256;
      this.points = 0;
      DataInputStream stream;
      if((stream = ResourceCache.openRecordStream(1)) != null) {
         try {
            this.unlockedMask |= stream.readInt();
            this.flagMask |= stream.readInt();
            this.points |= stream.readInt();
            int statCount;
            // A stat count other than 28 skips its 4-byte values. The achievement count likewise
            // skips one byte each when it is not 24.
            if((statCount = stream.readUnsignedShort()) != 28) {
               ResourceCache.skipFully(stream, statCount << 2);
            } else {
               for(int i = 0; i < statCount; ++i) {
                  ResourceCache.setPixel(235, i, 4, stream.readInt());
               }
            }

            int achievementCount;
            if((achievementCount = stream.readUnsignedShort()) != 24) {
               ResourceCache.skipFully(stream, achievementCount);
            } else {
               for(int i = 0; i < achievementCount; ++i) {
                  ResourceCache.setPixel(272, i, 5, stream.readByte());
               }
            }
         } catch (Exception e) {
            return;
         } finally {
            ResourceCache.closeInput(stream);
         }
      } else {
         // Without a record, all 28 stats and 24 achievements start at 0.
         for(int i = 0; i < 28; ++i) {
            ResourceCache.setPixel(235, i, 4, 0);
         }

         for(int i = 0; i < 24; ++i) {
            ResourceCache.setPixel(272, i, 5, 0);
         }
      }

   }

   /**
    * Enters the main menu scene and refreshes the size-dependent label value.
    */
   public void showMenu() {
      this.changeState(8);
      this.enterScene(6, 1);
      this.updateLabels();
   }

   /**
    * Sets column 18 of row 26 in table 205 to frameWidth scaled from 20 at 480 px; for example, 10
    * at 240 px.
    */
   private void updateLabels() {
      if(ResourceCache.hasEntry(205)) {
         ResourceCache.setPixel(205, 26, 18, this.frameWidth * 20 / 480);
      }

   }

   /**
    * Writes the layout resetCounters reads: the masks, the points, 28 stat values and 24
    * achievement bytes. Values above 127 are stored as 127 so they fit in a signed byte.
    */
   private void saveFlags() {
      if(ResourceCache.isFullyLoaded()) {
         ByteArrayOutputStream stream = new ByteArrayOutputStream(140);
         DataOutputStream output = new DataOutputStream(stream);

         try {
            output.writeInt(this.unlockedMask);
            output.writeInt(this.flagMask);
            output.writeInt(this.points);
            output.writeShort(28);

            for(int i = 0; i < 28; ++i) {
               output.writeInt(ResourceCache.getPixel(235, i, 4));
            }

            output.writeShort(24);

            for(int i = 0; i < 24; ++i) {
               output.writeByte(Math.min(ResourceCache.getPixel(272, i, 5), 127));
            }
         } catch (Exception e) {
         } finally {
            ResourceCache.closeOutput(output);
         }

         this.storeBytes(1, stream.toByteArray());
      }

   }

   /**
    * Writes the layout loadPages reads. size is only the initial capacity; ByteArrayOutputStream
    * grows if it is too small.
    */
   private void savePages() {
      if(ResourceCache.isFullyLoaded() && this.stats != null) {
         int size = 1 + (this.stats.length << 2);
         ++size;

         for(int i = 0; i < 50; ++i) {
            if(this.pageData[i] != null) {
               size += this.pageData[i].length + 5 + 4;
            }
         }

         ByteArrayOutputStream stream = new ByteArrayOutputStream(size);
         DataOutputStream output = new DataOutputStream(stream);

         try {
            output.writeShort(50);
            int length = this.stats.length;

            for(int i = 0; i < length; ++i) {
               output.writeInt(this.stats[i]);
            }

            int count = 0;

            for(int i = 0; i < 50; ++i) {
               if(this.pageData[i] != null) {
                  ++count;
               }
            }

            output.writeShort(count);

            for(int i = 0; i < 50; ++i) {
               if(this.pageData[i] != null) {
                  // Each entry begins with a fixed int marker, which loadPages reads and discards.
                  output.writeInt(1313822035);
                  output.writeByte(i);
                  output.writeInt(this.pageData[i].length);
                  output.write(this.pageData[i]);
               }
            }
         } catch (Exception e) {
         } finally {
            ResourceCache.closeOutput(output);
         }

         this.storeBytes(2, stream.toByteArray());
      }

   }

   /**
    * True only for a run the player drives: not busy, not locked, and no automatic page.
    */
   public final boolean isIdle() {
      return !this.busy && !this.locked && this.targetPage < 0;
   }

   /**
    * Draws count characters as line glyphs, with sizes and positions in 1/1024 pixel; each
    * character advances 1.5 glyph widths. Anchor bit 1 centres horizontally and 8 right-aligns;
    * bit 2 centres vertically and 32 bottom-aligns. Example: three glyphs 6144 wide span
    * 3*6144*1.5 - 3072 = 24576, so centring moves the pen 12 px left.
    */
   private void drawText(Canvas2 g, char[] text, int count, int width, int height, int x, int y, int anchor) {
      // glyph points lie on a 3x3 grid scaled to the glyph size
      for(int i = 0; i < 3; ++i) {
         // i * width >> 11 gives 0, half and full width; for 6144 that is 0, 3 and 6 px.
         int offset = i * width >> 11;
         this.glyphX[i] = offset;
         this.glyphX[i + 3] = offset;
         this.glyphX[i + 6] = offset;
      }

      for(int i = 0; i < 3; ++i) {
         int offset = i * height >> 11;
         this.glyphY[i * 3] = offset;
         this.glyphY[i * 3 + 1] = offset;
         this.glyphY[i * 3 + 2] = offset;
      }

      int advance = width * 1536 >> 10;
      int penX = x << 10;
      int penY = y << 10;
      if((anchor & 1) != 0) {
         penX -= (count * width * 1536 >> 10) - (advance - width) >> 1;
      } else if((anchor & 8) != 0) {
         penX -= (count * width * 1536 >> 10) - (advance - width);
      }

      if((anchor & 2) != 0) {
         penY -= height >> 1;
      } else if((anchor & 32) != 0) {
         penY -= height + 1;
      }

      for(int i = 0; i < count; ++i) {
         this.drawGlyph(g, text[i], penX >> 10, penY >> 10);
         penX += advance;
      }

   }

   private void drawGlyph(Canvas2 g, char c, int x, int y) {
      int start = 0;
      int end = 0;
      switch(c) {
      case '+':
         start = 242;
         end = 245;
         break;
      case ',':
      case '-':
         start = 246;
         end = 247;
         break;
      case '.':
         start = 240;
         end = 241;
         break;
      case '0':
         start = 102;
         end = 109;
         break;
      case '1':
         start = 64;
         end = 69;
         break;
      case '2':
         start = 190;
         end = 199;
         break;
      case '3':
         start = 200;
         end = 207;
         break;
      case '4':
         start = 208;
         end = 213;
         break;
      case '5':
         start = 138;
         end = 147;
         break;
      case '6':
         start = 214;
         end = 223;
         break;
      case '7':
         start = 224;
         end = 227;
         break;
      case '8':
         start = 8;
         end = 17;
         break;
      case '9':
         start = 228;
         end = 235;
         break;
      case ':':
         start = 236;
         end = 239;
         break;
      case 'A':
      case 'a':
         start = 0;
         end = 7;
         break;
      case 'B':
      case 'b':
         start = 8;
         end = 17;
         break;
      case 'C':
      case 'c':
         start = 18;
         end = 23;
         break;
      case 'D':
      case 'd':
         start = 24;
         end = 33;
         break;
      case 'E':
      case 'e':
         start = 34;
         end = 41;
         break;
      case 'F':
      case 'f':
         start = 42;
         end = 47;
         break;
      case 'G':
      case 'g':
         start = 48;
         end = 57;
         break;
      case 'H':
      case 'h':
         start = 58;
         end = 63;
         break;
      case 'I':
      case 'i':
         start = 64;
         end = 69;
         break;
      case 'J':
      case 'j':
         start = 70;
         end = 75;
         break;
      case 'K':
      case 'k':
         start = 76;
         end = 83;
         break;
      case 'L':
      case 'l':
         start = 84;
         end = 87;
         break;
      case 'M':
      case 'm':
         start = 88;
         end = 95;
         break;
      case 'N':
      case 'n':
         start = 96;
         end = 101;
         break;
      case 'O':
      case 'o':
         start = 102;
         end = 109;
         break;
      case 'P':
      case 'p':
         start = 110;
         end = 117;
         break;
      case 'Q':
      case 'q':
         start = 118;
         end = 127;
         break;
      case 'R':
      case 'r':
         start = 128;
         end = 137;
         break;
      case 'S':
      case 's':
         start = 138;
         end = 147;
         break;
      case 'T':
      case 't':
         start = 148;
         end = 151;
         break;
      case 'U':
      case 'u':
         start = 152;
         end = 157;
         break;
      case 'V':
      case 'v':
         start = 158;
         end = 165;
         break;
      case 'W':
      case 'w':
         start = 166;
         end = 173;
         break;
      case 'X':
      case 'x':
         start = 174;
         end = 177;
         break;
      case 'Y':
      case 'y':
         start = 178;
         end = 183;
         break;
      case 'Z':
      case 'z':
         start = 184;
         end = 189;
         break;
      default:
         break;
      }

      // each glyph is a list of line segments between grid points
      while(start < end) {
         byte from = this.fontData[start++];
         byte to = this.fontData[start++];
         g.drawLine(this.glyphX[from] + x, this.glyphY[from] + y, this.glyphX[to] + x, this.glyphY[to] + y);
      }

   }

   /**
    * True when updateSpeedCap is below 1331 or the recording has ended; false when there is no
    * racer.
    */
   public final boolean isStationary() {
      Racer player;
      if((player = this.racer) != null) {
         return player.updateSpeedCap() < 1331 || player.isRecordEnded();
      } else {
         return false;
      }
   }

   /**
    * Draws the run HUD only for player runs. It applies the shake, then the timer or the rolling
    * score, combo popups, energy bars, buttons, the trick queue and the trick pad.
    * pushOrigin/popOrigin keep the shake offset local.
    */
   public final void paintHud(Canvas2 g) {
      if(this.isIdle()) {
         g.pushOrigin();
         if(this.state2 == 9) {
            Racer player;
            if((player = this.racer).getState() == 2) {
               if(this.shakeAmount > 0) {
                  // The amplitude is 5*shakeAmount/256 px. 255 gives 4 px, and with a decay of 8
                  // per frame the shake lasts about 32 frames.
                  int shake = 5 * this.shakeAmount >> 8;
                  g.translate(MathUtil.nextRandom(-shake, shake), MathUtil.nextRandom(-shake, shake));
                  this.shakeAmount -= 8;
               }
            } else {
               this.shakeAmount = 0;
            }

            Racer scorer = this.racer;
            if(isTimed(this.bookKind)) {
               char[] time = Texts.formatTime(scorer.getDistance() * 61440 >> 10).toCharArray();
               g.setColor(-1);
               this.drawText(g, time, time.length, this.glyphSize, this.glyphSize, this.centerX, 5, 17);
            } else {
               int score;
               if((score = scorer.getTotalDist()) != this.lastFrame) {
                  // keep the old digits to roll them out
                  this.lastFrame = score;
                  this.scrollStep = 0;
                  char[] previous = this.drawFrame;
                  this.drawFrame = this.textA;
                  this.prevCharCount = this.charCount;
                  this.textA = previous;
                  // toDigits writes digits right-aligned; the copy moves them to the front.
                  this.charCount = toDigits(score, this.textA);
                  System.arraycopy(this.textA, 9 - this.charCount, this.textA, 0, this.charCount);
                  // When the digit count grows, the old digits shift right and blanks fill the
                  // front so the columns line up. When it shrinks, the front of the old buffer is
                  // blanked.
                  if(this.prevCharCount != this.charCount) {
                     int added;
                     if((added = this.charCount - this.prevCharCount) > 0) {
                        System.arraycopy(this.drawFrame, 9 - this.prevCharCount, this.drawFrame, added, this.prevCharCount);

                        for(int i = 0; i < added; ++i) {
                           this.drawFrame[i] = '\u00ff';
                        }
                     } else {
                        for(int i = 0; i < this.charCount; ++i) {
                           this.drawFrame[i] = '\u00ff';
                        }
                     }
                  }
               }

               g.setColor(-1);
               if(this.scrollStep >= 1024) {
                  this.drawText(g, this.textA, this.charCount, this.glyphSize, this.glyphSize, this.centerX, 5, 17);
               } else {
                  // Drawing zero characters only sets the glyph grid for glyphSize, which the
                  // drawGlyph calls below need.
                  this.drawText(g, this.textA, 0, this.glyphSize, this.glyphSize, 0, 0, 0);
                  int left = (this.centerX << 10) - ((this.charCount * this.glyphSize * 1536 >> 10) - (this.glyphSize >> 1) >> 1);
                  int advance = this.glyphSize * 1536 >> 10;
                  int rowHeight = advance >> 10;
                  g.pushClip();
                  g.setClip(left >> 10, 5, this.charCount * advance >> 10, this.glyphSize >> 10);
                  // Each digit starts rolling 1024/charCount later than the one to its left. The
                  // new digit sits one row below the old one, and both slide up inside the clip.
                  // scrollStep grows by 128 per frame, so a roll takes eight frames.
                  int delay = 1024 / this.charCount;

                  for(int i = 0; i < this.charCount; ++i) {
                     int x = left + i * advance >> 10;
                     int y = MathUtil.clamp(rowHeight * (1024 - this.scrollStep - i * delay) / 341, 0, rowHeight) + (5 - rowHeight);
                     this.drawGlyph(g, this.drawFrame[i], x, y);
                     this.drawGlyph(g, this.textA[i], x, y + rowHeight);
                  }

                  g.popClip();
                  this.scrollStep += 128;
               }

               g.setColor(-1);
               int combo;
               if((combo = scorer.getPoints()) > 0) {
                  if(combo != this.lastLevel) {
                     this.lastLevel = combo;
                     this.levelChars = toDigits(combo, this.textB);
                     System.arraycopy(this.textB, 9 - this.levelChars, this.textB, 0, this.levelChars);
                  }

                  int comboY = 5 + ((this.glyphSize >> 10) + 4);
                  g.setColor(-16724746);
                  this.drawText(g, this.textB, this.levelChars, this.glyphSizeSmall, this.glyphSizeSmall, this.centerX, comboY, 17);
                  int popupY = comboY + ((this.glyphSizeSmall >> 10) + 4);
                  int popupCount = scorer.getSegmentCount();
                  int popupStart = scorer.getSegmentHead();
                  char[][] popupTexts = scorer.getSegmentBuffer();
                  int[] popupLevels = scorer.getSegmentTimers();

                  for(int i = 0; i < popupCount; ++i) {
                     // Popups live in a three-slot ring that starts at the head.
                     int slot = (popupStart + i) % 3;
                     char[] text = popupTexts[slot];
                     int level;
                     int size;
                     // Popup size by level: -1 is normal size, 0 is one pixel smaller, and higher
                     // levels grow by (3 + 2*level)/3, so level 1 is 5/3 of normal.
                     if((level = popupLevels[slot]) == -1) {
                        size = this.glyphSize;
                     } else if(level == 0) {
                        size = this.glyphSize - 1024;
                     } else {
                        size = this.glyphSize * (3 + level * 2) / 3;
                     }

                     g.setColor(this.colors[level < 0 ? 0 : (level > 3 ? 3 : level)]);
                     this.drawText(g, text, text.length, size, size, this.centerX, popupY, 17);
                  }

                  scorer.advanceSegments();
               }
            }

            if(!this.saved) {
               g.setColor(-1);
               if((player.getFlags() & 1) != 0) {
                  Rect frame = this.pageFrame;
                  g.pushClip();
                  g.setColor(-1);
                  int energy = this.racer.getEnergy();
                  int gain = this.racer.getPendingEnergy();
                  int barWidth = ResourceCache.getTableWidthAt(2);
                  int leftX = frame.left + (frame.getWidth() * 200 >> 10);
                  int leftStart = leftX + barWidth + 1;
                  int midX = frame.getCenterX() - barWidth / 2 - 1;
                  int midStart = midX + barWidth + 1;
                  // span is the gap between the left and middle buttons minus 2, so each bar fits
                  // between two buttons.
                  int span = midX - leftX - barWidth - 2;
                  int leftEnd = leftStart + span;
                  int midEnd = midStart + span;
                  // Energy covers two bars of 1024 each. Example: energy 1536, pending 256 and
                  // span 100: the first bar is full, and the second has 50 px filled plus 25 px of
                  // pending gain, with the rest empty.
                  int firstFull = MathUtil.clamp(energy, 0, 1024);
                  int secondFull = MathUtil.clamp(energy, 1024, 2048) - 1024;
                  int firstGain = MathUtil.clamp(energy + gain, firstFull, 1024) - firstFull;
                  int filled = firstFull * span >> 10;
                  drawBar(g, 5, 2, leftStart, this.buttonY, filled);
                  int cursor = leftStart + filled;
                  if(firstGain > 0) {
                     int gained = firstGain * span >> 10;
                     drawBar(g, 5, 1, cursor, this.buttonY, gained);
                     cursor += gained;
                  }

                  drawBar(g, 5, 0, cursor, this.buttonY, leftEnd - cursor);
                  int secondGain = MathUtil.clamp(energy + gain, secondFull, 2048) - secondFull - 1024;
                  filled = secondFull * span >> 10;
                  drawBar(g, 5, 2, midStart, this.buttonY, filled);
                  cursor = midStart + filled;
                  if(secondGain > 0) {
                     int gained = secondGain * span >> 10;
                     drawBar(g, 5, 1, cursor, this.buttonY, gained);
                     cursor += gained;
                  }

                  drawBar(g, 5, 0, cursor, this.buttonY, midEnd - cursor);
                  Rect button = this.buttons[0];
                  g.drawTile(2, button.getCenterX(), button.getCenterY(), this.getButtonState(0), 3);
                  button = this.buttons[1];
                  g.drawTile(3, button.getCenterX(), button.getCenterY(), this.getButtonState(1), 3);
                  button = this.buttons[2];
                  g.drawTile(4, button.getCenterX(), button.getCenterY(), this.getButtonState(2), 3);
                  g.setClip(0, 0, this.width, this.height);
                  g.popClip();
                  if(this.racer.queueCount > 0) {
                     int iconWidth = ResourceCache.getTableWidthAt(8);
                     int iconY = this.buttonY - 5 - iconWidth;
                     // Icons are centred with 4 px gaps: total = n*w + (n-1)*4.
                     int total = this.racer.queueCount * iconWidth + (this.racer.queueCount - 1 << 2);
                     int iconX = this.centerX - (total - iconWidth >> 1);

                     for(int i = 0; i < this.racer.queueCount; ++i) {
                        g.drawFrame(8, iconX + i * (iconWidth + 4) - 1, iconY, this.racer.pendingSlots[(this.racer.queueHead + i) % 3]);
                     }
                  }

                  if(this.racer.getPickState() == 1) {
                     g.pushClip();
                     // The trick slot index is trickLevel*4 plus the pad button offset, drawn on
                     // pad buttons 3 to 6.
                     this.drawButton(g, this.racer.trickLevel << 2, 3);
                     this.drawButton(g, (this.racer.trickLevel << 2) + 1, 4);
                     this.drawButton(g, (this.racer.trickLevel << 2) + 2, 5);
                     this.drawButton(g, (this.racer.trickLevel << 2) + 3, 6);
                     g.popClip();
                  }
               }
            }
         }

         g.popOrigin();
      }

   }

   /**
    * During the intro the viewport is filled first. Overlay screens get a black fill, bitmap 274
    * and a tinted content area. Other screens draw bitmap 274 only inside the title and soft-key
    * bounds. Screens 12 and 6 then add their sprites.
    */
   protected final void paintOverlay(Canvas2 g, Widget screen, int id) {
      if(this.state2 <= 7) {
         int previous = g.setColor(id == 0 ? -1 : -9408411);
         g.fillRect(this.viewport.left, this.viewport.top, this.viewport.getWidth(), this.viewport.getHeight());
         g.setColor(previous);
      }

      if(isOverlayScreen(screen)) {
         Rect bounds = screen.getBounds();
         int left = bounds.left;
         int top = bounds.top;
         int width = bounds.getWidth();
         int height = bounds.getHeight();
         g.setColor(-16777216);
         g.fillRect(left, top, width, height);
         g.setColor(-1);
         g.drawBitmap(274, this.screenRect.getCenterX(), this.screenRect.getCenterY(), 3);
         Widget title = screen.findMatching(6, 1);
         Widget softKeys = screen.findByViewId(10);
         int x1 = left;
         int y1 = top;
         int x2 = left + width;
         int y2 = top + height;
         if(title != null) {
            y1 = title.getBounds().bottom;
         }

         if(softKeys != null) {
            Rect keyBounds = softKeys.getBounds();
            int dock;
            // The content area leaves out the title and the soft-key bar on whichever side it is
            // docked.
            if(((dock = softKeys.getGravity()) & 4) != 0) {
               x1 = keyBounds.right;
            } else if((dock & 8) != 0) {
               x2 = keyBounds.left;
            } else if((dock & 16) != 0) {
               y1 = keyBounds.bottom;
            } else if((dock & 32) != 0) {
               y2 = keyBounds.top;
            }
         }

         g.setColor(-1620021147);
         g.fillRect(x1, y1, x2 - x1, y2 - y1);
      } else {
         Widget title;
         if((title = screen.findMatching(6, 1)) != null) {
            Rect bounds = title.getBounds();
            g.setColor(-1);
            g.pushClip();
            if(g.clipToRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight())) {
               g.drawBitmap(274, this.screenRect.getCenterX(), this.screenRect.getCenterY(), 3);
            }

            g.popClip();
         }

         Widget softKeys;
         if((softKeys = screen.findByViewId(10)) != null) {
            Rect bounds = softKeys.getBounds();
            g.setColor(-1);
            g.pushClip();
            if(g.clipToRect(bounds.left, bounds.top, bounds.getWidth(), bounds.getHeight())) {
               g.drawBitmap(274, this.screenRect.getCenterX(), this.screenRect.getCenterY(), 3);
            }

            g.popClip();
         }
      }

      g.setColor(-1);
      if(id == 12) {
         int image = iconIds[this.selectedSlot];
         int height = ResourceCache.getHeight(image);
         // The slot image sits at three quarters of the centre x and two fifths of the height,
         // with sprite 176 drawn near its lower edge.
         int x = this.screenRect.getCenterX() * 3 / 4 - ResourceCache.getWidth(image) / 2;
         int y = this.screenRect.top + ((this.screenRect.getHeight() << 1) / 5 - height / 2);
         g.drawSprite(176, x, y + height - height / 6);
         g.drawSprite(image, x, y);
      }

      if(id == 6) {
         g.drawSprite(177, this.screenRect.left, this.screenRect.top);
      }

   }

   /**
    * Roots 5, 7, 11, 13 and 15 are overlays. onTick does not step the simulation while one of them
    * is the root.
    */
   private static boolean isOverlayScreen(Widget screen) {
      if(screen == null) {
         return false;
      }

      int id = screen.getRootId();
      return id == 5 || id == 7 || id == 11 || id == 13 || id == 15;
   }

   protected final void paintWidget(Canvas2 g, Widget screen) {
   }

   /**
    * Unavailable slots draw frame 9. Available ones use frame 6 when their counter is 0 or less
    * and 7 otherwise.
    */
   private void drawButton(Canvas2 g, int item, int button) {
      int frame;
      int variant;
      if(this.isSlotAvailable(item)) {
         frame = this.racer.counters[item] <= 0 ? 6 : 7;
         variant = item;
      } else {
         frame = 9;
         variant = 0;
      }

      Rect bounds = this.buttons[button];
      g.drawFrame(frame, bounds.left, bounds.top, variant);
   }

   /**
    * Button b is fully lit (2) when energy reaches b*1024, or shown as pending (1) when pending
    * energy does. Button 0 is therefore always lit while a trick can start and none is being
    * picked.
    */
   private int getButtonState(int button) {
      if(this.racer.canStartTrick() && !this.racer.isPickingTrick()) {
         int threshold = button << 10;
         if(this.racer.getEnergy() >= threshold) {
            return 2;
         }

         if(this.racer.getPendingEnergy() >= threshold) {
            return 1;
         }
      }

      return 0;
   }

   /**
    * Tiles frames from x across width inside a clip, so the last tile is cut at the bar's end.
    */
   private static void drawBar(Canvas2 g, int image, int frame, int x, int y, int width) {
      int tileWidth = ResourceCache.getTableWidthAt(image);
      int tileHeight = ResourceCache.getTableHeightAt(image);
      g.pushClip();
      if(g.clipToRect(x, y, width, tileHeight)) {
         int end = x + width;

         for(; x < end; x += tileWidth) {
            g.drawFrame(image, x, y, frame);
         }
      }

      g.popClip();
   }

   /**
    * Kinds 0 and 1 are timed; all others are scored.
    */
   public static boolean isTimed(int kind) {
      switch(kind) {
      case 0:
      case 1:
         return true;
      default:
         return false;
      }
   }

   /**
    * Example: 305 fills digits[6..8] with '3', '0', '5' and returns 3; 0 gives '0' and a count of
    * 1.
    */
   private static int toDigits(int value, char[] digits) {
      // writes the digits right-aligned into a nine-character buffer
      int count = 1;

      for(int i = 8; i >= 0; --i) {
         digits[i] = (char)(48 + value % 10);
         if((value /= 10) <= 0) {
            break;
         }

         ++count;
      }

      return count;
   }

   /**
    * During a run, the right soft key pauses through action 36 before Scene handles the other
    * input.
    */
   public final void processActions() {
      if((this.state2 == 9 || this.state2 == 10) && this.consumePressed(KEY_SOFT_RIGHT)) {
         this.applyAction(36);
      }

      super.processActions();
   }

   public static GameThread getInstance() {
      return (GameScreen2)GameThread.createInstance("game3d.Game3d");
   }

   /**
    * Maps the focused view id to the container that holds it, and falls back to the screen when
    * that container is missing.
    */
   protected final Widget pickWidgetFrom(Widget screen, Widget focused) {
      Widget target = screen;
      switch(focused.getViewId()) {
      case 6:
      case 9:
         target = screen.findMatching(5, -1);
         break;
      case 15:
      case 42:
         target = screen.findMatching(12, -1);
         break;
      case 24:
      case 29:
         target = screen.findMatching(22, -1);
         break;
      case 27:
      case 28:
         target = screen.findMatching(22, -1);
         break;
      case 36:
         target = screen.findMatching(35, -1);
         break;
      case 49:
      case 51:
      case 56:
         target = screen.findMatching(48, -1);
         break;
      case 67:
      case 68:
      case 79:
         target = screen.findMatching(66, -1);
         break;
      case 69:
      case 70:
      case 71:
         target = screen.findMatching(68, -1);
         break;
      case 76:
         target = screen.findMatching(79, -1);
         break;
      case 77:
      case 78:
         target = screen.findMatching(76, -1);
         break;
      default:
         break;
      }

      if(target == null) {
         return screen;
      } else {
         return target;
      }
   }

   /**
    * Screen 12 uses container 11; all others use 10.
    */
   protected final Widget pickWidget(Widget screen) {
      if(screen.getRootId() == 12) {
         return screen.findMatching(11, -1);
      } else {
         return screen.findMatching(10, -1);
      }
   }

   /**
    * Menu 1 maps to 14 and every other menu to 13.
    */
   protected final int mapCode(int menu) {
      switch(menu) {
      case 1:
         return 14;
      default:
         return 13;
      }
   }
}
