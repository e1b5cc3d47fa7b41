/*
 * Builds products from inline JSON through the shared RealmClient instance and puts them in its
 * cart, then checks what the cart reports. It covers price, weight, item count and per-product
 * quantity after adding, removing, a price change, deactivation and a reset of kept prices.
 */
package ru.sylalio.library.provider.realm;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Collections;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

import static org.junit.Assert.assertEquals;

/** The cart rules of RealmClient that the cart screen and checkout rest on. */
@RunWith(AppTestRunner.class)
public class RealmClientCartTest {

    private final RealmClient client = RealmClient.getInstance();

    /**
     * Builds the JSON for one active product and takes the first product that putProductsFromJson
     * returns. Calling it again with the same id changes the stored product, which the first test
     * uses to raise a price.
     */
    private ProductRealm product(int id, double price, double weight, int minAmount) {
        return client.putProductsFromJson("{\"id\":" + id + ",\"name\":\"P" + id + "\",\"price\":" + price
                + ",\"weight\":" + weight + ",\"min_amount\":" + minAmount + ",\"active\":true}", -1, false).get(0);
    }

    @Test
    public void priceTakesTheLowerPriceOfActiveItemsWhileWeightCountsEveryItem() {
        client.addProductToCart(product(1, 99.6, 30, 1), 2);
        client.addProductToCart(product(2, 50, 20, 1), 1);
        // the price goes up later; the item keeps the (rounded) price it was added at
        product(1, 130, 30, 1);
        client.setProductsInactive(new ArrayList<>(Collections.singletonList(2)));

        // 99.6 is kept rounded to 100, so two items give 200, and the inactive product 2 adds
        // nothing. Weight still counts it: 2 × 30 + 20 = 80.
        assertEquals(200, client.getCartPrice(), 0.001);
        assertEquals(80, client.getCartWeight(), 0.001);
        assertEquals(2, client.getCartProductsQuantity());
        // once the kept prices are reset, the product's price counts again
        client.resetCartPrices();
        // The kept price gives way to the current 130, so 2 × 130 = 260, with product 2 still left
        // out.
        assertEquals(260, client.getCartPrice(), 0.001);
    }

    @Test
    public void quantityByIdKeepsToMultiplesOfTheMinimumAmount() {
        ProductRealm product = product(3, 10, 5, 3);
        // With a minimum of 3, adding 1 gives 3 and another 1 gives 6, and removing 2 from 6
        // leaves 3.
        assertEquals(3, client.addProductToCart(product, 1));
        assertEquals(6, client.addProductToCart(product, 1));
        assertEquals(3, client.removeProductFromCart(product, 2));
        assertEquals(3, client.getCartProductQuantityById(3));
        assertEquals(0, client.getCartProductQuantityById(4));

        // An amount of 2 is below the minimum of 3, so the product leaves the cart and its
        // quantity by id drops to 0.
        assertEquals(0, client.changeCartItemAmount(product, 2));
        assertEquals(0, client.getCartProductQuantityById(3));
    }
}
