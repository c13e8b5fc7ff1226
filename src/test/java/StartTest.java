/*
 * Starts the game through GameHarness and checks that the first screen is a three-entry List
 * titled with GameMIDlet text 0, listing texts 1, 5 and 5, and that it carries
 * RaceCanvas.backCommand.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class StartTest {
  @Test
  public void startShowsTheLevelMenuWithLockedLevelsAndBack() {
    GameHarness game = GameHarness.start();
    List menu = (List) game.current();
    assertEquals(GameMIDlet.getText(0), menu.getTitle());
    assertEquals(3, menu.size());
    assertEquals(GameMIDlet.getText(1), menu.getString(0));
    assertEquals(GameMIDlet.getText(5), menu.getString(1));
    assertEquals(GameMIDlet.getText(5), menu.getString(2));
    assertEquals(GameMIDlet.getText(13), RaceCanvas.backCommand.getLabel());
    // The command set is read through GameHarness.call on Displayable's getCommands, cast to a
    // Vector, and searched with contains, which matches by equals.
    assertTrue(((Vector<?>) GameHarness.call(menu, Displayable.class, "getCommands")).contains(RaceCanvas.backCommand));
  }
}
