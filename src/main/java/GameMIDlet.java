/*
 * Sets up the game on the first start: it builds the score table, which reads the stored times,
 * gives Vibration the display, makes and initialises the RaceCanvas with this MIDlet, shows it and
 * starts its game loop thread. Later starts change nothing. Both pause and destroy ask the canvas
 * to save its data, and pause calls hideNotify first. Every text the canvas and the tests show
 * comes from one static array, indexed by getText.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The MIDlet: starts the race canvas, owns the score table and holds the game's texts.
 */
public class GameMIDlet extends MIDlet implements GameHost {
  /** The texts by id; %U is replaced where RaceCanvas shows them. */
  private static final String[] TEXTS = {
    "Gravel Duel",
    "Dust Bowl",
    "Red Hills",
    "Storm Night",
    "Last Duel",
    "Locked",
    "Race%U",
    "No rival is left to beat. The gravel crown is yours!",
    "Ahead",
    "Behind",
    "The last duel is now open!",
    "VS",
    "Boost! Faster for five seconds.",
    "Back",
    "Kit",
    "Dusty",
    "Rocco",
    "Vera",
    "Baron",
    "You beat %U!",
    "s",
    "Track 1 done. You lead!",
    "Track 1 done. You trail!",
    "%U beat you!",
    "Total time",
    "Paused",
    "Continue",
    "Press a key for track 2",
    "Exit",
    "Press a key",
    "Nice car. Shall we race?",
    "%U s after track 1. Once more!",
    "Hills? Bring them on.",
    "%U s between us. Not for long.",
    "Rain and dark. I can drive in that.",
    "%U s behind. I will catch you.",
    "%U s ahead. Eat my dust.",
    "Sure, rookie. Try to keep up.",
    "Told you. Watch my tail.",
    "Luck. It won't happen twice.",
    "Back for more? Fine by me.",
    "The hills eat rookies.",
    "Too slow for the hills.",
    "A fluke. Now I am angry.",
    "Again? You lost here before.",
    "Watch out for the lightning.",
    "The storm is on my side.",
    "You won't keep that lead.",
    "Lost in the rain last time?",
    "I know every puddle here.",
    "New level open!",
    "How to play",
    "New record!",
    "You win!",
    "You lose!",
    "So you are the new star.",
    "Nobody beats me here.",
    "This road is mine.",
    "Show me what you have got.",
    "You are beaten already.",
    "Give up now.",
    "One more lesson for you.",
    "Beginner's luck.",
    "Now I race for real.",
    "That lead is mine.",
    "You are the last one left.",
    "%U s. I can close that.",
    "%U s ahead. Keep chasing.",
    "Keys",
    "2 or Up: gas. 5 or Down: brake. 1 or Left, 3 or Right: steer.",
    "Aim",
    "Beat the rival over two tracks. Grab boosts, keep off the grass.",
  };
  /**
   * Public because the canvas and the tests read and add times here; it is built once, on the
   * first start.
   */
  public ScoreTable scores;
  private RaceCanvas canvas;

  /**
   * The id is a plain array index from 0 to 71; any other id throws
   * ArrayIndexOutOfBoundsException.
   */
  public static String getText(int id) {
    return TEXTS[id];
  }

  /**
   * The first call starts the game at its menu; a later one, after a pause, leaves it as it is.
   */
  protected void startApp() throws MIDletStateChangeException {
    // startApp runs again after pauseApp, so this check keeps the one canvas and its one game loop
    // thread.
    if (this.canvas == null) {
      this.scores = new ScoreTable();
      // Set before the canvas exists, because Vibration.vibrate calls this display directly.
      Vibration.display = Display.getDisplay(this);
      this.canvas = new RaceCanvas();
      try {
        this.canvas.init(this);
      } catch (Exception e) {
        // A failed init makes startApp fail, so the MIDlet does not go on with a half-built
        // canvas.
        throw new MIDletStateChangeException(e.toString());
      }
      Display.getDisplay(this).setCurrent(this.canvas);
      // Starts the BaseCanvas thread only after the canvas is shown. The thread runs until
      // isRunning turns false, then ends the MIDlet.
      this.canvas.start();
    }
  }

  protected void pauseApp() {
    // PauseTest expects the pause menu, with Continue and Exit, to be showing after this call.
    this.canvas.hideNotify();
    this.canvas.saveData();
  }

  protected void destroyApp(boolean unconditional) {
    // Saves whether or not the destroy is unconditional.
    this.canvas.saveData();
  }
}
