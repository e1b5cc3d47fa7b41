/*
 * Tests the favourites merge of FavoritesInteractorImpl against the stub backend. Each test signs
 * in, changes the server's list through ServerAPI as another device would, and writes this
 * device's list straight into Realm with chosen dates. It then calls getAndSyncFavorites and waits
 * for its callback. The results show the rule: an entry's later change wins, so a server removal
 * newer than a local mark drops the entry, and a local mark newer than the removal keeps it. The
 * merged list is then written back to the server, which serverFavourites reads to check.
 */
package ru.sylalio.library.interactor.favorites;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.model.realm_classes.FavoriteRealm;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.realm.RealmClientFactory;

import static org.junit.Assert.assertEquals;

/** How the favourites of this device and of the server are merged when a signed-in user opens them. */
@RunWith(AppTestRunner.class)
public class FavoritesInteractorImplTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void mergeKeepsLocalOnesAndTheServersLiveOnesAndDropsNewerRemovals() {
        TestAccounts.signIn("anna@example.com", "secret1"); // the server has 1018 and 1020, marked a day ago
        ServerAPI server = ServerAPIFactory.getDefaultServerAPIClient();
        // meanwhile on another device: 1020 removed, 1005 marked, 1006 marked and removed
        BackendRule.answer(l -> server.setFavorite(1020, false, l));
        BackendRule.answer(l -> server.setFavorite(1005, true, l));
        BackendRule.answer(l -> server.setFavorite(1006, false, l));
        // this device marked 1004, 1018 and 1020 two days ago
        Date twoDaysAgo = new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2));
        RealmClientFactory.getRealmClient().replaceFavorites(new ArrayList<>(Arrays.asList(
                new FavoriteRealm(1004, twoDaysAgo, true), new FavoriteRealm(1018, twoDaysAgo, true),
                new FavoriteRealm(1020, twoDaysAgo, true))));

        ArrayList<Integer> merged = new ArrayList<>();
        FavoritesInteractorImpl.getInstance().getAndSyncFavorites(favorites -> {
            for (FavoriteRealm f : favorites) merged.add(f.getId());
        });
        BackendRule.waitFor(() -> !merged.isEmpty());
        // Trace: 1004 is local only and kept. 1005 is a live server mark. 1018 is marked on both
        // sides. 1020's server removal is newer than the local mark and drops it. 1006 was removed
        // on the server and never existed locally. The TreeSet makes the callback's order
        // irrelevant.
        assertEquals("[1004, 1005, 1018]", new TreeSet<>(merged).toString());
        // the merged list replaces the server's
        BackendRule.waitFor(() -> serverFavourites().size() == 3);
        assertEquals("{1004=true, 1005=true, 1018=true}", serverFavourites().toString());
    }

    @Test
    public void aLocalMarkNewerThanTheServersRemovalIsKept() {
        TestAccounts.signIn("anna@example.com", "secret1"); // the server has 1018 and 1020
        ServerAPI server = ServerAPIFactory.getDefaultServerAPIClient();
        BackendRule.answer(l -> server.setFavorite(1020, false, l)); // removed on another device
        // and marked again on this one afterwards
        Date later = new Date(System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(1));
        RealmClientFactory.getRealmClient().replaceFavorites(new ArrayList<>(Collections.singletonList(new FavoriteRealm(1020, later, true))));

        Map<Integer, Boolean> merged = new TreeMap<>();
        FavoritesInteractorImpl.getInstance().getAndSyncFavorites(favorites -> {
            for (FavoriteRealm f : favorites) merged.put(f.getId(), f.getStatus());
        });
        BackendRule.waitFor(() -> !merged.isEmpty());
        // 1018 comes from the server untouched, and 1020 survives because its local mark is newer.
        assertEquals("{1018=true, 1020=true}", merged.toString());
        // The kept mark must also reach the server, turning its entry for 1020 back to true.
        BackendRule.waitFor(() -> Boolean.TRUE.equals(serverFavourites().get(1020)));
    }

    /** The signed-in user's favourites on the server: id to status. */
    public static Map<Integer, Boolean> serverFavourites() {
        // Reads the list through the app's own client as the signed-in user. Each object's id and
        // status go into a TreeMap, so toString lists the ids in ascending order.
        String response = BackendRule.answer(l -> ServerAPIFactory.getDefaultServerAPIClient().getFavorites(l));
        Map<Integer, Boolean> result = new TreeMap<>();
        for (JsonElement e : new JsonParser().parse(response).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            result.put(o.get("id").getAsInt(), o.get("status").getAsBoolean());
        }
        return result;
    }
}
