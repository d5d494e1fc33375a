/*
 * Mutable holder of one track point: a time text in hora, lat and lng as doubles, and speed as
 * text. Coordinates default to 0.0 and strings to null until set, and setters do no checks.
 */
package app.securityapp.securityapp.model;

/**
 * One point of a day's track. speed is kept as the server's text.
 */
public class Loc {
    private String hora;
    private double lat;
    private double lng;
    private String speed;

    public String getHora() {
        return hora;
    }

    public void setHora(String hora) {
        this.hora = hora;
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

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }
}
