package app.securityapp.securityapp.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The video player's settings, one instance for the app, kept in the "player_settings"
 * preferences. getInstance(Context) must run once before getInstance() is used.
 */
public class SharedSettings {

    private static final String PREFS_NAME = "player_settings";
    private static SharedSettings instance;

    private final SharedPreferences preferences;

    public int connectionProtocol = 0;
    /** Milliseconds. */
    public int connectionDetectionTime = 5000;
    /** Milliseconds. */
    public int connectionBufferingTime = 1000;
    public int decoderType = 0;
    public int rendererType = 1;
    public int rendererEnableColorVideo = 1;
    /** Cycled 0 to 4 by the player screens. */
    public int rendererAspectRatioMode = 1;
    public int rendererAspectRatioZoomModePercent = 100;
    public int synchroEnable = 1;
    public int synchroNeedDropVideoFrames = 0;
    public int decoderNumberOfCpuCores = 0;
    public boolean AllowFullscreenMode = true;
    public boolean AllowPlayStreamsSequentially = false;
    public boolean showPreview = false;

    private SharedSettings(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SharedSettings getInstance(Context context) {
        if (instance == null) {
            instance = new SharedSettings(context);
        }
        return instance;
    }

    public static synchronized SharedSettings getInstance() {
        if (instance == null) {
            throw new IllegalStateException("SharedSettings.getInstance(Context) was not called");
        }
        return instance;
    }

    /**
     * Reads the saved values; a value never saved keeps its current one.
     */
    public void loadPrefSettings() {
        connectionProtocol = preferences.getInt("connectionProtocol", connectionProtocol);
        connectionDetectionTime = preferences.getInt("connectionDetectionTime", connectionDetectionTime);
        connectionBufferingTime = preferences.getInt("connectionBufferingTime", connectionBufferingTime);
        decoderType = preferences.getInt("decoderType", decoderType);
        rendererType = preferences.getInt("rendererType", rendererType);
        rendererEnableColorVideo = preferences.getInt("rendererEnableColorVideo", rendererEnableColorVideo);
        rendererAspectRatioMode = preferences.getInt("rendererAspectRatioMode", rendererAspectRatioMode);
        rendererAspectRatioZoomModePercent = preferences.getInt("rendererAspectRatioZoomModePercent", rendererAspectRatioZoomModePercent);
        synchroEnable = preferences.getInt("synchroEnable", synchroEnable);
        synchroNeedDropVideoFrames = preferences.getInt("synchroNeedDropVideoFrames", synchroNeedDropVideoFrames);
        decoderNumberOfCpuCores = preferences.getInt("decoderNumberOfCpuCores", decoderNumberOfCpuCores);
        AllowFullscreenMode = preferences.getBoolean("AllowFullscreenMode", AllowFullscreenMode);
        AllowPlayStreamsSequentially = preferences.getBoolean("AllowPlayStreamsSequentially", AllowPlayStreamsSequentially);
        showPreview = preferences.getBoolean("showPreview", showPreview);
    }

    public void savePrefSettings() {
        preferences.edit()
                .putInt("connectionProtocol", connectionProtocol)
                .putInt("connectionDetectionTime", connectionDetectionTime)
                .putInt("connectionBufferingTime", connectionBufferingTime)
                .putInt("decoderType", decoderType)
                .putInt("rendererType", rendererType)
                .putInt("rendererEnableColorVideo", rendererEnableColorVideo)
                .putInt("rendererAspectRatioMode", rendererAspectRatioMode)
                .putInt("rendererAspectRatioZoomModePercent", rendererAspectRatioZoomModePercent)
                .putInt("synchroEnable", synchroEnable)
                .putInt("synchroNeedDropVideoFrames", synchroNeedDropVideoFrames)
                .putInt("decoderNumberOfCpuCores", decoderNumberOfCpuCores)
                .putBoolean("AllowFullscreenMode", AllowFullscreenMode)
                .putBoolean("AllowPlayStreamsSequentially", AllowPlayStreamsSequentially)
                .putBoolean("showPreview", showPreview)
                .apply();
    }
}
