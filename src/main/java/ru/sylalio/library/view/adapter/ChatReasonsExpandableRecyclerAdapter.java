/*
 * Shows one flat list that mixes Issue parents and Cause children, where an Issue's causes, when
 * shown, follow it directly in the list. The adapter never adds or removes rows itself. Tapping an
 * Issue that has causes reports an expand or collapse, with its position, to
 * OnExpandCollapseListener. Tapping an Issue without causes, or tapping a Cause, sends a text to
 * OnReasonItemClickListener. Expansion is not stored anywhere; it is read from whether a Cause
 * follows the Issue.
 */
package ru.sylalio.library.view.adapter;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.native_classes.chat.Cause;
import ru.sylalio.library.model.native_classes.chat.Issue;

public class ChatReasonsExpandableRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_PARENT = 0;
    private static final int TYPE_CHILD = 1;
    /**
     * Compared with the on-screen bottom of a tapped parent, in the units returned by
     * getLocationOnScreen, to work out isParentAtBottom.
     */
    private final int screenHeight;

    /**
     * Held as passed, not copied, so changes made to the caller's list show up here after a notify
     * call.
     */
    private List<Object> data;
    private @Nullable OnExpandCollapseListener expandCollapseListener;
    private @Nullable OnReasonItemClickListener reasonItemClickListener;
    private LayoutInflater inflater;

    public interface OnExpandCollapseListener {
        void onParentExpanded(final int position, final boolean isParentAtBottom);
        void onParentCollapsed(final int position);
    }

    public interface OnReasonItemClickListener {
        void onItemClick(final String item);
    }

    public ChatReasonsExpandableRecyclerAdapter(@NonNull List<Object> data, final int screenHeight) {
        this.data = data;
        this.screenHeight = screenHeight;
    }

    public ChatReasonsExpandableRecyclerAdapter setOnExpandCollapseListener(@Nullable OnExpandCollapseListener l) {
        this.expandCollapseListener = l;
        return this;
    }

    public ChatReasonsExpandableRecyclerAdapter setOnReasonClickListener(@Nullable OnReasonItemClickListener l) {
        this.reasonItemClickListener = l;
        return this;
    }

    @Override
    public int getItemCount() {
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is not an Issue is treated as a child, and onBindViewHolder casts it to
        // Cause.
        return data.get(position) instanceof Issue ? TYPE_PARENT : TYPE_CHILD;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType != TYPE_PARENT) {
            View child = getInflater(parent).inflate(R.layout.item_chat_reason_child, parent, false);
            return new ChildViewHolder(child);
        }
        View parentView = getInflater(parent).inflate(R.layout.item_chat_reason_parent, parent, false);
        return new ParentViewHolder(parentView);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        Object object = data.get(position);
        if (getItemViewType(position) == TYPE_PARENT) {
            bindParentViewHolder(holder, (Issue) object, position);
        } else {
            bindChildViewHolder(holder, (Cause) object);
        }
    }

    private void bindParentViewHolder(RecyclerView.ViewHolder holder, Issue issue, int position) {
        ParentViewHolder parentViewHolder = (ParentViewHolder) holder;
        parentViewHolder.title.setText(issue.getName());
        // The checkbox is the expand indicator and is shown only for issues that have causes.
        parentViewHolder.checkbox.setVisibility(issue.hasCauses() ? View.VISIBLE : View.GONE);
        parentViewHolder.checkbox.setChecked(isParentExpanded(position));
    }

    private boolean isParentExpanded(int position) {
        // Example: for [IssueA, Cause1, IssueB], position 0 is expanded because a Cause follows.
        // Position 2 is collapsed because the size, 3, is not greater than 3.
        return data.size() > position + 1 && data.get(position + 1) instanceof Cause;
    }

    private void bindChildViewHolder(RecyclerView.ViewHolder holder, Cause cause) {
        ChildViewHolder childViewHolder = (ChildViewHolder) holder;
        childViewHolder.title.setText(cause.getName());
    }

    private LayoutInflater getInflater(@NonNull ViewGroup parent) {
        // The inflater is cached from the first parent's context and reused for every later row.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return inflater;
    }

    private class ParentViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private CheckBox checkbox;

        ParentViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title);
            this.checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
            itemView.setOnClickListener(v -> {
                int parentPosition = getAdapterPosition();
                // getAdapterPosition returns -1 (NO_POSITION) while the row has no settled
                // position; taps are ignored then.
                if (parentPosition <= -1) {
                    return;
                }
                Issue parent = (Issue) getAdapter().data.get(parentPosition);
                if (!parent.hasCauses()) {
                    if (getAdapter().reasonItemClickListener != null) {
                        getAdapter().reasonItemClickListener.onItemClick(parent.getName());
                    }
                } else {
                    if (getAdapter().expandCollapseListener != null) {
                        // The checkbox state, not the data, decides the direction. It is flipped
                        // only after the listener is called, and nothing happens at all when no
                        // expand listener is set.
                        if (checkbox.isChecked()) {
                            getAdapter().expandCollapseListener.onParentCollapsed(parentPosition);
                            checkbox.setChecked(false);
                        } else {
                            int[] loc = new int[2];
                            itemView.getLocationOnScreen(loc);
                            // Example: a top at y 1700 with height 120 and screenHeight 1800 gives
                            // 1700 + 120 + 10 = 1830, which is over 1800, so the parent counts as
                            // at the bottom. The 10 is a fixed margin.
                            boolean isParentAtBottom = loc[1] + itemView.getMeasuredHeight() + 10 > getAdapter().screenHeight;
                            getAdapter().expandCollapseListener.onParentExpanded(parentPosition, isParentAtBottom);
                            checkbox.setChecked(true);
                        }
                    }
                }
            });
        }

        private ChatReasonsExpandableRecyclerAdapter getAdapter() {
            return ChatReasonsExpandableRecyclerAdapter.this;
        }
    }

    private class ChildViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        ChildViewHolder(View itemView) {
            super(itemView);
            this.title = (TextView) itemView.findViewById(R.id.title);
            itemView.setOnClickListener(v -> {
                int childPosition = getAdapterPosition();
                if (childPosition <= -1) {
                    return;
                }
                // Walks back from the child to the nearest earlier Issue, which is its parent
                // given the list layout. The name stays empty when no Issue precedes it.
                String parentName = "";
                for (int i = childPosition; i >= 0; i--) {
                    if (getAdapter().data.get(i) instanceof Issue) {
                        parentName = ((Issue) getAdapter().data.get(i)).getName();
                        break;
                    }
                }
                // Example: a cause "Late" under an issue "Delivery" yields "Delivery -> Late".
                String reasonText = parentName + " -> " + ((Cause) getAdapter().data.get(childPosition)).getName();
                if (getAdapter().reasonItemClickListener != null) {
                    getAdapter().reasonItemClickListener.onItemClick(reasonText);
                }
            });
        }

        private ChatReasonsExpandableRecyclerAdapter getAdapter() {
            return ChatReasonsExpandableRecyclerAdapter.this;
        }
    }
}
