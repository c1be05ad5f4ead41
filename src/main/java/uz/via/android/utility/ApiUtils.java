/*
 * Static helpers for screens, with no state of their own. They hide or toggle the soft keyboard,
 * check whether GPS is on, and offer a dialog that opens the location settings screen. They also
 * check Wi-Fi and mobile connectivity and create a temporary image file URI. Finally, they
 * transliterate Uzbek Cyrillic text into the alphabet of the current locale and back.
 * showLocationDialog reaches the settings screen through turnGPSOnOff, and isNetworkAvailable
 * combines the two connectivity checks.
 */
package uz.via.android.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;

import org.apache.commons.lang3.StringUtils;

import uz.via.android.R;

public class ApiUtils {
	/**
	 * Soft keyboardni yashirish, uning Parentini berib
	 *
	 * @param view
	 */
	public static void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view supplies both the context for the service and the window token that identifies
		// which window's keyboard to hide.
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Показать клавиатуру
	 *
	 * @param view
	 */
	public static void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The view is used only to reach the input method service; the call works on the current
		// input rather than on this view.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
	}

	public static boolean isGPSEnabled(Context mContext) {
		LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		// Only the GPS provider is checked, so network-based location being on still gives false.
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void turnGPSOnOff(Activity activity) {
		Intent viewIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Request code 4 is what the activity's onActivityResult receives when the user returns
		// from the location settings screen.
		activity.startActivityForResult(viewIntent, 4);
	}

	public static void showLocationDialog(final Activity activity) {
		// Auto-dismiss is off, so each button callback must dismiss the dialog itself; the
		// positive button closes it before opening the settings screen.
		MaterialDialog locationDialog = new MaterialDialog.Builder(activity)
				.content(R.string.message_enable_location)
				.callback(new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						super.onPositive(dialog);
						dialog.dismiss();
						turnGPSOnOff(activity);
					}

					@Override
					public void onNegative(MaterialDialog dialog) {
						super.onNegative(dialog);
						dialog.dismiss();
					}
				})
				.autoDismiss(false)
				.positiveText(android.R.string.ok)
				.negativeText(android.R.string.cancel)
				.build();
		locationDialog.show();
	}

	public static boolean equals(Object a, Object b) {
		// Null-safe equality, so two nulls are equal and a null never equals a non-null value.
		return a == null ? b == null : a.equals(b);
	}

	/**
	 * Создание временного файла изображения во внешнем хранилище
	 */
	public static Uri getImageUri() {
		Uri m_imgUri = null;
		try {
			File m_fileCapture = Environment.getExternalStorageDirectory();
			// createTempFile puts generated characters between "img" and ".jpg" in the external
			// storage root. Any exception here leaves the result null.
			m_fileCapture = File.createTempFile("img", ".jpg", m_fileCapture);
			m_imgUri = Uri.fromFile(m_fileCapture);
		} catch (Exception e) {
		}
		return m_imgUri;
	}

	/**
	 * Проверка подключен ли телефон к интернету
	 *
	 * @param context
	 * @return
	 */
	public static boolean isNetworkAvailable(Context context) {
		// Only Wi-Fi and mobile connections count; other network types give false.
		return isNetworkWiFi(context) || isNetworkMobile(context);
	}

	/**
	 * Wi-Fi сеть
	 *
	 * @param context
	 * @return
	 */
	public static boolean isNetworkWiFi(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null on devices without that network type, so the null check
		// keeps this from throwing.
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else return false;
	}

	/**
	 * Mobilniy Internet
	 *
	 * @param context
	 * @return
	 */
	public static boolean isNetworkMobile(Context context) {
		ConnectivityManager connManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		} else return false;
	}

	public static String translit(String currentLocale, String text) {
		// "en" maps to enChars, "uz" to uzChars, and any other locale, null included, to ruChars.
		// replaceEach swaps each uzCyrillicChars[i] for the target's [i] in one pass, and null
		// text returns null.
		return "en".equals(currentLocale) ? StringUtils.replaceEach(text, Constants.uzCyrillicChars, Constants.enChars) : "uz".equals(currentLocale) ? StringUtils.replaceEach(text, Constants.uzCyrillicChars, Constants.uzChars) : StringUtils.replaceEach(text, Constants.uzCyrillicChars, Constants.ruChars);
	}

	public static String reTranslit(String currentLocale, String text) {
		// Reverses translit with the same locale choice, mapping the locale's alphabet back to
		// uzCyrillicChars.
		return "en".equals(currentLocale) ? StringUtils.replaceEach(text, Constants.enChars, Constants.uzCyrillicChars) : "uz".equals(currentLocale) ? StringUtils.replaceEach(text, Constants.uzChars, Constants.uzCyrillicChars) : StringUtils.replaceEach(text, Constants.ruChars, Constants.uzCyrillicChars);
	}

}
