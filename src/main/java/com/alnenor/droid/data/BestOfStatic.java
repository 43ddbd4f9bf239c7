/*
 * Lists the three best-of commands: show campaigns, show a category, search.
 */
package com.alnenor.droid.data;

public class BestOfStatic {
    public static enum BestOfCommand{
        SHOW_CAMPAIGNS,
        SHOW_CATEGORY,
        SEARCH
    }

}
