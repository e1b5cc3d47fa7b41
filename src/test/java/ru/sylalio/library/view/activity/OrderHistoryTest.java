/*
 * Drives the order history flow end to end against the test backend. A signed-in user opens the
 * history from the catalog drawer, and the list order and the per-row chat buttons are checked.
 * The first order is then opened and repeated, and the cart interactor is read afterwards. One
 * AppHost carries the activity stack through the whole test, with settle calls between steps so
 * pending backend answers land before the assertions. BackendRule supplies the orders, so the
 * expected order numbers and product names come from its data.
 */
package ru.sylalio.library.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.realm_classes.CartItemRealm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The order history of the library's own app: the user's orders from the backend, one order's page, and repeating it. */
@RunWith(EaptekaTestRunner.class)
public class OrderHistoryTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    @Test
    public void theDrawerListsTheOrdersAndRepeatPutsOneInTheCart() {
        TestAccounts.signIn("anna@example.com", "secret1");
        // Without this the remote config has no values when CatalogActivity is started directly
        // instead of through the start screen.
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults); // as the start does
        NavigationView drawer = host.start(new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class))
                .findViewById(R.id.navigation_drawer_view);
        ((CatalogActivity) host.front()).onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_orders_history));
        host.settle();
        List<String> texts = AppHost.texts(host.front(OrderHistoryListActivity.class));
        // Newer order first. The >= 0 check is needed because a missing №50002 gives -1, which
        // would pass the < comparison on its own.
        assertTrue(texts.toString(), texts.indexOf("№50002") < texts.indexOf("№50001") && texts.indexOf("№50002") >= 0);
        assertTrue(texts.contains("Витамин D3 2000 МЕ капсулы №60"));

        ListView orders = host.front().findViewById(R.id.orders_list);
        // the chat is offered for orders of the last issue_solver_duration days, not for one delivered before
        assertEquals(View.VISIBLE, orders.getChildAt(1).findViewById(R.id.chat_btn).getVisibility());
        // Row 2 is built straight from the adapter because a ListView only has child views for
        // rows it has laid out, so getChildAt(2) may not exist.
        View old = orders.getAdapter().getView(2, null, orders);
        assertEquals("№49990", ((TextView) old.findViewById(R.id.order_id)).getText().toString());
        assertEquals(View.GONE, old.findViewById(R.id.chat_btn).getVisibility());
        orders.getChildAt(0).performClick();
        host.settle();
        texts = AppHost.texts(host.front(OrderRepeatActivity.class));
        assertEquals("Заказ №50002", host.front().getTitle().toString());
        assertTrue(texts.contains("Парацетамол таблетки 500 мг №20") && texts.contains("В заказе 2 товара"));

        // Repeating asks for confirmation first. The positive button of the latest dialog accepts
        // it, and settle lets the cart request finish before the cart is read.
        host.click(R.id.repeat_order_button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        host.front(CartActivity.class);
        List<CartItemRealm> cart = CartInteractorImpl.getInstance().getCart();
        // The repeated order gives two lines: product 1004 with quantity 2 and product 1010 with
        // quantity 1. The cart is therefore checked both by line count and by per-product
        // quantity.
        assertEquals(2, cart.size());
        assertEquals(2, CartInteractorImpl.getInstance().getCartProductQuantity(1004));
        assertEquals(1, CartInteractorImpl.getInstance().getCartProductQuantity(1010));
    }
}
