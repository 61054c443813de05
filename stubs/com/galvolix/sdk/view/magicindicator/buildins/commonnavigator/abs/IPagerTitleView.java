/*
 * Stand-in for the tab strip library that the hall uses: not that library. A tab title view.
 */
package com.galvolix.sdk.view.magicindicator.buildins.commonnavigator.abs;

public interface IPagerTitleView {

	void onSelected(int index, int totalCount);

	void onDeselected(int index, int totalCount);
}
