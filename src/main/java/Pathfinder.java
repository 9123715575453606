/**
 * Searches over Game.passable. Directions: 0 = +y, 1 = -x, 2 = -y, 3 = +x; turning right from 0
 * gives 1, as seen by a unit walking down the screen.
 */
public final class Pathfinder {

    public static byte stepX(byte dir, byte x) {
      return (byte) (dir == 1 ? x - 1 : dir == 3 ? x + 1 : x);
    }

    public static byte stepY(byte dir, byte y) {
      return (byte) (dir == 0 ? y + 1 : dir == 2 ? y - 1 : y);
    }

    public static byte turnLeft(byte dir) {
      return (byte) ((dir + 3) % 4);
    }

    public static byte turnRight(byte dir) {
      return (byte) ((dir + 1) % 4);
    }

    public static byte turnBack(byte dir) {
      return (byte) ((dir + 2) % 4);
    }

    /**
     * Breadth-first search from (tx, ty) over the cells that admit it (road cells only when byRoad,
     * else any open cell; the start and (x, y) always). Returns each reached cell's direction toward
     * (tx, ty), -1 where unreached.
     */
    private static byte[][] search(byte x, byte y, byte tx, byte ty, boolean byRoad) {
      byte[][] toward = new byte[Game.mapWidth][Game.mapHeight];
      for (int i = 0; i < Game.mapWidth; i++) {
        for (int j = 0; j < Game.mapHeight; j++) toward[i][j] = -1;
      }
      if (!Movable.inBounds(tx, ty)) return toward;
      byte[] queue = new byte[Game.mapWidth * Game.mapHeight * 2];
      int head = 0;
      int tail = 0;
      toward[tx][ty] = 4;
      queue[tail++] = tx;
      queue[tail++] = ty;
      while (head < tail) {
        byte cx = queue[head++];
        byte cy = queue[head++];
        for (byte dir = 0; dir < 4; dir++) {
          byte nx = stepX(dir, cx);
          byte ny = stepY(dir, cy);
          if (!Movable.inBounds(nx, ny) || toward[nx][ny] != -1) continue;
          byte terrain = Game.passable[nx][ny];
          if (!(nx == x && ny == y) && (byRoad ? terrain != 2 : terrain == 0)) continue;
          toward[nx][ny] = turnBack(dir);
          queue[tail++] = nx;
          queue[tail++] = ny;
        }
      }
      return toward;
    }

    /** A path of road cells joins the two tiles' cells; false when either is null. */
    public static boolean canReach(Tile from, Tile to) {
      if (from == null || to == null) return false;
      if (!Movable.inBounds(from.gridX, from.gridY)) return false;
      return search(from.gridX, from.gridY, to.gridX, to.gridY, true)[from.gridX][from.gridY] != -1;
    }

    /** The direction of the first step of a shortest path over open cells, -1 when none. */
    public static byte nextStep(byte x, byte y, byte tx, byte ty) {
      if (!Movable.inBounds(x, y) || (x == tx && y == ty)) return -1;
      return search(x, y, tx, ty, false)[x][y];
    }

    /** The nearest tile within cells of (x, y) other than skip, the cursor counted only withCursor; null when none. */
    public static Tile findNear(byte x, byte y, boolean withCursor, int cells, Tile skip) {
      Tile[] near = Tile.tilesAt(x, y, cells, skip);
      for (int i = 0; near != null && i < near.length; i++) {
        if (withCursor || near[i] != Game.cursor) return near[i];
      }
      return null;
    }
}
