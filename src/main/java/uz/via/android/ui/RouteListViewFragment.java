/*
 * Shows the route list, or in nearby mode the list from getNearByStations, with a side index of
 * route names for jumping through routes. A loader with id 0 fills the list. In route mode it also
 * rebuilds alphabet and sections, which updateList and displayListItem then read to draw the index
 * and scroll to a route's header. Search text arrives through EventBus events, and the options
 * menu flips nearby mode. Each reload restarts the loader with a NEAR_BY argument. Clicks open a
 * route or station screen from HomeActivity; from any other host they return the chosen item to
 * the calling activity.
 */
package uz.via.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.RefreshEvent;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.SectionItem;
import uz.via.android.data.client.RequestException;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ServiceUtils;
import uz.via.android.utility.ThrowableLoaderNoAuthenticated;
import uz.via.android.utility.ToastUtils;
import uz.via.android.utility.ViewUtils;

public class RouteListViewFragment extends uz.via.android.lib.fragments.ListViewFragment
        implements LoaderManager.LoaderCallbacks<List<Item>> {
    private static final String ARG_TEXT = "text";

    private RouteListAdapter mAdapter;
    @Inject
    RouteHelper routeHelper;

    /**
     * Current mode: false shows routes with the side index, true shows the nearby list. Every
     * reload passes it to the loader as NEAR_BY, except refresh(), whose null arguments load
     * routes.
     */
    private boolean nearBy;

    /**
     * Rows from the last load. After onLoadFinished the adapter holds this same list, so clearing
     * it here also empties the adapter.
     */
    protected List<Item> items = Collections.emptyList();
    /**
     * Query handed to the route helper on each load; set by the EventBus handlers.
     */
    private String searchText;

    public static RouteListViewFragment newInstance(String text) {
        RouteListViewFragment fragment = new RouteListViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read by the root view's touch listener set in onViewCreated; until this line runs,
        // mGestureDetector is null.
        mGestureDetector = new GestureDetector(getActivity(), new SideIndexGestureListener());

        // If rows are already present, they are shown at once without animation instead of waiting
        // for the loader.
        if (!items.isEmpty()) {
            setListShown(true, false);
        }

        // Only HomeActivity gets the menu with the nearby toggle.
        if (getActivity() instanceof HomeActivity) {
            setHasOptionsMenu(true);
        }
        // Paired with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);
        // Null arguments mean the first load is always in route mode. initLoader reuses loader 0
        // if it already exists.
        getLoaderManager().initLoader(0, null, this);
    }



    private LinearLayout sideIndex;
    private int indexListSize;
    /**
     * Index entries in route order, each holding the upper-cased route name and the position of
     * its header; filled by loadData.
     */
    private List<Object[]> alphabet = new ArrayList<Object[]>();
    /**
     * The subset of alphabet actually drawn, in drawn order; displayListItem indexes into it.
     */
    private List<Object[]> tmpAlphabet = new ArrayList<Object[]>();
    /**
     * Maps an upper-cased route name to its header position. A repeated name keeps the later
     * position, because put overwrites.
     */
    private HashMap<String, Integer> sections = new HashMap<String, Integer>();
    private HashMap<String, Integer> tmpSections = new HashMap<String, Integer>();
    /**
     * Last touch position on the index. It is static, so every instance of this fragment shares
     * it.
     */
    private static float sideIndexX;
    private static float sideIndexY;
    private int sideIndexHeight;
    private GestureDetector mGestureDetector;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sideIndex = (LinearLayout) view.findViewById(R.id.sideIndex);

        // Only move events reach the gesture detector. The listener returns true, so the root view
        // consumes every touch it receives.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    mGestureDetector.onTouchEvent(event);
                }
                return true;
            }
        });
    }

    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // onScroll passes the distance moved since the previous event, so subtracting it moves
            // the stored point along with the finger.
            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            // Negative positions are ignored.
            if (sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    /**
     * Redraws the side index from alphabet, which loadData must already have filled. With no
     * entries the index stays empty.
     */
    public void updateList() {
        sideIndex.removeAllViews();
        indexListSize = alphabet.size();
        if (indexListSize < 1) {
            return;
        }
        // Number of letters that fit, allowing about 50 pixels each in the display height minus
        // the tab bar height.
        int indexMaxSize = (int) Math.floor((ServiceUtils.getDisplayHeight(getActivity()) - (int) (getResources().getDimension(R.dimen.mdl_viewpager_with_tabs_height))) / 50);
        int tmpIndexListSize = indexListSize;
        // Halves the count until it fits. For example, 100 entries with room for 12 go 100, 50,
        // 25, 12.
        while (tmpIndexListSize > indexMaxSize) {
            tmpIndexListSize = tmpIndexListSize / 2;
        }
        double delta;
        if (tmpIndexListSize > 0) {
            // The integer quotient is the step. For example, 100 / 12 = 8 shows entries 1, 9,
            // 17, … 97, thirteen letters in all.
            delta = indexListSize / tmpIndexListSize;
        } else {
            // When not even one letter fits, the halving reaches 0, the step becomes 1 and every
            // entry is drawn.
            delta = 1;
        }
        tmpIndexListSize = 0;
        tmpAlphabet.clear();
        tmpSections.clear();
        // Counts from one, so i - 1 is the list index; a step of 8 picks indices 0, 8, 16 and so
        // on.
        for (double i = 1; i <= indexListSize; i = i + delta) {
            Object[] tmpIndexItem = alphabet.get((int) i - 1);
            String tmpLetter = tmpIndexItem[0].toString();
            tmpAlphabet.add(tmpIndexItem);
            // For each drawn letter, records the position of its header.
            tmpSections.put(tmpLetter, sections.get(tmpIndexItem[0]));

            TextView tmpTV = new TextView(getActivity());
            tmpTV.setText(tmpLetter);
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(14);
            tmpTV.setTextColor(getResources().getColor(R.color.primary));

            // A weight of 1 on every letter splits the free space equally among them.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
            );
            tmpTV.setLayoutParams(params);
            sideIndex.addView(tmpTV);

            tmpIndexListSize++;
        }
        // From here on, indexListSize is the number of letters drawn; displayListItem divides the
        // index height by it.
        indexListSize = tmpIndexListSize;

        sideIndexHeight = sideIndex.getHeight();
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Records the touch point and scrolls at once. Returning false leaves the event
                // unconsumed.
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                displayListItem();
                return false;
            }
        });
    }

    /**
     * Maps the stored Y position to a drawn letter and selects that letter's header row. Example:
     * a height of 600 with 13 letters gives about 46.2 pixels each, so Y = 100 picks letter index
     * 2, the third letter.
     */
    public void displayListItem() {
        sideIndexHeight = sideIndex.getHeight();
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);
        // A position below the last letter is ignored.
        if (itemPosition < tmpAlphabet.size()) {
            Object[] indexItem = tmpAlphabet.get(itemPosition);
            int subitemPosition = tmpSections.get(indexItem[0]);
            listView.setSelection(subitemPosition);

        }
    }


    @Override
    public ListAdapter getListAdapter() {
        // Starts with a new empty list that the new adapter shares until the first load replaces
        // it.
        items = new ArrayList<>();
        mAdapter = new RouteListAdapter(getActivity(), items);
        return mAdapter;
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
        return R.layout.route_listview;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return false;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[]{R.color.primary};
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // From HomeActivity a click opens the next screen. From any other host the fragment acts
        // as a picker and returns the item.
        if (getActivity() instanceof HomeActivity) {
            if (!nearBy) {
                // In route mode, the item found in items at the clicked position goes to the
                // station list screen.
                Intent intent = new Intent(getActivity(), StationRouteListViewActivity.class);
                intent.putExtra("route", items.get(position));
                startActivityForResult(intent, 8);
            } else {
                Intent intent = new Intent(getActivity(), BusStationListViewActivity.class);
                Route route = (Route) parent.getItemAtPosition(position);
                // A route without a station does nothing.
                if (route.getStation() != null) {
                    PreferenceUtils.saveLastBusStation(route.getMid(), route.getStation().getId(), route.isStart());
                    startActivityForResult(intent, 8);
                }
            }
        } else {
            Intent intent = new Intent();
            intent.putExtra("route", items.get(position));
            // Returns the clicked item under the extra "route" and closes the host activity.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    public Loader<List<Item>> onCreateLoader(int id, Bundle args) {
        // The fragment's items list goes to the loader's constructor, but loadData returns a new
        // list of its own.
        return new ThrowableLoaderNoAuthenticated<List<Item>>(getActivity(), items) {
            // Shadows the fragment's items field; loadData fills this one.
            List<Item> items;
            List<Route> routeList;

            @Override
            public List<Item> loadData() throws Exception {
                // Cleared before each load so the index reflects only this result; onLoadFinished
                // reads both through updateList.
                alphabet.clear();
                sections.clear();

                boolean nearBy = false;
                // The mode comes from the loader arguments, not from the nearBy field; null
                // arguments mean route mode.
                if (args != null && args.containsKey("NEAR_BY")) {
                    nearBy = args.getBoolean("NEAR_BY");
                }

                if (!nearBy) {
                    routeList = routeHelper.getRouteList(searchText);
                    items = new ArrayList<>();
                    String routeName;
                    for (Route route : routeList) {
                        routeName = route.getMrname();
                        Object[] tmpIndexItem = new Object[2];
                        // Upper-cased with a fixed locale, so the key does not change with the
                        // device language.
                        tmpIndexItem[0] = routeName.toUpperCase(Locale.UK);
                        // items.size() before the header is added is the header's own position.
                        // Each route adds three rows, so the headers sit at 0, 3, 6 and so on.
                        tmpIndexItem[1] = items.size();
                        alphabet.add(tmpIndexItem);
                        sections.put(routeName.toUpperCase(Locale.UK), items.size());
                        items.add(new SectionItem(route.getMrname() + "-A"));
                        items.add(route);
                        items.add(new Route(route));
                    }
                } else {
                    // Nearby mode returns the helper's list as it is and leaves the index empty.
                    return routeHelper.getNearByStations(getActivity(), searchText);
                }

                return items;
            }
        };
    }

    public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
        if (isUsable()) {
            Exception exception = getException(loader);
            if (exception != null) {

                // Status 103 logs the user out instead of showing an error.
                if (exception instanceof RequestException && ((RequestException) exception).getStatus() == 103) {
                    logout();
                } else {
                    showError(exception, R.string.loading_error);
                    // After an error the list is still shown, with whatever rows it had.
                    showList();
                }
            } else {
                // The adapter keeps this same list and makes its own copy for filtering.
                items = data;
                mAdapter.setItems(items);
                showList();

                // The side index is shown only in route mode.
                if (!nearBy) {
                    ViewUtils.setGone(sideIndex, false);
                    updateList();
                } else {
                    ViewUtils.setGone(sideIndex, true);
                }

                // Posted so the selection reset runs after the list has handled the new data.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelectionAfterHeaderView();
                    }
                };
                listView.post(runnable);
            }
        }
    }

    public void onLoaderReset(Loader<List<Item>> loader) {
    }

    protected void showList() {
        // Animates only when the fragment is resumed.
        setListShown(true, isResumed());
    }

    /**
     * Fade in given view, or clear its animation when not animating
     */
    private RouteListViewFragment fadeIn(final View view, boolean animate) {
        if (view != null) {
            if (animate) {
                Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
                view.startAnimation(fadeIn);
            } else {
                view.clearAnimation();
            }
        }
        return this;
    }

    /**
     * Show given view
     *
     * @return this fragment
     */
    private RouteListViewFragment show(View view) {
        ViewUtils.setGone(view, false);
        return this;
    }

    /**
     * Hide given view
     *
     * @return this fragment
     */
    private RouteListViewFragment hide(View view) {
        ViewUtils.setGone(view, true);

        return this;
    }

    public RouteListViewFragment setListShown(boolean shown) {
        return setListShown(shown, true);
    }

    /**
     * Keeps the list, the side index and the progress bar in line with shown and with whether
     * items is empty. Returns this so calls can be chained.
     */
    public RouteListViewFragment setListShown(boolean shown, boolean animate) {
        if (isUsable()) {
            // If the state is unchanged, only a visible list is resynced, with no animation: it is
            // hidden when empty and shown otherwise.
            if (shown == listShown) {
                if (shown) {
                    if (items.isEmpty()) {
                        hide(listView).hide(sideIndex);
                    } else {
                        show(listView).show(sideIndex).hide(progressBar);
                    }
                }
                return this;
            }
            listShown = shown;
            // Showing with rows fades the list in. Showing with no rows hides all three views.
            // Hiding shows the progress bar.
            if (shown) {
                if (!items.isEmpty()) {
                    hide(progressBar);
                    fadeIn(listView, animate).show(listView).show(sideIndex);
                } else {
                    hide(progressBar).hide(listView).hide(sideIndex);
                }
            } else {
                hide(listView).hide(sideIndex).fadeIn(progressBar, animate).show(progressBar);
            }
        }
        return this;
    }


    /**
     * Show error
     */
    protected void showError(final Exception e, final int defaultMessage) {
        ToastUtils.show(getActivity(), e, defaultMessage);
    }

    /**
     * Get the exception from the loader
     *
     * @return exception or null if none occurred
     */
    protected Exception getException(Loader<List<Item>> loader) {
        Exception exception = null;
        if (loader instanceof ThrowableLoaderNoAuthenticated) {
            // Any other loader type reports no exception.
            exception = ((ThrowableLoaderNoAuthenticated<?>) loader).clearException();
        }
        return exception;
    }


    /**
     * EventBus delivers this on the main thread. The text becomes the new query, and the list
     * reloads in the current mode.
     */
    public void onEventMainThread(String text) {
        Bundle bundle = new Bundle();
        searchText = text;
        bundle.putBoolean("NEAR_BY", nearBy);
        refreshWithProgress(bundle);
    }

    public void onEventMainThread(RefreshEvent refreshEvent) {
        // Id 0 is a new search. Id 3 reloads without clearing the list or showing progress. Any
        // other id is ignored.
        if (refreshEvent.id == 0) {
            Bundle bundle = new Bundle();
            searchText = refreshEvent.text;
            bundle.putBoolean("NEAR_BY", nearBy);
            refreshWithProgress(bundle);
        } else if (refreshEvent.id == 3) {
            forceRefresh();
        }
    }

    protected void forceRefresh() {
        Bundle bundle = new Bundle();
        // The reload keeps the current mode.
        bundle.putBoolean("forceRefresh", true);
        bundle.putBoolean("NEAR_BY", nearBy);
        refresh(bundle);
    }

    /**
     * Null arguments make loadData use route mode, whatever nearBy holds.
     */
    public void refresh() {
        refresh(null);
    }

    protected void refreshWithProgress(final Bundle args) {
        // Clears the list in place, so the adapter that shares it shows nothing while the progress
        // bar is up.
        items.clear();
        setListShown(false);
        refresh(args);
    }

    private void refresh(Bundle args) {
        if (isUsable()) {
            // restartLoader drops the old load and calls onCreateLoader with these arguments.
            getLoaderManager().restartLoader(0, args, this);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_near, optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        if (isUsable()) {
            switch (item.getItemId()) {
                case R.id.menu_near:
                    // The dialog appears if GPS is off, but the mode still switches.
                    if (!ApiUtils.isGPSEnabled(getActivity())) {
                        ApiUtils.showLocationDialog(getActivity());
                    }
                    Bundle args = new Bundle();
                    // !nearBy, taken before the flip on the next line, equals the new mode.
                    args.putBoolean("NEAR_BY", !nearBy);
                    nearBy = !nearBy;
                    refreshWithProgress(args);
                    result = true;
                    break;
                default:
                    result = super.onOptionsItemSelected(item);
            }
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
