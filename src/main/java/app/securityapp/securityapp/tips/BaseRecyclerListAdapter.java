/*
 * Gives RecyclerView adapters a shared backing list, plus methods that change it and then send the
 * matching notify call, so subclasses only create and bind view holders. getItemCount and getItem
 * read mItemList, and each add, remove and clear updates it before notifying the position or range
 * it touched. The array and Collection constructors copy the given items into a new ArrayList,
 * while the List constructor keeps the given list by reference.
 */
package app.securityapp.securityapp.tips;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public abstract class BaseRecyclerListAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The backing list read by every method; replaced by setItemList or the List constructor.
     */
    protected List<T> mItemList = new ArrayList<>();

    @Override
    public int getItemCount() {
        return mItemList.size();
    }

    /**
     * Returns the live list, not a copy; changes made through it send no notify calls.
     */
    public List<T> getItemList() {
        return mItemList;
    }

    /**
     * Keeps the caller's list by reference. The old list, unless it is the given one, is cleared
     * first, which also empties it for anyone still holding it.
     */
    public void setItemList(List<T> listData) {
        if (mItemList != listData) {
            mItemList.clear();
        }
        mItemList = listData;
        notifyDataSetChanged();
    }

    public T getItem(int position) {
        return mItemList.get(position);
    }

    public BaseRecyclerListAdapter<T, VH> add(T entity) {
        mItemList.add(entity);
        // The appended item is at the new last index: a size of 4 after the add gives position 3.
        notifyItemInserted(mItemList.size() - 1);
        return this;
    }

    public BaseRecyclerListAdapter<T, VH> addAll(T[] array) {
        return addAll(Arrays.asList(array));
    }

    public BaseRecyclerListAdapter<T, VH> addAll(Collection<T> collection) {
        mItemList.addAll(collection);
        // The range starts where the new items begin: 3 items plus 2 added gives start 5 - 2 = 3,
        // count 2.
        notifyItemRangeInserted(mItemList.size() - collection.size(), collection.size());
        return this;
    }

    public BaseRecyclerListAdapter<T, VH> add(int position, T entity) {
        mItemList.add(position, entity);
        notifyItemInserted(position);
        return this;
    }

    public BaseRecyclerListAdapter<T, VH> remove(int position) {
        mItemList.remove(position);
        notifyItemRemoved(position);
        return this;
    }

    /**
     * 删除
     *
     * @param entity
     */
    public BaseRecyclerListAdapter<T, VH> remove(T entity) {
        // An absent entity gives index -1, which is passed on to remove(int) as it is.
        int position = mItemList.indexOf(entity);
        return remove(position);
    }

    /**
     * 清空
     */
    public BaseRecyclerListAdapter<T, VH> clear() {
        mItemList.clear();
        notifyDataSetChanged();
        return this;
    }

    public boolean isEmpty() {
        return mItemList == null || mItemList.isEmpty();
    }

    public BaseRecyclerListAdapter() {
    }

    public BaseRecyclerListAdapter(T[] data) {
        if (data == null) {
            throw new IllegalArgumentException("don't pass null in");
        }
        // Copies the array's elements, so later changes to the array are not seen.
        mItemList.addAll(Arrays.asList(data));
    }

    public BaseRecyclerListAdapter(Collection<T> data) {
        if (data == null) {
            throw new IllegalArgumentException("don't pass null in");
        }
        // Copies the elements into the adapter's own ArrayList.
        mItemList.addAll(data);
    }

    public BaseRecyclerListAdapter(List<T> data) {
        // Java picks this constructor over the Collection one for any List argument, so the caller
        // and the adapter share the same list.
        mItemList = data;
        if (mItemList == null) {
            throw new IllegalArgumentException("don't pass null in");
        }
    }
}
