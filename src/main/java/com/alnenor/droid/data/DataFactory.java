/*
 * Turns a Cursor row into the matching Interfaces.BarzPlace by calling fromCursor on the class
 * chosen by the data type.
 */
package com.alnenor.droid.data;

import android.database.Cursor;

import com.alnenor.droid.rest.RestStatic;

public class DataFactory
{
    public static Interfaces.BarzPlace fromCursor(Cursor positioned, RestStatic.BarzDataType dataType)
    {
        Interfaces.BarzPlace place = null;

        // getCount only checks that rows exist and does not move the cursor. A null cursor or
        // type, an empty cursor, or an unmatched type gives null.
        if(positioned != null && dataType != null &&
                positioned.getCount() != 0)
        {
            switch(dataType)
            {
                case LOCATION:
                    place = BarzLocation.fromCursor(positioned);
                    break;
                case EVENT:
                    place = BarzEvent.fromCursor(positioned);
                    break;
                case DEAL:
                    place = BarzDeal.fromCursor(positioned);
                    break;
                case FEATURE:
                    place = BarzFeature.fromCursor(positioned);
                    break;
                case MANIFEST:
                    place= BarzManifest.fromCursor(positioned);
                    break;
                default:
                    break;
            }
        }

        return place;
    }
}
