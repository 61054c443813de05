/*
 * Pager adapter over a fixed list of prebuilt views. Each page adds its AdapterData view to the
 * pager and removes it when the pager drops the page. The view itself serves as the page key, so
 * isViewFromObject only compares identity.
 */
package com.galvolix.sdk.view.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter that shows the view of each AdapterData as one page.
 */
public class GalvoLixMainAdapter extends PagerAdapter {

	private List<AdapterData> mDatas;

	public GalvoLixMainAdapter(List<AdapterData> datas) {
		mDatas = datas;
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mDatas.get(position).view;
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}
}
