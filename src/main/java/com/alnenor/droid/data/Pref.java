/*
 * Collects the string keys under which user settings are stored, such as units, notifications,
 * vibration, data refresh and status values, so writers and readers share one constant per key.
 * The class has no behavior.
 */
package com.alnenor.droid.data;

public class Pref
{
    public static final String PREF_UNITS = "units";
    public static final String PREF_RINGTONE = "notification_ringtone";
    public static final String PREF_VIBRATION = "vibration_enabled";
    public static final String PREF_TRIGGER_RANGE = "trigger_range";
    public static final String PREF_NOTIFICATIONS_ENABLED = "notifications_enabled";
    public static final String PREF_DATA_REFRESH = "pref_data_refresh";
    public static final String PREF_OVERRIDE = "override_profile";
    public static final String PREF_FLURRY_ENABLED = "flurry_enabled";
    public static final String PREF_UPTODATA_STATUS = "uptodata_status";
    public static final String PREF_LAST_ATTEMPT_UPTODATA_STATUS = 
        "last_attempt_uptodata_status";
}
