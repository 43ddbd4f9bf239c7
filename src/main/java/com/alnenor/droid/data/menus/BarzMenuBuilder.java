/*
 * Maps menu item types to string resources and turns an ordered list of chosen types into display
 * labels or resource ids. Callers create a Builder, add types in the order they should appear,
 * then call buildStringArray or buildIntArray. barzMenuTypeFromString goes the other way, from a
 * shown label back to its type, and returns NA when nothing matches.
 */
package com.alnenor.droid.data.menus;

import android.content.Context;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.J;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BarzMenuBuilder {



    /**
     * NA has no entry in NodeDetailsMenuMap, so it never yields a label. It is also the value that
     * label lookup returns when nothing matches.
     */
    public enum BarzMenuType {

        Facebook, Twitter, Email,
        Bookmark, Unbookmark,
        StampYourPassport,
        AddToCalendar,
        Save,
        Share,
        NA

    }

    /**
     * Shared lookup from type to string resource id, filled once by the instance initializer of an
     * anonymous HashMap subclass; every type except NA is present.
     */
    public static Map<BarzMenuType, Integer> NodeDetailsMenuMap = new HashMap<BarzMenuType, Integer>() {
        {
            put(BarzMenuType.Facebook, R.string.menu_facebook);
            put(BarzMenuType.Twitter, R.string.menu_twitter);
            put(BarzMenuType.Email, R.string.menu_email);
            put(BarzMenuType.Bookmark, R.string.menu_bookmark);
            put(BarzMenuType.Unbookmark, R.string.menu_unbookmark);
            put(BarzMenuType.StampYourPassport, R.string.menu_stamp_passport);
            put(BarzMenuType.AddToCalendar, R.string.menu_add_to_calendar);
            put(BarzMenuType.Share, R.string.menu_share);
            put(BarzMenuType.Save, R.string.menu_save);
        }
    };

    private BarzMenuBuilder() {
        // Instantiation not allowed.
    }


    public static class Builder {
        /**
         * Keeps items in the order they were added; duplicates are kept, and both addItem
         * overloads drop nulls.
         */
        private List<BarzMenuType> mList = J.newArrayList();

        public Builder() {

        }

        public Builder addItem(BarzMenuType item) {
            if (item != null) {
                mList.add(item);
            }
            return this;
        }

        /**
         * Lets a caller add an optional item without breaking the call chain; the item is added
         * only when condition is true.
         */
        public Builder addItem(BarzMenuType item, boolean condition) {
            if (condition && item != null) {
                mList.add(item);
            }
            return this;
        }

        /**
         * Returns labels in insertion order and skips types that have no resource; a null context
         * or an empty list gives an empty array, not null.
         */
        public String[] buildStringArray(Context context) {
            if (context != null && mList != null && !mList.isEmpty()) {
                List<String> results = J.newArrayList();
                for (BarzMenuType t : mList) {
                    Integer stringRes = NodeDetailsMenuMap.get(t);
                    if (stringRes != null) {
                        String str = context.getString(stringRes);
                        results.add(str);
                    }
                }
                return results.toArray(new String[results.size()]);
            } else {
                return new String[0];
            }
        }

        /**
         * Returns resource ids in insertion order, or an empty array when no items were added.
         */
        public int[] buildIntArray() {
            int[] toReturn;
            if (mList != null && !mList.isEmpty()) {
                List<Integer> results = J.newArrayList();
                for (BarzMenuType item : mList) {
                    results.add(NodeDetailsMenuMap.get(item));
                }

                toReturn = new int[results.size()];
                for (int i = 0; i < results.size(); i++) {
                    toReturn[i] = results.get(i);
                }

            } else {
                toReturn = new int[0];
            }
            return toReturn;
        }
    }



    /**
     * Resolves every label through the application instance and compares the text with each one,
     * ignoring case, so a shown caption maps back to its type; empty input or no match gives NA.
     */
    public static BarzMenuType barzMenuTypeFromString(String menuTypeString) {
        // Translate the string to the appropriate map value
        // Return the item type for the mapped value.

        if (DataUtils.notEmpty(menuTypeString)) {
            Map<BarzMenuType, String> temp = J.newHashMap();
            for (Map.Entry<BarzMenuType, Integer> entry : NodeDetailsMenuMap.entrySet()) {
                temp.put(entry.getKey(), BarzApp.INSTANCE.getString(entry.getValue()));
            }

            for (Map.Entry<BarzMenuType, String> entry : temp.entrySet()) {
                if (menuTypeString.equalsIgnoreCase(entry.getValue())) {
                    return entry.getKey();
                }
            }
        }

        return BarzMenuType.NA;

    }
}
