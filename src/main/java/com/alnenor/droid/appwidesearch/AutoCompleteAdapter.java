package com.alnenor.droid.appwidesearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.ArrayList;
import java.util.List;

/**
 * Tag suggestion adapter: mSource holds every tag, mAdded the tags already picked, and mItems is
 * what the dropdown shows (mSource minus mAdded, or a prefix-filtered subset).
 */
public class AutoCompleteAdapter extends BaseAdapter implements Filterable {
  private List<String> mItems = J.newArrayList();
  private List<String> mSource = J.newArrayList();
  private List<String> mAdded = J.newArrayList();
  private Filter mFilter;
  private final Object mLock = new Object();

  private Context mContext;

  /**
   * The list is copied into both mSource and mItems, so later changes to the caller's list are not
   * seen here.
   */
  public AutoCompleteAdapter(Context context, List<String> list) {
    // set the original list here
    mSource.addAll(list);
    mItems.addAll(list);
    mContext = context;
  }
  
  /**
   * Returns a copy so callers cannot change mSource through it.
   */
  public List<String> getAllTags() {
    List<String> all = J.newArrayList();
    all.addAll(mSource);
    return all;
  }

  public List<String> getAddedTags() {
    List<String> checked = J.newArrayList();
    checked.addAll(mAdded);
    return checked;
  }

  /**
   * Takes a tag back out of the picked set so it is offered again; lowercased to match how
   * remove() stores it.
   */
  public void restore(String string) {
    L.p("Restoring string: [" + string + "]", false);
    if (string != null) {
      synchronized (mLock) {
        string = string.toLowerCase();
        mAdded.remove(string);
        reset();
      }
    }
  }

  /**
   * Marks a known tag as picked so it drops out of the suggestions; an unknown string only
   * rebuilds the list, and a repeat is not added twice.
   */
  public void remove(String string) {
    if (string != null) {
      string = string.toLowerCase();
      boolean isTag = isTag(string);
      L.p("Is tag: " + string + ": " + isTag, false);
      if (!isTag) {
        reset();
      } else {
        synchronized (mLock) {
          if (!mAdded.contains(string)) {
            mAdded.add(string);
          }
        }
        reset();
      }
    }
  }

  /**
   * Case-sensitive exact match against the source list, so callers pass an already lowercased
   * string.
   */
  public boolean isTag(String string) {
    return mSource.contains(string);
  }

  /**
   * Rebuilds mItems from scratch as mSource minus mAdded; List.remove drops only the first equal
   * entry, so a tag listed twice in mSource stays shown once.
   */
  private void reset() {
    L.p("Resetting: " + mSource.size() + ", " + mAdded.size(), false);
    mItems.clear();
    mItems.addAll(mSource);
    for (String s : mAdded) {
      mItems.remove(s);
    }
    notifyDataSetChanged();
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public Object getItem(int position) {
    return mItems.get(position);
  }

  @Override
  public long getItemId(int position) {
    // Positions double as ids, so ids are not stable across filtering.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;

    if (v == null) {
      v = View.inflate(mContext, R.layout.item_tag, null);
    }

    TextView tv = (TextView) v;
    tv.setText(mItems.get(position));
    return v;
  }

  @Override
  public android.widget.Filter getFilter() {
    // an Abstract class whose inherited class will be called in performfiltering
    if (mFilter == null) {
      mFilter = new ArrayFilter();
    }
    return mFilter;
  }

  /**
   * choice is indexed like mSource and must be at least mSource.size() long or this throws;
   * checked entries become picked, the rest become suggestions.
   */
  public void update(boolean[] choice) {
    synchronized (mLock) {
      mItems.clear();
      mAdded.clear();
      for (int i = 0; i < mSource.size(); i++) {
        if (choice[i]) {
          mAdded.add(mSource.get(i));
        } else {
          mItems.add(mSource.get(i));
        }
      }
    }
    notifyDataSetChanged();
  }

  private class ArrayFilter extends Filter {
    @Override
    protected FilterResults performFiltering(CharSequence prefix) {
      FilterResults results = new FilterResults();

      // whatever you are filtering is based on the prefix sequence which you
      // can get by calling prefix.toString();
      L.p("Prefix: [" + prefix + "]", false);
      // An empty prefix rebuilds the full unpicked list from mSource instead of narrowing mItems.
      if (prefix == null || prefix.length() == 0) {// without a prefix, return every tag
        // that has not been added yet
        ArrayList<String> list;
        synchronized (mLock) {
          list = new ArrayList<String>();
          list.addAll(mSource);
          // Yield and pause briefly before removing the added tags
          Thread.yield();
          try {
            Thread.sleep(50);
          } catch (InterruptedException e) {
          }

          for (String s : mAdded) {
            list.remove(s);
          }
        }
        results.values = list;
        results.count = list.size();
      } else {
        // filter every tag that has not been added yet
        String prefixString = prefix.toString().toLowerCase();

        ArrayList<String> values;
        // copy the unpicked tags under the lock
        synchronized (mLock) {
          values = new ArrayList<String>();
          // Filters all unpicked tags, so a shorter prefix widens the result again.
          values.addAll(mSource);
          for (String s : mAdded) {
            values.remove(s);
          }
        }

        final int count = values.size();

        final ArrayList<String> newValues = new ArrayList<String>();

        String prefixLowercase = prefixString.toLowerCase();

        // now loop over all the elements to search directly for the input prefix and add

        for (int i = 0; i < count; i++) {
          final String value = values.get(i);
          final String valueAux = value.toLowerCase();

          // adding the items that contain the prefix
          if (valueAux.contains(prefixLowercase)) {
            newValues.add(value);
          }
        }

        results.values = newValues;
        results.count = newValues.size();

      }

      return results;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void publishResults(CharSequence constraint, FilterResults results) {
      // Display the list of filtered items to the list view showing the Tags
      // retrieved from the publish result
      synchronized (mLock) {
        mItems.clear();
        mItems.addAll((List<String>) results.values);
        L.p("Filtered to: " + mItems.size(), false);
      }
      // No matches invalidates the data set, which makes the dropdown treat it as gone rather than
      // merely changed.
      if (results.count > 0) {
        notifyDataSetChanged();
      } else {
        notifyDataSetInvalidated();
      }
    }

  }

}
