/*
 * A LinearLayoutManager whose smooth scrolls run at a fixed 60 ms per inch instead of
 * LinearSmoothScroller's own speed. Layout itself is unchanged.
 */
package ru.sylalio.library.view.custom;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

public class SlowLinearLayoutManager extends LinearLayoutManager {
    /**
     * Time to scroll one inch; larger values scroll more slowly.
     */
    private static final float MILLISECONDS_PER_INCH = 60f;

    public SlowLinearLayoutManager(Context context) {
        super(context);
    }

    public SlowLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public SlowLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {

        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(
                recyclerView.getContext()) {
            @Override
            public PointF computeScrollVectorForPosition(int targetPosition) {
                // Direction comes from this layout manager, so orientation and reverse layout are
                // respected.
                return SlowLinearLayoutManager.this.computeScrollVectorForPosition(targetPosition);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel. At 480 dpi this is 60 / 480 = 0.125 ms, so 1000 pixels
                // take about 125 ms.
                return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
            }
        };
        // The target is an adapter position; the scroller stops once that item is laid out in
        // view.
        smoothScroller.setTargetPosition(position);
        startSmoothScroll(smoothScroller);
    }
}
