/*
 * Shows place pins on a map with a popup label over the selected pin, and turns taps on the
 * popup's More and Play icons into ItemClicked callbacks. The selected index in mCurrentPlace,
 * where -1 means none, is set by marker taps, toPrevious, toNext and setSelected. draw reads it,
 * lays out the label, records the icons' on-screen rectangles and recenters the map when asked.
 * onTouchEvent tests later taps against those rectangles, so icon hits work only after a draw for
 * the current selection. Changes to the item list go through setOverlays or clear, which
 * repopulate the base class.
 */
package com.alnenor.droid.data;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.util.L;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class PlaceItemizedOverlay extends ItemizedOverlay<PlaceOverlay>
{
    /**
     * getOverlays returns this same list object, so callers see later changes made by setOverlays
     * and clear.
     */
    private final List<PlaceOverlay> mOverlays = 
        Collections.synchronizedList(new ArrayList<PlaceOverlay>());
    
    /**
     * Index of the pin whose popup is shown; -1 hides it, and values past the end are reset to 0
     * by draw.
     */
    private final AtomicInteger mCurrentPlace = new AtomicInteger(-1);
    private final View mLabel;
    private final ImageView mLabelPlay;
    private final ImageView mLabelMore;
    private final TextView mLabelText;
    private final Drawable mMarker;
    private final Point mPoint = new Point();
    private final Rect mRectMore = new Rect();
    private final Rect mRectPlay = new Rect();
    private ItemClicked mClickListener;
    private boolean mAdjustMap;
    private boolean mIsSequential;
    private boolean mForcedAdjust;
    private boolean mShowMore = true;
    private boolean mIsEvent;

    private Paint mPaint = new Paint();
    private Paint mPaintStroke = new Paint();

    public PlaceItemizedOverlay(Activity activity, ItemClicked onClickListener, boolean showMore)
    {
        // boundCenterBottom sets the marker's bounds so the bottom middle of the pin image sits on
        // each item's point.
        super(boundCenterBottom(activity.getResources().getDrawable(R.drawable.pin_blue)));
        mClickListener = onClickListener;
        mShowMore = showMore;
        
        mMarker = activity.getResources().getDrawable(R.drawable.pin_blue);
        mLabel = View.inflate(activity, R.layout.map_overlay, null);
        mLabelText = (TextView)mLabel.findViewById(R.id.map_overlay_label);
        mLabelPlay = (ImageView)mLabel.findViewById(R.id.map_overlay_play);
        mLabelMore = (ImageView)mLabel.findViewById(R.id.map_overlay_more);
        
        // See if we need to change the default buttons
        if (!mShowMore)
        {
            mLabelPlay.setVisibility(View.GONE);
            mLabelMore.setVisibility(View.GONE);
        }

        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x880099cc);

        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(0xff236b8e);
        mPaintStroke.setStrokeWidth(5);
    }

    public void setOverlays(List<PlaceOverlay> overlays)
    {
        if (overlays == null)
        {
            mOverlays.clear();
            // ItemizedOverlay must be repopulated whenever its data changes. populate calls size
            // and createItem for each index, and the focus index is reset so it can't point past
            // the new list.
            this.setLastFocusedIndex(-1);
            populate();
        }
        else
        {
            mOverlays.clear();
            mOverlays.addAll(overlays);
            this.setLastFocusedIndex(-1);
            populate();
            L.p("Just populated " + overlays.size() + " overlays");
        }
    }

    public int getMarkerHeight()
    {
        return mMarker.getIntrinsicHeight();
    }
    
    public List<PlaceOverlay> getOverlays()
    {
        return mOverlays;
    }
    
    public void clear()
    {
        mOverlays.clear(); 
        this.setLastFocusedIndex(-1);
        populate();
        // Also hides the popup, which setOverlays does not do; there, a stale index past the end
        // is reset to 0 by draw.
        mCurrentPlace.set(-1);
    }
    
    @Override
    protected PlaceOverlay createItem(int i)
    {
        return mOverlays.get(i);
    }
    
    public int size()
    {
        return mOverlays.size();
    }
    
    @Override
    public boolean onTap(GeoPoint pGeoPoint, MapView pMapView)
    {
        // Set the current pointer to -1 to hide any popups
        mCurrentPlace.set(-1);
        // The base onTap calls onTap(int) when a marker was hit, which selects it again, so a tap
        // on empty map leaves the selection cleared.
        return super.onTap(pGeoPoint, pMapView);
    }
    
    @Override
    protected boolean onTap(int pIndex)
    {
        mCurrentPlace.set(pIndex);
        // Makes the next draw pan the map to the tapped pin.
        mAdjustMap = true;
        return super.onTap(pIndex);
    }
    
    private boolean onMoreClick(int pTap)
    {
        final PlaceOverlay place = mOverlays.get(pTap);
        if (L.debug)
            L.p("Clicked on " + place + ". ICL: " + mClickListener);
        if (mClickListener != null)
            mClickListener.onMapItemClicked(place);
        return true;
    }
    
    private boolean onPlayClick(int pTap)
    {
        final PlaceOverlay p = mOverlays.get(pTap);
        if (mClickListener != null)
            mClickListener.onRequestVideoPlay(p.place);
        return true;
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent e, MapView mapView) 
    {
        final int x = (int)e.getX();
        final int y = (int)e.getY();
        
        // Did the user tap on the "More" or "Play" buttons?
        if (e.getAction() == MotionEvent.ACTION_UP && mCurrentPlace.get() > -1)
        {
            // draw writes the rectangles under the same lock, so this check sees both rectangles
            // already offset together.
            synchronized (this)
            {
                // Returning true consumes the tap so the map does not also handle it; a miss falls
                // through to the base class.
                if (mRectMore.contains(x, y))
                    return onMoreClick(mCurrentPlace.get());
                else if (mRectPlay.contains(x, y))
                    return onPlayClick(mCurrentPlace.get());
            }
        }

        return super.onTouchEvent(e, mapView);
    }

    public void adjustMap()
    {
        // Used by the next draw that has a selected pin, which then pans to it.
        mForcedAdjust = true;
    }
    
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow)
    {
        super.draw(canvas, mapView, shadow);

        // The popup is drawn only in the non-shadow pass, and not at all when the list is empty.
        if (shadow || mOverlays.size() == 0)
            return;

        // Translate current GeoPoint to screen pixels
        final Projection projection = mapView.getProjection();

        // Make sure the current place pointer is not out of bounds
        if (mCurrentPlace.get() > mOverlays.size() - 1)
            mCurrentPlace.set(0);
        
        if (mCurrentPlace.get() > -1)
        {
            final PlaceOverlay poi = mOverlays.get(mCurrentPlace.get());
            projection.toPixels(poi.getPoint(), mPoint);

            // In sequential mode the label reads, for example, "3: Title", using the place's list
            // index.
            mLabelText.setText(mIsSequential ? (poi.place.getListIndex() + ": ") + poi.getTitle() :
                                               poi.getTitle());
            if (mShowMore)
            {
                mLabelPlay.setVisibility(poi.place.hasVideos() ? View.VISIBLE : View.GONE);
                mLabelMore.setVisibility(mIsEvent ? View.GONE : View.VISIBLE);
            }

            // The label is measured to the full map width and to whatever height its content
            // needs.
            final int w1 = View.MeasureSpec.makeMeasureSpec(mapView.getWidth(), View.MeasureSpec.EXACTLY);
            final int h1 = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            mLabel.measure(w1, h1);

            // Layout the content view
            final int w = mLabel.getMeasuredWidth();
            final int h = mLabel.getMeasuredHeight();
            // Centers the popup over the pin with its bottom at the pin's top. With the pin at
            // (200, 300), a 40 px marker and a 480 x 60 label, the popup starts at (-40, 200).
            final int x = mPoint.x - w / 2;
            final int y = mPoint.y - mMarker.getIntrinsicHeight() - h;

            mLabel.layout(0, 0, w, h);

            // Draw the popup
            canvas.save();
            canvas.translate(x, y);
            mLabel.draw(canvas);
            canvas.restore();
            
            synchronized (this)
            {
                // Set the rectangles
                mLabelMore.getHitRect(mRectMore);
                // getHitRect gives each icon's rectangle in its parent's coordinates; offsetting
                // by the popup origin moves it to where it was drawn on the map.
                mLabelPlay.getHitRect(mRectPlay);
                
                mRectMore.offset(x, y);
                mRectPlay.offset(x, y);
            }

            // Center the map on this point
            if (mAdjustMap || mForcedAdjust)
            {
                // Both flags are cleared before animating, so the map pans once per request rather
                // than on every frame.
                mForcedAdjust = false;
                mAdjustMap = false;
                final MapController controller = mapView.getController();
                controller.animateTo(poi.getPoint());
            }

        }

        GeoPoint in = new GeoPoint(30326400, -97670275);
        Point out = new Point();
        mapView.getProjection().toPixels(in, out);
    }
    
    /**
     * Adds half of the base class's latitude and longitude spans to the smallest coordinates.
     * Latitudes 30000000 and 30400000 give minimum 30000000 and span 400000, so the center
     * latitude is 30200000. With no overlays the minimums stay at Integer.MAX_VALUE, so check
     * hasLocations first.
     */
    public GeoPoint getCenter()
    {
        int minimum = Integer.MAX_VALUE;
        int minLon = Integer.MAX_VALUE;
        
        for (PlaceOverlay poi : mOverlays)
        {
            GeoPoint point = poi.getPoint();
            int lat = point.getLatitudeE6();
            if (lat < minimum)
                minimum = lat;
            int lon = point.getLongitudeE6();
            if (lon < minLon)
                minLon = lon;
        }

        int centerLat = minimum + getLatSpanE6() / 2;
        int centerLon = minLon + getLonSpanE6() / 2;

        GeoPoint newCenter = new GeoPoint(centerLat, centerLon);
        return newCenter;
    }

    public void toPrevious()
    {
        // Moves the index up by one and wraps past the end to 0: with three pins, index 2 becomes
        // 0, and from -1 it selects 0.
        if (mOverlays.size() <= mCurrentPlace.incrementAndGet())
            mCurrentPlace.set(0);
        mAdjustMap = true;
    }

    public void toNext()
    {
        // Moves the index down by one and wraps below 0 to the last pin, so from 0 or from -1 it
        // selects index size - 1.
        if (mCurrentPlace.decrementAndGet() < 0)
            mCurrentPlace.set(mOverlays.size() - 1);
        mAdjustMap = true;        
    }

    public void setSelected(int currentPoiIndex)
    {
        // No range check here: a negative value hides the popup, and a value past the end is reset
        // to 0 by draw.
        mCurrentPlace.set(currentPoiIndex);
        mAdjustMap = true;
    }

    public int getSize()
    {
        return (mOverlays == null ? 0 : mOverlays.size());
    }
    
    public boolean hasLocations()
    {
        return (mOverlays != null && mOverlays.size() > 0);
    }
    
    /**
     * Receives a tap on the popup's More icon with the whole item, and a tap on its Play icon with
     * just the place.
     */
    public interface ItemClicked
    {
        public void onMapItemClicked(PlaceOverlay locationOverlay);
        
        public void onRequestVideoPlay(Interfaces.BarzPlace locationOverlay);
    }
}
