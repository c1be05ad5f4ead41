/*
 * Checks where the splash screen leads: with no saved user it opens login, and once a user is
 * signed in it opens Home.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import uz.via.android.ui.HomeActivity;
import uz.via.android.ui.LoginActivity;
import uz.via.android.ui.WelcomeActivity;

/** The splash hands over to the login screen, or to home when a user is saved. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Intent afterSplash() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Runs everything the splash posted within the next second of fake time, long enough for
        // its hand-over, after which it must be finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(true, welcome.isFinishing());
        return next;
    }

    @Test
    public void splashOpensLoginWithoutUserAndHomeWithOne() throws Exception {
        assertEquals(LoginActivity.class.getName(), afterSplash().getComponent().getClassName());
        // Saves a signed-in user, so a second splash takes the other branch.
        UiTestUtil.signIn("998901110001");
        assertEquals(HomeActivity.class.getName(), afterSplash().getComponent().getClassName());
    }
}
