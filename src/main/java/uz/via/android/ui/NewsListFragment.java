/*
 * Shows news as a paged list. The pager made in createPager fetches each page from publicService
 * by offset, the base class loads further pages as the user scrolls, and tapping a row opens
 * NewsViewActivity with the News object in the "news" extra. Pull-to-refresh is enabled and uses
 * the primary color.
 */
package uz.via.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.inject.Inject;

import uz.via.android.R;
import uz.via.android.data.News;
import uz.via.android.data.NewsPager;
import uz.via.android.data.ResourcePager;
import uz.via.android.data.client.PageIterator;
import uz.via.android.data.client.PublicService;

public class NewsListFragment extends PagedItemListFragment<News> {

    @Inject
    PublicService publicService;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Registers this fragment as the scroll listener, so PagedItemListFragment.onScroll can
        // request the next page.
        listView.setOnScrollListener(this);
    }

    @Override
    protected int getErrorMessage(Exception exception) {
        return R.string.loading_error;
    }

    @Override
    public BaseListAdapter<News> getListAdapter() {
        return new NewsListAdapter(getActivity(), items);
    }

    @Override
    public boolean useCustomContentView() {
        return false;
    }

    @Override
    public int getCustomContentView() {
        return 0;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return true;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[]{R.color.primary};
    }

    @Override
    public void onRefresh() {
        // forceRefresh clears the pager and restarts the loader. The pull-to-refresh indicator is
        // turned off right after the reload starts, not when it finishes.
        forceRefresh();
        setRefreshing(false);
    }

    @Override
    public void onItemClick(News item, View v) {
        final Intent intent = new Intent(getActivity(),
                NewsViewActivity.class);
        intent.putExtra("news", item);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(News item) {
        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    protected ResourcePager<News> createPager() {
        return new NewsPager() {
            @Override
            public PageIterator<News> createIterator(int offset) throws Exception {
                // The offset from the pager goes straight to the service.
                return publicService.getNewsList(offset);
            }
        };
    }

    @Override
    protected int getLoadingMessage() {
        return R.string.loading;
    }
}
