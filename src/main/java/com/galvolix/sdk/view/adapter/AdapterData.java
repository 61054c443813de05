package com.galvolix.sdk.view.adapter;

import android.view.View;

/**
 * One page of the hall's pager: its tab title and its view.
 */
public class AdapterData {
	public String title;
	/**
	 * The pager adds this same instance, so it must have no other parent.
	 */
	public View view;

	public AdapterData(String title, View view) {
		this.title = title;
		this.view = view;
	}
}
