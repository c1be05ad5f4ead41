/*
 * List adapter for the favorites screen that mixes section header rows and favorite rows in one
 * list of Item. Each row type has its own layout and a ViewHolder kept in the view's tag. Favorite
 * rows carry an info button that toggles delete and edit buttons. Delete removes the favorite
 * through RouteHelper and posts a RefreshEvent with id 3. Edit posts the FavoriteItem itself on
 * EventBus, and FavoriteListViewFragment listens for both.
 */
package uz.via.android.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.util.List;

import uz.via.android.R;
import uz.via.android.data.FavoriteItem;
import uz.via.android.data.Item;
import uz.via.android.data.RefreshEvent;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.SectionItem;
import uz.via.android.utility.ViewUtils;

public class FavoriteListAdapter extends BaseAdapter
{

	/**
	 * Row type values must stay within 0 to getViewTypeCount() - 1, as ListView requires.
	 */
	private static final int TYPE_ITEM = 0;

	private static final int TYPE_SEPARATOR = 1;

	private LayoutInflater inflater;

	private List<Item> items;

	private RouteHelper routeHelper;

	/**
	 * Caches a row's views; header rows fill only textView, so the other fields stay null for
	 * them.
	 */
	public static class ViewHolder
	{
		public TextView textView;

		public TextView tvRouteId;

		public ImageButton btnInfo;

		public ImageButton btnDelete;

		public ImageButton btnEdit;
	}

	public FavoriteListAdapter(Activity context, List<Item> items, RouteHelper routeHelper)
	{
		inflater = context.getLayoutInflater();
		this.items = items;
		this.routeHelper = routeHelper;
	}

	public void setItems(List<Item> items)
	{
		// Keeps the given list reference and then redraws every row.
		this.items = items;
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position)
	{
		Item item = (Item) getItem(position);
		return (item instanceof SectionItem) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount()
	{
		// Two types make ListView hand back only a recycled view of the same type, so the holder
		// taken from its tag has the fields that row needs.
		return 2;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Positions double as ids, so ids are not stable across setItems.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent)
	{
		final int rowType = getItemViewType(position);
		final ViewHolder holder;
		if (convertView == null)
		{
			holder = new ViewHolder();
			switch (rowType)
			{
			case TYPE_ITEM:
				convertView = inflater.inflate(R.layout.favorite_listview_row, null);
				holder.textView = (TextView) convertView.findViewById(R.id.title);
				holder.tvRouteId = (TextView) convertView.findViewById(R.id.tvRouteId);
				holder.btnInfo = (ImageButton) convertView.findViewById(R.id.btnInfo);
				holder.btnDelete = (ImageButton) convertView.findViewById(R.id.btnDelete);
				holder.btnEdit = (ImageButton) convertView.findViewById(R.id.btnEdit);
				break;
			case TYPE_SEPARATOR:
				convertView = inflater.inflate(R.layout.section_route_listview_row, null);
				holder.textView = (TextView) convertView.findViewById(R.id.title);
				break;
			}
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}
		Item item = (Item) getItem(position);

		if (item instanceof SectionItem)
		{
			holder.textView.setText(((SectionItem) item).getName());
		}
		else
		{
			// Every item that is not a section is treated as a FavoriteItem; any other Item
			// subclass would throw ClassCastException here.
			final FavoriteItem favoriteItem = (FavoriteItem) item;
			holder.textView.setText(favoriteItem.getName());

			holder.tvRouteId.setText(favoriteItem.getMrname());
			// A reused row starts with its delete and edit buttons closed.
			ViewUtils.setGone(holder.btnDelete, true);
			ViewUtils.setGone(holder.btnEdit, true);

			// Listeners are set anew on each bind so they capture this row's favoriteItem rather
			// than the one a recycled view last showed.
			holder.btnInfo.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// setGone(view, isVisible(view)) hides a visible button and shows a hidden
					// one, so one tap opens both buttons and the next tap closes them.
					ViewUtils.setGone(holder.btnDelete, ViewUtils.isVisible(holder.btnDelete));
					ViewUtils.setGone(holder.btnEdit, ViewUtils.isVisible(holder.btnEdit));
				}
			});

			holder.btnDelete.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					routeHelper.deleteFavoriteItem(favoriteItem);
					ViewUtils.setGone(holder.btnDelete, true);
					ViewUtils.setGone(holder.btnEdit, true);

					RefreshEvent event = new RefreshEvent();
					// Id 3 makes FavoriteListViewFragment reload the list without a search filter.
					event.id = 3;
					EventBus.getDefault().post(event);
				}
			});

			holder.btnEdit.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					ViewUtils.setGone(holder.btnDelete, true);
					ViewUtils.setGone(holder.btnEdit, true);

					// The fragment receives this as a FavoriteItem event and opens
					// AddFavoriteActivity to edit it.
					EventBus.getDefault().post(favoriteItem);
				}
			});
		}

		return convertView;
	}

}
