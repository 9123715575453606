/*
 * Tests Unit and the MicroEmulator device, which is set up once so that images can be made and
 * drawn. Before each test, a ten-cell-wide level is loaded offline with sound off. Each test
 * builds Tiles and Units by hand, drives Game.tick through run, and checks unit flags, tile hp and
 * garrisons, Game.effects, and drawn pixels. Shots are collected into the static fired list, which
 * level resets.
 */
import static org.junit.Assert.*;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Units made with Unit.create on a small level and ticked by Game's loop. */
public class UnitTest {

    // Row 2 is road, with a gap at (5, 2); (5, 4) is blocked. The cursor, tile 0, stands at (8, 4).
    static final String LEVEL = "m ##########\nm #........#\nm #.===.==.#\nm #........#\nm #....#...#\nm ##########\n"
        + "t 0 8 4 0 1 100 0 0 0 0 0 0 0\n";

    /** MicroEmulator's device, as its Headless sets it up, so that images can be made and drawn. */
    @BeforeClass
    public static void phone() throws Exception {
      org.microemu.app.Headless headless = new org.microemu.app.Headless();
      // Headless keeps its emulator in a private field, read by reflection, so that initParams can
      // load the default device from device.xml on J2SEDevice without launching a MIDlet.
      java.lang.reflect.Field emulator = headless.getClass().getDeclaredField("emulator");
      emulator.setAccessible(true);
      ((org.microemu.app.Common) emulator.get(headless)).initParams(new java.util.ArrayList(),
          new org.microemu.app.util.DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
          org.microemu.device.j2se.J2SEDevice.class);
    }

    /** The shots fired since the test began. */
    static Vector fired;

    @Before
    public void level() {
      // fired is static, so it is renewed per test; reloading LEVEL gives each test the same map,
      // with online and host both off.
      fired = new Vector();
      Game.online = false;
      Game.host = false;
      Sounds.silent = true;
      Game.load(LEVEL);
    }

    /**
     * Every helper tile starts at 100 hp; the damage checks count down from there, e.g. 70 after a
     * 30-point shot. Arguments are cast to byte.
     */
    static Tile tile(int id, int x, int y, int facing, int levels) {
      Tile t = new Tile((byte) id, (byte) x, (byte) y);
      t.facing = (byte) facing;
      t.levels = levels;
      t.hp = 100;
      return t;
    }

    /**
     * Sets the grid cell and the position together at 300 units per cell plus 150 for the centre:
     * cell (3, 3) gives (1050, 1050).
     */
    static void moveTile(Tile t, int x, int y) {
      t.gridX = (byte) x;
      t.gridY = (byte) y;
      t.px = x * 300 + 150;
      t.py = y * 300 + 150;
    }

    /**
     * Casts type and cell to byte; target and path may be null, as several tests pass them.
     */
    static Unit unit(int type, int x, int y, Tile target, byte[] path) {
      return Unit.create((byte) type, (byte) x, (byte) y, target, path);
    }

    /** Ticks the loop n times or until u is finished, keeping the shots fired. */
    static void run(int n, Unit u) {
      // With u null all n ticks run; otherwise the loop stops on the tick u finishes.
      for (int i = 0; i < n && (u == null || !u.finished); i++) {
        Game.tick();
        for (int k = 0; k < Game.effects.size(); k++) {
          Object e = Game.effects.elementAt(k);
          // The contains check records each Projectile once, though it stays in effects across
          // ticks, so fired counts distinct shots even after they leave effects.
          if (e instanceof Projectile && !fired.contains(e)) fired.addElement(e);
        }
      }
    }

    /**
     * Counts only effects alive now, subclasses included.
     */
    static int count(Class kind) {
      int n = 0;
      for (int k = 0; k < Game.effects.size(); k++) if (kind.isInstance(Game.effects.elementAt(k))) n++;
      return n;
    }

    /** The pixels of what u draws over a black view. */
    static int[] drawn(Unit u) {
      Image image = Image.createImage(Game.viewWidth, Game.viewHeight);
      // A new mutable image starts white; filling it with the default black colour means lit sees
      // only what draw adds.
      image.getGraphics().fillRect(0, 0, Game.viewWidth, Game.viewHeight);
      u.draw(image.getGraphics());
      int[] pixels = new int[Game.viewWidth * Game.viewHeight];
      image.getRGB(pixels, 0, Game.viewWidth, 0, 0, Game.viewWidth, Game.viewHeight);
      return pixels;
    }

    static int lit(int[] pixels) {
      int n = 0;
      // The mask drops alpha, so opaque black counts as unlit.
      for (int i = 0; i < pixels.length; i++) if ((pixels[i] & 0xffffff) != 0) n++;
      return n;
    }

    @Test
    public void createRegistersEachTypeAndStartsItsMove() {
      Tile target = tile(1, 7, 3, 3, 1);
      // Every type from -6 to 13 except -2, placed by x = 1 + i % 8, y = 1 + i / 8; i = 8 lands at
      // (1, 2), and the 19 types fill rows 1 to 3.
      byte[] types = {-6, -5, -4, -3, -1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
      for (int i = 0; i < types.length; i++) {
        int x = 1 + i % 8;
        int y = 1 + i / 8;
        Unit u = unit(types[i], x, y, target, new byte[] {10, 1});
        assertSame(u, Game.units.lastElement());
        assertEquals("type " + types[i] + " takes its cell", u.isStatic, Unit.occupied[x][y]);
        assertEquals("type " + types[i] + " sets out", !u.isStatic && !u.isBuilder, u.moveIssued);
      }
      // After one tick every unit is still registered.
      run(1, null);
      assertEquals(types.length, Game.units.size());
    }

    @Test
    public void findsUnitsOnACell() {
      Unit structure = unit(-3, 2, 1, null, null);
      Unit tower = unit(10, 3, 1, null, null);
      unit(3, 4, 1, null, null);
      // Empty cell: unitsAt gives an empty array, while idleUnitsAt gives null.
      assertEquals(0, Unit.unitsAt(6, 1).length);
      assertNull(Unit.idleUnitsAt(6, 1));
      assertNull("not attacking", Unit.idleUnitsAt(2, 1));
      assertSame(tower, Unit.idleUnitsAt(3, 1)[0]);
      assertSame(structure, Unit.unitsAt(2, 1)[0]);
      assertTrue(Unit.hasUnit((byte) 2, (byte) 1));
      assertFalse(Unit.hasUnit((byte) 4, (byte) 1));
      // The worker at (4, 1) is ready but not counted by hasUnit, while the tower at (3, 1) is the
      // reverse.
      assertTrue(Unit.hasReadyUnit((byte) 4, (byte) 1));
      assertFalse(Unit.hasReadyUnit((byte) 3, (byte) 1));
    }

    @Test
    public void classifiesTypes() {
      StringBuffer s = new StringBuffer();
      // Each type is written with a letter per class it belongs to, e.g. 7 as "7mhe"; -6 and -2
      // belong to none.
      for (byte t = -6; t <= 13; t++) {
        s.append(t).append(Unit.isWorker(t) ? "w" : "").append(Unit.isStructure(t) ? "s" : "")
            .append(Unit.isSoldier(t) ? "m" : "").append(Unit.isHero(t) ? "h" : "").append(Unit.isEconomic(t) ? "e" : "").append(' ');
      }
      assertEquals("-6 -5m -4m -3s -2 -1s 0m 1m 2m 3we 4we 5me 6me 7mhe 8mhe 9m 10s 11s 12we 13s ", s.toString());
      assertTrue(unit(7, 2, 1, null, null).isSpecialActive());
      assertFalse(unit(5, 2, 1, null, null).isSpecialActive());
    }

    @Test
    public void moveGoesTheTargetsWayOnceAndAWorkerSentToAThinGarrisonFiresAtOnce() {
      Tile target = tile(1, 8, 1, 3, 1);
      Unit archer = unit(2, 2, 1, target, null);
      // Create has already started a move, so this order leaves the archer one cell toward the
      // target, at x = 3.
      archer.moveTo((byte) 1, target);
      run(25, archer);
      assertEquals("a cell the target's way, the second order ignored", 3, archer.gridX);
      Tile thin = tile(2, 6, 3, 0, 1);
      thin.kind = 3;
      thin.garrison = new Garrison();
      thin.garrison.count = 1;
      Unit worker = unit(3, 6, 3, target, null);
      worker.moveTo((byte) 0, thin);
      assertTrue(worker.finished);
      assertEquals(1, count(Projectile.class));
      thin.garrison.count = 2;
      Unit other = unit(3, 6, 3, target, null);
      other.moveTo((byte) 0, thin);
      assertFalse(other.finished);
      assertTrue(other.moveIssued);
    }

    @Test
    public void archerShotCarriesPowerAndDamageDoubledForTheHost() {
      Tile target = tile(1, 8, 1, 0, 1);
      // Offline the shot costs 20 + 10 = 30, taking hp from 100 to 70; as host the damage doubles
      // to 20, so 70 − 40 = 30.
      unit(2, 6, 1, target, null).command((byte) 6, (byte) 1, false);
      run(60, null);
      assertEquals("power 20 and damage 10", 70, target.hp);
      Game.host = true;
      unit(2, 6, 1, target, null).command((byte) 6, (byte) 1, false);
      run(60, null);
      assertEquals(30, target.hp);
    }

    @Test
    public void spawnerSpendsAChargeEachVisitAndFinishesOnTheLast() {
      Game.host = true;
      Tile target = tile(1, 8, 1, 0, 2);
      Unit spawner = unit(11, 2, 3, target, null);
      Tile visitor = tile(2, 6, 1, 0, 0);
      // Each visit puts the visitor on the spawner's cell for two ticks, which must add exactly
      // one shot, then takes it away for a tick; the third visit finishes the spawner.
      for (int visit = 1; visit <= 3; visit++) {
        assertFalse(spawner.finished);
        moveTile(visitor, 2, 3);
        run(2, null);
        assertEquals(visit, fired.size());
        moveTile(visitor, 6, 1);
        run(1, null);
      }
      assertTrue(spawner.finished);
    }

    @Test
    public void spawnerHalvesShotsOffTheRoadAndADepotShotIsTheLast() {
      Game.online = true;
      Tile far = tile(1, 7, 1, 0, 2);
      Tile near = tile(2, 4, 1, 0, 2);
      moveTile(Game.cursor, 3, 3);
      Unit offRoad = unit(11, 2, 1, far, null);
      Unit onRoad = unit(11, 2, 1, near, null);
      tile(3, 2, 1, 0, 0);
      Unit supplied = unit(11, 6, 3, far, null);
      Tile depot = tile(4, 6, 3, 0, 0);
      depot.isDepot = true;
      depot.depotPower = 8;
      run(100, null);
      // far loses 15 (half of 30) plus 8 from the depot shot: 100 − 23 = 77; near loses the full
      // 30.
      assertEquals("30 halved, then the depot's 8 by road", 77, far.hp);
      assertEquals(70, near.hp);
      assertFalse(offRoad.finished || onRoad.finished);
      assertTrue(supplied.finished);
    }

    @Test
    public void dragonOrdersAShotUnlessItsTileIsKind2() {
      Game.online = true;
      Tile target = tile(1, 4, 1, 0, 1);
      moveTile(Game.cursor, 6, 3);
      // Kind 2 on the dragon's own tile holds its shot; after it is reset to 0 the dragon fires
      // within 60 ticks and finishes, taking 20 hp.
      Game.cursor.kind = 2;
      Unit dragon = unit(10, 6, 3, target, null);
      run(5, null);
      assertFalse(dragon.finished);
      assertEquals(0, fired.size());
      Game.cursor.kind = 0;
      run(60, null);
      assertTrue(dragon.finished);
      assertEquals(80, target.hp);
    }

    @Test
    public void bannerFiresOnlyWhenItsTileReachesTheTargetByRoad() {
      Game.online = true;
      Sounds.silent = false;
      Tile target = tile(1, 7, 1, 0, 3);
      moveTile(Game.cursor, 3, 3);
      Unit banner = unit(13, 2, 1, target, null);
      // From (2, 1) the road does not reach the target at (7, 1); moved to (4, 1) it is reached
      // and the banner fires on the next tick.
      tile(2, 2, 1, 0, 0);
      run(5, null);
      assertFalse(banner.finished);
      moveTile(target, 4, 1);
      run(1, null);
      assertTrue(banner.finished);
      // Levels 3 gives a timer of 2, and one tick has passed.
      assertEquals("levels - 1, one tick spent", 1, ((Projectile) fired.elementAt(0)).timer);
    }

    @Test
    public void staticUnitActsOfflineOnlyOnTheCursorOnlineOnVisibleTilesAndAlwaysAsHost() {
      Tile target = tile(1, 4, 1, 0, 1);
      Unit offline = unit(13, 6, 3, target, null);
      offline.destination = Game.cursor;
      // Offline, only the cursor as destination takes the garrison; another tile gets none and the
      // unit stays.
      offline.command((byte) 6, (byte) 3, false);
      assertEquals(1, Game.cursor.garrison.count);
      Tile other = tile(2, 6, 1, 0, 0);
      offline.destination = other;
      offline.command((byte) 6, (byte) 3, false);
      assertNull(other.garrison);
      assertFalse(offline.finished);
      Game.online = true;
      // Online, the tile at (1, 1) gets no garrison and no shot, whereas the tile at (6, 1) gets
      // one and ends the unit.
      Tile hidden = tile(3, 1, 1, 0, 0);
      offline.destination = hidden;
      offline.command((byte) 6, (byte) 3, false);
      assertNull(hidden.garrison);
      assertFalse(offline.finished);
      assertEquals(0, count(Projectile.class));
      offline.destination = other;
      offline.command((byte) 6, (byte) 3, false);
      assertEquals(1, other.garrison.count);
      assertTrue(offline.finished);
      Game.online = false;
      Game.host = true;
      Unit hosted = unit(13, 6, 3, target, null);
      hosted.destination = other;
      // As host, offline, the unit finishes at once; the garrison stays at 1 and two projectiles
      // are then alive.
      hosted.command((byte) 6, (byte) 3, false);
      assertTrue(hosted.finished);
      assertEquals(1, other.garrison.count);
      assertEquals(2, count(Projectile.class));
    }

    @Test
    public void workerLeavesItsTileThenFiresAtTheNextOne() {
      Tile target = tile(1, 8, 1, 0, 1);
      // The worker starts on tile 2; tile 3 at (4, 3) is the next one it fires at.
      tile(2, 2, 3, 3, 0);
      tile(3, 4, 3, 0, 0);
      Unit worker = unit(3, 2, 3, target, null);
      run(2, worker);
      assertTrue(worker.moveIssued);
      run(40, worker);
      assertTrue(worker.finished);
      assertEquals(1, fired.size());
    }

    @Test
    public void workerFuseFiresAtItsOwnCellAndType12LandsIdle() {
      Tile target = tile(1, 8, 1, 0, 1);
      Unit worker = unit(4, 2, 1, target, null);
      tile(2, 2, 3, 3, 0);
      Unit carrier = unit(12, 2, 3, target, null);
      run(2, null);
      assertTrue(carrier.moveIssued);
      // 74 ticks in, the worker at (2, 1) has not fired; it finishes within 5 more. The carrier
      // has landed with neither flag set.
      run(72, null);
      assertFalse(worker.finished);
      assertFalse("back to idle on landing", carrier.moveIssued || carrier.finished);
      run(5, null);
      assertTrue(worker.finished);
    }

    @Test
    public void structuresActOnATileOnTheirCellAndType11WatchesTheCursor() {
      Game.host = true;
      unit(-1, 2, 1, null, null);
      Tile visitor = tile(2, 3, 1, 0, 0);
      // Shifted half a cell, the visitor is still treated as on the structure's cell and goes
      // idle.
      visitor.px -= 150;
      run(1, null);
      assertTrue("within 20 of its cell", visitor.idle);
      Unit spawner = unit(11, 6, 3, null, null);
      int[] calm = drawn(spawner);
      // Moving the cursor to (7, 4) changes what the spawner at (6, 3) draws; 40 further ticks
      // leave the picture unchanged.
      moveTile(Game.cursor, 7, 4);
      run(60, null);
      int[] alert = drawn(spawner);
      assertFalse(java.util.Arrays.equals(calm, alert));
      run(40, null);
      assertArrayEquals("it stays on its alert frame", alert, drawn(spawner));
    }

    @Test
    public void soldierLandingCountsAsArrivalAndTheShieldDeploysWhereItLands() {
      Tile target = tile(1, 8, 3, 3, 1);
      Unit soldier = unit(0, 6, 1, target, null);
      Unit shield = unit(9, 5, 3, target, null);
      run(40, null);
      assertTrue("the shield stays deployed", soldier.finished && !shield.finished);
      // One shot each; the sparks are the only plain Effect, and the shield alone outlives the 40
      // ticks.
      assertEquals(2, fired.size());
      assertEquals("the soldier's popup and the shield's", 2, count(Popup.class));
      assertEquals("the shield's sparks", 1, count(Effect.class));
      run(250, shield);
      assertTrue("its fuse ends it", shield.finished);
    }

    @Test
    public void mageFiresTwiceAtTwoCells() {
      Tile target = tile(1, 8, 3, 3, 1);
      // Tiles at (3, 1) and (5, 1) give the mage two cells to fire at.
      tile(2, 3, 1, 0, 0);
      tile(3, 5, 1, 0, 0);
      Unit mage = unit(6, 2, 1, target, null);
      run(400, mage);
      assertTrue(mage.finished);
      assertEquals(2, fired.size());
    }

    @Test
    public void knightTurnsAtAWall() {
      // (5, 4) below is blocked; after 250 ticks the knight is alive, still on row 3, and has
      // moved sideways.
      Unit knight = unit(5, 5, 3, null, null);
      run(250, knight);
      assertFalse(knight.finished);
      assertEquals(3, knight.gridY);
      assertTrue(knight.gridX != 5);
    }

    @Test
    public void soldierType1ReroutesToANearbyTileAfterItsFirstBounce() {
      // The tile at (5, 1) draws the soldier up off row 3 before it finishes.
      tile(2, 5, 1, 0, 0);
      Unit soldier = unit(1, 5, 3, tile(1, 8, 3, 0, 1), null);
      run(150, soldier);
      assertTrue(soldier.finished);
      assertTrue("it went up toward the tile", soldier.gridY < 3);
    }

    @Test
    public void axeHomesOnItsPathTile() {
      Tile target = tile(1, 8, 3, 1, 1);
      // Tile id 5 matches the second byte of the axe's path.
      tile(5, 6, 1, 0, 0);
      Unit axe = unit(8, 2, 1, target, new byte[] {10, 5});
      run(40, axe);
      assertTrue(axe.gridX > 2);
    }

    @Test
    public void towerHidesUntilItLeavesHome() {
      Unit tower = unit(-5, 6, 1, tile(1, 8, 3, 3, 1), null);
      // Nothing is drawn while the tower is at home; within 25 ticks it shows.
      assertEquals(0, lit(drawn(tower)));
      run(25, tower);
      assertTrue(lit(drawn(tower)) > 0);
    }

    @Test
    public void wallStrikesItsTileDirectlyAndATileCoolsDownAfterAHit() {
      Game.online = true;
      Tile struck = tile(2, 7, 1, 0, 0);
      Tile target = tile(1, 8, 3, 1, 1);
      Unit wall = unit(-4, 7, 1, target, null);
      // Two walls share (7, 1) and its tile; the pair's strikes take 20 in all, with two Labels
      // and no projectile.
      unit(-4, 7, 1, target, null);
      run(2, wall);
      assertTrue(wall.finished);
      assertEquals("the second strike lands while it cools down", 80, struck.hp);
      assertEquals(2, count(Label.class));
      assertEquals(0, fired.size());
    }

    @Test
    public void dropRisesLeavesTheScreenFallsAndFiresOnLanding() {
      Tile target = tile(1, 8, 1, 0, 1);
      Unit drop = unit(-6, 7, 2, target, null);
      Vector effects = new Vector();
      int particles = 0;
      for (int i = 0; i < 400 && !drop.finished; i++) {
        run(1, null);
        for (int k = 0; k < Game.effects.size(); k++) {
          Object e = Game.effects.elementAt(k);
          if (e instanceof Effect && !effects.contains(e)) effects.addElement(e);
          // Counts EffectSpec sightings per tick, not distinct ones, so any particle at all
          // passes.
          if (e instanceof EffectSpec) particles++;
        }
      }
      assertTrue(particles > 0);
      assertTrue(drop.finished);
      // The first distinct Effect is the build effect, done by the end; the second is dust from
      // the landing.
      assertEquals("the build effect, then dust", 2, effects.size());
      assertTrue(((Effect) effects.elementAt(0)).done);
      assertEquals(1, fired.size());
    }

    @Test
    public void drawsSpritesAnimationsAndType12Icons() {
      Tile target = tile(1, 8, 1, 0, 1);
      assertTrue(lit(drawn(unit(0, 6, 1, target, null))) > 0);
      assertTrue(lit(drawn(unit(13, 6, 1, target, null))) > 0);
      Unit carrier = unit(12, 6, 3, target, null);
      int[] pixels = drawn(carrier);
      // Cell 6 at 30 pixels per cell, +15 to its centre, +1: 196 before the camera; y is 3 * 30 +
      // 15 − 15 = 90.
      int x = 6 * 30 + 15 + 1 - Game.cameraX;
      int y = 3 * 30 + 15 - 15 - Game.cameraY;
      assertEquals("the camera icon", 0x202020, pixels[y * Game.viewWidth + x] & 0xffffff);
    }

    @Test
    public void finishFreesAStaticUnitsCellAndAUnitOffTheMapEnds() {
      Unit tower = unit(10, 3, 1, null, null);
      assertTrue(Unit.occupied[3][1]);
      // finish clears the occupied flag set when the static unit was created.
      tower.finish();
      assertFalse(Unit.occupied[3][1]);
      // x = 20 is beyond the ten-cell level; one tick ends the unit and drops it from units.
      Unit lost = unit(13, 20, 1, null, null);
      run(1, null);
      assertTrue(lost.finished);
      assertFalse(Game.units.contains(lost));
    }

    @Test
    public void tagsOfKinds() {
      assertEquals("^10~", Unit.typeTag(3));
      // Unknown types fall back to ^9~ in typeTag and to an empty string in extraTag.
      assertEquals("^9~", Unit.typeTag(99));
      assertEquals("^28~", Unit.extraTag(2));
      assertEquals("", Unit.extraTag(99));
    }

    @Test
    public void tablesOfTypesAndTiers() {
      // The tables are filled by initTables before being read.
      Unit.initTables();
      assertEquals(5, Unit.unitSpeed[8]);
      assertEquals(45, Unit.buildTime[6]);
      assertEquals(1, Unit.tierLimit[5]);
      assertEquals(50, Unit.tierRange[2]);
      assertEquals(50, Unit.unitCost[0]);
      assertEquals(5, Unit.upgradeCount[0]);
      // A clone is sorted so the shared table keeps its order; the sorted copy must hold 0 to 13
      // in its first 14 places.
      int[] order = (int[]) Unit.slotOrder.clone();
      java.util.Arrays.sort(order);
      for (int i = 0; i < 14; i++) assertEquals(i, order[i]);
    }
}
