import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/** A place on the map that units set out from and strike. The cursor is one too. */
public final class Tile extends Movable {

    /** Ticks a tile cools down after a hit, during which further hits do nothing. */
    public static final int COOLDOWN = 10;

    /** Every tile of the level, the cursor included. */
    public static Vector all = new Vector();

    public byte id;

    public byte kind;

    public int hp;

    public int cooldown;

    public int levels;

    public byte flag;

    public Garrison garrison;

    public boolean idle;

    public boolean locked;

    public boolean isDepot;

    public int depotPower;

    /** The direction a unit leaves this tile in; the cursor's is its last move. */
    public byte facing;

    public Tile(byte id, byte x, byte y) {
      this.id = id;
      place(x, y);
      all.addElement(this);
    }

    private void place(byte x, byte y) {
      gridX = x;
      gridY = y;
      px = x * 300 + 150;
      py = y * 300 + 150;
    }

    /** Moves a cell in the given direction when that cell is open, and faces that way. */
    public void move(byte dir) {
      byte x = Pathfinder.stepX(dir, gridX);
      byte y = Pathfinder.stepY(dir, gridY);
      facing = dir;
      if (Game.terrainAt(x, y) != 0) place(x, y);
    }

    public byte approachDir() {
      return facing;
    }

    public static Tile byIndex(int id) {
      for (int i = 0; i < all.size(); i++) {
        Tile t = (Tile) all.elementAt(i);
        if (t.id == id) return t;
      }
      return null;
    }

    /** The tile nearest world point (wx, wy) other than skip, of that kind and flag (-1: any). */
    public static Tile tileAt(int wx, int wy, Tile skip, int kind, int flag) {
      Tile best = null;
      int bestDistance = Integer.MAX_VALUE;
      for (int i = 0; i < all.size(); i++) {
        Tile t = (Tile) all.elementAt(i);
        int d = distance(wx, wy, t.px / 10, t.py / 10);
        if (t != skip && (kind == -1 || t.kind == kind) && (flag == -1 || t.flag == flag) && d < bestDistance) {
          best = t;
          bestDistance = d;
        }
      }
      return best;
    }

    /** The tiles within range cells of (gx, gy) other than skip, nearest first; null when none. */
    public static Tile[] tilesAt(int gx, int gy, int range, Tile skip) {
      Tile[] found = new Tile[all.size()];
      int[] distances = new int[all.size()];
      int n = 0;
      for (int i = 0; i < all.size(); i++) {
        Tile t = (Tile) all.elementAt(i);
        if (t == skip || Math.abs(t.gridX - gx) > range || Math.abs(t.gridY - gy) > range) continue;
        int d = distance(gx * 300 + 150, gy * 300 + 150, t.px, t.py);
        int at = n++;
        for (; at > 0 && distances[at - 1] > d; at--) {
          found[at] = found[at - 1];
          distances[at] = distances[at - 1];
        }
        found[at] = t;
        distances[at] = d;
      }
      if (n == 0) return null;
      Tile[] arr = new Tile[n];
      System.arraycopy(found, 0, arr, 0, n);
      return arr;
    }

    /** A unit's shot power from its tile: 10 a level, and 10 more. */
    public static int powerFor(Tile t, byte type) {
      return t == null ? 0 : 10 * (t.levels + 1);
    }

    /** Type 11's charges: one a level, and one more. */
    public static int capacityOf(Tile t) {
      return t == null ? 0 : t.levels + 1;
    }

    /** An archer's damage: half the power. */
    public static int damageFor(Tile t, byte type) {
      return powerFor(t, type) / 2;
    }

    /** Loses hp unless cooling down (force hits all the same), then cools down for cool ticks (-1: COOLDOWN). */
    public void takeHit(int power, int cool, byte type, boolean force) {
      if (cooldown > 0 && !force) return;
      hp -= power;
      cooldown = cool >= 0 ? cool : COOLDOWN;
    }

    /** A static unit on cell (x, y) joins the tile's garrison or leaves it; lock locks the tile. It is busy after. */
    public void interact(boolean leave, byte x, byte y, boolean join, boolean lock) {
      if (garrison == null) garrison = new Garrison();
      if (join) garrison.count++;
      if (leave && garrison.count > 0) garrison.count--;
      locked |= lock;
      idle = false;
    }

    /** A structure serves the tile: hp, levels and depot power grow by the amounts given; it is at rest after. */
    public void interact(int hpGain, int levelGain, int powerGain, boolean lock, boolean depot) {
      hp += hpGain;
      levels += levelGain;
      depotPower += powerGain;
      locked = lock;
      isDepot |= depot;
      idle = true;
    }

    /** An order from this tile: a shot from cell (x, y) at tile targetId, flying after delay ticks. */
    public void sendOrder(byte x, byte y, byte flag, byte power, boolean a, boolean b, boolean c, byte terrain,
        byte targetId, byte weapon, byte delay) {
      Projectile shot = Projectile.spawn(flag, weapon, x * 30 + 15, y * 30 + 15, 0, power, byIndex(targetId), this, (byte) 10);
      if (shot != null) shot.timer = delay;
    }

    public void tick() {
      if (cooldown > 0) cooldown--;
    }

    public void draw(Graphics g) {
      int x = px / 10 - Game.cameraX;
      int y = py / 10 - Game.cameraY;
      g.setColor(cooldown > 0 ? 0xff4040 : 0x4060ff - kind * 0x101000);
      g.fillRect(x - 9, y - 9, 18, 18);
      g.setColor(0xffffff);
      g.drawString(String.valueOf(hp), x, y - 9, Graphics.TOP | Graphics.HCENTER);
    }
}
