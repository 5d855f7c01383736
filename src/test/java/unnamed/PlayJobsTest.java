/*
 * Plays whole games by pressing keys from the main menu, and then checks the game state that those
 * keys leave behind. The Harness helpers menu, page, keys, hold, until and humanTurn walk the
 * screens and wait for the game thread. newGame starts a game in one of the three player modes,
 * and setRack gives the player known letters. place and pass bundle the key runs that several
 * tests repeat. Tests that leave the board read the stored bytes back with record before they
 * resume the game.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs of a game on the board, driven by keys from the main menu. */
public class PlayJobsTest extends Harness {
  /** Places the focused rack tile at the cursor: board UI to rack UI (FIRE), then the left soft key. */
  void place() throws Exception {
    // Each call also moves the cursor one square right: the first tile lands on 7,7 and leaves the
    // cursor at 8. So repeated calls lay a word across.
    keys(FIRE, SOFT1);
  }

  /**
   * Passes through the rack popup. FIRE opens the rack only from an empty square, so the cursor
   * first leaves the letters the computer may have played on the centre.
   */
  void pass() throws Exception {
    Board grid = game().grid;
    while (!GameScene.isCellEmpty(grid.cursorPos[0], grid.cursorPos[1], grid)) keys(UP);
    // In the popup, UP picks the pass item, the first SOFT1 chooses it and the second confirms the
    // dialog that follows.
    keys(FIRE, STAR, UP, SOFT1, SOFT1);
  }

  @Test
  public void newGameInEachPlayerModeWithSetup() throws Exception {
    // Racks to count in each mode: two in modes 0 and 1, one in the solo mode 2.
    int[] seats = {2, 2, 1};
    for (int mode = 0; mode < 3; mode++) {
      if (mode > 0) {
        // Each later mode first leaves the board (page 16), goes back to the main menu (page 11)
        // and then to page 4.
        keys(SOFT2);
        page(16);
        keys(UP, FIRE); // Main menu
        page(11);
        keys(SOFT1);
        page(4);
      } else {
        menu();
      }
      keys(FIRE);
      page(5);
      // Pressing DOWN mode times on page 5 selects the mode's item.
      for (int i = 0; i < mode; i++) keys(DOWN);
      keys(FIRE);
      // Each mode has its own goal page: 18, 19 or 20.
      page(18 + mode);
      keys(DOWN); // the goal after the one chosen last: 75 points, 150 points, 8 turns
      keys(SOFT1);
      page(22);
      humanTurn();
      assertEquals(mode, game().playerMode);
      // One DOWN per round lands on goal index mode + 1, so round 2 gets 3, the 8-turn goal.
      assertEquals(mode + 1, game().extraBits);
      int tiles = Board.countTiles(game().tileBag);
      for (int i = 0; i < seats[mode]; i++) tiles += GameScene.countRackPieces(game().players[i]);
      // Square c is column c % 15, row c / 15. For example, c = 112 is the centre 7,7.
      for (int c = 0; c < 225; c++) tiles += GameScene.isCellEmpty(c % 15, c / 15, game().grid) ? 0 : 1;
      assertEquals("every tile is in the bag, a rack or on the board", 100, tiles);
      // The seat that is not moving is the computer (role 4) against a human and another human
      // (role 0) in a two-player game. Solo has no such seat.
      if (mode < 2) assertEquals("the other seat", mode == 0 ? 4 : 0, game().players[1 - game().current].role);
    }
  }

  @Test
  public void leavingTheBoardSavesAndTheGameResumes() throws Exception {
    menu();
    Board p = newGame(2);
    // Only the C is placed before leaving. X, Y and Z just fill the rack.
    setRack("CATSXYZ", p);
    place();
    keys(SOFT2);
    page(16);
    byte[] saved = record("w");
    assertNotNull("solo game saved in store w", saved);
    keys(UP, FIRE);
    page(11);
    keys(SOFT1);
    page(4);
    keys(FIRE);
    page(5);
    // Two DOWNs pick the solo mode. Because a solo game is stored, page 12 with its continue
    // choice appears instead of the goal page.
    keys(DOWN, DOWN, FIRE);
    page(12);
    keys(SOFT1); // continue
    page(22);
    until(() -> game().phase == 4 && player().turnState == 1, "the turn resumed in the rack");
    // The slot of the placed C shows as '.', and the C itself is still the first tile placed on
    // the grid.
    assertEquals(".ATSXYZ", letters(player().rack));
    assertEquals("C", letters(game().grid.rack).substring(0, 1));
  }

  @Test
  public void aSavedGameWithWordsResumesInAFreshStartWithItsLetterMasks() throws Exception {
    menu();
    newGame(0);
    Board grid = game().grid;
    // Passes and lets the computer move until a word covers the centre.
    while (GameScene.isCellEmpty(7, 7, grid)) {
      pass();
      humanTurn();
    }
    keys(SOFT2);
    page(16);
    byte[] saved = record("x");
    assertNotNull("game against the computer saved in store x", saved);
    int[][][] built = new int[2][15][];
    // Each row is cloned so that the copy keeps the values from before the restart.
    for (int k = 0; k < 2; k++) for (int x = 0; x < 15; x++) built[k][x] = grid.letterMasks[k][x].clone();
    // A new start of the program, in which no game was played: the word lists are not read yet.
    stop();
    start();
    // Puts the saved record into store x of the fresh start, so that continue finds it.
    GameScene.accessRecordStore(GameScene.toJoint("x"), saved, -1, true);
    menu();
    keys(FIRE);
    page(5);
    // The first mode item, against the computer, leads to the saved game of store x.
    keys(FIRE);
    page(12);
    keys(SOFT1); // continue
    page(22);
    until(() -> game().phase == 4 && player().turnState == 1, "the turn resumed in the rack");
    Board resumed = game().grid;
    assertFalse(GameScene.isCellEmpty(7, 7, resumed));
    // Table 1 belongs to the transposed board: its entry x, y is square y, x.
    for (int k = 0; k < 2; k++)
      for (int x = 0; x < 15; x++)
        for (int y = 0; y < 15; y++)
          if (GameScene.isCellEmpty(k == 0 ? x : y, k == 0 ? y : x, resumed))
            assertEquals("table " + k + " at " + x + "," + y, built[k][x][y], resumed.letterMasks[k][x][y]);
    Board cpu = game().players[1 - game().current];
    // FIRE is not needed: the turn resumed with the rack already in focus.
    keys(STAR, UP, SOFT1, SOFT1); // rack popup: pass
    until(() -> player() == cpu, "the computer's turn");
    humanTurn();
    // After its move the computer's rack is refilled to 7 tiles.
    assertEquals("the computer played on", 7, GameScene.countRackPieces(cpu));
  }

  @Test
  public void cursorMovesAndBoardZooms() throws Exception {
    menu();
    newGame(2);
    // The array itself is kept, so the checks below see each move. The cursor starts at 7,7, so
    // two RIGHTs and one DOWN give 9,8.
    short[] at = game().grid.cursorPos;
    keys(RIGHT, RIGHT, DOWN);
    assertEquals(9, at[0]);
    assertEquals(8, at[1]);
    keys(UP, UP, UP, UP, UP, UP, UP, UP, UP);
    // Nine UPs from row 8 would reach -1. The cursor stops at 0.
    assertEquals("clamped at the edge", 0, at[1]);
    // The '7' key toggles the zoomed board, and a second press undoes it.
    keys(FIRE, '7');
    assertTrue(scene().boardView.expanded);
    keys('7');
    assertFalse(scene().boardView.expanded);
  }

  @Test
  public void rackTilesMoveShuffleAndSort() throws Exception {
    menu();
    Board p = newGame(2);
    setRack("DCBAGFE", p);
    keys(FIRE);
    // FIRE moves the focus to the rack (state 2) with slot 0 selected.
    assertEquals(2, game().state);
    assertEquals(0, Board.findSelected(p));
    keys(RIGHT);
    assertEquals(1, Board.findSelected(p));
    // UP raises the selected C, RIGHT carries it past B, and DOWN sets it down.
    keys(UP, RIGHT, DOWN);
    assertEquals("raised C moved one slot right", "DBCAGFE", letters(p.rack));
    keys('3');
    // After a shuffle only the set of letters is fixed, so the letters are sorted before the
    // check.
    char[] shuffled = letters(p.rack).toCharArray();
    java.util.Arrays.sort(shuffled);
    assertEquals("ABCDEFG", new String(shuffled));
    keys('9');
    assertEquals("ABCDEFG", letters(p.rack));
  }

  @Test
  public void tilesArePlacedAndRecalledAndABlankTakesALetter() throws Exception {
    menu();
    Board p = newGame(2);
    Board grid = game().grid;
    setRack("C?TABDE", p);
    place();
    assertEquals("C", letters(grid.rack).substring(0, 1));
    // A blank on the rack shows in lower case.
    assertEquals(".aTABDE", letters(p.rack));
    assertEquals(8, grid.cursorPos[0]);
    place(); // the blank: cursor stays, the letter is chosen
    // Placing the blank opens the letter choice (state 5), starting at 'a'. The cursor has not
    // moved yet.
    assertEquals(5, game().state);
    keys(RIGHT);
    assertEquals("b", letters(grid.rack).substring(1, 2));
    keys(SOFT1);
    // Confirming the letter goes back to the board (state 3) and moves the cursor on to 9.
    assertEquals(3, game().state);
    assertEquals(9, grid.cursorPos[0]);
    keys(LEFT); // back onto the blank
    // SOFT1 on a tile placed this turn takes it back, so only the C stays.
    keys(SOFT1);
    assertEquals("one tile taken back", 1, GameScene.activeSlotCount(grid));
    // Holding FIRE for 2300 ms takes back every placed tile.
    hold(FIRE, 2300);
    assertEquals("all taken back", 0, GameScene.activeSlotCount(grid));
    assertEquals(7, GameScene.countRackPieces(p));
  }

  @Test
  public void exchangeAndPass() throws Exception {
    menu();
    Board p = newGame(2);
    setRack("QQQABCD", p);
    // scoreTable counts the tiles left per letter, and index 16 is Q. The change is made under the
    // lock.
    locked(() -> game().tileBag.scoreTable[16] = 0); // no Q left to draw
    keys(FIRE, STAR, DOWN, DOWN, SOFT1); // rack popup: exchange
    assertEquals(23, game().base);
    keys(SOFT1);
    assertEquals(3, p.turnState);
    // Slot 0 holds a Q, so exactly one Q is exchanged.
    keys(UP, SOFT1); // mark slot 0, confirm
    assertEquals(25, game().base);
    int bag = Board.countTiles(game().tileBag);
    keys(SOFT1);
    humanTurn();
    // One tile went out and one came back, so the bag size is unchanged.
    assertEquals(bag, Board.countTiles(game().tileBag));
    assertEquals(7, GameScene.countRackPieces(p));
    // No Q was left to draw, so the rack keeps exactly two of its three Qs.
    assertEquals("one Q went back", 2, letters(p.rack).replaceAll("[^Q]", "").length());
    assertEquals(1, game().tileBag.scoreTable[16]);
    keys(FIRE, STAR, UP, SOFT1); // rack popup: pass
    assertEquals(26, game().base);
    keys(SOFT1);
    until(() -> game().phase >= 9, "a pass ends a solo game");
    // chosenTile counts scoreless turns: the exchange and the pass make 2.
    assertEquals(2, game().chosenTile);
  }

  @Test
  public void submittedWordIsScoredOrRefused() throws Exception {
    menu();
    Board p = newGame(2);
    setRack("TCAXYZE", p);
    place();
    // T then C lays "TC" across the centre, a word that is not known.
    place();
    keys(POUND);
    until(() -> game().base == 8, "dialog: unknown word");
    assertEquals(6, p.turnState);
    keys(SOFT1);
    hold(FIRE, 2300);
    // Recalling the tiles leaves the cursor at 9, so two LEFTs return it to 7.
    keys(LEFT, LEFT);
    setRack("CATXYZE", p);
    place();
    place();
    place();
    keys(POUND);
    // C 3 + A 1 + T 1 = 5, doubled on the centre to 10.
    until(() -> p.score == 10, "CAT on the centre double word");
    humanTurn();
    assertEquals(7, GameScene.countRackPieces(p));
    // On the C played before, the left soft key is hidden and neither it nor FIRE drops a tile.
    while (game().grid.cursorPos[0] > 7) keys(LEFT);
    while (game().grid.cursorPos[0] < 7) keys(RIGHT);
    // SOFT1, SOFT1, FIRE and SOFT1 are all pressed on the fixed C (cell byte 2).
    keys(SOFT1, SOFT1, FIRE, SOFT1);
    assertEquals("the C stays", 2, Board.getCellByte(7, 7, game().grid));
    assertEquals(0, GameScene.activeSlotCount(game().grid));
    assertEquals(7, GameScene.countRackPieces(p));
    assertEquals(10, p.score);
  }

  @Test
  public void computerPlaysItsTurn() throws Exception {
    menu();
    Board me = newGame(0);
    Board cpu = game().players[1 - game().current];
    assertEquals(4, cpu.role);
    pass();
    until(() -> player() == cpu, "the computer's turn");
    // Waits, with the longer limit of 100, for the turn to come back or for a dialog (state 1).
    until(() -> player() == me || game().state == 1, "the computer's move", 100);
    if (player() == cpu) {
      // Dialogs 2 and 3 report a pass or an exchange.
      assertTrue("dialog: the computer passed or exchanged", game().base == 2 || game().base == 3);
    } else {
      assertTrue("the computer's word scored", cpu.score > 0);
    }
    assertSame(me, humanTurn());
    assertEquals(7, GameScene.countRackPieces(cpu));
  }

  @Test
  public void twoPlayersHandOverEachTurn() throws Exception {
    menu();
    Board first = newGame(1);
    pass();
    // The current player has already changed when dialog 11 asks for the hand-over.
    until(() -> game().state == 1 && game().base == 11, "hand-over dialog");
    assertNotSame(first, player());
    keys(SOFT1);
    Board second = humanTurn();
    assertNotSame(first, second);
    // The pass counts as one scoreless turn.
    assertEquals(1, game().chosenTile);
  }

  @Test
  public void gameEndDeductsRacksAndShowsTheResult() throws Exception {
    menu();
    Board p = newGame(0);
    locked(() -> cursor.requests[4] = true); // the game's own "end now" request
    // Four empty slots leave A, B and C as the only tiles to deduct.
    setRack("ABC....", p);
    pass(); // the turn ends, the game ends
    until(() -> game().phase >= 9, "game over");
    // Steps through the end screens with up to 12 SOFT1 presses, 800 ms apart, until phase 13.
    for (int i = 0; i < 12 && game().phase < 13; i++) {
      keys(SOFT1);
      Thread.sleep(800);
    }
    until(() -> game().phase >= 13, "results");
    assertEquals("A 1 + B 3 + C 3 deducted", -7, p.score);
    // The result dialogs are numbered 18 to 20.
    assertTrue(game().base >= 18 && game().base <= 20);
  }
}
