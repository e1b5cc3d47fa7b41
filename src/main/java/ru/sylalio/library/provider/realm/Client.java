/*
 * Defines the abstract data-access contract over a local Realm store. It covers catalog categories
 * and products, favorites, the cart, order history, messages, handbook data such as cities,
 * streets and pickup points, user addresses and banners. Callers get the concrete object through
 * RealmClientFactory, which returns RealmClient.getInstance() typed as this class. Most queries
 * return Realm's RealmResults, which stay tied to the Realm they were read from, while getCartCopy
 * and getFavoritesCopy return plain Lists. Thread annotations mark which calls belong on the UI
 * thread and which on worker threads, and cart and badge listeners are registered through setters.
 */
package ru.sylalio.library.provider.realm;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.CategoryRealm;
import ru.sylalio.library.model.realm_classes.CityRealm;
import ru.sylalio.library.model.realm_classes.FavoriteRealm;
import ru.sylalio.library.model.realm_classes.StreetRealm;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;
import ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

/**
 * The class declares only abstract methods, so every behaviour comes from the subclass that
 * RealmClientFactory hands out.
 */
public abstract class Client {
    @NonNull
    public abstract RealmResults<CategoryRealm> getCategoriesByParentId(int id);

    @NonNull
    public abstract RealmResults<CategoryRealm> getCategoriesByParentId(CategoryRealm category);

    @Nullable
    public abstract ProductRealm getProductById(int id);

    @NonNull
    @UiThread
    public abstract CategoryRealm getCategoryById(CategoryRealm category);

    @NonNull
    @UiThread
    public abstract CategoryRealm getCategoryById(int categoryId);

    @NonNull
    @WorkerThread
    public abstract RealmResults<ProductRealm> getProductsByParentId(CategoryRealm category);

    @NonNull
    public abstract CategoryRealm initCategory(int id, int parentId, String name, boolean subcategories);

    @WorkerThread
    public abstract void clearCategory(int categoryId);

    public abstract void updateBadges();

    public abstract void resetProductsAndCategoriesTimestamp();

    @WorkerThread
    public abstract ProductRealm cacheProductFromJson(String json, ProductRealm oldProduct);

    @WorkerThread
    public abstract RealmResults<ProductRealm> putProductsFromJson(String json, int category_id, boolean canClearNonSpecified);

    /**
     * Unlike putProductsFromJson, the fast variant returns nothing and has no thread annotation.
     */
    public abstract void putProductsFromJsonFast(String json, int category_id);

    @WorkerThread
    public abstract void putCategoryCount(int categoryId, int count);

    @NonNull
    @WorkerThread
    public abstract RealmResults<ProductRealm> cacheProductsList(ArrayList<ProductRealm> products);

    @WorkerThread
    public abstract void setProductsInactive(ArrayList<Integer> ids_array);

    public abstract RealmResults<MessageRealm> getSortedMessages();

    public abstract void clearOrderHistory();

    public abstract RealmResults<OrderHistoryRealm> getSortedOrdersHistory();
    public abstract RealmResults<OrderHistoryRealm> cacheOrdersHistory(List<OrderHistoryRealm> newOrders);

    public abstract RealmResults<MessageRealm> cacheMessagesFromJson(String jsonArray);

    public abstract void setAllMessagesAsRead();

    abstract public void clearMessages();

    @NonNull
    @WorkerThread
    public abstract RealmResults<ProductRealm> getProductsByPaginationParams(PaginationParams params);

    public abstract RealmResults<ProductRealm> getFavoritesByPaginationParams(PaginationParams params);

    @WorkerThread
    public abstract void setCategoryFiltersApplyed(int category_id, boolean isFiltersApplyed);

    @WorkerThread
    public abstract boolean getCategoryFiltersApplyed(int category_id);

    @NonNull
    @WorkerThread
    public abstract void setCategoryFiltersJSON(int category_id, String filtersJSON);

    @NonNull
    @WorkerThread
    public abstract String getCategoryFiltersJSON(int category_id);

    @WorkerThread
    public abstract void setCategorySortType(int category_id, String sortType);

    @NonNull
    @WorkerThread
    public abstract boolean putCategoriesFromJson(String jsonString, int parentId);

    @NonNull
    public abstract RealmResults<ProductRealm> getFavoriteProducts();

    abstract public void clearFavorites();

    /**
     * getFavorites returns FavoriteRealm records and getFavoritesCopy a List of the same type;
     * replaceFavorites takes such a List and returns RealmResults.
     */
    @NonNull
    public abstract RealmResults<FavoriteRealm> getFavorites();

    public abstract List<FavoriteRealm> getFavoritesCopy();

    abstract public RealmResults<FavoriteRealm> replaceFavorites(List<FavoriteRealm> items);

    abstract public void clearAddresses();

    public abstract RealmResults<CartItemRealm> getCart();

    public abstract List<CartItemRealm> getCartCopy();

    public abstract int addProductToCart(ProductRealm product, int amount);

    public abstract int removeProductFromCart(ProductRealm product, int amount);

    /**
     * поставляет в табличку размер изменения
     */
    public abstract int changeCartItemAmount(ProductRealm product, int new_amount);

    public abstract double getCartPrice();

    public abstract double getCartWeight();

    public abstract void clearCart();

    public abstract RealmResults<PointRealm> getSelfdeliveryPoints();

    public abstract RealmResults<CityRealm> getCities();

    public abstract RealmResults<StreetRealm> getStreets();

    public abstract Date getLatestCartDeliveryDate();

    public abstract Date getLatestCartSelfdeliveryDate();

    public abstract boolean isRegionActual(int timestamp_city_street);

    abstract public void putHandbookFromJson(String json_array);

    abstract public ArrayList<Integer> getOldFavorites();

    public abstract void clearCitiesAndStreetsAndBanners();

    /**
     * The cart listener type is nested in RealmClient, while the badge listener is the standalone
     * OnBadgesChangeListener interface.
     */
    abstract public void setOnCartChangeListener(RealmClient.OnCartChangeListener listener);
    abstract public void setOnBadgesChangeListener(OnBadgesChangeListener listener);

    abstract public boolean containsInFavorite(@NonNull int product_id);

    abstract public void addProductToFavorites(int product_id);

    abstract public void removeProductFromFavorites(int product_id);

    public abstract int getFavoriteProductsCount();

    /**
     * Returns all user`s addresses.
     */
    public abstract RealmResults<AddressRealm> getSortedUserAddresses();

    abstract public CityRealm getCityByName(String cityName);
    abstract public CityRealm getCityById(int cityId);
    abstract public AddressRealm getAdressById(int addressId);
    abstract public void setUserAddress(AddressRealm address);

    public abstract void deleteAddress(AddressRealm address);

    abstract public int getCartProductsQuantity();

    public abstract int getCartProductQuantityById(int id);

    @NonNull
    public abstract RealmResults<ProductRealm> getProductsById(ArrayList<Integer> ids);

    abstract public void setCartItems(@Nullable List<CartItemRealm> items);
    abstract public void setCartItem(@Nullable CartItemRealm items);

    /**
     * Сбрасывает все цены в значение по умолчанию
     */
    abstract public void resetCartPrices();

    abstract public CartHistoryItemRealm setCartHistoryItem(CartHistoryItemRealm cartHistoryItemRealm);

    /**
     * Banners come back as a plain List rather than RealmResults, selected by the boolean forList.
     */
    abstract public List<BannerRealm> getCopyOfFilteredBanners(boolean forList);
}
