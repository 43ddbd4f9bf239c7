/*
 * Shows one picture full screen with pan and stepwise zoom, using a bitmap shared through BarzApp.
 * onCreate reads the extras, then either loads the bitmap from cache or the URL, uses the one
 * already in memory, or, in DOWNLOAD state, swaps in the stored original. setup fits and centres
 * the bitmap with a matrix and records its shown size. Zoom buttons rescale around the screen
 * centre, and touch drags translate the same matrix.
 */
package com.alnenor.droid.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ZoomControls;

import com.alnenor.droid.R;
import com.alnenor.droid.api.Flurry;
import com.alnenor.droid.api.GetSinglePhoto;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.app.BitmapManager;
import com.alnenor.droid.app.DialogManager;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.service.ServiceHelper;

public class ViewPicture extends Activity implements View.OnTouchListener {

    public static void show(Context ctx, DB.StateType state, RestStatic.BarzDataType type, long id) {
        // Passes a null URL, so when no bitmap is already in memory the activity finishes at once.
        show(ctx, state, null, type, id);
    }

    public static void show(Context ctx, DB.StateType state, String url, RestStatic.BarzDataType type, long id) {
        Intent i = new Intent(ctx, ViewPicture.class);
        i.putExtra("com.alnenor.droid.data.EXTRA_URL", url);
        i.putExtra("com.alnenor.droid.data.EXTRA_STATE_TYPE", state);
        i.putExtra("EXTRA_TYPE@com.alnenor.droid.data", type);
        i.putExtra("com.alnenor.droid.data.EXTRA_ID", id);
        ctx.startActivity(i);
    }

    /**
     * Each zoom click multiplies or divides the zoom factor by this.
     */
    private static final float SCALE_FACTOR = 1.25f;
    private final Matrix mCurrentMatrix = new Matrix();

    /**
     * Last touch position, used to turn each move into a delta.
     */
    private float mX;
    private float mY;
    /**
     * Screen size in pixels; scaledWidth and scaledHeight hold the bitmap's shown size after setup
     * and each zoom.
     */
    private float width;
    private float height;
    private float scaledWidth;
    private float scaledHeight;
    /**
     * Stays 1.0 for a bitmap that fits the screen; a larger one gets the fit ratio.
     */
    private float mZoomFactor = 1.0f;
    private float offsetX;
    private float offsetY;

    private long mId;

    private ImageView mPicture;

    private DB.StateType mState;

    private RestStatic.BarzDataType mType;
    private String mDirectory;

    private void init() {
        setContentView(R.layout.activity_view_picture);

        mType = (RestStatic.BarzDataType) getIntent().getSerializableExtra("EXTRA_TYPE@com.alnenor.droid.data");
        mDirectory = DataUtils.directoryFromDataType(mType);
        // Defaults to 0 when the extra is missing; the id forms part of the stored file path.
        mId = getIntent().getLongExtra("com.alnenor.droid.data.EXTRA_ID", 0);

        if (BarzSettings.isDownloaded(this)) {
            mState = DB.StateType.DOWNLOAD;
        } else {
            mState = DB.StateType.DUMP;
        }

        mPicture = (ImageView) findViewById(R.id.view_picture_image);
        ZoomControls zoomControls = (ZoomControls) findViewById(R.id.view_picture_zoom_controls);
        zoomControls.setOnZoomInClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                zoomIn();
            }
        });
        zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                zoomOut();
            }
        });
    }

    private void loadFromExtra() {
        String url = getIntent().getStringExtra("com.alnenor.droid.data.EXTRA_URL");
        // Nothing to load without a URL, so the screen closes.
        if (url == null) {
            finish();
        } else {
            // The cache key is the URL's file name with a "gallery-" prefix, and a download is
            // saved under the same key.
            final String fn = "gallery-" + DataUtils.getFileNameFromUrl(url);

            Bitmap b = BitmapManager.INSTANCE.getFromCache(fn, mState, false);
            if (b != null) {
                BarzApp.INSTANCE.setPoiPictureBitmap(b);
                setup(true);
            } else {
                // Runs after the download: saves the shared bitmap to the cache, then computes the
                // matrix with setup(false), which leaves the ImageView's current image in place.
                Runnable onSuccess = new Runnable() {

                    @Override
                    public void run() {
                        BitmapManager.INSTANCE.saveLiveBitmap(fn, BarzApp.INSTANCE.getPoiPictureBitmap());
                        setup(false);
                        DialogManager.hideDialogs(ViewPicture.this);
                    }
                };

                DialogManager.showSimpleBusyDialog(this, R.string.busy_title, R.string.busy_loading);
                new GetSinglePhoto(mPicture, url, onSuccess, null, true).start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

        // A bitmap already in memory is shown as is in DUMP state; in DOWNLOAD state the stored
        // original replaces it if found.
        if (BarzApp.INSTANCE.getPoiPictureBitmap() == null) {
            // No bitmap in memory: take it from the cache or load it from the URL extra.
            loadFromExtra();
        } else if (mState == DB.StateType.DUMP) {
            setup(true);
        } else {
            String galUrl = getIntent().getStringExtra("com.alnenor.droid.data.EXTRA_URL");
            String fileName = DataUtils.getStoragePath(DB.StateType.DOWNLOAD)
                    + mDirectory + "/"
                    + mId + "/"
                    + DataUtils.getFileNameFromUrl(galUrl);

            Bitmap bmp = BitmapManager.get(fileName, BitmapManager.ImageType.ORIGINAL);
            // When the stored file is missing, the in-memory bitmap is kept and shown.
            if (bmp != null) {
                BarzApp.INSTANCE.setPoiPictureBitmap(bmp);
            }

            setup(true);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        ServiceHelper.INSTANCE.stopTriggering(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ServiceHelper.INSTANCE.startTriggering(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Flurry.INSTANCE.startSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Flurry.INSTANCE.endSession(this);
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // DOWN records the start point; each MOVE shifts the matrix by the finger's delta, so
        // panning adds onto whatever scale is set.
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            mCurrentMatrix.postTranslate(event.getX() - mX, event.getY() - mY);
            mPicture.setImageMatrix(mCurrentMatrix);
            mX = event.getX();
            mY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mX = event.getX();
            mY = event.getY();
        }
        return false;
    }

    /**
     * Needs a non-null shared bitmap, since its size is read here; set is false only when the
     * image is already in the view.
     */
    private void setup(boolean set) {
        if (set) {
            mPicture.setImageBitmap(BarzApp.INSTANCE.getPoiPictureBitmap());
        }

        mPicture.setScaleType(ImageView.ScaleType.MATRIX);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        width = displayMetrics.widthPixels;
        height = displayMetrics.heightPixels;
        scaledWidth = BarzApp.INSTANCE.getPoiPictureBitmap().getWidth();
        scaledHeight = BarzApp.INSTANCE.getPoiPictureBitmap().getHeight();

        mCurrentMatrix.reset();
        // Example: a 2000x1000 bitmap on a 1080x1920 screen has ratio 2.0 against 0.5625, so the
        // factor is 1080/2000 = 0.54, the shown height is 540, and it is shifted down (1920 -
        // 540)/2 = 690.
        if ((scaledWidth > width) || (scaledHeight > height)) { // It's bigger than
                                                                // window.
            float ratioOrig = width / height;
            float ratioScale = scaledWidth / scaledHeight;
            mZoomFactor = ratioScale >= ratioOrig ? width / scaledWidth : height
                    / scaledHeight;
            mCurrentMatrix.postScale(mZoomFactor, mZoomFactor);
            if (scaledWidth > width) {
                mCurrentMatrix.postTranslate(0,
                        (height - scaledHeight * mZoomFactor) / 2);
            } else {
                mCurrentMatrix.postTranslate((width - scaledWidth * mZoomFactor)
                        / 2, 0);
            }
        } else {
            // Example: an 800x600 bitmap on 1080x1920 keeps its size and is moved by (140, 660) to
            // sit centred.
            mCurrentMatrix.postScale(1, 1);
            mCurrentMatrix.postTranslate((width - scaledWidth) / 2,
                    (height - scaledHeight) / 2);
        }
        // From here the scaled fields hold the shown size, which zoom() uses to centre.
        scaledWidth *= mZoomFactor;
        scaledHeight *= mZoomFactor;
        mPicture.setImageMatrix(mCurrentMatrix);
        mPicture.setScaleType(ImageView.ScaleType.MATRIX);
        mPicture.setOnTouchListener(this);
    }

    /**
     * Rebuilds the matrix from scratch, so any panning is lost and the image is centred again at
     * the new factor.
     */
    private void zoom() {
        mCurrentMatrix.reset();
        mCurrentMatrix.postScale(mZoomFactor, mZoomFactor);
        offsetX = (width - scaledWidth) / 2;
        offsetY = (height - scaledHeight) / 2;
        mCurrentMatrix.postTranslate(offsetX, offsetY);
        mPicture.setImageMatrix(mCurrentMatrix);
    }

    private void zoomIn() {
        // The check comes before the step, so from 1.0 the factor goes 1.25, 1.5625, 1.953125 and
        // then 2.44140625, beyond 2.
        if (mZoomFactor < 2) {
            scaledWidth *= SCALE_FACTOR;
            scaledHeight *= SCALE_FACTOR;
            mZoomFactor *= SCALE_FACTOR;
            zoom();
        }
    }

    private void zoomOut() {
        // From 1.0 the factor goes 0.8, 0.64, 0.512 and then 0.4096, below 0.5.
        if (mZoomFactor > 0.5) {
            scaledWidth /= SCALE_FACTOR;
            scaledHeight /= SCALE_FACTOR;
            mZoomFactor /= SCALE_FACTOR;
            zoom();
        }
    }
}
