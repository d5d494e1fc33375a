/*
 * Mutable record of one logged change: when it happened (created, kept as text), which equipment
 * it concerns (ip, name, nodo, type) and its status text. All six fields are strings, null until
 * set, and no setter parses or checks its input.
 */
package app.securityapp.securityapp.model;

/**
 * One state change logged for a network equipment.
 */
public class NetworkLog {
    private String created;
    private String ip;
    private String name;
    private String nodo;
    private String status;
    private String type;

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
