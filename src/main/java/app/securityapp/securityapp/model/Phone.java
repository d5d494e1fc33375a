/*
 * Mutable holder of one phone entry: id, display name, the type text and the number in value. All
 * four are strings stored as given, so nothing checks that value is a dialable number.
 */
package app.securityapp.securityapp.model;

/**
 * An emergency phone number; type is the server's "tipo".
 */
public class Phone {
    private String id;
    private String name;
    private String type;
    private String value;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
