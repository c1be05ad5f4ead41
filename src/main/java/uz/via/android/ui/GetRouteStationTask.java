package uz.via.android.ui;

import android.content.Context;
import android.text.TextUtils;

import com.google.inject.Inject;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.Route;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.client.PublicService;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ProgressDialogTask2;

public class GetRouteStationTask extends ProgressDialogTask2<Boolean>
{

	@Inject
	PublicService publicService;

	@Inject
	RouteHelper routeHelper;

	protected GetRouteStationTask(Context context)
	{
		super(context);
	}

	/**
	 * Clears the stored routes and stations, reloads them from the service
	 * and saves the reported version.
	 */

	@Override
	public Boolean call() throws Exception
	{
		routeHelper.clearRouteAndStations();

		List<Route> routes = publicService.getRouteInfo();
		if (routes != null)
		{
			routeHelper.addRouteListToDb(routes);
		}

		LinkedList<Item> stations = publicService.getStations();
		if (stations != null)
		{
			routeHelper.addStationListToDb(stations);
		}

		try
		{
			String version = publicService.checkVersion();
			if (!TextUtils.isEmpty(version))
				PreferenceUtils.saveCheckVersion(version);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		return true;
	}

	public void sync()
	{

		showIndeterminate(R.string.loading);
		progress.setCancelable(false);
		execute();
	}
}
