package uz.via.android.data;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import uz.via.android.data.client.PageIterator;

/**
 * Loads a list page by page: each next() asks createIterator for the page that starts at the
 * count already loaded, and there is more while that count is below the page's total.
 */
public abstract class ResourcePager<E> {

    private final List<E> resources = new ArrayList<E>();
    private volatile boolean hasMore = true;

    /**
     * Loads one more page
     */
    public void next() throws Exception {
        final PageIterator<E> iterator = createIterator(size());
        if (iterator == null) {
            throw new IOException("No page");
        }
        synchronized (this) {
            resources.addAll(iterator.getItems());
            hasMore = resources.size() < iterator.getTotal();
        }
    }

    /**
     * Creates the iterator of the page that starts at the given offset
     */
    public abstract PageIterator<E> createIterator(int offset) throws Exception;

    public synchronized List<E> getResources() {
        return new ArrayList<E>(resources);
    }

    public boolean hasMore() {
        return hasMore;
    }

    public synchronized int size() {
        return resources.size();
    }

    public void reset() {
        hasMore = true;
    }

    public synchronized void clear() {
        reset();
        resources.clear();
    }
}
