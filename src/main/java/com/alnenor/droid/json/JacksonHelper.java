/*
 * Static helpers that read the value at a Jackson parser's current token without moving the
 * parser, so the caller must first step onto the value token. Strings and numbers are turned into
 * int, long or float, and JSON null or empty input gives a default. Strings lose their trailing
 * spaces, and date text is parsed through FeedFetcher into epoch milliseconds. The token checks
 * throw JsonParseException with the parser's location when the structure does not match.
 */
package com.alnenor.droid.json;

import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.feedreader.FeedFetcher;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class JacksonHelper {
    /**
     * The parser must be on START_OBJECT. Each field's text is read into the map until END_OBJECT,
     * where the parser is left. This expects a flat object of plain values, and for duplicate keys
     * the last one wins.
     */
    public final static HashMap<String, String> parsePlainObject(final JsonParser jp) throws IOException {
        final HashMap<String, String> result = new HashMap<String, String>();
        if (jp == null) {
            throw new IOException("IOException occurred");
        }
        ensureCurrentToken(jp, JsonToken.START_OBJECT);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            final String fieldName = jp.getCurrentName();
            jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
            ensureCurrentTokenNot(jp, JsonToken.VALUE_EMBEDDED_OBJECT);
            final String fieldValue = jp.getText();
            result.put(fieldName, fieldValue);
        }
        return result;
    }

    /**
     * Used only by toDate, for example, giving text such as 03/15/2021 14:05 in the default time
     * zone.
     */
    private final static SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("MM/dd/yyyy HH:mm");

    /**
     * Returns 0 when the text is null or empty or when FeedFetcher cannot parse it into a Date.
     */
    public final static long dateFromString(final JsonParser jp) throws JsonParseException, IOException {
        long timestamp = 0;
        final String date = getString(jp);
        if (!DataUtils.isEmpty(date)) {
            Date d = FeedFetcher.dateFromString(date);
            if (d != null) {
                timestamp = d.getTime();
            }
        }
        return timestamp;
    }

    /**
     * Gives null for JSON null; other tokens return their text, so a number 5 gives "5".
     */
    public final static String getString(final JsonParser jp) throws JsonParseException, IOException {
        String value = null;
        if (jp == null) {
            throw new JsonParseException("Unexpected token, expected", null); // no location information available
        }

        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            value = jp.getText();
        }
        if (DataUtils.notEmpty(value)) {
            // Only trailing spaces are removed: "abc  " becomes "abc", while leading spaces and
            // tabs are kept.
            value = value.replaceAll(" +$", ""); // strip trailing spaces
        }
        return value;
    }

    public final static int getInt(final JsonParser jp) throws JsonParseException, IOException {
        return getInt(jp, 0);
    }

    /**
     * JSON null and token types other than string and integer return defaultValue, and an empty
     * string returns -1, not the default. For example "42" gives 42. A non-numeric string throws
     * NumberFormatException to the caller.
     */
    public final static int getInt(final JsonParser jp, final int defaultValue) throws JsonParseException, IOException {
        int value = defaultValue;
        if (jp == null) {
            throw new JsonParseException("Unexpected token, expected", null); // no location information available
        }
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                final String text = jp.getText();
                if (DataUtils.notEmpty(text)) {
                    value = Integer.parseInt(text);
                }
                else {
                    value = -1;
                }
            }
            else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                value = jp.getIntValue();
            }
        }
        return value;
    }

    /**
     * JSON null, an empty string and other token types give 0. A non-numeric string throws
     * NumberFormatException.
     */
    public final static long getLong(final JsonParser jp) throws JsonParseException, IOException {
        long value = 0;
        if (jp == null) {
            throw new JsonParseException("Unexpected token, expected", null); // no location information available
        }
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                final String text = jp.getText();
                if (DataUtils.notEmpty(text)) {
                    value = Long.parseLong(text);
                }
            }
            else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_INT) {
                value = jp.getLongValue();
            }
        }
        return value;
    }

    /**
     * Only numeric strings and floating-point number tokens are read. A string that fails to
     * parse, such as "abc", falls back to 0 because the exception is swallowed.
     */
    public final static float getFloat(final JsonParser jp) throws JsonParseException, IOException {
        float value = 0;
        if (jp == null) {
            throw new JsonParseException("Unexpected token, expected", null); // no location information available
        }
        if (jp.getCurrentToken() != JsonToken.VALUE_NULL) {
            if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
                final String text = jp.getText();
                if (DataUtils.notEmpty(text)) {
                    try {
                        value = Float.parseFloat(jp.getText());
                    }
                    catch (Exception e) {
                    }
                }
            }
            else if (jp.getCurrentToken() == JsonToken.VALUE_NUMBER_FLOAT) {
                value = jp.getFloatValue();
            }
        }
        return value;
    }

    /**
     * Throws unless the current token is exactly the expected one, and the message names both the
     * expected and the actual token.
     */
    public final static void ensureCurrentToken(final JsonParser jp, final JsonToken asssumedToken) 
            throws JsonParseException {
        
        if (jp == null) {
            throw new JsonParseException("Unexpected token, expected", null); // no location information available
        }
        if (jp.getCurrentToken() != asssumedToken) {
            throw new JsonParseException("Unexpected token, expected " + asssumedToken 
                    + " got " + jp.getCurrentToken(), jp.getCurrentLocation());
        }
    }
    
    /**
     * This is the reverse check: it throws only when the current token is the given one.
     */
    public final static void ensureCurrentTokenNot(final JsonParser jp, final JsonToken asssumedToken) 
        throws JsonParseException {
        
        if (jp == null) {
            throw new JsonParseException("Unexpected token, expected", null); // no location information available
        }
        if (jp.getCurrentToken() == asssumedToken) {
            throw new JsonParseException("Unexpected token, expected " + asssumedToken 
                    + " got " + jp.getCurrentToken(), jp.getCurrentLocation());
        }
    }

    public final static String toDate(final long timestamp) {
        final Date date = new Date(timestamp);
        return DATE_FORMATTER.format(date);
    }

    /**
     * Like dateFromString, but any exception is caught, including the one raised when FeedFetcher
     * returns no Date, so any failure gives 0.
     */
    public final static long getTimestamp(final JsonParser jp) throws JsonParseException, IOException {
        if (jp == null) {
            throw new JsonParseException("Unexpected token, expected", null); // no location information available
        }
        final String date = getString(jp);
        if (date != null && date.length() > 0) {
            try {
                final Date ddate = FeedFetcher.dateFromString(date);
                return ddate.getTime();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The value comes back boxed as an Integer. A string "true" or "1", in any case, gives 1.
     * Every other input, including JSON null and "false", ends as 0.
     */
    public static Object getBooleanInt(final JsonParser jp) throws JsonParseException, IOException {
        int value = 0;
        if (jp == null) {
            throw new JsonParseException("Unexpected token, expected", null);
        }
        if (jp.getCurrentToken() == JsonToken.VALUE_NULL) {
            // nothing to do here
        }
        else if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
            final String text = jp.getText();
            if ("true".equalsIgnoreCase(text)) {
                return 1;
            }
            else if ("1".equalsIgnoreCase(text)) {
                return 1;
            }
            else if ("false".equalsIgnoreCase(text)) {
                return 0;
            }
            try {
                getInt(jp);
            }
            catch (NumberFormatException e) {
            }
        }
        return value;
    }
}
