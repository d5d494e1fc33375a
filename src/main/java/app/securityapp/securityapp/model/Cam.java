/*
 * Holds one camera entry as three plain properties: an int index, a MediaPlayer from the
 * veg.mediaplayer SDK and the rtsp string, each read and written through its own getter and setter
 * without checks.
 */
package app.securityapp.securityapp.model;

import veg.mediaplayer.sdk.MediaPlayer;

public class Cam {
    private int index;
    private MediaPlayer player;
    private String rtsp;

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public MediaPlayer getPlayer() {
        return player;
    }

    public void setPlayer(MediaPlayer player) {
        this.player = player;
    }

    public String getRtsp() {
        return rtsp;
    }

    public void setRtsp(String rtsp) {
        this.rtsp = rtsp;
    }

}
