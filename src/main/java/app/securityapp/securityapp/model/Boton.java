/*
 * Plain data holder for a panic button: id and name, phone and IMEI, creation and update times
 * kept as text, an active flag, battery and minutes as integers, and a latitude/longitude pair.
 * Each field is read and written through its own getter and setter, with no checks or conversion.
 */
package app.securityapp.securityapp.model;

/**
 * A panic button. Its active flag is set with setActive and read with is_active().
 */
public class Boton {
    private String id;
    private String name;
    private String phone;
    private String imei;
    private String created;
    private String updated;
    private boolean active;
    /**
     * battery and minutes read 0 when never set, so an unset value cannot be told apart from a
     * real zero.
     */
    private int battery;
    private int minutes;
    /**
     * lat and lng default to 0.0, so a button whose position was never set reads as 0,0.
     */
    private double lat;
    private double lng;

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

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    public boolean is_active() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getBattery() {
        return battery;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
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
}
