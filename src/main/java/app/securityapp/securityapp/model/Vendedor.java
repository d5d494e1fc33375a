package app.securityapp.securityapp.model;

/**
 * A seller that can be picked for a subscription request.
 */
public class Vendedor {
    private String id;
    private String name;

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
}
