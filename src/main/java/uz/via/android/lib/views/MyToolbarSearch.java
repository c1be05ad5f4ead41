/*
 * Builds a search toolbar from R.layout.my_toolbar_search, with an AutoCompleteTextView for the
 * query and an ImageView action button, both found by child position. Every text change is
 * forwarded to an OnSearchListener. The keyboard's search action passes non-empty text to
 * onSearched, and closing the keyboard hides the bar. When a speech recogniser is installed, the
 * button shows a microphone on an empty field and starts recognition through the activity given by
 * setActivity; the result returns through onActivityResult. On a non-empty field the same button
 * clears the text.
 */
package uz.via.android.lib.views;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import uz.via.android.R;
import uz.via.android.lib.activities.AActivity;
import uz.via.android.lib.listeners.OnKeyboardListener;
import uz.via.android.lib.listeners.OnSearchListener;

public class MyToolbarSearch extends Toolbar implements OnKeyboardListener {
    /**
     * Request code that ties the recognition result back to onActivityResult; results with any
     * other code are ignored there.
     */
    public static final int SEARCH_REQUEST_CODE = 123;
    protected ImageView mSearchBarActionButton;
    protected AutoCompleteTextView mSearchBarEditText;
    private AActivity mActivity;
    private Intent mSpeechIntent;
    private boolean mIsSearchAudioEnabled;
    private OnSearchListener mOnSearchListener;

    public MyToolbarSearch(Context context) {
        this(context, null);
    }

    public MyToolbarSearch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MyToolbarSearch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.my_toolbar_search, this, true);

        mIsSearchAudioEnabled = false;

        // The inflated layout's first child must be the support Toolbar, and initSearchBar reaches
        // into it by index, so this assignment has to come before that call.
        mToolbar = (android.support.v7.widget.Toolbar) getChildAt(0);
        initSearchBar();
        // Voice search is offered where a recogniser exists: the empty field then shows the mic.
        checkAudioSearch();
        if (mIsSearchAudioEnabled) {
            mSearchBarActionButton.setImageResource(R.drawable.ic_action_mic);
            mSearchBarActionButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Left empty, so titles passed to this toolbar are never displayed.
     */
    @Override
    public void setTitle(String title) {

    }

    @Override
    public void onKeyboardClosed() {
        // Reached through the OnKeyboardListener registered on the field in initSearchEditText, so
        // dismissing the keyboard also drops the field's focus.
        hideSearchBar();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Acts only on a successful recognition started by startVoiceSearch. The first entry of
        // EXTRA_RESULTS replaces the query. With no results the old text stays, but focus and
        // keyboard still return, and the caret moves to the end, e.g. to index 4 after "cafe".
        if (requestCode == SEARCH_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            ArrayList<String> textMatchList = data
                    .getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

            if (textMatchList != null && textMatchList.size() > 0)
                mSearchBarEditText.setText(textMatchList.get(0));

            showSoftKeyboard(mSearchBarEditText);
            mSearchBarEditText.setSelection(mSearchBarEditText.getText().length());
        }
    }

    public void showSearchBar() {
        showSoftKeyboard(mSearchBarEditText);
    }

    public void hideSearchBar() {
        hideSoftKeyboard(mSearchBarEditText);
    }

    public void setActivity(AActivity activity) {
        mActivity = activity;
    }

    public String getConstraint() {
        return mSearchBarEditText.getText().toString();
    }

    /**
     * setText fires the TextWatcher, so the listener's onTextChanged sees the new value. An empty
     * or null constraint also drops focus and the keyboard.
     */
    public void setConstraint(String constraint) {
        mSearchBarEditText.setText(constraint);
        if (TextUtils.isEmpty(constraint))
            hideSoftKeyboard(mSearchBarEditText);
    }

    /**
     * Must be set before the field's text first changes, because the TextWatcher calls
     * onTextChanged on it without a null check, while search() skips a null listener.
     */
    public void setData(OnSearchListener onSearchListener) {
        mOnSearchListener = onSearchListener;
    }

    private void initSearchBar() {

        initSearchEditText();
        initActionButtons();
    }

    private void initSearchEditText() {

        // Expects child 0 of the toolbar to be a LinearLayout whose child 0 is the query field;
        // initActionButtons reads child 1 of the same layout.
        LinearLayout view = (LinearLayout) getToolbar().getChildAt(0);
        mSearchBarEditText = (AutoCompleteTextView) view.getChildAt(0);
        mSearchBarEditText.setOnKeyboardListener(this);
        mSearchBarEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only IME_ACTION_SEARCH with non-empty text triggers search(), yet returning true
                // consumes every editor action, including other action ids.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                    if (!TextUtils.isEmpty(mSearchBarEditText.getText()))
                        search();
                return true;
            }
        });
        mSearchBarEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Keeps the button in step with the text. It is shown while there is text. On an
                // empty field it is either hidden when no recogniser exists or switched back to
                // the mic icon.
                if (!TextUtils.isEmpty(mSearchBarEditText.getText()))
                    mSearchBarActionButton.setVisibility(View.VISIBLE);
                else {
                    if (!mIsSearchAudioEnabled)
                        mSearchBarActionButton.setVisibility(View.INVISIBLE);
                    else
                        mSearchBarActionButton.setImageResource(R.drawable.ic_action_mic);
                }
                mOnSearchListener.onTextChanged(mSearchBarEditText.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void initActionButtons() {

        LinearLayout view = (LinearLayout) getToolbar().getChildAt(0);
        mSearchBarActionButton = (ImageView) view.getChildAt(1);

        // Built once and reused for every voice search; the free-form model asks for general
        // dictation rather than web-search phrasing.
        mSpeechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        mSpeechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);

        mSearchBarActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // One button with two roles, chosen by the current text: empty starts voice
                // search, otherwise the field is cleared and the button reset the same way the
                // TextWatcher does.
                if (TextUtils.isEmpty(mSearchBarEditText.getText()))
                    startVoiceSearch();
                else {
                    mSearchBarEditText.clear();
                    if (!mIsSearchAudioEnabled)
                        mSearchBarActionButton.setVisibility(View.INVISIBLE);
                    else
                        mSearchBarActionButton.setImageResource(R.drawable.ic_action_mic);
                }
            }
        });
    }

    private void search() {

        String searchString = mSearchBarEditText.getText().toString();
        if (!TextUtils.isEmpty(searchString)) {
            // Hiding the keyboard here also clears focus, and it happens before the listener is
            // notified.
            hideSearchBar();
            if (mOnSearchListener != null)
                mOnSearchListener.onSearched(searchString);
        }
    }

    private void checkAudioSearch() {

        PackageManager pm = getContext().getPackageManager();
        // Any activity resolving ACTION_RECOGNIZE_SPEECH enables voice search. The flag starts
        // false in the constructor and is only ever set to true here.
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        if (activities.size() != 0) {
            mIsSearchAudioEnabled = true;
        }
    }

    private void startVoiceSearch() {

        try {
            // Needs setActivity first, since the result has to reach that activity. If no
            // recogniser resolves at launch time, the ActivityNotFoundException is only printed
            // and the button does nothing.
            mActivity.startActivityForResult(mSpeechIntent, SEARCH_REQUEST_CODE);
        } catch (ActivityNotFoundException a) {
            a.printStackTrace();
        }
    }

    private void showSoftKeyboard(View view) {

        // The keyboard is requested only if the view actually took focus; SHOW_IMPLICIT marks it
        // as an implicit request rather than a forced one.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getContext()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void hideSoftKeyboard(View view) {

        // Focus is dropped unconditionally, then the keyboard attached to the field's window is
        // hidden with no flags.
        view.clearFocus();
        InputMethodManager imm = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
