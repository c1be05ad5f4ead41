/*
 * Takes one favourite through its whole life on the home screen's third tab under Robolectric. It
 * is added by picking a route and a stop in child screens, then listed and opened to its buses. It
 * is then edited to a new name and stop, and finally deleted. Child screens are driven by hand:
 * the test takes the intent the parent started, builds that screen, taps a row and feeds the
 * picker's result back to the parent.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import uz.via.android.ui.AddFavoriteActivity;
import uz.via.android.ui.BusStationListViewActivity;
import uz.via.android.ui.ChooseRouteActivity;
import uz.via.android.ui.HomeActivity;
import uz.via.android.ui.StationRouteListViewActivity;

/** Favourites are added (route and stop picked), shown, edited in place, opened and deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends ScreenTestSupport {

    /** Starts the screen FROM started last and hands its result back to FROM, as the system does. */
    private void pick(Activity from, Class<? extends Activity> cls, String row) {
        // Read with peek so it stays queued for next; receiveResult later finds the request code
        // by this same intent.
        Intent intent = shadowOf(from).peekNextStartedActivity();
        Activity picker = next(from, cls);
        click(loaded(picker.findViewById(android.R.id.content)), row);
        // The row tap is expected to close the picker, since a chooser sets its result and
        // finishes.
        assertTrue(picker.isFinishing());
        shadowOf(from).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /**
     * Presses Done on an unfinished form and checks that the toast names the missing choice; TOAST
     * is a string resource id.
     */
    private void done(Activity add, int toast) {
        shadowOf(add).clickMenuItem(R.id.done);
        assertEquals(add.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void addShowEditOpenAndDeleteAFavourite() throws Exception {
        UiTestUtil.signInAndSync("998903000101");
        HomeActivity home = home();
        View tab = tab(home, 2).getView();
        ListView list = loaded(tab);
        String addRow = rows(list).get(0);
        list.getAdapter().getView(0, null, list).performClick(); // the add row (footer)
        AddFavoriteActivity add = next(home, AddFavoriteActivity.class);
        // Done with nothing picked asks for the route first, and only after a route asks for the
        // stop.
        done(add, R.string.select_route);
        add.findViewById(R.id.llRoute).performClick();
        pick(add, ChooseRouteActivity.class, "Hamid Olimjon -> Chorsu");
        done(add, R.string.select_bus_stop);
        add.findViewById(R.id.llStation).performClick();
        // The stop list is opened in pick mode through the choose_item extra, so a row tap hands a
        // stop back.
        assertTrue(shadowOf(add).peekNextStartedActivity().getBooleanExtra("choose_item", false));
        pick(add, StationRouteListViewActivity.class, "Amir Temur xiyoboni | 1.2 km");
        assertEquals("Amir Temur xiyoboni", ((TextView) add.findViewById(R.id.tvStation)).getText().toString());
        ((EditText) add.findViewById(R.id.etName)).setText("Work");
        shadowOf(add).clickMenuItem(R.id.done);
        assertTrue(add.isFinishing());
        // The new row shows the name and the route number, and the add row stays last.
        UiTestUtil.waitUntil("favourite listed", () -> rows(list).equals(Arrays.asList("Work | 8", addRow)));

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        BusStationListViewActivity buses = next(home, BusStationListViewActivity.class);
        // The favourite opens the buses of route 108 at stop 1105, with the direction flag false.
        assertBusStation(108, 1105, false);
        assertEquals("8 - A : Hamid Olimjon -> Chorsu", ((TextView) buses.findViewById(R.id.tvTopHeader)).getText().toString());

        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btnInfo).performClick();
        row.findViewById(R.id.btnEdit).performClick();
        AddFavoriteActivity edit = next(home, AddFavoriteActivity.class);
        assertEquals("Work", ((EditText) edit.findViewById(R.id.etName)).getText().toString());
        ((EditText) edit.findViewById(R.id.etName)).setText("Home");
        edit.findViewById(R.id.llStation).performClick();
        pick(edit, StationRouteListViewActivity.class, "Chorsu | 5.5 km");
        shadowOf(edit).clickMenuItem(R.id.done);
        UiTestUtil.waitUntil("favourite edited", () -> rows(list).equals(Arrays.asList("Home | 8", addRow)));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        next(home, BusStationListViewActivity.class);
        // The edit changed the stop to 1101 while the route stayed 108.
        assertBusStation(108, 1101, false);

        row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.btnInfo).performClick();
        row.findViewById(R.id.btnDelete).performClick();
        UiTestUtil.waitUntil("favourite deleted", () -> rows(list).equals(Collections.singletonList(addRow)));
    }
}
