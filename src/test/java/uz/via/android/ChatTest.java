/*
 * Exercises the feedback chat screen against the test server. Each test signs in through
 * UiTestUtil and opens MessagesListViewActivity. It then waits on background work with waitUntil
 * or advances the main looper's clock, and checks the list's Message items, per-user request
 * counts on the server, and files the server wrote under WORK. The list field is set by open() (or
 * by hand in the first test) and read by messages() and lastRow(), so a screen must be opened
 * first. Session expiry is simulated by saving the signed-in user with a changed session id.
 */
package uz.via.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.provider.MediaStore;
import com.afollestad.materialdialogs.MaterialDialog;
import com.nostra13.universalimageloader.core.ImageLoader;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import uz.via.android.data.Item;
import uz.via.android.data.Message;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.User;
import uz.via.android.data.client.PublicService;
import uz.via.android.ui.LoginActivity;
import uz.via.android.ui.MessagesListAdapter;
import uz.via.android.ui.MessagesListViewActivity;
import uz.via.android.utility.PreferenceUtils;

/** The feedback chat (history and cache, send, a gallery picture, operator replies, session expiry). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {
    /**
     * The expected first message of a new chat history.
     */
    private static final String GREETING = "Assalomu alaykum! Via qo'llab-quvvatlash xizmati. Savolingizni yozing.";
    /**
     * The test server's working directory, taken from the stub.work property or else target/stub.
     * Uploads land in its uploads folder, and operator replies are appended to its replies.txt.
     */
    private static final Path WORK = Paths.get(System.getProperty("stub.work", "target/stub"));

    private ListView list;

    private MessagesListViewActivity open() {
        MessagesListViewActivity chat = Robolectric.buildActivity(MessagesListViewActivity.class).setup().get();
        list = (ListView) chat.findViewById(R.id.listView);
        // An empty list means the history has not arrived yet.
        UiTestUtil.waitUntil("history", () -> !messages().isEmpty());
        return chat;
    }

    private List<Message> messages() {
        // Only Message entries count; the list may hold other Item types, which are skipped.
        List<Message> out = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i) instanceof Message) out.add((Message) list.getItemAtPosition(i));
        }
        return out;
    }

    private View lastRow() {
        // Idling first lets pending layout run, so the children match the adapter.
        shadowOf(Looper.getMainLooper()).idle();
        // Child views are indexed from the first visible position, so the last item's child is
        // count - 1 - first visible. With 12 items and first visible 4, that is child 7.
        return list.getChildAt(list.getCount() - 1 - list.getFirstVisiblePosition());
    }

    private static int tick(View row) {
        // Returns the resource id that the status icon's drawable was created from, which tells a
        // single tick from a double tick.
        return shadowOf(((ImageView) row.findViewById(R.id.user_reply_status)).getDrawable()).getCreatedFromResId();
    }

    /** Requests of one call by one user that reached the stand-in. */
    private static long requests(String call, User user) {
        // Filters on this user's uid, so other users' requests are not counted.
        return UiTestUtil.requests(call, "uid=" + user.getUid());
    }

    @Test
    public void firstOpenLoadsHistoryFromServerSecondFromCache() throws Exception {
        User user = UiTestUtil.signIn("998905000021");
        // Built by hand instead of with open(), so the controller can destroy this screen before
        // the second one opens.
        ActivityController<MessagesListViewActivity> first = Robolectric.buildActivity(MessagesListViewActivity.class).setup();
        list = (ListView) first.get().findViewById(R.id.listView);
        UiTestUtil.waitUntil("history", () -> !messages().isEmpty());
        assertEquals(GREETING, messages().get(0).getMessage());
        assertTrue(UiTestUtil.visibleTexts(first.get().getWindow().getDecorView()).contains(GREETING));
        // History fetches by this user after the first open; there must be at least one.
        long fetched = requests("get_message", user);
        assertTrue(fetched > 0);
        first.pause().stop().destroy();

        open();
        assertEquals(GREETING, messages().get(0).getMessage());
        // An unchanged count shows that the second history came from the local cache.
        assertEquals("second open reads the cache", fetched, requests("get_message", user));
    }

    @Test
    public void sentMessageReachesServerWithTwoTicksAndBlankSendsNothing() throws Exception {
        User user = UiTestUtil.signIn("998905000022");
        MessagesListViewActivity chat = open();
        // Sending with an empty input leaves only the greeting, and no message request reaches the
        // server.
        chat.findViewById(R.id.btnSend).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, messages().size());
        assertEquals(0, requests("message", user));

        ((EditText) chat.findViewById(R.id.inputMsg)).setText("Avtobus kechikyapti");
        chat.findViewById(R.id.btnSend).performClick();
        // bound at once, before the background send can answer
        assertEquals(R.drawable.ic_single_tick, tick(list.getAdapter().getView(list.getCount() - 1, null, list)));
        // The double tick is read from the laid-out last row once the background send has
        // finished.
        UiTestUtil.waitUntil("two ticks", () -> tick(lastRow()) == R.drawable.ic_double_tick);
        assertEquals("", ((EditText) chat.findViewById(R.id.inputMsg)).getText().toString());
        // The last entry in the server's message store must be the sent text, marked as from the
        // user.
        Message sent = UiTestUtil.injector().getInstance(PublicService.class).getAllMessages().getLast();
        assertEquals("Avtobus kechikyapti", sent.getMessage());
        assertTrue(sent.isSelf());
        UiTestUtil.screenshot(chat.getWindow().getDecorView(), "chat_sent");
    }

    @Test
    public void galleryPictureIsUploadedShownAndOpensFullScreen() throws Exception {
        UiTestUtil.signIn("998905000023");
        File png = new File(org.robolectric.RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
        // A solid red 64x48 picture, used as the gallery file and checked again by colour in the
        // full-screen view.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MessagesListViewActivity chat = open();
        chat.findViewById(R.id.btnAttach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The attach button shows a MaterialDialog list, and item 0 asks for a picture with
        // ACTION_GET_CONTENT.
        MaterialDialog choose = (MaterialDialog) ShadowDialog.getLatestDialog();
        choose.getListView().performItemClick(choose.getListView().getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Answers the request with the file's Uri, as a gallery would.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The greeting plus the picture make two messages.
        UiTestUtil.waitUntil("picture in the list", () -> messages().size() == 2);

        Message picture = messages().get(1);
        assertEquals(2, picture.getType());
        // The server's file name is the part of the picture URL after "id=", and the uploaded file
        // must exist with content.
        String name = picture.getUrl().substring(picture.getUrl().indexOf("id=") + 3);
        assertTrue("upload stored on the stand-in", Files.size(WORK.resolve("uploads").resolve(name)) > 0);
        Message onServer = UiTestUtil.injector().getInstance(PublicService.class).getAllMessages().getLast();
        // The server's last message must carry the same URL as the one in the list.
        assertEquals(picture.getUrl(), onServer.getUrl());
        ImageView thumb = (ImageView) lastRow().findViewById(R.id.imageView);
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
        UiTestUtil.screenshot(chat.getWindow().getDecorView(), "chat_picture");

        thumb.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog full = ShadowDialog.getLatestDialog();
        assertTrue(full.isShowing());
        ImageView big = (ImageView) full.findViewById(R.id.imageView);
        // A red pixel at (1,1) shows that the full-size view holds the picked picture.
        assertEquals(Color.RED, ((BitmapDrawable) big.getDrawable()).getBitmap().getPixel(1, 1));
        UiTestUtil.screenshot(full.getWindow().getDecorView(), "chat_picture_full");
        full.findViewById(R.id.btnClose).performClick();
        assertFalse(full.isShowing());

        // a row that was loading a picture from the server and is bound to a local one drops that load
        Message remote = new Message();
        // A self-sent picture whose URL differs from the uploaded one by a trailing 0, so its row
        // starts a load of that URL.
        remote.setType(2);
        remote.setSelf(true);
        remote.setUrl(picture.getUrl() + "0");
        MessagesListAdapter adapter = new MessagesListAdapter(chat, Arrays.<Item>asList(remote, picture));
        View row = adapter.getView(0, null, list);
        ImageView image = (ImageView) row.findViewById(R.id.imageView);
        // Binding the remote row starts an ImageLoader load for its ImageView.
        assertNotNull(ImageLoader.getInstance().getLoadingUriForView(image));
        // Rebinding the same row view to the uploaded picture must cancel that load, so
        // ImageLoader no longer tracks a URI for the view.
        adapter.getView(1, row, list);
        assertNull(ImageLoader.getInstance().getLoadingUriForView(image));

        // the camera answers with an Intent without a Uri: the photo it wrote is uploaded
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        chat.findViewById(R.id.btnAttach).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        choose = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Item 1 starts the camera with an EXTRA_OUTPUT Uri to write to.
        choose.getListView().performItemClick(choose.getListView().getChildAt(1), 1, 1);
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test plays the camera's part and writes the same PNG to that path.
        try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
        UiTestUtil.waitUntil("photo in the list", () -> messages().size() == 3);
        // The photo message's name is the path the camera wrote to.
        assertEquals(photo.getPath(), messages().get(2).getName());
    }

    /** The device's media store, as far as the platform asks it when a camera is given a file to write: scanning the file gives back its Uri. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            // Whatever path the scan asks for comes back as a file Uri under EXTRA_STREAM.
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        /**
         * Only call matters here; the other provider methods return empty results.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void historyIsInDateOrderAcrossYears() throws Exception {
        UiTestUtil.signIn("998905000027");
        RouteHelper routeHelper = UiTestUtil.injector().getInstance(RouteHelper.class);
        List<Message> cached = new ArrayList<>();
        // Three cached messages are added out of date order. GregorianCalendar months are
        // zero-based, so the text adds 1; for example, month 11 prints as 12.
        for (int[] day : new int[][] {{2026, 0, 2}, {2025, 2, 5}, {2025, 11, 30}}) {
            Message m = new Message();
            m.setType(1);
            m.setMessage(day[0] + "-" + (day[1] + 1) + "-" + day[2]);
            m.setDate(new GregorianCalendar(day[0], day[1], day[2], 12, 0).getTimeInMillis());
            cached.add(m);
        }
        // Stored in the local cache before the screen opens.
        routeHelper.addMessages(cached);
        open();
        List<String> texts = new ArrayList<>();
        for (Message m : messages()) texts.add(m.getMessage());
        // The list must be ascending by date across the year change, not in insertion order.
        assertEquals(Arrays.asList("2025-3-5", "2025-12-30", "2026-1-2"), texts);
    }

    @Test
    public void operatorReplyArrivesOnTheTimerOnce() throws Exception {
        User user = UiTestUtil.signIn("998905000024");
        MessagesListViewActivity chat = open();
        // Writes a tab-separated line, a number and then the reply text, to the server's reply
        // file. CREATE with APPEND makes the file if it is absent and keeps its earlier lines.
        Files.write(WORK.resolve("replies.txt"), "998905000024\tSavolingiz qabul qilindi\n".getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // Advances the main looper's clock by the poll interval in seconds, so the poll timer
        // fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PreferenceUtils.getTimer()));
        UiTestUtil.waitUntil("reply", () -> messages().size() == 2);
        assertEquals("Savolingiz qabul qilindi", messages().get(1).getMessage());
        // The poll count after the reply arrived. The next wait needs it to grow, which shows
        // another poll ran.
        long polls = requests("unread", user);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PreferenceUtils.getTimer()));
        UiTestUtil.waitUntil("next poll", () -> requests("unread", user) > polls);
        // After that extra poll, the reply is still listed only once.
        assertEquals("reply shown once", 2, messages().size());
        UiTestUtil.screenshot(chat.getWindow().getDecorView(), "chat_reply");
    }

    @Test
    public void expiredSessionOnThePollLogsOut() throws Exception {
        User user = UiTestUtil.signIn("998905000025");
        MessagesListViewActivity chat = open();
        // The signed-in user is saved with a changed session id, so the next poll finds the
        // session expired.
        user.setsId("expired");
        PreferenceUtils.saveUser(user);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(PreferenceUtils.getTimer()));
        // Logout finishes the chat screen and starts LoginActivity.
        UiTestUtil.waitUntil("logout", chat::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        // The stored user's uid is cleared on logout.
        assertEquals("", PreferenceUtils.getUser().getUid());
    }

    @Test
    public void expiredSessionOnOpenOrOnSendLogsOut() throws Exception {
        User user = UiTestUtil.signIn("998905000026");
        user.setsId("expired");
        PreferenceUtils.saveUser(user);
        // Opening with the expired session already saved must log out during the first load.
        MessagesListViewActivity first = Robolectric.buildActivity(MessagesListViewActivity.class).setup().get();
        UiTestUtil.waitUntil("logout on open", first::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        // No unread poll reached the server, so the logout came before the timer ran.
        assertEquals(0, requests("unread", user));

        // Signs in again with the same number to test expiry on send.
        user = UiTestUtil.signIn("998905000026");
        MessagesListViewActivity chat = open();
        user.setsId("expired");
        PreferenceUtils.saveUser(user);
        ((EditText) chat.findViewById(R.id.inputMsg)).setText("Salom");
        // The session expires after the screen opened, so a non-blank send is what triggers the
        // logout.
        chat.findViewById(R.id.btnSend).performClick();
        UiTestUtil.waitUntil("logout on send", chat::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        assertEquals("", PreferenceUtils.getUser().getUid());
    }
}
