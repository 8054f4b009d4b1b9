/*
 * The add methods build the scene as a list of steps and a list of texts, and each add pushes
 * endTime out to the last moment anything covers. update runs the actor and camera steps, sends
 * the actor's keys, picks the subtitle and ends the scene, while paint draws the tiles and then
 * layers 0 to maxLayer with the actor and the active sprite and image steps. Both compute step
 * positions into the shared pos array through position, reading it right after each call.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Plays a cut scene over a level: timed steps move the actor, sprites, images and the camera, and
 * timed texts fill a subtitle box at the bottom of the screen. Times are milliseconds on timer 1
 * from construction. When the last step and text are over, the owner changes to endState; key 7
 * skips to skipState if the scene is skippable.
 */
final class Game implements Screen {
   /**
    * Phase codes kept in AnimPlayer.phase: update acts on ACTOR and CAMERA steps, paint draws
    * SPRITE and IMAGE steps.
    */
   private static final int ACTOR = 0;
   private static final int SPRITE = 1;
   private static final int IMAGE = 2;
   private static final int CAMERA = 3;

   private GameScreen owner;
   private Stage map;
   private String endState;
   private String skipState;
   private boolean skippable;
   private ScrollableText layout;
   private long startTime;
   /**
    * The latest t1 + hold of any step and the latest text time; update ends the scene once now()
    * passes it.
    */
   private long endTime = 0L;
   private Vector steps = new Vector();
   private Vector textTimes = new Vector();
   private Vector texts = new Vector();
   /**
    * Index into texts now shown in layout; it starts at -1, the same value update starts current
    * at, so no text is set before the first text's time.
    */
   private int shownText = -1;
   /**
    * Each addActorStep overwrites actor and actorLayer, so the last actor step decides where paint
    * draws the actor.
    */
   private Widget actor;
   private int actorLayer;
   /**
    * Highest layer of any non-camera step; camera steps keep their mode in the same slot, so they
    * never raise it.
    */
   private int maxLayer = 0;
   /**
    * Shared output of position; every caller reads it straight after the call, before the next
    * step overwrites it.
    */
   private int[] pos = new int[2];

   Game(GameScreen owner, Stage map, String endState, String skipState, boolean unused, Font font, boolean skippable) {
      this.owner = owner;
      this.map = map;
      this.endState = endState;
      this.skipState = skipState;
      this.skippable = skippable;
      // The subtitle box spans the bottom of the screen and holds two lines.
      Rect screen = GameSystem.getScreenBounds();
      // Two lines of font height plus 2 each: a font height of 12 gives 28 pixels, so the box's
      // top is 28 above the screen's bottom.
      int height = 2 * (font.getHeight() + 2);
      this.layout = new ScrollableText(new Rect(screen.x, screen.y + screen.height - height, screen.width, height), 0x00ff00ff, 0, font);
      // Time origin of the scene; now() subtracts it, so every step and text time counts from
      // construction.
      this.startTime = GameSystem.getTimerElapsed(1);
      if (skippable)
         GameSystem.setRightLabel("SKIP");
   }

   /**
    * hold keeps a step active after it reaches its end values; t0 1000, t1 3000 and hold 500 give
    * duration 2000, activity from 1000 to 3500 and endTime at least 3500.
    */
   private AnimPlayer addStep(int phase, long t0, long t1, long hold, int layer, int x0, int y0, int x1, int y1) {
      AnimPlayer step = new AnimPlayer(this);
      step.phase = phase;
      step.startTime = t0;
      step.duration = t1 - t0;
      step.lastTime = hold;
      step.mode = layer;
      step.startValues[0] = x0;
      step.startValues[1] = y0;
      step.endValues[0] = x1;
      step.endValues[1] = y1;
      steps.addElement(step);
      if (t1 + hold > endTime)
         endTime = t1 + hold;
      if (phase != CAMERA && layer > maxLayer)
         maxLayer = layer;
      return step;
   }

   void addActorStep(long t0, long t1, long hold, int layer, int x0, int y0, int x1, int y1, Widget actor, int key, boolean pressed, boolean facingRight) {
      // The AnimState fields carry the step's data: frame the key to send, visible whether it is
      // pressed, looping the widget's enabled value, and finished whether the key has gone out.
      AnimState state = addStep(ACTOR, t0, t1, hold, layer, x0, y0, x1, y1).frameState;
      state.sprite = actor;
      state.frame = key;
      state.visible = pressed;
      state.looping = facingRight;
      state.finished = false;
      this.actor = actor;
      this.actorLayer = layer;
   }

   void addSpriteStep(long t0, long t1, long hold, int layer, int x0, int y0, int x1, int y1, int imageId, int frameCount, int firstFrame, int frameDelayMs, boolean mirrored) {
      // The Snapshot fields carry the sprite's data: level the image id, unlocked the mirroring,
      // count the frame count, max the first frame and timestamp the milliseconds per frame.
      Snapshot sprite = addStep(SPRITE, t0, t1, hold, layer, x0, y0, x1, y1).timer;
      sprite.level = imageId;
      sprite.unlocked = mirrored;
      sprite.count = frameCount;
      sprite.max = firstFrame;
      sprite.timestamp = frameDelayMs;
   }

   void addImageStep(long t0, long t1, long hold, int layer, int x0, int y0, int x1, int y1, int imageId, boolean mirrored) {
      AnimRenderer image = addStep(IMAGE, t0, t1, hold, layer, x0, y0, x1, y1).renderer;
      image.imageId = imageId;
      image.mirrored = mirrored;
   }

   void addCameraStep(long t0, long t1, long hold, int mode, int x0, int y0, int x1, int y1) {
      addStep(CAMERA, t0, t1, hold, mode, x0, y0, x1, y1);
   }

   /**
    * Texts may come in any time order, since update chooses by time and not by position.
    */
   void addText(long t, String text) {
      textTimes.addElement(new Long(t));
      texts.addElement(text);
      if (t > endTime)
         endTime = t;
   }

   ScrollableText getLayout() {
      return layout;
   }

   private long now() {
      return GameSystem.getTimerElapsed(1) - startTime;
   }

   private static boolean isActive(AnimPlayer step, long t) {
      // Both ends are inclusive, and the hold keeps the step active at its end values.
      return t >= step.startTime && t <= step.startTime + step.duration + step.lastTime;
   }

   /**
    * Moves linearly from the start to the end values over duration, then stays at the end values.
    */
   private void position(AnimPlayer step, long t) {
      // Callers check isActive first, so elapsed is not negative; start (0,0), end (100,40),
      // duration 2000 and elapsed 500 give (25,10), the product being a long before the int cast.
      long elapsed = t - step.startTime;
      for (int i = 0; i < 2; i++) {
         if (elapsed >= step.duration)
            pos[i] = step.endValues[i];
         else
            pos[i] = step.startValues[i] + (int) ((step.endValues[i] - step.startValues[i]) * elapsed / step.duration);
      }
   }

   public void paint(Graphics g) {
      long t = now();
      // Tiles and entities go inside the map's clip; the subtitle box is painted after popClip,
      // outside it.
      map.pushClip(g);
      map.drawTiles(g);
      // Higher layers paint over lower ones, and within its layer the actor goes first, under that
      // layer's sprites and images.
      for (int layer = 0; layer <= maxLayer; layer++) {
         if (actor != null && layer == actorLayer)
            map.drawEntity(g, actor, true);
         for (int i = 0; i < steps.size(); i++) {
            AnimPlayer step = (AnimPlayer) steps.elementAt(i);
            if (step.mode != layer || !isActive(step, t))
               continue;
            if (step.phase == SPRITE) {
               position(step, t);
               // First frame 4, 3 frames, 100 ms a frame and 250 ms in give 4 + (2 % 3) = 6, then
               // the cycle repeats from 4.
               int frame = step.timer.max + (int) ((t - step.startTime) / step.timer.timestamp % step.timer.count);
               map.drawAnimation(g, pos[0], pos[1], GameSystem.getImage(step.timer.level), frame, true, step.timer.unlocked);
            } else if (step.phase == IMAGE) {
               position(step, t);
               map.drawAnimation(g, pos[0], pos[1], GameSystem.getImage(step.renderer.imageId), 0, true, step.renderer.mirrored);
            }
         }
      }
      map.popClip(g);
      if (layout.hasText())
         layout.paint(g);
   }

   public void update() {
      long t = now();
      for (int i = 0; i < steps.size(); i++) {
         AnimPlayer step = (AnimPlayer) steps.elementAt(i);
         if (step.phase == ACTOR) {
            AnimState state = step.frameState;
            // The key goes out once, when the step starts; -69 means no key.
            if (!state.finished && t >= step.startTime) {
               state.finished = true;
               if (state.frame != -69)
                  ((Player2) state.sprite).handleKey(state.frame, state.visible);
            }
            // Outside its active window the widget keeps the last position and enabled value a
            // step gave it.
            if (isActive(step, t)) {
               position(step, t);
               state.sprite.enabled = state.looping;
               state.sprite.bounds.x = pos[0];
               state.sprite.bounds.y = pos[1];
            }
         } else if (step.phase == CAMERA && isActive(step, t)) {
            position(step, t);
            // When camera steps overlap, the one added later recentres last and wins.
            map.centerOn(pos[0], pos[1]);
         }
      }
      // The actor ticks every update, whether or not any of its steps is active.
      if (actor != null)
         actor.tick();
      int current = -1;
      long currentTime = -1L;
      // Picks the latest time not after now, and >= lets the later-added text win a tie: times 0,
      // 2000 and 2000 at t 2500 pick index 2.
      for (int i = 0; i < textTimes.size(); i++) {
         long textTime = ((Long) textTimes.elementAt(i)).longValue();
         if (textTime <= t && textTime >= currentTime) {
            current = i;
            currentTime = textTime;
         }
      }
      // setText runs only when the choice changes, not every frame.
      if (current != shownText) {
         shownText = current;
         layout.setText((String) texts.elementAt(current));
      }
      if (t > endTime)
         owner.changeState(endState);
   }

   public boolean onKeyPressed(int key) {
      // Only key 7 in a skippable scene is taken; every other key returns false.
      if (skippable && key == 7) {
         owner.changeState(skipState);
         return true;
      }
      return false;
   }

   /**
    * Releases, visibility changes and destruction need nothing here, and setOwner ignores its
    * argument because the constructor already got the GameScreen owner.
    */
   public boolean onKeyReleased(int key) {
      return false;
   }

   public void onHide() {
   }

   public void onShow() {
   }

   public void onDestroy() {
   }

   public void setOwner(GameCore owner) {
   }
}
