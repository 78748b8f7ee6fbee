/*
 * Grid layout manager that, on tablets, swaps the constructor's column count for the count whose
 * column width best matches the width those columns would have across the full screen, measured
 * against the RecyclerView's actual width. The count is computed when the view is attached; if the
 * view has no width yet, a one-shot global layout listener recomputes it after layout and sets it
 * on the view's layout manager. On handsets the starting count is kept.
 */
package com.beltenor;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * GridLayoutManager that uses the width of the containing RecyclerView and the
 * initial spanCount to determine the number of columns
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Weak so the manager does not keep the view alive; cleared on detach, after which
     * computeSpanCount returns the start count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    /**
     * Mirrors the value last passed to setSpanCount.
     */
    protected int spanCount;
    /**
     * The count given to the constructor, from which every computeSpanCount starts.
     */
    protected final int initialSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        initialSpanCount = spanCount;
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        setSpanCount(computeSpanCount(initialSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * On tablets startSpanCount must be positive, since it and each trial count divide widths.
     * Tries counts from startSpanCount up to startSpanCount+8, keeps the one whose column width is
     * nearest the target and stops once the gap grows. Example: screen 1200 px, start 3 gives
     * target 400; in a 1000 px view 3 columns are 333 wide (gap 67) and 4 are 250 (gap 150), so
     * the loop stops and returns 3.
     */
    protected final int computeSpanCount(int startSpanCount) {
        int adjustedSpanCount = startSpanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            // no RecyclerView
            return adjustedSpanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // no width. Wait for layout and try again
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnRecyclerLayoutListener(recyclerView));
            return adjustedSpanCount;
        }
        if (ScreenUtils.isTablet(recyclerView.getContext())) {
            final int viewWidth = recyclerView.getWidth();
            final int archetypeViewWidth = ScreenUtils.getScreenWidth(recyclerView.getContext()) / startSpanCount;
            final int maxSpans = startSpanCount + 9;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = adjustedSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            int i = adjustedSpanCount;
            // try increasing span counts until the column width moves away from the target width
            do {
                int newDiff = Math.abs((viewWidth / i) - archetypeViewWidth);
                if (newDiff < bestDiff) {
                    bestDiff = newDiff;
                    bestSpanCount = i;
                    lastDiff = newDiff;
                } else if (newDiff > lastDiff) {
                    break;
                }
                lastDiff = newDiff;
            } while (++i < maxSpans);
            adjustedSpanCount = bestSpanCount;
        } else {
            // single spanCount for handset devices
            adjustedSpanCount = startSpanCount;
        }
        return adjustedSpanCount;
    }

    protected final class ColumnRecyclerLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnRecyclerLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older versions
            // use the deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Starts from initialSpanCount, not the current count, so recomputing never compounds
            // earlier adjustments; the cast below requires the view's layout manager to be a
            // GridLayoutManager.
            int newSpanCount = computeSpanCount(initialSpanCount);

            ((GridLayoutManager)this.recyclerView.getLayoutManager()).setSpanCount(newSpanCount);
        }
    }
}
