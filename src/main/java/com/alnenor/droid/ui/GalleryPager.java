/*
 * A row of small dot views marking which page of a ViewPager or item of a Gallery is selected.
 * Each setup method adds one dot per item, marks the first as selected and installs a selection
 * listener that repaints every dot, so only the one at the selected index uses the selected
 * drawable. The ViewPager path also forwards the index to OnIndexChangedListener; the Gallery path
 * only repaints. Dots go into mViews and into this layout on each call.
 */
package com.alnenor.droid.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.LinearLayout;

import com.alnenor.droid.R;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;

import java.util.List;

public class GalleryPager extends LinearLayout {
    private Context mContext;
    private OnIndexChangedListener mListener;
    /**
     * Holds the dots in index order, so dot i matches page or item i.
     */
    private final List<View> mViews = J.newArrayList();
    private final LinearLayout.LayoutParams paramsPage;

    public interface OnIndexChangedListener {
        public void onIndexChanged(int index);
    }

    public void setOnIndexChangedListener(OnIndexChangedListener listener) {
        mListener = listener;
    }

    public GalleryPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        float density = A.getDensity(context);
        // 7 dp dots with 5 dp margins on every side; at density 1.5 that is 10 px and 7 px after
        // truncation.
        int diameter = (int)(7*density);
        int spacing = (int) (5f*density);

        paramsPage = new LayoutParams(diameter, diameter);
        paramsPage.setMargins(spacing, spacing, spacing, spacing);
    }

    public void setViewPager(ViewPager pager, int numItems) {
        // With fewer than two items no dots are shown and no listener is installed.
        if (numItems < 2) { return; }

        for (int i = 0; i < numItems; i++) {
            View v = new View(mContext);
            // All dots share one LayoutParams object, so they all get the same size and margins.
            v.setLayoutParams(paramsPage);

            if (i == 0) {
                v.setBackgroundResource(R.drawable.selected);
            }
            else {
                v.setBackgroundResource(R.drawable.normal);
            }
            mViews.add(v);
            this.addView(v);
        }

        // setOnPageChangeListener replaces any listener already set on the pager.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (mListener != null) {
                    mListener.onIndexChanged(position);
                }
                // A position past the last dot leaves every dot drawn as normal.
                for (int i = 0; i < mViews.size(); i++){
                    mViews.get(i).setBackgroundResource(position == i ? R.drawable.selected : R.drawable.normal);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public void setGallery(Gallery gallery, int numItems) {
        if (numItems < 2) { return; }

        for (int i = 0; i < numItems; i++) {
            View v = new View(mContext);
            v.setLayoutParams(paramsPage);

            if (i == 0) {
                v.setBackgroundResource(R.drawable.selected);
            }
            else {
                v.setBackgroundResource(R.drawable.normal);
            }
            mViews.add(v);
            this.addView(v);
        }

        // Only repaints the dots; mListener is not called on this path.
        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                for (int i = 0; i < mViews.size(); i++){
                    mViews.get(i).setBackgroundResource(position == i ? R.drawable.selected : R.drawable.normal);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }
}
