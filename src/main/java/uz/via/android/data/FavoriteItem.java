/*
 * Holds one favorite as a mutable bean: a route (mid, mrname and the names of its begin and end
 * stops), a stop on it (stationName, stationId), a free-form name, and dbId. The field names match
 * the favorite table's columns except dbId, whose column is dId. Every field is a boxed or
 * reference type, so each getter returns null until its setter has run.
 */
package uz.via.android.data;

/**
 * Serializable through Item, with serialVersionUID fixed at 1; changing it makes serialized copies
 * from the old class unreadable.
 */
public class FavoriteItem implements Item {
    private static final long serialVersionUID = 1L;
    /**
     * Stays null until a caller sets it, for example from the dId the database assigns on insert.
     */
    private Integer dbId;
    private Integer mid;
    private String mrname;
    private String name;
    private String stansbeginname;
    private String stansendname;
    private String stationName;
    private Integer stationId;

    public Integer getDbId() {
        return dbId;
    }

    public void setDbId(Integer dbId) {
        this.dbId = dbId;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    public String getStationName() {
        return stationName;
    }

    public void setStationName(String stationName) {
        this.stationName = stationName;
    }

    public Integer getStationId() {
        return stationId;
    }

    public void setStationId(Integer stationId) {
        this.stationId = stationId;
    }
}
