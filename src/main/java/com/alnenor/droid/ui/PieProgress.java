/*
 * A square view that shows download status as one of two bitmaps or, while downloading, a white
 * ring with a white wedge filled clockwise from the top. Its side length is the downloaded
 * bitmap's width, fixed in init and reported by onMeasure whatever the parent allows.
 * setPercentage maps a percentage to a state and sweep angle, then invalidates so onDraw repaints.
 * Bitmaps come from styled attributes when present, otherwise from two drawable resources.
 */
package com.alnenor.droid.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.alnenor.droid.R;

public class PieProgress extends View {
    private final RectF mOval = new RectF();
    private final RectF mOvalForStroke = new RectF();
    private final Paint mPaintSolid = new Paint();
    private final Paint mPaintStroke = new Paint();
    private final int STROKE_SIZE = 2;
    private int mSize;

    /**
     * Sweep of the wedge in degrees; it only changes in the downloading range, so it keeps its
     * last value after leaving that state.
     */
    private float mAngle = 0;

    private enum PieState {
        NOT_DOWNLOADED,
        DOWNLOADING,
        DOWNLOADED;
    }

    private PieState mState = PieState.NOT_DOWNLOADED;


    private Bitmap mNotDownloaded;
    private Bitmap mDownloaded;


    public PieProgress(Context context) {
        super(context);
        init(context, null);
    }

    public PieProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PieProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void loadDefaults(Context c) {
        mNotDownloaded = BitmapFactory.decodeResource(c.getResources(), R.drawable.download);
        mDownloaded = BitmapFactory.decodeResource(c.getResources(), R.drawable.download_complete);
    }

    private void init(Context c, AttributeSet attrs) {
        if (attrs == null) { loadDefaults(c); }
        else {
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.PieProgressStyleable);

            mDownloaded = loadBitamp(a, R.styleable.PieProgressStyleable_downloaded);
            mNotDownloaded = loadBitamp(a, R.styleable.PieProgressStyleable_not_downloaded);

            a.recycle();

            // If either attribute is missing or not a bitmap, both bitmaps are replaced by the
            // defaults.
            if (mDownloaded == null || mNotDownloaded == null) { loadDefaults(c); }

        }

        // Sizing uses only the downloaded bitmap's width; height is taken to be the same.
        mSize = mDownloaded.getWidth();

        mOval.left = 0f;
        mOval.top = 0f;
        mOval.right = mSize;
        mOval.bottom = mSize;

        mPaintSolid.setColor(Color.WHITE);
        mPaintSolid.setAntiAlias(true);

        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(Color.WHITE);
        mPaintStroke.setAntiAlias(true);
        mPaintStroke.setStrokeWidth(STROKE_SIZE);

        // Integer division gives 1. A stroke is centred on its path, so the ring is inset by half
        // the 2 px width to stay inside the view, from 1 to mSize - 1.
        int offset = STROKE_SIZE/2;

        mOvalForStroke.left = offset;
        mOvalForStroke.top = offset;
        mOvalForStroke.right = mSize - offset;
        mOvalForStroke.bottom = mSize - offset;
    }

    private Bitmap loadBitamp(TypedArray a, int res) {
        Drawable d = a.getDrawable(res);
        Bitmap r = null;
        // Only a BitmapDrawable yields a bitmap; any other drawable type returns null and triggers
        // the defaults.
        if (d != null && d instanceof BitmapDrawable) {
            r = ((BitmapDrawable)d).getBitmap();
        }
        return r;
    }

    public void setPercentage(int percentage) {
        // Negative means not downloaded, 100 or more means downloaded, anything between draws the
        // wedge; e.g. 25 gives 25 * 3.6 = 90 degrees, a quarter pie.
        if (percentage < 0) {
            mState = PieState.NOT_DOWNLOADED;
        }
        else if (percentage >= 100) {
            mState = PieState.DOWNLOADED;
        }
        else {
            mState = PieState.DOWNLOADING;
            mAngle = percentage*3.6f;
        }
        invalidate();
    }

    public void setDownloaded() {
        mState = PieState.DOWNLOADED;
        invalidate();
    }

    public void setNotDownloaded() {
        mState = PieState.NOT_DOWNLOADED;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        switch (mState) {
            case NOT_DOWNLOADED: {
                canvas.drawBitmap(mNotDownloaded, 0, 0, null);
                break;
            }
            case DOWNLOADING: {
                canvas.drawOval(mOvalForStroke, mPaintStroke);
                // Angle 270 is the top of the oval in Android's clockwise degree system, and
                // useCenter true closes the arc into a wedge.
                canvas.drawArc(mOval, 270, mAngle, true, mPaintSolid);
                break;
            }
            case DOWNLOADED: {
                canvas.drawBitmap(mDownloaded, 0, 0, null);
                break;
            }
        }
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        // Ignores both measure specs and always asks for mSize by mSize.
        setMeasuredDimension(mSize,mSize);
    }
}
