package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import uz.via.android.data.Route;
import uz.via.android.data.Station;
import uz.via.android.ui.BusStationListViewActivity;
import uz.via.android.ui.ChooseRouteActivity;
import uz.via.android.ui.ChooseStationActivity;
import uz.via.android.ui.HomeActivity;
import uz.via.android.ui.RouteStationListViewActivity;
import uz.via.android.ui.StationRouteListViewActivity;
import uz.via.android.utility.PreferenceUtils;

/** Job 7: browse routes and stations (HomeActivity tabs), their stops/routes, nearby, and the pickers. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest extends ScreenTestSupport {
    static final List<String> ROUTES = Arrays.asList("8-A", "Chorsu -> Hamid Olimjon", "Hamid Olimjon -> Chorsu",
            "12-A", "Chilonzor -> Yunusobod", "Yunusobod -> Chilonzor",
            "67-A", "Qo'yliq bozori -> Shahriston", "Shahriston -> Qo'yliq bozori");
    static final List<String> LEG8 = Arrays.asList("Chorsu | 0.0 km", "G'afur G'ulom | 1.0 km", "Alisher Navoiy | 2.0 km",
            "Mustaqillik maydoni | 3.2 km", "Amir Temur xiyoboni | 4.2 km", "Hamid Olimjon | 5.5 km");
    @Test
    public void routesInNaturalOrderNarrowBySearchAndOpenEachLeg() throws Exception {
        UiTestUtil.signInAndSync("998903000001");
        HomeActivity home = home();
        View routes = tab(home, 0).getView();
        assertEquals(ROUTES, rows(loaded(routes)));
        EditText search = searchBar(home.getWindow().getDecorView());
        search.setText("67");
        assertEquals(ROUTES.subList(6, 9), rows(loaded(routes)));
        for (String stop : new String[] {"Ҳамид", "hamid", "Хамид"}) { // Uzbek Cyrillic, Latin, Russian
            search.setText(stop);
            assertEquals(stop, ROUTES.subList(0, 3), rows(loaded(routes)));
        }
        search.setText("");
        click(loaded(routes), "Chorsu -> Hamid Olimjon");
        StationRouteListViewActivity stops = next(home, StationRouteListViewActivity.class);
        assertEquals(LEG8, rows(loaded(stops.findViewById(android.R.id.content))));
        click(loaded(routes), "Hamid Olimjon -> Chorsu");
        stops = next(home, StationRouteListViewActivity.class);
        List<String> back = rows(loaded(stops.findViewById(android.R.id.content)));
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
        assertEquals(Arrays.asList("8-A", ROUTES.get(1), ROUTES.get(2), "67-A", ROUTES.get(7), ROUTES.get(8)), rows(lv));
        click(lv, "Shahriston -> Qo'yliq bozori");
        next(through, BusStationListViewActivity.class);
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
        Location here = new Location("gps");
        here.setLatitude(41.3111);
        here.setLongitude(69.2797);
        PreferenceUtils.saveLocation(here);
        HomeActivity home = home();
        View routes = tab(home, 0).getView();
        loaded(routes);
        shadowOf(home).clickMenuItem(R.id.menu_near);
        List<String> near = rows(loaded(routes));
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
    }

    @Test
    public void pickersReturnThePickedRouteAndStation() throws Exception {
        UiTestUtil.signInAndSync("998903000005");
        ChooseRouteActivity chooseRoute = start(ChooseRouteActivity.class, null);
        ListView lv = loaded(chooseRoute.findViewById(android.R.id.content));
        assertEquals(ROUTES, rows(lv));
        click(lv, "Yunusobod -> Chilonzor");
        assertTrue(chooseRoute.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooseRoute).getResultCode());
        Route route = (Route) shadowOf(chooseRoute).getResultIntent().getSerializableExtra("route");
        assertEquals(Arrays.asList(112, "Yunusobod", false), Arrays.asList(route.getMid(), route.getStansbeginname(), route.isStart()));

        ChooseStationActivity chooseStation = start(ChooseStationActivity.class, null);
        click(loaded(chooseStation.findViewById(android.R.id.content)), "Novza");
        assertTrue(chooseStation.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chooseStation).getResultCode());
        Station station = (Station) shadowOf(chooseStation).getResultIntent().getSerializableExtra("station");
        assertEquals("Новза", station.getName());
    }
}
