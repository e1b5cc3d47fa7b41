/*
 * Checks ServerAPIImpl end to end against the stub backend. What reaches the server is judged from
 * the answers the backend gives back, and every answer or failure must arrive on the main looper.
 * Each test hands an Answer listener to one API call and blocks in Answer.await, which idles the
 * main looper through BackendRule.waitFor. setUp sets region 618 and no signed-in user before each
 * test, so tests don't see each other's preferences.
 */
package ru.sylalio.library.provider.api;

import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.HashMap;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.model.enums.SortType;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.model.native_classes.filter.Filter;
import ru.sylalio.library.model.native_classes.filter.FilterGroup;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ServerAPIImpl against the stub backend: what the calls send and how answers come back. */
@RunWith(AppTestRunner.class)
public class ServerAPIImplTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * One client per test instance, since JUnit makes a new instance for each test.
     */
    private final ServerAPI api = ServerAPIFactory.getDefaultServerAPIClient();

    /** Keeps the answer and whether every callback came on the main thread. */
    static class Answer implements OnServerResponseListener {
        String body;
        String error;
        /**
         * Starts true and is and-ed on every callback, so a single call off the main thread leaves
         * it false for good.
         */
        boolean onMainThread = true;

        @Override
        public void onResponse(String tag) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            body = tag;
        }

        @Override
        public void onFailure(String errorMessage) {
            onMainThread &= Looper.myLooper() == Looper.getMainLooper();
            error = errorMessage;
        }

        Answer await() {
            // Either field ends the wait; an answer that never comes fails after ten seconds in
            // waitFor.
            BackendRule.waitFor(() -> body != null || error != null);
            assertTrue(onMainThread);
            return this;
        }

        JsonObject json() {
            // An error fails the test here, instead of as a parse error on a null body.
            assertNull(error);
            return new JsonParser().parse(body).getAsJsonObject();
        }
    }

    @Before
    public void setUp() {
        PreferencesFactory.getDefaultPreferences().setRegionCode(618);
        AuthPreferencesClient.getInstance().setUser(null);
    }

    @Test
    public void regionAndUserTokenReachTheServer() {
        // A user built straight from JSON with only an id and a token, so the token is what
        // identifies the caller.
        AuthPreferencesClient.getInstance().setUser(new Gson().fromJson("{\"id\":1,\"token\":\"token-anna\"}", User.class));

        Answer handbook = new Answer();
        api.getHandbook(true, false, handbook);
        JsonArray cities = handbook.await().json().getAsJsonArray("cities");
        // The handbook's first city is the region set in setUp, which shows the region was sent.
        assertEquals(618, cities.get(0).getAsJsonObject().get("id").getAsInt());

        Answer favorites = new Answer();
        api.getFavorites(favorites);
        JsonArray list = new JsonParser().parse(favorites.await().body).getAsJsonArray();
        // Two favourites with 1018 first, the same list the signed-in user starts from in the
        // favourites tests.
        assertEquals(1018, list.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(2, list.size());
    }

    @Test
    public void pagingSortAndCheckedFiltersReachTheServer() {
        PaginationParams params = new PaginationParams();
        params.setParentCategoryId(102);
        params.setPageSize(2);
        params.setSortAndResetOffset(SortType.PRICE_DESC);
        FilterGroup vendor = new FilterGroup("Производитель", "vendor", false);
        // Only the second filter is checked, so only its code should be sent for the vendor group.
        vendor.setFilters(new Filter[]{
                new Filter("Фармстандарт", "farmstandart", false),
                new Filter("Борисовский завод", "borisovskiy_zavod", true)});

        Answer answer = new Answer();
        api.getOffers(params, new FilterGroup[]{vendor}, answer);
        JsonObject page = answer.await().json();

        // A count of 2 with ids 1007 then 1006 shows that the page size, the descending price
        // order and the vendor filter all took effect.
        assertEquals(2, page.get("count").getAsInt());
        JsonArray offers = page.getAsJsonArray("offers");
        assertEquals(1007, offers.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(1006, offers.get(1).getAsJsonObject().get("id").getAsInt());
    }

    @Test
    public void guestCartIsKeptByTheServerCookie() {
        Answer change = new Answer();
        // No user is set, so this is a guest cart, which the server can tie to the later getCart
        // only through its cookie.
        api.changeCartItem(1004, 2, new HashMap<>(), change);
        change.await();

        Answer cart = new Answer();
        // A null cart token, so only the cookie can identify the cart.
        api.getCart(null, cart);
        JsonArray items = cart.await().json().getAsJsonObject("cart").getAsJsonArray("items");
        assertEquals(1, items.size());
        assertEquals(1004, items.get(0).getAsJsonObject().get("id").getAsInt());
        assertEquals(2, items.get(0).getAsJsonObject().get("amount").getAsInt());
    }

    @Test
    public void httpErrorGivesTheServerMessage() {
        Answer answer = new Answer();
        api.getProductDetails(9999, answer);
        // Product 9999 makes the server answer with an HTTP error, and the message from its body
        // is passed to onFailure as it stands.
        assertEquals("Товар не найден", answer.await().error);
    }

    @Test
    public void unreachableServerGivesNoConnectionMessage() {
        // With the port closed the call cannot connect, and onFailure gets the constant message,
        // still on the main looper.
        backend.stop();
        Answer answer = new Answer();
        api.getCategory(0, answer);
        assertEquals(ServerAPIImpl.NO_CONNECTION_MESSAGE, answer.await().error);
    }
}
