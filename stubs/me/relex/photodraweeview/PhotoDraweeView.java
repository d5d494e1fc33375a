// Stands in for PhotoDraweeView (me.relex.photodraweeview), which is not served: a small working
// replacement written from the app's caller (Ecu911AsistanceActivity). A Fresco SimpleDraweeView
// that shows the whole picture its controller loads; a double tap zooms in at the tapped point (or
// back out), and a drag pans the zoomed picture.
package me.relex.photodraweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class PhotoDraweeView extends SimpleDraweeView {
    private final Matrix mZoom = new Matrix();
    private final GestureDetector mGestures;
    private int mImageWidth, mImageHeight;

    public PhotoDraweeView(Context context) {
        this(context, null);
    }

    public PhotoDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
        mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mZoom.isIdentity()) {
                    float z = zoomLevel();
                    mZoom.setScale(z, z, e.getX(), e.getY());
                } else {
                    mZoom.reset();
                }
                invalidate();
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (mZoom.isIdentity()) {
                    return false;
                }
                mZoom.postTranslate(-dx, -dy);
                keepInside();
                invalidate();
                return true;
            }
        });
    }

    /** The loaded picture's own size: a double tap then zooms to show it at that size (2x to 5x). */
    public void update(int imageInfoWidth, int imageInfoHeight) {
        mImageWidth = imageInfoWidth;
        mImageHeight = imageInfoHeight;
        mZoom.reset();
        invalidate();
    }

    private float zoomLevel() {
        if (mImageWidth <= 0 || mImageHeight <= 0 || getWidth() == 0 || getHeight() == 0) {
            return 2f;
        }
        float fitted = Math.min((float) getWidth() / mImageWidth, (float) getHeight() / mImageHeight);
        return Math.max(2f, Math.min(5f, 1f / fitted));
    }

    /** Moves the zoomed picture back so it still covers the whole view. */
    private void keepInside() {
        RectF r = new RectF(0, 0, getWidth(), getHeight());
        mZoom.mapRect(r);
        float dx = r.left > 0 ? -r.left : (r.right < getWidth() ? getWidth() - r.right : 0);
        float dy = r.top > 0 ? -r.top : (r.bottom < getHeight() ? getHeight() - r.bottom : 0);
        mZoom.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = mGestures.onTouchEvent(event);
        return super.onTouchEvent(event) || handled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int save = canvas.save();
        canvas.concat(mZoom);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
