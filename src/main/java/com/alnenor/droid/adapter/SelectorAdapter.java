/*
 * Lists SelectorItem entries either as one A–Z section or, once a user location is known, as a
 * "Nearest" section sorted by distance plus an "Other" section of items without coordinates sorted
 * A–Z. mBackup keeps the full item set, and every sort rebuilds mSections from it, so sorting
 * never reorders the source list. When two sections exist, each gets a header row. getCount,
 * getItemViewType, getItem and getView all rely on the same flat layout: header, first section's
 * items, header, second section's items.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.SelectorItem;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class SelectorAdapter extends BaseAdapter {

    /**
     * View types returned by getItemViewType. getViewTypeCount reports three, so all of these stay
     * below that count as Android requires.
     */
    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_SEPARATOR = 1;
    protected static final int TYPE_NO_LISTINGS = 2;

    // Storage containers
    private List<Section> mSections = J.newArrayList();
    /**
     * Master copy of the items passed to the constructor. setAz and setNearest rebuild mSections
     * from it on each call.
     */
    private List<SelectorItem> mBackup = J.newArrayList();

    // State variables
    private boolean mNearest;
    public boolean mPaused;

    private Context mContext;

    // User's current location
    private Location mUserLocation;

    // Sorting Comparators
    protected final Comparator<SelectorItem> mComparatorAZ = new Comparator<SelectorItem>() {
        
        @Override
        public int compare(SelectorItem place1, SelectorItem place2) {
            // Items are sorted by localizedDisplayName, ignoring case. Items with no name sort
            // after named items and compare equal to each other.
            return DataUtils.notEmpty(place1.localizedDisplayName) ?
                (DataUtils.notEmpty(place2.localizedDisplayName) ?
                    place1.localizedDisplayName.compareToIgnoreCase(place2.localizedDisplayName) : -1) :
                DataUtils.notEmpty(place2.localizedDisplayName) ? 1 : 0;
        }
    };
    
    
    protected final Comparator<SelectorItem> mComparatorNearest = new Comparator<SelectorItem>() {

        @Override
        public int compare(SelectorItem place1, SelectorItem place2) {
            // Without a location every pair compares equal, and because Collections.sort is stable
            // the input order is kept.
            if (mUserLocation == null) {return 0;}
            float distance1 = DataUtils.distance(mUserLocation, place1.lat, place1.lon);
            float distance2 = DataUtils.distance(mUserLocation, place2.lat, place2.lon);
            return Float.compare(distance1, distance2);
        }
                   
    };

    private final SharedPreferences mPrefs;
    
    public void onPause() {
        mPaused = true;
        notifyDataSetChanged();
    }
    
    public void onResume() {
        mPaused = false;
        notifyDataSetChanged();
    }
    
    /**
     * After this both lists are null, so no other method of the adapter may be called.
     */
    public void close() {
        mPaused = true;
        if (mBackup != null) {
            mBackup.clear();
            mBackup = null;
        }
        
        if (mSections != null) {
            mSections.clear();
            mSections = null;
        }
        mContext = null;
    }

    public SelectorAdapter(final Context context, final List<SelectorItem> items) {
        super();
        mContext = context;
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        // A null list gives an empty adapter rather than failing.
        if (items != null) {
            mBackup.addAll(items);
        }

        // Setup initial data and start sorting
        Section section = new Section();
        section.places.addAll(mBackup);
        Collections.sort(section.places, mComparatorAZ);
        mSections.add(section);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);
        View view;

        L.p("Type of " + position + " = " + type);
        // A recycled row is reused only when its holder's type matches, because a separator and an
        // item row have different layouts and holder fields.
        if (convertView == null || ((Holder) convertView.getTag()).type != type) {
            
            // New View
            Holder holder = new Holder();
            holder.type = type;
            // Any nonzero type gets the separator layout; only TYPE_ITEM rows get name and
            // distance fields.
            if (type > 0) {
                // Separator
                view = (TextView) View.inflate(mContext, R.layout.section_label, null);
                holder.sep = (TextView) view.findViewById(R.id.section_header);
                view.setTag(holder);
            } else {
                view = View.inflate(mContext, R.layout.item_city, null);
                holder.name = (TextView) view.findViewById(R.id.text);
                holder.distance = (TextView) view.findViewById(R.id.distance);
                view.setTag(holder);
            }

        } else {
            // Update View
            view = convertView;
        }
        
        Holder holder = (Holder) view.getTag(); 
        if (holder.type == TYPE_ITEM) {
            final SelectorItem item = getItem(position);
            holder.name.setText(item.localizedDisplayName);
            if (mUserLocation == null) {
                holder.distance.setText(null);
            } else {
                float distance = DataUtils.distance(mUserLocation, item.lat, item.lon);
                // The float distance is truncated to an int before formatting, so 1234.9 becomes
                // 1234.
                String distanceStr = DataUtils.getDistanceString(mContext, (int) distance, mPrefs);
                holder.distance.setText(distanceStr);
            }
        } else {
            // Headers exist only with two sections. Position 0 is the first section's header, and
            // the only other header position comes right after its items.
            holder.sep.setText(position == 0 ? mSections.get(0).title : mSections.get(1).title);
        }

        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // With one section, or none, every position is an item. With two, header rows sit at 0 and
        // at size0 + 1: 3 Nearest and 2 Other places put headers at 0 and 4.
        int section = (mSections.size() < 2) ? TYPE_ITEM : (position == 0 || position == mSections
                .get(0).places.size() + 1) ? TYPE_SEPARATOR : TYPE_ITEM;

        return section;
    }

    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getCount() {
        // needsTitle is set only when both sections exist, so the example above counts 1 + 3 + 1 +
        // 2 = 7 rows.
        int size = 0;
        for (Section section : mSections) {
            size += (section.needsTitle ? 1 : 0);
            size += section.places.size();
        }
        return size;
    }

    @Override
    public SelectorItem getItem(int position) {
        SelectorItem theItem;
        // Positions are shifted past the headers. With 3 places in the first section, position 1
        // maps to index 0 and position 3 to index 2, while position 5 maps to second-section index
        // 5 - 3 - 2 = 0. Header positions must not be passed here.
        if (mSections.size() == 1) {
            theItem = mSections.get(0).places.get(position);
        } else if (position <= mSections.get(0).places.size()) {
            // First section, after its header
            theItem = mSections.get(0).places.get(position - 1);
        } else {
            // Second section, after both headers
            theItem = mSections.get(1).places.get(position - mSections.get(0).places.size() - 2);
        }

        return theItem;
    }

 

    public ListAdapter getAdapter() {
        return this;
    }

    public void setUserLocation(Location userLocation) {
        // A null location is ignored and the previous one, if any, is kept. A real one switches to
        // the nearest grouping at once.
        if (userLocation != null) {
            mUserLocation = userLocation;
            setNearest();
        }
    }

    /**
     * Replaces any nearest grouping with one untitled section, so no header rows appear.
     */
    public void setAz() {
        L.p("Setting AZ: Backup: " + mBackup.size());
        final List<SelectorItem> places = J.newArrayList();
        places.addAll(mBackup);
        Collections.sort(places, mComparatorAZ);
        final Section single = new Section();
        single.places.addAll(places);
        mSections.clear();
        mSections.add(single);
        notifyDataSetChanged();
    }

    public void setNearest() {
        // Without a location nothing changes, so setUserLocation must come first.
        if (mUserLocation == null) {return;}

        mNearest = true;
        L.p("Setting Nearest: Backup: " + mBackup.size());
        List<SelectorItem> geoPlaces = J.newArrayList();
        List<SelectorItem> other = J.newArrayList();

        // Split places with and without coordinates
        for (SelectorItem place : mBackup) {
            if (place.hasCoords()) {
                geoPlaces.add(place);
            } else {
                other.add(place);
            }
        }
        L.p("Backup: " + mBackup.size());
        L.p("Geo Places: " + geoPlaces.size());
        L.p("Other places: " + other.size());

        Collections.sort(geoPlaces, mComparatorNearest);
        Collections.sort(other, mComparatorAZ);

        // Empty groups get no section. If all items fall on one side there is one section without
        // a header, and with no items mSections is left empty and getCount is 0.
        mSections.clear();
        if (!geoPlaces.isEmpty()) {
            Section ongoingSection = new Section();
            ongoingSection.title = "Nearest";
            ongoingSection.places.addAll(geoPlaces);
            mSections.add(ongoingSection);
        }

        if (!other.isEmpty()) {
            Section othersSection = new Section();
            othersSection.places.addAll(other);
            othersSection.title = "Other";
            mSections.add(othersSection);

        }
        
        // Headers are shown only when both groups are present; a single titled section still shows
        // no header.
        if (mSections.size() == 2) {
            mSections.get(0).needsTitle = true;
            mSections.get(1).needsTitle = true;
        }

        notifyDataSetChanged();
        return;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Only the two-section layout contains header rows, which isEnabled marks as not
        // clickable.
        return mSections.size() == 1;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_ITEM;
    }

    public static class Holder {
        public int type;
        public TextView name;
        public TextView distance;
        public TextView sep;
    }

    public static class Section {
        public List<SelectorItem> places = J.newArrayList();
        public String title;
        public boolean needsTitle;
    }

}
