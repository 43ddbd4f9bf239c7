/*
 * Holds the widgets of a nomination form: nominee chooser and picture, contest and campaign
 * fields, submit and write-in buttons, a login warning, and a title. Instances come from
 * fromActivity, and the two helpers only change visibility, skipping any widget the layout lacks.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.ui.BarzImageView;
import com.alnenor.droid.util.A;

public class MakeNominationHolder {

	public Button chooseNominee;
	public TextView address;
	public BarzImageView picture;
	public TextView chooseContest;
	public TextView chooseCampaign;
	public Button submit;
	public Button writeIn;
	public TextView orTextView;
	public TextView loginWarning;
	/**
	 * Private, so it can only be revealed through showChosenNominee. Nothing in this class hides
	 * it again.
	 */
	private ViewGroup nomineeWrapper;
	public TextView title;
	public View horizontalSeparator;

	public static MakeNominationHolder fromActivity(Activity root) {
		return new MakeNominationHolder(root);
	}

	private MakeNominationHolder(Activity root) {
		chooseNominee = A.fromId(root, R.id.choose_nominee);
		address = A.fromId(root, R.id.address);
		picture = A.fromId(root, R.id.nominee_image);
		chooseContest = A.fromId(root, R.id.contest);
		chooseCampaign = A.fromId(root, R.id.campaign);
		submit = A.fromId(root, R.id.submit);
		writeIn = A.fromId(root, R.id.write_in);
		orTextView = A.fromId(root, R.id.orTextView);
		loginWarning = A.fromId(root, R.id.loggedout_warning);
		nomineeWrapper = A.fromId(root, R.id.chosen_nominee_wrapper);
		title = A.fromId(root, R.id.title);
		horizontalSeparator = A.fromId(root, R.id.horizontal_separator);
	}
	
	/**
	 * true shows the warning and false removes it with GONE, so a hidden warning takes no layout
	 * space.
	 */
	public void showWarning(boolean show){
		if(loginWarning!=null){
			loginWarning.setVisibility(show?View.VISIBLE:View.GONE);
		}
	}

	public void showChosenNominee(){
		if(nomineeWrapper!=null){
			nomineeWrapper.setVisibility(View.VISIBLE);
		}
	}
}
