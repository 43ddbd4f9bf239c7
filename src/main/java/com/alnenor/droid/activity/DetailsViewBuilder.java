package com.alnenor.droid.activity;

import android.content.Context;

import com.alnenor.droid.util.A;

/**
 * Reads the default detail view schema from the assets.
 */
@SuppressWarnings("nls")
public enum DetailsViewBuilder {
	/**
	 * Single instance; init only reads the default schema asset.
	 */
	INSTANCE;
	
	public void init(Context c) {
		A.readAssetText(c, "DetailViewSchema-Default.json"); 
	}
}
