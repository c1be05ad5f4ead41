package uz.via.android.utility;

import android.app.Activity;
import android.widget.Toast;

/**
 * Shows toasts on the activity's UI thread, so callers may be on any thread.
 */
public class Toaster {

	public static void showLong(final Activity activity, final String message) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
