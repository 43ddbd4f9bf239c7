/*
 * Computes on-screen rectangles for the photo, text and stamp areas of a postcard by fitting the
 * page's current background image into the activity window and scaling integer resource
 * coordinates, given in the background's own pixel space, into that fitted area. The constructor
 * runs readConfig, which stores the three rectangles and cropRect. The set*Params methods then
 * copy those rectangles into the RelativeLayout parameters of the views in the holder, so they
 * depend on readConfig having run first.
 */
package com.alnenor.droid.postcard;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.alnenor.droid.R;

/*
 *      PostcardPositions
 *
 *      Calculates the positions of the various elements of the postcard scene.
 */
public class PostcardPositions {

    private Activity        mActivity;
    private Rect            mPhotoRect;
    private Rect            mTextRect;
    private Rect            mStampRect;
    /**
     * Starts as an empty Rect and is replaced by each readConfig call, so references taken earlier
     * keep the old bounds.
     */
    public  Rect            cropRect = new Rect();
    private String          mPage;
    private PostcardHolder  mHolder;

    public PostcardPositions(Activity activity, PostcardHolder holder, String page) {
        mActivity   = activity;
        mHolder     = holder;
        mPage       = page;
        readConfig();
    }

    public void readConfig() {

        // The decor view reports zero width and height until it has been laid out, so rectangles
        // computed before layout collapse to zero size.
        int available_width     = mActivity.getWindow().getDecorView().getWidth();
        int available_height    = mActivity.getWindow().getDecorView().getHeight();
        String     name         = PostcardData.INSTANCE.nextBackground(mPage, false);
        // The background's pixel size is the coordinate space of every element position read from
        // the resources below.
        Rect       dst          = PostcardUtils.getAssetImageDimensions(mActivity, name);
        int        backWidth    = dst.width();
        int        backHeight   = dst.height();

        // The returned rectangle's left and top become the origin of every element rectangle, and
        // its width and height are the targets that background coordinates are scaled to.
        cropRect = PostcardUtils.getCenterInsideRect(
                available_width, available_height, backWidth, backHeight);

        int crop_width  = cropRect.width();
        int crop_height = cropRect.height();

        Resources resources = mActivity.getResources();

        ////////////////////////////////
        // photo rect calculation

        int left        = resources.getInteger(R.integer.texture_left);
        int right       = resources.getInteger(R.integer.texture_right);
        int top         = resources.getInteger(R.integer.texture_top);
        int bottom      = resources.getInteger(R.integer.texture_bottom);
        mPhotoRect      = new Rect();
        // For example, a resource left of 100 on a 1000-pixel-wide background with a
        // 500-pixel-wide crop gives 50, which is then offset by cropRect.left.
        mPhotoRect.left     = cropRect.left + calcRatio(left,    backWidth, crop_width);
        mPhotoRect.top      = cropRect.top  + calcRatio(top,     backHeight, crop_height);
        mPhotoRect.right    = cropRect.left + calcRatio(right,   backWidth, crop_width);
        mPhotoRect.bottom   = cropRect.top  + calcRatio(bottom,  backHeight, crop_height);

        ////////////////////////////////
        // text rect calculation

        mTextRect = new Rect();
        left      = resources.getInteger(R.integer.text_left);
        right     = resources.getInteger(R.integer.text_right);
        top       = resources.getInteger(R.integer.text_top);
        bottom    = resources.getInteger(R.integer.text_bottom);
        mTextRect.left     = cropRect.left + calcRatio(left,   backWidth,  crop_width);
        mTextRect.top      = cropRect.top  + calcRatio(top,    backHeight, crop_height);
        mTextRect.right    = cropRect.left + calcRatio(right,  backWidth,  crop_width);
        mTextRect.bottom   = cropRect.top  + calcRatio(bottom, backHeight, crop_height);

        ////////////////////////////////
        // stamp rect calculation

        mStampRect = new Rect();
        left       = resources.getInteger(R.integer.stamp_left);
        right      = resources.getInteger(R.integer.stamp_right);
        top        = resources.getInteger(R.integer.stamp_top);
        bottom     = resources.getInteger(R.integer.stamp_bottom);
        mStampRect.left    = cropRect.left + calcRatio(left,    backWidth, crop_width);
        mStampRect.top     = cropRect.top  + calcRatio(top,     backHeight, crop_height);
        mStampRect.right   = cropRect.left + calcRatio(right,   backWidth, crop_width);
        mStampRect.bottom  = cropRect.top  + calcRatio(bottom,  backHeight, crop_height);
    }

    /**
     * Maps a coordinate from one extent to another as pos / mx * mx2 in float arithmetic, then
     * truncates toward zero: 333 / 1000 * 720 = 239.76 becomes 239. When mx is zero the float
     * division gives infinity or NaN, which the int cast turns into Integer.MAX_VALUE or 0.
     */
    private int calcRatio(int pos, int mx, int mx2) {
        float fval = (float) pos;
        fval /= mx;
        fval *= mx2;
        return (int) fval;
    }

    /**
     * Positions are expressed as left and top margins inside the parent RelativeLayout, with zero
     * right and bottom margins. The same params instance is then given to both the photo and the
     * scroll view, so the two share one object and later changes to it affect both.
     */
    public void setPhotoParams() {
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) mHolder.photo.getLayoutParams();
        params.setMargins(mPhotoRect.left, mPhotoRect.top, 0, 0);
        params.width = mPhotoRect.width();
        params.height = mPhotoRect.height();
        mHolder.photo.setLayoutParams(params);
        mHolder.scroll.setLayoutParams(params);
    }

    public void setTextParams() {
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) mHolder.editText.getLayoutParams();
        params.setMargins(mTextRect.left, mTextRect.top, 0, 0);
        params.width = mTextRect.width();
        params.height = mTextRect.height();
        mHolder.editText.setLayoutParams(params);
    }

    public void setStampParams() {
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) mHolder.stamp.getLayoutParams();
        params.setMargins(mStampRect.left, mStampRect.top, 0, 0);
        params.width = mStampRect.width();
        params.height = mStampRect.height();
        mHolder.stamp.setLayoutParams(params);
    }

    public void setCancellationParams() {
        RelativeLayout.LayoutParams params;
        params = (RelativeLayout.LayoutParams) mHolder.cancellation.getLayoutParams();
        // Uses the stamp's size and top but moves the left edge back by half the stamp width, so
        // the cancellation overlaps the stamp's left half and extends past its left side.
        params.setMargins(mStampRect.left - (mStampRect.width()/2), mStampRect.top, 0, 0);
        params.width = mStampRect.width();
        params.height = mStampRect.height();
        mHolder.cancellation.setLayoutParams(params);
    }

    /**
     * Returns the stored Rect itself, so callers can modify it in place; a later readConfig call
     * replaces it with a new object.
     */
    public Rect getTextRect() {
        return mTextRect;
    }

    public Rect getPhotoRect() {
        return mPhotoRect;
    }

}
