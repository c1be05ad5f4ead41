/*
 * Reads and writes the SQLite tables for routes, stations, favorites and messages through one
 * injected database, and maps their rows to Route, Station, StationItem, FavoriteItem and Message
 * objects. Route and station names are stored with en, ru and uz transliterations at insert time,
 * and searches build LIKE patterns from escaped, lower-cased text that are matched against all of
 * these columns. Route and station lookups share caches held by ViaApplication: getRouteList fills
 * the route cache that getRouteListByRouteIds reads first, and getRouteListByStationName keeps a
 * set of route ids per station name. getNearByStations combines these lookups to list stations
 * ordered by distance from the saved location, each followed by the routes that pass through it.
 */
package uz.via.android.data;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.location.Location;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;
import com.vincentbrison.openlibraries.android.dualcache.lib.DualCache;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import uz.via.android.R;
import uz.via.android.ViaApplication;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.RouteComparator;

/**
 * Guice provides a single instance, so every caller shares the one injected database handle; no
 * method here opens a transaction, so each insert or delete is committed on its own.
 */
@Singleton
public class RouteHelper {
    private static final String TAG = RouteHelper.class.getSimpleName();
    /**
     * Injected by Guice under the name AppDB; every method reads or writes this handle directly.
     */
    @Inject
    @Named("AppDB")
    private SQLiteDatabase mDB;
    /**
     * Adds route list to database
     *
     * @param items route list that should be added
     */
    public void addRouteListToDb(List<Route> items) {
        // Routes are inserted one at a time in list order, each as a separate insert with no check
        // for an existing row with the same mid.
        for (Route item : items) {
            addRouteItem(item);
        }
    }

    /**
     * Adds route item to database
     *
     * @param item route item that should be added
     */
    public void addRouteItem(Route item) {
        // Thirteen columns: the raw begin and end names plus an en, ru and uz transliteration of
        // each, so a search typed in any of these scripts can match the stored stop names.
        final ContentValues values = new ContentValues(13);
        values.put("mid", item.getMid());
        values.put("mrname", item.getMrname());
        values.put("stansbeginid", item.getStansbeginid());
        values.put("stansendid", item.getStansendid());
        values.put("stansbeginname", item.getStansbeginname());
        values.put("stansbeginname_en", ApiUtils.translit("en", item.getStansbeginname()));
        values.put("stansbeginname_ru", ApiUtils.translit("ru", item.getStansbeginname()));
        values.put("stansbeginname_uz", ApiUtils.translit("uz", item.getStansbeginname()));
        values.put("stansendname", item.getStansendname());
        values.put("stansendname_en", ApiUtils.translit("en", item.getStansendname()));
        values.put("stansendname_ru", ApiUtils.translit("ru", item.getStansendname()));
        values.put("stansendname_uz", ApiUtils.translit("uz", item.getStansendname()));
        // The distance is written in its String form; every reader converts it back to a number
        // with getFloat.
        values.put("stansenddistance", String.valueOf(item.getStansenddistance()));

        // Rows are only appended, so the table must be cleared first if a full reload is meant to
        // replace its contents.
        mDB.insert("route", null, values);
    }

    /**
     * Checks if route exists in DB
     *
     * @return true if at least one route exists, false otherwise
     */
    public boolean hasRoute() {
        // limit 1 stops at the first row, because only the existence of a route matters here.
        final String SQL = "SELECT mid FROM route where 1=1 limit 1";
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(SQL, null);
            // Any first row means the table is not empty; the finally block closes the cursor on
            // both return paths.
            if (cursor.moveToFirst()) {
                return true;
            }
            cursor.close();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Get list of routes based on search string<br>
     * if search string is empty, then returns all routes
     *
     * @param searchText text to search in route list
     * @return route list
     */
    public List<Route> getRouteList(String searchText) {
        final StringBuilder sql = new StringBuilder();
        // TextUtils.isEmpty is true for both null and "", so either value lists every route.
        if (TextUtils.isEmpty(searchText)) {
            sql
                    .append("SELECT mid, mrname, stansbeginid, stansendid, stansbeginname, stansendname, stansenddistance FROM route ");
            // Sorting by length before text keeps numeric route names in numeric order: '9', '10',
            // '100' instead of the plain text order '10', '100', '9'.
            sql.append(" ORDER BY length(mrname),mrname");
        } else {
            // Quotes are doubled, then the text is wrapped as a '%...%' literal and lower-cased,
            // so the input Chor becomes '%chor%'. Only quotes are escaped, so % and _ typed by the
            // user still act as LIKE wildcards.
            final String s = ("'%"+ escapeString(searchText) + "%'").toLowerCase();
            sql
                    .append("SELECT mid, mrname, stansbeginid, stansendid, stansbeginname, stansendname, stansenddistance FROM route ");
            // Appending each of the two spellings of the '-a' suffix to mrname lets a query such
            // as 12-a match route 12. The name columns are wrapped in lower() because SQLite's
            // LIKE folds case only for ASCII letters by default.
            sql.append(" WHERE mrname like ").append(s).append(" or (mrname || '-а') like ").append(s)
                    .append(" or (mrname || '-a') like ").append(s)
                    .append(" or lower(stansbeginname) like ").append(s)
                    .append(" or lower(stansendname) like ").append(s)
                    .append(" or lower(stansbeginname_en) like ").append(s)
                    .append(" or lower(stansendname_en) like ").append(s)
                    .append(" or lower(stansbeginname_ru) like ").append(s)
                    .append(" or lower(stansendname_ru) like ").append(s)
                    .append(" or lower(stansbeginname_uz) like ").append(s)
                    .append(" or lower(stansendname_uz) like ").append(s);
            sql.append(" ORDER BY length(mrname),mrname");
        }
        final List<Route> routes = new ArrayList<Route>(0);
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sql.toString(), null);
            if (cursor.moveToFirst()) {
                // The language is read once per call; begin and end names are transliterated into
                // it for display, while the table keeps its stored values.
                final String lang = PreferenceUtils.getLanguage();
                while (!cursor.isAfterLast()) {
                    Route item = new Route();
                    item.setMid(cursor.getInt(0));
                    item.setMrname(cursor.getString(1));
                    item.setStansbeginid(cursor.getInt(2));
                    item.setStansendid(cursor.getInt(3));
                    final String beginName = cursor.getString(4);

                    item.setStansbeginname(ApiUtils.translit(lang, beginName));
                    item.setStansendname(ApiUtils.translit(lang, cursor.getString(5)));

                    item.setStansenddistance(cursor.getFloat(6));
                    routes.add(item);
                    // Each loaded route is also stored in the shared route cache under its mid as
                    // decimal text, which lets getRouteListByRouteIds skip the database later. The
                    // cached object carries names in the language that was active during this
                    // call.
                    ViaApplication.getRouteCache().put(String.valueOf(item.getMid()), item);
                    cursor.moveToNext();
                }
            } else {
                // No matching row yields the empty list.
                cursor.close();
                return routes;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return routes;
    }

    /**
     * Get route by its id
     *
     * @param mId route id
     * @return route item or null if not found
     */
    public Route getRouteById(Integer mId) {
        final StringBuilder sql = new StringBuilder();
        sql.append("SELECT mid, mrname, stansbeginid, stansendid, stansbeginname, stansendname, stansenddistance FROM route ");
        // The id is bound as a query parameter, unlike the search methods, which write the escaped
        // text straight into the SQL.
        sql.append(" where mid=? ");
        sql.append(" ORDER BY mrname");
        Cursor cursor = null;
        Route item = null;
        try {
            cursor = mDB.rawQuery(sql.toString(), new String[]{String.valueOf(mId)});
            if (cursor.moveToFirst()) {
                final String lang = PreferenceUtils.getLanguage();
                // If several rows share the mid, the loop leaves item holding the last one in
                // mrname order.
                while (!cursor.isAfterLast()) {
                    item = new Route();
                    item.setMid(cursor.getInt(0));
                    item.setMrname(cursor.getString(1));
                    item.setStansbeginid(cursor.getInt(2));
                    item.setStansendid(cursor.getInt(3));
                    final String beginName = cursor.getString(4);

                    item.setStansbeginname(ApiUtils.translit(lang, beginName));
                    item.setStansendname(ApiUtils.translit(lang, cursor.getString(5)));

                    item.setStansenddistance(cursor.getFloat(6));
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return null;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Doubles single quotes so the text can be used inside an SQL string literal
     */
    private String escapeString(final String sqlString) {
        final StringBuilder sb = new StringBuilder();
        // Text without a quote is returned unchanged; otherwise every ' is doubled, so O'Neil
        // becomes O''Neil and stays inside the '...' literal that the callers build. Callers check
        // for empty text before calling, so a null argument does not reach this method from them.
        if (sqlString.indexOf('\'') != -1) {
            final int length = sqlString.length();
            for (int i = 0; i < length; i++) {
                final char c = sqlString.charAt(i);
                if (c == '\'') {
                    sb.append('\'');
                }
                sb.append(c);
            }
        } else {
            sb.append(sqlString);
        }
        return sb.toString();
    }

    /**
     * Checks if stations exist in DB
     *
     * @return true if at least one station exists, false otherwise
     */
    public boolean hasStations() {
        // Same existence check as hasRoute, applied to the station table.
        final String SQL = "SELECT mid FROM station where 1=1 limit 1";
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                return true;
            }
            cursor.close();
            return false;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Adds Station list to database
     *
     * @param items station list that should be added
     */
    public void addStationListToDb(List<Item> items) {
        // count numbers the inserted station rows 1, 2, 3 across all Station entries in the list
        // and is bound as the first column; it restarts at 1 on each call.
        int count = 0;
        for (Item i : items) {
            // Only Station entries are written; other Item kinds in the same list, such as section
            // headers, are passed over.
            if (i instanceof Station) {
                Station station = (Station) i;
                for (StationItem item : station.getItems()) {
                    count++;
                    // The insert lists twelve values by position without column names, so the bind
                    // order must match the table's column order: row number, mid, name, its en, ru
                    // and uz transliterations, uniqueId, id, d, lat, lng and pid. A statement is
                    // compiled and closed for each station item.
                    final SQLiteStatement stmt = mDB.compileStatement("INSERT INTO station VALUES (?,?,?,?,?,?,?,?,?,?,?,?)");
                    stmt.bindLong(1, count);
                    stmt.bindLong(2, item.getMid());
                    stmt.bindString(3, item.getName());
                    stmt.bindString(4, ApiUtils.translit("en", item.getName()));
                    stmt.bindString(5, ApiUtils.translit("ru", item.getName()));
                    stmt.bindString(6, ApiUtils.translit("uz", item.getName()));
                    stmt.bindLong(7, item.getUniqueId());
                    stmt.bindLong(8, item.getId());
                    stmt.bindDouble(9, item.getD());
                    stmt.bindDouble(10, item.getLat());
                    stmt.bindDouble(11, item.getLng());
                    stmt.bindDouble(12, item.getPid());
                    stmt.execute();
                    stmt.close();
                }
            }
        }
    }

    /**
     * Get list of stations based on search string, grouped by first letter<br>
     * if search string is empty, then returns all stations
     *
     * @param searchText text to search in station list
     * @param route optional route to restrict stations to
     * @return section and station item list
     */
    public LinkedList<Item> getStationList(String searchText, Route route) {
        final LinkedList<Station> stations = new LinkedList<>();
        final StringBuilder sql = new StringBuilder();
        // With no search text, all stations are listed, or only the stations of the given route
        // when one is passed.
        if (TextUtils.isEmpty(searchText)) {
            sql
                    .append("SELECT id, name, name_en, name_ru, name_uz FROM station ");
            if(route != null) {
                sql.append(" WHERE mid=").append(route.getMid());
            }
            // GROUP BY name collapses a stop that appears on many routes into one entry, so each
            // name is listed once; which row's id is returned for a group is chosen by SQLite. The
            // section headers built below rely on names sharing a first letter arriving next to
            // each other.
            sql.append(" GROUP by name");
        } else {
            // Same pattern as the route search: quotes doubled, wrapped in %...% and lower-cased,
            // then matched against the raw name and its three transliterations.
            final String s = ("'%"+ escapeString(searchText) + "%'").toLowerCase();
            sql
                    .append("SELECT id, name, name_en, name_ru, name_uz FROM station ")
                    .append("WHERE ((lower(name) like ").append(s).append(") ")
                    .append("OR (lower(name_en) like ").append(s).append(") ")
                    .append("OR (lower(name_ru) like ").append(s).append(") ")
                    .append("OR (lower(name_uz) like ").append(s).append(")) ");
            // The route filter is ANDed after the parenthesised OR group, so it applies to every
            // kind of name match.
            if(route != null) {
                sql.append(" and mid=").append(route.getMid());
            }
            sql.append(" GROUP by name");
        }
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(sql.toString(), null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    Station item = new Station();
                    item.setId(cursor.getInt(0));
                    item.setName(cursor.getString(1));
                    item.setNameEn(cursor.getString(2));
                    item.setNameRu(cursor.getString(3));
                    item.setNameUz(cursor.getString(4));
                    stations.add(item);
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                // No match yields an empty list with no section headers.
                return new LinkedList<Item>();
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }

        // Builds the sectioned list: a SectionItem is inserted before each run of stations whose
        // current-language name starts with the same letter. For Alay, Amir, Bek the result is [A,
        // Alay, Amir, B, Bek]; a letter that shows up again later in the order gets a second
        // header.
        final LinkedList<Item> items = new LinkedList<Item>();
        final String lang = PreferenceUtils.getLanguage();
        String letter = null;
        for (Station item : stations) {
            // Headers follow the name in the user's language, while the query grouped rows by the
            // stored name column.
            final String name = item.getNameByLang(lang);
            // The first station always opens the first section.
            if (letter == null) {
                letter = name.substring(0, 1);
                items.add(new SectionItem(letter));
            }
            // startsWith is case-sensitive, so a name starting with a lower-case a after Amir
            // opens a new 'a' header.
            if (!name.startsWith(letter)) {
                letter = name.substring(0, 1);
                items.add(new SectionItem(letter));
            }
            items.add(item);
        }

        return items;
    }

    /**
     * Get list of routes by station string
     *
     * @param station selected station
     * @return route list item list
     */
    public LinkedList<Route> getRouteListByStation(final Station station) {
        // A set, so each route id is kept once even when the same stop name appears several times
        // on one route.
        final Set<Integer> mIds = new HashSet<>();
        Cursor cursor = null;
        try {
            // The station name is matched exactly, not with LIKE.
            cursor = mDB.rawQuery("SELECT s.mid FROM station as s where name=?",
                    new String[]{station.getName()});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    mIds.add(cursor.getInt(0));
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return new LinkedList<>();
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        // Routes come from the route cache when every id is cached, otherwise from the database.
        final LinkedList<Route> routes = this.getRouteListByRouteIds(mIds);
        for(Route route: routes) {
            // Both distances are floored to two decimals before comparing, so 12.349 and 12.341
            // both become 12.34 and count as equal.
            BigDecimal routeDistance = BigDecimal.valueOf(route.getStansenddistance()).setScale(2, BigDecimal.ROUND_FLOOR);
            final List<StationItem> stationItems = this.getStationItems(route.getMid(), station.getName());
            for(StationItem stationItem: stationItems) {
                BigDecimal stationDistance = BigDecimal.valueOf(stationItem.getD()).setScale(2, BigDecimal.ROUND_FLOOR);
                // compareTo greater than -1 means greater than or equal. With a route distance of
                // 10.00, a stop at 4.50 sets only the begin flag, one at 15.20 sets only the end
                // flag, and one at exactly 10.00 sets both; a stop name that occurs on both sides
                // of a route sets both flags as well.
                if(routeDistance.compareTo(stationDistance) > -1 ) {
                    route.setBeginStation(true);
                }
                if(stationDistance.compareTo(routeDistance) > -1) {
                    route.setEndStation(true);
                }
            }
        }
        return routes;
    }

    /**
     * Get list of routes by station string
     *
     * @param name selected station
     * @return route list item list
     */
    public LinkedList<Route> getRouteListByStationName(final String name) {
        // The cache maps a station name to the set of route ids that stop there; a hit skips the
        // station query and goes straight to getRouteListByRouteIds.
        DualCache<HashSet> cache = ViaApplication.getRouteStationCache();
        LinkedList<Route> routes;
        // The cached set is typed raw, so its elements are treated as route ids without a
        // compile-time check.
        HashSet mIds = cache.get(name);
        if(mIds != null) {
            routes = this.getRouteListByRouteIds(mIds);
        } else {
            mIds = new HashSet<Integer>();
            Cursor cursor = null;
            try {
                cursor = mDB.rawQuery("SELECT s.mid FROM station as s where name=?",
                        new String[]{name});
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        mIds.add(cursor.getInt(0));
                        cursor.moveToNext();
                    }
                } else {
                    cursor.close();
                    // A name with no station rows returns an empty list and nothing is cached, so
                    // the next call for it queries the database again.
                    return new LinkedList<Route>();
                }
            } finally {
                if(cursor !=null){
                    cursor.close();
                }
            }
            // The id set is cached before the routes are loaded, so later calls for the same name
            // take the cache path.
            cache.put(name, mIds);
            routes = this.getRouteListByRouteIds(mIds);

        }
        return routes;
    }

    /**
     * Get list of routes by route id string
     *
     * @param mIds set of route ids
     * @return route list item list
     */
    public LinkedList<Route> getRouteListByRouteIds(final Set<Integer> mIds) {
        final LinkedList<Route> routes = new LinkedList<>();

        // Cache keys are the mid in decimal text, the same form getRouteList uses when it fills
        // this cache.
        final DualCache<Route> cache = ViaApplication.getRouteCache();
        for(Integer mId: mIds) {
            final Route route = cache.get(String.valueOf(mId));
            if(route != null) {
                routes.add(route);
            }
        }
        // The database is read only when some id was not found in the route cache; it then
        // loads every requested route.
        if(routes.size() == mIds.size()) {
            return routes;
        }
        // Partial hits are discarded, so the returned list comes entirely from database rows in a
        // single order.
        routes.clear();
        final String SQL = "SELECT s.mid, s.mrname," +
                "s.stansbeginid, s.stansendid, " +
                "s.stansbeginname, s.stansendname, " +
                "s.stansbeginname_en, s.stansendname_en, " +
                "s.stansbeginname_ru, s.stansendname_ru, " +
                "s.stansbeginname_uz, s.stansendname_uz, " +
                "s.stansenddistance " +
                "FROM route as s ";

        // Same length-then-text ordering as getRouteList, so numeric route names sort numerically.
        final String EXTRASQL = " ORDER BY length(s.mrname),s.mrname";
        Cursor cursor = null;
        try {
            // The ids are joined as plain numbers into the IN list, so {3, 17} gives in (3,17). An
            // empty set never reaches this point, because zero cache hits equal zero requested ids
            // and the size check returns first.
            cursor = mDB.rawQuery(SQL + " WHERE s.mid in (" +TextUtils.join(",", mIds)+") " + EXTRASQL,
                    null);
            if (cursor.moveToFirst()) {
                final String lang = PreferenceUtils.getLanguage();
                while (!cursor.isAfterLast()) {
                    final Route item = new Route();
                    item.setMid(cursor.getInt(0));
                    item.setMrname(cursor.getString(1));
                    item.setStansbeginid(cursor.getInt(2));
                    item.setStansendid(cursor.getInt(3));
                    item.setStansbeginname(cursor.getString(4));
                    item.setStansendname(cursor.getString(5));
                    // Begin and end names start as the stored raw columns and are replaced by the
                    // en, ru or uz transliteration columns when the language is one of those
                    // three; any other language keeps the raw names.
                    if("en".equals(lang)) {
                        item.setStansbeginname(cursor.getString(6));
                        item.setStansendname(cursor.getString(7));
                    }
                    if("ru".equals(lang)) {
                        item.setStansbeginname(cursor.getString(8));
                        item.setStansendname(cursor.getString(9));
                    }
                    if("uz".equals(lang)) {
                        item.setStansbeginname(cursor.getString(10));
                        item.setStansendname(cursor.getString(11));
                    }
                    item.setStansenddistance(cursor.getFloat(12));
                    // Routes loaded on this path are not written back into the route cache.
                    routes.add(item);
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return new LinkedList<Route>();
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return routes;
    }

    /**
     * Get list of stations based on route
     *
     * @param route passed route item
     * @return station item list
     */
    public LinkedList<StationItem> getStationListByRoute(final Route route) {
        // Stops come back ordered by their distance d along the route.
        final String SQL = "SELECT id, mid, name, d, uniqueId, lat, lng, pid " +
                "FROM station where mid=? order by d";

        Cursor cursor = null;
        final LinkedList<StationItem> stationItems = new LinkedList<>();
        try {
            cursor = mDB.rawQuery(SQL, new String[]{"" + route.getMid()});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final StationItem stationItem = new StationItem();
                    stationItem.setId(cursor.getInt(0));

                    stationItem.setMid(cursor.getInt(1));
                    stationItem.setName(cursor.getString(2));
                    stationItem.setD(cursor.getDouble(3));
                    stationItem.setUniqueId(cursor.getLong(4));
                    stationItem.setLat(cursor.getDouble(5));
                    stationItem.setLng(cursor.getDouble(6));
                    stationItem.setPid(cursor.getLong(7));
                    // isStart decides which part of the route is returned: the stops up to
                    // stansenddistance, or the stops from it onward.
                    if(route.isStart()) {
                        // This branch compares the unrounded values and keeps d unchanged; a stop
                        // exactly at stansenddistance is kept.
                        if(BigDecimal.valueOf(route.getStansenddistance()).compareTo(BigDecimal.valueOf(stationItem.getD())) >= 0) {
                            stationItems.add(stationItem);
                        }
                    } else {
                        // Both values are floored to two decimals, stops at or beyond
                        // stansenddistance are kept, and d is rebased to that point: with
                        // stansenddistance 12.5 and d 15.237, d becomes 15.23 - 12.50 = 2.73.
                        if(BigDecimal.valueOf(stationItem.getD()).setScale(2, BigDecimal.ROUND_FLOOR).compareTo(BigDecimal.valueOf(route.getStansenddistance()).setScale(2, BigDecimal.ROUND_FLOOR)) >= 0) {
                            stationItem.setD(BigDecimal.valueOf(stationItem.getD()).setScale(2, BigDecimal.ROUND_FLOOR).subtract(BigDecimal.valueOf(route.getStansenddistance()).setScale(2, BigDecimal.ROUND_FLOOR)).setScale(2, BigDecimal.ROUND_FLOOR).doubleValue());
                            stationItems.add(stationItem);
                        }
                    }
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return stationItems;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        // On the non-start side the first kept stop is dropped; with the order by d this is the
        // stop at or nearest after stansenddistance.
        if(!route.isStart() && !stationItems.isEmpty()) {
            stationItems.remove(0);
        }
        return stationItems;
    }


    /**
     * Get list of stations based on route and station name
     *
     * @param mid needed mid
     * @param name needed station name
     * @return station item list
     */
    public LinkedList<StationItem> getStationItems(final Integer mid, String name) {
        // Returns every row of this route with exactly this name, ordered by id, since a route can
        // list the same stop name more than once.
        final String SQL = "SELECT id, mid, name, d, uniqueId, lat, lng, pid " +
                "FROM station WHERE mid=? and name=? order by id ";

        Cursor cursor = null;
        final LinkedList<StationItem> stationItems = new LinkedList<>();
        try {
            cursor = mDB.rawQuery(SQL, new String[]{"" + mid, name});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final StationItem stationItem = new StationItem();
                    stationItem.setId(cursor.getInt(0));
                    stationItem.setMid(cursor.getInt(1));
                    stationItem.setName(cursor.getString(2));
                    stationItem.setD(cursor.getDouble(3));
                    stationItem.setUniqueId(cursor.getLong(4));
                    stationItem.setLat(cursor.getDouble(5));
                    stationItem.setLng(cursor.getDouble(6));
                    stationItem.setPid(cursor.getLong(7));
                    stationItems.add(stationItem);
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return stationItems;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return stationItems;
    }

    /**
     * Get station of a route by station id, using the station cache first
     *
     * @param mid needed mid
     * @param stationId needed station id
     * @return station item or null if not found
     */
    public StationItem getStationItem(final Integer mid, final Integer stationId) {
        // Station items are cached under mid and station id joined by an underscore, so mid 12 and
        // station 305 give the key 12_305.
        final DualCache<StationItem> cache = ViaApplication.getStationCache();
        StationItem stationItem = cache.get(mid+"_"+stationId);
        if(stationItem == null) {
            final String SQL = "SELECT id, mid, name, d, uniqueId, lat, lng, pid " +
                    "FROM station WHERE mid=? and id=?";
            Cursor cursor = null;
            try {
                cursor = mDB.rawQuery(SQL, new String[]{String.valueOf(mid), String.valueOf(stationId)});
                if (cursor.moveToFirst()) {
                    // The loop leaves stationItem holding the last matching row, and each row read
                    // is written into the cache.
                    while (!cursor.isAfterLast()) {
                        stationItem = new StationItem();
                        stationItem.setId(cursor.getInt(0));
                        stationItem.setMid(cursor.getInt(1));
                        stationItem.setName(cursor.getString(2));
                        stationItem.setD(cursor.getDouble(3));
                        stationItem.setUniqueId(cursor.getLong(4));
                        stationItem.setLat(cursor.getDouble(5));
                        stationItem.setLng(cursor.getDouble(6));
                        stationItem.setPid(cursor.getLong(7));
                        // Stored under the same mid_id key format used for the lookup, so the next
                        // call for this pair is served from the cache.
                        cache.put(mid+"_"+stationItem.getId(), stationItem);
                        cursor.moveToNext();
                    }
                } else {
                    cursor.close();
                    return null;
                }
            } finally {
                if(cursor !=null){
                    cursor.close();
                }
            }
        }
        return stationItem;
    }

    /**
     * Maps station ids to the ids of routes matching the search text
     */
    public Map<Integer, Set<Integer>> getMIdSIdList(final String searchText) {
        // Joins every route to its stations and groups the results as station id to the set of
        // route mids serving that station.
        final StringBuilder sql = new StringBuilder();
        if (TextUtils.isEmpty(searchText)) {
            sql.append(" SELECT s.id, s.mid FROM route as r");
            // A left join, so a route with no station rows still yields one row whose station
            // columns are null.
            sql.append(" left join station s on r.mid=s.mid ");
            sql.append(" order by r.mid");
        } else {
            final String s = ("'%"+ escapeString(searchText) + "%'").toLowerCase();
            sql
                    .append("SELECT s.id, s.mid FROM route as r ");
            sql.append("left join station s on r.mid=s.mid ");
            // The unqualified name_en, name_ru and name_uz resolve to the joined station's
            // columns, so a row also matches when the stop's own transliterated name contains the
            // text; then only that stop's row is kept, while a match on route fields keeps every
            // stop of the route.
            sql.append(" WHERE r.mrname like ").append(s).append(" or (r.mrname || '-а') like ").append(s)
                    .append(" or (r.mrname || '-a') like ").append(s)
                    .append(" or lower(r.stansbeginname) like ").append(s)
                    .append(" or lower(r.stansendname) like ").append(s)
                    .append(" or lower(r.stansbeginname_en) like ").append(s)
                    .append(" or lower(r.stansendname_en) like ").append(s)
                    .append(" or lower(r.stansbeginname_ru) like ").append(s)
                    .append(" or lower(r.stansendname_ru) like ").append(s)
                    .append(" or lower(r.stansbeginname_uz) like ").append(s)
                    .append(" or lower(r.stansendname_uz) like ").append(s)
                    .append(" or lower(r.stansbeginname_uz) like ").append(s)
                    .append(" or lower(r.stansendname_uz) like ").append(s)
                    .append(" or (lower(name_en) like ").append(s).append(") ")
                    .append(" or (lower(name_ru) like ").append(s).append(") ")
                    .append(" or (lower(name_uz) like ").append(s).append(") ")
                    .append(" order by r.mid");
        }
        Cursor cursor = null;
        Map<Integer, Set<Integer>> stationIdAndMidMap = new HashMap<>();
        try {
            cursor = mDB.rawQuery(sql.toString(), null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    // Rows (305, 12), (305, 40) and (306, 12) give {305: {12, 40}, 306: {12}}.
                    Integer stationId = cursor.getInt(0);
                    Integer mId = cursor.getInt(1);
                    if(stationIdAndMidMap.containsKey(stationId)) {
                        Set<Integer> mIds = stationIdAndMidMap.get(stationId);
                        mIds.add(mId);
                    } else {
                        Set<Integer> mIds = new HashSet<>();
                        mIds.add(mId);
                        stationIdAndMidMap.put(stationId, mIds);
                    }
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return stationIdAndMidMap;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return stationIdAndMidMap;
    }

    /**
     * Builds a list of nearby stations, sorted by distance from the saved location,
     * each followed by the matching routes passing through it
     */
    public LinkedList<Item> getNearByStations(final Activity activity, final String searchText) {
        final LinkedList<Item> nearByItems = new LinkedList<>();
        // This map decides which stations and which route and station pairs appear; if it is empty
        // the method returns before the station query runs.
        Map<Integer, Set<Integer>> stationIdAndMidMap = getMIdSIdList(searchText);
        if(stationIdAndMidMap.isEmpty()) {
            return nearByItems;
        }
        final String SQL;
        if (TextUtils.isEmpty("")) {
            // Loads one row per station id with no text filter; which stations are kept is decided
            // afterwards by their membership in stationIdAndMidMap.
            SQL = "SELECT id, mid, name, d, uniqueId, lat, lng, name_uz, name_ru, name_en FROM station group by id";
        } else {
            final String s = ("'%" + escapeString(searchText) + "%'").toLowerCase();
            SQL = "SELECT id, mid, name, d, uniqueId, lat, lng, name_uz, name_ru, name_en FROM station where lower(name) like " + s + " or lower(name_en) like " + s + " or lower(name_ru) like " + s + " or lower(name_uz) like " + s + " group by id";
        }
        final LinkedList<StationItem> items = new LinkedList<>();
        Cursor cursor = null;
        try {
            cursor = mDB.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                // The saved location is read once and used for every station row.
                final Location location = PreferenceUtils.getLocation();
                while (!cursor.isAfterLast()) {
                    StationItem item = new StationItem();
                    item.setId(cursor.getInt(0));

                    item.setMid(cursor.getInt(1));
                    item.setName(cursor.getString(2));
                    item.setD(cursor.getDouble(3));
                    item.setUniqueId(cursor.getLong(4));
                    item.setLat(cursor.getDouble(5));
                    item.setLng(cursor.getDouble(6));
                    final Location sLocation = new Location("gps");
                    sLocation.setLatitude(item.getLat());
                    sLocation.setLongitude(item.getLng());
                    // distanceTo gives the straight-line distance in metres, which drives both the
                    // sort order and the displayed distance.
                    item.setDistance(location.distanceTo(sLocation));
                    item.setNameUz(cursor.getString(7));
                    item.setNameRu(cursor.getString(8));
                    item.setNameEn(cursor.getString(9));
                    items.add(item);
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return new LinkedList<Item>();
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        // Nearest stations first.
        Collections.sort(items, new Comparator<StationItem>() {
            @Override
            public int compare(StationItem lhs, StationItem rhs) {
                return Double.valueOf(lhs.getDistance()).compareTo(rhs.getDistance());
            }
        });

        // Kilometres are shown with at most two decimals and a '.' separator whatever the locale:
        // 1234.5 m gives 1.23 km.
        final DecimalFormat df = new DecimalFormat("#.##");
        final DecimalFormatSymbols ss = DecimalFormatSymbols.getInstance();
        ss.setDecimalSeparator('.');
        df.setDecimalFormatSymbols(ss);
        String query = null;
        // The query is trimmed and lower-cased once for the contains checks below; it stays null
        // when no search text is passed.
        if(searchText!= null) {
            query = searchText.trim().toLowerCase();
        }

        // The set of existing mid_id keys lets the loop skip getStationItem, which can query the
        // database, for pairs that have no station row.
        final Set<String> mIdAndStationIdList = getMIdStationIdList();
        for (final StationItem item : items) {
            // Only stations that appear as keys in the search map are shown.
            if(stationIdAndMidMap.containsKey(item.getId())) {
                // Stops once the list holds more than five entries and the next station is over 2
                // km away; entries count headers and routes alike, so six entries may be one
                // station with five routes. Stations within 2 km are always included, and since
                // the list is sorted every later station is also farther than 2 km.
                if(nearByItems.size() > 5 && item.getDistance() > 2000) {
                    break;
                }
                String distanceValue;
                // Over 500 m is shown in km, otherwise as whole metres with the fraction cut off:
                // 480.9 gives 480 m and 1500 gives 1.5 km, each followed by ' - ' and the station
                // name in the header.
                if (item.getDistance() > 500) {
                    double number = item.getDistance() / 1000;
                    distanceValue = df.format(number) + " " + activity.getString(R.string.km) + " - ";
                } else {
                    distanceValue = (int)item.getDistance() + " " + activity.getString(R.string.m) + " - ";
                }
                final Station station = new Station();
                station.setId(item.getId());
                station.setName(item.getName());
                station.setNameUz(item.getNameUz());
                station.setNameRu(item.getNameRu());
                station.setNameEn(item.getNameEn());

                final SectionItem sectionItem = new SectionItem(distanceValue + item.getName());
                // Routes are looked up by stop name through the name cache, so a name shared by
                // several stops brings in the routes of all of them.
                final List<Route> routes = getRouteListByStationName(item.getName());
                // A station whose name has no routes produces no entry.
                if(!routes.isEmpty()) {
                    sectionItem.setNameEn(station.getNameEn());
                    sectionItem.setNameUz(station.getNameUz());
                    sectionItem.setNameRu(station.getNameRu());
                    boolean foundStationItem = false;
                    // If the query appears in the header text or in any of the station's three
                    // transliterated names, foundStationItem is set and every route at the stop is
                    // listed without further filtering.
                    if (query != null) {

                        if ((sectionItem.getName().toLowerCase().contains(query)) ||
                                (sectionItem.getNameUz().toLowerCase().contains(query)) ||
                                (sectionItem.getNameRu().toLowerCase().contains(query)) ||
                                (sectionItem.getNameEn().toLowerCase().contains(query))) {
                            foundStationItem = true;
                        }
                    }
                    // Collects the route entries for this one station; a route can be added twice,
                    // once per side.
                    List<Route> newRoutes = new ArrayList<>();
                    for (Route route : routes) {
                        // Only routes paired with this exact station id in the search map are
                        // shown under it.
                        if(stationIdAndMidMap.get(item.getId()).contains(route.getMid())) {
                            route.setNearBy(true);
                            route.setStation(station);

                            final StationItem stationItem;
                            // The key check uses the same mid_id format as getMIdStationIdList and
                            // the station cache.
                            if(mIdAndStationIdList.contains(route.getMid()+"_"+item.getId())) {
                                stationItem = getStationItem(route.getMid(), item.getId());
                            } else {
                                stationItem = null;
                            }
                            if (stationItem != null) {
                                BigDecimal routeDistance = BigDecimal.valueOf(route.getStansenddistance()).setScale(2, BigDecimal.ROUND_FLOOR);
                                BigDecimal stationDistance = BigDecimal.valueOf(stationItem.getD()).setScale(2, BigDecimal.ROUND_FLOOR);
                                // A stop at or before the route's stansenddistance, both floored
                                // to two decimals, adds the route itself as a begin-side entry.
                                if (routeDistance.compareTo(stationDistance) > -1) {
                                    route.setBeginStation(true);
                                    // With a query that did not match the stop, the route is kept
                                    // only when its name with a -a suffix, or its begin or end
                                    // name, contains the query.
                                    if (!TextUtils.isEmpty(query) && !foundStationItem) {
                                        if (((route.getMrname() + "-a").toLowerCase().contains(query)) ||
                                                (route.getStansbeginname().toLowerCase().contains(query)) ||
                                                (route.getStansendname().toLowerCase().contains(query))
                                                ) {
                                            newRoutes.add(route);
                                        }
                                    } else {
                                        newRoutes.add(route);
                                    }
                                }

                                // A stop at or beyond stansenddistance adds a copy of the route as
                                // an end-side entry, so a stop exactly at that distance yields two
                                // entries for the same route.
                                if (stationDistance.compareTo(routeDistance) > -1) {
                                    route.setEndStation(true);
                                    if (!TextUtils.isEmpty(query) && !foundStationItem) {
                                        if (((route.getMrname() + "-a").toLowerCase().contains(query)) ||
                                                (route.getStansbeginname().toLowerCase().contains(query)) ||
                                                (route.getStansendname().toLowerCase().contains(query))
                                                ) {
                                            newRoutes.add(new Route(route));
                                        }
                                    } else {
                                        newRoutes.add(new Route(route));
                                    }
                                }
                            }
                        }
                    }
                    // A header is added only when the station has at least one route entry or the
                    // query matched the stop itself; its routes are then sorted by
                    // RouteComparator.ROUTE_NUMERICAL_ORDER and placed right after it.
                    if(newRoutes.size() > 0 || foundStationItem) {
                        nearByItems.add(sectionItem);
                        Collections.sort(newRoutes, RouteComparator.ROUTE_NUMERICAL_ORDER);
                        nearByItems.addAll(newRoutes);
                    }
                }
            }
        }
        return nearByItems;
    }


    /**
     * Get all "mid_stationId" keys of stations in DB
     *
     * @return key set or null if there are no stations
     */
    public Set<String> getMIdStationIdList() {
        // Reads every station row to build the set of existing route and station pairs.
        final String SQL = "SELECT id, mid FROM station";
        Cursor cursor = null;
        Set<String> ids = new HashSet<>();
        try {
            cursor = mDB.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {

                    Integer id = cursor.getInt(0);
                    Integer mid = cursor.getInt(1);
                    // Keys use the mid_id form that getNearByStations checks and that the station
                    // cache uses.
                    ids.add(mid+"_"+id);
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return null;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return ids;
    }

    /**
     * Get first station with the given name
     *
     * @param name station name
     * @return station item or null if not found
     */
    public StationItem getStationItemByName(String name) {
        // When several routes share the stop name, the row with the lowest id is returned.
        final String SQL = "SELECT id, mid, name, d, uniqueId, lat, lng, pid " +
                "FROM station WHERE name =? order by id limit 1";
        Cursor cursor = null;
        // Created before the query and filled from the single row; null is returned instead when
        // no row matches.
        final StationItem stationItem = new StationItem();
        try {
            cursor = mDB.rawQuery(SQL, new String[]{name});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    stationItem.setId(cursor.getInt(0));

                    stationItem.setMid(cursor.getInt(1));
                    stationItem.setName(cursor.getString(2));
                    stationItem.setD(cursor.getDouble(3));
                    stationItem.setUniqueId(cursor.getLong(4));
                    stationItem.setLat(cursor.getDouble(5));
                    stationItem.setLng(cursor.getDouble(6));
                    stationItem.setPid(cursor.getLong(7));
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return null;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return stationItem;
    }

    /**
     * Get station based on id
     *
     * @param id passed station id item
     * @return station or null if not found
     */
    public Station getStationById(Integer id) {
        // Only id and name are loaded; the other Station fields keep their defaults.
        final String SQL = "SELECT id, name FROM station WHERE id =? order by id limit 1";
        Cursor cursor = null;
        Station item = new Station();
        try {
            cursor = mDB.rawQuery(SQL, new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    item.setId(cursor.getInt(0));
                    item.setName(cursor.getString(1));
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return null;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return item;
    }

    /**
     * Get list of favorites based on search string<br>
     * if search string is empty, then returns all items
     *
     * @param searchText text to search in list
     * @return favorite list
     */
    public LinkedList<Item> getFavoriteList(String searchText) {
        String SQL;
        // Unlike the route and station searches, this text is not lower-cased and no lower() is
        // applied, so matching relies on SQLite LIKE folding case for ASCII letters only.
        if (TextUtils.isEmpty(searchText)) {
            SQL = "SELECT dId, mid,mrname, name, stansbeginname, stansendname,stationName,stationId FROM favorite ORDER BY name";
        } else {
            // Quotes are doubled so the text stays inside the literal; % and _ still act as
            // wildcards.
            final String s = "'%" + escapeString(searchText) + "%'";
            SQL = "SELECT dId, mid,mrname, name, stansbeginname, stansendname,stationName,stationId FROM favorite WHERE name like " + s
                    + " or mrname like " + s + " or stansbeginname like " + s
                    + " or stansendname like " + s
                    + " or stationName like " + s + " ORDER BY name";
        }
        Cursor cursor = null;
        final LinkedList<Item> favorites = new LinkedList<Item>();
        try {
            cursor = mDB.rawQuery(SQL, null);
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast()) {
                    final FavoriteItem item = new FavoriteItem();
                    item.setDbId(cursor.getInt(0));
                    item.setMid(cursor.getInt(1));
                    item.setMrname(cursor.getString(2));
                    item.setName(cursor.getString(3));
                    item.setStansbeginname(cursor.getString(4));
                    item.setStansendname(cursor.getString(5));
                    item.setStationName(cursor.getString(6));
                    item.setStationId(cursor.getInt(7));
                    favorites.add(item);
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return favorites;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }

        return favorites;
    }


    /**
     * Adds favorite item to database
     *
     * @param item favorite item that should be added
     */
    public long addFavoriteItem(FavoriteItem item) {
        // dId is put only when the item already has one, so replace overwrites the row with that
        // dId; with a null dId the column is left out of the row.
        ContentValues values = new ContentValues(7);
        if (item.getDbId() != null) {
            values = new ContentValues(8);
            values.put("dId", item.getDbId());
        }
        values.put("mid", item.getMid());
        values.put("name", item.getName());
        values.put("mrname", item.getMrname());
        values.put("stansbeginname", item.getStansbeginname());
        values.put("stansendname", item.getStansendname());
        values.put("stationName", item.getStationName());
        values.put("stationId", item.getStationId());
        // replace returns the row id of the written row, or -1 if the write fails.
        return mDB.replace("favorite", null, values);
    }

    /**
     * Deletes favorite item from database
     *
     * @param item favorite item that should be deleted
     */
    public void deleteFavoriteItem(FavoriteItem item) {
        final String whereClause = "dId = ?";
        // The favorite is matched by its dId alone, so the other fields of the item do not affect
        // which row is deleted.
        final String[] whereArgs = {String.valueOf(item.getDbId())};
        mDB.delete("favorite", whereClause, whereArgs);
    }

    /**
     * Get station based on route id and station id
     *
     * @param lastRouteId last route id
     * @param lastStationId last station id
     * @return station item
     */
    public Station getStationByIdAndRouteId(Integer lastRouteId, Integer lastStationId) {
        // pid is not selected here; only the id and name of the matched row are copied into the
        // returned Station.
        final String SQL = "SELECT id, mid, name, d, uniqueId, lat, lng " +
                "FROM station where id=? and mid=? order by d";

        Cursor cursor = null;
        StationItem stationItem = null;
        try {
            cursor = mDB.rawQuery(SQL, new String[]{String.valueOf(lastStationId), String.valueOf(lastRouteId)});
            if (cursor.moveToFirst()) {
                // If several rows match, the loop keeps the last one in d order.
                while (!cursor.isAfterLast()) {
                    stationItem = new StationItem();
                    stationItem.setId(cursor.getInt(0));
                    stationItem.setMid(cursor.getInt(1));
                    stationItem.setName(cursor.getString(2));
                    stationItem.setD(cursor.getDouble(3));
                    stationItem.setUniqueId(cursor.getLong(4));
                    stationItem.setLat(cursor.getDouble(5));
                    stationItem.setLng(cursor.getDouble(6));
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return null;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        Station station = null;
        if (stationItem != null) {
            station = new Station();
            station.setId(stationItem.getId());
            station.setName(stationItem.getName());
        }
        return station;
    }

    /**
     * Clears route and stations from database.
     */
    public void clearRouteAndStations() {
        // Only the table rows are removed; the Route and StationItem entries held in
        // ViaApplication's caches are not touched here.
        mDB.delete("route", null, null);
        mDB.delete("station", null, null);
    }

    public void clearStations() {
        mDB.delete("station", null, null);
    }

    public void clearRoutes() {
        mDB.delete("route", null, null);
    }

    /**
     * Adds Messages to database
     *
     * @param items message list that should be added
     */
    public void addMessages(List<Message> items) {
        // A null list is ignored; each message is handled by addMessageItem in list order.
        if (items != null) {
            for (Message item : items) {
                addMessageItem(item);
            }
        }
    }

    public void clearMessages() {
        mDB.delete("message", null, null);
    }

    public void deleteImageMessagesByUrl(String url) {
        mDB.delete("message", "url=?", new String[]{url});
    }

    /**
     * Adds Message item to database
     *
     * @param item message that should be added
     */
    public void addMessageItem(Message item) {

        // Messages of type above 1 that carry a URL first delete older rows with the same URL, so
        // adding such a message again leaves one row per URL; other messages are always appended.
        if (item.getType() > 1 && !TextUtils.isEmpty(item.getUrl())) {
            deleteImageMessagesByUrl(item.getUrl());
        }
        final ContentValues values = new ContentValues(8);
        values.put("date", item.getDate());
        values.put("msg", item.getMessage());
        // The boolean is stored as 1 or 0, and getMessageList maps 1 back to true.
        values.put("read", item.isRead() ? 1 : 0);
        values.put("msg_type", item.getType());
        values.put("fromId", item.getFromId());
        values.put("toId", item.getToId());
        values.put("url", item.getUrl());
        values.put("name", item.getName());
        mDB.insert("message", null, values);
    }

    /**
     * Get list of messages ordered by date
     *
     * @return message list
     */
    public LinkedList<Message> getMessageList() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT date, msg, read, msg_type, fromId, toId, url, name FROM message ");
        // Oldest messages first.
        sql.append(" ORDER BY date");
        Cursor cursor = null;
        LinkedList<Message> messages = new LinkedList<Message>();
        try {
            cursor = mDB.rawQuery(sql.toString(), null);
            if (cursor.moveToFirst()) {
                // The current user's uid is read once and compared with each message's sender.
                final String uId = PreferenceUtils.getUser().getUid();
                while (!cursor.isAfterLast()) {
                    final Message item = new Message();
                    item.setDate(cursor.getLong(0));
                    item.setMessage(cursor.getString(1));
                    item.setRead(cursor.getInt(2) == 1);
                    item.setType(cursor.getInt(3));
                    item.setFromId(cursor.getString(4));
                    item.setToId(cursor.getString(5));
                    item.setUrl(cursor.getString(6));
                    item.setName(cursor.getString(7));
                    // A message counts as the user's own when its fromId equals the uid.
                    item.setSelf(uId.equals(item.getFromId()));
                    messages.add(item);
                    cursor.moveToNext();
                }
            } else {
                cursor.close();
                return messages;
            }
        } finally {
            if(cursor !=null){
                cursor.close();
            }
        }
        return messages;
    }

}
