import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A strip of equal frames. No art ships with the game: each clip is a blank placeholder made in
 * code, a plain box of one colour whose frames differ only by a mark that steps along it.
 */
public final class Clip {

    public final int frameCount;

    public final int width;

    public final int height;

    private final Image image;

    /** Where draw(Graphics) paints the clip when it serves as an icon. */
    private int x;

    private int y;

    public Clip(int width, int height, int frameCount, int color) {
      this.width = width;
      this.height = height;
      this.frameCount = frameCount;
      image = Image.createImage(width * frameCount, height);
      Graphics g = image.getGraphics();
      for (int i = 0; i < frameCount; i++) {
        g.setColor(color);
        g.fillRect(i * width, 0, width, height);
        g.setColor(0);
        g.drawRect(i * width, 0, width - 1, height - 1);
        g.fillRect(i * width + i * (width - 2) / frameCount + 1, 1, 2, 2);
      }
    }

    /** Draws a frame centred on (x, y), mirrored when flip is set. */
    public void draw(Graphics g, int frame, int x, int y, boolean flip) {
      frame = (frame % frameCount + frameCount) % frameCount;
      g.drawRegion(image, frame * width, 0, width, height, flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
          x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Places the icon with its top-left corner at screen (x, y). */
    public void draw(int x, int y) {
      this.x = x;
      this.y = y;
    }

    public void draw(Graphics g) {
      g.drawRegion(image, 0, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
