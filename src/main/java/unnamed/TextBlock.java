package unnamed;

/**
 * A line or lines of text in a font (formats 0 and 1), text over a frame of a sprite (format 3),
 * or a rectangle filled with one colour (format 2).
 */
public class TextBlock extends Drawable {
  public byte format;
  public Dict font;
  public Joint text;
  public Index sprite;
  public int frame;
  public short lineCount;
  /** The line drawn at the top. */
  public short firstLine;
  /** Set when the block keeps its size whatever the text. */
  public boolean fixedSize;
  public Joint content;
  /** A colour block is filled with primaryColor, firstLine, lineCount as red, green, blue. */
  public int primaryColor;
  public boolean lockX;
  public boolean lockY;
  public short lockedX;
  public short lockedY;
  /** Size of the line width table that fitting makes. */
  public int lineCapacity;
  /** Width of each line. */
  public short[] lineWidths;
  /** Start of each wrapped line, and the end of the text after the last. */
  public short[] lineStarts;
  public short wrapWidth;
  public short layoutWidth;
  public boolean wrapEnabled;

  public TextBlock(int format) {
    this.format = (byte) format;
    lineCapacity = 1;
  }

  /**
   * Reads the drawable part, the text and font, the wrap width, the flags and the locked
   * position, then lays the text out.
   */
  public void read(Reader source) {
    super.read(source);
    text = (Joint) Board.readObject((short) 19, true, false, source);
    font = (Dict) Board.readObject((short) 8, true, false, source);
    wrapWidth = GameScene.readCount(source);
    byte flags = Board.readByte(source);
    wrapEnabled = (flags & 1) != 0;
    fixedSize = (flags & 2) != 0;
    lockX = (flags & 4) != 0;
    lockY = (flags & 8) != 0;
    lockedX = GameScene.readCount(source);
    lockedY = GameScene.readCount(source);
    if (text != null && font != null) {
      GameScene.setText(text, this);
    }
  }

  /** Formats 1 and 3 store their text the same way as format 0. */
  public void readFormatted(Reader source) {
    read(source);
  }

  /** Reads the drawable part and the colour of a colour block. */
  public void readColorBlock(Reader source) {
    super.read(source);
    primaryColor = Board.readByte(source) & 0xff;
    firstLine = (short) (Board.readByte(source) & 0xff);
    lineCount = (short) (Board.readByte(source) & 0xff);
  }

  public void paint(Canvas2 target) {
    if (format == 2) {
      GameScene.fillWithBlockColor(target, x, y, width, height, this);
      return;
    }
    if (sprite != null) {
      GameScene.drawFrame(frame, target, x, y, sprite);
    }
    if (text != null && font != null) {
      // Wrapped text is drawn from firstLine, one line per lineStarts entry, while it fits in the
      // block; otherwise the whole text is one line.
      boolean wrapped = wrapEnabled && lineStarts != null;
      int line = wrapped ? firstLine : 0;
      int lineY = y;
      do {
        int start = wrapped ? lineStarts[line] : 0;
        int end = wrapped ? lineStarts[line + 1] : GameScene.cStringLength(text.bytes);
        int penX = x;
        for (int i = start; i < end; i++) {
          byte letter = text.bytes[i];
          // 255 means the font has no glyph for the letter.
          int glyph = GameScene.glyphWidth(letter, font.descriptor);
          if (glyph != 255) {
            GameScene.drawFrame(glyph, target, (short) penX, (short) lineY, font.glyphTable);
          }
          penX += GameScene.glyphIndex(letter, penX == x, false, true, font);
        }
        lineY += Board.fontHeight(font) + font.lineSpacing;
        line++;
      } while (wrapped && line < lineCount && lineY < y + height);
    }
  }
}
