/*
 * Data holder for one chat message of any kind. Fields for every kind sit side by side: text,
 * image, audio with its duration, link preview parts, file type and name, and coordinates. Which
 * ones matter depends on tipo. filetype and filename can be set but have no getters in this class.
 */
package app.securityapp.securityapp.model;

/**
 * One chat message. tipo is one of date, audio, image, link, file, location or text; thik
 * marks the first message of a run from the same sender.
 */
public class ChatMessage {
    private String id;
    private String tipo;
    private String userId;
    private String name;
    private String msg;
    private String image;
    private String audio;
    /**
     * duration is kept as the text it was given; nothing here parses it into a number.
     */
    private String duration;
    /**
     * The four link preview fields start as "" rather than null, so a message without a link still
     * returns a non-null value from each link getter. The other text fields start null.
     */
    private String linkHost = "";
    private String linkImage = "";
    private String linkTitle = "";
    private String linkDescription = "";
    private String filetype;
    private String filename;
    private String created;
    /**
     * Used by location messages; they read 0.0 when never set.
     */
    private double lat;
    private double lng;
    /**
     * readed and received are independent flags, both false until set.
     */
    private boolean readed;
    private boolean received;
    private boolean thik;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAudio() {
        return audio;
    }

    public void setAudio(String audio) {
        this.audio = audio;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getLinkHost() {
        return linkHost;
    }

    public void setLinkHost(String linkHost) {
        this.linkHost = linkHost;
    }

    public String getLinkImage() {
        return linkImage;
    }

    public void setLinkImage(String linkImage) {
        this.linkImage = linkImage;
    }

    public String getLinkTitle() {
        return linkTitle;
    }

    public void setLinkTitle(String linkTitle) {
        this.linkTitle = linkTitle;
    }

    public String getLinkDescription() {
        return linkDescription;
    }

    public void setLinkDescription(String linkDescription) {
        this.linkDescription = linkDescription;
    }

    public void setFiletype(String filetype) {
        this.filetype = filetype;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getCreated() {
        return created;
    }

    public void setCreated(String created) {
        this.created = created;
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

    public boolean isReaded() {
        return readed;
    }

    public void setReaded(boolean readed) {
        this.readed = readed;
    }

    public boolean isReceived() {
        return received;
    }

    public void setReceived(boolean received) {
        this.received = received;
    }

    public boolean isThik() {
        return thik;
    }

    public void setThik(boolean thik) {
        this.thik = thik;
    }
}
