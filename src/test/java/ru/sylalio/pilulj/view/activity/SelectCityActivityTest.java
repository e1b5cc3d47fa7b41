/*
 * Before every test, setUp chooses a region, puts an item in the cart, opens the profile, taps its
 * city choice and picks the intro_choose_town_spb town. Each test then presses continue with the
 * backend running, with it stopped, or with it stopped and back pressed before the answer arrives.
 * A successful load must switch the region code, the cities in Realm and both carts. A failed load
 * must leave the old region and the old cart.
 */
package ru.sylalio.pilulj.view.activity;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.ProfileActivity;
import ru.sylalio.library.view.activity.StartActivityTest;
import ru.sylalio.pilulj.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pilulj city choice, reached from the profile with a cart in Moscow. */
@RunWith(AppTestRunner.class)
public class SelectCityActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    private Preferences preferences;

    @Before
    public void setUp() {
        // Kept so the region code can be read before and after the switch; the tests expect 672
        // before it and 618 after it.
        preferences = TestAccounts.regionChosen();
        // After this the local cart quantity is 2, which the failure case expects to survive.
        StartActivityTest.inCart(1005);
        host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        host.click(ru.sylalio.library.R.id.select_city);
        host.click(R.id.intro_choose_town_spb);
    }

    @Test
    public void newCityClearsTheCartLoadsItsHandbookAndOpensTheCatalogue() {
        // With the backend up, continuing stores the new region, replaces the cities in Realm with
        // the new one, and empties both the local cart and the server cart.
        host.click(R.id.intro_choose_town_continue_action);

        host.front(CatalogActivity.class);
        assertEquals(618, preferences.getRegionCode());
        assertEquals(618, RealmClientFactory.getRealmClient().getCities().first().getId());
        assertEquals(0, RealmClientFactory.getRealmClient().getCartProductsQuantity());
        assertEquals(0, StartActivityTest.serverCartSize());
    }

    @Test
    public void failedLoadRollsTheRegionBack() {
        // With the backend stopped the region load fails. An error dialog shows, the region code
        // and the local cart of 2 go back to what they were, and the city screen stays in front.
        backend.stop();
        host.click(R.id.intro_choose_town_continue_action);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Загрузка данных для нового региона не удалась!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(672, preferences.getRegionCode());
        assertEquals(2, RealmClientFactory.getRealmClient().getCartProductsQuantity());
        assertTrue(host.front() instanceof SelectCityActivity);
    }

    @Test
    public void loadFailingAfterBackKeepsTheOldRegion() {
        backend.stop();
        SelectCityActivity cities = host.front(SelectCityActivity.class);
        cities.findViewById(R.id.intro_choose_town_continue_action).performClick(); // its answer is still on its way
        // Back leaves the screen while the load is still pending. Settling then delivers the
        // failure, which must not change the region.
        cities.onBackPressed();
        host.settle();
        assertEquals(672, preferences.getRegionCode());
    }
}
