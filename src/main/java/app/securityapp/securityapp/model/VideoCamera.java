/*
 * Mutable record of one camera channel. It holds name, channel, port and rtsp text, a serial,
 * zones text, subscription and user ids, a creation time, the parent device as an id and as an
 * optional VideoDevice object, and a position. Apart from setSound_id, every setter stores its
 * argument unchanged, and setSound_id is the one place where a value is rewritten on the way in.
 */
package app.securityapp.securityapp.model;

/**
 * A channel of a video device. sound_id starts empty and a null sets it back to empty, so callers
 * can call isEmpty() on it.
 */
public class VideoCamera {
    private String id;
    private String name;
    /**
     * channel and port are strings, so any numeric use needs parsing by the caller.
     */
    private String channel;
    private String port;
    private String rtsp;
    private String serie;
    /**
     * The empty default is what lets getSound_id skip a null check on a fresh object.
     */
    private String sound_id = "";
    private String zonas;
    private String suscription_id;
    private String user_id;
    private String created_at;
    /**
     * Holds only the parent's id, while device holds the whole object. Setting one does not update
     * the other, so the two can refer to different devices.
     */
    private String videoDeviceId;
    private double lat;
    private double lng;
    private VideoDevice device;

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

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getRtsp() {
        return rtsp;
    }

    public void setRtsp(String rtsp) {
        this.rtsp = rtsp;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getSound_id() {
        return sound_id;
    }

    public void setSound_id(String sound_id) {
        // Example: setSound_id(null) stores "", so getSound_id().isEmpty() is true; "7" is stored
        // as "7".
        this.sound_id = sound_id == null ? "" : sound_id;
    }

    public String getZonas() {
        return zonas;
    }

    public void setZonas(String zonas) {
        this.zonas = zonas;
    }

    public String getSuscription_id() {
        return suscription_id;
    }

    public void setSuscription_id(String suscription_id) {
        this.suscription_id = suscription_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public String getVideoDeviceId() {
        return videoDeviceId;
    }

    public void setVideoDeviceId(String videoDeviceId) {
        this.videoDeviceId = videoDeviceId;
    }

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLng() {
        return lng;
    }

    public void setLng(double lng) {
        this.lng = lng;
    }

    public VideoDevice getDevice() {
        return device;
    }

    public void setDevice(VideoDevice device) {
        this.device = device;
    }
}
