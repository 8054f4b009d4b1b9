/*
 * Runs one enemy on the game screen. The constructor and initialize pick its stats and animation
 * layout by type. Each tick call then advances an animation state machine and runs movement and
 * attacks for that type, aimed at the player object. All four states share one strip of frames
 * whose counts sit in stateSteps, and step is both the drawn frame and the state's progress, so
 * tick, setState and render must agree on that layout. Attacks go through fireWeapon or through
 * Projectile objects kept in projectiles and registered with the game screen, which this class
 * later moves or hides. takeDamage applies armor and a random roll, and at zero health hides held
 * projectiles, leaves a pickup, credits experience and score, and enters the dying state, after
 * which isFinished reports when the death frames have played.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The state field runs from 0 to 3. State 0 is an opening phase, entered only when stateSteps[0]
 * is non-zero. State 1 is normal movement. State 2 is a timed action: a shot for most types, a hop
 * for type 11. State 3 is dying. layer is used as the signed horizontal speed, since type 22's
 * wall probe adds it to x. enabled is the facing: true is drawn unflipped and goes with a positive
 * layer.
 */
final class Shot extends Widget implements Combatant
{
    /**
     * bEnabled sets the starting facing, and iDropType is kept as spriteId for the pickup rolled
     * on death. iX and iY become both the current position and spawn, which several types use as
     * the anchor for patrols and bobbing.
     */
    public Shot( int iImageID, int iX, int iY, boolean bEnabled, boolean bSolid, Player2 iPlayer, GameScreen iGame, int iType, int iWeaponType, int iDropType )
    {
        // frames must be loaded before initialize, which copies its width and height into bounds.
        frames = GameSystem.getImage( iImageID );
        spawn = new Rect();
        super.bounds.x = (spawn.x = iX);
        super.bounds.y = (spawn.y = iY);
        super.enabled = bEnabled;
        player = iPlayer;
        type = iType;
        game = iGame;
        weaponType = iWeaponType;
        // bSolid can be overridden: initialize forces solid to false for types 3, 8, 13, 15, 18
        // and 19.
        solid = bSolid;
        dead = false;
        // A flashTime of -1 means no hit flash is running; takeDamage applies damage only while
        // flashTime is negative.
        flashTime = -1;
        flashOn = false;
        spriteId = iDropType;
        scoreBonus = 0;
        // initialize has to run last because it reads type, frames and game, which are all set
        // above.
        initialize();
    }

    /**
     * Resets the animation clock and frame and derives unit, then fills in the frame counts, stats
     * and flags for the type. Types without a case keep all-zero stateSteps and zero health,
     * points, damage and armor, and start in state 1.
     */
    private void initialize()
    {
        step = 0;
        stateTime = GameSystem.getTimerElapsed( 1 );
        for ( int i = 0; i < 4; i++ )
            stateSteps[i] = (byte)0;
        stateDuration = 100;
        // unit is a length scale taken from the height of image 93. Every distance, speed and
        // range in tick is a multiple or fraction of it, using integer division. With unit 16:
        // unit/5 = 3, unit/4 = 4, unit/8 = 2 and unit*5 = 80.
        unit = (byte)GameSystem.getImage( 93 ).getHeight();
        super.bounds.width = frames.getWidth();
        super.bounds.height = frames.getHeight();
        // stateSteps[s] is the number of frames state s owns. The frames sit in state order, so
        // state s starts at the sum of the counts before it. The difficulty scaling below adjusts
        // health and damage after this switch.
        switch ( type )
        {
        default:
            break;

        // Types 0 and 1 share their setup: frames 0–1 walk (state 1), 2–3 are the shot wind-up
        // that only type 1 enters, and 4–5 die. lastShotTime starts at 0, so the cooldown does not
        // hold back the first shot.
        case 0: // '\0'
        case 1: // '\001'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 2;
            stateSteps[3] = 2;
            lastShotTime = 0;
            health = 50;
            points = 8;
            damage = 8;
            armor = 10;
            scoreBonus = 150;
            break;

        // Type 3 hovers. With reversing true it rises first, then bobs around spawn.y while
        // drifting sideways; it has three movement frames and no state 2 frames.
        case 3: // '\003'
            stateSteps[0] = 0;
            stateSteps[1] = 3;
            stateSteps[2] = 0;
            stateSteps[3] = 1;
            noGravity = true;
            reversing = true;
            solid = false;
            health = 1;
            points = 3;
            damage = 5;
            armor = 0;
            scoreBonus = 50;
            break;

        // Type 5 moves in surges: starting with reversing true makes tick ramp layer up from its
        // current value before easing back to 0.
        case 5: // '\005'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 0;
            stateSteps[3] = 2;
            reversing = true;
            toggle = true;
            health = 20;
            points = 4;
            damage = 7;
            armor = 5;
            scoreBonus = 100;
            break;

        // Type 9 advances its frames every 200 and blocks all damage while in state 1 (see
        // takeDamage). Its state 2 covers frames 2 to 4, and the shot comes from the last of them.
        case 9: // '\t'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 3;
            stateSteps[3] = 1;
            stateDuration = 200;
            health = 20;
            points = 50;
            damage = 55;
            armor = 95;
            scoreBonus = 300;
            break;

        // Type 11 has one frame per state: frame 0 while standing, 1 during a hop and 2 while
        // dying.
        case 11: // '\013'
            stateSteps[0] = 0;
            stateSteps[1] = 1;
            stateSteps[2] = 1;
            stateSteps[3] = 1;
            health = 1;
            points = 6;
            damage = 2;
            armor = 1;
            scoreBonus = 150;
            break;

        // Type 13 floats after the player on both axes and has the largest base health here.
        // Frames 0–1 cover state 1 and frame 2 its death.
        case 13: // '\r'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 0;
            stateSteps[3] = 1;
            noGravity = true;
            solid = false;
            health = 500;
            points = 85;
            damage = 120;
            armor = 25;
            scoreBonus = 600;
            break;

        // Types 15 and 18 share one behaviour in tick. They differ only in their stats and in type
        // 18 having two dying frames instead of one.
        case 15: // '\017'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 1;
            stateSteps[3] = 1;
            noGravity = true;
            solid = false;
            health = 90;
            points = 24;
            damage = 10;
            armor = 23;
            scoreBonus = 400;
            lastShotTime = 0;
            break;

        case 18: // '\022'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 1;
            stateSteps[3] = 2;
            noGravity = true;
            solid = false;
            health = 65;
            points = 17;
            damage = 7;
            armor = 12;
            scoreBonus = 220;
            lastShotTime = 0;
            break;

        // Type 19 is the only type here with frames in state 0 (frames 0–1). It therefore starts
        // in state 0 and waits there for the player; state 1 then uses frames 2–5.
        case 19: // '\023'
            stateSteps[0] = 2;
            stateSteps[1] = 4;
            stateSteps[2] = 0;
            stateSteps[3] = 1;
            noGravity = true;
            solid = false;
            health = 5;
            points = 3;
            damage = 2;
            armor = 0;
            scoreBonus = 80;
            break;

        // Type 22 holds its ground and backs away from a close player. Frames 0–1 idle, 2–3 shoot
        // (the shot leaves at frame 3) and 4–5 die.
        case 22: // '\026'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 2;
            stateSteps[3] = 2;
            lastShotTime = 0;
            health = 80;
            points = 18;
            damage = 20;
            armor = 15;
            scoreBonus = 400;
            break;

        // Type 25 patrols. Setting toggle true makes its first state 1 call set a speed. reversing
        // starts false because state 2 uses it to fire once per attack, and that attack covers
        // frames 3 to 5.
        case 25: // '\031'
            stateSteps[0] = 0;
            stateSteps[1] = 3;
            stateSteps[2] = 3;
            stateSteps[3] = 2;
            reversing = false;
            toggle = true;
            stateDuration = 200;
            health = 120;
            points = 28;
            damage = 14;
            armor = 40;
            scoreBonus = 150;
            break;

        // Type 27 walks toward the player and lunges. State 2 covers frames 2–3, and it moves at
        // unit/2 during frame 3.
        case 27: // '\033'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 2;
            stateSteps[3] = 1;
            health = 145;
            points = 70;
            damage = 75;
            armor = 75;
            scoreBonus = 500;
            break;

        case 8: // '\b'
            stateSteps[0] = 0;
            stateSteps[1] = 2;
            stateSteps[2] = 0;
            stateSteps[3] = 1;
            noGravity = true;
            solid = false;
            // Only type 8 gets link arrays. tick and takeDamage use them only for this type.
            shotX = new int[4];
            shotY = new int[4];
            // Every joint starts at the body's centre x; tick later adds a separate offset to each
            // joint.
            shotX[0] = super.bounds.x + frames.getWidth() / 2;
            shotX[3] = shotX[2] = shotX[1] = shotX[0];
            // Each joint's y is the previous joint's y plus half of each neighbouring image's
            // height, so images 68 to 71 hang end to end below the body. For example, if 68 is 10
            // tall and 69 is 6 tall, shotY[1] = shotY[0] + 5 + 3.
            shotY[0] = (super.bounds.y + frames.getHeight()) + GameSystem.getImage( 68 ).getHeight() / 2;
            shotY[1] = (shotY[0] + GameSystem.getImage( 68 ).getHeight() / 2) + GameSystem.getImage( 69 ).getHeight() / 2;
            shotY[2] = (shotY[1] + GameSystem.getImage( 69 ).getHeight() / 2) + GameSystem.getImage( 70 ).getHeight() / 2;
            shotY[3] = (shotY[2] + GameSystem.getImage( 70 ).getHeight() / 2) + GameSystem.getImage( 71 ).getHeight() / 2;
            // The offsets start at zero, so the chain hangs straight until the body moves
            // sideways.
            chainOffsets = new int[4];
            chainOffsets[3] = chainOffsets[2] = chainOffsets[1] = chainOffsets[0] = 0;
            health = 75;
            points = 35;
            damage = 25;
            armor = 15;
            scoreBonus = 300;
            break;
        }
        // type indexes the text lines of set 259, so it must lie within that array.
        displayName = GameSystem.getTextLines( 259 )[type];
        // Because blockMessageTime starts at the current time, the first "BLOCK" text can appear
        // only once 500 has passed since creation.
        blockMessageTime = GameSystem.getTimerElapsed( 1 );
        finished = false;
        // State 1 starts at frame 0 here, since its range begins after state 0's frames and state
        // 0 has none in this case.
        if ( stateSteps[0] != 0 )
            state = 0;
        else
            state = 1;
        // tougher enemies on the harder setting
        GameState s = game.game.saveGame;
        if ( s.difficulty == 1 )
        {
            // On difficulty 1, health doubles and damage grows by half with integer division:
            // damage 55 becomes 82, and damage 7 becomes 10.
            health *= 2;
            damage = (damage * 3) / 2;
        }
    }

    public final void onFocusChange( int iWidget, boolean bState )
    {
    }

    /**
     * In each state, step advances when more than stateDuration has passed since stateTime and
     * stays inside that state's frame range; then the type's behaviour runs. The behaviour code
     * runs on every call, not only when the frame changes. No code follows the switch, so an early
     * return in a type case acts the same as a break.
     */
    public final void tick()
    {
        long elapsed = GameSystem.getTimerElapsed( 1 ) - stateTime;
        // midX and playerCenterX are the horizontal centres of this body and of the player's body.
        // Several types compare them to choose a facing.
        int midX = super.bounds.x + super.bounds.width / 2;
        int playerCenterX = player.getBodyRect().x + player.getBodyRect().width / 2;
        switch ( state )
        {
        default:
            break;

        case 0: // '\0'
            if ( elapsed > stateDuration )
            {
                stateTime = GameSystem.getTimerElapsed( 1 );
                step++;
                int steps = 0;
                // steps is the end of the current state's range: the sum of the frame counts up to
                // and including that state. State 0 is left once step goes past it.
                for ( int i = 0; i <= state; i++ )
                    steps += stateSteps[i];

                // Type 19 resets step to frame 0 on each advance. It wakes only when the player's
                // centre is within 7 units (112 with unit 16): it then faces the player, heads
                // that way at unit/8 and enters state 1, whose range starts at frame 2.
                if ( type == 19 )
                {
                    step = 0;
                    int dx = (player.getBodyRect().x + player.getBodyRect().width / 2) - (super.bounds.x + super.bounds.width / 2);
                    if ( Math.abs( dx ) < unit * 7 )
                    {
                        if ( dx > 0 )
                        {
                            super.enabled = true;
                            super.layer = unit / 8;
                        } else
                        {
                            super.enabled = false;
                            super.layer = -unit / 8;
                        }
                        step = 1;
                        setState( 1 );
                    }
                }
                // Past the end of state 0, types other than 19 move to state 1, and types 0, 1 and
                // 3 take their starting speed from their facing; type 19 instead wraps step back
                // to the start of state 0's range.
                if ( step > steps )
                {
                    if ( type != 19 )
                        setState( 1 );
                    else
                        step = steps - stateSteps[state];
                    switch ( type )
                    {
                    case 0: // '\0'
                    case 1: // '\001'
                        if ( super.enabled )
                            super.layer = unit / 5;
                        else
                            super.layer = -unit / 5;
                        break;

                    case 3: // '\003'
                        if ( super.enabled )
                            super.layer = unit / 4;
                        else
                            super.layer = -unit / 4;
                        break;
                    }
                }
            }
            break;

        // State 1 loops its frames: when step reaches the end of the range, it goes back to the
        // range start. For types 0 and 1 (range 0–1), step runs 0, 1, 0, 1.
        case 1: // '\001'
        {
            int steps = 0;
            if ( elapsed > stateDuration )
            {
                stateTime = GameSystem.getTimerElapsed( 1 );
                step++;
                int totalSteps = 0;
                for ( int i = 0; i <= state; i++ )
                    totalSteps += stateSteps[i];

                if ( step >= totalSteps )
                    step = totalSteps - stateSteps[state];
            }
            switch ( type )
            {
            case 0: // '\0'
            case 1: // '\001'
                // Speed is reset only while on the ground, so a jump keeps its doubled layer.
                if ( super.onGround )
                    if ( super.enabled )
                        super.layer = unit / 5;
                    else
                        super.layer = -unit / 5;
                // index drops one per call while above -unit/4. At -unit/4, noGravity and index are
                // cleared.
                if ( noGravity )
                    if ( index > -unit / 4 )
                    {
                        index--;
                    } else
                    {
                        noGravity = false;
                        index = 0;
                    }
                // Jumps when the player is within 5 units of the leading edge and within 5 units
                // vertically. index becomes -unit/4, layer doubles, and onGround stays false until
                // onLanding().
                if ( super.enabled && Math.abs( player.getBodyRect().x - (super.bounds.x + super.bounds.width) ) < unit * 5 && super.onGround && Math.abs( player.getBodyRect().y - super.bounds.y ) < unit * 5 )
                {
                    // With unit 16, index becomes -4 and layer goes from ±3 to ±6. On the next
                    // call, the noGravity check above finds index not above -4 and clears it, so
                    // index holds -4 only for the call that starts the jump.
                    index = -unit / 4;
                    super.layer *= 2;
                    noGravity = true;
                    super.onGround = false;
                } else
                if ( !super.enabled && Math.abs( super.bounds.x - player.getBodyRect().x ) < unit * 5 && super.onGround && Math.abs( player.getBodyRect().y - super.bounds.y ) < unit * 5 )
                {
                    index = -unit / 4;
                    super.layer *= 2;
                    noGravity = true;
                    super.onGround = false;
                }
                // Turns around 4 units from spawn.x either way, but not while off the ground.
                if ( super.enabled && super.bounds.x - spawn.x > unit * 4 && super.onGround )
                {
                    super.enabled = false;
                    super.layer = -unit / 5;
                } else
                if ( !super.enabled && spawn.x - super.bounds.x > unit * 4 && super.onGround )
                {
                    super.enabled = true;
                    super.layer = unit / 5;
                }
                // Only type 1 shoots. It needs onGround, a random hit, more than 800 ms since
                // lastShotTime, and centres within 7 units vertically.
                if ( super.onGround && GameSystem.randomInt( 0, 20 ) == 0 && GameSystem.getTimerElapsed( 1 ) - lastShotTime > 800L && type == 1 && Math.abs( player.getBodyRect().y + player.getBodyRect().height / 2 - (super.bounds.y + super.bounds.height / 2) ) < unit * 7 )
                {
                    setState( 2 );
                    return;
                }
                break;

            case 3: // '\003'
                if ( super.enabled )
                    super.layer = unit / 4;
                else
                    super.layer = -unit / 4;
                // Type 3 changes bounds.y directly by unit/4 per call and turns 1.5 units from
                // spawn.y (24 with unit 16), while layer keeps a speed of unit/4 in its facing.
                if ( reversing )
                {
                    super.bounds.y -= unit / 4;
                    if ( super.bounds.y < spawn.y - (unit * 3) / 2 )
                    {
                        reversing = false;
                        return;
                    }
                } else
                {
                    super.bounds.y += unit / 4;
                    if ( super.bounds.y > spawn.y + (unit * 3) / 2 )
                    {
                        reversing = true;
                        return;
                    }
                }
                break;

            case 5: // '\005'
                // Type 5 ramps layer by 1 per call up to unit/3 in its facing (5 with unit 16),
                // then back down to 0. At 0 reversing flips and the next surge begins.
                if ( super.enabled )
                {
                    if ( reversing && super.layer < unit / 3 )
                        super.layer++;
                    if ( !reversing && super.layer > 0 )
                        super.layer--;
                    if ( super.layer >= unit / 3 )
                        reversing = false;
                    if ( super.layer <= 0 )
                    {
                        reversing = true;
                        return;
                    }
                } else
                {
                    if ( reversing && super.layer > -unit / 3 )
                        super.layer--;
                    if ( !reversing && super.layer < 0 )
                        super.layer++;
                    if ( super.layer <= -unit / 3 )
                        reversing = false;
                    if ( super.layer >= 0 )
                    {
                        reversing = true;
                        return;
                    }
                }
                break;

            case 8: // '\b'
                // Type 8 holds frame 0 for 2000 and frame 1 for 100, then loops. The new duration
                // is set after this call's advance check, so it governs the next frame change.
                if ( step == 0 )
                    stateDuration = 2000;
                else
                if ( step == 1 )
                    stateDuration = 100;
                Rect view = game.getLevelBounds();
                // A new heading is picked only when both layer and index are zero. Each result
                // from 0 to 3 gives one diagonal, at speed 2 on each axis.
                if ( super.layer == 0 && index == 0 )
                {
                    // pick a random diagonal direction
                    int direction = GameSystem.randomInt( 0, 3 );
                    if ( direction == 0 )
                    {
                        super.layer = 2;
                        index = -2;
                    }
                    if ( direction == 1 )
                    {
                        super.layer = 2;
                        index = 2;
                    }
                    if ( direction == 2 )
                    {
                        super.layer = -2;
                        index = -2;
                    }
                    if ( direction == 3 )
                    {
                        super.layer = -2;
                        index = 2;
                    }
                }
                // now and then slow down or speed up along one axis
                int roll = GameSystem.randomInt( 0, 20 );
                if ( roll == 5 )
                {
                    if ( super.layer > 1 )
                        super.layer--;
                    else
                    if ( super.layer < -1 )
                        super.layer++;
                } else
                if ( roll == 15 )
                {
                    if ( index > 1 )
                        index--;
                    else
                    if ( index < -1 )
                        index++;
                } else
                if ( roll == 9 )
                {
                    if ( super.layer > 0 )
                        super.layer++;
                    else
                    if ( super.layer < 0 )
                        super.layer--;
                } else
                if ( roll == 11 )
                {
                    if ( index > 0 )
                        index++;
                    else
                    if ( index < 0 )
                        index--;
                }
                // bounce back into the view
                if ( super.bounds.x + super.bounds.width > view.x + view.width )
                    super.layer = -2;
                else
                if ( super.bounds.x < view.x )
                    super.layer = 2;
                // The vertical limits are checked apart from the horizontal ones, so at a corner
                // both speeds reset to 2, pointing inward.
                if ( super.bounds.y < view.y )
                    index = 2;
                else
                if ( super.bounds.y + super.bounds.height > view.y + view.height )
                    index = -2;
                // The joints are rebuilt from the body's current centre on every call and then
                // offset, so only chainOffsets carries the trailing shape from one call to the
                // next.
                shotX[0] = super.bounds.x + frames.getWidth() / 2;
                shotX[3] = shotX[2] = shotX[1] = shotX[0];
                // the hanging chain trails behind the horizontal movement
                int speed = Math.abs( super.layer );
                // Joint i eases toward (i+1)*4*speed pixels behind the motion, moving i+1 per
                // call. Offsets start at 0, and both the steps and the targets are multiples of
                // i+1, so each joint lands exactly on its target. Moving left at speed 2, the
                // targets are 8, 16, 24 and 32, and joint 3 reaches 32 in 8 calls. At layer 0 the
                // offsets hold.
                if ( super.layer < 0 )
                {
                    if ( chainOffsets[0] < 4 * speed )
                        chainOffsets[0]++;
                    else
                    if ( chainOffsets[0] > 4 * speed )
                        chainOffsets[0]--;
                    if ( chainOffsets[1] < 8 * speed )
                        chainOffsets[1] += 2;
                    else
                    if ( chainOffsets[1] > 8 * speed )
                        chainOffsets[1] -= 2;
                    if ( chainOffsets[2] < 12 * speed )
                        chainOffsets[2] += 3;
                    else
                    if ( chainOffsets[2] > 12 * speed )
                        chainOffsets[2] -= 3;
                    if ( chainOffsets[3] < 16 * speed )
                        chainOffsets[3] += 4;
                    else
                    if ( chainOffsets[3] > 16 * speed )
                        chainOffsets[3] -= 4;
                } else
                if ( super.layer > 0 )
                {
                    if ( chainOffsets[0] > -4 * speed )
                        chainOffsets[0]--;
                    else
                    if ( chainOffsets[0] < -4 * speed )
                        chainOffsets[0]++;
                    if ( chainOffsets[1] > -8 * speed )
                        chainOffsets[1] -= 2;
                    else
                    if ( chainOffsets[1] < -8 * speed )
                        chainOffsets[1] += 2;
                    if ( chainOffsets[2] > -12 * speed )
                        chainOffsets[2] -= 3;
                    else
                    if ( chainOffsets[2] < -12 * speed )
                        chainOffsets[2] += 3;
                    if ( chainOffsets[3] > -16 * speed )
                        chainOffsets[3] -= 4;
                    else
                    if ( chainOffsets[3] < -16 * speed )
                        chainOffsets[3] += 4;
                }
                shotX[0] += chainOffsets[0];
                shotX[1] += chainOffsets[1];
                shotX[2] += chainOffsets[2];
                shotX[3] += chainOffsets[3];
                // The y positions are recomputed the same way as in initialize, so the chain
                // follows the body vertically.
                shotY[0] = (super.bounds.y + frames.getHeight()) + GameSystem.getImage( 68 ).getHeight() / 2;
                shotY[1] = (shotY[0] + GameSystem.getImage( 68 ).getHeight() / 2) + GameSystem.getImage( 69 ).getHeight() / 2;
                shotY[2] = (shotY[1] + GameSystem.getImage( 69 ).getHeight() / 2) + GameSystem.getImage( 70 ).getHeight() / 2;
                shotY[3] = (shotY[2] + GameSystem.getImage( 70 ).getHeight() / 2) + GameSystem.getImage( 71 ).getHeight() / 2;
                // imageIds pairs each joint with the image whose height was used to stack shotY.
                int imageIds[] = { 68, 69, 70, 71 };
                // The four link projectiles are created and added to the game on the first call.
                // Later calls only move each one so that its image is centred on its joint.
                if ( projectiles == null )
                    projectiles = new Projectile[4];
                for ( int i = 0; i < 4; i++ )
                    if ( projectiles[i] == null )
                    {
                        projectiles[i] = new Projectile( shotX[i] - GameSystem.getImage( imageIds[i] ).getWidth() / 2, shotY[i] - GameSystem.getImage( imageIds[i] ).getHeight() / 2, 100, true, 0, 0, true, false, super.enabled, -1, false, 0, imageIds[i], 0, false, 0, game, -1, false );
                        game.addProjectile( projectiles[i] );
                    } else
                    {
                        projectiles[i].setPosition( shotX[i] - GameSystem.getImage( imageIds[i] ).getWidth() / 2, shotY[i] - GameSystem.getImage( imageIds[i] ).getHeight() / 2 );
                    }

                break;

            case 9: // '\t'
                // Type 9 alternates each call between moving at unit/8 in its facing and standing
                // still.
                if ( super.layer == 0 )
                {
                    if ( super.enabled )
                        super.layer = unit / 8;
                    else
                        super.layer = -unit / 8;
                } else
                {
                    super.layer = 0;
                }
                // When randomInt(0, 40) returns 20, the walk stops and state 2 plays the attack
                // frames at 200 each. Leaving state 1 also ends the damage block in takeDamage.
                int randomVal = GameSystem.randomInt( 0, 40 );
                if ( randomVal == 20 )
                {
                    super.layer = 0;
                    stateDuration = 200;
                    setState( 2 );
                    return;
                }
                break;

            case 13: // '\r'
                // Type 13 steers on both axes toward the player's centre at unit/8 (2 with unit
                // 16). It stops an axis once the centres are within unit/4 on that axis, and its
                // facing follows the horizontal side.
                if ( player.getBodyRect().x + player.getBodyRect().width / 2 > super.bounds.x + super.bounds.width / 2 )
                {
                    super.layer = unit / 8;
                    super.enabled = true;
                } else
                {
                    super.layer = -(unit / 8);
                    super.enabled = false;
                }
                if ( Math.abs( (super.bounds.x + super.bounds.width / 2) - (player.getBodyRect().x + player.getBodyRect().width / 2) ) < unit / 4 )
                    super.layer = 0;
                if ( player.getBodyRect().y + player.getBodyRect().height / 2 > super.bounds.y + super.bounds.height / 2 )
                    index = unit / 8;
                else
                    index = -unit / 8;
                if ( Math.abs( (super.bounds.y + super.bounds.height / 2) - (player.getBodyRect().y + player.getBodyRect().height / 2) ) < unit / 4 )
                {
                    index = 0;
                    return;
                }
                break;

            case 19: // '\023'
                // Type 19 steers vertically toward the player's centre at unit/4 only while facing
                // the player; while facing away, index keeps its last value. Either way, index is
                // zeroed within unit/4 of the player's height. Its horizontal speed is left as
                // state 0 set it.
                if ( playerCenterX > midX && super.enabled || midX > playerCenterX && !super.enabled )
                    if ( player.getBodyRect().y + player.getBodyRect().height / 2 > super.bounds.y + super.bounds.height / 2 )
                        index = unit / 4;
                    else
                        index = -unit / 4;
                if ( Math.abs( (super.bounds.y + super.bounds.height / 2) - (player.getBodyRect().y + player.getBodyRect().height / 2) ) < unit / 4 )
                    index = 0;
                break;

            case 22: // '\026'
                // Type 22 stands still on each call unless a branch below sets a speed. With the
                // player within 6 units horizontally and 3 vertically while grounded, it turns
                // away and backs off at unit/4. Otherwise a grounded type 22 starts a shot when
                // randomInt(0, 10) returns 0 and more than 1500 has passed since lastShotTime.
                super.layer = 0;
                if ( playerCenterX > midX )
                    super.enabled = true;
                else
                    super.enabled = false;
                if ( super.enabled && Math.abs( playerCenterX - midX ) < unit * 6 && super.onGround && Math.abs( player.getBodyRect().y - super.bounds.y ) < unit * 3 )
                {
                    super.layer = -unit / 4;
                    super.enabled = false;
                } else
                if ( !super.enabled && Math.abs( midX - playerCenterX ) < unit * 6 && super.onGround && Math.abs( player.getBodyRect().y - super.bounds.y ) < unit * 3 )
                {
                    super.layer = unit / 4;
                    super.enabled = true;
                } else
                if ( super.onGround && GameSystem.randomInt( 0, 10 ) == 0 && GameSystem.getTimerElapsed( 1 ) - lastShotTime > 1500L )
                    setState( 2 );
                Rect checkBounds;
                (checkBounds = new Rect( super.bounds )).x += super.layer;
                // checkBounds is the body moved by this call's speed. When
                // isBlockedBy(checkBounds, 19) is true, the retreat is cancelled, the body faces
                // the player again and gets another chance to shoot.
                if ( game.level.isBlockedBy( checkBounds, (byte)19 ) )
                {
                    super.layer = 0;
                    if ( playerCenterX > midX )
                        super.enabled = true;
                    else
                        super.enabled = false;
                    if ( GameSystem.randomInt( 0, 5 ) == 0 && GameSystem.getTimerElapsed( 1 ) - lastShotTime > 1500L )
                        setState( 2 );
                }
                break;

            case 25: // '\031'
                // Type 25 sets its speed from its facing on every second call, and layer keeps its
                // value on the other calls. A speed zeroed by state 2 therefore returns within two
                // calls.
                if ( toggle )
                {
                    if ( super.enabled )
                        super.layer = unit / 8;
                    else
                        super.layer = -unit / 8;
                    toggle = false;
                } else
                {
                    toggle = true;
                }
                // It attacks only when the player is within 8 units horizontally and 3 vertically,
                // in front of it, and randomInt(0, 20) returns 0. spawn.x moves to the current x,
                // so the patrol is re-centred on the spot of each attack.
                if ( Math.abs( playerCenterX - midX ) < unit * 8 && Math.abs( player.getBodyRect().y - super.bounds.y ) < unit * 3 && (playerCenterX > midX && super.enabled || midX > playerCenterX && !super.enabled) && GameSystem.randomInt( 0, 20 ) == 0 )
                {
                    spawn.x = super.bounds.x;
                    setState( 2 );
                }
                // The patrol turns once it is 10 units from spawn.x, which is 160 with unit 16.
                if ( super.enabled && super.bounds.x - spawn.x > unit * 10 )
                {
                    super.enabled = false;
                    super.layer = -unit / 8;
                } else
                if ( !super.enabled && spawn.x - super.bounds.x > unit * 10 )
                {
                    super.enabled = true;
                    super.layer = unit / 8;
                }
                break;

            case 27: // '\033'
                // In this state, type 27 faces the player on every call and alternates between
                // stepping at unit/8 and standing still.
                if ( playerCenterX > midX )
                    super.enabled = true;
                else
                    super.enabled = false;
                if ( toggle )
                {
                    if ( super.enabled )
                        super.layer = unit / 8;
                    else
                        super.layer = -unit / 8;
                    toggle = false;
                } else
                {
                    super.layer = 0;
                    toggle = true;
                }
                // Once the 1500 cooldown since lastShotTime has passed and the player is close and
                // in front, the attack starts with each state 2 frame lasting 300.
                if ( Math.abs( playerCenterX - midX ) < unit * 8 && Math.abs( player.getBodyRect().y - super.bounds.y ) < unit * 3 && (playerCenterX > midX && super.enabled || midX > playerCenterX && !super.enabled) && GameSystem.getTimerElapsed( 1 ) - lastShotTime > 1500L )
                {
                    stateDuration = 300;
                    setState( 2 );
                    return;
                }
                break;

            case 15: // '\017'
            case 18: // '\022'
                // Types 15 and 18 face the player by comparing with their left edge. They
                // accelerate by unit/8 per call away from the player when closer than 4 units and
                // toward it when farther, capped at unit/2; at exactly 4 units, layer is zeroed.
                // With unit 16 that is steps of 2 up to 8.
                int myCenterY = super.bounds.y + super.bounds.height / 2;
                int playerCenterY = player.getBodyRect().y + player.getBodyRect().height / 2;
                if ( playerCenterX > super.bounds.x )
                    super.enabled = true;
                else
                    super.enabled = false;
                if ( super.enabled && Math.abs( playerCenterX - midX ) < unit * 4 )
                {
                    super.layer -= unit / 8;
                    if ( super.layer < -unit / 2 )
                        super.layer = -unit / 2;
                } else
                if ( super.enabled && Math.abs( playerCenterX - midX ) > unit * 4 )
                {
                    super.layer += unit / 8;
                    if ( super.layer > unit / 2 )
                        super.layer = unit / 2;
                } else
                if ( !super.enabled && Math.abs( midX - playerCenterX ) < unit * 4 )
                {
                    super.layer += unit / 8;
                    if ( super.layer > unit / 2 )
                        super.layer = unit / 2;
                } else
                if ( !super.enabled && Math.abs( midX - playerCenterX ) > unit * 4 )
                {
                    super.layer -= unit / 8;
                    if ( super.layer < -unit / 2 )
                        super.layer = -unit / 2;
                } else
                {
                    super.layer = 0;
                }
                // index falls by unit/8 while the player's centre is less than 2 units below this
                // body's centre and rises while it is more than 2 units below, capped at ±unit/2.
                // It is zeroed at exactly 2 units.
                if ( playerCenterY - myCenterY < unit * 2 )
                {
                    index -= unit / 8;
                    if ( index < -unit / 2 )
                        index = -unit / 2;
                } else
                if ( playerCenterY - myCenterY > unit * 2 )
                {
                    index += unit / 8;
                    if ( index > unit / 2 )
                        index = unit / 2;
                } else
                {
                    index = 0;
                }
                // On a shot roll, both speeds stop and the weapon fires at once. State 2 then only
                // holds the pose, and its end sets lastShotTime.
                if ( GameSystem.randomInt( 0, 30 ) == 20 && GameSystem.getTimerElapsed( 1 ) - lastShotTime > 1500L )
                {
                    index = 0;
                    super.layer = 0;
                    fireWeapon();
                    setState( 2 );
                    return;
                }
                break;

            // Type 11 faces the player by comparing left edges. On each state 1 call whose roll is
            // 0 to 3, it starts a hop: small, medium or high, with more sideways speed for higher
            // hops, or straight up. With unit 16 the three sideways hops get index -4, -8 and -16
            // with layer 1, 1 and 2.
            case 11: // '\013'
                if ( player.getBodyRect().x > super.bounds.x )
                    super.enabled = true;
                else
                    super.enabled = false;
                switch ( GameSystem.randomInt( 0, 3 ) )
                {
                default:
                    break;

                case 0: // '\0'
                    index = -unit / 4;
                    super.layer = super.enabled ? unit / 16 : -(unit / 16);
                    super.onGround = false;
                    setState( 2 );
                    return;

                case 1: // '\001'
                    index = -unit / 2;
                    super.layer = super.enabled ? unit / 12 : -(unit / 12);
                    super.onGround = false;
                    setState( 2 );
                    return;

                case 2: // '\002'
                    index = -unit;
                    super.layer = super.enabled ? unit / 8 : -(unit / 8);
                    super.onGround = false;
                    setState( 2 );
                    return;

                case 3: // '\003'
                    index = -unit / 2;
                    super.layer = 0;
                    super.onGround = false;
                    setState( 2 );
                    break;
                }
                break;

            case 2: // '\002'
            case 4: // '\004'
            case 6: // '\006'
            case 7: // '\007'
            case 10: // '\n'
            case 12: // '\f'
            case 14: // '\016'
            case 16: // '\020'
            case 17: // '\021'
            case 20: // '\024'
            case 21: // '\025'
            case 23: // '\027'
            case 24: // '\030'
            case 26: // '\032'
            case 28: // '\034'
            case 29: // '\035'
            default:
                break;
            }
            break;
        }

        case 2: // '\002'
            // State 2 loops like state 1, but totalSteps becomes 1 when the range wraps, marking
            // one full pass of the action frames; each type uses that to leave. shotJustFired is
            // true only on calls where the frame advanced.
            boolean shotJustFired = false;
            int totalSteps = 0;
            if ( elapsed > stateDuration )
            {
                stateTime = GameSystem.getTimerElapsed( 1 );
                step++;
                shotJustFired = true;
                int steps = 0;
                for ( int i = 0; i <= state; i++ )
                    steps += stateSteps[i];

                if ( step >= steps )
                {
                    step = steps - stateSteps[state];
                    totalSteps = 1;
                }
            }
            switch ( type )
            {
            default:
                break;

            case 9: // '\t'
                if ( totalSteps != 0 )
                {
                    stateDuration = 200;
                    setState( 1 );
                    break;
                }
                int leftX;
                int leftY;
                // The shot's offset from the body's top-left is doubled at unit 16. When facing
                // left, x is mirrored to width - leftX.
                if ( unit == 16 )
                {
                    leftX = 38;
                    leftY = 40;
                } else
                {
                    leftX = 19;
                    leftY = 20;
                }
                switch ( step )
                {
                // Step 4 is the last frame of type 9's state 2 range (2–4), and the projectile
                // gets this enemy's damage.
                case 4: // '\004'
                    Projectile shot = new Projectile( super.bounds.x + (super.enabled ? leftX : super.bounds.width - leftX) - GameSystem.getImage( 72 ).getWidth(), super.bounds.y + leftY, 150, true, 0, 0, true, false, super.enabled, 1, false, 0, 72, 0, false, damage, game, 0, false );
                    game.addProjectile( shot );
                    break;
                }
                break;

            case 25: // '\031'
                // Each frame advance hides and drops the held projectiles, so each attack image
                // shows for a single frame and is made afresh at the next step.
                if ( shotJustFired && projectiles != null )
                {
                    for ( int i = 0; i < 2; i++ )
                        if ( projectiles[i] != null )
                        {
                            projectiles[i].hide();
                            projectiles[i] = null;
                        }

                }
                super.layer = 0;
                // reversing works here as a latch: this code runs on every call while step is 5,
                // but fireWeapon runs only once. The latch is cleared when the attack ends.
                if ( step == 5 && !reversing )
                {
                    fireWeapon();
                    reversing = true;
                }
                if ( totalSteps != 0 )
                {
                    setState( 1 );
                    stateTime = GameSystem.getTimerElapsed( 1 );
                    reversing = false;
                    return;
                }
                // fireX and fireY place the attack images relative to the body and are halved off
                // the unit-16 scale. Facing left mirrors x about the body's width and shifts it by
                // the image width.
                int fireX[] = new int[2];
                int fireY[] = new int[2];
                if ( unit == 16 )
                {
                    fireX[0] = -12;
                    fireX[1] = 16;
                    fireY[0] = -12;
                    fireY[1] = -16;
                } else
                {
                    fireX[0] = -6;
                    fireX[1] = 8;
                    fireY[0] = -6;
                    fireY[1] = -8;
                }
                switch ( step )
                {
                // Step 3 shows image 77 and step 4 shows image 78. A projectile that already
                // exists is only moved to follow the body.
                case 3: // '\003'
                    if ( projectiles == null )
                        projectiles = new Projectile[2];
                    if ( projectiles[0] != null )
                    {
                        projectiles[0].setPosition( super.bounds.x + (super.enabled ? fireX[0] : (super.bounds.width - fireX[0]) - GameSystem.getImage( 77 ).getWidth()), super.bounds.y + fireY[0] );
                        break;
                    }
                    projectiles[0] = new Projectile( super.bounds.x + (super.enabled ? fireX[0] : (super.bounds.width - fireX[0]) - GameSystem.getImage( 77 ).getWidth()), super.bounds.y + fireY[0], 150, true, 0, 0, true, false, super.enabled, -1, false, 0, 77, 0, false, damage, game, 0, false );
                    game.addProjectile( projectiles[0] );
                    break;

                case 4: // '\004'
                    if ( projectiles == null )
                        projectiles = new Projectile[2];
                    if ( projectiles[1] != null )
                    {
                        projectiles[1].setPosition( super.bounds.x + (super.enabled ? fireX[1] : (super.bounds.width - fireX[1]) - GameSystem.getImage( 78 ).getWidth()), super.bounds.y + fireY[1] );
                        break;
                    }
                    projectiles[1] = new Projectile( super.bounds.x + (super.enabled ? fireX[1] : (super.bounds.width - fireX[1]) - GameSystem.getImage( 78 ).getWidth()), super.bounds.y + fireY[1], 150, true, 0, 0, true, false, super.enabled, -1, false, 0, 78, 0, false, damage, game, 0, false );
                    game.addProjectile( projectiles[1] );
                    break;
                }
                break;

            case 27: // '\033'
                // Type 27 lunges at unit/2 in its facing on every frame except frame 2, the first
                // of its state 2 range; that is 8 per call with unit 16.
                super.layer = step != 2 ? (super.enabled ? unit / 2 : -unit / 2) : 0;
                if ( shotJustFired && projectiles != null && projectiles[0] != null )
                {
                    projectiles[0].hide();
                    projectiles[0] = null;
                }
                // When the pass ends, the frame duration goes back to 100 from the 300 set at the
                // start of the attack, and the cooldown restarts.
                if ( totalSteps != 0 )
                {
                    stateDuration = 100;
                    lastShotTime = GameSystem.getTimerElapsed( 1 );
                    setState( 1 );
                    break;
                }
                int rightX;
                int yPos;
                if ( unit == 16 )
                {
                    rightX = 80;
                    yPos = 54;
                } else
                {
                    rightX = 40;
                    yPos = 27;
                }
                switch ( step )
                {
                // Step 3 holds image 79 at the front of the body, moves it with the body on each
                // call, and hides it at the next frame advance.
                case 3: // '\003'
                    if ( projectiles == null )
                        projectiles = new Projectile[1];
                    if ( projectiles[0] != null )
                    {
                        projectiles[0].setPosition( super.bounds.x + (super.enabled ? rightX : (super.bounds.width - rightX) - GameSystem.getImage( 79 ).getWidth()), super.bounds.y + yPos );
                        break;
                    }
                    projectiles[0] = new Projectile( super.bounds.x + (super.enabled ? rightX : (super.bounds.width - rightX) - GameSystem.getImage( 79 ).getWidth()), super.bounds.y + yPos, 150, true, 0, 0, true, false, super.enabled, -1, false, 0, 79, 0, false, damage, game, 0, false );
                    game.addProjectile( projectiles[0] );
                    break;
                }
                break;

            case 0: // '\0'
            case 1: // '\001'
                // Types 0 and 1 fire only after the whole wind-up has played, then restart the 800
                // cooldown checked in state 1.
                if ( totalSteps != 0 )
                {
                    fireWeapon();
                    lastShotTime = GameSystem.getTimerElapsed( 1 );
                    setState( 1 );
                }
                break;

            case 11: // '\013'
                // Type 11 stays in state 2 until onGround is true again. Only onLanding() sets it, so
                // the hop lasts until onLanding() runs.
                if ( super.onGround )
                {
                    super.layer = 0;
                    setState( 1 );
                    return;
                }
                break;

            case 22: // '\026'
                // reversing latches one shot during frame 3. The end of the pass clears the latch,
                // restarts the clock and sets lastShotTime for the 1500 cooldown.
                if ( step == 3 && !reversing )
                {
                    fireWeapon();
                    reversing = true;
                }
                if ( totalSteps != 0 )
                {
                    setState( 1 );
                    stateTime = GameSystem.getTimerElapsed( 1 );
                    reversing = false;
                    lastShotTime = GameSystem.getTimerElapsed( 1 );
                    return;
                }
                break;

            case 15: // '\017'
            case 18: // '\022'
                // elapsed was measured before this call's advance, so this matches the same call
                // that wraps the single state 2 frame, and the pose lasts one stateDuration.
                if ( elapsed > stateDuration )
                {
                    setState( 1 );
                    lastShotTime = GameSystem.getTimerElapsed( 1 );
                }
                break;
            }
            break;

        case 3: // '\003'
            // State 3 plays the death frames once. After the last frame, finished is set and step
            // stays on that frame, so render keeps drawing it.
            if ( elapsed > stateDuration )
            {
                stateTime = GameSystem.getTimerElapsed( 1 );
                step++;
                int steps = 0;
                for ( int i = 0; i <= state; i++ )
                    steps += stateSteps[i];

                if ( step >= steps )
                {
                    finished = true;
                    step = steps - 1;
                }
            }
            // While dying, types 15 and 18 raise index by 1 per call, and types 0 and 1 hold it at
            // 1.
            switch ( type )
            {
            case 15: // '\017'
            case 18: // '\022'
                index++;
                break;

            case 0: // '\0'
            case 1: // '\001'
                index = 1;
                break;
            }
            break;
        }
    }

    /**
     * While flashTime is positive, every other call draws nothing, which makes the body blink. 200
     * after the hit, flashTime goes back to -1, which also lets takeDamage apply hits again.
     * Anchor 20 is Graphics.TOP | LEFT, and the frame drawn is step.
     */
    public final void render( Graphics g, int gOffX, int gOffY )
    {
        boolean visible = true;
        if ( flashTime > 0 )
        {
            if ( !flashOn )
                visible = false;
            flashOn = !flashOn;
            if ( GameSystem.getTimerElapsed( 1 ) - flashTime > 200L )
                flashTime = -1;
        }
        if ( visible )
            if ( super.enabled )
                frames.draw( g, gOffX + super.bounds.x, gOffY + super.bounds.y, step, 20 );
            else
                frames.drawFlipped( g, gOffX + super.bounds.x, gOffY + super.bounds.y, step, 20 );
    }

    /**
     * For types 0 and 1, the speed drops back to unit/5 in their facing, undoing the doubling from
     * a jump; with unit 16, 6 becomes 3.
     */
    public final void onLanding()
    {
        // Landing again ends the jumps of types 0 and 1 and the hop of type 11.
        super.onGround = true;
        switch ( type )
        {
        case 0: // '\0'
        case 1: // '\001'
            if ( super.enabled )
                super.layer = unit / 5;
            else
                super.layer = -unit / 5;
            break;
        }
    }

    /**
     * The listed types turn around at a wall: the facing flips and layer changes sign. Other types
     * keep their speed.
     */
    public final void onWallHit()
    {
        switch ( type )
        {
        case 0: // '\0'
        case 1: // '\001'
        case 5: // '\005'
        case 9: // '\t'
        case 25: // '\031'
        case 26: // '\032'
        case 27: // '\033'
        case 28: // '\034'
            super.enabled = !super.enabled;
            super.layer *= -1;
            break;
        }
    }

    public final void handlePointerDown( boolean withinBounds, Rect pointerBounds, int substate )
    {
    }

    public final void handlePointerUp( boolean withinBounds, Rect pointerBounds, int substate )
    {
    }

    /**
     * Adds one projectile chosen by weaponType at the front of the body. It appears just past the
     * right edge when facing right, or one image width left of the body when facing left, with the
     * image's bottom on the body's centre line; case 6 sits half a unit higher. Weapon types 4 and
     * 5 and any unlisted value add nothing. Case 6 passes this enemy's damage field in the
     * position where the other cases pass fixed numbers.
     */
    private void fireWeapon()
    {
        Projectile shot = null;
        switch ( weaponType )
        {
        case 0: // '\0'
            shot = new Projectile( super.enabled ? super.bounds.x + super.bounds.width : super.bounds.x - GameSystem.getImage( 45 ).getWidth(), (super.bounds.y + super.bounds.height / 2) - GameSystem.getImage( 45 ).getHeight(), 100, true, unit / 3, 0, true, false, super.enabled, 2000, true, 0xff0000, 45, 0, false, 5, game, 0, false );
            break;

        case 1: // '\001'
            shot = new Projectile( super.enabled ? super.bounds.x + super.bounds.width : super.bounds.x - GameSystem.getImage( 44 ).getWidth(), (super.bounds.y + super.bounds.height / 2) - GameSystem.getImage( 44 ).getHeight(), 100, true, unit / 3, 0, true, false, super.enabled, 2000, true, 0xffcd, 44, 0, false, 8, game, 0, false );
            break;

        case 2: // '\002'
            shot = new Projectile( super.enabled ? super.bounds.x + super.bounds.width : super.bounds.x - GameSystem.getImage( 67 ).getWidth(), (super.bounds.y + super.bounds.height / 2) - GameSystem.getImage( 67 ).getHeight(), 100, true, unit / 3 + 1, -unit, false, false, super.enabled, 1500, true, 0xffcd, 67, 0, false, 12, game, 0, false );
            break;

        case 3: // '\003'
            shot = new Projectile( super.enabled ? super.bounds.x + super.bounds.width : super.bounds.x - GameSystem.getImage( 62 ).getWidth(), (super.bounds.y + super.bounds.height / 2) - GameSystem.getImage( 62 ).getHeight(), 100, true, unit / 4, unit / 4, true, false, super.enabled, 2000, false, 0, 62, 0, false, 8, game, 0, false );
            break;

        case 6: // '\006'
            shot = new Projectile( super.enabled ? super.bounds.x + super.bounds.width : super.bounds.x - GameSystem.getImage( 75 ).getWidth(), ((super.bounds.y + super.bounds.height / 2) - GameSystem.getImage( 75 ).getHeight()) - unit / 2, 100, true, unit / 2, 0, true, false, super.enabled, 2000, false, 0, 75, 0, false, damage, game, 0, true );
            break;

        case 7: // '\007'
            shot = new Projectile( super.enabled ? super.bounds.x + super.bounds.width : super.bounds.x - GameSystem.getImage( 76 ).getWidth(), (super.bounds.y + super.bounds.height / 2) - GameSystem.getImage( 76 ).getHeight(), 50, true, unit / 2, 0, true, false, super.enabled, 5000, false, 0, 76, 5, false, 20, game, 0, true );
            break;

        case 4: // '\004'
        case 5: // '\005'
        default:
            break;
        }
        if ( shot != null )
            game.addProjectile( shot );
    }

    /**
     * True once the death frames have played through in state 3.
     */
    public final boolean isFinished()
    {
        return finished;
    }

    public final boolean isDying()
    {
        if ( state == 3 )
            return true;
        return false;
    }

    /**
     * Type 9 ignores all damage while in state 1 and shows "BLOCK" at most once per 500. For other
     * cases, a hit lands only when no flash is running and the enemy is not dying; the flash then
     * makes it immune until render clears flashTime 200 later.
     */
    public final void takeDamage( int iDamage )
    {
        if ( state == 1 && type == 9 )
        {
            if ( GameSystem.getTimerElapsed( 1 ) - blockMessageTime > 500L )
            {
                game.getParticles().spawnText( super.bounds.x + super.bounds.width / 2, super.bounds.y + super.bounds.height / 2, "BLOCK" );
                blockMessageTime = GameSystem.getTimerElapsed( 1 );
            }
            return;
        }
        if ( flashTime < 0L && state != 3 )
        {
            flashTime = GameSystem.getTimerElapsed( 1 );
            // Armor is a percentage cut with a floor of 1, and the result is then scaled by a
            // random percentage. A hit of 40 against armor 10 gives 40 - 4 = 36, and a roll of 95
            // makes that 3420 / 100 = 34. A floored 1 with a roll under 100 comes out as 0.
            int netDamage = iDamage - (iDamage * armor) / 100;
            if ( netDamage < 1 )
                netDamage = 1;
            int randomDamage = GameSystem.randomInt( 95, 105 );
            netDamage = (netDamage * randomDamage) / 100;
            health -= netDamage;
            game.getParticles().spawnText( super.bounds.x + super.bounds.width / 2, super.bounds.y + super.bounds.height / 2, String.valueOf( netDamage ) );
        }
        // The death path runs once: it needs health at or below zero and a state other than 3, and
        // the setState(3) at its end closes it.
        if ( health > 0 )
            return;
        if ( state == 3 )
            return;

        switch ( type )
        {
        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 6: // '\006'
        case 7: // '\007'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
        case 20: // '\024'
        case 21: // '\025'
        case 22: // '\026'
        case 23: // '\027'
        case 24: // '\030'
        case 26: // '\032'
        case 29: // '\035'
        default:
            break;

        // Type 5 also gives off sparks from its top centre.
        case 5: // '\005'
            game.getParticles().spawnSparks( super.bounds.x + super.bounds.width / 2, super.bounds.y );
            break;

        case 8: // '\b'
            // Type 8 sets index to -2 and hides its chain links.
            index = -2;
            for ( int i = 0; i < 4; i++ )
                if ( projectiles[i] != null )
                    projectiles[i].hide();

            break;

        // These types hide any attack images they still hold, so none stay on screen after death.
        case 25: // '\031'
        case 27: // '\033'
        case 28: // '\034'
            if ( projectiles != null )
            {
                for ( int i = 0; i < projectiles.length; i++ )
                    if ( projectiles[i] != null )
                        projectiles[i].hide();

            }
            break;
        }
        // The speed stops and the flash is cancelled, so the death frames draw steadily. A pickup
        // from game.rollDrop(spriteId) is placed at the body's top-left.
        super.layer = 0;
        flashTime = -1;
        AnimatedIcon drop = new AnimatedIcon( 2, game.rollDrop( spriteId ), 40 );
        drop.bounds.x = super.bounds.x;
        drop.bounds.y = super.bounds.y;
        game.level.pickups.addElement( drop );
        // points go to experience and scoreBonus to score.
        PlayerStats gameProgress = game.game.saveGame.progress;
        gameProgress.experience += points;
        gameProgress.score += scoreBonus;
        setState( 3 );
        GameSystem.playSound( 219, 1, true );
    }

    /**
     * Moves to a state and puts step on its first frame, which is the sum of the frame counts of
     * all earlier states. It also restarts the clock so the first frame gets a full stateDuration.
     * For type 27 ({0,2,2,1}), setState(2) gives step 2 and setState(3) gives step 4.
     */
    private void setState( int iState )
    {
        int iStateStart = 0;
        for ( int i = 0; i <= iState - 1; i++ )
            iStateStart += stateSteps[i];

        state = iState;
        step = iStateStart;
        stateTime = GameSystem.getTimerElapsed( 1 );
    }

    public final boolean isSolid()
    {
        return solid;
    }

    public final boolean isDead()
    {
        return dead;
    }

    public final String getName()
    {
        return displayName;
    }

    public final int getDamage()
    {
        return damage;
    }

    protected Sprite frames;
    protected int type;
    protected String displayName;
    protected int points;
    protected int damage;
    protected int armor;
    protected long scoreBonus;
    /**
     * spawn is the position given at construction. Types 0, 1 and 3 turn or bob around it, and
     * type 25 moves its x to the spot of each attack.
     */
    protected Rect spawn;
    protected boolean finished;
    protected Player2 player;
    protected boolean solid;
    protected boolean dead;
    protected int health;
    /**
     * flashTime is the timer value of the last hit that landed, or -1 when no flash is running.
     */
    protected long flashTime;
    protected boolean flashOn;
    /**
     * reversing and toggle are flags used differently by each type. reversing is the direction for
     * type 3, the ramp phase for type 5, and a fire-once latch in state 2 of types 22 and 25.
     * toggle alternates calls for types 25 and 27.
     */
    protected boolean reversing;
    protected boolean toggle;
    /**
     * lastShotTime is the timer value of the last shot, checked against the 800 and 1500
     * cooldowns.
     */
    protected long lastShotTime;
    protected int weaponType;
    /**
     * shotX and shotY are the centres of type 8's four chain joints, and chainOffsets holds their
     * trailing x offsets.
     */
    protected int shotX[];
    protected int shotY[];
    protected int chainOffsets[];
    /**
     * projectiles holds the Projectile objects this enemy creates, keeps and moves: four chain
     * links for type 8, two attack images for type 25 and one for type 27.
     */
    protected Projectile projectiles[];
    protected long blockMessageTime;
    protected int spriteId;
    protected GameScreen game;
    /**
     * unit is the length scale set once in initialize and used by all movement and range checks.
     */
    protected byte unit;
    /**
     * step is the absolute frame index into frames, kept within the current state's range.
     */
    protected int step;
    protected int state;
    /**
     * stateTime is the timer value when the current frame began; stateDuration is how long each
     * frame lasts before step advances.
     */
    protected long stateTime;
    protected long stateDuration;
    /**
     * stateSteps holds the frame counts for states 0 to 3, in strip order.
     */
    protected byte stateSteps[] = new byte[4];
}
