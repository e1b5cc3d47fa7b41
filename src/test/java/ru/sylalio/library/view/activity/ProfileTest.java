/*
 * Tests the profile screen for a signed-in user. The @Before step signs in before every test. One
 * test reaches the profile from the catalog drawer and edits the name through
 * UpdateProfileActivity. The other fills Realm with messages, a cart, order history and an
 * address, then logs out. After logout every one of those tables must be empty and the stored user
 * and cart token cleared, so that test pins down what logout removes.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.interactor.address.AddressInteractorImpl;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.auth.UpdateProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The profile of a logged-in user in the pilulj app: what it shows, editing it, logging out. */
@RunWith(AppTestRunner.class)
public class ProfileTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    /** Logs Anna in as the login screens do. */
    @Before
    public void logIn() {
        TestAccounts.signIn("anna@example.com", "secret1");
    }

    @Test
    public void theDrawerOpensTheProfileWhoseNameEditsTheAccount() {
        CatalogActivity catalog = (CatalogActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class));
        NavigationView drawer = catalog.findViewById(R.id.navigation_drawer_view);
        // The drawer item is selected through the activity's own listener method rather than by a
        // tap, and settle lets the profile come up.
        catalog.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_main_or_piluli_profile));
        host.settle();
        ProfileActivity profile = host.front(ProfileActivity.class);
        assertEquals("Анна Смирнова", host.text(R.id.name));
        assertEquals("Москва", host.text(R.id.select_city));
        // The profile lists the user's orders from the backend, including №50002.
        assertTrue(AppHost.texts(profile).contains("Заказ №50002"));

        // nameClick is called directly with the name view, as its XML onClick would call it.
        profile.nameClick(profile.findViewById(R.id.name));
        host.settle();
        host.front(UpdateProfileActivity.class);
        assertEquals("anna@example.com", host.text(R.id.email_field));
        host.type(R.id.name, "Анна Иванова");
        // Saving closes the edit screen. The new name must show on the profile and be kept in the
        // stored user.
        host.click(R.id.register_or_update);

        host.front(ProfileActivity.class);
        assertEquals("Анна Иванова", host.text(R.id.name));
        assertEquals("Анна Иванова", AuthPreferencesClient.getInstance().getUser().getName());
    }

    @Test
    public void loggingOutClearsTheAccountsData() {
        // Loads the first page of messages with no listener, so they end up only in Realm. The
        // wait below checks that they arrived.
        MessagesInteractorImpl.getInstance().getMessagesWithOffset(0, null);
        // Adds one of product 1004 on the server and caches the answer as the local cart. A
        // failure is ignored, and the wait below then stays unmet.
        ServerAPIFactory.getDefaultServerAPIClient().changeCartItem(1004, 1, null, new OnServerResponseListener() {
            @Override
            public void onResponse(String response) {
                CartInteractorImpl.getInstance().cacheCart(response);
            }

            @Override
            public void onFailure(String errorMessage) {
            }
        });
        // An address is stored so that logout is seen to clear the AddressRealm table too.
        AddressRealm address = new AddressRealm();
        address.setRegionArea("672");
        AddressInteractorImpl.getInstance().setUserAddress(address);
        Realm realm = Realm.getDefaultInstance();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        // Messages, cart lines and order history all arrive asynchronously. Waiting until each
        // table has a row makes the zero counts below the work of logout.
        host.waitFor(() -> realm.where(MessageRealm.class).count() > 0 && realm.where(CartItemRealm.class).count() > 0
                && realm.where(OrderHistoryRealm.class).count() > 0);
        host.settle(); // the profile's own loads end before the user logs out

        host.click(R.id.login_logout_button);
        host.front(ProfileActivity.class);
        assertEquals("Войти", host.text(R.id.login_logout_button));
        assertNull(AuthPreferencesClient.getInstance().getUser());
        // After logout the cart token reads as an empty string, not null.
        assertEquals("", PreferencesFactory.getDefaultPreferences().getCartToken());
        assertEquals(0, realm.where(MessageRealm.class).count());
        assertEquals(0, realm.where(CartItemRealm.class).count());
        assertEquals(0, realm.where(OrderHistoryRealm.class).count());
        assertEquals(0, realm.where(AddressRealm.class).count());
    }
}
