/*
 * Runs a pseudo-3D racing game in a 96 by 65 pixel area. The flow is a difficulty menu, then a
 * loading screen that builds the track in steps while two portraits exchange lines, then a race
 * against a rival and a slower car over two tracks per difficulty, then a results screen and a
 * fireworks ending. update(dt) advances whatever `state` selects and paintScreen draws it; both
 * are synchronized, and key handlers only set flags that update reads. Per-segment arrays for
 * heading, height and items plus a section table of lane types are filled by buildTrack and read
 * by both updateCar and drawRoad.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * One instance serves every screen. init must run before start, start opens the difficulty menu,
 * and every later screen change goes through changeState and the loading state 0 before reaching
 * its target.
 */
public class RaceCanvas extends BaseCanvas {
  private GameHost host;
  /**
   * Set when the player backs out of the menu or the run ends in keyDown; read through isFinished.
   */
  private boolean finished = false;
  /**
   * Clock reading in hundredths of a second, computed as 100 * (minutes * 60 + seconds) + millis /
   * 10, at which the rival finished. On track 2 updateCar keeps the rival braking while the clock
   * is still below it.
   */
  private int rivalTime;
  /**
   * Race clock split over three fields that updateClock carries between. loadStep clears them only
   * before track 1, so on track 2 the clock keeps counting from the first race's total, and
   * getScore reports both tracks together.
   */
  private int millis;
  private int seconds;
  private int minutes;
  /**
   * Copies of minutes and seconds taken before updateClock advances them, so drawClock can repaint
   * the digits only on frames where they changed.
   */
  private int shownSeconds;
  private int shownMinutes;
  /**
   * Gap to the rival in hundredths of a second, positive while the player leads. At the finish a
   * zero is replaced by 1 or -1, so its sign always tells the result.
   */
  private int timeDiff;
  private boolean instructionsDrawn;
  private boolean textScrolling;
  /**
   * Set by changeState and while a portrait slides; drawLoading clears it after painting the race
   * loading screen, and the next loading step waits for that.
   */
  private boolean facesMoving;
  /**
   * True when this race raised unlockedLevels; results and the ending then add an extra line.
   */
  private boolean newUnlock = false;
  private boolean newRecord;
  /**
   * Difficulty at which track 2 was last lost, or 0; getIntroText uses it to pick the rival's
   * line.
   */
  private int lostLevel;
  /**
   * Requests a full background repaint on the next loading frame; onShow sets it when the canvas
   * returns mid-loading without portrait images.
   */
  private boolean fullRedraw = false;
  private Font messageFont;
  /**
   * Wrapped text buffer of at most 80 lines, parallel to lineTexts; each entry is a style code for
   * setTextColor.
   */
  private int[] lineStyles = new int[80];
  private int textWidth;
  private int textHeight;
  private int lineCount = 0;
  private String[] lineTexts = new String[80];
  private int lineStart = 0;
  /**
   * Number of lineHeight rows that fit in textHeight, computed by initText; more lines than this
   * makes drawText scroll.
   */
  private int visibleLines = 2;
  /**
   * Milliseconds scrolled so far and in total. scrollLength is 0 when all lines fit, and scrollPos
   * equal to scrollLength marks the text as fully shown, which keyDown forces on any key.
   */
  private int scrollPos;
  private int scrollLength;
  private boolean hasText = false;
  /**
   * Vertical pixel shift from the change in road height under the player, recomputed by drawRoad
   * and subtracted from the player sprite's y.
   */
  private int carBounce;
  /**
   * Positive values are milliseconds left for the shown message and 0 is idle. -1 asks
   * drawMessages for a split time, -2 asks the rival's update to measure one, and -3 marks the
   * player's lap end for both.
   */
  private int messageState;
  private boolean playerWon;
  private boolean playerLost;
  /**
   * Milliseconds before another vibration may start; each vibration sets 500 and updateRace counts
   * it down.
   */
  private int vibrateDelay = 0;
  /**
   * Number of difficulties open in the menu, 1 to 4, or -1 until start loads it from the score
   * table.
   */
  private int unlockedLevels = -1;
  /**
   * Horizontal offsets of the two portraits in units where 16384 spans all 96 pixels. They slide
   * toward the matching target fields at 8 units per millisecond in updateFaces.
   */
  private int leftBarX;
  private int rightBarX;
  private int leftBarTarget;
  private int rightBarTarget;
  private boolean showTitle;
  /**
   * Milliseconds the text has rested after its scroll ended, counted up to about 200; race loading
   * steps wait for 200.
   */
  private int settleTimer;
  private int trackNumber;
  private int difficulty;
  private int blinkTimer = 0;
  private int tickerTimer = 0;
  /**
   * Milliseconds of boost left, 5000 at pickup; boosting ends when it reaches 0.
   */
  private int boostTimer;
  /**
   * Filled height of the HUD boost icon last drawn; a non-zero value forces one more redraw after
   * the boost ends, which empties the icon.
   */
  private int boostGauge;
  /**
   * Milliseconds since a boost pickup, counted down from 6000; while above 3000 the HUD icon
   * blinks.
   */
  private int boostFlash;
  private boolean boosting;
  private boolean running;
  /**
   * Current screen: 0 loading, 1 instructions, 2 race, 3 menu, 4 results, 5 ending, as dispatched
   * by update and paintScreen.
   */
  private int state;
  /**
   * Screen that the loading state switches to once stateProgress passes 100.
   */
  private int nextState;
  /**
   * Height in pixels of the font last chosen by setSmallFont or setMediumFont; all text layout
   * reads it.
   */
  private int lineHeight;
  private boolean lostRace;
  /**
   * Lateral position of each car, clamped to ±16384 by the walls. Shifted right by 7 it gives
   * -128..128, with lanes split at ±42. Index 0 is the player, 1 the rival whose gap is timed, 2 a
   * slower car.
   */
  private int[] carX;
  /**
   * Distance along the lap in 1/128 of a segment, kept below trackLength << 7 by wrapping at the
   * lap line.
   */
  private int[] carPos;
  /**
   * Height above the road; 0 means grounded, and only a grounded car samples its lane surface.
   */
  private int[] carAltitude;
  /**
   * Current and target lateral speed; the current value eases toward the target at 9 units per 3
   * ms, or 6 in rain.
   */
  private int[] carSideSpeed;
  private int[] carSideTarget;
  /**
   * Vertical speed added to carAltitude. Ramps and crests set it, and 2 per millisecond is taken
   * off while airborne.
   */
  private int[] carClimb;
  /**
   * Steering angle clamped to ±700. Halved and passed to sinFine as 1/128 degree, it reaches at
   * most about 2.7 degrees, and its sign sets the direction of lateral travel.
   */
  private int[] carWheelTurn;
  /**
   * Forward speed; the acceleration in updateCar limits it to 120 percent of carTopSpeed, or 168
   * percent for a boosting player.
   */
  private int[] carSpeed;
  /**
   * Next segment to examine for ramps and items. updateCar scans from here to just past the
   * current segment, at most 8 per update, so items passed in a long frame still count.
   */
  private int[] carRampScan;
  private int[] carItemScan;
  /**
   * Set to 1 once the car finishes its lap. A lapped car brakes to a stop and counts one extra
   * track length in gap sums.
   */
  private int[] carLapped;
  /**
   * Lane type under the car when last grounded. Moving from type 1 or 4 onto type 2 or 3 cuts
   * speed once.
   */
  private int[] carSurface;
  /**
   * Position and lateral offset saved at the start of this update; collideCars compares them to
   * tell side hits from rear hits.
   */
  private int[] carPrevX;
  private int[] carPrevPos;
  /**
   * Per-car cruise speed from which maxSpeed is derived.
   */
  private int[] carTopSpeed;
  /**
   * Screen anchor, sprite frame and road slice where drawRoad found each other car this frame;
   * drawRace draws a car right after its slice.
   */
  private int[] opponentX;
  private int[] opponentY;
  private int[] opponentFrame;
  private int[] opponentSlice;
  private boolean[] opponentVisible;
  /**
   * Width in pixels of the filled speed bar last drawn, so drawSpeedBar repaints only the strip
   * that changed.
   */
  private int speedBarShown;
  /**
   * Lightning counter. updateRace sets 1, drawHorizon flashes the sky and sets 2, drawRace
   * advances it each frame and draws bolts at 3, and the sequence returns to 0 after 5.
   */
  private int lightningState;
  private boolean lightningLeft = false;
  private int stateTimer = 0;
  /**
   * Loading progress from 0 to 100; race loading adds 5 per loadStep call, other targets add 20
   * per update.
   */
  private int stateProgress = 0;
  private int boltCount;
  private int mapTimer;
  /**
   * Four flying quarters of a picked-up boost, with positions in 1/32 pixel.
   */
  private int[] boostPieceVx;
  private int[] boostPieceVy;
  private int[] boostPieceX;
  private int[] boostPieceY;
  private boolean[] boostPieceActive;
  /**
   * Three reusable debris particles knocked off by the player, with positions in 1/32 pixel;
   * nextDebris cycles through them.
   */
  private int[] debrisVx;
  private int[] debrisVy;
  private boolean[] debrisActive;
  private int[] debrisX;
  private int[] debrisY;
  private int nextDebris;
  private int[] starX;
  private int[] starY;
  private int starCount;
  private Image numberImage;
  private Image horizonImage;
  private Image starImage;
  private Image playerCarImage;
  private Image carShadowImage;
  private Image bushImage;
  private Image boostImage;
  private Image speedBarImage;
  private Image smokeImage;
  private Image flamesImage;
  private Image opponentCarImage;
  private Image countdownImage;
  private Image mapMarkerImage;
  private Image faceIcons = null;
  private Image arrowImage;
  private Image[] trackIcons;
  /**
   * Sixteen rain streaks with positions in 1/128 pixel and speeds 3 to 5.
   */
  private int[] rainX;
  private int[] rainY;
  private int[] rainSpeed;
  /**
   * Milliseconds since the current raceStage began, counted up to 16000.
   */
  private int stageTime;
  private boolean raining;
  private boolean hillyTrack;
  /**
   * During the race, the horizon image's horizontal offset in pixels. During the ending, a counter
   * from 0 to 29999 that drawEnding scales to the image width.
   */
  private int skyScroll = 0;
  private boolean showHills;
  /**
   * Absolute heading of each segment in 1/128 degree; a segment's curvature is the difference to
   * its predecessor.
   */
  private int[] trackCurve;
  /**
   * Road height of each segment. drawRoad accumulates its differences into hills and dips, and
   * updateCar launches cars where a segment sits above its neighbours.
   */
  private int[] trackSlope;
  /**
   * Item code per segment: 1 gate, 2 to 4 ramp markers, 5 and 6 turn signs, 7 to 9 boosts in the
   * left, middle and right lane, 10 to 12 bushes, 13 the finish line, and 100 to 227 debris at a
   * position across the road.
   */
  private int[] trackItems;
  /**
   * Three smoke puffs relative to the exhaust; a life of 1024 counts down and 0 frees the slot.
   */
  private int[] smokeX;
  private int[] smokeY;
  private int[] smokeLife;
  private int nextSmoke;
  /**
   * Firework particles. Slots 0 to 3 are rising rockets and slots 4 to 383 hold 95 sparks per
   * rocket; a timer of 0 marks a free slot.
   */
  private int[] burstX;
  private int[] burstY;
  private int[] burstVx;
  private int[] burstVy;
  private int[] burstTimer;
  private int[] burstColor;
  /**
   * Two hills per side, nearer first, with sizes and distances in 1/128 segment; updateHills
   * rotates them when the near one passes.
   */
  private int[] leftHillSize;
  private int[] rightHillSize;
  private int[] leftHillDist;
  private int[] rightHillDist;
  private int[] carSpare;
  /**
   * Map column where each car's marker was last drawn, so drawMap can paint over it.
   */
  private int[] mapMarkerPos;
  /**
   * Four ints per section: the cumulative end segment, then the lane types of the left, middle and
   * right lanes.
   */
  private int[] trackSections;
  /**
   * When false, gates lose their stars and the road is not highlighted around gates.
   */
  private boolean gateEffects;
  /**
   * Screen x of the centre of the farthest road slice; drawHills leans the hills toward it.
   */
  private int roadCenterX;
  /**
   * Triangle wave from 0 to 500 stepping 1 per millisecond, used to hover boosts and bob the start
   * labels.
   */
  private int bob;
  private int bobDirection;
  /**
   * Near-edge coordinates, lift and item of every stored slice after the first, kept so drawRace
   * can call drawItem.
   */
  private int[] sliceLeft;
  private int[] sliceRight;
  private int[] sliceY;
  private int[] sliceItem;
  private int[] sliceLift;
  /**
   * Index of the farthest slice drawRoad stored this frame.
   */
  private int lastSlice = 0;
  /**
   * Fourteen slices of fourteen values each, written by storeSlice in drawRoad and replayed far to
   * near by drawRace.
   */
  private int[] sliceData;
  /**
   * Height offset of each mini-map column, scaled by buildMap to fit the HUD band.
   */
  private int[] mapHeights;
  /**
   * Race phase: 0 waiting for a key, 1 countdown, 2 racing with the clock running, 3 finished.
   */
  private int raceStage;
  private int raceCounter = 0;
  private int speedBase = 16896;
  /**
   * Entry i is about 256 times the sine of i degrees, for i from 0 to 90.
   */
  private int[] sinTable;
  /**
   * When set, the next frame repaints the whole HUD background or all HUD elements; set when shown
   * and around lightning.
   */
  private boolean redrawSky;
  private boolean redrawHud;
  /**
   * Screen row where the farthest road slice ends. It rises above horizonBottom on crests, and the
   * horizon and hills are clipped to it.
   */
  private int horizonY = 43;
  private boolean steerLeft;
  private boolean steerRight;
  private boolean braking;
  private boolean accelerating;
  /**
   * Write cursor shared by addCurve, addSlope and addSection; each build pass resets it to 0.
   */
  private int buildIndex;
  private int mapY;
  /**
   * Screen row of the horizon image's bottom edge, which projectY reaches at depth 13312.
   */
  private int horizonBottom;
  /**
   * Segments per lap: 600 on difficulty 1 and 800 otherwise, matching three or four 200-segment
   * patterns.
   */
  private int trackLength;
  /**
   * Height of the HUD band at the top of the screen; the road is drawn below it.
   */
  private int hudHeight;
  private int mapWidth;
  private static Random random;
  private List menuList = null;
  public static Command backCommand;

  /**
   * Allocates the fixed buffers once and fills the sine table. The arrays made here are reused for
   * every track, so their sizes bound a lap at 800 segments and the section table at 85 sections.
   */
  public void init(Object arg) throws Exception {
    super.init(arg);
    // Fourteen road slices of fourteen values each, for storeSlice.
    this.sliceData = new int[196];
    this.smokeX = new int[3];
    this.smokeY = new int[3];
    this.smokeLife = new int[3];
    this.trackCurve = new int[800];
    this.trackItems = new int[800];
    this.trackSlope = new int[800];
    this.trackSections = new int[340];
    this.sliceY = new int[14];
    this.sliceLeft = new int[14];
    this.sliceRight = new int[14];
    this.sliceItem = new int[14];
    this.sliceLift = new int[14];
    this.rainX = new int[16];
    this.rainY = new int[16];
    this.rainSpeed = new int[16];
    this.carX = new int[3];
    this.carPos = new int[3];
    this.carAltitude = new int[3];
    this.carSideSpeed = new int[3];
    this.carSideTarget = new int[3];
    this.carClimb = new int[3];
    this.carWheelTurn = new int[3];
    this.carSpeed = new int[3];
    this.carLapped = new int[3];
    this.carPrevX = new int[3];
    this.carPrevPos = new int[3];
    this.carTopSpeed = new int[3];
    this.carRampScan = new int[3];
    this.carItemScan = new int[3];
    this.carSurface = new int[3];
    this.carSpare = new int[3];
    this.mapMarkerPos = new int[3];
    this.opponentX = new int[3];
    this.opponentY = new int[3];
    this.opponentFrame = new int[3];
    this.opponentSlice = new int[3];
    this.opponentVisible = new boolean[3];
    this.debrisX = new int[3];
    this.debrisY = new int[3];
    this.debrisVx = new int[3];
    this.debrisVy = new int[3];
    this.debrisActive = new boolean[3];
    this.boostPieceX = new int[4];
    this.boostPieceY = new int[4];
    this.boostPieceVx = new int[4];
    this.boostPieceVy = new int[4];
    this.boostPieceActive = new boolean[4];
    random = new Random(System.currentTimeMillis());
    this.sinTable = new int[91];
    for (int i = 0; i < 3; i++) {
      bushOffset(i);
      bushWidth(i);
      bushHeight(i);
    }
    // The argument must be the GameHost; any other object makes this cast throw
    // ClassCastException.
    this.host = (GameHost) arg;
    this.mapHeights = new int[96];
    backCommand = new Command(GameMIDlet.getText(13), Command.BACK, 2);
    this.leftHillSize = new int[2];
    this.rightHillSize = new int[2];
    this.leftHillDist = new int[2];
    this.rightHillDist = new int[2];
    // boostWidth(2) is 14, so the mini map gets 42 - 7 = 35 columns beside the boost icon.
    this.mapWidth = 42 - boostWidth(2) / 2;
    this.starCount = 8;
    this.starX = new int[this.starCount];
    this.starY = new int[this.starCount];

    // quarter sine table built by stepping a rotation
    int alpha = 32768;
    int precision = 15;
    int period = 360;
    int initSin = 0;
    int initCos = alpha;
    // 65536 * 31415 / 360 / 10000 gives 571, about one degree in radians scaled by 2^15. The
    // intermediate product 2,058,813,440 stays just under the int limit, so larger constants here
    // would overflow.
    int sampleStep = 2 * alpha * 31415 / period / 10000;
    // Each pass rotates the (cos, sin) pair by about one degree and stores sin >> 7, so entry i is
    // near 256·sin(i°), rising from 0 to about 256 at index 90.
    for (int i = 0; i <= 90; i++) {
      this.sinTable[i] = initSin >> 7;
      initCos -= initSin * sampleStep >> precision;
      initSin += initCos * sampleStep >> precision;
    }
  }

  /**
   * Handles the difficulty list while the menu state is active. Row n selects difficulty n + 1 on
   * track 1. Rows beyond unlockedLevels fall through without effect, so locked rows do nothing;
   * the first row goes through the instructions screen, the others straight to race loading.
   */
  public synchronized void commandAction(Command command, Displayable displayable) {
    super.commandAction(command, displayable);
    Display display = Display.getDisplay(this.midlet);
    if (displayable == this.menuList && this.state == 3) {
      List list = (List) display.getCurrent();
      this.lostRace = false;
      // Back from the menu ends the game loop by marking it finished and no longer running.
      if (command == backCommand) {
        this.finished = true;
        this.running = false;
      } else {
        switch (list.getSelectedIndex()) {
          case 0:
            this.trackNumber = 1;
            this.difficulty = 1;
            changeState(1);
            break;
          case 1:
            if (this.unlockedLevels >= 2) {
              this.trackNumber = 1;
              this.difficulty = 2;
              changeState(2);
            }
            break;
          case 2:
            if (this.unlockedLevels >= 3) {
              this.trackNumber = 1;
              this.difficulty = 3;
              changeState(2);
            }
            break;
          case 3:
            if (this.unlockedLevels >= 4) {
              this.trackNumber = 1;
              this.difficulty = 4;
              changeState(2);
            }
            break;
          default:
            break;
        }
      }
    }
  }

  /**
   * Returns sine in whole degrees scaled to about ±256 by folding any angle into the first
   * quadrant of the table; adding 720 accepts inputs down to -720. Example: sin(200) folds to 20
   * and returns -sinTable[20].
   */
  public int sin(int degrees) {
    int angle = (degrees + 720) % 360;
    int value;
    if (angle < 90) {
      value = this.sinTable[angle];
    } else if (angle < 180) {
      value = this.sinTable[180 - angle];
    } else if (angle < 270) {
      value = -this.sinTable[angle - 180];
    } else {
      value = -this.sinTable[360 - angle];
    }
    return value;
  }

  /**
   * Cosine by the same folding: cos(100) reads -sinTable[10], and cos(300) reads sinTable[30].
   */
  public int cos(int degrees) {
    int angle = (degrees + 720) % 360;
    int value;
    if (angle < 90) {
      value = this.sinTable[90 - angle];
    } else if (angle < 180) {
      value = -this.sinTable[angle - 90];
    } else if (angle < 270) {
      value = -this.sinTable[270 - angle];
    } else {
      value = this.sinTable[angle - 270];
    }
    return value;
  }

  // angle given in 1/128 degrees, linearly interpolated
  public int sinFine(int angle) {
    // Only one turn of 46080 (360 times 128) is added, so callers must pass angles no lower than
    // -46080; updateCar and drawRoad keep within that.
    if (angle < 0) {
      angle += 46080;
    }
    int fraction = angle % 128;
    int n0 = angle >> 7;
    int n1 = (n0 + 1) % 360;
    // Blends the two neighbouring whole-degree sines by the 1/128 fraction and halves, giving
    // about ±16384. Example: 11520 is 90 degrees exactly, so 128 * 256 >> 1 = 16384.
    return (128 - fraction) * sin(n0) + fraction * sin(n1) >> 1;
  }

  /**
   * Same interpolation as sinFine using cos, with results up to about ±16384.
   */
  public int cosFine(int angle) {
    if (angle < 0) {
      angle += 46080;
    }
    int fraction = angle % 128;
    int n0 = angle >> 7;
    int n1 = (n0 + 1) % 360;
    return (128 - fraction) * cos(n0) + fraction * cos(n1) >> 1;
  }

  /**
   * Any key first jumps a scrolling text to its end. Then the current state decides: leave the
   * ending, skip instructions, move on from results, or, during the race, set driving flags that
   * updateCar reads.
   */
  public void keyDown(int keyCode, int gameAction) {
    if (this.hasText && this.scrollLength > this.scrollPos) {
      this.scrollPos = this.scrollLength;
    }
    // The ending ignores keys for its first 2000 ms.
    if (this.state == 5 && this.stateTimer > 2000) {
      releaseEnding();
      changeState(3);
    } else if (this.state == 1) {
      changeState(2);
    } else if (this.state == 4) {
      // After results, track 1 leads to track 2. After track 2 the difficulty rises only on a win,
      // and the outcome is the menu (difficulty still 1 to 3), the ending (just reached 4 by
      // winning difficulty 3) or the end of the run.
      this.trackNumber++;
      if (this.trackNumber > 2) {
        this.trackNumber = 1;
        if (this.playerWon) {
          this.difficulty++;
        }
        if (this.difficulty <= 3) {
          changeState(3);
        } else if (this.difficulty == 4 && this.playerWon) {
          changeState(5);
        } else {
          this.finished = true;
          this.running = false;
        }
      } else {
        changeState(2);
      }
    } else if (this.state == 2) {
      // The first key on the start screen begins the four-second countdown.
      if (this.raceStage == 0) {
        this.raceStage = 1;
        this.stageTime = 0;
      }
      // Each control accepts either the number key or the matching game action.
      if (keyCode == KEY_NUM2 || gameAction == UP) {
        this.accelerating = true;
      }
      if (keyCode == KEY_NUM5 || gameAction == DOWN) {
        this.braking = true;
      }
      if (keyCode == KEY_NUM3 || gameAction == RIGHT) {
        this.steerRight = true;
      }
      if (keyCode == KEY_NUM1 || gameAction == LEFT) {
        this.steerLeft = true;
      }
    }
  }

  /**
   * Clears the driving flags in every state, so a key released after a screen change cannot leave
   * a flag stuck on.
   */
  public void keyUp(int keyCode, int gameAction) {
    if (keyCode == KEY_NUM2 || gameAction == UP) {
      this.accelerating = false;
    }
    if (keyCode == KEY_NUM5 || gameAction == DOWN) {
      this.braking = false;
    }
    if (keyCode == KEY_NUM3 || gameAction == RIGHT) {
      this.steerRight = false;
    }
    if (keyCode == KEY_NUM1 || gameAction == LEFT) {
      this.steerLeft = false;
    }
  }

  /**
   * Builds the mini-map profile from the heading. For each of mapWidth columns it averages the
   * heading over that column's share of the lap, integrates its sine into a height, removes the
   * linear drift so both ends meet, and scales the result to the free HUD height.
   */
  public void buildMap() {
    int start = 0;
    int hi = 0;
    int lo = 0;
    int height = 0;
    for (int x = 0; x < this.mapWidth; x++) {
      // Height is stored shifted right by 8 before this column's step is added, so column 0 is
      // always 0.
      this.mapHeights[x] = height >> 8;
      // Column x covers segments start to end, with neighbours sharing their border segment.
      // Example: 600 segments over 35 columns gives column 1 as segments 0 to 17.
      int end = this.trackLength * x / this.mapWidth;
      int sum = 0;
      for (int s = start; s <= end; s++) {
        sum += this.trackCurve[s];
      }
      // The average heading's sine, shifted up by 9, is how far this column climbs on the map; a
      // heading of 90 degrees adds 16384 << 9.
      height += sinFine(sum / (end - start + 1)) << 9;
      start = end;
    }
    // Subtracting a share of the end-to-start difference that grows with x makes the last column
    // return to the first column's level.
    int drift = this.mapHeights[this.mapWidth - 1] - this.mapHeights[0];
    for (int x = 0; x < this.mapWidth; x++) {
      this.mapHeights[x] -= x * drift / this.mapWidth;
      // hi and lo start at 0, so the measured range always includes the zero line.
      if (this.mapHeights[x] > hi) {
        hi = this.mapHeights[x];
      }
      if (this.mapHeights[x] < lo) {
        lo = this.mapHeights[x];
      }
    }
    int interval = hi - lo;
    int available = this.hudHeight - 8 - mapDotHeight();
    System.out.println("newH" + available);
    // A flat profile would divide by zero below, so a range of 0 is treated as 1.
    if (interval == 0) {
      interval = 1;
    }
    for (int x = 0; x < this.mapWidth; x++) {
      this.mapHeights[x] = this.mapHeights[x] * available / interval;
    }
    // Centres the profile half a marker below the HUD top; mapDotHeight is 5, so mapY is 3.
    this.mapY = mapDotHeight() / 2 + 1;
  }

  /**
   * Appends count segments whose heading moves linearly from the previous segment's heading by
   * change degrees (stored times 128). Example: from 0, addCurve(30, -10) writes -42, -85, ...
   * down to -1280 on the thirtieth segment.
   */
  public void addCurve(int count, int change) {
    int from = 0;
    int delta = change << 7;
    if (this.buildIndex > 0) {
      from = this.trackCurve[this.buildIndex - 1];
    }
    for (int i = 0; i < count; i++) {
      this.trackCurve[this.buildIndex + i] = from + delta * (i + 1) / count;
    }
    this.buildIndex += count;
  }

  /**
   * Appends count segments of height that ramp linearly by change * 128, like addCurve. Once the
   * cursor reaches trackLength the whole profile is smoothed, so a pass must fill the lap exactly
   * for smoothing to happen.
   */
  public void addSlope(int count, int change) {
    int from = 0;
    int delta = change << 7;
    if (this.buildIndex > 0) {
      from = this.trackSlope[this.buildIndex - 1];
    }
    for (int i = 0; i < count; i++) {
      this.trackSlope[this.buildIndex + i] = from + delta * (i + 1) / count;
    }
    this.buildIndex += count;
    if (this.buildIndex == this.trackLength) {
      smoothSlope();
    }
  }

  /**
   * Writes item to every spacing-th segment of a run of count segments starting at start, wrapping
   * around the lap; with spacing 1 and item 0 it clears the whole lap.
   */
  public void setItems(int start, int count, int spacing, int item) {
    for (int s = 0; s < count; s += spacing) {
      int index = (s + start + this.trackLength) % this.trackLength;
      this.trackItems[index] = item;
    }
  }

  /**
   * Same stepping as setItems but only fills empty segments, so items placed earlier win.
   */
  public void addItems(int start, int count, int spacing, int item) {
    for (int s = 0; s < count; s += spacing) {
      int index = (s + start + this.trackLength) % this.trackLength;
      if (this.trackItems[index] == 0) {
        this.trackItems[index] = item;
      }
    }
  }

  /**
   * Fills up to count empty segments from start with debris whose code stores its position across
   * the road, 100 plus a value from 0 to 127 that moves by step per segment. Example with base 0
   * and step 15: 100, 115, 130, 145, and so on, crossing from the left edge.
   */
  public void addItemRun(int start, int base, int count, int step) {
    for (int i = 0; i < count; i++) {
      int index = (i + start + this.trackLength) % this.trackLength;
      if (this.trackItems[index] == 0) {
        this.trackItems[index] = base + 100 + (128 + base + i * step) % 128;
      }
    }
  }

  /**
   * Appends a section record of four ints: the cumulative end segment, then the lane types of the
   * left, middle and right lanes.
   */
  public void addSection(int length, int left, int middle, int right) {
    int end;
    if (this.buildIndex == 0) {
      end = length;
    } else {
      // The end is cumulative, so sectionAt can find a segment's section by the first end larger
      // than it.
      end = this.trackSections[(this.buildIndex - 1) * 4] + length;
    }
    this.trackSections[this.buildIndex * 4] = end;
    this.trackSections[this.buildIndex * 4 + 1] = left;
    this.trackSections[this.buildIndex * 4 + 2] = middle;
    this.trackSections[this.buildIndex * 4 + 3] = right;
    this.buildIndex++;
  }

  /**
   * Averages each height with the mean of its two neighbours, wrapping at the lap ends. The pass
   * runs in place, so each segment sees its predecessor's already smoothed value.
   */
  public void smoothSlope() {
    for (int i = 0; i < this.trackLength; i++) {
      int p = (i + this.trackLength - 1) % this.trackLength;
      int n = (i + 1) % this.trackLength;
      int target = this.trackSlope[p] + this.trackSlope[n] >> 1;
      this.trackSlope[i] = this.trackSlope[i] + target >> 1;
    }
  }

  /**
   * Fills trackCurve from up to four 200-segment patterns, chosen by s0..s3 from eight shapes.
   * Difficulty 1 uses only the first three patterns, giving 600 segments, and the others use all
   * four, giving 800; these totals equal trackLength.
   */
  public void buildCurves(int s0, int s1, int s2, int s3) {
    int section = 0;
    int maxSections = 4;
    if (this.difficulty == 1) {
      maxSections = 3;
    }
    this.buildIndex = 0;
    for (int i = 0; i < maxSections; i++) {
      switch (i) {
        case 0:
          section = s0;
          break;
        case 1:
          section = s1;
          break;
        case 2:
          section = s2;
          break;
        case 3:
          section = s3;
          break;
        default:
          break;
      }
      switch (section) {
        case 1:
          addCurve(50, 0);
          addCurve(30, -10);
          addCurve(20, 25);
          addCurve(40, -25);
          addCurve(50, 0);
          addCurve(10, 10);
          break;
        case 2:
          addCurve(20, 0);
          addCurve(30, -20);
          addCurve(40, 40);
          addCurve(20, -20);
          addCurve(30, 30);
          addCurve(20, -30);
          addCurve(40, 0);
          break;
        case 3:
          addCurve(20, -20);
          addCurve(30, 40);
          addCurve(40, -60);
          addCurve(20, 40);
          addCurve(60, 0);
          addCurve(15, -25);
          addCurve(15, 25);
          break;
        case 4:
          addCurve(40, 0);
          addCurve(40, 70);
          addCurve(40, -70);
          addCurve(40, -60);
          addCurve(40, 60);
          break;
        case 5:
          addCurve(30, -60);
          addCurve(30, 60);
          addCurve(30, 50);
          addCurve(20, 0);
          addCurve(30, -60);
          addCurve(30, 60);
          addCurve(30, -50);
          break;
        case 6:
          addCurve(20, -30);
          addCurve(20, 30);
          addCurve(20, 40);
          addCurve(20, -40);
          addCurve(20, 30);
          addCurve(20, -30);
          addCurve(20, -40);
          addCurve(60, 40);
          break;
        case 7:
          addCurve(100, 0);
          addCurve(30, -60);
          addCurve(30, 60);
          addCurve(10, 10);
          addCurve(10, -10);
          addCurve(10, 20);
          addCurve(10, -20);
          break;
        case 8:
          addCurve(200, 0);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Fills trackSlope from up to four of five 200-segment patterns, three on difficulty 1. The last
   * addSlope call reaches trackLength and triggers smoothSlope.
   */
  public void buildSlopes(int s0, int s1, int s2, int s3) {
    int section = 0;
    int maxSections = 4;
    if (this.difficulty == 1) {
      maxSections = 3;
    }
    this.buildIndex = 0;
    for (int i = 0; i < maxSections; i++) {
      switch (i) {
        case 0:
          section = s0;
          break;
        case 1:
          section = s1;
          break;
        case 2:
          section = s2;
          break;
        case 3:
          section = s3;
          break;
        default:
          break;
      }
      switch (section) {
        case 1:
          addSlope(50, 0);
          addSlope(30, -10);
          addSlope(20, 25);
          addSlope(40, -25);
          addSlope(50, 0);
          addSlope(10, 10);
          break;
        case 2:
          addSlope(20, 0);
          addSlope(30, -20);
          addSlope(40, 40);
          addSlope(20, -20);
          addSlope(30, 30);
          addSlope(20, -30);
          addSlope(40, 0);
          break;
        case 3:
          addSlope(20, -20);
          addSlope(30, 40);
          addSlope(40, -60);
          addSlope(20, 40);
          addSlope(60, 0);
          addSlope(15, -25);
          addSlope(15, 25);
          break;
        case 4:
          addSlope(40, -30);
          addSlope(100, 100);
          addSlope(40, -40);
          addSlope(20, -30);
          break;
        case 5:
          addSlope(200, 0);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Fills the section table from up to four of seven 200-segment patterns. Type 1 is plain road,
   * types 2 and 3 cut grip, and types 3 and 4 launch cars and are drawn as ramps. The
   * single-segment records with types 3 or 4 are the ramps.
   */
  public void buildSections(int s0, int s1, int s2, int s3) {
    int section = 0;
    int maxSections = 4;
    if (this.difficulty == 1) {
      maxSections = 3;
    }
    this.buildIndex = 0;
    for (int i = 0; i < maxSections; i++) {
      switch (i) {
        case 0:
          section = s0;
          break;
        case 1:
          section = s1;
          break;
        case 2:
          section = s2;
          break;
        case 3:
          section = s3;
          break;
        default:
          break;
      }
      switch (section) {
        case 1:
          addSection(200, 1, 1, 1);
          break;
        case 2:
          addSection(200, 2, 2, 2);
          break;
        case 3:
          addSection(100, 1, 1, 1);
          addSection(1, 4, 4, 1);
          addSection(49, 2, 2, 1);
          addSection(50, 2, 2, 2);
          break;
        case 4:
          addSection(39, 1, 1, 1);
          addSection(1, 1, 4, 1);
          addSection(29, 2, 1, 2);
          addSection(1, 3, 1, 3);
          addSection(30, 1, 1, 1);
          addSection(1, 4, 4, 1);
          addSection(19, 1, 1, 1);
          addSection(1, 4, 1, 4);
          addSection(79, 1, 1, 1);
          break;
        case 5:
          for (int r = 0; r < 2; r++) {
            addSection(19, 1, 1, 1);
            addSection(1, 1, 4, 1);
            addSection(9, 2, 2, 2);
            addSection(10, 1, 1, 2);
            addSection(1, 4, 4, 2);
            addSection(10, 2, 2, 2);
            addSection(19, 1, 1, 1);
            addSection(1, 1, 4, 1);
            addSection(29, 1, 1, 1);
            addSection(1, 1, 4, 1);
          }
          break;
        case 6:
          for (int r = 0; r < 4; r++) {
            addSection(49, 1, 1, 1);
            addSection(1, 1, 4, 1);
          }
          break;
        case 7:
          for (int r = 0; r < 2; r++) {
            addSection(19, 1, 1, 1);
            addSection(1, 1, 4, 1);
            addSection(19, 1, 1, 1);
            addSection(1, 1, 4, 4);
            addSection(19, 1, 1, 1);
            addSection(1, 1, 4, 1);
            addSection(19, 1, 1, 1);
            addSection(1, 4, 4, 1);
            addSection(19, 2, 2, 2);
            addSection(1, 4, 1, 4);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Difficulty 1 layouts: heading, height and section patterns, then gates every 20 segments and
   * type 2 markers offset by 10 between them. Gate stars and road highlights are turned off for
   * this difficulty.
   */
  public void buildLevel1(int track) {
    this.gateEffects = false;
    switch (track) {
      case 1:
        buildCurves(1, 2, 2, 1);
        buildSlopes(1, 1, 1, 1);
        buildSections(1, 3, 2, 1);
        setItems(0, this.trackLength, 1, 0);
        addItems(0, this.trackLength, 20, 1);
        addItems(10, this.trackLength - 10, 20, 2);
        break;
      case 2:
        buildCurves(1, 3, 1, 3);
        buildSlopes(2, 3, 1, 3);
        buildSections(6, 2, 6, 3);
        setItems(0, this.trackLength, 1, 0);
        addItems(0, this.trackLength, 20, 1);
        addItems(10, this.trackLength - 10, 20, 2);
        break;
      default:
        break;
    }
  }

  /**
   * Difficulty 2 layouts; the second track uses gates every 10 segments instead of two staggered
   * sets.
   */
  public void buildLevel2(int track) {
    this.hillyTrack = true;
    switch (track) {
      case 1:
        buildCurves(4, 3, 2, 4);
        buildSlopes(2, 2, 3, 3);
        buildSections(1, 6, 4, 1);
        setItems(0, this.trackLength, 1, 0);
        addItems(0, this.trackLength, 20, 1);
        addItems(10, this.trackLength - 10, 20, 1);
        break;
      case 2:
        buildCurves(1, 6, 3, 1);
        buildSlopes(1, 2, 3, 4);
        buildSections(6, 3, 6, 3);
        setItems(0, this.trackLength, 1, 0);
        addItems(0, this.trackLength, 10, 1);
        break;
      default:
        break;
    }
  }

  /**
   * Difficulty 3 layouts turn on rain and lightning and turn off the roadside hills.
   */
  public void buildLevel3(int track) {
    this.raining = true;
    this.showHills = false;
    switch (track) {
      case 1:
        buildCurves(7, 1, 7, 5);
        buildSlopes(5, 3, 4, 5);
        buildSections(1, 5, 6, 6);
        setItems(0, this.trackLength, 1, 0);
        addItems(0, this.trackLength, 16, 2);
        break;
      case 2:
        buildCurves(6, 7, 1, 3);
        buildSlopes(1, 2, 4, 5);
        buildSections(4, 6, 4, 6);
        setItems(0, this.trackLength, 1, 0);
        addItems(0, this.trackLength, 16, 3);
        break;
      default:
        break;
    }
  }

  /**
   * Difficulty 4 layouts, also used for any difficulty above 3 through buildTrack's default
   * branch.
   */
  public void buildLevel4(int track) {
    switch (track) {
      case 1:
        buildCurves(8, 1, 8, 2);
        buildSlopes(2, 1, 1, 1);
        buildSections(7, 6, 7, 6);
        setItems(0, this.trackLength, 1, 0);
        addItems(0, this.trackLength, 12, 1);
        break;
      case 2:
        this.gateEffects = false;
        buildCurves(1, 2, 8, 1);
        buildSlopes(1, 3, 2, 1);
        buildSections(5, 6, 7, 7);
        setItems(0, this.trackLength, 1, 0);
        addItems(0, this.trackLength, 8, 3);
        break;
      default:
        break;
    }
  }

  /**
   * Builds the current track. The difficulty's layout comes first, then boosts after ramps, debris
   * lines before lane changes, turn signs and bushes on empty segments, and finally the mini map
   * and the finish line. loadStep must have set trackLength, hudHeight and horizonImage first.
   */
  public void buildTrack() {
    switch (this.difficulty) {
      case 1:
        buildLevel1(this.trackNumber);
        break;
      case 2:
        buildLevel2(this.trackNumber);
        break;
      case 3:
        buildLevel3(this.trackNumber);
        break;
      default:
        buildLevel4(this.trackNumber);
        break;
    }
    // place a boost item on one of the ramp lanes
    if (this.difficulty != 1 || this.trackNumber != 1) {
      // For every segment whose section has ramp lanes (types 3 or 4), one ramp lane is chosen by
      // i * 7 % count and a boost for that lane (7, 8 or 9) goes on the next segment. Example:
      // lanes 4, 4, 1 at segment 100 give pick 0, so item 7 lands on segment 101.
      for (int i = 0; i < this.trackLength; i++) {
        int section = 4 * sectionAt(i);
        int count = 0;
        boolean[] ramp = new boolean[3];
        for (int j = 0; j < 3; j++) {
          ramp[j] = this.trackSections[section + 1 + j] == 4 || this.trackSections[section + 1 + j] == 3;
          if (ramp[j]) {
            count++;
          }
        }
        if (count > 0) {
          int countSeen = 0;
          int pick = i * 7 % count;
          for (int j = 0; j < 3; j++) {
            if (ramp[j]) {
              if (pick == countSeen) {
                this.trackItems[(i + 1) % this.trackLength] = 7 + j;
              }
              countSeen++;
            }
          }
        }
      }
    }
    // lines of obstacles leading towards lane changes
    for (int i = 0; i < this.trackLength; i++) {
      // A section border is where the previous segment's section differs from this one's. Before a
      // ramp the ramp lanes are marked; elsewhere lanes turning from type 1 to type 2 are marked.
      int beforeSection = 4 * sectionAt((i + this.trackLength - 1) % this.trackLength);
      int nearSection = 4 * sectionAt(i);
      if (beforeSection != nearSection) {
        int bend = 0;
        boolean[] marked = new boolean[3];
        boolean hasRamp = false;
        for (int j = 0; j < 3; j++) {
          int type = this.trackSections[nearSection + 1 + j];
          if (type == 4 || type == 3) {
            hasRamp = true;
          }
        }
        for (int j = 0; j < 3; j++) {
          int beforeType = this.trackSections[beforeSection + 1 + j];
          int nearType = this.trackSections[nearSection + 1 + j];
          if (!hasRamp) {
            marked[j] = beforeType == 1 && nearType == 2;
          } else {
            marked[j] = nearType == 4 || nearType == 3;
          }
        }
        // The marked lanes set bend: left two lanes give 2, left lane alone 1, middle alone -2,
        // right alone -1. The debris run is 3 * |bend| segments long and ends two segments before
        // the border.
        if (marked[0]) {
          if (marked[1]) {
            bend = 2;
          } else {
            bend = 1;
          }
        } else if (marked[1]) {
          bend = -2;
        } else if (marked[2]) {
          bend = -1;
        }
        if (bend > 0) {
          // Example: bend 2 at segment 300 fills 293 to 298 with positions 0, 15, ..., 75 across
          // the road, a diagonal from the left edge.
          addItemRun((i + this.trackLength - bend * 3 - 1) % this.trackLength, 0, bend * 3, 15);
        }
        if (bend < 0) {
          addItemRun((i + this.trackLength + bend * 3 - 1) % this.trackLength, 0, -bend * 3, -15);
        }
      }
    }
    // Every third empty segment gets a turn sign if the heading changes by more than 5 degrees
    // over the stretch from 5 to 11 segments ahead: 5 for a positive turn, 6 for a negative one.
    // Those segments never get bushes; other empty segments get a bush one time in four.
    for (int i = 0; i < this.trackLength; i++) {
      if (this.trackItems[i] == 0) {
        if (i % 3 == 0) {
          int curve = 0;
          for (int j = 0; j < 6; j++) {
            curve += this.trackCurve[(i + 6 + j) % this.trackLength] - this.trackCurve[(i + 5 + j) % this.trackLength];
          }
          int turn = curve >> 7;
          if (turn > 5) {
            this.trackItems[i] = 5;
          }
          if (turn < -5) {
            this.trackItems[i] = 6;
          }
          continue;
        }
        if (randomInt(4) == 0) {
          this.trackItems[i] = 10 + randomInt(3);
        }
      }
    }
    // Needs the finished trackCurve and hudHeight set in loadStep.
    buildMap();
    for (int i = 0; i < this.starCount; i++) {
      int skyWidth = this.horizonImage.getWidth();
      int skyHeight = this.horizonBottom - this.horizonImage.getHeight() - this.hudHeight;
      int sx = (skyWidth * 3 * i / this.starCount + randomInt(10)) % skyWidth;
      int sy = this.hudHeight + randomInt(skyHeight);
      this.starX[i] = sx;
      this.starY[i] = sy;
    }
    // Set last so the finish line on segment 0 overrides anything placed there.
    this.trackItems[0] = 13;
  }

  /**
   * Returns 0 to range - 1. Java's % keeps the sign of the left operand, so negative draws are
   * retried, about half the time. range must be positive; 0 makes % throw ArithmeticException.
   */
  public int randomInt(int range) {
    int value;
    for (value = -1; value < 0; value = random.nextInt() % range) {
    }
    return value;
  }

  /**
   * Performs one slice of race setup per call, chosen by stateProgress. update calls it with
   * progress advancing by 5, so only 0, 10, ..., 100 do work and loading spreads over about 21
   * calls. Case 0 must precede case 10, since it resets the flags that the track builders then
   * change.
   */
  private void loadStep() {
    if (this.difficulty == 1) {
      this.trackLength = 600;
    } else {
      this.trackLength = 800;
    }
    try {
      switch (this.stateProgress) {
        case 0:
          releaseEnding();
          for (int i = 0; i < 3; i++) {
            if (i == 2) {
              // The slow car starts 24 to 31 segments ahead; both other cars start on the line.
              this.carPos[i] = 24 + randomInt(8) << 7;
            } else {
              this.carPos[i] = 0;
            }
            this.carAltitude[i] = 0;
            this.carSideSpeed[i] = 0;
            this.carSideTarget[i] = 0;
            this.carSpare[i] = 0;
            this.mapMarkerPos[i] = 0;
            this.carClimb[i] = 0;
            this.carWheelTurn[i] = 0;
            this.carSpeed[i] = 0;
            this.carLapped[i] = 0;
            this.carPrevX[i] = 0;
            this.carPrevPos[i] = this.carPos[i];
            this.carSurface[i] = 1;
            if (i == 0) {
              // The player's cruise speed is fixed at 16384. The rival's rises with difficulty,
              // from 15872 on difficulty 1 track 1 to 21376 on difficulty 4, and the slow car gets
              // half the player's.
              this.carTopSpeed[i] = 16384;
            } else if (i == 1) {
              switch (this.difficulty) {
                case 1:
                  if (this.trackNumber == 1) {
                    this.carTopSpeed[i] = 15872;
                    break;
                  }
                  this.carTopSpeed[i] = 16640;
                  break;
                case 2:
                  this.carTopSpeed[i] = 17664;
                  break;
                case 3:
                  this.carTopSpeed[i] = 19968;
                  break;
                case 4:
                  this.carTopSpeed[i] = 21376;
                  break;
                default:
                  break;
              }
            } else {
              this.carTopSpeed[i] = 8192;
            }
            this.carRampScan[i] = 0;
            this.carItemScan[i] = 1;
            this.opponentVisible[i] = false;
          }
          this.speedBarShown = 0;
          if (this.faceIcons == null) {
            this.faceIcons = Image.createImage("/face_icons.png");
          }
          this.arrowImage = Image.createImage("/arrow.png");
          this.scrollPos = 0;
          // Both portraits start one full screen to the right (16384) and slide to the centre;
          // case 50 later splits their targets to ∓4096, about 24 pixels each way.
          this.leftBarX = 16384;
          this.rightBarX = 16384;
          this.leftBarTarget = 0;
          this.rightBarTarget = 0;
          this.hasText = false;
          this.messageState = 0;
          this.newUnlock = false;
          if (this.trackNumber == 0) {
            this.rivalTime = 0;
          }
          this.showTitle = false;
          this.carBounce = 0;
          this.mapTimer = 0;
          // The clock resets only before track 1, so track 2 continues from the first race's time.
          if (this.trackNumber == 1) {
            this.minutes = 0;
            this.seconds = 0;
            this.millis = 0;
          }
          this.shownMinutes = -1;
          this.boltCount = 0;
          this.lightningState = 0;
          this.showHills = true;
          this.gateEffects = true;
          this.raining = false;
          this.bob = 0;
          this.bobDirection = 1;
          this.hillyTrack = false;
          // Player and slow car start in the left lane (-8192 shifts to -64, beyond -42), the
          // rival in the right lane.
          this.carX[0] = -8192;
          this.carX[1] = 8192;
          this.carX[2] = -8192;
          this.steerLeft = false;
          this.steerRight = false;
          this.accelerating = false;
          this.braking = false;
          this.redrawSky = true;
          this.redrawHud = true;
          this.nextSmoke = 0;
          this.boosting = false;
          this.boostFlash = 0;
          this.boostTimer = 0;
          this.boostGauge = 0;
          this.raceStage = 0;
          this.stageTime = 0;
          for (int i = 0; i < 3; i++) {
            this.debrisX[i] = 0;
            this.debrisY[i] = 0;
            this.debrisVx[i] = 0;
            this.debrisVy[i] = 0;
            this.debrisActive[i] = false;
            this.smokeX[i] = 0;
            this.smokeY[i] = 0;
            this.smokeLife[i] = 0;
          }
          for (int i = 0; i < 4; i++) {
            this.boostPieceX[i] = 0;
            this.boostPieceY[i] = 0;
            this.boostPieceVx[i] = 0;
            this.boostPieceVy[i] = 0;
            this.boostPieceActive[i] = false;
          }
          this.nextDebris = 0;
          for (int i = 0; i < 16; i++) {
            this.rainX[i] = randomInt(12288);
            // Drops start anywhere below the HUD band; (65 - hudHeight) << 7 is the road area's
            // height in 1/128 pixel.
            this.rainY[i] = (this.hudHeight << 7) + randomInt(65 - this.hudHeight << 7);
            this.rainSpeed[i] = 3 + randomInt(3);
          }
          // Hill distances in 1/128 segment: 12800 is 100 segments, 19200 is 150.
          this.leftHillDist[0] = 12800;
          this.leftHillDist[1] = 19200;
          this.rightHillDist[0] = 1280;
          this.rightHillDist[1] = 17920;
          this.leftHillSize[0] = 70;
          this.leftHillSize[1] = 40;
          this.rightHillSize[0] = 80;
          this.rightHillSize[1] = 40;
          break;
        case 10:
          // The horizon strip has three frames. Difficulties 1 to 3 use frames 0 to 2; difficulty
          // 4 reuses frame 1 on track 1 and frame 0 on track 2.
          if (this.difficulty <= 3) {
            this.horizonImage = loadHorizon(this.difficulty - 1);
          } else if (this.trackNumber == 1) {
            this.horizonImage = loadHorizon(1);
          } else {
            this.horizonImage = loadHorizon(0);
          }
          // The HUD band is the speed bar's height (13) plus 4 pixels. The horizon image sits
          // directly below it, and both values must be set before buildTrack because buildMap
          // reads hudHeight.
          this.hudHeight = speedBarHeight(0) + 4;
          this.horizonBottom = this.hudHeight + this.horizonImage.getHeight() - 1;
          buildTrack();
          break;
        case 20:
          this.starImage = Image.createImage("/star.png");
          this.carShadowImage = Image.createImage("/car_shadow.png");
          break;
        case 30:
          this.boostImage = Image.createImage("/boost.png");
          break;
        case 40:
          this.bushImage = Image.createImage("/bush_traficsign.png");
          break;
        case 50:
          this.numberImage = Image.createImage("/numbers.png");
          this.flamesImage = Image.createImage("/flames.png");
          // Second half of the loading dialogue: the text is cleared so drawLoading builds the
          // rival's line, the portraits split apart, and the title appears.
          this.scrollPos = 0;
          this.leftBarTarget = -4096;
          this.rightBarTarget = 4096;
          this.hasText = false;
          this.showTitle = true;
          break;
        case 60:
          this.mapMarkerImage = Image.createImage("/part1_2_mapmarkers.png");
          break;
        case 70:
          this.playerCarImage = Image.createImage("/Playercar.png");
          if (this.trackNumber == 2) {
            // timeDiff is the track 1 gap in hundredths, so 10 * penalty is milliseconds. Example:
            // losing by 3.50 s runs the loop 18 times, giving the rival 3600 ms of driving in 200
            // ms steps before the race starts.
            int penalty = this.timeDiff;
            if (penalty < 0) {
              penalty = -penalty;
            }
            // give the rival its lead from the first race
            if (this.playerLost) {
              for (int i = 0; i < 10 * penalty; i += 200) {
                updateCar(200, 1);
              }
            }
          }
          // Cleared only after the head-start step above has read playerLost.
          this.playerWon = false;
          this.playerLost = false;
          break;
        case 80:
          this.countdownImage = Image.createImage("/countdown.png");
          this.speedBarImage = Image.createImage("/speedbar.png");
          this.smokeImage = Image.createImage("/smoke.png");
          break;
        case 90:
          this.faceIcons = null;
          this.arrowImage = null;
          this.opponentCarImage = Image.createImage("/car_opponent.png");
          break;
        case 100:
          Sound.stopAll();
          break;
        default:
          break;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Drops the portrait and arrow images so their memory can be reclaimed.
   */
  private void releaseMenuImages() {
    Sound.stopAll();
    this.faceIcons = null;
    this.arrowImage = null;
  }

  /**
   * Drops every race image so the results screen has room for its own.
   */
  private void releaseImages() {
    this.faceIcons = null;
    this.countdownImage = null;
    this.opponentCarImage = null;
    this.flamesImage = null;
    this.speedBarImage = null;
    this.playerCarImage = null;
    this.horizonImage = null;
    this.starImage = null;
    this.carShadowImage = null;
    this.boostImage = null;
    this.boostImage = null;
    this.mapMarkerImage = null;
    this.arrowImage = null;
  }

  /**
   * Starts the loading state toward targetState. Leaving the menu puts this canvas back on the
   * display in place of the List, and leaving results releases the portrait images. Progress,
   * timers and text are reset so the loading screen restarts from 0.
   */
  public void changeState(int targetState) {
    switch (this.state) {
      case 3:
        Display.getDisplay(this.midlet).setCurrent(this);
        break;
      case 4:
        releaseMenuImages();
        break;
      default:
        break;
    }
    this.textScrolling = false;
    this.facesMoving = true;
    this.state = 0;
    this.hasText = false;
    this.nextState = targetState;
    this.stateProgress = 0;
    this.stateTimer = 0;
    this.settleTimer = 0;
  }

  /**
   * The unlocked level count is read from the score table only once, while it is still -1;
   * afterwards updateCar raises it in memory.
   */
  public void start() {
    if (this.unlockedLevels == -1) {
      try {
        loadUnlockedLevels();
      } catch (Exception e) {
      }
    }
    Sound.stopAll();
    Sound.playTitle();
    this.finished = false;
    this.running = true;
    changeState(3);
    super.start();
  }

  /**
   * Cuts count tiles of w by h from a horizontal strip by drawing the whole strip into each new
   * image, shifted left by w per tile.
   */
  private Image[] splitImage(Image img, int count, int w, int h) {
    Image[] list = new Image[count];
    int x = 0;
    int i = 0;
    while (i < count) {
      list[i] = Image.createImage(w, h);
      list[i].getGraphics().drawImage(img, x, 0, Graphics.TOP | Graphics.LEFT);
      i++;
      x -= w;
    }
    return list;
  }

  /**
   * Returns frame index (0 to 2) of a strip holding three equal frames side by side, or null if
   * loading fails.
   */
  public Image loadHorizon(int index) {
    Image horizon = null;
    try {
      Image strip = Image.createImage("/horizon.png");
      int w = strip.getWidth() / 3;
      horizon = Image.createImage(w, strip.getHeight());
      horizon.getGraphics().drawImage(strip, -w * index, 0, Graphics.TOP | Graphics.LEFT);
    } catch (Exception e) {
    }
    return horizon;
  }

  public Image[] loadTrackIcons() throws Exception {
    // Four 14 by 10 menu icons, one per difficulty.
    return splitImage(Image.createImage("/trackicons.png"), 4, 14, 10);
  }

  private void loadIcons() {
    this.trackIcons = null;
    try {
      this.trackIcons = loadTrackIcons();
    } catch (Exception e) {
    }
  }

  /**
   * Drops the firework buffers and the ending images. initEnding must run before updateEnding or
   * drawEnding use the buffers again.
   */
  private void releaseEnding() {
    this.burstTimer = null;
    this.burstColor = null;
    this.burstX = null;
    this.burstY = null;
    this.burstVx = null;
    this.burstVy = null;
    this.horizonImage = null;
    this.faceIcons = null;
  }

  /**
   * Replaces only the first occurrence of target and returns s unchanged when target is absent.
   */
  private static String replace(String s, String target, String replacement) {
    int index = s.indexOf(target);
    return index >= 0
        ? s.substring(0, index) + replacement + s.substring(index + target.length()) : s;
  }

  /**
   * Allocates 384 particle slots, all idle, and loads horizon frame 2 and the portraits for the
   * ending.
   */
  private void initEnding() {
    this.skyScroll = 0;
    this.burstTimer = new int[384];
    this.burstColor = new int[384];
    this.burstX = new int[384];
    this.burstY = new int[384];
    this.burstVx = new int[384];
    this.burstVy = new int[384];
    for (int i = 0; i < 384; i++) {
      this.burstTimer[i] = 0;
    }
    try {
      this.horizonImage = null;
      this.horizonImage = loadHorizon(2);
      if (this.faceIcons == null) {
        this.faceIcons = Image.createImage("/face_icons.png");
      }
    } catch (Exception e) {
    }
  }

  // fireworks: 4 rockets, each bursting into 95 sparks
  private void updateEnding(int dt) {
    // Rocket i owns spark slots from 4 + i * 95 up to 4 + (i + 1) * 95, so the four rockets fill
    // slots 4 to 383.
    int sparksPerRocket = 95;
    // dt divides the launch chance below, so 0 is raised to 1.
    if (dt == 0) {
      dt = 1;
    }
    this.skyScroll = (this.skyScroll + dt) % 30000;
    if (this.hasText) {
      scrollText(dt);
    }
    for (int i = 0; i < 4; i++) {
      if (this.burstTimer[i] == 0) {
        // An idle rocket launches with a chance of about dt in 4000 per update. It starts 128
        // pixels down, below the visible 65 rows, at a random column, rising for 3000 ms.
        if (randomInt(4000 / dt) == 0) {
          this.burstTimer[i] = 3000;
          this.burstY[i] = 16384;
          this.burstX[i] = randomInt(128) << 7;
          this.burstVx[i] = 0;
          this.burstVy[i] = 96 + randomInt(32) << 4;
          this.burstColor[i] = randomInt(4);
        }
      } else {
        this.burstTimer[i] -= dt;
        // Rise per update in 1/128 pixel. Example: vy >> 4 of 100 with dt 30 gives 100 * 30 / 10
        // << 7 / 300 = 128, one pixel per 30 ms, so about 100 pixels over the 3000 ms flight.
        this.burstY[i] -= ((this.burstVy[i] >> 4) * dt / 10 << 7) / 300;
        if (this.burstTimer[i] <= 0) {
          this.burstTimer[i] = 0;
          // When the timer runs out the rocket bursts: its 95 sparks start at its position with
          // 1500 to 2299 ms of life, its colour and a random direction. Each spark's speed is up
          // to 17 times the ±256 table value divided by 4.
          for (int j = i * sparksPerRocket + 4; j < (i + 1) * sparksPerRocket + 4; j++) {
            int angle = randomInt(360);
            int force = randomInt(18);
            this.burstY[j] = this.burstY[i];
            this.burstX[j] = this.burstX[i];
            this.burstTimer[j] = 1500 + randomInt(800);
            this.burstColor[j] = this.burstColor[i];
            this.burstVx[j] = force * sin(angle) >> 2;
            this.burstVy[j] = force * cos(angle) >> 2;
          }
        }
      }
    }
    for (int i = 4; i < 384; i++) {
      if (this.burstTimer[i] > 0) {
        this.burstTimer[i] -= dt;
        this.burstY[i] -= ((this.burstVy[i] >> 4) * dt / 10 << 7) / 300;
        this.burstX[i] -= ((this.burstVx[i] >> 4) * dt / 10 << 7) / 300;
        // Lowering the upward speed every update makes sparks slow, then fall.
        this.burstVy[i] -= dt;
        if (this.burstTimer[i] < 0) {
          this.burstTimer[i] = 0;
        }
      }
    }
  }

  public int getScore() {
    // Packs the clock as MMSSHH decimal digits. Example: 1:23.45 gives 12345.
    return this.minutes * 10000 + this.seconds * 100 + this.millis / 10;
  }

  public String getPlayerName() {
    return "";
  }

  public boolean hasNameEntry() {
    return false;
  }

  public void onReset() {
  }

  /**
   * Frees race images, notes whether track 2 was lost for the next intro text, and reloads the
   * portraits for the results screen.
   */
  private void prepareResults() {
    releaseImages();
    if (this.trackNumber == 2 && this.playerLost) {
      this.lostRace = true;
    } else {
      this.lostRace = false;
    }
    try {
      this.faceIcons = Image.createImage("/face_icons.png");
    } catch (Exception e) {
    }
  }

  /**
   * Builds the difficulty List. The fourth row only appears once all four difficulties are open,
   * locked rows show text 5 with their icon, and a missing icon leaves the list short without an
   * error.
   */
  private void createMenu() {
    this.menuList = null;
    this.menuList = new List(GameMIDlet.getText(0), List.IMPLICIT);
    try {
      loadIcons();
      for (int i = 0; i < 4; i++) {
        if (i < 3 || this.unlockedLevels == 4) {
          if (i < this.unlockedLevels) {
            this.menuList.append(GameMIDlet.getText(i + 1), Image.createImage(this.trackIcons[i]));
          } else {
            this.menuList.append(GameMIDlet.getText(5), Image.createImage(this.trackIcons[i]));
          }
        }
      }
    } catch (Exception e) {
    }
    this.menuList.addCommand(backCommand);
    this.menuList.setCommandListener(this);
  }

  public String getText(int id) {
    return GameMIDlet.getText(id);
  }

  public void pauseGame() {
    Sound.stopAll();
    super.pauseGame();
  }

  /**
   * The screen may have been covered, so sky and HUD are repainted fully. A loading screen without
   * its portrait images also asks for a full background repaint, and any pending lightning is
   * cancelled.
   */
  public void onShow() {
    this.redrawSky = true;
    this.redrawHud = true;
    this.instructionsDrawn = false;
    if (this.state == 0 && (this.faceIcons == null || this.arrowImage == null)) {
      this.fullRedraw = true;
    }
    this.lightningState = 0;
    super.onShow();
  }

  /**
   * Saves scores before releasing every image.
   */
  public void cleanup() {
    try {
      this.midlet.scores.save();
    } catch (Exception e) {
    }
    releaseEnding();
    releaseImages();
    super.cleanup();
  }

  public void saveData() {
    try {
      this.midlet.scores.save();
    } catch (Exception e) {
    }
  }

  /**
   * Restricts drawing to the HUD band at the top.
   */
  private void clipHud(Graphics g) {
    g.setClip(0, 0, 96, this.hudHeight);
  }

  /**
   * Restricts drawing to the road area below the HUD band.
   */
  private void clipRoad(Graphics g) {
    g.setClip(0, this.hudHeight, 96, 65 - this.hudHeight);
  }

  /**
   * Moves both hills on each side closer by speed. When the near one passes 0, the far one becomes
   * near and the old near size returns as a new far hill at 150 segments, so each side alternates
   * two sizes.
   */
  private void updateHills(int speed) {
    for (int j = 0; j < 2; j++) {
      this.leftHillDist[j] -= speed;
      this.rightHillDist[j] -= speed;
    }
    if (this.leftHillDist[0] <= 0) {
      int size = this.leftHillSize[0];
      this.leftHillDist[0] = this.leftHillDist[1];
      this.leftHillDist[1] = 19200;
      this.leftHillSize[0] = this.leftHillSize[1];
      this.leftHillSize[1] = size;
    }
    if (this.rightHillDist[0] <= 0) {
      int size = this.rightHillSize[0];
      this.rightHillDist[0] = this.rightHillDist[1];
      this.rightHillDist[1] = 19200;
      this.rightHillSize[0] = this.rightHillSize[1];
      this.rightHillSize[1] = size;
    }
  }

  /**
   * Moves each streak left and down in proportion to its speed. It respawns once past a
   * speed-dependent floor or off the left edge: speed 5 falls to row 65 (8320 >> 7), speed 3 only
   * to row 52.
   */
  private void updateRain(int dt) {
    for (int j = 0; j < 16; j++) {
      int speed = this.rainSpeed[j];
      this.rainX[j] -= speed * 96 * dt / 48;
      this.rainY[j] += speed * 65 * dt / 48;
      if (this.rainY[j] > 8320 - 128 * (5 - speed) * 65 / 10 || this.rainX[j] < 0) {
        this.rainX[j] = randomInt(12288);
        this.rainY[j] = (this.hudHeight << 7) + randomInt(65 - this.hudHeight << 7);
        this.rainSpeed[j] = 3 + randomInt(3);
      }
    }
  }

  public boolean hasOptions() {
    return false;
  }

  /**
   * Sets the wheel for a computer car. The slow car is first moved back into view if it strayed.
   * The wheel turns positive (toward larger x) when the car is against the left wall, inside a
   * positive bend, or has a car just ahead on its left, and negative in the mirrored cases;
   * otherwise it re-centres.
   */
  private void steerOpponent(int dt, int car) {
    int lane = this.carX[car] >> 7;
    int nearestGap = 1024;
    int nearestSide = 0;
    int segment = this.carPos[car] >> 7;
    boolean left = false;
    boolean right = false;
    // the slow car is moved back into view when too far from the player
    if (car == 2) {
      // Gap to the player in whole segments, positive when the slow car is ahead.
      int distance = this.carPos[car] - this.carPos[0] >> 7;
      boolean blocked = true;
      // More than 32 segments ahead puts it 4 to 11 segments behind the player; more than 16
      // behind puts it 13 to 18 segments ahead on difficulty 2, otherwise 16 to 25. The new
      // lateral place is random.
      if (distance > 32 || distance < -16) {
        while (blocked) {
          blocked = false;
          if (distance > 32) {
            this.carPos[car] = this.carPos[0] - (4 + randomInt(8) << 7);
          } else if (distance < -8) {
            if (this.difficulty == 2) {
              this.carPos[car] = this.carPos[0] + (13 + randomInt(6) << 7);
            } else {
              this.carPos[car] = this.carPos[0] + (16 + randomInt(10) << 7);
            }
          }
          this.carPos[car] = (this.carPos[car] + (this.trackLength << 7)) % (this.trackLength << 7);
          this.carX[car] = randomInt(256) - 128 << 7;
          // Only the rival is checked: a new spot within 3 segments of it is rejected and redrawn.
          for (int k = 0; k < 3 && !blocked; k++) {
            if (k != car && k != 0) {
              int d = this.carPos[car] - this.carPos[k] >> 7;
              if (d < 0) {
                d = -d;
              }
              if (d < 3) {
                blocked = true;
              }
            }
          }
        }
      }
    }
    // Finds the nearest car ahead within 1024 (8 segments), allowing one that is up to one segment
    // behind.
    for (int k = 0; k < 3; k++) {
      int gap = this.carPos[k] - this.carPos[car];
      if (k != car && gap < nearestGap && gap >= -128) {
        nearestGap = gap;
        nearestSide = this.carX[k] - this.carX[car];
      }
    }
    // Lanes beyond ±96 are near the walls, and beyond ±64 a bend pushing outward also counts. A
    // car ahead reacts only when the other car is within 9216 sideways.
    if (lane < -96) {
      left = true;
    } else if (lane > 96) {
      right = true;
    } else if (lane < -64 && this.trackCurve[segment] > 0) {
      left = true;
    } else if (lane > 64 && this.trackCurve[segment] < 0) {
      right = true;
    } else if (nearestGap < 1024) {
      if (nearestSide < 0) {
        if (nearestSide >= -9216) {
          left = true;
        }
      } else if (nearestSide <= 9216) {
        right = true;
      }
    }
    if (left) {
      this.carWheelTurn[car] += dt;
    } else if (right) {
      this.carWheelTurn[car] -= dt;
    } else if (this.carWheelTurn[car] < 0) {
      this.carWheelTurn[car] += dt;
      if (this.carWheelTurn[car] > 0) {
        this.carWheelTurn[car] = 0;
      }
    } else if (this.carWheelTurn[car] > 0) {
      this.carWheelTurn[car] -= dt;
      if (this.carWheelTurn[car] < 0) {
        this.carWheelTurn[car] = 0;
      }
    }
  }

  /**
   * Resolves contacts between car and every higher-indexed car, so updateRace's loop handles each
   * pair once. The player is always the lower index in its pairs, so the car == 0 checks cover
   * every player collision. Contact needs lane, position and height all close.
   */
  private void collideCars(int dt, int car) {
    int pos1 = this.carPos[car];
    int lane1 = this.carX[car] >> 7;
    int alt1 = this.carAltitude[car] >> 7;
    int lapped1 = this.carLapped[car];
    for (int k = car + 1; k < 3; k++) {
      if (car != k) {
        int pos2 = this.carPos[k];
        int lane2 = this.carX[k] >> 7;
        int alt2 = this.carAltitude[k] >> 7;
        int lapped2 = this.carLapped[k];
        int dx = lane1 - lane2;
        int dy = pos1 - pos2;
        int dz = alt1 - alt2;
        if (dx < 0) {
          dx = -dx;
        }
        if (dy < 0) {
          dy = -dy;
        }
        if (dz < 0) {
          dz = -dz;
        }
        // Contact box: under 64 lateral units (half a lane span), under one segment apart along
        // the track, and under 20 in altitude shifted right by 7.
        if (dx < 64 && dy < 128 && dz < 20) {
          int sideMove = this.carPrevX[car] - this.carPrevX[k] >> 7;
          int forwardMove = this.carPrevPos[car] - this.carPrevPos[k];
          if (car == 0) {
            Sound.playHit();
          }
          if (car == 0 && this.vibrateDelay == 0) {
            Vibration.vibrate(100, 50);
            this.vibrateDelay = 500;
          }
          if (sideMove < 0) {
            sideMove = -sideMove;
          }
          if (forwardMove < 0) {
            forwardMove = -forwardMove;
          }
          boolean hitFromBehind;
          boolean firstAhead;
          // Last update's positions decide how the cars met: more than a segment of relative
          // travel means a rear contact, and more than 64 lateral units a side contact; both can
          // apply at once.
          if (forwardMove < 128) {
            hitFromBehind = false;
            firstAhead = false;
          } else if (this.carPrevPos[car] > this.carPrevPos[k]) {
            firstAhead = true;
            hitFromBehind = false;
          } else {
            firstAhead = false;
            hitFromBehind = true;
          }
          boolean pushLeft;
          boolean pushRight;
          if (sideMove < 64) {
            pushLeft = false;
            pushRight = false;
          } else if (this.carPrevX[car] < this.carPrevX[k]) {
            pushLeft = true;
            pushRight = false;
          } else {
            pushLeft = false;
            pushRight = true;
          }
          if (pushRight || pushLeft) {
            int xOffset = this.carX[car] - this.carX[k];
            if (xOffset < 0) {
              xOffset = -xOffset;
            }
            // Side contact moves both cars apart until they are 8192 apart and swaps their lateral
            // speeds.
            int overlap = 8192 - xOffset;
            if (pushLeft) {
              this.carX[car] -= overlap;
              this.carX[k] += overlap;
            } else {
              this.carX[car] += overlap;
              this.carX[k] -= overlap;
            }
            int tmp = this.carSideSpeed[car];
            this.carSideSpeed[car] = this.carSideSpeed[k];
            this.carSideSpeed[k] = tmp;
            for (int t = 0; t < 2; t++) {
              int tested;
              if (t == 0) {
                tested = car;
              } else {
                tested = k;
              }
              // If a push sends either car past a wall, both move together by the excess, keeping
              // their 8192 separation inside the ±16384 road.
              if (this.carX[tested] > 16384) {
                int wallShift = 16384 - this.carX[tested];
                this.carX[k] += wallShift;
                this.carX[car] += wallShift;
              }
              if (this.carX[tested] < -16384) {
                int wallShift = -16384 - this.carX[tested];
                this.carX[k] += wallShift;
                this.carX[car] += wallShift;
              }
            }
          }
          if (firstAhead || hitFromBehind) {
            int gap = this.carPos[car] - this.carPos[k];
            if (gap < 0) {
              gap = -gap;
            }
            // Rear contact adds 128 minus the current gap to the position of one car and exchanges
            // speed. Example when car was ahead with 10000 against k's 6000: car gets 8000 and k
            // gets 5000.
            int overlap = 128 - gap;
            if (firstAhead) {
              this.carPos[k] += overlap;
              int tmp = this.carSpeed[car];
              this.carSpeed[car] = this.carSpeed[k] + tmp >> 1;
              this.carSpeed[k] = tmp / 2;
            } else {
              this.carPos[car] += overlap;
              int tmp = this.carSpeed[car];
              this.carSpeed[car] = this.carSpeed[k] / 2;
              this.carSpeed[k] = this.carSpeed[k] + tmp >> 1;
            }
          }
          // A push can carry a car over the lap line; it wraps and is marked lapped only if not
          // already lapped.
          if (this.carPos[car] >= this.trackLength << 7 && lapped1 == 0) {
            this.carLapped[car] = 1;
            this.carPos[car] -= this.trackLength << 7;
          }
          if (this.carPos[k] >= this.trackLength << 7 && lapped2 == 0) {
            this.carLapped[k] = 1;
            this.carPos[k] -= this.trackLength << 7;
          }
        }
      }
    }
  }

  /**
   * Advances one car by dt milliseconds. The steps are: surface effects, steering (AI or keys),
   * lateral drift from the bend, forward motion with lap wrapping, wall clamps, acceleration or
   * braking, then for the player smoke and item pickups, for the rival the split and finish
   * bookkeeping, and for every car ramps, jumps and landing.
   */
  private void updateCar(int dt, int car) {
    int segment = (this.carPos[car] >> 7) % this.trackLength;
    int prevSegment = (segment - 1 + this.trackLength) % this.trackLength;
    int nextSegment = (segment + 1) % this.trackLength;
    // Remaining distance to the next segment boundary in 1/128 segment, used as the depth when
    // projecting picked-up items.
    int residue = 128 - (this.carPos[car] - (segment << 7));
    // Heading change across this segment, the curvature that pushes the car sideways.
    int curve = this.trackCurve[prevSegment] - this.trackCurve[segment];
    // Normal top limit is 120 percent of the cruise speed.
    int maxSpeed = 120 * this.carTopSpeed[car] / 100;
    int grip = 100;
    boolean hitWall = false;
    int section = sectionAt(segment);
    int laneX = this.carX[car] >> 7;
    int lane;
    if (laneX < -42) {
      lane = 0;
    } else if (laneX < 42) {
      lane = 1;
    } else {
      lane = 2;
    }
    this.carPrevX[car] = this.carX[car];
    this.carPrevPos[car] = this.carPos[car];
    int surface = this.trackSections[section * 4 + 1 + lane];
    // On a grounded type 2 or 3 lane grip halves, and arriving there from type 1 or 4 cuts speed
    // to 80 percent once, since carSurface only changes at the end of the update.
    if (this.carAltitude[car] == 0 && (surface == 2 || surface == 3)) {
      grip = 50;
      if (this.carSurface[car] == 1 || this.carSurface[car] == 4) {
        this.carSpeed[car] = 8 * this.carSpeed[car] / 10;
        if (car == 0 && this.vibrateDelay == 0) {
          Vibration.vibrate(100, 20);
          this.vibrateDelay = 500;
        }
      }
    }
    if (car != 0) {
      steerOpponent(dt, car);
    }
    if (car == 0) {
      // Player steering works only while moving; turning against the current wheel direction moves
      // twice as fast, and released keys let the wheel return to centre.
      if (this.steerLeft && this.carSpeed[car] > 0) {
        if (this.carWheelTurn[car] > 0) {
          this.carWheelTurn[car] -= 2 * dt;
        } else {
          this.carWheelTurn[car] -= dt;
        }
      } else if (this.steerRight && this.carSpeed[car] > 0) {
        if (this.carWheelTurn[car] < 0) {
          this.carWheelTurn[car] += 2 * dt;
        } else {
          this.carWheelTurn[car] += dt;
        }
      } else if (this.carWheelTurn[car] < 0) {
        this.carWheelTurn[car] += dt;
        if (this.carWheelTurn[car] > 0) {
          this.carWheelTurn[car] = 0;
        }
      } else if (this.carWheelTurn[car] > 0) {
        this.carWheelTurn[car] -= dt;
        if (this.carWheelTurn[car] < 0) {
          this.carWheelTurn[car] = 0;
        }
      }
    }
    if (this.carWheelTurn[car] < -700) {
      this.carWheelTurn[car] = -700;
    }
    if (this.carWheelTurn[car] > 700) {
      this.carWheelTurn[car] = 700;
    }
    // Sideways push from the bend, proportional to the sine of the curvature times speed. Example:
    // 1 degree (128) at speed 16384 with dt 30 gives about 319 units per update. The slow car
    // feels an eighth of it.
    int drift = (sinFine((curve + 46080) % 46080) * (this.carSpeed[car] >> 7) >> 3) / 3 * dt >> 7;
    if (car == 2) {
      drift /= 8;
    }
    int steer = this.carWheelTurn[car] / 2;
    // Target lateral speed is the sine of half the wheel angle times speed, so steering only
    // matters while moving.
    this.carSideTarget[car] = (sinFine(steer) * (this.carSpeed[car] >> 7) >> 3) / 3;
    int sideAccel = 9;
    if (this.raining) {
      sideAccel = 6;
    }
    if (this.carSideSpeed[car] < this.carSideTarget[car]) {
      this.carSideSpeed[car] += sideAccel * dt / 3;
      if (this.carSideSpeed[car] > this.carSideTarget[car]) {
        this.carSideSpeed[car] = this.carSideTarget[car];
      }
    }
    if (this.carSideSpeed[car] > this.carSideTarget[car]) {
      this.carSideSpeed[car] -= sideAccel * dt / 3;
      if (this.carSideSpeed[car] < this.carSideTarget[car]) {
        this.carSideSpeed[car] = this.carSideTarget[car];
      }
    }
    int sideMove = drift + (this.carSideSpeed[car] * dt >> 7);
    this.carX[car] += sideMove;
    // The car's heading relative to the road is held within 10 degrees (1280) either way, 44800
    // being 46080 - 1280, so forward motion never drops below cos 10 degrees of speed.
    int heading = (curve - this.carWheelTurn[car] / 3 + 46080) % 46080;
    if (heading < 44800 && heading >= 23040) {
      heading = 44800;
    } else if (heading > 1280 && heading <= 23040) {
      heading = 1280;
    }
    // Example: speed 16384 straight ahead with dt 30 gives 256 * 128 >> 7 = 256, then / 3 * 30 >>
    // 7 = 19, about 0.15 of a segment per update.
    int forward = ((cosFine(heading) >> 6) * (this.carSpeed[car] >> 7) >> 7) / 3 * dt >> 7;
    this.carPos[car] = this.carPos[car] + forward;
    // Crossing the lap line marks the player and rival as lapped; the player's crossing also
    // queues the finish message unless the race is already over.
    if (this.carPos[car] >= this.trackLength << 7) {
      this.carPos[car] -= this.trackLength << 7;
      if (car != 2) {
        this.carLapped[car] = 1;
        if (car == 0 && this.messageState != -3 && this.raceStage != 3) {
          this.messageState = -3;
        }
      }
      // If the rival finishes first, the clock at that moment becomes rivalTime.
      if (car == 1 && this.carLapped[0] == 0) {
        this.rivalTime = 100 * (this.minutes * 60 + this.seconds) + this.millis / 10;
      }
    }
    if (this.carX[car] > 16384) {
      this.carX[car] = 16384;
      if (this.carSideSpeed[car] > 0) {
        this.carSideSpeed[car] = 0;
      }
      hitWall = true;
    }
    if (this.carX[car] < -16384) {
      this.carX[car] = -16384;
      if (this.carSideSpeed[car] < 0) {
        this.carSideSpeed[car] = 0;
      }
      hitWall = true;
    }
    if (car == 0 && this.boosting) {
      maxSpeed = 1680 * this.carTopSpeed[car] / 1000;
    }
    // Acceleration falls linearly from grip at rest to a tenth of grip at maxSpeed. Example: grip
    // 100 at half of maxSpeed gives 55. The rival gets a third more and a boosting player two
    // thirds more.
    int accel = grip - 9 * grip * this.carSpeed[car] / maxSpeed / 10;
    if (car == 1) {
      accel = 4 * accel / 3;
    } else if (car == 0 && this.boosting) {
      accel = 5 * accel / 3;
    }
    if (accel < 0) {
      accel = 0;
    }
    // Wall contact bleeds speed by 10 per millisecond down to a quarter of maxSpeed and caps
    // acceleration there, so scraping a wall limits speed to that quarter.
    if (hitWall) {
      if (car == 0 && this.vibrateDelay == 0) {
        Vibration.vibrate(100, 30);
        this.vibrateDelay = 500;
      }
      if (this.carSpeed[car] > maxSpeed >> 2) {
        this.carSpeed[car] -= dt * 10;
        if (this.carSpeed[car] < maxSpeed >> 2) {
          this.carSpeed[car] = maxSpeed >> 2;
        }
      } else if (this.braking && car == 0 || this.raceStage != 2) {
        this.carSpeed[car] -= dt * 10;
      } else if (this.carSpeed[car] < maxSpeed >> 2) {
        this.carSpeed[car] += accel * dt / 6 >> 1;
        if (this.carSpeed[car] > maxSpeed >> 2) {
          this.carSpeed[car] = maxSpeed >> 2;
        }
      }
    } else if (this.braking && car == 0 || this.carLapped[car] > 0
        || car == 1 && this.trackNumber == 2 && 100 * (this.minutes * 60 + this.seconds) + this.millis / 10 < this.rivalTime) {
      // Braking, having finished, or (for the rival on track 2) waiting for the clock to pass
      // rivalTime slows the car by 10 per ms down to 0, but not while it is 50 or more in the air.
      if (this.carAltitude[car] < 50) {
        this.carSpeed[car] -= dt * 10;
        if (this.carSpeed[car] < 0) {
          this.carSpeed[car] = 0;
        }
      }
    } else if (this.carSpeed[car] < maxSpeed) {
      this.carSpeed[car] += accel * dt / 6 >> 1;
      if (this.carSpeed[car] > maxSpeed) {
        this.carSpeed[car] = maxSpeed;
      }
    } else if (this.carSpeed[car] > maxSpeed) {
      this.carSpeed[car] -= dt * 10;
      if (this.carSpeed[car] < maxSpeed) {
        this.carSpeed[car] = maxSpeed;
      }
    }
    // dt divides the smoke chances below, so 0 is raised to 1.
    if (dt == 0) {
      dt = 1;
    }
    if (car == 0) {
      if (this.carSpeed[car] > 0) {
        boolean spawn = false;
        // A puff spawns into the next free ring slot with a chance of dt in 600 per update on
        // plain road, or dt in 300 on slow lanes or while boosting. The odds are capped at one in
        // 3 and one in 2.
        if (surface != 2 && surface != 3 && !this.boosting) {
          int chance = 600 / dt;
          if (chance < 3) {
            chance = 3;
          }
          if (this.smokeLife[this.nextSmoke] == 0 && randomInt(chance) == 0) {
            spawn = true;
          }
        } else {
          int chance = 300 / dt;
          if (chance < 2) {
            chance = 2;
          }
          if (this.smokeLife[this.nextSmoke] == 0 && randomInt(chance) == 0) {
            spawn = true;
          }
        }
        if (spawn) {
          int angle = (270 + randomInt(180)) % 360;
          int smokeRange;
          if (this.boosting) {
            smokeRange = this.playerCarImage.getHeight() / 16;
          } else {
            smokeRange = this.playerCarImage.getHeight() / 4;
          }
          // The puff is placed at a random angle below the exhaust, scaled by a quarter of the car
          // sprite's height, or a sixteenth while boosting.
          this.smokeX[this.nextSmoke] = smokeRange * sin(angle) >> 8;
          this.smokeY[this.nextSmoke] = smokeRange * cos(angle) >> 8;
          this.smokeLife[this.nextSmoke] = 1024;
          this.nextSmoke = (this.nextSmoke + 1) % 3;
        }
      }
      int itemEnd = (nextSegment + 1) % this.trackLength;
      if (this.carLapped[car] == 0) {
        int scanned = 0;
        // Checks up to 8 segments from the scan cursor to just past the next segment; pickups stop
        // once the player is lapped.
        for (int s = this.carItemScan[car]; s != itemEnd && scanned < 8; s = (s + 1) % this.trackLength) {
          int item = this.trackItems[s];
          scanned++;
          // Boosts count only below altitude 1000 and within 48 lateral units of their lane
          // centre, -85, 0 or 85.
          if (this.carAltitude[car] < 1000 && (item == 7 || item == 8 || item == 9)) {
            int touchW = boostWidth(boostFrames());
            int touchH = boostHeight(boostFrames());
            int itemX;
            if (item == 7) {
              itemX = -85;
            } else if (item == 8) {
              itemX = 0;
            } else {
              itemX = 85;
            }
            int hitX = itemX - laneX;
            if (hitX > -48 && hitX < 48) {
              // A pickup starts a 5000 ms boost and a 6000 ms flash, and removes the item from the
              // track.
              this.boostFlash = 6000;
              this.boostTimer = 5000;
              Sound.playBoost();
              this.boosting = true;
              // the picked-up boost breaks into four flying quarters
              for (int k = 0; k < 4; k++) {
                int delX;
                if (k != 0 && k != 3) {
                  delX = touchW / 2;
                } else {
                  delX = 0;
                }
                int delY;
                if (k != 0 && k != 1) {
                  delY = touchH / 2;
                } else {
                  delY = 0;
                }
                // Each quarter starts at the item's projected screen spot, offset by half the
                // sprite for pieces to the right (1 and 2) and below (2 and 3), stored times 32
                // for smooth motion.
                this.boostPieceX[k] = projectX(itemX << 3, residue << 3) - touchW / 2 + delX;
                this.boostPieceX[k] = this.boostPieceX[k] << 5;
                this.boostPieceY[k] = projectY(residue << 3) - touchH + delY;
                this.boostPieceY[k] = this.boostPieceY[k] << 5;
                int angle;
                if (k == 0) {
                  angle = -30;
                } else if (k == 1) {
                  angle = 30;
                } else if (k == 2) {
                  angle = -60;
                } else {
                  angle = 60;
                }
                // Pieces fly off at -30, 30, -60 and 60 degrees; upward speed is cos times 8,
                // later pulled down in updateBoostPieces.
                this.boostPieceVy[k] = cos(angle) * 8;
                this.boostPieceVx[k] = sin(angle) * 8;
                this.boostPieceActive[k] = true;
              }
              this.trackItems[s] = 0;
            }
          } else if (this.carAltitude[car] < 200 && item >= 100 && item <= 228) {
            // Debris codes 100 to 227 map to lateral positions -128 to 126, the same scale as the
            // car's lane; a hit needs altitude below 200 and less than 40 units of offset.
            int itemX = (item - 100 << 1) - 128;
            int hitX = itemX - laneX;
            if (hitX > -40 && hitX < 40) {
              // Debris flies harder at higher speed and outward at twice the offset plus 20
              // degrees, so a centred hit still goes up at an angle.
              int force = 100 * this.carSpeed[car] / 120 >> 7;
              Sound.playHit();
              this.debrisX[this.nextDebris] = projectX(itemX << 3, residue << 3) - debrisWidth(0) / 2;
              this.debrisX[this.nextDebris] = this.debrisX[this.nextDebris] << 5;
              this.debrisY[this.nextDebris] = projectY(residue << 3) - debrisHeight(0);
              this.debrisY[this.nextDebris] = this.debrisY[this.nextDebris] << 5;
              int angle = hitX * 2;
              if (angle < 0) {
                angle -= 20;
              } else {
                angle += 20;
              }
              this.debrisVy[this.nextDebris] = force * cos(angle) * 6 >> 7;
              this.debrisVx[this.nextDebris] = force * sin(angle) * 6 >> 7;
              this.debrisActive[this.nextDebris] = true;
              this.nextDebris = (this.nextDebris + 1) % 3;
              this.trackItems[s] = 0;
            }
          }
        }
      }
    }
    // The rival's update measures gaps for the player's checkpoints (-2) and finish (-3). distance
    // is the player's lead in 1/128 segment, counting a finished lap as one extra track length.
    if (car == 1 && this.messageState < -1) {
      int distance = this.carPos[0] + this.carLapped[0] * (this.trackLength << 7)
          - (this.carPos[1] + this.carLapped[1] * (this.trackLength << 7));
      if (this.carLapped[0] == 0) {
        // Converts the lead to hundredths using the rival's cruise speed. Example: top speed 15872
        // and a 10-segment lead (1280) give 2645 * 1280 / 124 >> 7 = 213, then * 106 / 255 = 88,
        // shown as +0:88.
        this.timeDiff = (100 * this.carTopSpeed[1] / 600 * distance / 124 >> 7) * 106 / 255;
        this.messageState = -1;
      } else {
        // At the finish the player wins when the rival has not covered more ground. rivalTime then
        // becomes the player's time plus the estimated gap; otherwise the gap is the real time
        // difference, negative.
        if (this.carPos[1] + this.carLapped[1] * (this.trackLength << 7) <= this.carPos[0] + this.carLapped[0] * (this.trackLength << 7)) {
          this.playerWon = true;
          this.timeDiff = (100 * this.carTopSpeed[1] / 600 * distance / 124 >> 7) * 106 / 255;
          this.rivalTime = 100 * (this.minutes * 60 + this.seconds) + this.millis / 10 + this.timeDiff;
        } else {
          this.timeDiff = this.rivalTime - (100 * (this.minutes * 60 + this.seconds) + this.millis / 10);
          this.playerLost = true;
        }
        this.stageTime = 0;
        this.raceStage = 3;
        // A win on track 2 opens the next difficulty if it was still locked and may record the
        // combined time as a high score in the table for this difficulty.
        if (this.trackNumber == 2 && this.playerWon) {
          int nextLevel = this.difficulty + 1;
          if (nextLevel <= 4 && nextLevel > this.unlockedLevels) {
            this.unlockedLevels = nextLevel;
            this.newUnlock = true;
          }
        }
        if (this.trackNumber == 2 && this.playerWon && this.midlet.scores.isHighScore(this.difficulty - 1, getScore())) {
          this.midlet.scores.addScore(this.difficulty - 1, "", getScore());
          this.newRecord = true;
        } else {
          this.newRecord = false;
        }
        if (this.trackNumber == 2 && this.playerLost) {
          this.lostLevel = this.difficulty;
        } else {
          this.lostLevel = 0;
        }
        if (this.timeDiff == 0) {
          if (this.playerWon) {
            this.timeDiff = 1;
          } else {
            this.timeDiff = -1;
          }
        }
      }
    }
    int rampEnd = (segment + 1) % this.trackLength;
    int scanned = 0;
    // Scans the segments passed this update, at most 8, for checkpoints and ramps. The player's
    // crossing of every hundredth segment requests a split time when no message is pending.
    for (int s = this.carRampScan[car]; s != rampEnd && scanned < 8; s = (s + 1) % this.trackLength) {
      scanned++;
      int scanSection = sectionAt(s);
      surface = this.trackSections[scanSection * 4 + 1 + lane];
      if (car == 0 && s % 100 == 0 && s != 0 && this.messageState == 0) {
        this.messageState = -2;
      }
      if (this.carAltitude[car] <= 600 && this.carClimb[car] <= 600) {
        // bump is twice this segment's height minus both neighbours, divided by 8; it is positive
        // where the road peaks. A grounded car on plain lanes is thrown upward in proportion to
        // bump and speed.
        int bump = this.trackSlope[segment] - this.trackSlope[prevSegment] - this.trackSlope[nextSegment] + this.trackSlope[segment] >> 3;
        if (surface != 4 && surface != 3) {
          if (bump >= 1) {
            this.carClimb[car] = bump * 2 * (this.carSpeed[car] >> 7) / 120 * 1280 >> 7;
          }
        } else {
          // Ramp lanes (types 3 and 4) launch with a fixed strength times speed. Example: speed
          // 16384 gives 100 * 128 / 120 * 1280 >> 7 = 1060, about 159 altitude per 30 ms update
          // before gravity.
          this.carClimb[car] = 100 * (this.carSpeed[car] >> 7) / 120 * 1280 >> 7;
          if (car == 0 && this.boostFlash < 4000) {
            Sound.playJump();
          }
        }
      }
    }
    if (this.carClimb[car] != 0 || this.carAltitude[car] != 0) {
      // While airborne, altitude integrates climb and gravity removes 2 per ms. A landing faster
      // than -700 bounces back up at a third of that speed; slower landings stop dead.
      this.carAltitude[car] += dt * this.carClimb[car] / 200;
      if (this.carAltitude[car] < 0) {
        if (this.carClimb[car] < -700) {
          this.carAltitude[car] = 0;
          this.carClimb[car] = -this.carClimb[car] / 3;
        } else {
          this.carAltitude[car] = 0;
          this.carClimb[car] = 0;
        }
      } else {
        this.carClimb[car] -= dt * 2;
      }
    }
    // The lane type is remembered only when grounded, so landing on a slow lane still triggers the
    // speed cut.
    if (this.carAltitude[car] == 0) {
      this.carSurface[car] = surface;
    }
    // Scan cursors move just past this update's position so the next update starts where this one
    // stopped.
    this.carItemScan[car] = (nextSegment + 1) % this.trackLength;
    this.carRampScan[car] = (segment + 1) % this.trackLength;
  }

  private void updateSmoke(int dt) {
    for (int k = 0; k < 3; k++) {
      // Puffs start at 1024 and lose 3 per ms, so each lasts about 341 ms.
      this.smokeLife[k] -= dt * 3;
      if (this.smokeLife[k] < 0) {
        this.smokeLife[k] = 0;
      }
    }
  }

  /**
   * Moves each active piece by its velocity scaled to screen size and pulls it down by 4 per ms; a
   * piece is retired after its downward speed passes 700, by which time it is usually off screen.
   */
  private void updateDebris(int dt) {
    for (int k = 0; k < 3; k++) {
      if (this.debrisActive[k]) {
        if (this.debrisVy[k] < -700) {
          this.debrisActive[k] = false;
        }
        this.debrisX[k] += (96 * dt >> 4) * this.debrisVx[k] >> 12;
        this.debrisY[k] -= (65 * dt >> 4) * this.debrisVy[k] >> 12;
        this.debrisVy[k] -= dt * 4;
      }
    }
  }

  private void updateBoostPieces(int dt) {
    for (int k = 0; k < 4; k++) {
      if (this.boostPieceActive[k]) {
        if (this.boostPieceVy[k] < -700) {
          this.boostPieceActive[k] = false;
        }
        this.boostPieceX[k] += (96 * dt >> 4) * this.boostPieceVx[k] >> 12;
        this.boostPieceY[k] -= (65 * dt >> 4) * this.boostPieceVy[k] >> 12;
        this.boostPieceVy[k] -= dt * 4;
      }
    }
  }

  /**
   * Counts down the flash and the boost; the boost ends exactly when its timer runs out.
   */
  private void updateBoost(int dt) {
    this.boostFlash -= dt;
    if (this.boostFlash < 0) {
      this.boostFlash = 0;
    }
    if (this.boosting) {
      this.boostTimer -= dt;
      if (this.boostTimer < 0) {
        this.boostTimer = 0;
        this.boosting = false;
      }
    }
  }

  /**
   * Bounces between 0 and 500 at 1 per ms, a 1000 ms cycle.
   */
  private void updateBob(int dt) {
    this.bob += dt * this.bobDirection;
    if (this.bob > 500) {
      this.bob = 500;
      this.bobDirection = -1;
    } else if (this.bob < 0) {
      this.bob = 0;
      this.bobDirection = 1;
    }
  }

  /**
   * Saves the previous minutes and seconds for drawClock, adds dt milliseconds and carries into
   * seconds and minutes; the display stops at 99:59.
   */
  private void updateClock(int dt) {
    this.shownMinutes = this.minutes;
    this.shownSeconds = this.seconds;
    this.millis += 120 * dt / 120;
    int s = this.millis / 1000;
    this.millis -= s * 1000;
    this.seconds += s;
    int m = this.seconds / 60;
    this.seconds -= m * 60;
    this.minutes += m;
    if (this.minutes > 99) {
      this.minutes = 99;
      this.seconds = 59;
    }
  }

  /**
   * Starts a new text block. The font and lineHeight must already be set (setSmallFont or
   * setMediumFont), since the wrap width and the visible line count come from them.
   */
  public void initText(Graphics g, int width, int height) {
    this.hasText = false;
    this.scrollPos = 0;
    this.messageFont = g.getFont();
    this.textWidth = width;
    this.textHeight = height;
    this.visibleLines = this.textHeight / this.lineHeight;
    this.lineCount = 0;
  }

  /**
   * Splits text at newlines; empty paragraphs become blank lines and the rest are word-wrapped by
   * addLine. An empty string adds no lines but still marks the text present.
   */
  public void addText(String text, int style) {
    int end = 0;
    int start = 0;
    String separator = "\n";
    while (end < text.length()) {
      end = text.indexOf(separator, start);
      if (end == -1) {
        end = text.length();
      }
      String line = text.substring(start, end);
      if (start == end) {
        this.lineTexts[this.lineCount] = "";
        this.lineStyles[this.lineCount] = style;
        this.lineCount++;
      } else {
        addLine(line, style);
      }
      start = end + separator.length();
    }
    this.hasText = true;
  }

  // word-wraps one paragraph to the text width
  public void addLine(String text, int style) {
    // Greedy wrap: the line grows word by word while it fits textWidth and is emitted up to the
    // last space that fit; a word wider than the box alone becomes its own line.
    Font f = this.messageFont;
    int lastSpace = -1;
    int start = 0;
    int searchFrom = 0;
    while (start < text.length()) {
      int nextSpace = text.indexOf(' ', searchFrom);
      if (nextSpace == -1) {
        nextSpace = text.length();
      }
      String part = text.substring(start, nextSpace);
      int partWidth = f.stringWidth(part);
      // Still fits and more text follows: remember this space and look for the next.
      if (partWidth <= this.textWidth && nextSpace != text.length()) {
        lastSpace = nextSpace;
        searchFrom = nextSpace + 1;
        continue;
      }
      if (start < lastSpace) {
        if (nextSpace == text.length() && partWidth <= this.textWidth) {
          lastSpace = text.length();
        }
        String line = text.substring(start, lastSpace);
        this.lineTexts[this.lineCount] = line;
        this.lineStyles[this.lineCount] = style;
        this.lineCount++;
        start = lastSpace + 1;
        searchFrom = start;
        continue;
      }
      this.lineTexts[this.lineCount] = part;
      this.lineStyles[this.lineCount] = style;
      this.lineCount++;
      start = nextSpace;
    }
    // Clears entries beyond the new end so older, longer texts cannot show through.
    for (int i = this.lineCount; i < this.lineTexts.length; i++) {
      this.lineTexts[i] = null;
    }
    // Text that fits does not scroll; otherwise scrolling takes 1000 ms plus 1000 ms per line.
    // Example: 7 lines gives 8000 ms.
    if (this.visibleLines >= this.lineCount) {
      this.scrollLength = 0;
    } else {
      this.scrollLength = 1000 + 1000 * this.lineCount;
    }
  }

  /**
   * Draws the block with its top at startY. Short text is centred vertically unless alignTop. Long
   * text starts one box height below and scrolls up by lineHeight * lines * scrollPos /
   * scrollLength, so at the end the last line sits at the bottom of the box.
   */
  public void drawText(Graphics g, int startY, boolean alignTop) {
    int y = startY;
    g.setClip(0, startY, 96, this.textHeight);
    if (this.lineCount <= this.visibleLines) {
      if (!alignTop) {
        y += (this.textHeight - this.lineCount * this.lineHeight) / 2;
      }
    } else {
      int lines = this.lineCount;
      int offsetY = 0;
      if (this.scrollLength != 0) {
        offsetY = this.lineHeight * lines * this.scrollPos / this.scrollLength;
      }
      y = y - offsetY + this.lineHeight * this.visibleLines;
    }
    for (int i = 0; i < this.lineCount; i++) {
      // Only lines overlapping the box are drawn; the clip catches partly visible ones.
      if (y + this.lineHeight > startY && y < startY + this.textHeight) {
        drawCentered(g, this.lineTexts[i], y, this.lineStyles[i]);
      }
      y += this.lineHeight;
    }
  }

  /**
   * Advances the scroll by dt until complete, then counts settleTimer up to 200 ms so loading can
   * wait for the reader.
   */
  public void scrollText(int dt) {
    if (this.scrollPos < this.scrollLength) {
      this.textScrolling = true;
      this.scrollPos += dt;
      if (this.scrollPos > this.scrollLength) {
        this.scrollPos = this.scrollLength;
      }
    } else if (this.settleTimer < 200) {
      this.settleTimer += dt;
    }
  }

  /**
   * One race tick: timers and particles first, then cars (from the racing stage on), collisions,
   * effects, the clock, the countdown, rain and lightning, and finally the switch to results.
   */
  private void updateRace(int dt) {
    // Hills approach at twice the player's speed shifted right by 7. Example: speed 16384 with dt
    // 30 gives 2 * 128 * 10 >> 7 = 20 units per update; dt below 3 moves them not at all.
    int hillSpeed = 2 * (this.carSpeed[0] >> 7) * (dt / 3) >> 7;
    this.vibrateDelay -= dt;
    if (this.vibrateDelay < 0) {
      this.vibrateDelay = 0;
    }
    if (this.messageState > 0) {
      this.messageState -= dt;
      if (this.messageState < 0) {
        this.messageState = 0;
      }
    }
    this.mapTimer -= dt;
    if (this.mapTimer < 0) {
      this.mapTimer = 0;
    }
    updateDebris(dt);
    updateBoostPieces(dt);
    if (this.showHills) {
      updateHills(hillSpeed);
    }
    // Cars stay still before and during the countdown, then move while racing and after the
    // finish, so they can coast to a stop.
    for (int i = 0; i < 3; i++) {
      if (this.raceStage != 0 && this.raceStage != 1) {
        updateCar(dt, i);
      }
    }
    for (int i = 0; i < 3; i++) {
      collideCars(dt, i);
    }
    updateSmoke(dt);
    updateBob(dt);
    updateBoost(dt);
    if (this.raceStage == 2) {
      updateClock(dt);
    }
    // The countdown lasts 4000 ms; stage 2 then starts with stageTime back at 0.
    if (this.raceStage == 1 && this.stageTime > 4000) {
      this.raceStage = 2;
      this.stageTime = 0;
    }
    if (this.stageTime < 16000) {
      if (this.raceStage == 1) {
        // Whole seconds of stageTime: crossing 1, 2 and 3 seconds gives Sound.playBeep, crossing 4
        // gives Sound.playGo.
        int t = this.stageTime / 1000;
        int newT = (this.stageTime + dt) / 1000;
        if (t != newT) {
          if (newT < 4) {
            Sound.playBeep();
          } else {
            Sound.playGo();
          }
        }
      }
      this.stageTime += dt;
    }
    if (this.raining && this.raceStage != 0 && this.raceStage != 1) {
      updateRain(dt);
      // dt below 1 is raised here because it divides the lightning chance.
      if (dt == 0) {
        dt = 1;
      }
      // With rain, lightning starts with a chance of about dt in 20000 per update, only while no
      // message is showing.
      if (this.messageState == 0 && this.raining && this.lightningState == 0 && randomInt(20000 / dt) == 0) {
        this.lightningState = 1;
      }
    }
    // Results follow once the race has been over for 4 s and the player has stopped.
    if (this.raceStage == 3 && this.stageTime > 4000 && this.carSpeed[0] == 0) {
      changeState(4);
    }
  }

  /**
   * Slides each portrait toward its target at 8 units per ms and reports movement through
   * facesMoving. Text scrolls only on updates where the right portrait is already at its target.
   */
  public void updateFaces(int dt) {
    if (this.leftBarX < this.leftBarTarget) {
      this.leftBarX += dt << 3;
      if (this.leftBarX > this.leftBarTarget) {
        this.leftBarX = this.leftBarTarget;
      }
      this.facesMoving = true;
    } else if (this.leftBarX > this.leftBarTarget) {
      this.leftBarX -= dt << 3;
      if (this.leftBarX < this.leftBarTarget) {
        this.leftBarX = this.leftBarTarget;
      }
      this.facesMoving = true;
    }
    if (this.rightBarX < this.rightBarTarget) {
      this.rightBarX += dt << 3;
      if (this.rightBarX > this.rightBarTarget) {
        this.rightBarX = this.rightBarTarget;
      }
      this.facesMoving = true;
    } else if (this.rightBarX > this.rightBarTarget) {
      this.rightBarX -= dt << 3;
      if (this.rightBarX < this.rightBarTarget) {
        this.rightBarX = this.rightBarTarget;
      }
      this.facesMoving = true;
    } else {
      scrollText(dt);
    }
  }

  /**
   * Advances the current screen. blinkTimer cycles every second for blinking text, tickerTimer
   * every 6 s for the scrolling footer, and stateTimer caps at 20 s.
   */
  public synchronized void update(int dt, int lastKey) {
    this.blinkTimer = (this.blinkTimer + dt) % 1000;
    this.tickerTimer = (this.tickerTimer + dt) % 6000;
    if (this.stateTimer < 20000) {
      this.stateTimer += dt;
    }
    switch (this.state) {
      case 0:
        // Ending, results and menu do their setup on the first loading update only, while progress
        // is still 0.
        if (this.nextState == 5) {
          if (this.stateProgress == 0) {
            initEnding();
          }
        } else if (this.nextState == 1) {
          this.instructionsDrawn = false;
        } else if (this.nextState == 4) {
          if (this.stateProgress == 0) {
            prepareResults();
            if (this.playerWon) {
              Sound.playWin();
            } else {
              Sound.playLose();
            }
          }
        } else if (this.nextState == 3) {
          if (this.stateProgress == 0) {
            createMenu();
          }
        } else if (this.nextState == 2) {
          // Race loading runs its first step at once; each later step waits until the portraits
          // have stopped, the text has finished scrolling and has rested 200 ms, so the dialogue
          // can be read.
          boolean settled = 200 <= this.settleTimer;
          updateFaces(dt);
          if (!this.facesMoving && settled && !this.textScrolling || this.stateProgress == 0) {
            this.settleTimer = 0;
            loadStep();
            this.stateProgress += 5;
          }
        }
        // Non-race targets need no steps and advance 20 per update: 20, 40, ..., 120, so they
        // switch on the sixth update.
        if (this.nextState != 2) {
          this.stateProgress += 20;
        }
        // Progress is clamped to 100 for the bar, and the target state begins with a fresh
        // stateTimer.
        if (this.stateProgress > 100) {
          this.stateProgress = 100;
          this.stateTimer = 0;
          this.state = this.nextState;
        }
        break;
      case 1:
        updateInstructions(dt);
        break;
      case 2:
        updateRace(dt);
        break;
      case 4:
        if (this.hasText) {
          scrollText(dt);
        }
        break;
      case 5:
        updateEnding(dt);
        break;
      default:
        break;
    }
  }

  /**
   * stateTimer restarts while the text scrolls, so the race starts 2 s after the instructions have
   * been fully shown.
   */
  public void updateInstructions(int dt) {
    if (this.hasText) {
      scrollText(dt);
      if (this.scrollPos < this.scrollLength) {
        this.stateTimer = 0;
      }
      if (this.stateTimer > 2000) {
        changeState(2);
      }
    }
  }

  /**
   * The HUD background colour; drawHorizon, drawMap and drawNumber paint over old HUD content with
   * it.
   */
  public void setHudColor(Graphics g) {
    if (this.difficulty != 1 && (this.difficulty != 4 || this.trackNumber != 2)) {
      g.setColor(52, 0, 156);
    } else {
      g.setColor(36, 115, 255);
    }
  }

  /**
   * Draws the horizon image twice, one width apart at skyScroll, so it wraps seamlessly. When a
   * crest raises horizonY above horizonBottom, only the rows above the crest are shown. It also
   * handles the lightning flash and repaints the HUD background when requested.
   */
  public void drawHorizon(Graphics g) {
    int h = this.horizonImage.getHeight();
    int visibleH = h;
    if (this.horizonBottom > this.horizonY) {
      visibleH -= this.horizonBottom - this.horizonY;
    }
    if (visibleH > 0) {
      g.setClip(0, 0, 96, 65);
      g.clipRect(0, this.horizonBottom - h, 96, visibleH);
      g.drawImage(this.horizonImage, this.skyScroll - this.horizonImage.getWidth(), this.horizonBottom - h, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.horizonImage, this.skyScroll, this.horizonBottom - h, Graphics.TOP | Graphics.LEFT);
    }
    // Lightning step 1 whitens everything above the horizon for one frame and advances to step 2.
    if (this.lightningState == 1) {
      g.setClip(0, 0, 96, 65);
      int flashBottom;
      if (this.horizonBottom > this.horizonY) {
        flashBottom = this.horizonY;
      } else {
        flashBottom = this.horizonBottom;
      }
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 96, flashBottom);
      this.lightningState = 2;
    } else {
      clipRoad(g);
      if (this.redrawSky) {
        int clipLeft = 0;
        int clipRight = 96;
        // At lightning step 4 only the half of the HUD on the bolt's side is repainted.
        if (this.lightningState == 4 && this.lightningLeft) {
          clipRight = 48;
        }
        if (this.lightningState == 4 && !this.lightningLeft) {
          clipLeft = 48;
        }
        clipHud(g);
        setHudColor(g);
        g.fillRect(clipLeft, 0, clipRight - clipLeft, this.hudHeight);
        this.redrawSky = false;
      }
    }
  }

  /**
   * Fills, column by column, a triangle whose tall edge spans y1 to y2 at x1 and narrows to a
   * point at x3 on their vertical midpoint. x3 must be larger than x1, since the width divides.
   */
  public void fillLeftTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    int width = x3 - x1;
    int height = y2 - y1;
    for (int x = x1; x <= x3; x++) {
      int dx = x - x1;
      int top = (y1 + y2) / 2 - (width - dx) * height / width / 2;
      g.fillRect(x, top, 1, (y1 + y2) / 2 + (width - dx) * height / width / 2 - top);
    }
  }

  /**
   * Mirror of fillLeftTriangle: a point at x1 widening to the full y1 to y2 height at x3.
   */
  public void fillRightTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    int width = x3 - x1;
    int height = y2 - y1;
    for (int x = x1; x <= x3; x++) {
      int dx = x - x1;
      int top = (y1 + y2) / 2 - dx * height / width / 2;
      g.fillRect(x, top, 1, (y1 + y2) / 2 + dx * height / width / 2 - top);
    }
  }

  /**
   * Fills a triangle row by row from apex (x1, y1) down to y2, with the left edge running to x2
   * and the right edge to x3. An edge that stays at x1 is treated as vertical, and a zero height
   * is raised to 1 to avoid dividing by zero.
   */
  public void fillHill(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
    int height = y2 - y1;
    if (height <= 0) {
      height = 1;
    }
    if (x1 == x2) {
      for (int y = y1; y <= y2; y++) {
        int dy = y - y1;
        int left = x1;
        g.fillRect(left, y, (height - dy) * x1 / height + dy * x3 / height - left, 1);
      }
      return;
    }
    if (x1 == x3) {
      for (int y = y1; y <= y2; y++) {
        int dy = y - y1;
        int left = (height - dy) * x1 / height + dy * x2 / height;
        g.fillRect(left, y, x1 - left, 1);
      }
      return;
    }
    for (int y = y1; y <= y2; y++) {
      int dy = y - y1;
      int left = (height - dy) * x1 / height + dy * x2 / height;
      g.fillRect(left, y, (height - dy) * x1 / height + dy * x3 / height - left, 1);
    }
  }

  /**
   * Fills a trapezoid from the top edge x1..x2 at y1 to the bottom edge x3..x4 at y3 in bands of
   * step rows, taking each band's edges at its lower row. Nothing is drawn when y3 is not below
   * y1.
   */
  public void fillQuad(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int step) {
    int height = y3 - y1;
    if (step > y3 - y1) {
      step = y3 - y1;
    }
    for (int y = y1; y < y3; y += step) {
      int dy = y + step - y1;
      int left = (height - dy) * x1 / height + dy * x3 / height;
      g.fillRect(left, y, (height - dy) * x2 / height + dy * x4 / height - left, step);
    }
  }

  /**
   * Draws a ramp lane as rows that lighten toward the top (light falls from 63 to 0 down the
   * ramp). Type 3 ramps are tinted and others grey. Open sides get a dark wall and a side stripe
   * alternating yellow and grey by quarters of the height.
   */
  public void fillRamp(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int shade,
      boolean tinted, boolean rightEdge, boolean leftEdge) {
    int height = y3 - y1;
    int sideShade = 32;
    // Capping shade at 192 keeps shade + 63 within the 255 colour range.
    if (shade > 192) {
      shade = 192;
    }
    int red;
    int green;
    int blue;
    if (tinted) {
      red = shade;
      green = 16 * shade / 20;
      blue = 10 * shade / 20;
    } else {
      red = shade;
      green = shade;
      blue = shade;
    }
    if (rightEdge && x2 > x4) {
      int gap = x2 - x4;
      int side = (x2 - x1) / 6;
      g.setColor(sideShade, sideShade / 2, sideShade);
      g.fillRect(x2 - gap, y2, gap + side, y4 - y1);
    }
    if (leftEdge && x1 < x3) {
      int side = (x2 - x1) / 6;
      int gap = x3 - x1;
      g.setColor(sideShade, sideShade / 2, sideShade);
      g.fillRect(x1 - side, y1, gap + side, y3 - y1);
    }
    int step = 1;
    for (int y = y1; y < y3; y += step) {
      int dy = y - y1;
      int left = (height - dy) * x1 / height + dy * x3 / height;
      int right = (height - dy) * x2 / height + dy * x4 / height;
      int width = right - left;
      int light = 63 - 63 * dy / height;
      g.setColor(light + red, light + green, light + blue);
      g.fillRect(left, y, width, step);
      if (4 * (y - y1) / height % 2 == 0) {
        g.setColor(shade + light, shade + light, shade / 4);
      } else {
        g.setColor(light, light, light);
      }
      if (rightEdge) {
        g.fillRect(right, y, width / 6, step);
      }
      if (leftEdge) {
        g.fillRect(left - width / 6, y, width / 6, step);
      }
    }
  }

  /**
   * Records one road slice's far and near edges and heights, segment parity, highlight, section,
   * ramp rise and lifts, 14 values per slice, for drawStoredSlice to replay later in the frame.
   */
  public void storeSlice(int slice, int farLeft, int farY, int farRight, int farY2, int nearLeft, int nearY,
      int nearRight, int nearY2, int alternate, int highlight, int section, int rampRise, int farLift, int nearLift) {
    this.sliceData[slice * 14] = farLeft;
    this.sliceData[slice * 14 + 1] = farY;
    this.sliceData[slice * 14 + 2] = farRight;
    this.sliceData[slice * 14 + 3] = farY2;
    this.sliceData[slice * 14 + 4] = nearLeft;
    this.sliceData[slice * 14 + 5] = nearY;
    this.sliceData[slice * 14 + 6] = nearRight;
    this.sliceData[slice * 14 + 7] = nearY2;
    this.sliceData[slice * 14 + 8] = alternate;
    this.sliceData[slice * 14 + 9] = highlight;
    this.sliceData[slice * 14 + 10] = section;
    this.sliceData[slice * 14 + 11] = rampRise;
    this.sliceData[slice * 14 + 12] = farLift;
    this.sliceData[slice * 14 + 13] = nearLift;
  }

  /**
   * Kerb colour: on type 2 or 3 edges a tinted shade, otherwise red and white alternating by
   * segment parity, brighter nearer the viewer.
   */
  public void setBorderColor(Graphics g, int shade, int alternate, int type) {
    int red;
    int green;
    int blue;
    if (type == 2 || type == 3) {
      int base = 128 + shade;
      if (alternate == 1) {
        base -= 40;
      }
      red = 12 * base / 10;
      green = 192 * base / 20 / 10;
      blue = 120 * base / 20 / 10;
    } else if (alternate == 0) {
      red = 128 + shade;
      green = 0;
      blue = 0;
    } else {
      red = 191 + shade;
      green = 191 + shade;
      blue = 191 + shade;
    }
    g.setColor(red, green, blue);
  }

  public void drawStoredSlice(Graphics g, int slice) {
    drawSlice(g, this.sliceData[slice * 14], this.sliceData[slice * 14 + 1], this.sliceData[slice * 14 + 2],
        this.sliceData[slice * 14 + 3], this.sliceData[slice * 14 + 4], this.sliceData[slice * 14 + 5],
        this.sliceData[slice * 14 + 6], this.sliceData[slice * 14 + 7], this.sliceData[slice * 14 + 8],
        this.sliceData[slice * 14 + 9], this.sliceData[slice * 14 + 10], this.sliceData[slice * 14 + 11],
        this.sliceData[slice * 14 + 12], this.sliceData[slice * 14 + 13]);
  }

  /**
   * Road colour by lane type: tinted for types 2 and 3, grey otherwise, with odd segments getting
   * slightly less green so segments are visible as bands.
   */
  public void setRoadColor(Graphics g, int type, int shade, int alternate) {
    int red;
    int green;
    int blue;
    if (type == 2 || type == 3) {
      red = 12 * shade / 10;
      green = 192 * shade / 20 / 10;
      blue = 120 * shade / 20 / 10;
    } else if (alternate == 0) {
      red = 11 * shade / 10;
      green = 11 * shade / 10;
      blue = 11 * shade / 10;
    } else {
      red = 11 * shade / 10;
      green = 1045 * shade / 100 / 10;
      blue = 11 * shade / 10;
    }
    g.setColor(red, green, blue);
  }

  /**
   * Draws one slice between its far and near edges. Kerbs widen toward the viewer, plain lanes get
   * quads and ramp lanes are raised by rampRise; when all three lanes match, two rectangles
   * approximate the trapezoid. Outer ramps draw their kerbs first so the ramp covers them, other
   * kerbs go on top.
   */
  public void drawSlice(Graphics g, int farLeft, int farY, int farRight, int farY2, int nearLeft, int nearY,
      int nearRight, int nearY2, int alternate, int highlight, int section, int rampRise, int farLift, int nearLift) {
    clipRoad(g);
    int roadDepth = 65 - this.horizonBottom;
    // Kerb width grows from 2 pixels at the horizon to 96/6 + 2 = 18 at the bottom row.
    int farEdge = 96 * (farY - this.horizonBottom) / (65 - this.horizonBottom) / 6 + 2;
    int nearEdge = 96 * (nearY - this.horizonBottom) / (65 - this.horizonBottom) / 6 + 2;
    int[] types = new int[3];
    boolean[] ramps = new boolean[3];
    types[0] = this.trackSections[section * 4 + 1];
    types[1] = this.trackSections[section * 4 + 2];
    types[2] = this.trackSections[section * 4 + 3];
    for (int i = 0; i < 3; i++) {
      ramps[i] = types[i] == 4 || types[i] == 3;
    }
    // Depth shade from 0 at the horizon to 64 at the bottom, clamped below; gates add highlight.
    int shade = 64 * (nearY - this.horizonBottom) / roadDepth;
    int farTop = farY - farLift;
    int farTop2 = farY2 - farLift;
    int nearTop = nearY - nearLift;
    int nearTop2 = nearY2 - nearLift;
    if (shade < 0) {
      shade = 0;
    }
    if (shade > 64) {
      shade = 64;
    }
    int roadShade;
    if (alternate == 0) {
      roadShade = shade + 32 + highlight;
    } else {
      roadShade = shade + 48 + highlight;
    }
    if (ramps[0]) {
      setBorderColor(g, shade, alternate, types[0]);
      fillQuad(g, farLeft - farEdge, farTop, farLeft, farTop, nearLeft - nearEdge, nearTop, nearLeft, nearTop, 1);
    }
    if (ramps[2]) {
      setBorderColor(g, shade, alternate, types[2]);
      fillQuad(g, farRight, farTop, farRight + farEdge, farTop, nearRight, nearTop, nearRight + nearEdge, nearTop, 1);
    }
    if (types[0] != types[1] || types[1] != types[2]) {
      int[] farLanes = new int[4];
      int[] nearLanes = new int[4];
      for (int i = 0; i < 4; i++) {
        // Lane borders at thirds between the slice's left and right edges.
        farLanes[i] = ((3 - i) * farLeft + i * farRight) / 3;
        nearLanes[i] = ((3 - i) * nearLeft + i * nearRight) / 3;
      }
      for (int i = 0; i < 3; i++) {
        if (types[i] != 3 && types[i] != 4) {
          setRoadColor(g, types[i], roadShade, alternate);
          fillQuad(g, farLanes[i], farTop, farLanes[i + 1], farTop2, nearLanes[i], nearTop, nearLanes[i + 1], nearTop2, 1);
        }
      }
      for (int i = 0; i < 3; i++) {
        if (ramps[i]) {
          boolean rightEdge = i == 2 || !ramps[i + 1];
          boolean leftEdge = i == 0 || !ramps[i - 1];
          fillRamp(g, farLanes[i], farTop - rampRise, farLanes[i + 1], farTop2 - rampRise, nearLanes[i], nearTop,
              nearLanes[i + 1], nearTop2, roadShade, types[i] == 3, rightEdge, leftEdge);
        }
      }
    } else {
      setRoadColor(g, types[0], roadShade, alternate);
      // Uniform lanes: the upper half uses the wider of far and middle edges, the lower half the
      // wider of near and middle, which covers the trapezoid without per-row work.
      int halfHeight = (nearTop - farTop) / 2;
      int midLeft = (nearLeft + farLeft) / 2;
      int midRight = (farRight + nearRight) / 2;
      int left;
      if (farLeft < midLeft) {
        left = farLeft;
      } else {
        left = midLeft;
      }
      int right;
      if (farRight > midRight) {
        right = farRight;
      } else {
        right = midRight;
      }
      g.fillRect(left, farTop, right - left, halfHeight);
      int left2;
      if (nearLeft < midLeft) {
        left2 = nearLeft;
      } else {
        left2 = midLeft;
      }
      int right2;
      if (nearRight > midRight) {
        right2 = nearRight;
      } else {
        right2 = midRight;
      }
      g.fillRect(left2, farTop + halfHeight, right2 - left2, nearTop - farTop - halfHeight);
    }
    if (!ramps[0]) {
      setBorderColor(g, shade, alternate, types[0]);
      fillQuad(g, farLeft - farEdge + 1, farTop, farLeft + 1, farTop, nearLeft - nearEdge + 1, nearTop, nearLeft + 1, nearTop, 1);
    }
    if (!ramps[2]) {
      setBorderColor(g, shade, alternate, types[2]);
      fillQuad(g, farRight - 1, farTop, farRight + farEdge - 1, farTop, nearRight - 1, nearTop, nearRight + nearEdge - 1, nearTop, 1);
    }
  }

  /**
   * Draws two triangular hills per side anchored to the screen edges, clipped to the sky above the
   * road. A hill's size grows as it approaches while its height factor shrinks, so it rises, peaks
   * and sinks. Example: size 70 at 150 segments gives 18 and rise 10, at 100 segments 35 and rise
   * 14.
   */
  public void drawHills(Graphics g, int centerX) {
    int[] hillX1 = new int[2];
    int[] hillX2 = new int[2];
    int[] hillX3 = new int[2];
    int[] hillY1 = new int[2];
    int[] hillY2 = new int[2];
    int[] hillY3 = new int[2];
    clipRoad(g);
    if (this.horizonY < this.horizonBottom) {
      g.setClip(0, this.hudHeight, 96, this.horizonY - this.hudHeight);
    } else {
      g.setClip(0, this.hudHeight, 96, this.horizonBottom - this.hudHeight);
    }
    for (int side = 0; side < 2; side++) {
      int size = this.leftHillSize[side] - this.leftHillSize[side] * (this.leftHillDist[side] >> 7) / 200;
      int rise = (this.leftHillDist[side] >> 7) * 65 * size / 40 / 2 / 200;
      switch (this.difficulty) {
        case 1:
          g.setColor(112, 55, 6);
          break;
        case 2:
          g.setColor(111, 74, 36);
          break;
        case 3:
          g.setColor(0, 0, 0);
          break;
        case 4:
          if (this.trackNumber == 2) {
            g.setColor(112, 55, 6);
            break;
          }
          g.setColor(111, 74, 36);
          break;
        default:
          break;
      }
      hillX1[side] = 0;
      hillX2[side] = 0;
      // The left hill's base reaches toward the road centre in proportion to distance, so hills
      // follow the road as it bends.
      hillX3[side] = (this.leftHillDist[side] >> 7) * centerX / 150;
      hillY1[side] = this.horizonBottom - centerX * rise / 96;
      hillY2[side] = this.horizonY;
      hillY3[side] = this.horizonY;
      if (hillY1[side] < hillY3[side]) {
        fillHill(g, hillX1[side], hillY1[side], hillX2[side], hillY2[side], hillX3[side], hillY3[side]);
      }
    }
    for (int side = 0; side < 2; side++) {
      int size = this.rightHillSize[side] - this.rightHillSize[side] * (this.rightHillDist[side] >> 7) / 200;
      int rise = (this.rightHillDist[side] >> 7) * 65 * size / 40 / 2 / 200;
      hillX1[side] = 96;
      hillX2[side] = centerX + (this.rightHillDist[side] >> 7) * (96 - centerX) / 150;
      hillX3[side] = 96;
      hillY1[side] = this.horizonBottom - (96 - centerX) * rise / 96;
      hillY2[side] = this.horizonY;
      hillY3[side] = this.horizonY;
      if (hillY1[side] < hillY3[side]) {
        fillHill(g, hillX1[side], hillY1[side], hillX2[side], hillY2[side], hillX3[side], hillY3[side]);
      }
    }
  }

  /**
   * Star frame widths in the sprite strip, from 14 pixels (nearest) down to 3.
   */
  public int starSize(int frame) {
    if (frame == 0) {
      return 14;
    }
    if (frame == 1) {
      return 11;
    }
    if (frame == 2) {
      return 7;
    }
    return 3;
  }

  public int starFrames() {
    return 4;
  }

  /**
   * Left edge of a frame in the strip is the sum of earlier widths. Example: frame 2 starts at 14
   * + 11 = 25.
   */
  public int starOffset(int frame) {
    int off = 0;
    for (int i = 0; i < frame; i++) {
      off += starSize(i);
    }
    return off;
  }

  /**
   * Draws a star frame centred at (x, y - 1) by clipping to one frame-sized square and shifting
   * the strip left.
   */
  public void drawStar(Graphics g, int x, int y, int frame) {
    clipRoad(g);
    int offsetX = starOffset(frame);
    int centerY = y - 1;
    clipRoad(g);
    g.clipRect(x - starSize(frame) / 2, centerY - starSize(frame) / 2, starSize(frame), starSize(frame));
    g.drawImage(this.starImage, x - offsetX - starSize(frame) / 2, centerY - starSize(frame) / 2, Graphics.TOP | Graphics.LEFT);
  }

  private int smokeWidth(int frame) {
    if (frame == 0) {
      return 20;
    }
    return 12;
  }

  private int smokeHeight(int frame) {
    if (frame == 0) {
      return 15;
    }
    return 10;
  }

  private int smokeOffset(int frame) {
    if (frame == 0) {
      return 0;
    }
    return smokeWidth(0);
  }

  private int bushFrames() {
    return 5;
  }

  private int bushWidth(int frame) {
    if (frame == 0) {
      return 14;
    }
    if (frame == 1) {
      return 11;
    }
    if (frame == 2) {
      return 9;
    }
    if (frame == 3) {
      return 7;
    }
    return 6;
  }

  private int bushHeight(int frame) {
    if (frame == 0) {
      return 14;
    }
    if (frame == 1) {
      return 11;
    }
    if (frame == 2) {
      return 9;
    }
    if (frame == 3) {
      return 7;
    }
    return 5;
  }

  /**
   * The bush strip holds 5 bush frames (47 pixels in all) followed by the debris frames.
   */
  private int bushOffset(int frame) {
    int off = 0;
    for (int i = 0; i < frame; i++) {
      off += bushWidth(i);
    }
    return off;
  }

  private int boostFrames() {
    return 3;
  }

  private int boostWidth(int frame) {
    if (frame == 0) {
      return 12;
    }
    if (frame == 1) {
      return 13;
    }
    if (frame == 2) {
      return 14;
    }
    return 14;
  }

  private int boostHeight(int frame) {
    if (frame == 0) {
      return 13;
    }
    if (frame == 1) {
      return 14;
    }
    if (frame == 2) {
      return 15;
    }
    return 15;
  }

  private int boostOffset(int frame) {
    int off = 0;
    for (int i = 0; i < frame; i++) {
      off += boostWidth(i);
    }
    return off;
  }

  private int debrisFrames() {
    return 5;
  }

  /**
   * Debris frames 0 and 1 are flying pieces; drawItem uses frames 2 to 6 for debris lying on the
   * road, chosen by depth.
   */
  private int debrisWidth(int frame) {
    if (frame == 0) {
      return 10;
    }
    if (frame == 1) {
      return 10;
    }
    if (frame == 2) {
      return 8;
    }
    if (frame == 3) {
      return 7;
    }
    if (frame == 4) {
      return 4;
    }
    if (frame == 5) {
      return 3;
    }
    return 2;
  }

  private int debrisHeight(int frame) {
    if (frame == 0) {
      return 10;
    }
    if (frame == 1) {
      return 10;
    }
    if (frame == 2) {
      return 11;
    }
    if (frame == 3) {
      return 8;
    }
    if (frame == 4) {
      return 6;
    }
    if (frame == 5) {
      return 5;
    }
    return 3;
  }

  private int debrisOffset(int frame) {
    int off = 0;
    for (int i = 0; i < frame; i++) {
      off += debrisWidth(i);
    }
    return off;
  }

  /**
   * Countdown strip widths: index 0 is the 29-pixel frame shown after the countdown, then frames
   * for 1, 2 and 3.
   */
  private int countdownWidth(int digit) {
    if (digit == 0) {
      return 29;
    }
    if (digit == 1) {
      return 7;
    }
    if (digit == 2) {
      return 9;
    }
    return 8;
  }

  private int countdownHeight(int digit) {
    if (digit == 0) {
      return 15;
    }
    if (digit == 1) {
      return 15;
    }
    if (digit == 2) {
      return 13;
    }
    return 12;
  }

  /**
   * Offsets stop summing after the first three widths; digit 3 starts at 29 + 7 + 9 = 45.
   */
  private int countdownOffset(int digit) {
    int off = 0;
    for (int i = 0; i < digit && i < 3; i++) {
      off += countdownWidth(i);
    }
    return off;
  }

  /**
   * Debris sprites sit after the bush frames in the same strip, so their offset adds
   * bushOffset(5).
   */
  public void drawDebrisPiece(Graphics g, int x, int y, int frame) {
    int offsetX = debrisOffset(frame) + bushOffset(bushFrames());
    int w = debrisWidth(frame);
    int h = debrisHeight(frame);
    clipRoad(g);
    g.clipRect(x, y, w, h);
    g.drawImage(this.bushImage, x - offsetX, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Flying debris uses frame 0 when moving left, 1 otherwise; positions are stored times 32 and
   * shifted back to pixels.
   */
  public void drawDebris(Graphics g) {
    for (int i = 0; i < 3; i++) {
      if (this.debrisActive[i]) {
        int frame;
        if (this.debrisVx[i] < 0) {
          frame = 0;
        } else {
          frame = 1;
        }
        drawDebrisPiece(g, 48 + (this.debrisX[i] >> 5) - projectX(this.carX[0] >> 4, 0), this.debrisY[i] >> 5, frame);
      }
    }
  }

  /**
   * Each piece shows one quarter of boost frame 2, its index choosing the quadrant through the
   * clip rectangle.
   */
  public void drawBoostPieces(Graphics g) {
    for (int i = 0; i < 4; i++) {
      if (this.boostPieceActive[i]) {
        int frame = 2;
        int offsetX = boostOffset(frame);
        int w = boostWidth(frame) / 2;
        int h = boostHeight(frame) / 2;
        int boostX = 48 + (this.boostPieceX[i] >> 5) - projectX(this.carX[0] >> 4, 0);
        int boostY = this.boostPieceY[i] >> 5;
        clipRoad(g);
        if (i == 0) {
          g.clipRect(boostX, boostY, w, h);
        } else if (i == 1) {
          g.clipRect(boostX + w, boostY, w, h);
        } else if (i == 2) {
          g.clipRect(boostX, boostY + h, w, h);
        } else {
          g.clipRect(boostX + w, boostY + h, w, h);
        }
        g.drawImage(this.boostImage, boostX - offsetX, boostY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  public void drawBoost(Graphics g, int x, int y, int frame) {
    int offsetX = boostOffset(frame);
    int w = boostWidth(frame);
    int h = boostHeight(frame);
    clipRoad(g);
    g.clipRect(x, y, w, h);
    g.drawImage(this.boostImage, x - offsetX, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the HUD boost icon, redrawn only when needed. For 3 s after a pickup it blinks twice a
   * second; otherwise the empty frame covers the upper part and the filled frame the lower part,
   * in proportion to boost time left.
   */
  public void drawBoostGauge(Graphics g) {
    boolean blinkOn = this.boostFlash % 500 < 250;
    if (this.redrawHud || this.boostFlash > 3000 || this.boosting || this.boostGauge > 0 && this.boostTimer == 0) {
      int boostX = (96 - boostWidth(2)) / 2;
      int boostY = 1;
      int w = boostWidth(boostFrames());
      int h = boostHeight(boostFrames());
      clipHud(g);
      if (!blinkOn && this.boostFlash > 3000) {
        setHudColor(g);
        g.fillRect(boostX, boostY, w, h);
      } else {
        // Example: with 2500 of 5000 ms left and a 15-pixel icon, the lower 7 rows show the filled
        // frame.
        int filled = h * this.boostTimer / 5000;
        int empty = h - filled;
        this.boostGauge = filled;
        int offsetX = boostOffset(boostFrames());
        g.clipRect(boostX, boostY, w, empty);
        g.drawImage(this.boostImage, boostX - offsetX, boostY, Graphics.TOP | Graphics.LEFT);
        int filledOffsetX = boostOffset(boostFrames() - 1);
        clipHud(g);
        g.clipRect(boostX, boostY + empty, w, filled);
        g.drawImage(this.boostImage, boostX - filledOffsetX, boostY, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Draws the roadside object for one slice at depth y between the road edges left and right,
   * raised by lift. Sizes grow with depth below the horizon, and light fades objects in from the
   * horizon, reaching full brightness halfway down.
   */
  public void drawItem(Graphics g, int left, int right, int y, int item, int lift) {
    int roadDepth = 65 - this.horizonBottom;
    int depth = y - this.horizonBottom;
    int baseSize = 72;
    clipRoad(g);
    int light;
    if (y - this.horizonBottom < roadDepth >> 1) {
      light = 128 * (y - this.horizonBottom) / (roadDepth >> 1);
    } else {
      light = 128;
    }
    if (item != 3 && item != 4 && item != 2) {
      if (item == 1) {
        // gate with stars
        clipRoad(g);
        // Pole height grows from 7 pixels at the horizon to 7 + 36 at the bottom row.
        int poleH = baseSize / 10 + baseSize * depth / roadDepth / 2;
        // Nearer objects use lower frame numbers, which are larger: beyond three quarters of the
        // depth the star uses frame 0 at 14 pixels.
        int sizeIndex = starFrames() * depth / roadDepth;
        if (sizeIndex >= starFrames()) {
          sizeIndex = starFrames() - 1;
        }
        int starFrame = starFrames() - sizeIndex - 1;
        int barY = y - poleH + poleH / 5;
        g.setColor(64 + light, 64 + light, 64 + light);
        g.fillRect(left - poleH / 8, y - poleH - lift, poleH / 8, poleH);
        g.fillRect(right, y - poleH - lift, poleH / 8, poleH);
        g.fillRect(left, barY - poleH / 10 - lift, right - left, poleH / 10);
        if (this.gateEffects) {
          for (int j = 1; j <= 3; j++) {
            // Three stars at the quarter points of the gate's crossbar.
            drawStar(g, (left * j + right * (4 - j)) / 4, barY - lift, starFrame);
          }
        }
      } else if (item == 13) {
        // finish line
        clipRoad(g);
        int poleH = baseSize / 10 + baseSize * depth / roadDepth / 2;
        g.setColor(191 + (light >> 1), 191 + (light >> 1), 32 + (light >> 2));
        g.fillRect(left - poleH / 7, y - poleH - lift, poleH / 7, poleH);
        g.fillRect(right, y - poleH - lift, poleH / 7, poleH);
        g.fillRect(left, y - poleH - lift, right - left, poleH / 9);
        g.setColor(191 + (light >> 1), 32 + (light >> 2), 32 + (light >> 2));
        g.fillRect(left + (right - left) / 6, y - poleH - lift - poleH / 20, 4 * (right - left) / 6, poleH / 6);
      } else if (item == 5) {
        clipRoad(g);
        // Sign size grows from 4 pixels at the horizon to about 13 at the bottom; item 5 sits left
        // of the road, item 6 right.
        int signSize = 4 + depth * 96 / roadDepth / 10;
        int arrowX = left - 8 * signSize / 10 - signSize;
        int arrowY = y - 9 * signSize / 10;
        g.setColor(127 + light, 110 + light, light / 2);
        g.fillRect(left - signSize * 2, y - signSize - lift, signSize, signSize);
        g.setColor(0, 0, 0);
        fillLeftTriangle(g, arrowX, arrowY - lift, arrowX, arrowY + 8 * signSize / 10 - lift, arrowX + 8 * signSize / 10,
            arrowY + 8 * signSize / 10 - lift);
      } else if (item == 6) {
        clipRoad(g);
        int signSize = 4 + depth * 96 / roadDepth / 10;
        int arrowX = right + signSize;
        int arrowY = y - 9 * signSize / 10;
        g.setColor(127 + light, 127 + light, light / 2);
        g.fillRect(right + signSize, y - signSize - lift, signSize, signSize);
        g.setColor(0, 0, 0);
        fillRightTriangle(g, arrowX, arrowY - lift, arrowX, arrowY + 8 * signSize / 10 - lift, arrowX + 8 * signSize / 10,
            arrowY + 8 * signSize / 10 - lift);
      } else if (item != 10 && item != 11 && item != 12) {
        if (item >= 100 && item <= 228) {
          int sizeIndex = debrisFrames() * depth / roadDepth;
          if (sizeIndex >= debrisFrames()) {
            sizeIndex = debrisFrames() - 1;
          }
          // Debris on the road uses frames 2 to 6, larger when nearer.
          int frame = debrisFrames() - 1 - sizeIndex + 2;
          int w = debrisWidth(frame);
          int h = debrisHeight(frame);
          int across = item - 100;
          // The code's value from 0 to 127 places the piece that fraction of the way from the left
          // edge to the right.
          drawDebrisPiece(g, (across * right + (128 - across) * left >> 7) - w / 2, y - lift - h, frame);
        } else if (item == 9 || item == 8 || item == 7) {
          int frame = boostFrames() * depth / roadDepth;
          if (frame >= boostFrames()) {
            frame = boostFrames() - 1;
          }
          // Boosts hover up to about 2 pixels, following bob.
          int hover = this.bob / 10 * 65 / 1280;
          int centerX;
          if (item == 7) {
            centerX = (left * 5 + right) / 6;
          } else if (item == 8) {
            centerX = (left + right) / 2;
          } else {
            centerX = (left + right * 5) / 6;
          }
          int boostX = centerX - boostWidth(frame) / 2;
          clipRoad(g);
          drawBoost(g, boostX, y - boostHeight(frame) - lift - hover, frame);
        }
      } else {
        // roadside bushes
        int sizeIndex = bushFrames() * depth / roadDepth;
        if (sizeIndex >= bushFrames()) {
          sizeIndex = bushFrames() - 1;
        }
        int frame = bushFrames() - sizeIndex - 1;
        int offsetX = bushOffset(frame);
        int w = bushWidth(frame);
        int h = bushHeight(frame);
        int top = y - h;
        // Bushes stand 8 pixels outside the road at the horizon and about 27 at the bottom; item
        // 10 on the left, 11 on the right, 12 on both sides.
        int distance = 8 + depth * 96 / roadDepth / 5;
        if (item == 10 || item == 12) {
          int bushX = left - distance - w / 2;
          clipRoad(g);
          g.clipRect(bushX, top - lift, w, h);
          g.drawImage(this.bushImage, bushX - offsetX, top - lift, Graphics.TOP | Graphics.LEFT);
        }
        if (item == 11 || item == 12) {
          int bushX = right + distance - w / 2;
          clipRoad(g);
          g.clipRect(bushX, top - lift, w, h);
          g.drawImage(this.bushImage, bushX - offsetX, top - lift, Graphics.TOP | Graphics.LEFT);
        }
      }
    } else {
      // ramp markers
      int poleH = baseSize / 8 + baseSize * depth / roadDepth / 2;
      int starY = y - poleH + poleH / 5;
      int sizeIndex = starFrames() * depth / roadDepth;
      if (sizeIndex >= starFrames()) {
        sizeIndex = starFrames() - 1;
      }
      int starFrame = starFrames() - sizeIndex - 1;
      // Ramp markers: item 3 draws only the left post, item 2 only the right post, item 4 both.
      if (item != 2) {
        g.setColor(64 + light, 64 + light, 64 + light);
        g.fillRect(left - poleH / 11, y - poleH - lift, poleH / 11, poleH);
        g.fillRect(left, y - poleH - lift + poleH / 11, (right - left) / 4, poleH / 11);
        int starX = (left * 5 + right) / 6;
        if (this.gateEffects) {
          drawStar(g, starX, starY - lift, starFrame);
        }
      }
      if (item != 3) {
        clipRoad(g);
        g.setColor(64 + light, 64 + light, 64 + light);
        g.fillRect(right, y - poleH - lift, poleH / 11, poleH);
        g.fillRect(right - (right - left) / 4, y - poleH - lift + poleH / 11, (right - left) / 4, poleH / 11);
        int starX = (left + right * 5) / 6;
        if (this.gateEffects) {
          drawStar(g, starX, starY - lift, starFrame);
        }
      }
    }
  }

  public int opponentFrames() {
    return 5;
  }

  /**
   * Opponent sprite frames shrink from 24 by 16 (nearest) to 13 by 8; drawRoad picks frames 0 to 4
   * by distance.
   */
  public int opponentWidth(int frame) {
    if (frame == 0) {
      return 24;
    }
    if (frame == 1) {
      return 22;
    }
    if (frame == 2) {
      return 18;
    }
    if (frame == 3) {
      return 16;
    }
    if (frame == 4) {
      return 13;
    }
    return 10;
  }

  public int opponentHeight(int frame) {
    if (frame == 0) {
      return 16;
    }
    if (frame == 1) {
      return 15;
    }
    if (frame == 2) {
      return 13;
    }
    if (frame == 3) {
      return 11;
    }
    if (frame == 4) {
      return 8;
    }
    return 7;
  }

  public int opponentOffset(int frame) {
    int off = 0;
    for (int i = 0; i < frame; i++) {
      off += opponentWidth(i);
    }
    return off;
  }

  /**
   * Before the start only, draws the car's name and a downward-pointing triangle above it, bobbing
   * with bob and kept inside the right screen edge.
   */
  public void drawCarLabel(Graphics g, int car, int x, int y, int w, int h) {
    if (this.raceStage == 0) {
      int arrowH = 4;
      int arrowW = arrowH * 2;
      clipRoad(g);
      int top = y - (13 - this.bob * 65 / 128 / 100);
      int centerX = x + (w / 2 + arrowH / 2);
      if (centerX + arrowW / 2 > 96) {
        centerX = 96 - arrowW / 2;
      }
      int style;
      String label;
      if (car == 0) {
        style = 5;
        label = getText(14);
      } else {
        style = 4;
        label = getText(14 + this.difficulty);
      }
      setSmallFont(g);
      drawShadowString(g, label, centerX - g.getFont().stringWidth(label) / 2, top - this.lineHeight - 1, style);
      for (int i = 0; i < arrowH; i++) {
        int width = (arrowH - i) * arrowW / arrowH;
        g.fillRect(centerX - width / 2, top + i, width, 1);
      }
    }
  }

  /**
   * The rival uses the lower half of the opponent sprite sheet and gets a name label; the slow car
   * uses the upper half.
   */
  public void drawOpponent(Graphics g, int car) {
    if (car == 1) {
      int width = opponentWidth(this.opponentFrame[car]);
      int height = opponentHeight(this.opponentFrame[car]);
      int rowOffset = this.opponentCarImage.getHeight() >> 1;
      int cx = this.opponentX[car] - (width >> 1);
      int cy = this.opponentY[car] - height;
      clipRoad(g);
      g.clipRect(cx, cy, width, height);
      g.drawImage(this.opponentCarImage, cx - opponentOffset(this.opponentFrame[car]), cy - rowOffset, Graphics.TOP | Graphics.LEFT);
      drawCarLabel(g, car, cx, cy, width, height);
    } else {
      int width = opponentWidth(this.opponentFrame[car]);
      int height = opponentHeight(this.opponentFrame[car]);
      int cx = this.opponentX[car] - (width >> 1);
      int cy = this.opponentY[car] - height;
      clipRoad(g);
      g.clipRect(cx, cy, width, height);
      g.drawImage(this.opponentCarImage, cx - opponentOffset(this.opponentFrame[car]), cy, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Returns the index of the first section whose cumulative end exceeds position, or 9 when none
   * of the first 100 do. Example: on difficulty 1 track 1 the ends run 200, 300, 301, so position
   * 300 is section 2, the one-segment ramp with lanes 4, 4, 1.
   */
  public int sectionAt(int position) {
    int section = 9;
    for (int j = 0; j < 100; j++) {
      if (this.trackSections[j * 4] > position) {
        section = j;
        j = 100;
      }
    }
    return section;
  }

  /**
   * Projects a lateral road coordinate (carX units shifted right by 4) at a depth to a screen
   * column, relative to the player's position. At depth 0 the scale is 128 and a half-width of
   * 1024 maps to 48 pixels, so the road fills the screen; at depth 13312 the scale drops to 32, a
   * quarter of that.
   */
  public int projectX(int x, int depth) {
    int halfScreen = 48;
    int cameraX = this.carX[0] >> 4;
    int distance = 13312 - depth;
    return ((halfScreen * (x - cameraX) >> 5) * (32 + (96 * (distance / 13 * distance / 128) >> 6) / 13 / 128) >> 12) + 48;
  }

  /**
   * Projects a road height at a depth to pixels using the same depth scale as projectX.
   */
  public int projectHeight(int depth, int height) {
    int distance = 13312 - depth;
    return (65 * height >> 9) * (32 + (96 * (distance / 13 * distance / 128) >> 6) / 13 / 128) >> 10;
  }

  /**
   * Maps depth to a screen row: depth 0 lands on row 65, and depth 13312 on horizonBottom, falling
   * off with the square of the remaining distance.
   */
  public int projectY(int depth) {
    int groundHeight = 65 - this.horizonBottom;
    int distance = 13312 - depth;
    int perspective = distance / 13 * distance / 128;
    return this.horizonBottom + (groundHeight * perspective >> 6) / 13 / 128;
  }

  /**
   * Walks up to 14 slices ahead of the player, accumulating lateral offset, depth and height from
   * the heading and height tables. Each slice is stored, opponents within it are placed, and items
   * and horizonY are recorded; then the ground colour is filled. The first slice covers the rest
   * of the current segment and the last the part already entered, so a straight road ends at depth
   * 13 * 1024 = 13312.
   */
  public void drawRoad(Graphics g) {
    int farLeft = 0;
    int farRight = 0;
    int segment = (this.carPos[0] >> 7) % this.trackLength;
    int prevSegment = (segment - 1 + this.trackLength) % this.trackLength;
    int nextSegment = (segment + 1) % this.trackLength;
    int nextSegment2 = (segment + 2) % this.trackLength;
    int fraction = this.carPos[0] - (segment << 7);
    int remainder = 128 - fraction;
    int roadX = 0;
    int roadZ = 0;
    int sliceCount = 14;
    // Heading blended between the previous and current segment by how far the player is into the
    // segment, so the view turns smoothly.
    int viewCurve = this.trackCurve[prevSegment] * remainder + this.trackCurve[segment] * fraction >> 7;
    int angle = this.trackCurve[segment] - viewCurve;
    int stepX = sinFine(angle) * remainder >> 7 >> 3;
    int stepZ = cosFine(angle) * remainder >> 7 >> 4;
    int stepY = remainder * (this.trackSlope[nextSegment] - this.trackSlope[segment]) >> 7;
    int halfWidth = 1024;
    int highlight = 0;
    int roadY = 0;
    // carBounce is the change in height slope under the car, projected at depth 1024 and halved.
    this.carBounce = remainder * this.trackSlope[nextSegment] + fraction * this.trackSlope[nextSegment2] >> 7;
    this.carBounce -= fraction * this.trackSlope[nextSegment] + remainder * this.trackSlope[segment] >> 7;
    this.carBounce = projectHeight(1024, this.carBounce) >> 1;
    for (int i = 1; i < 3; i++) {
      this.opponentVisible[i] = false;
    }
    // The horizon scrolls with the player's lateral position and the view heading, wrapped into
    // one image width.
    this.skyScroll = 96 - (this.carX[0] >> 11) - (viewCurve * 96 >> 13);
    this.skyScroll = (this.skyScroll + 2 * this.horizonImage.getWidth()) % this.horizonImage.getWidth();
    // A turn of more than 90 degrees makes stepZ negative and ends the walk early.
    for (int slice = 0; slice < sliceCount && stepZ >= 0; slice++) {
      int section = sectionAt(segment);
      int nearLift = projectHeight(roadZ, roadY);
      int nearLeft = projectX(roadX - halfWidth, roadZ);
      int nearY = projectY(roadZ);
      int nearRight = projectX(roadX + halfWidth, roadZ);
      int nearY2 = nearY;
      int sliceAngle = this.trackCurve[segment] - viewCurve;
      if (slice == sliceCount - 1) {
        stepX = sinFine(sliceAngle) * fraction >> 7 >> 3;
        stepZ = cosFine(sliceAngle) * fraction >> 7 >> 4;
        stepY = (this.trackSlope[nextSegment] - this.trackSlope[segment]) * fraction >> 7;
      } else if (slice > 0) {
        stepX = sinFine(sliceAngle) >> 3;
        stepZ = cosFine(sliceAngle) >> 4;
        stepY = this.trackSlope[nextSegment] - this.trackSlope[segment];
      }
      int farRoadY = roadY + stepY;
      roadZ += stepZ;
      roadX += stepX;
      farLeft = projectX(roadX - halfWidth, roadZ);
      int farY = projectY(roadZ);
      farRight = projectX(roadX + halfWidth, roadZ);
      int farY2 = nearY;
      int farLift = projectHeight(roadZ, farRoadY);
      // With gate effects the road is highlighted by 96 on a gate or ramp-marker segment and by 32
      // beside one.
      if (this.gateEffects) {
        int before = (segment + this.trackLength - 1) % this.trackLength;
        boolean gateBefore = this.trackItems[before] == 1 || this.trackItems[before] == 3 || this.trackItems[before] == 2 || this.trackItems[before] == 4;
        boolean gateHere = this.trackItems[segment] == 1 || this.trackItems[segment] == 3 || this.trackItems[segment] == 2 || this.trackItems[segment] == 4;
        boolean gateNext = this.trackItems[nextSegment] == 1 || this.trackItems[nextSegment] == 3 || this.trackItems[nextSegment] == 2 || this.trackItems[nextSegment] == 4;
        if (gateHere) {
          highlight = 96;
        } else if (!gateNext && !gateBefore) {
          highlight = 0;
        } else {
          highlight = 32;
        }
      }
      storeSlice(slice, farLeft, farY, farRight, farY2, nearLeft, nearY, nearRight, nearY2, segment % 2, highlight,
          section, nearY - farY, farLift, nearLift);
      for (int car = 1; car < 3; car++) {
        // offset is the car's distance into this slice's segment; on the first slice it is
        // measured from the player's own position.
        int offset = this.carPos[car] - (segment << 7);
        if (slice == 0) {
          offset -= fraction;
        }
        if (offset >= 0 && offset < 128) {
          // The car's screen x blends the slice's left and right edges by its lane: -128 is the
          // left edge, 128 the right.
          int farX = farLeft * (128 - (this.carX[car] >> 7)) + farRight * (128 + (this.carX[car] >> 7)) >> 8;
          int nearX = nearLeft * (128 - (this.carX[car] >> 7)) + nearRight * (128 + (this.carX[car] >> 7)) >> 8;
          // Sprite frame by distance over 12 segments (1536). Example: slice 6 with no fraction
          // gives 5 * 768 / 1536 = 2.
          this.opponentFrame[car] = opponentFrames() * ((slice << 7) - fraction) / 1536;
          if (this.opponentFrame[car] >= opponentFrames()) {
            this.opponentFrame[car] = opponentFrames() - 1;
          }
          this.opponentVisible[car] = true;
          this.opponentX[car] = farX * offset + nearX * (128 - offset) >> 7;
          int lift = (farLift * offset + nearLift * (128 - offset) >> 7)
              + (projectHeight((slice << 7) + remainder << 3, this.carAltitude[car]) >> 1);
          this.opponentY[car] = (farY * offset + nearY * (128 - offset) >> 7) - lift;
          this.opponentSlice[car] = slice;
        }
      }
      if (slice > 0 && slice < 14) {
        this.sliceLeft[slice] = nearLeft;
        this.sliceRight[slice] = nearRight;
        this.sliceY[slice] = nearY;
        this.sliceLift[slice] = nearLift;
        this.sliceItem[slice] = this.trackItems[segment];
      }
      segment = (segment + 1) % this.trackLength;
      nextSegment = (nextSegment + 1) % this.trackLength;
      // After the loop this holds the top of the farthest slice, where hills and the horizon are
      // clipped.
      this.horizonY = farY - farLift;
      roadY = farRoadY;
      this.lastSlice = slice;
    }
    clipRoad(g);
    switch (this.difficulty) {
      case 1:
        g.setColor(213, 141, 68);
        break;
      case 2:
        g.setColor(98, 49, 5);
        break;
      case 3:
        g.setColor(0, 0, 0);
        break;
      case 4:
        if (this.trackNumber == 2) {
          g.setColor(213, 141, 68);
          break;
        }
        g.setColor(98, 49, 5);
        break;
      default:
        break;
    }
    // The ground colour fills from whichever is higher on screen, the crest or the horizon image's
    // bottom, before drawRace paints the slices on top.
    if (this.horizonY > this.horizonBottom) {
      g.fillRect(0, this.horizonBottom, 96, 65 - this.horizonBottom);
    } else {
      g.fillRect(0, this.horizonY, 96, 65 - this.horizonY);
    }
    this.roadCenterX = farLeft + farRight >> 1;
  }

  /**
   * Draws each streak as a slanted line whose length and brightness grow with its speed, wrapping
   * x into the screen width.
   */
  public void drawRain(Graphics g) {
    clipRoad(g);
    for (int i = 0; i < 16; i++) {
      int x = ((this.rainX[i] >> 7) + 96) % 96;
      int y = this.rainY[i] >> 7;
      int speed = this.rainSpeed[i];
      g.setColor(speed * 48, speed * 48, speed * 48);
      g.drawLine(x, y, x - (96 * speed >> 7), y + (65 * speed >> 7));
    }
  }

  /**
   * Draws active puffs around the exhaust at (x, y), using flames instead of smoke while boosting.
   * Each puff shows the large frame for its first half of life and the small one after.
   */
  public void drawSmoke(Graphics g, int x, int y, int shift) {
    for (int j = 0; j < 3; j++) {
      if (this.smokeLife[j] > 0) {
        int frame;
        if (this.smokeLife[j] > 512) {
          frame = 0;
        } else {
          frame = 1;
        }
        int smokeW = smokeWidth(frame);
        int smokeH = smokeHeight(frame);
        int offsetX = smokeOffset(frame);
        int smokeX = x - smokeW / 2 + (shift + this.smokeX[j]);
        int smokeY = y - smokeH / 2 - this.smokeY[j];
        clipRoad(g);
        g.clipRect(smokeX, smokeY, smokeW, smokeH);
        if (this.boosting) {
          g.drawImage(this.flamesImage, smokeX - offsetX, smokeY, Graphics.TOP | Graphics.LEFT);
        } else {
          g.drawImage(this.smokeImage, smokeX - offsetX, smokeY, Graphics.TOP | Graphics.LEFT);
        }
      }
    }
  }

  /**
   * Draws the player sprite from five steering frames, raised by slope bounce and jump height but
   * never into the HUD. While airborne a shadow is drawn at the bottom; the start label and the
   * exhaust smoke follow the sprite.
   */
  public void drawPlayer(Graphics g) {
    int h = this.playerCarImage.getHeight();
    int w = this.playerCarImage.getWidth() / 5;
    int x = (96 - w) / 2;
    int y = 65 - 7 * h / 10 - this.carBounce;
    // Altitude to pixels: 9 pixels per 1280.
    int jump = 9 * this.carAltitude[0] / 1280;
    if (y - jump < this.hudHeight) {
      jump = y - this.hudHeight;
    }
    int frame;
    if (this.carWheelTurn[0] < -450) {
      frame = 0;
    } else if (this.carWheelTurn[0] < -150) {
      frame = 1;
    } else if (this.carWheelTurn[0] < 150) {
      frame = 2;
    } else if (this.carWheelTurn[0] < 450) {
      frame = 3;
    } else {
      frame = 4;
    }
    if (jump > 0) {
      g.drawImage(this.carShadowImage, x, 65 - this.carShadowImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    clipRoad(g);
    g.clipRect(x, y - jump, w, h);
    g.drawImage(this.playerCarImage, x - w * frame, y - jump, Graphics.TOP | Graphics.LEFT);
    drawCarLabel(g, 0, x, y - jump, w, h);
    drawSmoke(g, x + w / 2, 65 - jump, w * (2 - frame) / 6);
  }

  // recursive lightning bolt
  public void drawBolt(Graphics g, int x, int y, int angle, int depth) {
    // Draws one bolt segment a tenth of the screen long in direction angle, then recursively
    // extends it while its end stays above horizonBottom minus the horizon image height. Until
    // boltCount reaches 9, deeper steps either continue with a small random bend or fork in two;
    // the first step always forks.
    int branches = 0;
    int endX = x + (96 * sin(angle) >> 8) / 10;
    int endY = y + (65 * cos(angle) >> 8) / 10;
    this.boltCount++;
    // randomInt(depth + 1) <= 2 always holds up to depth 2 and holds three times in four at depth
    // 3.
    if (endY <= this.horizonBottom - this.horizonImage.getHeight() && depth <= 3 && randomInt(depth + 1) <= 2 && this.boltCount < 9) {
      if (randomInt(depth + 2) != 0 && depth != 0) {
        branches = 1;
        if (this.boltCount < 11) {
          drawBolt(g, endX, endY, angle - 10 + randomInt(20), depth + 1);
          branches++;
        }
      } else {
        if (this.boltCount < 11) {
          drawBolt(g, endX, endY, angle + 20 + randomInt(10), depth + 1);
          branches++;
        }
        if (this.boltCount < 11) {
          drawBolt(g, endX, endY, angle - 20 - randomInt(10), depth + 1);
          branches++;
        }
      }
    }
    // Thickness is 2 pixels at depth 0 and 1 at depths 1 and 2.
    drawBoltSegment(g, x, y, endX, endY, 96 * (5 - depth) / 208, branches);
  }

  /**
   * Draws a segment as parallel lines; a segment with no branches converges to a single point at
   * its end.
   */
  public void drawBoltSegment(Graphics g, int originX, int originY, int targetX, int targetY, int thickness, int branches) {
    g.setClip(0, 0, 96, 65);
    g.setColor(255, 255, 255);
    if (branches == 0) {
      for (int i = 0; i < thickness; i++) {
        g.drawLine(originX - thickness / 2 + i, originY, targetX, targetY);
      }
      return;
    }
    for (int i = 0; i < thickness; i++) {
      g.drawLine(originX - thickness / 2 + i, originY, targetX - thickness / 2 + i, targetY);
    }
  }

  /**
   * Scrolls the text from just off the right edge to just off the left edge over each 6 s ticker
   * cycle, one line above the bottom.
   */
  public void drawTicker(Graphics g, int textId) {
    String text = getText(textId);
    int textW = g.getFont().stringWidth(text);
    int x = (96 + textW) * (6000 - this.tickerTimer) / 6000 - textW;
    g.setClip(0, 0, 96, 65);
    drawString(g, getText(textId), x, 64 - this.lineHeight, 1);
  }

  /**
   * Redraws the mini map at most every 1600 ms unless the whole HUD is being repainted. Old
   * markers are covered with the HUD colour, only the profile near the old and new markers is
   * redrawn, start and end ticks are restored when a marker touched them, and new markers are
   * drawn, the player's first.
   */
  public void drawMap(Graphics g, boolean rightCovered, boolean leftCovered) {
    if (this.redrawHud || this.mapTimer == 0) {
      // Map columns of each car by lap progress. Example: 300 of 600 segments on a 35-column map
      // is column 17.
      int p1 = this.mapWidth * (this.carPos[0] >> 7) / this.trackLength;
      int p2 = this.mapWidth * (this.carPos[1] >> 7) / this.trackLength;
      int y = this.mapY;
      int x = (96 + boostWidth(2)) / 2 + 3;
      int dotH = mapDotHeight();
      int dotW = mapDotWidth();
      int halfW = dotW >> 1;
      int from1 = this.mapMarkerPos[0] - halfW;
      int to1 = p1 + halfW;
      int from2 = this.mapMarkerPos[1] - halfW;
      int to2 = p2 + halfW;
      // A car that has finished stays at the last column.
      if (this.carLapped[0] > 0) {
        p1 = this.mapWidth - 1;
      }
      if (this.carLapped[1] > 0) {
        p2 = this.mapWidth - 1;
      }
      if (from1 < 1) {
        from1 = 1;
      }
      if (to1 > this.mapWidth - 1) {
        to1 = this.mapWidth - 1;
      }
      if (from2 < 1) {
        from2 = 1;
      }
      if (to2 > this.mapWidth - 1) {
        to2 = this.mapWidth - 1;
      }
      clipHud(g);
      setHudColor(g);
      g.fillRect(x + this.mapMarkerPos[0] - (dotW >> 1), y + this.mapHeights[this.mapMarkerPos[0]] - (dotH >> 1), dotW, dotH);
      g.fillRect(x + this.mapMarkerPos[1] - (dotW >> 1), y + this.mapHeights[this.mapMarkerPos[1]] - (dotH >> 1), dotW, dotH);
      if (this.redrawHud || p1 <= halfW + 1 || p2 <= halfW + 1 || this.mapMarkerPos[0] < halfW + 1 || this.mapMarkerPos[1] < halfW + 1) {
        g.setColor(255, 255, 255);
        g.drawLine(x, y - 1, x, y + 1);
      }
      if (this.redrawHud) {
        for (int k = 1; k < this.mapWidth; k++) {
          g.setColor(255, 255, 255);
          g.drawLine(x + k - 1, y + this.mapHeights[k - 1], x + k, y + this.mapHeights[k]);
        }
      } else {
        for (int k = from1; k <= to1; k++) {
          g.setColor(255, 255, 255);
          g.drawLine(x + k - 1, y + this.mapHeights[k - 1], x + k, y + this.mapHeights[k]);
        }
        for (int k = from2; k <= to2; k++) {
          g.setColor(255, 255, 255);
          g.drawLine(x + k - 1, y + this.mapHeights[k - 1], x + k, y + this.mapHeights[k]);
        }
      }
      if (this.redrawHud || p1 + halfW + 1 >= this.mapWidth || p2 + halfW + 1 >= this.mapWidth
          || this.mapMarkerPos[0] + halfW + 1 >= this.mapWidth || this.mapMarkerPos[1] + halfW + 1 >= this.mapWidth) {
        g.setColor(255, 255, 255);
        g.drawLine(x + this.mapWidth, y + this.mapHeights[this.mapWidth - 1] - 1, x + this.mapWidth, y + this.mapHeights[this.mapWidth - 1] + 1);
      }
      int p1x = x + p1 - (dotW >> 1);
      int p1y = y + this.mapHeights[p1] - (dotH >> 1);
      g.clipRect(p1x, p1y, dotW, dotH);
      // Player and rival markers sit after the two 13-pixel track icons in the marker strip, the
      // rival's one dot width further.
      g.drawImage(this.mapMarkerImage, p1x - 2 * markerWidth(), p1y, Graphics.TOP | Graphics.LEFT);
      int p2x = x + p2 - (dotW >> 1);
      int p2y = y + this.mapHeights[p2] - (dotH >> 1);
      clipHud(g);
      g.clipRect(p2x, p2y, dotW, dotH);
      g.drawImage(this.mapMarkerImage, p2x - 2 * markerWidth() - dotW, p2y, Graphics.TOP | Graphics.LEFT);
      this.mapMarkerPos[0] = p1;
      this.mapMarkerPos[1] = p2;
      this.mapTimer = 1600;
    }
  }

  /**
   * Starts a bolt at the top of the screen within 32 pixels of the left or right edge and
   * remembers the side, so the HUD repaint and the covered flags affect that side.
   */
  public void drawLightning(Graphics g) {
    this.boltCount = 0;
    if (randomInt(2) == 0) {
      drawBolt(g, randomInt(32), 0, randomInt(20) - 10, 0);
      this.lightningLeft = true;
    } else {
      drawBolt(g, 96 - randomInt(32), 0, randomInt(20) - 10, 0);
      this.lightningLeft = false;
    }
  }

  public int speedBarWidth(int frame) {
    if (frame <= 1) {
      return 39;
    }
    return 11;
  }

  public int speedBarHeight(int frame) {
    if (frame <= 1) {
      return 13;
    }
    return 6;
  }

  /**
   * Draws the speed bar, repainting only the strip that changed. Changes under 3 pixels are
   * skipped unless the car is stopped or at exact cruise speed. Width is 35 pixels at 168 percent
   * of cruise speed, clamped to 31; at cruise speed it is 20.
   */
  public void drawSpeedBar(Graphics g, boolean covered) {
    int y = this.hudHeight - speedBarHeight(0) - 1;
    int speed = this.carSpeed[0];
    int max = 16 * this.carTopSpeed[0] / 10;
    if (speed > max) {
      speed = max;
    }
    int speedX = 1;
    int maxWidth = 31;
    int width = (maxWidth + 4) * speed * 1000 / this.carTopSpeed[0] / 120 / 14;
    boolean full = this.redrawHud;
    if (width > maxWidth) {
      width = maxWidth;
    }
    int change = width - this.speedBarShown;
    if (covered) {
      full = false;
    }
    if (full || change > 2 || change < -2 || change != 0 && (this.carSpeed[0] == 0 || this.carSpeed[0] == this.carTopSpeed[0])) {
      int clipX;
      if (change > 0) {
        clipX = this.speedBarShown;
      } else {
        clipX = width;
        change = -change;
      }
      // The bar's first frame is drawn over the changed strip, then the second frame, 39 pixels
      // further in the strip, only up to the new width.
      if (full) {
        clipHud(g);
      } else {
        g.setClip(speedX + clipX, y, change, speedBarHeight(0));
      }
      g.clipRect(speedX, y, speedBarWidth(0), speedBarHeight(0));
      g.drawImage(this.speedBarImage, speedX, y, Graphics.TOP | Graphics.LEFT);
      if (full) {
        clipHud(g);
      } else {
        g.setClip(speedX + clipX, y, change, speedBarHeight(0));
      }
      g.clipRect(speedX, y, width, speedBarHeight(0));
      g.drawImage(this.speedBarImage, speedX - speedBarWidth(0), y, Graphics.TOP | Graphics.LEFT);
      this.speedBarShown = (maxWidth + 4) * speed * 1000 / this.carTopSpeed[0] / 120 / 14;
      if (this.speedBarShown > maxWidth) {
        this.speedBarShown = maxWidth;
      }
    }
  }

  public void drawStartInfo(Graphics g) {
    if (this.raceStage == 0) {
      clipRoad(g);
      setSmallFont(g);
      setSmallFont(g);
      drawTicker(g, 29);
    } else {
      drawCountdown(g);
    }
  }

  /**
   * Zooms each countdown digit in: 3, 2 and 1 appear at seconds 1, 2 and 3 of the countdown, and
   * frame 0 for the first second of racing. Each grows from 1 column to full width over 300 ms.
   */
  public void drawCountdown(Graphics g) {
    if (this.raceStage == 1 && this.stageTime >= 1000 || this.raceStage == 2 && this.stageTime < 1000) {
      int digit = 0;
      if (this.stageTime >= 1000 && this.stageTime < 2000) {
        digit = 3;
      } else if (this.stageTime >= 2000 && this.stageTime < 3000) {
        digit = 2;
      } else if (this.stageTime >= 3000 && this.stageTime < 4000) {
        digit = 1;
      }
      int fullW = countdownWidth(digit);
      int w = fullW * (this.stageTime % 1000) / 300;
      if (w <= 0) {
        w = 1;
      } else if (w > fullW) {
        w = fullW;
      }
      int h = countdownHeight(digit);
      int offsetX = countdownOffset(digit);
      int x = 96 - w >> 1;
      int y = 65 - h >> 1;
      // the digit zooms in column by column
      for (int i = 0; i < w; i++) {
        clipRoad(g);
        g.clipRect(x + i, y, 1, h);
        // Column i shows source column i * fullW / w, stretching the visible part of the digit.
        // Example: w 4 of 8 shows columns 0, 2, 4 and 6.
        g.drawImage(this.countdownImage, x + i - offsetX - i * fullW / w, y, Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * On a full HUD repaint draws the clock icon, from the third frame of the speed-bar strip, and
   * both numbers; otherwise redraws the numbers only when minutes or seconds changed in the last
   * update.
   */
  public void drawClock(Graphics g, boolean covered) {
    boolean full = this.redrawHud;
    if (covered) {
      full = false;
    }
    if (full) {
      int x = 96 - speedBarWidth(0);
      int y = speedBarHeight(0) - speedBarHeight(2);
      int iconX = x + 1;
      clipHud(g);
      g.clipRect(iconX, y, speedBarWidth(2), speedBarHeight(2));
      g.drawImage(this.speedBarImage, iconX - 2 * speedBarWidth(0), y, Graphics.TOP | Graphics.LEFT);
      int stopwatchY = this.hudHeight - this.numberImage.getHeight() - 1;
      drawNumber(g, 94 - 3 * this.numberImage.getWidth() / 11, stopwatchY, this.seconds, true);
      drawNumber(g, 94 - 5 * this.numberImage.getWidth() / 11 + this.numberImage.getWidth() / 11 / 3, stopwatchY, this.minutes, false);
    } else if (this.shownMinutes != this.minutes || this.shownSeconds != this.seconds) {
      int stopwatchY = this.hudHeight - this.numberImage.getHeight() - 1;
      drawNumber(g, 94 - 3 * this.numberImage.getWidth() / 11, stopwatchY, this.seconds, true);
      drawNumber(g, 94 - 5 * this.numberImage.getWidth() / 11 + this.numberImage.getWidth() / 11 / 3, stopwatchY, this.minutes, false);
    }
  }

  public int markerWidth() {
    return 13;
  }

  public int markerHeight() {
    return 7;
  }

  public int mapDotWidth() {
    return 5;
  }

  public int mapDotHeight() {
    return 5;
  }

  /**
   * Shows the icon for track 1 or 2 from the first two 13 by 7 frames of the marker strip.
   */
  public void drawTrackMarker(Graphics g, boolean covered) {
    if (!covered) {
      clipHud(g);
      g.clipRect(0, 0, markerWidth(), markerHeight());
      g.drawImage(this.mapMarkerImage, -markerWidth() * (this.trackNumber - 1), 0, Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * Turns pending message states into text in a 90-pixel box. The finish shows a result line for 4
   * s on track 2 or 6 s on track 1, and a split time shows as ahead or behind with a signed time
   * for 3 s. Text blinks, visible during the first half of each second.
   */
  public void drawMessages(Graphics g) {
    int textBoxWidth = 76;
    if (textBoxWidth < 90) {
      textBoxWidth = 90;
    }
    // On track 2 the finish text reports a new record, a loss, or a plain win, in that order of
    // precedence.
    if (this.messageState == -3) {
      if (this.trackNumber == 2) {
        int msg = 53;
        if (this.newRecord) {
          msg = 52;
        } else if (this.playerLost) {
          msg = 54;
        }
        setSmallFont(g);
        initText(g, textBoxWidth, 65 - this.hudHeight - 4);
        addText(getText(msg), 3);
        this.messageState = 4000;
      } else {
        int msg = 21;
        if (this.playerLost) {
          msg = 22;
        }
        setSmallFont(g);
        initText(g, textBoxWidth, 65 - this.hudHeight - 4);
        addText(getText(msg), 3);
        this.messageState = 6000;
      }
    } else if (this.messageState == 0 && this.boostFlash > 5000 && this.difficulty == 1 && this.unlockedLevels < 2 && !this.boosting) {
      setSmallFont(g);
      initText(g, textBoxWidth, 65 - this.hudHeight - 4);
      addText(getText(12), 3);
      this.messageState = 3000;
    } else if (this.messageState == -1) {
      // Split time in seconds and hundredths, both made positive; the sign and the ahead/behind
      // wording come from timeDiff.
      int whole = this.timeDiff / 100;
      int hundredths = this.timeDiff - whole * 100;
      setSmallFont(g);
      initText(g, textBoxWidth, 65 - this.hudHeight - 4);
      if (whole < 0) {
        whole = -whole;
      }
      if (hundredths < 0) {
        hundredths = -hundredths;
      }
      if (this.timeDiff < 0) {
        addText(getText(9) + ":", 3);
        addText("-" + formatTime(0, whole, hundredths) + getText(20), 3);
      } else {
        addText(getText(8) + ":", 3);
        addText("+" + formatTime(0, whole, hundredths) + getText(20), 3);
      }
      this.messageState = 3000;
    }
    if (this.messageState > 0 && this.blinkTimer < 500) {
      clipRoad(g);
      setSmallFont(g);
      drawText(g, this.hudHeight + 1, true);
    }
  }

  /**
   * Draws every HUD element, telling the ones on the lightning side that they are covered, then
   * clears the full-repaint request.
   */
  public void drawHud(Graphics g) {
    boolean leftCovered = this.lightningState == 5 && this.lightningLeft;
    boolean rightCovered = this.lightningState == 5 && !this.lightningLeft;
    drawMessages(g);
    drawTrackMarker(g, rightCovered);
    drawSpeedBar(g, rightCovered);
    drawClock(g, leftCovered);
    drawBoostGauge(g);
    drawMap(g, rightCovered, leftCovered);
    this.redrawHud = false;
  }

  /**
   * Paints one race frame from far to near: road and ground, horizon, hills, then stored slices
   * from the farthest with their items and any opponent inside them, then lightning, flying
   * pieces, the player, rain, start info and the HUD. The HUD is skipped on the frame when
   * lightning reaches step 3.
   */
  public synchronized void drawRace(Graphics g) {
    drawRoad(g);
    drawHorizon(g);
    if (this.showHills) {
      drawHills(g, this.roadCenterX);
    }
    for (int slice = this.lastSlice; slice >= 0; slice--) {
      drawStoredSlice(g, slice);
      if (slice > 0) {
        drawItem(g, this.sliceLeft[slice], this.sliceRight[slice], this.sliceY[slice], this.sliceItem[slice], this.sliceLift[slice]);
      }
      for (int i = 1; i < 3; i++) {
        if (this.opponentVisible[i] && this.opponentSlice[i] == slice) {
          drawOpponent(g, i);
        }
      }
    }
    // Lightning advances one step per frame; bolts are drawn at step 3.
    if (this.lightningState != 0) {
      if (this.lightningState == 3) {
        drawLightning(g);
      }
      this.lightningState++;
    }
    drawDebris(g);
    drawBoostPieces(g);
    drawPlayer(g);
    for (int i = 1; i < 3; i++) {
      if (this.opponentVisible[i] && this.opponentSlice[i] == -1) {
        drawOpponent(g, i);
      }
    }
    if (this.raining) {
      drawRain(g);
    }
    drawStartInfo(g);
    if (this.lightningState != 3) {
      drawHud(g);
    }
    clipHud(g);
    // Until step 4 the sky and HUD are repainted in full on the next frame, and after step 5 the
    // sequence ends.
    if (this.lightningState != 0) {
      if (this.lightningState <= 4) {
        this.redrawSky = true;
        this.redrawHud = true;
      } else {
        this.lightningState = 0;
      }
    }
  }

  /**
   * Setting the font also refreshes lineHeight, which the text layout methods depend on.
   */
  public void setSmallFont(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    this.lineHeight = g.getFont().getHeight();
  }

  public void setMediumFont(Graphics g) {
    g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
    this.lineHeight = g.getFont().getHeight();
  }

  /**
   * Draws a number right to left from glyphs one eleventh of the strip wide: digits 0 to 9 and
   * glyph 10. With withColon it draws two zero-padded digits and glyph 10 to their left; without
   * it, one or two digits, a single digit shifted right by a glyph. Each cell is filled with the
   * HUD colour first, erasing the old glyph.
   */
  private void drawNumber(Graphics g, int x, int top, int value, boolean withColon) {
    int w = this.numberImage.getWidth() / 11;
    int numChars = 3;
    if (!withColon) {
      if (value >= 10) {
        numChars = 2;
      } else {
        numChars = 1;
        x += w;
      }
    }
    int charX = x + (numChars - 1) * w;
    for (int c = 0; c < numChars; c++) {
      int character = value % 10;
      value /= 10;
      if (withColon && c == numChars - 1) {
        character = 10;
      }
      g.setClip(0, 0, 96, 65);
      setHudColor(g);
      g.fillRect(charX, top, w, this.numberImage.getHeight());
      g.clipRect(charX, top, w, this.numberImage.getHeight());
      g.drawImage(this.numberImage, charX - character * w, top, Graphics.TOP | Graphics.LEFT);
      charX -= w;
    }
  }

  /**
   * Style codes used by all text: 0 lavender, 1 white, 2 black, 3 yellow, 4 red, 5 blue; other
   * values keep the current colour.
   */
  private void setTextColor(Graphics g, int style) {
    switch (style) {
      case 0:
        g.setColor(144, 140, 183);
        break;
      case 1:
        g.setColor(255, 255, 255);
        break;
      case 2:
        g.setColor(0, 0, 0);
        break;
      case 3:
        g.setColor(255, 255, 0);
        break;
      case 4:
        g.setColor(255, 0, 0);
        break;
      case 5:
        g.setColor(0, 0, 255);
        break;
      default:
        break;
    }
  }

  private void drawCentered(Graphics g, String str, int y, int style) {
    drawString(g, str, (96 - g.getFont().stringWidth(str)) / 2, y, style);
  }

  private void drawString(Graphics g, String str, int x, int y, int style) {
    setTextColor(g, style);
    g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
  }

  private void drawCenteredShadow(Graphics g, String str, int y, int style) {
    drawShadowString(g, str, (96 - g.getFont().stringWidth(str)) / 2, y, style);
  }

  /**
   * Draws a black copy one pixel to the right, then the coloured text over it.
   */
  private void drawShadowString(Graphics g, String str, int x, int y, int style) {
    g.setColor(0, 0, 0);
    g.drawString(str, x + 1, y, Graphics.TOP | Graphics.LEFT);
    setTextColor(g, style);
    g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Vertical gradient bar with a light top-left edge and a dark bottom-right edge.
   */
  public void drawTitleBar(Graphics g, int x, int y, int w, int h) {
    for (int j = 0; j < h - 1; j++) {
      int adj = 100 * j / h;
      g.setColor(70 + adj, 60 + adj, 200 + (adj >> 1));
      g.fillRect(x, y + j, w, 1);
    }
    g.setColor(144, 140, 183);
    g.fillRect(x, y, w, 1);
    g.fillRect(x, y, 1, h);
    g.setColor(0, 0, 0);
    g.fillRect(x + w - 1, y, 1, h);
    g.fillRect(x, y + h - 2, w, 2);
  }

  /**
   * Draws the results screen. Text is built on the first frame and drawn from the next, and a
   * continue ticker appears once it has fully scrolled. Track 1 shows the gap to the rival; track
   * 2 shows the overall outcome, any unlock, the combined time and the rival's gap.
   */
  public void drawResults(Graphics g) {
    int barHeight = 11;
    // Splits timeDiff into seconds and hundredths and makes both positive; the sign comes from the
    // win or loss.
    int whole = this.timeDiff / 100;
    int hundredths = this.timeDiff - 100 * whole;
    if (this.timeDiff < 0) {
      whole = -whole;
      hundredths = -hundredths;
    }
    int faceTop = 2;
    int faceLeft = 4;
    g.setClip(0, 0, 96, 65);
    drawBackground(g);
    if (this.faceIcons != null) {
      int faceW = this.faceIcons.getWidth() / 5;
      int faceH = this.faceIcons.getHeight();
      g.setClip(0, 0, 96, 65);
      g.clipRect(faceLeft, faceTop, faceW, faceH);
      g.drawImage(this.faceIcons, faceLeft, faceTop, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 96, 65);
      // Title with %U replaced by " 1/2" or " 2/2".
      String title = replace(getText(6), "%U", " " + this.trackNumber + "/2");
      int titleW = g.getFont().stringWidth(title);
      setMediumFont(g);
      int titleY = barHeight - this.lineHeight >> 1;
      int textLeft = faceLeft + faceW;
      drawShadowString(g, title, textLeft + (96 - textLeft - titleW) / 2, titleY, 1);
      setSmallFont(g);
      int textTop = 2 + faceH;
      if (!this.hasText) {
        initText(g, 92, 65 - textTop - 4 - this.lineHeight);
        if (this.trackNumber == 1) {
          String result;
          if (this.playerWon) {
            result = getText(8) + " " + getText(14 + this.difficulty);
          } else {
            result = getText(9) + " " + getText(14 + this.difficulty);
          }
          addText(result, 1);
          String sign;
          if (this.playerWon) {
            sign = "+ ";
          } else {
            sign = "- ";
          }
          addText(sign + formatTime(0, whole, hundredths) + " " + getText(20), 3);
        } else {
          String result;
          if (this.playerWon) {
            result = replace(getText(19), "%U", getText(14 + this.difficulty));
          } else {
            result = replace(getText(23), "%U", getText(14 + this.difficulty));
          }
          addText(result, 1);
          if (this.newUnlock && this.difficulty <= 2) {
            addText(getText(50), 3);
          }
          addText("\n" + getText(24), 1);
          addText(formatTime(this.minutes, this.seconds, this.millis / 10), 5);
          if (whole < 0) {
            whole = -whole;
          }
          if (hundredths < 0) {
            hundredths = -hundredths;
          }
          addText(getText(14 + this.difficulty) + ":", 1);
          String sign;
          if (this.timeDiff < 0) {
            sign = " -";
          } else {
            sign = " +";
          }
          addText(sign + formatTime(0, whole, hundredths) + " " + getText(20), 4);
        }
      } else {
        g.setClip(0, 0, 96, 65);
        drawText(g, textTop + 2, true);
      }
      int continueMsg;
      if (this.trackNumber == 2) {
        continueMsg = 29;
      } else {
        continueMsg = 27;
      }
      g.setClip(0, 0, 96, 65);
      setSmallFont(g);
      if (this.hasText && this.scrollPos == this.scrollLength) {
        drawTicker(g, continueMsg);
      }
    }
  }

  /**
   * Draws the ending: a gradient sky in 3-pixel bands, the horizon sliding with the 30000-step
   * counter, rockets as single pixels, fading sparks, the player portrait and the closing text.
   */
  public void drawEnding(Graphics g) {
    if (this.faceIcons != null && this.horizonImage != null) {
      int faceW = this.faceIcons.getWidth() / 5;
      int faceH = this.faceIcons.getHeight();
      int skyH = this.horizonImage.getHeight();
      int skyW = this.horizonImage.getWidth();
      g.setClip(0, 0, 96, 65);
      for (int j = 0; j < 65 - skyH; j += 3) {
        g.setColor(64 * j / (65 - skyH), 0, 128 * j / (65 - skyH));
        g.fillRect(0, j, 96, 3);
      }
      int skyY = 65 - skyH;
      int dx = this.skyScroll * skyW / 30000;
      g.setClip(0, 0, 96, 65);
      g.drawImage(this.horizonImage, dx - skyW, skyY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(this.horizonImage, dx, skyY, Graphics.TOP | Graphics.LEFT);
      for (int j = 0; j < 4; j++) {
        if (this.burstTimer[j] > 0) {
          if (this.burstColor[j] == 0) {
            g.setColor(255, 0, 0);
          } else if (this.burstColor[j] == 1) {
            g.setColor(0, 255, 0);
          } else if (this.burstColor[j] == 2) {
            g.setColor(0, 0, 255);
          } else if (this.burstColor[j] == 3) {
            g.setColor(255, 255, 255);
          }
          g.fillRect(this.burstX[j] >> 7, this.burstY[j] >> 7, 1, 1);
        }
      }
      for (int j = 4; j < 384; j++) {
        if (this.burstTimer[j] > 0) {
          // A spark's brightness falls with its remaining life while a colour shift grows, each
          // clamped to 255. Sparks are 2 pixels wide until brightness drops below 96.
          int age = 255 * this.burstTimer[j] / 2300;
          int fade = 64 * (2300 - this.burstTimer[j]) / 2300;
          int halfFade = fade >> 1;
          int pixSize = 2;
          if (age < 96) {
            pixSize = 1;
          }
          if (age + fade > 255) {
            fade = 255 - age;
          }
          if (age + halfFade > 255) {
            halfFade = 255 - age;
          }
          if (this.burstColor[j] == 0) {
            g.setColor(age + fade, 0, halfFade);
          } else if (this.burstColor[j] == 1) {
            g.setColor(fade, age, halfFade);
          } else if (this.burstColor[j] == 2) {
            g.setColor(fade, 0, age + halfFade);
          } else if (this.burstColor[j] == 3) {
            g.setColor(age + fade, age, age + halfFade);
          }
          g.fillRect(this.burstX[j] >> 7, this.burstY[j] >> 7, pixSize, pixSize);
        }
      }
      int faceX = 96 - faceW >> 1;
      int faceY = faceH / 3;
      g.setClip(0, 0, 96, 65);
      g.clipRect(faceX, faceY, faceW, faceH);
      g.drawImage(this.faceIcons, faceX, faceY, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 96, 65);
      setSmallFont(g);
      if (!this.hasText) {
        initText(g, 86, 8 * (65 - faceY - faceH - 2) / 10);
        addText(getText(7), 1);
        if (this.newUnlock) {
          addText(getText(10), 3);
        }
      }
      if (this.hasText) {
        drawText(g, faceY + faceH + 2, true);
      }
    }
  }

  /**
   * Fills the 38-pixel bar in proportion to stateProgress; 50 fills 18 of the 36 inner pixels.
   */
  public void drawProgressBar(Graphics g) {
    int w = 38;
    int h = 3;
    int x = (96 - w) / 2;
    int y = 65 - 2 * h;
    g.setClip(0, 0, 96, 65);
    g.setColor(255, 255, 255);
    g.fillRect(x + 1, y + 1, this.stateProgress * (w - 2) / 100, h - 2);
    g.setColor(200, 200, 225);
    g.fillRect(x, y, w, 1);
    g.fillRect(x, y, 1, h);
    g.fillRect(x + w - 1, y, 1, h);
    g.fillRect(x, y + h - 1, w, 1);
  }

  public void drawPanel(Graphics g, int x, int y, int width, int height) {
    g.setColor(60, 30, 170);
    g.fillRect(x, y, width, height);
    g.setColor(144, 140, 183);
    g.fillRect(x, y, width, 1);
    g.fillRect(x, y, 1, height);
    g.setColor(0, 0, 0);
    g.fillRect(x + width - 1, y, 1, height);
    g.fillRect(x, y + height - 1, width, 1);
  }

  public void drawBackground(Graphics g) {
    int barHeight = 11;
    drawTitleBar(g, 0, 0, 96, barHeight);
    drawPanel(g, 0, barHeight, 96, 65 - barHeight);
  }

  /**
   * Formats up to three numeric parts, padding the minor part to two digits and the middle part
   * only when a major part is shown. Examples: (0, 3, 5) gives "3:05", and (2, 5, 70) gives
   * "2:05:70".
   */
  public String formatTime(int major, int middle, int minor) {
    String middleStr;
    if (middle < 10 && major != 0) {
      middleStr = "0" + middle;
    } else {
      middleStr = "" + middle;
    }
    String minorStr;
    if (minor < 10) {
      minorStr = "0" + minor;
    } else {
      minorStr = "" + minor;
    }
    if (major == 0) {
      return middleStr + ":" + minorStr;
    }
    return major + ":" + middleStr + ":" + minorStr;
  }

  /**
   * Chooses the dialogue line for the loading screen: the player's line in the first half and the
   * rival's after progress 50, by difficulty, track and the last result. Difficulty 4 picks
   * randomly among variants. Any %U becomes the track 1 gap, which is 0:00 on track 1.
   */
  public String getIntroText() {
    int whole = 0;
    int hundredths = 0;
    boolean firstHalf = this.stateProgress <= 50;
    if (this.trackNumber == 2) {
      whole = this.timeDiff / 100;
      hundredths = this.timeDiff - whole * 100;
      if (this.timeDiff < 0) {
        whole = -whole;
        hundredths = -hundredths;
      }
    }
    int textId;
    if (firstHalf) {
      if (this.difficulty == 4) {
        if (this.trackNumber == 1) {
          textId = 65;
        } else if (this.playerLost) {
          textId = 66;
        } else {
          textId = 67;
        }
      } else if (this.difficulty == 3 && this.trackNumber == 2) {
        if (this.playerLost) {
          textId = 35;
        } else {
          textId = 36;
        }
      } else {
        // Example: difficulty 2, track 1 gives 30 + 0 + 2 = 32.
        textId = 30 + (this.trackNumber - 1) + 2 * (this.difficulty - 1);
      }
    } else {
      // Rival's line starts at 37 + 4 per difficulty. Example: difficulty 2 gives 41, or 44 when
      // track 2 was last lost at this difficulty.
      textId = 37 + 4 * (this.difficulty - 1);
      if (this.lostLevel == this.difficulty && this.difficulty != 4) {
        textId = 40 + 4 * (this.difficulty - 1);
      } else if (this.difficulty == 4) {
        if (this.trackNumber == 1) {
          textId = 55 + randomInt(4);
        } else if (this.playerLost) {
          textId = 59 + randomInt(3);
        } else {
          textId = 62 + randomInt(3);
        }
      } else if (this.trackNumber == 1 && this.lostRace) {
        textId += 3;
      } else if (this.trackNumber == 1 && this.difficulty == 3 && randomInt(2) == 0) {
        textId = 49;
      } else if (this.trackNumber == 2) {
        if (this.playerLost) {
          textId++;
        } else {
          textId += 2;
        }
      }
    }
    return replace(getText(textId), "%U", formatTime(0, whole, hundredths));
  }

  /**
   * Paints the loading screen. The background is repainted only when needed, and the progress bar
   * always. For a race, both portraits slide (player frame 0 on the left, the rival's difficulty
   * frame on the right), then an arrow and a text box appear under the speaker once their portrait
   * has arrived.
   */
  public void drawLoading(Graphics g) {
    boolean firstHalf = this.stateProgress <= 50;
    boolean secondHalf = !firstHalf;
    // After case 90 frees the portraits, later race loading frames repaint only the progress bar.
    if (this.nextState != 2 || this.stateProgress < 30 || this.faceIcons != null || this.fullRedraw) {
      g.setClip(0, 0, 96, 65);
      drawBackground(g);
      this.fullRedraw = false;
    }
    drawProgressBar(g);
    if (this.nextState == 2) {
      if (this.faceIcons != null) {
        int faceW = this.faceIcons.getWidth() / 5;
        int faceH = this.faceIcons.getHeight();
        int faceY = 2;
        if (this.showTitle) {
          setMediumFont(g);
          g.setClip(0, 0, 96, 65);
          drawCenteredShadow(g, getText(11), faceY + faceH - this.lineHeight, 0);
        }
        int rightX = (this.rightBarX >> 7) * 96 / 128 + (96 - faceW >> 1);
        g.setClip(0, 0, 96, 65);
        g.clipRect(rightX, faceY, faceW, faceH);
        g.drawImage(this.faceIcons, rightX - faceW * this.difficulty, faceY, Graphics.TOP | Graphics.LEFT);
        int leftX = (this.leftBarX >> 7) * 96 / 128 + (96 - faceW >> 1);
        g.setClip(0, 0, 96, 65);
        g.clipRect(leftX, faceY, faceW, faceH);
        g.drawImage(this.faceIcons, leftX, faceY, Graphics.TOP | Graphics.LEFT);
      }
      if (!this.facesMoving && this.faceIcons != null && this.arrowImage != null
          && (firstHalf && this.leftBarX == this.leftBarTarget || secondHalf && this.rightBarX == this.rightBarTarget)
          && this.stateProgress != 50) {
        int faceH = this.faceIcons.getHeight();
        int arrowW = this.arrowImage.getWidth() >> 1;
        int arrowH = this.arrowImage.getHeight();
        int faceY = 2;
        int arrowX;
        if (firstHalf) {
          arrowX = (this.leftBarX >> 7) * 96 / 128 + (96 - arrowW >> 1);
        } else {
          arrowX = (this.rightBarX >> 7) * 96 / 128 + (96 - arrowW >> 1);
        }
        int arrowY = faceY - 4 + faceH;
        g.setClip(0, 0, 96, 65);
        g.clipRect(arrowX, arrowY, arrowW, arrowH);
        // The arrow strip holds two arrows; the right speaker uses the second half.
        if (secondHalf) {
          arrowX -= arrowW;
        }
        g.drawImage(this.arrowImage, arrowX, arrowY, Graphics.TOP | Graphics.LEFT);
        int textY = arrowY + arrowH;
        int boxX = 3;
        int boxW = 92;
        int boxH = 65 - textY - 9;
        setSmallFont(g);
        // The text box is built once per half; loadStep case 50 clears hasText so the rival's line
        // replaces the player's.
        if (!this.hasText) {
          int textH = boxH - 4;
          setSmallFont(g);
          initText(g, boxW - 2, textH);
          if (this.stateProgress < 50) {
            addText(getText(14) + ":", 5);
          } else {
            addText(getText(14 + this.difficulty) + ":", 4);
          }
          addText(getIntroText(), 2);
        }
        g.setClip(0, 0, 96, 65);
        g.setColor(255, 255, 255);
        g.fillRect(boxX, textY, boxW, boxH);
        drawText(g, textY + (boxH - this.textHeight) / 2, false);
        this.textScrolling = false;
      }
      // Painting the race loading screen marks the portraits as still, so the next loading step
      // can run.
      if (this.nextState == 2 && this.faceIcons != null) {
        this.facesMoving = false;
      }
    }
  }

  /**
   * Dispatches painting on the same state codes as update; synchronized like update, so neither
   * runs while the other changes shared fields.
   */
  public synchronized void paintScreen(Graphics g) {
    switch (this.state) {
      case 0:
        drawLoading(g);
        break;
      case 1:
        drawInstructions(g);
        break;
      case 2:
        drawRace(g);
        break;
      case 3:
        showMenu(g);
        break;
      case 4:
        drawResults(g);
        break;
      case 5:
        drawEnding(g);
        break;
      default:
        break;
    }
  }

  /**
   * Puts the difficulty List on the display; commandAction handles its choices.
   */
  public void showMenu(Graphics g) {
    Display.getDisplay(this.midlet).setCurrent(this.menuList);
  }

  /**
   * Paints the instructions: title bar once, then the panel and the text every frame, with the
   * text box capped at five lines and built from four paragraphs in alternating yellow and white.
   */
  public void drawInstructions(Graphics g) {
    int textH = 32;
    int textW = 76;
    int barHeight = 11;
    if (!this.instructionsDrawn) {
      g.setClip(0, 0, 96, 65);
      drawBackground(g);
      setMediumFont(g);
      drawCenteredShadow(g, getText(51), (barHeight - this.lineHeight) / 2, 1);
      this.instructionsDrawn = true;
    } else {
      g.setClip(0, barHeight, 96, 65 - barHeight);
      drawPanel(g, 0, barHeight, 96, 65 - barHeight);
    }
    setSmallFont(g);
    if (textH > this.lineHeight * 5) {
      textH = this.lineHeight * 5;
    }
    if (this.hasText) {
      drawText(g, (65 - textH - 11) / 2 + 11, true);
    } else {
      setSmallFont(g);
      initText(g, textW, textH);
      addText(getText(68), 3);
      addText(getText(69), 1);
      addText(getText(70), 3);
      addText(getText(71), 1);
    }
  }

  public boolean isRunning() {
    return this.running;
  }

  public boolean isFinished() {
    return this.finished;
  }

  /**
   * Unlock count from the score table: a first entry below 90000 in table i, which is 9:00.00 in
   * getScore's format, sets the count to i + 2, so the highest such table decides. Example:
   * entries in tables 0 and 1 qualify, giving 3.
   */
  public void loadUnlockedLevels() {
    int levels = 1;
    for (int i = 0; i < 3; i++) {
      if (this.midlet.scores.getEntry(i, 0) < 90000) {
        levels = i + 2;
      }
    }
    this.unlockedLevels = levels;
  }

  /**
   * If the canvas is hidden mid-race while active, the game pauses and the pause menu is shown.
   */
  public void hideNotify() {
    if (this.state == 2 && this.active && !isPaused()) {
      pauseGame();
      showPauseMenu();
    }
  }
}
