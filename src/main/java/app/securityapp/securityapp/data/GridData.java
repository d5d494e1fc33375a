package app.securityapp.securityapp.data;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;

import app.securityapp.securityapp.util.ShadowImage;

/**
 * One item of a grid of streams: its title, address, credentials, thumbnail image resource and
 * folder. draw holds the thumbnail once it is made; isUpdate stays true until the item is drawn.
 */
public class GridData {

    protected String title;
    protected String url;
    protected String user;
    protected String password;
    protected String token;
    protected int imgid;
    protected String dir;

    protected Drawable draw = null;
    protected boolean isUpdate = true;

    public GridData(String title, String url, String user, String password, String token, int imgid, String dir) {
        this.title = title;
        this.url = url;
        this.user = user;
        this.password = password;
        this.token = token;
        this.imgid = imgid;
        this.dir = dir;
    }

    /**
     * Returns true when the item is already drawn and nothing needs doing. Otherwise makes the
     * thumbnail from imgid (THUMB_WIDTH x THUMB_HEIGHT px with its shadow) if there is none yet,
     * and returns false so that the subclass shows it.
     */
    public boolean DrawItem(Context context, View view, float THUMB_HEIGHT, float THUMB_WIDTH,
                            float currentTextHeight, PointF SHADOW_OFFSET) {
        if (!isUpdate) {
            return true;
        }
        if (draw == null && imgid != 0) {
            float radius = Math.max(Math.abs(SHADOW_OFFSET.x), Math.abs(SHADOW_OFFSET.y));
            draw = new ShadowImage(context.getResources(),
                    BitmapFactory.decodeResource(context.getResources(), imgid),
                    THUMB_WIDTH, THUMB_HEIGHT, SHADOW_OFFSET, radius);
        }
        return false;
    }
}
