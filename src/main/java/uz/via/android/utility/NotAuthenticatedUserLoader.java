package uz.via.android.utility;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader that runs {@link #load()} in the background, needing no signed-in account, and keeps the
 * last result to hand on again when restarted.
 *
 * @param <D>
 */
public abstract class NotAuthenticatedUserLoader<D> extends AsyncTaskLoader<D> {

	private D data;

	public NotAuthenticatedUserLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(D data) {
		if (isReset()) {
			return;
		}
		this.data = data;
		super.deliverResult(data);
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		data = null;
	}

	@Override
	public D loadInBackground() {
		return load();
	}

	/**
	 * Load data
	 *
	 * @return data
	 */
	public abstract D load();
}
