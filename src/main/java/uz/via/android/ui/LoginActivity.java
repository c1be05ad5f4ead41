package uz.via.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;

import uz.via.android.R;
import uz.via.android.data.User;
import uz.via.android.data.client.PublicService;
import uz.via.android.data.client.RequestException;
import uz.via.android.lib.activities.BaseActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.CustomActionBarHandler;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ProgressDialogTask;
import uz.via.android.utility.TimeUtils;
import uz.via.android.utility.ToastUtils;

/**
 * Asks for a phone number and requests a confirmation code for it. At most SMS_LIMIT requests are
 * sent within ten minutes of the last one.
 */
public class LoginActivity extends BaseActivity {

	private static final int CODE_CONFIRMATION = 1;
	private static final int SMS_LIMIT = 3;
	private static final long SMS_PERIOD = 10 * 60 * 1000;

	@Inject
	PublicService publicService;

	private EditText etPhoneNumber;

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		setTitle(getString(R.string.login_button));

		etPhoneNumber = (EditText) findViewById(R.id.etPhoneNumber);
		etPhoneNumber.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					login();
					return true;
				}
				return false;
			}
		});
		findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		String number = etPhoneNumber.getText().toString().trim();
		if (TextUtils.isEmpty(number)) {
			ToastUtils.show(this, R.string.login_enter_phone);
			return;
		}

		long lastSentTime = PreferenceUtils.getLastSmsSentTime();
		long now = System.currentTimeMillis();
		// The count starts again once ten minutes have passed since the last request.
		int count = now - lastSentTime < SMS_PERIOD ? PreferenceUtils.getSmsSentCount() : 0;
		if (count >= SMS_LIMIT) {
			ToastUtils.show(this, getString(R.string.login_wait, TimeUtils.getWaitTime(this, lastSentTime)));
			return;
		}
		PreferenceUtils.saveLastSmsSentTime(now);
		PreferenceUtils.saveSmsCount(count + 1);

		new LoginTask(this, number).login();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CODE_CONFIRMATION && resultCode == RESULT_OK) {
			startActivity(new Intent(this, HomeActivity.class));
			finish();
		}
	}

	@Override
	protected int getContentView() {
		return R.layout.login_view;
	}

	@Override
	protected ActionBarHandler getActionBarHandler() {
		return new CustomActionBarHandler(this, true);
	}

	private class LoginTask extends ProgressDialogTask<User> {

		private final String number;

		LoginTask(Context context, String number) {
			super(context);
			this.number = number;
		}

		@Override
		public User call() throws Exception {
			return publicService.login(number);
		}

		@Override
		protected void onSuccess(User user) throws Exception {
			super.onSuccess(user);
			if (user == null) {
				ToastUtils.show(LoginActivity.this, R.string.login_error);
			} else {
				Intent intent = new Intent(LoginActivity.this, CodeConfirmationActivity.class);
				intent.putExtra("user", user);
				intent.putExtra("phoneNumber", number);
				startActivityForResult(intent, CODE_CONFIRMATION);
			}
		}

		@Override
		protected void onException(Exception e) throws RuntimeException {
			super.onException(e);
			if (e instanceof RequestException && ((RequestException) e).getStatus() == 101) {
				ToastUtils.show(LoginActivity.this, R.string.login_number_rejected);
			} else {
				ToastUtils.show(LoginActivity.this, R.string.noInternetConnection);
			}
		}

		void login() {
			showIndeterminate(R.string.loading);
			execute();
		}
	}
}
