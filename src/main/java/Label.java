/** A picture that floats up from a world point, rise world units a tick, for LIFE ticks. */
public final class Label extends Popup {

    public static final int LIFE = 20;

    private int rise;

    public Label(Clip clip, int x, int y, byte frame, boolean flip, int rise) {
      super(clip, frame, x, y, LIFE);
      this.rise = rise;
      this.flip = flip;
    }

    public void tick() {
      py -= rise * 10;
      super.tick();
    }
}
