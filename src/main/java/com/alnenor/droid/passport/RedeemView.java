/*
 * Activity that marks one reward as redeemed and shows its details, with Facebook and Twitter
 * share buttons. onCreate starts a SetRewardRedeemed job for the reward id taken from the intent.
 * The reward then arrives in onGenericResult, which fills the text views, keeps the reward for the
 * click handler and logs a redemption event. Flurry sessions are opened in onStart and closed in
 * onStop.
 */
package com.alnenor.droid.passport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.base.BaseDataActivity;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.DeviceUuidFactory;
import com.alnenor.droid.passport.api.SetRewardRedeemed;
import com.alnenor.droid.passport.data.BarzReward;
import com.alnenor.droid.sm.ShareOnFacebook;
import com.alnenor.droid.social.Social;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public class RedeemView extends BaseDataActivity implements View.OnClickListener {
	/**
	 * placeFrom is only read back as the "where" parameter of the redemption event; the
	 * one-argument overload leaves it unset.
	 */
	public static void show(final Context context, final long rewardId, final String placeFrom) {
		final Intent intent = new Intent(context, RedeemView.class);
		intent.putExtra("EXTRA_REWARD_ID@com.alnenor.droid.data", rewardId);
		intent.putExtra("EXTRA_PLACE_URL@com.alnenor.droid.data", placeFrom);

		context.startActivity(intent);
	}
	
	public static void show(final Context context, final long rewardId) {
		final Intent intent = new Intent(context, RedeemView.class);
		intent.putExtra("EXTRA_REWARD_ID@com.alnenor.droid.data", rewardId);
		context.startActivity(intent);
	}
	
	private long mRewardId;
	private BarzReward mReward;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// -1 is the default when the extra is absent, so a missing or negative id finishes the
		// activity before any layout or job is set up.
		mRewardId = getIntent().getLongExtra("EXTRA_REWARD_ID@com.alnenor.droid.data", -1);
		if (mRewardId < 0)
			finish();
		else {
			setContentView(R.layout.__passport_redeemed_view);
			
			A.fromId(this, R.id.share).setOnClickListener(this);
			A.fromId(this, R.id.tweet).setOnClickListener(this);
			
			BarzJob job = new SetRewardRedeemed(mRewardId);
			executeJob(job);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
	}

	@Override
	public void onClick(View v) {
		// Clicks are ignored until onGenericResult has stored the reward, since both share texts
		// are built from its summary.
		if (mReward == null)
			return;
		final int viewId = v.getId();
		if(viewId == R.id.share) {

			final String url = getString(R.string.facebook_like_url);
			
			// The URL from the string resource is appended on its own line only when that resource
			// is not empty.
			ShareOnFacebook.sharePassportItemOnFacebook(this, 
				"I earned the Passport Reward: " + mReward.summary + 
				(DataUtils.isEmpty(url) ? "" : "\n" + url), null);
			
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_passport_facebooksharereward)
			.setParam("userToken", DeviceUuidFactory.getDeviceUUIDFromContext(this))
			.setParam("rewardTitle", mReward.getName(this))
			.setParam("rewardIdentifier", mReward.identifier)
			.fire();
			
		} else if(viewId == R.id.tweet) {
			Social.INSTANCE.handleTwitterPostcardSharing(this, null, "Passport Reward Earned: " + mReward.summary);
			
			Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_passport_tweetreward)
			.setParam("userToken", DeviceUuidFactory.getDeviceUUIDFromContext(this))
			.setParam("rewardTitle", mReward.getName(this))
			.setParam("rewardIdentifier", mReward.identifier)
			.fire();
			
		}
	}
	
	@Override
	public void onData(BarzData data)
	{
		
	}
	
	@Override
	public void onSqlResult(Object result)
	{
		
	}
	
	@Override
	public void onGenericResult(Object result, int what)
	{
		// The result is cast without a check, so the job behind this callback must deliver a
		// BarzReward; the what code is not inspected.
		mReward = (BarzReward) result;
		
		L.p("Got Reward in RedeemView: [" + mReward + "]");
		
		TextView summary = (TextView) A.fromId(this, R.id.earned);
		TextView date = (TextView) A.fromId(this, R.id.date);
		TextView desc = (TextView) A.fromId(this, R.id.reward_desc);
		
		desc.setText(mReward.title + "\n\n" + mReward.instructions);
		summary.setText(mReward.summary);
		date.setText(mReward.getRedeptionDateAsString());
		
		// The "where" parameter is null when the activity was opened through the overload without
		// a place.
		Flurry.INSTANCE.newEvent(Flurry.FlurryEvent.barz_passport_rewardredeemed)
		.setParam("where", getIntent().getStringExtra("EXTRA_PLACE_URL@com.alnenor.droid.data"))
		.setParam("userToken", DeviceUuidFactory.getDeviceUUIDFromContext(this))
		.setParam("rewardTitle", mReward.getName(this))
		.setParam("rewardIdentifier", mReward.identifier)
		.fire();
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
}
