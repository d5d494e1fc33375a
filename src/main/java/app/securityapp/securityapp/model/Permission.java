/*
 * Data holder for one permission entry: module and slug strings plus an allow flag that starts
 * false, all passed through getters and setters unchanged.
 */
package app.securityapp.securityapp.model;

public class Permission {
    private String module;
    private String slug;
    private boolean allow;
    /**
     * rol starts as an empty string rather than null, so getRol returns null only after
     * setRol(null).
     */
    private String rol = "";

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public boolean isAllow() {
        return allow;
    }

    public void setAllow(boolean allow) {
        this.allow = allow;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getRol() {
        return rol;
    }

    public void setRol(String rol) {
        this.rol = rol;
    }
}
