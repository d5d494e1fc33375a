/*
 * Plain data holder for one record: a device_id string, a fecha string and a double speed, copied
 * in and out by getters and setters with no validation.
 */
package app.securityapp.securityapp.model;

public class Locations {
    private String device_id;
    private String fecha;
    private double speed;

    public String getDeviceId() {
        return device_id;
    }

    public void setDeviceId(String device_id) {
        this.device_id = device_id;
    }

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }
}
