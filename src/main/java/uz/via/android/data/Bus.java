package uz.via.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bus coming to a stop, as the via answer gives it (keys b, g, m, m_uz, d, t, s, onOff): its id,
 * park/plate number, the stop it is at (Cyrillic, Latin), the distance to the stop in metres, the
 * time in seconds, the speed in km/h, and onOff 0 when it is not in line. The key it came under
 * (the leg of the route the bus is on) is not shown.
 */
public class Bus implements Item {
    private static final long serialVersionUID = 1L;
    private final String id;
    private final String number;
    private final String stopName;
    private final String stopNameUz;
    private final Integer distance;
    private final int time;
    private final int speed;
    private final int onOff;

    public Bus(JSONObject json, String key) throws JSONException {
        id = json.getString("b");
        number = json.optString("g");
        stopName = json.optString("m");
        stopNameUz = json.optString("m_uz");
        distance = json.getInt("d");
        time = json.getInt("t");
        speed = json.optInt("s");
        onOff = json.optInt("onOff");
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public String getStopName() {
        return stopName;
    }

    public String getStopNameUz() {
        return stopNameUz;
    }

    public Integer getDistance() {
        return distance;
    }

    public int getTime() {
        return time;
    }

    public int getSpeed() {
        return speed;
    }

    public int getOnOff() {
        return onOff;
    }
}
