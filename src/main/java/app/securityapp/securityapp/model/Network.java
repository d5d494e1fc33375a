/*
 * Mutable record of one monitored equipment. ArchiveNetworksActivity's list task builds one per
 * element of the server's networks array: it maps _id to id and copies nodo_id, name, type, nodo,
 * ip, updated and created as strings. It never sets is_active or minutes, so those stay false and
 * 0 on archived rows. Each setter stores its argument unchanged.
 */
package app.securityapp.securityapp.model;

/**
 * Monitored network equipment. minutes is how long it has been in its current state.
 */
public class Network {
    private String id;
    private String nodo_id;
    private String name;
    private String type;
    private String ip;
    private String nodo;
    private String created;
    private String updated;
    private boolean is_active;
    private int minutes;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNodo_id(String nodo_id) {
        this.nodo_id = nodo_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getNodo() {
        return nodo;
    }

    public void setNodo(String nodo) {
        this.nodo = nodo;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getUpdated() {
        return updated;
    }

    public void setUpdated(String updated) {
        this.updated = updated;
    }

    /**
     * Named after the field rather than isIs_active; returns false unless setIs_active(true) was
     * called.
     */
    public boolean is_active() {
        return is_active;
    }

    public void setIs_active(boolean is_active) {
        this.is_active = is_active;
    }

    public int getMinutes() {
        return minutes;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
}
