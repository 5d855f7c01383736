/*
 * Implements a scene node in a drawable tree, and screenType decides how the scene behaves: the
 * update tick, the event handlers, paint and teardown all switch on it, and types 10 and 6 pass
 * most of their work to Bag. A scene is built by one of the constructors and loads its resource
 * package when event -118 arrives. Its widgets are built in update once the reader's status
 * reaches 6, after which it runs per-tick logic until event -123 removes it from the updater and
 * releaseScene unloads its packages. Screen type 11 runs the word game itself: it reads the shared
 * Board model, whose players, grid and tile bag are also Board objects, moves it from phase to
 * phase, and owns a second GameScene of type 10 that paints the 15 by 15 grid under the rack
 * pieces. Static helpers used across the program sit alongside the scene logic: piece motion in
 * thousandths, zero-terminated byte text, chunked resource reading, record-store access, a
 * two-thread lock and an event queue.
 */
package unnamed;

import ca.jamdat.flight.J2MEApp;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Screen types 10 and 6 pass update and handleEvent to Bag, and type 10 also passes
 * handleSceneEvent and replaces paint with the board drawing. Every other type runs the logic
 * below.
 */
public final class GameScene extends Bag {

  /** Letter code of an empty square. */
  private static final byte NONE = 32;

  /**
   * Milliseconds left before the next end-of-game rack deduction. The type 11 constructor sets it
   * to 400, and it is set back to 400 after every deduction.
   */
  public int deductionTimer;
  /**
   * Parent table walked by isKindOf: entry k is the kind that k derives from, and -1 ends the
   * chain.
   */
  public static byte[] parentKinds;
  public Bag primaryOptions;
  public TextBlock text53;
  public Bag slidePanel;
  public TextBlock[] playerTexts;
  /**
   * Milliseconds spent in turn state 6 while boardAnimation is stopped. Once it passes 2000, the
   * animation restarts from time 0 and command 21 is sent.
   */
  public int waitTimer;
  /**
   * Package loaded into reader on event -118 and unloaded again by unloadScene.
   */
  public int packageId;
  public static J2MEApp midlet;
  public Index smallCursorSprite;
  /**
   * Chooses which branch of update, handleEvent, handleSceneEvent, paint and releaseScene runs.
   * The constructors set it once.
   */
  public byte screenType;
  public Index largeCursorSprite;
  /**
   * The one piece that carries each refill tile from the slide panel to the rack. A letter of NONE
   * while the piece is not moving means it is free for the next tile.
   */
  public Piece flyingPiece;
  /**
   * Bottom-of-board colours for the five cell kinds, blended with topColors row by row in
   * drawBoard. Only the board view constructor fills them.
   */
  public short[][] bottomColors;
  public Bag bag9;
  public Drawable drawableRef;
  public static J2MEApp midletRef;
  public Bag bag5;
  public Index bonusSprite;
  public Index overlaySprite;
  public Bag rackHolder;
  public Drawable menu;
  public Index starSprite;
  /**
   * On the board screen it decides where the save-and-leave step goes: page 4 or 16 instead of
   * finishing the scene. On other screens it starts the two-tick close that update runs with step.
   */
  public boolean closing;
  public static int[] sharedValues;
  public Bag secondaryOptions;
  /**
   * Link to the scene underneath this one. closeScene returns to it, and events -117 and -116 walk
   * the chain.
   */
  public GameScene previousScene;
  public static byte[] altDeltas;
  public Bag boardHolder;
  /**
   * Splash and zoom timer that also holds the saved board state while the rack menu is
   * open.
   */
  public int stateTimer;
  public TextBlock leftLabel;
  /**
   * Sub-step counter shared by the closing transition (ticks 1 and 2) and the phase 8 handoff
   * (cases 0 to 2). Each resets it to 0 when it is done.
   */
  public int step;
  /**
   * Milliseconds since the cursor indicator last changed frame. The indicator moves one frame
   * every 400.
   */
  public int blinkTimer;
  public Index sprite34;
  public TextBlock rackCursor;
  public Index tileSprite;
  public Dict selectedFont;
  public Bag bag11;
  /**
   * When true, the dialog that update builds disables the right button.
   */
  public boolean singleButton;
  public Bag cursorIndicator;
  public static Registry registry;
  public TextBlock rightLabel;
  public Bag bag8;
  public static Cursor rootCursor;
  public Index sprite35;
  /**
   * Milliseconds that heldKey has been down. The repeat logic sets it back to 350 after each
   * repeat, which makes the gap between later repeats shorter than the first delay.
   */
  public int heldTime;
  /**
   * Tick counter for two-step transitions. Types 0, 1 and 11 start at 0, so the splash logic can
   * count its first ticks, and the other constructors start at 3. A closing non-board scene reads
   * it as a path selector of 0, 1 or 2.
   */
  public int transitionStep;
  public static boolean globalFlag;
  public Bag[] playerBags;
  /**
   * Kind passed to init. It tells apart splash pages 0, 1 and 3, option pages 18 to 20 and dialog
   * pages 10 and 11.
   */
  public int page;
  public Item introAnimation;
  public TextBlock cellCursor;
  public Item boardAnimation;
  public Bag messageBox;
  public short[][] rowColors;
  public TextBlock text30;
  /**
   * Set when an enlarged-board zoom is owed. applyZoom carries it out when a human turn starts and
   * then clears it.
   */
  public boolean zoomPending;
  public Bag bag4;
  public Board board;
  public Bag rackMenu;
  public Bag pieceLayer;
  public static Object lock = new Object();
  public short[][] topColors;
  public TextBlock rackMenuCursor;
  public TextBlock text52;
  public Bag contentBag;
  public TextBlock messageText;
  public Joint[][] letterStrings;
  public Bag slideHandle;
  public int slideTimer;
  public static boolean globalEnabled;
  /**
   * Flag with several uses. On the board view it doubles the cell size, on splash pages a key
   * press sets it to skip ahead, and on the board screen it starts the two-tick save-and-leave
   * step.
   */
  public boolean expanded;
  /**
   * Type 10 child scene that paints the grid and holds the rack pieces placed on it.
   */
  public GameScene boardView;
  public Bag bag14;
  /**
   * Key currently held for auto-repeat, or 0 when no key is held.
   */
  public byte heldKey;
  public Dict normalFont;
  public TextBlock text29;
  public Bag rightButton;
  public static AppContext app;
  /**
   * On dialog and entry screens it selects the six-object entry read from 7 + sequence * 6 or 12 +
   * sequence * 6. On the board screen it instead counts milliseconds while a computer player lays
   * its tiles.
   */
  public int sequence;
  public TextBlock tilesLeftText;
  public Bag leftButton;
  public Bag blankPopup;
  public static int[] lockCounts;
  public Index letterSprite;
  public Bag bag21;
  public Joint[] buttonLabels;
  public Cursor cursor;
  public static Canvas2 canvas;
  public static int lockTurn;
  public static Image cachedImage;
  public Reader reader;
  /**
   * Sixteen fixed widgets that the type 11 build wraps as pieces. Teardown on event -123 unlinks
   * each one and clears its slot.
   */
  public Piece[] pieces;
  public Index sprite142;

  static {
    globalFlag = false;
    globalEnabled = true;
    // lockTurn is the turn and lockCounts the per-thread depth used by acquireLock and
    // releaseLock.
    lockTurn = 1;
    lockCounts = new int[2];
    sharedValues = new int[8];
    // With these values kinds 0, 1 and 2 are roots and kind 3 derives from kind 1.
    byte[] deltas = new byte[4];
    deltas[0] = -1;
    deltas[1] = -1;
    deltas[2] = -1;
    deltas[3] = 1;
    parentKinds = deltas;
    byte[] deltas2 = new byte[4];
    deltas2[0] = 3;
    deltas2[1] = -1;
    deltas2[2] = 1;
    deltas2[3] = 1;
    altDeltas = deltas2;
  }

  /**
   * Makes items[index] the bag's selection, and does nothing when that index is already selected.
   * Otherwise the old selection, if any (a negative index means none), is deselected, alignTarget
   * scrolls so the new child lines up, and the child is selected. The bag is then laid out again,
   * except that kind 3 is only refreshed. With notify the child also takes the cursor focus. Every
   * entry that can be selected must be a Bag, because of the casts.
   */
  public static void selectChild(int index, boolean notify, Bag bag) {
    int previous = bag.selectedIndex;
    if (previous == index) {
      return;
    }
    bag.selectedIndex = index;
    if (previous >= 0) {
      Board.setSelected(false, (Bag) bag.items[previous]);
    }
    Bag child = (Bag) bag.items[index];
    alignTo(child, false, bag.alignTarget);
    Board.setSelected(true, child);
    if (bag.kind != 3) {
      Board.layoutBag(bag);
    } else {
      Board.refreshBag(bag);
    }
    if (notify) {
      Board.focus(child, app.cursor);
    }
    bag.lastSelected = bag.selectedIndex;
  }

  /**
   * Moves a selected piece to row 0 or a deselected one to row 3, keeping its target column.
   * aimPiece sets the direction and snapPiece jumps straight there, so no motion is seen. A
   * selected piece then goes to the end of its parent's list, which paintChildren draws last and
   * therefore on top. A deselected piece goes to the front unless it is pinned. A piece with no
   * parent only records the flag. Example: a selected piece with target column 36 ends at (36, 0).
   */
  public static final void setSelected(boolean selected, Piece piece) {
    piece.selected = selected;
    if (piece.parent != null) {
      short x = piece.target[0];
      int y;
      if (piece.selected) {
        y = 0;
      } else {
        y = 3;
      }
      aimPiece(pair(x, (short) y), piece);
      snapPiece(piece);
      if (selected) {
        Board.moveToLast(piece, piece.parent);
        Board.invalidate(piece);
        return;
      }
      if (!piece.pinned) {
        moveToFirst(piece, piece.parent);
        Board.invalidate(piece);
        return;
      }
      Board.invalidate(piece);
    }
  }

  /**
   * Fills a rectangle given in target-local coordinates with the colour red, green, blue. The
   * rectangle is shifted by the canvas origin and trimmed to the canvas clip, and the trimmed
   * rectangle is also left as the Graphics clip. Example: x -5, width 20, origin 0 and clip 0 to
   * 176 give a left of -5 and a right of 15; the left is raised to 0, so the fill covers 0 to 15
   * with width 15.
   */
  public static final void fillClippedRect(short x, short y, short width, short height, int red, int green, int blue, GraphicsCanvas target) {
    target.graphics.setColor(red, green, blue);
    short left = (short) (x + target.originX);
    short top = (short) (y + target.originY);
    short clipLeft = left;
    short clipTop = top;
    int clipRight = target.clipX + target.clipWidth;
    int right = left + width;
    int clipBottom = target.clipY + target.clipHeight;
    int bottom = top + height;
    if (target.clipX > left) {
      clipLeft = target.clipX;
    }
    if (target.clipY > top) {
      clipTop = target.clipY;
    }
    if (clipRight < right) {
      right = clipRight;
    }
    if (clipBottom < bottom) {
      bottom = clipBottom;
    }
    Graphics graphics = target.graphics;
    short clipWidth = (short) (right - clipLeft);
    short clipHeight = (short) (bottom - clipTop);
    graphics.setClip(clipLeft, clipTop, clipWidth, clipHeight);
    target.graphics.fillRect(clipLeft, clipTop, clipWidth, clipHeight);
  }

  /** Moves the filled rack slots in front of the empty ones. */
  public static void compactRack(Board board) {
    // Each empty slot swaps with the nearest filled slot after it, so the letters keep their order
    // and the empty Piece objects collect at the end. Example: A, empty, empty, B, C becomes A, B,
    // empty, empty, C at i 1, then A, B, C, empty, empty at i 2.
    for (int i = 0; i < 7; i++) {
      if (board.rack[i].letter == NONE) {
        for (int j = i + 1; j < 7; j++) {
          if (board.rack[j].letter != NONE) {
            Piece piece = board.rack[i];
            board.rack[i] = board.rack[j];
            board.rack[j] = piece;
            break;
          }
        }
      }
    }
  }

  /**
   * Sets up a move from the piece's current position to target in duration. Positions are kept in
   * thousandths, so target is scaled by 1000. The acceleration comes from the remaining distance,
   * the starting speed and duration. Example: target x 100, posX 0, duration 400 and speedX 716
   * give 100000 * 1000 / 400 - 716 * 400 / 2 = 250000 - 143200 = 106800. duration must not be 0,
   * since both accelerations divide by it.
   */
  public static final void launchPiece(short[] target, int speedX, int speedY, int duration, Piece piece) {
    int accelX = (target[0] * 1000 - piece.posX) * 1000 / duration - speedX * duration / 2;
    piece.speedX = speedX;
    piece.accelX = accelX;
    piece.speedY = speedY;
    piece.accelY = (target[1] * 1000 - piece.posY) * 1000 / duration - speedY * duration / 2;
    setTarget(target, piece);
    piece.duration = duration;
  }

  /**
   * Fills buffer with the vertical run of letters that ends in the cell just above (x, y). The
   * first loop climbs while the cell above is on the board and filled, counting length. The second
   * loop copies that many cells downward from the top of the run. Example: with rows 2 to 5 of
   * column x filled and y at 5, the climb stops at y 2 with length 3, and buffer gets rows 2, 3
   * and 4. The rest of the first 16 bytes stay spaces (32).
   */
  public static void readWord(int x, int y, byte[] buffer, Board board) {
    for (int i = 0; i < 16; i++) {
      buffer[i] = 32;
    }
    int length = 0;
    for (; Board.isOnBoard(x, y - 1) && Board.getCellByte(x, y - 1, board) != NONE; y--) {
      length++;
    }
    int i = 0;
    for (; i < length && Board.isOnBoard(x, y); y++, i++) {
      buffer[i] = Board.getCellByte(x, y, board);
    }
    buffer[i + 1] = 32;
  }

  /**
   * Moves the board cursor by (dx, dy) and clamps each coordinate to 0 to 14, so it stays on the
   * 15 by 15 grid. Example: at (14, 3) a step of +1 in x stays at 14.
   */
  public static void moveCursor(int dx, int dy, Board board) {
    int x = board.cursorPos[0] + dx;
    int y = board.cursorPos[1] + dy;
    int clampedX = x;
    if (14 < x) {
      clampedX = 14;
    }
    if (clampedX < 0) {
      clampedX = 0;
    }
    int clampedY = y;
    if (14 < y) {
      clampedY = 14;
    }
    if (clampedY < 0) {
      clampedY = 0;
    }
    setCursor(clampedX, clampedY, board);
  }

  /**
   * Reads length bytes into buffer from offset onward, crossing chunk boundaries. When the current
   * chunk has no bytes left, it is closed, the next chunk index is opened, and that chunk's full
   * chunkSize becomes available. Each pass copies at most the bytes left in the chunk, writing at
   * end - remaining + read. Example: offset 10, length 100 and 30 bytes left fill 10 to 39, and
   * the next chunk supplies the other 70. An IOException or end of stream is caught, position and
   * remaining still advance by the full count, and the return value is always length.
   */
  public static final int readFully(byte[] buffer, int offset, int length, ResourceStream stream) {
    int remaining = length;
    int end = offset + length;
    do {
      int available = stream.chunkSize - stream.position;
      if (available <= 0) {
        Board.closeChunk(stream);
        stream.chunkIndex++;
        openChunk(stream.chunkIndex, stream);
        available = stream.chunkSize;
      }
      int count = available;
      if (remaining < available) {
        count = remaining;
      }
      read: {
        try {
          int read = 0;
          do {
            read += stream.input.read(buffer, end - remaining + read, count - read);
            if (read == count) {
              break read;
            }
          } while (read >= 0);
          throw new IOException();
        } catch (IOException e) {}
      }
      stream.position += count;
      remaining -= count;
    } while (remaining > 0);
    return length;
  }

  /**
   * Returns the index of the player with the highest score. Mode 2 has one player and every other
   * mode two. A player must score strictly higher to take the lead, so a tie leaves player 0.
   */
  public static final int leadingPlayer(Board board) {
    int best = 0;
    int i = 1;
    while (true) {
      int count;
      if (2 == board.playerMode) {
        count = 1;
      } else {
        count = 2;
      }
      if (i >= count) {
        return best;
      }
      if (board.players[i].score > board.players[best].score) {
        best = i;
      }
      i++;
    }
  }

  /**
   * Looks up entry index. The last current entries before state are read directly from values,
   * step bits each, counting back from state. Any other entry starts at a bit offset read, counter
   * bits wide, from blockTable for block index >>> playerMode. The code then skips the entries
   * ahead of it in that block; each one has 1 bit, a 5-bit count n, and n fields of 5 + extraBits
   * bits. Example: playerMode 4 and index 37 give block 2 with 5 entries to skip, and with
   * extraBits 3 an entry with n 2 moves the offset on by 1 + 5 + 16 = 22.
   */
  public static final int findEntry(int index, Board dictionary) {
    int fromEnd = dictionary.state - index;
    if (fromEnd <= dictionary.current) {
      return Board.readBits(dictionary.values, dictionary.base + dictionary.step * (fromEnd - 1), dictionary.step);
    }
    int[] blocks = dictionary.blockTable;
    int block = index >>> dictionary.playerMode;
    int within = index - (block << dictionary.playerMode);
    int offset = Board.readBits(blocks, block * dictionary.counter + dictionary.phase, dictionary.counter);
    for (int i = 0; i < within; i++) {
      int[] bits = dictionary.bits;
      int start = offset + 1;
      offset = Board.readBits(bits, start, 5) * (5 + dictionary.extraBits) + (start + 5);
    }
    return offset;
  }

  /**
   * Gives the piece a fixed speed toward target, 2900 across and 281 vertically, with no
   * acceleration. The sign comes from comparing target, scaled by 1000, with the current position.
   * An equal value counts as positive.
   */
  private static void aimPiece(short[] target, Piece piece) {
    if (target[0] * 1000 < piece.posX) {
      piece.speedX = -2900;
      piece.accelX = 0;
    } else {
      piece.speedX = 2900;
      piece.accelX = 0;
    }
    if (target[1] * 1000 < piece.posY) {
      piece.speedY = -281;
      piece.accelY = 0;
    } else {
      piece.speedY = 281;
      piece.accelY = 0;
    }
    setTarget(target, piece);
  }

  /**
   * Builds a zero-terminated Joint from word slot slot. It reads bytes up to the first space (32)
   * or 16 bytes. Only the low 6 bits of each byte index the owner's alphabet, so a flag such as
   * 0x40 does not change the letter shown.
   */
  public static final Joint wordString(int slot, Board board) {
    int i = 0;
    byte[] chars = new byte[16];
    for (; i < 16 && 32 != board.wordSlots[slot][i]; i++) {
      chars[i] = board.owner.alphabet[(byte) (board.wordSlots[slot][i] & 0x3f)];
    }
    chars[i] = 0;
    return new Joint(chars);
  }

  /**
   * Unloads the sounds in slots from to to - 1 and the package that held them. If the channel is
   * playing one of those slots, it is first stopped and unbound and playingId is set to -1. A null
   * bank means nothing was loaded, and the method does nothing.
   */
  private static void releaseSounds(Reader bank, int from, int to, int packageId, Player2 player) {
    if (bank != null) {
      if (player.playingIndex >= from && player.playingIndex < to) {
        stopSound(player.channel);
        Board.bindSound(null, player.channel);
        player.playingId = -1;
      }
      for (; from < to; from++) {
        player.sounds[from] = null;
      }
      Board.unloadPackage(packageId, player.owner);
    }
  }

  /**
   * Reads a score from scoreTable, which holds two entries per letter. A letter with the 0x40 bit
   * set uses row 26 instead of its own code. count chooses the entry: 1 picks the first, and any
   * count of 2 or more picks the second. Example: letter 3 with count 5 gives base 6 and table
   * index 7.
   */
  public static int letterScore(int slot, int count, Board board) {
    byte letter = board.rack[slot].letter;
    byte index;
    if ((letter & 0x40) != 0) {
      index = 26;
    } else {
      index = letter;
    }
    int base = index * 2;
    int capped = 2;
    if (count < 2) {
      capped = count;
    }
    return board.scoreTable[base + capped - 1];
  }

  /** Two-thread mutual exclusion between the application thread and any other thread. */
  public static void acquireLock() {
    // Slot 1 of lockCounts belongs to the application thread midlet.appThread and slot 0 to every other
    // thread, so only two threads may share this lock. Each call must be matched by one
    // releaseLock on the same thread.
    Thread thread = Thread.currentThread();
    int self;
    if (thread == midlet.appThread) {
      self = 1;
    } else {
      self = 0;
    }
    // A positive count means this thread already holds the lock, so the call only raises its
    // depth.
    if (lockCounts[self] <= 0) {
      int other;
      if (thread == midlet.appThread) {
        other = 0;
      } else {
        other = 1;
      }
      // Announces interest, then hands the turn to the other side. A thread waits only while the
      // other side is also interested and still holds the turn, so whichever thread wrote
      // lockTurn last is the one that waits.
      lockCounts[self] = 1;
      lockTurn = other;
      // Checks every 10 ms instead of blocking. An interrupt only ends one sleep early.
      while (lockCounts[other] > 0 && lockTurn != self) {
        try {
          Thread.sleep(10L);
        } catch (InterruptedException e) {}
      }
    } else {
      lockCounts[self]++;
    }
  }

  /**
   * Sets the drawable position and the fixed-point position together, so a later launch or aim
   * starts from exactly this point.
   */
  public static final void placePiece(short[] position, Piece piece) {
    setPosition(position[0], position[1], piece);
    piece.posX = position[0] * 1000;
    piece.posY = position[1] * 1000;
  }

  /**
   * Empties all 225 cells, keeping each square's bonus in the high bits through cellValue. Both
   * letter masks get 67108863, which has the low 26 bits set. The rack is then blanked, the tables
   * cleared, and the cursor placed at (7, 7), the middle of the 0 to 14 range.
   */
  public static final void clearBoard(Board board) {
    for (int x = 0; x < 15; x++) {
      for (int y = 0; y < 15; y++) {
        board.cells[x][y] = cellValue(NONE, x, y, board);
        for (int k = 0; k < 2; k++) {
          board.letterMasks[k][x][y] = 67108863;
        }
      }
    }
    for (int i = 0; i < 7; i++) {
      board.rack[i].letter = NONE;
    }
    Board.clearTables(board);
    setCursor(7, 7, board);
  }

  /**
   * Decides when a shown hint has stayed up long enough. The wait is 2000 ms when the current
   * player's rack is empty, grid.base is 7 and step is 0, and 1000 ms otherwise. timer counts the
   * same milliseconds that update adds.
   */
  private static boolean messageTimeUp(Board board) {
    if (Board.isRackEmpty(board.players[board.current]) && board.grid.base == 7 && board.step == 0) {
      if (board.timer >= 2000) {
        return true;
      }
      return false;
    }
    if (board.timer >= 1000) {
      return true;
    }
    return false;
  }

  /**
   * Returns the letter of the rack piece placed at (column, row), or NONE. The scan stops at the
   * first empty slot, so it relies on filled slots being kept ahead of empty ones, which
   * compactRack arranges.
   */
  public static final byte rackLetterAt(int column, int row, Board board) {
    byte letter = NONE;
    for (int i = 0; i < 7; i++) {
      if (board.rack[i].letter == NONE) {
        break;
      }
      if (board.rack[i].column == column && board.rack[i].row == row) {
        letter = board.rack[i].letter;
        break;
      }
    }
    return letter;
  }

  public static final void clearRack(boolean updatePieces, Board board) {
    for (int i = 0; i < 7; i++) {
      // With updatePieces, pieces still showing a letter are updated before being blanked; without it
      // only the letter is cleared.
      if (updatePieces) {
        Piece piece = board.rack[i];
        if (hasLetter(piece)) {
          Board.updatePiece(piece);
        }
        piece.letter = NONE;
      } else {
        board.rack[i].letter = NONE;
      }
    }
  }

  /**
   * Reads the block's content in the form its format calls for. Formats 0, 1 and 2 each have their
   * own reader. Any other format drops the content, reads formatted text, then a sprite object and
   * a frame index, and shows that frame. The order of reads must match the resource data.
   */
  public static void loadTextBlock(Reader source, TextBlock block) {
    switch (block.format) {
      case 0:
        block.read(source);
        return;
      case 1:
        block.readFormatted(source);
        return;
      case 2:
        block.readColorBlock(source);
        return;
      default:
        block.content = null;
        block.readFormatted(source);
        block.sprite = (Index) Board.readObject((short) -56, true, false, source);
        block.frame = readIndex(source);
        Board.setFrame(block.frame, block);
        return;
    }
  }

  /**
   * Resets an animation list: speed becomes 65536, the entry vector is empty and grows 32 at a
   * time, and position becomes 0.
   */
  public static void initItem(Item item) {
    item.speed = 65536;
    item.entries = new Vector<>(0, 32);
    item.position = 0;
  }

  /**
   * Jumps the piece to its stored target, leaving no motion outstanding.
   */
  public static final void snapPiece(Piece piece) {
    placePiece(pair(piece.target[0], piece.target[1]), piece);
  }

  /**
   * Prepares the stream to read chunk index. With a positive chunkLength every chunk except the
   * last is full, and the last one takes the remainder: totalSize 2500 and chunkLength 1000 give
   * 1000, 1000 and 500 for chunks 0, 1 and 2. A chunkLength of 0 or less leaves chunkSize as it
   * was. The resource path is the stream name with new Joint(index) appended. A missing resource
   * leaves input null.
   */
  public static void openChunk(int index, ResourceStream stream) {
    int chunkLength = stream.chunkLength;
    if (chunkLength > 0) {
      int chunkCount = stream.totalSize / chunkLength;
      int size;
      if (index < chunkCount) {
        size = chunkLength;
      } else {
        size = stream.totalSize - chunkCount * chunkLength;
      }
      stream.chunkSize = size;
    }
    stream.position = 0;
    String path = toJavaString(stream.name.concat(new Joint(index)));
    InputStream resourceAsStream = System.out.getClass().getResourceAsStream(path);
    if (resourceAsStream == null) {
      stream.input = null;
      return;
    }
    stream.input = resourceAsStream;
  }

  /**
   * In write mode, the chunk's bytes after the first 4 get a CRC-32, totalSize is reset to 0, the
   * checksum is written through writeInt, and the first chunkLength bytes replace the record store
   * named after the stream. In either mode the buffer and name references are then dropped.
   */
  public static final void closeStream(ResourceStream stream) {
    if (stream.mode != 0) {
      int checksum = (int) Board.crc32(stream.buffer, 4, stream.chunkLength - 4);
      stream.totalSize = 0;
      Board.writeInt(checksum, stream);
      accessRecordStore(stream.name, stream.buffer, stream.chunkLength, true);
    }
    stream.buffer = null;
    stream.name = null;
  }

  /**
   * Scrolls bag by the offset that computeAlignment finds for drawable.
   */
  public static final void alignTo(Drawable drawable, boolean flag, Bag bag) {
    short[] offset = new short[2];
    Board.computeAlignment(offset, drawable, flag, bag);
    Board.scrollBy(offset[0], offset[1], bag);
  }

  /**
   * Replaces the text, lays it out again, measures it unless the block has a fixed size, sets
   * firstLine, and marks the block for repaint.
   */
  public static final void setText(Joint text, TextBlock block) {
    block.text = text;
    Board.layoutText(block);
    if (!block.fixedSize) {
      Board.measureLine(true, block);
    }
    short line;
    if (0 >= block.lineCount && block.lineCount > 0) {
      line = (short) (block.lineCount - 1);
    } else {
      line = 0;
    }
    block.firstLine = line;
    Board.invalidate(block);
  }

  /**
   * A pinned piece moves to the end of its parent's list and so draws on top. An unpinned piece
   * goes back to the front unless it is still selected, in which case it stays on top. For a piece
   * with no parent only the flag changes.
   */
  public static final void setPinned(boolean pinned, Piece piece) {
    piece.pinned = pinned;
    if (piece.parent != null) {
      if (pinned) {
        Board.moveToLast(piece, piece.parent);
        Board.invalidate(piece);
        return;
      }
      if (!piece.selected) {
        moveToFirst(piece, piece.parent);
        Board.invalidate(piece);
        return;
      }
      Board.invalidate(piece);
    }
  }

  /**
   * Turns a device key code into a small key number. Codes 48 to 57 give 1 to 10 (53 gives 6), 42
   * gives 11 and 35 gives 12. Codes 1, 2, 5 and 6 give 15, 13, 14 and 16. Both 8 and -9996 give
   * 17, -9997 gives 18 and 9998 gives 19. Any other code gives 0.
   */
  public static byte mapKey(int keyCode) {
    if (keyCode < 32) {
      if (keyCode < 0) {
        if (keyCode == -9996) {
          return 17;
        }
        if (keyCode == -9997) {
          return 18;
        }
      } else {
        switch (keyCode) {
          case 1:
            return 15;
          case 2:
            return 13;
          case 5:
            return 14;
          case 6:
            return 16;
          case 8:
            return 17;
          default:
            break;
        }
      }
    } else if (keyCode < 48) {
      if (keyCode == 42) {
        return 11;
      }
      if (keyCode == 35) {
        return 12;
      }
    } else if (keyCode <= 57) {
      return (byte) (keyCode - 48 + 1);
    }
    if (keyCode == 9998) {
      return 19;
    }
    return 0;
  }

  /**
   * Copies the bytes before the zero terminator into a String, one char per byte. The Joint's
   * array must contain a 0 byte for cStringLength to stop.
   */
  public static String toJavaString(Joint text) {
    char[] chars = new char[cStringLength(text.bytes)];
    for (int i = 0; i < cStringLength(text.bytes); i++) {
      chars[i] = (char) text.bytes[i];
    }
    return new String(chars);
  }

  /**
   * Stops the channel's current sound under the lock and then rewinds it to the start. The lock is
   * taken twice, and every path releases it twice: once in the stop block and once at the end. Any
   * Throwable from the player is ignored, so the rewind still runs after a failed stop. When no
   * sound is bound, nothing happens.
   */
  public static final void stopSound(Player2 player) {
    if (player.current == null) {
      return;
    }
    acquireLock();
    acquireLock();
    stop: {
      try {
        if (!Board.isPlaying(player)) {
          releaseLock();
          break stop;
        }
        player.current.player.stop();
        player.stopped = true;
      } catch (Throwable e) {}
      releaseLock();
    }
    try {
      player.stopped = false;
      player.current.player.setMediaTime(0L);
    } catch (Throwable e) {}
    releaseLock();
  }

  /** Writes the palette chunk into the PNG template and decodes the image. */
  public static final void createPalettedImage(byte[] png, byte[] paletteChunk, Index image) {
    // png must be a template with room for the chunk from offset 41. The length at 33 to 36 is
    // written big-endian from the chunk size minus its 4 trailing bytes, and the two chars at 37
    // take four bytes through writeChars. The whole chunk, including those 4 bytes, is then copied
    // from 41. Example: a 52-byte chunk gives a length of 48, written as 0, 0, 0, 48.
    int length = paletteChunk.length - 4;
    png[33] = 0;
    png[34] = 0;
    png[35] = (byte) (length >>> 8);
    png[36] = (byte) (length & 0xff);
    writeChars("\u504c\u5445", png, 37);
    System.arraycopy(paletteChunk, 0, png, 41, paletteChunk.length);
    Image created = Image.createImage(png, 0, png.length);
    image.width = (short) created.getWidth();
    image.height = (short) created.getHeight();
    image.image = created;
  }

  /**
   * Equal when both zero-terminated texts have the same length and the same bytes before their
   * terminators. Anything after a terminator is ignored.
   */
  public static final boolean equalsText(Joint first, Joint second) {
    int length = cStringLength(second.bytes);
    if (cStringLength(first.bytes) != length) {
      return false;
    }
    for (int i = 0; i < length; i++) {
      if (second.bytes[i] != first.bytes[i]) {
        return false;
      }
    }
    return true;
  }

  /**
   * Copies the values rather than keeping target, so callers can pass a temporary pair.
   */
  public static final void setTarget(short[] target, Piece piece) {
    piece.target[0] = target[0];
    piece.target[1] = target[1];
  }

  public static final void postEvent(int value, int type, J2MEApp application) {
    synchronized (application.eventQueue) {
      // value fills the low 32 bits and type the high 32. Masking with 0xffffffffL keeps a
      // negative value from spilling into the type, so value -1 with type 2 gives
      // 0x00000002FFFFFFFF. Each call takes the next slot of application.eventQueue.
      application.eventQueue[application.eventCount++] = value & 0xffffffffL | (long) type << 32;
    }
    // lastEventType is written after the lock is released and holds the type of the latest posted event.
    application.lastEventType = type;
  }

  /**
   * A location 1 piece counts only while its column and row are on the board. Elsewhere, any
   * letter other than NONE counts.
   */
  public static boolean hasLetter(Piece piece) {
    if (piece.location != 1) {
      return piece.letter != NONE;
    }
    return Board.isOnBoard(piece.column, piece.row) && piece.letter != NONE;
  }

  /**
   * Fills slots from to to - 1 with consecutive objects of bank, starting at firstId. Example:
   * from 3, to 16 and firstId 0 put objects 0 to 12 into slots 3 to 15.
   */
  public static void loadSounds(Reader bank, int from, int to, int firstId, Player2 player) {
    int offset = 0;
    for (; from < to; from++) {
      player.sounds[from] = (Sound) Board.objectAt(firstId + offset, bank);
      offset++;
    }
  }

  /**
   * Called once per tick, with delta treated as the time since the previous call; zero
   * counts as 1.
   */
  public final void update(int now, int delta) {
    // Screen types 10 and 6 skip all of this and run Bag's own update at the end.
    byte type = screenType;
    if (type != 10 && type != 6) {
      int elapsed = delta;
      if (delta == 0) {
        elapsed = 1;
      }
      // A null contentBag means the scene has not been built yet. The branch at the end waits for
      // the reader and builds it.
      if (contentBag != null) {
        byte current = screenType;
        if (current != 1) {
          if (current != 11) {
            if (current != 0) {
              Cursor owner = this.cursor;
              Board game = owner.board;
              // On page 16 in the expanded state the timer counts up to 3000 ms. It then marks a
              // zoom as owed and starts sound 1, and zoomPending stops this from happening again.
              if (page == 16 && expanded && !zoomPending) {
                stateTimer += elapsed;
                if (stateTimer >= 3000) {
                  zoomPending = true;
                  stateTimer = 0;
                  Board.startSound(1, true, owner.soundPlayer);
                }
              }
              if (closing) {
                step++;
                // The first closing tick only puts up the loading overlay and returns, so the
                // heavy work on the second tick runs with the overlay already shown.
                if (step == 1) {
                  showLoading(true, owner);
                  return;
                }
                if (step == 2) {
                  closing = false;
                  step = 0;
                  // transitionStep decides where the close leads. 1 closes this scene, 0 saves
                  // slot 0 and changes to scene 1, and 2 starts a game and goes to scene 23 if it
                  // is in progress or to page 18 + playerMode otherwise.
                  if (1 == transitionStep) {
                    closeScene(0);

                    /* Show the hints scene once. */
                    Cursor root = app.cursor;
                    if (!root.hintsShown) {
                      GameScene hintsScene = root.currentScene;
                      if (hintsScene != null) {
                        dispatchEvent(hintsScene, -116, -1, hintsScene);
                      }
                      root.hintsShown = true;
                    }
                    Board.wakeUp(midlet);
                    return;
                  }
                  if (transitionStep == 0) {
                    Board.saveData(0, owner);
                    showLoading(false, owner);
                    Board.changeScene(1, this);
                    return;
                  }
                  if (2 == transitionStep) {
                    showLoading(false, owner);
                    game.active = true;
                    Board.startGame(game);
                    game.alphabet = (byte[]) Board.objectAt(4, Board.loadNode(3, true, app.cursor));
                    Board.readSettings(1 + (game.playerMode - 0), owner);
                    if (Board.isInProgress(game)) {
                      Board.changeScene(23, this);
                      return;
                    }
                    Board.openPage(18 + (game.playerMode - 0), owner);
                    return;
                  }
                }
              }
            }
          } else {
            /* Board screen */
            Board game = this.board;
            // The game timer runs only while a hint is shown (phase 4, turn state 7) or in phase
            // 6, and it stays frozen while it holds -1.
            if (game.phase == 4 && game.players[game.current].turnState == 7 || game.phase == 6) {
              if (game.timer != -1) {
                game.timer += elapsed;
              }
            }
            int phase = game.phase;
            Board currentPlayer = game.players[game.current];
            int turnState = currentPlayer.turnState;
            boolean computer = Board.isComputer(currentPlayer);
            // On the board screen, expanded asks to leave over two ticks: the first shows the
            // overlay, the second saves and leaves.
            if (expanded) {
              transitionStep++;
              if (transitionStep == 1) {
                showLoading(true, this.cursor);
                return;
              }
              if (transitionStep == 2) {
                expanded = false;
                transitionStep = 0;
                // The game is saved to slot 1 + playerMode unless playerMode is 3 or the phase is
                // 15, and only while it is active. Slot 0 is saved in every case.
                boolean saveGame = 3 != game.playerMode && 15 != game.phase;
                if (saveGame && game.active) {
                  Board.saveData(1 + (game.playerMode - 0), this.cursor);
                }
                Board.saveData(0, this.cursor);
                if (closing) {
                  if (phase >= 13) {
                    Board.openPage(4, this.cursor);
                    return;
                  }
                  Board.openPage(16, this.cursor);
                  return;
                }
                showLoading(false, this.cursor);
                Board.finishScene(this);
                return;
              }
            } else {
              // Auto-repeat: once the key has been held more than 500 ms it acts again and
              // heldTime drops to 350, so each later repeat follows about 150 ms after the one
              // before. Key 17 does not repeat this way. In any state other than 2, 3 or 5 the
              // held key is dropped.
              if (heldKey != 0) {
                heldTime += elapsed;
                if (heldTime > 500 && heldKey != 17) {
                  int state = game.state;
                  if (state != 2 && state != 3 && state != 5) {
                    heldTime = 0;
                    heldKey = 0;
                  } else {
                    switch (state) {
                      case 2:
                        Board.handleCommandKey(heldKey, this);
                        break;
                      case 3:
                        Board.applyBoardAction(heldKey, this);
                        break;
                      case 5:
                        applyAction(heldKey, this);
                        break;
                      default:
                        break;
                    }
                    heldTime = 350;
                  }
                }
                // Holding key 17 for more than 2000 ms in state 3 with tiles placed recalls them,
                // cancels the move and plays effect 14.
                if (heldKey == 17 && game.state == 3 && heldTime > 2000 && !Board.hasNoTiles(game.grid)) {
                  Board.recallTiles(game.players[game.current]);
                  Board.cancelMove(this);
                  Board.layoutMenu(this);
                  playEffect(14, this.cursor.soundPlayer);
                }
              }
              // Phase 8 passes the turn on over three ticks. Case 0 shows the next player's
              // counter and opens dialog 11 for a second human in mode 1. Case 1 waits while
              // game.state is 1. Case 2 sets phase 6 and starts the turn.
              if (phase == 8) {
                Board mover = game.players[game.current];
                boolean waiting = game.state == 1;
                switch (step) {
                  case 0: {
                    int next = nextPlayer(game.current, game);
                    Board.setCounter(next, this.board.players[next].score, this);
                    Board.setVisible(false, bag21);
                    Board.highlightPlayer(game.current, this);
                    if (Board.isComputer(mover)) {
                      game.state = 0;
                    } else if (1 == game.playerMode && game.counter > 0) {
                      Board.openDialog(11, this);
                    }
                    step++;
                    return;
                  }
                  case 1:
                    if (waiting) {
                      return;
                    }
                    step++;
                    return;
                  case 2:
                    playEffect(15, this.cursor.soundPlayer);
                    // Phase 7 showed player 0's rack, so a second human who starts needs theirs.
                    if (1 == game.playerMode && (game.counter > 0 || game.current != 0)) {
                      Board.hideRacks(this);
                      Board.refreshPlayer(game.current, this);
                    }
                    Board.setPhase(6, -666, game);
                    // A human turn applies any owed zoom and sends command 21. A computer turn
                    // shrinks an enlarged board, marks the zoom as owed again, unlinks the rack
                    // pieces and resets sequence for laying tiles.
                    if (!Board.isComputer(mover)) {
                      applyZoom(this);
                      Board.handleCommand(21, mover);
                      Board.showReaction(21, -666, this);
                    } else {
                      if (boardView.expanded) {
                        Board.setLargeBoard(false, this);
                        updateTilesLeft(this);
                        zoomPending = true;
                      }
                      detachRack(this);
                      sequence = 0;
                    }
                    step = 0;
                    break;
                  default:
                    break;
                }
                return;
              }
              // Phase 9 waits for state to leave 1. An active game then leaves through the
              // two-tick save step, and an inactive one finishes at once.
              if (phase == 9) {
                if (this.board.state != 1) {
                  if (this.board.active) {
                    expanded = true;
                    closing = false;
                    return;
                  }
                  Board.finishScene(this);
                  return;
                }
              } else if (phase != 10 && phase != 11 && phase != 12) {
                // Phase 13 shows the result once state leaves 1: dialog 20 in mode 2, 19 for a tie
                // and 18 otherwise.
                if (13 == phase) {
                  if (game.state != 1) {
                    Board.highlightPlayer(2, this);
                    int dialog = 18;
                    if (2 == game.playerMode) {
                      dialog = 20;
                    } else if (game.players[0].score == game.players[1].score) {
                      dialog = 19;
                    }
                    Board.openDialog(dialog, this);
                    return;
                  }
                } else if (phase != 2 && phase != 3) {
                  // Phase 5 hides the racks in mode 1 and re-links a computer's rack pieces to the
                  // board view. It refreshes the tile count between setting phase 4 and setting
                  // phase 5, so the game stays in phase 5.
                  if (phase == 5) {
                    if (1 == game.playerMode) {
                      Board.hideRacks(this);
                    }
                    if (Board.isComputer(game.players[game.current])) {
                      detachRack(this);
                      attachRack(this);
                    }
                    Board.setPhase(4, -666, game);
                    updateTilesLeft(this);
                    Board.setPhase(5, -666, game);
                    return;
                  }
                  if (phase == 6) {
                    return;
                  }
                  // Phase 7 shows player 0's rack and updates every counter. If player 0's tiles
                  // have any value, dialog 29 asks; otherwise passTurn runs for player 0.
                  if (phase == 7) {
                    Board.hideRacks(this);
                    Board.refreshPlayer(0, this);
                    Board.highlightPlayer(2, this);
                    int i = 0;
                    while (true) {
                      int count;
                      if (2 == this.board.playerMode) {
                        count = 1;
                      } else {
                        count = 2;
                      }
                      if (i >= count) {
                        break;
                      }
                      Board.setCounter(i, this.board.players[i].score, this);
                      i++;
                    }
                    if (Board.sumTileValues(this.board.players[0]) > 0) {
                      Board.openDialog(29, this);
                      return;
                    }
                    passTurn(0, this);
                    return;
                  }
                  if (phase == 4) {
                    if (4 != turnState && 8 != turnState) {
                      if (2 == turnState) {
                        if (computer) {
                          if (!Board.hasNoTiles(game.grid)) {
                            // A computer lays its tiles one every 300 ms. sequence counts the
                            // time, and the first rack piece without a parent is launched once
                            // sequence / 300 reaches its slot, so slot 2 starts at 600 ms. When
                            // every piece has a parent and none is still moving, command 22 is
                            // sent.
                            if (sequence == 0) {
                              Board.highlightPlayer(game.current, this);
                            }
                            sequence += elapsed;
                            Board grid = game.grid;
                            int count = activeSlotCount(grid);
                            int i = 0;
                            int free;
                            while (true) {
                              if (i >= count) {
                                free = -1;
                                break;
                              }
                              if (grid.rack[i].parent == null) {
                                free = i;
                                break;
                              }
                              i++;
                            }
                            if (-1 == free) {
                              Board placed = game.grid;
                              int placedCount = activeSlotCount(placed);
                              int j = 0;
                              boolean moving;
                              while (true) {
                                if (j >= placedCount) {
                                  moving = false;
                                  break;
                                }
                                if (Board.isMoving(placed.rack[j])) {
                                  moving = true;
                                  break;
                                }
                                j++;
                              }
                              if (!moving) {
                                Board.handleCommand(22, game.players[game.current]);
                                Board.showReaction(22, -666, this);
                                return;
                              }
                              return;
                            }
                            if (sequence / 300 >= free) {
                              Piece piece = game.grid.rack[free];
                              Board.addPiece(contentBag, piece);
                              Board.updatePiece(piece);
                              short[] target = cellToScreen(piece.column, piece.row, true, this);
                              // The tile starts above the top edge, at y equal to minus its
                              // height, at an x of randomRange(0, 14) times 10. It reaches its
                              // cell in 400 ms with speedX 716.
                              placePiece(pair((short) (Board.randomRange((short) 0, (short) 14) * 10),
                                  (short) -piece.height), piece);
                              launchPiece(target, 716, 0, 400, piece);
                              return;
                            }
                            return;
                          }
                          // With no tiles placed, the second indicator widget moves on one frame
                          // every 400 ms. The frame count is frames.length >> 3 because each frame
                          // takes 8 shorts.
                          blinkTimer += elapsed;
                          if (blinkTimer >= 400) {
                            TextBlock block = (TextBlock) Board.widgetAt(1, cursorIndicator);
                            Board.setFrame((block.frame + 1) % (block.sprite.frames.length >> 3), block);
                            blinkTimer = 0;
                            return;
                          }
                        } else {
                          int count = activeSlotCount(this.board.grid);
                          for (int i = 0; i < count; i++) {
                            Piece piece = this.board.grid.rack[i];
                            // For a human player, tiles still under the first content child and
                            // no longer moving are moved onto the board view.
                            if (piece.parent == Board.widgetAt(0, contentBag) && !Board.isMoving(piece)) {
                              Board.addPiece(boardView, piece);
                              if (hasLetter(piece)) {
                                Board.updatePiece(piece);
                              }
                            }
                          }
                        }
                      } else if (7 == turnState) {
                        // Turn state 7 shows each scored row in turn, using game.step. A new hint
                        // sets timer to -1 and the next tick starts it at 0. Once messageTimeUp
                        // agrees, the row's score is added and step moves on. After the last row
                        // the turn passes.
                        Board grid = game.grid;
                        int hint = game.step;
                        if (hint >= Board.countFilledRows(grid)) {
                          Board.setVisible(false, messageBox);
                          passTurn(game.current, this);
                          return;
                        }
                        if (!messageBox.visible) {
                          short[] start = clonePair(grid.hintStarts[hint]);
                          short[] end = clonePair(grid.hintEnds[hint]);
                          Board.showHint(start[0], start[1], end[0], end[1], grid.hintScores[hint], this);
                          game.timer = -1;
                          if (hint == 0) {
                            showCursor(true, this);
                            return;
                          }
                        } else if (!messageTimeUp(game) && messageBox.visible) {
                          if (game.timer == -1) {
                            game.timer = 0;
                            return;
                          }
                        } else if (messageTimeUp(game)) {
                          Board.addScore(game.current, grid.hintScores[hint], this);
                          Board.setVisible(false, messageBox);
                          game.step++;
                          game.timer = -1;
                          return;
                        }
                      } else if (6 == turnState && !Board.isRunning(this.boardAnimation)) {
                        Board mover = game.players[game.current];
                        waitTimer += elapsed;
                        // After more than 2000 ms without the board animation, it restarts from
                        // time 0, the message box hides, command 21 is sent, and waitTimer starts
                        // again.
                        if (waitTimer > 2000) {
                          Item animation = this.boardAnimation;
                          animation.time = 0;
                          animation.running = true;
                          waitTimer = 0;
                          Board.setVisible(false, (Drawable) messageBox);
                          Board.handleCommand(21, mover);
                          Board.showReaction(21, -666, this);
                          return;
                        }
                      }
                    } else {
                      // Turn states 4 and 8 end the turn. A human passes on 4 and goes to phase 8
                      // on 8. A computer, once state is no longer 1, shows the cursor and opens
                      // dialog 3 after refreshing its tiles for 4, or dialog 2 for 8.
                      if (!computer) {
                        if (4 == turnState) {
                          passTurn(this.board.current, this);
                          return;
                        }
                        Board.setPhase(8, -666, this.board);
                        return;
                      }
                      if (1 != this.board.state) {
                        showCursor(true, this);
                        if (4 == turnState) {
                          Board.refreshTiles(currentPlayer);
                          updateTilesLeft(this);
                          Board.openDialog(3, this);
                          return;
                        }
                        Board.openDialog(2, this);
                        return;
                      }
                    }
                  }
                } else {
                  /* Refill the rack of the player at phase - 2. */
                  int playerIndex = 0 + (game.phase - 2);
                  Board refilling = game.players[playerIndex];
                  // A computer refills without animation, one setPhase 2 per tick, until its rack
                  // is full or the bag is empty. The turn then ends and the tile count updates.
                  if (Board.isComputer(refilling)) {
                    if (!Board.isFull(refilling) && !Board.isEmpty(game.tileBag)) {
                      Board.setPhase(2, playerIndex, game);
                      return;
                    }
                    endTurn(this);
                    updateTilesLeft(this);
                    return;
                  }
                  // For a human player, one flying tile carries each letter. A tile that has
                  // landed with a letter is dropped first, and a new one only starts once its
                  // letter is back to 32.
                  if (!Board.isMoving(flyingPiece)) {
                    if (flyingPiece.letter != NONE) {
                      Board.dropPiece(this);
                      return;
                    }
                  }
                  if (flyingPiece.letter == NONE && !Board.isMoving(flyingPiece)) {
                    if (Board.isFull(refilling) || Board.isEmpty(game.tileBag)) {
                      // The panel rests at x 176 when out and at 150 when in. A full rack or an
                      // empty bag slides it out before the turn ends; otherwise it has to be in
                      // before a tile can fly.
                      if (absoluteX(this.slideHandle) < 176) {
                        slideOut(elapsed, this);
                        return;
                      }
                      endTurn(this);
                      return;
                    }
                    if (absoluteX(this.slideHandle) <= 150) {
                      Board.setPhase(2, playerIndex, game);
                      updateTilesLeft(this);
                      // The newest rack piece is snapped into place and set inactive. The flying
                      // piece starts at (152, 134) and flies to that piece's screen position in a
                      // random 300 to 400 ms with speedY 2344, carrying its letter.
                      int last = countRackPieces(refilling) - 1;
                      Piece piece = refilling.rack[last];
                      snapPiece(piece);
                      Board.setPieceActive(false, piece);
                      Board.invalidate(piece);
                      Piece flying = flyingPiece;
                      short[] target = pair(absoluteX(piece), Board.absoluteY(piece));
                      setTarget(pair((short) 152, (short) 134), flying);
                      snapPiece(flying);
                      launchPiece(target, 0, 2344, Board.randomRange((short) 300, (short) 400), flying);
                      flyingPiece.letter = piece.letter;
                      return;
                    }
                    slideTimer += elapsed;
                    // Slide in: x = 176 - 173 * slideTimer / 1000. Example: 100 ms gives 176 - 17
                    // = 159, and 151 ms gives 150, where the panel and handle are snapped and the
                    // timer reset.
                    short x = (short) (176 - 173 * slideTimer / 1000);
                    Bag panel = slidePanel;
                    setPosition(x, Board.absoluteY(slidePanel), panel);
                    Bag handle = this.slideHandle;
                    setPosition(x, Board.absoluteY(this.slideHandle), handle);
                    if (absoluteX(this.slideHandle) <= 150) {
                      slideTimer = 0;
                      Bag finalPanel = slidePanel;
                      setPosition((short) 150, Board.absoluteY(slidePanel), finalPanel);
                      Bag finalHandle = this.slideHandle;
                      setPosition((short) 150, Board.absoluteY(slidePanel), finalHandle);
                      return;
                    }
                  } else {
                    // If a tile is still in flight after the last refill, the panel starts sliding
                    // out straight away.
                    if (flyingPiece.letter != NONE && (Board.isFull(refilling) || Board.isEmpty(this.board.tileBag))
                        && absoluteX(this.slideHandle) < 176) {
                      slideOut(elapsed, this);
                      return;
                    }
                  }
                }
              } else {
                /* End of game: count down the tiles left in the racks. */
                boolean finish = false;
                // End-of-game countdown. While state is not 1, phase 10 opens dialog 17.
                // Otherwise, every 400 ms the last tile of countdownPlayer's rack is removed and
                // its value subtracted. Outside mode 2 the same value goes to the next player
                // while that player's score is above values[next]. An empty rack moves to phase 13
                // with the next player, and finish is set if the phase is then 11 or 12.
                if (game.state != 1) {
                  if (10 == game.phase) {
                    finish = true;
                    Board.openDialog(17, this);
                  } else {
                    deductionTimer -= elapsed;
                    if (deductionTimer <= 0) {
                      int playerIndex = Board.countdownPlayer(game);
                      Board player = game.players[playerIndex];
                      if (Board.isRackEmpty(player)) {
                        Board.setPhase(13, nextPlayer(playerIndex, game), game);
                        finish = 11 == game.phase || 12 == game.phase;
                      } else {
                        int last = countRackPieces(player) - 1;
                        int value = Board.getTileValue(player.rack[last].letter, game.tileBag);
                        Board.addScore(playerIndex, -value, this);
                        if (2 != game.playerMode) {
                          int next = nextPlayer(playerIndex, game);
                          if (game.players[next].score > game.values[next]) {
                            Board.addScore(next, value, this);
                          }
                        }
                        Board.discardTile(last, player);
                      }
                      deductionTimer = 400;
                    }
                  }
                }
                if (finish) {
                  // Finishing shows the counted player's rack and highlights that player, then
                  // collects their tiles.
                  int playerIndex = Board.countdownPlayer(game);
                  Board.hideRacks(this);
                  Board.refreshPlayer(playerIndex, this);
                  Board.highlightPlayer(playerIndex, this);
                  Board.collectTiles(game.players[playerIndex]);
                  return;
                }
              }
            }
          }
        } else {
          // Splash screens. The first tick only counts, and page 3 starts its intro animation
          // and sound on the second. After 2500, or once expanded is set, the next splash opens: 0
          // goes to 1, 1 to 3 and 3 to 4.
          if (transitionStep < 1) {
            transitionStep++;
            return;
          }
          if (page == 3 && transitionStep == 1) {
            transitionStep++;
            Board.addToList(this.introAnimation, app.cursor.updater);
            this.introAnimation.running = false;
            playEffect(2, this.cursor.soundPlayer);
          }
          stateTimer += elapsed;
          if (expanded || stateTimer >= 2500) {
            expanded = false;
            int next = -1;
            if (page == 0) {
              next = 1;
            } else if (page == 1) {
              next = 3;
            } else if (page == 3) {
              next = 4;
              Item animation = this.introAnimation;
              animation.time = 0;
              animation.running = true;
              unschedule(this.introAnimation, app.cursor.updater);
            }
            Board.openPage(next, this.cursor);
            return;
          }
        }
      } else {
        // Build step. It runs on the first tick on which the reader reports status 6, and the
        // per-type setup below then fills in the widgets.
        if (reader.status == 6) {
          Board.refreshBag(this);
          switch (screenType) {
            case 0:
              Board.buildScene(this);
              break;
            case 1:
              Board.buildScene(this);
              if (page == 3) {
                // Page 3 takes its intro animation and loads effect slot 2 from package 4, but
                // only when no effect bank is loaded yet. Screen 11 releases it again.
                this.introAnimation = (Item) Board.objectAt(3, reader);
                Player2 player = this.cursor.soundPlayer;
                if (player.effectBank == null) {
                  player.effectBank = Board.loadNode(4, true, player.owner);
                  loadSounds(player.effectBank, 2, 3, 0, player);
                }
              }
              break;
            case 3:
            case 4:
            case 5:
              Board.initScreen(this);
              break;
            case 7:
              Board.initModel(this);
              primaryOptions = (Bag) Board.objectAt(10, reader);
              secondaryOptions = (Bag) Board.objectAt(11, reader);
              break;
            case 11: {
              Board.buildScene(this);
              Player2 player = this.cursor.soundPlayer;
              // Music slots 3 to 15 load from package 6 only when no music bank is loaded, and
              // stay until releaseScene unloads them.
              if (player.musicBank == null) {
                player.musicBank = Board.loadNode(6, false, player.owner);
                loadSounds(player.musicBank, 3, 16, 0, player);
              }
              bag4 = (Bag) Board.objectAt(4, reader);
              boardHolder = (Bag) Board.objectAt(3, reader);
              // The board view is a type 10 scene linked into boardHolder that reads its own
              // sprites from this reader.
              boardView = new GameScene(boardHolder, this.cursor, reader, 10);
              Bag holder145 = (Bag) Board.objectAt(145, reader);
              Index image146 = (Index) Board.objectAt(146, reader);
              this.pieces[0] = new Piece(holder145, image146, 0);
              Bag holder15 = (Bag) Board.objectAt(15, reader);
              Index image39 = (Index) Board.objectAt(39, reader);
              this.pieces[1] = new Piece(holder15, image39, 0);
              Bag holder22 = (Bag) Board.objectAt(22, reader);
              Index image40 = (Index) Board.objectAt(40, reader);
              this.pieces[2] = new Piece(holder22, image40, 0);
              Bag holder16 = (Bag) Board.objectAt(16, reader);
              Index image41 = (Index) Board.objectAt(41, reader);
              this.pieces[3] = new Piece(holder16, image41, 0);
              // Objects 57 to 110 supply two strings for each of the 27 letters.
              for (int letter = 0; letter < 27; letter++) {
                for (int k = 0; k < 2; k++) {
                  letterStrings[letter][k] = (Joint) Board.objectAt(57 + letter * 2 + k, reader);
                }
              }
              rackHolder = (Bag) Board.objectAt(6, reader);
              text29 = (TextBlock) Board.objectAt(29, reader);
              text30 = (TextBlock) Board.objectAt(30, reader);
              bag11 = (Bag) Board.objectAt(11, reader);
              Index image46 = (Index) Board.objectAt(46, reader);
              this.pieces[4] = new Piece(bag11, image46, 0);
              // pieces layout: 0 to 3 are the fixed holders, 4 to 7 share image 46, 8 and 9 share
              // image 45 and one colour, 10 is holder 14, 11 holder 144, 12 and 13 the player
              // bags, and 14 holder 7. Slot 15 stays null here.
              int slot = 5;
              for (int i = 0; i < 3; i++) {
                Bag holder = (Bag) Board.objectAt(24 + i, reader);
                this.pieces[slot] = new Piece(holder, image46, 0);
                slot++;
              }
              this.bag5 = (Bag) Board.objectAt(5, reader);
              short[] color = rgb(109, 109, 131);
              Index image45 = (Index) Board.objectAt(45, reader);
              this.pieces[slot] = new Piece(this.bag5, image45, color, 0);
              Bag holder23 = (Bag) Board.objectAt(23, reader);
              slot++;
              this.pieces[slot] = new Piece(holder23, image45, color, 0);
              rackMenu = (Bag) Board.objectAt(19, reader);
              messageBox = (Bag) Board.objectAt(13, reader);
              messageText = (TextBlock) Board.objectAt(31, reader);
              sprite35 = (Index) Board.objectAt(35, reader);
              text52 = (TextBlock) Board.objectAt(52, reader);
              text53 = (TextBlock) Board.objectAt(53, reader);
              bag14 = (Bag) Board.objectAt(14, reader);
              sprite34 = (Index) Board.objectAt(34, reader);
              slot++;
              this.pieces[slot] = new Piece(bag14, sprite34, 0);
              // boardAnimation joins the updater and runs from time 0. Teardown on event -123
              // removes it again.
              this.boardAnimation = (Item) Board.objectAt(54, reader);
              Board.addToList(this.boardAnimation, app.cursor.updater);
              Item animation = this.boardAnimation;
              animation.time = 0;
              animation.running = true;
              Index image38 = (Index) Board.objectAt(38, reader);
              Bag holder144 = (Bag) Board.objectAt(144, reader);
              slot++;
              this.pieces[slot] = new Piece(holder144, image38, rgb(171, 138, 91), 0);
              slot++;
              Index image42 = (Index) Board.objectAt(42, reader);
              for (int i = 0; i < 2; i++) {
                playerTexts[i] = (TextBlock) Board.objectAt(27 + i, reader);
                playerBags[i] = (Bag) Board.objectAt(17 + i, reader);
                this.pieces[slot] = new Piece(playerBags[i], image42, 0);
                slot++;
              }
              cursorIndicator = (Bag) Board.objectAt(12, reader);
              Bag holder7 = (Bag) Board.objectAt(7, reader);
              Index image36 = (Index) Board.objectAt(36, reader);
              this.pieces[slot] = new Piece(holder7, image36, 0);
              overlaySprite = (Index) Board.objectAt(33, reader);
              letterSprite = (Index) Board.objectAt(32, reader);
              bag8 = (Bag) Board.objectAt(8, reader);
              tileSprite = (Index) Board.objectAt(138, reader);
              starSprite = (Index) Board.objectAt(137, reader);
              sprite142 = (Index) Board.objectAt(142, reader);
              largeCursorSprite = (Index) Board.objectAt(47, reader);
              smallCursorSprite = (Index) Board.objectAt(48, reader);
              this.bonusSprite = (Index) Board.objectAt(37, reader);
              cellCursor = (TextBlock) Board.objectAt(49, reader);
              rackCursor = (TextBlock) Board.objectAt(50, reader);
              rackMenuCursor = (TextBlock) Board.objectAt(51, reader);
              blankPopup = (Bag) Board.objectAt(20, reader);
              // Objects 111 to 129 are the 19 button labels.
              for (int i = 0; i < 19; i++) {
                buttonLabels[i] = (Joint) Board.objectAt(111 + i, reader);
              }
              slidePanel = (Bag) Board.objectAt(140, reader);
              this.slideHandle = (Bag) Board.objectAt(139, reader);
              tilesLeftText = (TextBlock) Board.objectAt(141, reader);
              pieceLayer = (Bag) Board.objectAt(10, reader);
              // The parts read before the tile layer move into it, in their order, so the layer is
              // the root's child 0 and a tile flying in it passes over the board and the rack.
              while (contentBag.firstChild != pieceLayer) {
                Board.linkAfter(pieceLayer, contentBag.firstChild);
              }
              bag21 = (Bag) Board.objectAt(21, reader);
              // The flying piece starts with no letter and joins both the tile layer and the
              // updater, so it moves on every tick.
              flyingPiece = new Piece((byte) 0, 0, 3);
              flyingPiece.letter = NONE;
              Board.addPiece(pieceLayer, flyingPiece);
              Board.addToList(flyingPiece, app.cursor.updater);
              bag9 = (Bag) Board.objectAt(9, reader);
              break;
            }
            default:
              Board.initModel(this);
              break;
          }
          // Second pass: per-type work that needs the built widgets, such as linking into
          // contentBag, filling texts and setting the focus.
          switch (screenType) {
            case 0:
              showLoading(false, this.cursor);
              Board.linkAfter(this, contentBag);
              break;
            case 1:
            case 5:
              showLoading(false, this.cursor);
              Board.linkAfter(this, contentBag);
              break;
            case 2:
              Board.refreshView(this);
              // Three rows of records, each with a game score, a word score with the best word in
              // parentheses, and a move score, go into text objects 7 to 15. Object 16 + i is
              // realigned for each row.
              for (int i = 0; i < 3; i++) {
                Joint gameText = new Joint();
                Board.copyText(new Joint(Board.getScore(0, i, this.cursor)), gameText);
                Joint wordText = new Joint();
                Board.copyText(new Joint(Board.getScore(1, i, this.cursor)), wordText);
                Board.appendText(toJoint(" ("), wordText);
                Board.appendText(this.cursor.bestWords[i], wordText);
                Board.appendText(toJoint(")"), wordText);
                Joint moveText = new Joint();
                Board.copyText(new Joint(Board.getScore(2, i, this.cursor)), moveText);
                TextBlock gameBlock = (TextBlock) Board.objectAt(7 + i, reader);
                TextBlock wordBlock = (TextBlock) Board.objectAt(10 + i, reader);
                TextBlock moveBlock = (TextBlock) Board.objectAt(13 + i, reader);
                setText(gameText, gameBlock);
                setText(wordText, wordBlock);
                setText(moveText, moveBlock);
                Board.alignBag((Bag) Board.objectAt(16 + i, reader));
              }
              Board.focus(menu, app.cursor);
              break;
            case 3: {
              showLoading(false, this.cursor);
              Board.linkAfter(this, contentBag);
              TextBlock title = (TextBlock) Board.objectAt(4, reader);
              TextBlock body = (TextBlock) Board.objectAt(5, reader);
              Drawable frame = (TextBlock) Board.objectAt(6, reader);
              // Each entry takes six objects from 7 + sequence * 6: body, title, left label, right
              // label and the two button actions. Example: sequence 2 reads objects 19 to 24.
              int index = 7 + sequence * 6;
              Joint first = (Joint) Board.objectAt(index, reader);
              Joint second = (Joint) Board.objectAt(index + 1, reader);
              Joint left = (Joint) Board.objectAt(index + 2, reader);
              Joint right = (Joint) Board.objectAt(index + 3, reader);
              int leftAction = (Integer) Board.objectAt(index + 4, reader);
              int rightAction = (Integer) Board.objectAt(index + 5, reader);
              setText(second, title);
              setText(first, body);
              short width;
              // The frame is the text width plus 8, but never narrower than 128: text 100 wide
              // gives 128, and text 150 wide gives 158.
              if (128 > (width = (short) (textWidth(first, body.font) + 8))) {
                width = 128;
              }
              Board.resize(width, frame.height, frame);
              setButtonLabel(false, left, this);
              setButtonLabel(true, right, this);
              setButtonAction(false, leftAction, this);
              setButtonAction(true, rightAction, this);
              // An action of 0 disables and hides that button.
              if (leftAction == 0) {
                setButtonEnabled(false, false, this);
                setButtonVisible(false, false, this);
              }
              if (rightAction == 0) {
                setButtonEnabled(true, false, this);
                setButtonVisible(true, false, this);
              }
              Board.alignBag((Bag) menu);
              Board.focus(menu, app.cursor);
              break;
            }
            case 4: {
              showLoading(false, this.cursor);
              Board.linkAfter(this, contentBag);
              TextBlock versionBlock = (TextBlock) Board.objectAt(4, reader);
              Joint result = new Joint();
              Joint key = toJoint("MIDlet-Version");
              // The expected version is built from three Joint values joined by dots and compared
              // with the MIDlet-Version property. On a mismatch it is shown with -Error appended.
              Joint installed = new Joint(toJoint((app.host).getAppProperty(toJavaString(key))));
              Joint dot = new Joint(toJoint("."));
              Joint version = new Joint((byte) 1);
              Board.appendText(dot, version);
              Board.appendText(new Joint((byte) 16), version);
              Board.appendText(dot, version);
              Board.appendText(new Joint((short) 33), version);
              Joint expected = new Joint(version);
              Joint shown;
              if (equalsText(expected, installed)) {
                shown = expected;
              } else {
                Board.appendText(toJoint("-Error"), expected);
                shown = expected;
              }
              Board.copyText(shown, result);
              setText(result, versionBlock);
              Board.alignBag((Bag) Board.objectAt(3, reader));
              Board.focus(menu, app.cursor);
              break;
            }
            case 7: {
              int textIndex = 0;
              // Pages 18, 19 and 20 use text objects 7, 8 and 9. Pages 19 and 20 also hide the
              // second option group and make it unselectable.
              switch (page) {
                case 18:
                  textIndex = 7;
                  break;
                case 19:
                  textIndex = 8;
                  Board.setVisible(false, secondaryOptions);
                  Board.setSelectable(false, secondaryOptions);
                  break;
                case 20:
                  textIndex = 9;
                  Board.setVisible(false, (Drawable) secondaryOptions);
                  Board.setSelectable(false, secondaryOptions);
                  break;
                default:
                  break;
              }
              setText((Joint) Board.objectAt(textIndex, reader), (TextBlock) Board.objectAt(6, reader));
              Board.refreshView(this);
              Bag options = (Bag) Board.widgetAt(1, primaryOptions);
              selectChild(this.cursor.selectedOption, false, options);
              // When the second group cannot be selected, the stored choice is reset to 0.
              if (secondaryOptions.selectable) {
                Bag moreOptions = (Bag) Board.widgetAt(1, secondaryOptions);
                selectChild(this.cursor.secondOption, false, moreOptions);
              } else {
                this.cursor.secondOption = 0;
              }
              Board.focus(menu, app.cursor);
              break;
            }
            case 8: {
              /* Dialog screen */
              TextBlock body = (TextBlock) Board.objectAt(6, reader);
              TextBlock title = (TextBlock) Board.objectAt(7, reader);
              Drawable frame = (TextBlock) Board.objectAt(8, reader);
              Bag leftHolder = (Bag) Board.objectAt(10, reader);
              Bag rightHolder = (Bag) Board.objectAt(11, reader);
              Bag buttons = (Bag) Board.objectAt(9, reader);
              // Dialog entries start at 12 + sequence * 6, so sequence 1 reads objects 18 to 23.
              // On pages 10 and 11, object 48 is appended to the heading while a game is in
              // progress.
              int index = 12 + sequence * 6;
              Joint first = (Joint) Board.objectAt(index, reader);
              Joint second = (Joint) Board.objectAt(index + 1, reader);
              Joint heading = second;
              Joint left = (Joint) Board.objectAt(index + 2, reader);
              Joint right = (Joint) Board.objectAt(index + 3, reader);
              if ((11 == page || 10 == page) && Board.isInProgress(this.cursor.board)) {
                Joint suffix = (Joint) Board.objectAt(48, reader);
                Joint extended = new Joint(second);
                heading = extended;
                Board.appendText(suffix, extended);
              }
              int leftAction = (Integer) Board.objectAt(index + 4, reader);
              int rightAction = (Integer) Board.objectAt(index + 5, reader);
              setText(heading, title);
              setText(first, body);
              short width;
              if (128 > (width = (short) (textWidth(first, body.font) + 8))) {
                width = 128;
              }
              Board.resize(width, frame.height, frame);
              // Centres the frame within 176: a width of 128 gives x 24.
              setPosition((short) ((176 - width) / 2), pair(frame.x, frame.y)[1], frame);
              leftHolder.action = (byte) leftAction;
              rightHolder.action = (byte) rightAction;
              // The soft keys, which carry the entry's labels, run its commands too.
              setButtonAction(false, leftAction, this);
              setButtonAction(true, rightAction, this);
              setButtonLabel(false, left, this);
              setButtonLabel(true, right, this);
              setButtonEnabled(true, !singleButton, this);
              Board.alignBag(buttons);
              Board.refreshView(this);
              Board.focus(menu, app.cursor);
              break;
            }
            // Five option rows take the cursor's stored settings, and selection 0 in a row means
            // on.
            case 9:
              Board.refreshView(this);
              setOption(0, this.cursor.soundOn, this);
              setOption(1, this.cursor.musicOn, this);
              setOption(2, this.cursor.vibrationOn, this);
              setOption(3, this.cursor.tipsOn, this);
              setOption(4, this.cursor.fifthSetting, this);
              Board.focus(menu, app.cursor);
              break;
            case 11: {
              showLoading(false, this.cursor);
              Board.linkAfter(this, contentBag);
              Player2 player = this.cursor.soundPlayer;
              // The page 3 effect in slot 2 is released from package 4 before the board starts.
              releaseSounds(player.effectBank, 2, 3, 4, player);
              player.effectBank = null;
              Board.startBoard(this);
              break;
            }
            default:
              Board.refreshView(this);
              break;
          }
          J2MEApp application = midlet;
          // With the scene built, the event queue is cleared, and the app's hidden and visible flags, when
          // set, are queued again as events 2 and 4.
          synchronized (application.eventQueue) {
            application.eventCount = 0;
            if (application.hidden) {
              postEvent(-1, 2, application);
            }
            if (application.visible) {
              postEvent(-1, 4, application);
            }
          }
          return;
        }
      }
      return;
    }
    super.update(now, delta);
  }

  /**
   * Types 0, 1 and 11 leave transitionStep at 0, which the splash and save-and-leave ticks count
   * from, and the other types start it at 3. Type 11 also allocates its widget arrays, takes the
   * cursor's board, and marks the game active while its phase is below 9.
   */
  public GameScene(Cursor owner, int kind, int id, int type) {
    super(1);
    screenType = (byte) type;
    switch (type) {
      case 0:
        init(owner, kind, id, this);
        return;
      case 1:
        init(owner, kind, id, this);
        return;
      case 2:
      case 7:
      case 9:
        init(owner, kind, id, this);
        transitionStep = 3;
        return;
      case 3:
      case 5:
        init(owner, kind, id, this);
        transitionStep = 3;
        return;
      case 11: {
        init(owner, kind, id, this);
        letterStrings = new Joint[27][2];
        playerTexts = new TextBlock[2];
        buttonLabels = new Joint[19];
        playerBags = new Bag[2];
        pieces = new Piece[16];
        this.board = owner.board;
        deductionTimer = 400;
        heldKey = 0;
        Board game = this.board;
        game.active = this.board.phase < 9;
        return;
      }
      default:
        init(owner, kind, id, this);
        transitionStep = 3;
        return;
    }
  }

  /**
   * Type 8 builds a dialog through initDialog with singleButton false. Every other type stores
   * sequence for its entry lookup and starts transitionStep at 3.
   */
  public GameScene(Cursor owner, int kind, int id, int sequence, int type) {
    super(1);
    screenType = (byte) type;
    if (type != 8) {
      init(owner, kind, id, this);
      transitionStep = 3;
      this.sequence = sequence;
      return;
    }
    initDialog(owner, kind, id, sequence, false, this);
  }

  /**
   * True when every letter of word passes the owner grid's mask at x + i on row y, so only
   * horizontal placement is tested. A length of 0 gives true.
   */
  public static boolean canPlaceWord(byte[] word, int length, int x, int y, Board board) {
    for (int i = 0; i < length; i++) {
      if (!Board.isMaskSet(word[i], x + i, y, board.owner.grid)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The overlay is object 0 of node 9. Showing it goes through showOverlay, and hiding it unlinks
   * it.
   */
  public static final void showLoading(boolean show, Cursor owner) {
    TextBlock block = (TextBlock) Board.objectAt(0, Board.loadNode(9, false, owner));
    if (show) {
      Board.showOverlay(owner, block);
      return;
    }
    Board.linkAfter(null, block);
  }

  /**
   * Writing deletes the store first, so it ends up with one record holding the first length bytes
   * of data, or all of data when length is -1. Reading opens without creating and returns the
   * record with id getNextRecordID() - 1. A RecordStoreException is swallowed, and data is then
   * returned as it was passed in. Any store that was opened is closed in the finally block.
   */
  public static byte[] accessRecordStore(Joint name, byte[] data, int length, boolean write) {
    String storeName = toJavaString(name);
    if (write) {
      try {
        RecordStore.deleteRecordStore(storeName);
      } catch (RecordStoreException e) {}
    }
    try {
      RecordStore store = RecordStore.openRecordStore(storeName, write);
      try {
        if (write) {
          if (length == -1) {
            length = data.length;
          }
          store.addRecord(data, 0, length);
        } else {
          data = store.getRecord(store.getNextRecordID() - 1);
        }
      } finally {
        store.closeRecordStore();
      }
    } catch (RecordStoreException e) {}
    return data;
  }

  /**
   * Width of text, up to its terminator, in font.
   */
  public static final int textWidth(Joint text, Dict font) {
    return Board.stringWidth(text, 0, cStringLength(text.bytes), true, font);
  }

  /**
   * Sends the piece toward rack slot slot at 18 pixels per slot, keeping its target row, so slot 3
   * aims at x 54. The piece moves there rather than jumping.
   */
  public static final void moveToSlot(int slot, Piece piece) {
    piece.column = slot;
    aimPiece(pair((short) (piece.column * 18), piece.target[1]), piece);
  }

  /**
   * Unpins the rack piece that findSelected reports, if any, and pins slot. Choosing the same slot
   * unpins it and pins it again.
   */
  public static final void selectRackSlot(int slot, Board board) {
    int selected = Board.findSelected(board);
    if (selected != -1) {
      setPinned(false, board.rack[selected]);
    }
    setPinned(true, board.rack[slot]);
  }

  /** Reads a short stored in one to three bytes, the low bit of each byte marking a continuation. */
  public static short readPackedShort(Reader source) {
    // Example: bytes 3 and then 4 give 1 from the first byte, whose continuation bit is set, and 4
    // << 6 = 256 from the second, so the value is 257. A lone even byte b gives b >> 1, so 10
    // gives 5. Each later byte's own continuation bit is masked off. The first shift is signed, so
    // a first byte above 127 starts from a negative value.
    byte first = Board.readByte(source);
    int value = first >> 1;
    if ((first & 1) != 0) {
      byte second = Board.readByte(source);
      value = second << 6 & ~0x7f | value & 0x7f;
      if ((second & 1) != 0) {
        value = Board.readByte(source) << 13 & ~0x3fff | value & 0x3fff;
      }
    }
    return (short) value;
  }

  /**
   * Returns length bytes from start, trimmed to the text: a negative or too large length takes the
   * rest. Example: HELLO with start 1 and length -1 gives ELLO. A start at or past the end gives
   * an empty Joint.
   */
  public static final Joint substring(int start, int length, Joint text) {
    int total = cStringLength(text.bytes);
    if (start >= total) {
      return new Joint();
    }
    int available = total - start;
    if (length < 0 || length > available) {
      length = available;
    }
    return new Joint(text, start, length);
  }

  /**
   * Sets the sprite and stores its frame count in column. The count is frames.length >> 3 because
   * each frame takes 8 shorts.
   */
  public static final void setPieceImage(Index sprite, Piece piece) {
    piece.sprite = sprite;
    piece.column = piece.sprite.frames.length >> 3;
  }

  public static int glyphWidth(byte letter, Dict font) {
    // keyTable[1] is the first code covered and keyTable[2] how many follow, with one byte each
    // from keyTable[3]. A letter outside that range returns 255. All bytes are read unsigned.
    short index = (short) ((letter & 0xff) - (font.keyTable[1] & 0xff));
    if (index >= 0 && index < (font.keyTable[2] & 0xff)) {
      return font.keyTable[3 + index] & 0xff;
    }
    return 255;
  }

  /**
   * Writes each char as two bytes, high byte first, and returns the offset after the last byte.
   * Example: a two-char string at offset 37 fills 37 to 40 and returns 41.
   */
  public static int writeChars(String text, byte[] buffer, int offset) {
    int length = text.length();
    for (int i = 0; i < length; i++) {
      char c = text.charAt(i);
      buffer[offset] = (byte) (c >>> 8);
      int next = offset + 1;
      offset = next + 1;
      buffer[next] = (byte) (c & 0xff);
    }
    return offset;
  }

  public final boolean handleEvent(Drawable source, int event, int value) {
    byte type = screenType;
    if (type != 10 && type != 6) {
      // Events -123, -125, -126, -127 and -128 first refresh visuals, except -123 with value 0.
      // Types 0, 1, 3, 4, 5 and 11 update navigation icons. The other types open or close lists
      // and switch fonts for kind 2 bags.
      if ((event == -123 || event == -127 || event == -126 || event == -128 || event == -125)
          && (event != -123 || value != 0)) {
        switch (screenType) {
          case 0:
          case 1:
          case 3:
          case 4:
          case 5:
          case 11:
            handleNavigation(source);
            break;
          default:
            if (source instanceof Bag && Board.isAncestor(((Bag) source).kind, (byte) 2)) {
              Bag bag = (Bag) source;
              boolean highlighted = bag.highlighted;
              boolean open = bag.selectable;
              // Bag 5 shows or hides its list according to its selectable state and updates each
              // label's font. Bag 6 is only shown or hidden.
              switch (bag.id) {
                case 5:
                  Board.setVisible(open, bag);
                  if (open) {
                    Board.updateLinks(bag, this);
                    Bag list = (Bag) Board.widgetAt(1, bag);
                    for (int i = 0; i < list.itemCount; i++) {
                      setHighlighted((TextBlock) Board.widgetAt(0, Board.childAt(i, list)), highlighted, this);
                    }
                  }
                  break;
                case 6:
                  Board.setVisible(open, (Drawable) bag);
                  if (open) {
                    Board.updateLinks(bag, this);
                  }
                  break;
                case 0: {
                  // A plain item shows its label in the selected font while it is the list's selection.
                  Drawable label = Board.widgetAt(0, bag);
                  if (label instanceof TextBlock && isKindOf(((TextBlock) label).format, (byte) 0)) {
                    setHighlighted((TextBlock) label, bag.selected, this);
                  }
                  break;
                }
                default:
                  handleNavigation(source);
                  break;
              }
            }
            break;
        }
      }
      boolean handled = false;
      // This second pass decides whether the event is consumed. Returning false lets dispatchEvent
      // try handleSceneEvent and then the parent.
      switch (event) {
        case -128:
          handled = false;
          break;
        case -127:
          // On the listed types -127 is not consumed. On other types, value 1 from a kind 2 bag
          // realigns that bag's first child when it is of kind 3, and the event is then consumed.
          switch (screenType) {
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
            case 11:
              handled = false;
              return handled;
            default:
              handled = false;
              if (value == 1 && source instanceof Bag && Board.isAncestor(((Bag) source).kind, (byte) 2)) {
                Drawable child = Board.widgetAt(0, (Bag) source);
                if (child instanceof Bag && Board.isAncestor(((Bag) child).kind, (byte) 3)) {
                  Board.alignBag((Bag) child);
                  handled = true;
                }
              }
              return handled;
          }
        case -126:
          handled = false;
          break;
        case -125:
          handled = false;
          // -125 with value 0 from a kind 2 bag changes the scene to that bag's action.
          if (source instanceof Bag && Board.isAncestor(((Bag) source).kind, (byte) 2) && value == 0) {
            handled = Board.changeScene(((Bag) source).action, this);
          }
          break;
        case -123:
          // -123 with value 0 aimed at this scene tears it down: the scene leaves the updater and
          // releaseScene frees its packages.
          if (source == this && value == 0) {
            byte current = screenType;
            if (current != 1) {
              if (current != 11) {
                if (current != 0) {
                  unschedule(this, app.cursor.updater);
                  releaseScene(this);
                } else {
                  unschedule(this, app.cursor.updater);
                  releaseScene(this);
                }
              } else {
                // The board screen first stops the board animation, settles the current player's
                // tiles and hides the racks. It then unlinks every piece, drops any tile still in
                // flight, unlinks the flying piece and the board view, and clears those
                // references, all before leaving the updater.
                Board game = this.board;
                unschedule(boardAnimation, app.cursor.updater);
                Board player = game.players[game.current];
                Board.commitLast(player);
                Board.collectTiles(player);
                Board.hideRacks(this);
                detachRack(this);
                for (int i = 0; i < 16; i++) {
                  if (pieces[i] != null) {
                    Board.linkAfter(null, pieces[i]);
                  }
                }
                unschedule(player, app.cursor.updater);
                if (flyingPiece != null) {
                  unschedule(flyingPiece, app.cursor.updater);
                  if (flyingPiece.letter != NONE) {
                    Board.dropPiece(this);
                  }
                }
                Board.linkAfter(null, flyingPiece);
                Board.linkAfter(null, boardView);
                flyingPiece = null;
                boardView = null;
                for (int i = 0; i < 16; i++) {
                  pieces[i] = null;
                }
                unschedule(this, app.cursor.updater);
                releaseScene(this);
              }
            } else {
              // Screen 1 also takes its intro animation out of the updater, if it has one.
              if (introAnimation != null) {
                unschedule(introAnimation, app.cursor.updater);
              }
              unschedule(this, app.cursor.updater);
              releaseScene(this);
            }
          }
          handled = true;
          break;
        case -122:
          // -122 and -121 pass the key value to onKey with true and false respectively.
          handled = Board.onKey((byte) value, true, this);
          break;
        case -121:
          handled = Board.onKey((byte) value, false, this);
          break;
        case -120:
          handled = true;
          break;
        case -118:
          // -118 starts loading: the overlay goes up, the package loads into reader, and the scene
          // joins the updater so that update can build it once the reader is ready.
          showLoading(true, cursor);
          reader = Board.loadNode(packageId, true, cursor);
          Board.addToList(this, app.cursor.updater);
          handled = true;
          break;
        default:
          break;
      }
      return handled;
    }
    return super.handleEvent(source, event, value);
  }

  public final boolean handleSceneEvent(Drawable drawable, int event, int value) {
    if (screenType != 10) {
      boolean handled;
      switch (event) {
        // -119 unlinks the source drawable.
        case -119:
          Board.linkAfter(null, drawable);
          handled = true;
          break;
        case -118:
          Board.refreshBag(this);
          handled = true;
          break;
        // -117 walks from the source scene back to this one along previousScene, clearing each
        // link. It sends -119 to the scene underneath, which unlinks the one above it.
        case -117: {
          GameScene previous;
          for (GameScene scene = (GameScene) drawable; scene != this; scene = previous) {
            previous = scene.previousScene;
            scene.previousScene = null;
            dispatchEvent(scene, -119, -1, previous);
          }
          handled = true;
          break;
        }
        // -116 moves down the previousScene chain, each scene unlinking itself before forwarding.
        // The bottom scene has the current scene's chain unwound with -117, becomes the cursor's
        // current scene with sceneTimer 0, and runs closeScene(-3).
        case -116:
          if (previousScene != null) {
            Board.linkAfter(null, this);
            dispatchEvent(drawable, event, value, previousScene);
          } else {
            Cursor root = app.cursor;
            dispatchEvent(root.currentScene, -117, -1, this);
            root.currentScene = this;
            root.sceneTimer = 0;
            closeScene(-3);
          }
          handled = true;
          break;
        default:
          handled = false;
          break;
      }
      return handled;
    }
    return super.handleSceneEvent(drawable, event, value);
  }

  public static void setCursor(int x, int y, Board board) {
    board.cursorPos[0] = (short) x;
    board.cursorPos[1] = (short) y;
  }

  /**
   * Packs a cell as the square's bonus shifted left 7 bits plus the letter, so letter codes must
   * stay below 128. Example: bonus 2 and letter 5 give 261.
   */
  public static short cellValue(byte letter, int x, int y, Board board) {
    return (short) ((short) ((short) Board.getCellBonus(x, y, board) << 7) + letter);
  }

  public static int glyphIndex(byte letter, boolean primary, boolean secondary, boolean tertiary, Dict font) {
    return Board.lookupOffset(font.glyphTable, letter, primary, secondary, tertiary, font.descriptor);
  }

  /**
   * Unlinks child from bag's singly linked list. It finds the node before child by walking from
   * firstChild, and updates firstChild or lastChild when child was at either end. The child's next
   * is cleared and its area repainted.
   */
  public static final void removeChild(Drawable child, Bag bag) {
    Drawable next = child.next;
    Drawable previous = previousSibling(child, bag);
    if (next == null) {
      bag.lastChild = previous;
    }
    if (previous != null) {
      previous.next = next;
    } else {
      bag.firstChild = next;
    }
    child.next = null;
    Board.invalidate(child);
  }

  /**
   * True when counter is a multiple of the player count. In mode 2 there is one player, so it is
   * true for every counter. Example: two players and counter 3 give false.
   */
  public static final boolean isEvenTurn(Board board) {
    int turns = board.counter;
    int players;
    if (2 == board.playerMode) {
      players = 1;
    } else {
      players = 2;
    }
    if (turns % players == 0) {
      return true;
    }
    return false;
  }

  /**
   * Created on first use. vibrate(0) stops any vibration, and its result, false when the device
   * has no vibrator or the MIDlet is in the background, is kept in canVibrate.
   */
  public static Player2 sharedPlayer() {
    if (app.player == null) {
      app.player = new Player2(3);
      app.player.canVibrate = javax.microedition.lcdui.Display.getDisplay(app.host).vibrate(0);
    }
    return app.player;
  }

  /**
   * True only when the drawable's topmost ancestor is the app's cursor, so a detached subtree
   * counts as off stage.
   */
  public static final boolean isOnStage(Drawable drawable) {
    Drawable top;
    do {
      top = drawable;
      drawable = drawable.parent;
    } while (drawable != null);
    if (top == app.cursor) {
      return true;
    }
    return false;
  }

  public final void paint(Canvas2 target) {
    if (screenType != 10) {
      super.paint(target);
      return;
    }
    drawBoard(target);
  }

  public static short[] rgb(int red, int green, int blue) {
    short[] array = new short[3];
    array[0] = (short) red;
    array[1] = (short) green;
    array[2] = (short) blue;
    return array;
  }

  /**
   * Wraps round to the following player. In mode 2 the count is 1, so the result is always 0.
   * Example: with two players, index 1 gives 0.
   */
  public static final int nextPlayer(int playerIndex, Board board) {
    int next = playerIndex + 1;
    int count;
    if (2 == board.playerMode) {
      count = 1;
    } else {
      count = 2;
    }
    return next % count;
  }

  /**
   * Clears the first of slots 0 to 3 that holds sound, under the lock. Slots from 4 up are not
   * searched.
   */
  public static final void removeSound(Sound sound, Player2 player) {
    acquireLock();
    for (int i = 0; i < 4; i++) {
      if (player.sounds[i] == sound) {
        player.sounds[i] = null;
        break;
      }
    }
    releaseLock();
  }

  /**
   * Reads the item's header, then a packed count and that many shorts as frames. The entry vector
   * is sized to count / 2, so 10 shorts give 5 entries.
   */
  public static final void loadItem(Reader source, Item item) {
    Board.readItem(source, item);
    short count = readCount(source);
    item.frames = Board.readShorts(count, source);
    int size = count / 2;
    item.entries.setSize(size);
  }

  /** Passes the event up the parent chain until a handler takes it. */
  public static final void dispatchEvent(Drawable source, int event, int value, Drawable target) {
    // At each level handleEvent gets the first chance and handleSceneEvent the second. The walk
    // stops at the first true, or after the root.
    do {
      if (target.handleEvent(source, event, value)) {
        return;
      }
      if (target.handleSceneEvent(source, event, value)) {
        return;
      }
      target = target.parent;
    } while (target != null);
  }

  /**
   * Lowers the calling thread's depth. Once it reaches 0, the other thread's wait loop in
   * acquireLock can pass. Every call must pair with an earlier acquireLock on the same thread.
   */
  public static void releaseLock() {
    int[] counts = lockCounts;
    int self;
    if (Thread.currentThread() == midlet.appThread) {
      self = 1;
    } else {
      self = 0;
    }
    counts[self]--;
  }

  /**
   * Counts occupied slots anywhere in the 7-slot rack, not only a leading run.
   */
  public static final int countRackPieces(Board board) {
    int count = 0;
    for (int i = 0; i < 7; i++) {
      if (Board.isOccupied(i, board)) {
        count++;
      }
    }
    return count;
  }

  /**
   * Invalidates before and after the change, so both the old and the new area are repainted.
   * updateLayout runs between them with the new values.
   */
  public static final void setBounds(short x, short y, short width, short height, Drawable drawable) {
    Board.invalidate(drawable);
    drawable.x = x;
    drawable.y = y;
    drawable.width = width;
    drawable.height = height;
    drawable.updateLayout();
    Board.invalidate(drawable);
  }

  public static int readIndex(Reader source) {
    return Board.readInt(source.stream);
  }

  /**
   * Moves child to the head of bag's list, so it is painted first and under its siblings. A bag
   * whose first and last child are the same node is left as it is.
   */
  private static void moveToFirst(Drawable child, Bag bag) {
    if (bag.lastChild != bag.firstChild) {
      removeChild(child, bag);
      child.next = bag.firstChild;
      bag.firstChild = child;
    }
  }

  /**
   * Draws frame of sprite at (x, y) with zero extra offsets.
   */
  public static void drawFrame(int frame, Canvas2 target, short x, short y, Index sprite) {
    Board.drawSprite(frame, target, x, y, (short) 0, (short) 0, false, false, sprite);
  }

  /**
   * Adds up x along the parent chain, subtracting each parent's horizontal scroll. Example: x 10
   * inside a parent at absolute x 20 scrolled by 5 gives 25.
   */
  public static final short absoluteX(Drawable drawable) {
    Bag parent = drawable.parent;
    if (parent != null) {
      return (short) (drawable.x + absoluteX(parent) - parent.scrollX);
    }
    return drawable.x;
  }

  public static short[] clonePair(short[] source) {
    short[] array = new short[2];
    array[0] = source[0];
    array[1] = source[1];
    return array;
  }

  /**
   * Allocates length rows of three shorts each, filled elsewhere with red, green and blue.
   */
  private static short[][] tripleShortArray(int length) {
    short[][] array = new short[length][];
    for (int i = 0; i < length; i++) {
      array[i] = new short[3];
    }
    return array;
  }

  public static final boolean isCellEmpty(int x, int y, Board board) {
    if (Board.getCellByte(x, y, board) == NONE) {
      return true;
    }
    return false;
  }

  /**
   * Format 1 gives the type string Undefined, and any other format gives audio/midi.
   */
  public static String contentType(Sound sound) {
    if (sound.format != 1) {
      return "audio/midi";
    }
    return "Undefined";
  }

  public static void fillWithBlockColor(Canvas2 target, short x, short y, short width, short height, TextBlock block) {
    fillClippedRect(x, y, width, height, block.primaryColor, block.firstLine, block.lineCount, (GraphicsCanvas) target);
  }

  /**
   * Only an actual change sets the flag and sends event -125 with 1 or 0, starting from the bag
   * itself.
   */
  public static final void setEnabled(boolean enabled, Bag bag) {
    if (enabled != bag.enabled) {
      bag.enabled = enabled;
      int flag;
      if (enabled) {
        flag = 1;
      } else {
        flag = 0;
      }
      dispatchEvent(bag, -125, flag, bag);
    }
  }

  /**
   * Builds a one-letter zero-terminated text.
   */
  public static Joint charText(byte letter) {
    byte[] chars = new byte[2];
    chars[0] = letter;
    chars[1] = 0;
    return new Joint(chars);
  }

  /**
   * Alignment 0 gives 0, 1 centres, and any other value aligns to the far end. Example: outer 100
   * and inner 40 give 30 for alignment 1 and 60 for alignment 2.
   */
  public static short alignOffset(byte alignment, short outer, short inner) {
    short offset = 0;
    if (alignment != 0) {
      offset = (short) (outer - inner);
      if (alignment == 1) {
        offset >>= 1;
      }
    }
    return offset;
  }

  /**
   * Sets the same default speeds that aimPiece uses, and a fresh target pair.
   */
  public static void initPiece(byte letter, Piece piece) {
    piece.letter = letter;
    piece.speedX = 2900;
    piece.speedY = 281;
    piece.target = new short[2];
  }

  public static void playEffect(int soundId, Player2 player) {
    Board.startSound(soundId, false, player);
  }

  /**
   * Adds child at the end of bag's list. Its next is cleared so that it cannot bring an old chain
   * along with it.
   */
  public static final void appendChild(Drawable child, Bag bag) {
    Drawable last = bag.lastChild;
    child.next = null;
    if (last != null) {
      last.next = child;
    } else {
      bag.firstChild = child;
    }
    bag.lastChild = child;
    Board.invalidate(child);
  }

  /**
   * Number of rack slots in use: tailCount + 1, or 0 when hasNoTiles reports that none are placed.
   */
  public static final int activeSlotCount(Board board) {
    int count = 0;
    if (!Board.hasNoTiles(board)) {
      count = Board.tailCount(board) + 1;
    }
    return count;
  }

  public static boolean isKindOf(byte type, byte base) {
    // parentKinds is read as a parent table, so isKindOf(3, 1) is true and isKindOf(2, 1) is false.
    // A type must be within 0 to 3 to index it.
    byte[] parents = parentKinds;
    for (; type != base; type = parents[type]) {
      if (type == -1) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the node before child, or null when child is first.
   */
  public static final Drawable previousSibling(Drawable child, Bag bag) {
    Drawable previous = null;
    for (Drawable node = bag.firstChild; node != null && child != node; node = node.next) {
      previous = node;
    }
    return previous;
  }

  /**
   * Paints visible children in list order, so later children appear on top.
   */
  public static final void paintChildren(Canvas2 target, Bag bag) {
    for (Drawable child = bag.firstChild; child != null; child = child.next) {
      if (child.visible) {
        child.paint(target);
      }
    }
  }

  /**
   * Same repaint order as setBounds, with the size left unchanged.
   */
  public static final void setPosition(short x, short y, Drawable drawable) {
    Board.invalidate(drawable);
    drawable.x = x;
    drawable.y = y;
    drawable.updateLayout();
    Board.invalidate(drawable);
  }

  public static short[] pair(short first, short second) {
    short[] array = new short[2];
    array[0] = first;
    array[1] = second;
    return array;
  }

  /**
   * Forwards to loadResource with -1 as its final argument.
   */
  public static Reader openReader(int id, int from, int to, int base, int count, int flags, Cursor owner) {
    return Board.loadResource(id, from, to, base, count, flags, -1, owner);
  }

  /**
   * Returns the player's state under the lock, or 0 when the sound has no player.
   */
  public static final int soundState(Sound sound) {
    acquireLock();
    int state = 0;
    if (sound.player != null) {
      state = sound.player.getState();
    }
    releaseLock();
    return state;
  }

  public static short readCount(Reader source) {
    return readPackedShort(source);
  }

  public static final short childCount(Bag bag) {
    short count = 0;
    for (Drawable child = bag.firstChild; child != null; child = child.next) {
      count++;
    }
    return count;
  }

  /**
   * The bytes use the platform's default character encoding.
   */
  public static Joint toJoint(String text) {
    byte[] bytes = text.getBytes();
    Joint joint = new Joint();
    Board.setChars(bytes, 0, bytes.length, joint);
    return joint;
  }

  /**
   * Opens without creating, so a missing store raises RecordStoreException and gives false. An
   * existing store is closed again straight away.
   */
  public static boolean recordStoreExists(Joint name) {
    try {
      RecordStore.openRecordStore(toJavaString(name), false).closeRecordStore();
      return true;
    } catch (RecordStoreException e) {
      return false;
    }
  }

  public static Reader openReaderDefault(int id, int from, int to, int base, int count, Cursor owner) {
    return openReader(id, from, to, base, count, -1, owner);
  }

  /**
   * Frames take 8 shorts each. This accessor and the three after it read slots 5, 1, 4 and 7 of
   * frame frame; frame 2 here reads frames[21].
   */
  public static final short frameOffsetY(int frame, Index sprite) {
    return sprite.frames[(frame << 3) + 5];
  }

  public static final short frameTop(int frame, Index sprite) {
    return sprite.frames[(frame << 3) + 1];
  }

  public static final short frameOffsetX(int frame, Index sprite) {
    return sprite.frames[(frame << 3) + 4];
  }

  public static final short frameAnchor(int frame, Index sprite) {
    return sprite.frames[(frame << 3) + 7];
  }

  /**
   * Counts the bytes before the first 0, so the array must contain one.
   */
  public static int cStringLength(byte[] bytes) {
    int length;
    for (length = 0; bytes[length] != 0; length++) {}
    return length;
  }

  public static final void setScroll(short scrollX, short scrollY, Bag bag) {
    bag.scrollX = scrollX;
    bag.scrollY = scrollY;
    Board.invalidate(bag);
  }

  /** Board view constructor. */
  private GameScene(Bag rootBag, Cursor cursor, Reader reader, int scene) {
    // The board view keeps its own five colour pairs: index 0 tints the background rows, and
    // indices 1 to 4 tint the bonus squares. drawBoard blends each pair row by row.
    super(1);
    screenType = (byte) scene;
    rowColors = tripleShortArray(5);
    topColors = tripleShortArray(5);
    bottomColors = tripleShortArray(5);
    this.cursor = cursor;
    Board.linkAfter(rootBag, this);

    bonusSprite = (Index) Board.objectAt(43, reader);
    starSprite = (Index) Board.objectAt(44, reader);
    tileSprite = (Index) Board.objectAt(143, reader);
    overlaySprite = (Index) Board.objectAt(34, reader);

    short[] tile = topColors[0];
    Board.copyTriple(rgb(29, 198, 180), tile);

    short[] tile2 = topColors[1];
    Board.copyTriple(rgb(175, 217, 248), tile2);

    short[] tile4 = topColors[2];
    Board.copyTriple(rgb(4, 167, 230), tile4);

    short[] tile6 = topColors[3];
    Board.copyTriple(rgb(251, 200, 178), tile6);

    short[] tile8 = topColors[4];
    Board.copyTriple(rgb(228, 63, 67), tile8);

    short[] color = bottomColors[0];
    Board.copyTriple(rgb(13, 148, 133), color);

    short[] color2 = bottomColors[1];
    Board.copyTriple(rgb(142, 190, 225), color2);

    short[] color4 = bottomColors[2];
    Board.copyTriple(rgb(0, 142, 196), color4);

    short[] color6 = bottomColors[3];
    Board.copyTriple(rgb(230, 161, 131), color6);

    short[] color8 = bottomColors[4];
    Board.copyTriple(rgb(190, 29, 33), color8);

    // 151 is 15 cells of 10 pixels plus one closing grid line.
    Board.resize((short) 151, (short) 151, this);

    opaque = true;
  }

  /**
   * Returns from the current scene. If there is a scene underneath, a kind 1 transition goes back
   * to it carrying command. Otherwise focus goes back to the root, and the current scene is
   * cleared and unlinked.
   */
  public static void closeScene(int command) {
    Cursor root = app.cursor;
    GameScene scene = root.currentScene;
    GameScene previous = scene.previousScene;
    if (previous != null) {
      Board.startTransition((byte) 1, previous, command);
      return;
    }
    Board.focus(root, app.cursor);
    root.currentScene = null;
    Board.linkAfter(null, scene);
  }

  /** Drawing Implementation */
  private void drawBoard(Canvas2 graphic) {
    // Turns the clip into a cell range, from the cell under the clip's top-left corner to one past
    // the cell under its bottom-right corner, so only cells that touch the clip are drawn.
    short initialX = (short) (graphic.clipX - graphic.originX);
    short initialY = (short) (graphic.clipY - graphic.originY);
    short boundsX = graphic.clipWidth;
    short boundsY = graphic.clipHeight;

    short[] dimensionBounds = clonePair(Board.screenToCell(initialX, initialY, this));
    short firstDimensionOffsetX = dimensionBounds[0];
    short firstDimensionOffsetY = dimensionBounds[1];

    short[] secondBounds = clonePair(Board.screenToCell(initialX + boundsX, initialY + boundsY, this));
    int secondDimensionOffsetX = secondBounds[0] + 1;
    int secondDimensionOffsetY = secondBounds[1] + 1;

    Board grid = cursor.board.grid;

    short[] origin = clonePair(boardOrigin(this));
    short boardOriginX = origin[0];
    short boardOriginY = origin[1];

    short[] blockSize = clonePair(cellSize(this));

    // Cells are 10 pixels apart with a 9-pixel fill, or 20 apart with a 19-pixel fill when
    // enlarged. This leaves one pixel for the grid line.
    short[] blocksAndPadding = pair((short) 9, (short) 9);
    if (expanded) {
      blocksAndPadding[0] = 19;
      blocksAndPadding[1] = 19;
    }
    short[] blocksAndPaddingArray = clonePair(blocksAndPadding);

    short blockSizeX = blockSize[0];
    short blockSizeY = blockSize[1];
    short blockAndPaddingX = blocksAndPaddingArray[0];
    short blockAndPaddingY = blocksAndPaddingArray[1];

    if (expanded) {
      // Border around the enlarged board.
      fillClippedRect((short) 0, (short) 0, (short) 2, (short) 305, 0, 0, 0, (GraphicsCanvas) graphic);
      fillClippedRect((short) 0, (short) 0, (short) 305, (short) 2, 0, 0, 0, (GraphicsCanvas) graphic);
      fillClippedRect((short) 303, (short) 0, (short) 2, (short) 305, 0, 0, 0, (GraphicsCanvas) graphic);
      fillClippedRect((short) 0, (short) 303, (short) 305, (short) 2, 0, 0, 0, (GraphicsCanvas) graphic);
    }

    // 149 and 299 are the width of 15 cells less the last line's pixel.
    int rowWidth;
    if (expanded) {
      rowWidth = 299;
    } else {
      rowWidth = 149;
    }

    // Background of each visible row.
    for (int i = firstDimensionOffsetY; i < secondDimensionOffsetY; i++) {
      short[] tile = rowColors[0];
      // Each row's colour is blended from topColors[0] and bottomColors[0] by row index, so rows can
      // differ.
      Board.copyTriple(Board.blendColor(topColors[0], bottomColors[0], i), tile);
      fillClippedRect(boardOriginX, (short) (boardOriginY + i * blockSizeY), (short) rowWidth, blockAndPaddingY,
          rowColors[0][0], rowColors[0][1], rowColors[0][2], (GraphicsCanvas) graphic);
    }

    int bgRectOriginX = boardOriginX - 1;
    int bgRectOriginY = boardOriginY - 1;

    int bgRectWidth;
    if (expanded) {
      bgRectWidth = 301;
    } else {
      bgRectWidth = 151;
    }
    // A range that reaches row 15 gets one more line to close the bottom edge of the grid. On the
    // small board the lines then fall at origin - 1 + i * 10 for i from 0 to 15, that is 0 to 150.
    int rowLimit = secondDimensionOffsetY;
    if (secondDimensionOffsetY == 15) {
      rowLimit = secondDimensionOffsetY + 1;
    }

    // Horizontal grid lines.
    for (int i = firstDimensionOffsetY; i < rowLimit; i++) {
      fillClippedRect((short) bgRectOriginX, (short) (bgRectOriginY + i * blockSizeY), (short) bgRectWidth, (short) 1,
          204, 234, 230, (GraphicsCanvas) graphic);
    }

    int lineHeight;
    if (expanded) {
      lineHeight = 301;
    } else {
      lineHeight = 151;
    }
    int columnLimit = secondDimensionOffsetX;
    if (secondDimensionOffsetX == 15) {
      columnLimit = secondDimensionOffsetX + 1;
    }

    // Vertical grid lines.
    for (int i = firstDimensionOffsetX; i < columnLimit; i++) {
      fillClippedRect((short) (bgRectOriginX + i * blockSizeX), (short) bgRectOriginY, (short) 1, (short) lineHeight,
          204, 234, 230, (GraphicsCanvas) graphic);
    }

    // Bonus squares.
    for (int i = firstDimensionOffsetY; i < secondDimensionOffsetY; i++) {
      for (int j = 1; j < 5; j++) {
        short[] rand = rowColors[j];
        Board.copyTriple(Board.blendColor(topColors[j], bottomColors[j], i), rand);
      }
      for (int n = firstDimensionOffsetX; n < secondDimensionOffsetX; n++) {
        int cell = Board.getCellBonus((short) n, (short) i, grid);
        short[] al = clonePair(cellPosition(n, i, this));
        short al2 = al[0];
        short al3 = al[1];
        // Kind 0 squares keep the row background, and kinds 1 to 4 take their blended colour.
        // Enlarged squares also draw five frames starting at cell * 5, with the centre using
        // frames 25 to 29. On the small board the centre shows a star only while neither a letter
        // nor a rack tile covers it.
        if (cell != 0) {
          fillClippedRect(al2, al3, blockAndPaddingX, blockAndPaddingY,
              rowColors[cell][0], rowColors[cell][1], rowColors[cell][2], (GraphicsCanvas) graphic);
          if (expanded) {
            int n2 = cell * 5;
            if (n == 7 && i == 7) {
              n2 = 25;
            }
            for (int p = 0; p < 5; p++) {
              drawFrame(n2 + p, graphic, (short) (al2 - 1), (short) (al3 - 1), bonusSprite);
            }
          } else if (n == 7 && i == 7 && Board.getCellByte(n, i, grid) == NONE && rackLetterAt(n, i, grid) == NONE) {
            Board.drawImage(starSprite, (short) (al2 + 1), (short) (al3 + 1), (short) 0, (short) 0,
                starSprite.width, starSprite.height, graphic);
          }
        }
      }
    }

    // Letters start one cell before the visible range, clamped at 0.
    int firstDimenionRowOffset;
    if ((firstDimenionRowOffset = firstDimensionOffsetX - 1) < 0) {
      firstDimenionRowOffset = 0;
    }
    int firstDimenionColumnOffset;
    if ((firstDimenionColumnOffset = firstDimensionOffsetY - 1) < 0) {
      firstDimenionColumnOffset = 0;
    }

    // Letters placed on the board.
    for (int i = firstDimenionColumnOffset; i < secondDimensionOffsetY; i++) {
      for (int n = firstDimenionRowOffset; n < secondDimensionOffsetX; n++) {
        short[] al = clonePair(cellPosition(n, i, this));
        short p2 = al[0];
        short p3 = al[1];
        byte p4 = Board.getCellByte(n, i, grid);
        if (p4 != NONE) {
          // Enlarged tiles are drawn by drawTile. Small tiles draw the tile sprite and then the
          // letter frame picked by the low 6 bits, taken from the current scene's letter sprite.
          if (expanded) {
            Board.drawTile(graphic, p4, p2, p3, true);
          } else if (p4 != NONE) {
            Board.drawImage(tileSprite, p2, p3, (short) 0, (short) 0, tileSprite.width, tileSprite.height, graphic);
            drawFrame((byte) (p4 & 0x3f), graphic, (short) (p2 + 1), (short) (p3 + 1),
                (cursor.currentScene).letterSprite);
          }
        }
      }
    }
    // Children, such as the rack pieces linked to the board view, are painted over the grid.
    super.paint(graphic);
  }

  /**
   * Unlinks the content, unloads the package, and drops the references to content, reader and
   * buttons.
   */
  private static void unloadScene(GameScene scene) {
    if (scene.contentBag != null) {
      Board.linkAfter(null, scene.contentBag);
    }
    Board.unloadPackage(scene.packageId, scene.cursor);
    scene.contentBag = null;
    scene.reader = null;
    scene.leftButton = null;
    scene.rightButton = null;
  }

  /**
   * Moves the rack menu selection one step through its 4 entries with wrap: from 0 backwards gives
   * 3, and from 3 forwards gives 0.
   */
  public static void rotateDirection(boolean backwards, GameScene scene) {
    int index = scene.rackMenu.selectedIndex;
    int delta;
    if (backwards) {
      delta = -1;
    } else {
      delta = 1;
    }
    selectChild((index + delta + 4) % 4, false, scene.rackMenu);
  }

  public static void applyZoom(GameScene scene) {
    if (scene.zoomPending) {
      Board.setLargeBoard(true, scene);
      updateTilesLeft(scene);
      scene.zoomPending = false;
    }
  }

  /**
   * Copies owner's bounds, so the scene covers the same area.
   */
  private static void init(Cursor owner, int kind, int id, GameScene scene) {
    scene.cursor = owner;
    scene.page = kind;
    scene.packageId = id;
    short[] bounds = Board.makeQuad(owner.x, owner.y, owner.width, owner.height);
    setBounds(bounds[0], bounds[1], bounds[2], bounds[3], scene);
  }

  /**
   * Links all seven rack pieces under the board view.
   */
  public static void attachRack(GameScene scene) {
    Board grid = scene.board.grid;
    for (int i = 0; i < 7; i++) {
      Board.addPiece(scene.boardView, grid.rack[i]);
    }
  }

  public static final void setButtonEnabled(boolean right, boolean enabled, GameScene scene) {
    if (right) {
      Board.setSelectable(enabled, scene.rightButton);
      return;
    }
    Board.setSelectable(enabled, scene.leftButton);
  }

  /**
   * Cell pitch: 10 pixels, or 20 on the enlarged board.
   */
  public static final short[] cellSize(GameScene scene) {
    short[] array = pair((short) 10, (short) 10);
    if (scene.expanded) {
      array[0] = 20;
      array[1] = 20;
    }
    return array;
  }

  private static void initDialog(Cursor owner, int kind, int id, int sequence, boolean singleButton, GameScene scene) {
    init(owner, kind, id, scene);
    scene.transitionStep = 3;
    scene.sequence = sequence;
    scene.singleButton = singleButton;
  }

  /**
   * Reads the board state that showDirectionPicker saved in stateTimer: state 2 gives reaction 20
   * and any other state gives 21. The reaction is sent as a command for the current player and
   * then shown.
   */
  public static void announceResult(GameScene scene) {
    int reaction = 21;
    switch (scene.stateTimer) {
      case 2:
        reaction = 20;
        break;
      case 3:
        reaction = 21;
        break;
      default:
        break;
    }
    Board game = scene.board;
    Board.handleCommand(reaction, game.players[game.current]);
    Board.showReaction(reaction, -666, scene);
  }

  /**
   * Slide out: x = 150 + 173 * slideTimer / 1000, so 151 ms reaches 176, where the panel and
   * handle snap into place and the timer resets.
   */
  private static void slideOut(int elapsed, GameScene scene) {
    scene.slideTimer += elapsed;
    short x = (short) (150 + 173 * scene.slideTimer / 1000);
    Bag panel = scene.slidePanel;
    setPosition(x, Board.absoluteY(scene.slidePanel), panel);
    Bag handle = scene.slideHandle;
    setPosition(x, Board.absoluteY(scene.slideHandle), handle);
    if (absoluteX(scene.slideHandle) >= 176) {
      scene.slideTimer = 0;
      Bag finalPanel = scene.slidePanel;
      setPosition((short) 176, Board.absoluteY(scene.slidePanel), finalPanel);
      Bag finalHandle = scene.slideHandle;
      setPosition((short) 176, Board.absoluteY(scene.slidePanel), finalHandle);
    }
  }

  private static void setButtonAction(boolean right, int action, GameScene scene) {
    if (right) {
      scene.rightButton.action = (byte) action;
      return;
    }
    scene.leftButton.action = (byte) action;
  }

  /**
   * Screen position of a board cell: its place in the board view minus the view's scroll, plus the
   * holder's absolute position when absolute is set. Example: cell (7, 2) on the small board is at
   * (71, 21) before the scroll and holder are applied.
   */
  public static short[] cellToScreen(int column, int row, boolean absolute, GameScene scene) {
    short[] position = clonePair(cellPosition(column, row, scene.boardView));
    short[] scroll = clonePair(Board.scrollOffset(scene.boardView));
    short x = 0;
    short y = 0;
    if (absolute) {
      x = absoluteX(scene.boardHolder);
      y = Board.absoluteY(scene.boardHolder);
    }
    return pair((short) (x + position[0] - scroll[0]), (short) (y + position[1] - scroll[1]));
  }

  /**
   * Command 1 opens page 23, and any other command is left unhandled.
   */
  public static boolean runCommand(int command, GameScene scene) {
    boolean handled = true;
    switch (command) {
      case 1:
        Board.openPage(23, scene.cursor);
        break;
      default:
        handled = false;
        break;
    }
    return handled;
  }

  /**
   * Command 28 activates the menu's selected child by changing to its action. Other commands go to
   * dispatchCommand.
   */
  public static boolean handleMenuCommand(int command, GameScene scene) {
    switch (command) {
      case 28: {
        Bag menuBag = (Bag) scene.menu;
        Board.changeScene(Board.childAt(menuBag.selectedIndex, menuBag).action, scene);
        return true;
      }
      default:
        return Board.dispatchCommand(command, scene);
    }
  }

  /**
   * Places the grid 1 pixel in, or 3 pixels in on the enlarged board. That leaves room for the
   * 2-pixel border and puts the first grid line at origin - 1.
   */
  public static short[] boardOrigin(GameScene scene) {
    short[] array = pair((short) 1, (short) 1);
    if (scene.expanded) {
      array[0] = 3;
      array[1] = 3;
    }
    return array;
  }

  public static void showDirectionPicker(GameScene scene) {
    // The board state is saved in stateTimer before the rack menu switches it to 4, and
    // announceResult reads it later.
    scene.stateTimer = scene.board.state;
    // The current player's last tile is committed, then the menu opens with entry 0 selected and
    // the state becomes 4.
    Board game = scene.board;
    Board.lowerFocused(game.players[game.current]);
    Board current = scene.board;
    Board.commitLast(current.players[current.current]);
    selectChild(0, false, scene.rackMenu);
    Board.setVisible(true, scene.rackMenu);
    scene.board.state = 4;
    Board.layoutMenu(scene);
    Board.updateHud(scene);
  }

  /**
   * announce decides whether the saved state turns into a reaction.
   */
  public static void hideDirectionPicker(boolean announce, GameScene scene) {
    Board.setVisible(false, scene.rackMenu);
    Board.layoutMenu(scene);
    if (announce) {
      announceResult(scene);
    }
  }

  /**
   * Selection 0 in option row index means on, the same meaning setOption uses.
   */
  public static boolean isOptionOn(int index, GameScene scene) {
    if (((Bag) Board.widgetAt(1, Board.childAt(index, (Bag) scene.menu))).selectedIndex == 0) {
      return true;
    }
    return false;
  }

  public static void setOption(int index, boolean on, GameScene scene) {
    Bag option = (Bag) Board.widgetAt(1, Board.childAt(index, (Bag) scene.menu));
    int selected;
    if (on) {
      selected = 0;
    } else {
      selected = 1;
    }
    selectChild(selected, false, option);
  }

  /**
   * The block is laid out again only when the font actually changes.
   */
  public static final void setHighlighted(TextBlock block, boolean highlighted, GameScene scene) {
    Dict font;
    if (highlighted) {
      font = scene.selectedFont;
    } else {
      font = scene.normalFont;
    }
    if (block.font != font) {
      block.font = font;
      Board.layoutText(block);
      if (!block.fixedSize) {
        Board.measureLine(true, block);
      }
      Board.invalidate(block);
    }
  }

  public static void showCursor(boolean show, GameScene scene) {
    // The marker and the blinker always end with opposite visibility. blinkTimer restarts when the
    // marker is shown while the blinker was already hidden.
    TextBlock marker = (TextBlock) Board.widgetAt(0, scene.cursorIndicator);
    Drawable blinker = (TextBlock) Board.widgetAt(1, scene.cursorIndicator);
    if (!blinker.visible && show) {
      scene.blinkTimer = 0;
    }
    Board.setVisible(show, marker);
    Board.setVisible(!show, blinker);
  }

  /**
   * Action 8 toggles the enlarged board and refreshes the count. Actions 13 and 14 step the letter
   * in the rack slot at tailCount back or forward through the 26 letters with wrap, keeping the
   * bits above the low 6. Example: letter 0 with action 13 gives 25.
   */
  public static void applyAction(byte action, GameScene scene) {
    switch (action) {
      case 8: {
        Board.setLargeBoard(!scene.boardView.expanded, scene);
        updateTilesLeft(scene);
        break;
      }
      case 13:
      case 14: {
        // Cycle the letter of the last placed blank tile.
        Board grid = scene.board.grid;
        Piece piece = grid.rack[Board.tailCount(grid)];
        byte letter = (byte) (piece.letter & 0x3f);
        int delta = 1;
        if (action == 13) {
          delta = -1;
        }
        piece.letter = (byte) ((byte) ((letter + 26 + delta) % 26) & 0x3f | piece.letter & ~0x3f);
        if (hasLetter(piece)) {
          Board.invalidate((Drawable) piece);
        }
        return;
      }
      default:
        break;
    }
  }

  /**
   * Bags 7 and 8 set their icon frames through linkNavigation, and bags 9 and 10 set them
   * directly. Other ids are ignored.
   */
  private static void handleNavigation(Drawable source) {
    if (source instanceof Bag && Board.isAncestor(((Bag) source).kind, (byte) 2)) {
      Bag bag = (Bag) source;
      switch (bag.id) {
        case 7:
          linkNavigation(bag, 2, 0);
          return;
        case 8:
          linkNavigation(bag, 3, 1);
          return;
        case 9:
          Board.setIconFrame(bag, 0, 2, 4);
          return;
        case 10:
          Board.setIconFrame(bag, 1, 3, 5);
          break;
        default:
          break;
      }
    }
  }

  /**
   * Moving pieces are snapped to their targets first, so each one is in place before it joins the
   * board view.
   */
  public static void syncRack(GameScene scene) {
    int count = activeSlotCount(scene.board.grid);
    for (int i = 0; i < count; i++) {
      Piece piece = scene.board.grid.rack[i];
      if (Board.isMoving(piece)) {
        snapPiece(piece);
      }
      Board.addPiece(scene.boardView, piece);
      if (hasLetter(piece)) {
        Board.updatePiece(piece);
      }
    }
  }

  /**
   * An unfinished game goes on to phase 3, and a finished one to phase 8.
   */
  public static void endTurn(GameScene scene) {
    Board game = scene.board;
    if (!game.finished) {
      Board.setPhase(3, -666, game);
      return;
    }
    Board.setPhase(8, -666, game);
  }

  /**
   * Top-left corner of a cell: pitch times index plus origin. Example: column 7, row 2 gives (71,
   * 21) on the small board and (143, 43) enlarged.
   */
  public static final short[] cellPosition(int column, int row, GameScene scene) {
    short[] size = clonePair(cellSize(scene));
    short[] origin = clonePair(boardOrigin(scene));
    return pair((short) (size[0] * column + origin[0]), (short) (row * size[1] + origin[1]));
  }

  public static void setButtonVisible(boolean right, boolean visible, GameScene scene) {
    if (right) {
      Board.setVisible(visible, scene.rightButton);
      return;
    }
    Board.setVisible(visible, scene.leftButton);
  }

  public static void passTurn(int playerIndex, GameScene scene) {
    Board game = scene.board;
    Board player = game.players[playerIndex];
    Board.setPhase(7, playerIndex, game);
    // Effect 10 plays only for a human player that still needs tiles while the bag has some.
    if (!Board.isComputer(player) && !Board.isFull(player) && Board.countTiles(game.tileBag) > 0) {
      playEffect(10, (app.cursor).soundPlayer);
    }
  }

  /**
   * Unlinks all seven rack pieces from wherever they are linked.
   */
  public static void detachRack(GameScene scene) {
    Board grid = scene.board.grid;
    for (int i = 0; i < 7; i++) {
      Board.linkAfter(null, grid.rack[i]);
    }
  }

  private static void linkNavigation(Bag bag, int first, int second) {
    Board.setIconFrame(bag, first, second, 0);
  }

  /**
   * Fill size of a cell: 10 on the small board and 19 enlarged, one less than the 20-pixel pitch
   * there.
   */
  public static final short[] cellInnerSize(GameScene scene) {
    short[] array = pair((short) 10, (short) 10);
    if (scene.expanded) {
      array[0] = 19;
      array[1] = 19;
    }
    return array;
  }

  /**
   * Shows how many tiles are left in the bag.
   */
  public static void updateTilesLeft(GameScene scene) {
    int left = Board.countTiles(scene.board.tileBag);
    TextBlock block = scene.tilesLeftText;
    setText(new Joint(left), block);
  }

  /**
   * A missing label widget is ignored.
   */
  public static final void setButtonLabel(boolean right, Joint label, GameScene scene) {
    if (right) {
      if (scene.rightLabel != null) {
        setText(label, scene.rightLabel);
        return;
      }
    } else if (scene.leftLabel != null) {
      setText(label, scene.leftLabel);
    }
  }

  /**
   * Every type unloads its own package. The board screen also unloads packages 16, 0 and 1, and
   * the music in slots 3 to 15 from package 6.
   */
  private static void releaseScene(GameScene scene) {
    switch (scene.screenType) {
      case 0:
      case 1:
      case 3:
      case 4:
      case 5:
        unloadScene(scene);
        return;
      case 7:
        unloadScene(scene);
        return;
      case 11: {
        unloadScene(scene);
        Board.unloadPackage(16, scene.cursor);
        Board.unloadPackage(0, scene.cursor);
        Board.unloadPackage(1, scene.cursor);
        Player2 player = scene.cursor.soundPlayer;
        releaseSounds(player.musicBank, 3, 16, 6, player);
        player.musicBank = null;
        return;
      }
      default:
        unloadScene(scene);
        return;
    }
  }

  /** Moves the filled rack slots in front of the empty ones through the board's swap. */
  public static final void compactRackSwap(Board board) {
    // Keeps the same order as compactRack, but moves each tile through Board.swapTiles instead of
    // swapping the array entries directly.
    for (int i = 0; i < 7; i++) {
      if (board.rack[i].letter == NONE) {
        for (int j = i + 1; j < 7; j++) {
          if (board.rack[j].letter != NONE) {
            Board.swapTiles(i, j, board);
            break;
          }
        }
      }
    }
  }

  /**
   * Reads a bag according to its kind, and the order of reads must match the resource data. Kind 0
   * reads a container, then the selected index (negative for none), looping and enabled. Kind 2
   * adds a label, three flags, style and action.
   */
  public static void loadBag(Reader source, Bag bag) {
    switch (bag.kind) {
      case 0: {
        loadContainer(source, bag);
        int selected = readIndex(source);
        bag.looping = Board.readBoolean(source);
        bag.enabled = Board.readBoolean(source);
        if (selected >= 0) {
          selectChild(selected, false, bag);
        }
        return;
      }
      case 1:
        bag.read(source);
        return;
      case 2:
        bag.read(source);
        bag.label = (Drawable) Board.readObject((short) -57, true, false, source);
        bag.open = Board.readBoolean(source);
        bag.highlighted = Board.readBoolean(source);
        bag.enabled = Board.readBoolean(source);
        bag.style = Board.readByte(source);
        bag.action = Board.readByte(source);
        return;
      default:
        loadContainer(source, bag);
        return;
    }
  }

  /**
   * Mirrors the board across its main diagonal and toggles counter between 0 and 1. Rack tiles up
   * to the first empty slot swap column and row so they stay on the same letters. Calling it twice
   * restores the board.
   */
  public static final void transposeBoard(Board board) {
    board.counter = (board.counter + 1) % 2;
    for (int x = 0; x < 15; x++) {
      for (int y = x + 1; y < 15; y++) {
        short cell = board.cells[x][y];
        board.cells[x][y] = board.cells[y][x];
        board.cells[y][x] = cell;
      }
    }
    for (int i = 0; i < 7; i++) {
      if (board.rack[i].letter == NONE) {
        break;
      }
      int column = board.rack[i].column;
      board.rack[i].column = board.rack[i].row;
      board.rack[i].row = column;
    }
  }

  /**
   * The items array is sized by capacity, but only the first itemCount entries are read.
   */
  private static void loadContainer(Reader source, Bag bag) {
    bag.read(source);
    bag.beforeMark = (Bag) Board.readObject((short) 14, true, false, source);
    bag.afterMark = (Bag) Board.readObject((short) 14, true, false, source);
    bag.alignTarget = (Bag) Board.readObject((short) 12, true, false, source);
    bag.highlighted = Board.readBoolean(source);
    bag.open = Board.readBoolean(source);
    bag.itemCount = readIndex(source);
    bag.capacity = readIndex(source);
    bag.items = new Drawable[bag.capacity];
    for (int i = 0; i < bag.itemCount; i++) {
      Drawable item = (Drawable) Board.readObject((short) -57, true, false, source);
      bag.items[i] = item;
    }
    Board.alignBag(bag);
  }

  /**
   * While the list is iterating, every matching entry is nulled in place so that indexes do not
   * shift under the loop. Otherwise only the first match is nulled, and dirty is set.
   */
  public static void unschedule(Updatable element, Item list) {
    if (list.iterating != 0) {
      Vector entries = list.entries;
      for (int i = 0; i < entries.size(); i++) {
        if ((Updatable) entries.elementAt(i) == element) {
          entries.setElementAt(null, i);
        }
      }
      return;
    }
    int indexOf = list.entries.indexOf(element);
    if (indexOf >= 0) {
      list.entries.setElementAt(null, indexOf);
      list.dirty = true;
    }
  }


  /**
   * Play again, before the game is reset: the last game's placed tiles leave the board view, and
   * the board is shown at its normal size with no zoom to restore.
   */
  public static void resetView(GameScene scene) {
    detachRack(scene);
    Board.setLargeBoard(false, scene);
    scene.zoomPending = false;
  }


  /** Any key on a splash screen: the next tick opens the following page. */
  public static boolean handleSplashKey(int key, GameScene scene) {
    scene.expanded = true;
    return true;
  }

  /** Dialog 30, positive: the same game mode starts again on this board screen. */
  public static void restart(GameScene scene) {
    Board game = scene.board;
    Board.hideRacks(scene);
    resetView(scene);
    Board.setPhase(0, -666, game);
    Board.refreshPanel(scene);
    Board.invalidate(scene);
    game.newGame = true;
    // setPhase(0) leaves a fresh game at phase 0, which startBoard deals.
    Board.startBoard(scene);
  }

  /** Dialog 9, negative: leave the board for the in-game menu, as key 18 does. */
  public static void openMenu(GameScene scene) {
    Board.changeScene(18, scene);
  }

  /** Stops the shared player's channel when sound is the one bound to it, before sound is deallocated. */
  public static final void stopSound(Sound sound, Player2 shared) {
    if (shared.channel.current == sound) {
      stopSound(shared.channel);
    }
  }

  /** Vibration turned off: stops any vibration still running. */
  public static void stopVibration() {
    javax.microedition.lcdui.Display.getDisplay(app.host).vibrate(0);
  }

  /** Ends the held key's repeat. heldTime keeps how long it was held, which the soft keys read. */
  public static void stopKeyRepeat(GameScene scene) {
    scene.heldKey = 0;
  }
}
