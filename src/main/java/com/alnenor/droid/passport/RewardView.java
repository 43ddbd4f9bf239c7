/*
 * Displays one passport reward: its status header, a redeem control, and the stamps that count
 * toward it. The reward id arrives as an intent extra, and every onResume runs GetStampsForReward,
 * whose RewardResult comes back through onData. The first onData builds the list header and stamp
 * adapter; later calls only refresh the redemption codes and hide the redeem area if needed.
 * Tapping redeem opens a confirmation dialog, and accepting it runs promptForCode, which redeems
 * through a form, a code prompt or RedeemView directly. Flurry sessions are opened in onStart and
 * closed in onStop.
 */
package com.alnenor.droid.passport;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseListActivity;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.form.FormActivity;
import com.alnenor.droid.passport.adapter.RewardStampsAdapter;
import com.alnenor.droid.passport.api.GetStampsForReward;
import com.alnenor.droid.passport.data.BarzReward;
import com.alnenor.droid.passport.data.BarzStamp;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class RewardView extends BaseListActivity {

    /**
     * Starts this screen for a reward id; the extra key must match the one onCreate reads.
     */
    public static void show(Context ctx, long id) {

	Intent i = new Intent(ctx, RewardView.class);
	i.putExtra("EXTRA_REWARD_ID@com.alnenor.droid.data", id);
	ctx.startActivity(i);
    }

    /**
     * Stays -1 when the intent carries no id, which makes reload finish the activity.
     */
    private long mRewardId;
    private View header;

    private ViewGroup mRedeemWrapper;
    private BarzReward reward;
    /**
     * Maps a code the user may type to the value handed to RedeemView; refilled from each
     * RewardResult so lookups use the latest codes.
     */
    private Map<String, String> mCodes = J.newLinkedHashMap();

    private RewardResult result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.__passport_reward_base_view);

	mRewardId = getIntent().getLongExtra("EXTRA_REWARD_ID@com.alnenor.droid.data", -1);

    }

    /**
     * Picks a redemption path in a fixed order: a bundled PassportRewardRedemption form wins, then
     * the passport_reward_redemption_requires_code flag decides between a code prompt and going
     * straight to RedeemView. Each path rewrites the header description to the title plus today's
     * redeemed date, so it relies on onData having set header and reward first.
     */
    private void promptForCode() {

	HandlerMessenger.make(this, this, mHandler);

	if (A.assetExists(this, "forms", "PassportRewardRedemption.regform")) {
	    FormActivity.displayForm(this, "PassportRewardRedemption", false);
	    if (mRedeemWrapper != null) {
		mRedeemWrapper.setVisibility(View.GONE);
	    }

	    TextView d = (TextView) A.fromId(header, R.id.description);
	    d.setText(reward.title + "\n\n" + getString(R.string.redeemed) + " " + DataUtils.formatDate(new Date().getTime()));

	    // Only the form path marks the reward redeemed in the local database here.
	    BarzApp.INSTANCE.getDB().setRedeemed(mRewardId);
	} else {

	    if (getResources().getBoolean(R.bool.passport_reward_redemption_requires_code)) {

		DialogManager.OnPromptText onPrompt = new DialogManager.OnPromptText() {

		    @Override
		    public void onPromptText(String str) {
			// Empty input or text that is not a key of mCodes leaves the screen unchanged and
			// opens nothing.
			if (DataUtils.notEmpty(str) && mCodes.containsKey(str)) {

			    if (mRedeemWrapper != null) {
				mRedeemWrapper.setVisibility(View.GONE);
			    }

			    TextView d = (TextView) A.fromId(header, R.id.description);
			    d.setText(reward.title + "\n\n" + getString(R.string.redeemed) + " " + DataUtils.formatDate(new Date().getTime()));

			    // Passes the value mapped to the typed code, not the typed text itself.
			    RedeemView.show(RewardView.this, mRewardId, mCodes.get(str));
			}

		    }

		};

		DialogManager.showSimplePromptDialog(this, onPrompt);

	    } else {
		if (mRedeemWrapper != null) {
		    mRedeemWrapper.setVisibility(View.GONE);
		}

		TextView d = (TextView) A.fromId(header, R.id.description);
		d.setText(reward.title + "\n\n" + getString(R.string.redeemed) + " " + DataUtils.formatDate(new Date().getTime()));

		RedeemView.show(this, mRewardId);
	    }

	}

    }

    /**
     * Confirmation step shown from the redeem button; only the positive button continues to
     * promptForCode.
     */
    private void showRedemptionDialog() {

	Dialog d = new AlertDialog.Builder(this)

		.setTitle(R.string.do_you_want_to_redeem_now_)

		.setMessage(R.string.redeption_info_message)

		.setPositiveButton(R.string.redeem_now, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			promptForCode();
		    }
		})

		.setNegativeButton(R.string.later_dialog_button, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
			dialog.dismiss();
		    }
		}).show();

	// Registered with DialogManager against this activity, the same activity onDestroy passes to
	// hideDialogs.
	DialogManager.add(this, d);

    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	DialogManager.hideDialogs(this);

    }

    private void reload() {

	// A negative id means the extra was missing, so there is nothing to load.
	if (mRewardId < 0) {
	    // can't continue.
	    finish();

	} else {

	    // The loading dialog opened here is hidden again at the end of onData.
	    BarzJob job = new GetStampsForReward(mRewardId);
	    DialogManager.showLoadingDialog(this);
	    executeJob(job);

	}

    }

    @Override
    public void onResume() {
	super.onResume();
	reload();
    }

    /**
     * Payload GetStampsForReward delivers to onData; if codes is null the codes from the previous
     * result are kept.
     */
    public static class RewardResult {
	public BarzReward reward;
	public List<BarzStamp> stamps = J.newArrayList();
	public Map<String, String> codes = J.newLinkedHashMap();
    }

    @Override
    public void onData(BarzData data) {

	result = (RewardResult) data.data;
	reward = result.reward;

	if (result.codes != null) {
	    mCodes.clear();
	    mCodes.putAll(result.codes);
	}

	// mRedeemWrapper doubles as a built-once flag: the header and adapter are set up only on the
	// first result, because each onResume reloads and another addHeaderView call would add a
	// second header.
	if (mRedeemWrapper == null) {

	    header = View.inflate(this, R.layout.__passport_reward_header, null);

	    mRedeemWrapper = (ViewGroup) A.fromId(header, R.id.redeem_wrapper);

	    A.fromId(header, R.id.redeem).setOnClickListener(new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		    showRedemptionDialog();

		}
	    });
	    // Rewards that cannot be redeemed hide the whole redeem area, button included.
	    if (!reward.canBeRedeemed()) {
		mRedeemWrapper.setVisibility(View.GONE);
	    }

	    TextView t = (TextView) A.fromId(header, R.id.title);
	    t.setText(getString(R.string.reward_status, reward.id));

	    TextView r = (TextView) A.fromId(header, R.id.reward);
	    r.setText(reward.summary);

	    TextView d = (TextView) A.fromId(header, R.id.description);
	    d.setText(reward.title);

	    // status 2: already redeemed
	    if (reward.status == 2) {
		d.setText(reward.title + "\n\n" + getString(R.string.redeemed) + " " + DataUtils.formatDate(reward.redeptionDate));
	    }

	    getListView().setFadingEdgeLength(0);
	    getListView().setDividerHeight(0);
	    getListView().setSelector(R.drawable.transparent);
	    getListView().setCacheColorHint(0);

	    // The header is added as non-selectable and before setAdapter, the order older ListView
	    // versions require.
	    getListView().addHeaderView(header, null, false);

	    RewardStampsAdapter adapter = new RewardStampsAdapter(this, result.stamps);
	    getListView().setAdapter(adapter);
	} else {
	    // Repeat results can only hide the redeem area; nothing in this method shows it again.
	    if (!reward.canBeRedeemed()) {
		mRedeemWrapper.setVisibility(View.GONE);
	    }
	}
	DialogManager.hideDialogs(this);
    }

    /**
     * Logs each message it receives; a non-null obj is expected to be a HandlerResult.
     */
    private static Handler mHandler = new Handler() {

	@Override
	public void handleMessage(Message msg) {
	    L.p("Received message: " + msg.what + ", Obj: " + msg.obj);
	    if (msg.obj != null) {
		HandlerResult res = (HandlerResult) msg.obj;

		PassportView caller = (PassportView) res.caller;

	    }
	};
    };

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
