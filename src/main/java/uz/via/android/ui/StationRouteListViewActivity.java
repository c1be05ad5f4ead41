/*
 * Lists the stops of the route passed in the "route" extra and acts on a tapped stop. The stops
 * come from the injected RouteHelper and are shown through StationRouteListAdapter. When the
 * "choose_item" extra is set, a tap returns the stop to the calling screen. Otherwise the stop is
 * saved as the last bus station and BusStationListViewActivity opens. On resume, the screen closes
 * itself when the stored user has no uid.
 */
package uz.via.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.Station;
import uz.via.android.data.StationItem;
import uz.via.android.data.User;
import uz.via.android.lib.activities.ListViewActivity;
import uz.via.android.lib.handlers.ActionBarDefaultHandler;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.utility.PreferenceUtils;

public class StationRouteListViewActivity extends ListViewActivity {

	@Inject
	RouteHelper routeHelper;

	private Route route;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		// The route extra is required: if null comes back, the route.getMrname call below throws.
		route = getSerializableExtra("route");

		// For mrname 12, begin X and end Y, the title reads "12- A : X -> Y".
		String title = new StringBuilder() //
				.append(route.getMrname()) //
				.append("- A : ") //
				.append(route.getStansbeginname()) //
				.append(" -> ") //
				.append(route.getStansendname()) //
				.toString();
		setTitle(title);
		TextView tvTopHeader = (TextView) findViewById(R.id.tvTopHeader);
		tvTopHeader.setText(R.string.select_bus_stop);
	}

	@Override
	public ListAdapter getListAdapter() {

		listView.setDividerHeight(0);

		// Reads the extra itself rather than relying on the field set in onPostCreate. The
		// StationItem list is then copied into a List of Item because the adapter takes Item rows.
		route = getSerializableExtra("route");
		List<StationItem> stations = routeHelper.getStationListByRoute(route);
		List<Item> list = new ArrayList<Item>();
		list.addAll(stations);
		return new StationRouteListAdapter(this, list);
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
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Every row here is a StationItem, since the list holds only what getStationListByRoute
		// returned.
		StationItem station = (StationItem) adapterView.getItemAtPosition(position);

		// Only the id and name are copied into the new Station that goes into the result extra.
		Station st = new Station();
		st.setId(station.getId());
		st.setName(station.getName());

		// In choose mode the stop goes back to the caller with RESULT_OK and this screen closes.
		if (getBooleanExtra("choose_item")) {
			Intent intent = new Intent();
			intent.putExtra("station", st);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent intent = new Intent(this, BusStationListViewActivity.class);
			// The intent carries no extras; the route id, stop id and start flag are stored in
			// preferences before the next screen starts.
			PreferenceUtils.saveLastBusStation(route.getMid(), station.getId(), route.isStart());
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Returning true consumes the long press, so no click follows it.
		return true;
	}

	@Override
	protected ActionBarHandler getActionBarHandler() {
		return new ActionBarDefaultHandler(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The up arrow behaves like the back button.
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();

		User user = PreferenceUtils.getUser();
		// isEmpty treats a null uid and an empty one alike, and either closes the screen; user
		// itself must not be null here.
		if (TextUtils.isEmpty(user.getUid())) {
			finish();
		}
	}
}
