/*
 * Stand-in for the tab strip library that the hall uses: not that library. The mark under the
 * selected tab.
 */
package com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs;

public interface IPagerIndicator {

	void onPageSelected(int position, int count);
}
