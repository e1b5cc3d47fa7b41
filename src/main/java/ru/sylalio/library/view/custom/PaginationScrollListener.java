/*
 * Each onScrolled call checks the subclass's isLoading and isLastPage first, then compares the
 * layout manager's item count with its last visible position, and calls loadMoreItems when the end
 * is reached. The subclass must report isLoading as true while a page loads, or every further
 * scroll event calls loadMoreItems again.
 */
package ru.sylalio.library.view.custom;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for the next page once the last item comes into view, unless a page is loading or the
 * last page is already there.
 */
public abstract class PaginationScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager layoutManager;

    public PaginationScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (isLoading() || isLastPage()) return;
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
        // With 20 items the call happens once position 19 is visible; an empty list (count 0)
        // never triggers it, and a last visible position of NO_POSITION (-1) never passes the
        // check.
        if (totalItemCount > 0 && lastVisibleItemPosition >= totalItemCount - 1) {
            loadMoreItems();
        }
    }

    protected abstract void loadMoreItems();

    public abstract int getTotalPageCount();

    public abstract boolean isLastPage();

    public abstract boolean isLoading();
}
