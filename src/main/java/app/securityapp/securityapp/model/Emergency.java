/*
 * Data holder for an emergency notice: title, message text, cargo, kind, creation time, and three
 * file names for attached media. Every field is text and is set and read through plain accessors.
 * A media field that is never set reads as null.
 */
package app.securityapp.securityapp.model;

/**
 * A broadcast emergency notification with its optional image, sound and video files.
 */
public class Emergency {
    private String id;
    private String title;
    private String mensaje;
    private String cargo;
    private String tipo;
    private String created;
    /**
     * Only the name strings are stored; nothing in this class loads or checks the files.
     */
    private String imageFilename;
    private String soundFilename;
    private String videoFilename;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMensaje() {
        return mensaje;
    }

    public void setMensaje(String mensaje) {
        this.mensaje = mensaje;
    }

    public String getCargo() {
        return cargo;
    }

    public void setCargo(String cargo) {
        this.cargo = cargo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public String getImageFilename() {
        return imageFilename;
    }

    public void setImageFilename(String imageFilename) {
        this.imageFilename = imageFilename;
    }

    public String getSoundFilename() {
        return soundFilename;
    }

    public void setSoundFilename(String soundFilename) {
        this.soundFilename = soundFilename;
    }

    public String getVideoFilename() {
        return videoFilename;
    }

    public void setVideoFilename(String videoFilename) {
        this.videoFilename = videoFilename;
    }
}
