/*
 * Opens a node's sharing page, adding the device's last known latitude and longitude as query
 * parameters when a location is available.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.alnenor.droid.util.A;

/** Collection of static utils for Webform. */
public class Webform {

    public static void show(Context context, String nodeId) {
        // Long.parseLong throws NumberFormatException for an id that is not a number.
        BarzDrupalNode node = BestOfDB.INSTANCE.getNode(Long.parseLong(nodeId));
        show(context, node);
    }

    public static void show(Context context, BarzDrupalNode node) {
        Location location = getLastLocation(context);
        show(context, node, location);
    }

    private static Location getLastLocation(Context context) {
        // Get the location manager
        Location loc = null;
        LocationManager manager = (LocationManager) context.getSystemService(
                Context.LOCATION_SERVICE);
        // GPS is tried first and the network provider only when GPS is off or has no stored fix,
        // so the result can be null.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            loc = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        if (loc == null && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            loc = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }
        return loc;
    }

    public static void show(Context context, BarzDrupalNode node, Location mLastLocation) {
        // A null context or node does nothing.
        if (context != null && node != null) {
            if (mLastLocation == null) {
                // Without a location the plain sharing URL is opened.
                A.handleHtmlLink(context, node.getSharingUrl(), false, true);
            } else {
                String sharingUrl = node.getSharingUrl();
                String additionDelimeter = "?";
                // Parameters join with & when the URL already has a query, so "node/5?x=1" becomes
                // "node/5?x=1&lat=...&lon=...", and with ? otherwise.
                if (sharingUrl.contains("?")) {
                    additionDelimeter = "&";
                }

                double lat = mLastLocation.getLatitude();
                double lon = mLastLocation.getLongitude();

                A.handleHtmlLink(context, sharingUrl + additionDelimeter + "lat=" + lat +
                                    "&lon=" + lon, false, true);
            }
        }
    }
}
