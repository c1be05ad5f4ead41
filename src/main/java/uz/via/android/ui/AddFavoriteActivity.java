/*
 * Lets the user create a saved favorite, or edit one passed in the "favorite" extra, made of a
 * name, a route and a stop. When editing, onPostCreate loads the route and stop from RouteHelper
 * and fills the form; otherwise the route comes from ChooseRouteActivity (request 5) and then the
 * stop from StationRouteListViewActivity (request 6), both delivered through onActivityResult. The
 * done menu item runs addToFavorite, which checks the choices, stores the item through
 * RouteHelper, returns it as the activity result and posts a RefreshEvent. The screen closes on
 * resume when no user id is stored.
 */
package uz.via.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import uz.via.android.R;
import uz.via.android.data.FavoriteItem;
import uz.via.android.data.RefreshEvent;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.Station;
import uz.via.android.data.User;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarDefaultHandler;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ToastUtils;

public class AddFavoriteActivity extends BaseActivity implements View.OnClickListener {

	private EditText etName;
    private TextView tvRoute;
    private TextView tvStation;
	private LinearLayout llRoute;
	private LinearLayout llStation;
	/**
	 * The chosen stop and route stay null until picked or loaded; addToFavorite refuses to save
	 * while either is null.
	 */
	private Station station;
	private Route route;
	/**
	 * Null for a new favorite; when editing it is the item from the intent, which addToFavorite
	 * updates in place and saves again.
	 */
	private FavoriteItem favoriteItem;

	@Inject RouteHelper routeHelper;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			setTitle(getString(R.string.add_feature_route));
		}

		etName        = (EditText) findViewById(R.id.etName);
        tvRoute       = (TextView) findViewById(R.id.tvRoute);
        tvStation     = (TextView) findViewById(R.id.tvStation);
        llRoute       = (LinearLayout) findViewById(R.id.llRoute);
		llRoute.setOnClickListener(this);
        llStation     = (LinearLayout) findViewById(R.id.llStation);
        llStation.setOnClickListener(this);

		favoriteItem = getSerializableExtra("favorite");

		if (favoriteItem != null){
            route   = routeHelper.getRouteById(favoriteItem.getMid());

            // check whether the favorite follows the route's start direction
			boolean isStartRoute = false;
			// The label shows the end stops in the favorite's direction; the route then takes that
			// direction too, for the stop list and for saving.
			if (favoriteItem.getStansbeginname().equals(route.getStansbeginname()))
				isStartRoute = true;

			// The stop is looked up within the favorite's route, using the route's id and the
			// favorite's stored stop id.
			station = routeHelper.getStationByIdAndRouteId(route.getMid(), favoriteItem.getStationId());

            etName.setText(favoriteItem.getName());

			// For the start direction the title reads "name - A : begin - end"; for the other
			// direction begin and end are swapped, e.g. a favorite saved from end stop X toward Y
			// shows "name - A : X - Y".
			String routeTitle;
			if (isStartRoute) {
				routeTitle = route.getMrname() +
						" - A : " + route.getStansbeginname() +
						" - " + route.getStansendname();
			} else {
				routeTitle = route.getMrname() +
						" - A : " + route.getStansendname() +
						" - " + route.getStansbeginname();
			}

			tvRoute.setText(routeTitle);
			// Only the reversed case replaces the route with a new Route built from it, and that
			// object is what the stop picker and addToFavorite later receive.
			if (!isStartRoute)
				route = new Route(route);
			tvStation.setText(ApiUtils.translit(PreferenceUtils.getLanguage(), station.getName()));
		}
	}

	@Override protected int getContentView() {
		return R.layout.add_favorite_view;
	}

	@Override protected ActionBarHandler getActionBarHandler() {
		return new ActionBarDefaultHandler(this);
	}

	@Override public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_done, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// The keyboard is hidden before any menu action, so it is not left open when the screen
		// finishes or a toast appears.
		ApiUtils.hideKeyboard(etName);

		if (item.getItemId() == android.R.id.home) {
			finish();
		} else if (item.getItemId() == R.id.done) {
			addToFavorite();
		} else {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	/**
	 * Checks route first, then stop, showing one toast for the first missing choice; only with
	 * both present does it build and save the item.
	 */
	private void addToFavorite() {
		if (route == null) {
			ToastUtils.show(this, R.string.select_route);
		} else if (station == null) {
			ToastUtils.show(this, R.string.select_bus_stop);
		} else {
			// An empty name falls back to the stop's name, transliterated for the current
			// language.
			if (TextUtils.isEmpty(etName.getText())) {
				etName.setText(ApiUtils.translit(PreferenceUtils.getLanguage(),station.getName()));
			}

			if (favoriteItem == null){
				favoriteItem = new FavoriteItem();
			}

            favoriteItem.setName(etName.getText().toString());
			// The begin and end names saved here come from the route as it stands, so a reversed
			// route saves its own order; onPostCreate later compares the saved begin name with the
			// stored route's begin name to tell the direction.
			favoriteItem.setMid(route.getMid());
			favoriteItem.setMrname(route.getMrname());
			favoriteItem.setStansbeginname(route.getStansbeginname());
			favoriteItem.setStansendname(route.getStansendname());
			favoriteItem.setStationName(station.getName());
			favoriteItem.setStationId(station.getId());

			// A positive id means the row was stored; any other value shows an error toast and
			// keeps the screen open so the user can retry.
			long id = routeHelper.addFavoriteItem(favoriteItem);
			if (id > 0){
				// The returned long id is narrowed to int for the item.
				favoriteItem.setDbId((int)id);

				Intent intent = new Intent();
				intent.putExtra("favorite", favoriteItem);

				setResult(RESULT_OK, intent);
				// finish does not stop this method, so the RefreshEvent with id 2 below is still
				// posted after the result is set.
				finish();

                RefreshEvent event = new RefreshEvent();
                event.id = 2;
                EventBus.getDefault().post(event);
			} else {
				ToastUtils.show(this, R.string.error);
			}
		}
	}

	@Override public void onClick(View view) {
		Intent i;
		switch (view.getId()){
			case R.id.llRoute:
				i = new Intent(this, ChooseRouteActivity.class);
                // Request code 5 is matched in onActivityResult to read the picked route.
                startActivityForResult(i, 5);
                break;

			case R.id.llStation:
				// The stop list needs a route to show, so picking a stop is blocked until one is
				// chosen.
				if (route == null){
					ToastUtils.show(this, R.string.select_route);
				} else {
					i = new Intent(this, StationRouteListViewActivity.class);
					i.putExtra("route", route);
					i.putExtra("choose_item", true);
					startActivityForResult(i, 6);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 5 && resultCode == RESULT_OK){
            Route r = (Route) data.getSerializableExtra("route");

            // Picking a different route, compared by mid, clears the stop because it may not lie
            // on the new route; picking the same route again keeps it.
            if (route == null || !ApiUtils.equals(route.getMid(),r.getMid())){
                tvStation.setText("");
                station = null;
            }

            route = r;
            // After a fresh pick the title uses an arrow and the route's own begin-to-end order.
            tvRoute.setText(route.getMrname() +
                    " - A : " + route.getStansbeginname() +
                    " -> " + route.getStansendname());
        } else if (requestCode == 6 && resultCode == RESULT_OK){
			station = (Station) data.getSerializableExtra("station");

			tvStation.setText(ApiUtils.translit(PreferenceUtils.getLanguage(), station.getName()));

            // The name is filled from the stop only while still empty, so a name the user typed
            // survives picking a new stop.
            if (TextUtils.isEmpty(etName.getText())) {
                etName.setText(ApiUtils.translit(PreferenceUtils.getLanguage(), station.getName()));
            }
		}
	}

    @Override
    protected void onResume() {
        super.onResume();
        User user = PreferenceUtils.getUser();

        // check user
        if (TextUtils.isEmpty(user.getUid())) {
            finish();
        }
    }
}
