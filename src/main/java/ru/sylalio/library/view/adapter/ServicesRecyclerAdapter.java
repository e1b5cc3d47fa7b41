/*
 * Shows a list of service tiles whose order and content come from a list of integer type codes.
 * Each code serves both as the item's view type and as the value reported to the click listener.
 * The TYPE_LAST_ORDER code gets a card showing the last order's number and status. Every other
 * code gets a fixed layout chosen by type and binds no data. updateData replaces the list and
 * picks a single-item notification only when the first entry changes to or from the last-order
 * card.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;

public class ServicesRecyclerAdapter
        extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    public static final int TYPE_LAST_ORDER = 0;
    public static final int TYPE_CATALOG = 1;
    public static final int TYPE_PICKUP = 2;
    public static final int TYPE_PROFILE = 3;
    public static final int TYPE_FAVORITES = 4;
    public static final int TYPE_HISTORY = 5;

    /**
     * Each entry is one of the TYPE_ constants, and getItemViewType returns it unchanged.
     */
    private ArrayList<Integer> data;
    private final OnItemClickListener onItemClickListener;
    /**
     * Used only when binding the TYPE_LAST_ORDER card.
     */
    private OrderHistoryRealm lastOrder;




    public ServicesRecyclerAdapter(ArrayList<Integer> data, OrderHistoryRealm lastOrder,
                                   OnItemClickListener onItemClickListener)
    {
        this.data = data;
        this.lastOrder = lastOrder;
        this.onItemClickListener = onItemClickListener;
    }




    public void updateData(ArrayList<Integer> data, OrderHistoryRealm lastOrder)
    {
        // Both the old and the new list must be non-empty, because get(0) is called on each. For
        // example, old [1, 2] and new [0, 1, 2] give an insertion at 0, and the reverse gives a
        // removal at 0.
        boolean isInserted = this.data.get(0) != TYPE_LAST_ORDER && data.get(0) == TYPE_LAST_ORDER;
        boolean isRemoved = this.data.get(0) == TYPE_LAST_ORDER && data.get(0) != TYPE_LAST_ORDER;

        this.data = data;
        this.lastOrder = lastOrder;

        // The single-item notifications assume that all entries after the first stay the same. Any
        // other difference, such as a reordering, falls through to a full refresh.
        if (isInserted)
        {
            notifyItemInserted(0);
        }
        else if (isRemoved)
        {
            notifyItemRemoved(0);
        }
        else
        {
            notifyDataSetChanged();
        }
    }





    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        Context context = parent.getContext();

        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == TYPE_LAST_ORDER)
        {
            View view = inflater.inflate(R.layout.item_main_order_details, parent, false);

            return new HistoryDetailsViewHolder(view);
        }
        else
        {
            int layoutId;

            switch(viewType)
            {
                case TYPE_PICKUP:
                    layoutId = R.layout.item_main_map;
                    break;

                case TYPE_PROFILE:
                    layoutId = R.layout.item_main_personal;
                    break;

                case TYPE_FAVORITES:
                    layoutId = R.layout.item_main_favorite;
                    break;

                case TYPE_HISTORY:
                    layoutId = R.layout.item_main_history;
                    break;

                // TYPE_CATALOG and any unrecognised code both use the catalog layout.
                default:
                    layoutId = R.layout.item_main_catalog;
            }

            View view = inflater.inflate(layoutId, parent, false);

            return new GeneralViewHolder(view);
        }
    }




    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder,
                                 int position)
    {
        // The type is looked up again from data, so the cast below matches the holder class that
        // onCreateViewHolder built for this type.
        int type = getItemViewType(position);

        if (type == TYPE_LAST_ORDER)
        {
            ((HistoryDetailsViewHolder) holder).bind(lastOrder);
        }
        else
        {
            ((GeneralViewHolder) holder).bind(type);
        }
    }




    @Override
    public int getItemCount()
    {
        return data == null ? 0 : data.size();
    }




    @Override
    public int getItemViewType(int position)
    {
        return data.get(position);
    }




    public interface OnItemClickListener
    {
        void onItemClick(int type);
    }




    private class GeneralViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        /**
         * Set by bind; clicks report this type rather than the holder's position.
         */
        private int itemViewType;




        GeneralViewHolder(View itemView)
        {
            super(itemView);
            itemView.setOnClickListener(this);
        }




        @Override
        public void onClick(View v)
        {
            // A holder that is no longer attached to a position ignores clicks.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            if (onItemClickListener != null)
            {
                onItemClickListener.onItemClick(itemViewType);
            }
        }




        void bind(int itemViewType)
        {
            this.itemViewType = itemViewType;
        }
    }




    private class HistoryDetailsViewHolder extends RecyclerView.ViewHolder
        implements View.OnClickListener
    {
        TextView orderNumber;
        TextView orderStatus;




        HistoryDetailsViewHolder(View itemView)
        {
            super(itemView);

            orderNumber = itemView.findViewById(R.id.order_number);
            orderStatus = itemView.findViewById(R.id.order_status);

            itemView.setOnClickListener(this);
        }




        @Override
        public void onClick(View v)
        {
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            if (onItemClickListener != null)
            {
                // The last-order card always reports its own type, so the listener can tell it
                // apart from the other tiles.
                onItemClickListener.onItemClick(TYPE_LAST_ORDER);
            }
        }




        void bind(OrderHistoryRealm historyRealm)
        {
            // A Realm object that is no longer valid is skipped, so the card keeps its previous
            // text.
            if (!historyRealm.isValid()) return;

            int orderId = historyRealm.getId();
            // The order number shown is the record's numeric id.
            orderNumber.setText(String.valueOf(orderId));
            orderStatus.setText((historyRealm.getStatus()));
        }
    }
}
