import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The start: reads the mode settings, shows the game screen and sets its loop going. */
public final class GameMIDlet extends MIDlet {

    private Game game;

    protected void startApp() {
      if (game != null) return;
      Game.online = "true".equals(getAppProperty("Online"));
      Game.host = "true".equals(getAppProperty("Host"));
      Sounds.silent = "true".equals(getAppProperty("Sound-Off"));
      game = new Game();
      Display.getDisplay(this).setCurrent(game);
      new Thread(game).start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
      Game.running = false;
    }
}
