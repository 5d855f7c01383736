package unnamed;

import javax.microedition.lcdui.Image;

/**
 * An image with its frame table. Type 0 is a sprite sheet (frames over the source image), 2 a
 * recoloured copy of another image and 3 a PNG image.
 */
public class Index {
  public byte type;
  /** Eight shorts per frame. */
  public short[] frames;
  public short width;
  public short height;
  public Image image;
  /** The rebuilt PNG, kept only when a recoloured copy needs it. */
  public byte[] data;
  public Index source;

  public Index(int type) {
    this.type = (byte) type;
  }
}
