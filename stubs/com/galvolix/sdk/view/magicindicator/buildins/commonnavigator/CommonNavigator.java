/*
 * Stand-in for the tab strip library that the hall uses: not that library. Shows one title view
 * per adapter item in a row, with the adapter's indicator under them, and marks the selected one.
 */
package com.galvolix.sdk.view.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class CommonNavigator extends FrameLayout {

	private LinearLayout mTitleContainer;
	private IPagerIndicator mIndicator;
	private int mCount;

	public CommonNavigator(Context context) {
		super(context);
	}

	/**
	 * Unlike the library's navigator, which keeps the adapter and rebuilds on its data changes,
	 * this stub reads the adapter once here and builds titles and indicator immediately.
	 */
	public void setAdapter(CommonNavigatorAdapter adapter) {
		removeAllViews();
		mCount = adapter.getCount();
		mIndicator = adapter.getIndicator(getContext());
		if (mIndicator instanceof View) {
			addView((View) mIndicator, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}
		mTitleContainer = new LinearLayout(getContext());
		mTitleContainer.setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < mCount; i++) {
			IPagerTitleView title = adapter.getTitleView(getContext(), i);
			mTitleContainer.addView((View) title, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		addView(mTitleContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		onPageSelected(0);
	}

	public void onPageSelected(int position) {
		if (mTitleContainer == null || position < 0 || position >= mCount) {
			return;
		}
		for (int i = 0; i < mCount; i++) {
			IPagerTitleView title = (IPagerTitleView) mTitleContainer.getChildAt(i);
			if (i == position) {
				title.onSelected(i, mCount);
			} else {
				title.onDeselected(i, mCount);
			}
		}
		if (mIndicator != null) {
			mIndicator.onPageSelected(position, mCount);
		}
	}
}
