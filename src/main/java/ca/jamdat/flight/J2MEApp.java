package ca.jamdat.flight;

import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import unnamed.AppContext;
import unnamed.Board;
import unnamed.Canvas2;
import unnamed.Cursor;
import unnamed.GameScene;
import unnamed.GraphicsCanvas;
import unnamed.Joint;
import unnamed.Player2;
import unnamed.Reader;
import unnamed.Writer;

/** The MIDlet: a full-screen canvas for keys and painting, and the application thread. */
public class J2MEApp extends MIDlet implements Runnable {
  /** The application thread; all scene code runs on it. */
  public Thread appThread;
  /** Posted events, value in the low 32 bits and type in the high 32; also the queue's monitor. */
  public long[] eventQueue = new long[64];
  public int eventCount;
  public int lastEventType;
  /** Set while hidden or paused (event type 2), and while shown again (event type 4). */
  public boolean hidden;
  public boolean visible;
  public boolean exiting;
  public boolean useWap;
  public String moreGamesUrl;
  public Screen screen;

  /** Event types on the queue besides 2 and 4. */
  static final int PRESS = 0;
  static final int RELEASE = 1;
  static final long FRAME_MS = 50;

  protected void startApp() {
    // Resumed after pauseApp: the screen is still current. Setting it again would make the host
    // post a hideNotify for it after the showNotify, leaving the game marked hidden.
    if (appThread != null) {
      setShown(true);
      return;
    }
    screen = new Screen();
    GameScene.midlet = this;
    appThread = new Thread(this);
    GameScene.acquireLock();
    AppContext app = new AppContext();
    app.host = this;
    app.loadQueue = new Vector();
    app.seed = (int) System.currentTimeMillis();
    GameScene.app = app;
    GraphicsCanvas canvas = new GraphicsCanvas();
    canvas.bounds = new short[] {0, 0, (short) screen.getWidth(), (short) screen.getHeight()};
    GameScene.canvas = canvas;
    Cursor cursor = Board.createCursor();
    GameScene.rootCursor = cursor;
    cursor.board = new Board(2);
    cursor.packages = new Reader[30];
    cursor.pageStack = new int[24];
    cursor.pageDepth = -1;
    cursor.scores = new int[9];
    cursor.bestWords = new Joint[] {new Joint(), new Joint(), new Joint()};
    // The cursor's player keeps the sounds by id and plays them on the shared player's channel;
    // the shared player's own table is the prefetch cache.
    cursor.soundPlayer = new Player2(0);
    cursor.soundPlayer.channel = GameScene.sharedPlayer().channel;
    cursor.soundPlayer.owner = cursor;
    // Sounds 0 and 1 (the sound and music previews, also the result jingle and the menu loop)
    // come from package 15, which every menu screen imports.
    GameScene.loadSounds(Board.loadNode(15, false, cursor), 0, 2, 0, cursor.soundPlayer);
    Board.readSettings(0, cursor);
    Board.openPage(0, cursor);
    GameScene.releaseLock();
    Display.getDisplay(this).setCurrent(screen);
    appThread.start();
  }

  protected void pauseApp() {
    setShown(false);
  }

  protected void destroyApp(boolean unconditional) {
    // exitApp ends in notifyDestroyed, after which the host may call destroyApp once more.
    if (!exiting) {
      GameScene.acquireLock();
      Board.exitApp(this);
      GameScene.releaseLock();
    }
  }

  /** Keeps the one flag of the current state and queues it, as GameScene does after a scene build. */
  void setShown(boolean shown) {
    synchronized (eventQueue) {
      hidden = !shown;
      visible = shown;
      GameScene.postEvent(-1, shown ? 4 : 2, this);
    }
  }

  public void run() {
    Cursor cursor = GameScene.app.cursor;
    long[] events = new long[eventQueue.length];
    Writer clock = new Writer();
    clock.lastTime = System.currentTimeMillis();
    while (!exiting) {
      long start = System.currentTimeMillis();
      int count;
      synchronized (eventQueue) {
        count = eventCount;
        System.arraycopy(eventQueue, 0, events, 0, count);
        eventCount = 0;
      }
      GameScene.acquireLock();
      for (int i = 0; i < count; i++) {
        int value = (int) events[i];
        switch ((int) (events[i] >>> 32)) {
          case PRESS:
            Board.setActiveKey(GameScene.mapKey(value), false, cursor);
            break;
          case RELEASE:
            Board.setActiveKey(GameScene.mapKey(value), true, cursor);
            break;
          case 2:
            Board.setPaused(true, cursor);
            break;
          case 4:
            Board.setPaused(false, cursor);
            break;
          default:
            break;
        }
      }
      // While paused the clock stands still; the paused time is not counted as a frame.
      if (cursor.paused) {
        clock.lastTime = System.currentTimeMillis();
      } else {
        Board.advanceTimer(System.currentTimeMillis(), clock);
      }
      Vector queue = GameScene.app.loadQueue;
      if (!queue.isEmpty()) {
        Reader reader = (Reader) queue.elementAt(0);
        queue.removeElementAt(0);
        Board.loadNow(reader);
      }
      // Stage 2 (a page opened) ends once the new scene is built; stage 1 (back to the scene
      // below) at once.
      if (cursor.transition != 0) {
        GameScene target = cursor.currentScene;
        if (cursor.transition == 1) {
          target = target.previousScene;
        }
        if (target.contentBag != null) {
          Board.finishTransition(target);
        }
      }
      Canvas2 canvas = GameScene.canvas;
      for (int i = 0; i < canvas.count; i++) {
        screen.repaint(canvas.xs[i], canvas.ys[i], canvas.ws[i], canvas.hs[i]);
      }
      canvas.count = 0;
      GameScene.releaseLock();
      screen.serviceRepaints();
      long wait = start + FRAME_MS - System.currentTimeMillis();
      if (wait > 0) {
        synchronized (eventQueue) {
          try {
            eventQueue.wait(wait);
          } catch (InterruptedException ignored) {}
        }
      }
    }
  }

  /** Full-screen canvas: posts key presses and releases, and paints the root cursor's tree. */
  public class Screen extends Canvas {
    Screen() {
      setFullScreenMode(true);
    }

    /** Soft keys become the codes mapKey knows; other negative codes become game actions. */
    int rawKey(int keyCode) {
      switch (keyCode) {
        case -6:
          return -9996;
        case -7:
          return -9997;
        case -8:
          return 9998;
        default:
          return keyCode < 0 ? getGameAction(keyCode) : keyCode;
      }
    }

    protected void keyPressed(int keyCode) {
      GameScene.postEvent(rawKey(keyCode), PRESS, J2MEApp.this);
    }

    protected void keyReleased(int keyCode) {
      GameScene.postEvent(rawKey(keyCode), RELEASE, J2MEApp.this);
    }

    protected void hideNotify() {
      setShown(false);
    }

    protected void showNotify() {
      setShown(true);
    }

    protected void paint(Graphics g) {
      GameScene.acquireLock();
      GraphicsCanvas target = (GraphicsCanvas) GameScene.canvas;
      target.graphics = g;
      target.originX = 0;
      target.originY = 0;
      Board.setClip((short) g.getClipX(), (short) g.getClipY(), (short) g.getClipWidth(), (short) g.getClipHeight(), target);
      GameScene.app.cursor.paint(target);
      GameScene.releaseLock();
    }
  }
}
