/*
 * Downloads one or more RSS, Atom or MRSS feeds, turns them into SimpleFeedItem lists, merges and
 * orders them, and posts the result to a HandlerMessenger. run handles each URL in turn: it reads
 * the stream, flattens the text and picks a parser class by whether the document starts at an
 * <rss> root. When parsing fails it falls back to MRSS and then ManualParser. dateFromString tries
 * a fixed list of patterns and is also used by FeedAdapter; the sort keeps parsed dates on the
 * items so display does not parse them again.
 */
package com.alnenor.droid.feedreader;

import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerMessenger;
import com.alnenor.droid.rest.RestMethod;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.IOUtils;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

public class FeedFetcher extends RestMethod {

    /**
     * Filled from the constructor's list, so later changes to the caller's list do not affect a
     * run.
     */
    private List<String> mRssUrls = J.newArrayList();
    private String mFeedContent;
    private HandlerMessenger mMessage;
    // Date formats seen in RSS, Atom and other feeds, tried in order.
    private static SimpleDateFormat[] formats = {
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:sszzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US),

            new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ss.SSS'Z'", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ss.SSSZ", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ss.SSS", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ssZ", Locale.US),
            new SimpleDateFormat("MM/dd/yyyy'T'HH:mm:ss", Locale.US),

            new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US),
            new SimpleDateFormat("yyyyMMdd", Locale.US),
            new SimpleDateFormat("yyyy-MM-dd", Locale.US),

            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm zzz", Locale.US),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss", Locale.US),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.US),
            new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:SS", Locale.US),
            new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm zzz", Locale.US),
            new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:SS", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm zzz", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss", Locale.US),
            new SimpleDateFormat("EEE, d-MMM-yyyy HH:mm:ss z", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US),
            new SimpleDateFormat("d MMM yyyy HH:mm:ss zzz", Locale.US),
            //no seconds
            new SimpleDateFormat("d MMM yyyy HH:mm zzz", Locale.US),
            new SimpleDateFormat("d MMM yyyy HH:mm:ss", Locale.US),
            new SimpleDateFormat("d MMM yyyy HH:mm", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ssZ", Locale.US),  // nonstandard
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss'Z'", Locale.US),  // nonstandard
            new SimpleDateFormat("EEEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yy HH:mm:ss zzz", Locale.US),

            new SimpleDateFormat("EEEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss zzz", Locale.US),
            new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss 'GMT'", Locale.US),  // nonstandard
    };

    /**
     * Returns the current time for a null or empty string, the first successful parse otherwise,
     * and null when no pattern matches. A trailing Z is rewritten as an offset, e.g.
     * "...T03:04:05Z" becomes "...T03:04:05-00:00". Each shared format is set to UTC before its
     * attempt, so strings with no zone are read as UTC. Order matters:
     * SimpleDateFormat.parse(String) accepts a match on the leading part of the text, so an
     * earlier, shorter pattern can win over a later, fuller one.
     */
    public static Date dateFromString(String str) {
        Date result;
        // empty string?  our date is now
        if (!DataUtils.isEmpty(str)) {
            if (str.endsWith("Z")) {
                // convert to a time zone format for SimpleDateFormat
                str = str.replace("Z", "-00:00");
            }
            for (SimpleDateFormat sdf : formats) {
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                try {
                    return sdf.parse(str);
                } catch (ParseException ignored) {
                }
            }
            return null;
        } else {
            result = Calendar.getInstance().getTime();
            return result;
        }
    }

    /**
     * A null urls list gives a run with no fetches that still posts an empty list.
     */
    public FeedFetcher(List<String> urls, String feedContent, HandlerMessenger message) {
        if (urls != null) {
            mRssUrls.addAll(urls);
        }
        mFeedContent = feedContent;
        mMessage = message;
    }

    @Override
    public void run() {
        List<SimpleFeedItem> result = J.newArrayList();

        L.p("Fetching from " + mRssUrls.size() + " RSS feeds");
        for (String rssUrl : mRssUrls) {

            InputStream is = null;
            String feedStr = "";

            String url = rssUrl;
            // A "rss:::" marker (six characters) is stripped before fetching, e.g. "rss:::feed"
            // becomes "feed"; the stripped form is what items record as their feed URL.
            if (rssUrl.startsWith("rss:::")) {
                url = rssUrl.substring(6);
            }

            L.p("Fetching url: "  + url + "(raw: " + rssUrl+")");

            is = getIsFromUrl(url);
            FeedRoot root = null;
            // When no stream comes back, root stays null and this URL adds no items.
            if (is != null) {
                Serializer serializer = new Persister();

                try {
                    // A read failure is only logged and leaves feedStr empty, which routes to the
                    // Atom parser and its fallbacks.
                    feedStr = IOUtils.toString(is, "UTF-8");
                } catch (IOException e2) {
                    e2.printStackTrace();
                }

                // flatten the feed to a single line and strip everything before the <rss> root
                feedStr = feedStr.replace("\n", "").replace("\r", "");
                // Flattening comes first because "." in the regex does not match line breaks; the
                // pattern then removes the XML declaration and everything after it up to the <rss
                // tag.
                feedStr = feedStr.replaceFirst("^<\\?xml.*\\?>.*<rss", "<rss");

                Class<? extends FeedRoot> clazz = null;
                // Anything that does not start with <rss after that cleanup, including an empty
                // body, is treated as Atom.
                if (DataUtils.isEmpty(feedStr) || !feedStr.startsWith("<rss")) {
                    clazz = SimpleAtom.class;
                } else {
                    clazz = SimpleRss.class;
                }

                try {
                    InputStream isFeed = new ByteArrayInputStream(feedStr.getBytes("UTF-8"));
                    // The false argument reads in non-strict mode, so elements with no mapping in
                    // the class are ignored rather than failing the read.
                    root = serializer.read(clazz, isFeed, false);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // fall back to MRSS
                    try {
                        InputStream isFeed = new ByteArrayInputStream(feedStr.getBytes("UTF-8"));
                        // Each fallback reads feedStr from a fresh stream because the earlier one
                        // has been consumed.
                        root = serializer.read(SimpleMrss.class, isFeed, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // last resort: parse by hand
                        root = ManualParser.parse(feedStr);
                    }
                }
            }
            if (root != null) {
                List<SimpleFeedItem> items = root.getItems();

                for (SimpleFeedItem item : items) {
                    item.setFeedUrl(url);
                    // Items with no link, event link or description are dropped; every item, kept
                    // or not, is first tagged with its source URL.
                    if (DataUtils.isNotEmpty(item.getLink()) ||
                            DataUtils.isNotEmpty(item.getEventLink()) ||
                            DataUtils.isNotEmpty(item.getDescription())) {
                        result.add(item);
                    } else {
                        continue;
                    }
                }
            }
            // Closing sits in its own try, so any failure here, including when no stream was
            // opened, does not stop the remaining URLs.
            try {
                is.close();
            } catch (Exception ignored) {
            }
        }

        // Orders by publication date, newest first before the reverse below. An item with an empty
        // pubDate, or one whose date cannot be parsed, compares lower than a dated item and sorts
        // ahead of it here; two such items are equal. Parsed dates are stored back with setDate,
        // so each string is parsed at most once across comparisons and later display.
        Comparator<SimpleFeedItem> comp = new Comparator<SimpleFeedItem>() {
            @Override
            public int compare(SimpleFeedItem simpleFeedItem, SimpleFeedItem simpleFeedItem1) {
                int result = 0;

                String date1 = simpleFeedItem.getPubDate();
                String date2 = simpleFeedItem1.getPubDate();

                if (DataUtils.isEmpty(date1) && DataUtils.isEmpty(date2)) {
                    return 0;
                } else if (DataUtils.isEmpty(date1)) {
                    return -1;
                } else if (DataUtils.isEmpty(date2)) {
                    return 1;
                } else {
                    Date thisDate;
                    Date otherDate;

                    thisDate = Calendar.getInstance().getTime();
                    otherDate = thisDate;
                    thisDate = null;
                    otherDate = null;

                    if (simpleFeedItem.getDate() != null) {
                        thisDate = simpleFeedItem.getDate();
                    } else {
                        // though date1 must not be empty.
                        if (DataUtils.notEmpty(date1)) {
                            Date dateFromString = dateFromString(date1);

                            if (dateFromString != null) {
                                thisDate = dateFromString;
                                simpleFeedItem.setDate(thisDate);
                            }
                        }
                    }

                    if (simpleFeedItem1.getDate() != null) {
                        otherDate = simpleFeedItem1.getDate();
                    } else {
                        if (DataUtils.notEmpty(date2)) {
                            Date dateFromString = dateFromString(date2);
                            if (dateFromString != null) {
                                otherDate = dateFromString;
                                simpleFeedItem1.setDate(otherDate);
                            }
                        }

                    }

                    if (thisDate == null && otherDate == null) {
                    } else if (thisDate == null) {
                        return -1;
                    } else if (otherDate == null) {
                        return 1;
                    } else {
                        // Negated so a later date compares lower, e.g. a newer item gets a
                        // negative result against an older one and sorts first.
                        result = thisDate.compareTo(otherDate);
                        result = -result;
                    }
                }
                return result;
            }
        };

        // The sort puts undated items first and then dated items from newest to oldest, so the
        // reverse leaves the final list running from the oldest dated item to the newest, with
        // undated and unparseable items at the end.
        Collections.sort(result, comp);
        Collections.reverse(result);
        L.p("Just sorted the Feed collection.");
        // The finished list is delivered through the messenger given to the constructor.
        mMessage.sendResult(result, 100);
    }
}
