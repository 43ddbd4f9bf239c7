/*
 * Builds one full-size image row per BarzImage for a list or gallery widget, from a private copy
 * of the items passed in. In DUMP state it creates an ImageDownloader whose handler messages
 * redraw the widget unless paused. In any other state it loads files from download storage, under
 * a path built from the data type's directory and the id. onPause and onResume toggle a flag that
 * makes getCount report zero, and close pauses, destroys the downloader and drops the context and
 * items. getView then sizes each image view from its bitmap's shape and the screen.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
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
import com.alnenor.droid.util.J;

import java.util.List;

public class GalleryAdapter extends BaseAdapter {

	protected ImageDownloader mDownloader;
	private Context mContext;
	private List<BarzImage> mItems = J.newArrayList();
	private Bitmap mCachedBitmap;
	public boolean mPaused;
	private String mDirectory;
	private RestStatic.BarzDataType mType;
	private long mId;
	protected DB.StateType mState;

	/**
	 * The no-argument Handler binds to the creating thread's Looper, so downloader messages arrive
	 * on that thread; they are ignored while paused.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (!mPaused) {
				notifyDataSetChanged();
			}
		}
	};
	
	public GalleryAdapter(){
		super();
	}
	
	public GalleryAdapter(Context context, List<BarzImage> items, DB.StateType type, RestStatic.BarzDataType datatype, long id){
		super();
		mType = datatype;
		mId = id;
		mContext	= context;
		mState = type;
		if(items != null)
			mItems.addAll(items);
		mDirectory = DataUtils.directoryFromDataType(mType);

		// Only DUMP state gets a downloader; in other states mDownloader stays null, which the
		// pause, resume and close paths check for.
		if(mState==DB.StateType.DUMP)mDownloader = new ImageDownloader(mHandler, getClass().getName());
	}
	
	@Override
	public int getCount() {
		// Reporting zero while paused makes the widget show no rows, so it asks getView for no
		// positions.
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
		mContext 	= null;
		if(mItems != null) mItems.clear();
	}
	
	public Bitmap getCachedBitmap(){
		return mCachedBitmap;
	}

	/**
	 * Reads the bitmap that getView put into a row view, through its Holder tag; returns null when
	 * the tag or the drawable is absent.
	 */
	public Bitmap getBitmap(View view){
		Bitmap mBm = null;
		Holder holder = (Holder)view.getTag();
		if(holder != null){
			BitmapDrawable drawable = (BitmapDrawable) holder.photo.getDrawable();
			if(drawable != null)	mBm = drawable.getBitmap();
		}
		return mBm;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if(convertView == null){
			convertView = View.inflate(mContext, R.layout.item_gallery, null);
			holder = new Holder();
			holder.photo = (ImageView)convertView.findViewById(R.id.gallery_image);
			convertView.setTag(holder);
		}

		// Read back from the tag so freshly inflated and recycled views take the same path below.
		holder  =  (Holder)convertView.getTag();
		BarzImage thisBzImage = mItems.get(position);
		Bitmap btm; 
		if(thisBzImage.isVideoPlaceholder()) {
			btm = thisBzImage.getBitmap();
			holder.photo.setImageBitmap(btm);
		}else{

			// galleryUrl is preferred; splashUrl is the fallback when it is null.
			String url =  thisBzImage.galleryUrl != null ? thisBzImage.galleryUrl : thisBzImage.splashUrl;
			if(mState==DB.StateType.DUMP){
				// Each call overwrites mCachedBitmap, so getCachedBitmap returns the bitmap of the
				// row bound most recently.
				mCachedBitmap = AdapterUtils.getForLiveGallery(mDownloader, holder.photo, url);
			}else{
				// The file path is the download storage root, then the type directory, then "/"
				// plus the id, then "/" plus the file name taken from the URL.
				String path = DataUtils.getStoragePath(DB.StateType.DOWNLOAD)+mDirectory+"/"+mId+"/"+DataUtils.getFileNameFromUrl(url);

				// Tags the view with the path it is meant to show before BitmapManager loads into
				// it.
				holder.photo.setTag(path);

				BitmapManager.INSTANCE.getAndSetBitmap(holder.photo, path, BitmapManager.ImageType.ORIGINAL, false);
			}
			btm = ((BitmapDrawable)holder.photo.getDrawable()).getBitmap();
		}


		// Size the image view to the screen
		try{		

			// If btm is null this throws, and the empty catch leaves the view's earlier layout
			// params in place.
			double width = (double)btm.getWidth();
			double height = (double)btm.getHeight();
			// Calculate appropriate dim
			DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
			double ratn = metrics.widthPixels;
			double newWidth;
			double newHeight;

			// A square bitmap takes the portrait branch. Landscape example: an 800x400 bitmap on a
			// 1080 px wide screen gives 1080x540. Portrait example: at 320 dpi the height is 640
			// px, so a 400x800 bitmap gets width 640*400/800 = 320.
			if(width > height){
				// landscape
				newWidth = ratn;
				newHeight = ratn/width * height;
			}else{
				// portrait
				newHeight = metrics.densityDpi * 2; // two inches
				newWidth = newHeight * width / height;
			}
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams((int)newWidth,(int)newHeight);
			holder.photo.setLayoutParams(layoutParams);
			
		}catch (Exception e) {}

		// FIT_XY stretches the bitmap to the box computed above, which keeps the bitmap's aspect
		// ratio when sizing succeeds.
		holder.photo.setScaleType(ImageView.ScaleType.FIT_XY);
		return convertView;
	}

	@Override
	public BarzImage getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Caches the ImageView lookup so recycled rows skip findViewById.
	 */
	private static class Holder {
		public ImageView photo;
	}


}
