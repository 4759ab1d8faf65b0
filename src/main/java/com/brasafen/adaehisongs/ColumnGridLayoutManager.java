/*
 * Lays out a grid whose column count is recomputed when the RecyclerView is attached. In landscape
 * it picks the count whose cell width in the view comes closest to the screen width divided by the
 * starting count; in portrait the count stays as set. When the view has no width yet, the work is
 * deferred to a one-shot global layout listener that runs the same calculation later.
 */
package com.brasafen.adaehisongs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak, so the manager does not keep a detached view alive; reset to an empty reference on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * Kept equal to the span count by the setSpanCount override, so after a landscape adjustment
     * the next attach starts from the adjusted count.
     */
    protected int spanCount;

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        setSpanCount(computeSpanCount(this.spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Tries up to nine counts from the starting count upward and stops as soon as the difference
     * grows. For example, with a screen width of 1920, a start of 3 and a view width of 1600, the
     * target is 640; 3 columns give 533 (diff 107) and 4 give 400 (diff 240), so it returns 3.
     */
    protected final int computeSpanCount(int initialSpanCount) {
        final RecyclerView recyclerView = this.recyclerViewRef.get();
        int result = initialSpanCount;
        if (recyclerView != null) {
            // A width of 0 means the view has not been laid out; the listener repeats this
            // calculation once a width exists.
            if (recyclerView.getWidth() == 0) {
                recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnGridLayoutManager.SpanCountLayoutListener(recyclerView));
                return initialSpanCount;
            }
            final Context context = recyclerView.getContext();
            boolean isLandscape = ScreenUtils.isLandscape(context);
            if (isLandscape) {
                int maxTries = 9;
                int recyclerViewWidth = recyclerView.getWidth();
                int targetCellWidth = ScreenUtils.getScreenWidth(context) / initialSpanCount;
                int minDiff = Integer.MAX_VALUE;
                int diff = Integer.MAX_VALUE;
                int lastDiff = Integer.MAX_VALUE;
                for (int i = 0; i < maxTries; i++) {
                    int columnCount = initialSpanCount + i;
                    int cellWidth = recyclerViewWidth / columnCount;
                    lastDiff = diff;
                    diff = Math.abs(cellWidth - targetCellWidth);
                    if (diff < minDiff) {
                        result = columnCount;
                        minDiff = diff;
                    } else if (diff > lastDiff) {
                        return result;
                    }
                }
            }
        }
        return result;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ((GridLayoutManager)recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }

}
