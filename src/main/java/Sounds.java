import java.util.Random;
import javax.microedition.media.Manager;

/** Short tones. The sound numbers are MIDI notes; a popup shown with one stays that many ticks. */
public final class Sounds {

    public static final Random random = new Random();

    public static final Sounds sfx = new Sounds();

    public static final int soundWalk = 60;

    public static final int soundReject = 48;

    public static final int soundSpawn = 72;

    public static final int soundPop = 40;

    public static final int soundHit = 30;

    /** Ticks a played sound lasts. */
    public static final int delay = 4;

    /** Sound off: the JAD's Sound-Off setting. */
    public static boolean silent;

    /** Plays a sound, loop more times over, unless silent. A phone with no audio plays nothing. */
    public void play(int sound, int loop) {
      if (silent) return;
      try {
        Manager.playTone(sound, delay * Game.TICK * (loop + 1), 60);
      } catch (Throwable noAudio) {
        // the game goes on without sound
      }
    }
}
