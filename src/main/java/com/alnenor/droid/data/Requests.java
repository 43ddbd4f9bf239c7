/*
 * Holds distinct integer codes that the activities pass with their requests, so a result callback
 * can tell which request it answers. The private constructor stops it from being instantiated, and
 * each value from 1000 to 1011 is used once.
 */
package com.alnenor.droid.data;

/**
 * request codes used by the activities
 */
public final class Requests {
    private Requests() {
    }

    public static final int REQUEST_CODE_SPLASH = 1001;
    public static final int REQUEST_DOWNLOAD_FINISHED = 1002;
    public static final int REQUEST_TAGS = 1003;
    public static final int REQUEST_TAKE_PHOTO = 1004;
    public static final int SELECT_PHOTO = 1005;
    public static final int REQUEST_SHOW_HISTORY = 1006;
    public static final int REQUEST_DISPLAY_FORM = 1007;
    public static final int REQUEST_SHOW_BOOKMARKED_PLACE = 1008;
    public static final int REQUEST_SELECT_NOMINEE = 1009;
    public static final int REQUEST_HANDLE_REWARD = 1010;
    public static final int REQUEST_DOWNLOAD_STREAM_DIALOG = 1000;
    public static final int REQUEST_QR_CODE = 1011;
}
