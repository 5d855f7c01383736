package unnamed;

/**
 * Paint state: the origin that drawables draw relative to and the clip, both in screen
 * coordinates. It also pools up to three dirty rectangles between repaints.
 */
public class Canvas2 {
  public short originX;
  public short originY;
  public short clipX;
  public short clipY;
  public short clipWidth;
  public short clipHeight;
  /** Set while a tile lies wholly inside the clip, so the clip need not be applied. */
  public boolean fastPath;
  public short[] xs = new short[3];
  public short[] ys = new short[3];
  public short[] ws = new short[3];
  public short[] hs = new short[3];
  public int[] areas = new int[3];
  public int count;
  /** Pixels a merged dirty rectangle may waste. */
  public int tolerance;
  /** The screen area: x, y, width, height. */
  public short[] bounds;
}
