import javax.microedition.lcdui.Graphics;

/**
 * Kind 0: the pattern an Effect emits. Kind 1: a particle, shown at once at world (x, y), scattered
 * by up to spread either way along x, moving vx, vy tenths of world units a tick for LIFE ticks.
 */
public final class EffectSpec extends Movable {

    public static final int LIFE = 10;

    private byte kind;

    private Clip clip;

    private int spread;

    private int x;

    private int y;

    private int vx;

    private int vy;

    private int life = LIFE;

    public EffectSpec(byte kind, Clip clip, int spread, int x, int y, int vx, int vy) {
      this.kind = kind;
      this.clip = clip;
      this.spread = spread;
      this.x = x;
      this.y = y;
      this.vx = vx;
      this.vy = vy;
      if (kind == 1) {
        px = (x + (spread > 0 ? Sounds.random.nextInt(2 * spread + 1) - spread : 0)) * 10;
        py = y * 10;
        Game.effects.addElement(this);
      }
    }

    /** A particle of this pattern at world (wx, wy). */
    public void emit(int wx, int wy) {
      new EffectSpec((byte) 1, clip, spread, wx + x, wy + y, vx, vy);
    }

    public void tick() {
      px += vx;
      py += vy;
      if (--life <= 0) done = true;
    }

    public void draw(Graphics g) {
      clip.draw(g, life, px / 10 - Game.cameraX, py / 10 - Game.cameraY, false);
    }
}
