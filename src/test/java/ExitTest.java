/*
 * Choosing Back on the level menu must end the MIDlet and leave exactly one record in the "scores"
 * store, so the table was saved on the way out.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void backOnTheMenuSavesTheScoresAndEndsTheMidlet() throws Exception {
    final GameHarness game = GameHarness.start();
    GameHarness.command(game.current(), RaceCanvas.backCommand);
    game.waitForEnd();
    assertEquals(1, MIDletBridge.getRecordStoreManager().openRecordStore("scores", false).getNumRecords());
  }
}
