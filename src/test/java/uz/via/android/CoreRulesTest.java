/*
 * Checks three rules that need no Android runtime. ApiUtils.translit must render one Uzbek
 * Cyrillic name for the uz, en and ru languages. RouteComparator.ROUTE_NUMERICAL_ORDER must order
 * route numbers by value rather than as text. ResourcePager must keep its offsets right when
 * driven by a fake page source.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import uz.via.android.data.ResourcePager;
import uz.via.android.data.Route;
import uz.via.android.data.client.PageIterator;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.RouteComparator;

/** Core rules: transliteration of stored names, the natural order of route numbers, the pager's offsets. */
public class CoreRulesTest {

    @Test
    public void translitMapsUzbekCyrillicToEachLanguage() {
        // The name holds the Uzbek-only letters Қ, Ў, Ғ and Ҳ together with Ё, Ж and Х, so one
        // string covers the mappings the three assertions compare.
        String name = "Қўйлиқ бозори, Ғафур Ғулом, Бешёғоч, Ҳамид Олимжон, Шаҳристон, хиёбони";
        assertEquals("Qo'yliq bozori, G'afur G'ulom, Beshyog'och, Hamid Olimjon, Shahriston, xiyoboni", ApiUtils.translit("uz", name));
        // English drops the apostrophes: Ў becomes o, Ғ becomes gh, Ж becomes zh and Х becomes kh.
        assertEquals("Qoyliq bozori, Ghafur Ghulom, Beshyoghoch, Hamid Olimzhon, Shahriston, khiyoboni", ApiUtils.translit("en", name));
        // Russian stays Cyrillic but replaces the Uzbek-only letters: Қ with К, Ў with У, Ғ with Г
        // and Ҳ with Х; ё is left as it is.
        assertEquals("Куйлик бозори, Гафур Гулом, Бешёгоч, Хамид Олимжон, Шахристон, хиёбони", ApiUtils.translit("ru", name));
    }

    @Test
    public void routeNumbersSortInNaturalOrder() {
        List<Route> routes = new ArrayList<>();
        // In string order "10" and "100" would come before "2" and "9", and "10a" shares its
        // digits with "10".
        for (String n : new String[] {"10a", "2", "100", "10", "1", "21", "9"}) {
            Route r = new Route();
            r.setMrname(n);
            routes.add(r);
        }
        Collections.sort(routes, RouteComparator.ROUTE_NUMERICAL_ORDER);
        List<String> order = new ArrayList<>();
        for (Route r : routes) order.add(r.getMrname());
        assertEquals(Arrays.asList("1", "2", "9", "10", "10a", "21", "100"), order);
    }

    @Test
    public void pagerAsksForTheCountLoadedAndStopsAtTheTotal() throws Exception {
        // pages of 10 out of 25, each page reporting the total as PublicService.getNewsList does
        List<Integer> offsets = new ArrayList<>();
        ResourcePager<Integer> pager = new ResourcePager<Integer>() {
            @Override
            public PageIterator<Integer> createIterator(int offset) {
                offsets.add(offset);
                PageIterator<Integer> page = new PageIterator<>();
                List<Integer> items = new ArrayList<>();
                for (int i = offset; i < Math.min(25, offset + 10); i++) items.add(i);
                page.setItems(items);
                // A full page reports offset + 11, one more than it holds, so the pager sees more
                // to come. The short last page reports the exact end: offset 0 gives 11, offset 10
                // gives 21, and offset 20 holds 5 items and gives 25.
                page.setTotal(items.size() < 10 ? offset + items.size() : offset + 11);
                return page;
            }
        };
        List<Boolean> more = new ArrayList<>();
        while (pager.hasMore()) {
            pager.next();
            more.add(pager.hasMore());
        }
        // Each next offset is the count already loaded, not the reported total, so no item is
        // skipped or repeated.
        assertEquals(Arrays.asList(0, 10, 20), offsets);
        assertEquals(Arrays.asList(true, true, false), more);
        assertEquals(25, pager.getResources().size());
        assertEquals(24, (int) pager.getResources().get(24));
    }
}
