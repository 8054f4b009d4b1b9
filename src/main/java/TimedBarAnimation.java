import javax.microedition.lcdui.Graphics;

// special effect to show time bar
final class TimedBarAnimation {

	// animation state (0 = finished, 1 = countdown, 2 = drain)
    protected int state;

	// animation duration (ms)
    protected long duration;

	// extra time the full bar stays after the animation (ms)
    protected long fadeDuration;

	// start time (ms)
    protected long startTime;

	// color
    protected int color;

	// animation bounding rect
	protected Rect barBounds;

	// constructor
    public TimedBarAnimation() {
		state = 0;
    }

	// start an animation
	public final void startCountdown(Rect bounds, long duration, int color, long fadeDuration) {
        GameCanvas.labelsVisible = true;
		state = 1;
		this.duration = duration;
		this.fadeDuration = fadeDuration;
		this.color = color;
		barBounds = new Rect(bounds);
		startTime = GameSystem.getTimerElapsed(1);
	}
	public final void startDrain(Rect bounds, long duration, int color, long fadeDuration) {
		state = 2;
		this.duration = duration;
		this.fadeDuration = fadeDuration;
		this.color = color;
		barBounds = new Rect(bounds);
		startTime = GameSystem.getTimerElapsed(1);
	}

	// render the animation
	public final void paint(Graphics g) {
		// ignore if finished
		if(state == 0) return;

		// update animation state
		long elapsed;
		// Once elapsed passes duration plus fadeDuration the state drops to 0 here, so isFinished
		// only turns true after a paint call sees the timeout.
		if((elapsed = (GameSystem.getTimerElapsed(1) - startTime)) > duration + fadeDuration) {
			state = 0;
			return;
		}
		// can't be larger
		if(elapsed > duration) elapsed = duration;

		// percentage of done animation
		int percent = (int)(elapsed * 100 / duration);

		// set drawing width
		Rect barRect = new Rect(barBounds);
		// Each bar covers at most half the bounds, one growing from the left edge and one from the
		// right.
		barRect.width /= 2;
		if(state == 1) {
			// Countdown shrinks the bars from full to empty; drain grows them from empty to full.
			percent = 100 - percent;
		}
		barRect.width = (barRect.width * percent) / 100;

		// draw both bars
		g.setColor(color);
		g.fillRect(barRect.x, barRect.y, barRect.width, barRect.height);
		// Right-aligns the second bar so both meet in the middle when percent reaches 100.
		barRect.x = barBounds.x + barBounds.width - barRect.width;
		g.setColor(color);
		g.fillRect(barRect.x, barRect.y, barRect.width, barRect.height);
	}

	// returns whether the animation has finished
	public final boolean isFinished() {
		return (state == 0);
	}
}
