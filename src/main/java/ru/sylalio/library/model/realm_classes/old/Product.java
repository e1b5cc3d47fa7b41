package ru.sylalio.library.model.realm_classes.old;

import io.realm.RealmObject;

/**
 * Product as an older app version stored it, known to Realm as "Product". It is only read, to carry
 * its ids into the current storage.
 */
public class Product extends RealmObject {

    private String currencyId;
    private int categoryId;
    private int id;
    private String title;
    private float price;
    private float oldPrice;
    private String country;
    private String vendor;
    private String ean;
    private String form;
    private int min;
    private String imageUrl;
    private int availableCount;
    private String description;
    private float rate;
    private boolean active;
    private int discountAmount;
    private int discountFrom;
    private String thumbnail;
    private float popularity;
    private String searchable;
    private int orderId;
    private String shelfLife;

    public Product() {
    }

    public String getCurrencyId() {return currencyId;}

    public void setCurrencyId(String currencyId) {this.currencyId = currencyId;}

    public int getCategoryId() {return categoryId;}

    public void setCategoryId(int categoryId) {this.categoryId = categoryId;}

    public int getId() {return id;}

    public void setId(int id) {this.id = id;}

    public String getTitle() {return title;}

    public void setTitle(String title) {this.title = title;}

    public float getPrice() {return price;}

    public void setPrice(float price) {this.price = price;}

    public float getOldPrice() {return oldPrice;}

    public void setOldPrice(float oldPrice) {this.oldPrice = oldPrice;}

    public String getCountry() {return country;}

    public void setCountry(String country) {this.country = country;}

    public String getVendor() {return vendor;}

    public void setVendor(String vendor) {this.vendor = vendor;}

    public String getEan() {return ean;}

    public void setEan(String ean) {this.ean = ean;}

    public String getForm() {return form;}

    public void setForm(String form) {this.form = form;}

    public int getMin() {return min;}

    public void setMin(int min) {this.min = min;}

    public String getImageUrl() {return imageUrl;}

    public void setImageUrl(String imageUrl) {this.imageUrl = imageUrl;}

    public int getAvailableCount() {return availableCount;}

    public void setAvailableCount(int availableCount) {this.availableCount = availableCount;}

    public String getDescription() {return description;}

    public void setDescription(String description) {this.description = description;}

    public float getRate() {return rate;}

    public void setRate(float rate) {this.rate = rate;}

    public boolean isActive() {return active;}

    public void setActive(boolean active) {this.active = active;}

    public int getDiscountAmount() {return discountAmount;}

    public void setDiscountAmount(int discountAmount) {this.discountAmount = discountAmount;}

    public int getDiscountFrom() {return discountFrom;}

    public void setDiscountFrom(int discountFrom) {this.discountFrom = discountFrom;}

    public String getThumbnail() {return thumbnail;}

    public void setThumbnail(String thumbnail) {this.thumbnail = thumbnail;}

    public float getPopularity() {return popularity;}

    public void setPopularity(float popularity) {this.popularity = popularity;}

    public String getSearchable() {return searchable;}

    public void setSearchable(String searchable) {this.searchable = searchable;}

    public int getOrderId() {return orderId;}

    public void setOrderId(int orderId) {this.orderId = orderId;}

    public String getShelfLife() {return shelfLife;}

    public void setShelfLife(String shelfLife) {this.shelfLife = shelfLife;}
}
