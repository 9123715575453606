/*
 * Loads a level from the bundled text into static state (terrain, tiles, units), then runs a
 * fixed-rate loop on its own thread. Each tick cools tiles, updates units, ticks effects, drops
 * the finished ones and recentres the camera on the cursor tile. Painting draws terrain, tiles,
 * the cursor outline, units and effects in that order, shifted by a random shake while a pulse
 * lasts. The arrow keys move the cursor, and the camera follows it on the next tick. load must run
 * before tick or paint, which read passable, units and Tile.all.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game screen: loads the level, runs the loop and paints the map. All its state is static.
 */
public final class Game extends Canvas implements Runnable {

    /** Milliseconds a tick. */
    public static final int TICK = 50;

    public static int mapWidth;

    public static int mapHeight;

    /** Terrain of each cell: 0 blocked, 1 ground, 2 road. */
    public static byte[][] passable;

    /**
     * The live units; finished ones are removed at the end of each tick.
     */
    public static Vector units;

    /** The live projectiles, effects, particles, popups and labels. */
    public static Vector effects = new Vector();

    /**
     * Ticks since the last load, which resets it to 0.
     */
    public static long frame;

    /**
     * World x of the view's left edge; follow clamps it so the view stays on the map.
     */
    public static int cameraX;

    public static int cameraY;

    /**
     * Defaults only; the constructor replaces both with the canvas size.
     */
    public static int viewWidth = 176;

    public static int viewHeight = 208;

    /**
     * The tile with id 0, or null when the level has none; keys and follow then do nothing.
     */
    public static Tile cursor;

    /** The match's mode: the JAD's Online and Host settings. */
    public static boolean online;

    public static boolean host;

    public static Fog fog = new Fog();

    /**
     * The loop runs while this is set; destroyApp or an interrupt clears it.
     */
    public static boolean running;

    /**
     * Counted down each tick; paint shakes the view while it is above 0.
     */
    private static int shakeTicks;

    private static int shakeAmount;

    // No art ships with the game: every clip is a blank placeholder (see Clip).
    public static Clip dropSprite = new Clip(16, 16, 4, 0xc0c0c0);
    /**
     * Arguments are frame width, height, frame count and fill colour; each image is built when the
     * class is first loaded.
     */
    public static Clip towerSprite = new Clip(16, 28, 4, 0x806040);
    public static Clip wallSprite = new Clip(20, 12, 4, 0x909090);
    public static Clip workerSprite = new Clip(12, 16, 4, 0xe0c060);
    public static Clip soldierSprite = new Clip(12, 18, 4, 0xc04040);
    public static Clip archerSprite = new Clip(12, 18, 4, 0x40c040);
    public static Clip catapultSprite = new Clip(18, 14, 4, 0x805020);
    public static Clip heroSprite = new Clip(14, 20, 4, 0xffd700);
    public static Clip knightSprite = new Clip(14, 20, 10, 0x4040ff);
    public static Clip mageSprite = new Clip(12, 20, 10, 0xa040ff);
    public static Clip spearSprite = new Clip(10, 22, 4, 0xff8040);
    public static Clip axeSprite = new Clip(14, 20, 4, 0xc08080);
    public static Clip shieldSprite = new Clip(14, 14, 4, 0x40c0c0);
    public static Clip worker2Sprite = new Clip(12, 16, 4, 0xf0e0a0);
    public static Clip dragonSprite = new Clip(24, 20, 4, 0x208020);
    public static Clip spawnSprite = new Clip(22, 22, 14, 0x604080);
    public static Clip banner = new Clip(10, 24, 4, 0xff4080);
    public static Clip buildFx = new Clip(3, 3, 4, 0xffffa0);
    public static Clip dustFx = new Clip(4, 4, 4, 0xb0a080);
    public static Clip sparkSprite = new Clip(3, 3, 4, 0x80ffff);
    public static Clip deathSprite = new Clip(12, 12, 4, 0x600000);
    public static Clip buildPopup = new Clip(12, 12, 4, 0xffff40);
    public static Clip hitSprite = new Clip(10, 10, 4, 0xff2020);
    public static Clip shieldFx = new Clip(24, 24, 4, 0x4080ff);
    public static Clip labelSprite = new Clip(8, 8, 4, 0xffffff);
    public static Clip cameraIcon = new Clip(8, 6, 1, 0x202020);
    public static Clip healthIcon = new Clip(10, 3, 1, 0x00ff00);

    public Game() {
      // Full screen goes on before the size is read, so the view matches the whole canvas.
      setFullScreenMode(true);
      viewWidth = getWidth();
      viewHeight = getHeight();
      InputStream in = getClass().getResourceAsStream("/level.txt");
      StringBuffer text = new StringBuffer();
      try {
        // Each byte becomes one char, so the level text must be single-byte.
        for (int c = in.read(); c != -1; c = in.read()) text.append((char) c);
        in.close();
      } catch (IOException e) {
        // Rethrown unchecked, so the screen cannot be built without a level.
        throw new RuntimeException("level.txt: " + e);
      }
      load(text.toString());
    }

    /**
     * Sets the game up from a level's text (see level.txt): the unit tables first, then the map,
     * the tiles (tile 0 is the cursor) and the units.
     */
    public static void load(String level) {
      // Every piece of shared state is reset, so a second load starts clean.
      Unit.initTables();
      units = new Vector();
      effects = new Vector();
      Tile.all = new Vector();
      Unit.occupied = null;
      cursor = null;
      frame = 0;
      Vector rows = new Vector();
      Vector lines = new Vector();
      // Lines are split on '\n' and trimmed, which drops '\r' and indentation; lines not starting
      // "m ", "t " or "u " are ignored.
      for (int at = 0; at < level.length(); ) {
        int end = level.indexOf('\n', at);
        if (end < 0) end = level.length();
        String line = level.substring(at, end).trim();
        at = end + 1;
        if (line.startsWith("m ")) rows.addElement(line.substring(2));
        else if (line.startsWith("t ") || line.startsWith("u ")) lines.addElement(line);
      }
      mapHeight = rows.size();
      // The first row sets the width, so every later row must be at least that long.
      mapWidth = mapHeight == 0 ? 0 : ((String) rows.elementAt(0)).length();
      passable = new byte[mapWidth][mapHeight];
      for (int y = 0; y < mapHeight; y++) {
        String row = (String) rows.elementAt(y);
        // '.' gives 1 (ground), '=' gives 2 (road), and any other char gives -1 + 1 = 0 (blocked);
        // e.g. "#.=" becomes 0, 1, 2.
        for (int x = 0; x < mapWidth; x++) passable[x][y] = (byte) (".=".indexOf(row.charAt(x)) + 1);
      }
      // Tile and unit lines keep their file order, so a unit line finds its tile only if that
      // tile's line comes earlier.
      for (int i = 0; i < lines.size(); i++) {
        String line = (String) lines.elementAt(i);
        int[] n = numbers(line);
        // A tile line needs 13 numbers: id, x, y, kind, facing, hp, levels, flag, garrison count,
        // depot, depot power, locked, idle.
        if (line.charAt(0) == 't') {
          Tile t = new Tile((byte) n[0], (byte) n[1], (byte) n[2]);
          t.kind = (byte) n[3];
          t.facing = (byte) n[4];
          t.hp = n[5];
          t.levels = n[6];
          t.flag = (byte) n[7];
          t.garrison = new Garrison();
          t.garrison.count = n[8];
          t.isDepot = n[9] != 0;
          t.depotPower = n[10];
          t.locked = n[11] != 0;
          t.idle = n[12] != 0;
          if (t.id == 0) cursor = t;
        } else {
          // Numbers after the fifth form the path; e.g. "u 1 2 3 4 1 0 3" gives path {0, 3} with
          // autoMove on.
          byte[] path = null;
          if (n.length > 5) {
            path = new byte[n.length - 5];
            for (int k = 0; k < path.length; k++) path[k] = (byte) n[k + 5];
          }
          Unit.create((byte) n[0], (byte) n[1], (byte) n[2], Tile.byIndex(n[3]), path).autoMove = n[4] != 0;
        }
      }
      // Places the camera on the loaded cursor before the first tick.
      follow();
    }

    /** The numbers after a level line's first letter. */
    private static int[] numbers(String line) {
      // Words run from one space to the next, and empty words are skipped; "t 0 2 3" yields " 0",
      // " 2", " 3", trimmed to 0, 2, 3. A non-number throws NumberFormatException.
      Vector found = new Vector();
      for (int i = 1; i < line.length(); ) {
        int end = line.indexOf(' ', i + 1);
        if (end < 0) end = line.length();
        String word = line.substring(i, end).trim();
        if (word.length() > 0) found.addElement(word);
        i = end;
      }
      int[] n = new int[found.size()];
      for (int i = 0; i < n.length; i++) n[i] = Integer.parseInt((String) found.elementAt(i));
      return n;
    }

    public static byte terrainAt(byte x, byte y) {
      // Off-map cells read as blocked.
      return Movable.inBounds(x, y) ? passable[x][y] : 0;
    }

    public static boolean isHost() {
      return host;
    }

    /** Shakes the view by up to amount pixels either way for ticks ticks. */
    public static void pulse(int ticks, int amount) {
      // A new pulse replaces the current one rather than adding to it.
      shakeTicks = ticks;
      shakeAmount = amount;
    }

    /** Keeps the cursor in the middle of the view, the view on the map. */
    private static void follow() {
      if (cursor == null) return;
      // Cells are 30 world units and px is in tenths. For a 10-cell-wide map, a 176 view and
      // cursor px 2850: 285 - 88 = 197, capped at 300 - 176 = 124. A map narrower than the view
      // pins at 0.
      cameraX = Math.max(0, Math.min(cursor.px / 10 - viewWidth / 2, mapWidth * 30 - viewWidth));
      cameraY = Math.max(0, Math.min(cursor.py / 10 - viewHeight / 2, mapHeight * 30 - viewHeight));
    }

    /** One tick of the loop. */
    public static void tick() {
      frame++;
      if (shakeTicks > 0) shakeTicks--;
      // size() is re-read each pass, so anything added during the tick is also ticked.
      for (int i = 0; i < Tile.all.size(); i++) ((Tile) Tile.all.elementAt(i)).tick();
      for (int i = 0; i < units.size(); i++) ((Unit) units.elementAt(i)).update();
      // Removal runs backwards after every update, so no element is skipped and no index shifts
      // during updates.
      for (int i = units.size() - 1; i >= 0; i--) {
        if (((Unit) units.elementAt(i)).finished) units.removeElementAt(i);
      }
      // Particles an Effect emits join this list and get their first tick in the same pass.
      for (int i = 0; i < effects.size(); i++) ((Movable) effects.elementAt(i)).tick();
      for (int i = effects.size() - 1; i >= 0; i--) {
        if (((Movable) effects.elementAt(i)).done) effects.removeElementAt(i);
      }
      follow();
    }

    public void run() {
      running = true;
      while (running) {
        long start = System.currentTimeMillis();
        tick();
        repaint();
        serviceRepaints();
        // Sleeps out the rest of the 50 ms tick, and at least 1 ms when a tick overruns.
        long rest = TICK - (System.currentTimeMillis() - start);
        try {
          Thread.sleep(rest > 0 ? rest : 1);
        } catch (InterruptedException e) {
          running = false;
        }
      }
    }

    protected void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      // One offset moves both axes, from -amount to amount; amount 3 means nextInt(7) - 3.
      int shake = shakeTicks > 0 ? Sounds.random.nextInt(2 * shakeAmount + 1) - shakeAmount : 0;
      g.translate(shake, shake);
      // Indexed by terrain value 0, 1 or 2.
      int[] colors = {0x303030, 0x2f6f2f, 0x9f8050};
      for (int x = 0; x < mapWidth; x++) {
        for (int y = 0; y < mapHeight; y++) {
          g.setColor(colors[passable[x][y]]);
          g.fillRect(x * 30 - cameraX, y * 30 - cameraY, 30, 30);
        }
      }
      for (int i = 0; i < Tile.all.size(); i++) ((Tile) Tile.all.elementAt(i)).draw(g);
      if (cursor != null) {
        g.setColor(0xffffff);
        // Width 29 keeps the outline inside the cursor's 30-unit cell.
        g.drawRect(cursor.gridX * 30 - cameraX, cursor.gridY * 30 - cameraY, 29, 29);
      }
      for (int i = 0; i < units.size(); i++) ((Unit) units.elementAt(i)).draw(g);
      for (int i = 0; i < effects.size(); i++) ((Movable) effects.elementAt(i)).draw(g);
      // Undoes the shake so later drawing is not offset.
      g.translate(-shake, -shake);
    }

    /** The arrow keys move the cursor a cell at a time onto open cells. */
    protected void keyPressed(int keyCode) {
      int action = getGameAction(keyCode);
      if (cursor == null) return;
      // Direction numbers follow Pathfinder: 0 down, 1 left, 2 up, 3 right. A blocked cell still
      // turns the cursor.
      if (action == DOWN) cursor.move((byte) 0);
      else if (action == LEFT) cursor.move((byte) 1);
      else if (action == UP) cursor.move((byte) 2);
      else if (action == RIGHT) cursor.move((byte) 3);
    }
}
