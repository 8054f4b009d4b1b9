/*
 * Runs the player character. handleKey turns key presses and releases into an integer state plus
 * flags. tick advances timers, climbing steps, dashes, slides and weapon swings from the elapsed
 * game timer. render draws the body as an upper playerSprite frame above a lower whipSprite frame,
 * then effect overlays. Stats are the save game's progress object, so level-ups, damage, healing
 * and MP costs change that record directly. stop must run before use, because it sets moveStep,
 * the unit for every distance and for the sub-weapon speeds that initSubWeapons fills in.
 */
import javax.microedition.lcdui.Graphics;

final class Player2 extends Widget implements Combatant {
    /**
     * Current action as a number. 0 to 5 are the walk cycle and 6 is hurt. 7 to 20 are weapon
     * swing frames, and 21 and 22 are a throw. 24 is dead, 26 the dash from key 8, 27 a state that
     * returns to idle after 500 ms, 28 idle, 29 landing and 30 the slide. render chooses most
     * upper sprite frames from this value.
     */
    protected int state;
    /**
     * Pose chosen apart from state. 1 to 5 are walk and lunge poses, 6 and 7 the two climbing
     * directions, 8 ducking or mid-step of a climb, 9 the dash, 10 the slide and 12 standing.
     * render uses it as the lower sprite frame, drawing 12 as frame 0.
     */
    protected int animFrame;
    /**
     * 0 while on the ground and 55 while in a jump. onLanding and the death path in takeDamage set
     * it back to 0, and several checks use "attackPhase != 0" to mean airborne.
     */
    protected int attackPhase;
    protected long lastActionTime;
    protected long frameDelay;
    /**
     * walkSpeed is half of moveStep. moveStep is the height of image 93 cast to a byte and is the
     * unit for walking, jumps, climbing steps, slides and the halving rule in setWeaponType.
     */
    protected byte walkSpeed;
    protected byte moveStep;
    protected GameScreen game;
    protected GameStateController context;
    protected PlayerStats stats;
    /**
     * Count per item slot, with 21 slots read by useItemSlot. A count of 999 is never decremented
     * by useItem, so such a slot never runs out.
     */
    public int[] itemCounts;
    /**
     * -1 means nothing selected. 0 to 20 are item slots handled by useItemSlot, and 22 to 31 are
     * mapped by useItem onto itemSlot for useSubWeaponSlot.
     */
    public int selectedItem;
    /**
     * Index into the targets and costs tables of useSubWeaponSlot. Slots 0 to 5 load a special
     * weapon and slots 6 to 9 fire a sub-weapon.
     */
    public int itemSlot;
    /**
     * Set by handlePointerDown, with attackArea and attackSide. A jump press while it is true,
     * standing on the ground, grabs onto that area as a climb.
     */
    protected boolean attackPressed;
    protected Rect attackArea;
    /**
     * Which side of the climb area the body attaches to, 1 to 4. Sides 1 and 2 climb with enabled
     * true on key 0/9, sides 3 and 4 with enabled false, and key 1/15 reverses both.
     */
    protected int attackSide;
    protected boolean attackActive;
    /**
     * Set by handlePointerUp. While true, tick keeps a climb going in half steps. When it turns
     * false, the next step leaves the climb.
     */
    protected boolean whipActive;
    protected boolean onStairs;
    /**
     * Time the last climb ended. handleKey skips snapping to a new climb area for 500 ms after it.
     */
    protected long lastHitTime;
    /**
     * Request to stop climbing. tick acts on it only after completing the current half step in
     * pose 8.
     */
    protected boolean pendingStop;
    public SampleBuffer weapon;
    /**
     * Base weapon type, 0 to 2, that setWeaponType reloads after a special weapon from
     * useSubWeaponSlot has been used.
     */
    public int weaponLevel;
    /**
     * Ticks left in the key-8 dash. tick uses it directly as the speed, so it also decays the
     * dash.
     */
    protected int stunTimer;
    /**
     * Slide speed. knockbackStart is the slide's start time, which caps it at 650 ms in tick.
     */
    protected int knockbackTimer;
    protected long knockbackStart;
    /**
     * True once the single extra jump has been used. onLanding clears it.
     */
    protected boolean usingSecondary;
    public int subWeaponIndex;
    public Settings[] subWeapons = new Settings[14];
    protected Sprite whipSprite;
    protected Sprite playerSprite;
    /**
     * Milliseconds of invulnerability after a hit. lastDisposeTime holds the time of the previous
     * tick call, so the countdown uses real time between calls.
     */
    protected long invulnTimer;
    protected long lastDisposeTime;
    protected boolean invulnToggle;
    protected long regenTimer;
    /**
     * Item effect timers hold a start time while active and -1 when off. tick clears each one
     * after its fixed length.
     */
    protected long crossTimer;
    protected long holyWaterTimer;
    protected long stopwatchTimer;
    protected long axeTimer;
    /**
     * Overlay counters advanced once per render call. effectFrame drives the two-frame overlay
     * while axeTimer is active, effectIndex the four-frame heal effect, and sparkIndex the spark
     * animation that starts timerItemTime. -1 means not shown.
     */
    protected int effectFrame;
    protected int effectIndex;
    protected int sparkIndex;
    /**
     * Coin flip made when sub-weapon 12 is used. While timerItemTime runs, true raises
     * getAttackPower by half, and false makes takeDamage take two thirds.
     */
    protected boolean doubleHitFlag;
    protected long timerItemTime;
    /**
     * Experience needed to leave each level, indexed by the current level 0 to 8. Reaching 9999
     * from level 8 gives level 9, the last one.
     */
    protected int[] levelThresholds = new int[9];
    public boolean canWhip;
    public boolean canSubWeapon;
    public boolean canSprint;
    /**
     * Tick counter for the jump height restore. 0 and up while counting, -1 once the height was
     * restored, -2 when a ceiling blocked it. render shows lower frame 7 only at -1.
     */
    protected int flashCounter;
    public int dashOffset;
    /**
     * Set when landing during a short swing. It stops the remaining lunge steps of that swing, and
     * the swing's end clears it.
     */
    public boolean hitThisAttack;
    /**
     * Time of the last down-key event that opens a short window, or -1. A second down press within
     * it slides. A horizontal press within it dashes or uses the item, and a jump press within it
     * stands up from a duck.
     */
    protected long pendingWhipTime;
    /**
     * Set when the item is used from the down-key window with a key in the facing direction. A
     * throw or swing that ends while it is set resumes walking instead of going idle.
     */
    protected boolean reviveFlag;
    protected long jumpBufferTime;
    /**
     * Set only when a slide ends, to moveStep with the sign opposite to walking. stop zeroes it.
     */
    protected int cameraLead;

    /**
     * Loads both sprites by image id and takes the stats object from the save game's progress,
     * then lets stop set every other field. Each of the 21 item counts starts at zero and no item
     * is selected.
     */
    public Player2(final int playerImageId, final int whipImageId, final GameScreen game) {
        super();
        this.game = game;
        this.context = game.game;
        this.playerSprite = GameSystem.getImage(playerImageId);
        this.whipSprite = GameSystem.getImage(whipImageId);
        this.stats = this.context.saveGame.progress;
        this.itemCounts = new int[21];
        this.selectedItem = -1;
        this.stop();
    }

    /**
     * Puts the player in a standing idle start, facing and position aside. Order matters: moveStep
     * is set before walkSpeed, initSubWeapons and every size derived from it, and weapon exists
     * before updateStats reads weapon.phase. weapon is created only on the first call, so later
     * calls keep the loaded weapon.
     */
    public final void stop() {
        this.state = 28;
        this.animFrame = 12;
        this.attackPhase = 0;
        // The cast keeps only the low eight bits, so the image height must fit a byte. A height of
        // 16 gives moveStep 16 and walkSpeed 8.
        this.moveStep = (byte)GameSystem.getImage(93).getHeight();
        this.frameDelay = 100L;
        this.walkSpeed = (byte)(this.moveStep / 2);
        this.attackPressed = false;
        this.attackActive = false;
        this.whipActive = false;
        this.onStairs = false;
        this.pendingStop = false;
        this.attackSide = 0;
        this.stunTimer = 0;
        this.knockbackTimer = 0;
        this.knockbackStart = 0L;
        this.usingSecondary = false;
        // The body is one sprite wide and two sprite heights tall: render draws playerSprite on
        // top and whipSprite directly below it.
        super.bounds.width = this.playerSprite.getWidth();
        super.bounds.height = this.playerSprite.getHeight() * 2;
        this.subWeaponIndex = 0;
        this.invulnTimer = -1L;
        this.invulnToggle = false;
        // Starting the regen clock here means the first MP regeneration comes 7000 ms after a
        // reset, not immediately.
        this.regenTimer = GameSystem.getTimerElapsed(1);
        this.crossTimer = -1L;
        this.axeTimer = -1L;
        this.effectFrame = -1;
        this.holyWaterTimer = -1L;
        this.stopwatchTimer = -1L;
        this.effectIndex = -1;
        this.sparkIndex = -1;
        this.timerItemTime = -1L;
        super.layer = 0;
        super.index = 0;
        // Each entry is the experience at which the level at that index ends. tick reads
        // levelThresholds[level], and takeDamage uses the previous entry as the floor on death.
        this.levelThresholds[0] = 50;
        this.levelThresholds[1] = 100;
        this.levelThresholds[2] = 250;
        this.levelThresholds[3] = 500;
        this.levelThresholds[4] = 1000;
        this.levelThresholds[5] = 2000;
        this.levelThresholds[6] = 3500;
        this.levelThresholds[7] = 6000;
        this.levelThresholds[8] = 9999;
        if (this.weapon == null) {
            this.weapon = new SampleBuffer();
        }
        this.itemSlot = 0;
        // Only base types 0 to 2 are copied into weaponLevel. If a special type is loaded at this
        // point, the earlier base stays recorded and is reloaded later.
        if (this.weapon.size <= 2) {
            this.weaponLevel = this.weapon.size;
        }
        this.flashCounter = 0;
        this.initSubWeapons();
        this.updateStats();
        this.pendingWhipTime = -1L;
        this.reviveFlag = false;
        this.jumpBufferTime = -1L;
        this.cameraLead = 0;
        this.dashOffset = 0;
        this.hitThisAttack = false;
        final GameState saveGame = this.context.saveGame;
        // Ability unlocks from the save game: flag 0 allows the key-8 dash, flag 2 the extra jump
        // and flag 1 the slide.
        this.canWhip = saveGame.subWeaponFlags[0];
        this.canSubWeapon = saveGame.subWeaponFlags[2];
        this.canSprint = saveGame.subWeaponFlags[1];
        this.lastHitTime = 0L;
    }

    /**
     * Handles one key event. Keys 0/9 jump or grab a climb and 1/15 duck, climb down, slide or
     * buffer an item use. 2/3/11/13 walk and turn, 4/12 swing, 8 dashes and 14 slides. Most
     * branches return as soon as they commit a change; the "break" paths fall out with nothing
     * more to do.
     */
    public final void handleKey(final int key, final boolean pressed) {
        // busy is true in any state except walking, idle and landing, or whenever airborne. For
        // example, state 21 is busy, and state 3 on the ground is not.
        final boolean busy = this.state > 5 && this.state != 28 && this.state != 29 || this.attackPhase != 0;
        switch (key) {
            case 0:
            case 9: {
                // The climb branch further down runs only for a press made on the ground with
                // attackPressed or onStairs, when not dashing, sliding or hurt. Every other case,
                // including every release, goes through this jump branch.
                if (!this.attackPressed && !this.onStairs || !pressed || this.stunTimer != 0 || this.knockbackTimer != 0 || this.state == 6 || !super.onGround) {
                    if (pressed) {
                        // No jump while climbing, sliding, hurt, ducking, or in a swing or throw
                        // frame (states 7 to 20).
                        if (!this.onStairs && this.knockbackTimer == 0 && this.state != 6 && this.animFrame != 8 && (this.state < 7 || this.state > 20)) {
                            if (!busy && super.onGround) {
                                // Jump: attackPhase 55 marks the airborne phase. The body is moved
                                // up by 1.125 moveStep and shrunk by half the lower sprite's
                                // height. The 12-tick count in tick restores the height unless
                                // a ceiling blocks it.
                                this.attackPhase = 55;
                                this.state = 28;
                                this.lastActionTime = GameSystem.getTimerElapsed(1);
                                super.layer = this.walkSpeed * (super.enabled ? 1 : -1);
                                super.index -= this.moveStep + this.moveStep / 8;
                                super.bounds.height -= this.whipSprite.getHeight() / 2;
                                super.onGround = false;
                                this.flashCounter = 0;
                                GameSystem.playSound(215, 1, true);
                            }
                            else if (!this.usingSecondary && this.canSubWeapon) {
                                this.usingSecondary = true;
                                this.lastActionTime = GameSystem.getTimerElapsed(1);
                                super.layer = this.walkSpeed * (super.enabled ? 1 : -1);
                                super.index = -1 * (this.moveStep / 2 + this.moveStep / 8);
                                super.onGround = false;
                                // onGround was just set false, so this shrinks the body again only
                                // if tick had already restored its height (flashCounter -1) or the
                                // player was falling without having jumped. Otherwise it is still
                                // short from the first jump.
                                if (this.flashCounter == -1 || this.attackPhase != 55 && !super.onGround) {
                                    super.bounds.height -= this.whipSprite.getHeight() / 2;
                                }
                                this.flashCounter = 0;
                                this.attackPhase = 55;
                            }
                        }
                        // A jump press while ducking with the down-key window open only stands the
                        // player up and consumes the window.
                        if (this.pendingWhipTime > 0L && this.animFrame == 8 && (this.state < 7 || this.state > 12)) {
                            this.animFrame = 12;
                            this.lastActionTime = GameSystem.getTimerElapsed(1);
                            this.pendingWhipTime = -1L;
                            return;
                        }
                        break;
                    }
                    // Releasing the jump key stops a jump's sideways drift. Releasing it during a
                    // climb asks tick to stop after the current step.
                    if (this.attackPhase == 55) {
                        super.layer = 0;
                    }
                    if (this.attackActive) {
                        this.pendingStop = true;
                        return;
                    }
                    break;
                }
                // No grab while ducking. The snap places the body against the area remembered by
                // handlePointerDown.
                if (this.animFrame != 8) {
                    // Side 1 puts the body one area width left of the area's x, and other sides
                    // align x with it. Both align the body's bottom with the area's bottom: body
                    // height 64 and area height 16 give y = area.y - 48.
                    if (!this.onStairs && GameSystem.getTimerElapsed(1) - this.lastHitTime > 500L) {
                        if (this.attackSide == 1) {
                            super.bounds.x = this.attackArea.x;
                            super.bounds.y = this.attackArea.y;
                            super.bounds.x -= this.attackArea.width;
                            super.bounds.y -= super.bounds.height - this.attackArea.height;
                        }
                        else {
                            super.bounds.x = this.attackArea.x;
                            super.bounds.y = this.attackArea.y;
                            super.bounds.y -= super.bounds.height - this.attackArea.height;
                        }
                    }
                    // Sets the facing that tick's climb branch expects for this key. Sides 1 and 2
                    // need enabled true, sides 3 and 4 need false.
                    if (!super.enabled && (this.attackSide == 1 || this.attackSide == 2)) {
                        super.enabled = true;
                    }
                    if (super.enabled && (this.attackSide == 3 || this.attackSide == 4)) {
                        super.enabled = false;
                    }
                    // Motion is zeroed and gravity turned off. tick's attackActive branch moves
                    // the body from here, starting in pose 6.
                    super.index = 0;
                    super.layer = 0;
                    this.state = 28;
                    this.animFrame = 6;
                    this.attackActive = true;
                    super.noGravity = true;
                    this.onStairs = true;
                    return;
                }
                break;
            }
            case 1:
            case 15: {
                // On a climb, down reverses direction. A release still ends the climb after the
                // current step, and a hurt player cannot change direction.
                if (this.onStairs) {
                    if (!pressed && this.attackActive) {
                        this.pendingStop = true;
                    }
                    if (this.state == 6) {
                        return;
                    }
                    // Only a press made in a climbing pose continues, now in pose 7 with the
                    // facing flipped, so the same area is walked the other way.
                    if (this.animFrame != 6 && this.animFrame != 7 || !pressed) {
                        break;
                    }
                    this.animFrame = 7;
                    if (super.enabled && (this.attackSide == 1 || this.attackSide == 2)) {
                        super.enabled = false;
                    }
                    if (!super.enabled && (this.attackSide == 3 || this.attackSide == 4)) {
                        super.enabled = true;
                    }
                    this.attackActive = true;
                    super.noGravity = true;
                    this.onStairs = true;
                    return;
                }
                // The area from handlePointerUp is entered only with enabled false on side 2 or
                // enabled true on side 4. The body is placed so its bottom sits one moveStep below
                // the area's top. Any other pairing clears whipActive and re-runs this key. That
                // second call cannot come back here, so it takes the ground or air path below.
                if (this.whipActive && pressed && this.knockbackTimer == 0) {
                    if (this.state == 6) {
                        return;
                    }
                    if (!super.enabled && this.attackSide == 2) {
                        super.bounds.x = this.attackArea.x - this.moveStep;
                        super.bounds.y = this.attackArea.y - super.bounds.height + this.moveStep;
                    }
                    else {
                        if (!super.enabled || this.attackSide != 4) {
                            this.whipActive = false;
                            this.handleKey(1, true);
                            return;
                        }
                        super.bounds.x = this.attackArea.x;
                        super.bounds.y = this.attackArea.y - super.bounds.height + this.moveStep;
                    }
                    super.index = 0;
                    super.layer = 0;
                    this.state = 28;
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    this.attackActive = true;
                    super.noGravity = true;
                    this.onStairs = true;
                    this.animFrame = 7;
                    return;
                }
                // On the ground, a press ducks or slides, and a release opens the down-key window.
                // In the air, the press is only buffered.
                if (super.onGround) {
                    if (pressed) {
                        // A second down press while the window is open starts a slide, if
                        // canSprint allows it and no short swing (states 7 to 12) is running.
                        if (this.pendingWhipTime > 0L && this.canSprint && this.stunTimer == 0 && (this.state < 7 || this.state > 12)) {
                            this.startKnockback();
                            this.pendingWhipTime = -1L;
                            return;
                        }
                        // From idle, a press ducks. Ducking ends on a jump press, on a horizontal
                        // press in the facing direction with the window open, or 750 ms after
                        // release through tick.
                        if (this.state == 28) {
                            this.animFrame = 8;
                            this.lastActionTime = GameSystem.getTimerElapsed(1);
                            return;
                        }
                        // During a short swing the press only records the time. A reversing
                        // horizontal press made while it is recorded can then start the key-8 dash
                        // out of the swing.
                        if (this.state >= 7 && this.state <= 12) {
                            this.pendingWhipTime = GameSystem.getTimerElapsed(1);
                            return;
                        }
                        break;
                    }
                    // Releasing down while ducking opens the 750 ms window used for the slide
                    // double tap and for item use.
                    if (this.animFrame == 8) {
                        this.pendingWhipTime = GameSystem.getTimerElapsed(1);
                        return;
                    }
                    break;
                }
                // When the player is off the ground (mid-jump), the press is only remembered; case 2/3
                // reads this within 750 ms to fire a sub-weapon.
                this.jumpBufferTime = GameSystem.getTimerElapsed(1);
                return;
            }
            case 2:
            case 3:
            case 11:
            case 13: {
                if (this.onStairs) {
                    return;
                }
                // True for the key that would flip enabled. With enabled true, which keys 3 and 13
                // set, that is keys 2 and 11, and the other way round.
                final boolean facingKey = super.enabled && (key == 2 || key == 11) || !super.enabled && (key == 3 || key == 13);
                if (pressed) {
                    // Down pressed in the air, followed within 750 ms by a key in the facing
                    // direction, uses the selected item. A reversing key does nothing, not even
                    // turn.
                    if (this.jumpBufferTime > 0L) {
                        if (!facingKey) {
                            this.tryFireSubWeapon();
                            return;
                        }
                        break;
                    }
                    // With the down-key window open, a reversing key does the same dash as key 8,
                    // with its checks repeated here. A key in the facing direction stands up from
                    // a duck, uses the selected item, and sets reviveFlag so the resulting throw
                    // or swing ends in walking.
                    if (this.pendingWhipTime > 0L) {
                        if (facingKey) {
                            if (pressed && !this.onStairs && this.stunTimer == 0 && super.onGround && this.knockbackTimer == 0 && this.state != 6 && this.canWhip) {
                                if (this.attackPhase == 0 && this.state <= 5) {
                                    this.state = 28;
                                    this.animFrame = 12;
                                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                                    super.layer = 0;
                                }
                                this.stunTimer = this.moveStep;
                                this.state = 26;
                                this.animFrame = 9;
                                this.pendingWhipTime = -1L;
                                this.dashOffset = 0;
                            }
                        }
                        else if (this.state < 7 || this.state > 12) {
                            if (this.animFrame == 8) {
                                this.animFrame = 12;
                                this.lastActionTime = GameSystem.getTimerElapsed(1);
                                this.pendingWhipTime = -1L;
                            }
                            this.tryFireSubWeapon();
                            this.reviveFlag = true;
                        }
                    }
                    else if (!busy || this.attackPhase != 0 && (this.state < 7 || this.state > 20)) {
                        super.enabled = key == 3 || key == 13;
                    }
                    // From standing idle on the ground, a press starts the walk cycle at frame 1,
                    // with walkSpeed signed by enabled.
                    if (this.state == 28 && this.animFrame != 8 && this.attackPhase == 0) {
                        this.state = 1;
                        this.animFrame = 1;
                        this.lastActionTime = GameSystem.getTimerElapsed(1);
                        super.layer = this.walkSpeed * (super.enabled ? 1 : -1);
                    }
                    break;
                }
                // Releasing a horizontal key cancels the resume-walking request and ends walking.
                // Any other state is left to finish by itself.
                this.reviveFlag = false;
                if (this.attackPhase == 0 && this.state <= 5) {
                    this.state = 28;
                    this.animFrame = 12;
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    super.layer = 0;
                }
                return;
            }
            case 4:
            case 12: {
                // A swing starts from an unbusy ground state or from any jump, never during
                // another swing, a throw or hurt.
                if (pressed && (!busy || this.attackPhase != 0) && (this.state < 7 || this.state > 20) && this.state != 6) {
                    // If a special weapon loaded by useSubWeaponSlot is still in place, the base
                    // type recorded in weaponLevel is loaded first, so the button always swings
                    // the base weapon.
                    if (this.weapon.size != this.weaponLevel) {
                        this.setWeaponType(this.weaponLevel);
                    }
                    // peak selects the swing form: 0 runs frames 7, 8, 9, 11, 12 and 1 runs frames
                    // 13, 14, 15, 17, 19.
                    if (this.weapon.peak == 0) {
                        this.state = 7;
                    }
                    else if (this.weapon.peak == 1) {
                        this.state = 13;
                    }
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    this.frameDelay = 100L;
                    // On the ground the swing halts walking. In a jump, the drift continues
                    // through the swing.
                    if (this.attackPhase == 0) {
                        super.layer = 0;
                        return;
                    }
                }
                break;
            }
            case 8: {
                // Key 8 dash. Walking is first turned into idle so its speed is cleared, then
                // stunTimer = moveStep sets both the dash speed and its length in ticks.
                if (pressed && !this.onStairs && this.stunTimer == 0 && super.onGround && this.knockbackTimer == 0 && this.state != 6 && this.canWhip) {
                    if (this.attackPhase == 0 && this.state <= 5) {
                        this.state = 28;
                        this.animFrame = 12;
                        this.lastActionTime = GameSystem.getTimerElapsed(1);
                        super.layer = 0;
                    }
                    this.stunTimer = this.moveStep;
                    this.state = 26;
                    this.animFrame = 9;
                    this.dashOffset = 0;
                    return;
                }
                break;
            }
            case 14: {
                // Key 14 slides directly under the same checks the down-key double tap uses.
                if (pressed && !this.onStairs && this.stunTimer == 0 && super.onGround && this.knockbackTimer == 0 && this.state != 6 && this.canSprint && (this.state < 7 || this.state > 12)) {
                    this.startKnockback();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Called once per frame. It counts down invulnerability, expires item timers, regenerates MP
     * and applies at most one level-up. It expires the down-key and jump buffers, then advances
     * the climb or otherwise the dash. Last come the jump height restore and the current state's
     * frame timing.
     */
    public final void tick() {
        // elapsed is measured from lastActionTime. Each state branch that advances resets
        // lastActionTime, so this is the time spent in the current frame. The idle state does
        // not, so the invulnerable time counts down by the time since the last call instead.
        final long elapsed = GameSystem.getTimerElapsed(1) - this.lastActionTime;
        // invulnTimer starts at 1000 after a hurt state ends and falls by real time between calls,
        // so its length does not depend on frame rate. render blinks while it is positive.
        if (this.invulnTimer > 0L) {
            this.invulnTimer -= GameSystem.getTimerElapsed(1) - this.lastDisposeTime;
        }
        this.lastDisposeTime = GameSystem.getTimerElapsed(1);
        // Effect lengths: stopwatchTimer and holyWaterTimer 3000 ms, crossTimer 5000 ms, axeTimer
        // 3500 ms, timerItemTime 25000 ms. Each is cleared to -1 on expiry.
        if (this.stopwatchTimer > 0L && GameSystem.getTimerElapsed(1) - this.stopwatchTimer > 3000L) {
            this.stopwatchTimer = -1L;
        }
        if (this.holyWaterTimer > 0L && GameSystem.getTimerElapsed(1) - this.holyWaterTimer > 3000L) {
            this.holyWaterTimer = -1L;
        }
        if (this.crossTimer > 0L && GameSystem.getTimerElapsed(1) - this.crossTimer > 5000L) {
            this.crossTimer = -1L;
        }
        if (this.axeTimer > 0L && GameSystem.getTimerElapsed(1) - this.axeTimer > 3500L) {
            this.axeTimer = -1L;
        }
        if (this.timerItemTime > 0L && GameSystem.getTimerElapsed(1) - this.timerItemTime > 25000L) {
            this.timerItemTime = -1L;
        }
        // Every 7000 ms, MP gains 1 percent of maxMp, at least 1. For example, maxMp 150 gives 1
        // and maxMp 300 gives 3. The clock restarts even when MP is already full.
        if (GameSystem.getTimerElapsed(1) - this.regenTimer > 7000L) {
            if (this.stats.mp < this.stats.maxMp) {
                int regen = 1 * this.stats.maxMp / 100;
                if (regen < 1) {
                    regen = 1;
                }
                this.stats.mp += regen;
            }
            if (this.stats.mp > this.stats.maxMp) {
                this.stats.mp = this.stats.maxMp;
            }
            this.regenTimer = GameSystem.getTimerElapsed(1);
        }
        // One level per call at most. Experience that passes several thresholds levels up over
        // several frames. For example, level 2 with 260 experience reaches level 3, since the
        // threshold at index 2 is 250.
        if (this.stats.level < 9 && this.stats.experience >= this.levelThresholds[this.stats.level]) {
            ++this.stats.level;
            // The gain band follows the new level: levels 1 and 2 use randomInt(3, 5), levels 3 to
            // 6 use (5, 8) and levels 7 to 9 use (9, 12), for each of the four stats.
            if (this.stats.level < 3) {
                this.stats.strength += GameSystem.randomInt(3, 5);
                this.stats.vitality += GameSystem.randomInt(3, 5);
                this.stats.armor += GameSystem.randomInt(3, 5);
                this.stats.intelligence += GameSystem.randomInt(3, 5);
            }
            else if (this.stats.level >= 3 && this.stats.level < 7) {
                this.stats.strength += GameSystem.randomInt(5, 8);
                this.stats.vitality += GameSystem.randomInt(5, 8);
                this.stats.armor += GameSystem.randomInt(5, 8);
                this.stats.intelligence += GameSystem.randomInt(5, 8);
            }
            else if (this.stats.level >= 7) {
                this.stats.strength += GameSystem.randomInt(9, 12);
                this.stats.vitality += GameSystem.randomInt(9, 12);
                this.stats.armor += GameSystem.randomInt(9, 12);
                this.stats.intelligence += GameSystem.randomInt(9, 12);
            }
            // Max HP and MP are recomputed before the refill, so the player is healed to the new
            // maximum.
            this.updateStats();
            this.stats.hp = this.stats.maxHp;
            this.stats.mp = this.stats.maxMp;
            this.game.getParticles().spawnText(super.bounds.x + super.bounds.width / 2, super.bounds.y + super.bounds.height / 2, "LEVEL UP!");
            GameSystem.playSound(220, 1, true);
        }
        // The 750 ms expiry applies only while ducking outside a short swing. Elsewhere,
        // pendingWhipTime stays until another path clears it.
        if (this.pendingWhipTime != -1L && GameSystem.getTimerElapsed(1) - this.pendingWhipTime > 750L && this.animFrame == 8 && (this.state < 7 || this.state > 12)) {
            this.animFrame = 12;
            this.lastActionTime = GameSystem.getTimerElapsed(1);
            this.pendingWhipTime = -1L;
        }
        // Buffered air down presses expire after 750 ms, so a late horizontal press no longer uses
        // the item.
        if (this.jumpBufferTime != -1L && GameSystem.getTimerElapsed(1) - this.jumpBufferTime > 750L) {
            this.jumpBufferTime = -1L;
        }
        // Climbing: every frameDelay ms the body advances half a step.
        if (this.attackActive) {
            if (elapsed > this.frameDelay) {
                this.lastActionTime = GameSystem.getTimerElapsed(1);
                // In pose 6 or 7 with whipActive, the first half step moves along one axis and
                // enters pose 8 for 50 ms. Pose 8 then moves along the other axis and returns to 6
                // or 7 for 100 ms. With enabled true on side 1 and moveStep 16, one cycle moves 16
                // up and 16 right.
                if (this.animFrame == 6 || this.animFrame == 7) {
                    if (this.whipActive) {
                        if (this.animFrame == 6 && super.enabled && this.attackSide == 1) {
                            super.bounds.y -= this.moveStep;
                        }
                        else if (this.animFrame == 7 && !super.enabled && this.attackSide == 2) {
                            super.bounds.x -= this.moveStep;
                        }
                        else if (this.animFrame == 6 && !super.enabled && this.attackSide == 3) {
                            super.bounds.y -= this.moveStep;
                        }
                        else if (this.animFrame == 7 && super.enabled && this.attackSide == 4) {
                            super.bounds.x += this.moveStep;
                        }
                        this.animFrame = 8;
                        this.frameDelay = 50L;
                    }
                    else {
                        if (this.animFrame == 6 && super.enabled && this.attackSide == 1) {
                            super.bounds.x += this.moveStep;
                            super.bounds.y -= this.moveStep;
                        }
                        else if (this.animFrame == 7 && !super.enabled && this.attackSide == 2) {
                            super.bounds.x -= this.moveStep;
                        }
                        else if (this.animFrame == 6 && !super.enabled && this.attackSide == 3) {
                            super.bounds.x -= this.moveStep;
                            super.bounds.y -= this.moveStep;
                        }
                        else if (this.animFrame == 7 && super.enabled && this.attackSide == 4) {
                            super.bounds.x += this.moveStep;
                        }
                        super.noGravity = false;
                        this.attackActive = false;
                        this.pendingStop = false;
                        this.onStairs = false;
                        this.lastHitTime = GameSystem.getTimerElapsed(1);
                        this.state = 28;
                        this.animFrame = 12;
                    }
                }
                else if (this.animFrame == 8) {
                    if (super.enabled && this.attackSide == 1) {
                        this.animFrame = 6;
                        super.bounds.x += this.moveStep;
                    }
                    else if (!super.enabled && this.attackSide == 2) {
                        this.animFrame = 7;
                        super.bounds.y += this.moveStep;
                    }
                    else if (!super.enabled && this.attackSide == 3) {
                        this.animFrame = 6;
                        super.bounds.x -= this.moveStep;
                    }
                    else if (super.enabled && this.attackSide == 4) {
                        this.animFrame = 7;
                        super.bounds.y += this.moveStep;
                    }
                    this.frameDelay = 100L;
                    // A stop request takes effect only here, after a full step. The body stays in
                    // pose 6 or 7 with onStairs still true and gravity still off.
                    if (this.pendingStop) {
                        this.pendingStop = false;
                        this.attackActive = false;
                    }
                }
            }
        }
        else if (this.stunTimer > 0) {
            if (super.enabled) {
                super.layer = -1 * this.stunTimer;
            }
            else {
                super.layer = this.stunTimer;
            }
            --this.stunTimer;
            if (this.stunTimer == 0) {
                this.state = 28;
                this.animFrame = 12;
                super.layer = 0;
                this.frameDelay = 100L;
            }
        }
        // The restore is tried once per jump, at the thirteenth airborne tick. The probe box grows
        // by the full lower sprite height, while the restore adds only half of it. It is tested
        // against tile type 27.
        if (this.attackPhase == 55 && !super.onGround) {
            if (this.flashCounter >= 0) {
                ++this.flashCounter;
            }
            if (this.flashCounter > 12) {
                this.flashCounter = -1;
                final Rect rect = new Rect(super.bounds);
                rect.height += this.whipSprite.getHeight() / 2 + this.whipSprite.getHeight() / 2;
                if (this.game.level.isBlockedBy(rect, (byte)27)) {
                    this.flashCounter = -2;
                }
                else {
                    super.bounds.height += this.whipSprite.getHeight() / 2;
                }
            }
        }
        switch (this.state) {
            // Returns to idle after 500 ms. On a climb, the climbing pose is kept.
            case 27: {
                if (elapsed > 500L) {
                    this.state = 28;
                    if (!this.onStairs) {
                        this.animFrame = 12;
                    }
                    super.layer = 0;
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    break;
                }
                break;
            }
            // Slide speed starts at 1.25 moveStep and drops by moveStep/8 per tick, with the sign
            // of walking. Once it would reach 0 before 650 ms, it is held at moveStep/8. For
            // moveStep 16 that gives 20, 18, … 2, then 2 until 650 ms.
            case 30: {
                if (super.enabled) {
                    super.layer = this.knockbackTimer;
                }
                else {
                    super.layer = -1 * this.knockbackTimer;
                }
                this.knockbackTimer -= this.moveStep / 8;
                if (this.knockbackTimer <= 0 && GameSystem.getTimerElapsed(1) - this.knockbackStart < 650L) {
                    this.knockbackTimer = this.moveStep / 8;
                }
                // Ending the slide undoes the lowered, widened box. The standing body keeps the
                // front edge of the slide box: with enabled true, x moves right by the width
                // removed.
                if (this.knockbackTimer <= 0 || GameSystem.getTimerElapsed(1) - this.knockbackStart > 650L) {
                    this.knockbackTimer = 0;
                    super.layer = 0;
                    this.state = 28;
                    this.animFrame = 12;
                    super.bounds.y -= this.moveStep * 2;
                    super.bounds.height += this.moveStep * 2;
                    super.bounds.width -= this.moveStep * 2;
                    if (super.enabled) {
                        super.bounds.x += this.moveStep * 2;
                    }
                    if (super.enabled) {
                        this.cameraLead = -this.moveStep;
                        break;
                    }
                    this.cameraLead = this.moveStep;
                    break;
                }
                break;
            }
            // Landing pose lasts frameDelay ms. Any open down-key window is dropped with it.
            case 29: {
                if (elapsed > this.frameDelay) {
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    this.pendingWhipTime = -1L;
                    this.state = 28;
                    this.animFrame = 12;
                    break;
                }
                break;
            }
            // A throw shows state 21, then 22. State 23 is skipped because frame 23 is drawn
            // beside the body during 22, and the next step ends the throw in idle, or in walking
            // when reviveFlag is set.
            case 21:
            case 22: {
                if (elapsed > this.frameDelay) {
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    ++this.state;
                    if (this.state == 23) {
                        ++this.state;
                    }
                    if (this.state > 23) {
                        this.state = 28;
                        if (this.attackPhase == 0 && !this.onStairs) {
                            this.animFrame = 12;
                            if (this.reviveFlag) {
                                this.state = 1;
                                this.animFrame = 1;
                                this.lastActionTime = GameSystem.getTimerElapsed(1);
                                super.layer = this.walkSpeed * (super.enabled ? 1 : -1);
                            }
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 17:
            case 19:
            case 15:
            case 14:
            case 13:
            case 12:
            case 11:
            case 9:
            case 8:
            case 7: {
                // weapon.lowIndex scales each frame's delay as a percentage. frameDelay 100 with
                // lowIndex 90 advances after 90 ms, and lowIndex 110 after 110 ms.
                if (elapsed > this.frameDelay * this.weapon.lowIndex / 100L) {
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    // For base weapons 0 to 2, frame 9 is held for 500 ms. The delay is put back
                    // to 100 as the swing leaves frame 9, before the increment.
                    if (this.state == 9 && this.getWeaponLevel() <= 2) {
                        this.frameDelay = 100L;
                    }
                    ++this.state;
                    if (this.state == 9 && this.getWeaponLevel() <= 2) {
                        if (this.getWeaponLevel() == 0) {
                            GameSystem.playSound(214, 1, true);
                        }
                        else {
                            GameSystem.playSound(222, 1, true);
                        }
                    }
                    // States 10, 16, 18 and 20 are never shown on their own. renderSubWeaponPose
                    // draws them beside the body during the frame before.
                    if (this.state == 10 || this.state == 16 || this.state == 18 || this.state == 20) {
                        ++this.state;
                    }
                    if (this.state == 9 && this.getWeaponLevel() <= 2) {
                        this.frameDelay = 500L;
                    }
                    // Short-form base weapons lunge during the swing, indexed by state - 8. States
                    // 8, 9, 11 and 12 pick poses 1, 3, 1, 0 and steps +m/4, +m/2, -m/2, -m/4, so
                    // moveStep 16 moves 4, 8, -8, -4 and ends where it began. Landing mid-swing
                    // sets hitThisAttack and cuts the remaining steps.
                    if (!this.hitThisAttack && this.animFrame != 8 && this.getWeaponLevel() <= 2 && this.attackPhase == 0 && !this.onStairs && this.state <= 12) {
                        final int[] frames = { 1, 3, -1, 1, 0 };
                        final int[] steps = { this.moveStep / 4, this.moveStep / 2, 0, -this.moveStep / 2, -this.moveStep / 4 };
                        this.animFrame = frames[this.state - 7 - 1];
                        int shift;
                        if (super.enabled) {
                            shift = steps[this.state - 7 - 1];
                        }
                        else {
                            shift = -steps[this.state - 7 - 1];
                        }
                        super.bounds.x += shift;
                        // dashOffset adds up the sideways lunge distance of the current swing and
                        // is cleared when the swing ends or a new whip starts.
                        this.dashOffset += shift;
                    }
                    // Type 8 fires one extra projectile at frame 19. It is centred on the leading
                    // edge and the vertical middle of the box from getWhipRect.
                    if (this.getWeaponLevel() == 8 && this.state == 19) {
                        final Rect whipRect = this.getWhipRect();
                        int projX;
                        if (super.enabled) {
                            projX = whipRect.x + whipRect.width - GameSystem.getImage(61).getWidth() / 2;
                        }
                        else {
                            projX = whipRect.x - GameSystem.getImage(61).getWidth() / 2;
                        }
                        final int projY = whipRect.y + whipRect.height / 2 - GameSystem.getImage(61).getHeight() / 2;
                        final Projectile projectile = new Projectile(projX, projY, 100, true, 2, 0, true, true, super.enabled, 500, false, 0, 61, 0, false, 50, this.game, 0, false);
                        this.game.addProjectile(projectile);
                    }
                    // The last frame is 12 for peak 0 and 19 for peak 1. Passing it ends the swing
                    // and clears the lunge bookkeeping.
                    int lastFrame = -1;
                    if (this.weapon.peak == 0) {
                        lastFrame = 12;
                    }
                    else if (this.weapon.peak == 1) {
                        lastFrame = 19;
                    }
                    if (this.state > lastFrame) {
                        this.dashOffset = 0;
                        this.hitThisAttack = false;
                        // Special types 3 to 8 last one swing. The base type in weaponLevel is
                        // loaded back here.
                        if (this.getWeaponLevel() > 2) {
                            this.setWeaponType(this.weaponLevel);
                        }
                        this.state = 28;
                        if (this.attackPhase == 0 && !this.onStairs) {
                            this.animFrame = 12;
                            this.pendingWhipTime = -1L;
                            if (this.reviveFlag) {
                                this.state = 1;
                                this.animFrame = 1;
                                this.lastActionTime = GameSystem.getTimerElapsed(1);
                                super.layer = this.walkSpeed * (super.enabled ? 1 : -1);
                            }
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 6: {
                // After 500 ms of hurt, the player gets 1000 ms of invulnerability, counted down
                // in tick.
                if (elapsed > 500L) {
                    this.state = 28;
                    if (!this.onStairs) {
                        this.animFrame = 12;
                    }
                    super.layer = 0;
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    this.invulnTimer = 1000L;
                    break;
                }
                break;
            }
            // Walk frames advance every frameDelay + 20 ms, cycling 1 to 5 then 0. animFrame moves
            // in step with state.
            case 5:
            case 4:
            case 3:
            case 2:
            case 1:
            case 0: {
                if (elapsed > this.frameDelay + 20L) {
                    this.lastActionTime = GameSystem.getTimerElapsed(1);
                    ++this.state;
                    ++this.animFrame;
                    if (this.state > 5) {
                        this.state = 0;
                        this.animFrame = 0;
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }

    /**
     * Draws the player at the offset. It stops early for the invulnerability blink and for the
     * stopwatch image. Otherwise it draws the body for the jump or the current state, then the
     * cross, axe, heal and spark overlays. The overlay counters advance here, so their speed
     * follows render calls, not tick.
     */
    public final void render(Graphics graphics, int offsetX, int offsetY) {
        // While invulnerable, every other call draws nothing, which gives the blink.
        if (this.invulnTimer > 0L) {
            if (!this.invulnToggle) {
                this.invulnToggle = true;
                return;
            }
            this.invulnToggle = false;
        }
        // While stopwatchTimer runs, image 37 replaces the whole body and all overlays.
        if (this.stopwatchTimer > 0L) {
            if (super.enabled) {
                GameSystem.getImage(37).draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 0, 20);
                return;
            }
            GameSystem.getImage(37).drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 0, 20);
            return;
        } else {
            // Ducking lowers both sprites by half a sprite height. Walk and standing poses drop
            // one pixel.
            if (this.animFrame == 8) {
                offsetY += this.playerSprite.getHeight() / 2;
            }
            else if (this.animFrame <= 5 || this.animFrame == 12) {
                ++offsetY;
            }
            // In a jump, the upper frame is the swing pose if one is running. Otherwise, while
            // idle, it is frame 0 for the first jump and 2 for the extra one, else the state's
            // frame.
            if (this.attackPhase == 55) {
                int jumpFrame;
                if (this.usingSecondary) {
                    jumpFrame = 2;
                }
                else {
                    jumpFrame = 0;
                }
                if (super.enabled) {
                    if (!this.renderSubWeaponPose(graphics, offsetX, offsetY)) {
                        this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, (this.state == 28) ? jumpFrame : this.state, 20);
                    }
                    // Lower frame 7 shows the restored jump height and frame 8 the shortened one.
                    this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.flashCounter == -1) ? 7 : 8, 20);
                    // State 22 adds frame 23 one sprite width ahead, in the facing direction.
                    if (this.state == 22) {
                        this.playerSprite.draw(graphics, offsetX + super.bounds.x + this.playerSprite.getWidth(), offsetY + super.bounds.y, this.state + 1, 20);
                    }
                }
                else {
                    if (!this.renderSubWeaponPose(graphics, offsetX, offsetY)) {
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, (this.state == 28) ? jumpFrame : this.state, 20);
                    }
                    this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.flashCounter == -1) ? 7 : 8, 20);
                    if (this.state == 22) {
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x - this.playerSprite.getWidth(), offsetY + super.bounds.y, this.state + 1, 20);
                    }
                }
            }
            else {
                switch (this.state) {
                    default: {
                        break;
                    }
                    // Idle: upper frame 0, and lower frame from animFrame, so ducking and climbing
                    // poses show here.
                    case 28: {
                        if (super.enabled) {
                            this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 0, 20);
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                            break;
                        }
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 0, 20);
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                        break;
                    }
                    // A throw draws its own frame, plus frame 23 ahead during state 22.
                    case 21:
                    case 22: {
                        if (super.enabled) {
                            this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                            if (this.state == 22) {
                                this.playerSprite.draw(graphics, offsetX + super.bounds.x + this.playerSprite.getWidth(), offsetY + super.bounds.y, this.state + 1, 20);
                            }
                            break;
                        }
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                        if (this.state == 22) {
                            this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x - this.playerSprite.getWidth(), offsetY + super.bounds.y, this.state + 1, 20);
                            break;
                        }
                        break;
                    }
                    // Swing frames draw the body and weapon overlay through renderSubWeaponPose,
                    // with the lower frame from animFrame.
                    case 7:
                    case 8:
                    case 9:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 17:
                    case 19: {
                        if (super.enabled) {
                            this.renderSubWeaponPose(graphics, offsetX, offsetY);
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                            break;
                        }
                        this.renderSubWeaponPose(graphics, offsetX, offsetY);
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                        break;
                    }
                    case 6:
                    case 5:
                    case 4:
                    case 3:
                    case 2:
                    case 1:
                    case 0: {
                        if (super.enabled) {
                            this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                            break;
                        }
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                        break;
                    }
                    case 27: {
                        if (super.enabled) {
                            this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                            break;
                        }
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), (this.animFrame == 12) ? 0 : this.animFrame, 20);
                        break;
                    }
                    // Dash uses fixed frames 26 above and 9 below.
                    case 26: {
                        if (super.enabled) {
                            this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 26, 20);
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), 9, 20);
                            break;
                        }
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 26, 20);
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), 9, 20);
                        break;
                    }
                    // Death draws frames 24 and 25 side by side across the two-sprite width that
                    // takeDamage gives the bounds. The second frame sits ahead in the facing
                    // direction.
                    case 24: {
                        final int shift = -1 * this.playerSprite.getWidth();
                        if (super.enabled) {
                            this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
                            this.playerSprite.draw(graphics, offsetX + super.bounds.x - shift, offsetY + super.bounds.y, this.state + 1, 20);
                            break;
                        }
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x + shift, offsetY + super.bounds.y, this.state + 1, 20);
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
                        break;
                    }
                    // The slide draws two lower-sprite frames, 10 and 11, at bounds.y and 2
                    // moveStep apart, filling the lowered, widened slide box.
                    case 30: {
                        if (super.enabled) {
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 10, 20);
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x + this.moveStep * 2, offsetY + super.bounds.y, 11, 20);
                            break;
                        }
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x + this.moveStep * 2, offsetY + super.bounds.y, 10, 20);
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 11, 20);
                        break;
                    }
                    // Landing shows upper frame 0 over lower frame 8.
                    case 29: {
                        if (super.enabled) {
                            this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 0, 20);
                            this.whipSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), 8, 20);
                            break;
                        }
                        this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, 0, 0);
                        this.whipSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y + this.playerSprite.getHeight(), 8, 20);
                        break;
                    }
                }
            }
            // The cross image is centred on the combined height of the two sprites, not on bounds,
            // so it stays put when the bounds shrink.
            if (this.crossTimer > 0L) {
                GameSystem.getImage(46).draw(graphics, super.bounds.x + this.playerSprite.getWidth() / 2 - GameSystem.getImage(46).getWidth() / 2 + offsetX, super.bounds.y + (this.playerSprite.getHeight() + this.whipSprite.getHeight()) / 2 - GameSystem.getImage(46).getHeight() / 2 + offsetY, 0, 20);
            }
            // The axe overlay sits just ahead of the body and alternates frames 0 and 1 on each
            // render call.
            if (this.axeTimer > 0L) {
                if (super.enabled) {
                    GameSystem.getImage(47).draw(graphics, super.bounds.x + super.bounds.width + offsetX, super.bounds.y + offsetY, this.effectFrame % 2, 20);
                }
                else {
                    GameSystem.getImage(47).drawFlipped(graphics, super.bounds.x - GameSystem.getImage(47).getWidth() + offsetX, super.bounds.y + offsetY, this.effectFrame % 2, 20);
                }
                ++this.effectFrame;
            }
            // The heal effect shows frames 0, 1, 0, 1 over four render calls, then switches off.
            if (this.effectIndex > -1) {
                GameSystem.getImage(50).draw(graphics, super.bounds.x + super.bounds.width / 2 - GameSystem.getImage(50).getWidth() / 2 + offsetX, super.bounds.y + (this.playerSprite.getHeight() + this.whipSprite.getHeight()) / 2 - GameSystem.getImage(50).getHeight() / 2 + offsetY, this.effectIndex % 2, 20);
                ++this.effectIndex;
                if (this.effectIndex > 3) {
                    this.effectIndex = -1;
                }
            }
            // The first 16 calls cycle frames 0 to 2, and the 16th starts timerItemTime if it is
            // not already running. After that, sparkIndex jumps to the next value with remainder 2
            // when doubleHitFlag is set, else 0. The frame is then fixed and advances by 3 per
            // call. For example, flag set: 17, 20, … 59. Either way, 15 more calls run before it
            // passes 60 and turns off.
            if (this.sparkIndex > -1) {
                GameSystem.getImage(54).draw(graphics, super.bounds.x + super.bounds.width / 2 - GameSystem.getImage(54).getWidth() / 2 + offsetX, super.bounds.y + (this.playerSprite.getHeight() + this.whipSprite.getHeight()) / 2 - GameSystem.getImage(54).getHeight() / 2 + offsetY, this.sparkIndex % 3, 20);
                ++this.sparkIndex;
                if (this.sparkIndex > 15) {
                    if (this.timerItemTime < 0L) {
                        this.timerItemTime = GameSystem.getTimerElapsed(1);
                    }
                    if (this.doubleHitFlag) {
                        do {
                            ++this.sparkIndex;
                        } while (this.sparkIndex % 3 != 2);
                    }
                    else {
                        do {
                            ++this.sparkIndex;
                        } while (this.sparkIndex % 3 != 0);
                    }
                }
                if (this.sparkIndex > 60) {
                    this.sparkIndex = -1;
                }
            }
            return;
        }
    }

    public final void onWallHit() {
    }

    public final void onLanding() {
        // This runs on landing, after the player was off the ground in a jump. It restores any slide
        // or jump shrink of the bounds, so the body always ends at full size.
        if (!super.onGround && !this.isDead()) {
            // Landing during a short swing stops its remaining lunge steps.
            if (this.state >= 7 && this.state <= 12) {
                this.hitThisAttack = true;
            }
            // Landing mid-slide ends the slide by restoring the standing box at once.
            if (this.state == 30) {
                super.bounds.y -= this.moveStep * 2;
                super.bounds.height += this.moveStep * 2;
                super.bounds.width -= this.moveStep * 2;
                super.bounds.x += this.moveStep * 2;
                this.knockbackTimer = 0;
            }
            // This brings the height back if the jump ended before tick restored it. Without
            // it, the body would stay short after landing.
            if (this.attackPhase == 55 && super.bounds.height < this.playerSprite.getHeight() + this.whipSprite.getHeight()) {
                super.bounds.y -= this.whipSprite.getHeight() / 2;
                super.bounds.height += this.whipSprite.getHeight() / 2;
            }
            this.attackPhase = 0;
            super.onGround = true;
            this.usingSecondary = false;
            this.flashCounter = 0;
            // Only swing frames 7 to 9 survive landing. Any other state, including later swing
            // frames, is replaced by the landing state.
            if (this.state < 7 || this.state > 9) {
                this.state = 29;
                this.animFrame = 8;
                this.lastActionTime = GameSystem.getTimerElapsed(1);
            }
            super.layer = 0;
            GameSystem.playSound(217, 1, true);
        }
    }

    /**
     * Records whether the climb area is touched. On a press, it also keeps a new Rect of the area
     * and its side for handleKey's grab. A release clears only the flag, so attackArea keeps the
     * last area.
     */
    public final void handlePointerDown(final boolean pressed, final Rect area, final int attackSide) {
        if (!pressed) {
            this.attackPressed = pressed;
            return;
        }
        this.attackPressed = pressed;
        this.attackArea = new Rect(area);
        this.attackSide = attackSide;
    }

    /**
     * Same as handlePointerDown but for whipActive, which lets climbs continue in tick and lets
     * key 1/15 enter an area from above. It shares attackArea and attackSide, so the later call
     * wins.
     */
    public final void handlePointerUp(final boolean pressed, final Rect area, final int attackSide) {
        if (!pressed) {
            this.whipActive = pressed;
            return;
        }
        this.whipActive = pressed;
        this.attackArea = new Rect(area);
        this.attackSide = attackSide;
    }

    /**
     * Charges mpCost, then either throws the current sub-weapon or applies its in-place effect,
     * chosen by behavior 4 and subWeaponIndex. It returns the thrown Projectile, or null when MP
     * is short, a throw is refused, or the effect was in place.
     */
    private Projectile fireSubWeapon() {
        // MP equal to the cost is enough here. useSubWeaponSlot's weapon slots need strictly more.
        if (this.stats.mp < this.subWeapons[this.subWeaponIndex].mpCost) {
            return null;
        }
        final PlayerStats stats = this.stats;
        stats.mp -= this.subWeapons[this.subWeaponIndex].mpCost;
        if (this.stats.mp < 0) {
            this.stats.mp = 0;
        }
        GameSystem.playSound(223, 1, true);
        // Every behavior except 4 goes through throwSubWeapon, which builds the projectile from
        // this entry's Settings.
        if (this.subWeapons[this.subWeaponIndex].behavior != 4) {
            if (this.pendingWhipTime > 0L) {
                this.pendingWhipTime = -1L;
            }
            // A refused throw gives its MP back.
            final Projectile thrown = this.throwSubWeapon();
            if (thrown == null) {
                stats.mp += this.subWeapons[this.subWeaponIndex].mpCost;
            }
            return thrown;
        }
        // Cross: takeDamage ignores every hit while crossTimer is set, for 5000 ms. The cross and
        // the axe overlay exclude each other.
        if (this.subWeaponIndex == 3) {
            this.crossTimer = GameSystem.getTimerElapsed(1);
            this.axeTimer = -1L;
        }
        else if (this.subWeaponIndex == 4) {
            this.axeTimer = GameSystem.getTimerElapsed(1);
            this.effectFrame = 0;
            this.crossTimer = -1L;
        }
        else if (this.subWeaponIndex == 6) {
            // Rain of 30 projectiles: ten columns of image-85 width centred on the body, three per
            // column with random jitter of up to half a width. They start 1.5 body heights above
            // the top. Each column's speedY comes from randomInt(0, -3), then one less for each
            // following drop.
            final int startX = super.bounds.x + super.bounds.width / 2 - GameSystem.getImage(85).getWidth() * 5;
            for (int i = 0; i < 10; ++i) {
                int speedY = GameSystem.randomInt(0, -3);
                Projectile projectile = new Projectile(startX + i * GameSystem.getImage(85).getWidth() + GameSystem.randomInt(-(GameSystem.getImage(85).getWidth() / 2), GameSystem.getImage(85).getWidth() / 2), super.bounds.y - super.bounds.height * 3 / 2, 100, true, 0, speedY, false, true, super.enabled, 4000, false, 0, 85, 0, true, this.subWeapons[this.subWeaponIndex].amount, this.game, 0, false);
                this.game.addProjectile(projectile);
                --speedY;
                projectile = new Projectile(startX + i * GameSystem.getImage(85).getWidth() + GameSystem.randomInt(-(GameSystem.getImage(85).getWidth() / 2), GameSystem.getImage(85).getWidth() / 2), super.bounds.y - super.bounds.height * 3 / 2, 100, true, 0, speedY, false, true, super.enabled, 4000, false, 0, 85, 0, true, this.subWeapons[this.subWeaponIndex].amount, this.game, 0, false);
                this.game.addProjectile(projectile);
                --speedY;
                projectile = new Projectile(startX + i * GameSystem.getImage(85).getWidth() + GameSystem.randomInt(-(GameSystem.getImage(85).getWidth() / 2), GameSystem.getImage(85).getWidth() / 2), super.bounds.y - super.bounds.height * 3 / 2, 100, true, 0, speedY, false, true, super.enabled, 4000, false, 0, 85, 0, true, this.subWeapons[this.subWeaponIndex].amount, this.game, 0, false);
                this.game.addProjectile(projectile);
            }
        }
        else if (this.subWeaponIndex == 8) {
            // Heal by the entry's amount, 80 as set up by initSubWeapons, capped at maxHp.
            // effectIndex starts the four-frame heal overlay.
            stats.hp += this.subWeapons[this.subWeaponIndex].amount;
            if (stats.hp > stats.maxHp) {
                stats.hp = stats.maxHp;
            }
            this.effectIndex = 0;
        }
        else if (this.subWeaponIndex == 9) {
            // The projectile starts just outside a top corner of the visible area: the left one
            // when enabled is true, the right one otherwise.
            final Rect target = this.game.level.getVisibleArea();
            int projX;
            if (super.enabled) {
                projX = target.x - GameSystem.getImage(51).getWidth();
            }
            else {
                projX = target.x + target.width + GameSystem.getImage(51).getWidth();
            }
            final int projY = target.y - GameSystem.getImage(51).getHeight();
            final Projectile projectile = new Projectile(projX, projY, this.subWeapons[this.subWeaponIndex].power, false, this.moveStep / 5, this.moveStep / 3, true, true, super.enabled, this.subWeapons[this.subWeaponIndex].lifetime, false, 0, 51, 7, true, this.subWeapons[this.subWeaponIndex].amount, this.game, 0, false);
            this.game.addProjectile(projectile);
        }
        else if (this.subWeaponIndex == 12) {
            // Starts the spark animation. The coin flip picks the timerItemTime effect, and any
            // running timerItemTime is cleared so render restarts it when the animation passes
            // frame 15.
            this.sparkIndex = 0;
            this.doubleHitFlag = (GameSystem.randomInt(0, 1) == 1);
            if (this.timerItemTime > 0L) {
                this.timerItemTime = -1L;
            }
        }
        else if (this.subWeaponIndex == 13) {
            // Three projectiles start just ahead of the body, at its top, middle and bottom.
            Projectile projectile = new Projectile(super.bounds.x + (super.enabled ? super.bounds.width : (-GameSystem.getImage(45).getWidth())), super.bounds.y, 100, true, this.moveStep / 4, 0, true, true, super.enabled, 6000, false, 0, 45, 0, false, 45, this.game, 0, false);
            this.game.addProjectile(projectile);
            projectile = new Projectile(super.bounds.x + (super.enabled ? super.bounds.width : (-GameSystem.getImage(45).getWidth())), super.bounds.y + super.bounds.height / 2 - GameSystem.getImage(45).getHeight() / 2, 100, true, this.moveStep / 4, 0, true, true, super.enabled, 6000, false, 0, 45, 0, false, 45, this.game, 0, false);
            this.game.addProjectile(projectile);
            projectile = new Projectile(super.bounds.x + (super.enabled ? super.bounds.width : (-GameSystem.getImage(45).getWidth())), super.bounds.y + super.bounds.height - GameSystem.getImage(45).getHeight(), 100, true, this.moveStep / 4, 0, true, true, super.enabled, 6000, false, 0, 45, 0, false, 45, this.game, 0, false);
            this.game.addProjectile(projectile);
        }
        // In-place effects return null too. Callers that need to tell success apart check MP
        // first, as useItemSlot does.
        return null;
    }

    /**
     * Uses the selected entry. Slots 0 to 20 go through useItemSlot and cost one count. 22 to 31
     * are mapped to itemSlot and handed to useSubWeaponSlot. Anything else, or nothing selected,
     * gives null.
     */
    public final Projectile useItem() {
        if (this.selectedItem == -1) {
            return null;
        }
        if (this.selectedItem < 21) {
            if (!this.useItemSlot(this.selectedItem)) {
                return null;
            }
            // 999 marks an unlimited stock.
            if (this.itemCounts[this.selectedItem] != 999) {
                --this.itemCounts[this.selectedItem];
            }
            GameSystem.playSound(223, 1, true);
        }
        else {
            // For example, selectedItem 22 gives itemSlot 1, which loads weapon type 4 for 12 MP.
            // 31 gives itemSlot 0, type 3 for 6 MP.
            if (this.selectedItem < 32) {
                this.itemSlot = new int[] { 1, 7, 8, 9, 6, 2, 4, 3, 5, 0 }[this.selectedItem - 22];
                return this.useSubWeaponSlot();
            }
        }
        return null;
    }

    /**
     * Slots 0 to 5 load special weapon types 3 to 8 for one swing at the listed MP cost. Slots 6
     * to 9 select sub-weapons 0, 7, 10 and 11 and fire them, paying their own mpCost instead of
     * the zero costs listed here.
     */
    private Projectile useSubWeaponSlot() {
        final int[] targets = { 3, 4, 5, 6, 7, 8, 0, 7, 10, 11 };
        final int[] costs = { 6, 12, 20, 10, 13, 15, 0, 0, 0, 0 };
        final PlayerStats stats = this.stats;
        final int cost = costs[this.itemSlot];
        // A special swing starts like the attack key: from an unbusy ground state or a jump, never
        // during another swing.
        if (this.itemSlot < 6) {
            final boolean busy = this.state > 5 && this.state != 28 && this.state != 29 || this.attackPhase != 0;
            if (busy && this.attackPhase == 0) {
                return null;
            }
            if (this.state >= 7 && this.state <= 20) {
                return null;
            }
            // MP must exceed the cost. With cost 20, 20 MP is refused and 21 MP leaves 1.
            if (stats.mp <= cost) {
                return null;
            }
            if (this.pendingWhipTime > 0L) {
                this.pendingWhipTime = -1L;
            }
            // The base type is saved before loading the special one, so the swing's end in tick
            // can reload it.
            if (this.weapon.size <= 2) {
                this.weaponLevel = this.weapon.size;
            }
            this.setWeaponType(targets[this.itemSlot]);
            stats.mp -= cost;
            if (stats.mp < 0) {
                stats.mp = 0;
            }
            if (this.weapon.peak == 0) {
                this.state = 7;
            }
            else if (this.weapon.peak == 1) {
                this.state = 13;
            }
            this.lastActionTime = GameSystem.getTimerElapsed(1);
            if (this.attackPhase == 0) {
                super.layer = 0;
            }
            GameSystem.playSound(224, 1, true);
            return null;
        }
        else {
            // Once the sub-weapon index is switched here, the choice stays until another item
            // changes it.
            this.subWeaponIndex = targets[this.itemSlot];
            return this.fireSubWeapon();
        }
    }

    /**
     * Builds a projectile from the current sub-weapon's Settings and starts the throw state. It
     * returns null when GameScreen.isLicenseInvalid() is true, when grounded and busy, or while
     * already throwing. In state 27 it returns null without starting anything.
     */
    private Projectile throwSubWeapon() {
        if (GameScreen.isLicenseInvalid()) {
            return null;
        }
        Projectile projectile = null;
        final boolean busy = this.state > 5 && this.state != 28 && this.state != 29 || this.attackPhase != 0;
        // On the ground only walking, idle and landing may throw. In a jump any state passes here.
        if (busy && this.attackPhase == 0) {
            return null;
        }
        if (this.state >= 21 && this.state <= 23) {
            return null;
        }
        if (this.state != 27) {
            int offsetY = 0;
            int offsetX = 0;
            // A ducking throw starts one moveStep lower.
            if (this.animFrame == 8) {
                offsetY = 0 + this.moveStep;
            }
            // Sub-weapon 5 starts one moveStep further ahead and raised by its own image height.
            if (this.subWeaponIndex == 5) {
                offsetX = 0 + (super.enabled ? ((int)this.moveStep) : (-this.moveStep));
                offsetY -= GameSystem.getImage(this.subWeapons[this.subWeaponIndex].imageId).getHeight();
            }
            final Settings weaponSettings = this.subWeapons[this.subWeaponIndex];
            projectile = new Projectile((super.enabled ? (super.bounds.x + super.bounds.width) : (super.bounds.x - GameSystem.getImage(weaponSettings.imageId).getWidth())) + offsetX, super.bounds.y + super.bounds.height / 2 - GameSystem.getImage(weaponSettings.imageId).getHeight() / 2 + offsetY, weaponSettings.power, weaponSettings.arcing, weaponSettings.speedX, weaponSettings.speedY, weaponSettings.piercing, true, super.enabled, weaponSettings.lifetime, weaponSettings.tinted, weaponSettings.tintColor, weaponSettings.imageId, weaponSettings.behavior, weaponSettings.persistent, weaponSettings.amount, this.game, 0, false);
            // Starting the throw ends walking on the ground. tick then runs states 21 and 22.
            this.state = 21;
            this.lastActionTime = GameSystem.getTimerElapsed(1);
            if (this.attackPhase == 0) {
                super.layer = 0;
            }
        }
        return projectile;
    }

    /**
     * Hit box of the current swing frame, taken from the weapon tables. It is empty outside states
     * 7 to 20. Box offsets are measured from the body's leading edge and mirrored when enabled is
     * false.
     */
    public final Rect getWhipRect() {
        final Rect rect = new Rect();
        if (this.state < 7 || this.state > 20) {
            return rect;
        }
        int firstFrame = 0;
        if (this.weapon.peak == 0) {
            firstFrame = 7;
        }
        else if (this.weapon.peak == 1) {
            firstFrame = 13;
        }
        // This maps the state to a row from 0 to 4 in the layout arrays. States 10, 16, 18 and 20
        // are always skipped in tick, so each skipped state above the current one takes one off
        // the index. For example, the long form at state 19 gives 19 - 13 - 2 = 4.
        int index = this.state - firstFrame;
        if (this.weapon.peak == 0 && this.state > 9) {
            --index;
        }
        else if (this.weapon.peak == 1) {
            if (this.state > 15) {
                --index;
            }
            if (this.state > 17) {
                --index;
            }
            if (this.state > 19) {
                --index;
            }
        }
        // Facing with enabled true, the box starts times[index] right of the body's left edge. For
        // example, bounds.x 100 and times 31 give x 131 with width keys[index].
        if (super.enabled) {
            rect.x = super.bounds.x + this.weapon.times[index];
            rect.width = this.weapon.keys[index];
            // Frame 9 of base weapons 0 to 2 stretches the box one moveStep back toward the body,
            // on either facing.
            if ((this.weapon.size == 0 || this.weapon.size == 1 || this.weapon.size == 2) && this.state == 9) {
                rect.x -= this.moveStep;
                rect.width += this.moveStep;
            }
        }
        else {
            // The head terms cancel, so the box's right edge is times[index] left of the body's
            // right edge. bounds.x 100, width 16, times 31 and keys 45 give x 40, ending at 85.
            rect.x = super.bounds.x + super.bounds.width - this.weapon.times[index] - this.weapon.head + (this.weapon.head - this.weapon.keys[index]);
            rect.width = this.weapon.keys[index];
            if ((this.weapon.size == 0 || this.weapon.size == 1 || this.weapon.size == 2) && this.state == 9) {
                rect.width += this.moveStep;
            }
        }
        int top = super.bounds.y + this.weapon.values[index];
        // Ducking lowers the box by half a sprite height, matching the lowered drawing in render.
        if (this.animFrame == 8) {
            top += this.playerSprite.getHeight() / 2;
        }
        rect.y = top;
        rect.height = this.weapon.flags[index];
        return rect;
    }

    /**
     * Body box for hits. Ducking on the ground, unless dead, drops the top by half the lower
     * sprite's height.
     */
    public final Rect getBodyRect() {
        final Rect rect = new Rect(super.bounds);
        if (this.animFrame == 8 && this.state != 24 && super.onGround) {
            rect.y += this.whipSprite.getHeight() / 2;
            rect.height -= this.whipSprite.getHeight() / 2;
        }
        return rect;
    }

    /**
     * maxHp is nine per vitality point and maxMp three per intelligence point. For example,
     * vitality 10 gives 90. Current HP and MP are not clamped here.
     */
    private void updateStats() {
        final PlayerStats stats = this.stats;
        stats.maxHp = stats.vitality * 9;
        stats.maxMp = stats.intelligence * 3;
        this.updateDerivedStats();
    }

    /**
     * Attack is strength plus the weapon table's last value, at least 1. This must rerun after
     * every setWeaponType.
     */
    private void updateDerivedStats() {
        final PlayerStats stats = this.stats;
        stats.attack = stats.strength + this.weapon.phase;
        if (stats.attack < 1) {
            stats.attack = 1;
        }
        // defense is used by takeDamage as a percentage cut, so armor 40 removes 20 percent.
        stats.defense = stats.armor / 2;
    }

    /**
     * Applies a hit unless already hurt, invulnerable, or under the cross effect. It ends a slide
     * or dash, then either kills the player with an experience penalty or enters the hurt state
     * with a push.
     */
    public final void takeDamage(final int amount) {
        if (this.state == 6 || this.isKnockedBack() || this.crossTimer >= 0L) {
            return;
        }
        int damage = amount;
        // Under the timerItemTime effect without doubleHitFlag, damage is cut to two thirds with
        // truncation: 30 becomes 20.
        if (this.timerItemTime > 0L && !this.isDoubleHitActive()) {
            damage = damage * 2 / 3;
        }
        final PlayerStats stats = this.stats;
        // The defense percentage comes off with truncation, and at least 1 is always taken. Damage
        // 20 with defense 20 takes 16, and defense 100 or more still takes 1.
        int taken = damage - damage * stats.defense / 100;
        if (taken < 1) {
            taken = 1;
        }
        stats.hp -= taken;
        // A hit mid-slide restores the standing box before the hurt or death state replaces state
        // 30.
        if (this.state == 30) {
            super.bounds.y -= this.moveStep * 2;
            super.bounds.height += this.moveStep * 2;
            super.bounds.width -= this.moveStep * 2;
            super.bounds.x += this.moveStep * 2;
            this.knockbackTimer = 0;
        }
        // A hit cancels the key-8 dash by zeroing its remaining ticks.
        if (this.stunTimer != 0) {
            this.stunTimer = 0;
        }
        if (stats.hp <= 0) {
            stats.hp = 0;
            this.stopwatchTimer = -1L;
            int penaltyPercent = 0;
            // On death, the player loses a percentage of the current level's span, but experience
            // never falls below the previous threshold. For example, at level 2 the span is 250 -
            // 100 = 150, and 20% of that is 30. At the top level (9) the span is 0, so nothing is lost.
            final int levelSpan = this.levelThresholds[Math.min(this.stats.level, 8)] - ((this.stats.level == 0) ? 0 : this.levelThresholds[this.stats.level - 1]);
            if (this.stats.level < 4) {
                penaltyPercent = 20;
            }
            else if (this.stats.level >= 4 && this.stats.level < 8) {
                penaltyPercent = 15;
            }
            else if (this.stats.level >= 8) {
                penaltyPercent = 10;
            }
            final int lostExperience = levelSpan * penaltyPercent / 100;
            this.stats.experience -= lostExperience;
            // For example, level 2 with 110 experience loses 30, and the 80 left is raised to the
            // floor of 100.
            if (this.stats.experience <= ((this.stats.level == 0) ? 0 : this.levelThresholds[this.stats.level - 1])) {
                this.stats.experience = ((this.stats.level == 0) ? 0 : this.levelThresholds[this.stats.level - 1]);
            }
            this.state = 24;
            this.animFrame = 12;
            this.pendingWhipTime = -1L;
            this.attackPhase = 0;
            super.layer = 0;
            // Death resizes the bounds to the two-frame death drawing, two sprite widths wide and
            // centred. Width 16 with sprite width 16 grows to 32 with x moved left by 8.
            if (super.bounds.width < this.playerSprite.getWidth() * 2) {
                final int widthGap = this.playerSprite.getWidth() * 2 - super.bounds.width;
                super.bounds.width += widthGap;
                super.bounds.x -= widthGap / 2;
            }
            // The bounds also shrink to one sprite height, keeping the bottom edge. Height 64 with
            // sprite height 32 moves y down 32.
            if (super.bounds.height > this.playerSprite.getHeight()) {
                final int heightGap = super.bounds.height - this.playerSprite.getHeight();
                super.bounds.y += heightGap;
                super.bounds.height -= heightGap;
            }
        }
        else {
            // Frame 9's 500 ms delay is dropped, so the hurt timing starts from the normal 100 ms.
            if (this.state >= 7 && this.state <= 20) {
                this.frameDelay = 100L;
            }
            this.state = 6;
            if (this.attackActive) {
                this.pendingStop = true;
            }
            this.lastActionTime = GameSystem.getTimerElapsed(1);
            this.pendingWhipTime = -1L;
            // Which hurt sound plays depends only on whether game.saveGame is set.
            if (this.game.saveGame != null) {
                GameSystem.playSound(226, 1, true);
            }
            else {
                GameSystem.playSound(221, 1, true);
            }
            // Off a climb, the hit pushes the body moveStep/8 against its walking direction, 2 for
            // moveStep 16, and ends any lunge tracking.
            if (!this.onStairs) {
                this.animFrame = 12;
                if (super.enabled) {
                    super.layer = -(this.moveStep / 8);
                }
                else {
                    super.layer = this.moveStep / 8;
                }
                this.dashOffset = 0;
            }
        }
    }

    /**
     * True during the post-hurt invulnerability that tick counts down, which is what takeDamage
     * checks.
     */
    private boolean isKnockedBack() {
        return this.invulnTimer > 0L;
    }

    /**
     * Reports 0 while GameScreen.isTrialExpired() is true, whatever stats.hp holds.
     */
    public final int getCurrentHp() {
        if (GameScreen.isTrialExpired()) {
            return 0;
        }
        return this.stats.hp;
    }

    public final boolean isDead() {
        return this.stats.hp < 1;
    }

    public final int getMaxHp() {
        return this.stats.maxHp;
    }

    public final int getCurrentMp() {
        return this.stats.mp;
    }

    public final int getMaxMp() {
        return this.stats.maxMp;
    }

    public final int getWeaponLevel() {
        return this.weapon.size;
    }

    /**
     * With the timerItemTime effect and doubleHitFlag, attack gains half of itself, truncated: 21
     * becomes 31.
     */
    public final int getAttackPower() {
        int power = this.stats.attack;
        if (this.timerItemTime > 0L && this.isDoubleHitActive()) {
            power += this.stats.attack * 1 / 2;
        }
        return power;
    }

    /**
     * These report whether the stopwatch or holy-water timers set by petrify and silence are still
     * within their 3000 ms.
     */
    public final boolean isPetrified() {
        return this.stopwatchTimer > 0L;
    }

    public final boolean isSilenced() {
        return this.holyWaterTimer > 0L;
    }

    /**
     * The axe and timer-item checks also report false whenever GameScreen.isLicenseInvalid() is
     * true.
     */
    public final boolean isGuarding() {
        if (GameScreen.isLicenseInvalid()) {
            return false;
        }
        return this.axeTimer > 0L;
    }

    public final boolean isTimerItemActive() {
        if (GameScreen.isLicenseInvalid()) {
            return false;
        }
        return this.timerItemTime > 0L;
    }

    /**
     * True only while a slide's speed is above 0.
     */
    public final boolean isSliding() {
        return this.knockbackTimer > 0;
    }

    /**
     * True for every swing frame, on the ground as well as in the air.
     */
    public final boolean isAirborneAttack() {
        return this.state >= 7 && this.state <= 20;
    }

    /**
     * Same test as the lunge guard in tick, minus hitThisAttack: a base-weapon short swing on the
     * ground, not ducking and not climbing.
     */
    public final boolean isDashing() {
        return this.animFrame != 8 && this.state >= 7 && this.state <= 12 && this.getWeaponLevel() <= 2 && this.attackPhase == 0 && !this.onStairs;
    }

    public final boolean isDoubleHitActive() {
        if (GameScreen.isLicenseInvalid()) {
            return false;
        }
        return this.doubleHitFlag;
    }

    /**
     * Five vitality raises maxHp by 45 and refills HP to the new maximum.
     */
    public final void addMaxHp() {
        this.stats.vitality += 5;
        this.updateStats();
        this.stats.hp = this.stats.maxHp;
    }

    /**
     * Five intelligence raises maxMp by 15 and refills MP to the new maximum.
     */
    public final void addMaxMp() {
        this.stats.intelligence += 5;
        this.updateStats();
        this.stats.mp = this.stats.maxMp;
    }

    /**
     * Loads weapon type 0 to 8 into the shared SampleBuffer, and types 9 and above are ignored. It
     * also sets weapon.size, which getWeaponLevel reports and handleKey compares with weaponLevel.
     */
    public final void setWeaponType(final int type) {
        if (type >= 9) {
            return;
        }
        // Each row holds 26 values: head, tail, then five each of times, values, keys and flags.
        // These are the x offset, y offset, width and height of the box in each swing frame. Last
        // come mark, lowIndex, peak and phase.
        final int[][] layouts = { { 50, 23, -20, -20, 48, 31, 26, 15, 11, 17, 15, 10, 21, 35, 50, 45, 11, 23, 14, 4, 15, 20, 55, 90, 0, 26 }, { 59, 30, -21, -21, 48, 31, 25, 15, 6, 14, 8, 9, 22, 39, 53, 59, 38, 30, 30, 10, 17, 20, 63, 90, 0, 58 }, { 61, 32, -25, -25, 48, 31, 24, 15, 9, 17, 11, 5, 26, 42, 60, 61, 33, 32, 23, 5, 17, 23, 64, 80, 0, 83 }, { 72, 22, -18, -14, 37, 31, 24, 12, 15, 15, 10, 7, 19, 29, 44, 72, 22, 19, 14, 18, 22, 22, 65, 30, 0, 24 }, { 49, 51, -36, 24, 40, 45, 42, -34, -51, -29, 12, 29, 37, 14, 37, 48, 49, 37, 51, 37, 14, 22, 66, 110, 1, 63 }, { 42, 30, -29, 15, 37, 43, 41, -26, -30, -22, 8, 26, 32, 25, 31, 42, 39, 30, 30, 30, 20, 25, 56, 120, 1, 77 }, { 33, 30, -12, 3, 46, 31, 24, 31, 29, 19, 12, 5, 15, 15, 26, 33, 13, 24, 24, 30, 15, 24, 58, 70, 0, 31 }, { 49, 21, -17, -12, 47, 31, 24, 11, 12, 11, 12, 8, 19, 27, 47, 49, 32, 19, 17, 16, 17, 21, 57, 80, 0, 43 }, { 34, 30, -23, 17, 38, 43, 42, -18, -30, -19, 1, 19, 25, 16, 24, 34, 33, 23, 30, 29, 24, 27, 59, 30, 1, 47 } };
        final String[] names = { "LEATHER WHIP", "FLAME WHIP", "VAMPIRE KILLER", "PLATINUM BLADE", "DEMON SWORD", "LIGHTNING HAMMER", "MURAMASA", "VJAYA", "CRISSAEGRIM" };
        final int[] layout = layouts[type];
        int pos = 0;
        this.weapon.head = layout[pos++];
        this.weapon.tail = layout[pos++];
        for (int i = 0; i < 5; ++i) {
            this.weapon.times[i] = layout[pos++];
        }
        for (int i = 0; i < 5; ++i) {
            this.weapon.values[i] = layout[pos++];
        }
        for (int i = 0; i < 5; ++i) {
            this.weapon.keys[i] = layout[pos++];
        }
        for (int i = 0; i < 5; ++i) {
            this.weapon.flags[i] = layout[pos++];
        }
        this.weapon.mark = layout[pos++];
        this.weapon.lowIndex = layout[pos++];
        // mark is the image id drawn over the body, lowIndex the frame-delay percentage, peak the
        // swing form and phase the attack bonus.
        this.weapon.peak = layout[pos++];
        this.weapon.phase = layout[pos];
        // the tables are laid out for the large sprite size; halve them for small sprites
        if (this.moveStep == 8) {
            this.weapon.head /= 2;
            this.weapon.tail /= 2;
            for (int i = 0; i < 5; ++i) {
                this.weapon.times[i] /= 2;
                this.weapon.values[i] /= 2;
                this.weapon.keys[i] /= 2;
                this.weapon.flags[i] /= 2;
            }
        }
        // size is set last, and the derived attack is recomputed because phase changed.
        this.weapon.size = type;
        this.updateDerivedStats();
    }

    /**
     * Uses one unit of an item slot. It returns false when the slot is out of range, empty, or
     * blocked by silence. It also returns false when a sub-weapon could not be fired, so the
     * caller keeps the count.
     */
    public final boolean useItemSlot(final int slot) {
        if (slot < 0 || slot >= this.itemCounts.length) {
            return false;
        }
        if (this.itemCounts[slot] <= 0) {
            return false;
        }
        // Under silence, the sub-weapon slots 12 to 20 are refused. Healing slots still work.
        if (this.isSilenced() && slot >= 12 && slot <= 20) {
            return false;
        }
        switch (slot) {
            // HP slots restore a fraction of maxHp with truncation. With maxHp 90, slot 0 gives 18
            // and slot 3 gives 4. Slots 9 to 11 refill fully.
            case 0: {
                this.stats.hp += this.getMaxHp() / 5;
                break;
            }
            case 1: {
                this.stats.hp += this.getMaxHp() / 4;
                break;
            }
            case 2: {
                this.stats.hp += this.getMaxHp() / 8;
                break;
            }
            case 3: {
                this.stats.hp += this.getMaxHp() / 20;
                break;
            }
            case 4: {
                this.stats.hp += this.getMaxHp() / 10;
                break;
            }
            case 5: {
                this.stats.hp += this.getMaxHp() / 2;
                break;
            }
            case 6: {
                this.stats.hp += this.getMaxHp() / 3;
                break;
            }
            case 7: {
                this.stats.hp += 50;
                break;
            }
            case 8: {
                this.stats.mp += 25;
                break;
            }
            case 9: {
                this.stats.hp += this.getMaxHp();
                break;
            }
            case 10: {
                this.stats.mp += this.getMaxMp();
                break;
            }
            case 11: {
                this.stats.hp += this.getMaxHp();
                this.stats.mp += this.getMaxMp();
                break;
            }
            // Slots 12 to 20 only choose the sub-weapon index here. The firing happens below.
            case 12: {
                this.subWeaponIndex = 1;
                break;
            }
            case 13: {
                this.subWeaponIndex = 3;
                break;
            }
            case 14: {
                this.subWeaponIndex = 4;
                break;
            }
            case 15: {
                this.subWeaponIndex = 5;
                break;
            }
            case 16: {
                this.subWeaponIndex = 6;
                break;
            }
            case 17: {
                this.subWeaponIndex = 8;
                break;
            }
            case 18: {
                this.subWeaponIndex = 9;
                break;
            }
            case 19: {
                this.subWeaponIndex = 12;
                break;
            }
            case 20: {
                this.subWeaponIndex = 13;
                break;
            }
        }
        // Healing may overshoot, so HP and MP are clamped to their maxima.
        if (this.getCurrentHp() > this.getMaxHp()) {
            this.stats.hp = this.getMaxHp();
        }
        if (this.getCurrentMp() > this.getMaxMp()) {
            this.stats.mp = this.getMaxMp();
        }
        // Sub-weapon items fire at once, and a count is used up only if enough MP is left and a
        // thrown one is not refused.
        if (slot > 11) {
            // fireSubWeapon returns null both when MP is short and for every in-place effect. This
            // check is what tells those cases apart, so a failed in-place use does not cost a
            // count.
            if (this.stats.mp < this.subWeapons[this.subWeaponIndex].mpCost) {
                return false;
            }
            final Projectile thrown = this.fireSubWeapon();
            this.game.addProjectile(thrown);
            return thrown != null || this.subWeapons[this.subWeaponIndex].behavior == 4;
        }
        else {
            return true;
        }
    }

    /**
     * Only selections above 11 are used this way: sub-weapon slots 12 to 20 and mapped entries 22
     * to 31.
     */
    private void tryFireSubWeapon() {
        if (this.selectedItem > 11) {
            this.game.addProjectile(this.useItem());
        }
    }

    /**
     * Starts the 3000 ms stopwatch display and zeroes the current speed.
     */
    public final void petrify() {
        this.stopwatchTimer = GameSystem.getTimerElapsed(1);
        super.layer = 0;
    }

    /**
     * Starts the 3000 ms block on sub-weapon item slots.
     */
    public final void silence() {
        this.holyWaterTimer = GameSystem.getTimerElapsed(1);
    }

    public final boolean isDucking() {
        return this.animFrame == 8;
    }

    /**
     * Draws the swing pose: the body frame for the state plus the weapon.mark image at the frame's
     * table offset. It returns false outside states 7 to 20, so callers fall back to a plain
     * frame.
     */
    private boolean renderSubWeaponPose(final Graphics graphics, final int offsetX, final int offsetY) {
        if (this.state < 7 || this.state > 20) {
            return false;
        }
        int firstFrame = 0;
        if (this.weapon.peak == 0) {
            firstFrame = 7;
        }
        else if (this.weapon.peak == 1) {
            firstFrame = 13;
        }
        // The index mapping must stay identical to getWhipRect so the drawn weapon and the hit box
        // use the same table row.
        int index = this.state - firstFrame;
        if (this.weapon.peak == 0 && this.state > 9) {
            --index;
        }
        else if (this.weapon.peak == 1) {
            if (this.state > 15) {
                --index;
            }
            if (this.state > 17) {
                --index;
            }
            if (this.state > 19) {
                --index;
            }
        }
        if (super.enabled) {
            this.playerSprite.draw(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
            // The overlay uses the table row as its frame number, so each weapon image holds five
            // frames in swing order.
            GameSystem.getImage(this.weapon.mark).draw(graphics, offsetX + super.bounds.x + this.weapon.times[index], offsetY + super.bounds.y + this.weapon.values[index], index, 20);
            // These states draw a second, wider frame next to the body, and it uses frame state +
            // 1. That is why tick skips the following state instead of showing it alone.
            if (this.state == 9 || this.state == 15 || this.state == 17 || this.state == 19) {
                this.playerSprite.draw(graphics, offsetX + super.bounds.x + this.playerSprite.getWidth(), offsetY + super.bounds.y, this.state + 1, 20);
            }
        }
        else {
            this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x, offsetY + super.bounds.y, this.state, 20);
            // Flipped, the overlay is placed times[index] in from the body's right edge with
            // anchor 24. In MIDP Graphics terms that is TOP|RIGHT rather than the TOP|LEFT of 20,
            // so it mirrors the unflipped placement.
            GameSystem.getImage(this.weapon.mark).drawFlipped(graphics, offsetX + super.bounds.x + super.bounds.width - this.weapon.times[index], offsetY + super.bounds.y + this.weapon.values[index], index, 24);
            if (this.state == 9 || this.state == 15 || this.state == 17 || this.state == 19) {
                this.playerSprite.drawFlipped(graphics, offsetX + super.bounds.x - this.playerSprite.getWidth(), offsetY + super.bounds.y, this.state + 1, 20);
            }
        }
        return true;
    }

    /**
     * Fills the 14 Settings entries. Speeds scale with moveStep, so this must run after moveStep
     * is set. For example, moveStep 16 gives entry 0 speeds 8 and -8. Throwable entries feed every
     * field to throwSubWeapon. Behavior-4 entries are read by fireSubWeapon only for mpCost and
     * the fields its branch names.
     */
    private void initSubWeapons() {
        for (int i = 0; i < this.subWeapons.length; ++i) {
            this.subWeapons[i] = new Settings();
        }
        this.subWeapons[0].imageId = 43;
        this.subWeapons[0].power = 100;
        this.subWeapons[0].arcing = true;
        this.subWeapons[0].speedX = this.moveStep * 2 / 4;
        this.subWeapons[0].speedY = -this.moveStep / 2;
        this.subWeapons[0].piercing = false;
        this.subWeapons[0].lifetime = 2000;
        this.subWeapons[0].tinted = false;
        this.subWeapons[0].tintColor = 0;
        this.subWeapons[0].behavior = 3;
        this.subWeapons[0].persistent = false;
        this.subWeapons[0].mpCost = 5;
        this.subWeapons[0].amount = 11;
        this.subWeapons[1].imageId = 44;
        this.subWeapons[1].power = 100;
        this.subWeapons[1].arcing = true;
        this.subWeapons[1].speedX = this.moveStep * 3 / 4;
        this.subWeapons[1].speedY = 0;
        this.subWeapons[1].piercing = true;
        this.subWeapons[1].lifetime = 2000;
        this.subWeapons[1].tinted = true;
        this.subWeapons[1].tintColor = 65485;
        this.subWeapons[1].behavior = 0;
        this.subWeapons[1].persistent = false;
        this.subWeapons[1].mpCost = 0;
        this.subWeapons[1].amount = 28;
        this.subWeapons[2].imageId = 45;
        this.subWeapons[2].power = 100;
        this.subWeapons[2].arcing = true;
        this.subWeapons[2].speedX = this.moveStep * 3 / 4;
        this.subWeapons[2].speedY = 0;
        this.subWeapons[2].piercing = true;
        this.subWeapons[2].lifetime = 2000;
        this.subWeapons[2].tinted = true;
        this.subWeapons[2].tintColor = 16711680;
        this.subWeapons[2].behavior = 1;
        this.subWeapons[2].persistent = false;
        this.subWeapons[2].mpCost = 5;
        this.subWeapons[2].amount = 8;
        this.subWeapons[3].imageId = 46;
        this.subWeapons[3].power = 100;
        this.subWeapons[3].arcing = true;
        this.subWeapons[3].speedX = 0;
        this.subWeapons[3].speedY = 0;
        this.subWeapons[3].piercing = true;
        this.subWeapons[3].lifetime = 5000;
        this.subWeapons[3].tinted = false;
        this.subWeapons[3].tintColor = 0;
        this.subWeapons[3].behavior = 4;
        this.subWeapons[3].persistent = false;
        this.subWeapons[3].mpCost = 0;
        this.subWeapons[3].amount = 0;
        this.subWeapons[4].imageId = 47;
        this.subWeapons[4].power = 100;
        this.subWeapons[4].arcing = true;
        this.subWeapons[4].speedX = 0;
        this.subWeapons[4].speedY = 0;
        this.subWeapons[4].piercing = true;
        this.subWeapons[4].lifetime = 3500;
        this.subWeapons[4].tinted = false;
        this.subWeapons[4].tintColor = 0;
        this.subWeapons[4].behavior = 4;
        this.subWeapons[4].persistent = false;
        this.subWeapons[4].mpCost = 0;
        this.subWeapons[4].amount = 0;
        this.subWeapons[5].imageId = 48;
        this.subWeapons[5].power = 150;
        this.subWeapons[5].arcing = false;
        this.subWeapons[5].speedX = 0;
        this.subWeapons[5].speedY = 0;
        this.subWeapons[5].piercing = true;
        this.subWeapons[5].lifetime = 300;
        this.subWeapons[5].tinted = true;
        this.subWeapons[5].tintColor = 9894655;
        this.subWeapons[5].behavior = 0;
        this.subWeapons[5].persistent = false;
        this.subWeapons[5].mpCost = 0;
        this.subWeapons[5].amount = 35;
        this.subWeapons[6].imageId = 85;
        this.subWeapons[6].power = 50;
        this.subWeapons[6].arcing = true;
        this.subWeapons[6].speedX = 0;
        this.subWeapons[6].speedY = 0;
        this.subWeapons[6].piercing = false;
        this.subWeapons[6].lifetime = 300;
        this.subWeapons[6].tinted = false;
        this.subWeapons[6].tintColor = 0;
        this.subWeapons[6].behavior = 4;
        this.subWeapons[6].persistent = false;
        this.subWeapons[6].mpCost = 0;
        this.subWeapons[6].amount = 30;
        this.subWeapons[7].imageId = 49;
        this.subWeapons[7].power = 100;
        this.subWeapons[7].arcing = true;
        this.subWeapons[7].speedX = this.moveStep * 2 / 4;
        this.subWeapons[7].speedY = 0;
        this.subWeapons[7].piercing = true;
        this.subWeapons[7].lifetime = 4000;
        this.subWeapons[7].tinted = false;
        this.subWeapons[7].tintColor = 0;
        this.subWeapons[7].behavior = 5;
        this.subWeapons[7].persistent = false;
        this.subWeapons[7].mpCost = 5;
        this.subWeapons[7].amount = 10;
        this.subWeapons[8].imageId = 50;
        this.subWeapons[8].power = 100;
        this.subWeapons[8].arcing = false;
        this.subWeapons[8].speedX = 0;
        this.subWeapons[8].speedY = 0;
        this.subWeapons[8].piercing = true;
        this.subWeapons[8].lifetime = 2000;
        this.subWeapons[8].tinted = false;
        this.subWeapons[8].tintColor = 0;
        this.subWeapons[8].behavior = 4;
        this.subWeapons[8].persistent = false;
        this.subWeapons[8].mpCost = 0;
        this.subWeapons[8].amount = 80;
        this.subWeapons[9].imageId = 51;
        this.subWeapons[9].power = 100;
        this.subWeapons[9].arcing = false;
        this.subWeapons[9].speedX = 0;
        this.subWeapons[9].speedY = 0;
        this.subWeapons[9].piercing = true;
        this.subWeapons[9].lifetime = 20000;
        this.subWeapons[9].tinted = false;
        this.subWeapons[9].tintColor = 0;
        this.subWeapons[9].behavior = 4;
        this.subWeapons[9].persistent = true;
        this.subWeapons[9].mpCost = 0;
        this.subWeapons[9].amount = 80;
        this.subWeapons[10].imageId = 52;
        this.subWeapons[10].power = 50;
        this.subWeapons[10].arcing = true;
        this.subWeapons[10].speedX = this.moveStep * 2 / 4;
        this.subWeapons[10].speedY = 0;
        this.subWeapons[10].piercing = true;
        this.subWeapons[10].lifetime = 4000;
        this.subWeapons[10].tinted = false;
        this.subWeapons[10].tintColor = 0;
        this.subWeapons[10].behavior = 8;
        this.subWeapons[10].persistent = false;
        this.subWeapons[10].mpCost = 12;
        this.subWeapons[10].amount = 22;
        this.subWeapons[11].imageId = 53;
        this.subWeapons[11].power = 100;
        this.subWeapons[11].arcing = true;
        this.subWeapons[11].speedX = this.moveStep * 2 / 4;
        this.subWeapons[11].speedY = -(this.moveStep / 8);
        this.subWeapons[11].piercing = true;
        this.subWeapons[11].lifetime = 4000;
        this.subWeapons[11].tinted = false;
        this.subWeapons[11].tintColor = 0;
        this.subWeapons[11].behavior = 10;
        this.subWeapons[11].persistent = false;
        this.subWeapons[11].mpCost = 7;
        this.subWeapons[11].amount = 20;
        this.subWeapons[12].imageId = 54;
        this.subWeapons[12].power = 75;
        this.subWeapons[12].arcing = true;
        this.subWeapons[12].speedX = 0;
        this.subWeapons[12].speedY = 0;
        this.subWeapons[12].piercing = true;
        this.subWeapons[12].lifetime = 2000;
        this.subWeapons[12].tinted = false;
        this.subWeapons[12].tintColor = 0;
        this.subWeapons[12].behavior = 4;
        this.subWeapons[12].persistent = false;
        this.subWeapons[12].mpCost = 0;
        this.subWeapons[12].amount = 1;
        this.subWeapons[13].imageId = 45;
        this.subWeapons[13].power = 100;
        this.subWeapons[13].arcing = false;
        this.subWeapons[13].speedX = this.moveStep / 8;
        this.subWeapons[13].speedY = 0;
        this.subWeapons[13].piercing = true;
        this.subWeapons[13].lifetime = 5000;
        this.subWeapons[13].tinted = false;
        this.subWeapons[13].tintColor = 0;
        this.subWeapons[13].behavior = 4;
        this.subWeapons[13].persistent = false;
        this.subWeapons[13].mpCost = 0;
        this.subWeapons[13].amount = 45;
    }

    /**
     * Starts a slide unless the lowered, widened box is blocked by tile type 19. Walking is
     * stopped first, even when the slide is then refused.
     */
    private void startKnockback() {
        if (this.attackPhase == 0 && this.state <= 5) {
            this.state = 28;
            this.animFrame = 12;
            this.lastActionTime = GameSystem.getTimerElapsed(1);
            super.layer = 0;
        }
        // The probe is the slide box made one pixel shorter and one pixel narrower. It extends
        // behind x when enabled is false.
        final Rect rect = new Rect(super.bounds);
        rect.y += this.moveStep * 2;
        rect.height -= this.moveStep * 2 + 1;
        rect.width += this.moveStep * 2 - 1;
        if (!super.enabled) {
            rect.x -= this.moveStep * 2;
        }
        if (this.game.level.isBlockedBy(rect, (byte)19)) {
            return;
        }
        // Slide speed starts at 1.25 moveStep, 20 for moveStep 16. The bounds change here is what
        // tick, onLanding and takeDamage undo when the slide ends.
        this.knockbackTimer = this.moveStep + this.moveStep / 4;
        this.knockbackStart = GameSystem.getTimerElapsed(1);
        this.state = 30;
        this.animFrame = 10;
        super.bounds.y += this.moveStep * 2;
        super.bounds.height -= this.moveStep * 2;
        super.bounds.width += this.moveStep * 2;
        this.pendingWhipTime = -1L;
        if (!super.enabled) {
            super.bounds.x -= this.moveStep * 2;
        }
    }
}
