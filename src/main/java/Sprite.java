import javax.microedition.lcdui.Graphics;

/**
 * A unit's body on the map. Velocity dx, dy is in hundredths of world units a tick; lift, the
 * vertical speed, in tenths a tick, pulled down by gravity while airborne.
 */
public final class Sprite extends Movable {

    /** Drawn centred on its place. */
    public static final int LAYER_FLAT = 0;

    /** Drawn standing on its place. */
    public static final int LAYER_TALL = 1;

    private static final int GRAVITY = 2;

    /** Tenths of world units the body reaches ahead of its place: a move is refused that far from a blocked cell. */
    private static final int REACH = 50;

    public int dx;

    public int dy;

    /** Altitude in world units. */
    public int height;

    public int lift;

    public int hp;

    public int layer;

    /** The cell the sprite last stood in on the ground. */
    public byte dirX;

    public byte dirY;

    /** 1 when a move along x was refused, 2 along y; the unit clears it. */
    public byte moveState;

    /** 2: a refused move also stops the sprite along that axis. */
    public byte pathState;

    /** Set on landing; the unit clears it. */
    public boolean landed;

    /** Takes no start delay. */
    public boolean instant;

    /** Passes over blocked cells; only the map's edge refuses it. */
    public boolean fixed;

    /** Faces the way it moves along x. */
    public boolean rotates;

    public boolean visible = true;

    /** Being built: gravity leaves its lift alone. */
    public boolean constructing;

    public boolean isAirborne;

    public Animator animator;

    /** Altitude in tenths. */
    private int z;

    private int delay;

    /** speed: the animation's, in tenths of a frame a tick (0 keeps the Animator's own); delay: ticks before it moves. */
    public Sprite(Clip clip, byte frame, byte dirX, byte dirY, int wx, int wy, int hp, int delay, int speed,
        boolean instant, boolean animated, boolean fixed) {
      animator = new Animator(clip);
      animator.frame = frame;
      if (speed != 0) animator.speed = (byte) speed;
      animator.playing = animated;
      px = wx * 10;
      py = wy * 10;
      gridX = cell(px);
      gridY = cell(py);
      this.dirX = dirX < 0 ? gridX : dirX;
      this.dirY = dirY < 0 ? gridY : dirY;
      this.hp = hp;
      this.instant = instant;
      this.fixed = fixed;
      setDelay(delay);
    }

    private static int sign(int v) {
      return v > 0 ? 1 : v < 0 ? -1 : 0;
    }

    private boolean open(byte x, byte y) {
      return inBounds(x, y) && (fixed || Game.passable[x][y] != 0);
    }

    /**
     * One tick: the start delay, then movement, refused where the body would reach into a blocked or
     * off-map cell, then altitude; then the cells and the animation.
     */
    public void advance() {
      if (delay > 0) {
        delay--;
      } else {
        byte ahead = cell(px + dx / 10 + sign(dx) * REACH);
        if (ahead == cell(px) || open(ahead, cell(py))) {
          px += dx / 10;
        } else {
          moveState = 1;
          if (pathState == 2) dx = 0;
        }
        ahead = cell(py + dy / 10 + sign(dy) * REACH);
        if (ahead == cell(py) || open(cell(px), ahead)) {
          py += dy / 10;
        } else {
          moveState = 2;
          if (pathState == 2) dy = 0;
        }
        if (z > 0 || lift > 0) {
          z += lift;
          if (!constructing) lift -= GRAVITY;
          if (z <= 0) {
            z = 0;
            lift = 0;
            landed = true;
          }
        }
        height = z / 10;
        isAirborne = z > 0;
      }
      gridX = cell(px);
      gridY = cell(py);
      if (z == 0) {
        dirX = gridX;
        dirY = gridY;
      }
      if (rotates && dx != 0) animator.flip = dx < 0;
      animator.tick();
    }

    public void tick() {
      advance();
    }

    public void setVelocity(int dx, int dy, int dz) {
      this.dx = dx;
      this.dy = dy;
      this.lift = dz;
    }

    public void setDelay(int ticks) {
      delay = instant ? 0 : ticks;
    }

    /** Turns toward a cell: mirrored when it lies below or to the left, as the units' own moves are. */
    public void faceTo(byte gx, byte gy) {
      animator.flip = gy > gridY || gx < gridX;
    }

    public boolean isOnScreen() {
      int x = px / 10 - Game.cameraX;
      int y = py / 10 - Game.cameraY - height;
      Clip c = animator.clip;
      return x + c.width > 0 && x - c.width < Game.viewWidth && y + c.height > 0 && y - c.height < Game.viewHeight;
    }

    public void draw(Graphics g) {
      if (!visible) return;
      int y = py / 10 - Game.cameraY - height;
      animator.draw(g, px / 10 - Game.cameraX, layer == LAYER_TALL ? y - animator.clip.height / 2 : y);
    }
}
