/*
 * Wins the last track of level three with a new unlock and checks the ending text, texts 7 and 10
 * joined. The ending stays in state 5 when a key comes at once, and leaves for the menu on a key
 * after about two seconds of frames.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest {
  @Test
  public void winningLevelThreeShowsTheEndingUntilAKeyAfterTwoSeconds() {
    final GameHarness game = GameHarness.start();
    game.takeOver();
    game.set("newUnlock", Boolean.TRUE);
    game.showResults(3, 2, true);
    game.canvas.keyDown('5', 0);
    game.driveInto(5);
    game.frame(40);
    assertEquals(GameMIDlet.getText(7) + " " + GameMIDlet.getText(10), game.text());

    // Pressed right away, this key must not leave the ending.
    game.canvas.keyDown('5', 0);
    game.frame(40);
    assertEquals(5, game.state());
    for (int t = 0; t < 2000; t += 40) {
      game.frame(40);
    }
    game.canvas.keyDown('5', 0);
    game.driveToMenu();
  }
}
