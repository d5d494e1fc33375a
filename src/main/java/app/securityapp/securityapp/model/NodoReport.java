package app.securityapp.securityapp.model;

/**
 * Downtime of a node in the report; time is in minutes.
 */
public class NodoReport {
    private String id;
    private String name;
    private Integer time;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getTime() {
        return time;
    }

    public void setTime(Integer time) {
        this.time = time;
    }
}
