package unnamed;

/**
 * One resource package: its stream, the objects read from it in slot order, the objects it
 * exports to packages that import it, and its own imports.
 */
public class Reader {
  /** 0 idle, 1 queued or loading, 6 loaded. */
  public int status;
  public ResourceStream stream;
  /** Slot the next inline object takes. */
  public int nextIndex;
  public Object[] objects;
  public int objectCount;
  public Object[] exports;
  public int exportCount;
  /** The imported packages, in the order references walk them. */
  public Reader[] imports;
  public int importCount;
  public Reader parent;
  /** Package id. */
  public short id;
  public int stamp;
  /** Resource name of the package; chunk numbers are appended to it. */
  public Joint name;
  public int[] offsets;
}
