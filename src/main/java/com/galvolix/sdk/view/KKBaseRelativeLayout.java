/*
 * Abstract base that builds its content in the constructor. It asks the subclass for a view group,
 * scales that group's descendants to the screen through UIUtils.doLayoutScreenAdaptation, and adds
 * the group as a child. The find helpers turn resource names into ids at run time.
 */
package com.galvolix.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.galvolix.sdk.utils.UIUtils;

public abstract class KKBaseRelativeLayout extends RelativeLayout {

	public KKBaseRelativeLayout(Context context) {
		this(context, null);
	}

	public KKBaseRelativeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public KKBaseRelativeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// This runs inside the superclass constructor, before subclass field initializers, so
		// getLayoutView must not rely on them. A null result adds nothing.
		ViewGroup layout = getLayoutView();
		if (layout != null) {
			UIUtils.doLayoutScreenAdaptation(getContext(), layout);
			addView(layout);
		}
	}

	public abstract ViewGroup getLayoutView();

	public int findLayoutId(String name) {
		return UIUtils.getLayoutId(getContext(), name);
	}

	public View findViewById(String name) {
		return findViewById(findViewId(name));
	}

	public int findStringId(String name) {
		return UIUtils.getStringId(getContext(), name);
	}

	public int findViewId(String name) {
		return UIUtils.getViewId(getContext(), name);
	}

	public int findDrawableId(String name) {
		return UIUtils.getDrawableId(getContext(), name);
	}
}
