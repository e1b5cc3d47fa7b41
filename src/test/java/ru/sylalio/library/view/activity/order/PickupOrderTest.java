/*
 * Drives the pilulj app through AppHost against the stub backend. It first picks Moscow on the
 * first start, puts product 1009 in the cart, fills in the contacts and reaches the order form.
 * Then it works the pickup fragment of the form. One test picks a point through the search and
 * places the order, and the other leaves the form at two moments and checks what survives.
 */
package ru.sylalio.library.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Date;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.view.activity.ProductActivity;
import ru.sylalio.library.view.fragment.SelfDeliveryFragment;

import static org.junit.Assert.assertEquals;

/** Pickup: a point found by the search and confirmed on the map, the call time, the order. */
@RunWith(AppTestRunner.class)
public class PickupOrderTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * JUnit makes a new test instance per test, so each test has a host with an empty back stack.
     */
    private final AppHost host = new AppHost();

    @Test
    public void ordersToAPointChosenFromTheSearch() {
        OrderFormActivity form = openTheForm();
        View pickup = CourierOrderTest.fragmentView(form, SelfDeliveryFragment.class);
        pickup.findViewById(R.id.select_point).performClick();
        host.settle();

        // two of the three Moscow points take a 420 rub. cart; the search leaves the one on Arbat
        Activity picker = host.front(SelfDeliveryPickerActivity.class);
        RecyclerView points = picker.findViewById(R.id.delivery_points_recycler_view);
        // The picker's search field filters this same adapter, so the count is read from it again
        // after typing.
        assertEquals(2, points.getAdapter().getItemCount());
        ((EditText) picker.findViewById(R.id.search_field)).setText("арбат");
        host.settle();
        assertEquals(1, points.getAdapter().getItemCount());
        points.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        // the map tab shows the point with the day the server gave for this cart
        HashMap<String, Date> dates = SessionPreferences.getInstance().selfdeliveryDates;
        // The server's pickup dates are kept keyed by point id in text, and the chosen Arbat point
        // is "102".
        assertEquals(3, dates.size());
        String day = LangUtils.pickupDateToText(dates.get("102"));
        assertEquals(day, ((TextView) picker.findViewById(R.id.selfdelivery_date)).getText().toString());
        // Confirming finishes the picker, and click settles, so the form is back in front with the
        // point filled in.
        host.click(R.id.confirm_point);

        host.front(OrderFormActivity.class);
        assertEquals("Москва, улица Арбат, 25", ((TextView) pickup.findViewById(R.id.select_point)).getText().toString());
        assertEquals(day, ((TextView) pickup.findViewById(R.id.delivery_date)).getText().toString());
        pickup.findViewById(R.id.select_call_time).performClick();
        host.settle();
        // The call time is chosen by calling the screen's handler directly with no view, and
        // settle then returns to the form.
        host.front(ChooseCallTimeActivity.class).timeClicked15min(null);
        host.settle();
        assertEquals("В течение 15 минут", ((TextView) pickup.findViewById(R.id.select_call_time)).getText().toString());
        pickup.findViewById(R.id.delivery_order_button).performClick();
        host.settle();

        Activity thanks = host.front(ThankYouPageActivity.class);
        // The order number comes from the stub backend.
        assertEquals("#50003", ((TextView) thanks.findViewById(R.id.order_id)).getText().toString());
        // The history entry gets its pickup point only some time after the thank-you page shows,
        // so the test waits for it.
        host.waitFor(() -> RealmClientFactory.getRealmClient().getSortedOrdersHistory().first().getDelivery_point_id() != null);
        assertEquals("102", RealmClientFactory.getRealmClient().getSortedOrdersHistory().first().getDelivery_point_id());
        // The point is also kept for the next order, which the second test starts from.
        assertEquals(102, PreferencesFactory.getDefaultPreferences().getPickupId());
    }

    @Test
    public void leavingTheFormDropsThePickerButNotThePlacedOrder() {
        // without a point the picker opens a second after the hint, unless the form is left first
        View pickup = CourierOrderTest.fragmentView(openTheForm(), SelfDeliveryFragment.class);
        pickup.findViewById(R.id.delivery_order_button).performClick();
        // The form is left at once after the tap, and back() settles. The test then expects the
        // contacts screen in front, not a delayed picker.
        host.back();

        // the point of an earlier order is taken again; the form is left before the server replies
        PreferencesFactory.getDefaultPreferences().setPickupId(102);
        // Going on from the contacts opens a new form that takes point 102 from the preferences.
        host.front(UserInfoActivity.class).nextClick(null);
        host.settle();
        pickup = CourierOrderTest.fragmentView(host.front(OrderFormActivity.class), SelfDeliveryFragment.class);
        assertEquals("Москва, улица Арбат, 25", ((TextView) pickup.findViewById(R.id.select_point)).getText().toString());
        pickup.findViewById(R.id.delivery_order_button).performClick();
        // backAtOnce closes the form before its posted work runs. The order is still placed, the
        // thank-you page still comes, and the cart is emptied.
        host.backAtOnce();
        Activity thanks = host.front(ThankYouPageActivity.class);
        assertEquals("#50003", ((TextView) thanks.findViewById(R.id.order_id)).getText().toString());
        host.waitFor(() -> CourierOrderTest.history(50003) != null);
        assertEquals(0, RealmClientFactory.getRealmClient().getCartProductsQuantity());
    }

    /** A medicine in the cart and the contacts filled in: the order form. */
    private OrderFormActivity openTheForm() {
        // First start with Moscow chosen on the intro, so the Moscow points apply.
        TestAccounts.firstStart(host, ru.sylalio.pilulj.R.id.intro_choose_town_moscow);
        // The product screen opens for product 1009, and its add button puts it in the cart.
        host.start(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("extra_product", 1009));
        host.click(R.id.add_to_cart_button);

        // The contacts screen is opened directly from outside, not through the cart.
        UserInfoActivity info = (UserInfoActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class));
        ((EditText) info.findViewById(R.id.name)).setText("Иван");
        ((EditText) info.findViewById(R.id.phone)).setText("+7 912 345-67-89");
        ((EditText) info.findViewById(R.id.email_field)).setText("ivan@example.com");
        info.nextClick(null);
        host.settle();
        return host.front(OrderFormActivity.class);
    }
}
