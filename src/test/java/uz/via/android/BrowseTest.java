/*
 * Drives the route and station screens end to end under Robolectric. Each test signs in and syncs
 * through UiTestUtil, opens HomeActivity, waits for a tab's list to load, clicks rows by their
 * text, and checks either the rows or the screen started from the click. The expected lists below
 * spell out the visible row texts exactly: name rows, directions, distances and nearby rows. The
 * last two tests call RouteHelper and RouteListAdapter directly instead of going through a screen.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.DataSetObserver;
import android.location.Location;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import de.greenrobot.event.EventBus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import uz.via.android.data.Item;
import uz.via.android.data.RefreshEvent;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.SectionItem;
import uz.via.android.data.Station;
import uz.via.android.data.StationItem;
import uz.via.android.ui.BusStationListViewActivity;
import uz.via.android.ui.ChooseRouteActivity;
import uz.via.android.ui.ChooseStationActivity;
import uz.via.android.ui.HomeActivity;
import uz.via.android.ui.RouteListAdapter;
import uz.via.android.ui.RouteStationListViewActivity;
import uz.via.android.ui.StationRouteListViewActivity;
import uz.via.android.utility.PreferenceUtils;

/** Browse routes and stations (HomeActivity tabs), their stops/routes, nearby, and the pickers. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ScreenTestSupport {
    /**
     * The full route list as both the Routes tab and the route picker must show it: each route's
     * name row, followed by its two directions. Natural order puts 8-A before 12-A before 67-A;
     * plain string order would put 12-A first, because '1' sorts before '8'.
     */
    static final List<String> ROUTES = Arrays.asList("8-A", "Chorsu -> Hamid Olimjon", "Hamid Olimjon -> Chorsu",
            "12-A", "Chilonzor -> Yunusobod", "Yunusobod -> Chilonzor",
            "67-A", "Qo'yliq bozori -> Shahriston", "Shahriston -> Qo'yliq bozori");
    /**
     * Stops of the 8-A leg starting at Chorsu, each with its distance from the first stop, so the
     * values grow from 0.0 km to 5.5 km.
     */
    static final List<String> LEG8 = Arrays.asList("Chorsu | 0.0 km", "G'afur G'ulom | 1.0 km", "Alisher Navoiy | 2.0 km",
            "Mustaqillik maydoni | 3.2 km", "Amir Temur xiyoboni | 4.2 km", "Hamid Olimjon | 5.5 km");
    @Test
    public void routesInNaturalOrderNarrowBySearchAndOpenEachLeg() throws Exception {
        // Each test signs in with a number that no other test in this class uses.
        UiTestUtil.signInAndSync("998903000001");
        HomeActivity home = home();
        // Tab 0 is the routes page. The search bar sits in the home screen's decor view and
        // filters that page.
        View routes = tab(home, 0).getView();
        // With the search still empty, all nine rows must appear.
        assertEquals(ROUTES, rows(loaded(routes)));
        EditText search = searchBar(home.getWindow().getDecorView());
        search.setText("67");
        // A route-number query keeps the 67-A name row and both of its directions, which are rows
        // 6 to 8 of the full list.
        assertEquals(ROUTES.subList(6, 9), rows(loaded(routes)));
        // Each spelling must narrow the list to the 8-A rows. Passing the spelling as the assert
        // message names the one that failed.
        for (String stop : new String[] {"Ҳамид", "hamid", "Хамид"}) { // Uzbek Cyrillic, Latin, Russian
            search.setText(stop);
            assertEquals(stop, ROUTES.subList(0, 3), rows(loaded(routes)));
        }
        // Clearing the search restores the full list before rows are clicked by their text.
        search.setText("");
        click(loaded(routes), "Chorsu -> Hamid Olimjon");
        StationRouteListViewActivity stops = next(home, StationRouteListViewActivity.class);
        assertEquals(LEG8, rows(loaded(stops.findViewById(android.R.id.content))));
        // The Routes tab's list is reused here, so the second direction is also opened from home.
        click(loaded(routes), "Hamid Olimjon -> Chorsu");
        stops = next(home, StationRouteListViewActivity.class);
        List<String> back = rows(loaded(stops.findViewById(android.R.id.content)));
        // Only the stop names are compared for order: each row is split at " | " to drop its
        // distance. The last row then checks that Chorsu sits at the leg's full 5.5 km.
        assertEquals(Arrays.asList("Hamid Olimjon", "Amir Temur xiyoboni", "Mustaqillik maydoni", "Alisher Navoiy",
                "G'afur G'ulom", "Chorsu"), back.stream().map(r -> r.split(" \\| ")[0]).collect(java.util.stream.Collectors.toList()));
        assertEquals("Chorsu | 5.5 km", back.get(5));
    }

    @Test
    public void stationOpensRoutesThroughItAndADirectionOpensItsLiveBuses() throws Exception {
        UiTestUtil.signInAndSync("998903000002");
        HomeActivity home = home();
        ListView stations = loaded(tab(home, 1).getView());
        click(stations, "Amir Temur xiyoboni");
        RouteStationListViewActivity through = next(home, RouteStationListViewActivity.class);
        ListView lv = loaded(through.findViewById(android.R.id.content));
        // Only routes that stop at Amir Temur xiyoboni are listed: 8-A and 67-A, each with both
        // directions. 12-A must be absent.
        assertEquals(Arrays.asList("8-A", ROUTES.get(1), ROUTES.get(2), "67-A", ROUTES.get(7), ROUTES.get(8)), rows(lv));
        click(lv, "Shahriston -> Qo'yliq bozori");
        next(through, BusStationListViewActivity.class);
        // Each clicked direction has to start the live-bus screen before assertBusStation checks
        // it.
        assertBusStation(167, 1105, false);
        click(lv, "Chorsu -> Hamid Olimjon");
        next(through, BusStationListViewActivity.class);
        assertBusStation(108, 105, true);
    }

    /** A route's end stop shows both directions; the return row must find the stop on the way back. */
    @Test
    public void endStopReturnRowOpensTheReturnLeg() throws Exception {
        UiTestUtil.signInAndSync("998903000003");
        HomeActivity home = home();
        // Hamid Olimjon ends the 8-A leg from Chorsu, so its list holds only 8-A and both of its
        // directions.
        click(loaded(tab(home, 1).getView()), "Hamid Olimjon");
        RouteStationListViewActivity through = next(home, RouteStationListViewActivity.class);
        ListView lv = loaded(through.findViewById(android.R.id.content));
        assertEquals(ROUTES.subList(0, 3), rows(lv));
        click(lv, "Hamid Olimjon -> Chorsu");
        next(through, BusStationListViewActivity.class);
        assertBusStation(108, 1106, false);
    }

    @Test
    public void nearbyListsStationsByDistanceWithRoutesThatOpenLiveBuses() throws Exception {
        UiTestUtil.signInAndSync("998903000004");
        // The saved location sits at Amir Temur xiyoboni, and nearby distances are measured from
        // it. It is saved before home() so it is already stored when the Near menu item runs.
        Location here = new Location("gps");
        here.setLatitude(41.3111);
        here.setLongitude(69.2797);
        PreferenceUtils.saveLocation(here);
        HomeActivity home = home();
        View routes = tab(home, 0).getView();
        loaded(routes);
        // The Near menu item switches the current tab's list to stops ordered by distance.
        shadowOf(home).clickMenuItem(R.id.menu_near);
        List<String> near = rows(loaded(routes));
        // Only the first seven rows are pinned. They are two stops named Amir Temur xiyoboni, at 0
        // m and 41 m, each followed by the 8-A and 67-A direction that serves it, then the next
        // stop at 0.9 km, whose routes are not checked.
        assertEquals(Arrays.asList("0 m - Amir Temur xiyoboni", "8-A : Chorsu -> Hamid Olimjon",
                "67-A : Qo'yliq bozori -> Shahriston", "41 m - Amir Temur xiyoboni", "8-A : Hamid Olimjon -> Chorsu",
                "67-A : Shahriston -> Qo'yliq bozori", "0.9 km - Mustaqillik maydoni"), near.subList(0, 7));
        click(loaded(routes), "67-A : Shahriston -> Qo'yliq bozori");
        next(home, BusStationListViewActivity.class);
        assertBusStation(167, 1105, false);

        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        View stations = tab(home, 1).getView();
        loaded(stations);
        shadowOf(home).clickMenuItem(R.id.menu_near);
        assertEquals(near, rows(loaded(stations)));
        click(loaded(stations), "8-A : Chorsu -> Hamid Olimjon");
        next(home, BusStationListViewActivity.class);
        assertBusStation(108, 105, true);

        // the reload after a sync keeps both pages nearby
        ListView routeList = loaded(routes), stationList = loaded(stations);
        // Array elements are used because the anonymous observers can capture only effectively
        // final locals. Each flag records one adapter's change.
        boolean[] changed = new boolean[2];
        routeList.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { changed[0] = true; }
        });
        stationList.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override public void onChanged() { changed[1] = true; }
        });
        RefreshEvent reload = new RefreshEvent();
        reload.id = 3;
        // Posting on the default bus starts the reload. Waiting for both flags ensures each page
        // has reloaded before its rows are compared with the nearby list.
        EventBus.getDefault().post(reload);
        UiTestUtil.waitUntil("reloaded", () -> changed[0] && changed[1]);
        assertEquals(near, rows(routeList));
        assertEquals(near, rows(stationList));

        // a search by a terminal's name keeps the routes that end there, whatever its case
        searchBar(home.getWindow().getDecorView()).setText("Hamid");
        // "Hamid" matches only the 8-A directions that start or end there, so the 67-A rows drop
        // out from under each Amir Temur stop.
        assertEquals(Arrays.asList("0 m - Amir Temur xiyoboni", "8-A : Chorsu -> Hamid Olimjon", "41 m - Amir Temur xiyoboni",
                "8-A : Hamid Olimjon -> Chorsu"), rows(loaded(stations)).subList(0, 4));
    }

    /** The side index of a phone's screen jumps to a route or station whose name is in lower case. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void sideIndexJumpsToLowerCaseNames() throws Exception {
        // Adds a route named 7a, which is not among ROUTES, and a station whose name is all lower
        // case, so their index entries come only from these rows.
        RouteHelper routeHelper = UiTestUtil.signInAndSync("998903000006");
        Route route = new Route();
        route.setMid(199);
        route.setMrname("7a");
        route.setStansbeginname("Чорсу");
        route.setStansendname("Минор");
        route.setStansenddistance(3);
        routeHelper.addRouteItem(route);
        StationItem stop = new StationItem();
        stop.setMid(199);
        stop.setName("фаробий");
        stop.setUniqueId(1990L);
        stop.setId(1990);
        Station station = new Station();
        station.setItems(Collections.singletonList(stop));
        routeHelper.addStationListToDb(Collections.<Item>singletonList(station));
        HomeActivity home = home();
        // The side index must list the route as 7A, and the station page's index must have an F
        // entry.
        tapIndex(loaded(tab(home, 0).getView()), "7A");
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        tapIndex(loaded(tab(home, 1).getView()), "F");
    }

    private static void tapIndex(ListView lv, String letter) {
        // The side index is found as a sibling of the list, through the list's parent view.
        ViewGroup index = (ViewGroup) ((View) lv.getParent()).findViewById(R.id.sideIndex);
        // The tap coordinates come from the children's layout, so the tap waits until the index
        // has a height.
        UiTestUtil.waitUntil("index laid out", () -> index.getHeight() > 0);
        for (int i = 0; i < index.getChildCount(); i++) {
            View v = index.getChildAt(i);
            if (!letter.equals(((TextView) v).getText().toString())) continue;
            long t = SystemClock.uptimeMillis();
            // A single ACTION_DOWN lands one pixel inside the child's left edge, at its vertical
            // middle. For example, a child at top 120 with height 40 is hit at y 140.
            index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getLeft() + 1, v.getTop() + v.getHeight() / 2f, 0));
            // Position 0 never passes, so the jump must move the selection off the first row.
            UiTestUtil.waitUntil("jumped", () -> lv.getSelectedItemPosition() > 0);
            // The selected row is rendered through the adapter, and its upper-cased text must
            // start with the tapped letter; that is how 7a matches 7A.
            assertTrue(text(lv.getAdapter().getView(lv.getSelectedItemPosition(), null, lv)).toUpperCase().startsWith(letter));
            return;
        }
        // Reached only when no index child shows the letter.
        throw new AssertionError(letter + " not in the side index");
    }

    /** Stations' routes come from the database when the route cache holds only some; a route's stations search only it. */
    @Test
    public void routeCacheGapsAndRouteStationSearch() throws Exception {
        RouteHelper routeHelper = UiTestUtil.signInAndSync("998903000007");
        routeHelper.getRouteList("67"); // caches route 67 alone
        List<Integer> mids = new ArrayList<>();
        // Two routes are expected, with mids 108 and 167. Sorting makes the check independent of
        // the order the helper returns them in.
        for (Route r : routeHelper.getRouteListByStationName("Амир Темур хиёбони")) mids.add(r.getMid());
        Collections.sort(mids);
        assertEquals(Arrays.asList(108, 167), mids);
        Route r67 = new Route();
        r67.setMid(167);
        // Chorsu is not a stop of the route with mid 167, and a search given a route looks only at
        // that route's stations, so it finds nothing.
        assertEquals(Collections.emptyList(), routeHelper.getStationList("chor", r67));
        // With a null route, every station is searched.
        assertEquals(2, routeHelper.getStationList("yunus", null).size()); // header and station
    }

    @Test
    public void routeFilterNarrowsBeforeTheFirstLoadAndEmptiesOnNoMatch() {
        // Builds the adapter's items by hand, a name row and then its route for 8 and for 12, with
        // no sign-in or sync.
        List<Item> items = new ArrayList<>();
        for (String n : new String[] {"8", "12"}) {
            Route r = new Route();
            r.setMrname(n);
            items.add(new SectionItem(n + "-A"));
            items.add(r);
        }
        // The activity is only built, not set up; it serves as the adapter's context.
        RouteListAdapter adapter = new RouteListAdapter(Robolectric.buildActivity(Activity.class).get(), items);
        // Filtering on 12 leaves its name row and route, which are items 2 and 3 of the input.
        assertEquals(2, filter(adapter, "12"));
        assertEquals(items.subList(2, 4), Arrays.asList(adapter.getItem(0), adapter.getItem(1)));
        // A query with no match empties the adapter instead of keeping the previous result.
        assertEquals(0, filter(adapter, "99"));
        assertEquals(0, adapter.getCount());
    }

    private static int filter(RouteListAdapter adapter, String text) {
        // The value -1 means no callback yet. The listener's count only ends the wait; the value
        // returned is the adapter's own count after filtering.
        int[] count = {-1};
        adapter.getFilter().filter(text, c -> count[0] = c);
        UiTestUtil.waitUntil("filtered", () -> count[0] >= 0);
        return adapter.getCount();
    }

    @Test
    public void pickersReturnThePickedRouteAndStation() throws Exception {
        UiTestUtil.signInAndSync("998903000005");
        // The route picker shows the same nine rows as the Routes tab.
        ChooseRouteActivity chooseRoute = start(ChooseRouteActivity.class, null);
        ListView lv = loaded(chooseRoute.findViewById(android.R.id.content));
        assertEquals(ROUTES, rows(lv));
        click(lv, "Yunusobod -> Chilonzor");
        // Clicking a direction finishes the picker with RESULT_OK and the picked Route serialized
        // under "route".
        assertTrue(chooseRoute.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooseRoute).getResultCode());
        Route route = (Route) shadowOf(chooseRoute).getResultIntent().getSerializableExtra("route");
        assertEquals(Arrays.asList(112, "Yunusobod", false), Arrays.asList(route.getMid(), route.getStansbeginname(), route.isStart()));

        ChooseStationActivity chooseStation = start(ChooseStationActivity.class, null);
        // The station row shows the Latin name Novza, while the returned Station carries the
        // Cyrillic name Новза.
        click(loaded(chooseStation.findViewById(android.R.id.content)), "Novza");
        assertTrue(chooseStation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooseStation).getResultCode());
        Station station = (Station) shadowOf(chooseStation).getResultIntent().getSerializableExtra("station");
        assertEquals("Новза", station.getName());
    }
}
