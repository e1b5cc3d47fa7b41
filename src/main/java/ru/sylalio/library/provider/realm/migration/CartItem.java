/*
 * Serializable holder that pairs a ProductRealm with a quantity. The two-argument constructor
 * stores both values without checks, while setProduct rejects null with a NullPointerException.
 * Both setters return this, so calls can be chained.
 */
package ru.sylalio.library.provider.realm.migration;

import java.io.Serializable;

import ru.sylalio.library.model.realm_classes.product.ProductRealm;

public class CartItem implements Serializable {
    private ProductRealm product = null;
    private int quantity;


    @Deprecated
    public CartItem() {
    }

    public CartItem(ProductRealm product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public ProductRealm getProduct() {
        return product;
    }

    public CartItem setProduct(ProductRealm product) {
        if (product == null) throw new NullPointerException("Product passed to cart is null");

        this.product = product;
        return this;
    }

    public int getQuantity() {
        return quantity;
    }

    public CartItem setQuantity(int quantity) {
        this.quantity = quantity;
        return this;
    }
}
