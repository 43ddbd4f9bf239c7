/*
 * Keeps every node passed in as an unsorted copy in mBackup and, on each sort request, rebuilds
 * mSections from that copy and flattens it through fillContests into mContests, the list that
 * getCount, getItem and getView read. The sorting methods cover A to Z with sticky nodes ahead, a
 * random shuffle, fixed-size winner slices, distance from the last known location, and grouping by
 * node type; each ends with notifyDataSetChanged so the list redraws. Rows cache their views in a
 * Holder kept as the view's tag, which getBitmapFromView reads to hand back a row's picture.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDB;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfUtils;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * List adapter for contest nodes with optional grouping into sections; the sort methods rebuild the
 * sections and refill mContests, which getView and getCount read.
 */
public class ContestsAdapter extends PhotoDownloaderAdapter implements AdapterUtils.ClosableThumb {

    private List<BarzDrupalNode> mContests = J.newArrayList();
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

    /**
     * mHasSections decides whether the lone section built by createSingleSection asks for a title;
     * mHadSections keeps the constructor's choice so that setGeo can restore it.
     */
    private boolean mHasSections;
    private boolean mHadSections;
    private List<NomineesAdapter.Section> mSections = J.newArrayList();
    /**
     * Reference point for mComparatorNearest; it is assigned only in setGeo, and while it is null
     * the comparator treats every pair as equal.
     */
    private Location mLocation;

    /**
     * Builds no sections, so mSections stays empty until a sort method runs, and setGeo then falls
     * back to A to Z.
     */
    public ContestsAdapter(Context context, List<BarzDrupalNode> places, DB.StateType state) {
        super(state);
        mContext = context;
        mState = state;
        if (places != null) {
            mContests.addAll(places);
            // mBackup is declared further down but already exists here, because field initializers
            // run before any constructor body.
            mBackup.addAll(places);
        }
    }

    public ContestsAdapter(Context context, List<BarzDrupalNode> places, DB.StateType state, boolean displaySections) {
        super(state);
        mContext = context;
        mState = state;
        if (places != null) {
            mContests.addAll(places);
            mBackup.addAll(places);
        }

        // The rows stay in the given order and cover every node; the sections built below only
        // reach mContests once a sort method calls fillContests.
        mHasSections = displaySections;
        mHadSections = displaySections;
        L.p("Has sections: " + displaySections);
        if (displaySections) {
            mSortType = BarzDB.SortType.WINNER;
            createWinnersSections();
        } else {
            createSingleSection();
        }
    }

    private void createSingleSection() {
        mSections.clear();
        final NomineesAdapter.Section section = new NomineesAdapter.Section();
        // The single section is titled only when the adapter was built to show sections.
        section.needsTitle = mHasSections;
        section.title = mContext.getString(R.string.contestants_label);
        section.nominees.addAll(mBackup);
        mSections.add(section);
    }

    private void createWinnersSections() {
        mSections.clear();

        final int winnersCount = mContext.getResources().getInteger(R.integer.bof_winners);
        final int honorableCount = mContext.getResources().getInteger(R.integer.bof_honorable);
        final int othersCount = mContext.getResources().getInteger(R.integer.bof_others);

        final List<BarzDrupalNode> winners = J.newArrayList();
        final List<BarzDrupalNode> honorable = J.newArrayList();
        final List<BarzDrupalNode> others = J.newArrayList();

        final List<BarzDrupalNode> all = J.newArrayList();
        all.addAll(mBackup);

        // Sections take consecutive slices from the front of the stored order. With counts of 3, 5
        // and 10 and 12 nodes, nodes 1 to 3 are winners, 4 to 8 honorable and 9 to 12 others; with
        // 20 nodes, nodes 19 and 20 land in no section. A winners section appears only when there
        // are at least as many nodes as winners; otherwise honorable mentions start from the first
        // node.
        if (winnersCount > 0 && all.size() >= winnersCount) {
            for (int i = 0; i < winnersCount; i++) {
                winners.add(all.remove(0));
            }

            final NomineesAdapter.Section sectionWinners = new NomineesAdapter.Section();
            sectionWinners.needsTitle = true;

            String title = mContext.getResources().getQuantityString(R.plurals.bof_winners_label, winnersCount);

            sectionWinners.title = title;
            sectionWinners.nominees.addAll(winners);
            mSections.add(sectionWinners);
        }

        // This section can hold fewer nodes than honorableCount, yet its plural title is chosen
        // from honorableCount, while the others title below uses the real count.
        if (honorableCount > 0 && all.size() > 0) {
            for (int i = 0; i < honorableCount; i++) {
                if (all.isEmpty()) {
                    break;
                }
                honorable.add(all.remove(0));
            }

            final NomineesAdapter.Section section = new NomineesAdapter.Section();
            section.needsTitle = true;
            String title = mContext.getResources().getQuantityString(R.plurals.bof_honorable_label, honorableCount);
            section.title = title;
            section.nominees.addAll(honorable);
            mSections.add(section);
        }

        if (othersCount > 0 && all.size() > 0) {
            for (int i = 0; i < othersCount; i++) {
                if (all.isEmpty()) {
                    break;
                }
                others.add(all.remove(0));
            }
        }

        // The others section is created only when at least one node landed in it, which also
        // covers othersCount being zero.
        if (others.size() > 0) {
            final NomineesAdapter.Section section = new NomineesAdapter.Section();
            section.needsTitle = true;
            String title = mContext.getResources().getQuantityString(R.plurals.bof_others_label, others.size());
            section.title = title;
            section.nominees.addAll(others);
            mSections.add(section);
        }
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so after a resort the same id points at a different node.
        return position;
    }

    private static class Holder {
        public TextView title, subtitle, description;
        public ImageView photo;
        public View photoWrapper;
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

            convertView.setTag(holder);
        } else {
            holder = (Holder) convertView.getTag();
        }

        final BarzDrupalNode contest = getItem(position);
        holder.title.setText(contest.getTitle());

        // The subtitle falls back to the node's cleaned body when the subname is empty; the
        // description is shown with HTML stripped.
        if (DataUtils.isEmpty(contest.getSubname())) {
            holder.subtitle.setText(contest.getCleanBody());
        } else {
            holder.subtitle.setText(contest.getSubname());
        }
        holder.description.setText(DataUtils.stripHtml(contest.getDescription()));

        if (BarzSettings.INSTANCE.hideAllThumbs()) {
            holder.photoWrapper.setVisibility(View.GONE);
        } else if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
            getPicture(holder, contest);
            // Checked right after getPicture: a contest with no image has just had its bitmap
            // cleared, so its frame is hidden. The cast assumes a BitmapDrawable.
            if (holder.photo.getDrawable() == null
                    || ((BitmapDrawable) holder.photo.getDrawable()).getBitmap() == null) {
                holder.photoWrapper.setVisibility(View.GONE);
            } else {
                holder.photoWrapper.setVisibility(View.VISIBLE);
            }
        } else {
            getPicture(holder, contest);
        }

        return convertView;
    }

    private void getPicture(Holder viewHolder, BarzDrupalNode contest) {
        String photoUrl = null;

        if (contest == null) {
            return;
        }

        photoUrl = BestOfUtils.getContestImageUrl(contest.getImage());

        // Clearing stops a recycled row from keeping another contest's picture; a null contest
        // returns early and leaves the view as it was.
        if (DataUtils.isEmpty(contest.getImage())) {
            viewHolder.photo.setImageBitmap(null);
        } else {
            loadImage(viewHolder.photo, photoUrl);
        }

    }

    @Override
    public int getCount() {
        return mContests.size();
    }

    @Override
    public void close() {
        // Afterwards getCount returns zero, while mBackup and mSections keep their contents.
        onPause();
        super.close();
        mContests.clear();
        mContext = null;
    }

    @Override
    public BarzDrupalNode getItem(int position) {
        final BarzDrupalNode contest = (BarzDrupalNode) mContests.get(position);
        return contest;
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

    private BarzDB.SortType mSortType;

    /**
     * Only AZ, RANDOM and NEAREST are acted on; any other value, WINNER included, changes nothing.
     * The parameter hides the field of the same name, which the called method sets.
     */
    public void setSorting(BarzDB.SortType mSortType) {
        if (BarzDB.SortType.AZ == mSortType) {
            setAz();
        } else if (BarzDB.SortType.RANDOM == mSortType) {
            setRandom();
        } else if (BarzDB.SortType.NEAREST == mSortType) {
            setGeo();
        }
    }

    public void setAz() {

        mSortType = BarzDB.SortType.AZ;

        final List<BarzDrupalNode> places = J.newArrayList();
        places.addAll(mBackup);
        Collections.sort(places, BarzDrupalNode.azComparator);

        // Sticky nodes are taken out of the sorted list, so each shows once, in the sticky section
        // ahead of the rest; the remaining section gets a title only when that sticky section
        // exists.
        final NomineesAdapter.Section sticky = getStickySection(places, true);

        final NomineesAdapter.Section single = new NomineesAdapter.Section();
        single.nominees.addAll(places);

        mSections.clear();
        mContests.clear();

        if (sticky != null) {
            single.needsTitle = true;
            single.title = mContext.getString(R.string.occurable_other);
            mSections.add(sticky);
        }

        mSections.add(single);

        // mContests holds the sticky section first, then the sorted rest.
        fillContests();

        notifyDataSetChanged();
    }

    public void setRandom() {

        mSortType = BarzDB.SortType.RANDOM;

        L.p("Nominees Adapter setting random sorting...");

        // createSingleSection always leaves exactly one section, so the branch below runs. The
        // shuffle covers every node, sticky ones included, and mContests is set directly because
        // one section holds all the rows.
        createSingleSection();

        if (mSections != null && mSections.size() > 0) {

            final List<BarzDrupalNode> noms = J.newArrayList();
            noms.addAll(mBackup);
            Collections.shuffle(noms);

            mSections.get(0).nominees.clear();
            mSections.get(0).nominees.addAll(noms);

            mContests.clear();
            mContests.addAll(noms);
            notifyDataSetChanged();
        }
    }

    public void setWinners() {
        // Rebuilds the winner, honorable and others slices from the stored order and makes them
        // the rows; nodes past the last slice are not shown.
        mSortType = BarzDB.SortType.WINNER;
        createWinnersSections();
        fillContests();
        notifyDataSetChanged();
    }

    // unsorted copy of all nodes passed to the constructor
    private List<BarzDrupalNode> mBackup = J.newArrayList();

    // collects sticky nodes into a titled section; removes them from the list if removeFromCollection is set
    private NomineesAdapter.Section getStickySection(List<BarzDrupalNode> nodes, boolean removeFromCollection) {
        // Sticky nodes keep the order they have in the given list. Removal goes through
        // List.remove(Object), so it depends on how nodes compare for equality. The result is null
        // when no node is sticky.
        final List<BarzDrupalNode> stickyItems = J.newArrayList();

        for (final BarzDrupalNode place : nodes) {
            if (place.isSticky()) {
                stickyItems.add(place);
            }
        }

        if (removeFromCollection) {
            for (final BarzDrupalNode stickyNode : stickyItems) {
                nodes.remove(stickyNode);
            }
        }

        final NomineesAdapter.Section section = stickyItems.isEmpty() ? null : NomineesAdapter.Section
                .titled(stickyItems, mContext.getString(R.string.sticky_items_title));
        return section;
    }

    private List<BarzDrupalNode> sortByGeo(List<BarzDrupalNode> noms) {

        // Nodes with a location come first, nearest to mLocation first; nodes without one follow
        // in their given order. Collections.sort is stable, so nodes at equal distance also keep
        // their given order.
        List<BarzDrupalNode> nominees = J.newArrayList();
        List<BarzDrupalNode> locationLess = J.newArrayList();

        for (BarzDrupalNode nom : noms) {
            if (nom.hasLocation()) {
                nominees.add(nom);
            } else {
                locationLess.add(nom);
            }
        }

        Collections.sort(nominees, mComparatorNearest);

        List<BarzDrupalNode> all = J.newArrayList();
        all.addAll(nominees);
        all.addAll(locationLess);

        return all;
    }

    /**
     * Orders nodes by ascending distance from mLocation, and puts a node without a location before
     * one that has a location. Inside sortByGeo every compared node has a location, so only the
     * distance branch decides there.
     */
    protected final Comparator<BarzDrupalNode> mComparatorNearest = new Comparator<BarzDrupalNode>() {
        @Override
        public int compare(BarzDrupalNode nom1, BarzDrupalNode nom2) {
            int i;

            if (mLocation == null) {
                i = 0;
            } else if (!nom1.hasLocation()) {
                i = -1;
            } else if (!nom2.hasLocation()) {
                i = 1;
            } else {
                final float dist1 = DataUtils.distance(mLocation, nom1.getLat(), nom1.getLon());
                final float dist2 = DataUtils.distance(mLocation, nom2.getLat(), nom2.getLon());
                i = Float.compare(dist1, dist2);
            }
            return i;
        }
    };

    public void setGeo() {

        // Restores the section setting chosen at construction.
        mHasSections = mHadSections;

        mSortType = BarzDB.SortType.NEAREST;
        // the last location that the screen's trigger daemon was told of
        mLocation = BestOfTriggerDaemon.mLastLocation;

        // With no known location, or no sections yet (as after the three-argument constructor, or
        // after a winners build from no nodes), the list is sorted A to Z instead.
        if (mLocation == null || mSections == null || mSections.size() <= 0) {
            setAz();
            return;
        }

        final List<BarzDrupalNode> places = J.newArrayList();
        places.addAll(mBackup);

        // Sticky nodes are not removed from places here, so each also appears in the
        // distance-sorted section and therefore shows twice in the rows.
        final NomineesAdapter.Section sticky = getStickySection(places, false);

        final NomineesAdapter.Section single = new NomineesAdapter.Section();
        single.nominees.addAll(sortByGeo(places));

        mSections.clear();

        if (sticky != null) {
            single.needsTitle = true;
            single.title = mContext.getString(R.string.occurable_other);
            mSections.add(sticky);
        }

        mSections.add(single);
        fillContests();

        notifyDataSetChanged();
    }

    public void setType() {

        // Buckets nodes by type, and any type outside the five listed goes into no section.
        // Sections follow the fixed order sticky, locations, games, events, deals, features, and
        // empty buckets are skipped. mSortType is left unchanged.
        final List<BarzDrupalNode> locations = J.newArrayList();
        final List<BarzDrupalNode> games = J.newArrayList();
        final List<BarzDrupalNode> events = J.newArrayList();
        final List<BarzDrupalNode> deals = J.newArrayList();
        final List<BarzDrupalNode> features = J.newArrayList();

        for (BarzDrupalNode place : mBackup) {
            switch (place.getType()) {
                case LOCATION:
                    locations.add(place);
                    break;
                case EVENT:
                    events.add(place);
                    break;
                case DEAL:
                    deals.add(place);
                    break;
                case FEATURE:
                    features.add(place);
                    break;
                case GAME:
                    games.add(place);
                    break;
                default:
                    break;
            }
        }

        mSections.clear();

        final NomineesAdapter.Section stickySection = NomineesAdapter.getStickySectionFromLists(mContext, locations, games, events, deals, features);
        // The sticky section is added first, and only when NomineesAdapter returns one.
        if (stickySection != null) {
            mSections.add(stickySection);
        }

        if (!locations.isEmpty()) {
            final NomineesAdapter.Section l = new NomineesAdapter.Section();
            l.needsTitle = true;
            l.title = mContext.getString(R.string.adapter_locations_label);
            l.nominees.addAll(locations);
            mSections.add(l);
        }

        if (!games.isEmpty()) {
            final NomineesAdapter.Section p = new NomineesAdapter.Section();
            p.needsTitle = true;
            p.title = mContext.getString(R.string.adapter_games_label);
            p.nominees.addAll(games);
            mSections.add(p);
        }

        if (!events.isEmpty()) {
            final NomineesAdapter.Section e = new NomineesAdapter.Section();
            e.needsTitle = true;
            e.title = mContext.getString(R.string.adapter_events_label);
            e.nominees.addAll(events);
            mSections.add(e);
        }

        if (!deals.isEmpty()) {
            final NomineesAdapter.Section d = new NomineesAdapter.Section();
            d.needsTitle = true;
            d.title = mContext.getString(R.string.adapter_deals_label);
            d.nominees.addAll(deals);
            mSections.add(d);
        }

        if (!features.isEmpty()) {
            final NomineesAdapter.Section f = new NomineesAdapter.Section();
            f.needsTitle = true;
            f.title = mContext.getString(R.string.adapter_features_label);
            f.nominees.addAll(features);
            mSections.add(f);
        }

        fillContests();
        notifyDataSetChanged();
    }

    // the rows are the nodes of the sections, in order
    private void fillContests() {
        // Needs mSections to be rebuilt first; clearing at the start stops rows from piling up
        // across repeated sorts.
        mContests.clear();
        for (NomineesAdapter.Section section : mSections) {
            mContests.addAll(section.nominees);
        }
    }
}
