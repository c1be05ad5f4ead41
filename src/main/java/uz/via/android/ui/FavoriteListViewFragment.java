/*
 * Shows the stored favorite routes as a list, loaded through a loader that calls
 * RouteHelper.getFavoriteList, optionally filtered by a search text. Reloads go through
 * restartLoader with a Bundle. An EventBus String or a RefreshEvent with id 2 reloads with a
 * search text, while a RefreshEvent with id 3 or a return with request code 7 reloads without a
 * filter. The footer row and an edit event from the adapter both open AddFavoriteActivity. Tapping
 * a row saves it as the last bus station before BusStationListViewActivity opens. listShown and
 * items decide whether the list or the progress bar is visible.
 */
package uz.via.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import uz.via.android.R;
import uz.via.android.data.FavoriteItem;
import uz.via.android.data.Item;
import uz.via.android.data.RefreshEvent;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ThrowableLoaderNoAuthenticated;
import uz.via.android.utility.ToastUtils;
import uz.via.android.utility.ViewUtils;

public class FavoriteListViewFragment extends uz.via.android.lib.fragments.ListViewFragment implements LoaderManager.LoaderCallbacks<List<Item>>
{

	private static final String ARG_TEXT = "text";

	/**
	 * Records whether the list, rather than the progress bar, is shown; setListShown compares the
	 * requested state against it.
	 */
	protected boolean listShown;

	/**
	 * Starts as the shared empty list so isEmpty checks work before the adapter is created.
	 */
	protected List<Item> items = Collections.emptyList();

	private FavoriteListAdapter mAdapter;

	@Inject
	RouteHelper routeHelper;

	public static FavoriteListViewFragment newInstance(String text)
	{
		FavoriteListViewFragment fragment = new FavoriteListViewFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		if (!items.isEmpty())
		{
			setListShown(true, false);
		}
		EventBus.getDefault().register(this);
		getLoaderManager().initLoader(0, null, this);
	}

	@Override
	public ListAdapter getListAdapter()
	{
		// A fresh list is built each time the adapter is requested; items is later replaced by the
		// loader's result, which is handed to setItems.
		items = new ArrayList<Item>();
		return mAdapter = new FavoriteListAdapter(getActivity(), items, routeHelper);
	}

	@Override
	public BaseListAdapter<Item> getBaseListAdapter()
	{
		return null;
	}

	@Override
	public View getListViewFooterView()
	{
		View view = getActivity().getLayoutInflater().inflate(R.layout.add_listview_row, null);
		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(getActivity(), AddFavoriteActivity.class);
				// Request code 7 marks the add screen; onActivityResult reloads when the result is
				// 7.
				getActivity().startActivityForResult(intent, 7);
			}
		});
		return view;
	}

	@Override
	public boolean useCustomContentView()
	{
		return true;
	}

	@Override
	public int getCustomContentView()
	{
		return R.layout.favorite_listview;
	}

	@Override
	public boolean pullToRefreshEnabled()
	{
		return false;
	}

	@Override
	public int[] getPullToRefreshColorResources()
	{
		return new int[] { R.color.primary };
	}

	@Override
	public void onRefresh()
	{
        forceRefresh();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		Intent intent = new Intent(getActivity(), BusStationListViewActivity.class);

		FavoriteItem favoriteItem = (FavoriteItem) items.get(position);

		Route route = routeHelper.getRouteById(favoriteItem.getMid());

		// Nothing happens when RouteHelper returns no route for the favorite's mid.
		if (route != null)
		{
			// isStartRoute records whether the favorite's start stop name equals the route's, and
			// it is saved together with the route and station ids.
			boolean isStartRoute = route.getStansbeginname().equals(favoriteItem.getStansbeginname());
			PreferenceUtils.saveLastBusStation(favoriteItem.getMid(), favoriteItem.getStationId(), isStartRoute);
			startActivityForResult(intent, 8);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		return false;
	}

	@Override
	public Loader<List<Item>> onCreateLoader(int id, final Bundle args)
	{
		return new ThrowableLoaderNoAuthenticated<List<Item>>(getActivity(), items)
		{
			@Override
			public List<Item> loadData() throws Exception
			{
				String text = null;
				// Only SEARCH_TEXT is read from the arguments. With no bundle or no key, text
				// stays null and getFavoriteList receives null.
				if (args != null && args.containsKey("SEARCH_TEXT"))
					text = args.getString("SEARCH_TEXT");
				return routeHelper.getFavoriteList(text);
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<Item>> loader, List<Item> data)
	{
		setRefreshing(false);
		if (isUsable())
		{
			Exception exception = getException(loader);
			// On a load error the old items stay in the adapter, and the list is still shown so
			// the progress bar does not stay up.
			if (exception != null)
			{
				showError(exception, R.string.loading_error);
				showList();
			}
			else
			{
				items = data;

				mAdapter.setItems(items);

				showList();
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Item>> loader)
	{
	}

	protected void showList()
	{
		setListShown(true, isResumed());
	}

	private FavoriteListViewFragment fadeIn(View view, boolean animate)
	{
		if (view != null)
		{
			if (animate)
				view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			else
				view.clearAnimation();
		}
		return this;
	}

	private FavoriteListViewFragment show(View view)
	{
		ViewUtils.setGone(view, false);
		return this;
	}

	private FavoriteListViewFragment hide(View view)
	{
		ViewUtils.setGone(view, true);
		return this;
	}

	public FavoriteListViewFragment setListShown(boolean shown)
	{
		return setListShown(shown, true);
	}

	public FavoriteListViewFragment setListShown(boolean shown, boolean animate)
	{
		if (isUsable())
		{
			// When the state is unchanged, a shown list is made visible again with the progress
			// bar hidden; an unchanged hidden state does nothing.
			if (shown == listShown)
			{
				if (shown)
				{
					show(listView).hide(progressBar);
				}
			}
			else
			{
				listShown = shown;
				if (shown)
				{
					// The fade-in is skipped for an empty list, which is shown directly.
					if (!items.isEmpty())
						hide(progressBar).fadeIn(listView, animate).show(listView);
					else
						hide(progressBar).show(listView);
				}
				else
				{
					hide(listView).fadeIn(progressBar, animate).show(progressBar);
				}
			}
		}
		return this;
	}

	protected void showError(Exception exception, int message)
	{
		ToastUtils.show(getActivity(), exception, message);
	}

	protected Exception getException(Loader<List<Item>> loader)
	{
		Exception exception = null;
		if (loader instanceof ThrowableLoaderNoAuthenticated)
			exception = ((ThrowableLoaderNoAuthenticated<?>) loader).clearException();
		return exception;
	}

	/**
	 * A String posted on EventBus is treated as a search text and reloads the list filtered by it.
	 */
	public void onEventMainThread(String text)
	{
		Bundle bundle = new Bundle();

		bundle.putString("SEARCH_TEXT", text);

		refresh(bundle);
	}

	public void onEventMainThread(FavoriteItem item)
	{
		Intent intent = new Intent(getActivity(), AddFavoriteActivity.class);
		intent.putExtra("favorite", item);
		getActivity().startActivityForResult(intent, 7);
	}

	public void onEventMainThread(RefreshEvent refreshEvent)
	{
		// Id 2 reloads with the event's text as the filter, or without a filter when the text is
		// empty. Id 3 forces a reload without a filter, and other ids are ignored.
		if (refreshEvent.id == 2)
		{
			Bundle bundle = new Bundle();
			if (!TextUtils.isEmpty(refreshEvent.text))
				bundle.putString("SEARCH_TEXT", refreshEvent.text);
			refresh(bundle);
		}
		else if (refreshEvent.id == 3)
		{
            forceRefresh();
		}
	}

    /**
     * loadData reads only SEARCH_TEXT, so this reload lists every favorite without a filter.
     */
    protected void forceRefresh()
    {
        Bundle args = new Bundle();
        args.putBoolean("forceRefresh", true);
        refresh(args);
    }

	public void refresh()
	{
		refresh(null);
	}

	/**
	 * restartLoader drops the running load and calls onCreateLoader with these arguments, so args
	 * decides the filter of the next load. Nothing happens when the fragment is not usable.
	 */
	private void refresh(Bundle args)
	{
		if (isUsable())
		{
			getLoaderManager().restartLoader(0, args, this);
		}
	}

	@Override
	public void onCreateOptionsMenu(final Menu optionsMenu, final MenuInflater inflater)
	{
		inflater.inflate(R.menu.menu_near, optionsMenu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;
		if (!isUsable())
			result = false;
		else
		{
			switch (item.getItemId())
			{
			case R.id.menu_near:
				break;
			default:
				result = super.onOptionsItemSelected(item);
			}
		}
		return result;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Pairs with register in onActivityCreated so events stop reaching a fragment whose view
		// is gone.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request code 7 is the add or edit favorite screen, so the list is reloaded to show the
		// saved change.
		if (requestCode == 7)
		{
            forceRefresh();
		}
	}

}
