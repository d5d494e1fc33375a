/*
 * Mutable record of one subscription: code, description, address and status text, owner and
 * company details, a plan, three dates kept as strings, lock and published flags, two counters,
 * the attached Service, a list of Permission entries, an optional Reminder and a position. Setters
 * store their arguments unchanged and no field is derived from another. servicio and reminder
 * start null, while the nested objects and the permission list are held by reference rather than
 * copied.
 */
package app.securityapp.securityapp.model;

import java.util.ArrayList;

/**
 * One subscription (a "casa") of the signed-in user, with its service, permissions and
 * reminder. status is one of SOLICITADO, SUSPENDIDO, ACTIVADO or DESACTIVADO.
 */
public class Suscription {
    private String id;
    private String code;
    private String description;
    private String address;
    private String status;
    private String clientId;
    private String empresa;
    private String email;
    private String city;
    private String country;
    private String plan;
    /**
     * The three dates are plain strings; nothing here parses, orders or checks them.
     */
    private String dateActivation;
    private String dateCreation;
    private String dateExpiration;
    /**
     * Read through isLock() and written through setIsLock(); false until set.
     */
    private boolean isLock;
    private boolean is_pub;
    private int count;
    private int index;
    /**
     * Null until setServicio runs, so getServicio().getCode() needs a null check on a fresh
     * object.
     */
    private Service servicio;
    /**
     * Created empty so a loop over getPermissions on a new object runs zero times instead of
     * failing.
     */
    private ArrayList<Permission> permissions = new ArrayList<>();
    /**
     * Null until setReminder runs, and getReminder returns that null.
     */
    private Reminder reminder;
    /**
     * Position defaults to 0.0, 0.0 when never set, which looks the same as a real point at those
     * coordinates.
     */
    private double lat;
    private double lng;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getEmpresa() {
        return empresa;
    }

    public void setEmpresa(String empresa) {
        this.empresa = empresa;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPlan(String plan) {
        this.plan = plan;
    }

    public void setDateActivation(String dateActivation) {
        this.dateActivation = dateActivation;
    }

    public void setDateCreation(String dateCreation) {
        this.dateCreation = dateCreation;
    }

    public void setDateExpiration(String dateExpiration) {
        this.dateExpiration = dateExpiration;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setIsLock(boolean isLock) {
        this.isLock = isLock;
    }

    public void setIs_pub(boolean is_pub) {
        this.is_pub = is_pub;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Service getServicio() {
        return servicio;
    }

    public void setServicio(Service servicio) {
        this.servicio = servicio;
    }

    /**
     * Returns the stored list itself, so a caller that adds or removes entries changes this
     * subscription.
     */
    public ArrayList<Permission> getPermissions() {
        return permissions;
    }

    /**
     * Keeps the caller's list by reference rather than copying it; passing null replaces the empty
     * default.
     */
    public void setPermissions(ArrayList<Permission> permissions) {
        this.permissions = permissions;
    }

    public Reminder getReminder() {
        return reminder;
    }

    public void setReminder(Reminder reminder) {
        this.reminder = reminder;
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
