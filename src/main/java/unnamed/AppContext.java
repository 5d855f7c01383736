package unnamed;

import ca.jamdat.flight.J2MEApp;

import java.util.Vector;

/** State shared by the whole application, reached through GameScene.app. */
public class AppContext {
  public Cursor cursor;
  public Player2 player;
  public J2MEApp host;
  /** Seed of the random sequence of Board.randomRange. */
  public int seed;
  /** Readers waiting to be loaded, in request order. */
  public Vector loadQueue;
}
