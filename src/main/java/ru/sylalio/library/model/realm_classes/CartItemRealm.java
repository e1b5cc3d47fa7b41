package ru.sylalio.library.model.realm_classes;

import com.google.gson.annotations.Expose;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

import ru.sylalio.library.model.realm_classes.product.ProductRealm;

public class CartItemRealm extends RealmObject {

    @PrimaryKey
    @Expose
    private int id;

    @Expose
    private String name;

    @Expose
    private double price;

    @Expose
    private ProductRealm product;

    @Expose
    private int amount;

    private Date timestamp;

    public CartItemRealm() {
    }

    public double getCartItemPrice() {
        // Takes the lower of the product price and this item's price, rounded to a whole number;
        // an item price of 0 is unset, as in getPrice. For example, 120.4 against 150 gives 120.
        return (Math.round(price == 0 || product.getPrice() < price ? product.getPrice() : price));
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public ProductRealm getProduct() {
        // Returns null when no product is linked, or once the linked product is no longer valid in
        // Realm, for instance after it has been deleted.
        return product != null && product.isValid() ? product : null;
    }

    public void setProduct(ProductRealm product) {
        this.product = product;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public Date getTimestamp() {
        if (timestamp == null) {
            // A missing timestamp reads as the epoch but is not stored.
            return new Date(0L);
        }
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String getName() {
        if (name == null) {
            return "";
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getPrice() {
        // The item's own price is used only when it is non-zero and below the product price. For
        // example, 0 against 99.5 gives 99.5.
        return price != 0 && price < getProduct().getPrice() ? price : getProduct().getPrice();
    }

    public double getFieldPrice(){
        // Gives the stored price without comparing it to the product's price.
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }
}
