package unnamed;

import javax.microedition.lcdui.Graphics;

/** The paint target on a real screen: the canvas state plus the Graphics of the current paint. */
public class GraphicsCanvas extends Canvas2 {
  public Graphics graphics;
}
