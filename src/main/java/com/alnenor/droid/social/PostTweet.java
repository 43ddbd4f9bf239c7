/*
 * Lets the user write and send a tweet of at most 140 characters. The starting text comes from
 * intent extras: an optional shared place or deal name, put after the prefix_share_twitter string.
 * An explicit tweet text extra replaces that text entirely. Send disables the form and hands the
 * text and the optional file name to Social.postNewTweet, along with success and failure
 * callbacks.
 */
package com.alnenor.droid.social;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.A;

public class PostTweet extends Activity implements OnClickListener {

	private EditText mTweetText;
	private TextView mCounter;
	private Button mSend;
	private Button mCancel;

	public static final String LOCATION_NAME = "com.alnenor.tourguide.social.PostTweet.LOCATION_NAME";
	public static final String IS_DEAL = "com.alnenor.tourguide.social.PostTweet.IS_DEAL";
	public static final String IS_POI = "com.alnenor.tourguide.social.PostTweet.IS_POI";
	private String mFileName;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content is set, so this call comes ahead of
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_tweet);
		getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		String initialtext = "";

		if (getIntent().hasExtra(LOCATION_NAME)) {
			// sharing a POI or deal
			initialtext = simpleTwitterPost();
		}

		if (getIntent().hasExtra("EXTRA_FILE_NAME@com.alnenor.droid.data")) {
			mFileName = getIntent().getStringExtra("EXTRA_FILE_NAME@com.alnenor.droid.data");
		}

		mCounter = (TextView) findViewById(R.id.tweet_char_counter);
		mTweetText = (EditText) findViewById(R.id.new_tweet_text);

		String twitterPrefixText = getString(R.string.prefix_share_twitter);
		if (DataUtils.notEmpty(twitterPrefixText)) {
			// A non-empty prefix is joined with a space, so prefix P and name N give "P N".
			// Without a LOCATION_NAME extra the result is the prefix plus a trailing space.
			mTweetText.setText(twitterPrefixText + " " + initialtext);
		} else {
			mTweetText.setText(initialtext);
		}

		String overwriteText = getIntent().getStringExtra("EXTRA_TWITTER_TEXT@com.alnenor.droid.data");
		// A non-empty override replaces everything built above, the prefix included.
		if (DataUtils.notEmpty(overwriteText)) {
			mTweetText.setText(overwriteText);
		}
		mTweetText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Shows the characters left, so 25 typed gives 115. It changes only after an edit,
				// not for the text set above.
				mCounter.setText(String.valueOf(140 - s.length()));
			}
		});
		// Caps further typing at 140 characters, the same base the counter uses.
		mTweetText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });

		mSend = (Button) findViewById(R.id.button_send);
		mCancel = (Button) findViewById(R.id.button_cancel);
		A.setOnClickListeners(this, mSend, mCancel);
	}

	private String simpleTwitterPost() {
		boolean isDeal = getIntent().getBooleanExtra(IS_DEAL, false);

		if (isDeal) {
			// Deals use the name as it is; places are wrapped in the twitter_sharing_text format
			// string.
			return getIntent().getStringExtra(LOCATION_NAME);
		} else {
			return String.format(getString(R.string.twitter_sharing_text), getIntent().getStringExtra(LOCATION_NAME));
		}
	}

	public void onClick(View v) {
		if (v.getId() == R.id.button_send) {
			mTweetText.setEnabled(false);
			mSend.setEnabled(false);
			mCancel.setEnabled(false);
			Social.INSTANCE.postNewTweet(PostTweet.this, mTweetText.getText().toString(), new Runnable() {
				public void run() {
					PostTweet.this.finish();
				}
			}, new Runnable() {
				public void run() {
					DialogManager.showSimpleInfoDialog(PostTweet.this, R.string.error, R.string.twitter_error_posting);
					// Only Cancel is re-enabled, so after a failure the user can close the screen
					// but the text and Send stay disabled.
					mCancel.setEnabled(true);
				}
			}, mFileName);
		} else if (v.getId() == R.id.button_cancel) {
			finish();
		}
	}
}
