package uz.via.android.ui;

import android.os.Bundle;
import android.view.MenuItem;

import uz.via.android.R;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.CustomActionBarHandler;

/**
 * Host of SettingsFragment, opened from HomeActivity's menu.
 */
public class SettingsActivity extends BaseActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.title_settings));
    }

    @Override
    protected int getContentView() {
        return R.layout.settings_view;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new CustomActionBarHandler(this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
