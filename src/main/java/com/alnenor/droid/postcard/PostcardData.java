/*
 * Singleton index of the postcard assets, built once by sorting the file names under "postcard" by
 * prefix into textures, stamps, cancellations and per-page stock image lists. It also keeps a
 * cursor per page into the texture and stamp lists, so that nextBackground and nextStamp cycle
 * through them. A page with no cursor of its own shares the one stored under DEFAULT_PAGE. Cursors
 * start at -1, meaning nothing has been shown yet, and resetIndexes sets them all back to that
 * value.
 */
package com.alnenor.droid.postcard;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public enum PostcardData {

    INSTANCE;

    /**
     * Key of the shared cursor. It appears only in the texture and stamp index maps, never in
     * pages, so it is never offered as a stock page.
     */
    private static final String DEFAULT_PAGE = "default_page_index";

    public List<String> textures = J.newArrayList();
    public List<String> stamps = J.newArrayList();
    public List<String> cancellations = J.newArrayList();
    /**
     * Page name to its stock image file names, in asset listing order.
     */
    public Map<String, List<String>> pages = J.newLinkedHashMap();
    public Map<String, Integer> textureIndexes = J.newLinkedHashMap();
    public Map<String, Integer> stampIndexes = J.newLinkedHashMap();
    public Map<String, Integer> cancellationIndexes = J.newLinkedHashMap();
    public Map<String, Integer> pageIndexes = J.newLinkedHashMap();

    /**
     * Runs on first access to INSTANCE; an IOException while listing leaves every list empty.
     */
    PostcardData() {
        try {
            String[] files = BarzApp.INSTANCE.getAssets().list("postcard");
            if (L.debug) {
                L.p("Loading Postcard Data... ");
            }

            textureIndexes.put(DEFAULT_PAGE, -1);
            stampIndexes.put(DEFAULT_PAGE, -1);

            for (String file : files) {
                if (file != null) {
                    // The order of the tests matters: "StampCancellation..." starts with "Stamp"
                    // but contains "ancellation", so the stamp branch rejects it and the next
                    // branch takes it.
                    if (file.startsWith("postcardtexture")) {
                        textures.add(file);
                    } else if (!file.contains("ancellation") && ((file.startsWith("stamp") || file.startsWith("Stamp")))) {
                        stamps.add(file);
                    } else if (file.startsWith("StampCancellation")) {
                        cancellations.add(file);
                    } else if (file.startsWith("stockImgPage ")) {
                        // Removes the prefix and the last five characters, so "stockImgPage
                        // Home1.png" gives the page "Home". Files that differ only in the
                        // character before a four-letter extension therefore group under one page.
                        String page = file.substring("stockImgPage ".length(), file.length() - 5);
                        L.p("Putting page: " + page);
                        List<String> list = pages.get(page);
                        // A page's four cursors are created along with its first file.
                        if (list == null) {
                            list = J.newArrayList();
                            pages.put(page, list);
                            textureIndexes.put(page, -1);
                            stampIndexes.put(page, -1);
                            cancellationIndexes.put(page, -1);
                            pageIndexes.put(page, -1);
                        }
                        list.add(file);
                    }
                }
            }

            L.p("Total textures: " + textures.size());
            L.p("Total stamps: " + stamps.size());
            L.p("Total cancellations: " + cancellations.size());
            L.p("Total pages: " + pages.size());
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void resetIndexes() {
        resetIndexes(textureIndexes);
        resetIndexes(stampIndexes);
        resetIndexes(cancellationIndexes);
        resetIndexes(pageIndexes);
    }

    private void resetIndexes(Map<String, Integer> map) {
        // Rebuilds the map rather than editing it while iterating; every key, DEFAULT_PAGE
        // included, is kept and set to -1.
        Map<String, Integer> newMap = J.newLinkedHashMap();
        Iterator<Map.Entry<String, Integer>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Integer> next = iterator.next();
            newMap.put(next.getKey(), -1);
        }
        map.clear();
        map.putAll(newMap);
    }

    /**
     * Steps the cursor forward and wraps: from -1 the result is index 0, and with 3 textures and
     * cursor 2 it is 0 again. With incrementCounter false this only previews the next texture and
     * leaves the cursor alone.
     */
    public String nextBackground(String page, boolean incrementCounter) {
        if (textureIndexes.get(page) == null) {
            page = DEFAULT_PAGE;
        }

        int next = textureIndexes.get(page);
        next++;
        if (next >= textures.size()) {
            next = 0;
        }

        if (incrementCounter) {
            textureIndexes.put(page, next);
        }

        return textures.get(next);
    }

    /**
     * Works like nextBackground, but over the stamp list and stamp cursors.
     */
    public String nextStamp(String page, boolean incrementCounter) {
        if (stampIndexes.get(page) == null) {
            page = DEFAULT_PAGE;
        }

        int next = stampIndexes.get(page);
        next++;
        if (next >= stamps.size()) {
            next = 0;
        }

        if (incrementCounter) {
            stampIndexes.put(page, next);
        }

        return stamps.get(next);
    }

    /**
     * Returns the empty string when there are no cancellation assets.
     */
    public String getCancellationImage() {
        return this.cancellations != null && !this.cancellations.isEmpty() ? this.cancellations.get(0) /* Pages are ignored for cancellations. */ : "";
    }

    /**
     * -1 means no texture has been taken yet for this page or its fallback.
     */
    public int getCurrentBackgroundIndex(String page) {
        if (textureIndexes.get(page) == null) {
            page = DEFAULT_PAGE;
        }

        int current = textureIndexes.get(page);

        return current;
    }

    public int getCurrentStampIndex(String page) {
        if (stampIndexes.get(page) == null) {
            page = DEFAULT_PAGE;
        }

        int current = stampIndexes.get(page);

        return current;
    }

    /**
     * Writes under the given page even if it had no cursors before, so later lookups for that page
     * stop falling back to DEFAULT_PAGE.
     */
    public void setIndexes(String page, int textIndex, int stampIndex) {
        textureIndexes.put(page, textIndex);
        stampIndexes.put(page, stampIndex);
    }
}
