/*
 * Screen where the user types the confirmation code sent to their phone, with the phone number
 * shown as the title. The User passed in the intent carries the expected code. Each keystroke
 * rebuilds the options menu, so the done item is enabled only once the text matches that code.
 * Done, or the keyboard's done action, runs login. login starts a CodeConfirmationTask and, on
 * success, saves the user, returns RESULT_OK and closes.
 */
package uz.via.android.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import uz.via.android.R;
import uz.via.android.data.User;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.CustomActionBarHandler;
import uz.via.android.utility.Constants;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.TextWatcherAdapter;
import uz.via.android.utility.ToastUtils;

public class CodeConfirmationActivity extends BaseActivity implements Constants
{

	private EditText etCode;

	private User user;

	@Override
	protected void onPostCreate(final Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// The expected code comes from this User; onCreateOptionsMenu keeps done disabled while it
		// is null.
		user = getSerializableExtra("user");

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		setTitle(getStringExtra("phoneNumber"));

		etCode = (EditText) findViewById(R.id.etCode);

		etCode.addTextChangedListener(new TextWatcherAdapter()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				super.onTextChanged(s, start, before, count);
				// Rebuilding the menu calls onCreateOptionsMenu again, which compares the typed
				// text with the code again.
				invalidateOptionsMenu();
			}
		});

		etCode.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					CodeConfirmationActivity.this.login();
					handled = true;
				}
				return handled;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_done, menu);

		boolean canLogin = false;

		// For example, with code 1234, typing 123 leaves done disabled and the fourth digit
		// enables it. The match is exact, so spaces or extra characters keep it off.
		if (user != null && etCode.getText().toString().equals(user.getCode()))
		{
			canLogin = true;
		}

		MenuItem doneMenuItem = menu.findItem(R.id.done);

		doneMenuItem.setEnabled(canLogin);

		// set done icon
		if (canLogin)
		{
			doneMenuItem.setIcon(R.drawable.ic_action_checkmark);
		}
		else
		{
			// A disabled done item gets the same checkmark multiplied by the divider color, so it
			// looks greyed out.
			Drawable drawable = getResources().getDrawable(R.drawable.ic_action_checkmark);

			drawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.divider),
					PorterDuff.Mode.MULTIPLY));

			doneMenuItem.setIcon(drawable);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;

		if (item.getItemId() == android.R.id.home)
		{
			// Up behaves like the back key here, rather than finishing directly as the route and
			// station screens do.
			onBackPressed();
		}
		else
		{
			if (item.getItemId() == R.id.done)
			{
				login();
			}

			// The done item still reaches the superclass after login starts, and the superclass
			// result is returned.
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void login()
	{

		String code = etCode.getText().toString();

		// The code is checked again here because the keyboard's done action reaches login even
		// while the menu item is disabled.
		if (!TextUtils.isEmpty(code) && user.getCode().equals(code))
		{

			CodeConfirmationTask codeConfirmationTask = new CodeConfirmationTask(this, user)
			{

				@Override
				protected void onSuccess(final Boolean status) throws Exception
				{
					super.onSuccess(status);

					// A false status from activate gets the same no-connection message as an
					// exception.
					if (status)
					{
						// save user
						PreferenceUtils.saveUser(CodeConfirmationActivity.this.user);

						setResult(RESULT_OK);
						finish();
					}
					else
					{
						ToastUtils.show(CodeConfirmationActivity.this, R.string.noInternetConnection);
					}
				}

				@Override
				protected void onException(final Exception e) throws RuntimeException
				{
					super.onException(e);
					ToastUtils.show(CodeConfirmationActivity.this, R.string.noInternetConnection);
				}
			};

			codeConfirmationTask.login();
		}
		else
		{
			ToastUtils.show(this, R.string.pls_enter_valid_code);
		}
	}

	@Override
	protected int getContentView()
	{
		return R.layout.code_confirmation;
	}

	@Override
	protected ActionBarHandler getActionBarHandler()
	{
		return new CustomActionBarHandler(this, true, true, true);
	}

}
