import javax.microedition.lcdui.Graphics;

/**
 * Anything with a place on the map: px, py in tenths of world units, gridX, gridY its cell. Game's
 * loop ticks and draws the live ones until they are done.
 */
public abstract class Movable {

    public int px;

    public int py;

    public byte gridX;

    public byte gridY;

    public boolean done;

    public abstract void tick();

    public abstract void draw(Graphics g);

    /** The cell of a position in tenths of world units, -1 left of or above the map. */
    public static byte cell(int p) {
      return (byte) (p < 0 ? -1 : p / 300);
    }

    public static int distance(int x1, int y1, int x2, int y2) {
      return (int) Math.sqrt((double) (x1 - x2) * (x1 - x2) + (double) (y1 - y2) * (y1 - y2));
    }

    public static boolean inBounds(int x, int y) {
      return x >= 0 && y >= 0 && x < Game.mapWidth && y < Game.mapHeight;
    }

    /** The cell is inside the view, at least in part. */
    public static boolean isVisible(int x, int y) {
      return x * 30 + 30 > Game.cameraX && x * 30 < Game.cameraX + Game.viewWidth
          && y * 30 + 30 > Game.cameraY && y * 30 < Game.cameraY + Game.viewHeight;
    }
}
