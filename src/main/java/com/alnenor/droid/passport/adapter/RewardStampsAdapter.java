/*
 * Feeds a reward's stamps to a list, one row per stamp with its place name, earned date and stamp
 * image, and a single blank row when there are no stamps.
 */
package com.alnenor.droid.passport.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.passport.data.BarzStamp;
import com.alnenor.droid.passport.data.PassportUtils;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;

import java.util.List;

// Adapter for the stamps belonging to a reward
public class RewardStampsAdapter extends BaseAdapter {

    /**
     * Holds a copy of the given stamps; a null list gives an empty adapter.
     */
    private List<BarzStamp> mAll;
    private Context mContext;

    public RewardStampsAdapter(Context context, List<BarzStamp> stamps) {

	mAll = J.newArrayList();
	this.mContext = context;

	if (stamps != null)
	    mAll.addAll(stamps);
    }

    private static class StampHolder {
	public TextView title;
	public TextView date;
	public ImageView image;

    }

    @Override
    public int getCount() {
	// Reports one row for an empty list so a blank placeholder follows the header; getView builds
	// that row without calling getItem, which would fail on an empty list.
	return mAll.size() == 0 ? 1 : mAll.size();
    }

    @Override
    public BarzStamp getItem(int position) {
	return mAll.get(position);
    }

    @Override
    public long getItemId(int position) {
	return position;
    }

    @Override
    public View getView(int position, View v, ViewGroup g) {

	View view = v;

	if (mAll.size() == 0) {
	    // The placeholder is not reused: a new plain View is built on each call.
	    view = new View(mContext);
	} else {
	    // Recycled rows keep their StampHolder in the tag, so the view lookups happen only on
	    // inflate.
	    if (view == null) {
		view = View.inflate(mContext, R.layout.__passport_item_reward_stamp, null);
		StampHolder h = new StampHolder();

		h.image = (ImageView) A.fromId(view, R.id.image);
		h.title = (TextView) A.fromId(view, R.id.title);
		h.date = (TextView) A.fromId(view, R.id.date);

		view.setTag(h);
	    }

	    StampHolder h = (StampHolder) view.getTag();

	    BarzStamp stamp = getItem(position);
	    h.title.setText(stamp.parentName);
	    h.date.setText(stamp.getEarnedDateAsString());
	    h.image.setImageBitmap(PassportUtils.INSTANCE.loadStampBitmap(mContext, stamp.image));

	}

	return view;
    }

}
