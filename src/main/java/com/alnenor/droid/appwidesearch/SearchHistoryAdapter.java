/*
 * Feeds a list with saved searches from a database cursor, one row per search showing its phrase
 * and tags. newView inflates the row layout and caches its two text views in a Holder kept as the
 * view's tag, which bindView reads for each cursor row. getItem and getCurrentId instead move the
 * adapter's cursor to a position and read its "tags", "phrase" or "_id" columns.
 */
package com.alnenor.droid.appwidesearch;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.util.A;

public class SearchHistoryAdapter extends CursorAdapter implements Filterable {

	private static class Holder {
		TextView phrase, tags;
	}

	public SearchHistoryAdapter(Context context, Cursor c) {
		super(context, c);
	}

	public static class SearchItem {
		public String phrase, tags;

		private SearchItem() {
		}

		public static SearchItem make(String tags, String phrase) {
			SearchItem si = new SearchItem();
			si.tags = tags;
			si.phrase = phrase;
			return si;
		}
	}

	/**
	 * Moves the adapter's cursor to the row before reading both columns, and leaves it there for
	 * any later reader of getCursor().
	 */
	public SearchItem getItem(int position) {
		Cursor c = getCursor();
		c.moveToPosition(position);
		return SearchItem.make(DBUtils.getString(c, "tags"),
				DBUtils.getString(c, "phrase"));
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not the row's database id; getCurrentId reads the "_id" column
		// instead.
		return position;
	}

	@Override
	public void bindView(View v, Context context, Cursor c) {
		Holder h = (Holder) v.getTag();
		h.phrase.setText(DBUtils.getString(c, "phrase"));
		h.tags.setText(DBUtils.getString(c, "tags"));
	}

	@Override
	public View newView(Context context, Cursor c, ViewGroup arg2) {
		View v = View.inflate(context, R.layout.item_search, null /*
																 * dont attach
																 * to viewgroup
																 */);
		Holder h = new Holder();
		h.phrase = A.fromId(v, R.id.phrase);
		h.tags = A.fromId(v, R.id.tags);
		v.setTag(h);
		return v;
	}

	/**
	 * Returns -1 when there is no cursor, it is empty, or the position cannot be reached (e.g.
	 * position 5 on a 3-row cursor); otherwise the row's "_id" value.
	 */
	public long getCurrentId(int position) {
		if (getCursor() == null || getCursor().getCount() == 0
				|| !getCursor().moveToPosition(position))
			return -1;
		return DBUtils.getLong(getCursor(), "_id");
	}
}
