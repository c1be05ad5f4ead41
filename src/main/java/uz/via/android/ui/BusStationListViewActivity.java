/*
 * Shows a live list of buses approaching the last chosen stop on the last chosen route, refreshed
 * on a timer. onPostCreate reads the route id, stop id and direction from preferences, closes the
 * screen if the stop is unknown, sets the titles, then starts loader 0 and the repeating timer.
 * The loader asks PublicService for the bus list while the network is up, and onLoadFinished
 * pushes the result into the adapter or shows an error, logging out on status 103. The timer and
 * the swipe gesture both call forceRefresh, which restarts the loader. A connectivity receiver,
 * registered in onPostCreate and unregistered in onDestroy, shows a Snackbar when the connection
 * drops; the timer is stopped in onPause and restarted in onResume.
 */
package uz.via.android.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Bus;
import uz.via.android.data.Item;
import uz.via.android.data.RefreshEvent;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.Station;
import uz.via.android.data.User;
import uz.via.android.data.client.PublicService;
import uz.via.android.data.client.RequestException;
import uz.via.android.lib.activities.ListViewActivity;
import uz.via.android.lib.handlers.ActionBarDefaultHandler;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ThrowableLoaderNoAuthenticated;
import uz.via.android.utility.ToastUtils;
import uz.via.android.utility.ViewUtils;

public class BusStationListViewActivity extends ListViewActivity
    implements LoaderManager.LoaderCallbacks<List<Item>> {

    private BusStationListAdapter adapter;
    /**
     * The current rows; setListShown checks whether it is empty, and both getListAdapter and
     * onLoadFinished replace it.
     */
    protected List<Item> items = new ArrayList<>();
    @Inject PublicService publicService;
    @Inject RouteHelper routeHelper;

    private View coordinatorLayoutView;
    /**
     * A new receiver replaces this one in onPostCreate before registration, and onDestroy
     * unregisters whichever instance the field then holds.
     */
    private NetworkReceiver receiver = new NetworkReceiver();

    Handler timerHandler = new Handler();
    /**
     * Each tick refreshes and then reposts itself with the interval from
     * PreferenceUtils.getTimer() in seconds, e.g. 30 gives 30000 ms; since it reposts every time,
     * only removeCallbacks ends the chain.
     */
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            forceRefresh();
            timerHandler.postDelayed(this, PreferenceUtils.getTimer() * 1000);
        }
    };

    /**
     * Remembers the last state given to setListShown, so repeated calls with the same state skip
     * the animation.
     */
    private boolean listShown;
    private Integer routeId;
    private Integer stationId;
    private boolean isStartRoute;
    private Route route;
    private Station station;

    @Override protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_listview_refresh);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                forceRefresh();
            }
        });
        mSwipeRefreshLayout.setColorSchemeResources(getPullToRefreshColorResources());
        coordinatorLayoutView = findViewById(R.id.snackbarPosition);

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        receiver = new NetworkReceiver();
        this.registerReceiver(receiver, filter);

        // check network
        showNetworkConnection();

        // get last route and station from pref
        routeId     = PreferenceUtils.getLastRouteId();
        // The stop id and direction are read from preferences next to the route id, and loadData
        // saves all three back after a non-empty result.
        stationId   = PreferenceUtils.getLastStationId();
        isStartRoute= PreferenceUtils.isStartRoute();
        route = routeHelper.getRouteById(routeId);

        // In the non-start direction the route is replaced by a new Route built from it, the same
        // step AddFavoriteActivity takes for reversed favorites.
        if (!isStartRoute && route != null) {
            route = new Route(route);
        }

        station = routeHelper.getStationById(stationId);

        // An unknown stop closes the screen, and nothing is loaded or posted.
        if (station == null){
            finish();
        } else {
            // Without a route no title is set and neither the loader nor the timer starts, but the
            // RefreshEvent below is still posted.
            if (route != null) {
                setTitle(this.getString(R.string.bus_stop_p,
                        ApiUtils.translit(PreferenceUtils.getLanguage(), station.getName())));
                String routeTitle = route.getMrname() +
                        " - A : " + route.getStansbeginname() +
                        " -> " + route.getStansendname();
                TextView tvTopHeader = (TextView) findViewById(R.id.tvTopHeader);
                tvTopHeader.setText(routeTitle);

                if (!items.isEmpty()) {
                    setListShown(true, false);
                }

                // Loader id 0 is the same id that refresh restarts.
                getSupportLoaderManager().initLoader(0, null, this);
                // onResume runs after this, clears this posting and posts its own, so the first
                // tick actually comes from onResume.
                timerHandler.postDelayed(timerRunnable, PreferenceUtils.getTimer() * 1000); //start the timer
            }

            RefreshEvent event = new RefreshEvent();
            event.id = 4;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Each call makes a new empty list and adapter and stores both in the fields, so the adapter
     * and items start out as the same list.
     */
    @Override public ListAdapter getListAdapter() {
        items = new ArrayList<>();
        adapter = new BusStationListAdapter(this, items);
        return adapter;
    }

    @Override public BaseListAdapter getBaseListAdapter() {
        return null;
    }

    @Override public boolean useCustomContentView() {
        return true;
    }

    @Override public int getCustomContentView() {
        return R.layout.bus_station_listview;
    }

    @Override public boolean pullToRefreshEnabled() {
        return false;
    }

    @Override public int[] getPullToRefreshColorResources() {
        return new int[]{R.color.primary};
    }

    @Override public void onRefresh() {
        forceRefresh();
    }

    /**
     * A row click opens the map with the tapped bus plus the current route and stop.
     */
    @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        Intent i = new Intent(this, MapViewActivity.class);
        Bus bus = (Bus) adapterView.getItemAtPosition(position);

        i.putExtra("bus", bus);
        i.putExtra("route", route);
        i.putExtra("station", station);

        startActivity(i);
    }

    @Override public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Long clicks are consumed with no action.
        return true;
    }

    @Override protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /* Loader starts here */

    @Override
    public Loader<List<Item>> onCreateLoader(int i, Bundle bundle) {
        return new ThrowableLoaderNoAuthenticated<List<Item>>(this, items) {

            @Override
            public List<Item> loadData() throws Exception {
                // A local list is filled here instead of the field, so loading does not change the
                // rows on screen until onLoadFinished.
                List<Item> items = new ArrayList<>();

                // With no network the result is an empty list, not an exception, so the screen
                // shows the empty state.
                if (ApiUtils.isNetworkAvailable(BusStationListViewActivity.this)){
                    items.addAll(publicService.getBusList(routeId, stationId));

                    if (!items.isEmpty()) {
                        // The route, stop and direction are saved again only when buses came back.
                        PreferenceUtils.saveLastBusStation(routeId, stationId, isStartRoute);
                    }
                }

                return items;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
        // The swipe spinner is stopped for every outcome, success or failure.
        mSwipeRefreshLayout.setRefreshing(false);

        // getException clears the stored exception, so each failure is reported once.
        Exception exception = getException(loader);
        if (exception != null) {
            if (exception instanceof RequestException){
                RequestException re = (RequestException) exception;
                // Status 103 logs the user out and does not show the list; other request errors
                // and all other exceptions show a toast and keep the current rows.
                if (re.getStatus() == 103){
                    logout();
                } else {
                    showError(exception, R.string.loading_error);
                    showList();
                }
            } else {
                showError(exception, R.string.loading_error);
                showList();
            }
        } else {
            // The field is replaced before showList, so setListShown checks the new data for
            // emptiness.
            items = data;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    adapter.setItems(items);
                }
            });

            showList();
        }
    }

    protected void showList() {
        // Always animated; the fade only happens when the shown state actually changes.
        setListShown(true, true);
    }

    @Override public void onLoaderReset(Loader<List<Item>> listLoader) {}

    /* Loader ends here */

    //////////////////// UTILS ///////////////////////

    private BusStationListViewActivity fadeIn(final View view, boolean animate) {
        // These helpers return this so calls can be chained, e.g. show(list).hide(progress).
        if (view != null) {
            if (animate)
                view.startAnimation(AnimationUtils.loadAnimation(this,
                        android.R.anim.fade_in));
            else
                view.clearAnimation();
        }
        return this;
    }

    private BusStationListViewActivity show(View view) {
        ViewUtils.setGone(view, false);
        return this;
    }

    private BusStationListViewActivity hide(View view) {
        ViewUtils.setGone(view, true);
        return this;
    }

    public BusStationListViewActivity setListShown(final boolean shown) {
        return setListShown(shown, true);
    }

    /**
     * When the state is unchanged and shown, visibility is only corrected: the list is hidden if
     * empty, otherwise the list shows and the progress bar hides; a change to shown fades the list
     * in when it has rows, or hides both when empty; a change to hidden swaps the list for the
     * progress bar.
     */
    public BusStationListViewActivity setListShown(final boolean shown, final boolean animate) {
        if (shown == listShown) {
            if (shown) {
                if (items.isEmpty()){
                    hide(listView);
                } else {
                    show(listView).hide(progressBar);
                }
            }

            return this;
        } else {
            listShown = shown;
        }

        if (shown) {
            if (!items.isEmpty()){
                hide(progressBar);
                fadeIn(listView, animate).show(listView);
            } else {
                hide(progressBar).hide(listView);
            }
        } else {
            hide(listView);
            fadeIn(progressBar, animate).show(progressBar);
        }

        return this;
    }

    /**
     * Show error on screen
     */
    protected void showError(Exception e, int defaultMessage) {
        ToastUtils.show(this, e, defaultMessage);
    }

    protected Exception getException(final Loader<List<Item>> loader) {
        // Only ThrowableLoaderNoAuthenticated carries an exception; any other loader gives null,
        // which onLoadFinished treats as success.
        return loader instanceof ThrowableLoaderNoAuthenticated ? ((ThrowableLoaderNoAuthenticated<List<Item>>) loader).clearException() : null;
    }

    protected void forceRefresh() {
        // The forceRefresh flag is passed as loader arguments, though the loader built in
        // onCreateLoader does not read them.
        Bundle bundle = new Bundle();
        bundle.putBoolean("forceRefresh", true);
        refresh(bundle);
    }

    public void refresh() {
        refresh(null);
    }

    private void refresh(final Bundle bundle) {
        // restartLoader drops the current loader under id 0 and builds a new one through
        // onCreateLoader, so each refresh loads again.
        getSupportLoaderManager().restartLoader(0, bundle, this);
    }

    @Override public void onPause() {
        super.onPause();
        // Removing the callback ends the reposting chain, so no polling runs while the screen is
        // paused.
        if (timerHandler != null) {
            timerHandler.removeCallbacks(timerRunnable);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        User user = PreferenceUtils.getUser();

        // check user
        if (TextUtils.isEmpty(user.getUid())) {
            finish();
        } else if (timerHandler != null && timerRunnable != null) {
            // keep a single timer running
            timerHandler.removeCallbacks(timerRunnable);
            // The first tick after a resume comes after a fixed 5 seconds; later ticks use the
            // preference interval.
            timerHandler.postDelayed(timerRunnable, 5000L);
        }
    }

    protected void showNetworkConnection() {
        // The Snackbar appears only when the network is down; nothing is shown when it is up.
        if (!ApiUtils.isNetworkAvailable(this)){
            Snackbar.make(coordinatorLayoutView, R.string.noInternetConnection, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // Unregistering here matches the registration in onPostCreate.
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    public class NetworkReceiver extends BroadcastReceiver {

        @Override public void onReceive(Context context, Intent intent) {
            // Only a lost connection is reported; a returning connection shows nothing and does
            // not trigger a refresh.
            if (!ApiUtils.isNetworkAvailable(context)){
                showNetworkConnection();
            }
        }
    }
}
