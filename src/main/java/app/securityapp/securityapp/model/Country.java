/*
 * Plain data holder for a country: id, name and code, all kept as text and exchanged through
 * simple getters and setters with no validation.
 */
package app.securityapp.securityapp.model;

/**
 * A country as the countries list returns it.
 */
public class Country {
    private String id;
    private String name;
    private String code;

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

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
