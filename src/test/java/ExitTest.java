import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
  @Test
  public void backOnTheMenuSavesTheScoresAndEndsTheMidlet() throws Exception {
    final GameHarness game = GameHarness.start();
    GameHarness.command(game.current(), RaceCanvas.backCommand);
    GameHarness.waitFor(new GameHarness.Condition() {
      public boolean holds() {
        return MIDletBridge.getCurrentMIDlet() != game.midlet;
      }
    });
    assertEquals(1, MIDletBridge.getRecordStoreManager().openRecordStore("scores", false).getNumRecords());
  }
}
