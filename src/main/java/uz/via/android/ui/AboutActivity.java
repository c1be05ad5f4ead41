/*
 * Shows a bundled HTML page from the app's assets in a WebView, under an action bar with an empty
 * title and an up arrow that goes back. onPostCreate sets up the WebView after the base class has
 * built the layout named by getContentView, turning on JavaScript, DOM storage, app cache, image
 * loading and file and content access, then loads the asset whose file name is held in a string
 * resource.
 */
package uz.via.android.ui;

import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import uz.via.android.R;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.CustomActionBarHandler;

public class AboutActivity extends BaseActivity {

    protected WebView aboutWebView;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The action bar can be absent, so the up arrow and the empty title are only applied when
        // it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        aboutWebView = (WebView) findViewById(R.id.about_WebView);
        aboutWebView.setWebChromeClient(new WebChromeClient());
        aboutWebView.getSettings().setJavaScriptEnabled(true);
        aboutWebView.getSettings().setAppCacheEnabled(true);
        aboutWebView.getSettings().setDomStorageEnabled(true);
        aboutWebView.getSettings().setLoadsImagesAutomatically(true);
        aboutWebView.getSettings().setAllowContentAccess(true);
        aboutWebView.getSettings().setAllowFileAccess(true);

        // The page path is built from the fixed asset prefix plus the name in R.string.about_file,
        // so a different page needs only a new string value.
        aboutWebView.loadUrl("file:///android_asset/" + getString(R.string.about_file));
    }

    @Override
    protected int getContentView() {
        return R.layout.about_view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // The up arrow behaves exactly like the back button; every other item goes to the base
        // handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new CustomActionBarHandler(this, false);
    }
}
