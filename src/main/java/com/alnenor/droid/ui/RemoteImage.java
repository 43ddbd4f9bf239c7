/*
 * An ImageView that shows the bitmap for a URL set through setBitmapUrl, either at once from
 * BitmapManager's memory cache or later when onBitmap delivers a matching ImageResult. A delivered
 * bitmap goes through the static handler back to onResult, which fades the view down, swaps in the
 * bitmap if the wanted URL hasn't changed meanwhile, and fades it back up. mUrl tracks the wanted
 * image and mIsSet whether it has been shown; destroy clears mUrl so pending results are dropped.
 */
package com.alnenor.droid.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.ImageResult;
import com.alnenor.droid.data.StaticHandler;
import com.alnenor.droid.data.Messages;

public class RemoteImage extends ImageView implements BitmapManager.ImageResultListener {
    private String mUrl;
    /**
     * True once a bitmap for mUrl has been applied or is on its way in; later results for it are
     * ignored.
     */
    private boolean mIsSet;

    private OnBitmapChangedListener mListener;

    public static interface OnBitmapChangedListener {
        public void onBitmapChanged(Bitmap bmp);
    }

    public void setOnBitmapChangedListener(OnBitmapChangedListener listener) { mListener = listener; }

    private void notifyListener(Bitmap bmp) { if (mListener != null) { mListener.onBitmapChanged(bmp); } }

    public RemoteImage(Context context) {
        super(context);

        init();
    }

    public RemoteImage(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public RemoteImage(Context context, AttributeSet attrs,	int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
    }

	private void onResult(int what, Object err) {
		// A what of 1000 clears the image; any other value treats err as the bitmap.
		if (what == 1000) {
			setImageBitmap(null);
		}
		else {
			final Object result = err;
			// The URL is captured now and compared when the 200 ms fade ends.
			final String url = mUrl;

			AlphaAnimation alpha1 = new AlphaAnimation(1f, .3f);
			alpha1.setDuration(200);
			alpha1.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) { }

				@Override
				public void onAnimationRepeat(Animation animation) { }

				@Override
				public void onAnimationEnd(Animation animation) {
					// If setBitmapUrl switched to another URL (ignoring case) during the fade, or
					// destroy cleared it, the captured bitmap is not applied.
					if (url == null ? mUrl != null : !url.equalsIgnoreCase(mUrl)) { return; }
					setImageBitmap((Bitmap) result);
					AlphaAnimation alpha2 = new AlphaAnimation(.3f, 1f);
					alpha2.setDuration(400);
					startAnimation(alpha2);
				}
			});

			// Marked set and the listener told right away, before the bitmap appears at the end of
			// the fade-out.
			mIsSet = true;
			notifyListener((Bitmap) result);
			setVisibility(VISIBLE);
			startAnimation(alpha1);
		}
	}

	/**
	 * Static so the handler does not hold a view; the target view travels in result.caller. A
	 * destroyed view (url null) drops the results still on their way to it.
	 */
	private static StaticHandler handler = new StaticHandler() {
		public void onResult(int what, HandlerResult result) {
			if (result != null && result.caller != null && ((RemoteImage) result.caller).mUrl != null) {
				RemoteImage caller = (RemoteImage) result.caller;
				caller.onResult(what, result.result);
			}
		};
	};

	public void setBitmapUrl(DB.StateType state, String url) {
		// The cache is only checked once mUrl is non-null, so not on the first call after
		// construction or destroy.
		if (mUrl != null && DataUtils.notEmpty(url)) {
			String hash = String.valueOf(url.hashCode());
			Bitmap bmp = BitmapManager.INSTANCE.getFromMemoryCache(hash);
			if (bmp != null) {
				mUrl = url;
				setImageBitmap(bmp);
				notifyListener(bmp);
				setVisibility(VISIBLE);
				mIsSet = true;
				return;
			}
		}

		// The first call only records the URL and leaves the current image; a URL equal ignoring
		// case keeps the current image too.
		if (mUrl == null) { mUrl = url; mIsSet = false; }
		else if (!mUrl.equalsIgnoreCase(url)) {
			mUrl = url;
			mIsSet = false;
			setImageBitmap(null);
			notifyListener(null);
		}
	}

	@Override
	public void onBitmap(ImageResult result) {
		// Results are forwarded only for the current URL and only while it has not yet been shown.
		if (DataUtils.notEmpty(mUrl) && result != null && result.hasUrl() && result.isFor(mUrl) && !mIsSet) {
			HandlerMessenger.make(getContext(), this, handler).sendResult(result.bitmap, Messages.MSG_BITMAP);
		}
	}

    public void destroy() {
        mUrl = null;
        clearAnimation();
    }
}
