/*
 * Builds a button model for the related items of one data type from a bracketed list of numeric
 * ids, giving it a localized title and a count text in the right plural form, and orders such
 * buttons by title. The static fromData parses the ids first and then reads the app's resources
 * through BarzApp.INSTANCE to fill in the title and text.
 */
package com.alnenor.droid.data;

import android.content.res.Resources;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.L;

public class RelatedButton implements Comparable<RelatedButton> {
    public String title;
    public String text;
    /**
     * Starts as an empty array rather than null, so ids.length is safe to read even when no ids
     * were parsed.
     */
    public int[] ids = {};
    public long categoryId;

    public RestStatic.BarzDataType type;

    private RelatedButton(RestStatic.BarzDataType type) {
        this.type = type;
    }

    public void setCategoryId(long cid) {
        this.categoryId = cid;
    }

    public String getText() {
        return null;
    }

    @Override
    public String toString() {
        return "Related Button for " + type + ", title: " + title + ", ids: " + ids;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Returns null for empty input, and also for input that is empty once the brackets are
     * removed, such as "[]". Every piece must be a plain integer, because Integer.parseInt throws
     * NumberFormatException otherwise; in "[3, 7]" the piece " 7" fails.
     */
    public static RelatedButton fromData(RestStatic.BarzDataType type, String data) {
        RelatedButton ret = new RelatedButton(type);
        ret.type = type;
        if (DataUtils.isEmpty(data)) {
            return null;
        }
        L.p("Creating related button for: " + data + "( "+type+" )");
        // Example: "[3|7,9]" becomes "3|7,9", then "3,7,9" below, and splits into three pieces, so
        // ids ends up as {3, 7, 9}.
        data = data.replace("[", "");
        data = data.replace("]", "");
        // "|" separates ids just like ","
        data = data.replace("|", ",");
        final String[] datas = data.split(",");
        L.p("Split " + data + " into " + datas.length + " pieces.");
        // Checked again because removing the brackets can leave nothing.
        if (DataUtils.notEmpty(data)) {
            // split drops trailing empty strings, so "," yields a zero-length array; ids then
            // stays empty and the count texts are built for 0.
            if (datas.length > 0) {
                final int[] pieces = new int[datas.length];
                for (int i = 0; i < datas.length; i++) {
                    final String s = datas[i];
                    // An empty piece, as in "3,,9", leaves 0 in its slot, so ids becomes {3, 0, 9}
                    // and still counts three.
                    if (DataUtils.notEmpty(s)) {
                        final int id = Integer.parseInt(s);
                        pieces[i] = id;
                    }
                }
                ret.ids = pieces;
            }

            final int length = ret.ids.length;
            L.p("Gotten button IDS: " + ret.ids.length);

            final Resources res = BarzApp.INSTANCE.getResources();
            // The default title is the type's frontend name with its first letter capitalized.
            // Each case below replaces it with a resource override when that string is non-empty.
            ret.title = DataUtils.capitalizeFirst(type.getFrontendName());
            String s = null;
            switch (type) {
                case LOCATION:
                    s = res.getString(R.string.related_title_override_location);
                    if (DataUtils.isNotEmpty(s)) {
                        ret.title = s;
                    }
                    // The count is passed twice: once to pick the plural form and once as the
                    // format argument. For example, 3 ids pick the form for 3 and fill in 3.
                    ret.text = res.getQuantityString(R.plurals.related_locations_format_long, length, length);
                    break;
                case EVENT:
                    s = res.getString(R.string.related_title_override_event);
                    if (DataUtils.isNotEmpty(s)) {
                        ret.title = s;
                    }
                    ret.text = res.getQuantityString(R.plurals.related_events_format_long, length, length);
                    break;
                case DEAL:
                    s = res.getString(R.string.related_title_override_deal);
                    if (DataUtils.isNotEmpty(s)) {
                        ret.title = s;
                    }
                    ret.text = res.getQuantityString(R.plurals.related_deals_format_long, length, length);
                    break;
                case FEATURE:
                    s = res.getString(R.string.related_title_override_feature);
                    if (DataUtils.isNotEmpty(s)) {
                        ret.title = s;
                    }
                    ret.text = res.getQuantityString(R.plurals.related_features_format_long, length, length);
                    break;
                case MANIFEST:
                    s = res.getString(R.string.related_title_override_manifest);
                    if (DataUtils.isNotEmpty(s)) {
                        ret.title = s;
                    }
                    ret.text = res.getQuantityString(R.plurals.related_manifests_format_long, length, length);
                    break;
                case GAME:
                    s = res.getString(R.string.related_title_override_game);
                    if (DataUtils.isNotEmpty(s)) {
                        ret.title = s;
                    }
                    ret.text = res.getQuantityString(R.plurals.related_games_format_long, length, length);
                    break;
                // Other types keep the default title and a null text.
                default:
                    break;
            }
            return ret;
        }
        return null;
    }

    @Override
    public int compareTo(RelatedButton another) {
        // A null title on this button gives -1. A null argument leaves the result at 1, so it
        // sorts first. Otherwise the two titles are compared as strings.
        int ret = 1;
        if (this.title == null) {
            ret = -1;
        } else if (another != null && another instanceof RelatedButton) {
            final RelatedButton rb = another;
            ret = this.title.compareTo(rb.title);
        }
        return ret;
    }
}
