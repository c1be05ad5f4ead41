/*
 * Tests sign-in against the local HTTPS server. A phone number is typed, the login button asks the
 * server for a code, and the code screen accepts the code only when it matches. The server appends
 * each issued code to codes.txt in its work directory, and codes() reads that file so the test can
 * type the real code. The second test checks that a fourth code request within ten minutes is
 * refused with the remaining wait shown. It also checks that moving the saved last send time back
 * past ten minutes allows a request again.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import java.io.File;
import java.nio.file.Files;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import uz.via.android.data.User;
import uz.via.android.ui.CodeConfirmationActivity;
import uz.via.android.ui.HomeActivity;
import uz.via.android.ui.LoginActivity;
import uz.via.android.utility.PreferenceUtils;

/** Sign-in with the code the server issues, and the code request throttle. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Codes the server stand-in issued to PHONE so far. */
    private static String[] codes(String phone) throws Exception {
        // The work directory comes from the stub.work system property, default target/stub. Lines
        // are "PHONE<tab>CODE", and matching on the phone plus the tab keeps 998902000001 from
        // matching a line for 9989020000011.
        File f = new File(System.getProperty("stub.work", "target/stub"), "codes.txt");
        // With no file, no code has been issued yet.
        if (!f.exists()) return new String[0];
        return Files.readAllLines(f.toPath()).stream().filter(l -> l.startsWith(phone + "\t"))
                .map(l -> l.substring(phone.length() + 1)).toArray(String[]::new);
    }

    private static LoginActivity login() throws Exception {
        // Waits until the server accepts connections, before the activity can send anything.
        UiTestUtil.awaitServer();
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    /** Clicks the login button and waits for the code screen the answer opens. */
    private static Intent requestCode(LoginActivity login, String phone) {
        ((EditText) login.findViewById(R.id.etPhoneNumber)).setText(phone);
        // The code screen opens only after the server answers, so this polls for a started
        // activity. getNextStartedActivity then consumes it, so the next call waits for a new one.
        login.findViewById(R.id.btnLogin).performClick();
        UiTestUtil.waitUntil("code screen", () -> shadowOf(login).peekNextStartedActivity() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    private static boolean doneEnabled(Activity a) {
        // The looper is idled first so that any posted menu update runs before the Done item's
        // state is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a).getOptionsMenu().findItem(R.id.done).isEnabled();
    }

    @Test
    public void signInWithIssuedCodeLandsOnHome() throws Exception {
        String phone = "998902000001";
        LoginActivity login = login();
        // With an empty phone field the click only shows a toast and starts nothing.
        login.findViewById(R.id.btnLogin).performClick();
        assertEquals(login.getString(R.string.login_enter_phone), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());

        Intent toCode = requestCode(login, phone);
        assertEquals(CodeConfirmationActivity.class.getName(), toCode.getComponent().getClassName());
        assertEquals(phone, toCode.getStringExtra("phoneNumber"));
        String[] issued = codes(phone);
        // The last code issued to this phone is the one the server expects now, and the same code
        // must travel in the intent's User extra.
        String code = issued[issued.length - 1];
        assertEquals(code, ((User) toCode.getSerializableExtra("user")).getCode());

        CodeConfirmationActivity confirm = Robolectric.buildActivity(CodeConfirmationActivity.class, toCode).setup().get();
        EditText etCode = (EditText) confirm.findViewById(R.id.etCode);
        // This wrong code is sure to differ from the issued one: 1111 if that is 0000, else 0000.
        // Done stays disabled, and the keyboard's Done action only shows the invalid-code toast
        // and saves no user.
        etCode.setText(code.equals("0000") ? "1111" : "0000");
        assertFalse(doneEnabled(confirm));
        etCode.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(confirm.getString(R.string.pls_enter_valid_code), ShadowToast.getTextOfLatestToast());
        assertEquals("", PreferenceUtils.getUser().getUid());

        etCode.setText(code);
        assertTrue(doneEnabled(confirm));
        confirm.onOptionsItemSelected(new RoboMenuItem(R.id.done));
        // Activation answers in the background, so the test waits until the code screen finishes,
        // and it must do so with RESULT_OK.
        UiTestUtil.waitUntil("activation", confirm::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(confirm).getResultCode());
        User saved = PreferenceUtils.getUser();
        assertEquals(((User) toCode.getSerializableExtra("user")).getUid(), saved.getUid());
        assertFalse(saved.getsId().isEmpty());

        // The code screen's result is handed back to login, which must then open Home and finish.
        shadowOf(login).receiveResult(toCode, Activity.RESULT_OK, null);
        assertEquals(HomeActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void fourthCodeRequestWithinTenMinutesIsRefusedWithWaitTime() throws Exception {
        String phone = "998902000002";
        LoginActivity login = login();
        // Counts are taken relative to what codes.txt already holds.
        int before = codes(phone).length; // the stand-in's file outlives the run
        // The first three requests each open the code screen and issue a code.
        for (int i = 0; i < 3; i++) requestCode(login, phone);
        assertEquals(before + 3, codes(phone).length);

        login.findViewById(R.id.btnLogin).performClick();
        // Regex for the remaining time, "9 <min> N <sec>", expected just after the third request
        // within a ten-minute window.
        String wait = "9 " + login.getString(R.string.min) + " \\d+ " + login.getString(R.string.sec);
        String toast = ShadowToast.getTextOfLatestToast();
        // The template is formatted with "#" and quoted as a literal, then each "#" becomes the
        // closing \E, the wait regex and a reopening \Q. A template "Wait %s" would become \QWait
        // \E9 min \d+ sec\Q\E.
        assertTrue(toast, Pattern.matches(Pattern.quote(login.getString(R.string.login_wait, "#"))
                .replace("#", "\\E" + wait + "\\Q"), toast));
        // Refused: no code screen opens and no new code is issued.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertEquals(before + 3, codes(phone).length);

        // ten minutes after the last request (the app reads the real clock) the count starts again
        PreferenceUtils.saveLastSmsSentTime(System.currentTimeMillis() - 10 * 60 * 1000 - 1);
        requestCode(login, phone);
        // With the window over, a fourth code is issued.
        assertEquals(before + 4, codes(phone).length);
    }
}
