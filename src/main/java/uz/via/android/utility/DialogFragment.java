package uz.via.android.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.io.Serializable;

import roboguice.fragment.RoboFragment;

import uz.via.android.ui.LoginActivity;

/**
 * Base fragment that reads extras from the host activity's intent, caches the language and sets up
 * a ViewFinder.
 */
public abstract class DialogFragment extends RoboFragment {

    /**
     * View finder the content view
     */
    protected ViewFinder finder;
    /**
     * Read once in onViewCreated, so a language change shows only when the view is created again.
     */
    protected String lang;

    /**
     * Is Fragment usable
     *
     * @return true if usable, false otherwise
     */
    protected boolean isUsable() {
        // getActivity() is null once the fragment is detached; the extra helpers below fall back
        // to null, 0 or false in that case.
        return getActivity() != null;
    }

    /**
     * Helper for getting a {@link Serializable} object from the activity's intent
     *
     * @param key
     * @param <V>
     * @return object
     */
    @SuppressWarnings("unchecked")
    protected <V extends Serializable> V getSerializableExtra(String key) {
        Activity activity = getActivity();
        if (activity != null) {
            // Unchecked cast: if V is the wrong type, the ClassCastException appears where the
            // caller assigns the result.
            return (V) getActivity().getIntent().getSerializableExtra(key);
        } else {
            return null;
        }
    }

    /**
     * Helper for getting a {@link String} object from the activity's intent
     *
     * @param key
     * @return object
     */
    protected String getStringExtra(String key) {
        Activity activity = getActivity();
        if (activity != null) {
            return getActivity().getIntent().getStringExtra(key);
        } else {
            return null;
        }
    }

    /**
     * Helper for getting a long value from the activity's intent
     *
     * @param key
     * @param defaultValue
     * @return value, or 0 without an activity
     */
    protected long getLongExtra(String key, long defaultValue) {
        Activity activity = getActivity();
        if (activity != null) {
            return getActivity().getIntent().getLongExtra(key, defaultValue);
        } else {
            return 0L;
        }
    }   /**
     * Helper for getting a {@link Boolean} object from the activity's intent
     *
     * @param key
     * @return value, or false without an activity
     */
    protected Boolean getBooleanExtra(String key) {
        Activity activity = getActivity();
        if (activity != null) {
            // Boxed type, but never null: both branches return a primitive false or a stored
            // value.
            return getActivity().getIntent().getBooleanExtra(key, false);
        } else {
            return false;
        }
    }



    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // finder and lang stay null until this runs, so they must not be used before the view
        // exists.
        lang = PreferenceUtils.getLanguage();
        finder = new ViewFinder(view);
    }

    protected void logout() {
        // Stored credentials are cleared before LoginActivity starts, so the login screen never
        // sees the old user.
        PreferenceUtils.logout();
        final Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.setAction("action.home");
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity and drops the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        // Requires an attached activity; called when detached, getActivity() is null here.
        getActivity().finish();
    }
}
