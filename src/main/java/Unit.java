/*
 * Models the units on the map. A byte type chosen at construction selects the sprite or standalone
 * animator, the speed, the weapon and the flags, and every later call branches on that same type.
 * On each tick, update advances the sprite and syncs the grid cell. It then picks a destination
 * tile and calls moveTo to launch movement, or command and act to fire, strike or interact, and
 * finish marks the unit done. moveIssued, moveStarted, stalled and attacking form a shared state
 * machine: moveTo is refused while moveIssued is set, and act passes its firing step once unless
 * moveStarted is reset, as type 11 and type 6 do. The static tables stay null until initTables
 * runs, and the occupied grid is shared by all units.
 */
import javax.microedition.lcdui.Graphics;

public final class Unit {

    /**
     * Pixel radius around a type 11 cell; while the cursor is inside it, the type 11 animation
     * switches to state 4. It is compared against distances in px/10 coordinates.
     */
    private static int alertRange = 90;

    /**
     * Frame sequence handed to Animator.play when a type 11 engages in act.
     */
    private static byte[] idleFrames = new byte[] {10, 13};

    /**
     * Frame sequence a type 11 plays when it re-arms in update after having acted.
     */
    private static byte[] walkFrames = new byte[] {12, 11, 10, 9, 8, 7, 6, 5, 4, 6, 6, 6, 5, 4};

    /**
     * Frame sequence played when a type 5 or 6 lands while moving, mirrored under the same rule as
     * moveTo.
     */
    private static byte[] landingFrames = new byte[] {8, 8, 9, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6, 6, 0, 0, 1, 1, 2, 7};

    /**
     * Serves as a type 9's starting charges and fuse countdown. It is also passed to
     * Projectile.aim and to the spark Effect.
     */
    private static int rallyDistance = 250;

    /**
     * Threshold in px/10 coordinates, where one cell is 30 wide. update uses it everywhere to
     * decide arrival at, or departure from, a target or destination.
     */
    private static int engageDistance = 20;

    /**
     * Tables indexed by unit type 0 to 13; they stay null until initTables allocates them.
     */
    public static int[] unitSpeed;

    public static int[] buildTime;

    /**
     * Tables indexed 0 to 5; they stay null until initTables allocates them.
     */
    public static int[] tierRange;

    public static int[] tierLimit;

    public static int[] upgradeCount;

    /**
     * Drives all behaviour: the constructor switch, the predicates and the branch update takes.
     * Negative values are valid types.
     */
    public byte type;

    /**
     * Set only by finish; nothing in this class removes the unit from Game.units.
     */
    public boolean finished;

    /**
     * Current cell. For sprite units, update copies it from the sprite each tick, and update
     * finishes the unit once the cell leaves the map bounds.
     */
    public byte gridX;

    public byte gridY;

    /**
     * Spawn cell. Type -5 compares against it to restore its visibility, and type 6 overwrites it
     * with the last cell it struck.
     */
    private byte homeX;

    private byte homeY;

    /**
     * Null for types -3, -1, 10, 11, 13 and for types outside the switch; types 10, 11 and 13 draw
     * through animation instead.
     */
    private Sprite sprite;

    private Animator animation;

    /**
     * Tile the unit was created for; may be null.
     */
    public Tile target;

    /**
     * Tile the unit currently acts on. update refreshes it through pickTarget or Tile.tilesAt.
     */
    public Tile destination;

    /**
     * moveTo sets it at its end and checks it at its start, so a second move is refused until
     * other code clears the flag. update clears it before rerouting, and act sets it for type 11.
     */
    public boolean moveIssued;

    /**
     * When set, and the target's hp is at most 5 with cooldown at most 0, update issues one move
     * or command toward the target and clears the flag.
     */
    public boolean autoMove;

    /**
     * Optional direction list. Types 7 and 8 scale element 0 into moveDistance, and type 8 reads
     * element 1 as a tile index. Types 5 and 6 follow the entries in order as moveTo directions.
     */
    private byte[] pathSteps;

    /**
     * Progress marker 0, 1 or 2 for type 1. For types 5 and 6 it is the index of the next
     * pathSteps entry.
     */
    private byte phase;

    /**
     * Once a path or wander step sets it, update nudges the sprite toward the cell center on the
     * cross axis every tick.
     */
    private boolean stepped;

    /**
     * Only type -4 sets it. Arrivals then call attackTarget instead of command.
     */
    private boolean useDirect;

    /**
     * Speed magnitude that moveTo passes to setVelocity on the chosen axis.
     */
    private int moveDistance;

    /**
     * -1 means unused. Type 11 counts its acts here and type 9 burns its fuse here. Workers count
     * stalled ticks in countdown, and type 6 keeps extra strikes in charges.
     */
    private int charges;

    /**
     * Comes from Tile.powerFor in the constructor and is scaled later: divided by 3 on a worker
     * weapon swap, times 2/3 on a moving builder's act, replaced or halved for type 11, and raised
     * by 30 per bounce for types 5 and 6. act spawns a projectile only while it is nonzero.
     */
    private int power;

    /**
     * weaponType and animIndex are passed straight to Projectile.spawn.
     */
    private byte weaponType;

    private byte animIndex;

    /**
     * Soldiers overwrite it every tick from sprite.isAirborne. Type 11 uses it to track idle
     * versus walk animation. isSpecialActive reads it.
     */
    private boolean engaged;

    /**
     * When set, the unit no longer follows its original target and looks for destinations around
     * itself.
     */
    private boolean stalled;

    /**
     * Ready to act on a destination; for structures it means armed to fire.
     */
    private boolean attacking;

    /**
     * Tile handed to projectiles as their path target. moveTo replaces it, and type 9 may redirect
     * it in update.
     */
    private Tile pathTarget;

    private int countdown;

    /**
     * One-shot guard in act. Type 11 resets it inside act, and type 6 resets it in update to fire
     * again.
     */
    private boolean moveStarted;

    /**
     * Set for types 3, 4 and 12; hasReadyUnit looks for these when they are not moving.
     */
    public boolean isBuilder;

    /**
     * Set for types -3, -1, 10, 11 and 13. These units mark their cell in occupied and take the
     * static branch at the top of act.
     */
    public boolean isStatic;

    /**
     * Visibility of a type -5 sprite saved before it is hidden at spawn, and restored once the
     * unit leaves its home cell.
     */
    private boolean savedVisibility;

    private boolean autoAttack;

    /**
     * Effect a type -6 attaches during its construction and dust phases, kept so it can be marked
     * done later.
     */
    private Effect effect;

    /**
     * Per-type setup. Cell centers are x*30+15, so cell (2, 3) gives the world point (75, 105)
     * that becomes the sprite origin.
     */
    private Unit(byte t, byte x, byte y, Tile tgt, byte[] path) {
      this.type = t;
      this.gridX = x;
      this.homeY = y;
      this.gridY = y;
      this.homeX = x;
      int wx = x * 30 + 15;
      int wy = y * 30 + 15;
      // Allocated by the first unit created, sized from Game.mapWidth and Game.mapHeight, so those
      // must already be set.
      if (occupied == null) {
        occupied = new boolean[Game.mapWidth][Game.mapHeight];
      }
      
      this.target = tgt;
      this.pathTarget = this.target;
      this.pathSteps = path;
      charges = -1;
      countdown = -1;
      // Computed before the switch; none of the cases replace it.
      power = Tile.powerFor(this.target, this.type);
      switch (this.type) {
      case -6:
        sprite = new Sprite(Game.dropSprite, (byte) 0, (byte) -1, (byte) -1, wx, wy, 1, 1, 1, false, false, false);
        sprite.fixed = true;
        stalled = false;
        attacking = false;
        sprite.layer = Sprite.LAYER_FLAT;
        animIndex = 6;
        weaponType = 3;
        engaged = true;
        charges = -1;
        countdown = -1;
        // moveTo comes after the fields it reads (type, sprite, moveDistance) in each case. For
        // type -6, moveTo zeroes both axes.
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        break;
      case -5:
        sprite = new Sprite(Game.towerSprite, (byte) 0, (byte) -1, (byte) -1, wx, wy, 500, 0, 100, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        sprite.fixed = true;
        moveDistance = 100;
        charges = -1;
        countdown = -1;
        weaponType = 2;
        animIndex = 4;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        autoAttack = true;
        break;
      case -4:
        sprite = new Sprite(Game.wallSprite, (byte) 0, (byte) -1, (byte) -1, wx, wy, 20, 0, 5, false, true, true);
        moveDistance = 150;
        weaponType = 0;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        autoAttack = true;
        useDirect = true;
        break;
      case -3:
        isStatic = true;
        stalled = true;
        break;
      case -1:
        isStatic = true;
        stalled = true;
        weaponType = -1;
        break;
      case 0:
        sprite = new Sprite(Game.workerSprite, (byte) 2, (byte) -1, (byte) -1, wx, wy, 100, 0, 1, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        moveDistance = 150;
        countdown = charges = -1;
        weaponType = 2;
        animIndex = 1;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        autoAttack = true;
        break;
      case 1:
        sprite = new Sprite(Game.soldierSprite, (byte) 2, (byte) -1, (byte) -1, wx, wy, 100, 0, 1, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        moveDistance = 150;
        countdown = charges = -1;
        weaponType = 2;
        stalled = true;
        animIndex = 8;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        autoAttack = true;
        break;
      case 2:
        sprite = new Sprite(Game.archerSprite, (byte) 0, (byte) -1, (byte) -1, wx, wy, 300, 0, 1, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        // Starts on a random frame of its clip.
        sprite.animator.frame = (byte) Sounds.random.nextInt(sprite.animator.clip.frameCount);
        moveDistance = 100;
        weaponType = 1;
        animIndex = 2;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        autoAttack = true;
        break;
      case 3:
        // No moveTo here. update's worker branch fires it by command once countdown runs out over
        // 75 stalled ticks.
        sprite = new Sprite(Game.catapultSprite, (byte) 2, (byte) -1, (byte) -1, wx, wy, 200, 1, 10, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        moveDistance = 160;
        countdown = charges = 75;
        weaponType = 3;
        animIndex = 1;
        isBuilder = true;
        break;
      case 4:
        sprite = new Sprite(Game.heroSprite, (byte) 2, (byte) -1, (byte) -1, wx, wy, 200, 100, 0, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        moveDistance = 100;
        countdown = charges = 75;
        weaponType = 3;
        animIndex = 8;
        isBuilder = true;
        break;
      case 5:
        sprite = new Sprite(Game.knightSprite, (byte) 2, (byte) -1, (byte) -1, wx, wy, 200, 100, 0, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        sprite.rotates = true;
        moveDistance = 50;
        weaponType = 3;
        animIndex = 1;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        else moveTo((byte) 0, null);
        autoAttack = true;
        break;
      case 6:
        sprite = new Sprite(Game.mageSprite, (byte) 2, (byte) -1, (byte) -1, wx, wy, 200, 100, 0, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        sprite.rotates = true;
        moveDistance = 60;
        weaponType = 3;
        // One extra strike is held in charges. countdown starts at 0 so act can finish the unit
        // after the spare strike is used.
        charges = 1;
        countdown = 0;
        animIndex = 8;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        autoAttack = true;
        break;
      case 7:
        sprite = new Sprite(Game.spearSprite, (byte) 0, (byte) -1, (byte) -1, wx, wy, 200, 0, 100, false, false, false);
        sprite.layer = Sprite.LAYER_TALL;
        // For example, pathSteps[0] of 10 gives moveDistance 60.
        if (this.pathSteps != null) moveDistance = this.pathSteps[0] * 6;
        else moveDistance = 60;
        countdown = charges = -1;
        weaponType = 3;
        animIndex = 5;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        sprite.fixed = true;
        autoAttack = true;
        engaged = true;
        break;
      case 8:
        sprite = new Sprite(Game.axeSprite, (byte) 0, (byte) -1, (byte) -1, wx, wy, 200, 0, 100, false, false, false);
        sprite.layer = Sprite.LAYER_TALL;
        if (this.pathSteps != null) moveDistance = this.pathSteps[0] * 6;
        else moveDistance = 60;
        countdown = charges = -1;
        weaponType = 3;
        animIndex = 7;
        if (this.target != null) moveTo(this.target.approachDir(), this.target);
        sprite.fixed = true;
        autoAttack = true;
        engaged = true;
        break;
      case 9:
        sprite = new Sprite(Game.shieldSprite, (byte) 0, (byte) -1, (byte) -1, wx, wy, 50, 0, 5, false, true, false);
        sprite.layer = Sprite.LAYER_FLAT;
        sprite.animator.frame = (byte) Sounds.random.nextInt(sprite.animator.clip.frameCount);
        moveDistance = 100;
        charges = rallyDistance;
        countdown = rallyDistance;
        weaponType = 2;
        animIndex = 3;
        if (this.target != null) {
          moveTo(this.target.approachDir(), this.target);
          // pathTarget is cleared after moveTo so that act takes the type 9 halt-and-spark path,
          // unless update redirects pathTarget first.
          pathTarget = null;
        }
        autoAttack = true;
        break;
      case 10:
        animation = new Animator(Game.dragonSprite);
        animation.frame = (byte) Sounds.random.nextInt(animation.clip.frameCount);
        weaponType = 0;
        if (tgt == null) {
          stalled = true;
        }
        attacking = true;
        isStatic = true;
        break;
      case 11:
        animation = new Animator(Game.spawnSprite);
        animIndex = 0;
        // Acts as many times as Tile.capacityOf allows for its target. act decrements countdown
        // and finishes the unit at 0 or below.
        countdown = charges = Tile.capacityOf(this.target);
        weaponType = 0;
        if (tgt == null) {
          stalled = true;
        }
        moveIssued = false;
        attacking = true;
        isStatic = true;
        break;
      case 12:
        // Starts on a random frame of its sprite clip.
        sprite = new Sprite(Game.worker2Sprite, (byte) Sounds.random.nextInt(Game.worker2Sprite.frameCount), (byte) -1, (byte) -1, wx, wy, 1000, 0, 100, false, true, false);
        sprite.layer = Sprite.LAYER_TALL;
        sprite.fixed = true;
        moveDistance = 100;
        charges = 100;
        countdown = 100;
        weaponType = 3;
        animIndex = 4;
        isBuilder = true;
        break;
      case 13:
        animation = new Animator(Game.banner);
        animIndex = 6;
        weaponType = 2;
        if (tgt == null) {
          stalled = true;
        }
        moveIssued = false;
        attacking = true;
        isStatic = true;
        break;
      default:
        break;
      }
      
      
      // Only type -5 is hidden at spawn. update restores savedVisibility once the unit leaves its
      // home cell.
      if (sprite != null && this.autoAttack) {
        if (type == -5) {
          savedVisibility = sprite.visible;
          sprite.visible = false;
        }
      }
      
      // Passing false flips a free cell to true, marking it taken; finish passes true to flip it
      // back.
      if (this.isStatic) {
        setOccupied(x, y, false);
      }
      
      // auto register all units
      if (Game.units != null) Game.units.addElement(this);
    }
    
    /**
     * Public factory. The constructor also registers the unit in Game.units when that list exists.
     */
    public static Unit create(byte type, byte x, byte y, Tile target, byte[] path) {
      return new Unit(type, x, y, target, path);
    }
    
    public static boolean[][] occupied;
    /**
     * Flips occupied[x][y] to !state only when it currently equals state. Out-of-bounds cells, and
     * calls made before allocation, are ignored, so state names the value expected to be replaced.
     */
    private static void setOccupied(byte x, byte y, boolean state) {
      if (occupied == null || !Movable.inBounds(x, y)) return;
      if (occupied[x][y] == state) {
        occupied[x][y] = !state;
      }
    }
    
    /**
     * isWorker, isStructure and isSoldier are disjoint. update tests them in that order, and types
     * in none of them, such as -6, take its last branch.
     */
    public static boolean isWorker(byte type) {
      if (type == 3 || type == 12 || type == 4) return true;
      return false;
    }
    
    public static boolean isStructure(byte type) {
      if (type == 10 || type == 11 || type == -1 || type == -3 || type == 13) return true;
      return false;
    }
    
    public static boolean isSoldier(byte type) {
      if (type == 2 || type == 9 || type == 5 || type == 0 || type == 7 || 
        type == 1 || type == 6 || type == 8 || type == -4 || type == -5) return true;
      return false;
    }
    
    public static boolean isHero(byte type) {
      if (type == 7 || type == 8) return true;
      return false;
    }
    
    /**
     * Overlaps both the worker and the soldier sets.
     */
    public static boolean isEconomic(byte type) {
      if (type == 3 || type == 5 || type == 12 || type == 7 ||
          type == 4 || type == 6 || type == 8) return true;
      return false;
    }
    
    public final boolean isSpecialActive() {
      // The constructor sets engaged for types -6, 7 and 8, but for 7 and 8 update overwrites it
      // from isAirborne every tick.
      if (engaged && (type == 7 || type == 8 || type == -6)) return true;
      return false;
    }
    
    /**
     * Counts matches, then fills an exact-size array. Null list entries are skipped, and a cell
     * with no units gives an empty array, never null.
     */
    public static Unit[] unitsAt(int x, int y) {
      int n = 0;
      Unit unit;
      for (int i = 0; i < Game.units.size(); i++) {
        unit = (Unit) Game.units.elementAt(i);
        if (unit != null && unit.gridX == x && unit.gridY == y) n++;
      }
      Unit[] arr = new Unit[n];
      int j = 0;
      for (int i = 0; i < Game.units.size(); i++) {
        unit = (Unit) Game.units.elementAt(i);
        if (unit != null && unit.gridX == x && unit.gridY == y) {
          arr[j++] = unit;
        }
      }
      return arr;
    }
    
    /**
     * Uses the same count-then-fill scheme, keeping static units whose attacking flag is set.
     * Returns null when none qualify; a cell holding one armed type 10 and one worker yields a
     * one-element array.
     */
    public static Unit[] idleUnitsAt(int x, int y) {
      Unit units[] = unitsAt(x, y);
      if (units == null) return null;
      Unit[] arr = null;
      for (byte pass = 0; pass < 2; pass++) {
        int j = 0;
        for (byte i = 0; i < units.length; i++) {
          if (units[i].isStatic && units[i].attacking) {
            if (pass == 0) j++;
              else arr[j++] = units[i];
          }
        }
        if (pass == 0) {
          if (j == 0) return null;
          arr = new Unit[j];
        }
      }
      return arr;
    }
    
    /**
     * True when a builder in the cell has no move in progress.
     */
    public static boolean hasReadyUnit(byte x, byte y) {
      Unit units[] = unitsAt(x, y);
      if (units == null) return false;
      for (byte i = 0; i < units.length; i++) {
        if (units[i].isBuilder && !units[i].moveIssued) return true;
      }
      return false;
    }
    
    /**
     * True when any static unit stands in the cell.
     */
    public static boolean hasUnit(byte x, byte y) {
      Unit units[] = unitsAt(x, y);
      if (units == null) return false;
      for (byte i = 0; i < units.length; i++) {
        if (units[i].isStatic) return true;
      }
      return false;
    }
    
    /**
     * Direction 0 to 3 picks +y, -x, -y or +x, and other values give zero velocity. For example,
     * type 2 (moveDistance 100) with direction 3 gets dx 100, dy 0 and delay 30, unless the sprite
     * is instant.
     */
    public final void moveTo(byte direction, Tile newTarget) {
      if (moveIssued) return;
      // Worker weapon swap. When the new target differs from the current one and is kind 3 with at
      // most one garrison, or kind 9, weapon becomes 1 and power is divided by 3 (90 becomes 30).
      // act then fires at once from the current cell, with no velocity set and moveIssued left
      // clear.
      if (isWorker(this.type) && newTarget != null) {
        if (this.target != newTarget) {
            boolean switchWeapon = false;
            if (newTarget.garrison != null) {
              if (newTarget.kind == 3 && newTarget.garrison.count <= 1 || newTarget.kind == 9) {
                  switchWeapon = true;
                  weaponType = 1;
                  power /= 3;
              }
            }
            if (switchWeapon) {
              act(gridX, gridY, false, true);
              return;
            }
          }
      }
      // Each type matches at most one of these checks; an instant sprite starts without any delay.
      int delay = 0;
      if (this.type == -4) delay = 20;
      if (this.type == -5) delay = 30;
      if (this.type == -6) delay = 60;
      if (this.type == 3) delay = 0;
      if (this.type == 0 || this.type == 1) delay = 30;
      if (this.type == 2) delay = 30;
      if (this.type == 5 || this.type == 6) delay = 40;
      if (this.type == 9) delay = 30;
      if (this.type == 12) delay = 30;
      if (this.type == 7 || this.type == 8) delay = 60;
      if (this.type == 4) delay = 30;
      if (this.sprite.instant) delay = 0;
      int dx = 0;
      int dy = 0;
      switch (direction) {
        case 0:
          dy = moveDistance;
          break;
        case 1:
          dx = -moveDistance;
          break;
        case 2:
          dy = -moveDistance;
          break;
        case 3:
          dx = moveDistance;
          break;
        default:
          break;
      }
      // Type -6 never moves horizontally; update drives it vertically through lift.
      if (this.type == -6) dx = dy = 0;
      this.sprite.setVelocity(dx, dy, delay);
      // Replaced even when newTarget is null.
      this.pathTarget = newTarget;
      if (this.type == 3 || this.type == 0 || this.type == 4 || this.type == 1) {
        boolean flip = false;
        // The frames are mirrored when the unit heads down or to the left.
        if (this.sprite.dy > 1) flip = true;
        else if (this.sprite.dx < 0) flip = true;
        this.sprite.animator.play(null, (byte) 0, (byte) 2, (byte) -1, (byte) sprite.animator.clip.frameCount, true, flip, (byte) 10);
      }
      // These types reconfigure their current animation instead of starting the full clip.
      if (this.type == 2 || this.type == 9 || this.type == 12) {
        this.sprite.animator.configure(true, false, (byte) 1);
      }
      // Set last, so the check at the top refuses any further move until other code clears it.
      this.moveIssued = true;
    }

    /**
     * Public entry point; always reaches act with swapping false.
     */
    public final void command(byte x, byte y, boolean buildEnabled) {
      act(x, y, buildEnabled, false);
    }

    /**
     * Performs the unit's action at cell (x, y): static units interact, then destination-specific
     * cases run, and the rest fire a projectile once, show sound and popups, and usually finish.
     */
    private void act(byte x, byte y, boolean buildEnabled, boolean swapping) {
      // A static unit without buildEnabled interacts with its destination when online, unless fog
      // hides it. When neither online nor host, it interacts only if its destination is the
      // cursor, then returns. Online and host play continues below.
      if (this.isStatic && !buildEnabled) {
        if (Game.online && destination != null) {
          if (Game.fog.isHidden(destination.id)) return;
          destination.interact(false, x, y, true, false);
        }
        if (Game.online || Game.isHost()) {
        } else {
          // offline player
          if (Game.cursor == destination) {
              destination.interact(false, x, y, true, false);
          }
          return;
        }
      }
      if (destination != null) {
        // Types -1 and -2 interact and stop. Type -3 interacts only with a non-idle destination.
        // None of these reach the projectile code.
        if (type == -1 || type == -2) {
          if (Game.online || Game.isHost()) {
            destination.interact(0, 0, 0, false, false);
          }
          return;
        } else if (type == -3) {
          if (Game.online || Game.isHost()) {
            if (!destination.idle) destination.interact(0, 0, 0, false, false);
          }
          return;
        } else {
          if (this.type == 11) {
            if (!attacking) return;
            if (destination.locked) return;
            // Kind 2 or a depot sets countdown to 0, so the decrement below takes it to -1 and
            // finishes the unit at once. A depot also replaces power with depotPower.
            if (destination.kind == 2) countdown = 0;
            if (destination.isDepot) {
              power = destination.depotPower;
              countdown = 0;
            } else {
              engaged = true;
              animation.playing = false;
              animation.play(Unit.idleFrames, false, false, (byte) 0);
            }
            boolean byRoad = false;
            // When not host and the destination cannot reach the target, power is halved, for
            // example 40 becomes 20.
            if (Game.isHost() || Pathfinder.canReach(destination, this.target)) {
              byRoad = true;
            }
            if (!byRoad) {
              power /= 2;
            }
            countdown--;
            if (countdown <= 0) finish();
            // Disarms the type 11 and marks it acted; update re-arms it once no tile remains
            // within 2 cells.
            attacking = false;
            moveIssued = true;
            if (Movable.isVisible(x, y)) Sounds.sfx.play(Sounds.soundReject, 0);
          } else if (this.type == 10) {
            // Type 10 is one-shot: it sends an order and finishes. A kind 2 destination makes it
            // return without finishing. extraDelay drops from 2 to 0 when not host, not silent and
            // unreachable.
            if (Game.online || Game.isHost()) {
              if (destination.kind == 2) {
                return;
              }
              int extraDelay = 2;
              byte targetId = -1;
              if (this.target != null) {
                targetId = this.target.id;
              }
              byte terrain = Game.terrainAt(gridX, gridY);
              if (Game.isHost() || Sounds.silent || Pathfinder.canReach(this.destination, this.target)) {
              } else {
                extraDelay = 0;
              }
              this.destination.sendOrder(gridX, gridY, this.destination.flag, (byte) this.power, false, false, false, terrain, targetId, (byte) 2, (byte) extraDelay);
            }
            finish();
            return;
          } else if (type == 13) {
            // Type 13 continues to fire only when host, silent or reachable.
            if (Game.isHost() || Sounds.silent || Pathfinder.canReach(this.destination, this.target)) {
            } else {
              return;
            }
          }
        }
      }
      // Past this point act runs once per unit. Type 11 clears the guard immediately, so every act
      // fires.
      if (this.moveStarted) return;
      this.moveStarted = true;
      if (this.type == 11) this.moveStarted = false;
      // A builder that is moving when it acts fires with power times 2/3 (90 becomes 60, 100
      // becomes 66) and weapon 3.
      if (this.type == 3 || this.type == 12 || this.type == 4) {
        if (this.moveIssued) {
          this.power = (this.power * 2) / 3;
          this.weaponType = 3;
        }
      }
      // The origin defaults to the cell center (x = 4 gives 135). Sprite units fire from their
      // sprite position (px/10) and height instead, with archers 5 lower.
      int wx = x * 30 + 15;
      int wy = y * 30 + 15;
      int wz = 0;
      if (this.sprite != null) {
        wx = this.sprite.px / 10;
        wy = this.sprite.py / 10;
        wz = this.sprite.height;
        if (this.type == 2) wz -= 5;
      }

      // Nothing spawns at power 0. spawn may return null, which skips the per-type adjustments.
      if (this.power != 0) {
        Projectile newBullet = Projectile.spawn(this.animIndex, this.weaponType, wx, wy, wz, this.power, this.target, this.pathTarget, this.type);
        if (newBullet != null) {
          if (this.type == 2) {
            if (Movable.isVisible(x, y)) Sounds.sfx.play(Sounds.soundReject, 0);
            // Archer damage comes from Tile.damageFor and is doubled on the host.
            newBullet.damage = (byte) Tile.damageFor(this.target, this.type);
            if (Game.isHost()) newBullet.damage *= 2;
          }
          if (this.type == 9) {
            newBullet.aim(Unit.rallyDistance, this.pathTarget);
          }
          if (this.type == 13) newBullet.timer = (byte) (newBullet.target.levels - 1);
        }
      }
      
      // Popups need the cell in bounds, and sounds also need it visible. Types 12, 7, -6 and 8 get
      // a death-sprite popup; the other listed types get a build popup.
      if (Movable.inBounds(x, y)) {
        if (this.type == 3 || this.type == 5 || this.type == 0 || this.type == 12 || this.type == 7 || 
                this.type == -6 || this.type == 4 || this.type == 1 || this.type == 6 || this.type == 8) {
            if (Movable.isVisible(x, y)) Sounds.sfx.play(Sounds.soundSpawn, 0);
            if (this.type == 12 || this.type == 7 || this.type == -6 || this.type == -5 || this.type == 8) {
              if (Game.deathSprite != null) {
                new Popup(Game.deathSprite, (byte) Sounds.random.nextInt(Game.deathSprite.frameCount), this.sprite.px / 10, this.sprite.py / 10, Sounds.soundPop);
              }
            } else {
              if (Game.buildPopup != null) {
                new Popup(Game.buildPopup, (byte) Sounds.random.nextInt(Game.buildPopup.frameCount), this.sprite.px / 10, this.sprite.py / 10, Sounds.soundPop);
              }
            }
        }
        // A type 9 with no path target halts, emits a spark effect, and shows a shield popup
        // carrying its charges.
        if (this.type == 9 && pathTarget == null) {
          this.sprite.animator.stop();
          this.sprite.setVelocity(0, 0, 0);
          if (Game.sparkSprite != null) {
            new Effect(null, this.sprite.px / 10, this.sprite.py / 10, 0, 0, 20, rallyDistance, new EffectSpec((byte) 0, Game.sparkSprite, 15, 0, 0, 0, 0));
          }
          new Popup(Game.shieldFx, (byte) Sounds.random.nextInt(Game.shieldFx.frameCount), 
                  this.sprite.px / 10, this.sprite.py / 10, this.charges);
        }
      }
      
      // Type 11 ends only through its countdown and type 9 through its fuse in update. Type 6
      // survives a shot while countdown is nonzero: that call zeroes it and returns, and the next
      // call finishes the unit.
      if (this.type == 11) {
        if (this.destination == Game.cursor) {
          Game.pulse(20, 10);
        }
      } else if (this.type == 6 && this.countdown != 0) {
        this.countdown = 0;
        return;
      } else if (this.type != 9) {
        finish();
      }
    }

    /**
     * Direct strike used by type -4 (useDirect). The tile takes damage only online or on the host,
     * a label or hit popup marks the strike, and the unit always finishes.
     */
    private void attackTarget(Tile tile) {
      if (tile != null) {
        if (Game.online || Game.isHost()) tile.takeHit(this.power, -1, this.type, false);
        if (this.type == -4) {
          if (Game.labelSprite != null) {
            new Label(Game.labelSprite, this.sprite.px / 10, this.sprite.py / 10 - 10, (byte) 2, false, 1);
          }
        }
      }
      
      if (tile == null && this.type == -4) {
        if (Game.hitSprite != null) {
          new Popup(Game.hitSprite, (byte) Sounds.random.nextInt(Game.hitSprite.frameCount), this.sprite.px / 10, this.sprite.py / 10, Sounds.soundHit);
        }
      }
      
      finish();
    }

    private void pickTarget(byte side, int sx, int sy) {
      // Refreshes destination only on even frames and keeps the previous tile in between; the
      // lookup uses the sprite's position.
      if (Game.frame % 2L == 0L) this.destination = Tile.tileAt(sx, sy, null, -1, -1);
    }

  /**
   * Runs one tick. The step label lets a branch break out after acting while still reaching the
   * bounds check at the end.
   */
  public final void update() {
    step:
    if (isWorker(this.type)) {
      sprite.advance();
      
      // px and py are held in tenths, so dividing by 10 gives world coordinates matching the cell
      // centers.
      int sx = sprite.px / 10;
      int sy = sprite.py / 10;
      
      gridX = this.sprite.gridX;
      gridY = this.sprite.gridY;
      
      // An unstalled worker follows its target. It stalls once the target is at least 20 away and
      // in another cell.
      if (!stalled) {
        if (autoMove && target != null && target.hp <= 5 && target.cooldown <= 0) {
          autoMove = false;
          moveTo(target.approachDir(), target);
        }
        if (target != null && Movable.distance(target.px / 10, target.py / 10, sx, sy) >= engageDistance && 
            (target.gridX != sprite.gridX || target.gridY != sprite.gridY)) {
          stalled = true;
        }
      }

      if (stalled) {
        pickTarget((byte) -1, sx, sy);
        // A builder that is not yet armed moves onto a destination within 20 and stops for this
        // tick. A moving builder arms once the destination is farther than 20.
        if (!attacking && destination != null && (this.type == 3 || this.type == 12 || this.type == 4)) {
          if (!moveIssued) {
            if (Movable.distance(destination.px / 10, destination.py / 10, sx, sy) < engageDistance) {
              moveTo(destination.approachDir(), destination);
              break step;
            }
          } else {
            if (Movable.distance(destination.px / 10, destination.py / 10, sx, sy) > engageDistance) {
              attacking = true;
            }
          }
        }
        // Armed with a destination within reach: act on the destination's cell.
        if (attacking && destination != null) {
          if (Movable.distance(destination.px / 10, destination.py / 10, sx, sy) < engageDistance) {
            command(destination.gridX, destination.gridY, false);
          }
        }
        if (this.type == 12) {
          // Landing returns a type 12 to idle so it can take a new order.
          if (sprite != null && sprite.landed) {
            sprite.animator.stop();
            moveIssued = false;
            attacking = false;
          }
        }
        updateCombat();
        
        // -1 disables the count. A type 3 starting at 75 reaches 0 on its 75th stalled tick and
        // calls command; one more tick takes it to -1, which stops the count.
        if (countdown != -1) {
          countdown--;
          if (countdown <= 0) command(this.gridX, this.gridY, false);
        }
      }

    } else if (isStructure(this.type)) {
      // Structures tick their animation. Unstalled with autoMove and a weak target, they fire at
      // their own cell on the target. They stall once the target stands in another cell.
      if (animation != null) animation.tick();
      if (!this.stalled) {
        if (autoMove && this.target != null && this.target.hp <= 5 && this.target.cooldown <= 0) {
          autoMove = false;
          destination = target;
          command(this.gridX, this.gridY, false);
          break step;
        }
        if (this.target != null && (this.target.gridX != this.gridX || this.target.gridY != this.gridY)) {
          this.stalled = true;
        }
      }
      if (this.stalled) {
        Tile near[];
        // Takes the first tile Tile.tilesAt returns within radius 2. The previous destination is
        // kept when none is found.
        if ((near = Tile.tilesAt(this.gridX, this.gridY, 2, null)) != null) {
          this.destination = near[0];
        }
        if (this.destination != null) {
          // Type -1 fires when the destination is within 20 of its cell center. Any structure
          // fires when the destination stands on its own cell.
          if (this.type == -1 && Movable.distance(this.destination.px / 10, this.destination.py / 10, this.gridX * 30 + 15, this.gridY * 30 + 15) < engageDistance) {
            command(this.gridX, this.gridY, false);
            break step;
          } else if (this.destination.gridX == this.gridX && this.destination.gridY == this.gridY) {
            command(this.gridX, this.gridY, false);
            break step;
          }
        }
        // A type 11 that has acted re-arms once no tile is within 2 cells. It returns to walk
        // frames if past frame 9, clears moveIssued and sets attacking.
        if (this.type == 11 && this.moveIssued && Tile.tilesAt(this.gridX, this.gridY, 2, null) == null) {
          if (this.animation.frame >= 10) {
            this.engaged = false;
            this.animation.playing = false;
            this.animation.play(Unit.walkFrames, false, false, (byte) 0);
          }
          this.moveIssued = false;
          this.attacking = true;
        }
      }
      // With a cursor within alertRange (90), a type 11 at frame 0 enters state 4. Otherwise, and
      // when there is no cursor, it returns to state 0. engaged is cleared whenever a cursor
      // exists.
      if (this.type == 11) {
        if (Game.cursor != null) {
          this.engaged = false;
          int mx = this.gridX * 30 + 15;
          int my = this.gridY * 30 + 15;
          if (Movable.distance(Game.cursor.px / 10, Game.cursor.py / 10, mx, my) < alertRange) {
            if (this.animation.frame == 0) {
              this.animation.setState((byte) 4, (byte) 1);
            }
          } else if (this.animation.frame != 0) {
            this.animation.setState((byte) 0, (byte) 1);
          }
        } else {
          if (this.animation.frame != 0) {
            this.animation.setState((byte) 0, (byte) 1);
          }
        }
      }
    } else if (isSoldier(this.type)) {
      this.sprite.advance();
      int sx = this.sprite.px / 10;
      int sy = this.sprite.py / 10;
      this.gridX = this.sprite.gridX;
      this.gridY = this.sprite.gridY;
      this.engaged = this.sprite.isAirborne;
      if (this.type == -5) {
        if (this.gridX != this.homeX || this.gridY != this.homeY) {
          this.sprite.visible = this.savedVisibility;
        }
      }
      // Arms when there is no target, or when the target is out of reach in another cell.
      if (!attacking) {
        if (target != null) {
          if (Movable.distance(this.target.px / 10, this.target.py / 10, sx, sy) >= engageDistance && 
              (this.target.gridX != this.gridX || this.target.gridY != this.gridY)) {
            this.attacking = true;
          }
        } else {
          this.attacking = true;
        }
      }

      if (attacking) {
        // Types 7 and 8 never pick destinations here.
        if (type != 7 && type != 8) {
          pickTarget((byte) -1, sx, sy);
          if (destination != null) {
            if (Movable.distance(destination.px / 10, destination.py / 10, this.sprite.px / 10, this.sprite.py / 10) < engageDistance) {
              if (type == 9 && destination != target) {
                pathTarget = destination;
              }
              if (useDirect) {
                attackTarget(destination);
              } else if (type == 6) {
                if (homeX != destination.gridX || homeY != destination.gridY) {
                  if (charges > 0) {
                    charges--;
                    countdown = 1;
                    homeX = destination.gridX;
                    homeY = destination.gridY;
                    command(destination.gridX, destination.gridY, false);
                    moveStarted = false;
                  } else {
                    command(destination.gridX, destination.gridY, false);
                  }
                }
              } else {
                command(destination.gridX, destination.gridY, false);
              }
            }
          }
        }
      }

      // A bounce or a landing counts as arrival: the unit fires or strikes, and both
      // flags are cleared. Types 5, 6 and 1 handle this in their own branches, and type -5 does so
      // only once attacking.
      if (type != 5 && type != 6 && type != 1 && (attacking || (type != -5))) {
        if (moveIssued && (this.sprite.moveState != 0 || this.sprite.landed)) {
          if (useDirect) {
            attackTarget(null);
          } else {
            command(this.gridX, this.gridY, false);
          }
          this.sprite.moveState = 0;
          this.sprite.landed = false;
        }
      }

      // Type 1 phase 0 waits for the first bounce, which unstalls it and sets phase 1. A landing
      // while unstalled reroutes it toward a tile found within 5 cells and sets phase 2, which is
      // reset to 0 on a later stalled, attacking tick.
      if (type == 1) {
        if (stalled) {
          if (attacking) {
            if (this.sprite.moveState != 0) {
              if (this.phase == 0) {
                this.stalled = false;
                this.phase = 1;
              } else {
                command(this.gridX, this.gridY, false);
              }
            } else if (this.sprite.landed && this.phase != 2) {
              command(this.gridX, this.gridY, false);
              this.sprite.landed = false;
            }
            if (phase == 2) {
              phase = 0;
              this.sprite.landed = false;
            }
          }
        } else {
          if (this.sprite.landed) {
            this.sprite.landed = false;
            Tile tile;
            // Searches within 5 cells of the sprite cell. moveIssued is cleared first because
            // moveTo refuses otherwise, and nextStep supplies the direction toward the tile.
            if ((tile = Pathfinder.findNear(this.sprite.gridX, this.sprite.gridY, false, 5, this.target)) != null) {
              this.moveIssued = false;
              this.sprite.pathState = 0;
              byte step = Pathfinder.nextStep(this.sprite.gridX, this.sprite.gridY, tile.gridX, tile.gridY);
              this.moveTo(step, this.target);
              this.stalled = true;
              this.phase = 2;
            } else {
              this.command(this.gridX, this.gridY, false);
            }
          }
        }
      }

      // Worker types run updateCombat from their own branch; here it covers types 0 and 1.
      if (type == 0 || type == 1) {
          updateCombat();
      }
      
      if (type == 5 || type == 6) {
        if (moveIssued) {
          // Every bounce or landing while a target is set adds 30 power, so three of them raise 50
          // to 140.
          if (this.sprite.moveState != 0 || this.sprite.landed) {
            if (this.target != null) {
              this.power += 30;
            }
          }
          if (this.sprite.moveState != 0) {

            // moveState 1 pushes px by a third of dx and moveState 2 pushes py by a third of dy;
            // dx 60 adds 20.
            if (this.sprite.moveState == 1) {
              this.sprite.px += this.sprite.dx / 3;
            }

            if (this.sprite.moveState == 2) {
              this.sprite.py += this.sprite.dy / 3;
            }
            
            boolean finish = false;
            // Path steps are consumed in order, with phase as the index; moveIssued is cleared so
            // moveTo accepts each step.
            if (pathSteps != null && this.phase < pathSteps.length) {
                this.moveIssued = false;
                this.moveTo(this.pathSteps[this.phase], target);
                this.phase++;
                this.stepped = true;
            } else if (this.target == null) {
                this.moveIssued = false;
                byte dir;
                if (sprite == null) {
                    dir = 0;
                } else {
                    // current heading from the dominant velocity axis
                    byte direction;
                    if (Math.abs(sprite.dx) > Math.abs(sprite.dy)) {
                        direction = (byte) (sprite.dx > 0 ? 3 : 1);
                    } else {
                        direction = (byte) (sprite.dy > 0 ? 0 : 2);
                    }
                    boolean leftOpen = false;
                    byte nx = Pathfinder.stepX(Pathfinder.turnLeft(direction), sprite.dirX);
                    byte ny = Pathfinder.stepY(Pathfinder.turnLeft(direction), sprite.dirY);
                    if (Movable.inBounds(nx, ny)) {
                        if (Game.passable[nx][ny] != 0) {
                            leftOpen = true;
                        }
                    }
                    boolean rightOpen = false;
                    nx = Pathfinder.stepX(Pathfinder.turnRight(direction), sprite.dirX);
                    ny = Pathfinder.stepY(Pathfinder.turnRight(direction), sprite.dirY);
                    if (Movable.inBounds(nx, ny)) {
                        if (Game.passable[nx][ny] != 0) {
                            rightOpen = true;
                        }
                    }
                    if (leftOpen && rightOpen) {
                        if (Sounds.random.nextInt(2) == 0) rightOpen = false;
                        else leftOpen = false;
                    }
                    if (leftOpen) dir = Pathfinder.turnLeft(direction);
                    else if (rightOpen) dir = Pathfinder.turnRight(direction);
                    else dir = Pathfinder.turnBack(direction);
                }
                
                this.moveTo(dir, null);
                this.stepped = true;
            } else {
              finish = true;
            }
            
            // Finishes when the path is used up with a target set, or when the unit is not
            // attacking; otherwise it plays a walk sound if visible.
            if (attacking == false) finish = true;
            if (finish) command(this.gridX, this.gridY, false);
            else if (Movable.isVisible(this.gridX, this.gridY)) {
              Sounds.sfx.play(Sounds.soundWalk, 0);
            }
            this.sprite.moveState = 0;
          }
          if (this.sprite.landed) {
            // Landing sets lift to 35 and starts the landing frames unless an animation is already
            // playing.
            this.sprite.lift = 35;
            this.sprite.landed = false;
            if (!this.sprite.animator.playing) {
              boolean flip = false;
              if (this.sprite.dy > 1) flip = true;
              else if (this.sprite.dx < 0) flip = true;
              this.sprite.animator.play(Unit.landingFrames, true, flip, (byte) 0);
            }
          }
        }
      }
      
      // A type 8 with a path takes its destination from tile index pathSteps[1], then slides 20 px
      // units (2 world units) per axis per tick toward it.
      if (this.type == 8 && this.pathSteps != null) {
        if (this.destination == null) {
          this.destination = Tile.byIndex(this.pathSteps[1]);
        } else {
          if (this.sprite != null) {
            if (this.sprite.px > this.destination.px) this.sprite.px -= 20;
            else if (this.sprite.px < this.destination.px) this.sprite.px += 20;
            if (this.sprite.py > this.destination.py) this.sprite.py -= 20;
            else if (this.sprite.py < this.destination.py) this.sprite.py += 20;
          }
        }
      }

      if (type == 9) {
        if (moveIssued) {
          // The fuse counts only after act has run (moveStarted). Starting from 250, it finishes
          // the unit 250 ticks later and leaves countdown at -1.
          if (this.moveStarted && this.countdown > 0) {
            this.countdown--;
            if (this.countdown <= 0) {
              this.countdown = -1;
              finish();
            }
          }
          // A bounce halts a type 9 in place, and a landing makes it act at its cell.
          if (this.sprite.moveState != 0) {

            if (this.sprite.moveState == 1) {
              this.sprite.px += this.sprite.dx / 3;
            }
            if (this.sprite.moveState == 2) {
              this.sprite.py += this.sprite.dy / 3;
            }
            this.sprite.setVelocity(0, 0, 0);
            this.sprite.moveState = 0;
          }
          if (this.sprite.landed) {
            command(this.gridX, this.gridY, false);
            this.sprite.landed = false;
          }
        }
      }
      if (this.stepped) {
        if (this.sprite != null) {
          // Recenters on the cross axis by 5 px units per tick. Moving mostly vertically with
          // gridX 4 and px/10 at 140, px drops by 5 each tick toward 135.
          if (Math.abs(this.sprite.dy) > Math.abs(this.sprite.dx)) {
            if (this.sprite.px / 10 > this.sprite.gridX * 30 + 15) this.sprite.px -= 5;
            else if (this.sprite.px / 10 < this.sprite.gridX * 30 + 15) this.sprite.px += 5;
          } else {
            if (this.sprite.py / 10 > this.sprite.gridY * 30 + 15) this.sprite.py -= 5;
            else if (this.sprite.py / 10 < this.sprite.gridY * 30 + 15) this.sprite.py += 5;
          }
        }
      }
    } else {
      // Remaining types, notably the type -6 drop.
      if (this.sprite != null) {
        this.sprite.advance();
      }
      
      // A type -6 waits until lift is at most 10, then stalls, starts constructing and attaches
      // the build effect. It then raises lift by 10 per tick as velocity until off screen. Next it
      // swaps to dust, arms, faces its destination, delays by Sounds.delay + 30 and heads down at
      // -20. At height 0 or below it drops the effect and acts at its sprite cell.
      if (this.type == -6 && this.sprite != null && this.moveIssued) {
        if (!this.attacking) {
          if (!this.stalled) {
            if (this.sprite.lift <= 10) {
              this.stalled = true;
              this.sprite.constructing = true;
              if (Game.buildFx != null) {
                this.effect = new Effect(this.sprite, 0, 0, 0, 10, 3, -1, new EffectSpec((byte) 0, Game.buildFx, 0, 0, 0, 0, 30));
              }
            }
          } else {
            this.sprite.lift += 10;
            this.sprite.setVelocity(0, 0, this.sprite.lift);
            if (!this.sprite.isOnScreen()) {
              this.sprite.constructing = false;
              if (this.effect != null) this.effect.done = true;
              if (Game.dustFx != null) {
                this.effect = new Effect(this.sprite, 0, 0, 0, -30, 2, -1, new EffectSpec((byte) 0, Game.dustFx, 5, 0, 0, 0, -10));
              }
              this.attacking = true;
              this.sprite.animator.frame = 1;
              if (this.destination != null) {
                this.sprite.faceTo(this.destination.gridX, this.destination.gridY);
              }
              this.sprite.setDelay(Sounds.delay + 30);
              this.sprite.setVelocity(0, 0, -20);
            }
          }
        } else {
          if (this.sprite.height <= 0) {
            if (this.effect != null) {
              this.effect.done = true;
              this.effect = null;
            }
            command(this.sprite.gridX, this.sprite.gridY, false);
          }
        }
      }
      
    }
    // Leaving the map bounds finishes any unit.
    if (!Movable.inBounds(this.gridX, this.gridY)) finish();
  }
  
  /**
   * For types 3, 0, 4 and 1 while moving. Past frame 1, instant sprites speed up by 2 on each
   * landing; others take speed 4/(hp/100+1), so hp 100 gives 2, hp 300 gives 1, hp 400 gives 0,
   * and hp at or below 0 gives -1.
   */
  private void updateCombat() {
      if (this.type == 3 || this.type == 0 || this.type == 4 || this.type == 1) {
          if (this.moveIssued) {
            if (this.sprite.animator.frame > 1) {
              if (this.sprite.instant) {
                if (this.sprite.landed) {
                  this.sprite.landed = false;
                  this.sprite.animator.speed = (byte) (this.sprite.animator.speed + 2);
                }
              } else {
                if (this.sprite.hp > 0) this.sprite.animator.speed = (byte) (4 / (this.sprite.hp / 100 + 1));
                else this.sprite.animator.speed = (byte) -1;
              }
            }
            // A bounce sets pathState 2 and clamps dx and dy to ±10 keeping their sign (-150
            // becomes -10). It also makes the sprite instant, raises lift to 30 when its magnitude
            // is under 20, sets speed 1, and arms the unit.
            if (this.sprite.moveState != 0) {
              this.sprite.pathState = 2;
              if (this.sprite.dx != 0) this.sprite.dx = ((Math.abs(this.sprite.dx) / this.sprite.dx) * 10);
              if (this.sprite.dy != 0) this.sprite.dy = ((Math.abs(this.sprite.dy) / this.sprite.dy) * 10);
              this.sprite.instant = true;
              if (Math.abs(this.sprite.lift) < 20) this.sprite.lift = 30;
              this.sprite.animator.speed = 1;
              attacking = true;
              this.sprite.moveState = 0;
            }
          }
        }
      // A moving type 12 stops its animation on the first bounce or landing.
      if (this.type == 12 && this.moveIssued && this.sprite.animator.playing &&
          (this.sprite.landed || this.sprite.moveState != 0)) {
        this.sprite.animator.speed = 1;
        this.sprite.animator.stop();
        if (Game.buildFx != null) {
          new EffectSpec((byte) 1, Game.buildFx, 3, this.sprite.px / 10 - 2, this.sprite.py / 10 - this.sprite.height + 10, -3, 0);
          new EffectSpec((byte) 1, Game.buildFx, 3, this.sprite.px / 10 + 2, this.sprite.py / 10 - this.sprite.height + 13, 5, 2);
        }
      }
  }

    /**
     * Draws the sprite, then for type 12 two icons centered 1 unit right of and 15 above the
     * sprite, lifted by its height and offset by the camera. The health icon is drawn first so the
     * camera icon ends on top. Animations are drawn at the cell center, offset by (10, 5) for type
     * 11.
     */
    public final void draw(Graphics g) {
      if (this.sprite != null) {
        this.sprite.draw(g);
        if (this.type == 12) {
          Game.cameraIcon.draw(this.sprite.px / 10 + 1 - Game.cameraX - Game.cameraIcon.width / 2, this.sprite.py / 10 - 15 - Game.cameraY - Game.cameraIcon.height / 2 - this.sprite.height);
          if (Game.healthIcon != null) {
            Game.healthIcon.draw(this.sprite.px / 10 + 1 - Game.cameraX - Game.healthIcon.width / 2, this.sprite.py / 10 - 15 - Game.cameraY - Game.healthIcon.height / 2 - this.sprite.height);
            Game.healthIcon.draw(g);
          }
          Game.cameraIcon.draw(g);
        }
      }
      
      if (this.animation != null) {
        int cx = 0;
        int cy = 0;
        if (this.type == 11) {
          cx = 10;
          cy = 5;
        }
        this.animation.draw(g, this.gridX * 30 + 15 - Game.cameraX + cx, this.gridY * 30 + 15 - Game.cameraY + cy);
      }
    }

    /**
     * Static units flip their occupied cell from true back to false. finished is the only
     * end-of-life signal set here.
     */
    public final void finish() {
      if (this.isStatic) setOccupied(this.gridX, this.gridY, true);
      this.finished = true;
    }
    
    /**
     * Maps a kind to a markup tag; unlisted kinds share one fallback tag.
     */
    public static String typeTag(int kind) {
        if (kind == 3) return "^10~";
        if (kind == 11) return "^11~";
        if (kind == 2) return "^12~";
        if (kind == 5) return "^13~";
        if (kind == 10) return "^14~";
        if (kind == 9) return "^15~";
        if (kind == 0) return "^21~";
        if (kind == 12) return "^32~";
        if (kind == 7) return "^34~";
        if (kind == 4) return "^36~";
        if (kind == 6) return "^37~";
        if (kind == 1) return "^38~";
        if (kind == 8) return "^30~";
        if (kind == 13) return "^35~";
        return "^9~";
    }
    
    /**
     * Maps a kind to an extra tag; unlisted kinds return an empty string.
     */
    public static String extraTag(int kind) {
        if (kind == 2) return "^28~";
        if (kind == 1) return "^29~";
        if (kind == 0) return "^22~";
        if (kind == 4) return "^23~";
        if (kind == 5) return "^43~";
        if (kind == 3) return "^31~";
        return "";
    }
    
    /**
     * Allocates and fills the tables; entries left unassigned stay 0, such as upgradeCount[5].
     * unitCost is allocated here as well, although it is declared below.
     */
    public static void initTables() {
        unitSpeed = new int[14];
        buildTime = new int[14];
        tierLimit = new int[6];
        tierRange = new int[6];
        unitSpeed[3] = 5;
        unitSpeed[11] = 5;
        unitSpeed[2] = 5;
        unitSpeed[5] = 5;
        unitSpeed[10] = 5;
        unitSpeed[9] = 5;
        unitSpeed[0] = 5;
        unitSpeed[12] = 5;
        unitSpeed[7] = 5;
        unitSpeed[13] = 5;
        unitSpeed[4] = 5;
        unitSpeed[6] = 5;
        unitSpeed[1] = 5;
        unitSpeed[8] = 5;
        buildTime[3] = 10;
        buildTime[4] = 20;
        buildTime[12] = 10;
        buildTime[0] = 15;
        buildTime[1] = 25;
        buildTime[2] = 20;
        buildTime[5] = 30;
        buildTime[6] = 45;
        buildTime[7] = 30;
        buildTime[8] = 45;
        buildTime[9] = 40;
        buildTime[11] = 30;
        buildTime[13] = 25;
        buildTime[10] = 15;
        tierLimit[2] = 1;
        tierLimit[1] = 1;
        tierLimit[0] = 1;
        tierLimit[4] = 1;
        tierLimit[5] = 1;
        tierLimit[3] = 1;
        tierRange[2] = 50;
        tierRange[1] = 30;
        tierRange[0] = 15;
        tierRange[4] = 30;
        tierRange[5] = 30;
        tierRange[3] = 25;
        unitCost = new int[14];
        upgradeCount = new int[6];
        unitCost[3] = 20;
        unitCost[11] = 3;
        unitCost[2] = 20;
        unitCost[5] = 15;
        unitCost[10] = 3;
        unitCost[9] = 2;
        unitCost[0] = 50;
        unitCost[12] = 0;
        unitCost[7] = 10;
        unitCost[13] = 2;
        unitCost[4] = 0;
        unitCost[6] = 0;
        unitCost[1] = 0;
        unitCost[8] = 0;
        upgradeCount[2] = 0;
        upgradeCount[1] = 1;
        upgradeCount[0] = 5;
        upgradeCount[4] = 0;
        upgradeCount[3] = 0;
    }
    
    /**
     * Lists each type from 0 to 13 exactly once.
     */
    public static final int[] slotOrder = {1, 0, 6, 5, 4, 8, 7, 2, 9, 12, 3, 13, 11, 10};
    
    public static int unitCost[];
    
}
