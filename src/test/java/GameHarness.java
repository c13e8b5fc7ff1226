import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator, headless in the test's JVM, and works it as the emulator and
 * a user would: commands on the current screen, keys, and reading the canvas's state.
 */
public class GameHarness {
  private static boolean emulatorStarted;
  final GameMIDlet midlet;
  final RaceCanvas canvas;
  /**
   * An off-screen 96 by 65 target for paintScreen when the test drives frames itself.
   */
  private final Graphics graphics = Image.createImage(96, 65).getGraphics();

  private GameHarness(GameMIDlet midlet) {
    this.midlet = midlet;
    // A private field, read by reflection.
    this.canvas = (RaceCanvas) get(midlet, "canvas");
  }

  /**
   * Starts the game (again, with the same record store, after a first start) and waits for its
   * level menu.
   */
  static GameHarness start() {
    // Remembered so the wait below never accepts the MIDlet of an earlier start.
    final Object previous = MIDletBridge.getCurrentMIDlet();
    if (!emulatorStarted) {
      emulatorStarted = true;
      // The emulator starts once per JVM. Later starts re-initialise the MIDlet in it, keeping its
      // record store.
      Headless.main(new String[] {"--usesystemclassloader", "GameMIDlet"});
    } else {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    }
    waitFor(new Condition() {
      public boolean holds() {
        // A List as the current screen marks the level menu.
        return MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && MIDletBridge.getCurrentMIDlet() != previous
            && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof List;
      }
    });
    return new GameHarness((GameMIDlet) MIDletBridge.getCurrentMIDlet());
  }

  interface Condition {
    boolean holds();
  }

  static void waitFor(Condition condition) {
    // Wall-clock limit of 30 s, with the condition checked every 20 ms.
    long end = System.currentTimeMillis() + 30000;
    while (!condition.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      sleep(20);
    }
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Presses and releases a key now and then, as a player skipping texts would, until the condition
   * holds.
   */
  void pressKeysUntil(final Condition condition) {
    waitFor(new Condition() {
      public boolean holds() {
        // One press and release every 100 ms, with the condition checked after each.
        canvas.keyPressed('5');
        canvas.keyReleased('5');
        sleep(100);
        return condition.holds();
      }
    });
  }

  Displayable current() {
    return Display.getDisplay(this.midlet).getCurrent();
  }

  void waitForCurrent(final Class<?> type) {
    waitFor(new Condition() {
      public boolean holds() {
        return type.isInstance(current());
      }
    });
  }

  /** Waits until this game's MIDlet has ended. */
  void waitForEnd() {
    waitFor(new Condition() {
      public boolean holds() {
        // The bridge's current MIDlet changes once this one has ended.
        return MIDletBridge.getCurrentMIDlet() != midlet;
      }
    });
  }

  /** Drives the canvas from its results or ending back to the level menu. */
  void driveToMenu() {
    driveInto(3);
    frame(40);
    waitForCurrent(List.class);
  }

  /** Hands a command to the listener of a screen, as the emulator does. */
  static void command(Displayable screen, Command command) {
    ((CommandListener) call(screen, Displayable.class, "getCommandListener")).commandAction(command, screen);
  }

  /** Chooses an entry of a list. */
  static void select(List list, int index) {
    // Selects the entry, then sends SELECT_COMMAND as an implicit list does on a select key.
    list.setSelectedIndex(index, true);
    command(list, List.SELECT_COMMAND);
  }

  int state() {
    return getInt("state");
  }

  int getInt(String field) {
    // The field must hold an int, boxed by reflection. Any other type throws ClassCastException.
    return ((Integer) get(this.canvas, field)).intValue();
  }

  int[] getArray(String field) {
    // The canvas's own array, so writes through it change the game.
    return (int[]) get(this.canvas, field);
  }

  void set(String field, Object value) {
    set(this.canvas, field, value);
  }

  /** Stops the game loop driving the canvas, so that the test drives it alone. */
  void takeOver() {
    // The loop keeps running but no longer calls update, since it skips a paused game.
    this.canvas.pauseGame();
  }

  /** One frame of dt milliseconds, as the game loop runs it. */
  void frame(int dt) {
    // No key is passed, so update sees lastKey 0.
    this.canvas.update(dt, 0);
    this.canvas.paintScreen(this.graphics);
  }

  /** Runs frames of 40 ms until the condition holds, at most for the given game time. */
  void drive(Condition condition, int maxMillis) {
    // t counts game time, not wall time. With maxMillis 5000, frames run at t = 0 to 5000, 126 of
    // them, before it throws at 5040.
    for (int t = 0; !condition.holds(); t += 40) {
      if (t > maxMillis) {
        throw new AssertionError("not reached in " + maxMillis + " ms of game time");
      }
      frame(40);
    }
  }

  /** Drives the loading screen into the given state, a key skipping each scrolling text. */
  void driveInto(final int state) {
    drive(new Condition() {
      public boolean holds() {
        // State 0 is the loading screen. A key each frame skips its scrolling texts.
        if (state() == 0) {
          canvas.keyDown(0, 0);
        }
        return state() == state;
      }
    }, 60000);
  }

  /** Puts the canvas on the results of a level's track, won or lost, as a finish would. */
  void showResults(int difficulty, int track, boolean won) {
    set("difficulty", Integer.valueOf(difficulty));
    set("trackNumber", Integer.valueOf(track));
    set("playerWon", Boolean.valueOf(won));
    set("state", Integer.valueOf(4));
  }

  /** From the menu, chooses level 1, leaves the instructions by a key and drives into the race. */
  void driveIntoLevelOne() {
    select((List) current(), 0);
    driveInto(1);
    frame(40);
    this.canvas.keyDown('5', 0);
    driveInto(2);
  }

  /** The lines of the text that the canvas shows now. */
  java.util.List<String> lines() {
    // The whole array. Only the first lineCount entries belong to the text shown.
    return java.util.Arrays.asList((String[]) get(this.canvas, "lineTexts"));
  }

  /** The text that the canvas shows now, its lines joined again. */
  String text() {
    StringBuffer text = new StringBuffer();
    for (int i = 0; i < getInt("lineCount"); i++) {
      text.append(i > 0 ? " " : "").append(lines().get(i));
    }
    return text.toString();
  }

  /**
   * Puts both cars just before the finish line, the one that is to cross it first over 20 segments
   * ahead, with the clock at 1:30.00, and drives until the results show.
   */
  void finishRace(boolean playerFirst) {
    // Positions are in 1/128 of a segment. With trackLength 600 the line is at 76800: the leader
    // starts 40 short of it, the other car 3000 short, about 23 segments.
    int line = getInt("trackLength") << 7;
    set("raceStage", Integer.valueOf(2));
    set("minutes", Integer.valueOf(1));
    set("seconds", Integer.valueOf(30));
    set("millis", Integer.valueOf(0));
    getArray("carPos")[0] = line - (playerFirst ? 40 : 3000);
    getArray("carPos")[1] = line - (playerFirst ? 3000 : 40);
    // The third car is put halfway round, away from both.
    getArray("carPos")[2] = line / 2;
    getArray("carSpeed")[0] = 16384;
    getArray("carSpeed")[1] = 16384;
    for (int car = 0; car < 3; car++) {
      // The scan marks start at each car's new segment, pos >> 7.
      getArray("carItemScan")[car] = getArray("carPos")[car] >> 7;
      getArray("carRampScan")[car] = getArray("carPos")[car] >> 7;
    }
    drive(new Condition() {
      public boolean holds() {
        return state() == 4;
      }
    }, 20000);
  }

  static Object get(Object target, String name) {
    try {
      return field(target.getClass(), name).get(target);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  static void set(Object target, String name, Object value) {
    try {
      field(target.getClass(), name).set(target, value);
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private static Field field(Class<?> type, String name) {
    // Walks up the superclasses, so fields of BaseCanvas such as paused are found too.
    for (Class<?> c = type; c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new IllegalArgumentException(name);
  }

  static Object call(Object target, Class<?> type, String name, Object... args) {
    for (Method m : type.getDeclaredMethods()) {
      // Matches by name and argument count only. The first such method wins.
      if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
        try {
          m.setAccessible(true);
          return m.invoke(target, args);
        } catch (Exception e) {
          throw new RuntimeException(e);
        }
      }
    }
    throw new IllegalArgumentException(name);
  }
}
