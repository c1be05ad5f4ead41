/*
 * Extends Station, so a stop keeps the station's id and names and adds values that belong to one
 * route; as a Station it can also hold its own items list. All values come through setters.
 * uniqueId is boxed and stays null until set, while the doubles and pid start at 0.
 */
package uz.via.android.data;

/**
 * A station as one stop of one route: the route's mid, the distance d along it, position and
 * the distance from the saved location.
 */
public class StationItem extends Station {
    private static final long serialVersionUID = 1L;
    private Integer mid;
    private double d;
    private Long uniqueId;
    private double lat;
    private double lng;
    private long pid;
    /**
     * Stays 0 until a caller computes and sets it.
     */
    private double distance;

    public Integer getMid() {
        return mid;
    }

    public void setMid(Integer mid) {
        this.mid = mid;
    }

    public double getD() {
        return d;
    }

    public void setD(double d) {
        this.d = d;
    }

    public Long getUniqueId() {
        return uniqueId;
    }

    public void setUniqueId(Long uniqueId) {
        this.uniqueId = uniqueId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public long getPid() {
        return pid;
    }

    public void setPid(long pid) {
        this.pid = pid;
    }

    public double getDistance() {
        return distance;
    }

    public void setDistance(double distance) {
        this.distance = distance;
    }
}
