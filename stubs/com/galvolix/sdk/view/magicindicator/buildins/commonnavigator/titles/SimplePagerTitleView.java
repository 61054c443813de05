/*
 * Stand-in for the tab strip library that the hall uses: not that library. A tab title that takes
 * its selected colour when selected and its normal colour otherwise.
 */
package com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.titles;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class SimplePagerTitleView extends TextView implements IPagerTitleView {

	private int mNormalColor;
	private int mSelectedColor;

	public SimplePagerTitleView(Context context) {
		super(context);
		setGravity(Gravity.CENTER);
	}

	public void setNormalColor(int normalColor) {
		mNormalColor = normalColor;
	}

	public void setSelectedColor(int selectedColor) {
		mSelectedColor = selectedColor;
	}

	@Override
	public void onSelected(int index, int totalCount) {
		setTextColor(mSelectedColor);
	}

	@Override
	public void onDeselected(int index, int totalCount) {
		setTextColor(mNormalColor);
	}
}
