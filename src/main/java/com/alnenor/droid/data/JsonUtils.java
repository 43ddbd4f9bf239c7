/*
 * Reads typed values out of org.json objects without throwing. Each getter first checks has(key),
 * then reads the value and maps a JSON null to 0, null or false. On a JSONException it catches the
 * error and returns that same default. getDouble and getBoolean use checkForNull to spot JSON
 * null, and getFloat narrows getDouble. getUriString and the long getDate hand the string they
 * read on to DataUtils. Callers can't tell whether a key was absent, null or malformed.
 */
package com.alnenor.droid.data;

import android.util.Log;

import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils
{
    private static final String TAG = "Barz";
    private static final String JSON_ERROR = "Error parsing JSON";

    public static final int NULL_INT_RETURN = 0;
    
    public static final String urlEncode(String url)
    {
        // Only spaces are replaced, so "a b" becomes "a%20b" while every other character passes
        // through unchanged; null stays null.
        return url == null ? null : url.replaceAll(" ", "%20");
    }
    
    /**
     * Returns true when the value is JSON null, and also when the key is absent, because get
     * throws JSONException for a missing key and the catch falls through to true.
     */
    public static final boolean checkForNull(JSONObject json, String key)
    {
        try
        {
            return JSONObject.NULL.equals(json.get(key));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        return true;
    }
    
    public static final long getDate(JSONObject json, String key, boolean initial)
    {
        if (!json.has(key))
            return 0;
        
        String ret = null;
        try
        {
            ret = json.getString(key);
        }
        catch (JSONException e)
        {
            Log.w(TAG, JSON_ERROR);
        }
        
        // ret is still null here if getString failed; parseDate receives it together with initial
        // unchanged.
        return DataUtils.parseDate(ret, initial);
    }
    
    public static final String getDate(JSONObject json, String key)
    {
        if (!json.has(key))
            return null;
        
        String ret = null;
        try
        {
            ret = json.getString(key);
        }
        catch (JSONException e)
        {
            Log.w(TAG, JSON_ERROR);
        }
        
        return ret;
    }
    
    public static final String getUriString(JSONObject json, String key)
    {
        // Uses DataUtils.urlEncode rather than this class's urlEncode, after getString has already
        // turned a missing or null value into null.
        return DataUtils.urlEncode(getString(json, key));
    }
    
    public static final String getString(JSONObject json, String key)
    {
        if (!json.has(key))
            return null;
        
        String ret = null;
        try
        {
            // getString turns non-string values into text, so a JSON null comes back as "null";
            // the next check maps that, and also a literal "null" string, to Java null.
            ret = json.getString(key);
            if ("null".equals(ret))
                ret = null;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        
        return ret;
    }

    public static final int getInt(JSONObject json, String key, int defaultReturn)
    {
        if (json.has(key))
        {
            try
            {
                // A JSON null that is present yields 0, not defaultReturn. Only a missing key, or
                // a value getInt can't convert, keeps the caller's default: {"n":null} gives 0,
                // but {"n":"x"} keeps it.
                defaultReturn
                        = (JSONObject.NULL.equals(json.get(key)) ? 0 : json.getInt(key));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
        return defaultReturn;
    }
    
    public static final int getInt(JSONObject json, String key)
    {
        int ret = 0;
        if (json.has(key))
        {
            try
            {
                ret = (JSONObject.NULL.equals(json.get(key)) ? 0 : json.getInt(key));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
        return ret;
    }
    
    public static final long getLong(JSONObject json, String key)
    {
        long ret = 0;
        if (json.has(key))
        {
            try
            {                
                ret = (JSONObject.NULL.equals(json.get(key)) ? 0 : json.getLong(key));
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        
        return ret;
    }

    public static final float getFloat(JSONObject json, String key)
    {
        // The double is narrowed to float, so large or finely divided values can lose precision.
        return (float)getDouble(json, key);
    }

    public static final double getDouble(JSONObject json, String key)
    {
        double ret = 0;
        if (json.has(key))
        {
            try
            {
                // checkForNull does the null test, so a JSON null yields 0 instead of an exception
                // from getDouble.
                ret = checkForNull(json, key) ? 0 : json.getDouble(key);
            }
            catch (JSONException e)
            {
                Log.w(TAG, JSON_ERROR);
            }
        }
        
        return ret;
    }
    
    public static final boolean getBoolean(JSONObject json, String key)
    {
        return getBoolean(json, key, false);
    }
    
    public static final boolean getBoolean(JSONObject json, String key, boolean def)
    {
        // A missing key or a JSON null keeps def; a value getBoolean can't convert is caught
        // silently and also keeps def.
        if (json.has(key) && !checkForNull(json, key))
        {
            try
            {
                def = json.getBoolean(key);
            }
            catch (JSONException e)
            {
            }
        }
        
        return def;

    }

    public static long getTimeZoneOffset(JSONObject json, String columnName)
    {
        // A value "+05:00" builds the ID "GMT+05:00", whose raw offset is 18000000 ms. A missing
        // key builds "GMTnull", and TimeZone.getTimeZone returns GMT, offset 0, for any ID it
        // can't understand.
        String tz = getString(json, columnName);

        String gmt = "GMT" + tz;
        String intern = gmt.intern();
        TimeZone timezone = TimeZone.getTimeZone(intern);
        return timezone.getRawOffset();
    }

    public static JSONObject getJson(JSONObject root, String key)
    {
        JSONObject ret = null;
        try
        {
            // Returns null both when the key is absent and when its value is not a JSON object.
            if (root.has(key))
                ret = root.getJSONObject(key);
        }
        catch (JSONException e)
        {

            e.printStackTrace();
        }
        return ret;
    }
}
