import javax.microedition.lcdui.Display;

/**
 * Vibrates the phone through the game's display.
 */
public class Vibration {
  /** The game's display, set by GameMIDlet when it starts. */
  static Display display;

  /**
   * Strength is in percent and duration in milliseconds; MIDP 2.0 vibrates at the phone's one
   * strength, so only the duration reaches the display.
   */
  public static void vibrate(int strength, int duration) {
    // display is null until GameMIDlet.startApp sets it. Strength is not used.
    display.vibrate(duration);
  }
}
