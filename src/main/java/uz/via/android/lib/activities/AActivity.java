package uz.via.android.lib.activities;

import uz.via.android.utility.DialogFragmentActivity;

/**
 * Base of the screens that show the app's toolbars.
 */
public abstract class AActivity extends DialogFragmentActivity {
}
