/*
 * Builds on BaseActivity's onCreate. After super has set the content view, it looks up the list,
 * progress bar and refresh layout by id and attaches the adapter. It then sends item clicks, long
 * clicks and pull-to-refresh to the subclass, which implements those listener methods.
 * BaseActivity calls getContentView during super.onCreate, so useCustomContentView and
 * getCustomContentView must not depend on anything the subclass sets up later.
 */
package uz.via.android.lib.activities;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import uz.via.android.R;
import uz.via.android.ui.BaseListAdapter;

/**
 * List screen. Its layout (getCustomContentView() or list_view) holds the ListView listView and
 * may hold the ProgressBar pb_loading and the SwipeRefreshLayout activity_listview_refresh. The
 * list shows getListAdapter(), or getBaseListAdapter() when that is null.
 */
public abstract class ListViewActivity extends BaseActivity implements
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SwipeRefreshLayout.OnRefreshListener {
    protected ListView listView;
    protected ProgressBar progressBar;
    protected SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come first: BaseActivity inflates getContentView() here, and until then every
        // findViewById below returns null.
        super.onCreate(savedInstanceState);

        // Not checked for null; a layout without R.id.listView fails with a NullPointerException
        // at setAdapter.
        listView = (ListView) findViewById(R.id.listView);
        // May be null when the layout has no pb_loading; it is only looked up here.
        progressBar = (ProgressBar) findViewById(R.id.pb_loading);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.activity_listview_refresh);

        ListAdapter adapter = getListAdapter();
        // getBaseListAdapter is called only when getListAdapter returns null.
        listView.setAdapter(adapter != null ? adapter : getBaseListAdapter());
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        // Left alone when disabled: a screen may still wire the layout itself.
        if (mSwipeRefreshLayout != null && pullToRefreshEnabled()) {
            mSwipeRefreshLayout.setOnRefreshListener(this);
            // Expects color resource ids, not color values.
            mSwipeRefreshLayout.setColorSchemeResources(getPullToRefreshColorResources());
        }
    }

    @Override
    protected int getContentView() {
        // When useCustomContentView returns false, getCustomContentView is never called.
        return useCustomContentView() ? getCustomContentView() : R.layout.list_view;
    }

    /**
     * Does nothing when the layout has no refresh view, so callers need not check first.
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
