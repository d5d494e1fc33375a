/*
 * Data holder for one row of an equipment downtime report: id, IP address, name, node and type as
 * text, plus the downtime as an int.
 */
package app.securityapp.securityapp.model;

/**
 * Downtime of one equipment in the report; time is in minutes.
 */
public class EquipoReporte {
    private String id;
    private String ip;
    private String name;
    private String nodo;
    private String type;
    /**
     * A whole number of minutes; for example, 90 is an hour and a half. It reads 0 when never set.
     */
    private int time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNodo() {
        return nodo;
    }

    public void setNodo(String nodo) {
        this.nodo = nodo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
