package unnamed;

/**
 * A letter tile, on the board (location 1) or in the rack or in flight (location 3). A piece made
 * with a holder and an image is a decoration drawn over the holder instead. Pieces fly toward
 * target when scheduled.
 */
public class Piece extends Drawable {
  /** 32 is no tile; bit 0x40 marks a blank. */
  public byte letter;
  public int column;
  public int row;
  public int location;
  /** Marked for exchange. */
  public boolean selected;
  public boolean pinned;
  public short[] target;
  /** Position in thousandths of a pixel while flying. */
  public int posX;
  public int posY;
  public int speedX;
  public int speedY;
  public int accelX;
  public int accelY;
  public int duration;
  public Index sprite;
  /** Colour filled behind a decoration, or null. */
  public short[] color;

  public Piece(int location) {
    this((byte) 32, 0, location);
  }

  /** A tile with letter in rack slot slot. */
  public Piece(byte letter, int slot, int location) {
    GameScene.initPiece(letter, this);
    column = slot;
    this.location = location;
  }

  /** A decoration covering holder, drawn from every frame of sprite. */
  public Piece(Bag holder, Index sprite, int location) {
    this(holder, sprite, null, location);
  }

  /** A decoration covering holder, drawn from every frame of sprite over the colour rgb. */
  public Piece(Bag holder, Index sprite, short[] rgb, int location) {
    this((byte) 32, 0, location);
    color = rgb;
    GameScene.setPieceImage(sprite, this);
    width = holder.width;
    height = holder.height;
    Board.linkAfter(holder, this);
  }

  /** Moves the piece toward its target. */
  public void update(int now, int elapsed) {
    Board.movePiece(now, elapsed, this);
  }

  public void paint(Canvas2 target) {
    if (sprite != null) {
      if (color != null) {
        GameScene.fillClippedRect(x, y, width, height, color[0], color[1], color[2],
            (GraphicsCanvas) target);
      }
      // The frames are layers of one picture; setPieceImage keeps their count in column.
      for (int i = 0; i < column; i++) {
        GameScene.drawFrame(i, target, x, y, sprite);
      }
    } else if (letter != 32) {
      // Tiles take the size of the board's cells: 10 pixels, or 19 on the enlarged board.
      Board.drawTile(target, letter, x, y, width > 10);
    }
  }
}
