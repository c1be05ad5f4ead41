package uz.via.android;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;
import org.robolectric.RuntimeEnvironment;
import roboguice.RoboGuice;
import roboguice.inject.RoboInjector;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.User;
import uz.via.android.data.client.PublicService;
import uz.via.android.utility.PreferenceUtils;

/** Test helpers: waiting in the paused main looper, the server stand-in, on-screen texts, screenshots. */
public final class UiTestUtil {

    private UiTestUtil() {
    }

    /** Runs the main looper (fake clock, one frame a step) and lets real background threads run until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the server stand-in (started by the build) has its key material and accepts connections. */
    public static void awaitServer() throws Exception {
        File trust = new File(System.getProperty("stub.work", "target/stub"), "tls/trust.p12");
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress(System.getProperty("stub.host", "127.0.0.1"), 443), 1000);
                if (trust.exists()) return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) throw new AssertionError("server stand-in not listening on 443", e);
            }
            Thread.sleep(200);
        }
    }

    /** Signs PHONE in on the server stand-in through the app's own PublicService and saves the user, as CodeConfirmationActivity does. */
    public static User signIn(String phone) throws Exception {
        awaitServer();
        PublicService service = injector().getInstance(PublicService.class);
        User user = service.login(phone);
        if (user == null || !service.activate(user)) throw new AssertionError("sign-in failed for " + phone);
        PreferenceUtils.saveUser(user);
        return user;
    }

    /** Signs in and loads routes and stations into the local database, as GetRouteStationTask does. */
    public static RouteHelper signInAndSync(String phone) throws Exception {
        signIn(phone);
        PublicService service = injector().getInstance(PublicService.class);
        RouteHelper routeHelper = injector().getInstance(RouteHelper.class);
        routeHelper.addRouteListToDb(service.getRouteInfo());
        routeHelper.addStationListToDb(service.getStations());
        PreferenceUtils.saveCheckVersion(service.checkVersion());
        return routeHelper;
    }

    public static RoboInjector injector() {
        return RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    }

    /** How many CALL requests the server stand-in logged with the form field PARAM (such as "sid=..." or "uid=..."). */
    public static long requests(String call, String param) {
        try {
            return Files.readAllLines(Paths.get(System.getProperty("stub.work", "target/stub"), "requests.log")).stream()
                    .filter(l -> l.contains("/mobile/" + call + " ") && l.matches(".*[{ ]" + Pattern.quote(param) + "[,}].*")).count();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Texts of the shown TextViews (and their hints when empty) that are on screen, in layout order. */
    public static List<String> visibleTexts(View root) {
        List<String> out = new ArrayList<>();
        collect(root, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t.length() == 0) t = ((TextView) v).getHint();
            if (t != null && t.length() > 0) out.add(t.toString());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
        }
    }

    /** Draws the view (a decor view) into target/screenshots/NAME.png and returns the file. */
    public static File screenshot(View view, String name) throws Exception {
        File dir = new File(System.getProperty("screenshot.dir", "target/screenshots"));
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        try (OutputStream os = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return file;
    }
}
