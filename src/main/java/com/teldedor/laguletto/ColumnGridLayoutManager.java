/*
 * Grid layout manager that, on large screens, raises the column count so each column's width comes
 * close to the screen width divided by the requested count. The requested count is kept in the
 * spanCount field by setSpanCount, and the computed count goes through GridLayoutManager's own
 * setSpanCount, so the base is never replaced. Recalculation happens when the view is attached,
 * and again after its first layout through a one-shot global layout listener if it has no width
 * yet.
 */
package com.teldedor.laguletto;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak so the manager does not keep a detached view alive; it is empty before attach and after
     * detach, when calculateSpanCount returns the base count.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    // The listener waiting for the first layout, taken off again if the view is detached first.
    private SpanCountUpdater spanCountUpdater;

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            @SuppressWarnings("deprecation")
            final View view = recyclerView;
            // The listener removes itself first so it fires only once; before Jelly Bean only the
            // older method name exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Applied past this class's setSpanCount, so the requested count stays the base.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int calculateSpanCount(int spanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        if(recyclerView.getWidth() == 0) {
            // Not laid out yet; recalculate once the layout is done.
            spanCountUpdater = new SpanCountUpdater(recyclerView);
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(spanCountUpdater);
            return spanCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                int recyclerViewWidth = recyclerView.getWidth();
                int widthDiff = Integer.MAX_VALUE;
                int bestColumn = spanCount;
                int lastDiff = Integer.MAX_VALUE;
                // Base 2 on a 1200 px screen gives a desired width of 600; in a 1800 px view, 2
                // columns are 900 wide (off by 300), 3 are 600 (off by 0) and 4 are 450 (off by
                // 150, worse than the last), so 3 is returned.
                int desiredWidth = DisplayUtils.getScreenWidth(context) / spanCount;
                // Pick the column count whose width comes closest to the desired column width.
                for (int i = 0; i < 9; i++) {
                    int column = spanCount + i;
                    int actualWidth = recyclerViewWidth / column;
                    int newDiff = Math.abs(actualWidth - desiredWidth);
                    // Ties keep the smaller count; at most nine counts, the base through base plus
                    // 8, are tried, and the search stops at the first count further off than the
                    // one before.
                    if (newDiff < widthDiff) {
                        bestColumn = column;
                        widthDiff = newDiff;
                    } else if (newDiff > lastDiff)
                        return bestColumn;
                    lastDiff = newDiff;
                }
                return bestColumn;
            } else {
                return spanCount;
            }
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // The pending listener is taken off so it cannot run against a detached view.
        view.getViewTreeObserver().removeOnGlobalLayoutListener(spanCountUpdater);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The count asked for is kept as the base that later recalculations start from.
        this.spanCount = spanCount;
    }

}
