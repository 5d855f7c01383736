package unnamed;

import ca.jamdat.flight.J2MEApp;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.Timeout;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the real MIDlet in MicroEmulator 2.0.4 headless, in this JVM: org.microemu.app.Headless
 * with "--rms memory" (nothing persists between tests) and "--appclassloader system", so the
 * MIDlet and the test share the classes of package unnamed and their statics. Keys go through
 * MicroEmulator's display, as the device sends them; state is read from GameScene.app.
 */
public abstract class Harness {
  /** Key codes of MicroEmulator's default device. */
  public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7,
      STAR = Canvas.KEY_STAR, POUND = Canvas.KEY_POUND;

  static {
    // The game opens its packages with System.out.getClass().getResourceAsStream. MicroEmulator's
    // own class loader turns that call into a look-up on the MIDlet's class path; with the system
    // class loader, a PrintStream class of this class path does the same.
    System.setOut(new PrintStream(System.out, true) {});
  }

  public J2MEApp midlet;
  public Cursor cursor;

  /** Every test ends within two minutes. */
  @Rule
  public Timeout timeout = Timeout.seconds(120);

  @Before
  public void start() throws Exception {
    // A fresh JVM per run on the device: the lock of a MIDlet that exited holding it is cleared.
    if (GameScene.lockCounts != null) GameScene.lockCounts[0] = GameScene.lockCounts[1] = 0;
    GameScene.app = null;
    File jad = new File("target/test-program.jad");
    String text = new String(Files.readAllBytes(new File("src/main/jad/program.jad").toPath()), "UTF-8");
    text = text.replace("@NAME@", "program").replace("@VENDOR@", "unnamed").replace("@VERSION@", "1.16.33")
        .replace("@CLASS@", "ca.jamdat.flight.J2MEApp").replace("@JAR@", "program.jar").replace("@SIZE@", "0");
    Files.write(jad.toPath(), text.getBytes("UTF-8"));
    org.microemu.app.Headless.main(new String[] {"--quiet", "--rms", "memory", "--appclassloader", "system",
        "ca.jamdat.flight.J2MEApp", "--propertiesjad", jad.getPath()});
    until(() -> GameScene.app != null, "startApp");
    midlet = GameScene.midlet;
    cursor = GameScene.app.cursor;
  }

  @After
  public void stop() throws Exception {
    if (midlet != null) {
      midlet.exiting = true;
      midlet.appThread.join(2000);
    }
  }

  /** Waits at most 10 s for the condition, read on the test thread. */
  public void until(Callable<Boolean> ok, String what) throws Exception {
    until(ok, what, 10);
  }

  public void until(Callable<Boolean> ok, String what, int seconds) throws Exception {
    for (int i = 0; i < seconds * 100; i++) {
      if (ok.call()) return;
      Thread.sleep(10);
    }
    throw new AssertionError("timed out waiting for " + what + "; " + describe());
  }

  /** The page, game phase, UI state, dialog, current player and its turn state, for failures. */
  public String describe() {
    Board g = cursor == null ? null : cursor.board;
    String s = "page " + (scene() == null ? -1 : scene().page) + " stage " + (cursor == null ? -1 : cursor.transition);
    if (g != null && g.players != null && g.current >= 0 && g.current < g.players.length && player() != null) {
      s += ", game mode " + g.playerMode + " phase " + g.phase + " state " + g.state + " dialog " + g.base
          + " current " + g.current + " turnState " + player().turnState + " rack " + letters(player().rack);
    }
    return s;
  }

  /** The scene on show. */
  public GameScene scene() {
    return cursor.currentScene;
  }

  /** Waits until page n is on show and built, and returns its scene. */
  public GameScene page(int n) throws Exception {
    until(() -> scene() != null && scene().page == n && cursor.transition == 0 && !scene().closing,
        "page " + n + " (at " + (scene() == null ? -1 : scene().page) + ")");
    Thread.sleep(100);
    return scene();
  }

  /** Skips the splash pages with a key each and waits for the main menu. */
  public GameScene menu() throws Exception {
    page(0); keys(FIRE);
    page(1); keys(FIRE);
    page(3); keys(FIRE);
    return page(4);
  }

  /** The selected entry of the page's menu list. */
  public int selected() {
    return ((Bag) scene().menu).selectedIndex;
  }

  /** The game model. */
  public Board game() {
    return cursor.board;
  }

  /** The player whose turn it is. */
  public Board player() {
    return game().players[game().current];
  }

  /** Runs r on this thread while the application thread is held off. */
  public static void locked(Runnable r) {
    GameScene.acquireLock();
    try {
      r.run();
    } finally {
      GameScene.releaseLock();
    }
  }

  /**
   * Waits until a human player may move on the board (UI state 3), and returns that player. The
   * dialog telling of the computer's pass or exchange (2, 3) is closed with the left soft key.
   */
  public Board humanTurn() throws Exception {
    until(() -> {
      if (game().state == 1 && (game().base == 2 || game().base == 3)) keys(SOFT1);
      return game().phase == 4 && game().state == 3 && player().role != 4 && player().turnState == 2;
    }, "a human turn", 60);
    return player();
  }

  /** From the main menu: Play, the player mode, Start on its setup page, then the board. */
  public Board newGame(int mode) throws Exception {
    keys(FIRE);
    page(5);
    for (int i = 0; i < mode; i++) keys(DOWN);
    keys(FIRE);
    page(18 + mode);
    keys(SOFT1);
    page(22);
    return humanTurn();
  }

  /** Letters as text: A-Z, a blank as its lower-case letter, an empty slot as '.'. */
  public static String letters(Piece[] tiles) {
    StringBuilder b = new StringBuilder();
    for (Piece t : tiles) b.append(t.letter == 32 ? '.' : (t.letter & 64) != 0 ? (char) ('a' + (t.letter & 31)) : (char) ('A' + t.letter));
    return b.toString();
  }

  /** Puts these letters (A-Z, '?' a blank) in the player's rack slots 0.., the rest empty. */
  public static void setRack(String text, Board player) {
    locked(() -> {
      for (int i = 0; i < 7; i++) {
        char c = i < text.length() ? text.charAt(i) : '.';
        player.rack[i].letter = (byte) (c == '.' ? 32 : c == '?' ? 64 : c - 'A');
      }
    });
  }

  /** The one record of store name, or null. */
  public static byte[] record(String name) {
    return GameScene.accessRecordStore(GameScene.toJoint(name), null, 0, false);
  }

  /** Presses and releases each key, three frames apart. */
  public void keys(int... codes) throws Exception {
    for (int c : codes) hold(c, 150);
  }

  /** Holds a key down for ms milliseconds. */
  public void hold(int code, int ms) throws Exception {
    DisplayAccess d = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    d.keyPressed(code);
    Thread.sleep(ms);
    d.keyReleased(code);
    Thread.sleep(150);
  }
}
