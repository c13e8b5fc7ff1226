import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * The game frame under RaceCanvas: the game loop in a thread of its own, keys, painting and the
 * pause menu.
 */
public abstract class BaseCanvas extends Canvas implements CommandListener, Runnable {
  /** A frame lasts about this many milliseconds. */
  private static final int FRAME_TIME = 45;
  /** The shortest sleep of a frame, so that a slow frame still leaves the phone some time. */
  private static final int MIN_SLEEP = 10;
  protected GameMIDlet midlet;
  protected boolean active;
  private boolean paused;
  private int lastKey;
  private List pauseMenu;

  public void init(Object arg) throws Exception {
    this.midlet = (GameMIDlet) arg;
  }

  public void start() {
    this.active = true;
    new Thread(this).start();
  }

  /**
   * Updates and paints while the game runs; time spent paused does not reach update. When the game
   * ends, cleans up and ends the MIDlet.
   */
  public void run() {
    long last = System.currentTimeMillis();
    while (this.active && isRunning()) {
      long now = System.currentTimeMillis();
      if (!this.paused) {
        update((int) (now - last), this.lastKey);
        repaint();
        // Waits until the paint has run, so the next update never changes state under a paint in
        // progress.
        serviceRepaints();
      }
      // Runs while paused too, so the first frame after Continue gets one frame's dt rather than
      // the whole pause.
      last = now;
      // A frame that took 30 ms sleeps 15. One that took 60 ms gives -15 and sleeps MIN_SLEEP
      // instead.
      long rest = FRAME_TIME - (System.currentTimeMillis() - now);
      try {
        Thread.sleep(Math.max(rest, MIN_SLEEP));
      } catch (InterruptedException e) {
        // the next frame comes sooner
      }
    }
    // Cleared here too, so a game that ended through isRunning also reads as inactive before
    // cleanup.
    this.active = false;
    cleanup();
    this.midlet.notifyDestroyed();
  }

  public void pauseGame() {
    this.paused = true;
  }

  public boolean isPaused() {
    return this.paused;
  }

  public void showPauseMenu() {
    // A new list each time. Its order fixes the indexes commandAction tests: 0 is Continue, 1 is
    // Exit.
    this.pauseMenu = new List(GameMIDlet.getText(25), List.IMPLICIT);
    this.pauseMenu.append(GameMIDlet.getText(26), null);
    this.pauseMenu.append(GameMIDlet.getText(28), null);
    this.pauseMenu.setCommandListener(this);
    Display.getDisplay(this.midlet).setCurrent(this.pauseMenu);
  }

  /**
   * The pause menu: Continue resumes the game where it stood, Exit ends it.
   */
  public void commandAction(Command command, Displayable displayable) {
    if (displayable == this.pauseMenu) {
      if (this.pauseMenu.getSelectedIndex() == 0) {
        // The canvas is shown again before the loop resumes updating.
        Display.getDisplay(this.midlet).setCurrent(this);
        this.paused = false;
      } else {
        // The loop sees this on its next pass, cleans up and ends the MIDlet.
        this.active = false;
      }
    }
  }

  protected void paint(Graphics g) {
    paintScreen(g);
  }

  protected void keyPressed(int keyCode) {
    // Never cleared on release, so update keeps getting the last key pressed.
    this.lastKey = keyCode;
    keyDown(keyCode, getGameAction(keyCode));
  }

  protected void keyReleased(int keyCode) {
    keyUp(keyCode, getGameAction(keyCode));
  }

  protected void showNotify() {
    onShow();
  }

  public void onShow() {
    repaint();
  }

  public void cleanup() {
    this.pauseMenu = null;
  }

  public abstract boolean isRunning();

  public abstract void update(int dt, int lastKey);

  public abstract void paintScreen(Graphics g);

  public abstract void keyDown(int keyCode, int gameAction);

  public abstract void keyUp(int keyCode, int gameAction);
}
