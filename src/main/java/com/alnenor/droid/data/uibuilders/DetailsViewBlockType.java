/*
 * Lists the kinds of blocks a detail page can show and maps each to the lower-case key used in a
 * detail schema. fromString turns a schema key into a type, and toString turns a type back into
 * its key by scanning the same map, so both directions depend on that one table.
 */
package com.alnenor.droid.data.uibuilders;

import java.util.LinkedHashMap;
import java.util.Map;

public enum DetailsViewBlockType {
    Sticky,
    Name,
    Subname,
    Scoreboard,
    Coupon,
    Passport,
    BestOf,
    NodeContents,
    Dates,
    Description,
    Facebook,
    GeoLocation,
    Address,
    PassportStamps,
    Video,
    Audio,
    ShowRouteOrMap,
    Phone,
    Website,
    Email,
    Cost,
    SocialSites,
    Categories,
    RelationshipsCampaign,
    RelationshipsCategory,
    RelationshipsFeature,
    RelationshipsDeal,
    RelationshipsEvent,
    RelationshipsLocation,
    RelationshipsGame,
    Gallery,
    Undefined,
    ;

    /**
     * Insertion-ordered key table; Facebook, GeoLocation, Address, PassportStamps, Video and
     * Undefined have no key.
     */
    public static final Map<String, DetailsViewBlockType> nameToType =
            new LinkedHashMap<String, DetailsViewBlockType>(){
        private static final long serialVersionUID = -1689810938808715170L;
    {
        put("sticky", Sticky);
        put("name", Name);
        put("subname", Subname);
        put("scoreboard", Scoreboard);
        put("coupon", Coupon);
        put("passport", Passport);
        put("bestof", BestOf);
        put("audio", Audio);
        put("node_contents", NodeContents);
        // Description has its own key, separate from the node contents key above.
        put("description", Description);
        put("dates", Dates);
        put("show_or_route_on_map", ShowRouteOrMap);
        put("phone", Phone);
        put("website", Website);
        put("email", Email);
        put("cost", Cost);
        put("social_sites", SocialSites);
        put("categories", Categories);
        put("relationships_campaign", RelationshipsCampaign);
        put("relationships_category", RelationshipsCategory);
        put("relationships_feature", RelationshipsFeature);
        put("relationships_deal",RelationshipsDeal);
        put("relationships_event", RelationshipsEvent);
        put("relationships_location", RelationshipsLocation);
        put("relationships_game", RelationshipsGame);
        put("gallery", Gallery);
    }};

    /**
     * Linear reverse lookup over the table; null, or a type without a key, yields an empty string.
     */
    public static String toString (DetailsViewBlockType type) {
        if (type != null) {
            for(Map.Entry<String, DetailsViewBlockType> e : nameToType.entrySet())
                if(e.getValue() == type)
                    return e.getKey();
        }
        return "";
    }

    /**
     * Unknown or null keys map to Undefined, so the result is never null.
     */
    public static DetailsViewBlockType fromString (String string) {
        DetailsViewBlockType type = nameToType.get(string);
        if(type == null) {
            type = Undefined;
        }
        return type;
    }

    /**
     * Overridden so that name() and toString differ: toString gives the schema key, for example
     * NodeContents becomes "node_contents", and keyless types give an empty string.
     */
    @Override
    public String toString(){
        return toString(this);
    }


}
