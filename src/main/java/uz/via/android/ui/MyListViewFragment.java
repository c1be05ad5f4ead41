package uz.via.android.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

/**
 * ListViewFragment driven by the typed MyListView hooks: getListAdapter() is the list's adapter
 * and clicks on item rows arrive as the item.
 */
public abstract class MyListViewFragment<E> extends ListViewFragment<E> implements MyListView<E> {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        View headerView = getListViewHeaderView();
        if (headerView != null)
            listView.addHeaderView(headerView);
        return view;
    }

    @Override
    public abstract BaseListAdapter<E> getListAdapter();

    @Override
    public BaseListAdapter<E> getBaseListAdapter() {
        return getListAdapter();
    }

    @Override
    public View getListViewHeaderView() {
        return null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header and footer rows carry no item.
        E item = (E) parent.getItemAtPosition(position);
        if (item != null)
            onItemClick(item, view);
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return onItemLongClick((E) parent.getItemAtPosition(position));
    }
}
