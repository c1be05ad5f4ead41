/*
 * Shows one route's live map in a WebView above a swipeable pager of the buses heading for a
 * chosen stop, and refreshes those buses on a timer. onPostCreate finds the stop from the intent
 * extras by name, posts the map page, starts the first bus fetch, fills the stop list, schedules
 * the timer and registers a connectivity receiver. Each successful bus fetch ends in
 * populateBusPager, which swaps in a new BusViewAdapter and reselects the remembered bus. The
 * fields stationItem, route and bus are shared state: stop picks in the list, bus taps in the
 * pager and the timer all read or replace them, while JavaScript calls into the loaded page keep
 * the map in step.
 */
package uz.via.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

import uz.via.android.R;
import uz.via.android.data.Bus;
import uz.via.android.data.Item;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.Station;
import uz.via.android.data.StationItem;
import uz.via.android.data.User;
import uz.via.android.data.client.PublicService;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.MyActionBarListHandler;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ViewUtils;

public class MapViewActivity extends BaseActivity {
    /**
     * Only its height is used here, to size the stop list to half of it when the list is shown.
     */
    private View content;
    private View mapContent;
    /**
     * Read once in onPostCreate; BusViewAdapter uses it to choose between the two stop-name
     * fields.
     */
    private String lang;
    private ViewPager viewPager;
    private ProgressBar progressBar;
    private WebView webView;
    @Inject
    PublicService publicService;
    @Inject
    RouteHelper routeHelper;
    private Route route;
    private StationItem stationItem;
    private LinkedList<StationItem> stationItems;
    private boolean stationItemChanged;
    /**
     * The bus whose page should stay selected after each refresh; it starts from the "bus" extra
     * and is replaced when a pager page is tapped.
     */
    private Bus bus;
    private ListView listView;
    private View coordinatorLayoutView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        content = findViewById(R.id.content);
        lang = PreferenceUtils.getLanguage();
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        mapContent = findViewById(R.id.mapContent);
        viewPager = (ViewPager) findViewById(R.id.viewpager);

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // An SSL error cancels the load, and the progress bar is hidden only from onPageFinished.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (handler != null) handler.cancel();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // on the first load the map is centred on the selected station
                if (firstTime) {
                    // The call is deferred twice, through the WebView's queue and then a new
                    // Handler on the UI thread, so findStation runs after onPageFinished has
                    // returned rather than inside it.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            (new Handler()).post(new Runnable() {
                                @Override
                                public void run() {
                                    webView.loadUrl("javascript:findStation(\"" + stationItem.getPid() + "\")");
                                    ViewUtils.setGone(progressBar, true);
                                }
                            });
                        }
                    });
                    // Cleared at once, so later page loads only hide the progress bar and never
                    // recentre the map.
                    firstTime = false;
                } else {
                    ViewUtils.setGone(progressBar, true);
                }
            }
        });

        bus = getSerializableExtra("bus");
        route = getSerializableExtra("route");

        final Station station = getSerializableExtra("station");
        stationItems = routeHelper.getStationListByRoute(route);

        // The first stop whose name equals the extra's name wins; if none matches, stationItem
        // stays null and the activity closes below.
        for (StationItem item : stationItems) {
            if (item.getName().equals(station.getName())) {
                stationItem = item;
                break;
            }
        }

        if (stationItem == null) {
            // Returning here skips the rest of setup, including the timer and registerReceiver;
            // the try/catch in onDestroy covers unregistering a receiver that was never
            // registered.
            finish();
            return;
        }

        // The exception is only printed, and the map is then not loaded; Java always supports
        // UTF-8, so in practice it is not thrown.
        try {
            loadMap(route, stationItem);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The first fetch happens at once; timerRunnable repeats it with whatever stop is current.
        loadBusList(route.getMid(), stationItem.getId());

        listView = (ListView) findViewById(R.id.listView);

        // Copied into a List<Item> because the list adapter takes Item rows.
        List<Item> items = new ArrayList<>();
        items.addAll(stationItems);
        StationRouteListAdapter listAdapter = new StationRouteListAdapter(this, items);
        listView.setAdapter(listAdapter);

        // Picking a stop hides the list, moves the map with findStation and fetches buses for the
        // new stop; the timer then uses this stationItem too.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ViewUtils.setGone(listView, true);
                stationItemChanged = true;
                stationItem = (StationItem) parent.getItemAtPosition(position);
                setTitle(ApiUtils.translit(PreferenceUtils.getLanguage(), stationItem.getName()));
                webView.loadUrl("javascript:findStation(\"" + stationItem.getPid() + "\")");
                loadBusList(route.getMid(), stationItem.getId());
            }
        });

        // getTimer() is multiplied by 1000 because postDelayed takes milliseconds, so a value of
        // 15 gives a 15000 ms delay.
        timerHandler.postDelayed(timerRunnable, PreferenceUtils.getTimer() * 1000);

        coordinatorLayoutView = findViewById(R.id.snackbarPosition);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // This instance replaces the one from the field initializer and is the one later
        // unregistered in onDestroy.
        receiver = new NetworkReceiver();
        registerReceiver(receiver, filter);

        // Also checks once now, since the receiver only reacts to later connectivity broadcasts.
        showNetworkConnection();
    }

    /**
     * Read in onPageFinished to centre the map on the selected stop only once.
     */
    private boolean firstTime = true;


    /**
     * Sets the title to the transliterated stop name and POSTs to the map page. The query gets the
     * route's mid, the stop's pid and the language; the form body gets the URL-encoded session id,
     * user id and key, plus the language and stop pid as they are, sent as UTF-8 bytes.
     */
    private void loadMap(Route route, StationItem stationItem) throws UnsupportedEncodingException {
        setTitle(ApiUtils.translit(PreferenceUtils.getLanguage(), stationItem.getName()));

        String url = "https://api.transit.example/mobile/monitoring_map?route_id=%s&stop_id=%s&lan=%s";

        String postData = "sid=%s&uid=%s&sk=%s&lan=%s&stop_id=%s";
        User user = PreferenceUtils.getUser();
        postData = String.format(postData,
                URLEncoder.encode(user.getsId(), "UTF-8"),
                URLEncoder.encode(user.getUid(), "UTF-8"),
                URLEncoder.encode("YOUR_SECRET_KEY", "UTF-8"),
                PreferenceUtils.getLanguage(), String.valueOf(stationItem.getPid()));

        webView.postUrl(String.format(url, route.getMid(), stationItem.getPid(), PreferenceUtils.getLanguage()), postData.getBytes("UTF-8"));
    }

    /**
     * call() runs on a background thread against publicService; onSuccess runs on the UI thread
     * and rebuilds the pager. Failures fall through to RoboAsyncTask's own onException, which
     * leaves the current pager as it is.
     */
    private void loadBusList(final Integer routeId, final Integer stationId) {
        RoboAsyncTask<List<Bus>> task = new RoboAsyncTask<List<Bus>>(this) {
            @Override
            public List<Bus> call() throws Exception {
                return publicService.getBusList(routeId, stationId);
            }

            @Override
            protected void onSuccess(List<Bus> rows) throws Exception {
                super.onSuccess(rows);
                populateBusPager(rows);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
            }
        };
        task.execute();
    }

    /**
     * The pager adapter is replaced on every refresh. The first bus whose id equals the
     * remembered bus becomes the current page, and this.bus must not be null.
     */
    private void populateBusPager(List<Bus> items) {
        BusViewAdapter busAdapter = new BusViewAdapter(items);
        viewPager.setAdapter(busAdapter);

        // count is the page index, so if the remembered bus is third in the list, page 2 is shown
        // with a smooth scroll.
        int count = 0;
        for (Bus item : items) {
            if (this.bus.getId().equals(item.getId())) {
                viewPager.setCurrentItem(count, true);
                return;
            }

            count++;
        }

        // Reached only when no bus matched; a match returns early and leaves the flag as it was.
        stationItemChanged = false;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        // The action-bar button toggles the stop list. Opening it scrolls to the current stop.
        return new MyActionBarListHandler(this, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listView.getVisibility() == View.GONE) {
                    // The height is taken at click time, so the list always covers half of the
                    // content area as it is then laid out.
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            content.getHeight() / 2);
                    listView.setLayoutParams(layoutParams);
                    ViewUtils.setGone(listView, false);
                    // index is incremented before the name test, so a match at the first stop
                    // gives 1 and at the third gives 3; if nothing matches it ends at the list
                    // size.
                    int index = 0;
                    for (StationItem item : stationItems) {
                        index++;
                        if(ApiUtils.equals(item.getName(), stationItem.getName())){
                            break;
                        }
                    }
                    listView.smoothScrollToPosition(index);
                    // Repeats the scroll 100 ms later, once the list that was just made visible
                    // has had time to lay out.
                    timerDelayRunForScroll(index);
                } else {
                    ViewUtils.setGone(listView, true);
                }
            }
        });
    }

    /**
     * Any exception from the delayed scroll is swallowed, for example when the list is no longer
     * usable when the Runnable fires.
     */
    public void timerDelayRunForScroll(final int position) {
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    listView.smoothScrollToPosition(position);
                } catch (Exception ex){
                }
            }
        }, 100);
    }

    @Override
    protected int getContentView() {
        return R.layout.map_view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The home arrow behaves exactly like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh loop while the activity is not in the foreground.
        if (timerHandler != null) timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (timerHandler != null && timerRunnable != null) {
            // keep a single timer running: onPostCreate has posted it already
            timerHandler.removeCallbacks(timerRunnable);
            // After resuming, the first refresh waits a fixed 5000 ms; each later cycle uses the
            // preference value again from timerRunnable.
            timerHandler.postDelayed(timerRunnable, 5000);
        }
    }

    Handler timerHandler = new Handler();
    /**
     * Reschedules itself on every run, so only removeCallbacks stops it; the null check skips the
     * fetch until route and stationItem are set.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if (stationItem != null && route != null) {
                loadBusList(route.getMid(), stationItem.getId());
            }
            timerHandler.postDelayed(this, PreferenceUtils.getTimer() * 1000);
        }
    };

    /**
     * The field initializer makes receiver non-null even when onPostCreate returns early.
     */
    private NetworkReceiver receiver = new NetworkReceiver();

    public class NetworkReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a lost connection shows the snackbar; getting the connection back shows
            // nothing.
            if (!ApiUtils.isNetworkAvailable(context)) {
                showNetworkConnection();
            }
        }
    }

    protected void showNetworkConnection() {
        if (!ApiUtils.isNetworkAvailable(this)) {
            // coordinatorLayoutView is the snackbar anchor; onPostCreate assigns it before the
            // first call here.
            Snackbar.make(coordinatorLayoutView, R.string.noInternetConnection, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onDestroy() {
        Log.e("Via", "onDestroy");
        super.onDestroy();

        if (receiver != null) {
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that was never
                // registered, which is why the call is wrapped.
                unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one page per bus from a list fetched by loadBusList; a new adapter is made on each
     * refresh.
     */
    private class BusViewAdapter extends PagerAdapter {

        private List<Bus> buses;
        private LayoutInflater inflater;

        public BusViewAdapter(List<Bus> buses) {
            this.buses = buses;
            inflater = getLayoutInflater();
        }

        @Override
        public int getCount() {
            return buses.size();
        }

        @Override
        public Object instantiateItem(ViewGroup view, int position) {
            // Inflated without attaching, because the page is added to the container at the end of
            // this method.
            View convertView = inflater.inflate(R.layout.bus_station_listview_row, view, false);

            TextView tvDuration = (TextView) convertView.findViewById(R.id.tvDuration);
            TextView tvMin = (TextView) convertView.findViewById(R.id.tvMin);
            TextView tvNumber = (TextView) convertView.findViewById(R.id.tvNumber);
            TextView tvSpeed = (TextView) convertView.findViewById(R.id.tvSpeed);
            TextView tvName = (TextView) convertView.findViewById(R.id.tvName);
            TextView tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
            ImageView ivArrow = (ImageView) convertView.findViewById(R.id.imageView);

            final Bus bus = buses.get(position);

            // Both "uz" and "en" use the Latin stop name, every other language the Cyrillic one.
            if ("uz".equals(lang) || "en".equals(lang)) {
                tvName.setText(bus.getStopNameUz());
            } else {
                tvName.setText(bus.getStopName());
            }

            // intValue drops any fraction before dividing, and dividing by 1000 always terminates;
            // for example 2370 gives 2.37, which ROUND_FLOOR at one decimal makes "2.3 km".
            tvDistance.setText(BigDecimal.valueOf(bus.getDistance().intValue()).divide(BigDecimal.valueOf(1000))
                    .setScale(1, BigDecimal.ROUND_FLOOR) + " " + getString(R.string.km));

            // Under a minute the time is shown in seconds, otherwise in whole minutes by integer
            // division: 45 shows "45 sec", 125 shows "2 min".
            if (bus.getTime() < 60) {
                tvDuration.setText(String.valueOf(bus.getTime()));
                tvMin.setText(R.string.sec);
            } else {
                tvDuration.setText(String.valueOf(bus.getTime() / 60));
                tvMin.setText(R.string.min);
            }

            String number = bus.getNumber();
            // Keeps only the text after the last slash, so "12/45" shows "45"; a number without a
            // slash, or an empty one, is shown unchanged.
            if (!TextUtils.isEmpty(number) && number.contains("/")) {
                number = number.substring(number.lastIndexOf("/") + 1);
            }

            tvNumber.setText(number);
            tvSpeed.setText(String.valueOf(bus.getSpeed()));

            ViewUtils.setGone(ivArrow, true);

            // A tap remembers this bus so the next refresh keeps its page selected, and findBus
            // moves the map to it.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MapViewActivity.this.bus = bus;
                    webView.loadUrl("javascript:findBus(\"" + bus.getId() + "\")");
                }
            });

            // ViewPager receives the page here; destroyItem removes the same view.
            view.addView(convertView, 0);
            return convertView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key, so a page matches only its
            // own view.
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }
    }

}
