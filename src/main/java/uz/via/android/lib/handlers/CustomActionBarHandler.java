/*
 * Wraps a ToolbarCustom. The whole custom view goes above the content, the Toolbar its getToolbar
 * returns becomes the support action bar, and titles go to the ToolbarCustom.
 */
package uz.via.android.lib.handlers;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import uz.via.android.lib.views.ToolbarCustom;

/**
 * A ToolbarCustom showing either its title or the logo.
 */
public class CustomActionBarHandler implements ActionBarHandler {
    private final ToolbarCustom toolbar;

    public CustomActionBarHandler(Activity activity, boolean showTitle) {
        // The short form turns off both the home and the next button.
        this(activity, showTitle, false, false);
    }

    public CustomActionBarHandler(Activity activity, boolean showTitle, boolean homeButtonEnabled,
                                  boolean nextButtonEnabled) {
        toolbar = new ToolbarCustom(activity, showTitle, homeButtonEnabled, nextButtonEnabled);
        toolbar.showTitle(showTitle);
    }

    @Override
    public View getView() {
        // Returns the outer ToolbarCustom, not the Toolbar that getToolbar gives.
        return toolbar;
    }

    @Override
    public Toolbar getToolbar() {
        return toolbar.getToolbar();
    }

    @Override
    public void setTitle(String title) {
        toolbar.setTitle(title);
    }
}
