package uz.via.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a unit test: "starts the app" the way a launcher would. Excluded from the normal surefire run;
 * start it with:  mvn -q test -Dtest=AppLauncher   [-Dlaunch.seconds=5] [-Dstub.skip=true for no server]
 * Starts the manifest's LAUNCHER activity, follows startActivity() calls, runs the main looper and
 * background threads for launch.seconds, then prints the texts visible on the screen it reached.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        // the build starts the server stand-in (stubs/server) for the app's https hosts; -Dstub.skip=true runs "offline"
        if (!Boolean.getBoolean("stub.skip")) UiTestUtil.awaitServer();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent == null) throw new AssertionError("no LAUNCHER activity in the manifest");
        System.out.println("[launcher] application " + app.getClass().getName());
        ActivityController<? extends Activity> current = start(intent);

        long seconds = Long.getLong("launch.seconds", 5);
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // fake clock: timers fire
            Thread.sleep(20);                                                 // real time: threads run
            Intent next = shadowOf(current.get()).getNextStartedActivity();
            if (next != null) {
                ActivityController<? extends Activity> previous = current;
                current = start(next);
                if (previous.get().isFinishing()) previous.pause().stop().destroy(); else previous.pause().stop();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();

        Activity a = current.get();
        System.out.println("[launcher] screen: " + a.getClass().getName() + " title=" + a.getTitle());
        List<String> texts = UiTestUtil.visibleTexts(a.getWindow().getDecorView());
        for (String t : texts) System.out.println("[launcher]   " + t);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                System.out.println("[launcher] dialog:");
                for (String t : UiTestUtil.visibleTexts(d.getWindow().getDecorView())) System.out.println("[launcher]   " + t);
            }
        }
        System.out.println("[launcher] screenshot " + UiTestUtil.screenshot(a.getWindow().getDecorView(), "launcher"));
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws ClassNotFoundException {
        String cls = intent.getComponent().getClassName();
        System.out.println("[launcher] starting " + cls);
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
        return Robolectric.buildActivity(c, intent).setup();
    }
}
