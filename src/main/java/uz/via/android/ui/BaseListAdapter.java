package uz.via.android.ui;

import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over the list items; a subclass sets items and draws the rows.
 */
public abstract class BaseListAdapter<E> extends BaseAdapter {
    protected List<E> items;

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public E getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(List<E> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public void addItem(E item) {
        items.add(item);
        notifyDataSetChanged();
    }
}
