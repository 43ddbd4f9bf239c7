/*
 * Runs a screen where the user picks a campaign, a contest and a nominee, then sends the
 * nomination either as an in-app post or as a write-in email. The campaign and contest lists come
 * from one job keyed on the current campaign nid. onData closes and rebuilds both adapters, hides
 * the busy dialogs and reopens whichever list the user asked for. The nominee comes back through
 * onActivityResult from SelectNominee. Data flagged justClearDialogs is treated as a finished
 * submission, and failures arrive in onGenericResult.
 */
package com.alnenor.droid.form;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.SelectNominee;
import com.alnenor.droid.activity.ShowNominee;
import com.alnenor.droid.adapter.CampaignsAdapter;
import com.alnenor.droid.adapter.ContestsAdapter;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseDataActivity;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.MakeNominationResult;
import com.alnenor.droid.data.Messages;
import com.alnenor.droid.data.Nomineeable;
import com.alnenor.droid.holder.MakeNominationHolder;
import com.alnenor.droid.rest.BestOfRestFactory;
import com.alnenor.droid.ui.BarzImageView;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import java.io.Serializable;

public class MakeNomination extends BaseDataActivity
	implements View.OnClickListener {

	/**
	 * The current selections. They are seeded from the launching intent and replaced by picks in
	 * the dialogs, and both submit and the write-in email read them.
	 */
	private BarzDrupalNode mContest;
	private BarzDrupalNode mCampaign;
	/**
	 * Passed unchanged to SelectNominee when the user chooses a nominee.
	 */
	private String mNids;

	/**
	 * Both adapters are closed and rebuilt together on each list fetch, and closed on destroy.
	 * They stay null until the first fetch lands.
	 */
	private ContestsAdapter mContestsAdapter;
	private CampaignsAdapter mCampaignsAdapter;

	/**
	 * Set only in onActivityResult. It stays null until a nominee is picked, and submit passes it
	 * on as it is.
	 */
	private Nomineeable mNomineeable;
	private MakeNominationHolder mHolder;

	private Dialog mContestsDialog;
	private Dialog mCampaignsDialog;

	/* State control */
	private boolean mCampaignChanged;
	/**
	 * Records which list was requested, so onData can reopen that same list once the fetch
	 * returns. The flag above it is set when a campaign with a different nid is picked, and it
	 * forces the next list request to fetch again.
	 */
	private boolean mShowCampaigns;

	/**
	 * The extra keys must match the ones onCreate reads back. Both nodes are cast to Serializable
	 * to travel in the intent.
	 */
	public static void show(Context context, BarzDrupalNode campaign,
			BarzDrupalNode contest, String nids) {
		Intent intent = new Intent(context, MakeNomination.class);
		intent.putExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data", (Serializable) campaign);
		intent.putExtra("EXTRA_CONTEST@com.alnenor.droid.data", (Serializable) contest);
		intent.putExtra("EXTRA_IDS@com.alnenor.droid.data", nids);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__act_make_nomination);

		mHolder = MakeNominationHolder.fromActivity(this);

		// A missing campaign or contest ends the screen at once, because the code below calls
		// getTitle on both.
		mCampaign = (BarzDrupalNode) getIntent().getSerializableExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data");
		if (mCampaign == null) {
			finish();
			return;
		}
		mContest = (BarzDrupalNode) getIntent().getSerializableExtra("EXTRA_CONTEST@com.alnenor.droid.data");
		if (mContest == null) {
			finish();
			return;
		}
		mNids = getIntent().getStringExtra("EXTRA_IDS@com.alnenor.droid.data");

		mHolder.chooseCampaign.setText(mCampaign.getTitle());
		mHolder.chooseContest.setText(mContest.getTitle());

		mHolder.chooseNominee.setOnClickListener(this);
		mHolder.submit.setOnClickListener(this);
		mHolder.writeIn.setOnClickListener(this);

		// The two settings hide the email path and the in-app path independently. The "or"
		// separator is hidden if either path is off.
		if (!BarzSettings.INSTANCE.emailNominationEnabled()) {
			mHolder.writeIn.setVisibility(View.GONE);
			mHolder.orTextView.setVisibility(View.GONE);
		}
		if (!BarzSettings.INSTANCE.inappNominationEnabled()) {
			mHolder.chooseNominee.setVisibility(View.GONE);
			mHolder.orTextView.setVisibility(View.GONE);
			mHolder.submit.setVisibility(View.GONE);
			mHolder.horizontalSeparator.setVisibility(View.GONE);
		}

		// The warning is shown only while the user is not logged in.
		mHolder.showWarning (!BestOfUtils.isLoggedIn());

		/* Handle login */
		Runnable onCancel = new Runnable() {
			@Override
			public void run() {
				finish();
			}
		};

		// onCancel finishes the activity. ShowNominee decides when to run it.
		ShowNominee.checkLoginStatus(this, onCancel);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for request code 1009 that carries data is handled. A missing
		// Nomineeable extra leaves the form unchanged.
		if (requestCode == 1009 &&
				resultCode == RESULT_OK &&
				data != null) {
			/* Get nominee from the activity */
			Nomineeable nom = (Nomineeable) data.getSerializableExtra("EXTRA_NOMINEEABLE@com.alnenor.droid.data");
			if (nom != null) {
				mNomineeable = nom;

				mHolder.address.setText (nom.getAddress());
				mHolder.title.setText   (nom.getTitle());

				String url;
				// Images of INTERNAL nominees go through getNomineeImageUrl. For any other type,
				// the image string is used directly as the URL.
				if (nom.getNomineeableType() == Nomineeable.NomineeableType.INTERNAL) {
					url = BestOfUtils.getNomineeImageUrl(nom.getImage());
				} else {
					url = nom.getImage();
				}
				setImage (mHolder.picture, url);

				// Submit is enabled here only when a nominee has been chosen and the user is
				// logged in. The reminder reuses the loginWarning view.
				if (BestOfUtils.isLoggedIn()) {
					mHolder.submit.setEnabled(true);

					mHolder.loginWarning.setText(R.string.don_t_forget_to_submit_your_nomination_);
					mHolder.loginWarning.setVisibility(View.VISIBLE);
				}

				mHolder.showChosenNominee();
			}
		}
	}

	/**
	 * Has three modes. hideAllThumbs removes the view entirely. hideEmptyThumbs loads the image
	 * and keeps the view visible only while it holds a bitmap. Otherwise the image is simply
	 * loaded.
	 */
	private void setImage (final BarzImageView image, String url) {
		if (BarzSettings.INSTANCE.hideAllThumbs()) {
			/* Remove image and space it takes */
			image.setVisibility(View.GONE);
		} else if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
			image.setImageFromUrl(url);

			// Keeps visibility in step with later bitmap changes. The check below covers the
			// bitmap the view holds right now.
			image.setOnBitmapChangedListener(new BarzImageView.OnBitmapChangedListener() {
					@Override
					public void onBitmapChanged(Bitmap newBitmap) {
					image.setVisibility(newBitmap == null ? View.GONE : View.VISIBLE);
					}
					});

			/* Show/Hide itself */
			if (image != null && ((BitmapDrawable) image.getDrawable()).getBitmap() != null) {
				image.setVisibility(View.VISIBLE);
			}
			else {
				image.setVisibility(View.GONE);
			}

		} else {
			image.setImageFromUrl(url);
		}
	}

	/**
	 * Only MSG_GENERIC_FAILURE is handled, and other codes are ignored. Hiding the dialogs removes
	 * the busy dialog that submit showed.
	 */
	@Override
	public void onGenericResult(Object result, int what) {
		// A nomination that the server did not take keeps the form, so it can be sent again.
		if (what == Messages.MSG_GENERIC_FAILURE) {
			DialogManager.hideDialogs(this);
			Toast.makeText(this, R.string.nomination_not_sent, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onSqlResult(Object result) {
	}

	/**
	 * Must only run once mCampaignsAdapter exists. showCampaigns guarantees this by fetching first
	 * when it is null.
	 */
	private void showCampaignsDialog() {
		ListView modeList = new ListView(this);
		modeList.setBackgroundColor(Color.WHITE);
		modeList.setCacheColorHint(Color.WHITE);
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BarzDrupalNode campaign = mCampaignsAdapter.getItem(position);
				if (campaign != null) {
					mHolder.chooseCampaign.setText(campaign.getTitle());
					// Example: if the current nid is 5, picking nid 5 gives false and keeps
					// mCampaign, while picking nid 7 gives true, so the next list request fetches
					// the lists for campaign 7.
					mCampaignChanged = mCampaign.getNid() != campaign.getNid();

					/* Replace only when changed */
					if (mCampaignChanged) {
						mCampaign = campaign;
					}

					if (mCampaignsDialog != null) {
						mCampaignsDialog.dismiss();
					}
				}
			}
		});

		/* Build and show dialog */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.choose_campaign);
		modeList.setAdapter(mCampaignsAdapter);
		builder.setView(modeList);

		mCampaignsDialog = builder.create();
		mCampaignsDialog.show();
	}

	/**
	 * The fetched result arrives in onData. onData rebuilds the adapters, clears mCampaignChanged
	 * and calls back here, which then takes the dialog branch.
	 */
	private void showCampaigns() {
		/* Post job only if campaigns are empty or campaign has changed */
		if (mCampaignsAdapter == null || mCampaignChanged) {
			BarzJob job = BestOfWorker.getMakeNominationJob (mCampaign.getNid());
			executeJob(job);
		} else {
			showCampaignsDialog();
		}
	}

	/**
	 * Picking a contest sets no change flag, because only the campaign nid keys the list fetch.
	 */
	private void showContestsDialog() {
		ListView modeList = new ListView(this);
		modeList.setBackgroundColor(Color.WHITE);
		modeList.setCacheColorHint(Color.WHITE);
		modeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BarzDrupalNode contest = mContestsAdapter.getItem(position);
				if (contest != null) {
					L.p ("Selected contest: " + mContestsAdapter.getItem(position).getTitle());

					mHolder.chooseContest.setText(contest.getTitle());
					mContest = contest;

					if (mContestsDialog != null) {
						mContestsDialog.dismiss();
					}
				}
			}
		});

		/* Build and show dialog */
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle (R.string.choose_contest);
		modeList.setAdapter(mContestsAdapter);
		builder.setView(modeList);

		mContestsDialog = builder.create();
		mContestsDialog.show();
	}

	/**
	 * Posts the same job as showCampaigns, since one fetch fills both lists.
	 */
	private void showContests() {
		/* Post job if adapter == null or campaign has changed */
		if (mContestsAdapter == null || mCampaignChanged) {
			BarzJob job = BestOfWorker.getMakeNominationJob (mCampaign.getNid());
			executeJob(job);
		} else {
			showContestsDialog();
		}
	}

	/**
	 * Handles two kinds of data: a submission acknowledgement that finishes the screen, and a list
	 * result that rebuilds the pickers. A null data value or an unparsable result does nothing.
	 */
	@Override
	public void onData(BarzData data) {
		L.p ("On data: " + data);
		if (data != null) {
			if (data.justClearDialogs()) {
				DialogManager.hideDialogs(this);

				/* Show toast and finish activity */
				Toast.makeText(this, R.string.nomination_submitted_msg, Toast.LENGTH_LONG).show();
				finish();
			} else {
				/* Get result */
				MakeNominationResult result = MakeNominationResult.fromBarzData(data);
				if (result != null) {
					/* Close all cursors */
					if (mCampaignsAdapter != null) {
						(mCampaignsAdapter).close();
						mCampaignsAdapter = null;
					}
					if (mContestsAdapter != null) {
						(mContestsAdapter).close();
						mContestsAdapter = null;
					}

					/* Set up fresh campaign and contest adapters */
					mCampaignsAdapter = new CampaignsAdapter(this, result.campaignsList,
							DB.StateType.DUMP);
					mContestsAdapter = new ContestsAdapter(this, result.contestsList,
							DB.StateType.DUMP);
					// Clearing the flag before the calls below makes showCampaigns or showContests
					// open the dialog instead of posting the fetch again, which would loop.
					mCampaignChanged = false;

					/* At this point data is fetched, hide all dialogs */
					DialogManager.hideDialogs(this);

					/* Show the list that was requested */
					if (mShowCampaigns) {
						showCampaigns();
					} else {
						showContests();
					}

				}
			}
		}
	}

	/**
	 * Closes the adapters here because onData may have replaced them any number of times.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();

		DialogManager.hideDialogs(this);

		if (mCampaignsAdapter != null) {
			(mCampaignsAdapter).close();
			mCampaignsAdapter = null;
		}
		if (mContestsAdapter != null) {
			(mContestsAdapter).close();
			mContestsAdapter = null;
		}
	}

	/**
	 * The busy dialog stays up until onData or onGenericResult hides the dialogs.
	 */
	private void submit() {
		/* Show busy dialog */
		DialogManager.showSimpleBusyDialog(this, 
				R.string.busy_title, R.string.busy_posting_nomination);

		BarzJob job = BestOfRestFactory.getPostNominationJob (this,
				mNomineeable, mCampaign, mContest);
		executeJob(job);
	}

	/**
	 * The campaign and contest buttons set mShowCampaigns before requesting, so that onData
	 * reopens the same list after a fetch.
	 */
	@Override
	public void onClick(View v) {
		int viewId = v.getId();

		if (viewId == R.id.campaign) {
			mShowCampaigns = true;
			showCampaigns();
		} else if (viewId == R.id.contest) {
			mShowCampaigns = false;
			showContests();
		} else if (viewId == R.id.submit) {
			submit();
		} else if (viewId == R.id.choose_nominee) {
			SelectNominee.show(this, mNids);
		} else if (viewId == R.id.write_in) {
			// The email carries the campaign and contest titles. The screen closes only when
			// A.sendEmail returns true, and otherwise the form stays open.
			if (mCampaign != null) {
				boolean sendSuccessful = A.sendEmail(this,
						getString(R.string.feedback_to),
						getString(R.string.nomination_for_, mCampaign.getTitle()),
						getString(R.string.nomination_email_body,
							mCampaign.getTitle(), mContest.getTitle()));

				if (sendSuccessful) {
					finish();
				}
			}
		}
	}
}
