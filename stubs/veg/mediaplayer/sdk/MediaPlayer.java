// Stands in for the VXG player view veg.mediaplayer.sdk.MediaPlayer, which is not served.
// A plain stand-in, written from the app's callers: a real View that opens a URL, "plays" it as a
// placeholder frame (no network, no decoding), pauses, closes, reports its state through getState()
// and reports every transition through the registered callback's Status(int), posted on the main
// looper one code at a time as a device would. Snapshots give a plain placeholder frame; recording
// only keeps the request.
package veg.mediaplayer.sdk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

public class MediaPlayer extends FrameLayout {

    /** What the app registers with Open: status codes and (unused here) raw stream data. */
    public interface MediaPlayerCallback {
        int Status(int arg);
        int OnReceiveData(ByteBuffer buffer, int size, long pts);
    }

    public enum PlayerState { Opening, Opened, Started, Paused, Closing, Closed }

    /**
     * The callers switch both on these names and on their ordinals (3, 5, 6, 8, 9, 10, 11, 16, 18,
     * 19, 20, 21, 36, 39, 48, 50), so each named code sits at the ordinal its handling gives it.
     * RESERVED_n only hold the places no caller names. The value passed to Status is the ordinal.
     */
    public enum PlayerNotifyCodes {
        RESERVED_0, PLP_BUILD_STARTING, PLP_BUILD_SUCCESSFUL, PLP_BUILD_FAILED,
        PLP_PLAY_STARTING, PLP_PLAY_SUCCESSFUL, PLP_PLAY_FAILED,
        PLP_CLOSE_STARTING, PLP_CLOSE_SUCCESSFUL, PLP_CLOSE_FAILED, PLP_ERROR, PLP_EOS,
        PLP_PLAY_PAUSED, RESERVED_13, RESERVED_14, RESERVED_15,
        CP_CONNECT_STARTING, CP_CONNECT_SUCCESSFUL, CP_CONNECT_FAILED, CP_INTERRUPTED,
        CP_ERROR_DISCONNECTED, CP_STOPPED,
        RESERVED_22, RESERVED_23, RESERVED_24, RESERVED_25, RESERVED_26, RESERVED_27, RESERVED_28,
        RESERVED_29, RESERVED_30, RESERVED_31, RESERVED_32, RESERVED_33, RESERVED_34, RESERVED_35,
        VDP_STOPPED, RESERVED_37, RESERVED_38, VRP_STOPPED,
        RESERVED_40, RESERVED_41, RESERVED_42, RESERVED_43, RESERVED_44, RESERVED_45, RESERVED_46,
        RESERVED_47, ADP_STOPPED, RESERVED_49, ARP_STOPPED;

        public int getValue() {
            return ordinal();
        }

        /** The code for a Status value, or null for a value that is no code. */
        public static PlayerNotifyCodes forValue(int value) {
            PlayerNotifyCodes[] all = values();
            return value >= 0 && value < all.length ? all[value] : null;
        }
    }

    /** Recording options; forType gives each its bit, which the callers OR together. */
    public enum PlayerRecordFlags {
        PP_RECORD_AUTO_START, PP_RECORD_SPLIT_BY_TIME, PP_RECORD_PTS_CORRECTION;

        public static int forType(PlayerRecordFlags flag) {
            return 1 << flag.ordinal();
        }
    }

    /** A captured frame: RGBA bytes, 4 per pixel, row by row. */
    public static class VideoShot {
        private final ByteBuffer data;
        private final int width, height;

        VideoShot(ByteBuffer data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }

        public ByteBuffer getData() { return data; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
    }

    /** The settings of the current stream: what Open was given and what the app changes later. */
    public static class MediaPlayerConfig {
        private String url;
        private int connectionProtocol, connectionDetectionTime, connectionBufferingTime;
        private int decodingType, rendererType, synchroEnable, synchroNeedDropVideoFrames;
        private int enableColorVideo, aspectRatioMode, aspectRatioZoomModePercent = 100;
        private int dataReceiveTimeout = 30000, numberOfCPUCores;

        public void setAspectRatioMode(int mode) { aspectRatioMode = mode; }
        public void setAspectRatioZoomModePercent(int percent) { aspectRatioZoomModePercent = percent; }
        public int getDataReceiveTimeout() { return dataReceiveTimeout; }
    }

    /** The size of the placeholder stream's frames. */
    private static final int FRAME_WIDTH = 640, FRAME_HEIGHT = 480;
    private static final int FRAME_COLOR = 0xFF37474F, PAUSED_COLOR = 0xFF263238;

    public boolean mIsPaused = false;

    private final MediaPlayerConfig config = new MediaPlayerConfig();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ArrayDeque<Object[]> pending = new ArrayDeque<>();
    private final Paint paint = new Paint();
    private boolean pumpPosted = false;
    private PlayerState state = PlayerState.Closed;
    private MediaPlayerCallback callback;
    private int background = Color.BLACK;

    private String recordPath, recordPrefix;
    private int recordFlags, recordSplitTime, recordSplitSize;
    private boolean recording = false;

    public MediaPlayer(Context context) {
        this(context, null);
    }

    public MediaPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public MediaPlayerConfig getConfig() {
        return config;
    }

    public PlayerState getState() {
        return state;
    }

    /**
     * Starts opening url with the given settings; the result arrives through callback. An empty
     * url, a network url without host, or a file that does not exist fails to connect.
     */
    public int Open(String url, int connectionProtocol, int connectionDetectionTime,
                    int connectionBufferingTime, int decodingType, int rendererType,
                    int synchroEnable, int synchroNeedDropVideoFrames, int enableColorVideo,
                    int aspectRatioMode, int dataReceiveTimeout, int numberOfCPUCores,
                    MediaPlayerCallback callback) {
        if (state != PlayerState.Closed) {
            Close();
        }
        MediaPlayerConfig c = config;
        c.url = url;
        c.connectionProtocol = connectionProtocol;
        c.connectionDetectionTime = connectionDetectionTime;
        c.connectionBufferingTime = connectionBufferingTime;
        c.decodingType = decodingType;
        c.rendererType = rendererType;
        c.synchroEnable = synchroEnable;
        c.synchroNeedDropVideoFrames = synchroNeedDropVideoFrames;
        c.enableColorVideo = enableColorVideo;
        c.aspectRatioMode = aspectRatioMode;
        c.dataReceiveTimeout = dataReceiveTimeout;
        c.numberOfCPUCores = numberOfCPUCores;
        this.callback = callback;
        mIsPaused = false;
        state = PlayerState.Opening;

        report(PlayerNotifyCodes.PLP_BUILD_STARTING, null);
        report(PlayerNotifyCodes.CP_CONNECT_STARTING, null);
        if (!reachable(url)) {
            report(PlayerNotifyCodes.CP_CONNECT_FAILED, PlayerState.Closed);
            return -1;
        }
        report(PlayerNotifyCodes.CP_CONNECT_SUCCESSFUL, null);
        report(PlayerNotifyCodes.PLP_BUILD_SUCCESSFUL, PlayerState.Opened);
        report(PlayerNotifyCodes.PLP_PLAY_STARTING, null);
        report(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL, PlayerState.Started);
        return 0;
    }

    private static boolean reachable(String url) {
        if (url == null || url.trim().isEmpty()) {
            return false;
        }
        if (!url.contains("://")) {
            return new File(url).isFile();
        }
        Uri uri = Uri.parse(url.trim());
        if ("file".equals(uri.getScheme())) {
            return uri.getPath() != null && new File(uri.getPath()).isFile();
        }
        return uri.getHost() != null && !uri.getHost().isEmpty();
    }

    /** Closes at once (getState() is Closed on return); the codes follow on the main looper. */
    public int Close() {
        if (state == PlayerState.Closed) {
            return 0;
        }
        pending.clear();
        state = PlayerState.Closed;
        mIsPaused = false;
        recording = false;
        report(PlayerNotifyCodes.PLP_CLOSE_STARTING, null);
        report(PlayerNotifyCodes.PLP_CLOSE_SUCCESSFUL, null);
        invalidate();
        return 0;
    }

    public int Pause() {
        if (state != PlayerState.Started) {
            return -1;
        }
        state = PlayerState.Paused;
        mIsPaused = true;
        report(PlayerNotifyCodes.PLP_PLAY_PAUSED, null);
        invalidate();
        return 0;
    }

    public int Play() {
        if (state != PlayerState.Paused && state != PlayerState.Opened) {
            return -1;
        }
        state = PlayerState.Started;
        mIsPaused = false;
        report(PlayerNotifyCodes.PLP_PLAY_SUCCESSFUL, null);
        invalidate();
        return 0;
    }

    /** The host paused: a playing stream pauses. */
    public void onPause() {
        Pause();
    }

    /** The host resumed: a paused stream plays again. */
    public void onResume() {
        Play();
    }

    public void onDestroy() {
        Close();
        pending.clear();
        callback = null;
    }

    /** Decoder type 1 asks for the hardware decoder. */
    public boolean IsHardwareDecoding() {
        return state != PlayerState.Closed && config.decodingType == 1;
    }

    public void backgroundColor(int color) {
        background = color;
        invalidate();
    }

    /** Redraws with the current aspect settings. */
    public void UpdateView() {
        invalidate();
    }

    /** The current frame scaled to width x height (-1 for the stream's size), or null with none. */
    public VideoShot getVideoShot(int width, int height) {
        if (state != PlayerState.Started && state != PlayerState.Paused) {
            return null;
        }
        int w = width > 0 ? width : FRAME_WIDTH;
        int h = height > 0 ? height : FRAME_HEIGHT;
        ByteBuffer data = ByteBuffer.allocate(w * h * 4);
        for (int i = 0; i < w * h; i++) {
            data.put((byte) Color.red(FRAME_COLOR)).put((byte) Color.green(FRAME_COLOR))
                    .put((byte) Color.blue(FRAME_COLOR)).put((byte) 0xFF);
        }
        data.rewind();
        return new VideoShot(data, w, h);
    }

    public int RecordSetup(String path, int flags, int splitTime, int splitSize, String prefix) {
        recordPath = path;
        recordFlags = flags;
        recordSplitTime = splitTime;
        recordSplitSize = splitSize;
        recordPrefix = prefix;
        return 0;
    }

    /** Starts recording the open stream into the path given to RecordSetup. */
    public int RecordStart() {
        if (recordPath == null || recordPath.isEmpty() || state == PlayerState.Closed) {
            return -1;
        }
        recording = true;
        return 0;
    }

    public int RecordStop() {
        recording = false;
        return 0;
    }

    public boolean isRecording() {
        return recording;
    }

    /** Host side: the stream drops, as a camera going off the network would. */
    public void reportDisconnected() {
        if (state != PlayerState.Closed) {
            report(PlayerNotifyCodes.CP_ERROR_DISCONNECTED, null);
        }
    }

    /** Host side: the stream reaches its end, as a file does. */
    public void reportEndOfStream() {
        if (state != PlayerState.Closed) {
            report(PlayerNotifyCodes.PLP_EOS, null);
        }
    }

    /**
     * Queues a code (and the state it brings) for the callback. One code is delivered per pass
     * of the main looper, so what the callback posts for one code runs before the next arrives.
     */
    private void report(PlayerNotifyCodes code, PlayerState after) {
        pending.add(new Object[] {code, after, callback});
        if (!pumpPosted) {
            pumpPosted = true;
            main.post(this::deliverNext);
        }
    }

    private void deliverNext() {
        pumpPosted = false;
        Object[] step = pending.poll();
        if (step == null) {
            return;
        }
        if (step[1] != null) {
            state = (PlayerState) step[1];
            invalidate();
        }
        MediaPlayerCallback cb = (MediaPlayerCallback) step[2];
        if (cb != null) {
            cb.Status(((PlayerNotifyCodes) step[0]).getValue());
        }
        if (!pending.isEmpty() && !pumpPosted) {
            pumpPosted = true;
            main.post(this::deliverNext);
        }
    }

    /** Draws the background and, while a stream is open, the placeholder frame per aspect mode. */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(background);
        if (state != PlayerState.Opened && state != PlayerState.Started && state != PlayerState.Paused) {
            return;
        }
        float vw = getWidth(), vh = getHeight();
        float fit = Math.min(vw / FRAME_WIDTH, vh / FRAME_HEIGHT);
        float fill = Math.max(vw / FRAME_WIDTH, vh / FRAME_HEIGHT);
        float sx, sy;
        switch (config.aspectRatioMode) {
            case 0: sx = vw / FRAME_WIDTH; sy = vh / FRAME_HEIGHT; break;   // stretch
            case 2: sx = sy = fill; break;                                  // crop
            case 3: sx = sy = 1f; break;                                    // real size
            case 4: sx = sy = fit * config.aspectRatioZoomModePercent / 100f; break; // zoom
            default: sx = sy = fit; break;                                  // keep aspect
        }
        float w = FRAME_WIDTH * sx, h = FRAME_HEIGHT * sy;
        paint.setColor(state == PlayerState.Paused ? PAUSED_COLOR : FRAME_COLOR);
        canvas.drawRect(new RectF((vw - w) / 2, (vh - h) / 2, (vw + w) / 2, (vh + h) / 2), paint);
    }
}
