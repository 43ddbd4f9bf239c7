/*
 * Shows bookmarks in a list, grouped into sections that may each start with a title row. The full
 * bookmark list lives in mBackup, and setAz and setByType rebuild mSections from it. getCount,
 * getItemViewType and getItem map a flat list position onto a section and an index within it,
 * using the same layout. Rows load thumbnails through AdapterUtils. In the DUMP state an
 * ImageDownloader is handed mHandler, whose messages refresh the list; onPause, onResume and close
 * forward the lifecycle to that downloader.
 */
package com.alnenor.droid.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzBookmark;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BookmarksAdapter extends BaseAdapter implements AdapterUtils.ClosableThumb {
    /**
     * Stored in each row view's tag. type records which view type the row was built for, so a
     * recycled view of another type is rebuilt. Header rows fill only sepInTour; item rows fill
     * photo, title and photoWrapper.
     */
    private static class Holder {
        public View photoWrapper;
		public ImageView photo;
		public TextView title;
		public int type;
		public TextView sepInTour;
    }
	
	/**
	 * A run of rows: one title row when needsTitle is set, then one row per bookmark. Every
	 * position calculation counts the title row only when needsTitle is true.
	 */
	public static class Section {
		public String title;
		public List<BarzBookmark> bookmarks = J.newArrayList();
		public boolean needsTitle;
	}
    
    /**
     * Handed to the ImageDownloader; each message it receives rebinds the visible rows through
     * notifyDataSetChanged.
     */
    private Handler mHandler = new Handler() {
    	// Make sure we're not doing pointless work if the activity is paused
    	@Override
    	public void handleMessage(Message message) {
    		if (!mPaused) {
    			notifyDataSetChanged();
    		}
		}
    };

    /**
     * Set by onPause, cleared by onResume, and passed to AdapterUtils.getBitmap for every row.
     */
    public boolean mPaused;
    
	private List<Section> mSections = J.newArrayList();
	
	/**
	 * Source for every rebuild of mSections; it is filled only in the constructor.
	 */
	private List<BarzBookmark> mBackup = J.newArrayList();
	
	private ImageDownloader mDownloader;
	private final Context mContext;
	/**
	 * Decides at construction whether a downloader exists; setState later changes only the value
	 * passed to AdapterUtils.
	 */
	private DB.StateType mState;

	/**
	 * A header's view type is TYPE_SEPARATOR plus its section index, so header types go beyond
	 * these constants.
	 */
	protected final static int TYPE_ITEM = 0, TYPE_SEPARATOR = 1, TYPE_NO_LISTINGS=2;
	
	private Location mUserLocation;
    
    /*
     * This should always be called from the UI thread.
     */
    public BookmarksAdapter(Context context, List<BarzBookmark> places, DB.StateType state) {
    	mContext = context;
        
        mState = state;
        
        // A null list gives an adapter with one empty, untitled section.
        if (places != null)
        	mBackup.addAll(places);

        Section initial = new Section();
        initial.bookmarks.addAll(mBackup);
        Collections.sort(initial.bookmarks, mComparatorAZ);
        mSections.add(initial);
        
        // Only the DUMP state gets a downloader. Otherwise mDownloader stays null, and
        // AdapterUtils shows cached pictures without fetching missing ones.
        if (mState == DB.StateType.DUMP) {
	        mDownloader = new ImageDownloader(
	        		mHandler,
	        		getClass().getName());
        }
    }
    
    public void onPause() {
    	mPaused = true;
		if (mDownloader != null) {
			mDownloader.onPause();
		}
		// Refreshing after the flag changes rebinds visible rows with the new paused value.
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
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        
    	Holder holder;

    	// Create if needed
        if (convertView == null ||
        		((Holder) convertView.getTag()).type != type) {
        	
			// A view is built fresh when none is given or when the recycled one was built for
			// another type. Each header's type includes its section index, so a recycled header
			// already shows that same section's title and needs no rebind.
			holder = new Holder();
			holder.type = type;

			// Header rows return here with their title set; the binding below is only for
			// TYPE_ITEM rows.
			if (type > 0) {
				convertView = View.inflate(mContext, R.layout.section_label, null);
				
				holder.sepInTour = (TextView) convertView.findViewById(R.id.section_header);
				
				((TextView) convertView).setText(mSections.get(type - 1).title);
				
				convertView.setTag(holder);
				
				return convertView;
			}

			convertView = View.inflate(mContext, R.layout._item_bookmark, null);
			holder.photo = (ImageView) (convertView.findViewById(R.id.photo));
			holder.title = (TextView) A.fromId(convertView, R.id.name);
			holder.photoWrapper = A.fromId(convertView, R.id.item_place_picture);

			convertView.setTag(holder);
		}
        
        holder = (Holder) convertView.getTag();
        
		if (holder.type == TYPE_ITEM) {
			final BarzBookmark place = getItem(position);
			holder.title.setText(place.getName());

			if (BarzSettings.INSTANCE.hideAllThumbs()) {
				holder.photoWrapper.setVisibility(View.GONE);
			} else if (BarzSettings.INSTANCE.hideEmptyThumbs()) {
				getPicture(holder, place);
				
				// The picture is requested first, and the wrapper is shown only if that left a
				// bitmap in the ImageView. A row whose picture is not cached yet keeps its wrapper
				// hidden until a later rebind.
				if (holder.photo.getDrawable() != null && 
						((BitmapDrawable) holder.photo.getDrawable()).getBitmap() != null) {
					holder.photoWrapper.setVisibility(View.VISIBLE);
				} else {
					holder.photoWrapper.setVisibility(View.GONE);
				}
			} else {
				getPicture(holder, place);
			}
		}

		return convertView;
    }
    
    private void getPicture(Holder viewHolder, BarzBookmark place) {
    	final String picUrl = place.getPhotoUrl();

		// No URL clears the image, so a recycled row does not keep the previous bookmark's
		// picture.
		if (DataUtils.isEmpty(picUrl)) {
			viewHolder.photo.setImageBitmap(null);
		} else {
			AdapterUtils.getBitmap(
					mDownloader, 
					viewHolder.photo, 
					picUrl, 
					place.getType(), 
					mState, 
					place.getId(), 
					mPaused, 
					true);
		}
    }
    
    @Override
    public boolean isEnabled(int position) {
        int type = getItemViewType(position);
        boolean res;
        // Only bookmark rows are clickable; title rows are disabled. areAllItemsEnabled returns
        // false so that the list consults this method.
        if (type == TYPE_ITEM) {
			res = true;
		} else {
			res = false;
		}
        return res;
    }

    /**
     * Header types grow with the section index, so this count must stay above the number of
     * sections plus one; setByType builds at most nine sections.
     */
    @Override
    public int getViewTypeCount() {
        return 1000; // Above numbers of item types
    }

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	} 
	
    
    /**
     * A section header gets TYPE_SEPARATOR plus its section index as type;
     * every other row is TYPE_ITEM.
     */
    @Override
    public int getItemViewType(int position) {
    	int type = TYPE_ITEM;
    	int growingPos = 0;
    	int currentSection = 0;

    	for (Section s : mSections) {
    		
    		int overallSize = s.bookmarks.size() + (s.needsTitle ? 1 : 0);
    		int trickPosition = position;
    		
        	if (growingPos > 0) {
        		trickPosition = position - growingPos;
        	}
        	
        	// trickPosition is the position relative to the start of section s. Example with A
        	// (title, 3 bookmarks) and B (title, 2): position 0 is A's title, type 1. Position 4
        	// reaches B with trickPosition 0, type 2. Position 2 reaches B with growingPos 4,
        	// stops at the check below and stays TYPE_ITEM.
        	if (s.needsTitle && trickPosition == 0) {
        		type = TYPE_SEPARATOR + currentSection;
        		break;
        	}
        	
    		// A position before this section's start lies inside an earlier section and is not its
    		// title, so the search ends.
    		if (position < growingPos) {
    			break;
    		}
    		
    		growingPos += overallSize;
    		currentSection++;
		}

    	return type;
    }

   @Override
    public int getCount() {
    	int count = 0;
    	
    	// Uses the same layout as getItemViewType and getItem: one row per title plus one per
    	// bookmark.
    	for (Section s : mSections) {
    		count += s.needsTitle ? 1 : 0;
    		count += s.bookmarks.size();
    	}
    	
        return count;
    }
    
    @Override
    public void close() {
        // onPause marks the adapter paused and pauses the downloader before it is destroyed. Once
        // mDownloader is null, later getView calls start no downloads.
        onPause();
        if (mDownloader != null) {
			mDownloader.onDestroy();
		}
        mHandler = null;
        mDownloader = null;
    }

    @Override
    public BarzBookmark getItem(int position) {
    	int currentSection = 0;
    	int growingPos = 0;
    	int trickPosition = 0;

    	for (Section s : mSections) {
    		
    		int extra = s.needsTitle ? 1 : 0;
    		
    		int overallSize = s.bookmarks.size() + extra;
    		
    		// Walks sections until the position falls inside one, then subtracts the section start
    		// and its title row. With A (title, 3) and B (title, 2), position 5 passes A (rows 0
    		// to 3) and lands in B at 5 - 4 - 1 = 0, B's first bookmark. getView only asks for
    		// TYPE_ITEM positions; a title position would give index -1.
    		if (position < growingPos + overallSize) {
    			trickPosition = position - growingPos - extra;
    			break;
    		}
    		
    		growingPos += overallSize;

    		currentSection++;
		}
		
		// A position at or past getCount leaves currentSection equal to the section count, and
		// List.get then throws IndexOutOfBoundsException.
		final Section section = mSections.get(currentSection);
    	
        BarzBookmark place = section.bookmarks.get(trickPosition);

		return place;
    }

	@Override
	public ListAdapter getAdapter() {
		return this;
	}

	/**
	 * Affects only later getBitmap calls; it neither creates nor drops the downloader.
	 */
	public void setState(DB.StateType state) {
		mState = state;		
	}

    @Override
    public Bitmap getBitmapFromView(View view) {
        Bitmap b = null;
        
        if (view != null 
        		&& view.getTag() != null 
        		&& view.getTag() instanceof Holder) {
        	
        	Holder h = (Holder) view.getTag();
        	Drawable d = h.photo.getDrawable();
        	
        	if (d != null)
        		b = ((BitmapDrawable) d).getBitmap();
        }
        
        return b;
    }
    
    public void setUserLocation(Location userLocation) {
    	// A null location is ignored, which keeps the previous one and skips the refresh.
    	if (userLocation != null) {
    		mUserLocation = userLocation;
    		notifyDataSetChanged();
    	}
    }

	public void setAz() {
        // Sorts a copy, so mBackup keeps its order. All sections are then replaced by one
        // untitled, A-Z sorted section, the same layout the constructor builds.
        List<BarzBookmark> places = J.newArrayList();
		places.addAll(mBackup);
		
		Collections.sort(places, mComparatorAZ);
		
		Section single = new Section();
		single.bookmarks = places;
		
		mSections.clear();
		mSections.add(single);

		notifyDataSetChanged();
	}
	
	
	/**
	 * When both have names, names compare case-insensitively; a named bookmark sorts before an
	 * unnamed one, and two unnamed ones count as equal.
	 */
	protected final Comparator<BarzBookmark> mComparatorAZ = new Comparator<BarzBookmark>() {
		@Override
		public int compare(BarzBookmark p1, BarzBookmark p2) {
			int res = 0;
			
			if (DataUtils.notEmpty(p1.getName()) && DataUtils.notEmpty(p2.getName()))
				res = p1.getName().compareToIgnoreCase(p2.getName());
			else if (DataUtils.notEmpty(p2.getName()))
				res = 1;
			else if (DataUtils.notEmpty(p1.getName()))
				res = -1;
			
			return res;
		}
	};

	/**
	 * Orders bookmarks by their type's weight, lower first, using the difference of the two
	 * weights.
	 */
	protected final Comparator<BarzBookmark> mComparatorByType = new Comparator<BarzBookmark>() {
		@Override
		public int compare(BarzBookmark p1, BarzBookmark p2) {
			int res = 0;
			
			RestStatic.BarzDataType t1 = p1.getType();
			RestStatic.BarzDataType t2 = p2.getType();

			res = t1.getWeight() - t2.getWeight();

			return res;
		}
	};

	public void setByType() {
		
		// Sort out by type
		
		// Build the sections in desired order
		// Update the list of sections
		// Notify data set changed
		
        List<BarzBookmark> locations = J.newArrayList();
        List<BarzBookmark> events = J.newArrayList();
        List<BarzBookmark> deals = J.newArrayList();
        List<BarzBookmark> features = J.newArrayList();
        List<BarzBookmark> packages = J.newArrayList();
        List<BarzBookmark> nominees = J.newArrayList();
        List<BarzBookmark> games = J.newArrayList();
        List<BarzBookmark> teams = J.newArrayList();
        List<BarzBookmark> loyaltyCards = J.newArrayList();
		
		// Bookmarks keep their mBackup order within each group. Types without a case here end up
		// in no section.
		for (BarzBookmark p : mBackup) {
			
			final RestStatic.BarzDataType t = p.getType();
			
			switch (t) {
			case LOCATION:
				locations.add(p);
				break;

			case EVENT:
				events.add(p);
				break;

			case DEAL:
				deals.add(p);
				break;

			case FEATURE:
				features.add(p);
				break;

			case MANIFEST:
				packages.add(p);
				break;

			case NOMINEE:
				nominees.add(p);
				break;				
				
			case LOYALTYCARD:
				loyaltyCards.add(p);
				break;

			case GAME:
				games.add(p);
				break;

			case TEAM:
				teams.add(p);
				break;
				
			default:
				break;
			}
		}

		L.p("Backup: " + mBackup.size());
		L.p("L/E/D/F/M/N: %d, %d, %d, %d, %d, %d %d %d"
				, locations.size()
				, events.size()
				, deals.size()
				, features.size()
				, packages.size()
				, nominees.size()
				, loyaltyCards.size()
				, teams.size()
				);

		// Sections are appended in a fixed order, locations first and loyalty cards last. Empty
		// groups get no section, so if no bookmark matches a case above, the list becomes empty.
		mSections.clear();
		
		if (!locations.isEmpty()) {
			Section l = new Section();
			l.needsTitle = true;
			l.title = mContext.getString(R.string.adapter_locations_label);
			l.bookmarks.addAll(locations);
			mSections.add(l);
		}


		if (!events.isEmpty()) {
			Section e = new Section();
			e.needsTitle = true;
			e.title = mContext.getString(R.string.adapter_events_label);
			e.bookmarks.addAll(events);
			mSections.add(e);
		}
		
		if (!deals.isEmpty()) {
			Section d = new Section();
			d.needsTitle = true;
			d.title = mContext.getString(R.string.adapter_deals_label);
			d.bookmarks.addAll(deals);
			mSections.add(d);
		}
		
		if (!features.isEmpty()) {
			Section f = new Section();
			f.needsTitle = true;
			f.title = mContext.getString(R.string.adapter_features_label);
			f.bookmarks.addAll(features);
			mSections.add(f);
		}
		
		if (!packages.isEmpty()) {
			Section p = new Section();
			p.needsTitle = true;
			p.title = mContext.getString(R.string.adapter_packages_label);
			p.bookmarks.addAll(packages);
			mSections.add(p);
		}
		
		if (!nominees.isEmpty()) {
			Section p = new Section();
			p.needsTitle = true;
			p.title = mContext.getString(R.string.adapter_nominees_label);
			p.bookmarks.addAll(nominees);
			mSections.add(p);
	    }
		
		if (!games.isEmpty()) {
			Section p = new Section();
			p.needsTitle = true;
			p.title = mContext.getString(R.string.adapter_games_label);
			p.bookmarks.addAll(games);
			mSections.add(p);
	    }
		
		if (!teams.isEmpty()) {
			Section p = new Section();
			p.needsTitle = true;
			p.title = mContext.getString(R.string.adapter_teams_label);
			p.bookmarks.addAll(teams);
			mSections.add(p);
	    }
		
		if (!loyaltyCards.isEmpty()) {
			Section p = new Section();
			p.needsTitle = true;
			p.title = mContext.getString(R.string.adapter_loyaltycards_label);
			p.bookmarks.addAll(loyaltyCards);
			mSections.add(p);
	    }
		
		notifyDataSetChanged();
	}
}
