/*
 * Tests StartActivity when it is launched by a tapped link. Static helpers prepare state through
 * the real API and share code: products loads details into Realm, inCart adds to the local and the
 * server cart, serverCartSize counts the server's cart lines, and share runs a FirebaseClientImpl
 * call and waits for its short URL. Other page tests import several of these helpers. Each cart
 * test builds a shared cart, empties the local one, then starts from the link and answers the
 * question dialog in a different way.
 */
package ru.sylalio.library.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Consumer;

import io.realm.RealmResults;
import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.native_classes.Link;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.firebase.FirebaseClientImpl;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

/** StartActivity opened by a shared link: the share job stores the link record, the start reads it back by its token. */
@RunWith(AppTestRunner.class)
public class StartActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    private Client client;

    @Before
    public void setUp() {
        TestAccounts.regionChosen();
        // One Client, set before each test, reads and changes the local cart.
        client = RealmClientFactory.getRealmClient();
    }

    /** Products loaded from the backend into Realm, as a product list does. */
    public static RealmResults<ProductRealm> products(int... ids) {
        // BackendRule.answer runs the call with a listener and returns the response string. The
        // response is then parsed into Realm, and the returned results are live Realm objects.
        String json = BackendRule.answer(l -> ServerAPIFactory.getDefaultServerAPIClient().getProductDetails(ids, l));
        return RealmClientFactory.getRealmClient().putProductsFromJson(json, -1, false);
    }

    /** The number of lines in the cart the server keeps for this app. */
    public static int serverCartSize() {
        String response = BackendRule.answer(l -> ServerAPIFactory.getDefaultServerAPIClient().getCart(null, l));
        // The answer has the form {"cart": {"items": [...]}}. The size of items is the line count,
        // so 2 × 1005 and 3 × 1006 give 2, not 5.
        return new JsonParser().parse(response).getAsJsonObject().getAsJsonObject("cart").getAsJsonArray("items").size();
    }

    /** Puts 2 of the product in the cart, here and on the server, as its page's add button does. */
    public static void inCart(int productId) {
        // With one id, first() is that product. The quantity is fixed at 2, and the call returns
        // once the listener has the answer.
        BackendRule.answer(l -> CartInteractorImpl.getInstance().addToCart(null, products(productId).first(), 2, l));
    }

    /** Shares through the share job's own code and returns the short link it made. */
    private static String share(Consumer<FirebaseClientImpl.OnLinkListener> create) {
        // A one-element array lets the anonymous listener store the URL, since a captured local
        // must be effectively final.
        String[] url = new String[1];
        create.accept(new FirebaseClientImpl.OnLinkListener() {
            public void onLink(Link link) {
            }

            public void onURL(String link) {
                url[0] = link;
            }

            public void onFailure(String error) {
                // A failure ends the test at once with the error text. onLink is left empty
                // because only the short URL is used.
                fail(error);
            }
        });
        // Blocks until onURL has stored a value.
        BackendRule.waitFor(() -> url[0] != null);
        return url[0];
    }

    /** The intent a browser sends when the link is tapped (it always carries the browser's extra). */
    static Intent tapped(String url) {
        // setClass targets StartActivity directly, so the activity parses exactly this data URI
        // and extra.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .setClass(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra(Browser.EXTRA_APPLICATION_ID, "com.android.chrome");
    }

    /** A cart of 2 × 1005 and 3 × 1006 shared from another phone: this one's cart is empty again. */
    private String sharedCart() {
        assertEquals(0, serverCartSize()); // this phone has a cart on the server, empty
        // The quantity is id - 1003, so 1005 gets 2 and 1006 gets 3, the amounts the shared cart
        // carries.
        for (ProductRealm product : products(1005, 1006)) client.addProductToCart(product, product.getId() - 1003);
        String url = share(l -> FirebaseClientImpl.getInstance().createDynamicLink(client.getCart(), 672, l));
        // Clearing afterwards leaves this phone's cart empty, so anything found in it later came
        // from the link.
        client.clearCart();
        return url;
    }

    private AlertDialog cartQuestion() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // "позиций: 2" counts lines, not the 5 units.
        assertEquals("Добавить в корзину товары из присланной корзины (позиций: 2)?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        return dialog;
    }

    @Test
    public void sharedCartLinkPutsItsProductsInTheCartOnYes() {
        host.start(tapped(sharedCart()));
        cartQuestion().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        host.front(CartActivity.class);
        assertEquals(2, client.getCartProductQuantityById(1005));
        assertEquals(3, client.getCartProductQuantityById(1006));
        // Yes also sends the lines to the server, which then holds 2.
        assertEquals(2, serverCartSize());
    }

    @Test
    public void sharedCartLinkAnsweredNoOrCancelledGoesOnWithTheStart() {
        String url = sharedCart();
        host.start(tapped(url));
        cartQuestion().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        host.front(CatalogActivity.class);

        // The same link is used a second time and the dialog is cancelled instead of answered.
        // Both paths go on to the catalog.
        host.start(tapped(url));
        cartQuestion().cancel();
        host.settle();
        host.front(CatalogActivity.class);
        // Neither answer adds anything to the local cart.
        assertEquals(0, client.getCartProductsQuantity());
    }

    @Test
    public void linkWithAnUnknownTokenOrNoneShowsTheFailureOrGoesOnWithTheStart() {
        // An unknown token shows the not-found toast and the start goes on to the catalog.
        host.start(tapped("http://pharmacy.example/goods/id4601234/?token=-Nunknown"));
        assertEquals("Объект не найден. Возможно, эта ссылка устарела.", ShadowToast.getTextOfLatestToast());
        host.front(CatalogActivity.class);

        // Resetting first means a toast found below can only come from the second start.
        ShadowToast.reset();
        // A link with no token shows no toast at all.
        host.start(tapped("http://pharmacy.example/goods/id4601234/"));
        assertNull(ShadowToast.getLatestToast());
        host.front(CatalogActivity.class);

        // a shared empty cart
        host.start(tapped(share(l -> FirebaseClientImpl.getInstance().createDynamicLink(client.getCart(), 672, l))));
        // The link to the empty cart leads on to the catalog as well.
        host.front(CatalogActivity.class);
    }
}
