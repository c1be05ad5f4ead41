package uz.via.android.utility;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.concurrent.Executor;

import roboguice.util.RoboAsyncTask;

/**
 * Async task that shows one indeterminate MaterialDialog and closes it when the task succeeds or
 * fails.
 */
public abstract class ProgressDialogTask<E> extends RoboAsyncTask<E> {

	/**
	 * Progress dialog to show while loading the command
	 */
	protected MaterialDialog progress;

	/**
	 * Create a ProgressDialogTask
	 *
	 * @param context
	 */
	protected ProgressDialogTask(Context context) {
		super(context);
	}

	/**
	 * Create a ProgressDialogTask from the context and specific executor
	 *
	 * @param context
	 * @param executor
	 */
	public ProgressDialogTask(Context context, Executor executor) {
		super(context, executor);
	}

	/**
	 * Dismiss progress dialog if it is showing
	 */
	protected void dismissProgress() {
		if (progress != null) {
			progress.dismiss();
			// Clearing the field makes repeated calls harmless.
			progress = null;
		}
	}

	/**
	 * Show a progress dialog on the UI thread with the given message
	 *
	 * @param message
	 */
	protected void showIndeterminate(CharSequence message) {
		// Any earlier dialog is closed first, so only one is tracked at a time.
		dismissProgress();
		progress = new MaterialDialog.Builder(getContext())
				.content(message)
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.cancelable(true)
				.show();
	}

	/**
	 * Show a progress dialog on the UI thread with the given message
	 *
	 * @param resId
	 */
	protected void showIndeterminate(int resId) {
		dismissProgress();
		progress = new MaterialDialog.Builder(getContext())
				.content(resId)
				.progress(true, 0)
				.progressIndeterminateStyle(false)
				.cancelable(true)
				.show();
	}

	/**
	 * Dismiss the progress dialog on success
	 */
	@SuppressWarnings("unused")
	@Override
	protected void onSuccess(E e) throws Exception {
		// Subclasses that override this or onException must call super, or the dialog stays open.
		dismissProgress();
	}

	/**
	 * Dismiss the progress dialog on failure
	 */
	@Override
	protected void onException(Exception e) throws RuntimeException {
		dismissProgress();
	}

	/**
	 * Gets the string for the resource id from the task's context.
	 *
	 * @param resId
	 * @return {@link String}
	 */
	protected String getString(int resId) {
		return getContext().getString(resId);
	}
}
