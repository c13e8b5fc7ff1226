/*
 * Finishing track one of level one ahead must show Ahead, the rival's name and the lead. A key
 * then starts track two with the clock carried over, while the rival waits at the start. Losing
 * track two shows the total time and the gap, then returns to the menu with level two still
 * locked. The second test checks that losing the last track of level four ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ResultsTest {
  @Test
  public void resultsLeadToTrackTwoWithClockAndLeadThenToTheMenu() {
    final GameHarness game = GameHarness.start();
    game.takeOver();
    game.driveIntoLevelOne();
    game.finishRace(true);
    String rival = GameMIDlet.getText(15);
    assertTrue(game.text(), game.text().matches(GameMIDlet.getText(8) + " " + rival + " \\+ \\d+:\\d\\d s"));
    int clock = game.canvas.getScore();

    game.canvas.keyDown('5', 0);
    game.driveInto(2);
    assertEquals(2, game.getInt("trackNumber"));
    // The clock is not reset for track two, so the results can show a total time.
    assertEquals(clock, game.canvas.getScore());
    // the rival waits at the start for as long as the player led track 1
    game.canvas.keyDown('2', 0);
    game.drive(new GameHarness.Condition() {
      public boolean holds() {
        return game.getInt("raceStage") == 2;
      }
    }, 5000);
    for (int i = 0; i < 10; i++) {
      game.frame(40);
    }
    assertTrue(game.getArray("carSpeed")[0] > 0);
    // After 400 ms of racing the player moves but the rival still stands, held back for the
    // player's lead.
    assertEquals(0, game.getArray("carSpeed")[1]);

    game.finishRace(false);
    String results = game.text();
    // The minutes read 1:3 because finishRace puts the clock at 1:30.00.
    assertTrue(results, results.matches(rival + " beat you!\\s+" + GameMIDlet.getText(24) + " 1:3\\d:\\d\\d " + rival + ": +-\\d+:\\d\\d s"));
    game.canvas.keyDown('5', 0);
    game.driveToMenu();
    assertEquals(1, game.getInt("difficulty"));
    // Lost, so entry 1 still reads Locked (text 5).
    assertEquals(GameMIDlet.getText(5), ((List) game.current()).getString(1));
  }

  @Test
  public void losingLevelFourEndsTheGame() {
    final GameHarness game = GameHarness.start();
    game.takeOver();
    game.showResults(4, 2, false);
    game.canvas.keyDown('5', 0);
    // A key on these results ends the MIDlet instead of going back to the menu.
    game.waitForEnd();
  }
}
