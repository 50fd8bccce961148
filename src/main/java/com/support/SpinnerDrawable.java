/*
 * Draws a 270-degree arc that rotates by rescheduling itself through the drawable's callback about
 * every 16 ms while running. start queues the first frame. run advances the angle, redraws and
 * queues the next frame, and stop removes any queued frame. Scheduling goes through the Drawable
 * callback, so the arc only turns once the drawable is attached to a view.
 */
package com.support;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

/**
 * A ring with a gap that turns while started.
 */
public class SpinnerDrawable extends Drawable implements Animatable, Runnable {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF oval = new RectF();
	private float angle;
	private boolean running;

	public SpinnerDrawable(int color, float width) {
		paint.setColor(color);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(width);
		paint.setStrokeCap(Paint.Cap.ROUND);
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// Insetting by half the stroke width keeps the whole stroke inside the bounds. A 10-pixel
		// stroke in bounds 0..100 centres the arc on 5..95.
		float inset = paint.getStrokeWidth() / 2;
		oval.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
		canvas.drawArc(oval, angle, 270, false, paint);
	}

	@Override
	public void start() {
		// The guard keeps a second start from queuing a second chain of frames, which would double
		// the speed.
		if (!running) {
			running = true;
			scheduleSelf(this, SystemClock.uptimeMillis() + 16);
		}
	}

	@Override
	public void stop() {
		running = false;
		unscheduleSelf(this);
	}

	@Override
	public boolean isRunning() {
		return running;
	}

	@Override
	public void run() {
		// Ten degrees per frame of about 16 ms makes one full turn in 36 frames, roughly 0.6 s.
		angle = (angle + 10) % 360;
		invalidateSelf();
		// Checking running here ends the chain after stop, even if a frame was already queued.
		if (running)
			scheduleSelf(this, SystemClock.uptimeMillis() + 16);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
	}

	@Override
	public int getOpacity() {
		// Translucent because the arc covers only part of its bounds.
		return PixelFormat.TRANSLUCENT;
	}
}
