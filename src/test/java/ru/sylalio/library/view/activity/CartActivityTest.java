/*
 * Drives the cart screen through AppHost the way a user would. Products are added from product
 * pages or from a catalogue list, amounts are changed in the rows, and ordering is tried against
 * the region's minimum sum. The helpers rows and clickInRow read and press the cart's rows. The
 * login helper ends on the profile screen, with the dialog that asks how to combine the app's cart
 * with the site's. BackendRule answers every request, so the sums and server carts follow from its
 * data.
 */
package ru.sylalio.library.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.view.activity.auth.AuthorizationActivity;
import ru.sylalio.library.view.activity.order.UserInfoActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The pilulj app's cart against the stub backend: editing, the minimum sum, merging with the site's cart on login. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CartActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * One host per test keeps the activity stack, so front() is null until something has been
     * started.
     */
    private final AppHost host = new AppHost();

    /** Past the city choice on the first call (Saint Petersburg: 300 ₽ at least), then each product added on its page. */
    private void addFromProductPages(int... ids) {
        // Only the first call goes through the city choice; later calls reuse the app that is
        // already running.
        if (host.front() == null) {
            // This id comes from the app module's R, not the library's.
            TestAccounts.firstStart(host, ru.sylalio.pilulj.R.id.intro_choose_town_spb);
        }
        for (int id : ids) {
            host.start(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("extra_product", id));
            host.click(R.id.add_to_cart_button);
        }
    }

    static List<String> rows(CartActivity cart) {
        List<String> names = new ArrayList<>();
        RecyclerView list = cart.findViewById(R.id.items_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.product);
            // Each row reads as "name ×amount", for example "Парацетамол таблетки 200 мг №10 ×2".
            if (name != null) names.add(name.getText() + " ×" + ((TextView) list.getChildAt(i).findViewById(R.id.amount)).getText());
        }
        return names;
    }

    static void clickInRow(AppHost host, String name, int id) {
        RecyclerView list = host.front().findViewById(R.id.items_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView product = list.getChildAt(i).findViewById(R.id.product);
            // The whole name must match, and the first matching row is used.
            if (product != null && name.equals(product.getText().toString())) {
                list.getChildAt(i).findViewById(id).performClick();
                // Settles so that the server's answer to the click shows before the next check.
                host.settle();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void cartShowsProductsAddedFromAListAndAPageTheirSumAndChangesAmounts() {
        // With no ids, this call only gets past the city choice and onto the catalogue.
        addFromProductPages();
        CatalogActivity catalog = host.front(CatalogActivity.class);
        CatalogActivityTest.open(host, catalog, "Лекарства");
        CatalogActivityTest.open(host, catalog, "Простуда и грипп");
        RecyclerView items = catalog.findViewById(R.id.items_list);
        host.waitFor(() -> items.getAdapter() != null && items.getAdapter().getItemCount() > 0);
        // The loop has no bound and runs until the paracetamol row is found.
        for (int i = 0; ; i++) {
            View row = MainActivityTest.item(items, i);
            if ("Парацетамол таблетки 200 мг №10".equals(((TextView) row.findViewById(R.id.product)).getText().toString())) {
                row.findViewById(R.id.add_to_cart_button).performClick();
                break;
            }
        }
        host.settle();
        addFromProductPages(1011);
        host.click(R.id.go_to_cart_button);
        CartActivity cart = host.front(CartActivity.class);
        assertEquals("[Парацетамол таблетки 200 мг №10 ×1, Леденцы от боли в горле №24 ×1]", rows(cart).toString());
        // 285 is the two prices together. The 50 below means the paracetamol costs 25, so the
        // lozenges cost 260.
        assertEquals("СУММА ЗАКАЗА: 285\u00a0руб.", host.text(R.id.cart_content_description));

        clickInRow(host, "Парацетамол таблетки 200 мг №10", R.id.plus_one);
        // At amount 1, the minus button removes the row instead of showing 0.
        clickInRow(host, "Леденцы от боли в горле №24", R.id.minus_one);
        assertEquals("[Парацетамол таблетки 200 мг №10 ×2]", rows(cart).toString());
        assertEquals("СУММА ЗАКАЗА: 50\u00a0руб.", host.text(R.id.cart_content_description));

        // the pilulj app's menu holds the delivery terms
        Toolbar toolbar = cart.findViewById(R.id.toolbar);
        // This menu has no clear-cart item.
        assertNull(toolbar.getMenu().findItem(R.id.clear_cart));
        toolbar.getMenu().performIdentifierAction(R.id.faq, 0);
        host.settle();
        host.front(WebViewActivity.class);
    }

    @Test
    public void orderNeedsTheRegionsMinimumSum() {
        addFromProductPages(1011);
        host.click(R.id.go_to_cart_button);
        // the snackbar is read before the host's settling lets it time out
        host.front().findViewById(R.id.order_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // 260 rub. for one pack of lozenges is below the city's minimum of 300.
        assertTrue(AppHost.texts(host.front()).contains("Минимальная сумма заказа из приложения 300 р."));

        // Two packs make 520, which is over 300, so ordering goes on to the user info screen.
        clickInRow(host, "Леденцы от боли в горле №24", R.id.plus_one);
        host.click(R.id.order_button);
        host.front(UserInfoActivity.class);
    }

    /** Logs in by e-mail with a product in the app's cart; the site's cart differs, so the profile asks. */
    private AlertDialog logInWithADifferentSiteCart() {
        addFromProductPages(1005);
        // An empty e-mail extra opens the screen for logging in by e-mail.
        host.start(new Intent(RuntimeEnvironment.getApplication(), AuthorizationActivity.class).putExtra("param_email", ""));
        host.type(R.id.email_field, "irina@example.com");
        host.type(R.id.password, "secret3");
        host.click(R.id.login);
        host.front(ProfileActivity.class);
        // The question about combining carts is a framework AlertDialog, taken from the latest
        // dialog shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void mergeOnLoginKeepsTheAppsProductsWithTheSites() {
        // The positive button merges the carts: the app's paracetamol joins the site's three
        // products.
        logInWithADifferentSiteCart().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        host.click(R.id.cart);
        assertEquals("[Парацетамол таблетки 200 мг №10 ×1, Витамин D3 2000 МЕ капсулы №60 ×1, Омега-3 капсулы 1000 мг №30 ×2,"
                + " Пластырь бактерицидный №20 ×1]", rows(host.front(CartActivity.class)).toString());
    }

    @Test
    public void siteCartOnLoginReplacesTheAppsAndItsInactiveProductGoesBeforeOrdering() {
        // The negative button drops the app's cart and keeps the site's.
        logInWithADifferentSiteCart().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        host.click(R.id.cart);
        CartActivity cart = host.front(CartActivity.class);
        assertEquals("[Витамин D3 2000 МЕ капсулы №60 ×1, Омега-3 капсулы 1000 мг №30 ×2, Пластырь бактерицидный №20 ×1]",
                rows(cart).toString());
        // the plaster is out of sale: it does not count, and ordering offers to remove it
        assertEquals("СУММА ЗАКАЗА: 1570\u00a0руб.", host.text(R.id.cart_content_description));
        // The dialog shown when ordering is the support library's AlertDialog, unlike the login
        // one. Its positive button removes the inactive product and goes on to the next screen.
        host.click(R.id.order_button);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        host.front(UserInfoActivity.class);
        // Back returns to the same cart activity, whose list no longer shows the plaster.
        host.back();
        assertEquals("[Витамин D3 2000 МЕ капсулы №60 ×1, Омега-3 капсулы 1000 мг №30 ×2]", rows(cart).toString());
    }
}
