/*
 * Settings row with a fixed id and a title given either as a resource id (titleId) or as text
 * (title). Whichever constructor is not used leaves its value at 0 or null.
 */
package uz.via.android.data;

public class SettingsItem implements Item {
    private static final long serialVersionUID = 1L;
    private final int id;
    private int titleId;
    private String title;

    public SettingsItem(int id, int titleId) {
        this.id = id;
        this.titleId = titleId;
    }

    public SettingsItem(int id, String title) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public int getTitleId() {
        return titleId;
    }

    public String getTitle() {
        return title;
    }
}
