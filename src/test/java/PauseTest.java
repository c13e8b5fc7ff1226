/*
 * Runs a real race on the game loop, then pauses the MIDlet the way the platform would. It checks
 * the pause menu and that the race clock from getScore stays still. Continue must bring the canvas
 * back with the clock running, and Exit from a second pause must end the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseTest {
  @Test
  public void pausingMidRaceStopsItUntilContinueAndExitEndsTheGame() {
    final GameHarness game = GameHarness.start();
    GameHarness.select((List) game.current(), 0);
    game.pressKeysUntil(new GameHarness.Condition() {
      public boolean holds() {
        // A clock above 0 shows the race is running, so the later standstill really comes from the
        // pause.
        return game.state() == 2 && game.canvas.getScore() > 0;
      }
    });

    MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
    game.waitForCurrent(List.class);
    List pause = (List) game.current();
    assertEquals(GameMIDlet.getText(25), pause.getTitle());
    assertEquals(GameMIDlet.getText(26), pause.getString(0));
    assertEquals(GameMIDlet.getText(28), pause.getString(1));
    final int clock = game.canvas.getScore();
    // 500 ms is about eleven 45 ms frames, and none of them may move the clock while paused.
    GameHarness.sleep(500);
    assertEquals(clock, game.canvas.getScore());

    GameHarness.select(pause, 0);
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return game.canvas.getScore() > clock;
      }
    });
    assertSame(game.canvas, game.current());

    MIDletBridge.getMIDletAccess(game.midlet).pauseApp();
    game.waitForCurrent(List.class);
    // Index 1 is Exit, which clears active so the loop ends and the MIDlet is destroyed.
    GameHarness.select((List) game.current(), 1);
    game.waitForEnd();
  }
}
