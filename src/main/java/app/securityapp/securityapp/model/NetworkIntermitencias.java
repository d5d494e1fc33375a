/*
 * Data holder for an equipo string, a nodo string and a boxed Integer veces that stays null until
 * setVeces runs, so callers that unbox it must check first.
 */
package app.securityapp.securityapp.model;

public class NetworkIntermitencias {
    private String equipo;
    private String nodo;
    private Integer veces;

    public String getNodo() {
        return nodo;
    }

    public void setNodo(String nodo) {
        this.nodo = nodo;
    }

    public String getEquipo() {
        return equipo;
    }

    public void setEquipo(String equipo) {
        this.equipo = equipo;
    }

    public Integer getVeces() {
        return veces;
    }

    public void setVeces(Integer veces) {
        this.veces = veces;
    }
}
