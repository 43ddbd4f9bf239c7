/*
 * Shows a confirmation screen after a passport stamp or reward is earned, with a share button that
 * sends text plus the stamp image. show packs the node id, stamp count, reward flag and location
 * name into intent extras and starts the activity for a result; onCreate reads them back and looks
 * up the node, finishing if it is missing. The first onResume fills the views: the stamp image is
 * loaded and cached as a Bitmap, then either the reward texts or the stamp count, title and
 * animation are shown. That cached Bitmap is what onClick hands to the sharing intent.
 */
package com.alnenor.droid.passport;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.AdapterUtils;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.passport.data.PassportUtils;
import com.alnenor.droid.sm.SMUtils;
import com.alnenor.droid.util.A;

public class PassportEarnedStamp extends Activity implements View.OnClickListener {

	private BarzDrupalNode mNode;
	private long mTime;
	private int stampCount;
	private boolean isReward;
	private String locationName;
	
	private Bitmap stampBitmap;

	public static void show(Activity context, long nid, int stampCount, boolean isReward, String locName) {
		final Intent intent = new Intent(context, PassportEarnedStamp.class);
		intent.putExtra("EXTRA_LOYALTYCARD@com.alnenor.droid.data", nid);
		intent.putExtra("EXTRA_STAMP_COUNT@com.alnenor.droid.data", stampCount);
		intent.putExtra("EXTRA_IS_REWARD@com.alnenor.droid.data", isReward);
		intent.putExtra("com.alnenor.droid.data.EXTRA_LOCATION_NAME", locName);
		// Started for a result, so the caller sees this screen's outcome under request code 1010.
		context.startActivityForResult(intent, 1010);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.__passport_earned_view);

		// Stamp count defaults to 1 and is later used as the plural quantity in the earned-stamp
		// text.
		stampCount = getIntent().getIntExtra("EXTRA_STAMP_COUNT@com.alnenor.droid.data", 1);
		isReward = getIntent().getBooleanExtra("EXTRA_IS_REWARD@com.alnenor.droid.data", false);
		locationName = getIntent().getStringExtra("com.alnenor.droid.data.EXTRA_LOCATION_NAME");
		// A missing node id falls back to -1L before the lookup.
		mNode = BestOfDB.INSTANCE.getNode(getIntent().getLongExtra("EXTRA_LOYALTYCARD@com.alnenor.droid.data", -1L));

		if (mNode == null) {
			finish();
		}

		A.fromId(this, R.id.share).setOnClickListener(this);
		A.fromId(this, R.id.done).setOnClickListener(this);
	}
	
	/**
	 * Loads the stamp image into the view and keeps its Bitmap for sharing.
	 */
	private void loadStampImage(ImageView stampedImageView) {
		
		if (stampBitmap != null) {			
			stampedImageView.setImageBitmap(this.stampBitmap);
			
			// if we have the bitmap, don't reload it
			return;
		}
		
		stampedImageView.setDrawingCacheEnabled(true);
			
		String stampedImageName = mNode.getStampImage();
		if (stampedImageName != null) {
			String filepath = BestOfUtils.getThumbnailImgUrl(stampedImageName);
			AdapterUtils.getBitmap(null, stampedImageView, filepath, mNode.getType(), DB.StateType.DUMP, mNode.getNid(), false, false);
			// If AdapterUtils.getBitmap has not set a drawable by the time it returns, the bundled
			// stamp image is shown instead.
			if (stampedImageView.getDrawable() == null) {
				stampedImageView.setImageDrawable(getResources().getDrawable(R.drawable.stamp));
			}
		} else {
			stampedImageView.setImageDrawable(getResources().getDrawable(R.drawable.stamp));
		}
		
		// A bitmap drawable gives its Bitmap directly; any other drawable gets a new ARGB_8888
		// Bitmap sized to the drawable's intrinsic width and height.
		if (stampedImageView.getDrawable() instanceof BitmapDrawable) {
			this.stampBitmap = ((BitmapDrawable) stampedImageView.getDrawable()).getBitmap();
		} else {
			Drawable d = stampedImageView.getDrawable();
			this.stampBitmap = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		}
	}

	/**
	 * Set on the first onResume so coming back to the screen does not rerun the view setup and
	 * stamp animation.
	 */
	private boolean animated = false;
	
	private void animate() {
		final ImageView image = (ImageView) A.fromId(this, R.id.image);
		final TextView title = (TextView) A.fromId(this, R.id.title);
		final TextView date = (TextView) A.fromId(this, R.id.date);
		
		final TextView stamps = (TextView) A.fromId(this, R.id.amount_stamps);
		final TextView rewardDesc = (TextView) A.fromId(this, R.id.reward_desc);
		TextView congratText = (TextView) A.fromId(this, R.id.congratulations_text);
		
		// The date shown is the moment the screen first resumes, not a time passed in by the
		// caller.
		mTime = System.currentTimeMillis();
		
		loadStampImage(image);

		// Rewards show the reward description and redemption instructions separated by a blank
		// line; stamps show the plural count text, hide the description and animate the image.
		if (isReward) {
			
			congratText.setText(getString(R.string.enjoy_reward));
			stamps.setText(mNode.getTitle());
			rewardDesc.setText(mNode.getRewardDescription() + "\n\n" + mNode.getRedemptionInstructions());
			
			// hide the stamped image for rewards
			A.fromId(this, R.id.stamp_wrapper).setVisibility(View.GONE);

		} else {
			// Example: stampCount 3 selects the plural form for 3 and passes 3 as the format
			// argument.
			stamps.setText(getResources().getQuantityString(R.plurals.you_ve_earned_a_stamp_, stampCount, stampCount));
			rewardDesc.setVisibility(View.GONE);
			title.setText(mNode.getTitle());
			
			// start animation only for stamps
			Animation stampAnimation = PassportUtils.INSTANCE.getStampsAnimation(this);
			image.startAnimation(stampAnimation);
		}
		date.setText(DataUtils.formatDate(mTime));
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!animated) {
			animated = true;
			animate();
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.done) {
			finish();
			return;
			
		} else if (id == R.id.share) {
			String text;
			if (isReward) {
				text = getString(R.string.earned_passport_reward, mNode.getName());
			} else {
				text = getString(R.string.stamped_my_passport_at_, locationName);
			}
			// The text names the reward node, or for stamps the location name from the intent, and
			// the image is the Bitmap cached by loadStampImage.
			A.startSharingIntent(this, text, SMUtils.resizeOnWhiteBackgroundAndRecycleSource(stampBitmap, false));
			
		} else if (id == R.id.tweet) {
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The analytics session is opened in onStart and closed in onStop, matching the screen's
		// visible lifetime.
		Flurry.INSTANCE.startSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		Flurry.INSTANCE.endSession(this);
	}
}
