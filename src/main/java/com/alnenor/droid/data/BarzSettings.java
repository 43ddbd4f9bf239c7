/*
 * Exposes app-wide configuration from two sources: fixed resource values read through the
 * BarzApp.INSTANCE application object, and mutable per-install state kept in the default
 * SharedPreferences. Feature, ad, layout and app-rater flags mostly go through the private
 * getBoolean, getString and getInt helpers, so BarzApp.INSTANCE must already exist before any of
 * them is called. Preference state covers dump timestamps, submitted forms, full-download
 * completion, the one-shot welcome dialog, the push registration id with its app version and
 * expiry, form session ids and version-check throttling. Every write uses commit(), which saves
 * synchronously before returning.
 */
package com.alnenor.droid.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.util.L;

import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A single-constant enum used as a singleton; it holds no fields, so all mutable state lives in
 * SharedPreferences and every call rereads it.
 */
public enum BarzSettings {
    INSTANCE;

    public boolean inappNominationEnabled() {
        return BarzApp.INSTANCE.getResources().getBoolean(R.bool.enable_inapp_nomination);
    }

    public boolean emailNominationEnabled() {
        return BarzApp.INSTANCE.getResources().getBoolean(R.bool.enable_email_nomination);
    }

    public boolean shouldShowLogoOnList() {
        return BarzApp.INSTANCE.getResources().getBoolean(R.bool.show_logo_on_list);
    }

    // TODO - use an actual console variable when more refactoring is completed.
    public boolean shouldShowCameraOnList() {
        return BarzApp.INSTANCE.getResources().getBoolean(R.bool.show_camera_on_data_list);
    }

    public boolean isMultipeVenue() {
        // The comparison is exact and case-sensitive, so a resource value of "True" or " true"
        // yields false; the next two methods follow the same rule.
        return "true".equals(BarzApp.INSTANCE.getString(R.string.has_venues));
    }

    public boolean usesCustomMap() {
        return "true".equals(BarzApp.INSTANCE.getString(R.string.uses_custom_map));
    }

    public boolean isSetOffline() {
        return "true".equals(BarzApp.INSTANCE.getString(R.string.has_full_download));
    }

    public boolean canShareApp() {
        boolean canshareApp = BarzApp.INSTANCE.getResources().getBoolean(R.bool.can_share_app);

        return canshareApp;
    }

    public boolean hasFacebook() {
        String faceBookUrl = BarzApp.INSTANCE.getString(R.string.facebook_like_url);
        // TextUtils.isEmpty treats both null and "" as absent, so only a non-empty resource string
        // enables this.
        return !TextUtils.isEmpty(faceBookUrl);
    }

    public boolean hasTwitter() {
        String faceBookUrl = BarzApp.INSTANCE.getString(R.string.twitter_follow_name);
        return !TextUtils.isEmpty(faceBookUrl);
    }

    public int getStartedTourId() {
        // Always returns -1; no preference or resource is read.
        return -1;
    }

    public String getLastDumpTime(Context context) {
        // Returns the string exactly as setLastDumpTime stored it, or null if it was never set;
        // the getters are instance methods while the matching setters are static.
        return (PreferenceManager.getDefaultSharedPreferences(context)).getString("last_dump_time", null);
    }

    public String getLastDumpSuccessTime(Context context) {
        return (PreferenceManager.getDefaultSharedPreferences(context)).getString("last_dump_success_time", null);
    }

    public static void setLastDumpTime(Context context, String time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        sp.edit().putString("last_dump_time", time).commit();
    }

    public static void setLastDumpSuccessTime(Context context, String time) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        sp.edit().putString("last_dump_success_time", time).commit();
    }

    public boolean isFlurryEnabled() {
        // Unlike most flags here, this reads a user preference rather than a resource, and
        // defaults to false when the key was never written.
        boolean res = PreferenceManager.getDefaultSharedPreferences(BarzApp.INSTANCE).getBoolean("flurry_enabled", false);
        return res;
    }

    ////////////////FORM SPECIFIC//////////////////////////////////////////////////////////////////////////////////////////////////////

    public static void setFormSubmitted(Context context, String formName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // The key is "form__" plus the form name, so a form named "signup" is stored under
        // "form__signup"; isFormSubmitted must build the same key.
        sp.edit().putBoolean("form__" + formName, true).commit();
    }

    public static boolean isFormSubmitted(Context context, String formName) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        return sp.getBoolean("form__" + formName, false);
    }

    // A download state of 2 marks the full asset download as completed.
    public static void completeDownload(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Together with resetDownload, this defines a state that isDownloaded reads; only the
        // value 2 counts as complete.
        sp.edit().putInt("full_asset_download_completed", 2).commit();
    }

    public static void resetDownload(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        sp.edit().putInt("full_asset_download_completed", 0).commit();
    }

    public static boolean isDownloaded(Context context) {
        int downloadState = PreferenceManager.getDefaultSharedPreferences(context).getInt("full_asset_download_completed", 0);
        L.p("===> Download State is: " + downloadState);
        // Any value other than 2 counts as not downloaded: 0 (unset or reset) gives false, and so
        // would any other stored integer.
        return downloadState == 2;
    }

    public static boolean isDownloaded(Context context, String key) {
        // Reads the same "full_asset_download_completed" key and applies the same == 2 test as the
        // one-argument overload, without logging.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("full_asset_download_completed", 0) == 2;
    }

    public static boolean shouldFetchNearby(Context context) {
        boolean shouldFetchNearby = BarzApp.INSTANCE.getResources().getBoolean(R.bool.fetch_nearby);

        return shouldFetchNearby;
    }

    public static boolean shouldShowCompass(Context context) {
        boolean shouldFetchNearby = BarzApp.INSTANCE.getResources().getBoolean(R.bool.show_compass_icon);

        return shouldFetchNearby;
    }

    public boolean shouldShowAds() {
        boolean shouldShowAds = BarzApp.INSTANCE.getResources().getBoolean(R.bool.show_ads);

        return shouldShowAds;
    }

    public boolean shouldShowBannerAds() {
        boolean shouldShowAds = BarzApp.INSTANCE.getResources().getBoolean(R.bool.show_banners);

        return shouldShowAds;
    }

    public boolean shouldShowInterstitialAds() {
        boolean shouldShowAds = BarzApp.INSTANCE.getResources().getBoolean(R.bool.show_interstitials);

        return shouldShowAds;
    }

    public boolean useAdMobOnly() {
        boolean shouldShowAds = BarzApp.INSTANCE.getResources().getBoolean(R.bool.show_admob_only);

        return shouldShowAds;
    }

    public boolean hasPostcard() {
        boolean hasPostcard = BarzApp.INSTANCE.getResources().getBoolean(R.bool.has_postcard);

        return hasPostcard;
    }

    public boolean hasFramedPhoto() {
        boolean hasFramedPhoto = BarzApp.INSTANCE.getResources().getBoolean(R.bool.has_framed_photo);

        return hasFramedPhoto;
    }

    public boolean hasOnlyPostcard() {
        // These three methods are mutually exclusive: with both flags true only hasPCandFP is
        // true; with just postcard true only hasOnlyPostcard is; with neither true all three are
        // false.
        return hasPostcard() && !hasFramedPhoto();
    }

    public boolean hasOnlyFramedPhoto() {
        return hasFramedPhoto() && !hasPostcard();
    }

    public boolean hasPCandFP() {
        return hasPostcard() && hasFramedPhoto();
    }

    public boolean putBanerOnTop() {
        boolean bannerOnTop = BarzApp.INSTANCE.getResources().getBoolean(R.bool.put_banner_on_top);

        return bannerOnTop;
    }

    /**
     * Shared resource reader for most flags below; Resources.getBoolean throws
     * Resources.NotFoundException if the id does not refer to a boolean resource.
     */
    private boolean getBoolean(int booleanId) {
        boolean bannerOnTop = BarzApp.INSTANCE.getResources().getBoolean(booleanId);

        return bannerOnTop;
    }

    private String getString(int stringId) {
        String str = BarzApp.INSTANCE.getResources().getString(stringId);

        return str;
    }

    private int getInt(int intId) {
        int res = BarzApp.INSTANCE.getResources().getInteger(intId);

        return res;
    }

    public boolean hasMorrisGallery() {
        return getBoolean(R.bool.morris_gallery);
    }

    public boolean hasStockImages() {
        return getBoolean(R.bool.has_stock_images);
    }

    public boolean showTags() {
        return getBoolean(R.bool.show_tags_in_details);
    }

    public boolean isAppRaterEnabled() {
        return getBoolean(R.bool.enable_app_rater);
    }

    public int getOccurablePastDays() {
        return getInt(R.integer.occurable_past_days);
    }

    public int getReminderDays() {
        return getInt(R.integer.app_rater_time_before_reminding);
    }

    public int getDaysUntilPrompt() {
        return getInt(R.integer.app_rater_days_until_prompt);
    }

    public int getUsesUntilPrompt() {
        return getInt(R.integer.app_rater_uses_until_prompt);
    }

    public boolean shouldShowDownloadDialog() {
        return getBoolean(R.bool.show_download_dialog);
    }

    public int promptForDownloadEveryXLaunches() {
        return getInt(R.integer.prompt_for_download_every_x_launches);
    }

    public boolean hasDownloadSetting() {
        return getBoolean(R.bool.has_content_download_setting);
    }

    public boolean hasDfpAds() {
        return getBoolean(R.bool.has_dfp);
    }

    public boolean hasPassport() {
        return false;
    }

    public boolean shouldDisplayVotesInDetails() {
        return getBoolean(R.bool.display_votes_in_details);
    }

    public boolean isOneUserPerDevice() {
        return getBoolean(R.bool.bestof_one_user_per_device);
    }

    public boolean useDump() {
        return getBoolean(R.bool.use_app_dump);
    }

    public boolean isBestOf() {
        return getBoolean(R.bool.has_best_of);
    }

    /** Returns true if the it's OK to show the user a welcome dialog, and updates
     * the preferences to new values.
     */
    public boolean canShowWelcomeDialog(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);

        // Defaults to true, so the first call on a fresh install returns true and immediately
        // stores false; every later call returns false until preferences are cleared.
        boolean can = sp.getBoolean("can_show_welcome_dialog", true);

        if (can) {
            sp.edit().putBoolean("can_show_welcome_dialog", false).commit();
        }

        return can;
    }

    public boolean hasBookmarks() {
        return getBoolean(R.bool.has_bookmarks);
    }

    public boolean hasCustomIcon() {
        return getBoolean(R.bool.has_custom_icon);
    }

    public String getCustomIconPath() {
        return getString(R.string.custom_icon_path);
    }

    public boolean shouldEnableAllGpsProviders(Context context) {
        return getBoolean(R.bool.enable_all_gps_providers);
    }

    public boolean hasCouponSupport() {
        return getBoolean(R.bool.has_coupon_support);
    }

    public boolean hasCalendarSupport() {
        return getBoolean(R.bool.has_calendar_support);
    }

    public boolean hasGooglePlacesSupport() {
        return getBoolean(R.bool.supports_google_places);
    }

    public boolean shouldShowSubnameInDetails() {
        return getBoolean(R.bool.show_subname_in_details);
    }

    public SharedPreferences sp() {
        // Always uses the application context, so callers without a Context of their own can still
        // reach the same default preferences the static methods use.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BarzApp.INSTANCE);

        return sp;
    }


    ////////////////////////////PREFERENCE MANAGEMENT///////////////////

    /**
     * Week time for re-registration with the server.
     */
    public static final long REGISTRATION_EXPIRY_TIME_MS = 1000 * 60 * 60 * 24 * 7;

    /**
     * Get the app version code.
     */
    private static int getAppVersion(Context context) {
        // Reads versionCode of this app's own package; a NameNotFoundException is rethrown
        // unchecked, so callers never receive a sentinel value.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    private boolean isRegistrationExpired() {
        // A missing key reads as -1, and the current time is always greater, so a device that
        // never registered counts as expired.
        long expirationTime =
                sp().getLong("onServerExpirationTimeMs", -1);

        return System.currentTimeMillis() > expirationTime;
    }


    /**
     * Gets the current registration id for application on GCM service.
     * <p/>
     * If result is empty, the registration has failed.
     *
     * @return registration id, or empty string if the registration is not
     * complete.
     */
    public String getGcmRegId() {
        // A stored id is returned only when the saved app version matches the installed one and
        // the expiry has not passed; otherwise the result is "".
        String id =
                sp().getString("registration_id", "");
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion =
                sp().getInt("appVersion", Integer.MIN_VALUE);
        int currentVersion = getAppVersion(BarzApp.INSTANCE);

        if (registeredVersion != currentVersion || isRegistrationExpired()) {
            L.p("App version changed or registration expired.");
            id = "";
        }
        return id;
    }

    /**
     * Stores the registration id, app versionCode, and expiration time in the application's
     * {@code SharedPreferences}.
     *
     * @param regId registration id
     */
    public void setRegistrationId(String regId) {
        final SharedPreferences prefs = sp();
        int appVersion = getAppVersion(BarzApp.INSTANCE);
        // The id, app version and expiry go into one editor and are committed together, so
        // getGcmRegId sees either all three new values or none of them.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // Example: registering at 1,000,000,000,000 ms stores an expiry of 1,000,604,800,000 ms,
        // one week later.
        long expirationTime =
                System.currentTimeMillis() + REGISTRATION_EXPIRY_TIME_MS;

        L.p("Setting registration expiry time to " +
                new Timestamp(expirationTime));
        editor.putLong("onServerExpirationTimeMs", expirationTime);
        editor.commit();
    }

    ///////////////////////////////////////////////////////////////////////

    public boolean supportsLocationAwareAds() {
        return getBoolean(R.bool.supports_banner_ad_location_targeting);
    }

    public boolean shouldShowGameDetails() {
        return getBoolean(R.bool.show_game_details);
    }



    /** Return a constant boolean value
     *
     * @param boolId the id of the terciary resource (e.g. R.bool.show_ads)
     * @return true if the value in that resource was true, and false otherwise.
     */
    public boolean bool(int boolId) {
        // Public pass-through to getBoolean for arbitrary ids, so callers can read flags that have
        // no named accessor here.
        return getBoolean(boolId);
    }

    public boolean hideAllThumbs() {
        // Both thumbnail methods compare the same resource case-insensitively, so at most one of
        // hideAllThumbs and hideEmptyThumbs can be true.
        return "off".equalsIgnoreCase(getString(R.string.thumbs_display));
    }

    public boolean hideEmptyThumbs() {
        return "zigzag".equalsIgnoreCase(getString(R.string.thumbs_display));
    }

    public boolean shouldWelcomeDialogBeDismissable() {
        return getBoolean(R.bool.should_welcome_dialog_be_dismissable);
    }

    public boolean shouldShowWelcomeDialog() {
        return getBoolean(R.bool.should_show_welcome_dialog);
    }

    public String getFormSID(String nid) {
        // The key is "form_nid_" plus the node id; null is returned when no session id was saved
        // for that node.
        String result = sp().getString("form_nid_" + nid, null);

        if (L.debug) {
            L.p("Got SID [%s] for NID [%s]", result, nid);

        }

        return result;
    }

    // TODO - we currently only save one session at a time.
    public void setSid(String nid, String sid) {
        // Writes under the same "form_nid_" key that getFormSID reads; saving again for the same
        // nid overwrites the earlier session id.
        sp().edit().putString("form_nid_" + nid, sid).commit();
    }

    private int getInteger(int intId) {
        int intVal = BarzApp.INSTANCE.getResources().getInteger(intId);

        return intVal;
    }

    public int integer(int intId) {
        // Public pass-through to getInteger so callers can read integer resources with no named
        // accessor.
        return getInteger(intId);
    }

    /**
     * 1000L forces long arithmetic from the start: 1000*60*60*24 = 86,400,000 ms.
     */
    public static final long VERSION_CHECK_DELTA_MS = 1000L * 60 * 60 * 24; // wait 24hrs to check for a new version
    private static final String LAST_VERSION_CHECK = "last_version_check";


    public void setLastVersionCheck() {
        // Stores wall-clock milliseconds; canDoVersionCheck compares against this value.
        sp().edit().putLong(LAST_VERSION_CHECK, Calendar.getInstance().getTimeInMillis()).commit();
    }

    public boolean canDoVersionCheck() {

        long lastVersionCheck = sp().getLong(LAST_VERSION_CHECK, -1);

        // A never-set value (-1) allows a check immediately. Otherwise, with a last check at T, a
        // check at T + 86,400,001 is allowed while one at exactly T + 86,400,000 is not, because
        // the test is strictly greater.
        return (lastVersionCheck == -1) || (Calendar.getInstance().getTimeInMillis() - lastVersionCheck > VERSION_CHECK_DELTA_MS);
    }



    public BarzDB.SortType getCategoriesDefaultSortOrder() {
        // The resource string is turned into a sort type by BarzDB.SortType.fromString, so the
        // accepted spellings are whatever that method recognizes.
        return BarzDB.SortType.fromString(BarzApp.INSTANCE.getString(R.string.categories_default_sort_order));
    }
}
