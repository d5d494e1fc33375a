package app.securityapp.securityapp.model;

/**
 * The service a subscription is for. code is one of CS, LS, XS, VS, SS, NET or BTN.
 */
public class Service {
    private String id;
    private String code;
    private String name;
    private double value;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
