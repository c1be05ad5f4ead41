package uz.via.android.ui;

import android.app.Activity;

import java.util.List;

import uz.via.android.data.Item;

/**
 * The routes through a station: SectionItem headers and Route rows, rendered as RouteListAdapter
 * renders them.
 */
public class RouteStationListAdapter extends RouteListAdapter {

    public RouteStationListAdapter(Activity activity, List<Item> items) {
        super(activity, items);
    }
}
