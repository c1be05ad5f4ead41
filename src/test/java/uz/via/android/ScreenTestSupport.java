/*
 * Base class for screen tests that start activities through Robolectric controllers and tear them
 * down after each test. start records every controller so that destroyScreens can pause, stop and
 * destroy them in the @After step. next follows the intent the previous screen fired. The list
 * helpers build each row through the adapter's getView with no recycled view, so rows off screen
 * are read too. They flatten a row's TextViews into one string, used both to assert on and to
 * click by.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import uz.via.android.ui.HomeActivity;
import uz.via.android.utility.PreferenceUtils;

/** Helpers for the screen tests: start screens and follow them, read and tap list rows as the adapters render them. */
abstract class ScreenTestSupport {
    /**
     * Controllers in start order; each one is taken down after the test.
     */
    final List<ActivityController<?>> started = new ArrayList<>();

    @After
    public void destroyScreens() {
        // setup leaves each activity resumed, so it goes through pause, stop and destroy in
        // lifecycle order.
        for (ActivityController<?> c : started) c.pause().stop().destroy();
    }

    <T extends Activity> T start(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        started.add(c);
        return c.get();
    }

    /** Starts the screen the given one started last, checking its class. */
    <T extends Activity> T next(Activity from, Class<T> cls) {
        // getNextStartedActivity consumes the intent, so a second call for the same launch gets
        // null and fails on getComponent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return start(cls, intent);
    }

    HomeActivity home() {
        // Starts HomeActivity with a null intent, then waits until three fragments are attached,
        // which tab's indexes rely on.
        HomeActivity home = start(HomeActivity.class, null);
        UiTestUtil.waitUntil("home tabs", () -> home.getSupportFragmentManager().getFragments().size() == 3);
        return home;
    }

    static Fragment tab(HomeActivity home, int i) {
        // Indexes the attached fragments in the manager's order, so it is valid only after home()
        // has waited for all three.
        return home.getSupportFragmentManager().getFragments().get(i);
    }

    /** The list of a screen or fragment once its loader has finished (progress bar gone). */
    static ListView loaded(View root) {
        View pb = root.findViewById(R.id.pb_loading);
        // A screen without a pb_loading view counts as loaded at once.
        UiTestUtil.waitUntil("list loaded", () -> pb == null || pb.getVisibility() == View.GONE);
        return (ListView) root.findViewById(R.id.listView);
    }

    /** Texts of each row as the list's adapter renders it, a row's texts joined by " | ". */
    static List<String> rows(ListView lv) {
        List<String> out = new ArrayList<>();
        // getView with a null convertView builds a fresh row for every position, including ones
        // not laid out on screen.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(text(lv.getAdapter().getView(i, null, lv)));
        return out;
    }

    /**
     * Works depth first. A TextView gives its own text, and a group joins its children's non-empty
     * texts with " | ", so separators never double. Any other view gives "". For a row holding
     * "A", an empty TextView and a group of "B" and "C", the result is "A | B | C".
     */
    static String text(View v) {
        if (v instanceof TextView) return ((TextView) v).getText().toString();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            String t = text(((ViewGroup) v).getChildAt(i));
            if (!t.isEmpty()) sb.append(sb.length() > 0 ? " | " : "").append(t);
        }
        return sb.toString();
    }

    static void click(ListView lv, String row) {
        // Matches the whole joined row text, and only the first equal row is taken.
        int pos = rows(lv).indexOf(row);
        assertTrue(row + " in " + rows(lv), pos >= 0);
        // The clicked view is a fresh row from the adapter, and pos is passed as the id too,
        // whatever ids the adapter itself uses.
        lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
    }

    static void assertBusStation(int mid, int stationId, boolean start) {
        // The three saved values are compared as one list, so a mismatch reports all of them
        // together.
        assertEquals(Arrays.asList(mid, stationId, start), Arrays.asList(PreferenceUtils.getLastRouteId(),
                PreferenceUtils.getLastStationId(), PreferenceUtils.isStartRoute()));
    }

    static EditText searchBar(View v) {
        // Returns the first EditText in depth-first order, or null if the tree has none.
        if (v instanceof EditText) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = searchBar(((ViewGroup) v).getChildAt(i));
            if (e != null) return e;
        }
        return null;
    }
}
