package unnamed;

/**
 * The root of the drawable tree, holding the scenes, and the player's profile: settings, best
 * scores and words, the package cache and the page stack. The focus chain starts at head.
 */
public class Cursor extends Bag {
  public Board board;
  public GameScene currentScene;
  public Player2 soundPlayer;
  /** The timeline every scheduled updatable hangs on. */
  public Item updater;
  /** The three best words. */
  public Joint[] bestWords;
  /** Best scores, three per row. */
  public int[] scores;
  public boolean soundOn;
  public boolean musicOn;
  /** Vibration. */
  public boolean vibrationOn;
  public boolean tipsOn;
  public boolean fifthSetting;
  public byte level;
  public boolean fastMode;
  public byte speed;
  public int selectedOption;
  public int secondOption;
  /**
   * Debug requests, cleared when a game ends: [2] accept any word, [3] the computer plays no
   * word, [4] end the game.
   */
  public boolean[] requests;
  public boolean hintsShown;
  public int sceneTimer;
  /** The focused drawable; the focus chain runs from it through the parents. */
  public Drawable head;
  /** The held key, 0 for none. */
  public byte heldKey;
  /** Kind of the scene transition under way, 0 for none. */
  public byte transition;
  /** Time the held key has been down; Integer.MAX_VALUE marks a fresh press. */
  public int tick;
  public byte[] letterMap;
  public boolean paused;
  public int phaseId;
  /** Packages by id, built on first request. */
  public Reader[] packages;
  public Reader root;
  public boolean skipSave;
  public int pageDepth;
  public int[] pageStack;
  public byte[] settings;
  public int modified;

  public Cursor() {
    super(1);
    requests = new boolean[5];
  }
}
