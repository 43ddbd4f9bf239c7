/*
 * Base for list adapters that fill ImageViews from URLs. loadImage shows a cached bitmap at once,
 * or clears the view and queues a download; photoDownloaded later pushes the bitmap to every
 * registered view whose tag still holds that URL's hash. Views are held through weak references,
 * so the adapter does not keep recycled rows alive, and close releases the downloader and the
 * list.
 */
package com.alnenor.droid.adapter;

import android.graphics.Bitmap;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.J;

import java.lang.ref.WeakReference;
import java.util.List;

public abstract class PhotoDownloaderAdapter extends BaseAdapter implements PhotoDownloader.onPhotoDownloaded {
	
	private PhotoDownloader mDownloader;
	private List<WeakReference<ImageView>> mPhotoRefs;

	public PhotoDownloaderAdapter(DB.StateType state) {
		
		mPhotoRefs = J.newArrayList();
		
		// A downloader exists only for the DUMP state; in any other state mDownloader stays null.
		if (state == DB.StateType.DUMP) {
			mDownloader = new PhotoDownloader(this, this.getClass().getName());
		}
	}
	
	private void downloadImage(String url) {
		mDownloader.downloadImage(url);
	}

	private int getIndexOf(ImageView imageView) {
		
		int index = -1;
		int temp = 0;
		for (WeakReference<ImageView> ref : mPhotoRefs) {
			ImageView iv = ref.get();
			if (iv != null && imageView == iv) {
				index = temp;
				break;
			}
			temp++;
		}
		return index;		
	}
	
	private void registerImageView(ImageView imageView) {
		if (getIndexOf(imageView) == -1) {
			mPhotoRefs.add(new WeakReference<ImageView>(imageView));
		}
	}
	
	public void loadImage(ImageView iv, String url) {
		
		registerImageView(iv);
		
		if (DataUtils.isEmpty(url) || iv == null)
			return;

		// The tag always ends up as the hash of the latest URL for this view: URL "a" gives tag
		// "97". A recycled row thus forgets its earlier URL, and setBitmap ignores late results
		// for it.
		String tag = (String) iv.getTag();
		String hash = String.valueOf(url.hashCode());

		if (DataUtils.notEmpty(tag)) {
			if (!tag.equalsIgnoreCase(hash)) {
				iv.setTag(hash);	
			} 
		} else {
			iv.setTag(hash);
		}
		
		// We're good to go, go ahead and do our downloads
		Bitmap bmp = BitmapManager.INSTANCE.getFromCache(hash, DB.StateType.DUMP, true);
		
		if (bmp == null) {
			iv.setImageBitmap(null);
			downloadImage(url);
		} else {
			iv.setImageBitmap(bmp);
		}
	}	
	
	private void setBitmap(String hash, Bitmap bmp) {
		
		if (DataUtils.isEmpty(hash))
			return;
		
		for (WeakReference<ImageView> ref : mPhotoRefs) {
			ImageView iv = ref.get();
			
			if (iv != null) {
				String ivhash = (String)iv.getTag();
				if (hash.equalsIgnoreCase(ivhash)) {
					iv.setImageBitmap(bmp);
				}
			}
		}

	}

	@Override
	public void photoDownloaded(String hash, Bitmap bmp) {
		setBitmap(hash, bmp);
	}
	
	public void close() {
        if (mDownloader != null) {
            mDownloader.onDestroy();
        }
        mDownloader = null;
        
        mPhotoRefs.clear();
    }

}
