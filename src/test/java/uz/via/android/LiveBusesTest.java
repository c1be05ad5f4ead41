/*
 * Exercises the live-bus screen and the bus map under Robolectric, with a WebView shadow that
 * captures what the map page is posted. The bus list opens from a last stop saved in preferences.
 * Tests check its rows, its refresh timing, closing with no saved stop, logout on an unknown
 * session, and making no request while offline. The map tests open it from the second bus of a
 * list. They check the bus pager, the stop list, the posted request, and the JavaScript calls made
 * when a bus or another stop is picked. Refreshes are counted from logged via requests per
 * session.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import uz.via.android.data.Bus;
import uz.via.android.data.Item;
import uz.via.android.data.StationItem;
import uz.via.android.data.User;
import uz.via.android.ui.BusStationListAdapter;
import uz.via.android.ui.BusStationListViewActivity;
import uz.via.android.ui.LoginActivity;
import uz.via.android.ui.MapViewActivity;
import uz.via.android.utility.PreferenceUtils;

/** Live buses at the saved stop of route 8 (mid 108), a bus on the map, another stop. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LiveBusesTest.PostingWebView.class)
public class LiveBusesTest {
    private static final String PHONE = "998904000008";

    /** ShadowWebView does not record postUrl (its provider is a no-op proxy): keep what the map page was given. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * URL and body of the last postUrl call, the body decoded as UTF-8; both stay null until a
         * page is posted.
         */
        String postedUrl;
        String postedData;

        @Implementation
        protected void postUrl(String url, byte[] data) {
            postedUrl = url;
            postedData = new String(data, StandardCharsets.UTF_8);
        }
    }

    /** Via requests the server stand-in logged for this session. */
    private static int viaRequests(User user) {
        // Refresh tests compare this count before and after advancing the main looper's clock.
        return (int) UiTestUtil.requests("via", "sid=" + user.getsId());
    }

    private static BusStationListViewActivity openBuses(int mid, int stop, boolean start) {
        // The screen reads route, stop and direction from this saved last stop, so it is saved
        // before setup.
        PreferenceUtils.saveLastBusStation(mid, stop, start);
        return Robolectric.buildActivity(BusStationListViewActivity.class).setup().get();
    }

    private static ListView shownBuses(Activity a) {
        ListView list = a.findViewById(R.id.listView);
        // Waits until the list is visible and has children, because the buses arrive after setup.
        UiTestUtil.waitUntil("buses listed", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        return list;
    }

    private static List<String> row(View v) {
        ImageView status = v.findViewById(R.id.ivStatus);
        // One row as its text fields in screen order, plus the resource id its status icon was
        // created from, as a string.
        return Arrays.asList(text(v, R.id.tvDuration), text(v, R.id.tvMin), text(v, R.id.tvName), text(v, R.id.tvNumber),
                text(v, R.id.tvSpeed), text(v, R.id.tvDistance), String.valueOf(shadowOf(status.getDrawable()).getCreatedFromResId()));
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void listsBusesOfSavedStopAndRefreshesOnTimer() throws Exception {
        UiTestUtil.signInAndSync(PHONE);
        User user = PreferenceUtils.getUser();
        PreferenceUtils.saveTimer(30);
        // Alisher Navoiy on the way back (id 1103): buses 0804 (off line, 600 m) and 0803 on the back leg, then 0802, 0801
        BusStationListViewActivity a = openBuses(108, 1103, false);
        ListView list = shownBuses(a);
        List<String> shown = UiTestUtil.visibleTexts(a.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Bekat: Alisher Navoiy", "8 - A : Hamid Olimjon -> Chorsu")));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(Arrays.asList("1", "daqiqa", "Mustaqillik maydoni", "01 804 ABA", "0", "0.6 km",
                String.valueOf(R.drawable.not_in_line)), row(list.getChildAt(0)));
        assertEquals(Arrays.asList("6", "daqiqa", "Hamid Olimjon", "01 803 ABA", "25", "2.9 km",
                String.valueOf(R.drawable.ic_data_in_both_directions)), row(list.getChildAt(1)));
        UiTestUtil.screenshot(a.getWindow().getDecorView(), "live_buses");

        int first = viaRequests(user);
        // The first refresh comes 5 s after resume; idleFor advances the looper's clock so the
        // delayed post runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        UiTestUtil.waitUntil("refresh 5 s after resume", () -> viaRequests(user) == first + 1);
        // The next refresh waits one full timer period of 30 s and adds exactly one request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        UiTestUtil.waitUntil("refresh after the timer", () -> viaRequests(user) == first + 2);
    }

    @Test
    @Config(qualifiers = "uz")
    public void rowShowsSecondsUnderAMinute() throws Exception {
        // no bus of the stand-in is under a minute away: the row's other branch, on one bus of the via answer
        Bus bus = new Bus(new JSONObject("{b:'0901',g:'1/01 901 ABA',m:'Новза',m_uz:'Novza',d:1580,t:45,s:20,onOff:1}"), "1");
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter runs directly on a plain Activity, so no list screen or network is involved.
        View v = new BusStationListAdapter(a, new ArrayList<Item>(Arrays.asList(bus))).getView(0, null, new ListView(a));
        assertEquals(Arrays.asList("45", "soniya", "Novza", "01 901 ABA", "20", "1.5 km", String.valueOf(R.drawable.ic_data_in_both_directions)), row(v));
    }

    @Test
    public void closesWithoutSavedStop() throws Exception {
        UiTestUtil.signInAndSync(PHONE);
        BusStationListViewActivity a = Robolectric.buildActivity(BusStationListViewActivity.class).setup().get();
        // With no stop saved through saveLastBusStation, the screen finishes right after setup.
        assertTrue(a.isFinishing());
    }

    @Test
    public void sessionExpiredLogsOut() throws Exception {
        UiTestUtil.signInAndSync(PHONE);
        // An unknown uid and sid under the signed-in phone make the session fail on the next bus
        // request.
        User unknown = new User();
        unknown.setUid("unknown-uid");
        unknown.setsId("unknown-sid");
        unknown.setPhoneNumber(PHONE);
        PreferenceUtils.saveUser(unknown);
        BusStationListViewActivity a = openBuses(108, 105, true);
        UiTestUtil.waitUntil("logged out", a::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Logout starts LoginActivity and clears the stored user's uid.
        assertEquals("", PreferenceUtils.getUser().getUid());
    }

    @Test
    public void offlineShowsSnackbar() throws Exception {
        UiTestUtil.signInAndSync(PHONE);
        User user = PreferenceUtils.getUser();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported disconnected and mobile has no network info, so no network is up.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only tablet
        int before = viaRequests(user);
        BusStationListViewActivity a = openBuses(108, 105, true);
        UiTestUtil.waitUntil("offline snackbar", () -> UiTestUtil.visibleTexts(a.getWindow().getDecorView()).contains("Internet aloqasi yoʻq"));
        UiTestUtil.screenshot(a.getWindow().getDecorView(), "live_buses_offline");
        // The via count is unchanged, so no bus request was made while offline.
        assertEquals(before, viaRequests(user));
    }

    private MapViewActivity openMapFromSecondBus() {
        // Amir Temur xiyoboni (id 105) on the way out: 0802 (1.6 km) first, then 0801
        PreferenceUtils.saveLastBusStation(108, 105, true);
        ActivityController<BusStationListViewActivity> c = Robolectric.buildActivity(BusStationListViewActivity.class).setup();
        ListView list = shownBuses(c.get());
        // Taps the second row, bus 0801, and takes the intent it starts for the map.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent next = shadowOf(c.get()).getNextStartedActivity();
        // The list screen is paused and stopped before the map starts, as when one activity covers
        // another.
        c.pause().stop();
        return Robolectric.buildActivity(MapViewActivity.class, next).setup().get();
    }

    @Test
    public void busOpensMapWithStopsPagerAndPage() throws Exception {
        UiTestUtil.signInAndSync(PHONE);
        User user = PreferenceUtils.getUser();
        PreferenceUtils.saveTimer(30);
        MapViewActivity map = openMapFromSecondBus();
        ViewPager pager = (ViewPager) map.findViewById(R.id.viewpager);
        UiTestUtil.waitUntil("bus pager", () -> pager.getAdapter() != null);
        // The pager holds this stop's two buses and starts on the tapped one at index 1.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Amir Temur xiyoboni", text(map.getWindow().getDecorView(), R.id.tvTitle));
        ListView stops = (ListView) map.findViewById(R.id.listView);
        // The six stops keep their stored Cyrillic names and run from Chorsu to Hamid Olimjon.
        assertEquals(6, stops.getAdapter().getCount());
        assertEquals("Чорсу", ((StationItem) stops.getAdapter().getItem(0)).getName());
        assertEquals("Ҳамид Олимжон", ((StationItem) stops.getAdapter().getItem(5)).getName());
        PostingWebView web = Shadow.extract(map.findViewById(R.id.webView));
        // Stop 105 is posted as 500105, in both the URL and the body.
        assertEquals("https://api.transit.example/mobile/monitoring_map?route_id=108&stop_id=500105&lan=uz", web.postedUrl);
        assertEquals("sid=" + user.getsId() + "&uid=" + user.getUid() + "&sk=YOUR_SECRET_KEY&lan=uz&stop_id=500105", web.postedData);
        UiTestUtil.screenshot(map.getWindow().getDecorView(), "bus_map");
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Tapping a bus card calls findBus in the page with the bus id 0801 rather than the
            // plate.
            if (text(pager.getChildAt(i), R.id.tvNumber).equals("01 801 ABA")) pager.getChildAt(i).performClick();
        }
        assertEquals("javascript:findBus(\"0801\")", web.getLastLoadedUrl());

        // one refresh 5 s after resume, then one a timer period (30 s): one request each, not two
        int first = viaRequests(user);
        // The first pass waits 5 s and the others 30 s each. The >= check waits out each step, and
        // the exact check after the loop shows that no period produced two requests.
        for (int i = 1; i <= 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(i == 1 ? 5 : 30));
            int expected = first + i;
            UiTestUtil.waitUntil("map refresh " + i, () -> viaRequests(user) >= expected);
        }
        assertEquals(first + 4, viaRequests(user));
    }

    @Test
    public void pickingAnotherStopReloadsItsBuses() throws Exception {
        UiTestUtil.signInAndSync(PHONE);
        MapViewActivity map = openMapFromSecondBus();
        ViewPager pager = (ViewPager) map.findViewById(R.id.viewpager);
        UiTestUtil.waitUntil("bus pager", () -> pager.getAdapter() != null);
        // Tapping the title shows the stop list.
        map.findViewById(R.id.tvTitle).performClick();
        ListView stops = (ListView) map.findViewById(R.id.listView);
        assertEquals(View.VISIBLE, stops.getVisibility());
        UiTestUtil.waitUntil("stops listed", () -> stops.getChildCount() > 2);
        // Alisher Navoiy: only 0801 has not passed it yet
        stops.performItemClick(stops.getChildAt(2), 2, 2);
        UiTestUtil.waitUntil("buses of the new stop", () -> pager.getAdapter().getCount() == 1);
        assertEquals(View.GONE, stops.getVisibility());
        assertEquals("Alisher Navoiy", text(map.getWindow().getDecorView(), R.id.tvTitle));
        // The map then moves with findStation to that stop as 500103.
        assertEquals("javascript:findStation(\"500103\")", shadowOf((WebView) map.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
