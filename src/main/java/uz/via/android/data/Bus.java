package uz.via.android.data;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A bus coming to a stop, as the via answer gives it: b its id, g park/plate number, m and m_uz
 * the stop it is at (Cyrillic, Latin), d the distance to the stop in metres, t the time in
 * seconds, s the speed in km/h, onOff 0 when it is not in line. The key it came under (the
 * leg of the route the bus is on) is not shown.
 */
public class Bus implements Item {
    private static final long serialVersionUID = 1L;
    private final String b;
    private final String g;
    private final String m;
    private final String m_uz;
    private final Integer d;
    private final int t;
    private final int s;
    private final int onOff;

    public Bus(JSONObject json, String key) throws JSONException {
        b = json.getString("b");
        g = json.optString("g");
        m = json.optString("m");
        m_uz = json.optString("m_uz");
        d = json.getInt("d");
        t = json.getInt("t");
        s = json.optInt("s");
        onOff = json.optInt("onOff");
    }

    public String getB() {
        return b;
    }

    public String getG() {
        return g;
    }

    public String getM() {
        return m;
    }

    public String getM_uz() {
        return m_uz;
    }

    public Integer getD() {
        return d;
    }

    public int getT() {
        return t;
    }

    public int getS() {
        return s;
    }

    public int getOnOff() {
        return onOff;
    }
}
