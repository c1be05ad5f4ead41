package uz.via.android.lib.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import uz.via.android.lib.listeners.OnKeyboardListener;

/**
 * Text field that reports when its keyboard is closed with Back.
 */
public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {
    private OnKeyboardListener mOnKeyboardListener;

    public AutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyboardListener(OnKeyboardListener onKeyboardListener) {
        mOnKeyboardListener = onKeyboardListener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mOnKeyboardListener != null)
            mOnKeyboardListener.onKeyboardClosed();
        return super.onKeyPreIme(keyCode, event);
    }

    public void clear() {
        setText("");
    }
}
