/** Fog of war: a tile farther than range world units from the cursor is hidden. */
public final class Fog {

    public int range = 150;

    public boolean isHidden(byte tileId) {
      Tile t = Tile.byIndex(tileId);
      return t == null || Game.cursor == null
          || Movable.distance(t.px / 10, t.py / 10, Game.cursor.px / 10, Game.cursor.py / 10) > range;
    }
}
