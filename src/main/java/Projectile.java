/*
 * A sprite that animates, moves and expires on a millisecond timer, with its motion chosen by the
 * behavior number: bobbing (1), an arc around its position (6), side-to-side swings (8 and its
 * mirrored twin 9), a particle burst on landing (7), and per-tick changes to layer or index (3, 5,
 * 10). The constructor fills the inherited widget fields and, for behavior 8, adds a twin to the
 * owning GameScreen. tick advances frames and motion until lifetime runs out, then hides the
 * sprite. startTime is shared by the lifetime check, isHarmless and resetStartTime.
 */
import javax.microedition.lcdui.Graphics;

// projectile, updates itself and is a combatant
final class Projectile extends Widget implements Combatant {
	
    /**
     * Picks the motion branch in tick; values with no branch there, such as 0 and 7, only animate
     * frames.
     */
    protected int behavior;
	
	// frame info
    protected int frameIndex;
    protected long frameDelay;
    protected int frameCount;
    protected long lastFrameTime;
    protected boolean loops;
	
	// sprite timing info
    protected int lifetime;
    protected long startTime;
    protected int harmlessTime;
	
	// sprite data
    protected Sprite sprite;
	
	// targeting info
    protected boolean trail;
    protected boolean hitsTerrain;
    protected int trailColor;
	
	// effect info
    protected int damage;
	
	// sprite status info
    public boolean friendly;
	/**
	 * Cleared when lifetime runs out or hide is called; after that render draws nothing and
	 * isHidden returns true.
	 */
	protected boolean visible2;
    protected boolean blocking;
	
    protected GameScreen owner;
	
    /**
     * Starting y, which is the centre of behavior 1's bobbing.
     */
    protected int originY;
	
    /**
     * Step unit for motion: per-tick moves are fractions of it, such as size/8 or size/2.
     */
    protected int size;
    protected int scale;
    /**
     * Set only for behavior 6: width holds the angle index (0 to 255), and x and y hold the
     * current arc displacement. For other behaviors it stays null.
     */
    protected Rect offset;

    /**
     * Direction flag for the back-and-forth motion of behaviors 1, 8 and 9.
     */
    protected boolean goingBack;
    /**
     * Sideways displacement built up by behaviors 8 and 9 and compared against size*2/3.
     */
    protected int drift;

	// constructor
    public Projectile(	int xPos, int yPos, int frameDelay, boolean loop, int depth, int index, boolean selected, boolean active,
						boolean direction, int lifetime, boolean targetEnemy, int targetType, int spriteID, int behavior, boolean pierce,
						int damage, GameScreen owner, int lifetimeActive, boolean blocks) {

		// initialize sprite positioning
		bounds.x = xPos;
		bounds.y = originY = yPos;
		
		// initialize  frame info
		this.frameDelay = frameDelay;
		this.loops = loop;
		
		// initialize  sprite depth
		if(direction) this.layer = depth; else this.layer = -depth;
		
		// initialize  sprite status
		this.index		= index;
		// Parameters are stored under other names: selected sets noGravity, active sets friendly,
		// direction sets enabled (facing right, and also the sign of layer), targetEnemy sets
		// trail, targetType sets trailColor, and pierce sets hitsTerrain.
		this.noGravity	= selected;
		this.friendly		= active;
		this.enabled		= direction;
		startTime		= GameSystem.getTimerElapsed(1);
		// Both times start equal, so the first frame step comes only after frameDelay ms.
		lastFrameTime	= startTime;
		visible2		= true;
		this.lifetime	= lifetime;
		harmlessTime		= lifetimeActive;
		
		// initialize  targeting info
		trail = targetEnemy;
		trailColor = targetType;
		this.owner = owner;
		
		// initialize  effect info
		this.behavior = behavior;
		this.goingBack = true;
		this.hitsTerrain = pierce;
		this.damage = damage;
		
		// initialize  sprite data
		sprite = GameSystem.getImage(spriteID);
		bounds.width	= sprite.getWidth();
		bounds.height	= sprite.getHeight();
		frameCount		= sprite.getFrameCount();

		// initialize  other stuff
		size = GameSystem.getImage(93).getHeight();
		this.scale = size;
		this.drift = 0;
		this.blocking = blocks;

		// behavior-specific initializations
		// initalize movement arc
		if(this.behavior == 6){
            offset	= new Rect();
            offset.width = 64;
            offset.height = 0;
            // Angle index 64 reads table entry 128 for x and entry 64 for y, each scaled by
            // scale/256.
            offset.x = sineTable[(offset.width + 64) % 256] * scale / 256;
            offset.y = sineTable[offset.width % 256] * scale / 256;
            
            bounds.y -= size;
        }
		
		// initialize  angled position
        if(this.behavior == 10)
			bounds.y -= size;

		
		// The twin uses behavior 9, so it spawns no further twin; it gets index+2, a harmless time
		// of 0 and no blocking.
		if(this.behavior == 8){
			// spawn a twin projectile that moves with behavior 9
			owner.addProjectile(new Projectile(xPos, yPos, frameDelay, loop, depth, index + 2, selected, active, direction,
											lifetime, targetEnemy, targetType, spriteID, 9, pierce, damage, owner, 0, false));
		}
	}

	// landing callback: spawns a burst of particles for behavior 7
	public final void onLanding() {
		if(behavior == 7){
			// Resetting startTime and setting lifetime to 1000 hides this projectile one second
			// after the burst. On the ground it is no longer moved, so it bursts once.
			onGround = true;
			layer = 0;
			startTime = GameSystem.getTimerElapsed(1);
			lifetime = 1000;
			// Each of the 30 passes adds two particles of image 85 at the bottom centre, 60 in
			// all. The first has depth within ±2·size and a lifetime of 2000 plus randomInt(1000,
			// 3000); the second has depth within ±size/4, index down to -3·size and a base
			// lifetime of 3000.
			for(int i = 0; i < 30; i++){
				Projectile particle = new Projectile(bounds.x + bounds.width/2, bounds.y + bounds.height - GameSystem.getImage(85).getHeight(), 80, true,
						GameSystem.randomInt(-size*2, size*2), GameSystem.randomInt(-size*2, 0), false, true, enabled, 2000 + GameSystem.randomInt(1000, 3000), false, 0,
						85, 0, true, damage, owner, 0, false);
				owner.addProjectile(particle);
				Projectile particle2 = new Projectile(bounds.x + bounds.width/2, bounds.y + bounds.height - GameSystem.getImage(85).getHeight(), 80, true,
						GameSystem.randomInt(-size/4, size/4), GameSystem.randomInt(-size*3, 0), false, true, enabled, 3000 + GameSystem.randomInt(1000, 3000), false, 0,
						85, 0, true, damage, owner, 0, false);
				owner.addProjectile(particle2);
			}
		}
	}
	
	// painting method
	public final void render(Graphics g, int x, int y) {
		if(visible2){
			// enabled picks the facing: the sprite is drawn as is when true and mirrored when
			// false.
			if(enabled)	sprite.draw		(g, x + getBounds().x, y + getBounds().y, frameIndex, Graphics.TOP | Graphics.LEFT);
			else	sprite.drawFlipped	(g, x + getBounds().x, y + getBounds().y, frameIndex, Graphics.TOP | Graphics.LEFT);
		}
	}

	// per-frame tick: updates the projectile
	public final void tick() {

		// current timer value
		long elapsed;
		// A lifetime of -1 never expires. Otherwise the projectile hides once more than lifetime
		// ms have passed since startTime, and this tick ends.
		if(((elapsed = GameSystem.getTimerElapsed(1)) - startTime > lifetime) && lifetime != -1) {
			visible2 = false;
			return;
		}

		// update frame index
		if((elapsed - lastFrameTime) > frameDelay){
			// Past the last frame, a looping sprite restarts at 0 and a one-shot sprite holds its
			// last frame.
			if(++frameIndex >= frameCount)
				if(loops)
					frameIndex = 0;
				else
					frameIndex = frameCount - 1;
			lastFrameTime = elapsed;
			
			// Behavior 5 changes layer only on frame steps, and only after a quarter of its
			// lifetime has passed.
			if(behavior == 5){
				if(elapsed - startTime > lifetime/4){
					if(enabled)
						layer -= size/8;
					else
						layer += size/8;
				}
			}
		}

		// bob up and down around the origin
		if(behavior == 1){
			// Moves 6 px per tick and turns once it is more than 10 px from originY; the tick that
			// turns returns early.
			if(goingBack){
				bounds.y -= 6;
				if(bounds.y < originY - 10){
					goingBack = false;
					return;
				}
			}else{
				bounds.y += 6;
				if(bounds.y > originY + 10){
					goingBack = true;
					return;
				}
			}
		} else if(behavior == 3){
			if(elapsed - startTime < lifetime/4){
				index -= size/8;
			}
		// move along a circular arc
		} else if(behavior == 6){
				offset.x = sineTable[(offset.width + 64) % 256] * scale / 256;
				offset.y = sineTable[offset.width % 256] * scale / 256;
				
				// With steps of 40 the angle goes 0, 40, ..., 240, and then 280 wraps to 0. Going
				// backwards, -40 wraps to 255, then 215, 175 and so on.
				if(enabled){
					offset.width += 40;
					if(offset.width >= 255) offset.width = 0;
				}else{
					offset.width -= 40;
					if(offset.width < 0) offset.width = 255;
				}
		} else if(behavior == 8){
			// Phases by age: before lifetime/8, index rises by 1 per tick; before lifetime/4, it
			// falls by 2 per tick; after that the sideways swing runs.
			if(elapsed - startTime < lifetime/8){
				index++;
				return;
			}
			if(elapsed - startTime < lifetime/4){
				index -= 2;
				return;
			}
			if(goingBack){
				// With size 16, each tick moves 8 px, so drift goes 8, then 16, and turns at 16 >
				// 10, which also flips the facing.
				bounds.x += size/2;
				drift += size/2;
				if(drift > size*2/3){
					goingBack = false;
					enabled = false;
					return;
				}
			}else{
				bounds.x -= size/2;
				drift -= size/2;
				if(drift < -size*2/3){
					goingBack = true;
					enabled = true;
					return;
				}
			}
		} else if(behavior == 9){
			// Same phases as behavior 8, but the swing starts leftward, so the pair from the
			// constructor mirror each other.
			if(elapsed - startTime < lifetime/8){
				index++;
				return;
			}
			if(elapsed - startTime < lifetime/4){
				index -= 2;
				return;
			}
			if(goingBack){
				bounds.x -= size/2;
				drift -= size/2;
				if(drift < -size*2/3){
					goingBack = false;
					enabled = true;
					return;
				}
			}else{
				bounds.x += size/2;
				drift += size/2;
				if(drift > size*2/3){
					goingBack = true;
					enabled = false;
					return;
				}
			}
		} else if(behavior == 10){
			// After a quarter of the lifetime, layer moves by size/8 per tick and index rises by
			// size/8. Index loses size/8 while layer is negative when facing right or positive
			// when facing left, and loses another size/8 after half the lifetime.
			if(elapsed - startTime > lifetime/4){
				if(enabled)
					layer -= size/8;
				else
					layer += size/8;
				index += size/8;
			}
			if((!enabled && layer > 0) || (enabled && layer < 0)) {
				index -= size/8;
			}
            if(elapsed - startTime > lifetime*2/4)
				index -= size/8;
		}
	}

	// user input methods
	public final void handlePointerDown	(boolean onWidget, Rect g, int key) { }
	public final void handlePointerUp	(boolean onWidget, Rect g, int key) { }
	
	public final void onWallHit() { }

	// returns whether the projectile is hidden
	public final boolean isHidden() {
		if(!visible2) return true;
		return false;
	}

	public final int getX() {
		return bounds.x;
	}

	public final int getY() {
		return bounds.y;
	}

	public final int getWidth() {
		return bounds.width;
	}

	public final boolean isFacingRight() {
		return enabled;
	}

	public final boolean hasTrail() {
		return trail;
	}

	public final int getTrailColor() {
		return trailColor;
	}

	/**
	 * Behavior 6 gets a shifted copy that includes the arc offset, which render also uses. All
	 * other behaviors get the live bounds object, so a caller's changes to it move the projectile.
	 */
	public final Rect getBounds() {
		if(behavior == 6){
			Rect r = new Rect(bounds);
			r.x += offset.x;
			r.y += offset.y;
			return r;
		}
		return bounds;
	}

	public final boolean hitsTerrain() {
		return hitsTerrain;
	}

	public final int getDamage() {
		return damage;
	}

	public final void resetStartTime() {
		// Restarting startTime also restarts the lifetime and harmless windows, which are both
		// measured from it.
		startTime = GameSystem.getTimerElapsed(1);
	}

	/**
	 * A positive value such as 500 makes the projectile harmless for the first 500 ms after
	 * startTime.
	 */
	public final boolean isHarmless() {
		// harmlessTime -1 means always harmless; 0 means never harmless.
		if((harmlessTime > 0 && GameSystem.getTimerElapsed(1) - startTime < harmlessTime) || harmlessTime == -1)
			return true;
		else
			return false;
	}

	public final void hide() {
		visible2 = false;
	}
	
	public final boolean isBlocking(){
		return blocking;
	}
}
