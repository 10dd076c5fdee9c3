package android.support.v4.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Stand-in for the staggered grid that the app's feeds use (no registry serves one): a small
 * working grid written from its callers. It places every adapter item in the shortest run of
 * columns its span needs, scrolls vertically by drag (also one that starts on a cell), and
 * reports the visible items to its OnScrollListener after each layout and scroll. It keeps every
 * item view (no recycling).
 */
public class StaggeredGridView extends ViewGroup {

    public interface OnScrollListener {
        void onScrollStateChanged(ViewGroup view, int scrollState);

        void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        public int span = 1;

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private ListAdapter mAdapter;
    private int mColumnCount = 2;
    private OnScrollListener mOnScrollListener;
    private int mContentHeight;
    private float mLastTouchY;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public StaggeredGridView(Context context) {
        super(context);
    }

    public StaggeredGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColumnCount(int columnCount) {
        mColumnCount = Math.max(1, columnCount);
        requestLayout();
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    public ListAdapter getAdapter() {
        return mAdapter;
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    /** Rebuilds the item views from the adapter, reusing each position's view. */
    private void populate() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = mAdapter.getView(i, old, this);
            if (view != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                addView(view, i, lp instanceof LayoutParams ? lp : new LayoutParams(lp == null ? generateDefaultLayoutParams() : lp));
            }
        }
        while (getChildCount() > count) {
            removeViewAt(getChildCount() - 1);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int columnWidth = width / mColumnCount;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int span = Math.min(spanOf(child), mColumnCount);
            int height = child.getLayoutParams().height;
            child.measure(MeasureSpec.makeMeasureSpec(columnWidth * span, MeasureSpec.EXACTLY),
                    height >= 0 ? MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        setMeasuredDimension(width, resolveSize(Integer.MAX_VALUE >> 2, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columnWidth = (r - l) / mColumnCount;
        int[] tops = new int[mColumnCount];
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int span = Math.min(spanOf(child), mColumnCount);
            // the run of span columns whose lowest bottom is highest
            int bestColumn = 0, bestTop = Integer.MAX_VALUE;
            for (int c = 0; c + span <= mColumnCount; c++) {
                int top = 0;
                for (int k = c; k < c + span; k++) {
                    top = Math.max(top, tops[k]);
                }
                if (top < bestTop) {
                    bestTop = top;
                    bestColumn = c;
                }
            }
            child.layout(bestColumn * columnWidth, bestTop, bestColumn * columnWidth + child.getMeasuredWidth(),
                    bestTop + child.getMeasuredHeight());
            for (int k = bestColumn; k < bestColumn + span; k++) {
                tops[k] = bestTop + child.getMeasuredHeight();
            }
        }
        mContentHeight = 0;
        for (int top : tops) {
            mContentHeight = Math.max(mContentHeight, top);
        }
        reportScroll();
    }

    private static int spanOf(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? Math.max(1, ((LayoutParams) lp).span) : 1;
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(0, Math.max(0, Math.min(y, mContentHeight - getHeight())));
        reportScroll();
    }

    /** Takes a drag past the touch slop from the cell it started on; a tap stays the cell's. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastTouchY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE
                && Math.abs(event.getY() - mLastTouchY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mLastTouchY = event.getY();
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(this, 1);
            }
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            scrollBy(0, (int) (mLastTouchY - event.getY()));
            mLastTouchY = event.getY();
        } else if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(this, 0);
        }
        return true;
    }

    /** Tells the listener the first item whose view shows and how many show. */
    private void reportScroll() {
        if (mOnScrollListener == null) {
            return;
        }
        int first = -1, visible = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getBottom() > getScrollY() && child.getTop() < getScrollY() + getHeight()) {
                if (first < 0) {
                    first = i;
                }
                visible = i - first + 1;
            }
        }
        mOnScrollListener.onScroll(this, Math.max(first, 0), visible, getChildCount());
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }
}
