/*
 * Drives the running MIDlet through its menu pages with real key presses and checks which page is
 * on show, the page stack depth, the list selection and what is written to the settings record.
 * Each test starts at the splash pages, usually through menu(), and tests of saved state read the
 * record back into a fresh Cursor with Board.readSettings.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs of the pages around the game: splash, menus, options, scores, about, more games, dialogs, host. */
public class MenuJobsTest extends Harness {
  @Test
  public void splashPagesLeadToTheMainMenu() throws Exception {
    page(0);
    page(1); // after its 2.5 s, with no key
    // Any key passes page 3's predecessor; '5' works as a key code because it equals
    // Canvas.KEY_NUM5.
    keys('5');
    page(3);
    keys(FIRE);
    page(4);
    assertEquals("the menu is the root of the page stack", 0, cursor.pageDepth);
  }

  @Test
  public void menuSelectionWrapsAndBackReturns() throws Exception {
    menu();
    assertEquals(0, selected());
    keys(DOWN, DOWN);
    assertEquals(2, selected());
    keys(UP, UP, UP);
    // From 2, three UPs go to 1, 0 and then wrap to 6, the last of seven entries.
    assertEquals("wraps to the last item", 6, selected());
    // DOWN from 6 wraps back to entry 0, Play, which opens setup page 5.
    keys(DOWN, FIRE);
    page(5);
    assertEquals(1, cursor.pageDepth);
    keys(SOFT2);
    page(4);
    assertEquals(0, cursor.pageDepth);
  }

  @Test
  public void tipsPageComesBeforeTheBoardWhenTipsAreOn() throws Exception {
    menu();
    keys(DOWN, FIRE);
    page(15);
    // The fourth entry of the options list switches tips; the assert shows it ends up on.
    keys(DOWN, DOWN, DOWN, FIRE);
    assertTrue(cursor.tipsOn);
    keys(SOFT2);
    page(4);
    keys(FIRE);
    page(5);
    keys(FIRE);
    page(18);
    // With tips on, Start on setup page 18 shows tips page 21 before board page 22.
    keys(SOFT1);
    page(21);
    keys(FIRE);
    page(22);
  }

  @Test
  public void optionsAreSaved() throws Exception {
    menu();
    keys(DOWN, FIRE);
    page(15);
    boolean sound = cursor.soundOn, vibrate = cursor.vibrationOn;
    // FIRE flips the first entry, sound; two DOWNs and FIRE flip the third, vibration.
    keys(FIRE, DOWN, DOWN, FIRE);
    assertEquals(!sound, cursor.soundOn);
    assertEquals(!vibrate, cursor.vibrationOn);
    keys(SOFT2);
    page(4);
    // readSettings fills the given Cursor's scores and bestWords, so both arrays must exist first.
    Cursor read = new Cursor();
    read.scores = new int[9];
    read.bestWords = new Joint[] {new Joint(), new Joint(), new Joint()};
    Board.readSettings(0, read);
    assertEquals(!sound, read.soundOn);
    assertEquals(!vibrate, read.vibrationOn);
  }

  @Test
  public void highScoresShowAndReset() throws Exception {
    menu();
    locked(() -> {
      cursor.scores[0] = 40; // best game against the computer
      Board.saveData(0, cursor);
    });
    keys(DOWN, DOWN, FIRE);
    GameScene scores = page(17);
    // Object 7 of the scores page's package is the text showing scores[0].
    assertEquals("40", GameScene.toJavaString(((TextBlock) Board.objectAt(7, scores.reader)).text));
    keys(SOFT1);
    page(14);
    keys(SOFT1);
    scores = page(17);
    assertEquals("0", GameScene.toJavaString(((TextBlock) Board.objectAt(7, scores.reader)).text));
    Cursor read = new Cursor();
    read.scores = new int[9];
    read.bestWords = new Joint[] {new Joint(), new Joint(), new Joint()};
    Board.readSettings(0, read);
    assertEquals("the reset is saved", 0, read.scores[0]);
  }

  @Test
  public void aboutShowsTheVersion() throws Exception {
    menu();
    keys(DOWN, DOWN, DOWN, DOWN, FIRE);
    GameScene about = page(6);
    TextBlock version = (TextBlock) Board.objectAt(4, about.reader);
    assertEquals("1.16.33", GameScene.toJavaString(version.text));
    keys(SOFT2);
    page(4);
  }

  @Test
  public void moreGamesOpensTheAddressAndExits() throws Exception {
    menu();
    // Two UPs from entry 0 wrap to entry 5, which opens page 13.
    keys(UP, UP, FIRE);
    page(13);
    keys(SOFT1);
    until(() -> midlet.exiting, "exit");
    assertTrue(midlet.useWap);
    assertEquals("http://localhost/", midlet.moreGamesUrl);
    assertNotNull("settings saved on exit", record("z"));
  }

  @Test
  public void helpDialogOpensAndCloses() throws Exception {
    menu();
    keys(DOWN, DOWN, DOWN, FIRE);
    page(7);
    keys(FIRE);
    page(9);
    keys(SOFT2);
    page(7);
    keys(SOFT2);
    page(4);
  }

  @Test
  public void exitSavesTheSettings() throws Exception {
    menu();
    assertNull(record("z"));
    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
    assertTrue(midlet.exiting);
    // Checked at once with no wait, so the record is written before destroyApp returns.
    assertNotNull(record("z"));
  }

  @Test
  public void pauseAndResume() throws Exception {
    page(0);
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    until(() -> cursor.paused, "pause");
    // Three seconds outlasts the splash timer, so only the pause keeps page 0 on show.
    Thread.sleep(3000);
    assertEquals("splash page 0 outlasts its 2.5 s while paused", 0, scene().page);
    MIDletBridge.getMIDletAccess(midlet).startApp();
    until(() -> !cursor.paused, "resume");
    page(1);
    keys(FIRE);
    page(3);
    keys(FIRE);
    page(4);
    // Menu keys still work after the resume.
    keys(DOWN);
    assertEquals(1, selected());
  }
}
