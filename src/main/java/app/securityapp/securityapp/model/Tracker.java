package app.securityapp.securityapp.model;

/**
 * Last known position of a tracked user; updated is the server time of that position.
 */
public class Tracker {
    private User user;
    private double lat;
    private double lng;
    private String updated;

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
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

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }
}
