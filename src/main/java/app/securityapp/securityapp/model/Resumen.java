package app.securityapp.securityapp.model;

/**
 * One line of the network summary: a description and its count.
 */
public class Resumen {
    private String description;
    private int cantidad;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCantidad() {
        return cantidad;
    }

    public void setCantidad(int cantidad) {
        this.cantidad = cantidad;
    }
}
