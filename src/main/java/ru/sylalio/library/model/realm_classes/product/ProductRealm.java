/*
 * Holds one product as a Realm-persisted record keyed by an integer id, with nested lists of
 * content blocks, forms, ingredients, reviews and picture URLs. Several getters replace a null
 * field with a default: an empty string for text, the epoch for the timestamp, and the current
 * time for the delivery and pickup dates. getPrice reads the cart singleton's quantity for this
 * id, so its result depends on cart state at the moment of the call. isActual and isGetFullData
 * report whether the stored record is recent and whether it holds detailed content.
 */
package ru.sylalio.library.model.realm_classes.product;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Index;
import io.realm.annotations.PrimaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import ru.sylalio.library.interactor.cart.CartInteractorImpl;

public class ProductRealm extends RealmObject{

    /**
     * Realm keeps primary keys unique, so no two stored products can share this id.
     */
    @PrimaryKey
    @Index
    private int id;
    private int parentId;
    private int orderIndex;

    private String name;
    private String name_l;
    private RealmList<String> pictures;
    private String country;
    private String vendor;
    private double price;
    private double old_price;
    /**
     * Returned by getPrice instead of price once the cart quantity reaches discount_from, but only
     * when it is lower than price.
     */
    private double discount_price;
    /**
     * Zero or below turns the quantity discount off, because getPrice requires this to be greater
     * than 0.
     */
    private int discount_from;
    private int available_count;
    private String ean;
    private int popularity;
    private String form;
    private boolean isFavorite;
    private boolean active;
    private int rate;
    private int sort;
    private int count;
    private String status;
    private Date timestamp;
    private String temperature;
    private boolean min_price;
    private String icon;
    private double weight;
    private boolean adults_only;
    private boolean no_promo;
    private String gift;
    private double delivery_freeFrom;
    private String descriptionEncoded;
    private RealmList<BlockRealm> blocks;
    private RealmList<FormRealm> forms;
    private RealmList<IngredientRealm> ingredients;
    private RealmList<ReviewRealm> reviews;
    private Date delivery_date;
    private Date pickup_date;
    private boolean pickup_only;
    private int min_amount;
    private int shelflife_id;
    private Date shelflife_date;
    private double shelflife_price;
    private int discount_amount;
    /**
     * When non-null, getDiscount_from reports NO_DISCOUNT_AVAILABLE instead of the stored
     * threshold.
     */
    private CardRealm card;
    private boolean recipe_only;
    private int store_count;

    /**
     * Zero also fails getPrice's discount_from > 0 test, so this value means the quantity
     * threshold is off.
     */
    private static final int NO_DISCOUNT_AVAILABLE = 0;

    public ProductRealm(){}

    public void setName_l(String name_l) {
        this.name_l = name_l;
    }

    public String getName_l() {
        if (name_l == null)
            return "";
        return name_l;
    }

    public boolean isAdultsOnly() {
        return adults_only;
    }

    public void setAdultsOnly(boolean adultsOnly) {
        this.adults_only = adultsOnly;
    }

    public boolean isNoPromo() {
        return no_promo;
    }

    public void setNoPromo(boolean noPromo) {
        this.no_promo = noPromo;
    }

    public String getGift() {
        if (gift == null)
            return "";
        return gift;
    }

    public void setGift(String gift) {
        this.gift = gift;
    }

    public double getDeliveryFreeFrom() {
        return delivery_freeFrom;
    }

    public void setDeliveryFreeFrom(double deliveryFreeFrom) {
        this.delivery_freeFrom = deliveryFreeFrom;
    }

    public int getId() {
        return id;
    }

    public void setId(int mId) {
        this.id = mId;
    }

    public String getName() {
        return name;
    }

    public void setName(String mName) {
        this.name = mName;
    }

    /**
     * Returns the first picture, or an empty string when the list is null or empty.
     */
    public String getImageUrl() {
        if (pictures != null && pictures.size() > 0)
            return pictures.get(0);
        return "";
    }
    public void setImageUrl(String imageUrl) {
    }

    public String getIcon() {
        if (icon == null)
            return "";
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getOrderIndex() {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex) {
        this.orderIndex = orderIndex;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    // The discounted price applies once the cart holds at least discount_from items of this product.
    public double getPrice() {
        // With price 100, discount_price 80 and discount_from 3, a cart quantity of 2 gives 100
        // and a quantity of 3 gives 80; if discount_price were 120, 100 would be kept. This reads
        // the discount_from field directly, not getDiscount_from, so an attached card does not
        // change the result here.
        if (discount_from > 0 && CartInteractorImpl.getInstance().getCartProductQuantity(id) >= discount_from
                && price > discount_price)
            return discount_price;
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public double getOldPrice() {
        return old_price;
    }

    public void setOldPrice(double oldPrice) {
        this.old_price = oldPrice;
    }

    public int getAvailableCount() {
        return available_count;
    }

    public void setAvailableCount(int availCount) {
        this.available_count = availCount;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public int getPopularity() {
        return popularity;
    }

    public void setPopularity(int popularity) {
        this.popularity = popularity;
    }

    public String getForm() {
        return form;
    }

    public void setForm(String form) {
        this.form = form;
    }

    /**
     * Reads and writes the same shelflife_date field as getShelflife_date and setShelflife_date.
     */
    public Date getShelfLife() {
        return shelflife_date;
    }

    public void setShelfLife(Date shelfLife) {
        this.shelflife_date = shelfLife;
    }

    /**
     * getIsMinimumPrice, isMinPrice and isMin_price all read the same min_price field, and their
     * setters all write it.
     */
    public boolean getIsMinimumPrice() {
        return min_price;
    }

    public void setIsMinimumPrice(boolean isMinimumPrice) {
        this.min_price = isMinimumPrice;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String newStatus) {
        status = newStatus;
    }

    public String getDescriptionEncoded() {
        return descriptionEncoded;
    }

    public void setDescriptionEncoded(String descriptionEncoded) {
        this.descriptionEncoded = descriptionEncoded;
    }

    public RealmList<BlockRealm> getBlocks() {
        return blocks;
    }

    /**
     * Appends a new block rather than replacing the list, so callers that want to replace the
     * content call clearBlocks first. The blocks list must be non-null, and on a managed object
     * the call must run inside a Realm write transaction.
     */
    public void setBlocks(String name, String contentEncoded) {
        BlockRealm blockRealm = new BlockRealm();
        blockRealm.setName(name);
        blockRealm.setContentEncoded(contentEncoded);
        blocks.add(blockRealm);
    }

    /**
     * Each clear method needs its list to be non-null and, on a managed object, an open write
     * transaction.
     */
    public void clearBlocks() {
        this.blocks.clear();
    }

    public void clearForms() {
        this.forms.clear();
    }

    public void clearIngredients() {
        this.ingredients.clear();
    }

    public RealmList<FormRealm> getForms() {
        return forms;
    }

    public void setForms(RealmList<FormRealm> forms) {
        this.forms = forms;
    }

    public RealmList<IngredientRealm> getIngredients() {
        return ingredients;
    }

    public void setIngredients(RealmList<IngredientRealm> ingredients) {
        this.ingredients = ingredients;
    }

    public RealmList<ReviewRealm> getReviews() {
        return reviews;
    }

    public void setReviews(RealmList<ReviewRealm> reviews) {
        this.reviews = reviews;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public Date getTimestamp() {
        if (timestamp == null) {
            // The epoch stands in for a missing timestamp, so a product that was never stamped
            // orders before any stamped one.
            return new Date(0);
        }
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isActive() {return active;}

    public void setActive(boolean active) {this.active = active;}

    public boolean isMinPrice() {return min_price;}

    public void setMinPrice(boolean min_price) {this.min_price = min_price;}

    public boolean isPickupOnly() {return pickup_only;}

    public void setPickupOnly(boolean pickupOnly) {this.pickup_only = pickupOnly;}

    public int getRate() {return rate;}

    public void setRate(int rate) {this.rate = rate;}

    public int getSort() {return sort;}

    public void setSort(int sort) {this.sort = sort;}

    public int getCount() {return count;}

    public void setCount(int count) {this.count = count;}

    public String getTemperature() {return temperature;}

    public void setTemperature(String temperature) {this.temperature = temperature;}

    public boolean isMin_price() {return min_price;}

    public void setMin_price(boolean min_price) {this.min_price = min_price;}

    public Date getDeliveryDate() {
        if (delivery_date == null) {
            // Each call with a null date builds a new Date for the current moment, so two calls
            // can return different values.
            return new Date();
        }
        return delivery_date;
    }

    public void setDeliveryDate(Date deliveryDate) {this.delivery_date = deliveryDate;}

    public Date getPickupDate() {
        if (pickup_date == null) {
            // Same fallback as getDeliveryDate: a fresh current time on every call while the field
            // is null.
            return new Date();
        }
        return pickup_date;
    }

    public void setPickupDate(Date pickupDate) {this.pickup_date = pickupDate;}

    /**
     * Reads the same pickup_only field as isPickupOnly, and setPickup_only writes it the same way
     * as setPickupOnly.
     */
    public boolean isPickup_only() {
        return pickup_only;
    }

    public void setPickup_only(boolean pickupOnly) {this.pickup_only = pickupOnly;}

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public int getMin_amount() {
        return min_amount;
    }

    public void setMin_amount(int minAmount) {
        this.min_amount = minAmount;
    }

    public int getShelflife_id() {
        return shelflife_id;
    }

    public void setShelflife_id(int shelflifeId) {
        this.shelflife_id = shelflifeId;
    }

    public Date getShelflife_date() {
        return shelflife_date;
    }

    public void setShelflife_date(Date shelflifeDate) {
        this.shelflife_date = shelflifeDate;
    }

    public double getShelflife_price() {
        return shelflife_price;
    }

    public void setShelflife_price(double shelflifePrice) {
        this.shelflife_price = shelflifePrice;
    }

    public int getDiscount_from() {
        // Any attached card hides the quantity threshold from callers of this getter, whatever
        // value discount_from holds.
        if (card != null)
            return NO_DISCOUNT_AVAILABLE;
        return discount_from;
    }

    public void setDiscount_from(int discountFrom) {
        this.discount_from = discountFrom;
    }

    public int getDiscount_amount() {
        return discount_amount;
    }

    public void setDiscount_amount(int discountAmount) {
        this.discount_amount = discountAmount;
    }

    public double getDiscount_price() {
        return discount_price;
    }

    public void setDiscount_price(double discountPrice) {
        this.discount_price = discountPrice;
    }

    public CardRealm getCard() {
        return card;
    }

    public void setCard(CardRealm card) {
        this.card = card;
    }

    public boolean isRecipe_only() {
        return recipe_only;
    }

    public void setRecipe_only(boolean recipeOnly) {this.recipe_only = recipeOnly;}

    public RealmList<String> getPictures() {
        return pictures;
    }

    public void setPicturesFromString(ArrayList<String> pictures) {
        // Adds to whatever the list already holds and keeps duplicates. It goes through
        // getPictures, so the pictures list must already exist.
        getPictures().addAll(pictures);
    }

    public void setPictures(RealmList<String> pictures) {
        this.pictures = pictures;
    }

    public int getStoreCount() {
        return store_count;
    }

    public void setStoreCount(int storeCount) {
        this.store_count = storeCount;
    }

    // Stored data counts as fresh for 20 minutes after its timestamp.
    public boolean isActual() {
        // With a timestamp of 10:00, this returns true up to just before 10:20 and false from
        // 10:20 on, because the comparison uses >=. A null timestamp always counts as stale.
        if ((timestamp == null) ||
                (new Date().getTime() - TimeUnit.MINUTES.toMillis(20) >= timestamp.getTime())) {
            return false;
        } else {
            return true;
        }

    }

    public boolean isGetFullData() {
        // Tracing the cases: empty blocks with forms returns false, any blocks returns true, and
        // both empty returns false, so the result is true exactly when blocks is non-empty. Both
        // lists must be non-null.
        if (getBlocks().size() == 0 && getForms().size() > 0)
            return false;
        if (getBlocks().size() > 0 || getForms().size() > 0)
            return true;
        else return false;
    }

}
