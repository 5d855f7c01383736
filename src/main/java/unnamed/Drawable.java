package unnamed;

/**
 * Something on screen: a rectangle at x, y in its parent's content, linked to the next sibling
 * through next. Events reach it through GameScene.dispatchEvent, handleEvent first.
 */
public abstract class Drawable extends Updatable {
  public short x;
  public short y;
  public short width;
  public short height;
  /** Drawables made in code start visible; read ones take the stored flag. */
  public boolean visible = true;
  public Bag parent;
  public Drawable next;
  /** Set when the drawable covers its whole rectangle. */
  public boolean opaque;

  /** Draws the drawable at the canvas origin plus x, y. */
  public abstract void paint(Canvas2 target);

  /** First chance at an event passed up from source; true when handled. */
  public boolean handleEvent(Drawable source, int event, int value) {
    return false;
  }

  /** Second chance at an event passed up from source; true when handled. */
  public boolean handleSceneEvent(Drawable source, int event, int value) {
    return false;
  }

  /** Called after setBounds or setPosition moved the drawable; nothing depends on it by default. */
  public void updateLayout() {
    // The parent draws its children relative to itself, so a move needs no further work here.
  }

  /** Called after resize changed width and height; nothing depends on it by default. */
  public void onResize() {
    // resize has already invalidated the old and the new area.
  }

  /** Called after setVisible changed visible; nothing depends on it by default. */
  public void onVisibilityChanged() {
    // setVisible invalidates the area itself; paintChildren skips hidden drawables.
  }

  /** Tells the drawable it was put on or taken off the stage, as event -123 with 1 or 0. */
  public void setActive(boolean active) {
    GameScene.dispatchEvent(this, -123, active ? 1 : 0, this);
  }

  /** The drawable that takes the focus when this one is focused. */
  public Drawable focusTarget() {
    return this;
  }

  /**
   * Reads the position, size and visibility, then the parent, to which the drawable is added at
   * once.
   */
  public void read(Reader source) {
    Board.readWidget(source, this);
    Bag holder = (Bag) Board.readObject((short) 12, true, false, source);
    if (holder != null) {
      Board.linkAfter(holder, this);
    }
  }
}
