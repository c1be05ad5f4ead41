package uz.via.android.lib.activities;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import uz.via.android.lib.handlers.ActionBarHandler;

/**
 * Shows getContentView() under the toolbar its ActionBarHandler provides, which becomes the
 * support action bar. Without a handler the content alone is shown and the theme's action bar
 * stays.
 */
public abstract class BaseActivity extends AActivity {
    private ActionBarHandler actionBarHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        actionBarHandler = getActionBarHandler();
        if (actionBarHandler == null) {
            setContentView(getContentView());
        } else {
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(actionBarHandler.getView(), ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            getLayoutInflater().inflate(getContentView(), root, true);
            setContentView(root);
            setSupportActionBar(actionBarHandler.getToolbar());
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        if (actionBarHandler != null)
            actionBarHandler.setTitle(title.toString());
    }

    protected abstract int getContentView();

    protected abstract ActionBarHandler getActionBarHandler();
}
