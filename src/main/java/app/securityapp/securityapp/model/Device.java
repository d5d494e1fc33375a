/*
 * Data holder for a GPS device: code, name, password, phone, type, owning subscription id,
 * creation time, and the last position and speed. All values go in and out through plain accessors
 * without checks.
 */
package app.securityapp.securityapp.model;

/**
 * A GPS device. type is P (person), V (vehicle) or A; the longitude is named lon here.
 */
public class Device {
    private String id;
    private String code;
    private String name;
    /**
     * Stored as plain text in this object and returned unchanged by getPass.
     */
    private String pass;
    private String phone;
    private String type;
    private String suscriptionId;
    private String created;
    private double lat;
    private double lon;
    /**
     * Stored exactly as given; the class fixes no unit for it.
     */
    private double speed;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSuscriptionId() {
        return suscriptionId;
    }

    public void setSuscriptionId(String suscriptionId) {
        this.suscriptionId = suscriptionId;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
