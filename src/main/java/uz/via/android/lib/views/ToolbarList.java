/*
 * Toolbar variant inflated from R.layout.mdl_toolbar_list whose title is a clickable TextView used
 * in place of the support Toolbar's built-in title. setTitle writes to that TextView and blanks
 * the native title, and setData attaches the click handler to it.
 */
package uz.via.android.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import uz.via.android.R;

public class ToolbarList extends Toolbar {
    private final TextView tvTitle;

    public ToolbarList(Context context) {
        this(context, null);
    }

    public ToolbarList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mdl_toolbar_list, this, true);

        mToolbar = (android.support.v7.widget.Toolbar) getChildAt(0);

        tvTitle = mToolbar.findViewById(R.id.tvTitle);
    }

    @Override
    public void setTitle(String title) {

        if (tvTitle != null)
            tvTitle.setText(title);
        // Blanked on every call so the native title never shows next to tvTitle.
        mToolbar.setTitle("");
    }

    /**
     * Routes clicks on the title text to the caller; passing null removes a previously set
     * handler.
     */
    public void setData(final View.OnClickListener clickListener) {
        tvTitle.setOnClickListener(clickListener);
    }

}
