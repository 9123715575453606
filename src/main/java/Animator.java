import javax.microedition.lcdui.Graphics;

/**
 * Plays a clip: a list of frame numbers, or a run of the clip's own frames. speed is in tenths of
 * a frame per tick (10 moves one frame a tick); a negative speed plays backwards.
 */
public final class Animator {

    public Clip clip;

    public byte frame;

    public byte speed = 10;

    public boolean playing = true;

    private boolean loop = true;

    public boolean flip;

    private byte[] frames;

    private int index;

    private int loopStart;

    private int last;

    /** The frame setState runs to, -1 for none. */
    private int goal = -1;

    private int ticks;

    public Animator(Clip clip) {
      this.clip = clip;
      this.last = clip.frameCount - 1;
    }

    public void play(byte[] frames, boolean loop, boolean flip, byte start) {
      play(frames, start, (byte) 0, (byte) -1, (byte) 0, loop, flip, speed);
    }

    /**
     * Plays frames from index start, a loop going back to index loopStart, up to index end (-1: the
     * last). Null frames play the clip's frames 0 to count - 1.
     */
    public void play(byte[] frames, byte start, byte loopStart, byte end, byte count, boolean loop, boolean flip, byte speed) {
      this.frames = frames;
      this.index = start;
      this.loopStart = loopStart;
      this.last = end >= 0 ? end : (frames != null ? frames.length : count) - 1;
      this.goal = -1;
      configure(loop, flip, speed);
      frame = frames != null ? frames[index] : (byte) index;
    }

    public void configure(boolean loop, boolean flip, byte speed) {
      this.loop = loop;
      this.flip = flip;
      this.speed = speed;
      this.playing = true;
    }

    public void stop() {
      playing = false;
    }

    /** Runs frame by frame from the current frame to the given one, then stops there. */
    public void setState(byte frame, byte speed) {
      goal = frame;
      this.speed = speed;
      playing = this.frame != frame;
    }

    public void tick() {
      if (!playing) return;
      ticks += speed;
      while (playing && (ticks >= 10 || ticks <= -10)) {
        int step = ticks > 0 ? 1 : -1;
        ticks -= step * 10;
        if (goal >= 0) {
          frame += frame < goal ? 1 : -1;
          if (frame == goal) playing = false;
          continue;
        }
        if (frames == null) index = frame;
        index += step;
        if (index > last || index < 0) {
          if (loop) {
            index = step > 0 ? loopStart : last;
          } else {
            index -= step;
            playing = false;
          }
        }
        frame = frames != null ? frames[index] : (byte) index;
      }
    }

    public void draw(Graphics g, int x, int y) {
      clip.draw(g, frame, x, y, flip);
    }
}
