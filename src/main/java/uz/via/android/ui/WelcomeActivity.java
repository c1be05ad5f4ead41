/*
 * Splash screen that waits one second, then opens the home screen when the stored user has a
 * non-empty uid, or the login screen otherwise. The delayed runnable is kept in a field so that
 * onDestroy can cancel it.
 */
package uz.via.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import uz.via.android.R;
import uz.via.android.data.User;
import uz.via.android.utility.DialogFragmentActivity;
import uz.via.android.utility.PreferenceUtils;

public class WelcomeActivity extends DialogFragmentActivity {
    private final Handler handler = new Handler();
    private Runnable runnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.welcome_view);
        loadView();
    }

    private void loadView() {

        runnable = new Runnable() {
            @Override
            public void run() {
                User user = PreferenceUtils.getUser();
                if (!TextUtils.isEmpty(user.getUid())) {
                    Intent intent = new Intent(WelcomeActivity.this, HomeActivity.class);
                    WelcomeActivity.this.startActivity(intent);
                } else {
                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                    WelcomeActivity.this.startActivity(intent);
                }
                // Finishing the splash after the new screen starts means Back does not return to
                // it.
                WelcomeActivity.this.finish();
            }
        };
        // The 1000 ms delay runs on the handler of the thread that creates the activity, so the
        // runnable runs on that thread.
        handler.postDelayed(runnable, 1000);
    }

    @Override
    protected void onDestroy() {
        // Leaving the splash before the delay ends cancels the hand-over.
        handler.removeCallbacks(runnable);
        super.onDestroy();
    }

}
