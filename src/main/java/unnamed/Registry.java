package unnamed;

/** Music state: the track playing now, 0 for none. */
public class Registry {
  public byte track;
}
