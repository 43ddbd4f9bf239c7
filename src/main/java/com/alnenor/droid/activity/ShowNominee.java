/*
 * Shows one nominee's detail screen and lets a logged-in user vote for it in each contest it
 * belongs to. onCreate starts a background job for the basic nominee and campaign nodes.
 * onGenericResult stores them and calls loadBasicData, which builds the media, contact, social and
 * description views and then calls reload. reload starts a second job whose list of contest
 * entries reaches onData and is drawn by setNominations. A vote goes from a row's touch listener
 * through checkLoginStatus and doVote, and its result returns to onGenericResult, which calls
 * reload again. Every view method reads mNominee, so none may run before the basic data has
 * arrived.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.GalleryAdapter;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.AppRater;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseDataActivity;
import com.alnenor.droid.data.BarzBookmark;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.BestOfWorker;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.NomineeData;
import com.alnenor.droid.data.PageInfo;
import com.alnenor.droid.form.BestOfRegLogin;
import com.alnenor.droid.holder.NomineeContestHolder;
import com.alnenor.droid.holder.NomineeHolder;
import com.alnenor.droid.rest.BestOfRestFactory;
import com.alnenor.droid.rest.DoVote;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.social.Social;
import com.alnenor.droid.ui.RoundedButtonList;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.util.ArrayList;
import java.util.List;

public class ShowNominee extends BaseDataActivity implements View.OnClickListener {

	private NomineeHolder mHolder;
	/**
	 * Both stay null until the basic-data result arrives. mCampaign is passed to the nominee-data
	 * job on every reload.
	 */
	private BarzDrupalNode mNominee, mCampaign;
	private BarzBookmark mBookmark;
	private boolean mBookmarked;
	/**
	 * DOWNLOAD when settings report downloaded content, otherwise DUMP. playVideo uses it to
	 * choose between a remote URL and a local storage path.
	 */
	private DB.StateType mState;
	private GalleryAdapter mGalleryAdapter;
	/**
	 * The nominee's own image list. The click handler reads it, while the adapter gets a separate
	 * copy.
	 */
	private List<BarzImage> mImages;
	/**
	 * Contest nid whose entry is moved to the top of the nomination rows. It is -1 when the caller
	 * gave no contest.
	 */
	private int mCategoryId;
	/**
	 * Filled by onData and set to null in onDestroy, so an onData call that comes after
	 * destruction draws no rows.
	 */
	private List<NomineeData> mNominations;

	{
		// The instance initializer runs before onCreate, so the list is non-null from the start.
		mNominations = J.newArrayList();
	}

	/**
	 * Passes only the nominee nid. onCreate then reads -1 for both the campaign and the contest
	 * extras.
	 */
	public static void showNominee(Activity context, DB.StateType state, int nid) {
		Intent i = new Intent(context, ShowNominee.class);
		i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
		i.putExtra("EXTRA_NOMINEE@com.alnenor.droid.data", nid);
		context.startActivity(i);
	}

	/**
	 * A null nominee or campaign leaves its extra out. A missing nominee makes onCreate read -1
	 * and finish at once.
	 */
	public static void showNominee(Activity context, DB.StateType state,
			BarzDrupalNode nominee, BarzDrupalNode campaign, int categoryId) {
		Intent i = new Intent(context, ShowNominee.class);
		i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
		if (nominee != null)
			i.putExtra("EXTRA_NOMINEE@com.alnenor.droid.data", nominee.getNid());
		if (campaign != null)
			i.putExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data", campaign.getNid());
		i.putExtra("EXTRA_CONTEST_ID@com.alnenor.droid.data", categoryId);
		context.startActivity(i);
	}

	public static void showNominee(Activity context, DB.StateType state,
			BarzDrupalNode nominee, BarzDrupalNode campaign) {
		// A contest id of -1 means no contest entry is moved to the top.
		showNominee(context, state, nominee, campaign, -1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mState = BarzSettings.isDownloaded(this) ? DB.StateType.DOWNLOAD
				: DB.StateType.DUMP;
		// In DUMP state the data is fetched online. When the connectivity check returns true,
		// onCreate returns with no layout and no job.
		if (DB.StateType.DUMP == mState)
			if (BarzEngine.checkForConnectivity(this, true, mState))
				return;
		int nid = getIntent().getIntExtra("EXTRA_NOMINEE@com.alnenor.droid.data", -1);
		int campaign = getIntent().getIntExtra("EXTRA_CAMPAIGN@com.alnenor.droid.data", -1);
		mCategoryId = getIntent().getIntExtra("EXTRA_CONTEST_ID@com.alnenor.droid.data", -1);
		if (nid == -1)
			finish();
		else {
			setContentView(R.layout.__show_nominee);
			// The loading dialog stays up until a result handler hides it.
			DialogManager.showLoadingDialog(this);
			// The result of this job comes back through onGenericResult as BasicNomineeData.
			BarzJob job = BestOfWorker.getBasicNomineeDataJob(nid, campaign);
			executeJob(job);
		}
	}

	/**
	 * Runs once mNominee is set. It must create mHolder before setupViews and reload, because both
	 * use it.
	 */
	private void loadBasicData() {
		mHolder = NomineeHolder.fromActivity(this);
		// With no audio the player is only hidden. Later handlers still call pause on it.
		if (mNominee.getAudios().isEmpty())
			mHolder.player.setVisibility(View.GONE);
		else
			mHolder.player.setSource(mNominee, mState);
		A.setOnClickListeners(this, mHolder.buttonPlay, mHolder.buttons,
				mHolder.morrisButton);
		setupViews();
		reload();
	}

	/**
	 * Hides any open dialog before showing the loading one, so only one is up. The job's list
	 * comes back through onData. It also runs after each vote and after an empty result.
	 */
	private void reload() {
		DialogManager.hideDialogs(this);
		DialogManager.showLoadingDialog(this);
		BarzJob job = BestOfWorker.getNomineeDataJob(mNominee.getNid(),
				mCampaign);
		executeJob(job);
	}

	private void setGallery() {
		if (this.mNominee.getImages().isEmpty()) {
			this.mImages = J.newArrayList();
			mHolder.hideImageHolder();
		} else {
			// The adapter gets its own list, filled from the nominee's images.
			List<BarzImage> list = J.newArrayList();
			mImages = this.mNominee.getImages();
			list.addAll(this.mImages);
			mGalleryAdapter = new GalleryAdapter(this, list, mState,
					RestStatic.BarzDataType.NOMINEE, this.mNominee.getNid());
			mHolder.gallery.setSpacing(15);
			mHolder.gallery.setAdapter(mGalleryAdapter);
			mHolder.gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v,
						int position, long id) {
					// With several images, the full gallery opens at the tapped position. With one
					// image, the tapped view's bitmap is stored in the app singleton and viewPhoto
					// opens it. viewPhoto opens nothing if that bitmap is null.
					if (mImages.size() > 1) {
						GalleryActivity.show(ShowNominee.this,
								(ArrayList<BarzImage>) mImages,
								mNominee.getTitle(),
								mNominee.getSplashPhotoUrl(), mState,
								mNominee.getNid(),
								RestStatic.BarzDataType.NOMINEE, position);
					} else {
						Bitmap bmp = mGalleryAdapter.getBitmap(v);
						BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
						viewPhoto();
					}
				}
			});
			// Ties the page indicator to the gallery, using the image count.
			mHolder.pager.setGallery(mHolder.gallery, mNominee.getImages()
					.size());
		}
	}

	/**
	 * The whole body sits inside a catch of Throwable. Any failure stops the rest of the setup and
	 * prints the stack trace, which can leave the screen half built.
	 */
	private void setupViews() {
		try {
			if (mNominee.getVideos().isEmpty())
				mHolder.showPlayIcon(false);
			setGallery();
			// A map button is added only when the nominee has a location. With an empty address, a
			// generic route label is shown instead of the address.
			if (mNominee.hasLocation()) {
				if (TextUtils.isEmpty(mNominee.getAddress()))
					mHolder.setButton(
							R.id.view_place_button_map_directions,
							R.string.label_map_directions,
							getString(R.string.view_place_map_route), false);
				else
					mHolder.setButton(
							R.id.view_place_button_map_directions,
							R.string.label_map_directions,
							mNominee.getAddress());

			}
			L.p("Nominee phone/address: %s, %s ", mNominee.getPhoneNumber(),
					mNominee.getAddress());
			mHolder.setButton(R.id.view_place_button_phone_number,
					R.string.label_phone_number, mNominee.getPhoneNumber());
			mHolder.setButton(R.id.view_place_button_web_url,
					R.string.label_website, mNominee.getDetailsUrl());
			mHolder.setButton(R.id.view_place_button_email, R.string.label_email, mNominee.getEmail());

			boolean addTwitter = DataUtils.notEmpty(mNominee.getTwitterName());
			boolean addFacebook = DataUtils
					.notEmpty(mNominee.getFacebookUrl());
			// A social row is added only if a Twitter name or a Facebook URL exists.
			if (addFacebook || addTwitter) {
				ViewGroup vg = (ViewGroup) View.inflate(this,
						R.layout.item_social, null);
				// INVISIBLE keeps the hidden button's space, so the other button keeps its
				// position in the row.
				if (!addFacebook)
					vg.findViewById(R.id.like_button).setVisibility(
							View.INVISIBLE);
				else
					vg.findViewById(R.id.like_button)
							.setOnClickListener(this);
				if (!addTwitter)
					vg.findViewById(R.id.follow_button).setVisibility(
							View.INVISIBLE);
				else
					vg.findViewById(R.id.follow_button)
							.setOnClickListener(this);
				vg.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
				mHolder.setButton(vg);
			}
			mHolder.headerTitle.setText(mNominee.getTitle());
			mHolder.buttonPlay.setText(mNominee.getTitle());
			// An empty body hides the whole description section instead of loading an empty
			// WebView.
			if (DataUtils.isEmpty(mNominee.getBody())) {
				mHolder.descriptionSection.setVisibility(View.GONE);
			} else {
				BarzEngine.loadTextIntoWebView(mHolder.webDescription,
						mNominee.getBody(), -1);
				mHolder.webDescription.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// mailto links go to the email helper, tel links start a call, and http
						// links open through A.viewURL. Any other scheme, https included, returns
						// false, so the WebView loads it itself.
						boolean handled = false;
						if (url != null) {
							if (url.startsWith("mailto:")) {
								MailTo mt = MailTo.parse(url);
								A.sendEmail(ShowNominee.this, mt.getTo(),
										mt.getSubject(), mt.getBody());
								handled = true;
							} else if (url.startsWith("tel:")) {
								Intent callIntent = new Intent(
										Intent.ACTION_CALL);
								callIntent.setData(Uri.parse(url));
								startActivity(callIntent);
								handled = true;
							} else if (url.startsWith("http:")) {
								A.viewURL(ShowNominee.this, url, false);
								handled = true;
							}

						}
						return handled;
					}
				});
			}
			// Runs after every setButton call, so it sees the final set of buttons.
			mHolder.hideIfNoButtons();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Uses only the first video. DUMP plays its remote URL. DOWNLOAD joins storage path, type
	 * directory, nid and file name: for nid 42 and a URL ending in clip.mp4 this gives
	 * <storage><dir>/42/clip.mp4.
	 */
	public void playVideo() {
		if (!mNominee.getVideos().isEmpty()) {
			String dir = DataUtils
					.directoryFromDataType(RestStatic.BarzDataType.NOMINEE);
			String url;
			if (mState == DB.StateType.DUMP)
				url = mNominee.getVideos().get(0).videoUrl;
			else
				url = DataUtils.getStoragePath(DB.StateType.DOWNLOAD) + dir
						+ "/" + mNominee.getNid() + "/"
						+ DataUtils.getFileNameFromUrl(mNominee.getVideos().get(0).videoUrl);
			PlayVideo.playVideo(this, url, mState,
					PageInfo.linkFromNominee(mNominee));
		}
	}

	public void viewPhoto() {
		if (BarzApp.INSTANCE.getPoiPictureBitmap() != null)
			ViewPicture.show(this, mState,
					RestStatic.BarzDataType.NOMINEE, mNominee.getNid());
	}

	@Override
	public void onClick(View v) {
		// Each action first pauses the inline audio player, so it does not keep playing behind the
		// next screen.
		if (v.getId() == R.id.view_place_play) {
			mHolder.player.pause();
			playVideo();
		} else if (v.getId() == R.id.view_place_button_email) {
			mHolder.player.pause();
			BarzEngine.sendEmail(this, mNominee);
		} else if (v.getId() == R.id.view_place_button_web_url) {
			// Without a details URL the web button does nothing, and no event is logged.
			if (DataUtils.notEmpty(mNominee.getDetailsUrl())) {
				mHolder.player.pause();
				String from = PageInfo.linkFromPlace(mNominee);
				Flurry.INSTANCE
						.newEvent(Flurry.FlurryEvent.barz_ui_transition)
						.setParam(
								"path",
								PageInfo.pathFromData(mNominee.getDetailsUrl(),
										from))
						.setParam("destination", mNominee.getDetailsUrl()).fire();
				BarzEngine.viewURL(this, mNominee);
			}
		} else if (v.getId() == R.id.view_place_button_phone_number) {
			mHolder.player.pause();
			BarzEngine.callNumber(this, mNominee.getPhoneNumber());
		} else if (v.getId() == R.id.view_place_button_map_directions) {
			mHolder.player.pause();
			BarzEngine.navigate(this, mNominee, mState, "BestOf");
		} else if (v.getId() == R.id.follow_button) {
			mHolder.player.pause();
			Flurry.INSTANCE
					.newEvent(Flurry.FlurryEvent.barz_twitter_follow)
					.setParam("twitter_name", mNominee.getTwitterName())
					.fire();
			Social.INSTANCE
					.followTwitterIntent(this, mNominee.getTwitterName());
		} else if (v.getId() == R.id.vote) {
			// voting is handled by the touch listener of each contest
		} else if (v.getId() == R.id.like_button) {
			mHolder.player.pause();
			Flurry.INSTANCE
					.newEvent(Flurry.FlurryEvent.barz_facebook_like)
					.setParam("facebook_url", mNominee.getFacebookUrl())
					.fire();
			Social.INSTANCE
					.likeOnFacebook(this, mNominee.getFacebookUrl());
		}
	}

	/**
	 * A null entry does nothing and shows no busy dialog. Otherwise it sends the entry's cast flag
	 * and status with the nominee nid, contest nid and local voting timestamp. The busy dialog
	 * stays up until onGenericResult gets the vote result.
	 */
	private void doVote(NomineeData data) {
		if (data != null) {
			DialogManager.showSimpleBusyDialog(this, R.string.busy_title,
					R.string.busy_posting_vote);
			boolean canCast = data.canCast();
			int status = data.getStatus();
			L.p("Can cast? " + canCast + ", status: " + status);
			BarzJob job = BestOfRestFactory.getVoteJob(this, canCast, status,
					mNominee.getNid(), data.contest.getNid(),
					data.contest.localVotingTimestamp);
			executeJob(job);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Started here and stopped in onPause, so triggering runs only while the screen is in the
		// foreground.
		ServiceHelper.INSTANCE.startTriggering(this);
		AppRater.INSTANCE.onResume(this);
		// The adapter is null when the nominee had no images or has been destroyed.
		if (mGalleryAdapter != null)
			mGalleryAdapter.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		ServiceHelper.INSTANCE.stopTriggering(this);
		AppRater.INSTANCE.onPause(this);
		if (mGalleryAdapter != null)
			mGalleryAdapter.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
		Flurry.INSTANCE.startSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Flurry.INSTANCE.endSession(this);
	}

	@Override
	public void onBackPressed() {
		// mHolder is null if the basic data never arrived. The player is stopped rather than
		// paused because the screen is closing.
		if (mHolder != null)
			mHolder.player.stop();
		finish();
	}

	@Override
	public void onDestroy() {
		// Gallery and player resources are released before super.onDestroy.
		if (mGalleryAdapter != null) {
			mGalleryAdapter.close();
			mGalleryAdapter = null;
		}
		if (mHolder != null) {
			mHolder.player.pause();
			mHolder.player.destroy();
			mHolder.onDestroy();
		}
		super.onDestroy();
		if (mNominations != null) {
			mNominations.clear();
			mNominations = null;
		}
	}

	/**
	 * Returns true when the caller must not go on, for example when a login prompt was shown.
	 */
	public static boolean checkLoginStatus(Activity context) {
		return checkLoginStatus(context, null);
	}

	/**
	 * A logged-in user gets false. If the user is not logged in and a dialog is already showing,
	 * it returns true and shows no second prompt. Otherwise it shows an OK/Cancel prompt and
	 * returns true: OK opens the login form, and Cancel runs onCancel, which may be null.
	 */
	public static boolean checkLoginStatus(final Activity context,
			Runnable onCancel) {
		boolean isLogged = BestOfUtils.isLoggedIn();
		boolean blocked;
		if (isLogged)
			blocked = false;
		else {
			if (DialogManager.isDisplayingDialog(context))
				blocked = true;
			else {
				Runnable onOk = new Runnable() {
					@Override
					public void run() {
						BestOfRegLogin.displayForm(context, false, false);
					}
				};
				DialogManager.showSimpleOkCancelDialog(context,
						context.getString(android.R.string.ok),
						context.getString(R.string.bestof_vote_login_prompt),
						context.getString(android.R.string.cancel), null, onOk,
						onCancel);
				blocked = true;
			}
		}
		return blocked;
	}

	/**
	 * A null list leaves the current rows in place. The split keeps the original order inside each
	 * group: contests [5, 9, 5] with mCategoryId 5 become [5, 5, 9].
	 */
	private void setNominations(List<NomineeData> list) {
		if (list != null) {
			List<NomineeData> reordered = J.newArrayList();
			List<NomineeData> other = J.newArrayList();
			L.p("Filtering for " + mCategoryId);
			for (NomineeData data : list) {
				if (data.contest != null
						&& data.contest.getNid() == mCategoryId) {
					reordered.add(data);
				} else {
					other.add(data);
				}
			}
			reordered.addAll(other);
			L.p("Settings nominations: " + list.size());
			// The list size equals the reordered size, because every entry went into exactly one
			// of the two lists.
			int size = list.size();
			// Old rows are removed because each reload draws the full list again.
			if (mHolder.nominations.getChildCount() > 0)
				mHolder.nominations.removeAllViews();
			for (int i = 0; i < size; i++) {
				NomineeData nomineeData = reordered.get(i);
				View contest = View.inflate(this,
						R.layout.__item_nominee_contest, null);
				NomineeContestHolder holder = NomineeContestHolder
						.fromView(contest);
				A.setOnClickListeners(this, holder.vote);
				holder.vote.setTag(nomineeData);
				// On ACTION_UP, a blocked login check consumes the event. Otherwise the button is
				// disabled so it cannot vote twice, and the vote is sent. The next reload rebuilds
				// the rows with enabled buttons. Returning false in every other case lets the
				// click still reach onClick.
				holder.vote.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean consumed = true;
						if (event.getAction() == MotionEvent.ACTION_UP) {
							boolean checked = checkLoginStatus(ShowNominee.this);
							if (checked) {
								return consumed;
							} else {
								NomineeData data = (NomineeData) v.getTag();
								v.setEnabled(false);
								doVote(data);
							}
						}
						return false;
					}
				});
				holder.setValues(nomineeData);
				mHolder.nominations.addView(contest);
				// A divider goes between rows but not after the last one.
				if (i < (size - 1)) {
					mHolder.nominations.addView(RoundedButtonList
							.getDividerView(this));
				}
			}
		}
	}

	@Override
	public void onData(BarzData data) {
		// A missing result starts the same fetch again. The loop repeats for as long as the job
		// keeps returning nothing.
		if (data == null || data.data == null) {
			DialogManager.hideDialogs(this);
			reload();
		} else {
			// The data is cast without a check and is assumed to be the nominee-data job's list.
			List<NomineeData> list = (List<NomineeData>) data.data;
			// mNominations is null only after onDestroy, and then nothing is drawn.
			if (mNominations != null) {
				mNominations.clear();
				mNominations.addAll(list);
				setNominations(mNominations);
			}
			DialogManager.hideDialogs(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.sharing, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Sharing only pauses the player here. mHolder must exist, so this assumes the basic data
		// has loaded.
		if (item.getItemId() == R.id.menu_item_share) {
			mHolder.player.pause();
		} else if (item.getItemId() == R.id.menu_item_common_kill) {
			mHolder.player.pause();
			// The activity finishes before the app-wide close is requested.
			finish();
			BarzApp.INSTANCE.closeApp(this);
		} else if (item.getItemId() == R.id.menu_item_common_settings) {
			mHolder.player.pause();
			startActivity(new Intent(this, Settings.class));
		}
		return true;
	}

	@Override
	public void onSqlResult(Object result) {
		// SQL results carry nothing this screen uses, so they only clear the dialogs.
		DialogManager.hideDialogs(this);
	}

	@Override
	public void onGenericResult(Object result, int what) {
		L.p("ShowNominee.java => onGenericResult: " + what);
		// Result codes: 8003 carries the BasicNomineeData from onCreate's job, and 8010 carries a
		// DoVote.VoteResult. A null result for any code triggers a reload, or closes the screen
		// when no nominee has loaded yet.
		if (result != null) {
			if (what == Messages.MSG_NOMINEE_DATA) {
				if (result != null && result instanceof BasicNomineeData) {
					BasicNomineeData data = (BasicNomineeData) result;
					L.p("basicNominee Data: " + data);
					mNominee = data.nominee;
					mCampaign = data.campaign;
					// Without a nominee there is nothing to show, so the screen closes.
					if (mNominee == null) {
						finish();
					} else
						loadBasicData();
				}
			} else if (what == Messages.MSG_VOTING_RESULT) {
				DoVote.VoteResult res = (DoVote.VoteResult) result;
				L.p("Voting Result: " + res);
				DialogManager.hideDialogs(this);
				// A response code above 299 shows an error dialog. The reload runs either way, so
				// the rows are redrawn with the updated state.
				if (res.responseCode > 299)
					DialogManager.showSimpleInfoDialog(this,
							getString(R.string.error),
							res.getPossibleErrorMessage());
				reload();
			}
		} else {
			DialogManager.hideDialogs(this);
			// With no nominee loaded yet, a reload would have no nid to use, so the screen closes.
			if (mNominee == null)
				finish();
			else
				reload();
		}

	}

	/**
	 * Carries the basic job's result. Either field may be null. toString reports only whether each
	 * field is present.
	 */
	public static class BasicNomineeData {
		public BarzDrupalNode campaign;
		public BarzDrupalNode nominee;

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("[Basic Nominee Data. Has campaign => ")
					.append(campaign != null).append(". Has nominee => ")
					.append(nominee != null).append("]");
			return sb.toString();
		}
	}
}
