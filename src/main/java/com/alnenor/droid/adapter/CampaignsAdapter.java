/*
 * Binds a list of campaign nodes to list rows in the given order, showing each node's title and,
 * as the thumbnail settings allow, a picture requested through the parent's loadImage. Row views
 * are cached in a Holder stored as the row's tag, which getView reuses and getBitmapFromView reads
 * back. Pause and resume set mPaused and redraw; close also releases the parent's resources,
 * empties the rows and drops the context.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;

import java.util.List;

public class CampaignsAdapter extends PhotoDownloaderAdapter implements AdapterUtils.ClosableThumb {

    /**
     * Rows in display order; the constructor copies the caller's nodes in, so later changes to
     * that list do not reach the adapter. A null list gives an adapter with no rows.
     */
    private List<BarzDrupalNode> mCampaigns = J.newArrayList();
    private DB.StateType mState;
    public boolean mPaused;
    private Context mContext;

    public void onPause() {
        mPaused = true;
        notifyDataSetChanged();
    }

    public void onResume() {
        mPaused = false;
        notifyDataSetChanged();
    }

    public CampaignsAdapter(Context context, List<BarzDrupalNode> places, DB.StateType state) {
        super(state);
        mContext = context;
        mState = state;
        if (places != null) {
            mCampaigns.addAll(places);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id names a slot rather than a particular node.
        return position;
    }

    private static class Holder {
        public TextView title, subtitle, description;
        public ImageView photo;
        public View photoWrapper;
    }

    private void setSubtitleAndDescription(BarzDrupalNode node, Holder holder) {
        if (DataUtils.isEmpty(node.getSubname())) {
            holder.subtitle.setText(node.getCleanBody());
        } else {
            holder.subtitle.setText(node.getSubname());
        }

        holder.description.setText(DataUtils.stripHtml(node.getDescription()));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Holder holder;

        if (convertView == null) {
            holder = new Holder();

            convertView = View.inflate(mContext, R.layout.__item_campaign, null);

            holder.photo = (ImageView) convertView.findViewById(R.id.photo);
            holder.title = A.fromId(convertView, R.id.title);
            holder.subtitle = A.fromId(convertView, R.id.subtitle);
            holder.description = A.fromId(convertView, R.id.description);
            holder.photoWrapper = A.fromId(convertView, R.id.item_place_picture);

            // Set only when a row is built, so every row, new or recycled, shows just the title
            // and the picture.
            holder.subtitle.setVisibility(View.GONE);
            holder.description.setVisibility(View.GONE);

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final BarzDrupalNode node = getItem(position);
        holder.title.setText(node.getTitle());
        // Three cases: hide every picture; load, then hide the frame if no bitmap sits in the
        // image view; or show the frame and load.
        if (BarzSettings.INSTANCE.hideAllThumbs()) {
            holder.photoWrapper.setVisibility(View.GONE);
        } else if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
            getPicture(holder, node);
            // Reads the image view right after getPicture returns: a node with no image has just
            // had its bitmap cleared, so its frame is hidden. The cast assumes the view holds a
            // BitmapDrawable.
            if (holder.photo.getDrawable() == null
                    || ((BitmapDrawable) holder.photo.getDrawable()).getBitmap() == null) {
                holder.photoWrapper.setVisibility(View.GONE);
            } else {
                holder.photoWrapper.setVisibility(View.VISIBLE);
            }
        } else {
            holder.photoWrapper.setVisibility(View.VISIBLE);
            getPicture(holder, node);
        }

        return convertView;
    }

    private void getPicture(Holder viewHolder, BarzDrupalNode node) {
        String photoUrl = null;

        if (node == null)
            return;

        photoUrl = BestOfUtils.getCampaignImageUrl(node.getImage());

        // Clearing stops a recycled row from keeping the previous node's picture; a null node
        // returns early and leaves the view untouched.
        if (DataUtils.isEmpty(node.getImage())) {
            viewHolder.photo.setImageBitmap(null);
        } else {
            loadImage(viewHolder.photo, photoUrl);
        }

    }

    @Override
    public int getCount() {
        return mCampaigns.size();
    }

    @Override
    public void close() {
        // Pausing comes first; once the rows are cleared, getCount returns zero.
        onPause();
        super.close();
        mCampaigns.clear();
        mContext = null;
    }

    @Override
    public BarzDrupalNode getItem(int position) {
        final BarzDrupalNode campaign = (BarzDrupalNode) mCampaigns.get(position);
        return campaign;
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

        // Null unless the view carries this adapter's Holder and its image view has a drawable,
        // which is taken to be a BitmapDrawable.
        if (view != null && view.getTag() != null && view.getTag() instanceof Holder) {
            final Holder h = (Holder) view.getTag();
            final Drawable d = h.photo.getDrawable();
            if (d != null)
                bitmap = ((BitmapDrawable) d).getBitmap();
        }

        return bitmap;
    }
}
