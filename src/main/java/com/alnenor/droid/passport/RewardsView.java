/*
 * Lists the user's rewards in sections: every onResume runs GetRewards, and onData wraps the
 * RewardsResult in a fresh RewardsAdapter. Tapping a reward row opens RewardView for that reward's
 * id, and the empty view is shown when all three result lists are empty.
 */
package com.alnenor.droid.passport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.base.BaseListActivity;
import com.alnenor.droid.data.BarzData;
import com.alnenor.droid.data.BarzJob;
import com.alnenor.droid.passport.adapter.RewardsAdapter;
import com.alnenor.droid.passport.api.GetRewards;
import com.alnenor.droid.passport.data.BarzReward;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

public class RewardsView extends BaseListActivity implements View.OnClickListener {

    public static void showRewards(Context ctx) {
	Intent i = new Intent(ctx, RewardsView.class);
	ctx.startActivity(i);

    }

    private RewardsAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.__passport_simple_list);
	TextView title = (TextView) A.fromId(this, R.id.title);
	title.setText(R.string.rewards_title);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
	if (mAdapter != null) {
	    BarzReward reward = mAdapter.getItem(position);
	    if (reward != null) {
		RewardView.show(this, reward.id);
	    }
	}

    }

    private void reload() {
	// Runs on every resume, so coming back from RewardView shows updated statuses; onData hides
	// the loading dialog.
	BarzJob job = new GetRewards();
	DialogManager.showLoadingDialog(this);
	executeJob(job);

    }

    /**
     * Rewards split by status as filled by GetRewards; RewardsAdapter turns each non-empty list
     * into a titled section.
     */
    public static class RewardsResult {
	public List<BarzReward> completed = J.newArrayList();
	public List<BarzReward> inProgress = J.newArrayList();
	public List<BarzReward> redeemed = J.newArrayList();

	public boolean hasNoRewards() {
	    return completed.isEmpty() && inProgress.isEmpty() && redeemed.isEmpty();
	}
    }

    @Override
    public void onResume() {
	super.onResume();
	reload();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();

    }

    @Override
    public void onClick(View v) {

	switch (v.getId()) {
	}

    }

    @Override
    public void onData(BarzData data) {

	DialogManager.hideDialogs(this);

	L.p("Got data: " + data);
	RewardsResult result = (RewardsResult) data.data;

	// A new adapter per result replaces the previous one instead of updating it.
	mAdapter = new RewardsAdapter(this, result);

	getListView().setAdapter(mAdapter);

	if (result.hasNoRewards()) {
	    A.fromId(this, android.R.id.empty).setVisibility(View.VISIBLE);
	}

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
