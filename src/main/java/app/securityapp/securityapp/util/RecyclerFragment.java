package app.securityapp.securityapp.util;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.tips.RecyclerListAdapter;

import com.dinuscxj.refresh.RecyclerRefreshLayout;

/**
 * A paged list with pull-to-refresh. The subclass gives the layout manager, the adapter and the
 * InteractionListener that loads pages: requestRefresh runs when the view is created and on every
 * pull, and requestMore when the list is scrolled to its last item while more pages are expected.
 * The listener's own base methods report how a load ended (requestComplete: no more pages,
 * requestMore: more pages, requestFailure: the load failed).
 */
public abstract class RecyclerFragment<T> extends Fragment {

    private RecyclerRefreshLayout mRecyclerRefreshLayout;
    private RecyclerView mRecyclerView;
    private RecyclerListAdapter mOriginAdapter;
    private HeaderAdapter mHeaderAdapter;
    private InteractionListener mInteractionListener;

    private boolean mHasMore = false;
    private boolean mLoadingMore = false;

    protected abstract RecyclerView.LayoutManager onCreateLayoutManager();

    public abstract RecyclerListAdapter createAdapter();

    protected abstract InteractionListener createInteraction();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Made once, so that answers arriving after the view is gone still find an adapter.
        mOriginAdapter = createAdapter();
        mHeaderAdapter = new HeaderAdapter(mOriginAdapter);
        mInteractionListener = createInteraction();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRecyclerView = new RecyclerView(inflater.getContext());
        mRecyclerRefreshLayout = new RecyclerRefreshLayout(inflater.getContext());
        mRecyclerRefreshLayout.addView(mRecyclerView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return mRecyclerRefreshLayout;
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mRecyclerView.setLayoutManager(onCreateLayoutManager());
        mRecyclerView.setAdapter(mHeaderAdapter);
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                loadMoreIfAtEnd();
            }
        });
        mRecyclerRefreshLayout.setOnRefreshListener(new RecyclerRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mLoadingMore = false;
                mHeaderAdapter.setFooterVisible(false);
                mInteractionListener.requestRefresh();
            }
        });
        // First page, once the subclass has finished its own onViewCreated.
        view.post(new Runnable() {
            @Override
            public void run() {
                if (mRecyclerRefreshLayout != null) {
                    mRecyclerRefreshLayout.setRefreshing(true);
                    mInteractionListener.requestRefresh();
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        if (mRecyclerView != null) {
            mRecyclerView.clearOnScrollListeners();
            mRecyclerView.setAdapter(null);
        }
        mRecyclerView = null;
        mRecyclerRefreshLayout = null;
        mLoadingMore = false;
        super.onDestroyView();
    }

    public RecyclerListAdapter getOriginAdapter() {
        return mOriginAdapter;
    }

    public RecyclerView.Adapter getHeaderAdapter() {
        return mHeaderAdapter;
    }

    public RecyclerRefreshLayout getRecyclerRefreshLayout() {
        return mRecyclerRefreshLayout;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Asks for the next page when the last item is on screen, more pages are expected and no load
     * is running.
     */
    private void loadMoreIfAtEnd() {
        if (mRecyclerView == null || !mHasMore || mLoadingMore
                || mRecyclerRefreshLayout.isRefreshing() || mOriginAdapter.getItemCount() == 0) {
            return;
        }
        int last = -1;
        for (int i = 0; i < mRecyclerView.getChildCount(); i++) {
            int position = mRecyclerView.getChildAdapterPosition(mRecyclerView.getChildAt(i));
            last = Math.max(last, position);
        }
        if (last >= mOriginAdapter.getItemCount() - 1) {
            mLoadingMore = true;
            mHeaderAdapter.setFooterVisible(true);
            mInteractionListener.requestMore();
        }
    }

    private void loadEnded() {
        mLoadingMore = false;
        mHeaderAdapter.setFooterVisible(false);
        if (mRecyclerRefreshLayout != null) {
            mRecyclerRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Loads the pages. A subclass overrides requestRefresh (first page) and requestMore (next
     * page); when a load ends it calls the base requestComplete, requestMore or requestFailure.
     */
    public class InteractionListener {

        /** Loads the first page. The base has nothing to load. */
        public void requestRefresh() {
            requestComplete();
        }

        /** A page arrived and more are expected: the next one loads when the list reaches its end. */
        public void requestMore() {
            mHasMore = true;
            loadEnded();
            // The end may already be on screen (a short page, or a page that did not fill it).
            if (mRecyclerView != null) {
                mRecyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        loadMoreIfAtEnd();
                    }
                });
            }
        }

        /** The last page arrived. */
        public void requestComplete() {
            mHasMore = false;
            loadEnded();
        }

        /** The load failed; a pull or a scroll to the end tries again. */
        public void requestFailure() {
            loadEnded();
        }
    }

    /**
     * Wraps the origin adapter and adds one footer row, a progress indicator, while a further page
     * loads. Changes of the origin adapter are passed on.
     */
    private static class HeaderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private static final int TYPE_FOOTER = Integer.MIN_VALUE;

        private final RecyclerListAdapter mOrigin;
        private boolean mFooterVisible = false;

        HeaderAdapter(RecyclerListAdapter origin) {
            mOrigin = origin;
            mOrigin.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount) {
                    notifyItemRangeChanged(positionStart, itemCount);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
                    notifyItemRangeChanged(positionStart, itemCount, payload);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    notifyItemRangeInserted(positionStart, itemCount);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    notifyItemRangeRemoved(positionStart, itemCount);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
                    notifyDataSetChanged();
                }
            });
        }

        void setFooterVisible(boolean visible) {
            if (mFooterVisible == visible) {
                return;
            }
            mFooterVisible = visible;
            if (visible) {
                notifyItemInserted(mOrigin.getItemCount());
            } else {
                notifyItemRemoved(mOrigin.getItemCount());
            }
        }

        private boolean isFooter(int position) {
            return mFooterVisible && position == mOrigin.getItemCount();
        }

        @Override
        public int getItemCount() {
            return mOrigin.getItemCount() + (mFooterVisible ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            return isFooter(position) ? TYPE_FOOTER : mOrigin.getItemViewType(position);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOTER) {
                FrameLayout footer = new FrameLayout(parent.getContext());
                footer.setLayoutParams(new RecyclerView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                ProgressBar progress = new ProgressBar(parent.getContext());
                progress.setIndeterminate(true);
                footer.addView(progress, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        android.view.Gravity.CENTER));
                return new RecyclerView.ViewHolder(footer) {
                };
            }
            return mOrigin.onCreateViewHolder(parent, viewType);
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (!isFooter(position)) {
                mOrigin.onBindViewHolder((RecyclerListAdapter.ViewHolder) holder, position);
            }
        }
    }
}
