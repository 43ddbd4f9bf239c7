/*
 * Provides debug-only logging under one tag. Every method writes only when the static debug flag
 * is set and the message passes DataUtils.notEmpty, and every write is at error level except w.
 */
package com.alnenor.droid.util;

import android.util.Log;

import com.alnenor.droid.data.DataUtils;

public final class L {
    public static final String TAG = "BarZ";

    public static boolean debug = false;

    public static void p(boolean condition, String message) {
    	if (condition) {
    		p(message);
    	}
    }
    

    /**
     * Writes only when print is true; otherwise it does nothing.
     */
    public static void p(String message, boolean print) {
        if (debug && DataUtils.notEmpty(message)) {
        	if (print) {
        		Log.e(TAG, message);
        	} else {
        		return;
        	}
        }
    }
    

    public static void p(boolean condition, String format, Object... args) {
        if (condition) {
            p(format, args);
        }
    }
    

    public static void p(String format, Object... args) {
        if (debug && DataUtils.notEmpty(format)) {
            // With no arguments the text is logged as it is, so a '%' in it is never passed
            // through String.format.
            if (args == null || args.length == 0) {
                p(format);
            } else {
                Log.e(TAG, String.format(format, args));
            }
        }
    }

    public static void p(String message) {
        if (debug && DataUtils.notEmpty(message)) {
            Log.e(TAG, message);
        }
    }
    

    public static void w(String message) {
        if (debug && DataUtils.notEmpty(message)) {
            Log.w(TAG, message);
        }
    }
}
