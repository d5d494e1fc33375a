package app.securityapp.securityapp.util;

import android.app.Activity;
import android.view.View;

/**
 * Hides the system bars over a full-screen view and reports when they show or hide. flags is a
 * sum of 2 (hide the status bar) and 4 (hide the navigation bar too), so 6 hides both. The bars
 * come back by themselves when the user touches the screen.
 */
public class SystemUiHider {

    private static final int FLAG_FULLSCREEN = 0x2;
    private static final int FLAG_HIDE_NAVIGATION = 0x4;

    private final View anchorView;
    private final int flags;
    private OnVisibilityChangeListener onVisibilityChangeListener;
    private boolean visible = true;

    public interface OnVisibilityChangeListener {
        void onVisibilityChange(boolean visible);
    }

    private SystemUiHider(View anchorView, int flags) {
        this.anchorView = anchorView;
        this.flags = flags;
    }

    public static SystemUiHider getInstance(Activity activity, View anchorView, int flags) {
        return new SystemUiHider(anchorView, flags);
    }

    /**
     * Starts following the bars' visibility.
     */
    public void setup() {
        anchorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int vis) {
                boolean shown = (vis & hideFlags()) == 0;
                if (shown != visible) {
                    visible = shown;
                    if (onVisibilityChangeListener != null) {
                        onVisibilityChangeListener.onVisibilityChange(shown);
                    }
                }
            }
        });
    }

    public void hide() {
        anchorView.setSystemUiVisibility(hideFlags() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        if (visible) {
            visible = false;
            if (onVisibilityChangeListener != null) {
                onVisibilityChangeListener.onVisibilityChange(false);
            }
        }
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        this.onVisibilityChangeListener = listener;
    }

    private int hideFlags() {
        int hide = 0;
        if ((flags & FLAG_FULLSCREEN) != 0) {
            hide |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        if ((flags & FLAG_HIDE_NAVIGATION) != 0) {
            hide |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        return hide;
    }
}
