/*
 * Groups the locations, events, deals, features and nodes found near a point. Both factories store
 * the caller's list references in place of the initial lists, so later changes to those lists show
 * through here. Arguments must be non-null, because hasItems and toString call methods on each
 * list.
 */
package com.alnenor.droid.data;

import com.alnenor.droid.util.J;

import java.util.List;

public class Nearby
{
    public List<BarzLocation> locations = J.newArrayList();
    public List<BarzEvent> events = J.newArrayList();
    public List<BarzDeal> deals = J.newArrayList();
    public List<BarzFeature> features = J.newArrayList();
    public List<BarzDrupalNode> nodes = J.newArrayList();

    private Nearby()
    {
    }
    
    public static Nearby make(List<BarzLocation> locations,
                              List<BarzEvent> events,
                              List<BarzDeal> deals,
                              List<BarzFeature> features)
    {
        Nearby n = new Nearby();
        n.locations = locations;
        n.events = events;
        n.deals = deals;
        n.features = features;
        
        return n;
    }
    
    /**
     * nodes is not consulted, so a Nearby holding only nodes reports no items.
     */
    public boolean hasItems()
    {
        return !(locations.isEmpty() && events.isEmpty() && deals.isEmpty() && features.isEmpty());
    }
    
    /**
     * The other lists keep the empty lists from their initializers.
     */
    public static Nearby fromLocations(List<BarzLocation> locations)
    {
        Nearby n = new Nearby();
        n.locations = locations;
        return n;
    }
    
    @Override
    public String toString()
    {
        return "Near by items: Locations - " + locations.size() + ", " + 
                "Events: " + events.size() + ", Deals: " + deals.size() + 
                ", Features: " + features.size();
    }
}
