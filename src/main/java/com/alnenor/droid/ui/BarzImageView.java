/*
 * A FrameLayout that stacks an ImageView under a small spinner and loads a bitmap for a URL in the
 * background. setImageFromUrl clears the image, notifies the listener with null and starts a
 * GetPictureTask, cancelling the previous one held in mLastTask. The task fetches through
 * BitmapManager in the background, then onPostExecute on the UI thread shows the result, hides the
 * spinner and notifies the listener again with the bitmap.
 */
package com.alnenor.droid.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.alnenor.droid.app.BitmapManager;

public class BarzImageView extends FrameLayout {
	public static final int DEFAULT_WIDTH = 96;
	public static final int DEFAULT_HEIGHT = 64;

	/**
	 * Only the most recent task is kept, so only that one can be cancelled when a new URL arrives.
	 */
	private GetPictureTask mLastTask;
	private ImageView mImage;
	private ProgressBar mProgress;

	private OnBitmapChangedListener mListener;

	public static interface OnBitmapChangedListener {
		public void onBitmapChanged(Bitmap bmp);
	}

	public void setOnBitmapChangedListener(OnBitmapChangedListener listener) { mListener = listener; }

	private void notifyListener(Bitmap bmp) { if (mListener != null) { mListener.onBitmapChanged(bmp); } }

	public Drawable getDrawable() { return mImage.getDrawable(); }

	public BarzImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init(context);
	}

	public BarzImageView(Context context) {
		super(context);

		init(context);
	}

	public BarzImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(Context context) {
		this.mImage = new ImageView(context);
		// Small platform spinner, kept invisible until a load is running.
		mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		mProgress.setVisibility(View.INVISIBLE);
		
		// FrameLayout draws children in the order added, so the spinner, added second, sits on top
		// of the image.
		this.addView(mImage);
		this.addView(mProgress);

		Resources r = context.getResources();
		// Converts dp to pixels with the screen density, e.g. 96 dp at density 2.0 gives 192 px;
		// the casts below truncate any fraction.
		float pxW = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_WIDTH, r.getDisplayMetrics());

		float pxH = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, DEFAULT_WIDTH, r.getDisplayMetrics());

		int width = (int) pxW;
		int height = (int) pxH;

		setMinimumWidth(width);
		setMinimumHeight(height);
		
		// LayoutParams here resolves to FrameLayout.LayoutParams, inherited from the superclass.
		LayoutParams params = new LayoutParams(width, height);
		mImage.setLayoutParams(params);
		mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

		LayoutParams paramsProgress = new LayoutParams(height, height);
		mImage.setLayoutParams(paramsProgress);
		mProgress.setMinimumHeight(height);
		mProgress.setMinimumWidth(height);
	}

	public void setImageFromUrl(String url) {
		mProgress.setVisibility(View.VISIBLE);
		// A null URL clears the image and hides the spinner at once, without starting any task.
		if (url == null) {
			mImage.setImageBitmap(null);
			notifyListener(null);
			mProgress.setVisibility(View.INVISIBLE);
		}
		else {
			// A cancelled AsyncTask does not run onPostExecute, so a slower load for an older URL
			// cannot overwrite the image for the newer one.
			if (mLastTask != null) { mLastTask.cancel(true); }

			mImage.setImageBitmap(null);
			notifyListener(null);
			mLastTask = new GetPictureTask();
			mLastTask.execute(url);
		}
	}

	private class GetPictureTask extends AsyncTask<String, String, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... params) {
			Bitmap bmp = null;
			if (params != null && params.length != 0) {
				String url = params[0];
				// The cache key is the decimal text of the URL's hashCode.
				String hash = String.valueOf(url.hashCode());
				bmp = BitmapManager.getBitmapFromUrlOrCache(url, hash);
			}
			// Returns null when no URL was passed, which onPostExecute shows as an empty image.
			return bmp;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			mImage.setImageBitmap(result);
			mProgress.setVisibility(View.INVISIBLE);
			notifyListener(result);
		}
	}
}
