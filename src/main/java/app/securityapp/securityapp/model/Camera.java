/*
 * Data holder for a camera: id, name, RTSP stream address, owner and user id, creation time,
 * coordinates and a current flag. Plain getters and setters move each value in and out; createdAt
 * can be written but has no getter here.
 */
package app.securityapp.securityapp.model;

/**
 * A camera of the cameras module. current marks the one being shown.
 */
public class Camera {
    private String id;
    private String name;
    private String rtsp;
    private String owner;
    private String userId;
    private String createdAt;
    private double lat;
    private double lng;
    /**
     * Defaults to false. Nothing in this class keeps the flag unique across cameras.
     */
    private boolean current;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRtsp() {
        return rtsp;
    }

    public void setRtsp(String rtsp) {
        this.rtsp = rtsp;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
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

    public boolean getCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }
}
