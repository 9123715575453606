import javax.microedition.lcdui.Graphics;

/**
 * Emits its spec's particles every few ticks at its owner (or at world (x, y) without one), offset
 * by (dx, dy); lasts life ticks, or until done when life is -1.
 */
public final class Effect extends Movable {

    private Sprite owner;

    private int dx;

    private int dy;

    private int every;

    private int life;

    private EffectSpec spec;

    private int age;

    public Effect(Sprite owner, int x, int y, int dx, int dy, int every, int life, EffectSpec spec) {
      this.owner = owner;
      this.px = x * 10;
      this.py = y * 10;
      this.dx = dx;
      this.dy = dy;
      this.every = every;
      this.life = life;
      this.spec = spec;
      Game.effects.addElement(this);
    }

    public void tick() {
      if (owner != null) {
        px = owner.px;
        py = owner.py - owner.height * 10;
      }
      if (++age % every == 0) spec.emit(px / 10 + dx, py / 10 + dy);
      if (life >= 0 && age >= life) done = true;
    }

    /** The emitter itself shows nothing: its particles draw themselves. */
    public void draw(Graphics g) {
    }
}
