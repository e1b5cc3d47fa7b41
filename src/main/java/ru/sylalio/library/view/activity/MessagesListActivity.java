/*
 * Shows the user's messages in a paged vertical list. onCreate sets up the adapter and a
 * PaginationScrollListener, then loads the first page from offset 0. The listener calls
 * loadNextPage, which continues from the number of messages already shown. After each page, the
 * adapter size is compared with sp.serverMessagesCount to either append a loading footer or mark
 * the last page, and all messages are marked read.
 */
package ru.sylalio.library.view.activity;

import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.messages.MessagesInteractor;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.PaginationMessagesRecyclerAdapter;
import ru.sylalio.library.view.custom.PaginationScrollListener;

public class MessagesListActivity extends BaseNavigationDrawerActivity {

    private static final int OFFSET_FOR_FIRST_PAGE = 0;

    private MessagesInteractor messagesInteractor;
    private SessionPreferences sp;
    private PaginationMessagesRecyclerAdapter adapter;
    private LinearLayoutManager linearLayoutManager;
    private RecyclerView rv;
    private ProgressBar progressBar;

    /**
     * isLoading is set by the scroll listener before a request and cleared in the next-page
     * callback. isLastPage becomes true once the adapter holds at least sp.serverMessagesCount
     * items. The listener reads both through its overrides.
     */
    private boolean isLoading = false;
    private boolean isLastPage = false;
    /**
     * Reported to the scroll listener as the total page count; nothing here changes it.
     */
    private int TOTAL_PAGES = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        messagesInteractor = MessagesInteractorImpl.getInstance();
        sp = SessionPreferences.getInstance();
        initView();
        setAdapter();
        loadFirstPage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MenuItem menuItem = navigationView.getMenu().findItem(R.id.nav_messages);
        menuItem.setChecked(true);
        EventsImpl.getInstance().trackScreen("MessagesListActivity");
    }

    @Override
    public String getClassName() {
        return this.getClass().getSimpleName();
    }

    private void initView() {
        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_messages_list, container, true);
        rv = (RecyclerView) findViewById(R.id.address_recycler);
        progressBar = (ProgressBar) findViewById(R.id.progress);
    }

    private void setAdapter() {
        {
            adapter = new PaginationMessagesRecyclerAdapter();
            linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rv.setLayoutManager(linearLayoutManager);
            rv.setItemAnimator(new DefaultItemAnimator());
            rv.addItemDecoration(new DividerItemDecoration(rv.getContext(),
                    linearLayoutManager.getOrientation()));
            rv.setAdapter(adapter);
            rv.addOnScrollListener(new PaginationScrollListener(linearLayoutManager) {
                @Override
                protected void loadMoreItems() {
                    isLoading = true;
                    loadNextPage();
                }

                @Override
                public int getTotalPageCount() {
                    return TOTAL_PAGES;
                }

                @Override
                public boolean isLastPage() {
                    return isLastPage;
                }

                @Override
                public boolean isLoading() {
                    return isLoading;
                }
            });
        }
    }

    private void loadFirstPage() {
        // The progress bar is hidden only when the first page arrives; later pages show the
        // loading footer instead.
        messagesInteractor.getMessagesWithOffset(OFFSET_FOR_FIRST_PAGE, realmResults -> {
            progressBar.setVisibility(View.GONE);

            adapter.addAll(realmResults);

            // For example, 20 loaded messages with a server count of 45 add a footer, while 45
            // loaded messages mark the last page.
            if (adapter.getItemCount() < sp.serverMessagesCount) {
                adapter.addLoadingFooter();
            } else {
                isLastPage = true;
            }

            messagesInteractor.setAllMessagesAsRead();
        });
    }

    private void loadNextPage() {
        // While the last page has not been reached, the loading footer is one of the adapter items
        // and is subtracted; for example, 20 messages plus the footer give 21 items and offset 20.
        int offset = isLastPage ? adapter.getItemCount() : adapter.getItemCount() - 1;
        messagesInteractor.getMessagesWithOffset(offset, realmResults -> {
            // The old footer is removed before new items are added, so a re-added footer ends up
            // after them.
            adapter.removeLoadingFooter();
            isLoading = false;
            adapter.addAll(realmResults);

            if (adapter.getItemCount() < sp.serverMessagesCount) {
                adapter.addLoadingFooter();
            } else {
                isLastPage = true;
            }

            messagesInteractor.setAllMessagesAsRead();
        });
    }

}
