/*
 * Fills the local database with one page of products from the backend rule. It then overwrites two
 * of them with outdated records and lets UpdateUtils.updateProducts refresh a list of three. The
 * test polls until the callback has run and both outdated records have changed. A product that was
 * still fresh keeps its timestamp, which shows it was not fetched again.
 */
package ru.sylalio.library.utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** UpdateUtils against the stub backend: only stale products are fetched again. */
@RunWith(AppTestRunner.class)
public class UpdateUtilsTest {

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void staleProductsAreFetchedAgainAndOnesTheServerNoLongerHasGoInactive() {
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        Client client = RealmClientFactory.getRealmClient();
        client.initCategory(10, 101, "Простуда и грипп", false);
        PaginationParams params = new PaginationParams();
        params.setParentCategoryId(101);
        // BackendRule.answer waits until the listener receives the server's page and returns that
        // page as a string.
        String page = BackendRule.answer(l -> ServerAPIFactory.getDefaultServerAPIClient().getOffers(params, null, l));
        client.putProductsFromJson(page, 101, true);
        // This timestamp is kept to show at the end that product 1005 was left as it was.
        Date fresh = client.getProductById(1005).getTimestamp();

        // 1004 was cached long ago; 999999 too, and the server has dropped it since
        ProductRealm gone = new ProductRealm();
        gone.setId(999999);
        gone.setName("Снятый с продажи товар");
        gone.setActive(true);
        gone.setTimestamp(new Date(0));
        ProductRealm stale = new ProductRealm();
        stale.setId(1004);
        // Caching a record that holds only its id replaces product 1004. Its timestamp then reads
        // as 0, so it counts as stale.
        client.cacheProductsList(new ArrayList<>(Arrays.asList(stale, gone)));
        assertEquals(0, client.getProductById(1004).getTimestamp().getTime());

        // A one-element array lets the lambda set a flag that the test can read.
        boolean[] finished = new boolean[1];
        UpdateUtils.updateProducts(client.getProductsById(new ArrayList<>(Arrays.asList(1004, 1005, 999999))),
                () -> finished[0] = true);
        // The wait covers both products' changes as well as the callback.
        BackendRule.waitFor(() -> finished[0] && !client.getProductById(999999).isActive()
                && client.getProductById(1004).getTimestamp().getTime() > 0);

        assertTrue(client.getProductById(1004).isActive());
        // The price of 45 comes from the server's record, since the bare cached record had none
        // set.
        assertEquals(45, client.getProductById(1004).getPrice(), 0);
        assertEquals(fresh, client.getProductById(1005).getTimestamp());
        // The server no longer returned 999999, so it is marked inactive, yet getProductById still
        // finds it.
        assertFalse(client.getProductById(999999).isActive());
    }
}
