/*
 * Mutable record of one node: id and name, a contact with phone and mobile numbers, an address,
 * and a position in lat and lng. Strings stay null and coordinates 0.0 until set, so a node never
 * given a position reads as the point 0.0, 0.0 rather than as missing.
 */
package app.securityapp.securityapp.model;

/**
 * A network node (site) with its contact data and position.
 */
public class Nodo {
    private String id;
    private String name;
    private String contact;
    private String phone;
    private String mobile;
    private String address;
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

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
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
