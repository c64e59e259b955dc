/*
 * Picks the grid's column count from the width its RecyclerView actually has. The count passed to
 * setSpanCount is kept as the ideal, and on each attach to a window the count given to the grid is
 * recalculated from that ideal, so an adjusted value never becomes the new ideal. If the view has
 * no width yet, a one-shot global layout listener reruns the calculation after layout. The result
 * differs from the ideal only when ScreenUtils reports auto-fit enabled.
 */
package com.jaltania.uzsuralar;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Layout manager tweaked to automatically calculate number of columns depending on the parent
 * recycler view width, keeping the column width close to the one the ideal column number
 * gives on the full screen width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * Ideal column count recorded by setSpanCount; every calculation starts from this value rather
     * than from the grid's current count.
     */
    protected int spanCount;
    /**
     * Held weakly and emptied on detach, so the manager does not keep a detached view reachable;
     * an empty reference makes calculateSpanCount return the ideal unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Only this public setter records the ideal; internal updates call super.setSpanCount
        // directly, so their adjusted results are never stored here.
        this.spanCount = spanCount;
    }

    @Override public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<RecyclerView>(view);
        // The width can still be 0 at attach time; then the ideal is applied now and the real
        // calculation waits for the layout listener.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerView = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the ideal unless the view is attached, laid out and auto-fit is on. Only counts from
     * the ideal upward are tried, so a view narrower than the screen keeps the ideal.
     */
    protected final int calculateSpanCount(int idealColumnCount) {
        RecyclerView rV = recyclerView.get();
        int columnCount;
        if (rV == null){
            columnCount = idealColumnCount;
        }
        else if (rV.getWidth() == 0) {
            // A zero width means layout has not happened yet; the listener recomputes once it has,
            // and the ideal is used meanwhile.
            rV.getViewTreeObserver().addOnGlobalLayoutListener(new GlobalLayoutListener(rV));
            columnCount = idealColumnCount;
        }
        else {
            Context context = rV.getContext();
            if (ScreenUtils.isColumnAutoFitEnabled(context)) {
                //estimate column count based on screen width
                int checkForColumnCount = 10;
                int rVWidth = rV.getWidth();
                // Target span width is the screen width shared by the ideal count, e.g. 1080 / 3 =
                // 360.
                int spanWidthToStopCheckAfter = ScreenUtils.getScreenWidth(context) / idealColumnCount;
                int spanWidthDiff, closestDiff = Integer.MAX_VALUE;
                int closestDiffColCount = idealColumnCount, lastDiff = Integer.MAX_VALUE;

                // Candidates run from the ideal up to ideal+8, keeping the one whose span width is
                // closest to the target and stopping once the difference grows. Example: target
                // 360, view 1600: 3 gives 533 (diff 173), 4 gives 400 (diff 40), 5 gives 320 (diff
                // 40, a tie, so 4 stays), 6 gives 266 (diff 94, larger) and the loop stops with 4.
                for (int i = 0; i < checkForColumnCount - 1; i++) { // at most 9 candidates
                    int candidateColumnCount = idealColumnCount + i;

                    int spanWidth = rVWidth / candidateColumnCount;
                    spanWidthDiff = Math.abs(spanWidth - spanWidthToStopCheckAfter);

                    if (spanWidthDiff < closestDiff) {
                        closestDiff = spanWidthDiff;
                        closestDiffColCount = candidateColumnCount;
                    }
                    else if (spanWidthDiff > lastDiff) {
                        break;
                    }
                    lastDiff = spanWidthDiff;
                }
                columnCount = closestDiffColCount;
            }
            else {
                columnCount = idealColumnCount;
            }
        }
        return columnCount;
    }

    /**
     * One-shot listener: it removes itself on the first global layout, then applies the
     * recalculated count.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutListener(RecyclerView recyclerView) {this.recyclerView = recyclerView;}

        @SuppressWarnings("deprecation")
        @Override public final void onGlobalLayout() {
            // removeOnGlobalLayoutListener exists only from API 16 (Jelly Bean); older versions
            // need the deprecated removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The ideal count is passed again, and the result is set past this class's
            // setSpanCount, so it is not fed back into the next calculation.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
