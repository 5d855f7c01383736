package unnamed;

/** A counted int array; the dictionaries keep their packed node bits in one. */
public class Segment {
  public int count;
  public int[] values;
}
