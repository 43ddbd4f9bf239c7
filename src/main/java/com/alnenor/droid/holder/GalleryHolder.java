/*
 * Holds the widgets of a picture gallery screen: a switcher with gallery and grid views, left and
 * right buttons, a position label, a see-all button, and the header and footer. All are set once
 * in the public constructor from the activity's ids.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;

public class GalleryHolder {

	public View header;
	public View footer;
	public ImageButton buttonLeft;
	public ImageButton buttonRight;
	public TextView position;
	public Button buttonSeeAll;
	public ViewSwitcher switcher;
	public Gallery gallery;
	public GridView gridview;
	public GalleryHolder(Activity root){
		position = A.fromId(root, R.id.label_position);
		buttonSeeAll= A.fromId(root, R.id.button_see_all);
		switcher = A.fromId(root, R.id.switcher);
		gallery = A.fromId(root, R.id.picture_gallery);
		gridview = A.fromId(root, R.id.gridview);
		buttonLeft = A.fromId(root, R.id.button_left);
		buttonRight = A.fromId(root, R.id.button_right);
		header = root.findViewById(R.id.header);
		footer = root.findViewById(R.id.footer);
	}
	
	public void showHeaderAndFooter(){
		header.setVisibility(View.VISIBLE);
		footer.setVisibility(View.VISIBLE);
		buttonSeeAll.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Unlike showHeaderAndFooter, this leaves the header's visibility unchanged and hides only the
	 * see-all button and the footer.
	 */
	public void hideHeaderAndFooter(){
		buttonSeeAll.setVisibility(View.GONE);
		footer.setVisibility(View.GONE);
	}

}
