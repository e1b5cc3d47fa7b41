/*
 * Renders the flat FilterItem list from FiltersAdapter in three row kinds: group header, single
 * filter and divider. Clicks are reported back by position together with the new checkbox state.
 * The data list is shared by reference, so the owner mutates it and then calls the notify methods.
 * A non-empty change payload makes a bind refresh only the changing views instead of rebinding the
 * whole row.
 */
package ru.sylalio.library.view.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.native_classes.filter.FilterItem;

public class FiltersRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_FILTER_GROUP = 0;
    private static final int TYPE_FILTER = 1;
    private static final int TYPE_DIVIDER = 2;
    private OnFilterItemClickListener listener;
    private ArrayList<FilterItem> data;
    private LayoutInflater inflater;

    public interface OnFilterItemClickListener {
        void onItemClick(int position, boolean isChecked);
    }

    public FiltersRecyclerAdapter(OnFilterItemClickListener listener) {
        this.listener = listener;
    }

    public void setData(ArrayList<FilterItem> data) {
        this.data = data;
    }

    @Override
    public int getItemCount() {
        // A null list, before setData is called, shows an empty recycler rather than failing.
        return data == null ? 0 : data.size();
    }

    @Override
    public int getItemViewType(int position) {
        FilterItem.Type type = data.get(position).getType();
        switch (type) {
            case FILTER_GROUP:
                return TYPE_FILTER_GROUP;
            case FILTER:
                return TYPE_FILTER;
            // Any type other than group or filter, including ones added later, is shown as a
            // divider.
            case DIVIDER:
            default:
                return TYPE_DIVIDER;
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;
        switch (viewType) {
            case TYPE_FILTER_GROUP:
                view = getInflater(parent).inflate(R.layout.item_filter_group, parent, false);
                return new FilterGroupViewHolder(view);
            case TYPE_FILTER:
                view = getInflater(parent).inflate(R.layout.item_filter, parent, false);
                return new FilterViewHolder(view);
            case TYPE_DIVIDER:
            default:
                view = getInflater(parent).inflate(R.layout.item_filter_divider, parent, false);
                return new DividerViewHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        FilterItem item = data.get(position);
        switch (getItemViewType(position)) {
            case TYPE_FILTER_GROUP:
                bindFilterGroupViewHolder(holder, item);
                break;
            case TYPE_FILTER:
                bindFilterViewHolder(holder, item);
                break;
            case TYPE_DIVIDER:
            default:
                bindDividerViewHolder(holder, item);
                break;
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position, @NonNull List<Object> payloads) {
        // An empty payload list means a full rebind, which the base class forwards to the
        // two-argument onBindViewHolder.
        if (payloads.isEmpty()) {
            super.onBindViewHolder(holder, position, payloads);
        } else {
            FilterItem item = data.get(position);
            if (holder instanceof FilterGroupViewHolder) {
                updateFilterGroupViewHolder(holder, item);
            } else if (holder instanceof FilterViewHolder) {
                ((FilterViewHolder) holder).checkbox.setChecked(item.isChecked());
            }
        }
    }

    /**
     * Leaves the group checkbox as it is because it tracks the expanded state and the user already
     * toggled it.
     */
    private void updateFilterGroupViewHolder(RecyclerView.ViewHolder holder, FilterItem item) {
        FilterGroupViewHolder vh = (FilterGroupViewHolder) holder;
        vh.title.setText(item.getTitle());
        vh.subtitle.setText(item.getSubtitle());
        vh.title.requestLayout();
        vh.subtitle.requestLayout();
    }

    private void bindFilterGroupViewHolder(RecyclerView.ViewHolder holder, FilterItem item) {
        FilterGroupViewHolder vh = (FilterGroupViewHolder) holder;
        vh.title.setText(item.getTitle());
        vh.subtitle.setText(item.getSubtitle());
        vh.checkbox.setChecked(item.isChecked());
        vh.title.requestLayout();
        vh.subtitle.requestLayout();
    }

    private void bindFilterViewHolder(RecyclerView.ViewHolder holder, FilterItem item) {
        FilterViewHolder vh = (FilterViewHolder) holder;
        vh.title.setText(item.getTitle());
        vh.checkbox.setChecked(item.isChecked());
    }

    private void bindDividerViewHolder(RecyclerView.ViewHolder holder, FilterItem item) {
        DividerViewHolder vh = (DividerViewHolder) holder;
        vh.title.setText(item.getTitle());
    }

    /**
     * Created lazily from the first parent's context and reused for every later row.
     */
    private LayoutInflater getInflater(@NonNull ViewGroup parent) {
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }
        return inflater;
    }

    private class FilterGroupViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView subtitle;
        private CheckBox checkbox;

        FilterGroupViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            subtitle = view.findViewById(R.id.subtitle);
            checkbox = view.findViewById(R.id.checkbox);
            // Without a listener, rows get no click handler and are display-only.
            if (listener != null) {
                view.setOnClickListener(v -> {
                    // NO_POSITION is returned while the row is being removed or not yet laid out,
                    // so clicks on it are ignored.
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        // The checkbox is flipped before the callback so the reported state is the
                        // new one. The callback then updates the model to match.
                        checkbox.setChecked(!checkbox.isChecked());
                        listener.onItemClick(position, checkbox.isChecked());
                    }
                });
            }
        }
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private CheckBox checkbox;

        FilterViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            checkbox = view.findViewById(R.id.checkbox);
            if (listener != null) {
                view.setOnClickListener(v -> {
                    final int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        checkbox.setChecked(!checkbox.isChecked());
                        listener.onItemClick(position, checkbox.isChecked());
                    }
                });
            }
        }
    }

    /**
     * Dividers take no clicks and only show their heading text.
     */
    private class DividerViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        DividerViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
        }
    }
}
