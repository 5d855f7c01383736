package unnamed;

/** The frame task: Board.advanceTimer measures each tick from lastTime. */
public class Writer {
  public long lastTime;
}
