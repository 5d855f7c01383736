package unnamed;

import java.util.Vector;

/**
 * A timeline: the updatables it ticks, in entries. The cursor's updater is the root timeline;
 * animations read from packages are timelines scheduled into it.
 */
public class Item extends Updatable {
  public Vector entries;
  /** Nonzero while the entries may not change order; new entries are refused then. */
  public int iterating;
  /** Set when an entry was removed outside a tick, so the nulls left behind can be dropped. */
  public boolean dirty;
  public int time;
  public boolean running;
  /** 16.16 fixed point; 65536 runs at real time. */
  public int speed;
  public int position;
  public short[] frames;
  public int kind;
  public boolean finished;
  public int pending;

  public Item(int kind) {
    this.kind = kind;
    GameScene.initItem(this);
  }

  /**
   * Passes one tick to every entry, then drops the entries unschedule left as nulls. iterating
   * stays 0 meanwhile: updatables schedule others during their tick (the scene its flying tile),
   * and Board.addToList refuses while iterating is set.
   */
  public void tick(int now, int elapsed) {
    Board.broadcastTo(now, elapsed, this);
    if (dirty) {
      for (int i = entries.size() - 1; i >= 0; i--) {
        if (entries.elementAt(i) == null) {
          entries.removeElementAt(i);
        }
      }
      dirty = false;
    }
  }

  /** While running, a scheduled timeline advances its time at its speed and ticks its entries. */
  public void update(int now, int elapsed) {
    if (running) {
      time += elapsed * speed >> 16;
      tick(now, elapsed);
    }
  }
}
