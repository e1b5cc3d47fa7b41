/*
 * Binds saved order-history rows from Realm to item_order list rows in a BaseAdapter. The
 * constructor reads the package name and the stored chat-id preference. setOrders must then supply
 * the results and the chat time threshold before the list asks for a count. getView reuses rows
 * through a ViewHolder; only when the package matches does it fill two product lines, an
 * extra-count line, a status circle and a chat button. A row tap reports its position, and whether
 * its chat button is showing, to OnHistoryItemClickListener; the chat button itself opens
 * ChatReasonChooserActivity for that order.
 */
package ru.sylalio.library.view.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import ru.sylalio.library.R;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.Show;
import ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.chat.ChatReasonChooserActivity;

public class OrderHistoryListAdapter extends BaseAdapter {

    /**
     * Null until setOrders runs, and getCount reports zero while it is null or empty.
     */
    private RealmResults<OrderHistoryRealm> orders;
    private LayoutInflater inflater = null;
    private OnHistoryItemClickListener listener;
    private Show show;
    /**
     * Compared in milliseconds with each order's parsed date. HIDE_CHAT turns off both the time
     * check and the status check, which leaves only the ids in idsUsedInChat able to show the
     * button.
     */
    private long timeThresholdToShowChat;
    private Context context;
    public static final int HIDE_CHAT = -1;
    /**
     * Order ids kept as strings, because getView looks them up with String.valueOf of each order's
     * id.
     */
    private List<String> idsUsedInChat = new ArrayList<>();
    /**
     * Set once from the package name, and every layout branch in getView depends on it. The holder
     * fields that are only looked up in its branch stay null when it is false.
     */
    private boolean isEaptekaApp;

    public interface OnHistoryItemClickListener {
        /**
         * chatVisible is read from the row's chat button at tap time, so it is false whenever the
         * row has no chat button.
         */
        void onHistoryItemClick(int position, boolean chatVisible);
    }

    public OrderHistoryListAdapter(Context context, Show show, OnHistoryItemClickListener listener){
        this.context = context;
        this.show = show;
        this.listener = listener;
        isEaptekaApp = "ru.sylalio.eapteka".equals(context.getPackageName());

        // A stored value such as "12,15" becomes ["12", "15"]. The isEmpty check keeps the empty
        // default from turning into a one-element list holding an empty string.
        String idsRaw = PreferenceManager.getDefaultSharedPreferences(context).getString("order_ids_used_in_chat", "");
        if(!idsRaw.isEmpty()) idsUsedInChat = new ArrayList<>(Arrays.asList(idsRaw.split(",")));
    }

    /**
     * Returns this so it can be chained after the constructor. It sends no change notification, so
     * an attached list needs notifyDataSetChanged afterwards.
     */
    public OrderHistoryListAdapter setOrders(RealmResults<OrderHistoryRealm> orders, long timeThresholdToShowChat){
        this.orders = orders;
        this.timeThresholdToShowChat = timeThresholdToShowChat;
        return this;
    }

    @Override
    public int getCount() {
        if (orders == null || orders.size() == 0)
            return 0;
        // With Show.ONE only the first order is listed, however many results there are; for
        // example, 5 orders give a count of 1.
        return show == Show.ONE ? 1 : orders.size();
    }

    @Override
    public Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return orders.get(position).getId();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Created once, on the first row, from the parent's context and then kept.
        if (inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        final OrderHistoryRealm order = orders.get(position);

        final ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_order, parent, false);

            holder = new ViewHolder();

            if (isEaptekaApp) {
                holder.firstProductNameLabel = (TextView) convertView.findViewById(R.id.first_product_name);
                holder.firstProductQuantityLabel = (TextView) convertView.findViewById(R.id.first_quantity);
                holder.secondProductNameLabel = (TextView) convertView.findViewById(R.id.second_product_name);
                holder.secondProductQuantityLabel = (TextView) convertView.findViewById(R.id.second_quantity);
                holder.orderCircle = (TextView) convertView.findViewById(R.id.status_circle);
            }

            holder.numberLabel = (TextView) convertView.findViewById(R.id.order_id);
            holder.additionalInformation = (TextView) convertView.findViewById(R.id.third_line_text);
            holder.priceLabel = (TextView) convertView.findViewById(R.id.price);
            holder.statusLabel = (TextView) convertView.findViewById(R.id.status);
            holder.orderDate = (TextView) convertView.findViewById(R.id.date);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        RealmList<CartHistoryItemRealm> positions = order.getItems();

        int positionsCount = positions.size();

        // Set on every bind because a recycled row may now stand for another position. The lambda
        // reads the chat button's visibility when tapped, not when bound.
        convertView.setOnClickListener(v -> {
            if (listener != null) {
                boolean chatVisible = holder.chatBtn != null && holder.chatBtn.getVisibility() == View.VISIBLE;
                listener.onHistoryItemClick(position, chatVisible);
            }
        });

        // The button is hidden first and then shown by any of three checks, so a recycled row
        // never keeps the visibility it had for an earlier order.
        if(isEaptekaApp) {
            holder.chatBtn = convertView.findViewById(R.id.chat_btn);
            setupChatBtnListener(holder.chatBtn, order);

            holder.chatBtn.setVisibility(View.GONE);
            if (timeThresholdToShowChat != HIDE_CHAT) {
                Date orderDate = LangUtils.parseDate(order.getDate());
                // Example: with a threshold of 1000 and an order parsed to 2000 ms, the button
                // shows. An order at 500 ms shows it only if its status is neither of the two
                // strings compared below.
                if (timeThresholdToShowChat < orderDate.getTime()) {
                    holder.chatBtn.setVisibility(View.VISIBLE);
                } else if (!order.getStatus().equals("Доставлен") && !order.getStatus().equals("Отменён")) {
                    holder.chatBtn.setVisibility(View.VISIBLE);
                }
            }

            // A stored id shows the button whatever the checks above decided, even when the
            // threshold is HIDE_CHAT.
            if (idsUsedInChat.contains(String.valueOf(order.getId())))
                holder.chatBtn.setVisibility(View.VISIBLE);
        }

        // Each product line is shown or hidden on every bind, so recycled rows drop lines left
        // over from a previous order.
        if (isEaptekaApp && positionsCount > 0) {
            CartHistoryItemRealm item = positions.get(0);
            String productName = item.getName();
            convertView.findViewById(R.id.first_position_in_cart).setVisibility(View.VISIBLE);

            holder.firstProductNameLabel.setVisibility(View.VISIBLE);
            holder.firstProductNameLabel.setText(productName);

            int quantity = item.getAmount();
            // An amount of 1 or less hides the label with INVISIBLE, which keeps its space in the
            // layout; an amount of 3 shows as "×3".
            if (quantity > 1) {
                holder.firstProductQuantityLabel.setVisibility(View.VISIBLE);
                holder.firstProductQuantityLabel.setText("×" + quantity);
            } else {
                holder.firstProductQuantityLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            // With no items the first line is GONE, while a missing second line below is only
            // INVISIBLE and keeps its space.
            if(isEaptekaApp) convertView.findViewById(R.id.first_position_in_cart).setVisibility(View.GONE);
        }

        if (isEaptekaApp && positionsCount > 1) {
            CartHistoryItemRealm item = positions.get(1);
            String productName = item.getName();
            convertView.findViewById(R.id.second_position_in_cart).setVisibility(View.VISIBLE);

            holder.secondProductNameLabel.setVisibility(View.VISIBLE);
            holder.secondProductNameLabel.setText(productName);

            int quantity = item.getAmount();
            if (quantity > 1) {
                holder.secondProductQuantityLabel.setVisibility(View.VISIBLE);
                holder.secondProductQuantityLabel.setText("×" + quantity);
            } else {
                holder.secondProductQuantityLabel.setVisibility(View.INVISIBLE);
            }
        } else {
            if(isEaptekaApp) convertView.findViewById(R.id.second_position_in_cart).setVisibility(View.INVISIBLE);
        }

        String additionalInfoTemplateAuth = "Перечень товаров недоступен";
        String additionalInfoTemplateNotAuth = "Количество товаров: ";
        String additionalInfoText = "";

        if(isEaptekaApp){
            // Counts the items beyond the two shown lines. For example, 5 items give a count of 3,
            // shown as "и еще 3 " followed by the word form LangUtils picks for 3.
            if (positionsCount > 2) {
                int count = positionsCount - 2;
                additionalInfoText = "и еще " + count + " " + LangUtils.getProductsWordform(count);
                holder.additionalInformation.setVisibility(View.VISIBLE);
                holder.additionalInformation.setText(additionalInfoText);
            }
            else holder.additionalInformation.setVisibility(View.GONE);
        } else {
            // Outside that branch the line shows the item count, or the other template when the
            // order has no items.
            if (positionsCount > 0) {
                additionalInfoText = additionalInfoTemplateNotAuth + String.valueOf(positionsCount);
            } else {
                additionalInfoText = additionalInfoTemplateAuth;
            }
            holder.additionalInformation.setText(additionalInfoText);
        }

        String titleOrder = isEaptekaApp ? ("№") : "Заказ №";
        titleOrder += order.getId();
        holder.numberLabel.setText(titleOrder);

        String orderStatus = isEaptekaApp ? order.getStatus() : ("Статус: " + order.getStatus());
        holder.statusLabel.setText(orderStatus);

        String price = isEaptekaApp ? LangUtils.numberToRoubles(context, order.getPrice()) : "Сумма: " + LangUtils.numberToRoubles(context, order.getPrice());
        holder.priceLabel.setText(price);

        holder.orderDate.setText(order.getDate());

        if(isEaptekaApp){
            // The containsKey check keeps a missing entry from being unboxed as a null color.
            // Statuses with no entry leave the circle's current color as it is.
            if (Constants.CIRCLE_COLORS.containsKey(order.getStatus())) {
                int statusColor = Constants.CIRCLE_COLORS.get(order.getStatus());
                // mutate gives this row's drawable its own state, so setting its color does not
                // change other rows that share the same background resource.
                GradientDrawable gradientDrawable = (GradientDrawable) holder.orderCircle.getBackground().mutate();
                gradientDrawable.setColor(statusColor);
            }
        }

        return convertView;
    }

    /**
     * The listener captures this order, so it is replaced on every bind along with the row.
     */
    private void setupChatBtnListener(View chatBtn, OrderHistoryRealm order){
        chatBtn.setOnClickListener(v -> {
            // A null or empty delivery point id picks the first label; any other id picks the
            // second.
            String deliveryType = TextUtils.isEmpty(order.getDelivery_point_id()) ? "Курьерская доставка" : "Самовывоз";
            Intent chatIntent = new Intent(context, ChatReasonChooserActivity.class);
            chatIntent.putExtra("order_id", String.valueOf(order.getId()));
            chatIntent.putExtra("order_status", order.getStatus());
            chatIntent.putExtra("order_delivery_type", deliveryType);
            context.startActivity(chatIntent);

            // Runs after startActivity and sends a CHAT category event carrying this order's id
            // through EventsImpl.
            EventsImpl.getInstance().send(EventCategory.CHAT,
                    "button_orders",
                    "",
                    order.getId());
        });
    }

    /**
     * The product, quantity and circle fields are only looked up when isEaptekaApp is set. chatBtn
     * is filled at bind time, not at creation.
     */
    private class ViewHolder{
        View chatBtn;
        TextView firstProductNameLabel, firstProductQuantityLabel;
        TextView secondProductNameLabel, secondProductQuantityLabel;
        TextView orderCircle;
        TextView numberLabel;
        TextView priceLabel;
        TextView statusLabel;
        TextView orderDate;
        TextView additionalInformation;
    }
}
