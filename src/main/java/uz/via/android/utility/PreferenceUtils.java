/*
 * Reads and writes app state in the private "code" SharedPreferences file. This covers the
 * logged-in user's ids, the last location, the last route and station, language, a timer, SMS
 * timing and count, and a check-version string. Each setter opens an editor, writes its keys and
 * hands it to save. Each getter returns a fixed default when its key is missing. logout clears the
 * user keys and resets the route state.
 */
package uz.via.android.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;

import uz.via.android.ViaApplication;
import uz.via.android.data.User;

public class PreferenceUtils implements Constants {

	/**
	 * Get the "code" preferences
	 *
	 * @return preferences
	 */

	public static SharedPreferences getCodePreferences() {
		// Every call goes through the application context, so ViaApplication must already hold one
		// before any getter or setter runs.
		return ViaApplication.getApplicationCtx().getSharedPreferences("code", Context.MODE_PRIVATE);
	}

	private static boolean isEditorApplyAvailable() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	@SuppressWarnings("deprecation")
	private static void save(SharedPreferences.Editor editor) {
		if (isEditorApplyAvailable()) {
			// apply updates memory at once and writes to disk in the background, while commit,
			// used before Gingerbread, blocks until written.
			editor.apply();
		} else {
			editor.commit();
		}
	}

	/**
	 * Logout method
	 */
	public static void logout() {
		saveUser(null);
		// Route and station are overwritten with 0 and false, which match the getters' defaults,
		// so reads after logout look like a fresh install.
		saveLastBusStation(0, 0, false);
	}

	/**
	 * Save user, or remove the saved one when null
	 *
	 * @param user
	 */
	public static void saveUser(User user) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		// A null user removes the three user keys instead of storing empty values.
		if (user == null) {
			editor.remove("user_uid");
			editor.remove("user_phone_number");
			editor.remove("user_sid");
			save(editor);
		} else {
			editor.putString("user_uid", user.getUid());
			editor.putString("user_phone_number", user.getPhoneNumber());
			editor.putString("user_sid", user.getsId());
			save(editor);
		}
	}

	public static User getUser() {
		SharedPreferences prefs = getCodePreferences();
		// Never returns null; with no saved user, a User with three empty strings comes back.
		User u = new User();
		u.setUid(prefs.getString("user_uid", ""));
		u.setPhoneNumber(prefs.getString("user_phone_number", ""));
		u.setsId(prefs.getString("user_sid", ""));
		return u;
	}

	/**
	 * Save Current Location
	 *
	 * @param location
	 */
	public static void saveLocation(Location location) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		// SharedPreferences has no double type, so coordinates are stored as strings, for example
		// 41.31 becomes "41.31", and getLocation parses them back.
		editor.putString("latitude", String.valueOf(location.getLatitude()));
		editor.putString("longitude", String.valueOf(location.getLongitude()));
		editor.putLong("time", location.getTime());
		save(editor);
	}

	public static Location getLocation() {
		SharedPreferences prefs = getCodePreferences();
		// The provider name is fixed to "gps"; with nothing saved the result is latitude 0,
		// longitude 0 and time 0.
		Location location = new Location("gps");
		location.setLatitude(Double.valueOf(prefs.getString("latitude", "0")));
		location.setLongitude(Double.valueOf(prefs.getString("longitude", "0")));
		location.setTime(prefs.getLong("time", 0));
		return location;
	}


	public static Integer getLastRouteId() {
		return getCodePreferences().getInt("routeId", 0);
	}

	public static Integer getLastStationId() {
		return getCodePreferences().getInt("stationId", 0);
	}

	public static boolean isStartRoute() {
		return getCodePreferences().getBoolean("isStartRoute", false);
	}

	/**
	 * The Integer arguments are unboxed by putInt, so passing null throws NullPointerException.
	 */
	public static void saveLastBusStation(Integer id, Integer stationId, boolean isStart) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		editor.putInt("routeId", id);
		editor.putBoolean("isStartRoute", isStart);
		editor.putInt("stationId",stationId);
		save(editor);
	}

	public static String getLanguage() {
		// "NULL" marks no saved language; the default is then "ru" below API 18 and "uz" from API
		// 18 on.
		String lang = getCodePreferences().getString("lang", "NULL");
		if ("NULL".equals(lang)) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) lang = "ru";
			else
				lang = "uz";
		}
		return lang;
	}

	public static void saveLanguage(String language) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		editor.putString("lang", language);
		save(editor);
	}

	public static int getTimer() {
		// Defaults to 10 when no timer has been saved.
		return getCodePreferences().getInt("timer", 10);
	}

	public static void saveTimer(int timer) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		editor.putInt("timer", timer);
		save(editor);
	}

	public static long getWaitTime() {
		return getCodePreferences().getLong("sms_wait_time", 0l);
	}

	public static void saveWaitTime(long waitTime) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		editor.putLong("sms_wait_time", waitTime);
		save(editor);
	}

	public static long getLastSmsSentTime() {
		return getCodePreferences().getLong("sms_sent_time", 0l);
	}

	public static void saveLastSmsSentTime(long time) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		editor.putLong("sms_sent_time", time);
		save(editor);
	}

	public static void saveSmsCount(int count) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		editor.putInt("sms_sent_count", count);
		save(editor);
	}

	public static int getSmsSentCount() {
		return getCodePreferences().getInt("sms_sent_count", 0);
	}

	public static String getCheckVersion() {
		// Defaults to "1" when nothing has been saved.
		return getCodePreferences().getString("check_version", "1");
	}

	public static void saveCheckVersion(String version) {
		SharedPreferences.Editor editor = getCodePreferences().edit();
		editor.putString("check_version", version);
		save(editor);
	}

}
