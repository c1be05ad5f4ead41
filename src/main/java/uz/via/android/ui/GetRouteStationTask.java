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
import uz.via.android.utility.ProgressDialogTask;

public class GetRouteStationTask extends ProgressDialogTask<Boolean>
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
	 * Loads routes and stations from the service and, when both came back, replaces the stored
	 * ones with them and saves the reported version. A failed or empty fetch keeps the stored data.
	 */

	@Override
	public Boolean call() throws Exception
	{
		List<Route> routes = publicService.getRouteInfo();
		LinkedList<Item> stations = publicService.getStations();
		if (routes == null || routes.isEmpty() || stations == null || stations.isEmpty())
		{
			return false;
		}
		routeHelper.clearRouteAndStations();
		routeHelper.addRouteListToDb(routes);
		routeHelper.addStationListToDb(stations);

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
