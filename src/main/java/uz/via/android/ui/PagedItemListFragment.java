/*
 * Base class for lists loaded one page at a time through a ResourcePager. Each loader run calls
 * pager.next() and returns the pager's resources, and onLoadFinished sets the loading footer from
 * pager.hasMore() before handing the result on. onScroll starts another load when the last visible
 * row reaches the pager's size, more pages remain and no loader is running.
 */
package uz.via.android.ui;

import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import java.util.List;

import uz.via.android.R;
import uz.via.android.data.ResourcePager;
import uz.via.android.utility.ThrowableLoaderNoAuthenticated;

public abstract class PagedItemListFragment<E> extends MyListViewFragment<E> implements AbsListView.OnScrollListener {

    protected ResourcePager<E> pager;
    private View footerView;
    private boolean footerShowing;
    @Override
    public View getListViewFooterView() {
        // A new footer is inflated on each call and marked as showing. setFooterVisible uses that
        // flag so it adds or removes the footer only when the state changes.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.loading_item, null);
        final TextView tvLoading = (TextView) footerView.findViewById(R.id.tv_loading);
        tvLoading.setText(getLoadingMessage());
        footerShowing = true;
        return footerView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pager = createPager();
    }

    @Override
    public Loader<List<E>> onCreateLoader(int id, Bundle bundle) {
        return new ThrowableLoaderNoAuthenticated<List<E>>(getActivity(), items) {
            @Override
            public List<E> loadData() throws Exception {
                pager.next();
                return pager.getResources();
            }
        };
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // With 20 resources loaded, scrolling until position 20 is visible triggers the next page.
        // The running-loader check stops repeated scroll events from starting duplicate loads.
        if (isUsable()
                && pager.hasMore()
                && !getLoaderManager().hasRunningLoaders()
                && listView != null
                && listView.getLastVisiblePosition() >= pager.size())
            showMore();
    }

    @Override
    protected void forceRefresh() {
        // Clears the pager before reloading, so the next loader run starts again from a cleared
        // pager.
        pager.clear();
        super.forceRefresh();
    }

    protected abstract ResourcePager<E> createPager();

    private void showMore() {
        refresh();
    }

    protected abstract int getLoadingMessage();

    @Override
    public void onLoadFinished(Loader<List<E>> loader, List<E> items) {
        setFooterVisible(pager.hasMore());
        super.onLoadFinished(loader, items);
    }

    public void setFooterVisible(boolean visible) {
        // The list changes only when the wanted state differs and an adapter exists. The flag is
        // updated even when no adapter exists yet.
        if (footerShowing != visible && adapter != null)
            if (visible)
                listView.addFooterView(footerView);
            else
                listView.removeFooterView(footerView);
        footerShowing = visible;
    }

    @Override
    protected void refreshWithProgress() {
        // The old pager is reset and replaced with a new one from createPager, so the reload does
        // not continue the old paging state.
        pager.reset();
        pager = createPager();
        super.refreshWithProgress();
    }
}
