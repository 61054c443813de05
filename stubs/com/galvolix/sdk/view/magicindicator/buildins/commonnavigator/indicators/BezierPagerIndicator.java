/*
 * Stand-in for the tab strip library that the hall uses: not that library. Draws a dot at the
 * bottom centre of the selected tab's slot.
 */
package com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class BezierPagerIndicator extends View implements IPagerIndicator {

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int mPosition;
	private int mCount;

	public BezierPagerIndicator(Context context) {
		super(context);
		mPaint.setColor(Color.parseColor("#FF6D00"));
	}

	@Override
	public void onPageSelected(int position, int count) {
		mPosition = position;
		mCount = count;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mCount <= 0) {
			return;
		}
		float slot = getWidth() / (float) mCount;
		float radius = getHeight() / 12f;
		// A fixed dot; the library's indicator follows scrolling.
		canvas.drawCircle(slot * (mPosition + 0.5f), getHeight() - radius * 2, radius, mPaint);
	}
}
