/*
 * Activity that serves as the entry point to the passport. On each resume it either sends an
 * unregistered user to the intro screen or opens the QR scanner, and it finishes once a scan has
 * been launched. Two flags record which step has started, so the resume that follows the intro or
 * the scan knows whether to scan or to close. A successful scan's "intentqrdata" string is passed
 * back to this activity's caller as its result.
 */
package com.alnenor.droid.passport;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.alnenor.droid.R;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseListActivity;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.passport.data.PassportSettings;
import com.alnenor.droid.qr.QRActivity;
import com.alnenor.droid.service.ServiceHelper;
import com.alnenor.droid.util.L;

public class PassportView extends BaseListActivity
{
	public static void showPassport(Context context)
	{
		Intent intent = new Intent(context, PassportView.class);
		context.startActivity(intent);
	}
	
	public static void showPassport(Context context, Interfaces.BarzPlace place)
	{
		Intent intent = new Intent(context, PassportView.class);
		intent.putExtra("EXTRA_PLACE@com.alnenor.droid.data", place);
		context.startActivity(intent);
	}

	/**
	 * Set once the intro is launched, so the next resume checks whether registration happened
	 * instead of opening the intro again.
	 */
	private boolean mRegInitiated = false;
	/**
	 * Set just before the scanner starts; any later resume finishes the activity, which also
	 * covers a cancelled scan.
	 */
	private boolean mScanInitiated = false;
	
	@Override
	public void onResume()
	{
		super.onResume();

		if (mScanInitiated)
		{
			finish();
		}
		else
		{
			
			// Started here and stopped in onPause, so triggering runs only while this activity is
			// in the foreground.
			ServiceHelper.INSTANCE.startTriggering(this);
			
			if (mRegInitiated)
			{
				// Coming back from the intro still unregistered ends the flow rather than showing
				// the intro again.
				if (!PassportSettings.INSTANCE.hasRegistered())
					finish();
				else
				{
					mScanInitiated = true;
					
					getPassport2QRCode();
				}
			}
			else
			{
				if (!PassportSettings.INSTANCE.hasRegistered())
				{
					mRegInitiated = true;
					PassportIntro.show(this);
				}
				else
				{
					mScanInitiated = true;

					getPassport2QRCode();
				}
			}
		}
	}
	
	public void getPassport2QRCode() {
		Intent intent = new Intent(PassportView.this, QRActivity.class);
		intent.putExtra("EXTRA_FROM@com.alnenor.droid.data", PassportView.class);

		// The 1011 request code must match the check in onActivityResult for the scanned data to
		// be forwarded.
		startActivityForResult(intent, 1011);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		ServiceHelper.INSTANCE.stopTriggering(this);
	}
	
	public static void showRewardDialog(final Context context, final long rewardId, final Runnable onOk, final String rewardTitle)
	{
		Dialog dialog = new AlertDialog.Builder(context)
		.setTitle(R.string.you_ve_earned_a_reward_)
		.setMessage(context.getString(R.string.reward_dialog_message, rewardTitle))
		.setPositiveButton(R.string.show_reward, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				RewardView.show(context, rewardId);
				
				if (null != onOk)
					onOk.run();
			}
		})
		
		.setNegativeButton(R.string.later_dialog_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				
				dialog.dismiss();

			}
		})
		.show();
		
		// The dialog is registered with DialogManager for this context. Show reward opens
		// RewardView and then runs the optional onOk, while Later only dismisses.
		DialogManager.add(context, dialog);
	}

	
	@Override
	public void onData(BarzData data)
	{
		
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		L.p("ON ACTIVITY RESULT ==> " + requestCode + ", " + resultCode + ", " + data);
		// Only a successful result for request 1011 is forwarded. Any other result is left to
		// onResume, which finishes because mScanInitiated is set.
		if(requestCode == 1011 && resultCode == Activity.RESULT_OK) {
			final Intent resultData = new Intent();
			resultData.putExtra("intentqrdata", data.getStringExtra("intentqrdata"));
			setResult(Activity.RESULT_OK, resultData);
			finish();
		}
	}
}
