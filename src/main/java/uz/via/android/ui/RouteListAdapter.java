/*
 * Backs a list view with a mix of section headers, routes and other items, and filters it by text.
 * The displayed list and a private copy, taken in the constructor or in setItems, are kept apart.
 * getCount, getItem and getView read the displayed list. The filter always searches the copy and
 * replaces only the displayed list, so narrowing a search after a broader one still starts from
 * every item. Headers use their own layout, and only Route rows can be selected.
 */
package uz.via.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import org.apache.commons.lang3.StringUtils;

import java.util.ArrayList;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.Route;
import uz.via.android.data.SectionItem;
import uz.via.android.data.Station;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;

public class RouteListAdapter extends BaseAdapter implements Filterable {
    private LayoutInflater inflater;
    /**
     * List currently shown. It is the caller's own list reference, so changes the caller makes to
     * it appear here until a filter result replaces it.
     */
    private List<Item> items;
    /**
     * Full copy searched by the filter; only the constructor and setItems replace it.
     */
    private List<Item> allItems;
    /**
     * Read once, at construction, and used to transliterate header names; a later change of the
     * setting does not reach this adapter.
     */
    private String lang;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    public RouteListAdapter(Activity activity, List<Item> items) {
        this.inflater = activity.getLayoutInflater();
        this.items = items;
        this.allItems = new ArrayList<>(items);
        lang = PreferenceUtils.getLanguage();
    }

    public void setItems(List<Item> items) {
        this.items = items;
        this.allItems = new ArrayList<>(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // getItem returns null past the end, and null is not a SectionItem, so such a position
        // maps to TYPE_ITEM.
        Item item = (Item) getItem(position);
        return item instanceof SectionItem ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        // Equals the number of TYPE_ constants, so the list view recycles header views and route
        // views in separate pools.
        return 2;
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        // A position at or past the end yields null instead of throwing.
        return items.size() <= position ? null : items.get(position);
    }

    public boolean isEnabled(int position) {
        if (items.size() <= position) {
            return false;
        }
        Item item = items.get(position);
        // Stations and headers are not clickable; only routes are.
        return item instanceof Route;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int rowType = getItemViewType(position);
        // Inflates a new row only when nothing can be recycled. The holder is stored in the tag so
        // a recycled row skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    convertView = inflater.inflate(R.layout.route_listview_row, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.title);
                    break;
                case TYPE_SEPARATOR:
                    convertView = inflater.inflate(R.layout.section_route_listview_row, null);
                    holder.textView = (TextView) convertView.findViewById(R.id.title);
                    break;
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Item item = (Item) getItem(position);
        if (item != null) {
            switch (rowType) {
                case TYPE_ITEM:
                    Route route = (Route) item;

                    // Example: a nearby route named 12 that runs from A to B reads "12-A : A ->
                    // B". Otherwise the prefix is empty and the row reads "A -> B".
                    String nearbyText = route.isNearBy() ? route.getMrname() + "-A : " : "";
                    String text = nearbyText + route.getStansbeginname() + " -> " + route.getStansendname();
                    holder.textView.setText(text);
                    break;
                case TYPE_SEPARATOR:
                    holder.textView.setText(ApiUtils.translit(lang, ((SectionItem) item).getName()));
                    break;
            }
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        // Returns a new filter on each call. It reads allItems when it runs, so it sees the copy
        // made by the latest setItems.
        return new RouteStationFilter();
    }

    public static class ViewHolder {
        public TextView textView;
    }


    private class RouteStationFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults result = new FilterResults();
            // The list is read once into a local, so a setItems call made while the loop runs does
            // not switch lists partway through.
            List<Item> snapshot = allItems;

            // A null or empty query restores the full copy.
            if (constraint == null || constraint.length() == 0) {
                result.values = snapshot;
                result.count = snapshot.size();
            } else {
                ArrayList<Item> filterList = new ArrayList<>();

                for (Item item : snapshot) {
                    if ((item instanceof Station)) {
                        Station station = (Station) item;
                        // Case-sensitive match against any of the four station names.
                        if (station.getName().contains(constraint)
                                || station.getNameEn().contains(constraint)
                                || station.getNameRu().contains(constraint)
                                || station.getNameUz().contains(constraint)) {
                            filterList.add(item);
                        }
                    } else if ((item instanceof Route)) {
                        Route route = (Route) item;
                        // A route matches on its name plus a lowercase "-a" suffix, checked
                        // against the lowercased query. Typing 12-A lowercases to 12-a and finds
                        // route 12. The route's stop names are not searched.
                        if ((route.getMrname() + "-a").contains(String.valueOf(constraint).toLowerCase())) {
                            filterList.add(item);
                        }
                    } else if ((item instanceof SectionItem)) {
                        SectionItem section = (SectionItem) item;
                        // A route's header carries no localized names, so those may be null.
                        if (section.getName().contains(constraint)
                                || StringUtils.contains(section.getNameEn(), constraint)
                                || StringUtils.contains(section.getNameRu(), constraint)
                                || StringUtils.contains(section.getNameUz(), constraint)) {
                            filterList.add(item);
                        }
                    }
                }

                result.values = filterList;
                result.count = filterList.size();
            }
            return result;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // When nothing matches, items becomes the empty result and the views are invalidated.
            items = (List<Item>) results.values;
            if (results.count == 0) {
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }
}
