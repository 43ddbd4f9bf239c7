/*
 * Dialog-style activity for composing a tweet. It fills an edit box with the prefix string and the
 * text passed in the Intent, limits input to 140 characters, shows how many are left, and
 * registers itself for the send and cancel buttons. An optional file-name extra is kept in
 * mFileName.
 */
package com.alnenor.droid.sm;

import android.app.Activity;
import android.content.Context;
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
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.A;

public class ShareOnTwitter extends Activity implements OnClickListener {
	private TextView mCounter;
	private EditText mTweetText;
	private Button mSend, mCancel;
	
	/**
	 * Null unless the Intent carries the file-name extra.
	 */
	private String mFileName;
	
	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(pSavedInstanceState);
		
		setContentView(R.layout.new_tweet);
		
		getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

		String initialtext = getIntent().getStringExtra("EXTRA_INITIAL_TWITTER_TEXT@com.alnenor.droid.data");
		if(getIntent().hasExtra("EXTRA_FILE_NAME@com.alnenor.droid.data")) {
			mFileName = getIntent().getStringExtra("EXTRA_FILE_NAME@com.alnenor.droid.data");
		}
		
		mCounter = (TextView) findViewById(R.id.tweet_char_counter);
		mTweetText = (EditText) findViewById(R.id.new_tweet_text);
		
		String twitterPrefixText = getString(R.string.prefix_share_twitter);
		// With a non-empty prefix the box starts as the prefix, a space, then the passed text;
		// otherwise it holds just the passed text.
		if (DataUtils.notEmpty(twitterPrefixText)) {
			mTweetText.setText(twitterPrefixText + " " + initialtext);
		}
		else {
			mTweetText.setText(initialtext);
		}
		
		mTweetText.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable ed) {
				// Shows the characters left, e.g. 40 after 100 are typed; because it is attached
				// after setText, it updates only on later edits.
				mCounter.setText(String.valueOf(140 - ed.length()));
			}

		});
		
		// Rejects input beyond 140 characters, the same base the counter subtracts from.
		mTweetText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(140) });

		mSend = (Button) findViewById(R.id.button_send);
		mCancel = (Button) findViewById(R.id.button_cancel);
		
		A.setOnClickListeners(this, mSend, mCancel);

	}
	
	public void handleTwitterPostcardSharing(Context pContext, String pFileName) {
		
	}

	@Override
	public void onClick(View v) {

	}

}
