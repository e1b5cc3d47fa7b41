/*
 * Places a courier order end to end. fillCart runs the first-start flow, adds a product and raises
 * its amount. UserInfoActivity validates the contacts, and OrderFormActivity's DeliveryFragment
 * then opens DeliveryPickerActivity, where the address comes from SystemGeocoder's seeded places
 * and the map camera. Next an interval is chosen in ChooseDeliveryTimeActivity, the order is
 * placed, and its server price is awaited. @Config installs SystemGeocoder as a shadow, so address
 * lookups return only the places listed in the test.
 */
package ru.sylalio.library.view.activity.order;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.LangUtils;
import ru.sylalio.library.view.activity.ProductActivity;
import ru.sylalio.library.view.fragment.DeliveryFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Courier delivery: contacts, an address found by street and house, a delivery interval, the order. */
@RunWith(AppTestRunner.class)
@Config(shadows = SystemGeocoder.class)
public class CourierOrderTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    @Test
    public void ordersToAnAddressFoundByStreetAndHouse() {
        // places is static and outlives a test, so it is cleared before these two houses are
        // listed.
        SystemGeocoder.places.clear();
        SystemGeocoder.places.add(SystemGeocoder.place("Москва", "Тверская улица", "12", 55.7648, 37.6055));
        SystemGeocoder.places.add(SystemGeocoder.place("Москва", "Тверская улица", "14", 55.7652, 37.6049));
        // The weight note is asserted later in ChooseDeliveryTimeActivity.
        fillCart(1026, 45); // 45 x 120 g: the cart is over 5 kg

        UserInfoActivity info = (UserInfoActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), UserInfoActivity.class));
        ((EditText) info.findViewById(R.id.name)).setText("Иван");
        ((EditText) info.findViewById(R.id.phone)).setText("+7 912 345-67-89");
        ((EditText) info.findViewById(R.id.email_field)).setText("ivan@");
        // An incomplete e-mail keeps the user on UserInfoActivity, with the reason shown in its
        // error label.
        info.nextClick(null);
        host.settle();
        assertEquals("Некорректный e-mail", ((TextView) host.front(UserInfoActivity.class).findViewById(R.id.error_message)).getText().toString());
        ((EditText) info.findViewById(R.id.email_field)).setText("ivan@example.com");
        info.nextClick(null);
        host.settle();

        OrderFormActivity form = host.front(OrderFormActivity.class);
        ((TabLayout) form.findViewById(R.id.tabs)).getTabAt(0).select();
        // This view is kept and read again after the picker and the time screen close, which
        // relies on the same fragment staying attached.
        View delivery = fragmentView(form, DeliveryFragment.class);
        delivery.findViewById(R.id.address).performClick();
        host.settle();

        // the street is found among the city's streets, the house is looked up on the map, then
        // the map is moved to the house next door
        Activity picker = host.front(DeliveryPickerActivity.class);
        EditText search = picker.findViewById(R.id.address_label);
        search.requestFocus();
        search.setText("тверская 12");
        RecyclerView suggestions = picker.findViewById(R.id.address_recycler);
        // Settling after setText lets the suggestion list fill before its first row is clicked.
        host.settle();
        suggestions.findViewHolderForAdapterPosition(0).itemView.performClick();
        host.settle();
        // Until a house is resolved, the label shows only city and street.
        assertEquals("Москва, Тверская улица", ((TextView) picker.findViewById(R.id.address)).getText().toString().trim());
        GoogleMap map = map(picker);
        // Choosing the street centres the camera on the first listed house, 55.7648, to within
        // 1e-6.
        assertEquals(55.7648, map.getCameraPosition().target.latitude, 1e-6);
        // Moving to the second house's coordinates at zoom 17 makes the lookup resolve the
        // building to 14.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.7652, 37.6049), 17));
        host.settle();
        assertTrue(((TextView) picker.findViewById(R.id.adr_building)).getText().toString().endsWith("14"));
        ((EditText) picker.findViewById(R.id.adr_apartment)).setText("5");
        host.click(R.id.select_address_button);

        host.front(OrderFormActivity.class);
        // The delivery field shows street and house; the apartment appears only in the saved full
        // address.
        assertEquals("Москва, Тверская улица, 14", ((TextView) delivery.findViewById(R.id.address)).getText().toString().trim());
        delivery.findViewById(R.id.select_date_time).performClick();
        host.settle();
        Activity times = host.front(ChooseDeliveryTimeActivity.class);
        assertEquals("Вес заказа более 5 кг.,\nдоплата за доставку 150\u00a0руб.",
                ((TextView) times.findViewById(R.id.overweight_text)).getText().toString());
        ListView list = times.findViewById(R.id.list);
        // Position 1, not 0, holds the first day's first interval.
        list.performItemClick(null, 1, 1); // the first day's first interval
        host.settle();

        host.front(OrderFormActivity.class);
        // over the interval's threshold the courier is free: only the weight's 150 rub. is added
        assertEquals(LangUtils.numberToRoubles(form, CartInteractorImpl.getInstance().getCartPrice() + 150),
                ((TextView) form.findViewById(R.id.total_price)).getText().toString());
        delivery.findViewById(R.id.delivery_order_button).performClick();
        host.settle();
        Activity thanks = host.front(ThankYouPageActivity.class);
        // The new order gets the next id after 50002, which already exists in the account's
        // history.
        assertEquals("#50003", ((TextView) thanks.findViewById(R.id.order_id)).getText().toString());
        // The saved address adds the apartment after the house as ", кв./оф. 5".
        assertEquals("Москва, Тверская улица, 14, кв./оф. 5",
                RealmClientFactory.getRealmClient().getSortedUserAddresses().first().getFullAddress());
        // the server priced the courier: free over 2000 rub., 150 rub. for the weight
        host.waitFor(() -> history(50003) != null && history(50003).getStatus() != null);
        // A delta of 0 demands exactly 150.
        assertEquals(150, history(50003).getDelivery_price(), 0);
    }

    private void fillCart(int productId, int amount) {
        // firstStart picks the Moscow town on the intro, which must happen before the product
        // page.
        TestAccounts.firstStart(host, ru.sylalio.pilulj.R.id.intro_choose_town_moscow);
        host.start(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("extra_product", productId));
        host.click(R.id.add_to_cart_button);
        CartInteractorImpl cart = CartInteractorImpl.getInstance();
        // The amount is set through the interactor on the only cart item; the null last argument
        // passes no callback.
        cart.changeCartItemAmount(host.front(), cart.getCart().first().getProduct(), amount, null);
        host.settle();
    }

    /**
     * Linear scan of the stored order history; returns null when the id is absent.
     */
    static OrderHistoryRealm history(int id) {
        for (OrderHistoryRealm order : RealmClientFactory.getRealmClient().getSortedOrdersHistory()) {
            if (order.getId() == id) return order;
        }
        return null;
    }

    private GoogleMap map(Activity picker) {
        // The map fragment is nested inside the fragment at top_layout, so it is found through
        // that fragment's child manager.
        Fragment fragment = ((FragmentActivity) picker).getSupportFragmentManager().findFragmentById(R.id.top_layout);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(m -> map[0] = m);
        // getMapAsync delivers the map later; the one-slot array lets the lambda hand it out, and
        // waitFor settles until it arrives.
        host.waitFor(() -> map[0] != null);
        return map[0];
    }

    /**
     * Returns the view of the first attached fragment of the given type. If there is none, an
     * AssertionError fails the test.
     */
    static View fragmentView(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }
}
