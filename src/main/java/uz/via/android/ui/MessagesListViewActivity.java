/*
 * Runs the feedback chat screen. A loader builds the rows from the routeHelper message cache, or
 * from publicService when the cache is empty, sorts them by day and puts a section header before
 * each new day. Typed text is shown at once and sent in a background task, while picked or
 * captured images are uploaded and then appended as image messages. While the activity is resumed,
 * timerRunnable polls for unread messages, caches them and posts them over EventBus, and
 * onEventMainThread appends them to the adapter. Loading, sending and uploading log the user out
 * on a RequestException with status 103 and show a toast for other failures; the poller handles
 * only the 103 case.
 */
package uz.via.android.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.inject.Inject;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

import uz.via.android.R;
import uz.via.android.data.Item;
import uz.via.android.data.Message;
import uz.via.android.data.RouteHelper;
import uz.via.android.data.SectionItem;
import uz.via.android.data.client.PublicService;
import uz.via.android.data.client.RequestException;
import uz.via.android.lib.activities.ListViewActivity;
import uz.via.android.lib.handlers.ActionBarHandler;
import uz.via.android.lib.handlers.CustomActionBarHandler;
import uz.via.android.utility.ApiUtils;
import uz.via.android.utility.FileUtils;
import uz.via.android.utility.PreferenceUtils;
import uz.via.android.utility.ThrowableLoaderNoAuthenticated;
import uz.via.android.utility.TimeUtils;
import uz.via.android.utility.ToastUtils;
import uz.via.android.utility.ViewUtils;

/**
 * Serves as the callbacks for loader 0 and as the click listener for the attach and send buttons.
 */
public class MessagesListViewActivity extends ListViewActivity implements
        LoaderManager.LoaderCallbacks<List<Item>>, View.OnClickListener {

    @Inject
    PublicService publicService;
    @Inject
    RouteHelper routeHelper;

    /**
     * Rows on screen, made of Message and SectionItem entries. It starts as an immutable empty
     * list, getListAdapter swaps in an ArrayList handed to the adapter, and onLoadFinished
     * replaces it with the loaded list.
     */
    protected List<Item> items = Collections.emptyList();
    private MessagesListAdapter adapter;
    /**
     * Whether setListShown last showed the list, so that repeated calls only resync visibility
     * instead of animating again.
     */
    private boolean listShown;
    private EditText inputMsg;
    private ImageButton btnAttach;
    private ImageButton btnSend;

    /**
     * Builds the day key used both to sort and to group messages. Text comparison of yyyy/MM/dd
     * orders by year, then month, then day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Output Uri handed to the camera. onActivityResult falls back to it when the result carries
     * no Uri.
     */
    private Uri m_imgUri;

    /**
     * While the screen is shown, polls the operator's replies on the refresh interval, stores
     * them and posts them to onEventMainThread. onPause stops the chain.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            // The fetch runs off the main thread. The next tick is scheduled right after this task
            // starts, without waiting for it to finish.
            new RoboAsyncTask<LinkedList<Message>>(MessagesListViewActivity.this) {
                @Override
                public LinkedList<Message> call() throws Exception {
                    LinkedList<Message> messages = publicService.unreadMessage();
                    if (messages != null && !messages.isEmpty()) {
                        routeHelper.addMessages(messages);
                        // The list itself is posted, so subscribers receive it by its LinkedList
                        // type, which is what onEventMainThread takes.
                        EventBus.getDefault().post(messages);
                    }
                    return messages;
                }

                @Override
                protected void onException(Exception e) throws RuntimeException {
                    // Only status 103 is acted on; any other poll failure is dropped and polling
                    // continues.
                    if (e instanceof RequestException && ((RequestException) e).getStatus() == 103) {
                        logout();
                    }
                }
            }.execute();
            // Reschedules this runnable. postDelayed takes milliseconds, so getTimer() is
            // multiplied by 1000; a value of 30 waits 30 seconds between polls.
            timerHandler.postDelayed(this, PreferenceUtils.getTimer() * 1000);
        }
    };

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(getString(R.string.feedback));
        inputMsg = (EditText) findViewById(R.id.inputMsg);
        btnAttach = (ImageButton) findViewById(R.id.btnAttach);
        btnSend = (ImageButton) findViewById(R.id.btnSend);
        btnAttach.setOnClickListener(this);
        btnSend.setOnClickListener(this);
        // If items already hold rows, the list is shown without the fade animation.
        if (!items.isEmpty()){
            setListShown(true, false);
        }
        // initLoader starts loader 0, or reconnects to an existing one and delivers its last
        // result.
        getSupportLoaderManager().initLoader(0, null, this);
        // Registered here and unregistered in onDestroy, so polled messages reach
        // onEventMainThread for the activity's whole life.
        EventBus.getDefault().register(this);

    }

    @Override
    public ListAdapter getListAdapter() {
        // Each call creates a fresh ArrayList and a new adapter bound to it. The adapter field is
        // what the rest of the class updates.
        items = new ArrayList<>();
        adapter = new MessagesListAdapter(this, items);
        return adapter;
    }

    @Override
    public BaseListAdapter<Item> getBaseListAdapter() {
        return null;
    }

    @Override
    public boolean useCustomContentView() {
        return true;
    }

    @Override
    public int getCustomContentView() {
        return R.layout.messages_listview;
    }

    @Override
    public boolean pullToRefreshEnabled() {
        return false;
    }

    @Override
    public int[] getPullToRefreshColorResources() {
        return new int[0];
    }

    @Override
    public void onRefresh() {
        forceRefresh();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Returning true consumes long presses, so they have no effect.
        return true;
    }

    @Override
    protected ActionBarHandler getActionBarHandler() {
        return new CustomActionBarHandler(this, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean consumed;
        // Hides the soft keyboard of the input field before leaving.
        if (item.getItemId() == android.R.id.home) {
            ApiUtils.hideKeyboard(inputMsg);
            onBackPressed();
            consumed = true;
        } else {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public Loader<List<Item>> onCreateLoader(int i, Bundle bundle) {
        // The loader is given the current items along with the loadData below.
        return new ThrowableLoaderNoAuthenticated<List<Item>>(this, items) {
            @Override
            public List<Item> loadData() throws Exception {
                // Cached messages are used first. The network is queried only when the cache is
                // empty, and that result replaces the cache.
                LinkedList<Message> messages = routeHelper.getMessageList();
                List<Item> items = new ArrayList<Item>();
                // Last day key seen. Because it starts as the empty string and a formatted day is
                // never empty, the first message always opens a section.
                String date = "";
                if (messages.isEmpty()){
                    messages = publicService.getAllMessages();
                    routeHelper.clearMessages();
                    routeHelper.addMessages(messages);
                }
                // Collections.sort is stable and the comparator looks only at the day, so messages
                // within one day keep their cached or fetched order. For example, two messages
                // from one day and one from the next give header, message, message, header,
                // message.
                Collections.sort(messages, new MessageComparator());
                for (Message message : messages) {
                    String day = getDateString(message);
                    if (!date.equals(day)){
                        date = day;
                        // The header text comes from this message's timestamp, while grouping uses
                        // the yyyy/MM/dd key.
                        SectionItem sectionItem = new SectionItem(TimeUtils.timeWithWords(message.getDate()));
                        items.add(sectionItem);
                    }
                    items.add(message);
                }
                return items;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<List<Item>> loader, List<Item> data) {
        // The refresh indicator is stopped whether the load failed or not.
        setRefreshing(false);
        Exception exception = getException(loader);
        if (exception != null) {
            if (exception instanceof RequestException){
                RequestException requestException = (RequestException) exception;
                // Status 103 logs out. Any other error shows a toast and still shows the list with
                // the rows it already had, because items is left unchanged.
                if (requestException.getStatus() == 103){
                    logout();
                } else {
                    showError(exception, R.string.loading_error);
                    showList();
                }
            } else {
                showError(exception, R.string.loading_error);
                showList();
            }
        } else {
            // On success items is replaced, so the emptiness checks in setListShown see the new
            // rows.
            items = data;
            adapter.setItems(items);
            showList();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Item>> loader) {
    }


    protected void showList() {
        setListShown(true, true);
    }

    /**
     * Starts the platform fade-in on the view, or cancels any running animation when not
     * animating. A null view is skipped, and this is returned so calls can chain.
     */
    private MessagesListViewActivity fadeIn(final View view, boolean animate) {
        if (view != null)
            if (animate)
                view.startAnimation(
                        AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            else
                view.clearAnimation();
        return this;
    }

    private MessagesListViewActivity show(final View view) {
        ViewUtils.setGone(view, false);
        return this;
    }

    private MessagesListViewActivity hide(final View view) {
        ViewUtils.setGone(view, true);
        return this;
    }

    public MessagesListViewActivity setListShown(boolean shown) {
        return setListShown(shown, true);
    }

    /**
     * When the state is unchanged, this only resyncs: the list is made visible and, if there are
     * items, the progress bar is hidden. Changing to shown hides the progress bar and fades the
     * list in only when it has items. Changing to hidden fades the progress bar in over the still
     * visible list.
     */
    public MessagesListViewActivity setListShown(boolean shown, boolean animate) {
        if (shown == listShown) {
            if (shown) {
                if (items.isEmpty())
                    show(listView);
                else
                    show(listView).hide(progressBar);
            }
        } else {
            listShown = shown;
            if (shown) {
                if (!items.isEmpty())
                    hide(progressBar).fadeIn(listView, animate).show(listView);
                else
                    hide(progressBar).show(listView);
            } else
                show(listView).fadeIn(progressBar, animate).show(progressBar);
        }
        return this;
    }

    protected void showError(final Exception exception, final int message) {
        ToastUtils.show(this, exception, message);
    }

    /**
     * Only ThrowableLoaderNoAuthenticated loaders carry an exception, read here through
     * clearException; any other loader gives null.
     */
    protected Exception getException(final Loader<List<Item>> loader) {
        return loader instanceof ThrowableLoaderNoAuthenticated ? ((ThrowableLoaderNoAuthenticated<?>) loader)
                .clearException() : null;
    }

    /**
     * Restarts loader 0 with a forceRefresh flag in its arguments; onRefresh goes through here.
     */
    protected void forceRefresh() {
        final Bundle bundle = new Bundle();
        bundle.putBoolean("forceRefresh", true);
        refresh(bundle);
    }

    public void refresh() {
        refresh(null);
    }

    private void refresh(Bundle args) {
        final LoaderManager manager = getSupportLoaderManager();
        // restartLoader discards any running load and runs loadData again, which still reads the
        // cache first.
        manager.restartLoader(0, args, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnAttach:
                startTakePhoto();
                break;
            case R.id.btnSend:
                // Empty input is ignored. TextUtils.isEmpty only checks for null or zero length,
                // so text made of spaces is still sent.
                if (!TextUtils.isEmpty(inputMsg.getText())){
                    final String txt = inputMsg.getText().toString();

                    // The outgoing message is built and shown before the request, with status
                    // false and no date set. The input is cleared right away.
                    final Message message = new Message();
                    message.setMessage(txt);
                    message.setFromName("You");
                    message.setSelf(true);
                    message.setType(1);
                    message.setStatus(false);
                    message.setFromId(PreferenceUtils.getUser().getUid());
                    adapter.addItem(message);
                    inputMsg.setText("");

                    RoboAsyncTask<Message> task = new RoboAsyncTask<Message>(this) {
                        @Override
                        public Message call() throws Exception {
                            return publicService.sendMessage(message);
                        }

                        @Override
                        protected void onSuccess(Message data) throws Exception {
                            super.onSuccess(data);
                            // Only a reply with status true is added to the routeHelper cache. The
                            // row already added to the adapter stays in either case.
                            if (data.isStatus()){
                                routeHelper.addMessageItem(data);
                                adapter.notifyDataSetChanged();
                                scrollMyListViewToBottom();
                            }
                        }

                        @Override
                        protected void onException(Exception e) throws RuntimeException {
                            super.onException(e);
                            // Same handling as load errors: status 103 logs out and anything else
                            // shows a toast. The row added before sending stays in the list.
                            if (e instanceof RequestException){
                                RequestException exception = (RequestException) e;
                                if (exception.getStatus() == 103){
                                    logout();
                                } else {
                                    showError(e, R.string.loading_error);
                                }
                            } else {
                                showError(e, R.string.loading_error);
                            }
                        }

                    };
                    task.execute();
                 }
                break;

        }
    }
    /**
     * Posted to the list's queue so that the selection runs after the pending update and uses the
     * adapter's count at that time.
     */
    private void scrollMyListViewToBottom() {
        listView.post(new Runnable() {
            @Override
            public void run() {
                // Select the last row so it will scroll into view...
                listView.setSelection(adapter.getCount() - 1);
            }
        });
    }

    /**
     * Orders only by the yyyy/MM/dd key, so it ranks whole days and treats messages from the same
     * day as equal.
     */
    public class MessageComparator implements Comparator<Message> {

        @Override
        public int compare(Message lhs, Message rhs) {
            return getDateString(lhs).compareTo(getDateString(rhs));
        }
    }

    private void startTakePhoto() {
        String pickTitle = getString(R.string.message_select_or_take);
        final MaterialDialog materialDialog = new MaterialDialog.Builder(this)
                .title(pickTitle)
                .items(R.array.entryvalues_choose_image)
                .alwaysCallSingleChoiceCallback()
                .itemsCallbackSingleChoice(
                        -1,
                        new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which,
                                                       CharSequence text) {
                                // Index 0 of entryvalues_choose_image opens a content picker for
                                // images. Any other choice starts the camera writing to a new Uri
                                // from ApiUtils.getImageUri. Both use request code 2, so
                                // onActivityResult handles them together.
                                if (which == 0) {
                                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                                    intent.setType("image/*");
                                    startActivityForResult(intent, 2);
                                } else {
                                    // Kept in a field because the camera result may not carry the
                                    // Uri back.
                                    m_imgUri = ApiUtils.getImageUri();
                                    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_imgUri);
                                    startActivityForResult(takePictureIntent, 2);
                                }
                                return true;
                            }
                        })
                .negativeText(R.string.close).build();
        materialDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2 && resultCode == RESULT_OK) {
            Uri uri = null;
            // The gallery returns the Uri in data. The camera may return no Intent, or one with no
            // Uri, when it wrote to the Uri it was given.
            if (data != null && data.getData() != null) {
                uri = data.getData();
            } else {
                uri = m_imgUri;
            }

            if (uri != null) {
                // The Uri is turned into a file path. A missing path, a missing file or a
                // zero-length file ends the flow here with no message to the user.
                final String mediaPath = FileUtils.getPath(this, uri);
                if (!TextUtils.isEmpty(mediaPath)) {
                    final File file = new File(mediaPath);
                    if (file.exists() && file.length() != 0) {
                        UploadImageTask uploadImageTask = new UploadImageTask(this,
                                file) {
                            @Override
                            protected void onSuccess(String data) throws Exception {
                                super.onSuccess(data);
                                // An empty reply from the upload counts as failure and shows a
                                // toast.
                                if (!TextUtils.isEmpty(data)) {
                                    // The upload becomes a type 2 message, already marked sent,
                                    // named by the local path and dated now. Its download URL is
                                    // built from the returned id, and the message is cached and
                                    // appended to the list.
                                    final Message message = new Message();
                                    message.setFromName("You");
                                    message.setSelf(true);
                                    message.setType(2);
                                    message.setStatus(true);
                                    message.setName(file.getPath());
                                    message.setDate(System.currentTimeMillis());
                                    message.setFromId(PreferenceUtils.getUser().getUid());
                                    message.setUrl(String.format("https://api.messaging.example/mobile/download?id=%s", data));

                                    routeHelper.addMessageItem(message);
                                    adapter.addItem(message);
                                    adapter.notifyDataSetChanged();
                                    scrollMyListViewToBottom();
                                } else {
                                    ToastUtils.show(MessagesListViewActivity.this, R.string.loading_error);
                                }
                            }

                            @Override
                            protected void onException(Exception e) throws RuntimeException {
                                super.onException(e);
                                if (e instanceof RequestException){
                                    RequestException exception = (RequestException) e;
                                    if (exception.getStatus() == 103){
                                        logout();
                                    } else {
                                        showError(e, R.string.loading_error);
                                    }
                                } else {
                                    showError(e, R.string.loading_error);
                                }
                            }
                        };
                        uploadImageTask.upload();

                    }

                }
            }
        }
    }

    /**
     * EventBus calls this on the main thread for each posted LinkedList of messages, including
     * those from the poller. The adapter check covers events that arrive before the adapter
     * exists.
     */
    public void onEventMainThread(LinkedList<Message> messages) {
        if (adapter != null && !messages.isEmpty())
            adapter.addItems(messages);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts one interval after resuming, not immediately.
        timerHandler.postDelayed(timerRunnable, PreferenceUtils.getTimer() * 1000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes pending ticks so that nothing polls while the activity is paused. A fetch that
        // has already started still runs to its end.
        timerHandler.removeCallbacks(timerRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Turns the millisecond timestamp into the yyyy/MM/dd key. SimpleDateFormat uses the default
     * time zone, so day boundaries follow the device's local time.
     */
    protected String getDateString(Message message) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(message.getDate());
        return sdf.format(cal.getTime());
    }
}
