package app.securityapp.securityapp.tips;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose rows are picked by the class of each item: addViewType registers, for an item
 * class, the factory of the holder that shows it. The first registered class the item is an
 * instance of decides its view type. T is the item type; callers use it raw, with lists of their
 * own model class.
 */
public class RecyclerListAdapter<T> extends BaseRecyclerListAdapter<T, RecyclerListAdapter.ViewHolder> {

    private final List<Class<?>> mItemClasses = new ArrayList<>();
    private final List<ViewHolderFactory<? extends ViewHolder>> mFactories = new ArrayList<>();

    public RecyclerListAdapter() {
    }

    public void addViewType(Class<?> itemClass, ViewHolderFactory<? extends ViewHolder> factory) {
        mItemClasses.add(itemClass);
        mFactories.add(factory);
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        for (int i = 0; i < mItemClasses.size(); i++) {
            if (mItemClasses.get(i).isInstance(item)) {
                return i;
            }
        }
        throw new IllegalStateException("No view type registered for " + item.getClass().getName());
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return mFactories.get(viewType).onCreateViewHolder(parent);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.bind(getItem(position), position);
    }

    public interface ViewHolderFactory<VH> {
        VH onCreateViewHolder(ViewGroup parent);
    }

    /**
     * Holder of one row; bind fills itemView with the item at the given position.
     */
    public abstract static class ViewHolder<T> extends RecyclerView.ViewHolder {

        public ViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(T item, int position);
    }
}
