/*
 * Lists the routes that getRouteListByStation returns for the station passed in the "station"
 * extra, and opens the bus station screen for a chosen route. getListAdapter sorts those routes
 * with ROUTE_NUMERICAL_ORDER and gives each one a header. After the header comes the route itself
 * when isBeginStation() holds, and a new Route built from it when isEndStation() holds. A click
 * finds the station by name in the route's station list, saves the route, that station and the
 * route's isStart flag, and starts BusStationListViewActivity. The activity closes on resume when
 * the stored user has no uid.
 */
package uz.via.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.SectionItem;
import uz.via.android.data.Station;
import uz.via.android.data.StationItem;
import uz.via.android.data.User;
import uz.via.android.lib.activities.ListViewActivity;
import uz.via.android.lib.handlers.ActionBarDefaultHandler;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.RouteComparator;

public class RouteStationListViewActivity extends ListViewActivity {
    @Inject
    RouteHelper routeHelper;
    private Station station;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        station = getSerializableExtra("station");
        // The title is the station name, transliterated for the saved language.
        setTitle(ApiUtils.translit(PreferenceUtils.getLanguage(), station.getName()));
    }

    @Override
    public ListAdapter getListAdapter() {
        // Reads the extra again, so this does not depend on onPostCreate having set the field.
        station = getSerializableExtra("station");

        List<Route> routeList = routeHelper.getRouteListByStation(station);

        // Sorted in place before the rows are built, so the headers follow this order.
        Collections.sort(routeList, RouteComparator.ROUTE_NUMERICAL_ORDER);

        List<Item> items = new ArrayList<>();
        for (Route route : routeList) {
            // Every route gets a header, even when neither flag holds and no route row follows it.
            items.add(new SectionItem(route.getMrname() + "-A"));
            if (route.isBeginStation()) {
                items.add(route);
            }
            if (route.isEndStation()) {
                items.add(new Route(route));
            }
        }
        return new RouteStationListAdapter(this, items);
    }

    @Override
    public BaseListAdapter<Item> getBaseListAdapter() {
        return null;
    }

    @Override
    public boolean useCustomContentView() {
        return true;
    }

    @Override
    public int getCustomContentView() {
        return R.layout.route_station_listview;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return false;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[0];
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, BusStationListViewActivity.class);
        Route route = (Route) parent.getItemAtPosition(position);
        StationItem stationItem = null;
        LinkedList<StationItem> stationItems = routeHelper.getStationListByRoute(route);

        for (StationItem item : stationItems) {
            // Matches by exact name; the first station in the route with that name wins.
            if (item.getName().equals(station.getName())) {
                stationItem = item;
                break;
            }
        }

        // The intent carries no extras; only these saved values record the choice.
        PreferenceUtils.saveLastBusStation(route.getMid(), stationItem.getId(), route.isStart());

        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Returning true consumes the long press.
        return true;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new ActionBarDefaultHandler(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        User user = PreferenceUtils.getUser();
        // TextUtils.isEmpty is true for a null uid as well as an empty one, so a user without a
        // uid closes this screen on every resume.
        if (TextUtils.isEmpty(user.getUid())) {
            finish();
        }
    }
}
