/*
 * News entry parsed from JSON. title is required, and getString throws JSONException when it is
 * missing. date and text fall back to "" when absent. date is kept as the raw string, and all
 * three values are fixed once constructed.
 */
package uz.via.android.data;

import org.json.JSONException;
import org.json.JSONObject;

public class News implements Item {
    private static final long serialVersionUID = 1L;
    private final String title;
    private final String date;
    private final String text;

    public News(JSONObject json) throws JSONException {
        title = json.getString("title");
        date = json.optString("date");
        text = json.optString("text");
    }

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public String getText() {
        return text;
    }
}
