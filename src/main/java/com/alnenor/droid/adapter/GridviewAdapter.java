/*
 * Builds square thumbnail cells for a grid from a private copy of a BarzImage list. In DUMP state,
 * thumbnails come through an ImageDownloader keyed by each item's thumbnailUrl, and handler
 * messages redraw the grid unless paused. In other states, images are read from download storage
 * under the type directory and id. Pausing makes getCount return zero, and close pauses and
 * destroys the downloader but keeps the context and items. getBitmap returns the original-size
 * image for a position, with the same DUMP/storage split.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;

import java.util.List;

public class GridviewAdapter extends BaseAdapter {

	protected ImageDownloader mDownloader;
	private List<BarzImage> mItems = J.newArrayList();
	public boolean mPaused;
	private String mDirectory;
	protected DB.StateType mState;
	/**
	 * The default Handler runs on the creating thread's Looper; each downloader message refreshes
	 * the grid only while not paused.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!mPaused) {
				notifyDataSetChanged();
			}
		}
	};
	private int mPadding;
	private long mId;
	private RestStatic.BarzDataType mType;
	private final Context mContext;

	public GridviewAdapter(Context context, List<BarzImage> items, DB.StateType type, 
			RestStatic.BarzDataType dataType, long id){
		super();		
		mContext	= context;
		mState = type;
		if(items != null)
			mItems.addAll(items);

		mType = dataType;
		mId = id;

		mDirectory = DataUtils.directoryFromDataType(mType);
		// 3 dp converted to pixels for this screen; at a density of 2.0 this is 6 px.
		mPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, mContext.getResources().getDisplayMetrics());

		if(mState==DB.StateType.DUMP)mDownloader = new ImageDownloader(mHandler, getClass().getName());
	}

	@Override
	public int getCount() {
		// Zero while paused, so the grid asks for no cells.
		return  mPaused ? 0 : mItems.size();
	}

	public void onPause() {
		mPaused = true;
		if(mDownloader != null) mDownloader.onPause();
		notifyDataSetChanged();
	}

	public void onResume() {
		mPaused = false;
		if(mDownloader != null) mDownloader.onResume();
		notifyDataSetChanged();
	}
	/**
	 * call when activity is done
	 */
	public void close(){
		onPause();
		if(mDownloader != null) mDownloader.onDestroy();
		mHandler = null;
		mDownloader = null;
	}


	public Bitmap getBitmap(int location){
		String url = mItems.get(location).galleryUrl != null ? mItems.get(location).galleryUrl : mItems.get(location).splashUrl;
		String path = DataUtils.getStoragePath(DB.StateType.DOWNLOAD)+mDirectory+"/"+mId+"/"+DataUtils.getFileNameFromUrl(url);
		// In DUMP state the thumbnailUrl is the lookup key, even though ORIGINAL size is
		// requested. Otherwise the storage path is used. The path is built in both cases.
		Bitmap bm = BitmapManager.get(mState==DB.StateType.DUMP ? mItems.get(location).thumbnailUrl : path, BitmapManager.ImageType.ORIGINAL);
		return bm;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder  = null;
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.item_grid_view, null);

			// Four cells per screen width, minus padding on both sides; integer division, e.g.
			// 1080/4 - 6*2 = 258 px. The size is set only on inflation, so recycled views keep it.
			int dim = A.getScreenWidth(mContext)/4-mPadding*2;
			holder = new Holder();
			holder.photo = (ImageView)convertView.findViewById(R.id.gallery_image);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dim,dim);
			holder.photo.setLayoutParams(layoutParams);
			convertView.setTag(holder);
		}
		holder		=	 (Holder)convertView.getTag();

		if(mState==DB.StateType.DUMP){
			// DUMP cells use thumbnailUrl, not the gallery or splash URL that other states use.
			AdapterUtils.getThumbForLiveGallery(mDownloader, holder.photo, mItems.get(position).thumbnailUrl);
		}else{
			String url = mItems.get(position).galleryUrl != null ? mItems.get(position).galleryUrl : mItems.get(position).splashUrl;
			String path = DataUtils.getStoragePath(DB.StateType.DOWNLOAD)+mDirectory+"/"+mId+"/"+DataUtils.getFileNameFromUrl(url);
			
			holder.photo.setTag(path);
			// Requests THUMB_NORMAL here, whereas getBitmap asks for ORIGINAL for the same path.
			BitmapManager.INSTANCE.getAndSetBitmap(holder.photo, path, BitmapManager.ImageType.THUMB_NORMAL, false);
		}


		return convertView;
	}

	@Override
	public BarzImage getItem(int position) {
		return mItems.get(position);
	}

	private static class Holder {
		public ImageView photo;
	}


}
