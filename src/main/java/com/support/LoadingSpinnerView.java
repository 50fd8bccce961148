/*
 * Draws an animated spinner drawable in the theme colour across the whole view, running the
 * animation only while the view is visible.
 */
package com.support;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.dorverex.R;

public class LoadingSpinnerView extends View {

	public LoadingSpinnerView(Context c) {
		this(c, null);
	}

	public LoadingSpinnerView(Context c, AttributeSet attributes) {
		this(c, attributes, 0);
	}

	public LoadingSpinnerView(Context c, AttributeSet attributes, int defStyle) {
		super(c, attributes, defStyle);
		int lineColor = getResources().getColor(R.color.theme_color);
		spinner = new SpinnerDrawable(lineColor, 10.0F);
		// With this view as its callback, the drawable's invalidations redraw this view, and
		// verifyDrawable below must accept the drawable for that to work.
		spinner.setCallback(this);
		if (getVisibility() == VISIBLE)
			spinner.start();
	}

	@Override
	public void draw(Canvas c) {
		super.draw(c);
		spinner.draw(c);
	}

	@Override
	protected void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		spinner.setBounds(0, 0, w, h);
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// The field is assigned only after the superclass constructor returns, so a visibility
		// call made during it finds null.
		if (spinner == null)
			return;
		if (visibility == VISIBLE)
			spinner.start();
		else
			spinner.stop();
	}

	@Override
	protected boolean verifyDrawable(Drawable who) {
		return (who == spinner) || super.verifyDrawable(who);
	}

	private SpinnerDrawable spinner;

}
