/*
 * Runs one scripted opponent per instance, chosen by a type from 0 to 4, as a timed state machine.
 * activate moves it out of idle state 0, and each update call then measures the time since
 * stateTime, switches between integer states and spawns Projectile and Shot objects into the game.
 * attackPlayer applies contact damage, and receiveHit routes player hits through takeDamage, which
 * reduces them by defense. Reaching zero health switches to defeat state 8 and adds score,
 * experience and, for some types, a player ability. Every timestamp (stateTime, lastHitTime,
 * lastAttackTime, flashStart) comes from GameSystem.getTimerElapsed(1), so they can be compared
 * with each other.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Every behaviour branches on type, and state is a per-type step in the attack cycle: 0 is idle
 * until activate, and 8 is the defeat state that receiveHit sets for every type.
 */
final class Enemy implements Combatant {
  protected GameScreen game;
  protected Player2 player;
  protected Stage stage;
  protected AnimationController spriteSet;
  protected AnimationSprite sprite;
  protected AnimationSprite secondSprite;
  /**
   * Selects the branch in the constructor, update, attackPlayer, receiveHit and render; only the
   * values 0 to 4 have cases.
   */
  protected int type;
  protected boolean activated;
  protected int state;
  /**
   * Time at which the current state or sub-step began. update derives timeInState from it, and
   * some transitions set it earlier than now so that the next state's wait is already partly used
   * up.
   */
  protected long stateTime;
  protected Rect origin;
  /**
   * Used only by type 2, as the drifting center its two sprites orbit; the constructor replaces
   * this default for that type.
   */
  protected Rect moveRect = new Rect();
  /**
   * Type 2's snapshot of the player's bounds, taken when its dive begins, so the dive and the
   * return aim at where the player was rather than where it is now.
   */
  protected Rect targetRect = new Rect();
  protected int unit;
  protected int stageWidth;
  /**
   * Starts at -1, so the first random attack pick is never rejected; types 0 and 3 redraw until
   * the pick differs from this value.
   */
  protected int lastChoice;
  /**
   * One-shot guard, reset when an attack state starts and set when its projectile is spawned,
   * because the matching animation sequence stays current over several update calls.
   */
  protected boolean hasFired;
  /**
   * Type 2's sub-step (0 to 3) inside state 6, so the setup of each timed phase runs only once.
   */
  protected int phase;
  protected int health;
  /**
   * Set only by takeDamage. receiveHit ignores hits for 2000 ms after it (3000 ms for type 0), and
   * render blinks the sprite for 2000 ms after it.
   */
  protected long lastHitTime;
  protected long lastAttackTime;
  /**
   * Percentage removed from incoming damage in takeDamage.
   */
  protected int defense;
  protected long flashStart;
  protected Rect flashRect;
  /**
   * Only render checks this; update and receiveHit still run after remove.
   */
  protected boolean removed;
  /**
   * Set true by type 0 once it leaves state 0, and never cleared in this class.
   */
  protected boolean enraged;

  /**
   * Starts the 1500 ms light column that render draws. The column is centred on x with its bottom
   * edge at y, is four tiles wide and is as tall as the viewport.
   */
  private void startFlash(int x, int y) {
    flashStart = GameSystem.getTimerElapsed(1);
    flashRect = new Rect(x, y, unit*4, stage.getViewport().height);
  }

  /**
   * Example: damage 40 with defense 30 loses 40 - 1200/100 = 28 health. Any result below 1 becomes
   * 1, so a landed hit always costs health. Stamping lastHitTime starts the hit window and the
   * blink.
   */
  private void takeDamage(int damage) {
    lastHitTime = GameSystem.getTimerElapsed(1);
    int effective = damage - ((damage * defense) / 100);
    if (effective < 1) {
      effective = 1;
    }
    health -= effective;
    // The damage text appears at the body's centre. Type 2 shows it again at the centre of its
    // second sprite, since its two drawn bodies share one health value.
    stage.owner.getParticles().spawnText(getBodyRect().x + getBodyRect().width/2, getBodyRect().y + getBodyRect().height/2, String.valueOf(effective));
    if (type == 2) {
      stage.owner.getParticles().spawnText(getSecondRect().x + getSecondRect().width/2, getSecondRect().y + getSecondRect().height/2, String.valueOf(effective));
    }
  }

  /**
   * Builds the sprites, position and stats for the given type and starts in idle state 0. origin
   * keeps a copy of spawnBounds as the anchor used later for teleports, the orbit range and the
   * defeat pose.
   */
  public Enemy(int type, Player2 player, Stage stage, GameScreen game, Rect spawnBounds) {
    this.type = type;
    this.player = player;
    this.stage = stage;
    this.game = game;
    origin = new Rect(spawnBounds);
    removed = false;
    activated = false;
    sprite = null;
    secondSprite = null;
    state = 0;
    stateTime = GameSystem.getTimerElapsed(1);
    lastHitTime = 0L;
    lastChoice = -1;
    // unit scales every distance and speed below. stageWidth is counted in tiles, so stageWidth *
    // unit is the map width in pixels.
    unit = this.stage.getTileSize();
    stageWidth = this.stage.getMapWidth();
    spriteSet = new AnimationController();
    enraged = false;
    // Each type loads its own animation set and places its sprite relative to spawnBounds. Types
    // 1, 3 and 4 start with enabled false, a field that update later sets to true when the player
    // is to the right and reads back as the facing.
    switch (this.type) {
      case 0:
        spriteSet.load(31);
        sprite = new AnimationSprite(spriteSet);
        sprite.setPosition(spawnBounds.x - unit*5, spawnBounds.y);
        sprite.advanceFrame(9, GameSystem.getTimerElapsed(1));
        break;
      case 1:
        spriteSet.load(30);
        sprite = new AnimationSprite(spriteSet);
        sprite.setPosition(spawnBounds.x + unit*8, spawnBounds.y-20);
        sprite.enabled = false;
        break;
      case 2:
        // Type 2 puts its orbit center three tiles above the spawn area, two tiles square, with a
        // sprite four tiles to either side. The second sprite's animation is given a timestamp 900
        // ms ahead, so the two run out of step.
        moveRect = new Rect(origin);
        moveRect.y -= unit*3;
        moveRect.width = unit*2;
        moveRect.height = unit*2;
        spriteSet.load(32);
        sprite = new AnimationSprite(spriteSet);
        secondSprite = new AnimationSprite(spriteSet);
        sprite.setPosition(moveRect.x - unit*4, moveRect.y);
        secondSprite.setPosition(moveRect.x + unit*4, moveRect.y);
        sprite.advanceFrame(2, GameSystem.getTimerElapsed(1));
        secondSprite.advanceFrame(2, GameSystem.getTimerElapsed(1) + 900L);
        break;
      case 3:
        spriteSet.load(33);
        sprite = new AnimationSprite(spriteSet);
        sprite.setPosition(spawnBounds.x + unit*5, spawnBounds.y + unit*4 - (unit/2));
        sprite.enabled = false;
        break;
      case 4:
        spriteSet.load(34);
        sprite = new AnimationSprite(spriteSet);
        sprite.setPosition(spawnBounds.x + unit*5, spawnBounds.y - unit);
        sprite.enabled = false;
        break;
    }
    // Base stats per type. Type 0 starts at 1000 health and removes half of each hit; type 2
    // starts at 250 and removes a tenth.
    switch (this.type) {
      case 0:
        health = 1000;
        defense = 50;
        break;
      case 1:
        health = 200;
        defense = 30;
        break;
      case 2:
        health = 250;
        defense = 10;
        break;
      case 3:
        health = 750;
        defense = 30;
        break;
      case 4:
        health = 500;
        defense = 20;
        break;
    }
    GameState gs = this.game.game.saveGame;
    // Difficulty 1 (hard) doubles starting health for every type.
    if (gs.difficulty == 1) {
      health *= 2;
    }
  }

  /**
   * Returns the main sprite's live bounds object, so callers see later moves.
   */
  public final Rect getBodyRect() {
    return sprite.bounds;
  }

  /**
   * Only type 2 has a second body; every other type gets a fresh empty Rect on each call.
   */
  public final Rect getSecondRect() {
    return (type == 2 ? secondSprite.bounds : new Rect());
  }

  public final void remove() {
    removed = true;
  }

  /**
   * Applies contact damage for the current overlap. Type 0 deals none here, because its contact
   * damage comes from state 6 of update, and type 3 deals none at all. Types 1 and 4 test bounds
   * first for 5 damage and only then getBounds() for 25.
   */
  public final void attackPlayer(Player2 p) {
    switch (type) {
      case 1:
        if (Stage.intersects(sprite.bounds, p.bounds)) {
          p.takeDamage(5);
        } else if (Stage.intersects(sprite.getBounds(), p.bounds)) {
          p.takeDamage(25);
        }
        break;
      case 2:
        if (Stage.intersects(sprite.bounds, p.bounds) || Stage.intersects(secondSprite.bounds, p.bounds)) {
          p.takeDamage(10);
        }
        break;
      case 3:
        break;
      case 4:
        if (Stage.intersects(sprite.bounds, p.bounds)) {
          p.takeDamage(5);
        } else if (Stage.intersects(sprite.getBounds(), p.bounds)) {
          p.takeDamage(25);
        }
        break;
    }
  }

  /**
   * Advances one step. After the state logic, types 0, 1, 3 and 4 hand the sprite to
   * stage.moveEntity before tick. Type 2 writes its sprite bounds directly and only ticks.
   */
  public final void update() {
    long timeInState = GameSystem.getTimerElapsed(1) - stateTime;
    switch (type) {
      case 0:
        if (!enraged && state != 0) {
          enraged = true;
        }
        switch (state) {
          case 0:
            break;
          case 2:
            // After a 400 ms pause, turns to face the player and draws a new attack. The draw loop
            // repeats until the pick differs from lastChoice, so the first pick (against -1) is
            // always kept.
            if (timeInState > 400L) {
              boolean right = sprite.bounds.x + sprite.bounds.width/2 < player.bounds.x + player.bounds.width/2;
              sprite.enabled = right;
              hasFired = false;
              lastAttackTime = 0L;
              int choice;
              while ((choice = GameSystem.randomInt(0, 5)) == lastChoice) {} //never repeat the previous attack
              lastChoice = choice;
              stateTime = GameSystem.getTimerElapsed(1);
              // Picks 0 and 1 vanish in a flash (state 3), picks 2 and 4 run state 7 with
              // different animations, and pick 5 charges in state 6 with layer set to (unit*3)/5
              // signed by facing, for example ±9 when unit is 16.
              switch (choice) {
                case 0:
                case 1:
                  state = 3;
                  startFlash(sprite.bounds.x + sprite.bounds.width/2, sprite.bounds.y + sprite.bounds.height);
                  sprite.advanceFrame(6, GameSystem.getTimerElapsed(1));
                  break;
                case 2:
                  state = 7;
                  sprite.advanceFrame(4, GameSystem.getTimerElapsed(1));
                  break;
                case 4:
                  state = 7;
                  sprite.advanceFrame(5, GameSystem.getTimerElapsed(1));
                  break;
                case 5:
                  state = 6;
                  sprite.layer = (unit * 3)/5 * (right ? 1 : -1);
                  sprite.advanceFrame(10, GameSystem.getTimerElapsed(1));
                  break;
              }
            }
            break;
          case 3:
            // Once 4000 ms have passed while sequence 7 plays, jumps to a random column from tile
            // 2 to mapWidth-6 and flashes there. Resetting stateTime makes any further jump wait
            // another 4000 ms. When the animation returns to sequence 0, the cycle goes back to
            // state 2.
            if (timeInState > 4000L && sprite.getSequence() == 7) {
              //reappear at a random column
              sprite.bounds.x = GameSystem.randomInt(2, stage.getMapWidth() - 6) * unit;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(7, stateTime);
              startFlash(sprite.bounds.x + sprite.bounds.width/2, sprite.bounds.y + sprite.bounds.height);
            } else if (sprite.getSequence() == 0) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
          case 6: {
            // The charge ends on touch, after 3000 ms, or when x leaves the same tile range the
            // teleport picks from. It always ends in a state-3 vanish with a flash.
            boolean touches = Stage.intersects(sprite.bounds, player.bounds);
            if (touches || timeInState > 3000L || sprite.bounds.x < (unit*2) || sprite.bounds.x > (unit*(stage.getMapWidth() - 6))) {
              if (touches) {
                player.takeDamage(25);
                // Contact heals by the same 25 it deals, capped at 1000; the cap is the normal
                // starting health even when the hard difficulty doubled it.
                health += 25; //heals on contact
                if (health > 1000) {
                  health = 1000;
                }
              }
              startFlash(sprite.bounds.x + sprite.bounds.width/2, sprite.bounds.y + sprite.bounds.height);
              state = 3;
              sprite.layer = 0;
              sprite.advanceFrame(6, GameSystem.getTimerElapsed(1));
              stateTime = GameSystem.getTimerElapsed(1);
            }
            break;
          }
          // State 7 branches on the animation sequence chosen in state 2 rather than on its own
          // sub-state, so both variants share one state number.
          case 7:
            if (sprite.getSequence() == 13) {
              if (timeInState > 7000L) {
                state = 2;
                stateTime = GameSystem.getTimerElapsed(1);
                sprite.advanceFrame(2, stateTime);
              }
              // Fires at most once every 1500 ms. lastAttackTime was zeroed in state 2, so the
              // first shot fires on the first update in this sequence once the timer exceeds 1500.
              if (GameSystem.getTimerElapsed(1) - lastAttackTime > 1500L) {
                lastAttackTime = GameSystem.getTimerElapsed(1);
                Rect from = new Rect(sprite.bounds);
                // The row is random. With unit 16 and choice 1, the shot starts 16*3 - 8 = 40
                // pixels below the sprite's top. It starts one tile in from x when facing right
                // and three tiles in otherwise.
                int choice = GameSystem.randomInt(0, 3);
                Projectile push = new Projectile(from.x + ((sprite.enabled) ? unit : unit * 3), from.y + unit * (2 + choice) - (unit/2),
                  150, true, unit * 1 / 2, 0, true, false, sprite.enabled, 3000, false, 0, 82, 0, false, 30, stage.owner, 0, false);
                stage.owner.addProjectile(push);
              }
            } else if (sprite.getSequence() == 15) {
              if (timeInState > 5000L) {
                state = 2;
                stateTime = GameSystem.getTimerElapsed(1);
                sprite.advanceFrame(2, stateTime);
              }
              // Spawns the pair once per state-7 entry. target.x is one tile right of the player's
              // left edge; the first projectile starts eight tiles above the player and the second
              // one tile above the player's feet.
              if (!hasFired) {
                hasFired = true;
                Rect target = new Rect();
                target.x = player.bounds.x + unit;
                target.y = player.bounds.y - unit*8;
                int y2 = player.bounds.y + player.bounds.height - unit;
                Projectile dagger = new Projectile(target.x, target.y, 150, true, 0, 0, false, false, true, 3000, false, 0, 83, 0, true, 30, stage.owner, 0, false);
                stage.owner.addProjectile(dagger);
                Projectile secondDagger = new Projectile(target.x, y2, 150, true, 0, 0, false, false, true, 3000, false, 0, 84, 0, true, 30, stage.owner, 3000, false);
                stage.owner.addProjectile(secondDagger);
              }
            }
            // In either variant, the end of the animation (sequence 0) also returns to state 2,
            // which can come before the time limit.
            if (sprite.getSequence() == 0) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
          // Defeated: layer is held at 0 on every update while the defeat animation runs.
          case 8:
            sprite.layer = 0;
            break;
          default:
            if (sprite.getSequence() == 0) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
        }
        stage.moveEntity(sprite, false);
        sprite.tick();
        break;
      case 1:
        switch (state) {
          case 0:
            break;
          case 2:
            // After 700 ms, turns to face the player. Within four tiles it leaps (state 7);
            // otherwise a random pick of 0 fires in state 6 and any other pick walks in state 3.
            if (timeInState > 700L) {
              boolean right = sprite.bounds.x < player.bounds.x;
              sprite.enabled = right;
              if (Math.abs(centerOffset(sprite)) < unit * 4) {
                state = 7;
                sprite.layer = 0;
                sprite.advanceFrame(5, stateTime);
                break;
              }
              int choice = GameSystem.randomInt(0, 2);
              stateTime = GameSystem.getTimerElapsed(1);
              if (choice == 0) {
                state = 6;
                sprite.layer = 0;
                sprite.advanceFrame(6, stateTime);
                hasFired = false;
                break;
              }
              state = 3;
              // layer is a third of a tile signed by facing, for example 16/3 = 5 when unit is 16.
              sprite.layer = (unit / 3) * (right ? 1 : -1);
              sprite.advanceFrame(3, stateTime);
            }
            break;
          case 3:
            if (timeInState > 4000L) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            } else
            if (timeInState > 500L && Math.abs(centerOffset(sprite)) < unit * 6) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1) - 700L;
              sprite.advanceFrame(2, stateTime);
            }
            break;
          case 6:
            // The projectile is created once, when sequence 15 appears. It starts three tiles
            // right of the sprite's x when facing right and at x itself otherwise.
            if (sprite.getSequence() == 15 && !hasFired) {
              hasFired = true;
              boolean right = sprite.enabled;
              Projectile fish = new Projectile(right ? sprite.bounds.x + (unit*3) : sprite.bounds.x,
                sprite.bounds.y + sprite.bounds.height/2,
                100, false, unit/2, 0, true,
                false, right, 5000, true, 0xff0000, 73, 0, false, 5, stage.owner, 0, false);
              stage.owner.addProjectile(fish);
            }
            if (sprite.getSequence() == 0) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
          case 8:
            sprite.layer = 0;
            break;
          case 7:
            // index and layer are set only while index is 0, so they are applied once per leap.
            // Example with unit 16: index -24 and layer 12, negated to -12 when the sprite is
            // right of the map's middle.
            if (sprite.getSequence() == 12 && sprite.index == 0) {
              //leap towards the middle of the stage
              sprite.index = -(3 * unit) / 2;
              sprite.layer = 3 * unit / 4;
              if (sprite.bounds.x > (stageWidth * unit)/2) {
                sprite.layer *= -1;
              }
              break;
            }
            //falls through
          default:
            if (sprite.getSequence() == 0) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
        }
        stage.moveEntity(sprite, false);
        sprite.tick();
        break;
      case 2:
        switch (state) {
          // Entry wait after activate. After 500 ms it starts drifting left (state 4), backdating
          // stateTime by 750 ms so the orbit begins three quarters of the way through its first
          // quarter turn.
          case 1:
            if (timeInState > 500L) {
              state = 4;
              stateTime = GameSystem.getTimerElapsed(1) - 750L;
            }
            break;
          case 2:
            // After 2000 ms, drifts toward the far side: left (state 4) if the sprite is right of
            // the map's middle, right (state 5) otherwise.
            if (timeInState > 2000L) {
              if (sprite.bounds.x > stageWidth * unit / 2) {
                state = 4;
              } else {
                state = 5;
              }
              sprite.advanceFrame(3, GameSystem.getTimerElapsed(1));
              secondSprite.advanceFrame(3, GameSystem.getTimerElapsed(1) + 500L);
              stateTime = GameSystem.getTimerElapsed(1);
            }
            break;
          case 4:
          case 5:
            // States 4 and 5 move the center a quarter tile per update for up to 16000 ms and turn
            // round once it is more than 14 tiles from origin. The update that turns round skips
            // the move.
            if (timeInState < 16000) {
              int range = unit * 14;
              if (state == 4 && moveRect.x < origin.x - range) {
                state = 5;
                break;
              }
              if (state == 5 && moveRect.x > origin.x + range) {
                state = 4;
                break;
              }
              int dir = 1;
              int opposite = -1;
              if (state == 4) {
                dir = -1;
                opposite = 1;
              }
              moveRect.x += dir * (unit / 4);
              //both sprites circle the drifting center, one quarter turn per second
              int radius = unit * 4;
              // The positions run in straight lines between four points. Example with unit 16 and
              // timeInState 1500: quarter 1, along = 64*500/1000 = 32, rest 32, so the main sprite
              // sits 32 pixels to the side and 32 above the center, and the second sprite mirrors
              // it through the center.
              int quarter = (int) (timeInState % 4000 / 1000);
              int along = radius * (int) (timeInState % 1000) / 1000;
              int rest = radius - along;
              switch (quarter) {
                case 0:
                  sprite.bounds.x = moveRect.x + opposite * along;
                  secondSprite.bounds.x = moveRect.x + dir * along;
                  sprite.bounds.y = moveRect.y + rest;
                  secondSprite.bounds.y = moveRect.y - rest;
                  break;
                case 1:
                  sprite.bounds.x = moveRect.x + opposite * rest;
                  secondSprite.bounds.x = moveRect.x + dir * rest;
                  sprite.bounds.y = moveRect.y - along;
                  secondSprite.bounds.y = moveRect.y + along;
                  break;
                case 2:
                  sprite.bounds.x = moveRect.x + dir * along;
                  secondSprite.bounds.x = moveRect.x + opposite * along;
                  sprite.bounds.y = moveRect.y - rest;
                  secondSprite.bounds.y = moveRect.y + rest;
                  break;
                case 3:
                  sprite.bounds.x = moveRect.x + dir * rest;
                  secondSprite.bounds.x = moveRect.x + opposite * rest;
                  sprite.bounds.y = moveRect.y + along;
                  secondSprite.bounds.y = moveRect.y - along;
                  break;
              }
              break;
            }
            // After 16000 ms of drifting, switches to the attack in state 6.
            state = 6;
            stateTime = GameSystem.getTimerElapsed(1);
            break;
          case 6:
            // State 6 is split by time: wait until 1000 ms, shoot once before 4000, dive from 4000
            // to 7000, return until 9000. phase makes the setup of each part run once.
            if (timeInState < 1000L) {
              phase = 0;
              break;
            }
            if (timeInState < 4000L) {
              if (phase == 0) {
                phase = 1;
                sprite.advanceFrame(5, GameSystem.getTimerElapsed(1));
                boolean right = sprite.bounds.x < player.bounds.x;
                // The shot leaves from the side that faces the player, and both sprites then turn
                // toward the player.
                Projectile shot = new Projectile(right ? sprite.bounds.x + sprite.bounds.width : sprite.bounds.x,
                  sprite.bounds.y + sprite.bounds.height / 2, 100, true, 10, 0, true, false, right, 5000,
                  true, 0xFF0000, 45, 0, false, 25, stage.owner, 0, false);
                stage.owner.addProjectile(shot);
                secondSprite.enabled = secondSprite.bounds.x < player.bounds.x;
                sprite.enabled = sprite.bounds.x < player.bounds.x;
              }
              break;
            }
            if (timeInState < 7000L) {
              if (phase == 1) {
                phase = 2;
                sprite.advanceFrame(3, GameSystem.getTimerElapsed(1));
                targetRect = new Rect(player.bounds);
                secondSprite.advanceFrame(4, GameSystem.getTimerElapsed(1));
                secondSprite.enabled = secondSprite.bounds.x < player.bounds.x;
                sprite.enabled = sprite.bounds.x < player.bounds.x;
              }
              //second sprite dives at the player's remembered position
              long elapsed = timeInState - 4000L;
              // Each update moves the sprite by elapsed/3000 of its remaining distance, so the
              // steps grow over time. For example, 100 pixels away at elapsed 1500, it covers 50
              // in that update.
              secondSprite.bounds.x = (int) (secondSprite.bounds.x + (targetRect.x - secondSprite.bounds.x) * elapsed / 3000);
              secondSprite.bounds.y = (int) (secondSprite.bounds.y + (targetRect.y - secondSprite.bounds.y) * elapsed / 3000);
              break;
            }
            if (timeInState < 9000L) {
              if (phase == 2) {
                phase = 3;
                secondSprite.advanceFrame(3, GameSystem.getTimerElapsed(1));
              }
              //and returns above the center
              long elapsed = timeInState - 7000L;
              int offsetY = unit * 4;
              int homeX = moveRect.x;
              int homeY = moveRect.y - offsetY;
              // Unlike the dive, this interpolates in a straight line from targetRect to the point
              // four tiles above the center, so at elapsed 1000 it is halfway.
              secondSprite.bounds.x = (int) (targetRect.x + (homeX - targetRect.x) * elapsed / 2000);
              secondSprite.bounds.y = (int) (targetRect.y + (homeY - targetRect.y) * elapsed / 2000);
              break;
            }
            // Returns to state 2 with stateTime 2000 ms in the past, so state 2 chooses a new
            // drift direction at once.
            state = 2;
            stateTime = GameSystem.getTimerElapsed(1) - 2000L;
            break;
          case 8: {
            // Defeat: on each update the two sprites spread apart by a quarter tile, sink half a
            // tile and leave dust at their positions.
            sprite.bounds.x -= unit/4;
            secondSprite.bounds.x += unit/4;
            sprite.bounds.y += unit/2;
            secondSprite.bounds.y += unit/2;
            ParticleSystem ps = stage.owner.getParticles();
            ps.spawnDust(sprite.bounds.x, sprite.bounds.y);
            ps.spawnDust(secondSprite.bounds.x, secondSprite.bounds.y);
            break;
          }
        }
        sprite.tick();
        secondSprite.tick();
        break;
      case 3:
        switch (state) {
          case 0:
            break;
          case 2: {
            boolean right = sprite.bounds.x + sprite.bounds.width/2 < player.bounds.x + player.bounds.width/2;
            if (timeInState > 500L) {
              // After 500 ms, if randomInt(0, 3) is below 3 and the player is nearer than seven
              // tiles or farther than nine, it moves in state 4. Otherwise, once 3000 ms have
              // passed since lastAttackTime, it winds up in state 6.
              if (GameSystem.randomInt(0, 3) < 3
                  && (Math.abs(centerOffset(sprite)) < unit * 7 || Math.abs(centerOffset(sprite)) > unit * 9)) {
                state = 4;
                stateTime = GameSystem.getTimerElapsed(1);
                // layer is a third of a tile with the sign opposite to the facing, so state 4
                // starts moving away from the player.
                sprite.layer = (unit/3) * (right ? -1 : 1);
                sprite.advanceFrame(3, stateTime);
                break;
              }
              spawnAttack(-1, sprite.bounds.x, sprite.bounds.y, right);
              if (GameSystem.getTimerElapsed(1) - lastAttackTime > 3000L) {
                state = 6;
                stateTime = GameSystem.getTimerElapsed(1);
                sprite.advanceFrame(4, stateTime);
              }
            }
            break;
          }
          case 3:
            // After 1000 ms the sprite reappears 20 tiles to the right if it was left of origin,
            // or 8 tiles to the left otherwise, and then faces the player.
            if (GameSystem.getTimerElapsed(1) - stateTime > 1000L) {
              state = 2;
              stateTime = GameSystem.getTimerElapsed(1);
              if (sprite.bounds.x < origin.x) {
                sprite.bounds.x += unit*20;
              } else {
                sprite.bounds.x -= unit*8;
              }
              sprite.layer = 0;
              sprite.advanceFrame(2, stateTime);
              boolean right = sprite.bounds.x + sprite.bounds.width/2 < player.bounds.x + player.bounds.width/2;
              sprite.enabled = right;
            }
            break;
          case 4:
          case 5: {
            boolean right = sprite.bounds.x + sprite.bounds.width/2 < player.bounds.x + player.bounds.width/2;
            sprite.enabled = right;
            //state 4 backs away from the player, state 5 approaches
            if (state == 4) {
              // Re-signs layer on every update because the player may cross sides: state 4 keeps
              // it opposite to the facing, and state 5 keeps it the same.
              if (right && sprite.layer > 0) {
                sprite.layer *= -1;
              } else if (!right && sprite.layer < 0) {
                sprite.layer *= -1;
              }
            } else {
              if (right && sprite.layer < 0) {
                sprite.layer *= -1;
              } else if (!right && sprite.layer > 0) {
                sprite.layer *= -1;
              }
            }
            // Checked before the distance bands. Once the state is 2000 ms old and 2000 ms have
            // passed since the last attack, it bursts and vanishes into state 3.
            if (timeInState > 2000L && (GameSystem.getTimerElapsed(1) - lastAttackTime) > 2000L) {
              stage.owner.getParticles().spawnBurst(sprite.bounds.x, sprite.bounds.y, true, 255);
              state = 3;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(6, stateTime);
              break;
            }
            // Distance bands: at nine tiles or more it approaches (state 5, half a tile); from
            // seven up to nine it stops in state 2; in state 5, four tiles or less switches back
            // to retreating. With unit 16, 112 to 143 pixels away means state 2.
            if (Math.abs(centerOffset(sprite)) >= unit * 7) {
              if (Math.abs(centerOffset(sprite)) >= unit * 9) {
                state = 5;
                stateTime = GameSystem.getTimerElapsed(1);
                sprite.layer = (unit/2) * (right ? 1 : -1);
                break;
              }
              state = 2;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.layer = 0;
              sprite.advanceFrame(2, stateTime);
              break;
            }
            if (state == 5 && Math.abs(centerOffset(sprite)) <= unit * 4) {
              state = 4;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.layer = (unit/3) * (right ? -1 : 1);
              break;
            }
            if (timeInState > 8000L) {
              state = 2;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.layer = 0;
              sprite.advanceFrame(2, stateTime);
            }
            break;
          }
          case 6: {
            // Reads the facing before the choice, so every attack fires the way the sprite faced
            // during the wind-up.
            boolean right1 = sprite.enabled;
            if ((GameSystem.getTimerElapsed(1) - stateTime) > 1200L) {
              int choice;
              while ((choice = GameSystem.randomInt(0, 5)) == lastChoice) {} //never repeat the previous choice
              lastChoice = choice;
              // Pick 0 silences the player (state 10). Pick 1 enters state 9, where receiveHit
              // turns hits back on the player. Picks 2 to 5 spawn an attack through spawnAttack
              // and wait in state 7. States 9 and 10 end through the default branch when the
              // animation reaches sequence 0.
              if (choice == 0) {
                state = 10;
                sprite.advanceFrame(5, stateTime);
                player.silence();
              } else if (choice == 1) {
                state = 9;
                sprite.advanceFrame(6, stateTime);
              } else {
                state = 7;
                sprite.advanceFrame(7, stateTime);
                switch (choice) {
                  case 2:
                    spawnAttack(13, sprite.bounds.x, sprite.bounds.y, right1);
                    break;
                  case 3:
                    spawnAttack(5, sprite.bounds.x, sprite.bounds.y, right1);
                    break;
                  case 4:
                    spawnAttack(6, sprite.bounds.x, sprite.bounds.y, right1);
                    break;
                  case 5:
                    spawnAttack(1, sprite.bounds.x, sprite.bounds.y, right1);
                    break;
                }
              }
              // Stamping lastAttackTime here makes state 7 wait 2000 ms and state 2 wait 3000 ms
              // before the next wind-up.
              stateTime = GameSystem.getTimerElapsed(1);
              lastAttackTime = stateTime;
            }
            break;
          }
          case 7:
            if (GameSystem.getTimerElapsed(1) - lastAttackTime > 2000L) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
          case 8:
            sprite.layer = 0;
            break;
          default:
            if (sprite.getSequence() == 0) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
        }
        stage.moveEntity(sprite, false);
        sprite.tick();
        break;
      case 4:
        switch (state) {
          case 0:
            break;
          case 2:
            // After 500 ms, and not during sequence 10, faces the player and picks. Within four
            // tiles, randomInt(0, 2) below 2 gives state 6 and anything else gives state 7.
            // Farther away, randomInt(0, 3) gives state 6 for 0 or 1, a walk for 2, and a leap
            // otherwise.
            if (timeInState > 500L && sprite.getSequence() != 10) {
              boolean right = sprite.bounds.x < player.bounds.x;
              sprite.enabled = right;
              if (Math.abs(centerOffset(sprite)) < unit * 4) {
                int choice = GameSystem.randomInt(0, 2);
                stateTime = GameSystem.getTimerElapsed(1);
                if (choice < 2) {
                  state = 6;
                  sprite.layer = 0;
                  if (choice == 0) {
                    sprite.advanceFrame(6, stateTime);
                  } else {
                    sprite.advanceFrame(7, stateTime);
                  }
                  hasFired = false;
                  break;
                }
                state = 7;
                sprite.layer = 0;
                sprite.advanceFrame(5, stateTime);
                break;
              }
              int choice = GameSystem.randomInt(0, 3);
              stateTime = GameSystem.getTimerElapsed(1);
              if (choice < 2) {
                state = 6;
                sprite.layer = 0;
                if (choice == 0) {
                  sprite.advanceFrame(6, stateTime);
                } else {
                  sprite.advanceFrame(7, stateTime);
                }
                hasFired = false;
                break;
              }
              if (choice == 2) {
                state = 3;
                sprite.layer = (unit / 3) * (right ? 1 : -1);
                sprite.advanceFrame(3, stateTime);
                break;
              }
              //leap towards the middle of the stage
              sprite.advanceFrame(4, stateTime);
              // The leap stays in state 2 with stateTime reset, so the next pick comes 500 ms
              // later; no pick is made while sequence 10 runs.
              sprite.index = -(3 * unit) / 2;
              sprite.layer = 3 * unit / 4;
              if (sprite.bounds.x > (stageWidth * unit)/2) {
                sprite.layer *= -1;
              }
            }
            break;
          case 3:
            if (timeInState > 4000L) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            } else
            if (timeInState > 1000L && Math.abs(centerOffset(sprite)) < unit * 4) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1) - 700L;
              sprite.advanceFrame(2, stateTime);
            }
            break;
          case 6:
            // Sequence 11 sends a Shot in from beyond the level edge behind the facing: two tiles
            // left of the level when facing right, two tiles right of it otherwise. Sequence 14
            // fires a projectile from the side the sprite faces.
            if (sprite.getSequence() == 11 && !hasFired) {
              hasFired = true;
              boolean right = sprite.enabled;
              spawnAttack(0, right ? game.getLevelBounds().x - unit*2 : game.getLevelBounds().x + game.getLevelBounds().width + unit*2,
                sprite.bounds.y, right);
            } else if (sprite.getSequence() == 14 && !hasFired) {
              hasFired = true;
              boolean right = sprite.enabled;
              Rect from = new Rect(sprite.bounds);
              Projectile fire = new Projectile(right ? from.x + (unit * 3) : from.x,
                from.y + (from.height / 2),
                100, false, unit,
                0, true, false, right, 5000, true, 0xFF0000, 27, 0, false, 5, stage.owner, 0, false);
              stage.owner.addProjectile(fire);
            }
            if (sprite.getSequence() == 0) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
          case 8:
            sprite.layer = 0;
            break;
          default:
            if (sprite.getSequence() == 0) {
              state = 2;
              sprite.layer = 0;
              stateTime = GameSystem.getTimerElapsed(1);
              sprite.advanceFrame(2, stateTime);
            }
            break;
        }
        stage.moveEntity(sprite, false);
        sprite.tick();
        break;
    }
  }

  /**
   * Draws the flash column first, then the body unless the hit blink hides it, so the flash still
   * shows while blinking.
   */
  public final void render(Graphics g) {
    if (removed) {
      return;
    }
    long now = GameSystem.getTimerElapsed(1);
    long dur = 1500L;
    // The flash grows for the first 750 ms and shrinks for the next 750. With a 64-pixel column,
    // it is 32 wide at 375 ms and again at 1125 ms; the white inner strip is always half that
    // width.
    if (now - flashStart < dur) {
      long time = now - flashStart;
      //flash column widens for the first half, then narrows again
      Rect flash = new Rect();
      if (time < dur/2L) { //expand
        flash.width = (int)((flashRect.width*time)/(dur/2L));
      } else { //collapse
        flash.width = (int)(flashRect.width-(flashRect.width*(time - dur/2L))/(dur/2L));
      }
      flash.height = flashRect.height;
      flash.x = flashRect.x - flash.width/2;
      flash.y = flashRect.y - flash.height;
      stage.fillRect(g, flash, 0xffff80, true);
      Rect flash2 = new Rect(flash);
      flash2.width = flash.width/2; //half width
      flash2.x = flashRect.x - flash2.width/2;
      stage.fillRect(g, flash2, 0xffffff, true);
    }
    // For 2000 ms after a hit, the first 175 ms of each 350 ms cycle is skipped. For example, at
    // 400 ms (remainder 50) the body is hidden, and at 600 ms (remainder 250) it is drawn.
    if (now - lastHitTime < 2000L && (now - lastHitTime) % 350L < 175L) {
      return; //blink after being hit
    }
    // Type 2 draws both of its sprites.
    switch (type) {
      case 2:
        stage.drawEntity(g, sprite, true);
        stage.drawEntity(g, secondSprite, true);
        break;
      default:
        stage.drawEntity(g, sprite, true);
        break;
    }
  }

  /**
   * Entry point for player hits. Each type ignores hits after death and inside its hit window,
   * then applies takeDamage; on reaching zero it shakes the stage, enters state 8 and adds
   * rewards. right is read only by type 3.
   */
  public final void receiveHit(int damage, boolean right) {
    switch (type) {
      case 0:
        // Type 0 uses a 3000 ms window and also ignores hits while sequence 7 plays. Because
        // lastHitTime is stamped only in takeDamage, ignored hits do not extend the window.
        if (health > 0 && GameSystem.getTimerElapsed(1) - lastHitTime >= 3000L) {
          if (sprite.getSequence() == 7) {
            return;
          }
          takeDamage(damage);
          if (health > 0) {
            GameSystem.playSound(226, 1, true);
            return;
          }
          stage.startShake(0, 0, 6000);
          state = 8;
          stateTime = GameSystem.getTimerElapsed(1);
          sprite.advanceFrame(8, GameSystem.getTimerElapsed(1));
          // The defeat pose is placed relative to origin, not where the sprite last stood.
          sprite.setPosition(origin.x - unit*5, origin.y - unit*2);
          GameSystem.playSound(206, 1, false);
          game.game.saveGame.progress.score += 20000L;
        }
        break;
      case 1:
        if (health > 0) {
          if (GameSystem.getTimerElapsed(1) - lastHitTime < 2000L) {
            return;
          }
          takeDamage(damage);
          if (health > 0) {
            sprite.advanceFrame(7, GameSystem.getTimerElapsed(1));
            GameSystem.playSound(226, 1, true);
            return;
          }
          stage.startShake(0, 0, 6000);
          state = 8;
          stateTime = GameSystem.getTimerElapsed(1);
          sprite.advanceFrame(9, GameSystem.getTimerElapsed(1));
          // Defeating type 1 sets canWhip and the first subWeaponFlags entry of the GameState
          // returned by getProperty("SaveGame").
          player.canWhip = true;
          GameState gs = (GameState)game.game.getProperty("SaveGame");
          gs.subWeaponFlags[0] = true;
          GameSystem.playSound(206, 1, false);
          game.game.saveGame.progress.score += 3000L;
          game.game.saveGame.progress.experience += 100;
          return;
        }
        break;
      case 2:
        if (health > 0) {
          if (GameSystem.getTimerElapsed(1) - lastHitTime < 2000L) {
            return;
          }
          takeDamage(damage);
          if (health > 0) {
            GameSystem.playSound(226, 1, true);
            return;
          }
          stage.startShake(0, 0, 4000);
          state = 8;
          stateTime = GameSystem.getTimerElapsed(1);
          sprite.advanceFrame(4, GameSystem.getTimerElapsed(1));
          sprite.enabled = false;
          secondSprite.advanceFrame(4, GameSystem.getTimerElapsed(1));
          secondSprite.enabled = true;
          player.canSprint = true;
          GameState gs = (GameState)game.game.getProperty("SaveGame");
          gs.subWeaponFlags[1] = true;
          GameSystem.playSound(206, 1, false);
          game.game.saveGame.progress.score += 4000L;
          game.game.saveGame.progress.experience += 250;
          return;
        }
        break;
      case 3:
        if (health > 0) {
          if (GameSystem.getTimerElapsed(1) - lastHitTime < 2000L) {
            return;
          }
          // In state 9, a hit with right false goes to the player at full damage. takeDamage is
          // not called, so lastHitTime and health stay unchanged.
          if (state == 9 && !right) { //reflects the hit back at the player
            player.takeDamage(damage);
          } else {
            takeDamage(damage);
          }
          if (health < 1) {
            stage.startShake(0, 0, 4000);
            state = 8;
            stateTime = GameSystem.getTimerElapsed(1);
            sprite.advanceFrame(8, GameSystem.getTimerElapsed(1));
            GameSystem.playSound(206, 1, false);
            game.game.saveGame.progress.score += 12000L;
            game.game.saveGame.progress.experience += 750;
            return;
          }
          GameSystem.playSound(226, 1, true);
          return;
        }
        break;
      case 4:
        if (health > 0) {
          if (GameSystem.getTimerElapsed(1) - lastHitTime < 2000L) {
            return;
          }
          takeDamage(damage);
          if (health < 1) {
            stage.startShake(0, 0, 4000);
            state = 8;
            stateTime = GameSystem.getTimerElapsed(1);
            sprite.advanceFrame(9, GameSystem.getTimerElapsed(1));
            GameSystem.playSound(206, 1, false);
            player.canSubWeapon = true;
            GameState gs = game.game.saveGame;
            gs.subWeaponFlags[2] = true;
            game.game.saveGame.progress.score += 10000L;
            game.game.saveGame.progress.experience += 500;
            return;
          }
          GameSystem.playSound(226, 1, true);
          return;
        }
        break;
    }
  }

  /**
   * Leaves idle. Types 0, 1, 3 and 4 enter state 2 with a fresh stateTime, so their first decision
   * waits for the state-2 pause; type 2 enters its 500 ms entry state 1.
   */
  public final void activate() {
    activated = true;
    switch (type) {
      case 0:
        state = 2;
        stateTime = GameSystem.getTimerElapsed(1);
        sprite.advanceFrame(2, GameSystem.getTimerElapsed(1));
        break;
      case 1:
        state = 2;
        stateTime = GameSystem.getTimerElapsed(1);
        break;
      case 2:
        state = 1;
        sprite.advanceFrame(3, GameSystem.getTimerElapsed(1));
        secondSprite.advanceFrame(3, GameSystem.getTimerElapsed(1) + 500L);
        stateTime = GameSystem.getTimerElapsed(1);
        break;
      case 3:
        state = 2;
        stateTime = GameSystem.getTimerElapsed(1);
        break;
      case 4:
        state = 2;
        stateTime = GameSystem.getTimerElapsed(1);
        break;
    }
  }

  public final boolean isActive() {
    // Reports false whenever GameScreen.isLicenseInvalid() is true, whatever activated holds.
    return GameScreen.isLicenseInvalid() ? false : activated;
  }

  public final boolean isDead() {
    return (health < 1);
  }

  public final int getType() {
    // Reports 0 whenever GameScreen.isLicenseInvalid() is true.
    return GameScreen.isLicenseInvalid() ? 0 : type;
  }

  //horizontal distance between the sprite's center and the player's center
  private int centerOffset(AnimationSprite sprite) {
    // Positive when the sprite is to the right of the player; callers compare Math.abs of it
    // against tile multiples.
    return (sprite.bounds.x + sprite.bounds.width/2) - (player.bounds.x + player.bounds.width/2);
  }

  /**
   * Creates the projectiles for one attack code at (x, y) facing right. It returns 0 with nothing
   * spawned when GameScreen.isTrialExpired() is true, and 1 otherwise, including for codes that
   * match no case. Sizes come from the sprite's bounds and the projectile images.
   */
  private int spawnAttack(int attackType, int x, int y, boolean right) {
    if (GameScreen.isTrialExpired()) {
      return 0;
    }
    switch (attackType) {
      case 0: {
        // Code 0 adds a Shot to stage.enemies rather than to the game's projectile list.
        Shot shot = new Shot(6, x, y, right, false, player, game, 3, -1, 25);
        stage.enemies.addElement(shot);
        break;
      }
      case 1: {
        // Starts at the sprite's right edge when facing right, or one image width left of x so
        // that its right edge touches x. Vertically, the image is centred on the sprite's middle.
        Projectile orb = new Projectile(right ? x + sprite.bounds.width : x - GameSystem.getImage(44).getWidth(),
          y + sprite.bounds.height/2 - GameSystem.getImage(44).getHeight()/2, 100, true, unit*3/4, 0, true, false, right,
          2000, true, 65485, 44, 0, false, 50, game, 0, false);
        game.addProjectile(orb);
        break;
      }
      case 5: {
        Projectile beam = new Projectile(right ? x + sprite.bounds.width : x - GameSystem.getImage(48).getWidth(),
          y + sprite.bounds.height/2 - GameSystem.getImage(48).getHeight()/2, 150, false, 0, 0, true, false, right, 300, true,
          9894655, 48, 0, false, 100, game, 0, false);
        game.addProjectile(beam);
        break;
      }
      case 6: {
        //ten columns of three falling flames each
        int lastX = x + unit - GameSystem.getImage(85).getWidth() * 5;
        for (int column = 0; column < 10; column++) {
          int offset = GameSystem.randomInt(0, -(unit/8) * 3);
          Projectile line = new Projectile(lastX + column * GameSystem.getImage(85).getWidth() + GameSystem.randomInt(-(GameSystem.getImage(85).getWidth()/2), GameSystem.getImage(85).getWidth()/2),
            y - sprite.bounds.height*3/2, 100, true, 0, offset, false, false, right, 4000, false, 0, 85, 0,
            true, 40, game, 0, false);
          game.addProjectile(line);
          // Each column stacks three flames whose offset argument drops by an eighth of a tile
          // each time. Each flame gets its own random sideways jitter of up to half an image
          // width, for 30 projectiles in all.
          int offset1 = offset - unit/8;
          Projectile line1 = new Projectile(lastX + column * GameSystem.getImage(85).getWidth() + GameSystem.randomInt(-(GameSystem.getImage(85).getWidth()/2), GameSystem.getImage(85).getWidth()/2),
            y - sprite.bounds.height*3/2, 100, true, 0, offset1, false, false, right, 4000, false, 0, 85, 0,
            true, 40, game, 0, false);
          game.addProjectile(line1);
          int offset2 = offset1 - unit/8;
          Projectile line2 = new Projectile(lastX + column * GameSystem.getImage(85).getWidth() + GameSystem.randomInt(-(GameSystem.getImage(85).getWidth()/2), GameSystem.getImage(85).getWidth()/2),
            y - sprite.bounds.height*3/2, 100, true, 0, offset2, false, false, right, 4000, false, 0, 85, 0,
            true, 40, game, 0, false);
          game.addProjectile(line2);
        }
        break;
      }
      case 13: {
        // Three waves start at the sprite's top, two tiles down and four tiles down, aligned by
        // the image height. The middle one passes unit*2/5 instead of unit/3 in the same argument,
        // for example 6 against 5 when unit is 15.
        Projectile wave1 = new Projectile(x + (right ? 0 : -GameSystem.getImage(45).getWidth()), y, 100, true, unit/3, 0, true, false, right, 6000,
          false, 0, 45, 0, false, 55, game, 0, false);
        game.addProjectile(wave1);
        Projectile wave2 = new Projectile(x + (right ? 0 : -GameSystem.getImage(45).getWidth()), y + unit*2 - GameSystem.getImage(45).getHeight()/2, 100, true,
          unit*2/5, 0, true, false, right, 6000, false, 0, 45, 0, false, 55, game, 0, false);
        game.addProjectile(wave2);
        Projectile wave3 = new Projectile(x + (right ? 0 : -GameSystem.getImage(45).getWidth()), y + unit*4 - GameSystem.getImage(45).getHeight(), 100, true,
          unit/3, 0, true, false, right, 6000, false, 0, 45, 0, false, 55, game, 0, false);
        game.addProjectile(wave3);
        break;
      }
    }
    return 1;
  }

}
