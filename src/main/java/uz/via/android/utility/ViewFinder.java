package uz.via.android.utility;

import android.view.View;

/**
 * Holds the content view of a screen part (DialogFragment sets one up in onViewCreated).
 */
public class ViewFinder {

	private final View view;

	public ViewFinder(final View view) {
		this.view = view;
	}
}
