/*
 * Checks that GameMIDlet starts under MicroEmulator's Headless runner with its game loop advancing
 * frames. It then checks that arrow keys sent to the current Game canvas move the cursor and
 * camera. Game's static fields are read directly, and Game.running is cleared at the end.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import org.junit.Test;

/** The MIDlet starts in MicroEmulator, the loop runs and the arrows move the cursor. */
public class StartTest {

    @Test
    public void midletShowsTheGameAndTheArrowsMoveTheCursor() throws Exception {
      org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "GameMIDlet"});
      // Polls every 50 ms for at most 20 seconds, so a loop that never starts fails the assertion
      // below instead of hanging.
      long end = System.currentTimeMillis() + 20000;
      while (Game.frame < 20 && System.currentTimeMillis() < end) Thread.sleep(50);
      assertTrue("the loop runs", Game.frame >= 20);
      assertEquals(16, Game.mapWidth);
      assertTrue(Game.units.size() > 0);
      Game game = (Game) Display.getDisplay(org.microemu.MIDletBridge.getCurrentMIDlet()).getCurrent();
      int x = Game.cursor.gridX;
      int cameraX = Game.cameraX;
      // Two RIGHT presses should move the cursor two cells and the camera 60 pixels; the wait lets
      // three frames apply them.
      game.keyPressed(game.getKeyCode(Canvas.RIGHT));
      game.keyPressed(game.getKeyCode(Canvas.RIGHT));
      long frame = Game.frame;
      while (Game.frame < frame + 3) Thread.sleep(50);
      assertEquals(x + 2, Game.cursor.gridX);
      assertEquals("the view follows", cameraX + 60, Game.cameraX);
      for (int i = 0; i < 5; i++) game.keyPressed(game.getKeyCode(Canvas.UP));
      assertEquals("stopped by the blocked top row", 1, Game.cursor.gridY);
      // Clearing the flag lets the loop stop.
      Game.running = false;
    }
}
