package unnamed;

/** A zero-terminated 8-bit text. */
public class Joint {
  public byte[] bytes;

  /** An empty text. */
  public Joint() {
    bytes = new byte[1];
  }

  /** Takes the given zero-terminated bytes as they are. */
  public Joint(byte[] bytes) {
    this.bytes = bytes;
  }

  /** The decimal form of value. */
  public Joint(int value) {
    byte[] digits = new byte[16];
    int start = Board.formatInt(digits, value);
    Board.setChars(digits, start, 15 - start, this);
  }

  public Joint(byte value) {
    this((int) value);
  }

  public Joint(short value) {
    this((int) value);
  }

  /** A copy of source. */
  public Joint(Joint source) {
    Board.copyText(source, this);
  }

  /** A copy of length bytes of source from start. */
  public Joint(Joint source, int start, int length) {
    Board.setChars(source.bytes, start, length, this);
  }

  /** A new text holding this text followed by other; neither is changed. */
  public Joint concat(Joint other) {
    Joint result = new Joint(this);
    Board.appendText(other, result);
    return result;
  }

  /** Replaces the text with a copy of the zero-terminated source. */
  public Joint set(byte[] source) {
    Board.setChars(source, 0, GameScene.cStringLength(source), this);
    return this;
  }

  /** Stores one byte at index, growing the buffer so a terminator still fits after it. */
  public void set(int index, byte value) {
    Board.growBuffer(index + 1, this);
    bytes[index] = value;
  }
}
