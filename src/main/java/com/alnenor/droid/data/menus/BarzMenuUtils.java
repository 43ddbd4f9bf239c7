/*
 * Builds the label arrays for two share menus on top of BarzMenuBuilder.Builder; the order of the
 * addItem calls fixes the order of the entries.
 */
package com.alnenor.droid.data.menus;

import android.content.Context;

import com.alnenor.droid.R;
import com.alnenor.droid.data.BarzSettings;

public enum BarzMenuUtils {

    INSTANCE;




    /**
     * Share always comes first, then Bookmark or Unbookmark when the has_bookmarks resource is
     * true, then the passport and calendar entries, each gated on both its argument and a
     * BarzSettings check. For example, a bookmarked, calendarable, non-passport item with every
     * setting on gives the labels Share, Unbookmark, AddToCalendar.
     */
    public String[] buildDetailsShareMenu(Context context, boolean isBookmarked, boolean isPassportItem, boolean isCalendarable) {

        Boolean hasBookmarks = context.getResources().getBoolean(R.bool.has_bookmarks);

        BarzMenuBuilder.Builder barzBuilder = new BarzMenuBuilder.Builder();
        barzBuilder.addItem(BarzMenuBuilder.BarzMenuType.Share);

        if (hasBookmarks) {
            barzBuilder.addItem(isBookmarked ? BarzMenuBuilder.BarzMenuType.Unbookmark : BarzMenuBuilder.BarzMenuType.Bookmark);
        }

        barzBuilder.addItem(BarzMenuBuilder.BarzMenuType.StampYourPassport, isPassportItem && BarzSettings.INSTANCE.hasPassport());

        if (isCalendarable) {
            barzBuilder.addItem(BarzMenuBuilder.BarzMenuType.AddToCalendar, BarzSettings.INSTANCE.hasCalendarSupport());
        }

        return barzBuilder.buildStringArray(context);

    }

    public String[] buildPhotoFrameShareMenu(Context context) {
        return new BarzMenuBuilder.Builder().addItem(BarzMenuBuilder.BarzMenuType.Share)
                .addItem(BarzMenuBuilder.BarzMenuType.Save)
                .buildStringArray(context);
    }

}
