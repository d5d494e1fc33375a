/*
 * Stand-in for RecyclerRefreshLayout (com.dinuscxj:recyclerrefreshlayout), a pull-to-refresh
 * container, which Maven Central does not serve. Written from the app's own use
 * (util.RecyclerFragment, util.DragDistanceConverterEg): one scrolling child; pulling it down
 * while it is at its top moves it and a progress indicator by the converted distance, and a
 * release past the refresh distance starts a refresh and tells the listener.
 */
package com.dinuscxj.refresh;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class RecyclerRefreshLayout extends ViewGroup {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private static final int INDICATOR_SIZE_DP = 40;
    private static final int REFRESH_DISTANCE_DP = 64;
    private static final long ANIMATION_DURATION = 200;

    private final ProgressBar mRefreshView;
    private final int mIndicatorSize;
    private final float mRefreshDistance;
    private final int mTouchSlop;

    private View mTarget;
    private OnRefreshListener mListener;
    /**
     * The default is linear: half the drag, at most twice the refresh distance, so a 200 px pull
     * shows 100 px while that stays under the cap. The library's own default converter is not
     * linear.
     */
    private IDragDistanceConverter mDragDistanceConverter = new IDragDistanceConverter() {
        @Override
        public float convert(float scrollDistance, float refreshDistance) {
            return Math.max(0f, Math.min(scrollDistance / 2f, refreshDistance * 2f));
        }
    };

    private boolean mRefreshing;
    private boolean mIsBeingDragged;
    private float mInitialDownY;
    private int mActivePointerId = MotionEvent.INVALID_POINTER_ID;
    private float mOffset;
    private ValueAnimator mAnimator;

    public RecyclerRefreshLayout(Context context) {
        this(context, null);
    }

    public RecyclerRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        mIndicatorSize = (int) (INDICATOR_SIZE_DP * density);
        mRefreshDistance = REFRESH_DISTANCE_DP * density;
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The indicator is a plain indeterminate ProgressBar that only moves with the offset. The
        // library's refresh view also shows the pull progress and can be replaced.
        mRefreshView = new ProgressBar(context);
        mRefreshView.setIndeterminate(true);
        mRefreshView.setVisibility(View.GONE);
        addView(mRefreshView);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    public void setDragDistanceConverter(IDragDistanceConverter converter) {
        if (converter == null) {
            throw new IllegalArgumentException("converter must not be null");
        }
        mDragDistanceConverter = converter;
    }

    public boolean isRefreshing() {
        return mRefreshing;
    }

    /**
     * Shows or hides the refreshing state without telling the listener.
     */
    public void setRefreshing(boolean refreshing) {
        if (mRefreshing == refreshing) {
            return;
        }
        mRefreshing = refreshing;
        animateOffsetTo(refreshing ? mRefreshDistance : 0f);
    }

    private View getTarget() {
        if (mTarget == null) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child != mRefreshView) {
                    mTarget = child;
                    break;
                }
            }
        }
        return mTarget;
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        if (child == mTarget) {
            mTarget = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();
        View target = getTarget();
        if (target != null) {
            target.measure(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(height, 0), MeasureSpec.EXACTLY));
        }
        mRefreshView.measure(MeasureSpec.makeMeasureSpec(mIndicatorSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(mIndicatorSize, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        View target = getTarget();
        if (target != null) {
            target.layout(getPaddingLeft(), getPaddingTop(),
                    getPaddingLeft() + target.getMeasuredWidth(), getPaddingTop() + target.getMeasuredHeight());
        }
        int left = (width - mIndicatorSize) / 2;
        // The indicator sits just above the top edge and comes down with the offset.
        mRefreshView.layout(left, -mIndicatorSize, left + mIndicatorSize, 0);
        applyOffset(mOffset);
    }

    private boolean canTargetScrollUp() {
        View target = getTarget();
        return target != null && target.canScrollVertically(-1);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || getTarget() == null || canTargetScrollUp()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopAnimation();
                mActivePointerId = ev.getPointerId(0);
                mInitialDownY = ev.getY();
                mIsBeingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    return false;
                }
                if (ev.getY(index) - mInitialDownY > mTouchSlop) {
                    mIsBeingDragged = true;
                    mInitialDownY += mTouchSlop;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mRefreshing || getTarget() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mActivePointerId = ev.getPointerId(0);
                mInitialDownY = ev.getY();
                return true;
            case MotionEvent.ACTION_MOVE: {
                int index = ev.findPointerIndex(mActivePointerId);
                if (index < 0) {
                    return false;
                }
                float dragged = ev.getY(index) - mInitialDownY;
                if (!mIsBeingDragged && dragged > mTouchSlop) {
                    mIsBeingDragged = true;
                }
                if (mIsBeingDragged) {
                    float offset = mDragDistanceConverter.convert(Math.max(dragged, 0f), mRefreshDistance);
                    applyOffset(Math.max(offset, 0f));
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                boolean release = mIsBeingDragged && ev.getActionMasked() == MotionEvent.ACTION_UP;
                mIsBeingDragged = false;
                mActivePointerId = MotionEvent.INVALID_POINTER_ID;
                if (release && mOffset >= mRefreshDistance) {
                    mRefreshing = true;
                    animateOffsetTo(mRefreshDistance);
                    if (mListener != null) {
                        mListener.onRefresh();
                    }
                } else {
                    animateOffsetTo(0f);
                }
                return true;
        }
        return true;
    }

    private void applyOffset(float offset) {
        mOffset = offset;
        View target = getTarget();
        if (target != null) {
            // The list always moves down with the indicator. The library can also, by style, keep
            // the list pinned or let the indicator float over it.
            target.setTranslationY(offset);
        }
        mRefreshView.setTranslationY(offset);
        mRefreshView.setVisibility(offset > 0f || mRefreshing ? View.VISIBLE : View.GONE);
    }

    private void stopAnimation() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void animateOffsetTo(float to) {
        stopAnimation();
        mAnimator = ValueAnimator.ofFloat(mOffset, to);
        mAnimator.setDuration(ANIMATION_DURATION);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                applyOffset((Float) animation.getAnimatedValue());
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }
}
