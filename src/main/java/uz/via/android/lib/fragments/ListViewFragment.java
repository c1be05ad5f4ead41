/*
 * Splits setup over the fragment lifecycle. onCreateView inflates the layout and keeps the three
 * views. onViewCreated then adds the footer, sets the adapter from createAdapter, and wires the
 * click, long-click and refresh listeners to the subclass. Unlike ListViewActivity, it disables
 * the refresh layout when pull-to-refresh is off, so the swipe gesture does nothing.
 */
package uz.via.android.lib.fragments;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import uz.via.android.R;
import uz.via.android.ui.BaseListAdapter;
import uz.via.android.utility.DialogFragment;

/**
 * List fragment. Its layout (getCustomContentView() or list_view) holds the ListView listView and
 * may hold the ProgressBar pb_loading and the SwipeRefreshLayout activity_listview_refresh. The
 * list shows getListAdapter(), or getBaseListAdapter() when that is null, below the optional
 * footer view.
 */
public abstract class ListViewFragment extends DialogFragment implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    protected ListView listView;
    protected ProgressBar progressBar;
    protected SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Neither read nor written here; subclasses own it.
     */
    protected boolean listShown;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Passes attachToRoot as false because the framework adds the returned view to container
        // itself.
        View view = inflater.inflate(useCustomContentView() ? getCustomContentView() : R.layout.list_view,
                container, false);
        // Not checked for null; onViewCreated uses it right away, so the layout must contain
        // R.id.listView.
        listView = (ListView) view.findViewById(R.id.listView);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_loading);
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.activity_listview_refresh);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        View footerView = getListViewFooterView();
        // Added before setAdapter, because older Android versions throw when a footer is added
        // after the adapter is set.
        if (footerView != null)
            listView.addFooterView(footerView);
        // Goes through createAdapter, so a subclass can override that instead of the two getters.
        listView.setAdapter(createAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        if (mSwipeRefreshLayout != null) {
            // With false, the swipe gesture is turned off, not just left without a listener.
            mSwipeRefreshLayout.setEnabled(pullToRefreshEnabled());
            // pullToRefreshEnabled is called twice and should return the same value both times.
            if (pullToRefreshEnabled()) {
                mSwipeRefreshLayout.setOnRefreshListener(this);
                mSwipeRefreshLayout.setColorSchemeResources(getPullToRefreshColorResources());
            }
        }
    }

    /**
     * The adapter the list shows.
     */
    protected ListAdapter createAdapter() {
        // getBaseListAdapter is consulted only when getListAdapter returns null.
        ListAdapter adapter = getListAdapter();
        return adapter != null ? adapter : getBaseListAdapter();
    }

    /**
     * Returns null by default, so no footer is added; override it to return a view.
     */
    public View getListViewFooterView() {
        return null;
    }

    /**
     * Does nothing when the layout has no refresh view.
     */
    public void setRefreshing(boolean refreshing) {
        if (mSwipeRefreshLayout != null)
            mSwipeRefreshLayout.setRefreshing(refreshing);
    }

    public abstract ListAdapter getListAdapter();

    public abstract BaseListAdapter<?> getBaseListAdapter();

    public abstract boolean useCustomContentView();

    public abstract int getCustomContentView();

    public abstract boolean pullToRefreshEnabled();

    public abstract int[] getPullToRefreshColorResources();
}
