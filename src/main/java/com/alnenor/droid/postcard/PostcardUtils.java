package com.alnenor.droid.postcard;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.view.View;

import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.util.L;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PostcardUtils {

	private PostcardUtils() {

	}	
	
	/**
	 * Reads the media store's orientation column, which is given in degrees, and converts it to
	 * the matching EXIF orientation constant so callers can treat both sources alike. Only a
	 * result with exactly one row is used. Zero or several rows, or a degree value other than 0,
	 * 90, 180 or 270, leave the result at 1, the EXIF value for normal orientation.
	 */
	public static int getOrientation(Context context, Uri uri) {
		int res = 1;

		ContentResolver cr = context.getContentResolver();
		Cursor c = cr.query(uri, new String[]{ Images.ImageColumns.ORIENTATION }, null, null, null);

		L.p("Media store uri results: " + c.getCount());
		
		if (c.getCount() == 1) {
			c.moveToFirst();
			int rotation = c.getInt(0);
			L.p("Media store image degre orienation: " + rotation);
				
			switch (rotation) {
			case 0:
				res = ExifInterface.ORIENTATION_NORMAL;
				break;
			case 90:
				res = ExifInterface.ORIENTATION_ROTATE_90;
				break;
			case 180:
				res = ExifInterface.ORIENTATION_ROTATE_180;
				break;
			case 270:
				res = ExifInterface.ORIENTATION_ROTATE_270;
			}
		}			
		
		c.close();
		return (res);		
	}
	
	// Maps EXIF orientation values to clockwise rotation in degrees
	static private int[] orientationRotations = new int[9];
	
	static {
		// Nine slots cover EXIF values 0 through 8, but only the three pure rotations are set, so
		// undefined, flipped or transposed values all map to 0 degrees.
		orientationRotations[ExifInterface.ORIENTATION_ROTATE_90] = 90;
		orientationRotations[ExifInterface.ORIENTATION_ROTATE_180] = 180;
		orientationRotations[ExifInterface.ORIENTATION_ROTATE_270] = 270;		
	}
	
	/**
	 * Returns the clockwise angle for an EXIF orientation value, or 0 for any value outside the
	 * table; for example ORIENTATION_ROTATE_270 (8) yields 270.
	 */
	public static int getRotation(int orientation) {
		int rotation = 0;
		
		if (orientation >= 0 && orientation < orientationRotations.length) {
			rotation = orientationRotations[orientation];
		}
		
		return (rotation);
	}
		
	public static boolean needsSwapping(Context context, Uri uri) {
		int orientation = getUriImageOrientation(context, uri);
		int rotation = getRotation(orientation);
		
		L.p("Rotation of: " + uri + " is " + rotation);
		
		// True only for odd multiples of 90: 90/90 = 1 and 270/90 = 3 are odd, so width and height
		// trade places once the image is upright, while 180/90 = 2 is even and keeps them.
		return (rotation > 0 && ((rotation / 90) % 2) == 1);
	}
	
	/**
	 * Picks the orientation source by URI scheme, and returns normal orientation when the context
	 * or URI is null.
	 */
	public static int getUriImageOrientation(Context context, Uri uri) {
		int orientation =  ExifInterface.ORIENTATION_NORMAL;
		
		if (context != null && uri != null) {
			String us = uri.toString();

			if (us.startsWith("file://")) {
				try {
					ExifInterface ei = new ExifInterface(us.substring(7));
					orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					L.p("Exif Info: " + ei.toString() + ", " + orientation);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				orientation = getOrientation(context, uri);
			}		
		}
		
		return (orientation);
	}
	
	/**
	 * Decodes an image to fit inside width by height, keeping its aspect ratio and turning it
	 * upright per its orientation; returns null for a null URI or a source that cannot be opened
	 * or decoded.
	 */
	public static Bitmap getBitmapFromUri(Uri uri, Context context, int width, int height) {
		Bitmap btm = null;

		L.p("Getting from Uri: " + uri + " for " + width + ", " + height);

		if (uri != null) {
			// Any URI containing "android_asset" is treated as an asset: only the text after the
			// last slash is kept and loaded from the "postcard/" folder, so subfolders in the URI
			// are ignored.
			if (uri.toString().contains("android_asset")) {
				int lastSlashIndex = uri.toString().lastIndexOf('/');
				String fileName = uri.toString().substring(lastSlashIndex + 1);
				btm = PostcardUtils.getImageFromAsset(context, fileName, width, height);
			}
			else {								
				int orientation = getUriImageOrientation(context, uri);
				L.p("Orientation: " + orientation);
				
				try {
					// Two separate streams are needed because the bounds pass in getImageFromIS
					// consumes the first one, and the real decode must start again from the
					// beginning.
					InputStream scaleIs = context.getContentResolver().openInputStream(uri);
					InputStream finalIs = context.getContentResolver().openInputStream(uri);
					btm = PostcardUtils.getImageFromIS(scaleIs, finalIs, width, height, getRotation(orientation));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return btm;
	}
	
	/**
	 * Works like getBitmapFromUri, but only the width is fixed and the height follows from the
	 * image's upright aspect ratio.
	 */
	public static Bitmap getBitmapFromUriWithWidth(Uri uri, Context context, int width) {
		Bitmap btm = null;

		L.p("Getting from Uri with Width: " + uri + " for " + width);
		
		if (uri != null) {
			if (uri.toString().contains("android_asset")) {
				int lastSlashIndex = uri.toString().lastIndexOf('/');
				String fileName = uri.toString().substring(lastSlashIndex + 1);
				btm = PostcardUtils.getImageFromAssetWithWidth(context, fileName, width);
			}
			else {								
				int orientation = getUriImageOrientation(context, uri);
				L.p("Orientation: " + orientation);
				
				try {
					InputStream scaleIs = context.getContentResolver().openInputStream(uri);
					InputStream finalIs = context.getContentResolver().openInputStream(uri);
					btm = PostcardUtils.getImageFromISWithWidth(scaleIs, finalIs, width, getRotation(orientation));
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return btm;
	}
	
	/**
	 * Reads the pixel size without decoding pixels, as stored, before any orientation swap;
	 * returns an empty rectangle for a null URI or on an I/O failure.
	 */
	public static Rect getUriImageDimensions(Context context, Uri uri) {
		Rect rect = new Rect();
		
		if (uri != null) {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			
			try {
				InputStream is = null;
				
				if (uri.toString().contains("android_asset")) {
					int lastSlashIndex = uri.toString().lastIndexOf('/');
					String fileName = uri.toString().substring(lastSlashIndex + 1);
					is = context.getAssets().open("postcard/" + fileName);
				}
				else {
					is = context.getContentResolver().openInputStream(uri);
				}
				
				if (is != null) {
			        // With inJustDecodeBounds set, only outWidth and outHeight are filled in and
			        // no bitmap is allocated.
			        BitmapFactory.decodeStream(is, null, opts);
					rect.left = 0;
					rect.top = 0;
					rect.right = opts.outWidth;
					rect.bottom = opts.outHeight;
					is.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return (rect);
	}
	
	/**
	 * Asset counterpart of getUriImageDimensions: name is relative to the "postcard/" folder, and
	 * a null context or missing asset gives an empty rectangle.
	 */
	public static Rect getAssetImageDimensions(Context context, String name) {
		Rect rect = new Rect();
		
		if (context != null) {
			try {
				InputStream scaleIs = context.getAssets().open("postcard/" + name);
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
		        BitmapFactory.decodeStream(scaleIs, null, opts);
		        rect.left = 0;
		        rect.top = 0;
		        rect.right = opts.outWidth;
		        rect.bottom = opts.outHeight;
		        scaleIs.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return (rect);
	}
	
	public static Bitmap getImageFromAsset(Context context, String name) {
		// A width and height of -1 make getImageFromIS skip scaling and decode the asset at full
		// size.
		return (getImageFromAsset(context, name, -1, -1));
	}

	public static Bitmap getImageFromAsset(Context context, String name, int width, int height) {
		Bitmap btm = null;
		
		try {
			InputStream scaleIs = context.getAssets().open("postcard/" + name);
			InputStream finalIs = context.getAssets().open("postcard/" + name);
			// Assets are passed rotation 0, so any EXIF orientation they carry is not applied.
			btm = getImageFromIS(scaleIs, finalIs, width, height, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return (btm);
	}
	
	public static Bitmap getImageFromAssetWithWidth(Context context, String name, int width) {
		Bitmap btm = null;
		
		try {
			InputStream scaleIs = context.getAssets().open("postcard/" + name);
			InputStream finalIs = context.getAssets().open("postcard/" + name);
			btm = getImageFromISWithWidth(scaleIs, finalIs, width, 0);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return (btm);
	}
	
	/**
	 * Decodes finalIs at exactly the given width, with the height derived from the aspect ratio
	 * after rotation. Both streams are closed after a successful decode and after a failed one. A
	 * width of 0 or less skips scaling and rotation and decodes finalIs as stored.
	 */
	public static Bitmap getImageFromISWithWidth(InputStream scaleIs, InputStream finalIs, int width, int rotation) {
		Bitmap btm = null;
		
		try {
			if (width > 0) {					
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(scaleIs, null, opts);
				
				boolean swap = (rotation > 0 && ((rotation / 90) % 2) == 1);
				L.p("Getting Bitmap For Width. Swapping: " + swap + " (angle: " + rotation + ")");
				
				// Width and height are swapped for 90 or 270 degrees so the ratio matches the
				// upright image. Example: a stored 3000x2000 image at 90 degrees gives oWidth 2000
				// and oHeight 3000, and a requested width of 500 gives fHeight = 500 / 2000 * 3000
				// = 750.
				int oWidth = (swap ? opts.outHeight : opts.outWidth);
				int oHeight = (swap ? opts.outWidth : opts.outHeight);
				
				int fWidth = width;
				int fHeight = (int)(((float)fWidth / oWidth) * oHeight);

				int scale = BitmapManager.setSampleSize(oWidth, fWidth);
			
				L.p("Getting Bitmap For Width. Dimensions: " + fWidth + ", " + fHeight + " | " + opts.outWidth + ", " + opts.outHeight + " | " + oWidth + ", " + oHeight);
				
				opts.inJustDecodeBounds = false;
				// The sample size only reduces memory during the decode; the exact target size is
				// reached later by createScaledBitmap.
				opts.inSampleSize = scale;
				Bitmap temp = BitmapFactory.decodeStream(finalIs, null, opts);
				if (temp == null) {
					scaleIs.close();
					finalIs.close();
					return (null);
				}
				L.p("Getting Bitmap For Width. Resampled: " + scale + "@ " + temp.getWidth() + ", " + temp.getHeight());
				
				// Rotation runs on the subsampled bitmap, which is cheaper than rotating the
				// full-size one, and afterwards its proportions match oWidth by oHeight.
				if (rotation > 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);					
					L.p("Getting bitmap For Width. Rotated @ " + temp.getWidth() + ", " + temp.getHeight());
				}
				
				btm = Bitmap.createScaledBitmap(temp, fWidth, fHeight, true);
				L.p("Getting bitmap For Width. Final @ " + btm.getWidth() + ", " + btm.getHeight());
			}
			else {
				btm = BitmapFactory.decodeStream(finalIs);
			}
			
			scaleIs.close();
			finalIs.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return (btm);
	}
	
	/**
	 * Fits the upright image inside width by height, keeping its aspect ratio, so one side equals
	 * the target and the other is at most the target. Both width and height must be above 0;
	 * otherwise finalIs is decoded at full size with no rotation.
	 */
	public static Bitmap getImageFromIS(InputStream scaleIs, InputStream finalIs, int width, int height, int rotation) {
		Bitmap btm = null;
		
		try {
			if (width > 0 && height > 0) {					
				BitmapFactory.Options opts = new BitmapFactory.Options();
				opts.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(scaleIs, null, opts);
				
				boolean swap = (rotation > 0 && ((rotation / 90) % 2) == 1);
				L.p("Getting Bitmap. Swapping: " + swap + " (angle: " + rotation + ")");
				
				int oWidth = (swap ? opts.outHeight : opts.outWidth);
				int oHeight = (swap ? opts.outWidth : opts.outHeight);
				
				float bRatio = oWidth / (float) oHeight;
				float dRatio = width / (float) height;

				L.p("RR: " + bRatio + ", " + dRatio);

				int fWidth = width;
				int fHeight = height;
				int scale = 0;
				
				// A larger bRatio means the image is relatively wider than the target, so the
				// width limits the fit; otherwise the height does. Example: an upright 4000x3000
				// image (1.33) fitted into 1280x800 (1.6) takes the else branch, so fHeight stays
				// 800 and fWidth = 800 / 3000 * 4000 = 1066 after truncation.
				if (bRatio > dRatio) {
					scale = BitmapManager.setSampleSize(oWidth, fWidth);
					fHeight = (int)(((float)fWidth / oWidth) * oHeight);
				}
				else {
					scale = BitmapManager.setSampleSize(oHeight, fHeight);
					fWidth = (int)(((float)fHeight / oHeight) * oWidth);
				}
			
				L.p("Getting Bitmap. Dimensions: " + fWidth + ", " + fHeight + " | " + opts.outWidth + ", " + opts.outHeight + " | " + oWidth + ", " + oHeight);
				
				opts.inJustDecodeBounds = false;
				// The same options object is reused; only inJustDecodeBounds and inSampleSize
				// change for the real decode.
				opts.inSampleSize = scale;
				Bitmap temp = BitmapFactory.decodeStream(finalIs, null, opts);
				if (temp == null) {
					scaleIs.close();
					finalIs.close();
					return (null);
				}
				L.p("Getting Bitmap. Resampled: " + scale + "@ " + temp.getWidth() + ", " + temp.getHeight());
				
				
				if (rotation > 0) {					
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
					temp = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, true);					
					L.p("Getting bitmap. Rotated @ " + temp.getWidth() + ", " + temp.getHeight());
				}
				
				btm = Bitmap.createScaledBitmap(temp, fWidth, fHeight, true);
				L.p("Getting bitmap. Final @ " + temp.getWidth() + ", " + temp.getHeight());
			}
			else {
				btm = BitmapFactory.decodeStream(finalIs);
			}
			
			scaleIs.close();
			finalIs.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return (btm);
	}
		
	/**
	 * Returns the decor view's current size in pixels, which is 0 by 0 before the first layout
	 * pass, so this should be called after layout. An empty rectangle also results when the
	 * activity, window or decor view is missing.
	 */
	public static Rect getActivityDimensions(Activity activity) {
		Rect rect = new Rect();
		
		if (activity != null && activity.getWindow() != null && activity.getWindow().getDecorView() != null) {
			int width = activity.getWindow().getDecorView().getWidth();
			int height = activity.getWindow().getDecorView().getHeight();
			rect.left = 0;
			rect.top = 0;
			rect.right = width;
			rect.bottom = height;
			
			View view = activity.getWindow().getDecorView();
			
			L.p("ADT2: " + view.getMeasuredWidth() + ", " + view.getMeasuredHeight() + " | " + view.getLeft() + ", " + view.getTop() + ", " + view);			
		}

		return (rect);
	}
	
	/**
	 * Computes the rectangle, centred in a targetW by targetH area, that a w by h image occupies
	 * when scaled to fit inside with its aspect ratio kept. Example: for a 1000x500 target and a
	 * 400x400 source, rTarget 2.0 exceeds rSource 1.0, so mW = 500 / 400 * 400 = 500 and the
	 * rectangle spans left 250 to right 750 over the full height.
	 */
	public static Rect getCenterInsideRect(int targetW, int targetH, int w, int h) {
		Rect rect = new Rect();	
		float rTarget = targetW / (float)targetH;
		float rSource = w / (float)h;
		
		float mW = (targetH / (float)h) * w;		
		float mH = (targetW / (float)w) * h;
		
		// The ratios are compared with exact float equality, so nearly equal ratios fall into a
		// margin branch with a margin that truncates to a pixel or less.
		if (rTarget == rSource) {
			rect.top = 0;
			rect.left = 0;
			rect.right = targetW;
			rect.bottom = targetH;
		} else if (rTarget > rSource) {
			rect.top = 0;
	        rect.bottom = targetH;
	        rect.left = (int)(0.5f * (targetW - mW));
	        rect.right = targetW - rect.left; 
	    } else {
	    	rect.left = 0;
	        rect.right = targetW;
	        rect.top = (int)(0.5f * (targetH - mH));
	        rect.bottom = targetH - rect.top;
	    }
		
		return rect;
	}
}
