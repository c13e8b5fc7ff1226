/*
 * Starts the game at its level menu. It checks that choosing the second entry, which is locked,
 * leaves the canvas in state 3 with the same menu showing. It then picks level one and presses
 * keys until the race state 2. On the way it records that the player's line, the rival's reply and
 * a part-filled progress bar in state 0 were each on screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class ChooseLevelTest {
  @Test
  public void lockedEntryStaysAndLevelOneGoesThroughInstructionsAndIntroIntoTheRace() {
    final GameHarness game = GameHarness.start();
    List menu = (List) game.current();
    GameHarness.select(menu, 1);
    // Gives the canvas thread time to act; a wrong reaction would change the state or the screen.
    GameHarness.sleep(300);
    assertEquals(3, game.state());
    assertSame(menu, game.current());

    GameHarness.select(menu, 0);
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return game.state() == 1 && game.current() == game.canvas;
      }
    });
    final String playerLine = GameMIDlet.getText(14) + ":";
    final String rivalLine = GameMIDlet.getText(15) + ":";
    // Flags build up across polls, because each text is on screen only for a short time.
    final boolean[] seen = new boolean[3];
    game.pressKeysUntil(new GameHarness.Condition() {
      public boolean holds() {
        seen[0] |= game.lines().contains(playerLine);
        seen[1] |= game.lines().contains(rivalLine);
        int progress = game.getInt("stateProgress");
        // A value strictly between 0 and 100 shows the bar was caught part-way.
        seen[2] |= game.state() == 0 && progress > 0 && progress < 100;
        return game.state() == 2;
      }
    });
    assertTrue("the player's line, the rival's reply, the progress bar on its way",
        seen[0] && seen[1] && seen[2]);
    assertEquals(1, game.getInt("difficulty"));
    assertEquals(1, game.getInt("trackNumber"));
  }
}
