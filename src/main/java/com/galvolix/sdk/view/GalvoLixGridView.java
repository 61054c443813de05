/*
 * A GridView that only forwards its three constructors to the platform's, so it lays out and
 * behaves like a plain GridView.
 */
package com.galvolix.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

public class GalvoLixGridView extends GridView {

	public GalvoLixGridView(Context context) {
		this(context, null);
	}

	public GalvoLixGridView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GalvoLixGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

}
