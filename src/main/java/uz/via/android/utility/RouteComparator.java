/*
 * Compares routes by getMrname through the inherited compareString, with case not ignored.
 * ROUTE_NUMERICAL_ORDER is a shared ready-made instance of it.
 */
package uz.via.android.utility;

import java.util.Comparator;

import uz.via.android.data.Route;

public class RouteComparator extends NaturalOrderComparator<Route> {
    public static final Comparator<Route> ROUTE_NUMERICAL_ORDER = new RouteComparator(false);

    protected RouteComparator(boolean ignoreCase) {
        super(ignoreCase);
    }

    @Override
    public int compare(Route lhs, Route rhs) {
        return super.compareString(lhs.getMrname(), rhs.getMrname());
    }
}
