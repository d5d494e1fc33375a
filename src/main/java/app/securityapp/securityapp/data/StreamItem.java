/*
 * Grid entry that puts its drawable into the item view's document_item ImageView, unless the
 * parent GridData drawing has already handled the item.
 */
package app.securityapp.securityapp.data;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.widget.ImageView;

import app.securityapp.securityapp.R;

public class StreamItem extends GridData {

    public StreamItem(String title, String url, String user, String password, String token, int imgid, String dir) {
        super(title, url, user, password, token, imgid, dir);
    }

    /**
     * Returns true if the parent already drew or if this method applied the drawable. Returns
     * false when the inherited draw field is still null.
     */
    @Override
    public boolean DrawItem(final Context context, final View view, float THUMB_HEIGHT,
                            float THUMB_WIDTH, float currentTextHeight,
                            PointF SHADOW_OFFSET)
    {
        boolean once = super.DrawItem(context, view, THUMB_HEIGHT, THUMB_WIDTH, currentTextHeight, SHADOW_OFFSET);

        if ( once == true )
            return once;
        // If there exists a drawable, we show it.
        ImageView hImage = (ImageView) view.findViewById(R.id.document_item);
        // The software layer is set before the null check, so it applies even when no drawable is
        // shown yet.
        hImage.setLayerType(ImageView.LAYER_TYPE_SOFTWARE, null);

        if ( draw == null )
            return once;

        hImage.setImageDrawable(draw);

        hImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // The inherited isUpdate flag is cleared only on the path where a drawable was actually
        // set.
        isUpdate = false;
        once = true;
        return once;
    }

}
