/*
 * The first test wins track two of level one. It checks that the time tops table level 0, that
 * menu entry 1 turns from Locked into text 2, and that the time and the unlock survive a save and
 * a restart. The second test checks ordering and when a time counts as a high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class RecordsTest {
  @Test
  public void winningTrackTwoRecordsTheTimeAndTheUnlockSurvivesARestart() throws Exception {
    final GameHarness game = GameHarness.start();
    game.takeOver();
    game.set("difficulty", Integer.valueOf(1));
    game.set("trackNumber", Integer.valueOf(2));
    game.canvas.changeState(2);
    game.driveInto(2);
    game.finishRace(true);
    int time = game.canvas.getScore();
    // Difficulty 1 is stored under table level 0.
    assertEquals(time, game.midlet.scores.getEntry(0, 0));
    game.canvas.keyDown('5', 0);
    game.driveToMenu();
    List menu = (List) game.current();
    assertEquals(GameMIDlet.getText(2), menu.getString(1));

    game.midlet.scores.save();
    // A fresh ScoreTable reads record 1 back, so this proves the saved bytes.
    assertEquals(time, new ScoreTable().getEntry(0, 0));
    GameHarness.command(menu, RaceCanvas.backCommand);
    game.waitForEnd();
    // The restart keeps the same record store, so this menu can only come from stored data.
    GameHarness again = GameHarness.start();
    assertEquals(GameMIDlet.getText(2), ((List) again.current()).getString(1));
    // Entry 2 stays Locked, because only the next level was opened.
    assertEquals(GameMIDlet.getText(5), ((List) again.current()).getString(2));
  }

  @Test
  public void fasterTimesGoFirstAndASlowerTimeMissesAFullTable() {
    ScoreTable table = new ScoreTable();
    int level = 3;
    table.addScore(level, "", 20000);
    table.addScore(level, "", 10000);
    assertEquals(10000, table.getEntry(level, 0));
    assertEquals(20000, table.getEntry(level, 1));
    for (int i = 0; i < 3; i++) {
      table.addScore(level, "", 30000 + i);
    }
    // Assuming level 3 starts empty, the table is now 10000, 20000, 30000, 30001, 30002. 40000 is
    // not below the last entry, so it is no high score, and addScore leaves the table as it is.
    assertFalse(table.isHighScore(level, 40000));
    table.addScore(level, "", 40000);
    assertEquals(30002, table.getEntry(level, 4));
    // 25000 is below the last entry, 30002, so it would enter the table.
    assertTrue(table.isHighScore(level, 25000));
  }
}
