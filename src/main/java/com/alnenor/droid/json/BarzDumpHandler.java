/*
 * Reads a JSON dump from a network result and checks its leading cached_at value against the last
 * dump time stored in the settings. Only when the two differ does it parse the manifests,
 * locations, features, events and deals, insert them into the database, and then record the new
 * dump time and a local success time. work() is the entry point. Parse and runtime errors are
 * printed and swallowed, so a failed dump leaves the stored time unchanged and the next run tries
 * again.
 */
package com.alnenor.droid.json;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzDeal;
import com.alnenor.droid.data.BarzEvent;
import com.alnenor.droid.data.BarzFeature;
import com.alnenor.droid.data.BarzLocation;
import com.alnenor.droid.data.BarzManifest;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;
import com.alnenor.droid.util.N;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BarzDumpHandler {
    private N.NetworkResult mResult;
    private String mLastDump;

    /**
     * The last dump time is read once here, so a handler built before another dump is stored
     * compares against the older value.
     */
    public BarzDumpHandler(N.NetworkResult res) {
        mResult = res;
        mLastDump = DataUtils.ensureNotNull(BarzSettings.INSTANCE.getLastDumpTime(BarzApp.INSTANCE
        ));
    }

    /**
     * Nothing happens when the result has no data. Exceptions do not reach the caller.
     */
    public void work() {
        if (mResult.hasResult()) {
            try {
                parseJson();
            }
            catch (JsonParseException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    private void parseJson() throws JsonParseException, IOException, RuntimeException {
        JsonParser jp = new JsonFactory().createJsonParser(mResult.inputStream);
        if (jp != null) {
            jp.nextToken(); // first object: START object
            JacksonHelper.ensureCurrentToken(jp, JsonToken.START_OBJECT);

            // 1. Get cached at
            jp.nextToken();
            String fieldName = jp.getCurrentName();
            // cached_at must be the very first field of the outer object. The name match ignores
            // case.
            if (!"cached_at".equalsIgnoreCase(fieldName)) {
                throw new RuntimeException("\"cached_at\" missing or not first token");
            }
            jp.nextToken();
            String cachedAt = jp.getText();
            L.p("Cached At: " + cachedAt);

            // 2. Check if we need this
            if (DataUtils.neitherIsEmpty(cachedAt, mLastDump) && mLastDump.equalsIgnoreCase(cachedAt)) {
                L.p("No need to refetch data, because [" + cachedAt + "] == [" + mLastDump + "]");
            }
            else {
                // We need to re-fetch.
                L.p("Fetching data, because [" + cachedAt + "] != [" + mLastDump + "]");
                handleData(jp);
                // The time is saved only after handleData returns normally, so an exception thrown
                // during parsing keeps the old value.
                BarzSettings.setLastDumpTime(BarzApp.INSTANCE, cachedAt);

                Calendar cal = Calendar.getInstance();
                // The success time is the device's local clock, formatted on its own and separate
                // from the server's cached_at.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = cal.getTime();
                String Dtime = fmt.format(date);
                BarzSettings.setLastDumpSuccessTime(BarzApp.INSTANCE, Dtime);


            }
        }
    }

    private void handleData(final JsonParser jp) throws JsonParseException, IOException {
        long startParsing = System.currentTimeMillis();
        // This moves from the cached_at value to the next field name, which is the state the loop
        // below expects.
        jp.nextToken();
        
        List<BarzManifest> manifests = J.newArrayList();
        List<BarzLocation> locations = J.newArrayList();
        List<BarzFeature> features = J.newArrayList();
        List<BarzEvent> events = J.newArrayList();
        List<BarzDeal> deals = J.newArrayList();
        
        // Each pass starts on a field name, and nextToken moves to its value for a handler to
        // read. The nextToken at the bottom then steps to the next field name or to the outer
        // END_OBJECT, which ends the loop. For this to work, each handler must leave the parser on
        // the last token of its value.
        while (jp.getCurrentToken() == JsonToken.FIELD_NAME && jp.nextToken() != null) { // Stops at END OBJECT of result outer object.
            String fieldName = jp.getCurrentName();
            if ("manifests".equals(fieldName)) {
                manifests.addAll(BarzHandler.handleManifests(jp));
            }
            else if ("locations".equals(fieldName)) {
                locations.addAll(BarzHandler.handleLocations(jp));
            }
            else if ("features".equals(fieldName)) {
                features.addAll(BarzHandler.handleFeatures(jp));
            }
            else if ("events".equals(fieldName)) {
                events.addAll(BarzHandler.handleEvents(jp));
            }
            else if ("deals".equals(fieldName)) {
                deals.addAll(BarzHandler.handleDeals(jp));
            }
            else if ("tags".equals(fieldName)) {
                // Tags are ignored.
            }
            jp.nextToken();
        }
        
        long endParsing = System.currentTimeMillis();
        long start = System.currentTimeMillis();
        
        // The inserts run only after the whole dump has parsed, so a parse error inserts nothing
        // at all.
        BarzApp.INSTANCE.getDB().insertManifests(manifests);
        BarzApp.INSTANCE.getDB().insertLocations(locations);
        BarzApp.INSTANCE.getDB().insertFeatures(features);
        BarzApp.INSTANCE.getDB().insertEvents(events);
        BarzApp.INSTANCE.getDB().insertDeals(deals);
        
        long end = System.currentTimeMillis();
        L.p("Parsed M/L/F/E/D: %d, %d, %d, %d, %d [in %d ms]. Inserted in %d ms.",
            manifests.size(), locations.size(), features.size(), events.size(), deals.size(), endParsing - startParsing, end - start);
    }

}
