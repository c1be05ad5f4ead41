/*
 * Renders the settings list as two kinds of rows: SectionItem entries become header rows, and
 * every other item is treated as a SettingsItem with a title. getItemViewType picks the kind, and
 * getView inflates or reuses the matching layout through a ViewHolder kept in the view's tag, then
 * sets the title text.
 */
package uz.via.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.SectionItem;
import uz.via.android.data.SettingsItem;

public class SettingsListAdapter extends BaseListAdapter<Item> {

	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;

	private LayoutInflater inflater;

	/**
	 * Stores the given list itself, not a copy, so later additions through addItem also change the
	 * caller's list.
	 */
	public SettingsListAdapter(Activity activity, List<Item> items) {
		inflater = activity.getLayoutInflater();
		this.items = items;
	}

	public void setItems(List<Item> items) {
		this.items = items;
		// notifyDataSetChanged makes the list view redraw from the new list.
		notifyDataSetChanged();
	}

	@Override
	public void addItem(Item item) {
		items.add(item);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		Item item = getItem(position);
		// The result must stay below getViewTypeCount, which is 2; any item that is not a section
		// counts as TYPE_ITEM.
		return item instanceof SectionItem ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int rowType = getItemViewType(position);

		ViewHolder viewHolder;
		// Views are inflated only when nothing is recycled. Android only recycles a view of the
		// same type, so a reused view's tagged holder matches rowType.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			switch (rowType) {
			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.settings_listview_row, null);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.title);
				viewHolder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
				break;
			case TYPE_SEPARATOR:
				// Separator rows have no image, so imageView stays null in their holders.
				convertView = inflater.inflate(R.layout.section_route_listview_row, null);
				viewHolder.textView = (TextView) convertView.findViewById(R.id.title);
				break;
			}
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Set Settings data to view list row
		Item item = getItem(position);
		if (item instanceof SectionItem) { // section view
			viewHolder.textView.setText((((SectionItem) item).getName()));
		} else {
			// Setting item data
			SettingsItem settings = (SettingsItem) getItem(position);
			// Set title
			if (settings.getTitleId() > 0) {
				// A positive title id is used as a string resource; zero or less falls back to the
				// plain title string below.
				viewHolder.textView.setText(settings.getTitleId());
			} else {
				viewHolder.textView.setText(settings.getTitle());
			}
		}
		return convertView;
	}

	public static class ViewHolder {
		public TextView textView;
		public ImageView imageView;
	}

}
