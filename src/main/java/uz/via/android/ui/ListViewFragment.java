package uz.via.android.ui;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

import uz.via.android.data.client.RequestException;
import uz.via.android.utility.ThrowableLoaderNoAuthenticated;
import uz.via.android.utility.ToastUtils;
import uz.via.android.utility.ViewUtils;

/**
 * List fragment whose items come from loader 0 (onCreateLoader). The list shows
 * getBaseListAdapter(); each finished load hands it the items, a failed one toasts
 * getErrorMessage(exception) and a session-expired answer (status 103) logs out.
 */
public abstract class ListViewFragment<E> extends uz.via.android.lib.fragments.ListViewFragment
        implements LoaderManager.LoaderCallbacks<List<E>> {
    protected List<E> items = new ArrayList<E>();
    protected BaseListAdapter<E> adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (!items.isEmpty())
            setListShown(true, false);
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    protected ListAdapter createAdapter() {
        return adapter = getBaseListAdapter();
    }

    @Override
    public abstract BaseListAdapter<E> getBaseListAdapter();

    protected abstract int getErrorMessage(Exception exception);

    @Override
    public void onLoadFinished(Loader<List<E>> loader, List<E> items) {
        setRefreshing(false);
        if (!isUsable())
            return;

        Exception exception = loader instanceof ThrowableLoaderNoAuthenticated
                ? ((ThrowableLoaderNoAuthenticated<?>) loader).clearException() : null;
        if (exception instanceof RequestException && ((RequestException) exception).getStatus() == 103) {
            logout();
            return;
        }
        if (exception != null) {
            ToastUtils.show(getActivity(), exception, getErrorMessage(exception));
        } else {
            this.items = items;
            adapter.setItems(items);
        }
        setListShown(true, isResumed());
    }

    @Override
    public void onLoaderReset(Loader<List<E>> loader) {
    }

    protected void forceRefresh() {
        Bundle args = new Bundle();
        args.putBoolean("forceRefresh", true);
        refresh(args);
    }

    public void refresh() {
        refresh(null);
    }

    private void refresh(Bundle args) {
        if (isUsable())
            getLoaderManager().restartLoader(0, args, this);
    }

    /**
     * Empties the list and shows the progress bar until the reload finishes.
     */
    protected void refreshWithProgress() {
        items.clear();
        setListShown(false, true);
        refresh();
    }

    private void setListShown(boolean shown, boolean animate) {
        if (!isUsable())
            return;
        if (shown != listShown) {
            listShown = shown;
            View view = shown ? listView : progressBar;
            if (view != null && animate)
                view.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
        }
        ViewUtils.setGone(listView, !shown);
        ViewUtils.setGone(progressBar, shown);
    }
}
