/*
 * Walks the settings screen opened from Home's menu for a signed-in user whose routes and stations
 * are already synced. It checks the eight rows, picks the third update interval, switches the
 * language to Russian and follows the restart into a new Home. It then opens the About page and
 * signs out. Rows are read through HomeTest.rows, and dialog choices go through the list of the
 * latest MaterialDialog. One HomeActivity controller is kept, so the restart intent can be
 * delivered to the running Home with newIntent.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import com.afollestad.materialdialogs.MaterialDialog;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import uz.via.android.ui.AboutActivity;
import uz.via.android.ui.HomeActivity;
import uz.via.android.ui.LoginActivity;
import uz.via.android.ui.SettingsActivity;
import uz.via.android.ui.RouteListViewFragment;
import uz.via.android.ui.StationsListViewFragment;
import uz.via.android.utility.PreferenceUtils;

/** Settings from Home's menu: interval, language, about page, sign-out. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Clicks the menu item and builds settings from the intent Home fired. It waits until the list
     * reports eight rows before any test clicks a position.
     */
    private static SettingsActivity openSettings(HomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.menu_settings);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        UiTestUtil.waitUntil("settings rows", () -> HomeTest.rows(list(settings)).size() == 8);
        return settings;
    }

    private static ListView list(Activity settings) {
        return (ListView) settings.findViewById(R.id.listView);
    }

    /**
     * getChildAt counts from the first visible row, so this clicks the right row only while the
     * list is scrolled to the top.
     */
    private static void click(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
    }

    private static void choose(int position) {
        // The dialog opened by the last row click. The looper runs before its list is read, so
        // pending posts and layout finish before getChildAt, and again after the click so the
        // choice is handled.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ListView items = dialog.getListView();
        items.performItemClick(items.getChildAt(position), position, items.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void intervalLanguageAboutAndLogout() throws Exception {
        UiTestUtil.signInAndSync("998902000004");
        ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = HomeTest.waitForRoutes(homeController.get(), 9);
        Activity settings = openSettings(home);
        ListView list = list(settings);
        // These are the localized interval labels: row 3 shows timers[0] by default and timers[2]
        // after the choice below.
        String[] timers = home.getResources().getStringArray(R.array.entryvalues_choose_timer);
        // Rows alternate between a heading and its entry: language then Uzbek, update time then
        // interval, app name then about, profile then logout.
        assertEquals(Arrays.asList(home.getString(R.string.language), home.getString(R.string.language_uzbek),
                home.getString(R.string.update_time), timers[0], home.getString(R.string.app_name),
                home.getString(R.string.about), home.getString(R.string.profile), home.getString(R.string.logout)),
                HomeTest.rows(list));

        // Row 3 is the interval. Dialog item 2 saves 20 seconds, read back from preferences, and
        // the row then shows timers[2].
        click(list, 3);
        choose(2);
        UiTestUtil.waitUntil("20 s shown", () -> HomeTest.rows(list(settings)).get(3).equals(timers[2]));
        assertEquals(20, PreferenceUtils.getTimer());

        // Row 1 is the language. Choosing Russian finishes settings and starts an intent back to
        // Home.
        click(list, 1);
        choose(2); // Русский
        assertTrue(settings.isFinishing());
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), back.getComponent().getClassName());
        // Delivering that intent to the running Home makes it finish and start a fresh Home, which
        // is built from the intent it fired and must show Russian texts.
        homeController.newIntent(back);
        assertTrue(home.isFinishing());
        HomeActivity ruHome = HomeTest.waitForRoutes(Robolectric.buildActivity(HomeActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get(), 9);
        assertTrue(UiTestUtil.visibleTexts(ruHome.getWindow().getDecorView()).contains("Маршруты"));
        assertEquals(Arrays.asList("8-A", "Чорсу -> Хамид Олимжон"), HomeTest.rows(ruHome, RouteListViewFragment.class).subList(0, 2));
        assertEquals(Arrays.asList("А", "Алишер Навоий", "Амир Темур хиёбони", "Б"),
                HomeTest.rows(ruHome, StationsListViewFragment.class).subList(0, 4));

        Activity ruSettings = openSettings(ruHome);
        ListView ruList = list(ruSettings);
        assertEquals("Русский", HomeTest.rows(ruList).get(1));
        // Row 5 opens About. The WebView loads the Russian asset, and opening that asset throws if
        // it is not packaged.
        click(ruList, 5);
        Intent about = shadowOf(ruSettings).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());
        WebView page = (WebView) Robolectric.buildActivity(AboutActivity.class, about).setup().get().findViewById(R.id.about_WebView);
        assertEquals("file:///android_asset/about_ru.html", shadowOf(page).getLastLoadedUrl());
        ruSettings.getAssets().open("about_ru.html").close();

        // Row 7 signs out: the saved user's uid and sid become empty, login opens and settings
        // finishes.
        click(ruList, 7);
        assertEquals("", PreferenceUtils.getUser().getUid());
        assertEquals("", PreferenceUtils.getUser().getsId());
        assertEquals(LoginActivity.class.getName(), shadowOf(ruSettings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ruSettings.isFinishing());
    }
}
