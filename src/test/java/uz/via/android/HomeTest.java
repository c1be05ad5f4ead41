/*
 * Runs HomeActivity under Robolectric and reads each tab's list as row texts. The first test
 * checks that a first start loads routes, stations grouped by letter and an empty favourites list.
 * It also checks that a later start only checks the version, and that an outdated stored version
 * brings a fresh route sync. Other tests check that a failed stations call keeps stored data and
 * version, and that the search bar filters the current tab until cleared. The last checks that
 * location fixes are saved while the activity is resumed but not after pause.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.github.kevinsawicki.http.HttpRequest;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.User;
import uz.via.android.ui.FavoriteListViewFragment;
import uz.via.android.ui.HomeActivity;
import uz.via.android.ui.RouteListViewFragment;
import uz.via.android.ui.StationsListViewFragment;
import uz.via.android.utility.PreferenceUtils;

/** Home syncs routes and stations and shows them in three tabs; the search bar narrows them; location. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Finds the page of class CLS among the activity's fragments and reads its listView, failing
     * the test if no such page is present.
     */
    static List<String> rows(HomeActivity home, Class<? extends Fragment> cls) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) return rows((ListView) f.getView().findViewById(R.id.listView));
        }
        throw new AssertionError("no page " + cls);
    }

    /** The texts of each row of LIST, as its adapter draws them (footer included). */
    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            // Each row is built fresh through getView with no recycled view, so rows off screen
            // are read too.
            texts(adapter.getView(i, null, list), texts);
            out.add(String.join(" ", texts));
        }
        return out;
    }

    private static void texts(View v, List<String> out) {
        // A hidden view is skipped together with its whole subtree, so GONE or INVISIBLE labels
        // never reach the row text.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing, so unset fields leave no extra spaces in the joined row.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * Polls until the routes page shows exactly ROWS rows, because the list fills in after setup.
     */
    static HomeActivity waitForRoutes(HomeActivity home, int rows) {
        UiTestUtil.waitUntil("routes shown", () -> rows(home, RouteListViewFragment.class).size() == rows);
        return home;
    }

    /** How many CALLs the server stand-in logged for the session of USER. */
    private static long requests(User user, String call) {
        return UiTestUtil.requests(call, "sid=" + user.getsId());
    }

    @Test
    public void homeSyncsOnceAndShowsRoutesStationsAndFavourites() throws Exception {
        User user = UiTestUtil.signIn("998902000003");
        // Nine rows are three routes, each a number header followed by its two directions.
        HomeActivity home = waitForRoutes(Robolectric.buildActivity(HomeActivity.class).setup().get(), 9);
        assertEquals(Arrays.asList("8-A", "Chorsu -> Hamid Olimjon", "Hamid Olimjon -> Chorsu",
                "12-A", "Chilonzor -> Yunusobod", "Yunusobod -> Chilonzor",
                "67-A", "Qo'yliq bozori -> Shahriston", "Shahriston -> Qo'yliq bozori"), rows(home, RouteListViewFragment.class));
        List<String> stations = rows(home, StationsListViewFragment.class);
        assertEquals(Arrays.asList("A", "Alisher Navoiy", "Amir Temur xiyoboni", "B"), stations.subList(0, 4));
        // Stations come as one-letter headers followed by their stops.
        assertEquals(17 + 12, stations.size()); // 17 stops under 12 letters
        String letter = null;
        for (String row : stations) {
            // A row of length one is taken as a letter header, and each stop after it must start
            // with that letter.
            if (row.length() == 1) letter = row;
            else assertTrue(row, row.startsWith(letter));
        }
        assertEquals(Arrays.asList(home.getString(R.string.add_feature_route)), rows(home, FavoriteListViewFragment.class));
        assertEquals(1, requests(user, "getRouteInfo"));

        // a second start with the data present only asks for the version
        waitForRoutes(Robolectric.buildActivity(HomeActivity.class).setup().get(), 9);
        // Both starts check the version, which is why the count awaited is two, while getRouteInfo
        // stays at one.
        UiTestUtil.waitUntil("version check", () -> requests(user, "checkVersion") == 2);
        assertEquals(1, requests(user, "getRouteInfo"));

        // a new version on the server syncs again
        PreferenceUtils.saveCheckVersion("2000.01.1");
        // An old version was stored just before, so this start finds the server's version
        // different and syncs again.
        Robolectric.buildActivity(HomeActivity.class).setup();
        UiTestUtil.waitUntil("new version synced", () -> !"2000.01.1".equals(PreferenceUtils.getCheckVersion()));
        assertEquals(2, requests(user, "getRouteInfo"));
    }

    @Test
    public void failedSyncKeepsTheStoredRoutesAndStations() throws Exception {
        RouteHelper routeHelper = UiTestUtil.signInAndSync("998902000004");
        PreferenceUtils.saveCheckVersion("2000.01.1");
        HttpRequest.setConnectionFactory(new HttpRequest.ConnectionFactory() { // the stations call fails as offline
            @Override
            public HttpURLConnection create(URL url) throws IOException {
                // Only paths ending in /getStations throw; every other request goes through the
                // default factory.
                if (url.getPath().endsWith("/getStations")) throw new IOException("offline");
                return HttpRequest.ConnectionFactory.DEFAULT.create(url);
            }

            @Override
            public HttpURLConnection create(URL url, Proxy proxy) throws IOException {
                return create(url);
            }
        });
        try {
            HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
            UiTestUtil.waitUntil("sync failed", () -> home.getString(R.string.loading_error).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // The factory is static on HttpRequest; null restores the default so later tests
            // connect normally.
            HttpRequest.setConnectionFactory(null);
        }
        assertTrue(routeHelper.hasRoute());
        assertTrue(routeHelper.hasStations());
        // The failed sync leaves the old version stored along with the routes and stations.
        assertEquals("2000.01.1", PreferenceUtils.getCheckVersion());
    }

    @Test
    public void searchBarNarrowsRoutesThenStationsAndClearingRestores() throws Exception {
        UiTestUtil.signInAndSync("998902000003");
        HomeActivity home = waitForRoutes(Robolectric.buildActivity(HomeActivity.class).setup().get(), 9);
        // Walks fixed child indexes down to the search toolbar, so a change in the layout's
        // nesting breaks this path.
        ViewGroup bar = (ViewGroup) ((ViewGroup) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        bar = (ViewGroup) ((ViewGroup) bar.getChildAt(0)).getChildAt(0); // the search toolbar's LinearLayout
        TextView search = (TextView) bar.getChildAt(0);

        // The field filters the current tab, page 0 (routes) at first; "12" leaves route 12-A with
        // its two directions.
        search.setText("12");
        UiTestUtil.waitUntil("routes narrowed", () -> rows(home, RouteListViewFragment.class)
                .equals(Arrays.asList("12-A", "Chilonzor -> Yunusobod", "Yunusobod -> Chilonzor")));

        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(1);
        // On page 1 the same field filters stations; "chor" matches Chorsu despite case, and its
        // letter header is kept.
        search.setText("chor");
        UiTestUtil.waitUntil("stations narrowed", () -> rows(home, StationsListViewFragment.class)
                .equals(Arrays.asList("C", "Chorsu")));

        bar.getChildAt(1).performClick(); // the clear button
        // Clearing empties the field and brings back all 29 station rows; the routes, filtered
        // earlier, return to 9.
        assertEquals("", search.getText().toString());
        UiTestUtil.waitUntil("stations restored", () -> rows(home, StationsListViewFragment.class).size() == 29);
        ((ViewPager) home.findViewById(R.id.viewPager)).setCurrentItem(0);
        waitForRoutes(home, 9);
    }

    @Test
    public void locationFixesAreSavedWhileShown() throws Exception {
        // Fine location is granted before setup so the activity can take GPS fixes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        UiTestUtil.signInAndSync("998902000003");
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(fix(41.3111, 69.2797));
        // Idling the main looper delivers the simulated fix before the saved location is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(41.3111, PreferenceUtils.getLocation().getLatitude(), 1e-9);
        assertEquals(69.2797, PreferenceUtils.getLocation().getLongitude(), 1e-9);

        // After pause a new fix leaves the saved location at the earlier one.
        controller.pause();
        shadowOf(lm).simulateLocation(fix(41.0, 69.0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(41.3111, PreferenceUtils.getLocation().getLatitude(), 1e-9);
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setTime(System.currentTimeMillis());
        return l;
    }
}
