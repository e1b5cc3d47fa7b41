/*
 * Watches a RecyclerView laid out by a LinearLayoutManager. It shows an optional scroll-down
 * button once the user has moved past the first few items, and asks the subclass to load more near
 * the end of the list. A loading flag blocks repeat requests until the subclass clears it with
 * setLoading(false). Nothing happens until setAdapter has been called.
 */
package ru.sylalio.library.utils;

import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private boolean loading = false;
    /**
     * Number of items from the start (for the button) and from the end (for loading) that trigger
     * each rule. The default is 5.
     */
    private int visibleThreshold;
    private FloatingActionButton downButton = null;
    private RecyclerView.Adapter adapter = null;

    public EndlessScrollListener(int visibleThreshold) { this.visibleThreshold = visibleThreshold; }

    public EndlessScrollListener() { this(5); }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        if (adapter == null)
            return;
        // Any layout manager that doesn't extend LinearLayoutManager makes this cast throw.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (linearLayoutManager == null) return;
        if (downButton != null) {
            // With a threshold of 5, the button appears once position 5, the sixth item, is the
            // first visible one.
            if (linearLayoutManager.findFirstVisibleItemPosition() >= visibleThreshold) {
                downButton.setVisibility(View.VISIBLE);
            } else {
                downButton.setVisibility(View.GONE);
            }
        }
        // Fires only on scrolls with negative dy, and only when the last visible position is
        // within the threshold of the end. For example, with 20 items and a threshold of 5,
        // position 15 or later must be visible.
        if (!loading && (linearLayoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - visibleThreshold)
                && (dy < 0)) {
            loading = true;
            // The current item count is what is passed as onLoadMore's argument.
            onLoadMore(adapter.getItemCount());
        }
    }

    public abstract void onLoadMore(int currentPage);

    public void setDownButton(FloatingActionButton downButton) {
        this.downButton = downButton;
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    /**
     * The subclass must reset this to false after a load, or onLoadMore is never called again.
     */
    public void setLoading(boolean loading) { this.loading = loading; }
}
