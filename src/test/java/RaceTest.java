/*
 * All four tests share one game whose loop is paused, so each drives the canvas alone, a frame at
 * a time. They cover a whole race driven by keys, where rain drops respawn, loading the storm
 * track and a frame of zero time, and a side collision between two cars.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class RaceTest {
  private static GameHarness game;

  @BeforeClass
  public static void startTheGame() {
    game = GameHarness.start();
    // pauseGame stops the loop's updates for the whole class; from here on, the tests run each
    // frame by hand.
    game.takeOver();
  }

  @Test
  public void aRaceDrivenByKeysReachesTheFinishAndTheResults() {
    game.driveIntoLevelOne();
    assertEquals(0, game.getInt("raceStage"));
    // The gas key '2' starts the countdown, moving raceStage from 0 to 1; stage 2 must follow
    // within 5 s of game time.
    game.canvas.keyDown('2', 0);
    assertEquals(1, game.getInt("raceStage"));
    game.drive(new GameHarness.Condition() {
      public boolean holds() {
        return game.getInt("raceStage") == 2;
      }
    }, 5000);
    final int[] speed = game.getArray("carSpeed");
    final int[] lane = game.getArray("carX");
    game.drive(new GameHarness.Condition() {
      public boolean holds() {
        return speed[0] > 8000;
      }
    }, 10000);
    game.canvas.keyUp('2', 0);
    game.canvas.keyDown('5', 0);
    int before = speed[0];
    game.frame(40);
    // One 40 ms frame with the brake key held must already lower the speed.
    assertTrue("braking slows the car", speed[0] < before);
    game.canvas.keyUp('5', 0);
    game.canvas.keyDown('2', 0);
    final String[] finish = new String[1];
    // the player keeps to the middle of the road with the steering keys
    game.drive(new GameHarness.Condition() {
      public boolean holds() {
        if (game.state() != 2) {
          return game.state() == 4;
        }
        game.canvas.keyUp('1', 0);
        game.canvas.keyUp('3', 0);
        // Lanes use 7 fraction bits, so 2048 is lane 16 (2048 >> 7). Right of 16, the car steers
        // left with '1'; left of -16, it steers right with '3'.
        if (lane[0] > 2048) {
          game.canvas.keyDown('1', 0);
        } else if (lane[0] < -2048) {
          game.canvas.keyDown('3', 0);
        }
        // Keeps the message shown once the player's carLapped is set, that is, the track 1 result
        // text (21 if won, 22 if lost).
        if (game.getInt("messageState") > 0 && game.getArray("carLapped")[0] > 0) {
          finish[0] = game.text();
        }
        return false;
      }
    }, 600000);
    boolean won = ((Boolean) GameHarness.get(game.canvas, "playerWon")).booleanValue();
    assertEquals(GameMIDlet.getText(won ? 21 : 22), finish[0]);
  }

  @Test
  public void respawnedRainDropsStartBelowTheHud() {
    int hud = 17;
    game.set("hudHeight", Integer.valueOf(hud));
    int[] rainY = game.getArray("rainY");
    int[] rainX = game.getArray("rainX");
    int[] rainSpeed = game.getArray("rainSpeed");
    for (int round = 0; round < 20; round++) {
      for (int i = 0; i < 16; i++) {
        rainX[i] = 6000;
        // 65 << 7 = 8320 is the bottom edge of the 65-pixel screen, so every drop must respawn.
        rainY[i] = 65 << 7;
        rainSpeed[i] = 3;
      }
      GameHarness.call(game.canvas, RaceCanvas.class, "updateRain", Integer.valueOf(40));
      for (int i = 0; i < 16; i++) {
        // With a HUD of 17, a respawned drop must lie in 2176 (17 << 7) up to below 8320. Twenty
        // rounds check many respawn spots.
        assertTrue("drop " + i + " at " + rainY[i], rainY[i] >= hud << 7 && rainY[i] < 65 << 7);
      }
    }
  }

  @Test
  public void theStormTrackReplacesTheHillsBeforeItAndRainsThroughAFrameOfNoTime() {
    int[] slope = game.getArray("trackSlope");
    // Fills every slope with 1 << 20, so any of the first 800 segments that the storm track does
    // not overwrite fails the check below.
    java.util.Arrays.fill(slope, 1 << 20);
    game.set("difficulty", Integer.valueOf(3));
    game.set("trackNumber", Integer.valueOf(1));
    GameHarness.call(game.canvas, RaceCanvas.class, "changeState", Integer.valueOf(2));
    game.driveInto(2);
    for (int i = 0; i < 800; i++) {
      assertTrue("segment " + i + " at " + slope[i], Math.abs(slope[i]) < 1 << 14);
    }
    game.set("raceStage", Integer.valueOf(2));
    game.set("messageState", Integer.valueOf(0));
    game.set("lightningState", Integer.valueOf(0));
    // A frame with dt 0, during the race and with no message or lightning, must not throw.
    game.frame(0);
    // State 3 is the level menu, so driveToMenu leaves the shared game on the menu for the next
    // test.
    GameHarness.call(game.canvas, RaceCanvas.class, "changeState", Integer.valueOf(3));
    game.driveToMenu();
  }

  @Test
  public void aSideHitLeavesEachCarOnItsOwnSide() {
    // ahead takes only -64 and 64, half a segment (128 units) behind and ahead.
    for (int ahead = -64; ahead <= 64; ahead += 128) {
      int[] x = game.getArray("carX");
      int[] prevX = game.getArray("carPrevX");
      int[] pos = game.getArray("carPos");
      int[] prevPos = game.getArray("carPrevPos");
      game.set("trackLength", Integer.valueOf(600));
      game.set("vibrateDelay", Integer.valueOf(0));
      // car 0 moves right from lane -10 to lane 20 into car 1 at lane 60, half a segment apart
      prevX[0] = -10 << 7;
      x[0] = 20 << 7;
      prevX[1] = 60 << 7;
      x[1] = 60 << 7;
      pos[0] = 10000 + ahead;
      pos[1] = 10000;
      // Car 2 is placed far away, so only cars 0 and 1 can meet.
      pos[2] = 40000;
      for (int car = 0; car < 3; car++) {
        prevPos[car] = pos[car];
        game.getArray("carAltitude")[car] = 0;
        game.getArray("carLapped")[car] = 0;
      }
      GameHarness.call(game.canvas, RaceCanvas.class, "collideCars", Integer.valueOf(40), Integer.valueOf(0));
      assertEquals("car 0 " + ahead + " ahead", -4, x[0] >> 7);
      // Whichever car is ahead, each is pushed 24 lanes to its own side: car 0 goes from 20 to -4
      // and car 1 from 60 to 84.
      assertEquals("car 0 " + ahead + " ahead", 84, x[1] >> 7);
    }
  }
}
