/*
 * Fills a grid of game tiles from a list of GalvoLix objects. setGameListDatas swaps the list and
 * refreshes the grid. getView sets a tile's icon, label and play count, reusing recycled tile
 * views. Layout, view and string ids are looked up by name through UIUtils.
 */
package com.galvolix.sdk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.sdk.GalvoLix;
import com.galvolix.sdk.utils.UIUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid adapter of the hall's game tiles. Each tile view carries its GalvoLix as its tag.
 */
public class GalvoLixListAdapter extends BaseAdapter {

	private Context mContext;
	/**
	 * Starts empty so getCount returns 0 before any data is set.
	 */
	private List<GalvoLix> mGames = new ArrayList<GalvoLix>();

	public GalvoLixListAdapter(Context context) {
		mContext = context;
	}

	public void setGameListDatas(List<GalvoLix> games) {
		// The caller's list is kept by reference, so later changes to it show only after another
		// notifyDataSetChanged.
		mGames = games;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mGames.size();
	}

	@Override
	public Object getItem(int position) {
		return mGames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(mContext).inflate(UIUtils.getLayoutId(mContext, "kk_game_list_icon_item"), parent, false);
			// Screen adaptation runs only on a fresh inflate, because a recycled view has already
			// been adapted.
			UIUtils.doLayoutScreenAdaptation(mContext, (ViewGroup) view);
		}
		GalvoLix game = mGames.get(position);
		view.setTag(game);

		ImageView icon = (ImageView) view.findViewById(UIUtils.getViewId(mContext, "id_image_game_icon"));
		// A null colour passes no display options to ImageLoader.
		ImageLoader.getInstance().displayImage(game.getIcon(), icon,
				game.getColor() == null ? null : UIUtils.getDisplayImageOptions(game.getColor()));

		TextView label = (TextView) view.findViewById(UIUtils.getViewId(mContext, "id_text_game_label"));
		label.setText(game.getLabel());
		TextView count = (TextView) view.findViewById(UIUtils.getViewId(mContext, "id_text_game_gaming_count"));
		// The play count fills the format argument of the named string resource.
		count.setText(mContext.getString(UIUtils.getStringId(mContext, "kk_single_game_gaming_count"), game.getPlayCount()));
		return view;
	}
}
