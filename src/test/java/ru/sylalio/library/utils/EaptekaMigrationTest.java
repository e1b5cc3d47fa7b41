/*
 * Seeds the shared preferences an install from before 3.0.0 would have left, launches the app and
 * checks what the migration carried over. The preferences file holds the region code, the user
 * JSON with its token and the user key; cart_preferences holds the cart as JSON. Once the tutorial
 * is closed and MainActivity is in front, the region, the token, the cookie user key and the cart
 * quantity are read from their new stores. A second launch must leave the cart at 3 and not add
 * the old entries again.
 */
package ru.sylalio.library.utils;

import android.app.Application;
import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.provider.api.okhttp.Cookies;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.MainActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialActivity;

import static org.junit.Assert.assertEquals;

/** The library's own app started over an install from before 3.0.0: MigrationUtils.migrationTo300 moves its cart, region and login once. */
@RunWith(EaptekaTestRunner.class)
public class EaptekaMigrationTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void theFirstStartMovesTheOldCartRegionAndLoginOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the old values synchronously, so they are in place before the launch reads
        // them.
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putInt("PREF_USER_REGION_CODE", 618)
                .putString("user", "{\"id\":1,\"name\":\"Анна Смирнова\",\"email\":\"anna@example.com\",\"token\":\"token-anna\",\"auth\":true}")
                .putString("user_key", "legacy-key-anna").commit();
        app.getSharedPreferences("cart_preferences", Context.MODE_PRIVATE).edit()
                .putString("cart", "[{\"product\":{\"id\":1005,\"name\":\"Парацетамол таблетки 200 мг №10\",\"price\":25.0},\"quantity\":3}]").commit();

        AppHost host = new AppHost();
        host.launch();
        host.front(TutorialActivity.class).closeClick(null);
        host.settle();
        host.front(MainActivity.class);
        assertEquals(618, PreferencesFactory.getDefaultPreferences().getRegionCode());
        assertEquals("token-anna", AuthPreferencesClient.getInstance().getUser().getToken());
        assertEquals("legacy-key-anna", Cookies.getInstance(app).getUserKey());
        CartInteractorImpl cart = CartInteractorImpl.getInstance();
        assertEquals(3, cart.getCartProductQuantity(1005));

        // cart is the instance fetched before this launch, and the check expects it to still read
        // 3, not 6.
        new AppHost().launch();
        assertEquals(3, cart.getCartProductQuantity(1005));
    }
}
