/*
 * Mutable holder of one zone: id, display name, its code in value and an rtsp string. All four are
 * strings, null until their setters run, and stored as given.
 */
package app.securityapp.securityapp.model;

/**
 * An alarm zone; value is its code.
 */
public class Zone {
    private String id;
    private String name;
    private String value;
    private String rtsp;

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

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getRtsp() {
        return rtsp;
    }

    public void setRtsp(String rtsp) {
        this.rtsp = rtsp;
    }
}
