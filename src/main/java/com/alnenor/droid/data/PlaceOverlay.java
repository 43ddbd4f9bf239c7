/*
 * Wraps a BarzPlace as a map item, taking the title and snippet from its name and description, and
 * keeps the place for click and video callbacks.
 */
package com.alnenor.droid.data;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class PlaceOverlay extends OverlayItem
{
    public Interfaces.BarzPlace place;
    
    public PlaceOverlay(Interfaces.BarzPlace place)
    {
        super(new GeoPoint(DataUtils.toE6(place.getLat()), DataUtils.toE6(place.getLon())), place.getName(),
                place.getDescription());
        this.place = place;
    }
}
