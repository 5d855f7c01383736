package unnamed;

import javax.microedition.media.Player;

/** A sound resource: the encoded data and, once created, the player for it. */
public class Sound {
  public Player player;
  /** 1 is reported as Undefined by GameScene.contentType, anything else as MIDI. */
  public int format;
  public byte[] data;

  public Sound(int format) {
    this.format = format;
  }
}
