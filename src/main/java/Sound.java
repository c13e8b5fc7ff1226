import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The game's sounds, each a WAV resource played through the media API; the title music loops until
 * stopAll. A phone without sound, or a player that fails, leaves the game silent.
 */
public class Sound {
  private static final String[] FILES = {
    "/title.wav", "/hit.wav", "/jump.wav", "/boost.wav", "/beep.wav", "/go.wav", "/win.wav", "/lose.wav"
  };
  /**
   * One player per sound, at the same index as FILES.
   */
  private static final Player[] players = new Player[FILES.length];

  public static void playTitle() {
    play(0, true);
  }

  public static void playHit() {
    play(1, false);
  }

  public static void playJump() {
    play(2, false);
  }

  public static void playBoost() {
    play(3, false);
  }

  public static void playBeep() {
    play(4, false);
  }

  public static void playGo() {
    play(5, false);
  }

  public static void playWin() {
    play(6, false);
  }

  public static void playLose() {
    play(7, false);
  }

  public static synchronized void stopAll() {
    for (int i = 0; i < players.length; i++) {
      close(i);
    }
  }

  /**
   * A sound that is still playing goes on; otherwise its old player is closed and a new one plays
   * it once, or over and over until stopped.
   */
  private static synchronized void play(int sound, boolean looping) {
    // A sound already playing is not restarted: a second playHit during the first plays nothing
    // new.
    if (players[sound] != null && players[sound].getState() == Player.STARTED) {
      return;
    }
    close(sound);
    try {
      players[sound] = Manager.createPlayer(Sound.class.getResourceAsStream(FILES[sound]), "audio/x-wav");
      if (looping) {
        // A loop count of -1 repeats until the player is stopped.
        players[sound].setLoopCount(-1);
      }
      players[sound].start();
    } catch (Exception e) {
      // no sound device, or the player failed: the game goes on silent
    }
  }

  private static void close(int sound) {
    if (players[sound] != null) {
      try {
        // close still runs and the slot is emptied even when stop throws.
        players[sound].stop();
      } catch (Exception e) {
        // a player that never started has nothing to stop
      }
      players[sound].close();
      players[sound] = null;
    }
  }
}
