package unnamed;

/**
 * A font (kind 0) or the glyph descriptor a font shares (kind 2). A font reads its glyphs from
 * glyphTable, whose frames are the descriptor's rows.
 */
public class Dict {
  public byte kind;
  /** The glyph descriptor of a font. */
  public Dict descriptor;
  /** The glyph metrics and image of a font. */
  public Index glyphTable;
  /** [0] height, [1] first key, [2] key count (0 until built), then one glyph row per key. */
  public short[] keyTable;
  /** Eight shorts per glyph. */
  public short[] rows;
  /** Pixels between lines; stored as the font's mode byte. */
  public byte lineSpacing;

  public Dict(int kind) {
    this.kind = (byte) kind;
  }
}
