/*
 * Feeds a list with three kinds of rows from a BarzCollection: place rows, section headers and a
 * single "no results" row when the collection is empty. Row positions count places and headers
 * together. In the DUMP state it owns an ImageDownloader. Each message from it reaches mHandler
 * and refreshes the list while not paused, so rows redraw as thumbnails arrive. Thumbnails are
 * requested through AdapterUtils.getBitmap. onPause and onResume are passed on to the downloader,
 * and close pauses, destroys the downloader and drops both it and the Handler.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzCollection;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

public class MixedSearchDataAdapter extends BaseAdapter implements AdapterUtils.ClosableThumb {

    /**
     * These values are also stored in Holder.type, so a recycled view is reused only for a row of
     * the same kind.
     */
    private static final int VIEW_TYPE_ITEM = 0;
    private static final int VIEW_TYPE_HEADER = 1;
    private static final int VIEW_TYPE_NO_LISTINGS = 2;

    /**
     * Created only for the DUMP state and null otherwise. It is passed unchanged to
     * AdapterUtils.getBitmap.
     */
    private ImageDownloader mDownloader;
    private DB.StateType mState;
    private final Context mContext;
    private BarzCollection mCollection;
    /**
     * While true, downloader messages do not refresh the list. The flag is also passed to
     * AdapterUtils.getBitmap.
     */
    public boolean mPaused;
    /**
     * Inflated once and returned for the empty-collection row. It has no tag, so getItemView and
     * getHeaderView never reuse it.
     */
    private View mNoListings;
    /**
     * Ignores the message content. Any message from the downloader just rebinds the visible rows.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!mPaused) {
                notifyDataSetChanged();
            }
        }
    };

    public MixedSearchDataAdapter(Context context, BarzCollection collection, DB.StateType state) {
        super();
        mContext = context;
        mState = state;
        mCollection = collection;

        mNoListings = View.inflate(mContext, R.layout.item_no_listings, null);
        final TextView noListingsMessage = (TextView) mNoListings.findViewById(R.id.textView1);
        noListingsMessage.setText(R.string.no_results);

        // setState later does not create a downloader, so one exists only if the adapter was built
        // in DUMP.
        if (mState == DB.StateType.DUMP) {
            mDownloader = new ImageDownloader(mHandler, getClass().getName());
        }
    }

    public void onPause() {
        mPaused = true;

        //when we stop browsing we might have added some images to the list to download
        //no need to continue, this is a very lengthy process, so it's better to pause the
        //whole thing while we move the user around
        if (mDownloader != null) {
            mDownloader.onPause();
        }
        // Rebinds rows so thumbnail requests see the new paused flag.
        notifyDataSetChanged();
    }

    public void onResume() {
        mPaused = false;

        if (mDownloader != null) {
            mDownloader.onResume();
        }
        notifyDataSetChanged();
    }

    @Override
    public long getItemId(int position) {
        // Places use their own id. Headers and the empty row use their position.
        return getItemViewType(position) == VIEW_TYPE_ITEM ? getItem(position).getId() : position;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty collection, every position is the no-listings row, and getCount makes that
        // one row.
        return mCollection.isEmpty() ? VIEW_TYPE_NO_LISTINGS
                : mCollection.isHeader(position) ?
                VIEW_TYPE_HEADER
                : VIEW_TYPE_ITEM;
    }

    private View getItemView(View convertView) {
        View v = convertView;

        // A missing tag or a tag of another row type means the view belongs to another layout, so
        // a fresh item row is inflated.
        if (v == null || v.getTag() == null || ((Holder) v.getTag()).type != VIEW_TYPE_ITEM) {
            v = View.inflate(mContext, R.layout.item_search_result, null);

            Holder holder = new Holder();
            holder.photo = (ImageView) v.findViewById(R.id.photo);
            holder.name = (TextView) v.findViewById(R.id.name);
            holder.tags = (TextView) v.findViewById(R.id.tags);
            holder.description = (TextView) v.findViewById(R.id.description);
            holder.passportBadge = (ImageView) A.fromId(v, R.id.passport_badge);
            holder.couponBadge = (ImageView) A.fromId(v, R.id.coupon_badge);
            holder.type = VIEW_TYPE_ITEM;
            holder.photoWrapper = A.fromId(v, R.id.item_place_picture);

            v.setTag(holder);
        }

        return v;
    }

    private void setHeaderTitle(View v, int position) {
        Holder holder = (Holder) v.getTag();
        // The header takes its label from the place right after it, e.g. the header at row 4 is
        // labelled by the type of the place at row 5. Each header must therefore sit directly
        // before a place.
        Interfaces.BarzPlace place = getItem(position + 1); //position of the header, +1 to get the location of the item
        String type = DataUtils.labelFromType(place.getType());
        holder.header.setText(type);
    }

    private View getHeaderView(View convertView, int position) {
        View v = convertView;

        // Same reuse rule as getItemView, for header rows.
        if (v == null || v.getTag() == null || ((Holder) v.getTag()).type != VIEW_TYPE_HEADER) {
            v = View.inflate(mContext, R.layout.section_label, null);
            Holder holder = new Holder();
            holder.header = (TextView) v;
            holder.type = VIEW_TYPE_HEADER;
            v.setTag(holder);
        }

        setHeaderTitle(v, position);
        return v;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        View v = convertView;
        // The item case has no break. It falls into default, which binds the place into the view
        // getItemView just returned.
        switch (type) {
            case VIEW_TYPE_ITEM:
                v = getItemView(convertView);

            default:
                // Only the item case reaches this block, since the header and empty types have
                // their own cases.
                Holder holder = ((Holder) v.getTag());

                Interfaces.BarzPlace place = getItem(position);
                if (place != null) {
                    holder.name.setText(place.getName());
                    String desc = place.getDescription();
                    // A null or empty description becomes "" before HTML is converted to text.
                    if (DataUtils.isEmpty(desc)) {
                        desc = "";
                    }
                    holder.description.setText(DataUtils.html2text(desc));
                    holder.tags.setText(place.getTags());

                    holder.passportBadge.setVisibility(place.canDoPassport() ? View.VISIBLE : View.GONE);
                    holder.couponBadge.setVisibility(BarzDataUtils.isCoupon(place) ? View.VISIBLE : View.GONE);

                    // Hide-all removes the photo area. Hide-empty requests the picture and then
                    // shows the area only if the ImageView holds a bitmap right after the request.
                    if (BarzSettings.INSTANCE.hideAllThumbs()) {
                        holder.photoWrapper.setVisibility(View.GONE);
                    } else if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
                        getPicture(holder, place);

                        if (holder.photo.getDrawable() == null ||
                                ((BitmapDrawable) holder.photo.getDrawable()).getBitmap() == null) {
                            holder.photoWrapper.setVisibility(View.GONE);
                        } else {
                            holder.photoWrapper.setVisibility(View.VISIBLE);
                        }
                    } else {
                        getPicture(holder, place);
                    }
                }
                break;
            case VIEW_TYPE_HEADER:
                v = getHeaderView(convertView, position);
                break;
            case VIEW_TYPE_NO_LISTINGS:
                v = mNoListings;
                break;
        }

        return v;
    }

    private void getPicture(Holder viewHolder, Interfaces.BarzPlace place) {
        BarzImage splash = place.getSplashImage();
        boolean enabled = true;

        // Clearing the image stops a recycled row from showing the previous place's thumbnail.
        if (splash == null) {
            viewHolder.photo.setImageBitmap(null);
        } else {
            AdapterUtils.getBitmap(
                    mDownloader,
                    viewHolder.photo,
                    splash.thumbnailUrl,
                    place.getType(),
                    mState,
                    place.getId(),
                    mPaused,
                    enabled);
        }
    }

    @Override
    public int getCount() {
        // Without places there is one row, for the no-listings message. Otherwise there is a row
        // for every place plus one per section header, e.g. 10 places in 3 sections give 13 rows.
        int i = 1; //for empty case (empty results)
        if (mCollection.isEmpty()) {
            //hardcode number 1, since we want to place the no listings
            i = 1;
        } else {
            if (L.debug) {
                L.p("Collection count is: " + mCollection.getCount() + ". Sections: " + mCollection.getSectionsCount());
            }
            i = mCollection.getCount() + mCollection.getSectionsCount();
        }

        return i;
    }

    @Override
    public void close() {
        //close the downloader and stop its downloads

        onPause();

        if (mDownloader != null) {
            // Stops the download thread. Its onDestroy also clears the shared bitmap cache.
            mDownloader.onDestroy();
        }

        mHandler = null;
        mDownloader = null;
    }

    @Override
    public Interfaces.BarzPlace getItem(int position) {
        Interfaces.BarzPlace item = null;
        int viewType = getItemViewType(position);

        switch (viewType) {
            case VIEW_TYPE_ITEM:
                item = mCollection.getItem(position);
                break;
            case VIEW_TYPE_HEADER:
            default:
                break;
        }

        return item;
    }

    public void setState(DB.StateType state) {
        mState = state;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Only place rows can be clicked, so headers and the empty row ignore taps.
        return getItemViewType(position) == VIEW_TYPE_ITEM;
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
    public ListAdapter getAdapter() {
        return this;
    }

    /**
     * Caches the child views of a row. type tells which layout the view was inflated from, and
     * header rows fill only header.
     */
    private static class Holder {
        public ImageView photo;
        public TextView name, description, tags;
        public int type;
        public ImageView passportBadge;
        public ImageView couponBadge;
        public TextView header;
        public View photoWrapper;
    }
}
