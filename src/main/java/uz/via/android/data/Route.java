/*
 * Bus route item in one direction. The no-arg constructor gives the start direction, which setters
 * then fill. The copy constructor builds the reverse direction: it swaps the begin and end ids and
 * names, copies the other values, and fixes start at false. Because start is final, a Route never
 * changes direction in place; to flip one, build a new Route from it. The flags beginStation,
 * endStation and nearBy are set only by callers.
 */
package uz.via.android.data;

public class Route implements Item {
    private static final long serialVersionUID = 1L;
    private Integer mid;
    private String mrname;
    private Integer stansbeginid;
    private Integer stansendid;
    private String stansbeginname;
    private String stansendname;
    /**
     * Copied unchanged into the reverse direction by the copy constructor.
     */
    private double stansenddistance;
    private boolean beginStation;
    private boolean endStation;
    private boolean nearBy;
    /**
     * The copy constructor copies this reference, not the Station, so both directions share one
     * Station object and a change through one shows in the other.
     */
    private Station station;
    /**
     * Final and set only in the constructors: true from the no-arg one, false from the copy.
     */
    private final boolean start;

    /**
     * The route in its start direction.
     */
    public Route() {
        start = true;
    }

    /**
     * The same route in the other direction: begin and end swapped.
     */
    public Route(Route route) {
        // Example: a route with begin 10 "A" and end 20 "B" yields begin 20 "B" and end 10 "A";
        // mid and mrname stay the same.
        start = false;
        mid = route.mid;
        mrname = route.mrname;
        stansbeginid = route.stansendid;
        stansendid = route.stansbeginid;
        stansbeginname = route.stansendname;
        stansendname = route.stansbeginname;
        stansenddistance = route.stansenddistance;
        beginStation = route.beginStation;
        endStation = route.endStation;
        nearBy = route.nearBy;
        station = route.station;
    }

    public Integer getMid() {
        return mid;
    }

    public void setMid(Integer mid) {
        this.mid = mid;
    }

    public String getMrname() {
        return mrname;
    }

    public void setMrname(String mrname) {
        this.mrname = mrname;
    }

    public Integer getStansbeginid() {
        return stansbeginid;
    }

    public void setStansbeginid(Integer stansbeginid) {
        this.stansbeginid = stansbeginid;
    }

    public Integer getStansendid() {
        return stansendid;
    }

    public void setStansendid(Integer stansendid) {
        this.stansendid = stansendid;
    }

    public String getStansbeginname() {
        return stansbeginname;
    }

    public void setStansbeginname(String stansbeginname) {
        this.stansbeginname = stansbeginname;
    }

    public String getStansendname() {
        return stansendname;
    }

    public void setStansendname(String stansendname) {
        this.stansendname = stansendname;
    }

    public double getStansenddistance() {
        return stansenddistance;
    }

    public void setStansenddistance(double stansenddistance) {
        this.stansenddistance = stansenddistance;
    }

    public boolean isBeginStation() {
        return beginStation;
    }

    public void setBeginStation(boolean beginStation) {
        this.beginStation = beginStation;
    }

    public boolean isEndStation() {
        return endStation;
    }

    public void setEndStation(boolean endStation) {
        this.endStation = endStation;
    }

    public boolean isNearBy() {
        return nearBy;
    }

    public void setNearBy(boolean nearBy) {
        this.nearBy = nearBy;
    }

    public Station getStation() {
        return station;
    }

    public void setStation(Station station) {
        this.station = station;
    }

    /**
     * Copying a reverse route again swaps the ends back to the original, but start stays false
     * because the copy constructor always sets it false.
     */
    public boolean isStart() {
        return start;
    }
}
