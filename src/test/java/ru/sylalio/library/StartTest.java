/*
 * Start-up tests of the pilulj app against the stub backend, each driving AppHost from launch. The
 * first is a first run through the town choice into the catalogue. The second is a later start
 * that fills Realm and preferences from the handbook answer. The third is a start with the backend
 * stopped, which must show the no-connection toast and still open the catalogue from what an
 * earlier launch stored. AppTestRunner clears the state one test writes before the next begins.
 */
package ru.sylalio.library;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.pilulj.PiluliApplication;
import ru.sylalio.pilulj.view.activity.SelectCityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The pilulj app starts from its launcher: first the city choice, then the catalogue from the backend. */
@RunWith(AppTestRunner.class)
public class StartTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void firstRunChoosesTheCityThenOpensTheCatalogue() {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(PiluliApplication.class.isInstance(org.robolectric.RuntimeEnvironment.getApplication()));
        host.front(SelectCityActivity.class);

        // The town button followed by continue stores region 618, as asserted below.
        host.click(ru.sylalio.pilulj.R.id.intro_choose_town_spb);
        host.click(ru.sylalio.pilulj.R.id.intro_choose_town_continue_action);

        CatalogActivity catalog = host.front(CatalogActivity.class);
        assertEquals(618, ru.sylalio.library.provider.preferences.PreferencesFactory.getDefaultPreferences().getRegionCode());
        ListView categories = catalog.findViewById(R.id.list_container);
        // The categories arrive asynchronously, so the wait needs more than one row in the
        // adapter.
        host.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1);
    }

    /** A region chosen and the tutorial seen: the handbook goes into Realm and preferences, then the catalogue opens. */
    @Test
    public void startLoadsTheHandbookThenOpensTheCatalogue() {
        // Presets region 672 and the seen tutorial, so the launch skips the city choice and goes
        // straight to the catalogue.
        Preferences preferences = TestAccounts.regionChosen();
        AppHost host = new AppHost();
        host.launch();

        host.front(CatalogActivity.class);
        Client client = RealmClientFactory.getRealmClient();
        // Each check below covers a part of what start-up stores from the handbook: cities,
        // streets, pickup points, banners and messages in Realm, then daily offers, cart token and
        // build version in preferences.
        assertEquals(672, client.getCities().first().getId());
        assertFalse(client.getStreets().isEmpty());
        assertFalse(client.getSelfdeliveryPoints().isEmpty());
        assertFalse(client.getCopyOfFilteredBanners(true).isEmpty());
        assertFalse(client.getSortedMessages().isEmpty());
        assertFalse(preferences.getDailyOffers().isEmpty());
        assertNotNull(preferences.getCartToken());
        assertEquals("3.0.0", preferences.getBuildVersion());
        // The raw response body is kept on SessionPreferences as well.
        assertNotNull(SessionPreferences.getInstance().responseBody);
    }

    @Test
    public void withTheBackendUnreachableTheStartShowsTheFailureAndGoesOnFromTheCache() {
        TestAccounts.regionChosen();
        // The first launch, with the backend up, fills the Realm cache that the second launch must
        // fall back on.
        new AppHost().launch();
        // Stopping here makes every request of the second launch fail to connect.
        backend.stop();

        AppHost host = new AppHost();
        host.launch();
        assertEquals("Нет соединения с сервером. Проверьте подключение к Интернету", ShadowToast.getTextOfLatestToast());
        host.front(CatalogActivity.class);
        // The city from the first launch's handbook is still in Realm, so the catalogue opens from
        // the cache.
        assertEquals(672, RealmClientFactory.getRealmClient().getCities().first().getId());
    }
}
