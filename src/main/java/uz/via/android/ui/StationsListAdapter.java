/*
 * Adapts a mixed list of items into four row kinds: section headers, routes, stations with a
 * distance, and plain rows. getItemViewType picks the kind, and getView inflates or reuses the
 * matching layout through a ViewHolder and fills it. Section and station names are transliterated
 * for the language read at construction. Only route and station rows are enabled for clicks.
 */
package uz.via.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.Route;
import uz.via.android.data.SectionItem;
import uz.via.android.data.Station;
import uz.via.android.data.StationItem;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.PreferenceUtils;

public class StationsListAdapter extends BaseAdapter {

	/**
	 * View type values must stay within 0 to getViewTypeCount minus one, here 0 to 3.
	 */
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_STATION_ITEM = 2;
	private static final int TYPE_ROUTE_ITEM = 3;

	private List<Item> items;

	private LayoutInflater inflater;
	/**
	 * Read once in the constructor, so a later language change is not seen by this adapter
	 * instance.
	 */
	private String lang;
	private Activity activity;

	public StationsListAdapter(Activity activity, List<Item> items) {
		inflater = activity.getLayoutInflater();
		this.items = items;
		lang = PreferenceUtils.getLanguage();
		this.activity = activity;
	}

	public void setItems(List<Item> items) {
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public boolean isEnabled(int position) {
		// Out-of-range positions are treated as disabled instead of throwing.
		if (items.size() > position) {
			Item obj = items.get(position);
			if (obj instanceof Route || obj instanceof Station || obj instanceof StationItem) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}

	@Override
	public int getItemViewType(int position) {
		Item item = (Item) getItem(position);
		// StationItem is checked first. A plain Station, or the null returned past the end, falls
		// to TYPE_ITEM and shares the route row layout.
		return item instanceof StationItem ? TYPE_STATION_ITEM : item instanceof Route ? TYPE_ROUTE_ITEM
				: item instanceof SectionItem ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for positions at or past the end instead of throwing.
		return items.size() <= position ? null : items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int rowType = getItemViewType(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			switch (rowType) {
			case TYPE_ITEM:
			// Plain items and routes share the same one-line row layout.
			case TYPE_ROUTE_ITEM:
				convertView = inflater.inflate(R.layout.route_listview_row, null);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.title);
				break;
			case TYPE_SEPARATOR:
				convertView = inflater.inflate(R.layout.section_route_listview_row, null);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.title);
				break;
			case TYPE_STATION_ITEM:
				convertView = inflater.inflate(R.layout.distance_listview_row, null);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.title);
				// tvDistance is set only for this kind, and only StationItem rows read it.
				viewHolder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
				break;
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Set routes data to view list row
		Item item = (Item) getItem(position);
		// item is null only past the end; the row is then returned as inflated or recycled, with
		// no new text.
		if (item != null) {
			if (item instanceof SectionItem) { // section view
				viewHolder.textView.setText(ApiUtils.translit(lang, ((SectionItem) item).getName()));
			} else if (item instanceof Station) { // station item view
				Station station = (Station) item;
				viewHolder.textView.setText(ApiUtils.translit(lang, station.getName()));
			} else if (item instanceof StationItem) { // stations view
				StationItem stationItem = (StationItem) item;
				viewHolder.textView.setText(ApiUtils.translit(lang, stationItem.getName()));
				// The distance is cut to one decimal with ROUND_FLOOR, so a value of 2.37 shows as
				// "2.3", followed by a space and the km label.
				viewHolder.tvDistance.setText(BigDecimal.valueOf(stationItem.getDistance())
						.setScale(1, BigDecimal.ROUND_FLOOR) + " " + activity.getResources().getString(R.string.km));
			} else if (item instanceof Route) { // route view
				Route route = (Route) item;
				// Route text is set as is, without transliteration. For a nearby route with mrname
				// 12, begin X and end Y it reads "12-A : X -> Y"; otherwise it is just "X -> Y".
				StringBuilder text = new StringBuilder();
				// Adding nearby in text
				if (route.isNearBy()) {
					text.append(route.getMrname()).append("-A : ");
				}
				// stans begin
				text.append(route.getStansbeginname());
				text.append(" -> "); // arrow
				text.append(route.getStansendname());

				viewHolder.textView.setText(text.toString());
			}
		}

		return convertView;
	}

	public static class ViewHolder {
		public TextView textView;
		public TextView tvDistance;
	}

}
