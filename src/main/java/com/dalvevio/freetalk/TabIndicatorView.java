/*
 * Draws a tab strip's selection underline beneath its child tab views, plus a border along the
 * full bottom edge. setScrollPosition stores the current tab and the scroll fraction toward the
 * next tab, and onDraw slides and colour-blends the underline between those two tabs. Colours come
 * from a custom SlidingTabLayout.TabColorizer when one is set, and otherwise from a built-in
 * colorizer that cycles through an array.
 */
package com.dalvevio.freetalk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

class TabIndicatorView extends LinearLayout {
	private final int bottomBorderThickness;
	private final Paint borderPaint;

	private final int selectedIndicatorThickness;
	private final Paint indicatorPaint;

	private SlidingTabLayout.TabColorizer customColorizer;
	private final SimpleTabColorizer defaultColorizer;

	private final int dividerColor;

	private int selectedPosition;
	private float positionOffset;

	TabIndicatorView(Context context) {
		this(context, null);
	}

	TabIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A LinearLayout skips onDraw by default, so this call is needed for the underline to be
		// drawn at all.
		setWillNotDraw(false);

		final float density = getResources().getDisplayMetrics().density;

		TypedValue outValue = new TypedValue();
		context.getTheme().resolveAttribute(android.R.attr.colorForeground, outValue, true);
		final int themeForegroundColor = outValue.data;

		// The theme's foreground colour with a fixed alpha, used for the bottom border.
		dividerColor = modulateAlpha(themeForegroundColor, (byte)0x26);

		defaultColorizer = new SimpleTabColorizer();
		defaultColorizer.setIndicatorColors(0xFF33B5E5);

		// A thickness of 0 makes the border rectangle zero pixels tall.
		bottomBorderThickness = (int) (0 * density);
		borderPaint = new Paint();
		borderPaint.setColor(dividerColor);

		// 3 dp converted to pixels; for example, density 2.0 gives 6 px.
		selectedIndicatorThickness = (int) (3 * density);
		indicatorPaint = new Paint();
	}

	private static int modulateAlpha(int color, byte alpha) {
		return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
	}

	/**
	 * ratio weights color1. For example, ratio 0.25 on red values 200 and 0 gives 50. Alpha is
	 * dropped, and the result is opaque.
	 */
	private static int blendColors(int color1, int color2, float ratio) {
		final float inverseRatio = 1f - ratio;
		float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
		float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
		float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
		return Color.rgb((int) r, (int) g, (int) b);
	}

	void setScrollPosition(int position, float positionOffset) {
		selectedPosition = position;
		this.positionOffset = positionOffset;
		invalidate();
	}

	void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
		customColorizer = customTabColorizer;
		invalidate();
	}

	void setSelectedIndicatorColors(int... colors) {
		// Make sure that the custom colorizer is removed
		customColorizer = null;
		defaultColorizer.setIndicatorColors(colors);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int childCount = getChildCount();
		final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

		// Thick colored underline below the current selection
		if (childCount > 0) {
			// selectedPosition must be a valid child index.
			View selectedTitle = getChildAt(selectedPosition);
			int left = selectedTitle.getLeft();
			int right = selectedTitle.getRight();
			int color = tabColorizer.getIndicatorColor(selectedPosition);

			// Example: the current tab spans 100 to 200, the next spans 200 to 320, and the offset
			// is 0.5. That gives left 150 and right 260, so the underline sits halfway across.
			if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
				int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
				if (color != nextColor) {
					// The next tab's colour gains weight as the offset grows.
					color = blendColors(nextColor, color, positionOffset);
				}

				// Draw the selection partway between the tabs
				View nextTitle = getChildAt(selectedPosition + 1);
				left = (int) (positionOffset * nextTitle.getLeft() +
						(1.0f - positionOffset) * left);
				right = (int) (positionOffset * nextTitle.getRight() +
						(1.0f - positionOffset) * right);
			}

			indicatorPaint.setColor(color);

			canvas.drawRect(left, height - selectedIndicatorThickness, right,
					height, indicatorPaint);
		}

		// Underline along the entire bottom edge
		canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, borderPaint);
	}

	private static class SimpleTabColorizer implements SlidingTabLayout.TabColorizer {
		private int[] indicatorColors;

		@Override
		public final int getIndicatorColor(int position) {
			// Wraps around the array, so fewer colours than tabs repeat; with 2 colours, tab 3
			// gets index 1.
			return indicatorColors[position % indicatorColors.length];
		}

		void setIndicatorColors(int... colors) {
			indicatorColors = colors;
		}
	}
}
