/*
 * Data holder for a published missing-person or missing-item record: kind, name, description,
 * photo reference, place, age, since, state, creation time, coordinates and the publishing User.
 * Values are stored as given through plain getters and setters. since and created stay text, so
 * nothing here parses or compares dates.
 */
package app.securityapp.securityapp.model;

/**
 * A missing person or thing published by a user. age is kept as the server's text.
 */
public class Desaparecido {
    private String id;
    private String tipo;
    private String name;
    private String description;
    private String photo;
    private String place;
    private String age;
    private String since;
    private String estado;
    private String created;
    /**
     * Coordinates default to 0.0 until set.
     */
    private double lat;
    private double lng;
    /**
     * setUser stores the reference, not a copy, so a change made through getUser shows in every
     * holder of that same object.
     */
    private User user;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getPlace() {
        return place;
    }

    public void setPlace(String place) {
        this.place = place;
    }

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    public String getSince() {
        return since;
    }

    public void setSince(String since) {
        this.since = since;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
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

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
