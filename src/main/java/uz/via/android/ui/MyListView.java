/*
 * Contract for a list screen: it supplies an adapter and a layout choice, configures
 * pull-to-refresh, handles item taps and refreshes, and provides optional header and footer views.
 */
package uz.via.android.ui;

import android.view.View;

public interface MyListView<E> {


    BaseListAdapter<E> getListAdapter();

    boolean useCustomContentView();

    int getCustomContentView();

    boolean pullToRefreshEnabled();

    int[] getPullToRefreshColorResources();

    void onRefresh();

    void onItemClick(final E item, final View v);
    boolean onItemLongClick(final E item);

    View getListViewFooterView();

    View getListViewHeaderView();

    void setRefreshing(boolean refreshing);


}
