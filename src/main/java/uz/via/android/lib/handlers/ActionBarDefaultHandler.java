/*
 * Inflates base_toolbar once per activity and hands back the same Toolbar both as the view above
 * the content and as the support toolbar. setTitle writes straight to that Toolbar.
 */
package uz.via.android.lib.handlers;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import uz.via.android.R;

/**
 * A plain support toolbar showing the screen's title.
 */
public class ActionBarDefaultHandler implements ActionBarHandler {
    private final Toolbar toolbar;

    public ActionBarDefaultHandler(Activity activity) {
        // With a null root the XML root's layout params are dropped; BaseActivity supplies
        // MATCH_PARENT and WRAP_CONTENT when it adds the view. The cast needs base_toolbar's root
        // to be a Toolbar.
        toolbar = (Toolbar) activity.getLayoutInflater().inflate(R.layout.base_toolbar, null);
    }

    @Override
    public View getView() {
        return toolbar;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar;
    }

    @Override
    public void setTitle(String title) {
        toolbar.setTitle(title);
    }
}
