/*
 * Runs the catalogue under EaptekaTestRunner, reaching the herbal-tea list from the home screen.
 * It checks sorting, a server-side filter, the list's plus and minus buttons and the favourite
 * toggle. Rows are read by binding adapter positions into fresh view holders, so products off the
 * screen count too. Each Row keeps the name, vendor, price and rating as shown. Filtering is
 * checked against the full list, which is taken by scrolling through all pages first.
 */
package ru.sylalio.library.view.activity;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.realm.RealmClientFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.sylalio.library.interactor.favorites.FavoritesInteractorImplTest.serverFavourites;
import static ru.sylalio.library.view.activity.CatalogActivityTest.open;
import static ru.sylalio.library.view.activity.CatalogActivityTest.scrollToTheEnd;
import static ru.sylalio.library.view.activity.MainActivityTest.item;

/** The product list of the library's own app: sort orders, server filters, ± and favourites. */
@RunWith(EaptekaTestRunner.class)
public class CatalogActivityEaptekaTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    /**
     * Both of these are set by teas, which each test calls first.
     */
    private CatalogActivity catalog;
    private RecyclerView items;

    /** The herbal teas (two pages), reached from home through the catalogue tile. */
    private void teas() {
        // The region is preset so that the launch goes straight to the home screen.
        TestAccounts.regionChosen();
        host.launch();
        RecyclerView tiles = host.front(MainActivity.class).findViewById(R.id.main_services_recyclerview);
        // The first home tile opens the catalogue.
        item(tiles, 0).performClick();
        host.settle();
        catalog = host.front(CatalogActivity.class);
        open(host, catalog, "Витамины и БАД");
        open(host, catalog, "Фиточаи");
        items = catalog.findViewById(R.id.items_list);
        // Waits only for the first page; further pages load as the list is scrolled.
        host.waitFor(() -> items.getAdapter().getItemCount() > 0);
    }

    private static class Row {
        String name;
        String vendor;
        double price;
        float rate;
    }

    /** Every product row, after scrolling through all pages. */
    private List<Row> rows() {
        // scrollToTheEnd returns the item count once loading stops. With the loading row gone,
        // that is the number of products.
        return rows(scrollToTheEnd(host, items));
    }

    /** The first product rows, as the adapter binds them. */
    private List<Row> rows(int count) {
        List<Row> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = items.getAdapter();
        for (int i = 0; i < count; i++) {
            // A new view holder is made for each position instead of using the laid-out children,
            // so any position can be read whatever is on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(items, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            View view = holder.itemView;
            Row row = new Row();
            row.name = ((TextView) view.findViewById(R.id.product)).getText().toString();
            row.vendor = ((TextView) view.findViewById(R.id.vendor)).getText().toString();
            // All non-digits are stripped, so a shown "349 руб." reads as 349. Any separator
            // inside the price is dropped along with them.
            row.price = Double.parseDouble(((TextView) view.findViewById(R.id.price)).getText().toString().replaceAll("[^0-9]", ""));
            // The rating read here is what the rating order is checked against.
            row.rate = ((RatingBar) view.findViewById(R.id.rating_bar)).getRating();
            rows.add(row);
        }
        return rows;
    }

    /** Opens the sort panel, picks an order and waits for its first page. */
    private List<Row> sortBy(int option) {
        catalog.findViewById(R.id.top_bar).performClick();
        catalog.findViewById(option).performClick();
        // 21 is one page of 20 products plus the loading row, so the first 20 rows are all
        // products.
        host.waitFor(() -> items.getAdapter().getItemCount() == 21);
        return rows(20);
    }

    private List<String> names(List<Row> rows) {
        List<String> names = new ArrayList<>();
        for (Row row : rows) names.add(row.name);
        return names;
    }

    @Test
    public void eachSortOrderGivesItsOrderFromItsFirstPage() {
        teas();
        List<String> byPopularity = names(rows(20));
        // Names are compared with Russian collation, so Cyrillic letters sort in alphabet order.
        Collator collator = Collator.getInstance(new Locale("ru"));
        // Each entry holds the option's view id, the label the sort text should then show, and a
        // comparator for that order.
        Object[][] orders = {
                {R.id.price_up, "По возрастанию цены", Comparator.comparingDouble((Row r) -> r.price)},
                {R.id.price_down, "По убыванию цены", Comparator.comparingDouble((Row r) -> -r.price)},
                {R.id.name_up, "По названию (А - Я)", (Comparator<Row>) (a, b) -> collator.compare(a.name, b.name)},
                {R.id.name_down, "По названию (Я - А)", (Comparator<Row>) (a, b) -> collator.compare(b.name, a.name)},
                {R.id.rating, "По рейтингу", Comparator.comparingDouble((Row r) -> -r.rate)},
        };
        for (Object[] order : orders) {
            List<Row> rows = sortBy((Integer) order[0]);
            assertEquals(order[1], ((TextView) catalog.findViewById(R.id.sort_text)).getText().toString());
            @SuppressWarnings("unchecked")
            Comparator<Row> comparator = (Comparator<Row>) order[2];
            for (int i = 1; i < rows.size(); i++) {
                // Each neighbouring pair must compare at most 0, so the page is non-decreasing
                // under the comparator and ties are allowed. The message lists the names when an
                // order fails.
                assertTrue(order[1] + ": " + names(rows), comparator.compare(rows.get(i - 1), rows.get(i)) <= 0);
            }
        }
        // popularity, the first order, comes back
        assertEquals(byPopularity, names(sortBy(R.id.sort)));
    }

    @Test
    public void aServerFilterNarrowsTheList() {
        teas();
        // The full list before filtering is used to count the vendor's products.
        List<Row> all = rows();
        host.click(R.id.filter_btn);
        RecyclerView filters = catalog.findViewById(R.id.filters_recycler);
        // Opening the vendor group shows its values once the host settles.
        filterRow(filters, "Производитель").performClick();
        host.settle();
        filterRow(filters, "Фитофарм").performClick();
        host.click(R.id.apply_filters_button);

        // The button shows how many filters are applied.
        assertEquals("Фильтры: 1", ((TextView) catalog.findViewById(R.id.filter_btn)).getText().toString());
        List<Row> filtered = rows();
        int expected = 0;
        for (Row row : all) if (row.vendor.equals("Фитофарм")) expected++;
        // The vendor must have some of the teas but not all of them, otherwise an unchanged or
        // empty list would also pass.
        assertTrue(expected > 0 && expected < all.size());
        assertEquals(expected, filtered.size());
        for (Row row : filtered) assertEquals("Фитофарм", row.vendor);
    }

    private static View filterRow(RecyclerView filters, String title) {
        for (int i = 0; i < filters.getChildCount(); i++) {
            TextView text = filters.getChildAt(i).findViewById(R.id.title);
            // Matching is by prefix, so a title with text after it still matches; the first such
            // row is returned.
            if (text != null && text.getText().toString().startsWith(title)) return filters.getChildAt(i);
        }
        throw new AssertionError("no filter " + title);
    }

    @Test
    public void plusAndMinusInTheListChangeTheCart() throws Exception {
        teas();
        // The amount goes to 1 on adding, then 2, 3 and back to 2.
        tap(R.id.add_to_cart_button);
        tap(R.id.plus_one);
        tap(R.id.plus_one);
        tap(R.id.minus_one);
        View row = item(items, 0);
        assertEquals("2", ((TextView) row.findViewById(R.id.amount)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.counter).getVisibility());
        // The cart holds only this product, so first() is the tapped one.
        assertEquals(2, RealmClientFactory.getRealmClient().getCart().first().getAmount());
        // The server's cart is fetched directly to show that the change reached it.
        String answer = BackendRule.answer(l -> ServerAPIFactory.getDefaultServerAPIClient().getCart(null, l));
        assertEquals(2, new JSONObject(answer).getJSONObject("cart").getJSONArray("items").getJSONObject(0).getInt("amount"));

        tap(R.id.minus_one);
        // From 2, two minus taps reach 0: the row shows the add button again and the local cart is
        // empty.
        tap(R.id.minus_one);
        assertEquals(View.VISIBLE, item(items, 0).findViewById(R.id.add_to_cart_button).getVisibility());
        assertEquals(0, RealmClientFactory.getRealmClient().getCart().size());
    }

    /** Taps a button of the first row and waits, as a user does, for the server's cart. */
    private void tap(int button) {
        item(items, 0).findViewById(button).performClick();
        // Settling after each tap lets the server's answer arrive before the next tap.
        host.settle();
    }

    @Test
    public void theFavouriteToggleWhenSignedInReachesTheServer() {
        // Signing in before the list loads means the toggle is sent to the server.
        TestAccounts.signIn("anna@example.com", "secret1");
        teas();
        String name = ((TextView) item(items, 0).findViewById(R.id.product)).getText().toString();
        PaginationParams teas = new PaginationParams();
        teas.setParentCategoryId(203);
        // The first stored product for the list's category should be the first row; the name check
        // below ties the row to that id.
        int id = RealmClientFactory.getRealmClient().getProductsByPaginationParams(teas).first().getId();
        assertEquals(name, RealmClientFactory.getRealmClient().getProductById(id).getName());

        ((CompoundButton) item(items, 0).findViewById(R.id.favorite)).performClick();
        host.settle();
        // serverFavourites maps a product id to the flag the server holds. The first tap sets it
        // and the second clears it.
        assertEquals(Boolean.TRUE, serverFavourites().get(id));
        ((CompoundButton) item(items, 0).findViewById(R.id.favorite)).performClick();
        host.settle();
        assertEquals(Boolean.FALSE, serverFavourites().get(id));
    }
}
