/*
 * Exercises the home screen once a region is chosen: its banner carousel, service tiles, products
 * of the day and toolbar search. It also covers the dialog that offers to merge a signed-out phone
 * cart with the profile's cart on the server. Every test calls home, which stores the region and
 * launches the app, and reads expectations from the same Realm client the app fills. Clicks that
 * open screens are checked through started, so the target screen is never created. item forces the
 * RecyclerView to lay out the wanted row before it is tapped.
 */
package ru.sylalio.library.view.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.model.enums.WebViewURLs;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.view.activity.order.SelfDeliveryPickerActivity;
import ru.sylalio.library.view.activity.search.TextSearchActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialFirstOrderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen of the library's own app, on a second start (city chosen, tutorial seen). */
@RunWith(EaptekaTestRunner.class)
public class MainActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    /**
     * This is the same Realm client the app writes to; it supplies the expected banners,
     * categories, products and cart.
     */
    private final Client client = RealmClientFactory.getRealmClient();

    private MainActivity home() {
        // The region is stored before launch, so the start finds a region already chosen.
        TestAccounts.regionChosen();
        host.launch();
        return host.front(MainActivity.class);
    }

    /** Lays the list out at a position and returns that row. */
    static View item(RecyclerView list, int position) {
        // Without the forced layout, an off-screen position has no holder:
        // findViewHolderForAdapterPosition returns null and itemView would throw.
        scrollTo(list, position);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lays the list out at a position. */
    static void scrollTo(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // The list is measured EXACTLY at its current width and height, so its size stays the
        // same. The layout pass then binds the rows around the scrolled-to position.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Takes the screen the last click asked for, so it is not opened. */
    private static Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next screen
        // asked for. A click that starts nothing fails the assertion.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        return intent;
    }

    @Test
    public void homeShowsTheHandbookBannersTilesAndProductsOfTheDayAndTheBannersScrollBy() {
        MainActivity main = home();
        RecyclerView banners = main.findViewById(R.id.main_banners_recyclerview);
        RecyclerView services = main.findViewById(R.id.main_services_recyclerview);
        RecyclerView offers = main.findViewById(R.id.main_offers_recyclerview);

        assertEquals(672, client.getCities().first().getId()); // the handbook cached
        assertEquals(8, banners.getAdapter().getItemCount()); // the seed's banners, the first-order gift's included
        assertEquals(4, services.getAdapter().getItemCount()); // catalogue, pickup, profile, favourites: no orders yet
        // There must be as many rows as stored daily offers, and at least one, so the later tap on
        // a product of the day has a row.
        assertEquals(PreferencesFactory.getDefaultPreferences().getDailyOffers().size(), offers.getAdapter().getItemCount());
        assertTrue(offers.getAdapter().getItemCount() > 0);

        // every 7 s the carousel moves on by one banner, from the last back to the first
        LinearLayoutManager layout = (LinearLayoutManager) banners.getLayoutManager();
        List<Integer> shown = new ArrayList<>();
        // Nine samples are taken at 7 s steps, and each must be one past the previous modulo 8.
        // With 8 banners the run must pass the last one and wrap, e.g. 7 then 0.
        for (int i = 0; i < 9; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7));
            // The last completely visible position stands for the banner on show; a carousel
            // stopped halfway would break the sequence.
            shown.add(layout.findLastCompletelyVisibleItemPosition());
        }
        for (int i = 1; i < shown.size(); i++) {
            assertEquals(shown.toString(), (shown.get(i - 1) + 1) % 8, (int) shown.get(i));
        }
    }

    @Test
    public void aBannerOfEachTargetTypeOpensItsScreen() {
        MainActivity main = home();
        RecyclerView banners = main.findViewById(R.id.main_banners_recyclerview);
        // The checks rely on index i in this list being row i of the carousel.
        List<BannerRealm> data = client.getCopyOfFilteredBanners(true);
        Set<String> types = new HashSet<>();
        for (int i = 0; i < data.size(); i++) {
            BannerRealm banner = data.get(i);
            // Every target type is collected. The 8 distinct types asserted at the end mean each
            // of the switch's eight cases was reached by some banner.
            types.add(banner.getTarget().getType());
            item(banners, i).performClick();
            Intent intent = started();
            String screen = intent.getComponent().getClassName();
            // Each type must open its own screen, carrying its id or flag in the intent; an
            // unknown type fails through the default.
            switch (banner.getTarget().getType()) {
                case "offer":
                    assertEquals(ProductActivity.class.getName(), screen);
                    assertEquals(banner.getTarget().getId(), intent.getIntExtra("extra_product", 0));
                    break;
                case "meta":
                case "category":
                case "offers":
                    assertEquals(CatalogActivity.class.getName(), screen);
                    assertEquals(banner.getTarget().getId(), intent.getIntExtra("target_category_id", 0));
                    // the category is kept for the catalogue, a leaf ("offers") without subcategories
                    assertEquals(!"offers".equals(banner.getTarget().getType()),
                            client.getCategoryById(banner.getTarget().getId()).hasSubcategories());
                    break;
                case "pickup":
                    assertEquals(SelfDeliveryPickerActivity.class.getName(), screen);
                    assertTrue(intent.getBooleanExtra("callFromMenu", false));
                    break;
                case "promo_offers_first_order":
                    assertEquals(CartActivity.class.getName(), screen);
                    break;
                case "promo.code.first_order":
                    assertEquals(TutorialFirstOrderActivity.class.getName(), screen);
                    break;
                case "delivery_suburb":
                    assertEquals(WebViewActivity.class.getName(), screen);
                    assertEquals(WebViewURLs.DELIVERY_SUBURB, intent.getSerializableExtra("URL_type"));
                    break;
                default:
                    throw new AssertionError(banner.getTarget().getType());
            }
        }
        assertEquals(8, types.size());
    }

    @Test
    public void aCategoryBannerOpensThatCategoryInTheCatalogue() {
        MainActivity main = home();
        RecyclerView banners = main.findViewById(R.id.main_banners_recyclerview);
        List<BannerRealm> data = client.getCopyOfFilteredBanners(true);
        int position = 0;
        while (!"category".equals(data.get(position).getTarget().getType())) position++;
        item(banners, position).performClick();
        host.settle();

        CatalogActivity catalog = host.front(CatalogActivity.class);
        android.widget.ListView list = catalog.findViewById(R.id.list_container);
        // Waits until the catalogue list has an adapter with rows before counting them.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        int parent = data.get(position).getTarget().getId();
        // There is one row per child category of the banner's target, and the banner's title
        // becomes the action bar title.
        assertEquals(client.getCategoriesByParentId(parent).size(), list.getAdapter().getCount());
        assertEquals(data.get(position).getContent().getText().getTitle(), catalog.getSupportActionBar().getTitle());
    }

    @Test
    public void tilesProductsOfTheDayAndTheToolbarSearchOpenTheirScreens() {
        MainActivity main = home();
        RecyclerView services = main.findViewById(R.id.main_services_recyclerview);
        // Tiles in on-screen order: positions 0 to 3 must open these four screens.
        Class<?>[] screens = {CatalogActivity.class, SelfDeliveryPickerActivity.class, ProfileActivity.class,
                FavoritesActivity.class};
        for (int i = 0; i < screens.length; i++) {
            item(services, i).performClick();
            assertEquals(screens[i].getName(), started().getComponent().getClassName());
        }

        RecyclerView offers = main.findViewById(R.id.main_offers_recyclerview);
        // Taps the second product of the day. The name on its row must be the name of the product
        // whose id the intent carries, and that id must be among the stored daily offers.
        View offer = item(offers, 1);
        offer.performClick();
        Intent product = started();
        assertEquals(ProductActivity.class.getName(), product.getComponent().getClassName());
        ProductRealm shown = client.getProductById(product.getIntExtra("extra_product", 0));
        assertEquals(((TextView) offer.findViewById(R.id.name)).getText().toString(), shown.getName());
        assertTrue(PreferencesFactory.getDefaultPreferences().getDailyOffers().contains(shown.getId()));

        // The transparent toolbar button brings up the search field. The search action then sends
        // the field's text as param_query.
        main.findViewById(R.id.toolbar_btn_transparent).performClick();
        EditText field = main.findViewById(R.id.toolbar_search_field);
        field.setText("ибупрофен");
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Intent search = started();
        assertEquals(TextSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("ибупрофен", search.getStringExtra("param_query"));
    }

    /** Anna's profile cart on the server holds 1004 and 1006; the phone, used signed out, holds 1010 alone. */
    private AlertDialog homeWithTwoCarts() {
        TestAccounts.signIn("anna@example.com", "secret1");
        ServerAPI api = ServerAPIFactory.getDefaultServerAPIClient();
        // Puts 1004 and 1006, one unit each, in the signed-in profile's cart on the server.
        for (int id : new int[]{1004, 1006}) BackendRule.answer(l -> api.changeCartItem(id, 1, null, l));
        // 1010 is built by hand with a name and a price of 95, and is added only to the phone's
        // own cart.
        ProductRealm local = new ProductRealm();
        local.setId(1010);
        local.setName("Спрей назальный ксилометазолин 0,1% 10 мл");
        local.setPrice(95);
        client.addProductToCart(local, 1);

        home();
        // Launching with differing carts shows the merge dialog, which must be the latest dialog
        // and still showing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("В корзине вашего профиля уже 2 товара."));
        return dialog;
    }

    private Set<Integer> localCart() {
        Set<Integer> ids = new HashSet<>();
        // Only ids are kept, so quantities and order do not count.
        for (CartItemRealm item : client.getCart()) ids.add(item.getId());
        return ids;
    }

    @Test
    public void mergingTheCartsKeepsBothOnThePhoneAndTheServer() {
        // The positive button merges: the phone ends with all three ids and the server's cart
        // counts 3 items.
        homeWithTwoCarts().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertEquals(new HashSet<>(java.util.Arrays.asList(1004, 1006, 1010)), localCart());
        assertEquals(3, StartActivityTest.serverCartSize());
    }

    @Test
    public void cancellingTheMergeKeepsThePhoneCart() {
        // The negative button leaves only 1010 on the phone, records the refusal in the session
        // preferences, and closes the dialog.
        homeWithTwoCarts().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle();
        assertEquals(new HashSet<>(java.util.Collections.singletonList(1010)), localCart());
        assertTrue(SessionPreferences.getInstance().isCartSyncOnceCancelledByUser);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
