package uz.via.android.utility;

import android.content.Context;
import android.util.Log;

/**
 * A loader that captures any exception thrown in load() and
 * delivers it to clients
 *
 * @param <D>
 */
public abstract class ThrowableLoaderNoAuthenticated<D> extends
        NotAuthenticatedUserLoader<D> {

	private Exception exception;

	/**
	 * Log tag shared with the class's own name "ThrowableLoader".
	 */
	private final static String TAG = "ThrowableLoader";
	private final D data;

	/**
	 * Create loader with context and data
	 *
	 * @param context
	 * @param data
	 */
	public ThrowableLoaderNoAuthenticated(Context context, D data) {
		super(context);

		this.data = data;
	}

	/**
	 * Access the data that was loaded
	 *
	 * @return loaded data, or the initial data if loading failed
	 */
	@Override
	public D load() {
		// Reset on every load, so getException reports only the latest attempt.
		exception = null;
		// If loadData throws, the data given to the constructor is returned instead, and the
		// exception is kept.
		D result = data;
		try {
			result = loadData();
		} catch (Exception e) {
			Log.d(TAG, "Exception loading data", e);
			exception = e;
		}
		return result;
	}

	/**
	 * Get exception that occurred in {@link #load()} if there was one
	 *
	 * @return exception
	 */
	public Exception getException() {
		return exception;
	}

	/**
	 * Clear exception and return it
	 *
	 * @return exception
	 */
	public Exception clearException() {
		// Returns the exception and clears it, so a failure is handed on only once.
		Exception throwable = exception;
		exception = null;
		return throwable;
	}

	/**
	 * Called on a worker thread to load the data
	 *
	 * @return Data loaded from a specific source
	 * @throws Exception
	 */
	public abstract D loadData() throws Exception;
}
