/*
 * Helpers shared by list adapters turn a picture URL into a cache file name. They look that name
 * up in the BitmapManager cache, then either show the cached bitmap in an ImageView or ask an
 * ImageDownloader to fetch the picture under that same name. The public getBitmap variants funnel
 * through getForLive or getForLiveAndReturnStatus, so the name built by buildFileName serves both
 * to read the cache and to store the download. setSubname lays out a name/subname pair of
 * TextViews.
 */
package com.alnenor.droid.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils.TruncateAt;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.app.BitmapManager.ImageType;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.rest.RestStatic.BarzDataType;

public class AdapterUtils {
	/**
	 * Accepts null, so callers can close an adapter that was never created.
	 */
	public static void closeAdapter(ClosableAdapter adapter) {
		if (adapter != null)
			adapter.close();
	}
	
	public static interface ClosableAdapter {
		public void close();
	}
	
	public static interface ClosableThumb extends ClosableAdapter {
		public Bitmap getBitmapFromView(View view);
		public ListAdapter getAdapter();
	}
	
	/**
	 * Joining type, parent id and URL file name keeps the same picture file under two parents or
	 * two types in separate cache entries.
	 */
	public static String buildFileName(final String pic, long parentId, BarzDataType type) {
		return type.toString() + "-" + parentId + "-" + DataUtils.getFileNameFromUrl(pic);
	}
	
	/**
	 * An empty pic gives the empty string. %20 and %25 are replaced before the bare % so each
	 * becomes a single underscore: a URL file name a%20b.jpg with parentId 7 gives
	 * photo-<type>-7-a_b.jpg rather than photo-<type>-7-a_20b.jpg.
	 */
	public static String buildSplashFileName(final String pic, long parentId, BarzDataType type) {
		if (DataUtils.isEmpty(pic))
			return "";
		else {
			return ("photo-" + type.toString() + "-" + parentId + "-" + 
					DataUtils.getFileNameFromUrl(pic).replace("%20", "_").replace("%25", "_").replace("%", "_"));
		}
	}
	
	private static boolean getForLiveAndReturnStatus(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl,
			BarzDataType type,
			long parentId) {

		boolean res = true;
		final String fileNameOnly = buildFileName(picUrl, parentId, type);
    	
        Bitmap b = BitmapManager.INSTANCE.getFromCache(
        		fileNameOnly, 
        		StateType.DUMP, 
        		true);
        
        // A cache miss with both a downloader and a URL queues a download and returns false
        // without touching the view, so the view keeps its previous image. Otherwise the view gets
        // b, which is null when nothing was cached and no download could start, and the result
        // stays true.
        if (b == null && mImageDownloader != null && picUrl != null) {
        	mImageDownloader.downloadImage(picUrl, fileNameOnly);
        	res = false;
        } else if (photo != null) {
        	BitmapManager.setImageView(photo, b);
        	photo.setImageBitmap(b);
        }
        
        return res;
	}
	
	private static void getForLive(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl,
			BarzDataType type,
			long parentId) {

		final String fileNameOnly = buildFileName(picUrl, parentId, type);
    	
        Bitmap b = BitmapManager.INSTANCE.getFromCache(
        		fileNameOnly, 
        		StateType.DUMP, 
        		true);
        
        // Unlike getForLiveAndReturnStatus, the view below is updated even after a download is
        // queued, so on a cache miss it is cleared to null while the fetch runs.
        if (b == null && mImageDownloader != null && picUrl != null) {
        	mImageDownloader.downloadImage(picUrl, fileNameOnly);
        }
        
        if (photo != null) {
        	BitmapManager.setImageView(photo, b);
        	photo.setImageBitmap(b);
        }
	}

	public static Bitmap getForGallery(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl, 
			String galleryMidf) {

		// Gallery names use only the prefix and the URL file name, with no type or parent id. The
		// cache lookup passes false where the live path passes true.
		final String fileNameOnly = galleryMidf + DataUtils.getFileNameFromUrl(picUrl);
        
        Bitmap b = BitmapManager.INSTANCE.getFromCache(
        		fileNameOnly, 
        		StateType.DUMP, 
        		false);
        
        if (b == null && mImageDownloader != null && picUrl != null) { 
        	mImageDownloader.downloadImage(picUrl, fileNameOnly);
        }

		photo.setImageBitmap(b);

		// The cached bitmap, or null on a miss.
		return b;
	}
	
	public static Bitmap getForLiveGallery(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl) {

		return getForGallery(mImageDownloader, photo, picUrl, "gallery-");
	}
	
	public static void getThumbForLiveGallery(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl) {
		
		// The gallery-thumb- prefix keeps thumbnails apart in the cache from the full pictures
		// that getForLiveGallery stores under gallery-.
		getForGallery(mImageDownloader, photo, picUrl, "gallery-thumb-");
	}
	
	public static boolean getBitmapAndReturnStatus(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl,
			BarzDataType type,
			StateType state,
			long parentId,
			boolean paused,
			boolean forceCanvas) {

		return getBitmapAndReturnStatus(mImageDownloader, photo, picUrl, type, state, parentId, paused, ImageType.ORIGINAL, forceCanvas);
	}

	public static void getBitmap(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl,
			BarzDataType type,
			StateType state,
			long parentId, boolean paused,
			boolean forceCanvas) {

		getBitmap(mImageDownloader, photo, picUrl, type, state, parentId, paused, ImageType.ORIGINAL, forceCanvas);
	}
	
	protected static boolean getBitmapAndReturnStatus(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl,
			BarzDataType type,
			StateType state,
			long parentId,
			boolean paused,
			ImageType imageType,
			boolean forceCanvas) {

		// Only the downloader, view, URL, type and parent id are passed on; state, paused,
		// imageType and forceCanvas do not change the result.
		return getForLiveAndReturnStatus(mImageDownloader, photo, picUrl, type, parentId);
	}
	
	protected static void getBitmap(
			ImageDownloader mImageDownloader,
			ImageView photo,
			String picUrl,
			BarzDataType type,
			StateType state,
			long parentId,
			boolean paused,
			ImageType imageType,
			boolean forceCanvas) {

		getForLive(mImageDownloader, photo, picUrl, type, parentId);
	}

	private static void getLocalBitmap(
			ImageView photo, 
			String picUrl,
			String galleryMidf,
			boolean paused,
			ImageType imageType,
			boolean forceCanvas) {
		
		if (paused) {
			BitmapManager.INSTANCE.getAndSetBitmap(photo, null, imageType, forceCanvas);
		} else {
			final String fullPath = galleryMidf + DataUtils.getFileNameFromUrl(picUrl);
			BitmapManager.INSTANCE.getAndSetBitmap(photo, fullPath, imageType, forceCanvas);
		}
	}
	
	public static void setSubname(BarzPlace node, TextView subname, TextView name) {
		// name has no null check, so it must be non-null whenever node and subname are. With no
		// subname, the subname view is hidden and the name may wrap to two ellipsized lines;
		// otherwise the name is held to one ellipsized line.
		if (node != null && subname != null) {
    		if (DataUtils.isEmpty(node.getSubname())) {
				subname.setVisibility(View.GONE);
				// setSingleLine(false) comes before setLines(2) so the two-line limit is the last
				// line setting applied.
				name.setSingleLine(false);
				name.setLines(2);
				name.setEllipsize(TruncateAt.END);
			} else {
				name.setLines(1);
				name.setSingleLine();
				name.setEllipsize(TruncateAt.END);
				subname.setText(node.getSubname());
				subname.setVisibility(View.VISIBLE);
			}
    	}
	}
}
