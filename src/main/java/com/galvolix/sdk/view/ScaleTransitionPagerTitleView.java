/*
 * Pager tab title that sets its scale to 1 when its tab is selected and to 0.75 when deselected,
 * each after the base title view has handled the event.
 */
package com.galvolix.sdk.view;

import android.content.Context;

import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Tab title that is shown full size when selected and smaller otherwise.
 */
public class ScaleTransitionPagerTitleView extends SimplePagerTitleView {

	private static final float MIN_SCALE = 0.75f;

	public ScaleTransitionPagerTitleView(Context context) {
		super(context);
	}

	@Override
	public void onSelected(int index, int totalCount) {
		super.onSelected(index, totalCount);
		setScaleX(1.0f);
		setScaleY(1.0f);
	}

	@Override
	public void onDeselected(int index, int totalCount) {
		super.onDeselected(index, totalCount);
		setScaleX(MIN_SCALE);
		setScaleY(MIN_SCALE);
	}
}
