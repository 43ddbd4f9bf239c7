/*
 * Gathers an activity's search field and its two sort radio buttons into public fields, cast to
 * their widget types.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;

public class BookmarksHolder {
	
	public EditText search;
	public RadioButton sortAlpha;
	public RadioButton sortType;
	
	public static BookmarksHolder fromActivity(Activity root) {
		return new BookmarksHolder(root);
	}
	
	private BookmarksHolder(Activity root) {
		this.search = (EditText) A.fromId(root, R.id.search);
		this.sortAlpha = (RadioButton) A.fromId(root, R.id.list_alpha);
		this.sortType = (RadioButton) A.fromId(root, R.id.list_type);
	}

}
