package uz.via.android.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import uz.via.android.R;
import uz.via.android.data.News;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.CustomActionBarHandler;

/**
 * Shows the news item given in the "news" extra.
 */
public class NewsViewActivity extends BaseActivity {
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.title_news));

        News news = getSerializableExtra("news");
        ((TextView) findViewById(R.id.tvNewsTitle)).setText(news.getTitle());
        ((TextView) findViewById(R.id.tvDate)).setText(news.getDate());
        ((TextView) findViewById(R.id.tvText)).setText(news.getText());
    }

    @Override
    protected int getContentView() {
        return R.layout.news_view;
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
