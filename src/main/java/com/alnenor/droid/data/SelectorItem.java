/*
 * Models a selectable entry read from JSON, with names, an id and optional coordinates.
 */
package com.alnenor.droid.data;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectorItem {
    public String pageName;
    public String splashName;
    public String id;
    public String localizedDisplayName;
    /**
     * Double.MAX_VALUE marks a coordinate as unset; hasCoords reports a location only when both
     * values differ from it.
     */
    public double lat = Double.MAX_VALUE, lon = Double.MAX_VALUE;

    /**
     * reads an item; an optional "coordinates" object holds "lat" and "lon".
     */
    public static SelectorItem fromJson(JSONObject o) {
        SelectorItem ret = new SelectorItem();
        ret.pageName = JsonUtils.getString(o, "pageName");
        ret.splashName = JsonUtils.getString(o, "splashName");
        ret.id = JsonUtils.getString(o, "id");
        ret.localizedDisplayName = JsonUtils.getString(o, "localizedDisplayName");
        if (o.has("coordinates")) {
            try {
                final JSONObject coordinates = o.getJSONObject("coordinates");
                ret.lat = JsonUtils.getDouble(coordinates, "lat");
                ret.lon = JsonUtils.getDouble(coordinates, "lon");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ret;
    }

    public boolean hasCoords() {
        return this.lat != Double.MAX_VALUE && this.lon != Double.MAX_VALUE;
    }
}
