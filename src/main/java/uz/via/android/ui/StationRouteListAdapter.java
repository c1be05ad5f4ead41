package uz.via.android.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.math.BigDecimal;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.StationItem;

/**
 * The stops of a route (StationItem rows), rendered as StationsListAdapter renders them, with the
 * distance along the route's leg (d, in km) in place of the distance from the saved location.
 */
public class StationRouteListAdapter extends StationsListAdapter {

	public StationRouteListAdapter(Activity activity, List<Item> items) {
		super(activity, items);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);
		StationItem item = (StationItem) getItem(position);
		((ViewHolder) view.getTag()).tvDistance.setText(BigDecimal.valueOf(item.getD())
				.setScale(1, BigDecimal.ROUND_FLOOR) + " " + view.getContext().getString(R.string.km));
		return view;
	}
}
