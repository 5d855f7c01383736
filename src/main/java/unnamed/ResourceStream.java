package unnamed;

import java.io.InputStream;

/**
 * A byte stream over a resource read chunk by chunk (mode 0 from a resource name) or over a
 * record held in memory (a record store record, read in mode 0 or written in modes 1 and 2).
 */
public class ResourceStream {
  public Joint name;
  /** 0 read, 1 and 2 write. */
  public byte mode;
  /** The record in memory, or the one-byte read buffer of a resource. */
  public byte[] buffer;
  /** Four bytes for building ints. */
  public byte[] scratch;
  /** Position in the in-memory record. */
  public int totalSize;
  /** Length of each chunk, 0 for an unchunked resource; a record's length. */
  public int chunkLength;
  /** Size of the open chunk. */
  public int chunkSize;
  /** Position in the open chunk. */
  public int position;
  public int chunkIndex;
  public InputStream input;
  /** Size of the record in the store. */
  public int size;
  public int capacity;
  /** Cleared when a record read fails its checksum or is missing. */
  public boolean valid;

  /** Opens chunk chunk of the resource name, which is read as one unchunked stream. */
  public ResourceStream(Joint name, int chunk) {
    this.name = name;
    chunkIndex = chunk;
    chunkSize = Integer.MAX_VALUE;
    buffer = new byte[1];
    GameScene.openChunk(chunkIndex, this);
  }

  /** Opens the record store record name for reading (mode 0). */
  public ResourceStream(Joint name, byte mode, int flag) {
    this(name, mode, 0, flag);
  }

  /** Opens a record of up to size bytes for writing (modes 1 and 2). */
  public ResourceStream(Joint name, byte mode, int size, int flag) {
    Board.openStream(name, mode, size, flag != 0, this);
  }
}
