package uz.via.android.lib.listeners;

/**
 * Told when the soft keyboard of a text field is closed with Back.
 */
public interface OnKeyboardListener {

    void onKeyboardClosed();
}
