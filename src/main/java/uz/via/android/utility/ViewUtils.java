package uz.via.android.utility;

import android.view.View;

public class ViewUtils {

	/**
	 * Shows the view, or hides it as GONE; a null view (one a layout lacks) is left alone.
	 */
	public static void setGone(final View view, final boolean gone) {
		if (view != null) {
			view.setVisibility(gone ? View.GONE : View.VISIBLE);
		}
	}

	public static boolean isVisible(final View view) {
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
