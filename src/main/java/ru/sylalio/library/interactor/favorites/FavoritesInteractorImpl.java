/*
 * Keeps the user's favorite product ids in the local Realm store and, for an authorized user, in
 * step with the server. getAndSyncFavorites first runs a one-time migration of old favorites, then
 * fetches the server list, merges it with a snapshot of the local list through compareFavorites,
 * replaces the local list with the merge and sends the merge back. loadMissingFavoriteProduct
 * fetches product details for favorites whose products are not cached, at most 50 per call.
 * setFavorite writes locally first and mirrors the change to the server only when the user is
 * authorized. One shared instance, built on the first getInstance call, holds the server, auth and
 * Realm clients.
 */
package ru.sylalio.library.interactor.favorites;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.util.ArrayUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.realm_classes.FavoriteRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.AuthClient;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;

public class FavoritesInteractorImpl extends FavoritesInteractor {

    /**
     * Created lazily by getInstance; every caller shares this one instance and its clients.
     */
    private static FavoritesInteractorImpl instance;

    private OnFavoritesReceivedListener l;

    private ServerAPI serverAPI;
    private AuthClient authClient;
    private Client client;
    private Handler handler;
    private Gson gson;
    /**
     * Holds the isPreferencesMigrated flag that decides whether migrateFavorites still has work to
     * do.
     */
    private final SharedPreferences
            preferences = PharmaApp.getInstance().getApplicationContext().getSharedPreferences("preferences", Context.MODE_PRIVATE);

    private FavoritesInteractorImpl() {
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        authClient = AuthPreferencesClient.getInstance();
        client = RealmClientFactory.getRealmClient();
        handler = new Handler();
        // The pattern expects a date, a T, a time, then the literal text .000, so timestamps with
        // other millisecond values do not match; the server favorites list is parsed with it.
        gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000'").create();
    }

    /**
     * Return the singleton instance of {@link FavoritesInteractorImpl}
     *
     * @return singleton instance of {@link FavoritesInteractorImpl}
     */
    public static FavoritesInteractorImpl getInstance() {
        if (instance == null) {
            instance = new FavoritesInteractorImpl();
        }

        return instance;
    }

    @Override
    public void loadMissingFavoriteProduct(OnMissingFavoritesListener l) {
        ArrayList<Integer> favoritesIds = Stream.of(client.getFavorites())
                .map(FavoriteRealm::getId)
                .collect(Collectors.toCollection(ArrayList::new));

        // Ids of the favorites whose products are already cached; comparing this count with
        // favoritesIds shows whether any products are missing.
        ArrayList<Integer> loadedProductsIds = Stream.of(client.getProductsById(favoritesIds))
                .map(ProductRealm::getId)
                .collect(Collectors.toCollection(ArrayList::new));

        // Equal counts mean every favorite has its product cached, so the listener fires at once
        // and no request is made.
        if (favoritesIds.size() == loadedProductsIds.size()) {
            if (l != null) {
                l.onFavoritesCached();
            }
        } else if (favoritesIds.size() > loadedProductsIds.size()) {
            // The set difference gives the missing ids; for example, favorites {1,2,3,4} with
            // cached {2,4} leaves {1,3}.
            Set<Integer> difference = new HashSet<>(favoritesIds);
            difference.removeAll(new HashSet<>(loadedProductsIds));

            // Requests are capped at 50 ids, taken in the set's iteration order; with 120 missing,
            // this call fetches 50 and the other 70 stay missing until later calls.
            int[] missingProductsIds = difference.size() <= 50
                    ? ArrayUtils.toPrimitiveArray(difference)
                    : Arrays.copyOfRange(ArrayUtils.toPrimitiveArray(difference), 0, 50);

            serverAPI.getProductDetails(missingProductsIds, new OnServerResponseListener() {
                @Override
                public void onResponse(String responseBody) {
                    // Caches the returned products, so the next count comparison sees them.
                    client.putProductsFromJsonFast(responseBody, -1);

                    if (l != null) {
                        l.onFavoritesCached();
                    }
                }

                // The listener fires on failure too, so a caller waiting on it is always released
                // but cannot tell success from failure.
                @Override
                public void onFailure(String responseBody) {
                    if (l != null) {
                        l.onFavoritesCached();
                    }
                }
            });
        } else {
            // More cached products than favorites is treated as done as well.
            if (l != null) {
                l.onFavoritesCached();
            }
        }
    }

    @Override
    public void getAndSyncFavorites(OnFavoritesReceivedListener l) {
        // Runs before the authorization check, so old favorites are carried over for authorized
        // and unauthorized users alike.
        migrateFavorites();

        // Without authorization no server call is made, and the listener gets the local favorites
        // right away.
        if (!authClient.isUserAuthorized()) {
            if (l != null) {
                l.onFavoritesReceived(client.getFavorites());
            }

            return;
        }

        // Snapshot of the local list taken before the request, so the merge uses the state as it
        // was when the sync started.
        List<FavoriteRealm> localFavorites = client.getFavoritesCopy();

        serverAPI.getFavorites(new OnServerResponseListener() {
            @Override
            public void onResponse(String responseBody) {
                List<FavoriteRealm> remoteFavorites = new ArrayList<>();
                // If parsing throws, remoteFavorites stays an empty list, so the merge keeps every
                // local entry.
                try {
                    remoteFavorites = gson.fromJson(responseBody, new TypeToken<ArrayList<FavoriteRealm>>() {
                    }.getType());
                } catch (Exception e) {
                    Crashlytics.log("responseBody: " + responseBody);
                    Crashlytics.logException(new Throwable("Favorites_error"));
                }

                List<FavoriteRealm> resultedFavorites = compareFavorites(localFavorites, remoteFavorites);
                // The local list is replaced by the merge, and the listener receives the stored
                // Realm results rather than the in-memory list.
                final RealmResults<FavoriteRealm> favorites = client.replaceFavorites(resultedFavorites);

                if (l != null) {
                    l.onFavoritesReceived(favorites);
                }

                // The merged list is sent back with no listener, so the server is given the same
                // entries the local store now holds, and a failed upload is not reported.
                serverAPI.sendFavorites(resultedFavorites, null);
            }

            @Override
            public void onFailure(String responseBody) {
                // On a failed fetch nothing is merged or sent; the listener gets the unchanged
                // local favorites.
                if (l != null) {
                    l.onFavoritesReceived(client.getFavorites());
                }
            }
        });
    }

    /**
     * Merges by product id. An id present only locally is kept. An id present only remotely is
     * kept if its status is true. An id in both lists is dropped only if the remote entry is newer
     * and its status is false; if the local entry is newer it is kept, otherwise the remote entry
     * wins, including when the timestamps are equal. Every kept entry is stamped with the same "now".
     */
    private List<FavoriteRealm> compareFavorites(List<FavoriteRealm> local, List<FavoriteRealm> remote) {
        // One timestamp is shared by the whole merge, so every kept entry carries the same sync
        // time that later merges compare against.
        Date now = new Date();

        List<FavoriteRealm> resultedFavorites = new ArrayList<>();

        Map<Integer, FavoriteRealm> localFavoritesMap = Stream.of(local)
                .collect(Collectors.toMap(FavoriteRealm::getId, r -> r));

        Map<Integer, FavoriteRealm> remoteFavoritesMap = Stream.of(remote)
                .collect(Collectors.toMap(FavoriteRealm::getId, r -> r));

        // Union of the ids from both sides, so each id is examined exactly once.
        Set<Integer> mapKeysCopy = new HashSet<>(remoteFavoritesMap.keySet());
        mapKeysCopy.addAll(localFavoritesMap.keySet());

        for (int id : mapKeysCopy) {
            if (!remoteFavoritesMap.containsKey(id)) {
                FavoriteRealm localFavorite = localFavoritesMap.get(id);
                // setTimestamp changes the entry objects from the input lists themselves; no new
                // entries are built.
                localFavorite.setTimestamp(now);
                resultedFavorites.add(localFavorite);
            } else {
                if (!localFavoritesMap.containsKey(id)) {
                    if (remoteFavoritesMap.get(id).getStatus()) {
                        FavoriteRealm remoteFavorite = remoteFavoritesMap.get(id);
                        remoteFavorite.setTimestamp(now);
                        resultedFavorites.add(remoteFavorite);
                    } else {
                        continue;
                    }
                } else {
                    // Both timestamps must be non-null here. Example: local id 7 at 10:00 with
                    // status true and remote id 7 at 11:00 with status false; remote is newer and
                    // false, so id 7 is dropped. If the remote status had been true, control would
                    // fall through and add the remote entry.
                    if (remoteFavoritesMap.get(id).getTimestamp().after(localFavoritesMap.get(id).getTimestamp())) {
                        if (!remoteFavoritesMap.get(id).getStatus()) {
                            continue;
                        }
                    } else if (localFavoritesMap.get(id).getTimestamp().after(remoteFavoritesMap.get(id).getTimestamp())) {
                        FavoriteRealm localFavorite = localFavoritesMap.get(id);
                        localFavorite.setTimestamp(now);
                        resultedFavorites.add(localFavorite);
                        continue;
                    }

                    FavoriteRealm remoteFavorite = remoteFavoritesMap.get(id);
                    remoteFavorite.setTimestamp(now);
                    resultedFavorites.add(remoteFavorite);
                }
            }
        }

        return resultedFavorites;
    }

    private void migrateFavorites() {
        // The flag is written before the loop, so later calls skip the loop.
        if (!preferences.getBoolean("isPreferencesMigrated", false)) {
            preferences.edit().putBoolean("isPreferencesMigrated", true).apply();

            // Each old id goes through setFavorite, which also posts it to the server when the
            // user is authorized.
            for (int favoriteId : client.getOldFavorites()) {
                setFavorite(favoriteId, true);
            }
        }
    }

    @Override
    public int getFavoritesProductCount() {
        return client.getFavoriteProductsCount();
    }

    @Override
    public void setFavorite(int productId, boolean status) {
        // The local store is updated before any network call and stays updated whatever the server
        // does, because the server call has no listener.
        if (status) {
            client.addProductToFavorites(productId);
        } else {
            client.removeProductFromFavorites(productId);
        }

        if (authClient.isUserAuthorized()) {
            serverAPI.setFavorite(productId, status, null);
        }
    }

    @Override
    public RealmResults<ProductRealm> getFavoritesByPaginationParams(PaginationParams params) {
        return client.getFavoritesByPaginationParams(params);
    }

    @Override
    public boolean isAllFavoriteProductsLoaded() {
        // True when the number of favorites equals the number of their cached products;
        // loadMissingFavoriteProduct makes the same comparison using ids.
        return client.getFavorites().size() == client.getFavoriteProducts().size();
    }

    @Override
    public boolean isProductContainsInFavorite(int id) {
        return client.containsInFavorite(id);
    }


    @Override
    public void clearLocalFavorites() {
        // Only the local store is cleared and no server call is made, so the next authorized sync
        // keeps remote entries whose status is true.
        client.clearFavorites();
    }

    public interface OnMissingFavoritesListener {

        /**
         * Called once per loadMissingFavoriteProduct call, whether the fetch succeeded, failed or
         * was never needed.
         */
        void onFavoritesCached();

    }

    public interface OnFavoritesReceivedListener {

        /**
         * Receives the merged favorites after a successful sync, or the local ones on the
         * unauthorized and failed paths.
         */
        void onFavoritesReceived(@Nullable RealmResults<FavoriteRealm> favorites);

    }

}
