package unnamed;

/**
 * Sound playback state. The shared player (GameScene.sharedPlayer) owns the playback channels and
 * keeps prefetched sounds in sounds[0..3] with their stamps; the cursor's player holds the game's
 * sounds by id and plays them through its channel. A channel is a Player2 without channels whose
 * current sound is the one bound to it.
 */
public class Player2 {
  public Player2 channel;
  public Player2[] channels;
  public Sound current;
  public Sound[] sounds;
  /** The cursor whose settings decide what may play. */
  public Cursor owner;
  /** Id of the sound bound to the channel, -1 for none; the shared player counts stamps here. */
  public int playingId;
  public int playingIndex;
  public Reader effectBank;
  public Reader musicBank;
  public boolean stopped;
  public boolean muted;
  public int[] stamps;
  public boolean canVibrate;

  /** A player with count playback channels. */
  public Player2(int count) {
    playingId = -1;
    playingIndex = -1;
    sounds = new Sound[16];
    stamps = new int[4];
    channels = new Player2[count];
    for (int i = 0; i < count; i++) {
      channels[i] = new Player2(0);
    }
    // Sounds are bound to and played on the first channel.
    if (count > 0) {
      channel = channels[0];
    }
  }
}
