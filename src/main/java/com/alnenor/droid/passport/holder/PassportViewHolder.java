/*
 * Holds the passport screen's views and the sort options that can be picked for them. The
 * constructor looks up each view by id in the activity and seeds a default list of sort types.
 * setMixedSortingButtons rebuilds that list from the kinds of places shown. showSortingOptions
 * turns the list into a dialog and passes the picked type to the registered listener.
 * setIconFromSortType shows the current choice on the sorter button, and onDestroy releases the
 * pager.
 */
package com.alnenor.droid.passport.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDB.SortType;
import com.alnenor.droid.data.Interfaces.BarzPlace;
import com.alnenor.droid.holder.ContestHolder;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.List;

public class PassportViewHolder {

	/**
	 * Ordered sort types offered by the dialog; a clicked row's position indexes straight into
	 * this list, so its order is the order on screen.
	 */
	private List<SortType>              mSortingTypes  = J.newArrayList();
	/**
	 * Stays null until a callback is set; dialog picks made before then are dropped.
	 */
	private ContestHolder.OnSortingSelectedListener listener;

	public void setOnSortingSelectedListener(ContestHolder.OnSortingSelectedListener callback) {
		listener = callback;
	}

	public ViewAnimator animator;
	public ViewGroup sortingButtons;
	public ImageButton rewards;
	public ImageButton sorter;
	public ViewPager    pager;
	public TextView     pageInfo;

	public static PassportViewHolder fromActivity(Activity activity) {
		return new PassportViewHolder(activity);
	}

	/**
	 * Seeds the default options AZ, NEAREST, PASSPORT, MAP, which stay in use until
	 * setMixedSortingButtons replaces them.
	 */
	private PassportViewHolder(Activity activity) {

		sorter = A.fromId(activity, R.id.sorter);
		mSortingTypes.add(SortType.AZ);
		mSortingTypes.add(SortType.NEAREST);
		mSortingTypes.add(SortType.PASSPORT);
		mSortingTypes.add(SortType.MAP);

		animator = A.fromId(activity, R.id.listmapwrapper);
		sortingButtons = A.fromId(activity, R.id.sortingButtons);
		rewards = A.fromId(activity, R.id.rewards);
		pager = A.fromId(activity, R.id.view_pager);
		pageInfo = A.fromId(activity, R.id.pageinfo);

	}

	/* ------------------------------------------------------------------------------------------ */

	public void setIconFromSortType(Context context, SortType type) {
		// A null type or a missing sorter button leaves the icon as it is; types with no case
		// below, such as TYPE and GAME, fall to default and also keep the previous icon.
		if (type != null && sorter != null) {
			switch (type) {
			case AZ:
				sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.alphabetical));
				break;
			case NEAREST:
				sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.signpost));
				break;
			case DATE:
				sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.date));
				break;
			case RANDOM:
				sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.random));
				break;
			case WINNER:
				sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.bofwinners));
				break;
			case MAP:
				sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.globe));
				break;
			case PASSPORT:
				sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.passport_sorter));
				break;
			case LINKS:
				sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.link_sorter));
				break;
			default:
				break;
			}
		}
	}

	/* ------------------------------------------------------------------------------------------ */

	public void showSortingOptions(Context context) {

		// Both lists are filled in the same pass, so row i of the adapter shows the title and icon
		// of mSortingTypes.get(i).
		List<String> list = J.newArrayList();
		List<Integer> images = J.newArrayList();
		for (SortType st : mSortingTypes) {
			list.add(st.getTitle(context));
			images.add(st.getIconId());
		}

		ListAdapter adapter = new ArrayAdapterWithIcon(context, list, images);

		new AlertDialog.Builder(context).setTitle(R.string.sort_dialog_title).setAdapter(adapter,
		                new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int item) {
				                // item is the clicked row's position, which maps back to the sort
				                // type at the same index.
				                SortType seletedSort = mSortingTypes.get(item);
				                if (listener != null) {
					                listener.onSortingSelected(seletedSort);
				                }
			                }
		                }).show();
	}

	/* ------------------------------------------------------------------------------------------ */

	private static class ArrayAdapterWithIcon extends ArrayAdapter<String> {

		/**
		 * Icon resource ids, parallel by position to the adapter's titles.
		 */
		private List<Integer> images;

		public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
			super(context, R.layout.item_dialog_list_white, items);
			this.images = images;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// The base adapter inflates or reuses an item_dialog_list_white row and sets its text;
			// the row is expected to contain android.R.id.text1.
			View view = super.getView(position, convertView, parent);

			TextView textView = (TextView) view.findViewById(android.R.id.text1);

			// The icon is loaded with inverted colors anew on each getView call and placed to the
			// left of the text, 12dp from it.
			Drawable drawable = new BitmapDrawable(getContext().getResources(),
			                A.loadBitmapWithInvertedColors(getContext(), images.get(position)));

			// put the Drawable on the TextView
			textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

			// set padding in dp
			textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources()
			                .getDisplayMetrics()));

			return view;
		}

	}

	/**
	 * Detaches the page change listener from the pager and releases it.
	 */
	public void onDestroy() {
		// The null check makes repeated calls harmless; afterwards the pager field is null.
		if (pager != null) {
			pager.setOnPageChangeListener(null);
			pager = null;
		}
	}

	/**
	 * Resets to the full set of options in display order; setMixedSortingButtons then removes the
	 * ones that do not apply.
	 */
	private void initSortingButtons() {
		mSortingTypes.clear();
		mSortingTypes.add(SortType.AZ);
		mSortingTypes.add(SortType.TYPE);
		mSortingTypes.add(SortType.NEAREST);
		mSortingTypes.add(SortType.MAP);
		mSortingTypes.add(SortType.DATE);
		mSortingTypes.add(SortType.GAME);
		mSortingTypes.add(SortType.PASSPORT);
	}

	/**
	 * This sets the sorting buttons for a mixed type
	 *
	 * @param locations the places to inspect
	 * @return true if fewer than two different types were found, false otherwise
	 */
	public boolean setMixedSortingButtons(List<? extends BarzPlace> locations) {
		boolean hasGames = false;
		boolean hasLocations = false;
		boolean hasEvents = false;
		boolean hasDeals = false;
		boolean hasFeatures = false;
		boolean hasManifests = false;
		boolean hasDates = false;
		boolean hasLocation = false;

		// Logs -1 as the size when no list is given.
		L.p("Setting sorting buttons for " + (locations == null ? -1 : locations.size()) + " locations");
		for (BarzPlace place : locations) {

			// Place types with no case here set no flag and do not count toward typesFound.
			switch (place.getType()) {
			case GAME:
				hasGames = true;
				break;
			case LOCATION:
				hasLocations = true;
				break;
			case EVENT:
				hasEvents = true;
				break;
			case DEAL:
				hasDeals = true;
				break;
			case FEATURE:
				hasFeatures = true;
				break;
			case MANIFEST:
				hasManifests = true;
				break;
			}

			if (place.hasLocation()) {
				hasLocation = true;
			}
		}

		// Date sorting applies when any deal, event or game is present; for example a list of
		// locations and one deal gives true.
		hasDates = hasDeals || hasEvents || hasGames;
		boolean gamesOnly = (hasGames && !hasLocations && !hasEvents && !hasDeals && !hasFeatures && !hasManifests);

		initSortingButtons();

		// remove buttons if not for this type
		if (!gamesOnly) {
			mSortingTypes.remove(SortType.GAME);
		}

		// A games-only list keeps GAME but drops DATE, even though games alone set hasDates.
		if (gamesOnly || !hasDates) {
			mSortingTypes.remove(SortType.DATE);
		}
		// MAP and NEAREST are kept only if at least one place reports a location.
		if (!hasLocation) {
			mSortingTypes.remove(SortType.MAP);
		}
		if (!hasLocation) {
			mSortingTypes.remove(SortType.NEAREST);
		}

		// sorting by type only makes sense for more than one type
		int typesFound = 0;
		// Counts the distinct place kinds seen, from 0 up to 6.
		for (boolean has : new boolean[] {hasGames, hasLocations, hasEvents, hasDeals, hasFeatures, hasManifests}) {
			if (has) {
				typesFound++;
			}
		}
		// True when fewer than two kinds were found. For games only, typesFound is 1, so TYPE is
		// removed and true is returned; with games and locations it is 2, so TYPE stays. An empty
		// list leaves only AZ and PASSPORT and also returns true.
		boolean hasManyTypes = typesFound < 2;
		if (hasManyTypes) {
			mSortingTypes.remove(SortType.TYPE);
		}
		return hasManyTypes;
	}

}
