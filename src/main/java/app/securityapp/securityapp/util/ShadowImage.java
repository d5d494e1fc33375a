package app.securityapp.securityapp.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A thumbnail: the bitmap scaled to width x height (px) over a soft shadow moved by shadowOffset.
 * Its intrinsic size leaves room for the shadow.
 */
public class ShadowImage extends Drawable {

    private final Bitmap bitmap;
    private final float width;
    private final float height;
    private final PointF shadowOffset;
    private final float shadowRadius;
    private final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public ShadowImage(Resources res, Bitmap bitmap, float width, float height, PointF shadowOffset, float shadowRadius) {
        this.bitmap = bitmap;
        this.width = width;
        this.height = height;
        this.shadowOffset = shadowOffset;
        this.shadowRadius = shadowRadius;
        shadowPaint.setColor(Color.argb(96, 0, 0, 0));
        if (shadowRadius > 0) {
            shadowPaint.setShadowLayer(shadowRadius, 0, 0, Color.argb(96, 0, 0, 0));
        }
    }

    @Override
    public void draw(Canvas canvas) {
        float left = getBounds().left + shadowRadius + Math.max(0, -shadowOffset.x);
        float top = getBounds().top + shadowRadius + Math.max(0, -shadowOffset.y);
        RectF image = new RectF(left, top, left + width, top + height);
        RectF shadow = new RectF(image);
        shadow.offset(shadowOffset.x, shadowOffset.y);
        canvas.drawRect(shadow, shadowPaint);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, null, image, bitmapPaint);
        } else {
            bitmapPaint.setColor(Color.WHITE);
            canvas.drawRect(image, bitmapPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(width + Math.abs(shadowOffset.x) + 2 * shadowRadius);
    }

    @Override
    public int getIntrinsicHeight() {
        return (int) Math.ceil(height + Math.abs(shadowOffset.y) + 2 * shadowRadius);
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        shadowPaint.setAlpha(alpha * 96 / 255);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
