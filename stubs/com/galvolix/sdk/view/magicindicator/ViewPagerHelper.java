/*
 * Stand-in for the tab strip library that the hall uses: not that library. Binds a MagicIndicator
 * to a ViewPager so that the selected tab follows the shown page.
 */
package com.galvolix.sdk.view.magicindicator;

import android.support.v4.view.ViewPager;

public class ViewPagerHelper {

	public static void bind(final MagicIndicator magicIndicator, ViewPager viewPager) {
		// Scroll offsets are not passed on, unlike the library's helper.
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				magicIndicator.onPageSelected(position);
			}
		});
		magicIndicator.onPageSelected(viewPager.getCurrentItem());
	}
}
