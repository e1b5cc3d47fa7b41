/*
 * Declares the favorites operations: syncing the favorite list with the server, fetching product
 * details for favorites that are not cached yet, toggling and querying single favorites, paging
 * favorite products and clearing the local list.
 */
package ru.sylalio.library.interactor.favorites;

import io.realm.RealmResults;

import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;

public abstract class FavoritesInteractor {

    public abstract boolean isAllFavoriteProductsLoaded();

    public abstract void getAndSyncFavorites(FavoritesInteractorImpl.OnFavoritesReceivedListener l);

    public abstract void loadMissingFavoriteProduct(FavoritesInteractorImpl.OnMissingFavoritesListener l);

    public abstract int getFavoritesProductCount();

    public abstract void setFavorite(int id, boolean status);

    public abstract boolean isProductContainsInFavorite(int id);

    /**
     * Returns Realm query results, which stay live rather than being a fixed copy.
     */
    public abstract RealmResults<ProductRealm> getFavoritesByPaginationParams(PaginationParams params);

    public abstract void clearLocalFavorites();
}
