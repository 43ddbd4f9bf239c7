/*
 * Shows Nomineeable entries in sections. The first section holds internal results and can be
 * filtered by title. A second section, added only when Google Places support is on, holds results
 * passed to setGoogleData. Positions run across sections, and each titled section spends one
 * header row before its entries. getItemViewType gives 0 for entries and section index + 1 for
 * headers, while getItem maps a position back to its section and offset. Thumbnails load through
 * the inherited loadImage. Filtering rebuilds the first section from an unfiltered copy of the
 * internal list.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.GooglePlacesResult;
import com.alnenor.droid.data.Nomineeable;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

public class NomineeablesAdapter extends PhotoDownloaderAdapter implements AdapterUtils.ClosableThumb, Filterable {

    /**
     * Header rows use their section index + 1 as view type, so the first section's header has the
     * same value as TYPE_SEPARATOR.
     */
    protected static final int TYPE_ITEM = 0;
    protected static final int TYPE_SEPARATOR = 1;
    protected static final int TYPE_NO_LISTINGS = 2;
    /**
     * Toggled by onPause and onResume, and each of them also refreshes the list.
     */
    public boolean mPaused;
    /**
     * When needsTitle is set, the section takes one header row before its nominees.
     */
    public static class Section {
        public String title;
        public boolean needsTitle;
        public List<Nomineeable> nominees = J.newArrayList();
    }

    private static class Holder {
        public ImageView photo;
        public View photoWrapper;
        public TextView title, subtitle;
        public int type;
        public TextView sepInTour;
    }

    private Context mContext;
    private DB.StateType mState;
    private List<Section> mSections = J.newArrayList();
    /**
     * Unfiltered internal nominees, the source for every filter pass.
     */
    private List<Nomineeable> mBackupInternal = J.newArrayList();
    /**
     * Google results kept apart from section 1's list, which is rebuilt from this copy.
     */
    private List<Nomineeable> mBackupGoogle = J.newArrayList();

    private Filter mFilter = new Filter() {

        @Override
        protected FilterResults performFiltering(CharSequence cs) {
            FilterResults results = new FilterResults();
            List<Nomineeable> list = J.newArrayList();

            if (cs == null || cs.length() == 0) {
                results.count = mBackupInternal.size();
                list.addAll(mBackupInternal);
                results.values = list;
                return results;
            }

            for (Nomineeable nom : mBackupInternal) {
                // E.g. the query "pub" matches "The Pub House". Nominees with a null title never
                // match a non-empty query.
                if (nom.getTitle() != null && nom.getTitle().toLowerCase().contains(cs.toString().toLowerCase())) {
                    list.add(nom);
                }
            }

            results.count = list.size();
            results.values = list;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            mSections.get(0).nominees.clear();
            mSections.get(0).nominees.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };

    public void onPause() {
        mPaused = true;
        notifyDataSetChanged();
    }

    public void onResume() {
        mPaused = false;
        notifyDataSetChanged();
    }

    public NomineeablesAdapter(Context context, List<BarzDrupalNode> internal, DB.StateType state) {
        super(state);
        mContext = context;
        mState = state;

        // A null list leaves the internal section empty.
        if (internal != null) {
            mBackupInternal.addAll(internal);
        }

        List<Nomineeable> others = J.newArrayList();
        others.addAll(mBackupInternal);
        Section sectionInternal = new Section();
        // The internal section gets a header only when a Google section exists. A lone section
        // therefore shows no header row.
        sectionInternal.needsTitle = BarzSettings.INSTANCE.hasGooglePlacesSupport();
        sectionInternal.title = context.getString(R.string.internal_results_section_header);
        sectionInternal.nominees.addAll(others);
        mSections.add(sectionInternal);

        if (BarzSettings.INSTANCE.hasGooglePlacesSupport()) {
            Section sectionOthers = new Section();
            sectionOthers.needsTitle = true;
            sectionOthers.title = context.getString(R.string.nearby_results_section_header);
            mSections.add(sectionOthers);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int type = getItemViewType(position);
        // The tag is cast to Holder, and the view is rebuilt whenever its stored type differs from
        // the type this row needs.
        if (convertView == null || ((Holder) convertView.getTag()).type != type) {
            Holder holder = new Holder();
            holder.type = type;

            // Header types start at 1, so type - 1 is the section index. A new header view gets
            // its title here and returns early.
            if (type > 0) {
                TextView view = (TextView) View.inflate(mContext, R.layout.section_label, null);
                holder.sepInTour = (TextView) view.findViewById(R.id.section_header);
                convertView = view;
                holder.sepInTour.setText(mSections.get(type - 1).title);
                convertView.setTag(holder);
                return convertView;
            }

            convertView = View.inflate(mContext, R.layout.__item_campaign, null);
            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.title = (TextView) A.fromId(convertView, R.id.title);
            holder.subtitle = (TextView) A.fromId(convertView, R.id.subtitle);
            holder.photoWrapper = A.fromId(convertView, R.id.item_place_picture);
            convertView.setTag(holder);
        }

        Holder holder = (Holder) convertView.getTag();
        if (holder.type == TYPE_ITEM) {
            Nomineeable nominee = getItem(position);
            // A null entry leaves the reused view showing its old content.
            if (nominee == null) {
                return convertView;
            }

            holder.title.setText(nominee.getTitle());

            holder.subtitle.setText(DataUtils.stripHtml(nominee.getBody()));

            // Hide-all removes the photo area. Hide-empty requests the picture, then hides the
            // area if the ImageView holds no bitmap right after the request.
            if (BarzSettings.INSTANCE.hideAllThumbs()) {
                holder.photoWrapper.setVisibility(View.GONE);
            } else if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
                //in this case if there's no thumb for the image, then remove it!
                //check the state of the image!

                getPicture(holder, nominee);

                if (holder.photo.getDrawable() == null ||
                        ((BitmapDrawable) holder.photo.getDrawable()).getBitmap() == null) {
                    holder.photoWrapper.setVisibility(View.GONE);
                } else {
                    holder.photoWrapper.setVisibility(View.VISIBLE);
                }
            } else {
                getPicture(holder, nominee);
            }
        } else {
            //section header position
            holder.sepInTour.setText(mSections.get(type - 1).title);
        }

        return convertView;
    }

    private void getPicture(Holder viewHolder, Nomineeable nominee) {
        // INTERNAL images go through BestOfUtils.getNomineeImageUrl, and GOOGLE images are used as
        // they are. Any other type keeps the empty URL. The empty check looks at the raw image
        // value, not the built URL.
        if (nominee == null) {
            viewHolder.photo.setImageBitmap(null);
        } else {
            String photoUrl = "";

            if (nominee.getNomineeableType() == Nomineeable.NomineeableType.INTERNAL) {
                photoUrl = BestOfUtils.getNomineeImageUrl(nominee.getImage());
            } else if (nominee.getNomineeableType() == Nomineeable.NomineeableType.GOOGLE) {
                photoUrl = nominee.getImage();
            }

            if (DataUtils.isEmpty(nominee.getImage())) {
                viewHolder.photo.setImageBitmap(null);
            } else {
                loadImage(viewHolder.photo, photoUrl);
            }
        }
    }


    @Override
    public int getItemViewType(int position) {
        // With a single section there is no header (needsTitle is false without Google support),
        // so every row is an entry.
        if (mSections.size() < 2) {
            return 0;
        }

        int offset = 0;
        int sectionIndex = 0;
        boolean isHeader = false;

        // With 3 internal and 2 Google entries, both titled: position 0 is section 0's header
        // (type 1) and position 4 is section 1's header (type 2). Position 2 stops at section 1
        // with pos -2, and position 5 passes both sections, so both give type 0.
        for (Section section : mSections) {
            int allItems = section.nominees.size() + ((section.needsTitle) ? 1 : 0);
            int pos = position;
            if (offset > 0) {
                pos = position - offset;
            }

            if (section.needsTitle) {
                if (pos == 0) {
                    isHeader = true;
                    break;
                }
            }

            if (position < offset) {
                break;
            } else {
                offset += allItems;
                sectionIndex++;
            }
        }

        //header types are the section index + 1
        return isHeader ? sectionIndex + 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // ListView needs every value from getItemViewType to be below this count. Header types
        // here reach at most the number of sections.
        return 300;
    }

    @Override
    public int getCount() {
        // Counts one row per titled section plus its entries, e.g. 3 + 2 entries with two headers
        // gives 7.
        int size = 0;
        for (Section section : mSections) {
            size += section.needsTitle ? 1 : 0;
            size += section.nominees.size();
        }
        return size;
    }

    @Override
    public void close() {
        // Refreshes while paused, hands off to the parent's close, then empties every list and
        // drops the Context.
        onPause();
        super.close();
        mSections.clear();
        mBackupGoogle.clear();
        mBackupInternal.clear();
        mContext = null;
    }

    @Override
    public Nomineeable getItem(int position) {
        Nomineeable nom = null;

        // A single section has no header row, so the position indexes its entries directly.
        if (mSections.size() == 1) {
            return mSections.get(0).nominees.get(position);
        }

        int sectionIndex = 0;
        int positionInSection = 0;
        int offset = 0;
        for (Section section : mSections) {
            int headerOffset = section.needsTitle ? 1 : 0;
            int allItems = section.nominees.size() + headerOffset;

            // Finds the section holding the position and subtracts the earlier rows and this
            // section's header. E.g. position 5 in the example above falls in section 1: 5 - 4 - 1
            // = 0. getView calls this only for entry rows.
            if (position < offset + allItems) {
                positionInSection = position - offset - headerOffset;
                break;
            }

            offset += allItems;
            sectionIndex++;
        }

        nom = mSections.get(sectionIndex).nominees.get(positionInSection);
        return nom;
    }

    @Override
    public ListAdapter getAdapter() {
        return this;
    }

    public void setState(DB.StateType state) {
        mState = state;
    }

    @Override
    public Bitmap getBitmapFromView(View view) {
        Bitmap bitmap = null;

        if (view != null && view.getTag() != null) {
            if (view.getTag() instanceof Holder) {
                Holder h = (Holder) view.getTag();
                Drawable d = h.photo != null ? h.photo.getDrawable() : null;

                if (d != null) {
                    bitmap = BitmapDrawable.class.cast(d).getBitmap();
                }
            }
        }

        return bitmap;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only entry rows can be clicked. Headers never have type 0.
        return getItemViewType(position) == TYPE_ITEM;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    public void setGoogleData(List<GooglePlacesResult> list) {
        // Does nothing without Google Places support. With it, index 1 is the section the
        // constructor added under the same setting. A null list clears that section, and any other
        // list replaces its entries; the filter never touches them.
        if (BarzSettings.INSTANCE.hasGooglePlacesSupport()) {
            if (list == null) {
                //cleanup
                mBackupGoogle.clear();
                mSections.get(1).nominees.clear();
                notifyDataSetChanged();
                return;
            } else {
                L.p("Old list: " + mBackupGoogle.size() + ", new list: " + list.size());

                mBackupGoogle.clear();
                mBackupGoogle.addAll(list);
                mSections.get(1).nominees.clear();
                mSections.get(1).nominees.addAll(mBackupGoogle);
                notifyDataSetChanged();
                return;
            }
        }
    }
}
