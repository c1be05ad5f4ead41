package uz.via.android.utility;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import java.io.Serializable;
import java.util.Locale;

import roboguice.activity.RoboActionBarActivity;

import uz.via.android.ui.LoginActivity;

/**
 * Base activity of the app: shows its screen in the language saved in PreferenceUtils and reads
 * extras from its intent.
 */
public abstract class DialogFragmentActivity extends RoboActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before any view is inflated, so every string of the screen is in the chosen language.
		final Resources resources = getResources();
		final Configuration configuration = new Configuration(resources.getConfiguration());
		configuration.locale = new Locale(PreferenceUtils.getLanguage());
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		super.onCreate(savedInstanceState);
	}

	/**
	 * Get serializable extra from activity's intent
	 *
	 * @param name
	 * @return extra
	 */
	@SuppressWarnings("unchecked")
	protected <V extends Serializable> V getSerializableExtra(final String name) {
		return (V) getIntent().getSerializableExtra(name);
	}

	/**
	 * Get string extra from activity's intent
	 *
	 * @param name
	 * @return extra
	 */
	protected String getStringExtra(final String name) {
		return getIntent().getStringExtra(name);
	}

	/**
	 * Get boolean extra from activity's intent
	 *
	 * @param name
	 * @return extra, false when absent
	 */
	protected Boolean getBooleanExtra(final String name) {
		return getIntent().getBooleanExtra(name, false);
	}

	protected void logout() {
		// Stored credentials are cleared before LoginActivity starts.
		PreferenceUtils.logout();
		final Intent intent = new Intent(this, LoginActivity.class);
		intent.setAction("action.home");
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
}
