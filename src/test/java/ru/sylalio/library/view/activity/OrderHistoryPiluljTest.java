/*
 * Checks the order history opened from the profile screen. The list must show the orders the stub
 * backend returns for the signed-in account, with their number and status. Neither a list row nor
 * an opened order may offer the support chat.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The pilulj app's order history: from the profile, the orders it loaded, with no support chat. */
@RunWith(AppTestRunner.class)
public class OrderHistoryPiluljTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    @Test
    public void theProfilesAllOrdersListsTheLoadedOrdersWithoutChat() {
        TestAccounts.signIn("anna@example.com", "secret1");
        ProfileActivity profile = (ProfileActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        // The click handler is called directly with no view, and settle then lets the history
        // screen open and load.
        profile.allOrdersClick(null);
        host.settle();
        List<String> texts = AppHost.texts(host.front(OrderHistoryListActivity.class));
        assertTrue(texts.toString(), texts.containsAll(List.of("Заказ №50002", "Статус: Заказ в пункте самовывоза")));
        ListView orders = host.front().findViewById(R.id.orders_list);
        // The account has three orders, and the first row's chat button is GONE.
        assertEquals(3, orders.getCount());
        assertEquals(View.GONE, orders.getChildAt(0).findViewById(R.id.chat_btn).getVisibility());

        // Tapping the second row opens order 50001 in OrderRepeatActivity, whose chat button is
        // hidden as well.
        orders.getChildAt(1).performClick();
        host.settle();
        assertEquals("Заказ №50001", host.front(OrderRepeatActivity.class).getTitle().toString());
        assertEquals(View.GONE, host.front().findViewById(R.id.chat_btn).getVisibility());
        assertFalse(AppHost.texts(host.front()).contains("Доставка:")); // a row only the library's own app fills
    }
}
