/*
 * Feeds a list view with one row per earned stamp, showing the stamp image and its formatted earn
 * date. The adapter keeps its own copy of the stamps. setNewData replaces that copy and close
 * empties it, and each change is followed by notifyDataSetChanged so the list redraws. When the
 * copy is empty it reports one row and draws a plain blank View there, so getView never calls
 * getItem for that row.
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
import com.alnenor.droid.util.L;

import java.util.List;

public class StampsAdapter extends BaseAdapter {

	private Context mContext;
	private boolean mPaused;
	private Object mTag;

	/**
	 * Owned copy of the stamps; the constructor and setNewData copy into it, so later changes to
	 * the caller's list do not change the rows.
	 */
	private List<BarzStamp> mAll = J.newArrayList();


	public StampsAdapter(Context context, List<BarzStamp> allStamps) {
		mContext = context;

		if (allStamps != null) {
			mAll.addAll(allStamps);
		}
	}



	public void setTag(Object tag) {
		mTag = tag;
	}

	public Object getTag() {
		return mTag;
	}




	@Override
	public int getCount() {
		// an empty list still shows one blank row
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
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		if (mAll.size() == 0) {
			view = new View(mContext);
		} else {
			// A recycled view with no holder tag, such as the blank View made while the list was
			// empty, cannot be cast to StampHolder, so it is inflated again.
			if (view == null || view.getTag() == null) {
				view = View.inflate(mContext, R.layout.__passport_item_stamp, null);

				StampHolder holder = new StampHolder();
				holder.image = (ImageView) A.fromId(view, R.id.image);
				holder.text = (TextView) A.fromId(view, R.id.text);

				view.setTag(holder);
			}

			StampHolder holder = (StampHolder) view.getTag();

			BarzStamp stamp = getItem(position);

			holder.text.setText(mContext.getString(R.string.earned_on_, stamp.getEarnedDateAsString()));

			// While mPaused is set, the image is cleared rather than decoding a bitmap for the
			// row.
			if (mPaused) {
				holder.image.setImageResource(0); 
			} else {
				holder.image.setImageBitmap(PassportUtils.INSTANCE.loadStampBitmap(mContext, stamp.image));
			}
		}


		return view;
	}

	private static class StampHolder {
		public ImageView image;
		public TextView text;
	}




	/**
	 * Notifies once before the clear and once after, so the list redraws for both states and ends
	 * on the single blank row.
	 */
	public void close() {
		mPaused = false;

		notifyDataSetChanged();

		mAll.clear();

		notifyDataSetChanged();
	}



	public void setNewData(List<BarzStamp> all) {
		L.p("Previous stamps count: " + mAll.size());

		// A null list keeps the current stamps, but the list is still told to redraw.
		if (all != null) {
			mAll.clear();
			mAll.addAll(all);

			L.p("Current stamps count: " + mAll.size());
		}

		notifyDataSetChanged();
	}

}
