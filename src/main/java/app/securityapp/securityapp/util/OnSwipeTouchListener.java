package app.securityapp.securityapp.util;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch listener that turns a confirmed single tap on the view into singleTap(x, y), in the
 * view's coordinates. Subclasses override singleTap.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    private GestureDetector gestureDetector;

    public void singleTap(int toX, int toY) {
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (gestureDetector == null) {
            gestureDetector = new GestureDetector(v.getContext(), new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    singleTap((int) e.getX(), (int) e.getY());
                    return true;
                }
            });
        }
        return gestureDetector.onTouchEvent(event);
    }
}
