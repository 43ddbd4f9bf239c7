/*
 * Binds the contest screen's header title, nomination button, sorter button, list/map switcher,
 * sorting area and ad wrapper, and manages which sort options the user is offered. mSortingTypes
 * starts with six options. setSortingButtons and setupHeader remove the ones the data cannot
 * support, and showSortingOptions can append SUGGESTED. The remaining options are shown in a
 * dialog, and the picked type goes to the registered listener. Removals last for the holder's
 * lifetime, so the order of these calls decides what the dialog lists.
 */
package com.alnenor.droid.holder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzDB.SortType;
import com.alnenor.droid.data.BarzDataUtils;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.ContestResult;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;

import java.util.List;

public class ContestHolder {
	
	public interface OnSortingSelectedListener {
		public void onSortingSelected(SortType type);
	}

	public View sortingButtons;
	public Button makeNomination;
	public ImageButton sorter;
	public ViewSwitcher switcher;
	public TextView headerTitle;

	private View header;
	private View adWrapper;
	/**
	 * May be null, in which case a dialog selection is dropped.
	 */
	private OnSortingSelectedListener listener;

	public void setOnSortingSelectedListener(OnSortingSelectedListener listener) {
		this.listener = listener;
	}

	/**
	 * onClick indexes this list by row position at click time, so changing it while a dialog is
	 * open shifts which type a row yields.
	 */
	private List<SortType> mSortingTypes = J.newArrayList();
	
	private ContestHolder(Activity root) {
		this.headerTitle = (TextView) A.fromId(root, R.id.header_title);
		this.makeNomination = (Button) A.fromId(root, R.id.make_nomination);
		this.sorter = (ImageButton) A.fromId(root, R.id.sorter);
		this.switcher = (ViewSwitcher) A.fromId(root, R.id.listmapwrapper);
		this.sortingButtons = A.fromId(root, R.id.sortingButtons);
		this.adWrapper = A.fromId(root, R.id.adwhirlwrapper);

		// DATE and SUGGESTED are not in the starting set; SUGGESTED is only added on request by
		// showSortingOptions.
		mSortingTypes.add(SortType.AZ);
		mSortingTypes.add(SortType.TYPE);
		mSortingTypes.add(SortType.NEAREST);
		mSortingTypes.add(SortType.MAP);
		mSortingTypes.add(SortType.RANDOM);
		mSortingTypes.add(SortType.WINNER);
		
	}



	/**
	 * A null type or a missing sorter button leaves the icon as it is, as does any constant
	 * without a case. DATE and SUGGESTED have icons here even though DATE is never offered in the
	 * dialog.
	 */
	public void setIconFromSortType(Context context, SortType type) {
		
		if (type == null) return;
		
		if (sorter == null) {
			return;
		}
		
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
		case TYPE:
			sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.type_sorter));
			break;
		case SUGGESTED:
			sorter.setImageBitmap(A.loadBitmapWithInvertedColors(context, R.drawable.suggested));
			break;
		default:
			break;
		}
		
	}

	public void showSortingOptions(Context context) {
		showSortingOptions(context, false);
	}
	
	/**
	 * SUGGESTED is appended at most once, at the end, and stays for later calls even when they
	 * pass false.
	 */
	public void showSortingOptions(Context context, boolean includeSuggestedSorting) {
		
		// Prepare items for list
		List<String> items = J.newArrayList();
		List<Integer> icons = J.newArrayList();

		// add suggested sorting if enabled
		if (includeSuggestedSorting)
			if (!mSortingTypes.contains(SortType.SUGGESTED))
				mSortingTypes.add(SortType.SUGGESTED);
		
		// add text / iconid for each entry
		for (SortType type : mSortingTypes) {
			items.add(type.getTitle(context));
			icons.add(type.getIconId());
		}
		
		ListAdapter adapter = new ArrayAdapterWithIcon(context, items, icons);
		
		// Build an alert pop to show
		AlertDialog.Builder dialogBox = new AlertDialog.Builder(context)
			.setTitle(R.string.sort_dialog_title)
			.setAdapter(adapter, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					// For example, with the defaults and WINNER removed, row 4 is RANDOM (AZ 0,
					// TYPE 1, NEAREST 2, MAP 3, RANDOM 4).
					SortType selected = mSortingTypes.get(item);
					if (listener != null) {
						listener.onSortingSelected(selected);
					}
				}
			});
		
		dialogBox.show();
	}


	public static ContestHolder fromActivity(Activity root) {
		return new ContestHolder(root);
	}


	/**
	 * The lifecycle hooks are empty.
	 */
	public void onDestroy() {
	}
	
	public void onPause() {
	}
	
	public void onResume() {
	}
	
	public void hideBanner() {
		adWrapper.setVisibility(View.GONE);
	}
	
	public void showBanner() {
		adWrapper.setVisibility(View.VISIBLE);
	}


	/**
	 * List.remove with an object deletes the first match and does nothing if the option is absent,
	 * so repeated calls are harmless but removals are never undone.
	 */
	public void setSortingButtons(BarzDrupalNode campaign, List<BarzDrupalNode> nodes) {
		{
			if (!BarzDataUtils.hasReportingStarded(campaign))
				mSortingTypes.remove(SortType.WINNER);
		}
		{
			// MAP and NEAREST stay only if at least one node has a location; an empty list removes
			// both.
			boolean hasMappable = false;
			for (BarzDrupalNode node : nodes) {
				if (node.hasLocation()) {
					hasMappable = true;
					break;
				}
			}
			
			if (!hasMappable) {
				mSortingTypes.remove(SortType.MAP);
				mSortingTypes.remove(SortType.NEAREST);
			}
			
		}
		
		{
			// Every node's type is compared with the first node's type by reference. For types A,
			// A, B the loop stops at the third node and TYPE stays. An empty or single-node list
			// counts as one type and removes TYPE.
			boolean hasOneTypeOnly = true;
			RestStatic.BarzDataType lastType = null, type;
			for (BarzDrupalNode node : nodes) {
				if (lastType == null)  {
					lastType = node.getType();
				} else {
					type = node.getType();
					if (type != lastType) {
						hasOneTypeOnly = false;
						break;
					}
				}
			}
			if (hasOneTypeOnly)
				mSortingTypes.remove(SortType.TYPE);
		}
	}

	/**
	 * Only the first call builds the header and returns its RelativeLayout; later calls return
	 * null and leave the list view alone.
	 */
	public ViewGroup setupHeader(Context context, BarzDrupalNode contest, BarzDrupalNode campaign, ContestResult result, ListView listView, String ruleLabelText) {
		
		RelativeLayout layout = null;

		if (header == null) {
			header = View.inflate(context, R.layout.___show_contests_list_header, null);

			headerTitle.setText(contest.getTitle());
			
			if (!BarzDataUtils.hasReportingStarded(campaign))
				mSortingTypes.remove(SortType.WINNER);
			
			TextView listLabel = (TextView) A.fromId(header, R.id.list_label);
			// The label is hidden once reporting has started; before that it shows the contestants
			// text.
			if (BarzDataUtils.hasReportingStarded(campaign)) {
				listLabel.setVisibility(View.GONE);
			} else {
				listLabel.setText(context.getString(R.string.contestants_label));
			}
			
			ImageView img = (ImageView) A.fromId(header, R.id.campaign_image);
			img.setImageBitmap(result.campaignImage);

			TextView desc = (TextView) A.fromId(header, R.id.description);
			desc.setText(DataUtils.stripHtml(contest.getBody()));
			
			// Added as a non-selectable header with no data object.
			listView.addHeaderView(header, null, false);

			layout = (RelativeLayout) A.fromId(header, R.id.header);
		}

		return layout;
	}



	/**
	 * images is indexed in parallel with the items, so both lists must have equal length and
	 * order.
	 */
	private static class ArrayAdapterWithIcon extends ArrayAdapter<String> {
		
		private List<Integer> images;

		public ArrayAdapterWithIcon(Context context, List<String> items, List<Integer> images) {
			super(context, R.layout.item_dialog_list_white, items);
			this.images = images;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			
			// The row layout is given without a field id, so ArrayAdapter expects it to be a
			// TextView; this lookup also needs that view to carry the text1 id.
			TextView textView = (TextView) view.findViewById(android.R.id.text1);
			
			// The icon bitmap is rebuilt on every getView call, including when a row is recycled.
			Drawable left = new BitmapDrawable(getContext().getResources(), A.loadBitmapWithInvertedColors(getContext(), images.get(position)));
			
			textView.setCompoundDrawablesWithIntrinsicBounds(left, null, null, null);
			// Converts 12dp to pixels for the current screen; for example, at density 2.0 this
			// gives 24 pixels.
			textView.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getContext().getResources().getDisplayMetrics()));
			
			return view;
		}
		
	}

	
}
