import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Best times of the four levels, best first, kept in one record of the record store. A time is
 * packed as MMSSCC and lower is better.
 */
public class ScoreTable {
  private static final String STORE_NAME = "scores";
  private static final int LEVELS = 4;
  private static final int ENTRIES = 5;
  /** Above any time a race reaches: the clock stops at 99:59. */
  private static final int EMPTY = 999999;
  private int[][] times = new int[LEVELS][ENTRIES];
  private String[][] names = new String[LEVELS][ENTRIES];

  /**
   * Reads the table from the record store; with none stored yet every entry is empty.
   */
  public ScoreTable() {
    for (int level = 0; level < LEVELS; level++) {
      for (int i = 0; i < ENTRIES; i++) {
        // An empty slot holds EMPTY, so any real time sorts before it and isHighScore is true
        // while the table has room.
        this.times[level][i] = EMPTY;
        // Never null, since writeUTF throws NullPointerException on null.
        this.names[level][i] = "";
      }
    }
    try {
      RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
      try {
        if (store.getNumRecords() > 0) {
          // Record id 1 is the one save adds to an empty store. The reading order must match save
          // exactly: level by level, a time then a name.
          DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
          for (int level = 0; level < LEVELS; level++) {
            for (int i = 0; i < ENTRIES; i++) {
              // A record too short for the table throws here. Entries already read are kept and
              // the rest stay empty.
              this.times[level][i] = in.readInt();
              this.names[level][i] = in.readUTF();
            }
          }
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (Exception e) {
      // no readable table: the game starts with an empty one
    }
  }

  public int getEntry(int level, int index) {
    return this.times[level][index];
  }

  public boolean isHighScore(int level, int score) {
    // Strictly lower: a time equal to the fifth entry does not get in.
    return score < this.times[level][ENTRIES - 1];
  }

  /**
   * Puts the score before the first slower one and drops the last entry.
   */
  public void addScore(int level, String name, int score) {
    for (int i = 0; i < ENTRIES; i++) {
      // Strict, so a time equal to a stored one goes after it. A time slower than all five is
      // dropped.
      if (score < this.times[level][i]) {
        // Shifts from the end down to i, so the fifth entry is overwritten.
        for (int j = ENTRIES - 1; j > i; j--) {
          this.times[level][j] = this.times[level][j - 1];
          this.names[level][j] = this.names[level][j - 1];
        }
        this.times[level][i] = score;
        this.names[level][i] = name;
        return;
      }
    }
  }

  public void save() throws IOException, RecordStoreException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    for (int level = 0; level < LEVELS; level++) {
      for (int i = 0; i < ENTRIES; i++) {
        out.writeInt(this.times[level][i]);
        out.writeUTF(this.names[level][i]);
      }
    }
    byte[] data = bytes.toByteArray();
    RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
    try {
      // With no record yet, addRecord creates id 1, which the constructor reads.
      if (store.getNumRecords() == 0) {
        store.addRecord(data, 0, data.length);
      } else {
        store.setRecord(1, data, 0, data.length);
      }
    } finally {
      store.closeRecordStore();
    }
  }
}
