/*
 * Screen that shows the choose_station_view layout with an up arrow that finishes it; other menu
 * items are passed to BaseActivity.
 */
package uz.via.android.ui;

import android.os.Bundle;
import android.view.MenuItem;

import uz.via.android.R;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;

public class ChooseStationActivity extends BaseActivity
{

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected int getContentView()
	{
		return R.layout.choose_station_view;
	}

	@Override
	protected ActionBarHandler getActionBarHandler()
	{
		// Unlike the route screen, this screen supplies no ActionBarHandler, so BaseActivity
		// receives null here.
		return null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		else
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}
}
