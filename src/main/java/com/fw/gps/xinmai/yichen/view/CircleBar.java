/*
 * Holds two numbers, max and progress, and redraws from them. setMax replaces the ceiling at once,
 * while animateProgress moves progress through a ValueAnimator that invalidates on every frame.
 * All geometry is worked out again in onDraw from the current size.
 */
package com.fw.gps.xinmai.yichen.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Ring gauge: a grey track and a green arc from the top, clockwise, for progress out of max.
 * animateProgress runs the arc from empty to the given value.
 */
public class CircleBar extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF ring = new RectF();
	private double max = 100;
	private double progress;

	public CircleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setMax(double max) {
		this.max = max;
		invalidate();
	}

	/**
	 * The arc always restarts from zero, whatever was shown before; duration is in milliseconds,
	 * and the target is narrowed to float.
	 */
	public void animateProgress(double target, int duration) {
		ValueAnimator animator = ValueAnimator.ofFloat(0f, (float) target);
		animator.setDuration(duration);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The stroke is a tenth of the shorter side, and the radius leaves half a stroke at each
		// edge. For a 200x100 view, stroke is 10 and radius is 45, so the ring spans 55..145 by
		// 5..95 and its outer edge just touches the view.
		float stroke = Math.min(getWidth(), getHeight()) / 10f;
		float radius = (Math.min(getWidth(), getHeight()) - stroke) / 2;
		ring.set(getWidth() / 2f - radius, getHeight() / 2f - radius, getWidth() / 2f + radius, getHeight() / 2f + radius);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(ring, 0, 360, false, paint);
		paint.setColor(Color.rgb(0x2e, 0x9e, 0x4f));
		// Clamped to 0..1, and zero when max is not positive; progress 30 of max 120 gives 0.25, a
		// 90-degree sweep from twelve to three o'clock.
		double share = max > 0 ? Math.max(0, Math.min(1, progress / max)) : 0;
		canvas.drawArc(ring, -90, (float) (360 * share), false, paint);
	}
}
