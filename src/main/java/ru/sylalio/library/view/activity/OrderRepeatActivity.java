/*
 * Shows one past order's totals, status, date and items, and lets the user put all its items back
 * into the cart. onCreate reads the order position and chat flag from the intent, and getOrder
 * reloads the local order list asynchronously. In the callback, initView must run before
 * showOrder, because showOrder writes into the views that initView looks up. The repeat button
 * goes through chooseDialog: when the cart already holds goods it asks first, then addToCart runs,
 * then a second dialog offers CartActivity.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.history.OrdersHistoryInteractor;
import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.enums.EventCategory;
import ru.sylalio.library.model.enums.From;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.activity.chat.ChatReasonChooserActivity;
import ru.sylalio.library.view.adapter.OrderRepeatRecycleAdapter;

/*
    This activity shows the goods of a past order and lets them be added to the cart again
 */
public class OrderRepeatActivity extends BaseNavigationDrawerActivity
{

    /**
     * Assigned in getOrder's callback; the chat button and addToCart read it later, when the user
     * clicks.
     */
    private OrderHistoryRealm order;

    /**
     * Comes from the IS_CHAT_VISIBLE extra, defaulting to false, and is used only by initView.
     */
    boolean isChatVisible;
    private View chatBtn;

    /**
     * Set in showOrder and reused as the title of both confirmation dialogs.
     */
    private String title;
    private TextView priceTxtView, orderStatus, orderStatusCircle, positionNumber, dateTxtView, deliveryPriceTextView;
    private RecyclerView ordersListRecyclerView;

    // Returns the name of the activity class
    @Override
    public String getClassName()
    {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        RelativeLayout container = (RelativeLayout) findViewById(R.id.activity_container);
        getInflater().inflate(R.layout.activity_order_repeat, container, true);

        Intent intent = getIntent();
        // Without an intent there is no order to show, so the activity closes.
        if (intent != null)
        {
            // A missing extra defaults to 0, which is the first order in the list.
            int orderNumber = intent.getIntExtra(OrderHistoryListActivity.ORDER_DETAILS, 0);
            isChatVisible = intent.getBooleanExtra(OrderHistoryListActivity.IS_CHAT_VISIBLE, false);
            getOrder(orderNumber);
        }
        else
            finish();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        EventsImpl.getInstance().trackScreen("OrderRepeatActivity");
    }

    private void getOrder(final int orderNumber)
    {
        // The order is always reloaded from local storage, whatever source the list screen used.
        OrdersHistoryInteractor.getInstance().getOrdersHistory(From.LOCAL_STORAGE, orders ->
        {
            if (orders != null && orders.size() > 0)
            {
                initView();

                // orderNumber is used as the index into the reloaded results.
                order = orders.get(orderNumber);

                // An order with no items has nothing to show or repeat, so the screen closes.
                if (order.getItems().size() == 0)
                {
                    finish();
                    return;
                }

                showOrder(order);
            }
            else
                finish();
        });
    }

    private void showOrder(@NonNull OrderHistoryRealm order)
    {
        // Заголовок с номером заказа
        title = "Заказ №" + String.valueOf(order.getId());
        setTitle(title);

        // isEaptekaApp chooses between a bare formatted amount and one prefixed with "Итого: ".
        String price = isEaptekaApp ? LangUtils.numberToRoubles(this, order.getPrice()) : "Итого: " + LangUtils.numberToRoubles(OrderRepeatActivity.this, order.getPrice());
        priceTxtView.setText(price);

        int productsQuantity = order.getItems().size();
        // With 3 items, the isEaptekaApp branch builds "В заказе 3 " plus the word form from
        // LangUtils; the other branch builds "Товаров: 3".
        String productsQuantityString = isEaptekaApp ? "В заказе " + productsQuantity + " " + LangUtils.getProductsWordform(productsQuantity) : "Товаров: " + String.valueOf(productsQuantity);
        positionNumber.setText(productsQuantityString);

        String status = isEaptekaApp ? order.getStatus() : "Статус: " + order.getStatus();
        orderStatus.setText(status);

        dateTxtView.setText(order.getDate());

        if (isEaptekaApp)
        {
            // The status circle is recoloured only for statuses listed in CIRCLE_COLORS; any other
            // status keeps the drawable's current colour.
            if (Constants.CIRCLE_COLORS.containsKey(order.getStatus()))
            {
                int color = Constants.CIRCLE_COLORS.get(order.getStatus());
                ((GradientDrawable) orderStatusCircle.getBackground()).setColor(color);
            }

            double deliveryPrice = order.getDelivery_price();
            // A delivery price of exactly 0 is shown as "бесплатно" instead of a rouble amount.
            deliveryPriceTextView.setText
                    (
                            deliveryPrice == 0 ? "бесплатно" : LangUtils.numberToRoubles(OrderRepeatActivity.this, deliveryPrice)
                    );
        }

        OrderRepeatRecycleAdapter adapter = new OrderRepeatRecycleAdapter();

        adapter.setData(order);
        ordersListRecyclerView.setAdapter(adapter);
    }

    private void initView()
    {
        // The status circle and delivery views are looked up only under isEaptekaApp, the same
        // flag showOrder checks before using them.
        if (isEaptekaApp)
        {
            orderStatusCircle = (TextView) findViewById(R.id.status_circle);
            deliveryPriceTextView = (TextView) findViewById(R.id.delivery_field);

            if (isChatVisible)
            {
                // The chat button is shown and wired up only when both isEaptekaApp and the
                // intent's chat flag are true.
                chatBtn = findViewById(R.id.chat_btn);

                chatBtn.setVisibility(View.VISIBLE);
                chatBtn.setOnClickListener(view ->
                {
                    // Тип доставки: по наличию пункта выдачи
                    String delivery = TextUtils.isEmpty(order.getDelivery_point_id()) ? "Курьерская доставка" : "Самовывоз";

                    // The chat screen receives the order id as a string, the status, and the
                    // delivery type worked out just above.
                    Intent intent = new Intent(OrderRepeatActivity.this, ChatReasonChooserActivity.class);
                    intent.putExtra("order_id", String.valueOf(order.getId()));
                    intent.putExtra("order_status", order.getStatus());
                    intent.putExtra("order_delivery_type", delivery);
                    startActivity(intent);

                    // Analytics
                    EventsImpl.getInstance().send(EventCategory.CHAT, "button_order", "", order.getId());
                });
            }
        }

        priceTxtView = (TextView) findViewById(R.id.cart_price);
        positionNumber = (TextView) findViewById(R.id.number_of_positions);
        orderStatus = (TextView) findViewById(R.id.status);
        dateTxtView = (TextView) findViewById(R.id.date);

        ordersListRecyclerView = (RecyclerView) findViewById(R.id.items_list);
        // Fixed size is set because the adapter gets one order's data once, in showOrder.
        ordersListRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        ordersListRecyclerView.setLayoutManager(layoutManager);

        TextView repeatOrderButton = (TextView) findViewById(R.id.repeat_order_button);

        // Если корзина не пустая, сначала спросить о добавлении к имеющимся товарам
        repeatOrderButton.setOnClickListener(view -> chooseDialog());
    }

    /**
     * Both paths reach showGoToCartDialog only after addToCart has run. Cancelling the confirmation
     * dialog adds nothing.
     */
    private void chooseDialog()
    {
        // The cart counts as empty only when the interactor reports a product quantity of 0.
        boolean cartIsEmpty = true;
        if (cartInteractor.getCartProductsQuantity() != 0)
            cartIsEmpty = false;

        if (cartIsEmpty)
        {
            addToCart();
            showGoToCartDialog();
        }
        else
            showAddToFilledCartDialog();
    }

    private void showAddToFilledCartDialog()
    {
        // Lists each cart line as "name: amount шт." so the user can see what the order would be
        // added to.
        String str = "В корзине уже находятся товары:\n";
        for (CartItemRealm item : cartInteractor.getCart())
            str += item.getProduct().getName() + ": " + item.getAmount() + " шт.\n";
        String msg = str + "Хотите добавить к ним товары из этого заказа?";

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);
        // "Отмена" closes the dialog without touching the cart.
        alertDialog.setNegativeButton("Отмена", (dialog, i) -> {});
        alertDialog.setPositiveButton("          Да          ", (dialog, i) -> {
            addToCart();
            showGoToCartDialog();
        });
        alertDialog.show();
    }

    private void showGoToCartDialog()
    {

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(title);
        dialog.setMessage("Товары добавлены в корзину.\nПерейти в корзину для оформления заказа?");
        dialog.setNegativeButton("Закрыть", (dlgInt, which) -> {});
        dialog.setPositiveButton("В корзину", (dlgInt, which) -> goToCartActivity());

        AlertDialog alert = dialog.create();
        alert.show();
    }

    private void addToCart()
    {
        // Each history item is added with its original amount; updateMenuBadge then refreshes the
        // menu badge after all the additions.
        for (CartHistoryItemRealm item : order.getItems())
            cartInteractor.addToCart(this, item.getProduct(), item.getAmount());
        updateMenuBadge();
    }

    private void goToCartActivity()
    {
        // Uses the same slide transition as the list screen's transition into this activity.
        Intent cartIntent = new Intent(this, CartActivity.class);
        startActivity(cartIntent);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }
}
