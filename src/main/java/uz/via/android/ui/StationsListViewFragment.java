/*
 * Shows a station list, either alphabetical with section headers or nearby, loaded by loader 0,
 * with a side letter index that jumps to a section. onActivityCreated registers on the EventBus,
 * reads the route extra and starts the loader. In alphabetical mode loadData also fills alphabet
 * and sections with each header letter and its list position. onLoadFinished gives the items to
 * the adapter and, unless in nearby mode, calls updateList to build the index from a sample of
 * those letters. Touches and drags on the index turn a Y coordinate into a letter and select its
 * position. Search text, refresh events and the menu toggle restart the loader with new arguments.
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
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.RefreshEvent;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.SectionItem;
import uz.via.android.data.Station;
import uz.via.android.data.StationItem;
import uz.via.android.data.client.PublicService;
import uz.via.android.data.client.RequestException;
import uz.via.android.lib.fragments.ListViewFragment;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ServiceUtils;
import uz.via.android.utility.ThrowableLoaderNoAuthenticated;
import uz.via.android.utility.ToastUtils;
import uz.via.android.utility.ViewUtils;

public class StationsListViewFragment extends ListViewFragment implements LoaderManager.LoaderCallbacks<List<Item>> {

    private StationsListAdapter mAdapter;
    private Route route;
    /**
     * The list shown by the adapter, which shares the same object. Positions passed to onItemClick
     * index into it.
     */
    protected List<Item> items = Collections.emptyList();
    private static final String ARG_TEXT = "text";
    /**
     * Column of letter views that updateList fills.
     */
    private LinearLayout sideIndex;
    private GestureDetector mGestureDetector;

    /**
     * Last point on the side index, set by touches and moved by drag deltas; being static, it is
     * shared by every instance of this fragment.
     */
    private static float sideIndexX;
    private static float sideIndexY;

    /**
     * Set first to the full alphabet size, then to the number of letters shown, which
     * displayListItem divides the index height by.
     */
    private int indexListSize;
    private int sideIndexHeight;
    /**
     * Entries of {upper-case letter, list position}, built by loadData. tmpAlphabet holds the
     * sampled subset that is actually shown.
     */
    private List<Object[]> alphabet = new ArrayList<Object[]>();
    private List<Object[]> tmpAlphabet = new ArrayList<Object[]>();
    /**
     * Letter to list position of its header, with tmpSections limited to the shown letters.
     */
    private HashMap<String, Integer> sections = new HashMap<String, Integer>();
    private HashMap<String, Integer> tmpSections = new HashMap<String, Integer>();

    /**
     * Current mode, flipped by the menu and sent to the loader as NEAR_BY. Only this field decides
     * whether the side index is shown.
     */
    boolean nearBy = false;

    @Inject PublicService publicService;
    @Inject RouteHelper routeHelper;

    public static StationsListViewFragment newInstance(String text) {
        StationsListViewFragment fragment = new StationsListViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The root view's touch listener feeds move events to this detector, whose onScroll drags
        // the index point.
        mGestureDetector = new GestureDetector(getActivity(), new SideIndexGestureListener());

        // Items that already hold data are shown at once, without animation.
        if (!this.items.isEmpty()) {
            setListShown(true, false);
        }

        setHasOptionsMenu(true);
        EventBus.getDefault().register(this);
        // The loader passes this route to getStationList to limit the station list.
        route = getSerializableExtra("route");
        // No arguments, so the first load is the full alphabetical list; refresh later restarts
        // the same id with arguments.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        sideIndex = (LinearLayout) view.findViewById(R.id.sideIndex);
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only move events reach the detector, and returning true consumes every touch on
                // the root view.
                if(event.getAction() == MotionEvent.ACTION_MOVE) {
                    mGestureDetector.onTouchEvent(event);
                }
                return true;
            }

        });
    }

    /**
     * distanceX and distanceY are the previous position minus the current one, so subtracting
     * moves the stored point with the finger. With Y at 100 and a drag of 20 px downward,
     * distanceY is -20 and Y becomes 120. A jump is made only while both coordinates are
     * non-negative.
     */
    class SideIndexGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            sideIndexX = sideIndexX - distanceX;
            sideIndexY = sideIndexY - distanceY;

            if(sideIndexX >= 0 && sideIndexY >= 0) {
                displayListItem();
            }

            return super.onScroll(e1, e2, distanceX, distanceY);
        }
    }

    public void updateList() {
        // Old letters are removed first, so an empty alphabet leaves the index empty.
        sideIndex.removeAllViews();
        indexListSize = alphabet.size();
        if (indexListSize < 1) {
            return;
        }
        // Allows 40 px per letter in the height left after the tab bar. A 1280 px display with a
        // 96 px bar gives 1184 / 40 = 29 letters.
        int indexMaxSize = (int) Math.floor((ServiceUtils.getDisplayHeight(getActivity()) - (int) getResources().getDimension(R.dimen.mdl_viewpager_with_tabs_height)) / 40);
        int tmpIndexListSize = indexListSize;
        // Halves until the count fits: with 60 letters and room for 29, 60 becomes 30 and then 15.
        while (tmpIndexListSize > indexMaxSize) {
            tmpIndexListSize = tmpIndexListSize / 2;
        }
        double delta;
        if (tmpIndexListSize > 0) {
            // Integer division is the stride through alphabet. For 60 letters and 15, that is
            // 60 / 15 = 4, giving letters 1, 5, 9 … (15 shown). For 20 letters and 27 slots, it
            // is 1, giving all 20.
            delta = indexListSize / tmpIndexListSize;
        } else {
            // A zero maximum halves the count down to 0, and a step of 1 then shows every letter.
            delta = 1;
        }
        tmpAlphabet.clear();
        tmpSections.clear();

        int tmpSize = 0;
        // i is 1-based, hence get(i - 1). With 60 letters and a step of 4, i runs 1, 5, … 57,
        // which gives 15 letters.
        for (double i = 1; i <= indexListSize; i = i + delta) {
            Object[] tmpIndexItem = alphabet.get((int) i - 1);
            String tmpLetter = tmpIndexItem[0].toString();
            tmpAlphabet.add(tmpIndexItem);
            // The key is the upper-cased string that loadData stored in both alphabet and
            // sections.
            tmpSections.put(tmpLetter, sections.get(tmpIndexItem[0]));

            TextView tmpTV = new TextView(getActivity());
            tmpTV.setText(tmpLetter);
            tmpTV.setGravity(Gravity.CENTER);
            tmpTV.setTextSize(14);
            tmpTV.setTextColor(getResources().getColor(R.color.primary));
            // A weight of 1 on each letter spreads the letters evenly over the height, which the
            // division in displayListItem assumes.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT , 1.0f );
            tmpTV.setLayoutParams(params);
            sideIndex.addView(tmpTV);
            tmpSize++;
        }
        // From here on this holds the shown count, not the alphabet size.
        indexListSize = tmpSize;

        // displayListItem reads the height again on each use, so a zero here before layout does no
        // harm.
        sideIndexHeight = sideIndex.getHeight();
        sideIndex.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // A touch replaces the dragged point with absolute coordinates before jumping.
                sideIndexX = event.getX();
                sideIndexY = event.getY();
                displayListItem();
                return false;
            }
        });
    }

    public void displayListItem() {
        sideIndexHeight = sideIndex.getHeight();
        // compute number of pixels for every side index item
        double pixelPerIndexItem = (double) sideIndexHeight / indexListSize;
        // compute the item index for given event position belongs to
        int itemPosition = (int) (sideIndexY / pixelPerIndexItem);
        // get the item (we can do it since we know item index)
        if (itemPosition < tmpAlphabet.size()) {
            Object[] indexItem = tmpAlphabet.get(itemPosition);
            // This is the list position of that letter's header, which setSelection scrolls to.
            int subitemPosition = tmpSections.get(indexItem[0]);

            listView.setSelection(subitemPosition);
        }
    }

    /**
     * A fresh list is shared by the new adapter and items; onLoadFinished later swaps in the
     * loaded list on both.
     */
    public ListAdapter getListAdapter() {
        this.items = new ArrayList<Item>();
        return mAdapter = new StationsListAdapter(getActivity(), items);
    }

    public BaseListAdapter<Item> getBaseListAdapter() {
        return null;
    }

    public boolean useCustomContentView() {
        return true;
    }

    public int getCustomContentView() {
        return R.layout.route_listview;
    }

    /**
     * Pull-to-refresh is off, so onRefresh is left empty.
     */
    public boolean pullToRefreshEnabled() {
        return false;
    }

    public int[] getPullToRefreshColorResources() {
        return new int[] { R.color.primary };
    }

    public void onRefresh() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A StationItem is copied into a new Station with only its id and name. A Station is used
        // as it is. Any other item is cast to Route.
        Item item = this.items.get(position);
        Station station;
        if (item instanceof StationItem) {
            StationItem stationItem = (StationItem) item;
            station = new Station();
            station.setId(stationItem.getId());
            station.setName(stationItem.getName());
        }
        else if(item instanceof Station) {
            station = (Station)item;
        }
        else {
            Intent intent = new Intent(getActivity(), BusStationListViewActivity.class);
            Route route = (Route) item;
            if (route.getStation() != null) {
                // The bus station screen gets no extras; it is sent there only when the route has
                // a station, after saving the route's mid, station id and start flag.
                PreferenceUtils.saveLastBusStation(route.getMid(), route.getStation().getId(), route.isStart());
                startActivity(intent);
            }
            return;
        }

        // Inside HomeActivity a click opens another screen. In any other host the fragment acts as
        // a picker and returns the station.
        if(getActivity() instanceof HomeActivity) {
            if(!nearBy) {
                Intent intent = new Intent(getActivity(), RouteStationListViewActivity.class);
                intent.putExtra("station", station);
                startActivity(intent);
            }
            else {
                Intent intent = new Intent(getActivity(), BusStationListViewActivity.class);
                Item item2 = (Item) parent.getItemAtPosition(position);
                if (item2 instanceof Route) {
                    Route route = (Route) item2;
                    if (route.getStation() != null) {
                        PreferenceUtils.saveLastBusStation(route.getMid(), route.getStation().getId(), route.isStart());
                        startActivity(intent);
                    }
                }
            }

        }
        else {
            // The station is returned with RESULT_OK and the host is finished.
            Intent intent = new Intent();
            intent.putExtra("station", station);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return false;
    }

    /**
     * The returned loader builds its list in loadData from the search text and mode in args.
     */
    public Loader<List<Item>> onCreateLoader(int id, final Bundle args) {
        return new ThrowableLoaderNoAuthenticated<List<Item>>(getActivity(),
            items) {

            @Override
            public List<Item> loadData() throws Exception {
                String searchText = null;
                // This local copy hides the field, so only the args decide. Null args, as from
                // refresh(), always load the alphabetical list.
                boolean nearBy = false;
                if (args != null && args.containsKey("SEARCH_TEXT")) {
                    searchText = args.getString("SEARCH_TEXT");
                }
                if (args != null && args.containsKey("NEAR_BY")) {
                    nearBy = args.getBoolean("NEAR_BY");
                }

                LinkedList<Item> stations;
                if(nearBy) {
                    // Nearby mode leaves alphabet and sections untouched; onLoadFinished hides the
                    // index in that mode.
                    stations = routeHelper.getNearByStations(getActivity(), searchText);
                }
                else {
                    stations = routeHelper.getStationList(searchText, route);
                    // Rebuilt from scratch on each alphabetical load.
                    alphabet.clear();
                    sections.clear();

                    // Counts every item, headers included, so each stored value is the header's
                    // own list position. For [A header, station, station, B header] that gives A→0
                    // and B→3.
                    int size = 0;

                    for (Item item : stations) {
                        if (item instanceof SectionItem) {
                            SectionItem section = (SectionItem) item;
                            String firstLetter = section.getName();

                            Object[] tmpIndexItem = new Object[2];
                            // A fixed locale makes upper-casing the same whatever the device
                            // language, for example with the Turkish dotted i.
                            tmpIndexItem[0] = firstLetter.toUpperCase(Locale.UK);
                            tmpIndexItem[1] = size;
                            alphabet.add(tmpIndexItem);

                            // Keyed by the upper-cased form stored in alphabet, which updateList
                            // looks up.
                            sections.put(firstLetter.toUpperCase(Locale.UK), size);
                        }
                        size++;
                    }
                }

                return stations;
            }
        };
    }

    public void onLoadFinished(Loader<List<Item>> loader, List<Item> items) {
        // Results that arrive once the fragment is no longer usable are dropped.
        if (!isUsable()) {
            return;
        }

        // getException also clears the stored exception, so each failure is reported once.
        Exception exception = getException(loader);
        if (exception != null) {
            if(exception instanceof RequestException) {
                RequestException ex = ((RequestException) exception);
                // Status 103 logs out instead of showing an error, and the list is not touched.
                if(ex.getStatus() == 103) {
                    logout();
                }
                else {
                    showError(exception, R.string.loading_error);
                    showList();
                }
            }
            else {
                showError(exception, R.string.loading_error);
                showList();
            }
            return;
        }

        // The same list object goes to both this field and the adapter.
        this.items = items;
        mAdapter.setItems(items);

        showList();

        if(!nearBy) {
            ViewUtils.setGone(sideIndex, false);
            updateList();
        }
        else {
            ViewUtils.setGone(sideIndex, true);
        }

        // Posted so the selection runs after the list has laid out the new data, returning the
        // view to the top.
        Runnable r = new Runnable() {
            public void run() {
                listView.setSelectionAfterHeaderView();
            }
        };

        listView.post(r);
    }

    public void onLoaderReset(Loader<List<Item>> loader) {
    }

    protected void showList() {
        // Animates only while resumed.
        setListShown(true, isResumed());
    }

    /**
     * fadeIn, show and hide return this so that visibility changes can be chained.
     */
    private StationsListViewFragment fadeIn(View view, boolean animate) {
        if (view != null) {
            if (animate)
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(),
                        android.R.anim.fade_in));
            else
                view.clearAnimation();
        }
        return this;
    }

    private StationsListViewFragment show(View view) {
        ViewUtils.setGone(view, false);
        return this;
    }

    private StationsListViewFragment hide(View view) {
        ViewUtils.setGone(view, true);
        return this;
    }

    public StationsListViewFragment setListShown(boolean shown) {
        return setListShown(shown, true);
    }

    /**
     * With an unchanged state, a shown list is still synced to items: an empty list hides the list
     * and index. When the state changes, shown swaps the progress bar for the list and index, or
     * hides all three if items is empty. Hidden swaps the list and index for the progress bar.
     */
    public StationsListViewFragment setListShown(boolean shown, boolean animate) {
        if (!isUsable())
            return this;
        if (shown == listShown) {
            if (shown) {
                if(items.isEmpty()) {
                    hide(listView).hide(sideIndex);
                }
                else {
                    show(listView).show(sideIndex).hide(progressBar);
                }
            }

            return this;
        }

        listShown = shown;
        if (shown) {
            if(!items.isEmpty()) {
                hide(progressBar).fadeIn(listView, animate).show(listView).show(sideIndex);
            }
            else {
                hide(progressBar).hide(listView).hide(sideIndex);
            }
        } else
            hide(listView).hide(sideIndex).fadeIn(progressBar, animate).show(progressBar);
        return this;
    }

    protected void showError(Exception e, int errorMessage) {
        ToastUtils.show(getActivity(), e, errorMessage);
    }

    protected Exception getException(Loader<List<Item>> loader) {
        // clearException returns the stored exception and resets it; other loaders report none.
        if (loader instanceof ThrowableLoaderNoAuthenticated)
            return ((ThrowableLoaderNoAuthenticated<?>) loader)
                    .clearException();
        else
            return null;
    }

    /**
     * Any String posted on the EventBus is taken as search text in the current mode.
     */
    public void onEventMainThread(String text) {
        Bundle args = new Bundle();
        args.putString("SEARCH_TEXT", text);
        args.putBoolean("NEAR_BY", nearBy);
        refreshWithProgress(args);
    }

    public void onEventMainThread(final RefreshEvent event) {
        // Id 1 searches for event.text and id 3 reloads without a search; other ids are ignored.
        if(event.id == 1) {
            Bundle args = new Bundle();
            args.putString("SEARCH_TEXT", event.text);
            args.putBoolean("NEAR_BY", nearBy);
            refreshWithProgress(args);
        }
        else if(event.id == 3) {
            forceRefresh();
        }
    }

    protected void refreshWithProgress(Bundle bundle) {
        // Empties the list shared with the adapter before the progress bar shows.
        items.clear();
        setListShown(false);
        refresh(bundle);
    }

    protected void forceRefresh() {
        Bundle bundle = new Bundle();
        // This bundle holds no SEARCH_TEXT, so the full list of the current mode loads.
        bundle.putBoolean("forceRefresh", true);
        bundle.putBoolean("NEAR_BY", nearBy);
        refresh(bundle);
    }

    public void refresh() {
        refresh(null);
    }

    private void refresh(Bundle bundle) {
        if (!isUsable())
            return;

        // Restarting drops any previous result and loads again with the new arguments.
        getLoaderManager().restartLoader(0, bundle, this);
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_near, optionsMenu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        if (!isUsable())
            return consumed;
        switch (item.getItemId()) {
            case R.id.menu_near:
                // When GPS is off the location dialog is shown, but the mode still flips.
                if(!ApiUtils.isGPSEnabled(getActivity())) {
                    ApiUtils.showLocationDialog(getActivity());
                }
                Bundle args = new Bundle();
                // The new mode goes into args and into the field, so the loader and onLoadFinished
                // agree.
                args.putBoolean("NEAR_BY", !nearBy);
                nearBy = !nearBy;
                refreshWithProgress(args);
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Matches the register in onActivityCreated, so each view gets one registration.
        EventBus.getDefault().unregister(this);
    }
}
