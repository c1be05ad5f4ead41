/*
 * Shows long toast messages through Toaster, given text or a string resource id. The resource
 * overloads skip a null activity because they need it to resolve the id.
 */
package uz.via.android.utility;

import android.app.Activity;

public class ToastUtils {
	public static void show(Activity activity, String message) {
		Toaster.showLong(activity, message);
	}

	public static void show(Activity activity, int titleId) {
		if(activity != null){
			show(activity, activity.getString(titleId));
		}
	}

    public static void show(Activity activity, Exception e, int defaultMessage) {
            if (activity != null) {
                String message = activity.getString(defaultMessage);
                show(activity, message);
            }
    }
}
