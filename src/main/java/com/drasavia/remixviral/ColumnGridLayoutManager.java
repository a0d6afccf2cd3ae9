/*
 * Grid layout manager that, on large screens, widens the column count so each column stays close
 * to the width it would have if the screen's full width were split into the desired count.
 * Attaching to a RecyclerView stores a weak reference and recomputes the count. If the view has
 * not been measured yet, a one-shot layout listener repeats the computation once a width exists.
 * Every change goes through setSpanCount, which records the value in currentSpanCount.
 */
package com.drasavia.remixviral;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int currentSpanCount;

    /** The span count given at construction, from which each recompute starts. */
    private final int desiredSpanCount;

    /**
     * Held weakly so the manager does not keep a detached view alive; it is emptied on detach,
     * after which computeSpanCount returns the desired count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int desiredSpanCount) {
        super(context, desiredSpanCount);
        this.desiredSpanCount = desiredSpanCount;
    }

    protected final int computeSpanCount(int desiredSpanCount) {
        int result = desiredSpanCount;
        RecyclerView rv = recyclerViewRef.get();
        if (rv != null) {
            // A zero width means the view is not laid out yet, so the desired count is returned
            // for now and SpanCountUpdater recomputes after layout.
            if (rv.getWidth() == 0) {
                rv.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(rv));
            } else {
                Context context = rv.getContext();

                if (ScreenUtils.isLargeScreen(context)) {
                    // This column count and the preferred one are used below to compute the deviation
                    // of the rendered column width from the preferred one.
                    int totalWidthPx = rv.getWidth();
                    // Example: screen width 1200 px and desired count 3 give a preferred width of
                    // 400 px; with a view width of 2000 px, counts 3, 4, 5 and 6 give widths 666,
                    // 500, 400 and 333, deltas 266, 100, 0 and 67, so 5 is chosen and the loop
                    // stops at 6.
                    int columnWidthPx = ScreenUtils.getScreenWidthPx(context) / desiredSpanCount;

                    int minDelta = Integer.MAX_VALUE;
                    int prevDelta = Integer.MAX_VALUE;
                    for (int i = 0; i < 9; ++i) {
                        int currentColumnCount = desiredSpanCount + i;
                        int currentColumnWidth = totalWidthPx / currentColumnCount;
                        int currentDelta = Math.abs(currentColumnWidth - columnWidthPx);
                        if (currentDelta < minDelta) {
                            minDelta = currentDelta;
                            result = currentColumnCount;
                        } else if (currentDelta > prevDelta) {
                            break;
                        }
                        prevDelta = currentDelta;
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // The desired count is the starting point, so a count already raised is not widened again.
        setSpanCount(computeSpanCount(desiredSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        currentSpanCount = spanCount;
    }

    /**
     * Recomputes the span count once the RecyclerView has been laid out.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first so each registration triggers one recompute;
                // API levels before JELLY_BEAN only offer the older removal method.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The span count is set on the layout manager the view holds at this moment, which
            // must be a GridLayoutManager for the cast to succeed.
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(computeSpanCount(desiredSpanCount));
        }
    }

}
