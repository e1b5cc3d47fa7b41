/*
 * Exercises the favourites table through the Realm client. Marks are stored by product id whether
 * or not that product is cached, but getFavoriteProducts returns only the marked products that are
 * cached. Adding the same id twice keeps one mark, getFavoritesCopy returns a list that later
 * writes do not change, and replaceFavorites swaps the whole set.
 */
package ru.sylalio.library.provider.realm;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.model.realm_classes.FavoriteRealm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The favourites table the favourites screen and the merge rest on. */
@RunWith(AppTestRunner.class)
public class RealmClientFavoritesTest {

    @Test
    public void marksListOnlyCachedProductsAndAreReplacedAsAWhole() {
        Client client = RealmClientFactory.getRealmClient();
        client.putProductsFromJsonFast("[{\"id\":1004,\"name\":\"A\"},{\"id\":1005,\"name\":\"B\"}]", -1);
        // no marks: no products, not every product
        assertEquals(0, client.getFavoriteProducts().size());

        client.addProductToFavorites(1004);
        client.addProductToFavorites(1018); // not cached yet
        client.addProductToFavorites(1004);
        // Three adds give two marks because the repeated 1004 is not stored twice; only 1004 has a
        // cached product, so the product list has one entry.
        assertEquals(2, client.getFavoriteProductsCount());
        assertEquals(1, client.getFavoriteProducts().size());
        assertEquals(1004, client.getFavoriteProducts().first().getId());

        List<FavoriteRealm> copy = client.getFavoritesCopy();
        client.removeProductFromFavorites(1018);
        assertFalse(client.containsInFavorite(1018));
        assertTrue(client.containsInFavorite(1004));
        assertEquals(2, copy.size()); // a copy does not follow later writes

        // The new list holds only 1005, so 1004 loses its mark and 1005, which is already cached,
        // becomes the one favourite product.
        client.replaceFavorites(new ArrayList<>(Collections.singletonList(new FavoriteRealm(1005, new Date(), true))));
        assertFalse(client.containsInFavorite(1004));
        assertEquals(1005, client.getFavoriteProducts().first().getId());
    }
}
