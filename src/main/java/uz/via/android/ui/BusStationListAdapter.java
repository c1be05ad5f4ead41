/*
 * Turns a mixed list of Item objects into ListView rows: SectionItem entries become header rows
 * showing a title, and Bus entries become detailed rows with stop name, distance in km, arrival
 * time, vehicle number, speed and a status icon. Two view types let the list recycle each row only
 * into a row of the same kind, and a ViewHolder stored as each row's tag caches its child views.
 * setItems swaps in a new list and redraws.
 */
package uz.via.android.ui;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Bus;
import uz.via.android.data.Item;
import uz.via.android.data.SectionItem;
import uz.via.android.utility.PreferenceUtils;

public class BusStationListAdapter extends BaseAdapter {

    /**
     * View type values must stay in the range 0 to getViewTypeCount() minus one, which is why they
     * are 0 and 1.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_SEPARATOR = 1;

    private List<Item> items;
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * Read once in the constructor, so a language change takes effect only in a new adapter.
     */
    private String lang;

    public BusStationListAdapter(Activity a, List<Item> objects) {
        this.inflater = a.getLayoutInflater();
        this.activity = a;
        // The given list itself is kept, so later changes to it show up on the next redraw.
        this.items = objects;
        lang = PreferenceUtils.getLanguage();
    }

    public void setItems(List<Item> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        Item i = (Item) getItem(position);
        return (i instanceof SectionItem) ? TYPE_SEPARATOR : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end gives null instead of throwing; getItemViewType then
        // reports it as a normal row, since null is not a SectionItem.
        return (items.size() <= position) ? null : (items.get(position));
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder vh;

        int rowType = getItemViewType(position);
        // A recycled view always comes from a row of the same type, so its ViewHolder already
        // holds the right child views.
        if (convertView == null){
            vh = new ViewHolder();
            switch (rowType) {
                case TYPE_ITEM:
                    view = inflater.inflate(R.layout.bus_station_listview_row, null);
                    vh.tvDuration = (TextView) view.findViewById(R.id.tvDuration);
                    vh.tvMin      = (TextView) view.findViewById(R.id.tvMin);
                    vh.tvNumber   = (TextView) view.findViewById(R.id.tvNumber);
                    vh.tvSpeed    = (TextView) view.findViewById(R.id.tvSpeed);
                    vh.tvName     = (TextView) view.findViewById(R.id.tvName);
                    vh.tvDistance = (TextView) view.findViewById(R.id.tvDistance);
                    vh.ivStatus   = (ImageView) view.findViewById(R.id.ivStatus);
                    break;
                case TYPE_SEPARATOR:
                    view = inflater.inflate(R.layout.section_route_listview_row, null);
                    vh.tvName = (TextView)view.findViewById(R.id.title);
                    break;
            }

            view.setTag(vh);
        } else {
            vh = (ViewHolder) view.getTag();
        }

        // A row for an item that is neither a section nor a bus is returned without its texts
        // being set.
        Item item = (Item) getItem(position);
        if (item instanceof SectionItem) {
            vh.tvName.setText(((SectionItem) item).getName());
        } else if (item instanceof Bus) {
            Bus bus = (Bus) item;

            // "uz" and "en" use the Latin stop name; every other language the Cyrillic one.
            if ("uz".equals(lang) || "en".equals(lang)) {
                vh.tvName.setText(bus.getStopNameUz());
            } else {
                vh.tvName.setText(bus.getStopName());
            }

            // Meters are truncated to an int, divided by 1000 and floored to one decimal, e.g.
            // 1570 becomes 1.57 then 1.5 km; dividing an integer by 1000 always ends, so the exact
            // BigDecimal division cannot fail.
            vh.tvDistance.setText(BigDecimal.valueOf(bus.getDistance().intValue()).divide(BigDecimal.valueOf(1000))
                            .setScale(1,RoundingMode.FLOOR) + " " + activity.getString(R.string.km));

            // Times under a minute are shown in seconds; from 60 up they are whole minutes
            // truncated, e.g. 150 seconds shows 2 min.
            if (bus.getTime() < 60){
                vh.tvDuration.setText(String.valueOf(bus.getTime()));
                vh.tvMin.setText(R.string.sec);
            } else {
                vh.tvDuration.setText(String.valueOf(bus.getTime()/60));
                vh.tvMin.setText(R.string.min);
            }

            String number = bus.getNumber();
            if (!TextUtils.isEmpty(number)){
                // A number with slashes keeps only the part after the last one, e.g. "12/345"
                // shows "345"; an empty or null number is set as it is.
                if (number.contains("/")){
                    number = number.substring(number.lastIndexOf("/") + 1);
                }
            }
            vh.tvNumber.setText(number);
            vh.tvSpeed.setText(String.valueOf(bus.getSpeed()));

            // An on/off value of 0 shows the not-in-line icon; any other value shows the two-way
            // data icon.
            if (bus.getOnOff() == 0) {
                vh.ivStatus.setImageResource(R.drawable.not_in_line);
            } else {
                vh.ivStatus.setImageResource(R.drawable.ic_data_in_both_directions);
            }
        }

        return view;
    }

    /**
     * Separator rows fill only tvName, so their other fields stay null.
     */
    public static class ViewHolder {
        public TextView tvDuration;
        public TextView tvMin;
        public TextView tvNumber;
        public TextView tvSpeed;
        public TextView tvName;
        public TextView tvDistance;
        public ImageView ivStatus;
    }
}
