/*
 * Wraps Flurry analytics, and optionally Google Analytics, behind one enum singleton. Every Flurry
 * call is gated by shouldRun, which needs both a non-empty key from app resources and the user
 * setting enabled. Callers start and end sessions around activity lifetimes and log events either
 * directly or through Builder. Builder collects string parameters, then hands them to fireEvent,
 * which sends them to Flurry and, only if setContext has supplied a tracker, mirrors them to
 * Google Analytics as a labelled event.
 */
package com.alnenor.droid.api;

import android.content.Context;
import android.net.Uri;

import com.alnenor.droid.R;
import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.flurry.android.FlurryAgent;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public enum Flurry {

  INSTANCE;

  /**
   * Field initializers run before the constructor, so BarzApp.INSTANCE must already exist the
   * first time Flurry is touched.
   */
  private String flurryKey = BarzApp.INSTANCE.getString(R.string.flurryAnalyticsKey);
  private boolean mHasFlurryKey = DataUtils.notEmpty(flurryKey);
  /**
   * Stays null until setContext is called; until then no Google Analytics events are sent.
   */
  private EasyTracker easyTracker;

  public void setContext(Context context) {
    easyTracker = EasyTracker.getInstance(context);
  }

  private Flurry() {
    // Uncaught exceptions are left to other handlers rather than being reported through Flurry.
    FlurryAgent.setCaptureUncaughtExceptions(false);
  }

  public Builder newEvent(FlurryEvent type) {
    return new Builder(this, type);
  }

  /**
   * Checked on every call rather than cached, so toggling the setting takes effect immediately; it
   * also logs both conditions each time.
   */
  private boolean shouldRun() {
    L.p("Has FlurryKey: " + mHasFlurryKey + ", is Enabled: " + BarzSettings.INSTANCE.isFlurryEnabled());
    return mHasFlurryKey && BarzSettings.INSTANCE.isFlurryEnabled();
  }

  public void startSession(Context context) {
    if (shouldRun()) {
      FlurryAgent.onStartSession(context, flurryKey);
    }
  }

  /**
   * Same as the overload above, but uses the caller's key; the gate still needs the resource key
   * to be non-empty.
   */
  public void startSession(Context context, String key) {
    if (shouldRun()) {
      FlurryAgent.onStartSession(context, key);
    }
  }

  public void endSession(Context context) {
    if (shouldRun()) {
      FlurryAgent.onEndSession(context);
    }
  }

  public void fireEvent(FlurryEvent type) {
    if (shouldRun()) {
      FlurryAgent.logEvent(type.getName());
    }
  }

  public static String getObjectUrl(BarzDrupalNode mNode) {
    String oUrl = null;
    try {
      oUrl = "barz://" + mNode.getType().toString().toLowerCase(Locale.US) + "s/"
          + mNode.getNid()
          + "-"
          + URLEncoder.encode(mNode.getTitle(), "UTF-8");
    } catch (Exception e) {

    }
    return oUrl;
  }

  /**
   * The argument is passed straight to Date, so it is read as milliseconds since the epoch; the
   * zone is written as an offset without a colon, such as +0000.
   */
  public static String getISO8601Date(long unixTime) {
    SimpleDateFormat iso8601DateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
    return iso8601DateFormat.format(new Date(unixTime));
  }

  @SuppressWarnings("rawtypes")
  private static String mapToString(Map map) {
    if (map != null) {
      StringBuilder sb = new StringBuilder();
      for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry e = (Map.Entry) it.next();
        sb.append("[Key: ").append(e.getKey()).append(", Value: ").append(e.getValue())
            .append("], ");
      }
      return sb.toString();
    }
    return "<empty map>";
  }

  @SuppressWarnings("rawtypes")
  private static String mapToLabel(Map map) {
    if (map != null) {
      StringBuilder sb = new StringBuilder();
      for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
        Map.Entry e = (Map.Entry) it.next();
        sb.append(e.getKey()).append(": ").append(e.getValue()).append("; ");
      }
      return sb.toString();
    }
    return "empty";
  }

  public void fireEvent(FlurryEvent type, Map<String, String> map) {
    // The debug log is written even when tracking is disabled.
    L.p("Flurry: Firing Event: " + type + " | " + mapToString(map));
    if (shouldRun()) {
      if (map == null) {
        // A null map means no parameters, so the event goes to Flurry only and nothing is sent to
        // Google Analytics.
        fireEvent(type);
      } else {
        FlurryAgent.logEvent(type.getName(), map);
        String label = mapToLabel(map);
        // The event name's underscore parts become category and action;
        // "barz_application_became_active" gives category "application" and action "became". The
        // "barz" prefix and any parts after the third are dropped.
        String[] names = type.name.split("_");
        if (easyTracker != null) {
          easyTracker.send(MapBuilder
              .createEvent(names[1], names[2], label, null)
              .build()
          );
        }
      }
    }
  }

  /**
   * Collects parameters for one event; call setParam any number of times, then fire once.
   */
  public static class Builder {

    /**
     * Null until the first setParam, so a builder fired without parameters takes the no-map path.
     */
    private Map<String, String>mMap;
    private Flurry mParent;
    private FlurryEvent mType;

    public Builder(Flurry parent, FlurryEvent type) {
      mParent = parent;
      mType = type;
    }

    public Builder setParam(String param, Object data) {
      // The map is created even when data is null, so setParam(x, null) alone still produces an
      // empty map and a Google Analytics event with an empty label.
      if (mMap == null) {
        mMap = J.newHashMap();
      }
      if (data != null) {
        // For the "destination" parameter an id query value is replaced by the node's title, e.g.
        // "screen?id=42" becomes "screen?name=Title" when node 42 is titled "Title". The id must
        // parse as a long, and the lookup's result is used directly.
        if ("destination".equals(param)) {
          Uri mUri = Uri.parse(data.toString());
          String idParam = mUri.getQueryParameter("id");
          if (idParam != null) {
            BarzDrupalNode mNodeAux = BestOfDB.INSTANCE
                .getNode(Long.parseLong(idParam));
            String mTitle = mNodeAux.getTitle();
            data = data.toString().replace("id=", "name=").replace("=" + idParam,
                "=" + mTitle);
          }
        }
        // A repeated param name overwrites the earlier value.
        mMap.put(param, String.valueOf(data));
      }
      return this;
    }

    public void fire() {
      mParent.fireEvent(mType, mMap);
    }
  }

  /**
   * Each constant's string equals its own name, and fireEvent relies on it having at least three
   * underscore-separated parts.
   */
  public enum FlurryEvent {

    barz_application_became_active("barz_application_became_active"),
    barz_audio_play("barz_audio_play"),
    barz_video_play("barz_video_play"),
    barz_object_trigger("barz_object_trigger"),
    barz_download_begun("barz_download_begun"),
    barz_download_cancelled("barz_download_cancelled"),
    barz_download_finished("barz_download_finished"),
    barz_twitter_follow("barz_twitter_follow"),
    barz_twitter_share("barz_twitter_share"),
    barz_facebook_like("barz_facebook_like"),
    barz_facebook_share("barz_facebook_share"),
    barz_email_share("barz_email_share"),
    barz_ui_transition("barz_ui_transition"),
    barz_map_route("barz_map_route"),
    barz_map_show("barz_map_show"),
    barz_tags_start_search("barz_tags_start_search"),
    barz_tags_end_search("barz_tags_end_search"),
    barz_search_gui_enter("barz_search_gui_enter"),
    barz_search_gui_exit("barz_search_gui_exit"),
    barz_search_perform("barz_search_perform"),
    barz_search_complete("barz_search_complete"),
    barz_save_photo("barz_save_photo"),
    barz_facebook_photo("barz_facebook_photo"),
    barz_email_photo("barz_email_photo"),
    barz_twitter_photo("barz_twitter_photo"),
    barz_passport_entered("barz_passport_entered"),
    barz_passport_exited("barz_passport_exited"),
    barz_passport_registered("barz_passport_registered"),
    barz_passport_addstamp("barz_passport_addstamp"),
    barz_passport_stampedcard("barz_passport_stampedcard"),
    barz_passport_tweetstamp("barz_passport_tweetstamp"),
    barz_passport_facebooksharestamp("barz_passport_facebooksharestamp"),
    barz_passport_rewardearned("barz_passport_rewardearned"),
    barz_passport_cardcompleted("barz_passport_cardcompleted"),
    barz_passport_cardredeemed("barz_passport_cardredeemed"),
    barz_passport_rewardredeemed("barz_passport_rewardredeemed"),
    barz_passport_tweetreward("barz_passport_tweetreward"),
    barz_passport_facebooksharereward("barz_passport_facebooksharereward"),
    barz_qrcode_data("barz_qrcode_data"),
    barz_coupon_redemption("barz_coupon_redemption");

    private final String name;

    private FlurryEvent(String pText) {
      name = pText;
    }

    public String getName() {
      return name;
    }
  }
}
