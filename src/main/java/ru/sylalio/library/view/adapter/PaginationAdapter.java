/*
 * Shows chat messages in a RecyclerView with paging: messages use item_message rows, and an
 * optional trailing footer uses item_progress. The footer is a blank MessageRealm added to the
 * same list and is marked only by isLoadingAdded, so getItemViewType treats the last position as
 * LOADING while that flag is set. addLoadingFooter and removeLoadingFooter work as a pair on the
 * last element. addAll compares the incoming results against the current list size, so a footer
 * still present is counted as if it were a message.
 */
package ru.sylalio.library.view.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.utils.LangUtils;

public class PaginationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on when creating and binding.
     */
    private static final int ITEM = 0;
    private static final int LOADING = 1;

    /**
     * True from addLoadingFooter until removeLoadingFooter; while it is true, the last list
     * element is the footer.
     */
    private boolean isLoadingAdded = false;

    private List<MessageRealm> messagesList = new ArrayList<>();

    public PaginationAdapter() {
    }

    /**
     * Returns the adapter's own list, so any change made through it reaches the adapter without a
     * notification.
     */
    public List<MessageRealm> getMessages() {
        return messagesList;
    }

    /**
     * Appends every result without notifying, so the view is refreshed only by a later notify
     * call.
     */
    public void setMessages(RealmResults<MessageRealm> messageRealms) {
        for (MessageRealm message : messageRealms) {
            messagesList.add(message);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // An unknown view type leaves viewHolder null.
        switch (viewType) {
            case ITEM:
                viewHolder = getViewHolder(parent, layoutInflater);
                break;
            case LOADING:
                View v3 = layoutInflater.inflate(R.layout.item_progress, parent, false);
                viewHolder = new PaginationAdapter.LoadingVH(v3);
                break;
        }

        return viewHolder;
    }

    @NonNull
    private RecyclerView.ViewHolder getViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.item_message, parent, false);
        return new MessageVH(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        // The footer slot also holds a MessageRealm, so this lookup succeeds for every position
        // before the type switch.
        MessageRealm message = messagesList.get(position);

        switch (getItemViewType(position)) {
            case ITEM:
                MessageVH messageVH = (MessageVH) viewHolder;

                messageVH.text.setText(message.getText());
                messageVH.date.setText(LangUtils.formatDateTo_dd_MM_yyyy_HH_mm(message.getDate()));

                break;
            case LOADING:
//                Do nothing
                break;
        }
    }

    @Override
    public int getItemCount() {
        return messagesList == null ? 0 : messagesList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 11 elements and the flag set, position 10 is LOADING and positions 0 to 9
        // are ITEM.
        return (position == messagesList.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    public void add(MessageRealm r) {
        messagesList.add(r);
        notifyItemInserted(messagesList.size() - 1);
    }

    public void addAll(RealmResults<MessageRealm> results) {
        // Expects results to start with everything already held, in the same order. With 20 held
        // and 35 results, indexes 20 to 34 are added, each with its own insert notification.
        for (int i = messagesList != null ? messagesList.size() : 0; i < results.size(); i++) {
            add(results.get(i));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void addLoadingFooter() {
        // The flag is set before add, so the inserted element is already typed LOADING when it is
        // bound.
        isLoadingAdded = true;
        add(new MessageRealm());
    }

    public void removeLoadingFooter() {
        // Cleared first, so the last position is typed ITEM again once the footer is gone.
        isLoadingAdded = false;

        // The footer is taken to be the last element; the list must not be empty, because index -1
        // makes the lookup throw.
        int position = messagesList.size() - 1;
        MessageRealm item = getItem(position);
        if (item != null) {
            messagesList.remove(position);
            notifyItemRemoved(position);
        }
    }

    public MessageRealm getItem(int position) {
        return messagesList.get(position);
    }

    protected class LoadingVH extends RecyclerView.ViewHolder {

        public LoadingVH(View itemView) {
            super(itemView);
        }
    }

    /**
     * The status view is hidden at creation and never shown again by this adapter.
     */
    protected class MessageVH extends RecyclerView.ViewHolder {
        private TextView status;
        private TextView text;
        private TextView date;

        public MessageVH(View itemView) {
            super(itemView);

            status = (TextView) itemView.findViewById(R.id.status);
            status.setVisibility(View.GONE);
            text = (TextView) itemView.findViewById(R.id.text);
            date = (TextView) itemView.findViewById(R.id.date);
        }
    }
}
