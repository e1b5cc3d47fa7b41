/*
 * Seeds the preferences of an older pilulj install, launches the app and checks what
 * PiluliMigrationUtils carried over. The old region code is mapped to a new one. The stored email
 * and password sign the user in, which registers the push token to user 1 on the backend. Old cart
 * product ids are mapped to new ones. A second launch leaves the cart as it was, and an old user
 * without a password stays a guest.
 */
package ru.sylalio.library.utils;

import android.app.Application;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The pilulj app started over an older install: PiluliMigrationUtils moves its region, login and cart once. */
@RunWith(AppTestRunner.class)
public class MigrationTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void theFirstStartMovesTheOldRegionLoginAndCartOnce() {
        Application app = RuntimeEnvironment.getApplication();
        // the old install: region 3 (Saint Petersburg), the user with the password, old product ids in the cart
        app.getSharedPreferences("preferences", Context.MODE_PRIVATE).edit().putInt("PREF_USER_REGION_CODE", 3)
                .putString("user", "{\"email\":\"anna@example.com\",\"password\":\"secret1\"}").commit();
        app.getSharedPreferences("cart_preferences", Context.MODE_PRIVATE).edit()
                .putString("cart", "[{\"product\":{\"id\":505},\"quantity\":2},{\"product\":{\"id\":507},\"quantity\":1}]").commit();

        AppHost host = new AppHost();
        host.launch();
        host.front(TutorialActivity.class).closeClick(null);
        host.settle();
        host.front(CatalogActivity.class);
        // Region 3 becomes 618; the name, which the old record lacks, shows that the sign-in went
        // through the backend.
        assertEquals(618, PreferencesFactory.getDefaultPreferences().getRegionCode());
        assertEquals("Анна Смирнова", AuthPreferencesClient.getInstance().getUser().getName());
        assertEquals(Integer.valueOf(1), backend.backend().pushTokenUser(FirebaseInstanceId.getInstance().getToken()));
        CartInteractorImpl cart = CartInteractorImpl.getInstance();
        // Cart ids 505 and 507 come back as 1005 and 1007 with their quantities of 2 and 1.
        assertEquals(2, cart.getCartProductQuantity(1005));
        assertEquals(1, cart.getCartProductQuantity(1007));

        // the next start finds nothing to move
        new AppHost().launch();
        assertEquals(2, cart.getCartProductQuantity(1005));
        assertEquals(1, cart.getCartProductQuantity(1007));
    }

    @Test
    public void anOldRegionMapsToItsCityAndAUserWithoutPasswordStaysAGuest() {
        RuntimeEnvironment.getApplication().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                .putInt("PREF_USER_REGION_CODE", 11).putString("user", "{\"email\":\"anna@example.com\"}").commit();
        new AppHost().launch();
        // Old region 11 becomes 1084, and with no password the old user is not signed in.
        assertEquals(1084, PreferencesFactory.getDefaultPreferences().getRegionCode());
        assertFalse(AuthPreferencesClient.getInstance().isUserAuthorized());
    }
}
