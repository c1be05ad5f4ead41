package uz.via.android.lib.handlers;

import android.support.v7.widget.Toolbar;
import android.view.View;

/**
 * Gives a BaseActivity the view shown above its content and the support toolbar inside it, which
 * becomes the support action bar.
 */
public interface ActionBarHandler {

    View getView();

    Toolbar getToolbar();

    /**
     * Shows the screen's title; BaseActivity.setTitle calls it.
     */
    void setTitle(String title);
}
