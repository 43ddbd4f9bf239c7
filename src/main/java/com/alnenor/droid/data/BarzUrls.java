/*
 * Builds the endpoint URL strings the app uses to fetch lists, single items, nearby locations,
 * tags and search results, and to submit forms. Each https URL starts from the domain string
 * resource and carries the app token as the tok query parameter. Optional filters are appended
 * only when the manifest id passes a threshold or the tags are present, and most builders encode
 * just the spaces in tags. getGenericUrl and getLinkedDataUrl dispatch on the data type to a
 * per-type path. The class keeps no state and reads its resources through BarzApp.INSTANCE on
 * every call.
 */
package com.alnenor.droid.data;

import android.location.Location;
import android.net.Uri;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BarzUrls {
    /**
     * Only static builders live here, so the private constructor blocks instances.
     */
    private BarzUrls() {}

    /**
     * Read from resources on every call rather than cached, and sent as the tok parameter or form
     * field.
     */
    private static String getToken(){
        return BarzApp.INSTANCE.getString(R.string.app_token);
    }

    /**
     * Passed through DataUtils.verifyString before use; every https URL below is built on it.
     */
    public static String getDomain(){
        return DataUtils.verifyString(BarzApp.INSTANCE.getString(R.string.server_domain));
    }

    /**
     * Gives the same string as getManifestsUrl(null).
     */
    public static String getManifestsUrl(){
        return "https://" + getDomain() + "/manifests/app_index.json?tok=" + getToken();
    }

    public static String getLocationsUrl(long manifestId){
        return getLocationsUrl(manifestId, null);
    }

    /**
     * This is a convenience method for getting a list of items of a generic type.
     */
    public static String getGenericUrl(RestStatic.BarzDataType type, long manifestId, String tags){
        // Stays empty if the type matches no case. ALL and ASSET both go to the clients list, with
        // ASSET passing -1 so no manifest filter is added, and MANIFEST ignores manifestId.
        String ret = "";
        switch (type){
            case LOCATION:
                ret = getLocationsUrl(manifestId, tags);
                break;
            case EVENT:
                ret = getEventsUrl(manifestId, tags);
                break;
            case DEAL:
                ret = getDealsUrl(manifestId, tags);
                break;
            case FEATURE:
                ret = getFeaturesUrl(manifestId, tags);
                break;
            case MANIFEST:
                ret = getManifestsUrl(tags);
                break;
            case ALL:
                ret = getClientsUrl(manifestId, tags);
                break;
            case ASSET:
                ret = getClientsUrl(-1, tags);
        }
        return ret;
    }

    public static String getLocationsUrl(long manifestId, String tags){
        // e.g. locations/app_index.json?tok=tok&manifest=id&tag_names=tag_names
        String ret = "https://" + getDomain() + "/locations/app_index.json?tok=" + getToken();
        // Only positive ids filter, so 0 or -1 asks for locations from every manifest.
        if (manifestId > 0){
            ret += "&manifest=" + manifestId;
        }
        if (tags != null){
            // Only spaces are encoded and other characters pass as they are, e.g. "live music"
            // becomes "live%20music".
            ret += "&tag_names=" + tags.replaceAll(" ", "%20");
        }

        return ret;
    }

    public static String getManifestsUrl(String tags){
        String ret = "https://" + getDomain() + "/manifests/app_index.json?tok=" + getToken();
        if (tags != null){
            ret += "&tag_names=" + tags.replaceAll(" ", "%20");
        }

        return ret;
    }

    public static String getTagsUrl(long manifestId){
        String ret = "https://" + getDomain() + "/tags/app_index.json?tok=" + getToken();
        // Unlike the list builders, the test is > -1, so a manifest of 0 is still sent as
        // manifest=0.
        if (manifestId > -1) ret += "&manifest=" + manifestId;

        return ret;
    }

    public static String getSearchUrl(long manifestId, String tags, String query){
        String ret = "https://" + getDomain() + "/search/app_index.json?tok=" + getToken();
        if (manifestId > -1){
            ret += ("&manifest=" + manifestId);
        }

        // notEmpty skips both null and empty tags; here tags are appended with no encoding at all,
        // while the query goes through Uri.encode, e.g. "a b" becomes "a%20b".
        if (DataUtils.notEmpty(tags)){
            ret += ("&tag_names=" + tags);
        }

        if (DataUtils.notEmpty(query)){
            ret += ("&search_query=" + Uri.encode(query));
        }
        return ret;
    }

    public static String getFeaturesUrl(long manifestId, String tags){
        String ret = "https://" + getDomain() + "/features/app_index.json?tok=" + getToken();
        if (manifestId > 0){
            ret += "&manifest=" + manifestId;
        }

        if (tags != null){
            ret += "&tag_names=" + tags.replaceAll(" ", "%20");
        }
        return ret;
    }

    public static String getEventsUrl(long manifestId, String tags){
        String ret = "https://" + getDomain() + "/events/app_index.json?tok=" + getToken();
        if (manifestId > 0){
            ret += "&manifest=" + manifestId;
        }

        if (tags != null){
            ret += "&tag_names=" + tags.replaceAll(" ", "%20");
        }
        return ret;
    }

    public static String getDealsUrl(long manifestId, String tags){
        String ret = "https://" + getDomain() + "/deals/app_index.json?tok=" + getToken();
        if (manifestId > 0){
            ret += "&manifest=" + manifestId;
        }

        if (tags != null){
            ret += "&tag_names=" + tags.replaceAll(" ", "%20");
        }
        return ret;
    }

    public static String getNearbyUrl(Location loc){
        // With no location fix the request still goes out, using latitude 0 and longitude 0.
        if (loc == null){
            return "https://" + getDomain() + "/locations/nearby.json?latitude=0&longitude=0&tok=" + getToken();
        }
        else{
            // The doubles are concatenated with Java's default number formatting, and the token
            // comes last here, unlike the other builders.
            return "https://" + getDomain() + "/locations/nearby.json?latitude=" + loc.getLatitude() + "&longitude=" + loc.getLongitude() + "&tok=" + getToken();
        }
    }

    public static String getUrlFromBookmark(BarzBookmark bookmark){
        String domain = "https://" + getDomain();
        String url = null;

        // Any type without a case leaves url null; the uuid is appended unencoded.
        switch (bookmark.type){
            case LOCATION:
                url = domain + "/locations/app_show.json?tok=" + getToken() + "&uuid=" + bookmark.uuid;
                break;
            case EVENT:
                url = domain + "/events/app_show.json?tok=" + getToken() + "&uuid=" + bookmark.uuid;
                break;
            case DEAL:
                url = domain + "/deals/app_show.json?tok=" + getToken() + "&uuid=" + bookmark.uuid;
                break;
            case FEATURE:
                url = domain + "/features/app_show.json?tok=" + getToken() + "&uuid=" + bookmark.uuid;
                break;
            case MANIFEST:
                url =  domain + "/manifests/app_show.json?tok=" + getToken() + "&uuid=" + bookmark.uuid;
        }

        return url;
    }

    public static String getFormSubmitUrl(){
        String domain = "https://" + getDomain();

        return domain + "/registrations/submit";
    }

    public static String getWebformSubmitUrl(){
        // Uses plain http and a separate domain resource, not getDomain.
        String domain = "http://" + BarzApp.INSTANCE.getString(R.string.bestof_domain);

        return domain + "/api/webform_submission/create.json";
    }

    public static String getWebformUpdateUrl(){
        String domain = "http://" + BarzApp.INSTANCE.getString(R.string.bestof_domain);

        return domain + "/api/webform_submission/update.json";
    }

    /**
     * Builds the POST fields for a form submission: the app token, the user's token, the form's
     * JSON payload and the form name, in that order.
     */
    public static List<NameValuePair> getFormParams(String userToken, String formName, String jsonChunk){
        List<NameValuePair> ret = J.newArrayList();
        ret.add(new BasicNameValuePair("tok", getToken()));
        ret.add(new BasicNameValuePair("user_token", userToken));
        ret.add(new BasicNameValuePair("json_chunk", jsonChunk));
        ret.add(new BasicNameValuePair("name", formName));
        return ret;
    }

    public static String getClientsUrl(long manifest, String tags){
        String domain = "https://" + getDomain();
        String ret = domain + "/clients/app_index.json?tok=" + getToken();
        if (manifest > 0){
            ret += "&manifest=" + manifest;
        }
        // Uses notEmpty, so an empty tag string adds no filter here, where the null-only checks
        // above would append an empty tag_names.
        if(DataUtils.notEmpty(tags)){
            ret += "&tag_names=" + tags.replaceAll(" ", "%20");
        }
        return ret;
    }

    public static String getDumpUrl(){
        String domain = "https://" + getDomain();
        String ret = domain + "/clients/app_dump.json?tok=" + getToken();
        return ret;
    }

    public static String getLinkedDataUrl(RestStatic.BarzDataType type, String ids){
        String domain = "https://" + getDomain();
        String typef = "";

        switch (type){
            case LOCATION:
                typef = "locations";
                break;
            case EVENT:
                typef = "events";
                break;
            case DEAL:
                typef = "deals";
                break;
            case FEATURE:
                typef = "features";
                break;
            case MANIFEST:
                typef = "manifests";
        }

        // The slash is added after the switch so every case shares one join, giving e.g.
        // /events/app_index.json.
        typef += "/";

        // ids is appended as passed, with no encoding.
        return domain + "/" + typef + "app_index.json?tok=" + getToken() + "&ids=" + ids;
    }
}
