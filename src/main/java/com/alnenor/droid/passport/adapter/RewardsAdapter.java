/*
 * Flattens a RewardsResult into one list of rows: a title row for each non-empty status group
 * followed by that group's rewards. Groups are added in the order in progress, completed,
 * redeemed, and empty groups are left out. getItem and getItemViewType walk the sections to map a
 * flat position to a title or a reward, and getView uses that type to pick the row layout.
 */
package com.alnenor.droid.passport.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.passport.RewardsView;
import com.alnenor.droid.passport.data.BarzReward;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;

import java.util.List;

// Adapter for the rewards list, grouped into titled sections
public class RewardsAdapter extends BaseAdapter {

    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_SEPARATOR = 1;
    protected static final int TYPE_NO_LISTINGS = 2;

    /**
     * Only non-empty groups, in constructor order; a title row's view type is its index here plus
     * one.
     */
    private List<Section> mSections;
    private Context mContext;
    private RewardsView.RewardsResult mResult;

    private static class Section {
	public String title;
	public List<BarzReward> rewards = J.newArrayList();
	/**
	 * Set true for every section built here; the position arithmetic also handles untitled
	 * sections.
	 */
	public boolean needsTitle;
    }

    private static class RewardHolder {
	public int type;
	public TextView header;
	public ImageView image;
	public TextView name;
	public TextView reward;
	public TextView status;
    }

    /**
     * Each of the three lists may be null or empty and is then skipped.
     */
    public RewardsAdapter(Context context, RewardsView.RewardsResult result) {

	mSections = J.newArrayList();
	this.mContext = context;

	mResult = result;

	if (result.inProgress != null && !result.inProgress.isEmpty()) {
	    Section inProgress = new Section();
	    inProgress.needsTitle = true;
	    inProgress.title = context.getString(R.string.rewards_in_progres);
	    inProgress.rewards.addAll(result.inProgress);
	    mSections.add(inProgress);
	}

	if (result.completed != null && !result.completed.isEmpty()) {
	    Section completed = new Section();
	    completed.needsTitle = true;
	    completed.title = context.getString(R.string.completed_rewards);
	    completed.rewards.addAll(result.completed);
	    mSections.add(completed);
	}

	if (result.redeemed != null && !result.redeemed.isEmpty()) {
	    Section redeemed = new Section();
	    redeemed.needsTitle = true;
	    redeemed.title = context.getString(R.string.redeemed_rewards);
	    redeemed.rewards.addAll(result.redeemed);
	    mSections.add(redeemed);
	}

    }

    /**
     * Finds the section holding position, then subtracts the section start and its title row. E.g.
     * with two in-progress rewards (rows 0-2) and one completed (rows 3-4), position 4 skips the
     * first section (size 3) and gives completed index 4-3-1=0. Call it only for reward rows; a
     * title position gives index -1.
     */
    @Override
    public BarzReward getItem(int position) {
	int sectionFirstPosition = 0;
	int sectionIndex = 0;

	int itemsInSectionBeforePosition = 0;

	for (Section section : mSections) {
	    int amt = section.needsTitle ? 1 : 0;
	    int sectionSize = amt + section.rewards.size();

	    if (position < sectionFirstPosition + sectionSize) {
		itemsInSectionBeforePosition = position - sectionFirstPosition - amt;
		break;
	    }
	    sectionFirstPosition += sectionSize;
	    sectionIndex++;
	}
	Section section = mSections.get(sectionIndex);
	BarzReward esp = section.rewards.get(itemsInSectionBeforePosition);
	return esp;
    }

    @Override
    public boolean areAllItemsEnabled() {
	return false;
    }

    @Override
    public boolean isEnabled(int position) {
	// Disables title rows so they cannot be clicked or selected.
	return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public int getItemViewType(int position) {

	int sectionFirstPosition = 0;
	int sectionIndex = 0;

	int itemsInSectionBeforePosition = 0;
	boolean isHeader = false;

	for (Section section : mSections) {
	    int amt = section.needsTitle ? 1 : 0;
	    int sectionSize = amt + section.rewards.size();
	    itemsInSectionBeforePosition = position;
	    // For the first section the start is 0, so the offset is the position itself.
	    if (sectionFirstPosition > 0) {
		itemsInSectionBeforePosition = position - sectionFirstPosition;
	    }
	    if (section.needsTitle && itemsInSectionBeforePosition == 0) {
		isHeader = true;
		break;
	    } else if (position < sectionFirstPosition) {
		break;
	    }

	    sectionFirstPosition += sectionSize;
	    sectionIndex++;
	}

	return isHeader ? sectionIndex + 1 : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
	// Must exceed the largest type, which is the number of sections; with at most three sections,
	// 300 leaves room.
	return 300;
    }

    @Override
    public int getCount() {

	// One row per title plus one per reward; must agree with the walks in getItem and
	// getItemViewType.
	int count = 0;
	for (Section sec : mSections) {
	    count += sec.needsTitle ? 1 : 0;
	    count += sec.rewards.size();

	}
	return count;
    }

    @Override
    public View getView(int position, View v, ViewGroup g) {

	int type = getItemViewType(position);
	View view = v;

	// A recycled row is rebuilt when its stored type differs, so title and reward layouts are
	// never mixed. A new title row returns here with its text already set.
	if (view == null || ((RewardHolder) v.getTag()).type != type) {
	    RewardHolder h = new RewardHolder();
	    h.type = type;

	    if (type > TYPE_ITEM) {
		view = (TextView) View.inflate(mContext, R.layout.section_label, null);
		h.header = (TextView) view.findViewById(R.id.section_header);
		h.header.setText(mSections.get(type - 1).title);
		view.setTag(h);
		return view;
	    } else {
		view = View.inflate(mContext, R.layout.__passport_item_reward, null);

		h.image = (ImageView) A.fromId(view, R.id.image);
		h.name = (TextView) A.fromId(view, R.id.name);
		h.reward = (TextView) A.fromId(view, R.id.reward);
		h.status = (TextView) A.fromId(view, R.id.status);
		view.setTag(h);
	    }
	}

	RewardHolder h = (RewardHolder) view.getTag();

	if (h.type == TYPE_ITEM) {
	    BarzReward reward = getItem(position);

	    h.name.setText(reward.getName(mContext));
	    h.reward.setText(reward.summary);

	    // status: 0 in progress, 1 completed, 2 redeemed
	    switch (reward.status) {

	    case 1:
		h.image.setImageResource(R.drawable.ic_passport_reward_completed);
		break;

	    case 0:
		h.image.setImageResource(R.drawable.ic_passport_reward_in_progress);
		break;

	    case 2:
		h.image.setImageResource(R.drawable.ic_passport_reward_redeemed);
		break;

	    default:
		// INVISIBLE keeps the icon's space, so the row's text stays where it would be with an
		// icon.
		h.image.setVisibility(View.INVISIBLE);
		break;

	    }

	} else {
	    // Reached only for a reused title row of the same type, whose text is set again.
	    h.header.setText(mSections.get(type - 1).title);
	}

	return view;
    }

}
