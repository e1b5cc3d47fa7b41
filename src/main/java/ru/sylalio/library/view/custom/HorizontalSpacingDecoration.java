/*
 * Adds horizontal gaps around each RecyclerView item and doubles the outer gap on the first and
 * last items, so the list edges get twice the spacing used between items.
 */
package ru.sylalio.library.view.custom;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class HorizontalSpacingDecoration extends RecyclerView.ItemDecoration {
    private int spacing;

    public HorizontalSpacingDecoration(int spacing){
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // With no adapter lastPosition is -1. A single-item list matches position 0 first, so its
        // one item gets a double left gap and a single right gap.
        int lastPosition = (parent.getAdapter() != null ? parent.getAdapter().getItemCount() : 0) - 1;
        if(position == 0) {
            outRect.left = spacing*2;
            outRect.right = spacing;
        } else if(position == lastPosition){
            outRect.left = spacing;
            outRect.right = spacing*2;
        } else {
            outRect.left = spacing;
            outRect.right = spacing;
        }
    }
}
