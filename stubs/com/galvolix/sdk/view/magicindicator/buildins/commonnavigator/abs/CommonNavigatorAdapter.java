/*
 * Stand-in for the tab strip library that the hall uses: not that library. Supplies the
 * navigator's titles and its indicator.
 */
package com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs;

import android.content.Context;

/**
 * No notifyDataSetChanged, unlike the library's adapter.
 */
public abstract class CommonNavigatorAdapter {

	public abstract int getCount();

	public abstract IPagerTitleView getTitleView(Context context, int index);

	public abstract IPagerIndicator getIndicator(Context context);
}
