package com.alnenor.droid.base;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A support FragmentActivity (so a map fragment can be added) with ListActivity's list API: once
 * the content is set, the ListView android.R.id.list gets the adapter and the empty view
 * android.R.id.empty, and reports item clicks to onListItemClick.
 */
public abstract class BarzMapListActivity extends FragmentActivity {

	private ListView mList;
	private ListAdapter mAdapter;

	private final AdapterView.OnItemClickListener mOnClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// The cast holds because this listener is only ever set on mList.
			onListItemClick((ListView) parent, v, position, id);
		}
	};

	/**
	 * Does nothing here; subclasses override it to react to a tap on a row.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) {
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		// onContentChanged runs after each setContentView, so the list is looked up again and the
		// stored adapter is put on whichever ListView the new content holds.
		mList = (ListView) findViewById(android.R.id.list);
		if (mList != null) {
			mList.setEmptyView(findViewById(android.R.id.empty));
			mList.setOnItemClickListener(mOnClickListener);
			mList.setAdapter(mAdapter);
		}
	}

	/**
	 * Null clears the list. An adapter set before the content is applied once the content is set.
	 */
	public void setListAdapter(ListAdapter adapter) {
		mAdapter = adapter;
		if (mList != null) {
			mList.setAdapter(adapter);
		}
	}
}
