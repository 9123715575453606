/*
 * Shows one clip frame at a fixed world point until its tick count runs out; construction adds it
 * to Game.effects, which ticks, draws and drops it.
 */
import javax.microedition.lcdui.Graphics;

/** A picture at a world point for some ticks. */
public class Popup extends Movable {

    protected Clip clip;

    protected byte frame;

    protected int ticks;

    protected boolean flip;

    public Popup(Clip clip, byte frame, int x, int y, int ticks) {
      this.clip = clip;
      this.frame = frame;
      this.px = x * 10;
      this.py = y * 10;
      this.ticks = ticks;
      Game.effects.addElement(this);
    }

    public void tick() {
      // A count of 0 or less ends after the first tick.
      if (--ticks <= 0) done = true;
    }

    public void draw(Graphics g) {
      clip.draw(g, frame, px / 10 - Game.cameraX, py / 10 - Game.cameraY, flip);
    }
}
