package unnamed;

/**
 * A drawable holding children, drawn in order over it and scrolled by scrollX, scrollY. Kind 1
 * is a plain group, 2 a button, 0 a list and 3 a scrolled list; lists also keep their entries in
 * items.
 */
public class Bag extends Drawable {
  public byte kind;
  public Drawable firstChild;
  public Drawable lastChild;
  public Drawable[] items;
  public int itemCount;
  public int capacity;
  /** -1 while nothing is selected. */
  public int selectedIndex;
  public int lastSelected;
  /** The bag whose scroll brings the selected item into view. */
  public Bag alignTarget;
  public short scrollX;
  public short scrollY;
  public boolean looping;
  public boolean enabled;
  public boolean highlighted;
  public boolean open;
  /** The scroll marks of a list. */
  public Bag beforeMark;
  public Bag afterMark;
  public Drawable label;
  public byte style;
  /** Command of a button. */
  public byte action;
  public byte id;
  /** Cleared on a bag that may not keep the focus (event -126). */
  public boolean selectable;
  /** Set on the selected item of a list (event -127). */
  public boolean selected;
  public boolean useAlternate;
  /** A list that skips items which are not selectable. */
  public boolean skipHidden;
  /** A list whose items run top to bottom rather than left to right. */
  public boolean vertical;

  public Bag(int kind) {
    this.kind = (byte) kind;
    selectedIndex = -1;
    lastSelected = -1;
    selectable = true;
  }

  /** Draws the children inside the bag's rectangle, shifted by the scroll. */
  public void paint(Canvas2 target) {
    short originX = target.originX;
    short originY = target.originY;
    short clipX = target.clipX;
    short clipY = target.clipY;
    short clipWidth = target.clipWidth;
    short clipHeight = target.clipHeight;
    short left = (short) (originX + x);
    short top = (short) (originY + y);
    int right = left + width;
    int bottom = top + height;
    short innerLeft = left;
    short innerTop = top;
    if (clipX > innerLeft) {
      innerLeft = clipX;
    }
    if (clipY > innerTop) {
      innerTop = clipY;
    }
    if (clipX + clipWidth < right) {
      right = clipX + clipWidth;
    }
    if (clipY + clipHeight < bottom) {
      bottom = clipY + clipHeight;
    }
    // Nothing is drawn when the bag lies outside the clip.
    if (right > innerLeft && bottom > innerTop) {
      Board.setClip(innerLeft, innerTop, (short) (right - innerLeft), (short) (bottom - innerTop),
          target);
      target.originX = (short) (left - scrollX);
      target.originY = (short) (top - scrollY);
      GameScene.paintChildren(target, this);
      target.originX = originX;
      target.originY = originY;
      Board.setClip(clipX, clipY, clipWidth, clipHeight, target);
    }
  }

  /** A list moves its selection with the arrow keys of its direction, on a press and on repeats. */
  public boolean handleEvent(Drawable source, int event, int value) {
    if ((event == -122 || event == -120) && items != null) {
      // The keys arrive mapped: 15 up, 16 down, 13 left, 14 right.
      int delta = 0;
      if (value == (vertical ? 15 : 13)) {
        delta = -1;
      } else if (value == (vertical ? 16 : 14)) {
        delta = 1;
      }
      if (delta != 0) {
        Board.stepBag(delta, true, this);
        return true;
      }
    }
    return false;
  }

  /** The bag and then each child hear that they entered or left the stage. */
  public void setActive(boolean active) {
    super.setActive(active);
    for (Drawable child = firstChild; child != null; child = child.next) {
      child.setActive(active);
    }
  }

  /** A list passes the focus on to its selected item. */
  public Drawable focusTarget() {
    if (items != null && selectedIndex >= 0) {
      return items[selectedIndex].focusTarget();
    }
    return this;
  }

  /** Reads the drawable part, the id and the list direction flags. */
  public void read(Reader source) {
    super.read(source);
    id = Board.readByte(source);
    byte flags = Board.readByte(source);
    vertical = (flags & 1) != 0;
    skipHidden = (flags & 2) != 0;
  }
}
