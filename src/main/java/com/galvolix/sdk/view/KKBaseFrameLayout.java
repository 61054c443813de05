package com.galvolix.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.galvolix.sdk.GalvoLix;
import com.galvolix.sdk.utils.ExtUtils;
import com.galvolix.sdk.utils.UIUtils;

public class KKBaseFrameLayout extends FrameLayout {
	
	public KKBaseFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	public KKBaseFrameLayout(Context context, AttributeSet attrs){
		super(context, attrs);
	}
	
	public KKBaseFrameLayout(Context context){
		super(context);
	}
	
	public int findLayoutId(String name){
		return UIUtils.getLayoutId(getContext(), name);
	}
	
	/**
	 * Resolves the id by name at runtime. An unknown name resolves to 0.
	 */
	public View findViewById(String name){
		return findViewById(findViewId(name));
	}
	
	public int findStringId(String name) {
		return UIUtils.getStringId(getContext(), name);
	}
	
	public int findViewId(String name) {
		return UIUtils.getViewId(getContext(), name);
	}
	
	public int findDrawableId(String name){
		return UIUtils.getDrawableId(getContext(), name);
	}
	
	/**
	 * The view's tag must be a GalvoLix, or the cast throws. Returns true when id 0 opened the
	 * game's URL, or when id is -1. Any other id returns false and is left to the caller.
	 */
	protected final boolean checkItem(View view) {
		GalvoLix galvolix = (GalvoLix) view.getTag();
		long gId = galvolix.getId();

		boolean status = false;
		if (gId == GalvoLix.MORE_ID) {
			// id 为 0 时直接打开其URL
			ExtUtils.invokeExt(getContext(), galvolix.getUrl());
			status = true;
		} else if (gId == GalvoLix.VIEW_ID) {
			status = true;
		}
		return status;
	}
}
