/*
 * Checks the rules by calling the static routines of Board and GameScene on the state of a solo
 * game built through the menu, using reflection to reach routines by name. solo takes the game
 * lock so that the application thread leaves the state alone, and stop releases it. lay sets out
 * words either as tiles placed this turn or as letters already fixed on the board. outcome and
 * score then judge the placed tiles. Further tests cover the dictionaries, the bag, the end of a
 * game, saved records and the package reader.
 */
package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import org.junit.After;
import org.junit.Test;

/**
 * The rules the jobs rest on, checked by calling the game's routines on the state of a solo game
 * started through the menu (grid, bag, dictionaries and players as the program builds them).
 */
public class RulesTest extends Harness {
  /**
   * Both are set only by solo. A non-null game tells stop that the lock is held.
   */
  Board game, grid;

  /** Calls the static routine name of Board (or GameScene) with these arguments. */
  static Object call(String name, Object... args) throws Exception {
    for (Class<?> c : new Class<?>[] {Board.class, GameScene.class}) {
      for (Method m : c.getDeclaredMethods()) {
        // The first method that matches both name and argument count wins, and Board is searched
        // before GameScene. Overloads with equal counts are not told apart.
        if (m.getName().equals(name) && m.getParameterCount() == args.length) {
          m.setAccessible(true);
          // Static call, so the receiver is null. Boxed arguments must match the parameter types,
          // which is why letters are passed as bytes.
          return m.invoke(null, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  /** A solo game on an empty board, the application thread held off until the test ends. */
  void solo() throws Exception {
    menu();
    newGame(2);
    // Held until stop, so the game thread cannot move while the test changes the board.
    GameScene.acquireLock();
    game = game();
    grid = game.grid;
    GameScene.clearBoard(grid);
  }

  @After
  @Override
  public void stop() throws Exception {
    // Only a test that ran solo took the lock.
    if (game != null) GameScene.releaseLock();
    super.stop();
  }

  /** Lays word from x, y (across or down): placed tiles, or letters already on the board. */
  void lay(String word, int x, int y, boolean across, boolean placed) throws Exception {
    // Drops the tiles placed by the previous lay, so each check sees only this word's placed
    // tiles. Fixed letters stay on the board.
    GameScene.clearRack(false, grid);
    for (char ch : word.toCharArray()) {
      byte letter = (byte) (ch - 'A');
      if (placed) call("addPiece", letter, x, y, grid);
      else grid.cells[x][y] = GameScene.cellValue(letter, x, y, grid);
      if (across) x++; else y++;
    }
  }

  int outcome() throws Exception {
    return (Integer) call("chooseOutcome", grid);
  }

  int score() throws Exception {
    return (Integer) call("scoreMove", grid);
  }

  static byte[] word(String w) {
    // Lower-case letters become 0-based codes followed by 32. For example, "cat" gives {2, 0, 19,
    // 32}.
    byte[] b = new byte[w.length() + 1];
    for (int i = 0; i < w.length(); i++) b[i] = (byte) (w.charAt(i) - 'a');
    b[w.length()] = 32;
    return b;
  }

  @Test
  public void placementRules() throws Exception {
    solo();
    lay("CAT", 6, 6, true, true);
    // Outcome codes used below: 0 valid, 1 off the centre, 2 not connected, 3 not in one line or
    // with a gap, 4 a single tile on the centre, 5 unknown word.
    assertEquals("first word off the centre", 1, outcome());
    lay("CAT", 7, 7, true, true);
    assertEquals("CAT across the centre", 0, outcome());
    lay("A", 7, 7, true, true);
    assertEquals("one tile on the centre", 4, outcome());
    lay("TCA", 6, 7, true, true);
    assertEquals("unknown word", 5, outcome());
    // Fixes CAT on row 7 from 6 to 8, so later words are no longer first moves.
    lay("CAT", 6, 7, true, false);
    lay("DOG", 0, 0, true, true);
    assertEquals("not connected", 2, outcome());
    lay("S", 9, 7, true, true);
    assertEquals("CATS", 0, outcome());
    GameScene.clearRack(false, grid);
    // Byte 0 is A. The squares 9,7 and 10,8 are diagonal to each other.
    call("addPiece", (byte) 0, 9, 7, grid);
    call("addPiece", (byte) 0, 10, 8, grid);
    assertEquals("not in one line", 3, outcome());
    GameScene.clearRack(false, grid);
    call("addPiece", (byte) 18, 9, 7, grid);
    // Byte 18 is S. Square 10,7 is left empty between the two tiles.
    call("addPiece", (byte) 18, 11, 7, grid);
    assertEquals("a gap in the line", 3, outcome());
  }

  @Test
  public void scoring() throws Exception {
    solo();
    lay("CAT", 6, 7, true, true);
    assertEquals("centre double word: (3+1+1)*2", 10, score());
    lay("AX", 5, 5, true, true);
    assertEquals("triple letter under A: 3+8", 11, score());
    lay("AX", 0, 0, true, true);
    assertEquals("triple word at the corner: (1+8)*3", 27, score());
    // A1 + B3 + C3 + D2 + E1 + F4 + G2 = 16. The word covers the centre, so it is doubled to 32,
    // plus 50 for using all seven tiles.
    lay("ABCDEFG", 4, 7, true, true);
    assertEquals("seven tiles: 16*2 + 50", 82, score());
    lay("CAT", 6, 7, true, false);
    // AT lies under the A and T of CAT, which is fixed from 6,7.
    lay("AT", 7, 8, true, true);
    assertEquals("AT (1+1*2) with cross words AA (2) and TT (1+1*2)", 8, score());
  }

  @Test
  public void dictionaryLookups() throws Exception {
    solo();
    assertTrue((Boolean) call("checkPath", word("cat"), game.mainDictionary));
    assertFalse((Boolean) call("checkPath", word("tca"), game.mainDictionary));
    assertFalse("prefix of a word only", (Boolean) call("checkPath", word("ca"), game.mainDictionary));
    assertTrue((Boolean) call("checkPath", word("abacus"), game.extraDictionary));
    assertFalse((Boolean) call("checkPath", word("abacus"), game.mainDictionary));
    assertTrue((Boolean) call("checkPath", word("xi"), game.humanDictionary));
    lay("XI", 7, 7, true, true);
    assertEquals("a player may use the alternate dictionary", 0, outcome());
    // ABACUS is found only in the extra dictionary, yet the move is accepted.
    lay("ABACUS", 7, 7, false, true);
    assertEquals("and the 6-letter one", 0, outcome());
  }

  @Test
  public void bagDrawAndExchange() throws Exception {
    solo();
    Board bag = game.tileBag, p = game.players[0];
    int[] left = new int[27];
    // Index 26 counts blanks.
    for (int i = 0; i < 27; i++) left[i] = bag.scoreTable[i];
    int n = Board.countTiles(bag);
    for (int i = 0; i < n; i++) {
      byte t = (Byte) call("nextLetter", bag);
      // A drawn byte with bit 64 set is a blank.
      left[(t & 64) != 0 ? 26 : t]--;
    }
    assertEquals(0, Board.countTiles(bag));
    for (int i = 0; i < 27; i++) assertEquals("letter " + i + " drawn as often as it was in the bag", 0, left[i]);
    bag.scoreTable[16] = 1; // one Q left
    setRack("ABCDEFG", p);
    p.rack[0].selected = p.rack[2].selected = true;
    // Code 23, the exchange, takes the marked slots 0 and 2 (A and C) off the rack.
    call("checkBoard", 23, 0, p);
    assertEquals("BDEFG", letters(p.rack).replace(".", ""));
    // The bag holds only the single Q, so the draw adds exactly that.
    Board.fillFromBag(p);
    assertEquals("BDEFGQ", letters(p.rack).replace(".", ""));
    // Code 18 puts the exchanged A and C into the bag only after the draw, so the player cannot
    // draw them back.
    call("checkBoard", 18, 0, p);
    assertEquals("A and C went back to the bag after the draw", 2, Board.countTiles(bag));
    assertEquals(1, bag.scoreTable[0]);
    assertEquals(1, bag.scoreTable[2]);
  }

  @Test
  public void gameEndsOnItsGoalOrSixScorelessTurns() throws Exception {
    solo();
    // Goal index 1 ends the game at 75 points, and index 3 after 8 turns. Index 0 sets no goal,
    // which leaves the scoreless-turn rule.
    game.extraBits = 1;
    game.players[0].score = 74;
    assertFalse((Boolean) call("checkCriticalPosition", game));
    game.players[0].score = 75;
    assertTrue("goal 75 reached", (Boolean) call("checkCriticalPosition", game));
    game.extraBits = 3;
    game.counter = 7;
    assertFalse((Boolean) call("checkCriticalPosition", game));
    game.counter = 8;
    assertTrue("8 turns played", (Boolean) call("checkCriticalPosition", game));
    game.extraBits = 0;
    game.chosenTile = 5;
    assertFalse((Boolean) call("checkCriticalPosition", game));
    game.chosenTile = 6;
    assertTrue("six scoreless turns", (Boolean) call("checkCriticalPosition", game));
    game.chosenTile = 0;
    // An empty rack ends the game whatever the goal.
    setRack(".......", game.players[0]);
    assertTrue("a rack is empty", (Boolean) call("checkCriticalPosition", game));
  }

  @Test
  public void recordsCarryCrc32AndVersion() throws Exception {
    byte[] digits = "123456789".getBytes("US-ASCII");
    // 0xCBF43926 is the standard CRC-32 check value of "123456789".
    assertEquals(0xCBF43926L, Board.crc32(digits, 0, 9) & 0xFFFFFFFFL);
    solo();
    game.players[0].score = 99;
    // Store 3 is written as record w.
    Board.saveData(3, cursor);
    byte[] saved = record("w");
    game.players[0].score = 0;
    Board.readSettings(3, cursor);
    assertEquals("read back", 99, game.players[0].score);
    game.players[0].score = 0;
    byte[] damaged = saved.clone();
    // Flipping a single bit is enough for the CRC to no longer match.
    damaged[damaged.length - 3] ^= 1;
    GameScene.accessRecordStore(GameScene.toJoint("w"), damaged, -1, true);
    Board.readSettings(3, cursor);
    assertEquals("a damaged record is refused", 0, game.players[0].score);
    byte[] newer = saved.clone();
    // Byte 7 holds the version. The CRC over bytes 4 to the end is then recomputed, so that only
    // the version differs.
    newer[7] = 7; // version 7
    int crc = (int) Board.crc32(newer, 4, newer.length - 4);
    // The CRC is stored big-endian in bytes 0 to 3: i = 0 takes bits 31 to 24.
    for (int i = 0; i < 4; i++) newer[i] = (byte) (crc >>> (24 - 8 * i));
    GameScene.accessRecordStore(GameScene.toJoint("w"), newer, -1, true);
    Board.readSettings(3, cursor);
    assertEquals("another version is refused", 0, game.players[0].score);
  }

  @Test
  public void packageReaderResolvesReferencesAndImports() throws Exception {
    menu();
    Reader menu = cursor.packages[21], fonts = cursor.packages[17], images = cursor.packages[8];
    assertEquals(6, menu.status);
    assertArrayEquals("imports in order", new Reader[] {images, fonts, cursor.packages[15], cursor.packages[10]},
        java.util.Arrays.copyOf(menu.imports, menu.importCount));
    // Exports 5 and 6 of package 17 are the two fonts the menu texts use.
    Dict normal = (Dict) fonts.exports[5], bright = (Dict) fonts.exports[6];
    int normalUses = 0, brightUses = 0;
    for (Object o : menu.objects) {
      if (o instanceof TextBlock) {
        normalUses += ((TextBlock) o).font == normal ? 1 : 0;
        brightUses += ((TextBlock) o).font == bright ? 1 : 0;
      }
    }
    assertEquals("title, 7 items, 2 soft key labels: all in a font of package 17", 10, normalUses + brightUses);
    assertTrue("the title", brightUses >= 1);
    Bag root = (Bag) Board.objectAt(0, menu);
    // The parent of object 1 is the very same Bag as object 0, so references inside the package
    // resolve to shared objects.
    assertSame("own references: @root", root, ((Drawable) Board.objectAt(1, menu)).parent);
  }
}
