/*
 * A settings entry that drives a three-state content download: 0 for nothing downloaded, 1 for
 * downloading, 2 for downloaded. The state is stored as this preference's persisted int and read
 * back when the view is created. setFromState updates the button, summary, pie progress and
 * BarzSettings together. A click acts on the current state: start after a confirm dialog (only
 * when online), stop, or delete. Completion reaches mHandler as messages, and setProgress is fed
 * percentages from outside.
 */
package com.alnenor.droid.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.BarzEngine;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BarzUrls;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.DownloadService;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

public class DownloadPreference extends Preference implements android.view.View.OnClickListener {

	private Button mPrefButton;
	private TextView mText;
	private PieProgress mProgress;
	/**
	 * Mirrors the persisted value; onClick branches on it.
	 */
	private int mState;

	public DownloadPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		setLayoutResource(R.layout.download_reference);
	}

	/**
	 * Maps completion messages to states; dialogs are hidden for any message, including ones no
	 * case handles.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case Messages.MSG_DELETION_COMPLETE: {
				setFromState(0);
				break;
			}
			case Messages.MSG_DOWNLOAD_COMPLETE: {
				setFromState(2);
				break;
			}
			}
			DialogManager.hideDialogs(getContext());
		}
	};
	

	@Override
	protected View onCreateView(ViewGroup parent) {
		View v = super.onCreateView(parent);

		mPrefButton = (Button) A.fromId(v, R.id.titlep);
		mText = (TextView) A.fromId(v, R.id.summaryp);
		mProgress = (PieProgress) A.fromId(v, R.id.pieprogress);
		mPrefButton.setOnClickListener(this);
		
		// Falls back to 0, no download, when nothing has been persisted yet.
		int state = getPersistedInt(0);
		L.p("Download state is: "+state);

		setFromState(state);
		v.setVisibility(View.VISIBLE);

		return v;
	}

	/**
	 * Writes to the views found in onCreateView, so it expects that method to have run.
	 */
	public void setFromState(int state) {
		// Persisted before the views change, so a recreated view starts from the same state.
		persistInt(state);
		mState = state;
		L.p("Setting State: "+mState);
		switch (mState) {
		case 0: {
			mPrefButton.setText(R.string.download_all_content);
			mText.setText(R.string.no_content_downloaded);
			// PieProgress treats -1 as not downloaded, 0 as an empty arc and 100 as downloaded.
			mProgress.setPercentage(-1);
			BarzSettings.resetDownload(getContext());
			break;
		}
		case 1: {
			mPrefButton.setText(R.string.cancel_download);
			mText.setText(R.string.download_in_progress);
			mProgress.setPercentage(0);
			break;
		}
		case 2: {
			mPrefButton.setText(R.string.delete_download);
			mText.setText(R.string.content_downloaded);
			mProgress.setPercentage(100);
			BarzSettings.completeDownload(getContext());
			break;
		}
		}
	}

	private void startDownload() {
		// Runs only if the user confirms the dialog; the state moves to 1 before the service is
		// started.
		Runnable startDownload = new Runnable() {
			public void run() {
				setFromState(1);
				L.p("STARTING Download in Settings....");
				DownloadService.startNewDownload(getContext(), BarzUrls.getClientsUrl(-1L, null), 0L, RestStatic.BarzDataType.ASSET);
			}
		};

		DialogManager.showSimpleOkCancelDialog(getContext(), R.string.ok, R.string.download_question, startDownload );

	}

	@Override
	public void onClick(View v) {
		L.p("State onCLICK: "+mState);
		switch (mState) {
		case 0: {
			if (A.isOnline(v.getContext())){
				startDownload();
			}
			else {
				Toast.makeText(v.getContext(), R.string.no_connectivity, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case 1: {
			// onStop is handed over as the callback; if its deletion reports MSG_DELETION_COMPLETE
			// to mHandler, the state returns to 0.
			BarzEngine.stopDownload(getContext(), onStop);
			break;
		}
		case 2: {
			L.p("Deleting Download...");
			BarzEngine.deleteDownload(RestStatic.BarzDataType.ASSET, getContext(), this.mHandler, BarzUrls.getClientsUrl(-1L, null), 0L, null);
			break;
		}
		}
	}

	/**
	 * Uses the deleteDownload overload with a trailing false, unlike the call in onClick.
	 */
	public Runnable onStop = new Runnable(){
		public void run() {
			L.p("Stopping Download in Settings....");
			BarzEngine.deleteDownload(RestStatic.BarzDataType.ASSET,getContext(), mHandler, BarzUrls.getClientsUrl(-1L, null), 0L, null, false);
		}
	};
	
	public void setProgress(int percentage) {
		// Before onCreateView there is no pie to update, only the state below.
		if (mProgress != null) { mProgress.setPercentage(percentage); }
		// Switches to state 2 even when the view is not yet created; then only the state is
		// persisted and the completion recorded.
		if (percentage >= 100) {
			if (mPrefButton != null) { setFromState(2); }
			else { persistInt(2); mState = 2; BarzSettings.completeDownload(getContext()); }
		}
	}
}
