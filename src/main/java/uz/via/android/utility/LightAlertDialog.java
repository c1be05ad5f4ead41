/*
 * Creates alert dialogs and dialog builders that use the Holo Light theme on API 14 and later, and
 * the platform default theme on older versions. All constructors are private, so the static create
 * methods are the only way to get instances. Callers therefore get the same look without checking
 * the version themselves.
 */
package uz.via.android.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public class LightAlertDialog extends AlertDialog {

    public static AlertDialog create(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            return new LightAlertDialog(context, THEME_HOLO_LIGHT);
        else
            return new LightAlertDialog(context);
    }

    private LightAlertDialog(Context context, int theme) {
        super(context, theme);
    }

    private LightAlertDialog(Context context) {
        super(context);
    }

    public static class Builder extends AlertDialog.Builder {
        /**
         * Applies the same version check as the dialog factory, but returns a builder so callers
         * can set content first.
         */
        public static Builder create(Context context) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                return new Builder(context, THEME_HOLO_LIGHT);
            else
                return new Builder(context);
        }

        private Builder(Context context) {
            super(context);
        }

        private Builder(Context context, int theme) {
            super(context, theme);
        }
    }
}
