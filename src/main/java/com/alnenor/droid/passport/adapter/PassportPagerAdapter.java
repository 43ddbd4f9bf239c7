/*
 * Supplies one page per passport place for a ViewPager, each page a ListView whose header shows
 * the place name, a stamp button and an optional splash image, and whose rows are that place's
 * stamps. Stamps are looked up by place UUID in a map the caller can replace through updateStamps.
 * Pages are tracked through weak references so updateStamps can push new stamp lists into every
 * live page, and destroyItem or destroy releases a page's adapter, listeners and image.
 */
package com.alnenor.droid.passport.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.ViewNodeDetails;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.passport.data.BarzStamp;
import com.alnenor.droid.rest.RestHelper;
import com.alnenor.droid.ui.RemoteImage;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;

public class PassportPagerAdapter extends PagerAdapter {

	private Context mContext;
	private List<Interfaces.BarzPlace> mAll = J.newArrayList();
	private DB.StateType mState;
	/**
	 * Weak so pages the pager has dropped can be collected; entries are removed only in destroy,
	 * so cleared references are skipped by the loops.
	 */
	private List<WeakReference<View>> mViews = J.newArrayList();
	private View.OnClickListener mListener;

	/**
	 * Keyed by place UUID; the entries are copied in, so later changes to the caller's map do not
	 * reach this adapter.
	 */
	private Map<String, List<BarzStamp>> mStamps = J.newHashMap();

	public PassportPagerAdapter(Context context, List<Interfaces.BarzPlace> all, DB.StateType state,
			View.OnClickListener listener, Map<String, List<BarzStamp>> stamps) {

		this.mContext = context;

		if (all != null) {
			L.p("Pager Adapter. Just added " + all.size() + " items.");
			mAll.addAll(all);
		}

		this.mState = state;
		mListener = listener;

		if (stamps != null) {
			mStamps.clear();
			mStamps.putAll(stamps);
		}
	}

	/**
	 * Wraps the inflated header in a FrameLayout and returns the wrapper. The stamp view carries
	 * the place as its tag so the shared listener can tell which place was tapped; the title opens
	 * the place's details on the Passport page.
	 */
	private View buildHeader(int position) {
		FrameLayout back = new FrameLayout(mContext);
		View view = View.inflate(mContext, R.layout.__passport_header_view,
				null);
		back.addView(view);

		TextView t = (TextView) A.fromId(view, R.id.view_place_play);
		final Interfaces.BarzPlace place = mAll.get(position);
		t.setText(place.getName());

		A.fromId(view, R.id.stamp).setTag(mAll.get(position));
		A.fromId(view, R.id.stamp).setOnClickListener(mListener);

		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ViewNodeDetails.Launcher.prepare().setNodeId(place.getId())
						.setPage("Passport").launch(mContext);
			}
		});

		RemoteImage image = (RemoteImage) A
				.fromId(view, R.id.item_image);
		String url = mAll.get(position).getSplashPhotoUrl();

		// Places without a splash URL hide the image area; otherwise the image gets its URL, is
		// registered with BitmapManager, and the download is requested.
		if (DataUtils.isEmpty(url)) {
			A.fromId(view, R.id.wrapperimage).setVisibility(View.GONE);
		} else {
			image.setBitmapUrl(mState, url);
			boolean added = BitmapManager.INSTANCE.registerImageListener(image);
			L.p("Adding image: " + image + "? " + added);
			RestHelper.INSTANCE.downloadImage(mContext,url);
		}

		L.p("Instantiated View for position #" + position + ". Returning "
				+ view);
		return back;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		View v = (View) object;
		container.removeView(v);

		destroyView(v);
	}

	@Override
	public int getCount() {
		return mAll.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		// Each page is a fresh ListView, with the header added before setAdapter.
		ListView list = new ListView(mContext);
		list.setBackgroundResource(R.drawable.passportbackground);

		list.setFadingEdgeLength(0);
		list.setSelector(R.drawable.transparent);
		list.setCacheColorHint(0);
		list.addHeaderView(buildHeader(position));
		list.setSelector(R.drawable.transparent);
		list.setDividerHeight(0);

		String key = mAll.get(position).getUUID();

		// The adapter carries the place UUID as its tag and is itself stored as the list's tag,
		// which is how updateStamps and destroyView find it later.
		StampsAdapter adapter = new StampsAdapter(mContext,
				mStamps.get(key));
		adapter.setTag(key);

		list.setTag(adapter);
		list.setAdapter(adapter);

		container.addView(list);
		mViews.add(new WeakReference<View>(list));
		return list;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Pages are matched by the view itself, since instantiateItem returns the ListView as the
		// page object.
		return view == object;
	}

	/**
	 * Empties the data, notifies the pager, then cleans every page still referenced, attached or
	 * not.
	 */
	public void destroy() {
		mAll.clear();
		mStamps.clear();
		notifyDataSetChanged();

		for (WeakReference<View> ref : mViews) {
			destroyView(ref.get());
		}
		mViews.clear();
	}

	/**
	 * Accepts null for collected weak references. Closes the page's StampsAdapter and clears the
	 * tags, the stamp listener and the bitmap so the page stops referencing the place, listener or
	 * image.
	 */
	private void destroyView(View v) {

		if (v != null) {
			v.setBackgroundResource(0);
			StampsAdapter tag = (StampsAdapter) v.getTag();
			if (tag != null) {
				tag.close();
			}

			v.setTag(null);

			A.fromId(v, R.id.stamp).setTag(null);
			A.fromId(v, R.id.stamp).setOnClickListener(null);

			RemoteImage image = (RemoteImage) A
					.fromId(v, R.id.item_image);
			BitmapManager.INSTANCE.unregisterImageListener(image);
			image.setImageBitmap(null);
			image.destroy();

		}

	}

	/**
	 * A null map keeps the current stamps. Each live page reloads the list for its own UUID, and
	 * pages built later read the new map when instantiated; currentItem is only logged.
	 */
	public void updateStamps(Map<String, List<BarzStamp>> data, int currentItem) {

		if (data != null) {
			mStamps.clear();
			mStamps.putAll(data);

		}

		L.p("Resetting stamps for Position $" + currentItem);

		for (WeakReference<View> ref : mViews) {
			View view = ref.get();

			if (view != null) {
				StampsAdapter adapter = (StampsAdapter) view.getTag();
				if (adapter != null) {
					String key = (String) adapter.getTag();

					if (DataUtils.notEmpty(key)) {
						adapter.setNewData(mStamps.get(key));
					}
				}
			}
		}
	}

}
