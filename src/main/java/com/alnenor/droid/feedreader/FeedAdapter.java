/*
 * List adapter that shows feed items as rows with a title, an optional picture and a formatted
 * publication date. getView reuses recycled rows through a Holder kept in the view tag and hands
 * picture URLs to loadImage from PhotoDownloaderAdapter. It parses each item's pubDate string once
 * with FeedFetcher.dateFromString and keeps the Date on the item for later calls.
 */
package com.alnenor.droid.feedreader;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.adapter.PhotoDownloaderAdapter;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FeedAdapter extends PhotoDownloaderAdapter {

  private static SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy, hh:mm aaa", Locale.US);
  private List<SimpleFeedItem> mItems = J.newArrayList();
  private final Context mContext;

  public FeedAdapter(Context context, List<SimpleRss.Channel.RssItem> items) {
    super(DB.StateType.DUMP);
    mContext = context;
    if (items != null) {
      mItems.addAll(items);
    }
  }

  @Override
  public long getItemId(int position) {
    // The row position serves as the id.
    return position;
  }

  private View getItemView() {
    View v = View.inflate(mContext, R.layout._item_rss, null);
    Holder holder = new Holder();
    holder.itemTitle = (TextView) A.fromId(v, R.id.title);
    holder.pubDate = (TextView) A.fromId(v, R.id.pubDate);
    holder.image = (ImageView) A.fromId(v, R.id.image);
    v.setTag(holder);
    return v;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View v = convertView;
    // Only a null convertView inflates a new row; recycled rows already carry their Holder in the
    // tag.
    if (v == null) {
      v = getItemView();
    }

    SimpleFeedItem item = getItem(position);
    if (item != null) {
       if (L.debug) L.p("Enclosure: %s. ", item.getPictureUrl());
      Holder holder = (Holder) v.getTag();

      if (DataUtils.notEmpty(item.getPictureUrl())) {
        loadImage(holder.image, item.getPictureUrl());
        holder.image.setVisibility(View.VISIBLE);
      } else {
        // INVISIBLE rather than GONE keeps the image's space in the row.
        holder.image.setVisibility(View.INVISIBLE);
      }

      if (item.getDate() == null) {
        // parse the pub date once and keep it on the item
        String pubDate = item.getPubDate();
        if (DataUtils.notEmpty(pubDate)) {
          Date d = FeedFetcher.dateFromString(pubDate);
          item.setDate(d);
        } else {
          // With no pubDate at all, the date line is removed from the row.
          holder.pubDate.setVisibility(View.GONE);
        }
      }
      holder.itemTitle.setText(item.getTitle());

      // Set VISIBLE again because a recycled row may have had its date hidden.
      if (item.getDate() != null) {
        holder.pubDate.setText(sdf.format(item.getDate()));
        holder.pubDate.setVisibility(View.VISIBLE);
      }
    }

    return v;
  }

  @Override
  public int getCount() {
    return mItems.size();
  }

  @Override
  public SimpleFeedItem getItem(int position) {
    return mItems.get(position);
  }

  private static class Holder {
    public TextView itemTitle;
    public TextView parentTitle;
    public TextView pubDate;
    public ImageView image;
  }
}
