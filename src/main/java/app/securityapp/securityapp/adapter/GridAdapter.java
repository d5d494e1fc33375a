/*
 * Abstract list adapter for a collection of Zone items. Subclasses supply loading, selection and
 * thumbnail control, while this base holds the shared itemList and the current and previous
 * selection, and draws each row by inflating a layout that shows the zone's name. The constructor
 * converts thumbnail and shadow sizes from dp to pixels before it builds the blank ShadowImage
 * placeholder from them.
 */
package app.securityapp.securityapp.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Zone;
import app.securityapp.securityapp.util.ShadowImage;

import java.util.ArrayList;

public abstract class GridAdapter extends BaseAdapter {
    /**
     * Callback handed in through the constructor and stored in the protected callback field, where
     * subclasses can report a load result.
     */
    public interface GridAdapterCallback{
        void onLoadComplete(boolean success);
    }

    protected Context mContext;

    protected ArrayList<Zone> itemList = null;
    /**
     * Current selection, set through set_sel and looked up in itemList by is_sel_exist.
     */
    protected Zone m_sel = null;
    /**
     * Read through get_prev; nothing in this class assigns it.
     */
    protected Zone m_prev = null;

    private ShadowImage drawableBlank = null;
    /**
     * These defaults are in dp; the constructor overwrites each of them with its pixel equivalent.
     */
    private float shadowRadius = 1; //dp
    private PointF shadowDirection = new PointF(1, 1);  //dp
    private float thumbWidth = 96;  //dp
    private float thumbHeight = 72; //dp

    public abstract boolean Load();
    public abstract boolean Close();
    public abstract boolean GoBackFromSelectedItem();
    public abstract boolean Refresh();
    public abstract boolean StartThumbnailUpdate();
    public abstract boolean StopThumbnailUpdate();

    public abstract boolean AddItem(Zone doc);

    public abstract Zone getItem(String id);
    public abstract Zone getSelectedItem();
    public abstract Zone getNextSelectedItem(String id);
    public abstract Zone getPreviousSelectedItem(String id);
    public abstract boolean SelectItem(String id);
    public abstract boolean SelectItem(Zone item);
    public abstract Zone getFirstItem();
    public abstract boolean isItemExistByUrl(final String url);

    protected GridAdapterCallback callback = null;

    public GridAdapter(Context c, GridAdapterCallback callback){
        mContext = c;
        this.callback = callback;
        // convert the dp sizes to pixels
        thumbWidth = pxFromDp(96);
        thumbHeight = pxFromDp(thumbHeight);
        shadowDirection = new PointF(pxFromDp(shadowDirection.x), pxFromDp(shadowDirection.y));
        shadowRadius = pxFromDp(shadowRadius);
        // The placeholder is built once per adapter from the pixel sizes, so it has to come after
        // the conversions above.
        drawableBlank = new ShadowImage(mContext.getResources(),
                BitmapFactory.decodeResource(c.getResources(), R.drawable.blank), thumbWidth, thumbHeight,
                shadowDirection, shadowRadius);
        itemList = new ArrayList<>();
    }

    public  ArrayList<Zone> getList(){
        return  itemList;
    }
    @Override
    public int getCount() {
        return itemList.size();
    }

    @Override
    public Object getItem(int position) {
        return itemList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 1;
    }

    public void set_sel(Zone doc){
        m_sel = doc;
    }

    public Zone get_sel(){
        return m_sel;
    }

    public Zone get_prev(){
        return m_prev;
    }

    /**
     * Matches by getId() rather than by reference, so a reloaded list holding new Zone objects
     * still finds the selection. Returns false when nothing is selected or the list is empty.
     */
    public boolean is_sel_exist(){
        boolean bFound = false;
        Zone selItem = get_sel();
        if(selItem != null && itemList != null && itemList.size() > 0){
            for (Zone item : itemList
                 ) {
                if(item.getId().equals(selItem.getId())){
                    bFound = true;
                    break;
                }
            }
        }
        return bFound;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled convertView is reused, and a new row is inflated only when there is none;
        // attachToRoot is false so the grid adds the view itself.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.item_row_doc, parent, false);
        }

        Zone doc = itemList.get(position);
        // The zone is stored as the view's tag so code holding only the row view can get the item
        // back.
        view.setTag(doc);
        TextView document_text_1 = (TextView) view.findViewById(R.id.document_text_1);
        document_text_1.setText(doc.getName());

        return view;
    }

    /**
     * Inverse of pxFromDp: 192 px at a density of 2.0 gives 96 dp.
     */
    protected float dpFromPx(float px)
    {
        return px / mContext.getResources().getDisplayMetrics().density;
    }

    protected float pxFromDp(float dp)
    {
        return dp * mContext.getResources().getDisplayMetrics().density;
    }
}
