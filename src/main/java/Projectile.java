import javax.microedition.lcdui.Graphics;

/** A shot flying at a tile; on arrival the tile takes the hit. */
public final class Projectile extends Movable {

    public byte damage;

    /** Ticks before the shot sets off. */
    public byte timer;

    public Tile target;

    private byte anim;

    /** Tenths of world units a tick: 20, and 10 more a weapon type. */
    private int speed;

    private int power;

    private int height;

    private byte unitType;

    /** World units the shot flies at most before it falls spent, -1 for no limit. */
    private int reach = -1;

    private int travelled;

    /** A live shot from world (x, y) at height z to target, else to pathTarget; null with neither. */
    public static Projectile spawn(byte anim, byte weapon, int x, int y, int z, int power, Tile target, Tile pathTarget, byte unitType) {
      Tile to = target != null ? target : pathTarget;
      if (to == null) return null;
      Projectile shot = new Projectile();
      shot.anim = anim;
      shot.speed = 20 + 10 * weapon;
      shot.px = x * 10;
      shot.py = y * 10;
      shot.height = z;
      shot.power = power;
      shot.target = to;
      shot.unitType = unitType;
      Game.effects.addElement(shot);
      return shot;
    }

    /** Limits the flight to reach world units, and turns it on tile when one is given. */
    public void aim(int reach, Tile tile) {
      this.reach = reach;
      if (tile != null) target = tile;
    }

    public void tick() {
      if (timer > 0) {
        timer--;
        return;
      }
      int d = distance(px, py, target.px, target.py);
      if (d <= speed) {
        target.takeHit(power + damage, -1, unitType, false);
        done = true;
        return;
      }
      px += (target.px - px) * speed / d;
      py += (target.py - py) * speed / d;
      gridX = cell(px);
      gridY = cell(py);
      height -= height / 4;
      travelled += speed;
      if (reach >= 0 && travelled > reach * 10) done = true;
    }

    public void draw(Graphics g) {
      g.setColor(0xffff00 - anim * 0x2000);
      g.fillArc(px / 10 - Game.cameraX - 3, py / 10 - Game.cameraY - height - 3, 6, 6, 0, 360);
    }
}
