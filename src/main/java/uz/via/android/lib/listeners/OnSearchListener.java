package uz.via.android.lib.listeners;

public interface OnSearchListener {

    void onTextChanged(String text);

    void onSearched(String text);
}
