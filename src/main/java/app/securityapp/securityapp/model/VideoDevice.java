/*
 * Mutable record of one video device. It holds owner and subscription ids, type, brand and name,
 * the ip and port used to reach it, login username and password, a serial, an email and a
 * GmailToken. Every setter stores its argument unchanged, so type and brand accept any string, not
 * only the values listed for them. The token is a separate object held by reference.
 */
package app.securityapp.securityapp.model;

/**
 * A DVR or IP camera device. type is "DVR" or "CAMARA IP"; brand is "HIK-VISION" or
 * "DAHUA".
 */
public class VideoDevice {
    private String id;
    private String user_id;
    private String suscription_id;
    private String type;
    private String brand;
    private String name;
    private String ip;
    /**
     * port is a string, so callers must parse it before any numeric use.
     */
    private String port;
    private String username;
    /**
     * Stored and returned as the same text; nothing here transforms it.
     */
    private String password;
    private String serie;
    private String email;
    private String created_at;
    /**
     * Null until setToken runs; getToken returns the stored object itself.
     */
    private GmailToken token;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public String getSuscription_id() {
        return suscription_id;
    }

    public void setSuscription_id(String suscription_id) {
        this.suscription_id = suscription_id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public GmailToken getToken() {
        return token;
    }

    public void setToken(GmailToken token) {
        this.token = token;
    }
}
