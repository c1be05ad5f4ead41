/*
 * Screen that shows the choose_route_view layout titled with the routes string and an up arrow in
 * the action bar. Tapping that arrow finishes the screen, and any other menu item goes to
 * BaseActivity.
 */
package uz.via.android.ui;

import android.os.Bundle;
import android.view.MenuItem;

import uz.via.android.R;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.CustomActionBarHandler;

public class ChooseRouteActivity extends BaseActivity
{

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(getString(R.string.routes));
	}

	@Override
	protected int getContentView()
	{
		return R.layout.choose_route_view;
	}

	@Override
	protected ActionBarHandler getActionBarHandler()
	{
		return new CustomActionBarHandler(this, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		// android.R.id.home is the up arrow enabled in onPostCreate; returning true marks it as
		// consumed.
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
