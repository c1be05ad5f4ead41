/*
 * Hosts the news list in the news_list_view layout, under an action bar with an up arrow and the
 * news title.
 */
package uz.via.android.ui;

import android.os.Bundle;
import android.view.MenuItem;

import uz.via.android.R;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.CustomActionBarHandler;

public class NewsListActivity extends BaseActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.title_news));
    }

    @Override
    protected int getContentView() {
        return R.layout.news_list_view;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new CustomActionBarHandler(this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final boolean consumed;
        // The home arrow closes this screen with finish(), which returns to whichever activity
        // started it. Other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            finish();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }
}
