/*
 * Drives the news list end to end under Robolectric. It signs a user in, waits for the first page
 * of ten items, and checks that nothing more loads until the end of the list is reached. It then
 * scrolls to the end to load the remaining two items and forces a pull to refresh through the
 * layout's listener. Finally it opens the third item in the detail screen. Titles are read from
 * adapter items rather than views, so any row that is not a News, such as the footer, is left out
 * and the counts stay exact.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;
import uz.via.android.data.News;
import uz.via.android.ui.NewsListActivity;
import uz.via.android.ui.NewsViewActivity;

/** The paged news list (ten a page, more on scrolling, pull to refresh) and one news item. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTest {

    /**
     * getCount also counts header and footer rows, and the instanceof check drops them, so the
     * size is the number of loaded News items, in adapter order.
     */
    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof News) out.add(((News) item).getTitle());
        }
        return out;
    }

    @Test
    public void pagesOnScrollRefreshesFromFirstPageAndOpensAnItem() throws Exception {
        UiTestUtil.signIn("998905000011");
        NewsListActivity activity = Robolectric.buildActivity(NewsListActivity.class).setup().get();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentById(R.id.news_list_fragment);
        ListView list = (ListView) fragment.getView().findViewById(R.id.listView);
        UiTestUtil.waitUntil("first page", () -> titles(list).size() == 10);
        // The fake clock runs two more seconds with no scrolling; if the list loaded ahead without
        // its end being reached, the count would pass ten here.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        assertEquals("no more loaded before the end is reached", 10, titles(list).size());
        assertEquals("Yangi yo'nalish: 67", titles(list).get(0));
        // While more pages may remain, the list carries exactly one footer row.
        assertEquals(1, list.getFooterViewsCount());
        UiTestUtil.screenshot(activity.getWindow().getDecorView(), "news_list");

        // Selecting the last position brings the end of the list into view, which is what asks for
        // the next page.
        list.setSelection(list.getCount() - 1);
        UiTestUtil.waitUntil("second page", () -> titles(list).size() >= 12);
        List<String> all = titles(list);
        // The wait accepts 12 or more, so this pins it to exactly 12: the second page added two,
        // and the LinkedHashSet size shows that no title came twice across the pages.
        assertEquals(12, all.size());
        assertEquals(12, new LinkedHashSet<>(all).size());
        assertEquals("Via ishga tushdi", all.get(11));
        assertEquals("footer gone when no more remain", 0, list.getFooterViewsCount());

        list.setSelection(0); // a pull to refresh starts at the top of the list
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) fragment.getView().findViewById(R.id.activity_listview_refresh);
        // SwipeRefreshLayout's private mListener field is read by reflection and called directly,
        // the same callback a finished swipe gesture ends in.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        UiTestUtil.waitUntil("reload from the first page", () -> titles(list).size() == 10);
        // After the refresh the list holds only the first ten again, in the same order as before
        // scrolling.
        assertEquals(all.subList(0, 10), titles(list));
        assertEquals(1, list.getFooterViewsCount());

        // Position 2 is the third News item, so the detail screen must show all.get(2).
        list.performItemClick(list.getChildAt(2), 2, list.getItemIdAtPosition(2));
        Intent next = shadowOf(activity).getNextStartedActivity();
        NewsViewActivity view = Robolectric.buildActivity(NewsViewActivity.class, next).setup().get();
        // The detail screen's visible texts, top to bottom: the section title, the clicked item's
        // title, its date and its body.
        assertEquals(java.util.Arrays.asList("Yangiliklar", all.get(2), "15.05.2024",
                "Bayram kunlari avtobuslar soat 23:00 gacha qatnaydi."), UiTestUtil.visibleTexts(view.getWindow().getDecorView()));
        UiTestUtil.screenshot(view.getWindow().getDecorView(), "news_view");
    }
}
