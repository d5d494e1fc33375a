/*
 * Data holder pairing a fecha string with a boxed Integer minutes; both stay null until their
 * setters are called.
 */
package app.securityapp.securityapp.model;

public class NetworkTimelapse {
    private String fecha;
    private Integer minutes;

    public String getFecha() {
        return fecha;
    }

    public void setFecha(String fecha) {
        this.fecha = fecha;
    }

    public Integer getMinutes() {
        return minutes;
    }

    public void setMinutes(Integer minutes) {
        this.minutes = minutes;
    }
}
