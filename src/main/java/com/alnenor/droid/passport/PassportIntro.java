/*
 * Presents the passport introduction as a swipeable set of bundled HTML pages followed by a
 * registration form page, and submits that form. onCreate restores the last page index and starts
 * GetForm, whose result arrives on the static handler and reaches finishLoading, which lists the
 * asset pages, builds the adapter and pager, and jumps to the saved index. When the user submits,
 * onSubmit validates and starts SubmitAndSaveForm; its success message returns through the same
 * handler to setFormSubmitted, which records the submission and closes the screen. Both background
 * tasks find this activity through the caller carried in the HandlerResult.
 */
package com.alnenor.droid.passport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.Toast;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DeviceUuidFactory;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.form.GetForm;
import com.alnenor.droid.form.SubmitAndSaveForm;
import com.alnenor.droid.form.data.BarzForm;
import com.alnenor.droid.ui.GalleryPager;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.data.Messages;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class PassportIntro extends Activity implements BarzForm.OnSubmit {

	public static void show(Context context) {
		Intent intent = new Intent(context, PassportIntro.class);
		// The form name extra is read back in onSubmit when the form is sent.
		intent.putExtra("FORM_NAME@com.alnenor.droid.data", "Passport");
		context.startActivity(intent);
	}

	/**
	 * Static and shared by all instances; it reaches the target activity through res.caller rather
	 * than holding a reference of its own.
	 */
	private static Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			System.out.println("Got message: " + msg);
			if (msg.obj != null) {
				HandlerResult res = (HandlerResult) msg.obj;

				PassportIntro act = (PassportIntro) res.caller;
				if (act != null) {
					// 9900001: form submitted, -1: form loaded
					if (msg.what == Messages.MSG_FORM_SUBMITTED) {

						act.setFormSubmitted();

					} else if (msg.what == Messages.MSG_GENERIC_SUCCESS) {

						BarzForm form = (BarzForm) res.result;
						act.finishLoading(form);

					}
				}
			}
		}
	};

	private void setFormSubmitted() {
		DialogManager.hideDialogs(this);

		// The analytics event carries the device UUID as the user token.
		Flurry
				.INSTANCE
				.newEvent(Flurry.FlurryEvent.barz_passport_registered)
				.setParam("userToken",
						DeviceUuidFactory.getDeviceUUIDFromContext(this))
				.fire();

		Toast.makeText(this, "Form submitted successfully. Thank you!",
				Toast.LENGTH_LONG).show();

		// remember that the form has been submitted successfully
		BarzSettings.setFormSubmitted(this, "Passport");

		DialogManager.hideDialogs(this);

		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves the current page so onCreate can restore it after the activity is recreated.
		outState.putInt("EXTRA_INDEX@com.alnenor.droid.data", mLastIndex);
	}

	/**
	 * Pages 0 to mFiles.size() - 1 are asset web pages and the last page holds the form.
	 */
	public static class PassportIntroAdapter extends PagerAdapter {

		private List<String> mFiles = J.newArrayList();
		private BarzForm mForm;
		private BarzForm.OnSubmit mListener;
		Context mContext;

		public PassportIntroAdapter(Context context, List<String> files, BarzForm form,
				BarzForm.OnSubmit listener) {
			// Copies the file names so later changes to the caller's list do not change the pages.
			this.mFiles.clear();
			if (files != null) {
				this.mFiles.addAll(files);
			}

			this.mForm = form;
			this.mListener = listener;
			this.mContext = context;

			L.p("Creating PassportIntroAdapter. Size: " + getCount());
		}

		@Override
		public int getCount() {
			// Example: with 3 HTML files the count is 4 and position 3 is the form page.
			return mFiles.size() + 1;
		}

		@SuppressWarnings("deprecation")
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ViewGroup group = null;
			if (position < mFiles.size()) {
				final String toLoad = "passportpages/"
						+ mFiles.get(position);
				L.p("loading page: " + toLoad);
				// The WebView is built on the application context, while link clicks are routed
				// through mContext.
				final WebView view = new WebView(BarzApp.INSTANCE);
				view.setWebViewClient(new WebViewClient() {
					@Override
					public boolean shouldOverrideUrlLoading(
							WebView view, String url) {
						// let the app handle any link clicks
						return A.handleHtmlLink(mContext, url, false);
					}
				});
				view.setBackgroundColor(0);
				view.setBackgroundResource(R.drawable.passportbackground);
				view.loadUrl("file:///android_asset/" + toLoad);
				group = view;

				container.addView(group);
			} else {
				final ScrollView holder = new ScrollView(mContext);
				holder.setPadding(20, 20, 20, 20);

				holder.setBackgroundResource(R.drawable.passportbackground);

				// Without a form the last page stays an empty padded scroll view.
				if (mForm != null) {
					mForm.renderToViewGroup(holder);
					mForm.setOnSubmitListener(mListener);
				}
				group = holder;

				container.addView(group);
			}

			return group;
		}

		@SuppressWarnings("deprecation")
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			L.p("about to destroy: " + object);
			// Uses the same position split as instantiateItem to know which view type it is
			// removing.
			if (position < mFiles.size()) {
				
				WebView view = (WebView) object;
				view.setBackgroundResource(0);
				container.removeView(view);
				
			} else {
				final ScrollView view = (ScrollView) object;
				view.setBackgroundResource(0);
				container.removeView(view);
				// Removes the rendered form views so the holder is emptied once it leaves the
				// pager.
				view.removeAllViews();
			}
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
			// Items are the page views themselves, so an identity comparison is enough.
			return view == obj;
		}

		public void destroyEverything() {
		}
	}

	private PassportIntroAdapter mAdapter;

	private int mLastIndex;

	private void finishLoading(BarzForm form) {
		ViewPager vp = (ViewPager) A.fromId(this, R.id.viewpager);

		List<String> files = J.newArrayList();
		try {
			// Only .html and .htm entries of the passportpages asset folder become pages; an
			// IOException leaves the list empty so only the form page appears.
			List<String> temp = Arrays.asList(getAssets().list("passportpages"));
			for (String item : temp) {
				if (item != null && (item.endsWith(".html") || item.endsWith(".htm"))) {
					files.add(item);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		mAdapter = new PassportIntroAdapter(this, files, form, this);
		vp.setAdapter(mAdapter);

		GalleryPager gp = (GalleryPager) A.fromId(this, R.id.pager);
		// The indicator counts the form page too, hence files.size() + 1.
		gp.setViewPager(vp, files.size() + 1);
		gp.setOnIndexChangedListener(new GalleryPager.OnIndexChangedListener() {
			@Override
			public void onIndexChanged(int index) {
				// Tracked so onSaveInstanceState can store the page the user is on.
				mLastIndex = index;
			}
		});

		// Jumps without animation to the restored index, which is 0 on first creation.
		vp.setCurrentItem(mLastIndex, false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.___act_passport_intro);

		mLastIndex = 0;
		if (savedInstanceState != null) {
			mLastIndex = savedInstanceState.getInt("EXTRA_INDEX@com.alnenor.droid.data", 0);
		}

		HandlerMessenger hm = HandlerMessenger.make(this, this, mHandler);
		// Loading runs in the background; the pager stays empty until the handler calls
		// finishLoading.
		new GetForm(hm, "Passport").start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// The adapter is null when the form result never arrived.
		if (mAdapter != null) {
			mAdapter.destroyEverything();
		}
		
		DialogManager.hideDialogs(this);
	}

	@Override
	public boolean onSubmit(BarzForm form) {
		boolean submitted = false;
		if (!A.isOnline(this)) {
			Toast.makeText(this, R.string.no_connectivity, Toast.LENGTH_LONG).show();
		} else {
			L.p("Submitting Form from Activity (" + form + ")");
			if (form.hasEmptyRequiredFields()) {
				DialogManager.showSimpleInfoDialog(this, R.string.invalid_data,
						R.string.required_data_missing);
			} else {
				// save form
				JSONObject jsonForm = form.toJSONString(this);
				L.p("Generated JSON Chunk:\n" + jsonForm);

				HandlerMessenger messenger = HandlerMessenger
						.make(this, this, mHandler);
				String formName = getIntent().getStringExtra("FORM_NAME@com.alnenor.droid.data");
				// The busy dialog is hidden by setFormSubmitted on success or by onDestroy.
				DialogManager.showSimpleBusyDialog(this, R.string.busy_loading, R.string.registering___);
				new SubmitAndSaveForm(messenger, jsonForm, formName).start();

				submitted = true;
			}
		}

		return submitted;
	}
}
