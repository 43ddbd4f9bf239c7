/*
 * Backs a sectioned Android list of nominee nodes, where each row is either a section header or a
 * nominee with its title, distance or subtitle, vote count, thumbnail and place badge. The
 * constructor copies the nodes into a master list. Each sort or grouping method (winners, A-Z,
 * random, nearest, category order, node type) rebuilds the section list from that master copy and
 * then refreshes the list. Rows are addressed by flattening the sections in order, with one extra
 * row before each titled section. getCount, getItemViewType, getItem and getView all walk the
 * section list in that same way, so they must stay consistent with each other.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.preference.PreferenceManager;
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
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class NomineesAdapter extends PhotoDownloaderAdapter implements AdapterUtils.ClosableThumb {
	/**
	 * Shared by every instance and replaced by rebuildCategoryComparator, so the most recent
	 * category affects every adapter that sorts with it.
	 */
	public static Comparator<BarzDrupalNode> mComparatorCategory;
	
	private Context mContext;
	private List<BarzDrupalNode> mNominees = J.newArrayList();
	private List<Section> mSections = J.newArrayList();
	/**
	 * Master copy of the nodes passed to the constructor; every rebuild of the sections starts
	 * from this list, in this order.
	 */
	private List<BarzDrupalNode> mBackup = J.newArrayList();
	private Location mLocation;
	private DB.StateType mState;
	public boolean mPaused;
	private BarzDB.SortType mSortType;
	/**
	 * Whether header rows are currently treated as disabled; mHadSections keeps the constructor's
	 * value so setGeo can restore it.
	 */
	private boolean mHasSections;
	private boolean mHadSections;
	
	protected static final int TYPE_ITEM = 0;
	protected static final int TYPE_SEPARATOR = 1;
	protected static final int TYPE_NO_LISTINGS = 2;
	
	public void onPause() {
		// Raises the public paused flag and redraws every visible row; onResume clears it the same
		// way.
		mPaused = true;
		notifyDataSetChanged();
	}
	
	public void onResume() {
		mPaused = false;
		notifyDataSetChanged();
	}
	
	public NomineesAdapter(Context context, List<BarzDrupalNode> places, DB.StateType state, boolean displaySections) {
		super(state);
		mContext = context;
		mState = state;
		if (places != null) {
			// Copies the nodes, so later changes to the caller's list are not seen; a null list
			// leaves the adapter empty.
			mBackup.addAll(places);
		}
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
		// Builds one section with all nodes in master order; it gets a header row only when
		// sections were requested.
		mSections.clear();
		Section section = new Section();
		section.needsTitle = mHasSections;
		section.title = mContext.getString(R.string.contestants_label);
		section.nominees.addAll(mBackup);
		mSections.add(section);
	}

	private void createWinnersSections() {
		// Splits the master list, in its given order, into winners, honorable mentions and others,
		// using counts from integer resources. Example: 10 nodes with counts 3, 2 and 4 give
		// sections of 3, 2 and 4, and the tenth node is not shown.
		mSections.clear();
		int winnersCount = mContext.getResources().getInteger(R.integer.bof_winners);
		int honorableCount = mContext.getResources().getInteger(R.integer.bof_honorable);
		int othersCount = mContext.getResources().getInteger(R.integer.bof_others);
		
		List<BarzDrupalNode> winners = J.newArrayList();
		List<BarzDrupalNode> honorable = J.newArrayList();
		List<BarzDrupalNode> others = J.newArrayList();
		List<BarzDrupalNode> all = J.newArrayList();
		all.addAll(mBackup);
		
		// Winners appear only when there are at least as many nodes as winner slots; with 2 nodes
		// and 3 slots, both nodes go on to the honorable section.
		if (winnersCount > 0 && all.size() >= winnersCount) {
			for (int i = 0; i < winnersCount; i++) {
				winners.add(all.remove(0));
			}
			Section sectionWinners = new Section();
			sectionWinners.needsTitle = true;
			String title = mContext.getResources().getQuantityString(R.plurals.bof_winners_label, winnersCount);
			sectionWinners.title = title;
			sectionWinners.nominees.addAll(winners);
			mSections.add(sectionWinners);
		}
		if (honorableCount > 0 && all.size() > 0) {
			for (int i = 0; i < honorableCount; i++) {
				if (all.isEmpty()) {
					break;
				}
				honorable.add(all.remove(0));
			}
			Section section = new Section();
			section.needsTitle = true;
			// The plural form is chosen from the configured count, not from how many nodes were
			// actually taken.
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
		if (others.size() > 0) {
			Section section = new Section();
			section.needsTitle = true;
			String title = mContext.getResources().getQuantityString(R.plurals.bof_others_label, others.size());
			section.title = title;
			section.nominees.addAll(others);
			mSections.add(section);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		L.p("Type of " + position + " = " + type);
			Holder holder;
			
			// A recycled view is reused only if its holder was built for the same view type;
			// otherwise the row is inflated again, because item and header layouts differ.
			if ((convertView == null) || ((Holder) convertView.getTag()).type != type) {
				holder = new Holder();
				holder.type = type;
				switch (type) {
				case 0:
					convertView = View.inflate(mContext, R.layout.__item_campaign, null);

					holder.photo = (ImageView) convertView.findViewById(R.id.photo);
					holder.title = A.fromId(convertView, R.id.title);
					holder.subtitle = A.fromId(convertView, R.id.subtitle);
					holder.description = A.fromId(convertView, R.id.description);
					holder.votesCount = A.fromId(convertView, R.id.votes_count);
					holder.place = A.fromId(convertView, R.id.place);
					holder.photoWrapper = A.fromId(convertView, R.id.item_place_picture);
					convertView.setTag(holder);
					break;
				case 1:
				default:
					// Every non-zero type, meaning a header of any section, uses the header
					// layout.
					convertView = android.view.View.inflate(mContext, R.layout.section_label, null);
					holder.sepInTour = (TextView) convertView.findViewById(R.id.section_header);
					convertView.setTag(holder);
					break;
				}
			}
			holder = (Holder) convertView.getTag();
			if (holder.type == TYPE_ITEM) {
				BarzDrupalNode nominee = getItem(position);
				holder.title.setText(nominee.getTitle());
				// Shows the distance from the user when both positions are known, and falls back
				// to the HTML-stripped subtitle otherwise.
				if ((mLocation != null) && (nominee.hasLocation())) {
					float range = DataUtils.distance(mLocation, nominee.getLat(), nominee.getLon());
					holder.subtitle.setText(DataUtils.getDistanceString(mContext, range, PreferenceManager.getDefaultSharedPreferences(mContext)));
				} else {
					holder.subtitle.setText(DataUtils.stripHtml(nominee.getSubtitle()));
				}
				holder.description.setVisibility(8);
				holder.votesCount.setVisibility(View.VISIBLE);
				// The vote count is passed twice: once to choose the plural form and once as the
				// value formatted into it.
				String votingValue = mContext.getResources().getQuantityString(R.plurals.votes, nominee.getVotingValue(), nominee.getVotingValue());
				holder.votesCount.setText(votingValue);
				L.p("Voting value: " + nominee.getVotingValue());
				if (BarzSettings.INSTANCE.hideAllThumbs()) {
					holder.photoWrapper.setVisibility(View.GONE);
				} else if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
					getPicture(holder, (BarzDrupalNode) nominee);
					// The row's thumbnail is shown only if getPicture has already left a bitmap on
					// the image view.
					if ((holder.photo.getDrawable() != null) && (((BitmapDrawable) holder.photo.getDrawable()).getBitmap() != null)) {
						holder.photoWrapper.setVisibility(View.VISIBLE);
					} else {
						holder.photoWrapper.setVisibility(View.GONE);
					}
				} else {
					getPicture(holder, (BarzDrupalNode) nominee);
				}
				// In winner order, position 0 is the winners header and position 1 is the first
				// nominee, so only that row gets the first-place badge.
				if (mSortType == BarzDB.SortType.WINNER) {
					if (position > 3) {
						holder.place.setVisibility(View.GONE);
					} else {
						switch (position) {
						case 1:
							holder.place.setImageResource(R.drawable.bestof_1);
							holder.place.setVisibility(View.VISIBLE);
							break;
						default:
							holder.place.setVisibility(View.GONE);
						}
					}
				} else {
					holder.place.setVisibility(View.GONE);
				}
			} else {
				// Header types are the section index plus one, so subtracting one gives back the
				// section whose title is shown.
				holder.sepInTour.setText(mSections.get(type - 1).title);	
			}
		return convertView;
	}
	
	private void getPicture(Holder viewHolder, BarzDrupalNode nominee) {
		// Nodes without an image get a cleared bitmap, so a recycled view does not keep the
		// previous nominee's picture.
		if (nominee != null) {
			String photoUrl = BestOfUtils.getNomineeImageUrl(nominee.getImage());
			if (DataUtils.isEmpty(nominee.getImage())) {
				viewHolder.photo.setImageBitmap(null);
			} else {
				loadImage(viewHolder.photo, photoUrl);
			}
		}

	}
	
	@Override
	public int getItemViewType(int position) {
		// Returns 0 for nominee rows and, for a header row, its section index plus one. Example:
		// section 0 has a header and 2 nodes (rows 0 to 2), and section 1 has a header and 5
		// nodes. Row 3 lands on index 0 of section 1 and returns 2; row 4 walks past both sections
		// and returns 0.
		int iHeader = 0;
		int iOffset = 0;
		boolean wasHeader = false;
		for (Section s : mSections) {
			int sectionSize = s.nominees.size() + (s.needsTitle ? 1 : 0);
			int index = position;
			if (iOffset > 0) {
				index = position - iOffset;
			}
			if (s.needsTitle && index == 0) {
				wasHeader = true;
				break;
			}
			if (position < iOffset) {
				break;
			}
			iOffset += sectionSize;
			iHeader++;
		}
		if (wasHeader) {
			iHeader += 1;
		} else {
			iHeader = 0;
		}
		return iHeader;
	}

	@Override
	public int getViewTypeCount() {
		// Must be greater than the highest header type, which grows by one with each section.
		return 300;
	}

	@Override
	public int getCount() {
		// Adds one header row for each titled section, plus every node in every section.
		int count = 0;
		for (Section s : mSections) {
			count += s.needsTitle ? 1 : 0;
			count += s.nominees.size();
		}
		return count;
	}
	
	@Override
	public void close() {
		// After this the context and all lists are gone, so the adapter must not be rebuilt or
		// redrawn again.
		onPause();
		super.close();
		mSections.clear();
		mNominees.clear();
		mBackup.clear();
		mContext = null;
	}
	
	@Override
	public BarzDrupalNode getItem(int position) {
		// Finds the section that contains the row, then subtracts the section's starting offset
		// and its header row. Example: with a titled 2-node section followed by a titled section,
		// row 4 gives offset 3 and node 0 of section 1.
		int iOffset = 0;
		int iSection = 0;
		int iNode = 0;
		for (Section s : mSections) {
			int iHeader = s.needsTitle ? 1 : 0;
			int count = s.nominees.size() + iHeader;
			if (position < (iOffset + count)) {
				iNode = position - iOffset - iHeader;
				break;
			}
			iOffset += count;
			iSection++;
		}
		L.p("Gotten: " + position + ", " + iSection + ", " + iNode);
		iNode = iNode < -1 ? 0 : iNode;
		BarzDrupalNode place = mSections.get(iSection).nominees.get(iNode);
		return place;
	}

	/**
	 * Collects sticky nodes in list order and can also remove them from the given list; returns
	 * null when there are none, so callers add a sticky section only if it exists.
	 */
	private Section getStickySection(List<BarzDrupalNode> nodes, boolean removeFromCollection) {
		List<BarzDrupalNode> stickyItems = J.newArrayList();
		for (BarzDrupalNode node : nodes) {
			if (node.isSticky()) {
				stickyItems.add(node);
			}
		}
		if (removeFromCollection) {
			for (BarzDrupalNode stickyNode : stickyItems) {
				nodes.remove(stickyNode);
			}	
		}
		return stickyItems.isEmpty() ? null : Section.titled(stickyItems, mContext.getString(R.string.sticky_items_title));
	}

	public void setSorting(BarzDB.SortType sortType) {
		if (BarzDB.SortType.AZ == sortType) {
			setAz();
		} else if (BarzDB.SortType.RANDOM == sortType) {
			setRandom();
		} else if (BarzDB.SortType.NEAREST == sortType) {
			setGeo();
		}
	}
	
	public boolean setCategoryOrder(BarzDrupalNode category) {
		boolean ok = true;
		if (category == null) {
			L.p("Tried sorting by category, but category is null.");
			ok = false;
		} else {
			mSortType = BarzDB.SortType.SUGGESTED;
			rebuildCategoryComparator(category);
			List<BarzDrupalNode> places = J.newArrayList();
			// The sticky nodes are taken from a separate copy, so the sorted list still contains
			// them and they appear in both sections.
			places.addAll(mBackup);
			Collections.sort(places, mComparatorCategory);
			List<BarzDrupalNode> stickyPlaces = J.newArrayList();
			stickyPlaces.addAll(mBackup);
			Section sticky = getStickySection(stickyPlaces, true);
			Section single = new Section();
			single.nominees.addAll(places);
			mSections.clear();
			if (sticky != null) {
				mSections.add(sticky);
			}
			mSections.add(single);
			notifyDataSetChanged();		
		}
		return ok;
	}
	
	protected final Comparator<BarzDrupalNode> mComparatorNearest = new Comparator<BarzDrupalNode>() {
		@Override
		public int compare(BarzDrupalNode p1, BarzDrupalNode p2) {
			int result = 0;
			// Without a user location all nodes compare equal; otherwise nodes without coordinates
			// sort before nodes that have them.
			if (mLocation == null) {
				result = 0;
			} else if (!p1.hasLocation()) {
				result = -1;
			} else if (!p2.hasLocation()) {
				result = 1;
			}
			else {
				float dist1 = DataUtils.distance(mLocation, p1.getLat(), p1.getLon());
				float dist2 = DataUtils.distance(mLocation, p2.getLat(), p2.getLon());
				result = Float.compare(dist1, dist2);
			}
			return result;
		}
	};

	/**
	 * Rebuilds the category comparator, which orders nodes by the position of their ID in the category's contents
	 */
	public void rebuildCategoryComparator(BarzDrupalNode category) {
		List<Integer> mNodeIds = J.newArrayList();
		// Contents is a comma-separated list of node IDs, where ", " is normalized to ",".
		// Example: "12, 7,3" gives [12, 7, 3]. A non-numeric entry makes parseInt throw, and empty
		// contents leave the previous comparator in place.
		String[] nids = category.getContents().replace(", ", ",").split(",");
		if ((nids != null) && !DataUtils.isEmpty(nids[0])) {
			for (String nid : nids) {
				int nidInt = Integer.parseInt(nid);
				mNodeIds.add(nidInt);
			}
			mComparatorCategory = new Comparator<BarzDrupalNode>() {					
				@Override
				public int compare(BarzDrupalNode node1, BarzDrupalNode node2) {
					// Nodes missing from the list get index -1, so they sort ahead of listed ones.
					// Example: with [12, 7, 3], node 7 against node 3 gives 1 - 2 = -1, so node 7
					// comes first.
					int index1 = mNodeIds.indexOf(node1.getNid());
					int index2 = mNodeIds.indexOf(node2.getNid());
					int result = 0;
					//If two elements do not exist in the category, just sort them by default 
					if (index1 == index2) {
						result = NodesAdapter.mComparatorAZ.compare(node1, node2);
					} else {
						result = index1 - index2;	
					}
					return result;
				}
			};
		}
		
	}
	
	public void setAz() {
		mSortType = BarzDB.SortType.AZ;
		List<BarzDrupalNode> places = J.newArrayList();
		places.addAll(mBackup);
		Collections.sort(places, BarzDrupalNode.azComparator);
		
		//Check if there are sticky items that need to be separated
		Section sticky = getStickySection(places, true);
		Section single = new Section();
		single.nominees.addAll(places);
		
		mSections.clear();
		if (sticky != null) {
			single.needsTitle = true;
			single.title = mContext.getString(R.string.occurable_other);
			mSections.add(sticky);
		}
		mSections.add(single);
		notifyDataSetChanged();		
	}
	
	public void setRandom() {
		mSortType = BarzDB.SortType.RANDOM;
		L.p("Nominees Adapter setting random sorting...");
		// Rebuilds a single section, then replaces its contents with a shuffled copy of the master
		// list; sticky nodes are not split out.
		createSingleSection();
		if ((mSections != null) && (mSections.size() > 0)) {
			List<BarzDrupalNode> noms = J.newArrayList();
			noms.addAll(mBackup);
			Collections.shuffle(noms);
			mSections.get(0).nominees.clear();
			mSections.get(0).nominees.addAll(noms);
			notifyDataSetChanged();	
		}
				
	}
	
	/**
	 * Sorts an unsorted list by geopoint
	 */
	private List<BarzDrupalNode> sortByGeo(List<BarzDrupalNode> noms) {
		List<BarzDrupalNode> nominees = J.newArrayList();
		//Elements of this lists are the ones that aren't sorted
		List<BarzDrupalNode> locationLess = J.newArrayList();
		// Only nodes with coordinates are sorted by distance; nodes without one are appended
		// afterwards in their original order.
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
	
	public void setGeo() {
		mHasSections = mHadSections;
		mSortType = BarzDB.SortType.NEAREST;
		// Falls back to A-Z order when no location is known, and that also leaves the sort type as
		// AZ.
		if ((mLocation == null) || mSections == null || mSections.size() == 0) {
			setAz();
		} else { 
			List<BarzDrupalNode> places = J.newArrayList();
			places.addAll(mBackup);
			// Sticky nodes are not removed here, so they appear in the sticky section and also in
			// the distance-sorted section.
			Section sticky = getStickySection(places, false);
			Section single = new Section();
			single.nominees.addAll(sortByGeo(places));
			mSections.clear();
			if (sticky != null) {
				single.needsTitle = true;
				single.title = mContext.getString(R.string.occurable_other);
				mSections.add(sticky);
			}
			mSections.add(single);
			notifyDataSetChanged();
		}
	}

	public void setUserLocation(Location location) {
		// Only stores the location: rows show distances on their next redraw, and the order
		// changes only when setGeo runs again.
		mLocation = location;
	}
	
	@Override
	public ListAdapter getAdapter() {
		return this;
	}

	public void setState(DB.StateType stateType) {
		mState = stateType;	
	}
	
	@Override
	public Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = null;
		// Returns the thumbnail bitmap of a row view, or null if the view, its holder or its
		// drawable is missing.
		if (view != null) {
			if (view.getTag() != null) {
				if (view.getTag() instanceof Holder) {
					Holder h = (Holder) view.getTag();
					Drawable d = h.photo.getDrawable();
					if (d != null) {
						bitmap = ((BitmapDrawable) d).getBitmap();
					}
				}
			}
		}		
		return bitmap;
	}
	
	
	/**
	 * Section headers are not enabled when sections are shown
	 */
	@Override
	public boolean areAllItemsEnabled() {
    	return !mHasSections;
    }
	
	/**
	 * Only nominee rows are enabled when sections are shown
	 */
    @Override
    public boolean isEnabled(int position) {
    	return !mHasSections || getItemViewType(position) == TYPE_ITEM;
    }
    
    public void setWinners() {
    	mSortType = BarzDB.SortType.WINNER;
    	createWinnersSections();
	    notifyDataSetChanged();
    }

	
	public static class Section {
		/**
		 * When needsTitle is set, the section adds one header row before its nodes in the
		 * flattened row positions.
		 */
		public List<BarzDrupalNode> nominees = J.newArrayList();
		public String title;
		public boolean needsTitle;

		public static Section titled(List<BarzDrupalNode> nodes, String title) {
			Section sec = new Section();
			sec.needsTitle = true;
			sec.title = title;
			sec.nominees.addAll(nodes);
			return sec;
		}
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}
	
	/**
	 * Gathers sticky nodes from all given lists, in argument order, and skips lists that are null
	 * or empty; returns null when no node is sticky.
	 */
	public static Section getStickySectionFromLists(Context context, List<BarzDrupalNode>...lists) {
		Section section = null;
		if (lists != null) {
			List<BarzDrupalNode> stickyItems = J.newArrayList();
			for (List<BarzDrupalNode> nodesList : lists) {
				if (nodesList != null && !nodesList.isEmpty()) {
					for (BarzDrupalNode place : nodesList) {
						if (place.isSticky()) {
							stickyItems.add(place);
						}
					}
				}
			}
			if (!stickyItems.isEmpty()) {
				section = Section.titled(stickyItems, context.getString(R.string.sticky_items_title));
			}
		}
		return section;
	}
	
	public void setType() {
		List<BarzDrupalNode> locations = J.newArrayList();
		List<BarzDrupalNode> games = J.newArrayList();
		List<BarzDrupalNode> events = J.newArrayList();
		List<BarzDrupalNode> deals = J.newArrayList();
		List<BarzDrupalNode> features = J.newArrayList();
		
		for (BarzDrupalNode place : mBackup) {
			// Node types not matched by any case are left out of every section.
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
			}
		}
		mSections.clear();
		// The sticky nodes also stay in their type sections, so they are listed twice; type
		// sections follow in a fixed order and only when they are non-empty.
		Section stickySection = getStickySectionFromLists(mContext, locations, games, events, deals, features);
		if (stickySection != null) {
			mSections.add(stickySection);
		}
		if (!locations.isEmpty()) {
			Section l = new Section();
			l.needsTitle = true;
			l.title = mContext.getString(R.string.adapter_locations_label);
			l.nominees.addAll(locations);
			mSections.add(l);
		}
		if (!games.isEmpty()) {
			Section p = new Section();
			p.needsTitle = true;
			p.title = mContext.getString(R.string.adapter_games_label);
			p.nominees.addAll(games);
			mSections.add(p);
		}
		if (!events.isEmpty()) {
			Section e = new Section();
			e.needsTitle = true;
			e.title = mContext.getString(R.string.adapter_events_label);
			e.nominees.addAll(events);
			mSections.add(e);
		}
		if (!deals.isEmpty()) {
			Section d = new Section();
			d.needsTitle = true;
			d.title = mContext.getString(R.string.adapter_deals_label);
			d.nominees.addAll(deals);
			mSections.add(d);
		}
		if (!features.isEmpty()) {
			Section f = new Section();
			f.needsTitle = true;
			f.title = mContext.getString(R.string.adapter_features_label);
			f.nominees.addAll(features);
			mSections.add(f);
		}
		notifyDataSetChanged();
	}
	
	private static class Holder {
		public TextView title;
		public TextView subtitle;
		public TextView description;
		public TextView sepInTour;
		public ImageView place;
		public TextView votesCount;
		public ImageView photo;
		public View photoWrapper;
		/**
		 * Records which layout the holder was built for, so getView can tell whether a recycled
		 * view matches the row it needs.
		 */
		public int type;
	}
}
