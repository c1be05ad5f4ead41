/*
 * Background task that calls PublicService.activate for the given User and yields its Boolean
 * result while an indeterminate loading dialog is shown.
 */
package uz.via.android.ui;

import android.content.Context;

import com.google.inject.Inject;

import uz.via.android.R;
import uz.via.android.data.User;
import uz.via.android.data.client.PublicService;
import uz.via.android.utility.ProgressDialogTask;

public class CodeConfirmationTask extends ProgressDialogTask<Boolean>
{

	@Inject
	PublicService publicService;

	private User user;

	protected CodeConfirmationTask(Context context, User user)
	{
		super(context);
		this.user = user;
	}

	@Override
	public Boolean call() throws Exception
	{
		return publicService.activate(user);
	}

	public void login()
	{
		// The dialog goes up before execute, so it covers the whole call.
		showIndeterminate(R.string.loading);
		execute();

	}
}
