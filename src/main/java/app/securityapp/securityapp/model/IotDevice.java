/*
 * Data holder for an IoT action entry: id, code, name, type, accion, param, subscription id,
 * camera id and creation time, all as text. Plain getters and setters expose them, but
 * video_camera_id and created_at can only be set here. EditIotActivity fills id, code, name, type
 * and param from intent extras and sends edits back through its own request.
 */
package app.securityapp.securityapp.model;

/**
 * An IoT action shown with the cameras. type is e.g. ALARMA, GPS or CHAT; accion is EMITIR, GPS
 * or CHAT.
 */
public class IotDevice {
    private String id;
    private String code;
    private String name;
    private String type;
    private String accion;
    /**
     * Free text; the edit form accepts it empty, while code, name and type are required there.
     */
    private String param;
    private String suscription_id;
    private String video_camera_id;
    private String created_at;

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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getAccion() {
        return accion;
    }

    public void setAccion(String accion) {
        this.accion = accion;
    }

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getSuscription_id() {
        return suscription_id;
    }

    public void setSuscription_id(String suscription_id) {
        this.suscription_id = suscription_id;
    }

    public void setVideo_camera_id(String video_camera_id) {
        this.video_camera_id = video_camera_id;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }
}
