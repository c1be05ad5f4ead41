/*
 * Builds one ToolbarList per activity and passes it the click listener through setData. The
 * ToolbarList is placed above the content and the Toolbar its getToolbar returns becomes the
 * support action bar. setTitle forwards titles to the ToolbarList.
 */
package uz.via.android.lib.handlers;

import android.app.Activity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import uz.via.android.lib.views.ToolbarList;

/**
 * A ToolbarList whose title calls the given listener when tapped.
 */
public class MyActionBarListHandler implements ActionBarHandler {
    private final ToolbarList toolbar;

    public MyActionBarListHandler(Activity activity, View.OnClickListener clickListener) {
        toolbar = new ToolbarList(activity);
        toolbar.setData(clickListener);
    }

    @Override
    public View getView() {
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
