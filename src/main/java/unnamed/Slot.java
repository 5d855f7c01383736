package unnamed;

/** A tracked node read with a size; the extended form also carries a short array. */
public class Slot {
  public int extended;
  public short[] data;
  public Updatable node;
  public int size;
  public int state;
  public int offset;
  /** [4] and [5] are the 16.16 scale. */
  public int[] matrix;

  public Slot(int extended) {
    this.extended = extended;
  }
}
