/*
 * Toolbar variant inflated from R.layout.mdl_toolbar_custom that shows either a text title or a
 * logo inside a header layout. Titles go to its own TextView and never to the support Toolbar's
 * title. The flags from the four-argument constructor are read only by showTitle, which also
 * adjusts the header's margins for the home and next buttons.
 */
package uz.via.android.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import uz.via.android.R;
import uz.via.android.utility.ViewUtils;

public class ToolbarCustom extends Toolbar {
    private final TextView tvTitle;
    private final ImageView ivLogo;
    private final RelativeLayout llHeader;
    private boolean showTitle;
    private boolean homeButtonEnabled;
    private boolean nextButtonEnabled;


    public ToolbarCustom(Context context, boolean showTitle, boolean homeButtonEnabled,
                         boolean nextButtonEnabled) {
        // The chained constructors fully inflate the view before the flags are stored. Nothing
        // during construction reads them, so they take effect only when showTitle is called later.
        this(context, null);
        this.showTitle = showTitle;
        this.homeButtonEnabled = homeButtonEnabled;
        this.nextButtonEnabled = nextButtonEnabled;
    }

    public ToolbarCustom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToolbarCustom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.mdl_toolbar_custom, this, true);

        mToolbar = (android.support.v7.widget.Toolbar) getChildAt(0);

        tvTitle = mToolbar.findViewById(R.id.tvTitle);
        ivLogo = mToolbar.findViewById(R.id.ivLogo);
        llHeader = mToolbar.findViewById(R.id.llHeader);
    }

    @Override
    public void setTitle(String title) {

        if (tvTitle != null)
            tvTitle.setText(title);
        // The support toolbar's own title is blanked on every call so that only tvTitle shows
        // text.
        mToolbar.setTitle("");
    }

    public void showTitle(boolean showTitle) {
        // tvTitle and ivLogo get opposite flags, so exactly one of title and logo is toggled off.
        ViewUtils.setGone(tvTitle, !showTitle);
        ViewUtils.setGone(ivLogo, showTitle);
        // Converts 50 dp to pixels. At density 2.0, right is 100, giving a right margin of -100 px
        // when only the next button is enabled.
        final float scale = mToolbar.getContext().getResources().getDisplayMetrics().density;
        int right = (int) (50 * scale);

        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) llHeader.getLayoutParams();

        // Three margin cases. Without a home button the left margin becomes 10 px, not scaled by
        // density. A next button pulls the header right with the negative margin. With both
        // buttons, both margins reset to 0. The cast needs llHeader's parent to be a LinearLayout,
        // and the params are changed in place, so margins a case leaves untouched keep their
        // earlier values.
        if (!homeButtonEnabled)
            params.leftMargin = 10;
        if (nextButtonEnabled)
            params.rightMargin = -right;

        if (nextButtonEnabled && homeButtonEnabled) {
            params.leftMargin = 0;
            params.rightMargin = 0;
        }

        llHeader.setLayoutParams(params);
    }

}
