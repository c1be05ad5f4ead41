package uz.via.android.lib.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Base of the app's toolbars. A subclass inflates its layout into this view; the layout's root is
 * the support toolbar, kept in mToolbar.
 */
public abstract class Toolbar extends FrameLayout {
    protected android.support.v7.widget.Toolbar mToolbar;

    public Toolbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public android.support.v7.widget.Toolbar getToolbar() {
        return mToolbar;
    }

    public abstract void setTitle(String title);

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
