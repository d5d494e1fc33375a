/*
 * Mutable account record with identity, contact and profile strings, login and lock data, a
 * permission list, online state, a position and several flags. ArchiveNetworksActivity fills one
 * from SessionManager.getUserDetails, copying the id and token entries. It then puts both into
 * every JSON request body as user_id and token. Each setter stores its argument unchanged. Boolean
 * fields are read through get-prefixed getters such as getIsLock, getIsOnline and getNetwork, and
 * permissions starts as an empty list that is handed out by reference.
 */
package app.securityapp.securityapp.model;

import java.util.ArrayList;

/**
 * An account as the session and the server lists describe it. Only id and token are set on
 * most screens; the rest stay unset until a screen copies them from its source.
 */
public class User {
    private String id;
    /**
     * Sent beside user_id in each request body; null when the session map has no token entry.
     */
    private String token;
    private String username;
    private String firstName;
    private String lastName;
    private String avatar;
    private String phone;
    private String cedula;
    private String code;
    private String email;
    /**
     * Kept as the text given; nothing here parses or compares it.
     */
    private String lastLogin;
    private boolean isLock;
    /**
     * Created empty so that iterating getPermissions on a new object runs zero times instead of
     * failing.
     */
    private ArrayList<Permission> permissions = new ArrayList<>();
    private boolean isOnline;
    /**
     * lat and lng default to 0.0, so an account without a position reads as the point 0.0, 0.0.
     */
    private double lat;
    private double lng;
    private String deviceId;
    private boolean isGob;
    private String nacionality;
    private boolean network;
    private String perfil;
    private String address;
    private String civilState;
    /**
     * Kept as a string, with no parsing or format check.
     */
    private String dob;
    /**
     * Stored on its own; no method here builds it from firstName and lastName, so the two can
     * disagree.
     */
    private String fullname;
    private String gender;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCedula() {
        return cedula;
    }

    public void setCedula(String cedula) {
        this.cedula = cedula;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getLastLogin() {
        return lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this.lastLogin = lastLogin;
    }

    /**
     * Returns false unless setIsLock(true) was called.
     */
    public boolean getIsLock() {
        return isLock;
    }

    public void setIsLock(boolean isLock) {
        this.isLock = isLock;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<Permission> getPermissions() {
        return permissions;
    }

    /**
     * Keeps the caller's list by reference; passing null replaces the empty default.
     */
    public void setPermissions(ArrayList<Permission> permissions) {
        this.permissions = permissions;
    }

    public boolean getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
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

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setIsGob(boolean isGob) {
        this.isGob = isGob;
    }

    public String getNacionality() {
        return nacionality;
    }

    public void setNacionality(String nacionality) {
        this.nacionality = nacionality;
    }

    /**
     * False unless setNetwork(true) was called.
     */
    public boolean getNetwork() {
        return network;
    }

    public void setNetwork(boolean network) {
        this.network = network;
    }

    public String getPerfil() {
        return perfil;
    }

    public void setPerfil(String perfil) {
        this.perfil = perfil;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getCivilState() {
        return civilState;
    }

    public void setCivilState(String civilState) {
        this.civilState = civilState;
    }

    public String getDob() {
        return dob;
    }

    public void setDob(String dob) {
        this.dob = dob;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }
}
