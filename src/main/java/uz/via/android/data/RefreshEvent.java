package uz.via.android.data;

/**
 * EventBus event: id tells the receivers what to reload, text carries a search text.
 */
public class RefreshEvent {
    public int id;
    public String text;
}
