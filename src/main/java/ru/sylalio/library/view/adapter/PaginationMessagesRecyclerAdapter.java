/*
 * Shows chat messages in a RecyclerView with paging: messages use item_message rows, and an
 * optional trailing footer uses item_progress. The footer is a blank MessageRealm appended to
 * messagesList and marked only by isLoadingAdded, so while that flag is set the last position is
 * typed LOADING and binds nothing. addLoadingFooter and removeLoadingFooter act as a pair on the
 * last element. addAll appends only the results whose index is at or past the current list size,
 * so a footer still present counts as a held message.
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

public class PaginationMessagesRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids produced by getItemViewType and switched on in onCreateViewHolder and
     * onBindViewHolder.
     */
    private static final int ITEM = 0;
    private static final int LOADING = 1;

    /**
     * Set by addLoadingFooter and cleared by removeLoadingFooter; while it is set, the final list
     * element is the blank footer.
     */
    private boolean isLoadingAdded = false;

    private List<MessageRealm> messagesList = new ArrayList<>();

    public PaginationMessagesRecyclerAdapter() {
    }

    /**
     * Hands out the backing list itself, so edits made through it change what the adapter shows
     * without any notification.
     */
    public List<MessageRealm> getMessages() {
        return messagesList;
    }

    /**
     * Adds every result without a change notification, leaving the refresh to a later notify call.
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

        // A view type other than the two constants leaves viewHolder null.
        switch (viewType) {
            case ITEM:
                viewHolder = getViewHolder(parent, layoutInflater);
                break;
            case LOADING:
                View v3 = layoutInflater.inflate(R.layout.item_progress, parent, false);
                viewHolder = new LoadingVH(v3);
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
        // The footer is also a MessageRealm in the list, so this lookup works for every position,
        // LOADING included.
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
        // Example: with 8 elements and the flag set, position 7 is LOADING and positions 0 to 6
        // are ITEM; with the flag clear, all eight are ITEM.
        return (position == messagesList.size() - 1 && isLoadingAdded) ? LOADING : ITEM;
    }

    public void add(MessageRealm r) {
        messagesList.add(r);
        notifyItemInserted(messagesList.size() - 1);
    }

    public void addAll(RealmResults<MessageRealm> results) {
        // Treats results as the full set, with the held messages first. With 10 held and 25
        // results, indexes 10 to 24 are added one by one, each notified as an insert.
        for (int i = messagesList != null ? messagesList.size() : 0; i < results.size(); i++) {
            add(results.get(i));
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void addLoadingFooter() {
        // The flag goes up before add, so the new last slot already reports LOADING when it is
        // inserted and bound.
        isLoadingAdded = true;
        add(new MessageRealm());
    }

    public void removeLoadingFooter() {
        // Lowered before removal, so the remaining last element reads as ITEM afterwards.
        isLoadingAdded = false;

        // Assumes the footer is the final element; the list must hold at least one element, since
        // index -1 makes the lookup throw.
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
     * The status view is hidden once at creation and never shown again by this adapter.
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
