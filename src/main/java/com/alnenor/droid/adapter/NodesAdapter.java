/*
 * Shows a list of BarzDrupalNode items in a ListView, split into sections that can each have a
 * header row, under several sort modes. The constructor copies the given nodes into mBackup. Each
 * setX sort method builds a new mSections list from a copy of mBackup and then calls
 * notifyDataSetChanged. getCount, getItemViewType and getItem turn a flat list position into
 * either a section header or a node in a section, and getView inflates and fills the matching row.
 * Thumbnails load through an ImageDownloader that is given mHandler, and every message on that
 * handler refreshes the list unless the adapter is paused. close must be the last call, because it
 * nulls the section and backup lists that the position mapping and the sort methods read.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.ViewNodeDetailsGame;
import com.alnenor.droid.data.BarzDB.SortType;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzImage;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DB.StateType;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.rest.BestOfTriggerDaemon;
import com.alnenor.droid.rest.RestStatic.BarzDataType;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.lang.ref.WeakReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class NodesAdapter extends BaseAdapter implements AdapterUtils.ClosableThumb {

	/**
	 * Per-row view cache, stored as the row view's tag. type is TYPE_ITEM for node rows, or the
	 * header's view type for header rows, so getView can tell whether a recycled view fits. Fields
	 * that the inflated layout lacks stay null, which is why binding code null-checks them.
	 */
	public static class Holder {
		public int type;

		public View root;
		public View photoWrapper;
		public ImageView photo;
		public TextView name;
		public TextView timeDate;
		public TextView additional;
		public TextView subName;
		public TextView sepNearest;
		public ImageView couponBadge;
		public ImageView passportBadge;
		public LinearLayout gameHr;
		public TextView rewardDescription;
		public TextView sepInTour;
	}

	/**
	 * One group of rows. When needsTitle is set, the group takes one extra row at its head for the
	 * title, ahead of its places. Position mapping counts that extra row.
	 */
	public static class Section {
		public boolean needsTitle;
		public String title;
		public List<BarzDrupalNode> places = J.newArrayList();

		/**
		 * Builds a section with a header row and copies the given nodes into it. Later changes to
		 * the source list do not affect the section.
		 */
		public static Section titled(List<BarzDrupalNode> nodes, String title) {
			final Section sec = new Section();
			sec.needsTitle = true;
			sec.title = title;
			sec.places.addAll(nodes);
			return sec;
		}
	}

	/**
	 * Orders places by name, ignoring case. A place with no name goes after a named one: "Alpha"
	 * against an empty name gives -1, so Alpha comes first. If the names tie, or both are empty,
	 * the subname decides, and an empty subname also sorts after a non-empty one.
	 */
	public final static Comparator<Interfaces.BarzPlace> mComparatorAZ = new Comparator<Interfaces.BarzPlace>() {
		@Override
		public int compare(Interfaces.BarzPlace place1,
				Interfaces.BarzPlace place2) {
			int result = 0;
			if (DataUtils.notEmpty(place1.getName())
					&& DataUtils.notEmpty(place2.getName())) {
				result = place1.getName().compareToIgnoreCase(place2.getName());
			} else if (DataUtils.isEmpty(place1.getName())
					&& DataUtils.isEmpty(place2.getName())) {
				// When both names are empty, result stays 0, so the subname comparison below still
				// decides the order.
				L.p("Node Corrupt: " + place1.getId());
			} else if (DataUtils.isEmpty(place2.getName())) {
				result = -1;
			} else if (DataUtils.isEmpty(place1.getName())) {
				result = 1;
			}

			if (result == 0) {
				final String subname1 = place1.getSubname();
				final String subname2 = place2.getSubname();
				if (DataUtils.isEmpty(subname1) && DataUtils.isEmpty(subname2)) {
					result = 0;
				} else if (DataUtils.isEmpty(subname1)) {
					result = 1;
				} else if (DataUtils.isEmpty(subname2)) {
					result = -1;
				} else {
					result = subname1.compareToIgnoreCase(subname2);
				}
			}
			return result;
		}

	};

	/**
	 * Earlier start time first. Equal start times fall back to the A to Z order, so nodes with the
	 * same time stay in a stable, readable order.
	 */
	protected final Comparator<BarzDrupalNode> mComparatorDate = new Comparator<BarzDrupalNode>() {
		@Override
		public int compare(BarzDrupalNode p1, BarzDrupalNode p2) {
			int result;

			if (p1.getStartDateTime() == p2.getStartDateTime()) {
				result = mComparatorAZ.compare(p1, p2);
			} else if (p1.getStartDateTime() > p2.getStartDateTime()) {
				result = 1;
			} else {
				result = -1;
			}
			return result;
		}
	};

	/**
	 * Orders timestamps by how far they are from the current time, in either direction. For
	 * example, with now = 1000, the values 900 (delta 100) and 1200 (delta 200) sort as 900 first.
	 * A null counts as 0, so it is nearly always the farthest.
	 */
	protected final Comparator<Long> mComparatorClosestGameDate = new Comparator<Long>() {

		@Override
		public int compare(Long p1, Long p2) {
			Long date1 = p1 == null ? 0 : p1;
			Long date2 = p2 == null ? 0 : p2;
			long now = System.currentTimeMillis();
			Long firstDelta = Math.abs(date1 - now);
			Long secondDelta = Math.abs(date2 - now);
			int ret = firstDelta.compareTo(secondDelta);
			return ret;
		}
	};

	/**
	 * Static and shared by every adapter instance. rebuildCategoryComparator replaces it, so a
	 * later category sort on any instance changes the order other instances get.
	 */
	public static Comparator<BarzDrupalNode> mComparatorCategory;

	/**
	 * Nearer places to mUserLocation come first. With no location, every pair compares equal, and
	 * Collections.sort, being stable, leaves the list in its input order.
	 */
	protected final Comparator<Interfaces.BarzPlace> mComparatorNearest = new Comparator<Interfaces.BarzPlace>() {
		@Override
		public int compare(Interfaces.BarzPlace place1, Interfaces.BarzPlace place2) {
			if (mUserLocation == null) {
				return 0;
			} else {
				final float dist1 = DataUtils.distance(mUserLocation,
						place1.getLat(), place1.getLon());
				final float dist2 = DataUtils.distance(mUserLocation,
						place2.getLat(), place2.getLon());

				return Float.compare(dist1, dist2);
			}
		}
	};

	protected static final int TYPE_ITEM = 0;
	/**
	 * Header rows use TYPE_SEPARATOR plus the section index as their view type. The first
	 * section's header is 1, the second's is 2, and so on. getView reads the title back from
	 * mSections.get(type - 1).
	 */
	protected static final int TYPE_SEPARATOR = 1;
	protected static final int TYPE_NO_LISTINGS = 2;

	/**
	 * The full node set this adapter was given. The sort methods only ever read copies of it, so
	 * switching modes always starts from the same data.
	 */
	private List<BarzDrupalNode> mBackup;

	/**
	 * While true, handler messages do not refresh the list, and the flag is passed into every
	 * thumbnail request.
	 */
	public boolean mPaused;

	private List<Section> mSections;
	private final Context mContext;

	/**
	 * Given to the ImageDownloader in the constructor. Any message that reaches it redraws the
	 * list, unless the adapter is paused.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!mPaused) {
				notifyDataSetChanged();
			}
		}
	};

	/**
	 * Background color for rows whose node the triggerer reports as triggering. Other rows are
	 * painted white.
	 */
	private int mTriggerColor;
	private ImageDownloader mDownloader;

	private Location mUserLocation;
	private SortType mSortType = SortType.AZ;

	/**
	 * Held weakly, so the adapter does not keep the triggerer alive. Once it is collected,
	 * isTriggering returns false for every node.
	 */
	private WeakReference<BestOfTriggerDaemon.Triggerer> mTriggerer;

	public void setTriggerer(BestOfTriggerDaemon.Triggerer triggerer) {
		this.mTriggerer = new WeakReference<BestOfTriggerDaemon.Triggerer>(
				triggerer);
	}

	private boolean isTriggering(BarzDrupalNode node) {
		return mTriggerer != null && mTriggerer.get() != null
				&& mTriggerer.get().isTriggering(node);
	}

	/**
	 * A null node list gives an empty adapter. The first layout is a single section without a
	 * header, sorted A to Z. Unlike setAz, it does not split sticky nodes into their own section.
	 */
	public NodesAdapter(Context context, List<BarzDrupalNode> nodes) {
		mSections = J.newArrayList();
		mBackup = J.newArrayList();
		mContext = context;
		mTriggerColor = context.getResources().getColor(
				R.color.old_world_style_triggering_highlight_color);
		if (nodes != null) {
			mBackup.addAll(nodes);
		}
		final Section section = new Section();
		section.places.addAll(mBackup);
		Collections.sort(section.places, mComparatorAZ);
		mSections.add(section);

		mDownloader = new ImageDownloader(mHandler, getClass().getName());
	}

	/**
	 * Marks the adapter paused before pausing the downloader, so that messages still in flight no
	 * longer refresh the list.
	 */
	public void onPause() {
		mPaused = true;
		if (mDownloader != null) {
			mDownloader.onPause();
		}
	}

	/**
	 * Refreshes right away, because rows drawn while paused may have missed thumbnail updates.
	 */
	public void onResume() {
		mPaused = false;
		if (mDownloader != null) {
			mDownloader.onResume();
		}
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows come in two shapes. Header rows use the section_label layout. Node rows use item_game
	 * for games and item_node for everything else.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final int type = getItemViewType(position);
		final BarzDrupalNode place = getItem(position);

		Holder holder;
		
		// a recycled item view is only reusable if it has the layout for this node kind
		if (convertView != null && ((Holder) convertView.getTag()).type == TYPE_ITEM) {
			if (place.getType() == BarzDataType.GAME) {
				if (A.fromId(convertView, R.id.item_game_wrapper) == null) {
					convertView = null;
				}
			} else {
				if (A.fromId(convertView, R.id.item_place_wrapper) == null) {
					convertView = null;
				}
			}
		}
		// A new view is built when there is nothing to recycle, or when the recycled view's type
		// does not match. A header view is never reused for a node, and the reverse holds as well.
		if (convertView == null
				|| ((Holder) convertView.getTag()).type != type) {
			holder = new Holder();
			holder.type = type;
			// Header branch: the title is set and the view is returned early, because no node
			// binding applies.
			if (type > TYPE_ITEM) {
				convertView = View.inflate(mContext, R.layout.section_label,
						null);
				holder.sepInTour = (TextView) convertView
						.findViewById(R.id.section_header);
				final TextView l = (TextView) convertView;
				holder.sepInTour.setText(mSections.get(type - 1).title);
				convertView.setTag(holder);
				return l;
			} else {
				if (place.getType() == BarzDataType.GAME) {
					convertView = View.inflate(mContext, R.layout.item_game,
							null);
					holder.root = A
							.fromId(convertView, R.id.item_game_wrapper);
				} else {
					convertView = View.inflate(mContext, R.layout.item_node,
							null);
					holder.root = A
							.fromId(convertView, R.id.item_place_wrapper);
				}
				// Both item layouts are searched with the same ids. Ids that a layout lacks leave
				// their holder field null.
				holder.photoWrapper = A.fromId(convertView,
						R.id.item_place_picture);
				holder.photo = A.fromId(convertView, R.id.item_place_photo);
				holder.name = A.fromId(convertView, R.id.item_place_name);
				holder.timeDate = A.fromId(convertView,
						R.id.item_place_distance);
				if (holder.timeDate != null) {
					holder.timeDate.setTextSize(12);
					holder.timeDate.setSingleLine(false);
				}
				// Uses the same view id as timeDate, so additional and timeDate refer to one
				// TextView. Text written through either one overwrites the other.
				holder.additional = A.fromId(convertView,
						R.id.item_place_distance);
				holder.subName = A.fromId(convertView, R.id.item_place_subname);
				holder.rewardDescription = A.fromId(convertView,
						R.id.item_rewarddescription);
				holder.passportBadge = A.fromId(convertView,
						R.id.passport_badge);
				holder.couponBadge = A.fromId(convertView, R.id.coupon_badge);
				holder.gameHr = A.fromId(convertView, R.id.game_time_hr);
				convertView.setTag(holder);
			}
		}

		// Read the tag again, because the holder may belong to a recycled view rather than the one
		// just built.
		holder = (Holder) convertView.getTag();
		if (holder.type == TYPE_ITEM) {
			// Recycled rows keep the previous node's text and badge, so they are wiped before the
			// new node is bound.
			clearFields(holder);

			setupListItem(place, holder);
			// The background is always set in both branches. Otherwise a recycled row could keep
			// the highlight from an earlier triggering node.
			if (isTriggering(place)) {
				holder.root.setBackgroundColor(mTriggerColor);
			} else {
				holder.root.setBackgroundColor(Color.WHITE);
			}
		} else {
			holder.sepInTour.setText(mSections.get(type - 1).title);
		}

		return convertView;
	}

	/**
	 * Resets name, the shared distance/date text, and the coupon badge, so nothing from a recycled
	 * row shows through.
	 */
	private void clearFields(Holder holder) {
		if (holder.name != null) {
			holder.name.setText("");
		}

		if (holder.additional != null) {
			holder.additional.setText("");
		}

		if (holder.timeDate != null) {
			holder.timeDate.setText("");
		}

		if (holder.couponBadge != null) {
			holder.couponBadge.setVisibility(View.GONE);
		}
	}

	/**
	 * Binds the shared fields through setupNode, then applies game- or place-specific UI. The
	 * subname is hidden first and is shown again only through AdapterUtils.setSubname for
	 * non-games.
	 */
	private void setupListItem(BarzDrupalNode place, Holder holder) {
		if (place != null) {

			if (holder.subName != null) {
				holder.subName.setText("");
				holder.subName.setVisibility(View.GONE);
			}

			setupNode(place, holder);

			// Game rows hand the whole row root to ViewNodeDetailsGame for their summary, and hide
			// the game_time_hr view.
			if (place.isGame()) {
				holder.gameHr.setVisibility(View.GONE);
				ViewNodeDetailsGame.setupGameSummaryUI(mContext, null,
						holder.root, place);
			} else {
				AdapterUtils.setSubname(place, holder.subName, holder.name);
				if (holder.passportBadge != null) {
					holder.passportBadge.setVisibility(place.canDoPassport() ? View.VISIBLE
							: View.GONE);
				}
				if (holder.couponBadge != null) {
					holder.couponBadge
							.setVisibility(BarzDataUtils.isCoupon(place) ? View.VISIBLE
									: View.GONE);
				}
				// Only sets the reward description visible for loyalty cards. No other visibility
				// is set for it in this method.
				if (place.isLoyaltyCard() && holder.rewardDescription != null) {
					holder.rewardDescription.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Fills name, reward text, badges, the distance-or-date line and the thumbnail. Which line is
	 * shown depends on mSortType and mUserLocation.
	 */
	private void setupNode(BarzDrupalNode node, Holder viewHolder) {
		if (viewHolder.name != null) {
			viewHolder.name.setText(node.getName());
		}

		if (viewHolder.rewardDescription != null) {
			viewHolder.rewardDescription.setText(DataUtils
					.handleDecodings(node.getRewardDescription()));
		}

		if (viewHolder.passportBadge != null) {
			viewHolder.passportBadge.setVisibility(node.canDoPassport() ? View.VISIBLE
					: View.GONE);
		}

		if (viewHolder.couponBadge != null) {
			viewHolder.couponBadge
					.setVisibility(BarzDataUtils.isCoupon(node) ? View.VISIBLE
							: View.GONE);
		}

		// && binds tighter than ||. Date text is used unless the mode is NEAREST or PASSPORT and
		// both the user and the node have a location. Example: in NEAREST mode with a known
		// location and a node that has coordinates, the distance is shown. In AZ mode, the date is
		// shown.
		if (mSortType != SortType.NEAREST && mSortType != SortType.PASSPORT
				|| mUserLocation == null || !node.hasLocation()) {
			if (node.isTimed()) {
				viewHolder.additional.setText(DataUtils.parseTimedNodeDate(
						mContext, node.getStartDateTime(),
						node.getEndDateTime()));
			} else {
				// Untimed nodes get no text here, so the line stays empty from clearFields and
				// only a log entry is written.
				L.p("thumbs_display: "
						+ mContext.getString(R.string.thumbs_display));
			}
		} else {
			// Distance is computed fresh on each bind, so rows follow the latest location passed
			// to setUserLocation.
			final float range = DataUtils.distance(mUserLocation, node.getLat(),
					node.getLon());
			viewHolder.additional.setText(DataUtils.getDistanceString(mContext,
					range, PreferenceManager
							.getDefaultSharedPreferences(mContext)));
		}

		// Hiding all thumbnails skips the image request completely.
		if (BarzSettings.INSTANCE.hideAllThumbs()) {
			viewHolder.photoWrapper.setVisibility(View.GONE);
		} else {
			// With hideEmptyThumbs, the picture is requested first, and the wrapper is shown only
			// if the ImageView now holds a BitmapDrawable with a bitmap. A thumbnail that arrives
			// later shows up on the refresh that the handler triggers.
			if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
				getPicture(viewHolder, node);
				if (viewHolder.photoWrapper != null) {
					if (viewHolder.photo.getDrawable() == null
							|| ((BitmapDrawable) viewHolder.photo
									.getDrawable()).getBitmap() == null) {
						viewHolder.photoWrapper.setVisibility(View.GONE);
					} else {
						viewHolder.photoWrapper.setVisibility(View.VISIBLE);
					}
				}
			} else {
				getPicture(viewHolder, node);
			}
		}

	}

	/**
	 * A node without a splash image clears the ImageView, so a recycled row does not show the
	 * previous node's picture. Otherwise the thumbnail URL is passed to AdapterUtils.getBitmap.
	 */
	private void getPicture(Holder viewHolder, Interfaces.BarzPlace place) {
		final BarzImage splash = place.getSplashImage();

		if (viewHolder.photo != null) {
			if (splash == null) {
				viewHolder.photo.setImageBitmap(null);
			} else {
				AdapterUtils.getBitmap(mDownloader, viewHolder.photo,
						splash.thumbnailUrl, place.getType(), StateType.DUMP,
						place.getId(), mPaused, true);
			}
		}
	}

	/**
	 * Walks the sections while adding up their row counts. The loop stops at the section that
	 * contains the position, or at the header the position lands on. Example with sections A
	 * (header plus 2 places, 3 rows) and B (header plus 1 place): position 0 gives type 1,
	 * position 3 is B's header and gives type 2, and positions 1 and 4 give TYPE_ITEM.
	 */
	@Override
	public int getItemViewType(int position) {
		int type = TYPE_ITEM;
		int index = 0;
		boolean separatorOnTop = false;
		int accumulated = 0;
		for (Section s : mSections) {
			final int items = s.places.size() + (s.needsTitle ? 1 : 0);
			int pos = position;
			if (accumulated > 0) {
				pos = position - accumulated;
			}
			if (s.needsTitle && pos == 0) {
				separatorOnTop = true;
				break;
			}

			// The position lies inside an earlier section's rows, so it is a node row and the
			// search stops.
			if (position < accumulated)
				break;

			accumulated += items;
			index++;
		}
		// each section header gets its own view type
		if (separatorOnTop) {
			type = TYPE_SEPARATOR + index;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return 300;
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Section s : mSections) {
			count += s.needsTitle ? 1 : 0;
			count += s.places.size();

		}
		return count;
	}

	@Override
	public void close() {
		onPause();
		if (mDownloader != null) {
			mDownloader.onDestroy();
		}
		mDownloader = null;
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}

		if (mBackup != null) {
			mBackup.clear();
			mBackup = null;
		}

		if (mSections != null) {
			mSections.clear();
			mSections = null;
		}
	}

	/**
	 * Finds the section that holds the position and subtracts the rows before it and its own
	 * header row. For the header row itself, index becomes -1 and null is returned. Example: with
	 * a first section of a header plus 2 places, position 0 returns null and position 1 returns
	 * the first place.
	 */
	@Override
	public BarzDrupalNode getItem(int position) {
		int section = 0, index = 0, count = 0;
		for (Section s : mSections) {
			final int title = s.needsTitle ? 1 : 0;
			final int items = title + s.places.size();
			if (position < count + items) {
				index = position - count - title;
				break;
			}
			count += items;
			section++;
		}

		return index < 0 ? null : mSections.get(section).places.get(index);
	}

	@Override
	public ListAdapter getAdapter() {
		return this;
	}

	/**
	 * Returns the thumbnail bitmap of a node row, if its ImageView holds a drawable. Views without
	 * a Holder tag give null.
	 */
	@Override
	public Bitmap getBitmapFromView(View view) {
		Bitmap bitmap = null;
		if (view != null && view.getTag() != null
				&& view.getTag() instanceof Holder) {
			Holder h = (Holder) view.getTag();
			Drawable d = h.photo.getDrawable();
			if (d != null) {
				bitmap = ((BitmapDrawable) d).getBitmap();
			}
		}

		return bitmap;
	}

	/**
	 * A null location is ignored and the previous one is kept. Only the NEAREST and PASSPORT modes
	 * depend on distance, so only they are rebuilt here.
	 */
	public void setUserLocation(Location location) {
		if (location != null) {
			mUserLocation = location;
			if (mSortType == SortType.NEAREST) {
				setNearest();
			} else if (mSortType == SortType.PASSPORT) {
				setPassport();
			}
		}
	}

	/**
	 * Collects sticky nodes from every non-null list, merges duplicates and wraps them in a titled
	 * section. Returns null when there is nothing sticky. The given lists are left unchanged.
	 */
	private Section getStickySectionFromLists(
			List<BarzDrupalNode>... collections) {
		Section s = null;
		if (collections != null) {
			List<BarzDrupalNode> list = J.newArrayList();

			for (List<BarzDrupalNode> collection : collections) {
				if (collection != null && !collection.isEmpty()) {
					for (BarzDrupalNode item : collection) {
						if (item.isSticky()) {
							list.add(item);
						}
					}
				}
			}

			list = filterRepeating(list);
			if (!list.isEmpty()) {
				s = Section.titled(list,
						mContext.getString(R.string.sticky_items_title));
			}
		}
		return s;
	}

	/**
	 * Collects the sticky nodes from all. When removeFromCollection is set, it removes each of
	 * them from all by equals, so they appear only in the sticky section. Every caller in this
	 * class passes a copy, never mBackup itself.
	 */
	private Section getStickySection(List<BarzDrupalNode> all,
			boolean removeFromCollection) {
		List<BarzDrupalNode> list = J.newArrayList();
		for (BarzDrupalNode node : all) {
			if (node.isSticky()) {
				list.add(node);
			}
		}

		if (removeFromCollection) {
			for (BarzDrupalNode node : list) {
				all.remove(node);
			}
		}

		list = filterRepeating(list);
		return list.isEmpty() ? null : Section.titled(list,
				mContext.getString(R.string.sticky_items_title));
	}

	public void setAz() {
		setAz(true);
	}

	/**
	 * changeSorting set to false lets setNearest reuse this layout without leaving the NEAREST
	 * mode.
	 */
	public void setAz(boolean changeSorting) {
		if (changeSorting) {
			mSortType = SortType.AZ;
		}
		List<BarzDrupalNode> az = J.newArrayList();
		az.addAll(mBackup);

		Collections.sort(az, mComparatorAZ);

		// Sticky nodes are taken out of az before the main section is built, so they are not
		// listed twice.
		final Section s = getStickySection(az, true);

		final Section az2 = new Section();
		az2.places.addAll(az);

		mSections.clear();
		// The main section gets a header only when a sticky section sits above it. A lone A to Z
		// list shows no header.
		if (s != null) {
			az2.needsTitle = true;
			az2.title = mContext.getString(R.string.occurable_other);
			mSections.add(s);
		}
		mSections.add(az2);
		notifyDataSetChanged();
	}

	/**
	 * Returns false for a null category and leaves the current layout as it is. Otherwise it
	 * rebuilds the shared category comparator and lists the nodes in the category's order.
	 */
	public boolean setCategoryOrder(BarzDrupalNode category) {
		boolean result = true;
		if (category == null) {
			if (L.debug) {
				L.p("Tried sorting by category, but category is null.");
			}
			result = false;
		} else {
			mSortType = SortType.SUGGESTED;
			rebuildCategoryComparator(category);
			List<BarzDrupalNode> catList = J.newArrayList();
			catList.addAll(mBackup);

			Collections.sort(catList, mComparatorCategory);

			// Sticky nodes are removed only from this separate copy, so catList keeps them and
			// they also show in the suggested section.
			List<BarzDrupalNode> stickyList = J.newArrayList();
			stickyList.addAll(mBackup);
			final Section s = getStickySection(stickyList, true);
			final Section catSection = Section.titled(catList, mContext
					.getString(R.string.sorting_type_suggested));

			mSections.clear();
			if (s != null) {
				mSections.add(s);
			}
			mSections.add(catSection);

			notifyDataSetChanged();
		}

		return result;
	}

	/**
	 * Splits nodes into links and others, each sorted A to Z. Sticky nodes are taken only from the
	 * non-link group. Empty groups are dropped.
	 */
	public void setLinks() {
		mSortType = SortType.LINKS;
		List<BarzDrupalNode> others = J.newArrayList();
		List<BarzDrupalNode> links = J.newArrayList();

		for (BarzDrupalNode node : mBackup) {
			if (node.isLink()) {
				links.add(node);
			} else {
				others.add(node);
			}
		}

		final Section s = getStickySection(others, true);

		Collections.sort(links, mComparatorAZ);
		Collections.sort(others, mComparatorAZ);

		mSections.clear();

		if (s != null) {
			mSections.add(s);
		}

		if (!links.isEmpty()) {
			final Section linksSection = new Section();
			linksSection.needsTitle = true;
			linksSection.title = mContext.getString(R.string.adapter_links_label);
			linksSection.places.addAll(links);
			mSections.add(linksSection);
		}
		if (!others.isEmpty()) {
			final Section othersSection = new Section();
			othersSection.needsTitle = true;
			othersSection.title = mContext.getString(R.string.adapter_others_label);
			othersSection.places.addAll(others);
			mSections.add(othersSection);
		}

		// With one section or none, headers are dropped, so a single group shows as a plain list.
		if (mSections.size() < 2) {
			for (Section section : mSections) {
				section.needsTitle = false;
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * deals collects loyalty cards, plus locations for which BestOfDB lists related loyalty cards.
	 * It is then split again: loyalty cards go into locations, sorted A to Z under the loyalty
	 * card label, and the remaining locations go into participatingLocations, sorted by distance.
	 * Nodes matching neither test are left out.
	 */
	public void setPassport() {
		mSortType = SortType.PASSPORT;
		List<BarzDrupalNode> locations = J.newArrayList();
		List<BarzDrupalNode> deals = J.newArrayList();
		List<BarzDrupalNode> participatingLocations = J.newArrayList();

		for (BarzDrupalNode node : mBackup) {
			if (node.isLoyaltyCard()) {
				deals.add(node);
			} else if (node.isLocation()) {
				// A database query runs for each location node, so the cost grows with the number
				// of locations in mBackup.
				List<BarzDrupalNode> relatedDeals = BestOfDB.INSTANCE
						.getRelatedLoyaltyCardsById(node.getNid());
				if (relatedDeals.size() > 0) {
					deals.add(node);
				}
			}
		}

		final Section stickySection = getStickySection(deals, true);

		for (BarzDrupalNode deal : deals) {
			if (deal.isLoyaltyCard()) {
				locations.add(deal);
			} else {
				participatingLocations.add(deal);
			}
		}

		Collections.sort(locations, mComparatorAZ);
		Collections.sort(participatingLocations, mComparatorNearest);

		mSections.clear();

		if (stickySection != null) {
			mSections.add(stickySection);
		}

		if (!locations.isEmpty()) {
			final Section locationSection = new Section();
			locationSection.needsTitle = true;
			locationSection.title = mContext.getString(R.string.adapter_loyaltycards_label);
			locationSection.places.addAll(locations);
			mSections.add(locationSection);
		}
		if (!participatingLocations.isEmpty()) {
			final Section partLocationSection = new Section();
			partLocationSection.needsTitle = true;
			partLocationSection.title = mContext.getString(R.string.adapter_participatinglocations_label);
			partLocationSection.places.addAll(participatingLocations);
			mSections.add(partLocationSection);
		}

		if (mSections.size() < 2) {
			for (Section section : mSections) {
				section.needsTitle = false;
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Without a user location, the nodes are laid out A to Z, but the mode is still recorded as
	 * NEAREST. A later setUserLocation then rebuilds the list by distance.
	 */
	public void setNearest() {
		mSortType = SortType.NEAREST;

		if (mUserLocation != null) {
			final List<BarzDrupalNode> geoPlaces = J.newArrayList();
			final List<BarzDrupalNode> other = J.newArrayList();
			final List<BarzDrupalNode> all = J.newArrayList();
			all.addAll(mBackup);
			final Section s = getStickySection(all, true);

			// Nodes without coordinates cannot be ranked by distance, so they go into a separate
			// Other section sorted A to Z.
			for (BarzDrupalNode place : all) {
				if (place.hasLocation()) {
					geoPlaces.add(place);
				} else {
					other.add(place);
				}
			}

			Collections.sort(geoPlaces, mComparatorNearest);
			Collections.sort(other, mComparatorAZ);

			mSections.clear();

			if (s != null) {
				mSections.add(s);
			}

			if (!geoPlaces.isEmpty()) {
				final Section ongoingSection = new Section();
				ongoingSection.needsTitle = true;
				ongoingSection.title = "Nearest";
				ongoingSection.places.addAll(geoPlaces);
				mSections.add(ongoingSection);
			}

			if (!other.isEmpty()) {
				final Section othersSection = new Section();
				othersSection.places.addAll(other);
				othersSection.needsTitle = true;
				othersSection.title = "Other";
				mSections.add(othersSection);
			}

			if (mSections.size() < 2) {
				for (Section section : mSections) {
					section.needsTitle = false;
				}
			}

			notifyDataSetChanged();
		} else {
			setAz(false);
			mSortType = SortType.NEAREST;
		}
	}

	/**
	 * Removes duplicates by equals and keeps the first occurrence's place in the list. If a later
	 * duplicate's start time is closer to now, its raw time is copied onto the kept node. Example:
	 * with now = 1000, a kept start of 400 (delta 600) and a duplicate start of 1100 (delta 100),
	 * the kept node takes the duplicate's time. The node object is shared with mBackup, so the
	 * change is seen there too.
	 */
	private List<BarzDrupalNode> filterRepeating(List<BarzDrupalNode> src) {
		List<BarzDrupalNode> filtered;
		if (src == null) {
			filtered = J.newArrayList();
		} else {
			filtered = J.newArrayList();
			for (BarzDrupalNode node : src) {
				// indexOf makes the pass quadratic in the list size.
				final int index = filtered.indexOf(node);
				if (index == -1) {
					filtered.add(node);
				} else {
					// check which one is closer
					final BarzDrupalNode other = filtered.get(index);
					final long now = System.currentTimeMillis();
					final long deltaOther = Math.abs(now
							- other.getStartDateTime());
					final long deltaNew = Math.abs(now
							- node.getStartDateTime());
					if (deltaNew < deltaOther) {
						other.setTime(node.getRawTime());
					}
				}
			}
		}
		return filtered;
	}

	/**
	 * Grouper splits the nodes into time groups. Each known group is sorted by start time and
	 * added with a header, even if it is the only one. Past nodes are reversed so the most recent
	 * comes first. Group types not listed in the switch are dropped.
	 */
	public void setDate() {
		mSortType = SortType.DATE;
		List<BarzDrupalNode> all = J.newArrayList();
		all.addAll(mBackup);

		List<Grouper.BarzGroup> sections = Grouper.INSTANCE
				.createOccurableGroups(all);

		mSections.clear();
		int titleString;
		for (Grouper.BarzGroup group : sections) {
			titleString = 0;
			switch (group.type) {
			case NOW:
				Collections.sort(group.nodes, mComparatorDate);
				titleString = R.string.occurable_now;
				break;
			case TODAY:
				Collections.sort(group.nodes, mComparatorDate);
				titleString = R.string.occurable_today;
				break;
			case UPCOMING:
				Collections.sort(group.nodes, mComparatorDate);
				titleString = R.string.occurable_upcoming;
				break;
			case PAST:
				Collections.sort(group.nodes, mComparatorDate);
				Collections.reverse(group.nodes);
				titleString = R.string.occurable_past;
				break;
			case OTHER:
				Collections.sort(group.nodes, mComparatorDate);
				titleString = R.string.occurable_other;
				break;
			case STICKY:
				group.nodes = filterRepeating(group.nodes);
				Collections.sort(group.nodes, mComparatorDate);
				titleString = R.string.sticky_items_title;
				break;
			default:
				break;
			}
			if (titleString != 0) {
				mSections.add(Section.titled(group.nodes,
						mContext.getString(titleString)));
			}
		}
		notifyDataSetChanged();
	}

	/**
	 * A node counts as timed if it is a game or has both a start and an end above 0. Games are
	 * grouped by their own ongoing and past checks. Other timed nodes are past once their end is
	 * reached, ongoing once their start is reached, and upcoming before that. Untimed nodes go
	 * into Other, sorted A to Z.
	 */
	public void setDateOld() {
		mSortType = SortType.DATE;
		List<BarzDrupalNode> timed = J.newArrayList();
		List<BarzDrupalNode> others = J.newArrayList();

		for (final BarzDrupalNode place : mBackup) {
			if (place.isGame()
					|| (place.getStartDateTime() > 0 && place
							.getEndDateTime() > 0)) {
				timed.add(place);
			} else {
				others.add(place);
			}
		}

		L.p("Backup: " + mBackup.size());
		L.p("Timed Places: " + timed.size());
		L.p("Other places: " + others.size());

		Collections.sort(timed, mComparatorDate);
		Collections.sort(others, mComparatorAZ);

		List<BarzDrupalNode> ongoingPlaces = J.newArrayList();
		List<BarzDrupalNode> upcomingPlaces = J.newArrayList();
		List<BarzDrupalNode> pastPlaces = J.newArrayList();

		final long now = Calendar.getInstance().getTimeInMillis();

		for (final BarzDrupalNode place : timed) {
			final long start = place.getStartDateTime();
			final long end = place.getEndDateTime();

			if (place.isGame()) {
				if (place.isOngoingGame()) {
					ongoingPlaces.add(place);
				} else if (place.isPastGame()) {
					pastPlaces.add(place);
				} else {
					upcomingPlaces.add(place);
				}
			} else {

				if (end <= now) {
					pastPlaces.add(place);
				} else if (start <= now) {
					ongoingPlaces.add(place);
				} else {
					upcomingPlaces.add(place);
				}
			}
		}

		Collections.sort(ongoingPlaces, mComparatorDate);
		Collections.sort(upcomingPlaces, mComparatorDate);
		Collections.sort(pastPlaces, mComparatorDate);

		L.p("Ongoing: " + ongoingPlaces.size());
		L.p("Upcoming: " + upcomingPlaces.size());

		mSections.clear();

		if (!ongoingPlaces.isEmpty()) {
			final Section ongoingSection = new Section();
			ongoingSection.needsTitle = true;
			ongoingSection.title = "Ongoing";
			ongoingSection.places.addAll(ongoingPlaces);
			mSections.add(ongoingSection);
		}

		if (!upcomingPlaces.isEmpty()) {
			final Section upcomingSection = new Section();
			upcomingSection.needsTitle = true;
			upcomingSection.title = "Upcoming";
			upcomingSection.places.addAll(upcomingPlaces);
			mSections.add(upcomingSection);
		}

		if (!pastPlaces.isEmpty()) {
			final Section pastSection = new Section();
			pastSection.needsTitle = true;
			pastSection.title = "Past";
			pastSection.places.addAll(pastPlaces);
			mSections.add(pastSection);
		}
		if (!others.isEmpty()) {
			final Section othersSection = new Section();
			othersSection.places.addAll(others);
			othersSection.needsTitle = true;
			othersSection.title = "Other";
			mSections.add(othersSection);
		}

		if (mSections.size() < 2) {
			for (Section section : mSections) {
				section.needsTitle = false;
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Reads the category's contents as a comma-separated list of node ids, so "12, 5,7" becomes
	 * [12, 5, 7]. A non-numeric entry makes parseInt throw. When the first entry is empty, the old
	 * comparator is left in place.
	 */
	public void rebuildCategoryComparator(BarzDrupalNode node) {
		final List<Integer> mNodeIds = J.newArrayList();
		final String[] splitContents = node.getContents()
				.replace(", ", ",").split(",");
		if (splitContents != null && !DataUtils.isEmpty(splitContents[0])) {
			for (String strNid : splitContents) {
				mNodeIds.add(Integer.parseInt(strNid));
			}

			// Orders nodes by their index in the id list. An unlisted node gets -1 and sorts ahead
			// of every listed one. Example: with ids [12, 5], node 99 (-1) comes before node 12
			// (0), which comes before node 5 (1). Two unlisted nodes are ordered by name.
			mComparatorCategory = new Comparator<BarzDrupalNode>() {
				@Override
				public int compare(BarzDrupalNode node1,
						BarzDrupalNode node2) {
					int node1Index = mNodeIds.indexOf(node1.getNid());
					int node2Index = mNodeIds.indexOf(node2.getNid());
					return node1Index == node2Index ? mComparatorAZ.compare(
							node1, node2) : node1Index - node2Index;
				}
			};
		}
	}

	/**
	 * Sorts games by getOnetimeStart into today's games, upcoming games up to a resource-defined
	 * horizon, and earlier games grouped per day. Games after the horizon are not listed.
	 */
	public void setGame() {
		mSortType = SortType.GAME;

		List<BarzDrupalNode> all = J.newArrayList();
		all.addAll(mBackup);

		List<BarzDrupalNode> ongoingPlaces = J.newArrayList();
		List<BarzDrupalNode> upcomingPlaces = J.newArrayList();

		Map<Long, List<BarzDrupalNode>> otherDatePlaces = J.newLinkedHashMap();
		List<Long> otherGamesDateFrames = J.newArrayList();

		// Today's window runs from 00:00:01 to 23:59:59 in the device time zone.
		final Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 1);
		final long start = cal.getTimeInMillis();
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		final long end = cal.getTimeInMillis();

		int upcomingDayCount = mContext.getResources().getInteger(
				R.integer.games_upcoming_days_count);
		// A count of -1 pushes the horizon forward to the coming Sunday, still at 23:59:59.
		// Otherwise the horizon is that many days past the end of today.
		if (upcomingDayCount == -1) {
			while (cal.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
				cal.add(Calendar.DATE, 1);
			}
		} else {
			cal.add(Calendar.DATE, upcomingDayCount);
		}
		
		// A count above -1 sets a cutoff at 00:00:01 that many days before today. Past games older
		// than the cutoff are skipped below. With -1, every past game is kept.
		int pastDaysCount = mContext.getResources().getInteger(
				R.integer.games_past_days_count);
		long pastDaysUpTo = System.currentTimeMillis();
		if (pastDaysCount > -1) {
			Calendar calPast = Calendar.getInstance();
			calPast.set(Calendar.HOUR_OF_DAY, 0);
			calPast.set(Calendar.MINUTE, 0);
			calPast.set(Calendar.SECOND, 1);
			calPast.add(Calendar.DAY_OF_MONTH, -pastDaysCount);
			pastDaysUpTo = calPast.getTimeInMillis();
		}
		
		final long comingWeekFrame = cal.getTimeInMillis();

		for (final BarzDrupalNode game : all) {
			long gameTime = game.getOnetimeStart();

			if (gameTime >= start && gameTime <= end) {
				ongoingPlaces.add(game);
			} else if (gameTime > end && gameTime <= comingWeekFrame) {
				upcomingPlaces.add(game);
			} else if (gameTime <= comingWeekFrame && gameTime < start) {
				// should not display past games if days count is set
				if (pastDaysCount > -1 && pastDaysUpTo > gameTime) {
					continue;
				}
				
				// The past game's time is truncated to 00:00:01 of its own day and used as a map
				// key. Games on the same day then share one section.
				cal.setTimeInMillis(gameTime);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 1);
				long gameDateFrame = cal.getTimeInMillis();
				List<BarzDrupalNode> otherDatePlace = otherDatePlaces
						.get(gameDateFrame);
				if (otherDatePlace == null) {
					otherDatePlace = J.newArrayList();
					otherDatePlace.add(game);
					otherDatePlaces.put(gameDateFrame, otherDatePlace);
					otherGamesDateFrames.add(gameDateFrame);
				} else {
					otherDatePlace.add(game);
				}
			}
		}

		Collections.sort(ongoingPlaces, mComparatorDate);
		Collections.sort(upcomingPlaces, mComparatorDate);

		mSections.clear();

		List<List<BarzDrupalNode>> all2 = J.newArrayList();
		all2.add(ongoingPlaces);
		all2.add(upcomingPlaces);
		all2.addAll(otherDatePlaces.values());

		// Sticky games are collected from every group, but not removed from them, so they also
		// stay in their date sections.
		final Section s = getStickySectionFromLists(all2
				.toArray(new List[all2.size()]));
		all2.toArray();

		if (s != null) {
			mSections.add(s);
		}

		if (!ongoingPlaces.isEmpty()) {
			final Section ongoingSection = new Section();
			ongoingSection.needsTitle = true;
			ongoingSection.title = mContext.getString(R.string.today_s_games);
			ongoingSection.places.addAll(ongoingPlaces);
			mSections.add(ongoingSection);
		}

		if (!upcomingPlaces.isEmpty()) {
			final Section upcomingSection = new Section();
			upcomingSection.needsTitle = true;
			final int upcomingSectionTitle = R.string.games_upcoming_section_title;
			upcomingSection.title = mContext.getString(upcomingSectionTitle);
			upcomingSection.places.addAll(upcomingPlaces);
			mSections.add(upcomingSection);
		}

		if (!otherDatePlaces.isEmpty()) {

			// Day groups are ordered by distance from now rather than by date, so yesterday comes
			// before the day before. The LinkedHashMap keeps insertion order, which is why the
			// separate key list is sorted.
			Collections.sort(otherGamesDateFrames, mComparatorClosestGameDate);

			for (Long date : otherGamesDateFrames) {
				List<BarzDrupalNode> games = otherDatePlaces.get(date);
				if (games == null || games.isEmpty()) {
					continue;
				}

				final Section specificDateSection = new Section();
				specificDateSection.needsTitle = true;
				specificDateSection.title = DataUtils
						.formatGamesSortingDate(date);
				specificDateSection.places.addAll(games);
				mSections.add(specificDateSection);
			}
		}

		notifyDataSetChanged();
	}

	/**
	 * Groups nodes by BarzDataType into a fixed section order: locations, teams, games, events,
	 * deals, features, packages, loyalty cards, webforms. Nodes keep their mBackup order within
	 * each section. Every non-empty section gets a header.
	 */
	public void setType() {
		mSortType = SortType.TYPE;
		List<BarzDrupalNode> locations = J.newArrayList();
		List<BarzDrupalNode> games = J.newArrayList();
		List<BarzDrupalNode> teams = J.newArrayList();
		List<BarzDrupalNode> events = J.newArrayList();
		List<BarzDrupalNode> deals = J.newArrayList();
		List<BarzDrupalNode> features = J.newArrayList();
		List<BarzDrupalNode> packages = J.newArrayList();
		List<BarzDrupalNode> loyaltycards = J.newArrayList();
		List<BarzDrupalNode> webforms = J.newArrayList();

		final Section s = getStickySectionFromLists(locations, games, events,
				teams, deals, features, packages, loyaltycards, webforms);
		if (s != null) {
			mSections.add(s);
		}

		for (BarzDrupalNode place : mBackup) {
			switch (place.getType()) {
			case DEAL:
				deals.add(place);
				break;
			case EVENT:
				events.add(place);
				break;
			case FEATURE:
				features.add(place);
				break;
			case LOCATION:
				locations.add(place);
				break;
			case LOYALTYCARD:
				loyaltycards.add(place);
				break;
			case GAME:
				games.add(place);
				break;
			case TEAM:
				teams.add(place);
				break;
			case WEBFORM:
				webforms.add(place);
				break;
			// CATEGORY nodes are listed under the packages label.
			case CATEGORY:
				packages.add(place);
			default:
				break;
			}
		}

		mSections.clear();

		if (!locations.isEmpty()) {
			final Section locationSection = new Section();
			locationSection.needsTitle = true;
			locationSection.title = mContext.getString(R.string.adapter_locations_label);
			locationSection.places.addAll(locations);
			mSections.add(locationSection);
		}

		if (!teams.isEmpty()) {
			final Section teamSection = new Section();
			teamSection.needsTitle = true;
			teamSection.title = mContext.getString(R.string.adapter_teams_label);
			teamSection.places.addAll(teams);
			mSections.add(teamSection);
		}

		if (!games.isEmpty()) {
			final Section gameSection = new Section();
			gameSection.needsTitle = true;
			gameSection.title = mContext.getString(R.string.adapter_games_label);
			gameSection.places.addAll(games);
			mSections.add(gameSection);
		}

		if (!events.isEmpty()) {
			final Section eventsSection = new Section();
			eventsSection.needsTitle = true;
			eventsSection.title = mContext.getString(R.string.adapter_events_label);
			eventsSection.places.addAll(events);
			mSections.add(eventsSection);
		}

		if (!deals.isEmpty()) {
			final Section dealsSection = new Section();
			dealsSection.needsTitle = true;
			dealsSection.title = mContext.getString(R.string.adapter_deals_label);
			dealsSection.places.addAll(deals);
			mSections.add(dealsSection);
		}

		if (!features.isEmpty()) {
			final Section featuresSection = new Section();
			featuresSection.needsTitle = true;
			featuresSection.title = mContext.getString(R.string.adapter_features_label);
			featuresSection.places.addAll(features);
			mSections.add(featuresSection);
		}
		
		if (!packages.isEmpty()) {
			final Section packagesSection = new Section();
			packagesSection.needsTitle = true;
			packagesSection.title = mContext.getString(R.string.adapter_packages_label);
			packagesSection.places.addAll(packages);
			mSections.add(packagesSection);
		}

		if (!loyaltycards.isEmpty()) {
			final Section loyaltycardsSection = new Section();
			loyaltycardsSection.needsTitle = true;
			loyaltycardsSection.title = mContext.getString(R.string.adapter_loyaltycards_label);
			loyaltycardsSection.places.addAll(loyaltycards);
			mSections.add(loyaltycardsSection);
		}

		if (!webforms.isEmpty()) {
			final Section webformsSection = new Section();
			webformsSection.needsTitle = true;
			webformsSection.title = mContext.getString(R.string.adapter_webforms_label);
			webformsSection.places.addAll(webforms);
			mSections.add(webformsSection);
		}

		notifyDataSetChanged();
	}

	/**
	 * Returns a new list that holds the backup nodes in their original order. After close it is
	 * empty.
	 */
	public List<BarzDrupalNode> getItems() {
		List<BarzDrupalNode> result = J.newArrayList();
		if (mBackup != null) {
			result.addAll(mBackup);
		}
		return result;
	}

	/**
	 * A single untitled section in shuffled order. Sticky nodes are not separated, and each call
	 * gives a new order.
	 */
	public void setRandom() {
		mSortType = SortType.RANDOM;
		List<BarzDrupalNode> randomList = J.newArrayList();
		randomList.addAll(mBackup);

		Collections.shuffle(randomList);

		final Section az2 = new Section();
		az2.places.addAll(randomList);

		mSections.clear();
		mSections.add(az2);
		notifyDataSetChanged();
	}

	/**
	 * Dispatches to the matching layout method. A null value, LINKS and SUGGESTED do nothing here,
	 * because those layouts are built only through setLinks and setCategoryOrder.
	 */
	public void setSorting(SortType sorting) {
		if (sorting != null) {
			switch (sorting) {
			case AZ:
				setAz();
				break;
			case DATE:
				setDate();
				break;
			case NEAREST:
				setNearest();
				break;
			case RANDOM:
				setRandom();
				break;
			case PASSPORT:
				setPassport();
				break;
			case GAME:
				setGame();
				break;
			case TYPE:
				setType();
				break;
			default:
				break;
			}
		}
	}

}
