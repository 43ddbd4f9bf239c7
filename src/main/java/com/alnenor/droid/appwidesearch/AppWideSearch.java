/*
 * Runs an app-wide search over locally stored data and posts the outcome to an Android Handler.
 * SearchBuilder gathers the handler, the caller and the search settings, and execute builds an
 * AppWideSearch that keeps that builder and starts it through RestMethod. run then dispatches on
 * the builder's type. OFFLINE_PAGE_TAGS posts all category names as one comma-separated string
 * with message code 100. OFFLINE_PAGE_SEARCH records the query in search history, matches every
 * BestOfDB node against the tags and posts the matching list with code 200. Further helpers match
 * places by phrase and tags and collect tag lists from database cursors, for either the best-of or
 * the tour-guide data chosen by BarzSettings.
 */
package com.alnenor.droid.appwidesearch;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import com.alnenor.droid.app.BarzApp;
import com.alnenor.droid.data.BarzCollection;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzFactory;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.BestOfDB;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DBUtils;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.data.HandlerResult;
import com.alnenor.droid.data.Interfaces;
import com.alnenor.droid.rest.RestMethod;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.util.J;
import com.alnenor.droid.util.L;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Its constructor is private, so instances come only from SearchBuilder, and run reads every
 * setting from that builder.
 */
public class AppWideSearch extends RestMethod {

    /**
     * Picks the work run performs. A builder left without a type makes the switch in run throw
     * NullPointerException, as Java does when switching on a null enum.
     */
    public enum SearchType {
        OFFLINE_PAGE_TAGS, OFFLINE_PAGE_SEARCH
    }

    /**
     * The handler, context and caller are given up front. Every other field stays null, or -1 for
     * packageId, until its setter runs, and each setter returns this so calls can be chained.
     */
    public static class SearchBuilder {
        String query;
        String tags;
        String dbTags;
        String page;
        Handler handler;
        /**
         * -1 stands for no package; hasPackageId counts any value from 0 up as set.
         */
        long packageId = -1;
        RestStatic.BarzDataType dataType;
        Object caller;
        SearchType type;
        DB.StateType state;
        Context context;

        public SearchBuilder(Handler handler, Context context, Object caller) {
            this.handler = handler;
            this.caller = caller;
            this.context = context;
        }

        public SearchBuilder setPackageId(long id) {
            this.packageId = id;
            return this;
        }

        public SearchBuilder setPage(String page) {
            this.page = page;
            return this;
        }

        /**
         * Tags are one comma-separated string; the matching code lowercases it and splits on
         * commas, treating ", " the same as ",".
         */
        public SearchBuilder setTags(String tags) {
            this.tags = tags;
            return this;
        }

        public SearchBuilder setDBTags(String dbTags) {
            this.dbTags = dbTags;
            return this;
        }

        public SearchBuilder setType(SearchType type) {
            this.type = type;
            return this;
        }

        public SearchBuilder setDataType(RestStatic.BarzDataType dataType) {
            this.dataType = dataType;
            return this;
        }

        /**
         * In the node search that run performs, the query is only written to search history;
         * matching uses the tags alone.
         */
        public SearchBuilder setQuery(String query) {
            this.query = query;
            return this;
        }

        public SearchBuilder setState(DB.StateType state) {
            this.state = state;
            return this;
        }

        public boolean hasPackageId() {
            return this.packageId > -1;
        }

        /**
         * Build and execute this search using the settings provided.
         */
        public AppWideSearch execute() {
            // build creates the search without starting it; execute also calls the inherited start
            // and returns the started search.
            AppWideSearch search = build();
            search.start();
            return search;
        }

        public AppWideSearch build() {
            AppWideSearch search = new AppWideSearch(this);
            return search;
        }

    }

    private SearchBuilder mBuilder;

    /**
     * Stores the builder itself rather than a copy, so setter calls made after build change what
     * run later reads.
     */
    private AppWideSearch(SearchBuilder builder) {
        mBuilder = builder;
    }

    /**
     * Wraps the tag string together with the caller and sends it to the builder's handler with
     * code 100, distinct from the code 200 used for search results.
     */
    private void publishTagResult(String tags) {
        Message.obtain(mBuilder.handler, 100, HandlerResult.make(mBuilder.caller, tags)).sendToTarget();
    }

    /**
     * Turns every downloaded row of one data type into places through BarzFactory, then closes the
     * cursor before returning the list.
     */
    private List<Interfaces.BarzPlace> placesFromCursor(RestStatic.BarzDataType type, DB.StateType state) {
        Cursor c = BarzApp.INSTANCE.getDB().getGenericCusor(DB.StateType.DOWNLOAD, type);
        L.p("Cursor: " + c + (c == null ? " is null" : c.getCount()));
        List<Interfaces.BarzPlace> places = BarzFactory.placesFromCursor(c, type);
        DBUtils.closeCursor(c);
        return places;
    }

    /**
     * Loads all downloaded places of the type, then keeps only those that pass matches with the
     * builder's query and tags.
     */
    private List<Interfaces.BarzPlace> search(RestStatic.BarzDataType type, DB.StateType state) {
        List<Interfaces.BarzPlace> places = placesFromCursor(type, state);
        L.p("Got places: " + places.size());
        return search(places);
    }

    private List<Interfaces.BarzPlace> search(List<? extends Interfaces.BarzPlace> places) {
        List<Interfaces.BarzPlace> matches = searchList(places);
        return matches;
    }

    private void publishResult(BarzCollection col) {
        L.p("Collection contains: " + col.getCount());
        Message.obtain(mBuilder.handler, 200, HandlerResult.make(mBuilder.caller, col)).sendToTarget();
    }

    /**
     * Keeps input order; null or empty input gives a new empty list, never null.
     */
    private List<Interfaces.BarzPlace> searchList(List<? extends Interfaces.BarzPlace> places) {
        List<Interfaces.BarzPlace> matches = J.newArrayList();
        if (places == null || places.isEmpty())
            return matches;

        for (Interfaces.BarzPlace place : places) {
            if (matches(place, mBuilder.tags, mBuilder.query)) {
                matches.add(place);
            }
        }
        L.p("Got matches: " + matches.size());
        return matches;
    }

    /**
     * The phrase test is a case-insensitive substring check against name, then description, then
     * address, each tried only when the earlier ones failed, and last an exact comparison with one
     * of the place's own tags. A null phrase becomes empty, so any place with a non-null name
     * passes the phrase test.
     */
    private boolean matches(Interfaces.BarzPlace place, String tags, String phrase) {

        if (place == null)
            return false;

        if (DataUtils.isEmpty(phrase)) {
        }

        boolean matches = true;

        if (DataUtils.isEmpty(tags))
            matches = true;

        String name = place.getName();
        String desc = place.getDescription();
        if (desc == null) {
            desc = "";
        } else {
            DataUtils.stripHtml(desc);
        }
        String address = place.getAddress();
        phrase = (phrase == null) ? "" : phrase;

        boolean namePhrase = name != null && name.toLowerCase().contains(phrase.toLowerCase());
        boolean descPhrase = !namePhrase && (desc != null && desc.toLowerCase().contains(phrase.toLowerCase()));
        boolean addressPhrase = !namePhrase && !descPhrase && (address != null && address.toLowerCase().contains(phrase.toLowerCase()));
        boolean tagPhrase = false;
        // Example: phrase "Live Music" and place tags "live%20music, food" become ["live music",
        // "food"], so the first entry equals the lowercased phrase and tagPhrase turns true.
        if (!namePhrase && !descPhrase && !addressPhrase) {
            String tgs = place.getTags() == null ? "" : place.getTags();
            if (DataUtils.notEmpty(tgs)) {
                String[] pts = tgs.replace("%20", " ").replace(", ", ",").toLowerCase().split(",");
                for (String pt : pts) {
                    if (pt.equals(phrase.toLowerCase())) {
                        tagPhrase = true;
                        break;
                    }
                }
            }
        }
        boolean phraseMatches = namePhrase || descPhrase || addressPhrase || tagPhrase;

        // With tags given, the place must carry at least one of them as a whole tag. Example: tags
        // "Bar, Food" give ["bar", "food"] and place tags "Food, Music" give ["food", "music"], so
        // "food" matches. A tag "foo" fails, because it passes the substring check on the whole
        // string but equals no entry.
        if (DataUtils.notEmpty(tags)) {
            String t = tags.toLowerCase();
            String[] ts = t.replace(", ", ",").split(",");
            boolean containsTag = false;
            String gt = (place.getTags() == null) ? "" : place.getTags();
            String gts = gt.toLowerCase();
            String[] pts = gts.replace(", ", ",").split(",");
            for (String tag : ts) {
                // The substring check on the whole tag string only decides whether the exact
                // per-entry comparison below is run.
                if (gts.contains(tag)) {
                    for (String pt : pts) {
                        if (pt != null && pt.equals(tag)) {
                            containsTag = true;
                            break;
                        }
                    }
                }
            }
            matches = containsTag;
        }

        // In both modes the result needs the phrase test and the tag test to pass together.
        if (BarzSettings.INSTANCE.isBestOf()) {
            matches = phraseMatches && matches;
        } else {
            matches = phraseMatches && matches;
        }

        return matches;

    }

    /**
     * Appends matching downloaded places of seven data types in the order manifest, game, team,
     * location, event, deal, feature. Most types are added only when the list holds no equal place
     * yet, but events and deals are appended without that check.
     */
    private void searchTourGuide(List<Interfaces.BarzPlace> matches) {

        List<Interfaces.BarzPlace> m = search(RestStatic.BarzDataType.MANIFEST, DB.StateType.DOWNLOAD);
        for (Interfaces.BarzPlace place : m) {
            if (!matches.contains(place))
                matches.add(place);
        }

        List<Interfaces.BarzPlace> n = search(RestStatic.BarzDataType.GAME, DB.StateType.DOWNLOAD);
        for (Interfaces.BarzPlace place : n) {
            if (!matches.contains(place))
                matches.add(place);
        }

        List<Interfaces.BarzPlace> o = search(RestStatic.BarzDataType.TEAM, DB.StateType.DOWNLOAD);
        for (Interfaces.BarzPlace place : o) {
            if (!matches.contains(place))
                matches.add(place);
        }

        List<Interfaces.BarzPlace> l = search(RestStatic.BarzDataType.LOCATION, DB.StateType.DOWNLOAD);
        for (Interfaces.BarzPlace place : l) {
            if (!matches.contains(place))
                matches.add(place);
        }

        List<Interfaces.BarzPlace> e = search(RestStatic.BarzDataType.EVENT, DB.StateType.DOWNLOAD);
        for (Interfaces.BarzPlace place : e) {
            matches.add(place);
        }

        List<Interfaces.BarzPlace> d = search(RestStatic.BarzDataType.DEAL, DB.StateType.DOWNLOAD);
        for (Interfaces.BarzPlace place : d) {
            matches.add(place);
        }

        List<Interfaces.BarzPlace> f = search(RestStatic.BarzDataType.FEATURE, DB.StateType.DOWNLOAD);
        for (Interfaces.BarzPlace place : f) {
            if (!matches.contains(place))
                matches.add(place);
        }
    }

    /**
     * Every token must occur somewhere in the lowercased string; order and word boundaries don't
     * matter. Tokens must already be lowercase, as getTokens makes them. Example: ["pizza", "bar"]
     * matches "Best Pizza Bar" but not "Pizza Place". An empty string or empty token list gives
     * false.
     */
    private boolean matchesString(String str, List<String> tokens) {
        if (DataUtils.isEmpty(str))
            return false;

        if (tokens == null || tokens.isEmpty())
            return false;

        str = str.toLowerCase();

        for (String token : tokens) {
            if (!str.contains(token))
                return false;
        }

        return true;
    }

    /**
     * A node matches when all tokens fall inside any single one of its title, subname, address or
     * description; tokens spread over two fields do not count. Loyalty cards also have their
     * reward description checked.
     */
    private boolean matchesSelf(BarzDrupalNode n, List<String> tokens) {
        return matchesString(n.getTitle(), tokens) || matchesString(n.getSubname(), tokens) || matchesString(n.getAddress(), tokens) || matchesString(n.getDescription(), tokens) || (n.getType() == RestStatic.BarzDataType.LOYALTYCARD && matchesString(n.getRewardDescription(), tokens));
    }

    /**
     * The node's categories arrive as one delimited string, so unlike matchesSelf the tokens may
     * be found in different categories of the same node.
     */
    private boolean matchesCategoriesNames(BarzDrupalNode n, List<String> tokens) {
        String cats = BestOfDB.INSTANCE.getCategoryRelations().getDelimtedCategoriesByNode(n);
        boolean debug = L.debug;
        return DataUtils.isEmpty(cats) ? false : matchesString(cats, tokens);
    }

    /**
     * Example: tags "Pizza, Live Music" give ["pizza", "live music"]. Only a comma followed by one
     * space is collapsed, so "a ,b" keeps the token "a " with its trailing space. No tags give an
     * empty list, which matchesString rejects.
     */
    private List<String> getTokens() {
        List<String> tokens = J.newArrayList();
        if (DataUtils.notEmpty(mBuilder.tags)) {
            tokens.addAll(Arrays.asList(mBuilder.tags.toLowerCase().replace(", ", ",").split(",")));
        }
        return tokens;
    }

    /**
     * Saves the search history, then matches every BestOfDB node against the comma-separated
     * tags, using its own text fields first and its category names second. An empty tag list
     * matches nothing, because matchesString returns false on no tokens.
     */
    private void search() {
        BarzApp.INSTANCE.getDB().insertSearchHistory(mBuilder.tags, mBuilder.query);
        List<BarzDrupalNode> nodes = BestOfDB.INSTANCE.getAllNodes();

        List<BarzDrupalNode> results = J.newArrayList();
        List<String> tokens = getTokens();
        // Category names are checked only when the node's own fields failed, so each node is added
        // at most once.
        for (BarzDrupalNode n : nodes) {
            if (matchesSelf(n, tokens)) {
                results.add(n);
            } else if (matchesCategoriesNames(n, tokens)) {
                results.add(n);
            }
        }

        // Game results get the acronym, image, colours and title of their home and visiting teams
        // copied onto them, looked up by team id. A team id with no node leaves that side's fields
        // as they were. These writes change the node objects BestOfDB returned.
        for (BarzDrupalNode result : results) {
            if (result.isGame()) {
                BarzDrupalNode home = BestOfDB.INSTANCE.getNode(result.getHomeTeamId());
                BarzDrupalNode visitor = BestOfDB.INSTANCE.getNode(result.getVisitingTeamId());
                if (home != null) {
                    result.homeAcronym = home.getAcronym();
                    result.homeImage = home.getImage();
                    result.homePrimaryColor = home.getPrimaryColor();
                    result.homeSecondaryColor = home.getSecondaryColor();
                    result.homeTeamTitle = home.getTitle();
                }
                if (visitor != null) {
                    result.visitingAcronym = visitor.getAcronym();
                    result.visitorImage = visitor.getImage();
                    result.visitingPrimaryColor = visitor.getPrimaryColor();
                    result.visitingSecondaryColor = visitor.getSecondaryColor();
                    result.visitingTeamTitle = visitor.getTitle();
                }
            }
        }

        // Posts the node list with code 200, the same code publishResult uses for collections.
        Message.obtain(mBuilder.handler, 200, HandlerResult.make(mBuilder.caller, results)).sendToTarget();
    }

    /**
     * Records the search, then gathers matches either from all best-of nominees of every type with
     * no tag filter in the query, or from the tour-guide types through searchTourGuide, depending
     * on BarzSettings. The matches are posted as one BarzCollection.
     */
    private void searchPageOffline() {

        BarzApp.INSTANCE.getDB().insertSearchHistory(mBuilder.tags, mBuilder.query);

        List<Interfaces.BarzPlace> matches = J.newArrayList();

        if (BarzSettings.INSTANCE.isBestOf()) {
            List<BarzDrupalNode> nominees = BestOfDB.INSTANCE.getNodesByTypeAndTags(RestStatic.BarzDataType.ALL, null);
            L.p("Got " + nominees.size() + " nominees.");
            List<Interfaces.BarzPlace> nomineeMatches = search(nominees);
            matches.addAll(nomineeMatches);
        } else {
            searchTourGuide(matches);
        }

        BarzCollection col = BarzCollection.make(matches);

        publishResult(col);
    }

    /**
     * Adds each distinct lowercased tag from the nominees' tags column to the list. Entries
     * already in the list count as seen, so repeats across rows are skipped. A null or empty
     * cursor adds nothing.
     */
    private void getBestOfTags(List<String> tags) {
        Cursor curNominees = BestOfDB.INSTANCE.getNomineesTagsCursor();
        if (curNominees != null && curNominees.moveToFirst()) {
            do {
                String resTags = DBUtils.getString(curNominees, "tags");
                if (DataUtils.notEmpty(resTags)) {
                    String[] split = resTags.toLowerCase().replace(", ", ",").split(",");
                    for (String s : split) {
                        if (!tags.contains(s))
                            tags.add(s);
                    }
                }
            } while (curNominees.moveToNext());
        }
        DBUtils.closeCursor(curNominees);
    }

    /**
     * Collects distinct lowercased tags from downloaded locations, events, deals, features and
     * manifests, in that order, closing each cursor before the next one is opened.
     */
    private void getTourguideTags(List<String> tags) {
        Cursor curLocations = BarzApp.INSTANCE.getDB().getGenericCusor(DB.StateType.DOWNLOAD, RestStatic.BarzDataType.LOCATION);
        if (curLocations != null && curLocations.moveToFirst()) {
            do {
                String resTags = DBUtils.getString(curLocations, "tags");
                if (DataUtils.notEmpty(resTags)) {
                    String[] split = resTags.toLowerCase().replace(", ", ",").split(",");
                    for (String s : split) {
                        if (!tags.contains(s))
                            tags.add(s);
                    }
                }
            } while (curLocations.moveToNext());
        }
        DBUtils.closeCursor(curLocations);

        Cursor curEvents = BarzApp.INSTANCE.getDB().getGenericCusor(DB.StateType.DOWNLOAD, RestStatic.BarzDataType.EVENT);
        if (curEvents != null && curEvents.moveToFirst()) {
            do {
                String resTags = DBUtils.getString(curEvents, "tags");
                if (DataUtils.notEmpty(resTags)) {
                    String[] split = resTags.toLowerCase().replace(", ", ",").split(",");
                    for (String s : split) {
                        if (!tags.contains(s))
                            tags.add(s);
                    }
                }
            } while (curEvents.moveToNext());
        }
        DBUtils.closeCursor(curEvents);

        Cursor curDeals = BarzApp.INSTANCE.getDB().getGenericCusor(DB.StateType.DOWNLOAD, RestStatic.BarzDataType.DEAL);
        if (curDeals != null && curDeals.moveToFirst()) {
            do {
                String resTags = DBUtils.getString(curDeals, "tags");
                if (DataUtils.notEmpty(resTags)) {
                    String[] split = resTags.toLowerCase().replace(", ", ",").split(",");
                    for (String s : split) {
                        if (!tags.contains(s))
                            tags.add(s);
                    }
                }
            } while (curDeals.moveToNext());
        }
        DBUtils.closeCursor(curDeals);

        Cursor curFeatures = BarzApp.INSTANCE.getDB().getGenericCusor(DB.StateType.DOWNLOAD, RestStatic.BarzDataType.FEATURE);
        if (curFeatures != null && curFeatures.moveToFirst()) {
            do {
                String resTags = DBUtils.getString(curFeatures, "tags");
                if (DataUtils.notEmpty(resTags)) {
                    String[] split = resTags.toLowerCase().replace(", ", ",").split(",");
                    for (String s : split) {
                        if (!tags.contains(s))
                            tags.add(s);
                    }
                }
            } while (curFeatures.moveToNext());
        }
        DBUtils.closeCursor(curFeatures);

        Cursor curManifest = BarzApp.INSTANCE.getDB().getGenericCusor(DB.StateType.DOWNLOAD, RestStatic.BarzDataType.MANIFEST);
        if (curManifest != null && curManifest.moveToFirst()) {
            do {
                String resTags = DBUtils.getString(curManifest, "tags");
                if (DataUtils.notEmpty(resTags)) {
                    String[] split = resTags.toLowerCase().replace(", ", ",").split(",");
                    for (String s : split) {
                        if (!tags.contains(s))
                            tags.add(s);
                    }
                }
            } while (curManifest.moveToNext());
        }
        DBUtils.closeCursor(curManifest);
    }

    /**
     * Posts every category name from BestOfDB as one comma-separated string through
     * publishTagResult.
     */
    private void getCategoriesNames() {
        String cats = BestOfDB.INSTANCE.getCommaSeparatedCategoryNames();
        L.p("Got all cats: " + cats);
        publishTagResult(cats);
    }

    /**
     * Gathers the tag set for the current mode, sorts it, joins it with ", " and posts the result
     * with code 100; an empty set posts an empty string. The elapsed time is logged only after
     * publishing.
     */
    private void getOfflinePageTags2() {
        long start = System.currentTimeMillis();
        List<String> tags = J.newArrayList();

        if (BarzSettings.INSTANCE.isBestOf()) {
            getBestOfTags(tags);
        } else {
            getTourguideTags(tags);
        }
        
        // String order is case-sensitive, but every tag collected here is already lowercase.
        Collections.sort(tags);
        StringBuilder b = new StringBuilder();
        for (String s : tags) {
            b.append(s).append(", ");
        }
        String flat = b.toString();
        flat = b.length() > 1 ? flat.substring(0, flat.length() - 1) : "";
        L.p("Got all tags: " + flat);
        publishTagResult(flat);
        L.p("Gotten tags in: " + (System.currentTimeMillis() - start) + " ms");
    }

    @Override
    public void run() {
        L.p("Searc Builder Type: " + mBuilder.type);
        // A type with no case returns without posting anything, so the handler gets no message.
        switch (mBuilder.type) {
            case OFFLINE_PAGE_TAGS: {
                getCategoriesNames();
                break;
            }
            case OFFLINE_PAGE_SEARCH: {
                search();
                break;
            }
            default:
                break;
        }
    }



}
