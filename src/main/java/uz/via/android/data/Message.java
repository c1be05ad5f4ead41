/*
 * Chat message item, either parsed from server JSON or built empty and filled through setters. The
 * JSON constructor requires date, type and fromId: getLong, getInt and getString throw
 * JSONException when a key is missing or can't be converted. It defaults msg and toId to "" and
 * read to false, keeps url null when absent, and sets status true. It never sets name, fromName or
 * self, so the caller fills those.
 */
package uz.via.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A chat message; type 1 is text, other types a picture at url (name is the local file of one
 * the user sent).
 */
public class Message implements Item {
    private static final long serialVersionUID = 1L;
    private long date;
    private String message;
    private boolean read;
    private int type;
    private String fromId;
    private String toId;
    private String url;
    private String name;
    private String fromName;
    /**
     * Not part of the JSON; the caller decides and sets it.
     */
    private boolean self;
    private boolean status;

    /**
     * Leaves status false, unlike the JSON constructor, so a message built here counts as not yet
     * sent.
     */
    public Message() {
    }

    /**
     * A message the server holds, so it counts as sent.
     */
    public Message(JSONObject json) throws JSONException {
        date = json.getLong("date");
        // optString gives "" for a missing key, so message and toId are never null after parsing.
        message = json.optString("msg");
        read = json.optBoolean("read");
        type = json.getInt("type");
        fromId = json.getString("fromId");
        toId = json.optString("toId");
        // The null fallback makes a missing url stay null, so it can be told apart from an empty
        // one.
        url = json.optString("url", null);
        status = true;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFromId() {
        return fromId;
    }

    public void setFromId(String fromId) {
        this.fromId = fromId;
    }

    public String getToId() {
        return toId;
    }

    public void setToId(String toId) {
        this.toId = toId;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public boolean isSelf() {
        return self;
    }

    public void setSelf(boolean self) {
        this.self = self;
    }

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }
}
