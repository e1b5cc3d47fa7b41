/*
 * Lists the items of one saved order in a RecyclerView, one item_order_repeat row per cart item,
 * showing its name, vendor, quantity and price. setData supplies the order and returns the adapter
 * for chaining; it sends no change notification. Each row's price is formatted with the context
 * captured when its view holder was created.
 */
package ru.sylalio.library.view.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.utils.LangUtils;

public class OrderRepeatRecycleAdapter extends RecyclerView.Adapter<OrderRepeatRecycleAdapter.ViewHolder> {

    private OrderHistoryRealm order;

    /**
     * Taken from the parent in onCreateViewHolder, which runs before any bind of that holder, so
     * the price formatting in onBindViewHolder always has a context.
     */
    private Context context;

    public OrderRepeatRecycleAdapter setData(OrderHistoryRealm orderHistoryRealm){
        order = orderHistoryRealm;
        return this;
    }

    @Override
    public int getItemCount() {
        // A missing order or a missing item list gives an empty list instead of an exception.
        if (order == null || order.getItems() == null) {
            return 0;
        }
        return order.getItems().size();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        context = parent.getContext();

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_order_repeat, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // The position is always below getItemCount, so it indexes the order's own item list.
        CartHistoryItemRealm item = order.getItems().get(position);

        holder.productName.setText(item.getName());
        // A product link that is missing or no longer valid in Realm gives an empty vendor instead
        // of a read on a null or invalid object.
        String vendorName = item.getProduct() != null && item.getProduct().isValid()
                ? item.getProduct().getVendor() : "";
        holder.vendorName.setText(vendorName);

        int amount = item.getAmount();
        // An amount of 1 or less hides the label with INVISIBLE, keeping its space in the layout;
        // an amount of 3 shows as "×3".
        if (amount > 1) {
            holder.quantity.setVisibility(View.VISIBLE);
            holder.quantity.setText("×" + String.valueOf(amount));
        } else {
            holder.quantity.setVisibility(View.INVISIBLE);
        }

        holder.price.setText(LangUtils.numberToRoubles(context, item.getPrice()));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView productName;
        TextView vendorName;
        TextView quantity;
        TextView price;

        ViewHolder(View itemView) {
            super(itemView);
            productName = itemView.findViewById(R.id.product);
            vendorName = itemView.findViewById(R.id.product_vendor);
            quantity = itemView.findViewById(R.id.amount);
            price = itemView.findViewById(R.id.price);
        }
    }
}
