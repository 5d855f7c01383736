package unnamed;

/**
 * Anything the per-tick timeline can drive. Items hold these in their entries and pass each tick
 * on through update.
 */
public abstract class Updatable {

  /**
   * Called once per tick with the broadcast value and the time since the previous tick. Nothing
   * moves by default; Board, GameScene, Piece and Item override it.
   */
  public void update(int now, int elapsed) {
  }
}
