/*
 * Shows the user's past orders as a list, or an empty-state layout when there are none. onCreate
 * chooses where the orders come from and calls getOrdersHistory, whose asynchronous callback
 * either fills the ListView through showOrdersHistory or adds the empty-state layout. Before
 * building the adapter, showOrdersHistory works out whether chat is allowed (isChatShouldBeShown)
 * and, if so, a time cutoff from remote config. Tapping an order opens OrderRepeatActivity,
 * passing the order number and chat flag under the two public key constants that
 * OrderRepeatActivity reads back.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.realm.RealmResults;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.sylalio.library.R;
import ru.sylalio.library.interactor.history.OrdersHistoryInteractor;
import ru.sylalio.library.model.enums.From;
import ru.sylalio.library.model.enums.Show;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.utils.analytics.EventsImpl;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;
import ru.sylalio.library.view.adapter.OrderHistoryListAdapter;

/*
    This activity shows the list of past orders
 */
public class OrderHistoryListActivity extends BaseNavigationDrawerActivity
{

    /**
     * Holds the base layout's activity container; both the list layout and, when needed, the
     * empty-state layout are inflated into it.
     */
    private RelativeLayout container;
    private ProgressBar progress;

    /**
     * Intent extra keys shared with OrderRepeatActivity, which reads them with the same constants.
     */
    public static final String ORDER_DETAILS = "order_details";
    public static final String IS_CHAT_VISIBLE = "is_chat_visible";

    // Returns the name of the activity class
    @Override
    public String getClassName()
    {
        return this.getClass().getSimpleName();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        container = (RelativeLayout) findViewById(R.id.activity_container);
        // Passing true attaches the inflated list layout to the container, so findViewById can
        // later find the progress bar and the list.
        getInflater().inflate(R.layout.activity_order_history_list, container, true);

        progress = (ProgressBar) findViewById(R.id.progress);

        // Local storage is the default; only an explicit callFromMenu=true extra widens the
        // request to all sources. A missing extra or a false value keeps LOCAL_STORAGE.
        From from = From.LOCAL_STORAGE;
        if (getIntent().hasExtra("callFromMenu"))
            if (getIntent().getExtras().getBoolean("callFromMenu"))
                from = From.ALL_SOURCES;
        getOrdersHistory(from);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Check icon in Navigation Menu...
        if (isEaptekaApp)
            navigationView.getMenu().findItem(R.id.nav_orders_history).setChecked(true);

        EventsImpl.getInstance().trackScreen("OrderHistoryListActivity");
    }

    private void getOrdersHistory(From from)
    {
        // The spinner stays visible until the interactor's callback runs.
        progress.setVisibility(View.VISIBLE);

        OrdersHistoryInteractor.getInstance().getOrdersHistory(from, orders ->
        {
            // INVISIBLE rather than GONE, so the hidden spinner still takes up its space in the
            // layout.
            progress.setVisibility(View.INVISIBLE);

            // Both null and an empty result lead to the empty-state layout, which is attached to
            // the container beside the already inflated list layout.
            if (orders != null && orders.size() > 0)
                showOrdersHistory(orders);
            else
                getInflater().inflate(R.layout.activity_order_history_list_empty_state, container, true);
        });
    }

    private void showOrdersHistory(RealmResults<OrderHistoryRealm> orders)
    {
        ListView historyList = (ListView) findViewById(R.id.orders_list);

        // Разрешить/запретить переход в чат
        long checkDate = -1;
        // checkDate stays -1 when chat is not allowed. Otherwise it becomes a timestamp in the
        // past; for example, issue_solver_duration = 14 gives now minus 14 × 86,400,000 =
        // 1,209,600,000 ms. The long from remote config is cast to int first.
        if (isChatShouldBeShown())
        {
            // Продолжительность возможности связи с менеджером (дни) после приема заказа
            int daysAfterClosed = (int) FirebaseRemoteConfig.getInstance().getLong("issue_solver_duration");
            // Получить дату в прошлом
            checkDate = new Date().getTime() - TimeUnit.DAYS.toMillis(daysAfterClosed);
        }

        // The adapter calls back with an order number and a chat-visibility flag, and these go
        // straight into the intent for OrderRepeatActivity.
        OrderHistoryListAdapter adapter = new OrderHistoryListAdapter(OrderHistoryListActivity.this, Show.ALL,
                (orderNumber, isChatVisible) -> startOrderRepeatActivity(orderNumber, isChatVisible)
        );
        adapter.setOrders(orders, checkDate);

        historyList.setAdapter(adapter);

    }


    /**
     * Chat needs API 21 or higher plus one of three remote-config modes: "all" lets everyone in,
     * "employee" needs a stored user with isEmployee, and "auth" needs a stored user with isAuth.
     * Any other value, or a null user in the last two modes, returns false. The constant sits on
     * the left of each equals so a null config string just fails the match.
     */
    private boolean isChatShouldBeShown()
    {
        // Если версия Андроида меньше 5.0, чат не работает
        if (Build.VERSION.SDK_INT < 21)
            return false;

        String access_issue_solver = FirebaseRemoteConfig.getInstance().getString("access_issue_solver");
        if ("all".equals(access_issue_solver))
            return true;

        if ("employee".equals(access_issue_solver))
            if (AuthPreferencesClient.getInstance().getUser() != null)
                if (AuthPreferencesClient.getInstance().getUser().isEmployee())
                    return true;

        if ("auth".equals(access_issue_solver))
            if (AuthPreferencesClient.getInstance().getUser() != null)
                if (AuthPreferencesClient.getInstance().getUser().isAuth())
                    return true;

        return false;
    }


    // Starts the OrderRepeatActivity
    private void startOrderRepeatActivity(int orderNumber, boolean isChatVisible)
    {
        // OrderRepeatActivity uses this number as a position in the locally stored order list, not
        // as an order id.
        Intent intent = new Intent(this, OrderRepeatActivity.class);
        intent.putExtra(ORDER_DETAILS, orderNumber);
        intent.putExtra(IS_CHAT_VISIBLE, isChatVisible);
        startActivity(intent);
        overridePendingTransition(R.anim.slide_in, R.anim.starting_activity_slide_out);
    }
}
