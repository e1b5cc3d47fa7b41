/*
 * Measures every item the adapter produces and adds up the heights the way a ListView or GridView
 * stacks them, plus dividers or spacing and padding, then writes the total into the view's layout
 * params. Both public methods share getChildWidthSpec for the width limit, measureHeight to
 * measure one new item view, and setHeight to apply the result. Items are created without a
 * convertView on each call, so the work grows with the adapter's count.
 */
package ru.sylalio.pilulj.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Gives a list or grid that sits inside a scrolling screen the full height of its rows, so it
 * does not scroll on its own.
 */
public class ViewUtils {

    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) return;
        int widthSpec = getChildWidthSpec(listView);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            height += measureHeight(adapter.getView(i, null, listView), widthSpec);
        }
        if (adapter.getCount() > 1) {
            // One divider between each pair of items: 4 rows of 50 px with a 2 px divider give 200
            // + 6 = 206 px before padding.
            height += listView.getDividerHeight() * (adapter.getCount() - 1);
        }
        setHeight(listView, height + listView.getPaddingTop() + listView.getPaddingBottom());
    }

    /**
     * Each row is as high as its highest item; rows are columns items wide.
     */
    public static void setGridViewHeightBasedOnChildren(GridView gridView, int columns) {
        ListAdapter adapter = gridView.getAdapter();
        if (adapter == null) return;
        int widthSpec = getChildWidthSpec(gridView);
        // With a known width, each column gets an equal share after the spacing: 1000 px, 3
        // columns and 20 px spacing give (1000 - 40) / 3 = 320 px, applied exactly.
        if (View.MeasureSpec.getMode(widthSpec) != View.MeasureSpec.UNSPECIFIED) {
            int columnWidth = (View.MeasureSpec.getSize(widthSpec)
                    - gridView.getHorizontalSpacing() * (columns - 1)) / columns;
            // The max keeps the size from going negative when the spacing is wider than the grid.
            widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(columnWidth, 0), View.MeasureSpec.EXACTLY);
        }
        // Ceiling division: 7 items in 3 columns make 3 rows.
        int rows = (adapter.getCount() + columns - 1) / columns;
        int height = 0;
        for (int row = 0; row < rows; row++) {
            int rowHeight = 0;
            // The last row may be short; the bound stops at the adapter's count.
            for (int i = row * columns; i < Math.min((row + 1) * columns, adapter.getCount()); i++) {
                rowHeight = Math.max(rowHeight, measureHeight(adapter.getView(i, null, gridView), widthSpec));
            }
            height += rowHeight;
        }
        if (rows > 1) {
            height += gridView.getVerticalSpacing() * (rows - 1);
        }
        setHeight(gridView, height + gridView.getPaddingTop() + gridView.getPaddingBottom());
    }

    // Before the first layout the width is unknown, so the items are measured unbounded.
    private static int getChildWidthSpec(ViewGroup parent) {
        int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        return width > 0
                ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST)
                : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
    }

    private static int measureHeight(View item, int widthSpec) {
        // A view inflated without a parent may have no layout params; it gets full width and
        // wrap-content height before measuring.
        if (item.getLayoutParams() == null) {
            item.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // The height is unbounded, so each item reports the height its content asks for.
        item.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return item.getMeasuredHeight();
    }

    private static void setHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view without layout params is left as it is.
        if (params == null) return;
        params.height = height;
        view.setLayoutParams(params);
    }
}
