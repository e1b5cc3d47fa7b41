/*
 * Calls Router.route on the activity in front and checks which screen ends up there and what it
 * shows. Every test starts from MainActivity with a region chosen. The route helper turns
 * key-value pairs into the extras map, settles the host and returns the new front activity. The
 * first test walks every action with its extras. The second shows the actions that fall back to
 * MainActivity when their extras are missing or unrecognised.
 */
package ru.sylalio.library.router;

import android.app.Activity;
import android.support.design.widget.NavigationView;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;
import java.util.Map;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.view.activity.CartActivity;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.MainActivity;
import ru.sylalio.library.view.activity.ProductActivity;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.WebViewActivity;
import ru.sylalio.library.view.activity.auth.RestorePasswordActivity;
import ru.sylalio.library.view.activity.order.SelfDeliveryPickerActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialFirstOrderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Router.route opens each action's screen with what the screen reads; without its extras, the home screen. */
@RunWith(EaptekaTestRunner.class)
public class RouterTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    @Before
    public void startTheApp() {
        TestAccounts.regionChosen();
        host.launch();
        host.front(MainActivity.class);
    }

    private Activity route(Router.Action action, String... keysAndValues) {
        Map<String, String> extras = new HashMap<>();
        // Arguments are read in pairs, key then value; an odd count throws on the missing value.
        for (int i = 0; i < keysAndValues.length; i += 2) extras.put(keysAndValues[i], keysAndValues[i + 1]);
        // No arguments give a null map rather than an empty one, and the fallback test relies on
        // that for OFFER, CART and PAGE.
        Router.route(host.front(), action, keysAndValues.length == 0 ? null : extras);
        host.settle();
        return host.front();
    }

    private String loaded() {
        // Reads the last URL loaded into the web view of the WebViewActivity in front.
        return shadowOf((WebView) host.front(WebViewActivity.class).findViewById(R.id.webView)).getLastLoadedUrl();
    }

    @Test
    public void eachActionOpensItsScreenWithItsExtras() {
        // OFFER passes id 1005 on as the int extra_product, although the map holds it as the
        // string "1005".
        assertEquals(1005, route(Router.Action.OFFER, "id", "1005").getIntent().getIntExtra("extra_product", 0));
        assertTrue(AppHost.texts(host.front(ProductActivity.class)).contains("Парацетамол таблетки 200 мг №10"));
        // a category the app has seen in the catalogue (CatalogActivity needs it cached)
        MainActivity main = (MainActivity) host.shown.get(host.shown.size() - 2);
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.navigation_drawer_view)).getMenu().findItem(R.id.nav_catalog));
        route(Router.Action.CATEGORY, "id", "10");
        assertTrue(AppHost.texts(host.front(CatalogActivity.class)).contains("Простуда и грипп"));
        route(Router.Action.CART, "promo_code", "SALE10");
        host.front(CartActivity.class);
        route(Router.Action.PICKUP);
        assertEquals("Самовывоз из аптек", host.front(SelfDeliveryPickerActivity.class).getTitle().toString());
        route(Router.Action.DELIVERY_SUBURB);
        // DELIVERY_SUBURB and PAGE open WebViewActivity on pages of the local test backend; PAGE
        // turns the name PAYMENT into the lower-case path payment.
        assertEquals("http://127.0.0.1:18080/api/v2/page/delivery?suburb=1", loaded());
        route(Router.Action.PAGE, "url", "PAYMENT");
        assertEquals("http://127.0.0.1:18080/api/v2/page/payment", loaded());
        route(Router.Action.TUTORIAL, "page", "1rouble");
        host.front(TutorialFirstOrderActivity.class);
        route(Router.Action.ACTIVATION, "email", "oleg@example.com", "code", "1234");
        assertTrue(AppHost.texts(host.front(RestorePasswordActivity.class)).contains("Установить новый пароль"));
        // a guest's profile asks to log in
        route(Router.Action.AUTH);
        // AUTH opens ProfileActivity, and for a guest that screen puts a login screen above
        // itself, so the check looks one below the front.
        assertEquals(ProfileActivity.class, host.shown.get(host.shown.size() - 2).getClass());
    }

    @Test
    public void withoutTheirExtrasActionsOpenTheHomeScreen() {
        assertEquals(MainActivity.class, route(Router.Action.OFFER).getClass());
        // CATEGORY with a name but no id, TUTORIAL with an unknown page and ACTIVATION without a
        // code all fall back to MainActivity.
        assertEquals(MainActivity.class, route(Router.Action.CATEGORY, "name", "Лекарства").getClass());
        assertEquals(MainActivity.class, route(Router.Action.CART).getClass());
        assertEquals(MainActivity.class, route(Router.Action.PAGE).getClass());
        assertEquals(MainActivity.class, route(Router.Action.TUTORIAL, "page", "other").getClass());
        // The fallback screen still gets the extras: the page value reaches MainActivity's intent
        // unchanged.
        assertEquals("other", host.front().getIntent().getStringExtra("page"));
        assertEquals(MainActivity.class, route(Router.Action.ACTIVATION, "email", "oleg@example.com").getClass());
    }
}
