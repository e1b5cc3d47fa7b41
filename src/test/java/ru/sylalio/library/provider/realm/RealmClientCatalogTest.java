/*
 * Feeds RealmClient with real answers from the stub backend and checks how categories and product
 * pages are stored and read back. Categories go under the parent id passed to
 * putCategoriesFromJson and are replaced whole on each load, and its boolean tells whether
 * anything was read. Products are stored page by page with putProductsFromJson, where true marks
 * the first page. getProductsByPaginationParams must return them in the order the server sent, for
 * each sort.
 */
package ru.sylalio.library.provider.realm;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.realm.RealmResults;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.model.enums.SortType;
import ru.sylalio.library.model.native_classes.PaginationParams;
import ru.sylalio.library.model.realm_classes.CategoryRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** RealmClient's catalogue rules, fed with what the stub backend sends. */
@RunWith(AppTestRunner.class)
public class RealmClientCatalogTest {

    @Rule
    public BackendRule backend = new BackendRule();

    private final RealmClient client = RealmClient.getInstance();
    private final ServerAPI api = ServerAPIFactory.getDefaultServerAPIClient();

    private static List<Integer> ids(Iterable<ProductRealm> products) {
        List<Integer> ids = new ArrayList<>();
        for (ProductRealm p : products) ids.add(p.getId());
        return ids;
    }

    @Test
    public void categoriesArePutUnderTheirParentAndReplacedOnTheNextLoad() throws Exception {
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        // Creates the root, id 0 under parent -1, for the loaded top categories to hang from.
        client.initCategory(-1, 0, "Каталог товаров", true);
        assertTrue(client.putCategoriesFromJson(BackendRule.answer(l -> api.getCategory(0, l)), 0));
        RealmResults<CategoryRealm> top = client.getCategoriesByParentId(0);
        assertEquals(5, top.size());
        // A load stamps the parent with the time it was read.
        assertTrue(client.getCategoryById(0).getTimestamp().getTime() > 0);

        String vitamins = BackendRule.answer(l -> api.getCategory(20, l));
        assertTrue(client.putCategoriesFromJson(vitamins, 20));
        // The parent can be given as the category object as well as by id, and sorting on its sort
        // field fixes the order the assertions read.
        RealmResults<CategoryRealm> children = client.getCategoriesByParentId(client.getCategoryById(20)).sort("sort");
        assertEquals(3, children.size());
        assertEquals("Фиточаи", children.get(2).getName());
        assertFalse(children.get(2).hasSubcategories());
        assertEquals(22, children.get(2).getCount());
        // Loading the children of 20 leaves the five top categories as they were.
        assertEquals(5, client.getCategoriesByParentId(0).size());

        // a child the server no longer sends is gone after the next load
        JSONObject shorter = new JSONObject(vitamins);
        // Dropping the first child from the real answer gives a list the server no longer sends it
        // in.
        shorter.getJSONArray("categories").remove(0);
        assertTrue(client.putCategoriesFromJson(shorter.toString(), 20));
        assertEquals(2, client.getCategoriesByParentId(20).size());

        // an answer none of whose entries can be read keeps the children
        assertFalse(client.putCategoriesFromJson("{\"categories\":[{\"name\":\"x\"}]}", 20));
        assertEquals(2, client.getCategoriesByParentId(20).size());
        assertFalse(client.putCategoriesFromJson("not json", 20));
    }

    @Test
    public void aProductEntryThatCannotBeReadIsSkipped() {
        // The first offer has no id and is skipped, so the second is the only one stored and
        // returned.
        assertEquals(Arrays.asList(1004), ids(client.putProductsFromJson(
                "{\"offers\":[{\"name\":\"no id\"},{\"id\":1004,\"name\":\"A\"}]}", -1, false)));
    }

    @Test
    public void productPagesReadBackInTheServersOrderForEverySort() throws Exception {
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        // Creates category 203 under 20 so the pages can be put under it.
        client.initCategory(20, 203, "Фиточаи", false);
        List<Integer> bySort = null;
        for (SortType sort : new SortType[]{SortType.SORT, SortType.RATING, SortType.PRICE_ASC,
                SortType.PRICE_DESC, SortType.NAME_ASC, SortType.NAME_DESC}) {
            PaginationParams params = new PaginationParams();
            params.setParentCategoryId(203);
            params.setSortAndResetOffset(sort);
            List<Integer> sent = new ArrayList<>();
            // Two pages at offsets 0 and 20 cover all 22 products, with the second page giving 2.
            for (int offset = 0; offset < 40; offset += 20) {
                params.setOffset(offset);
                String page = BackendRule.answer(l -> api.getOffers(params, null, l));
                JSONArray offers = new JSONObject(page).getJSONArray("offers");
                for (int i = 0; i < offers.length(); i++) sent.add(offers.getJSONObject(i).getInt("id"));
                // Only offset 0 passes true, starting a new listing for this sort.
                client.putProductsFromJson(page, 203, offset == 0);
            }
            assertEquals(22, sent.size());
            // The first sort's order is kept for the re-load check at the end.
            if (bySort == null) bySort = sent;
            // The stored order must equal the order the server sent, for every sort; the sort's
            // name labels a failing assertion.
            assertEquals(sort.name(), sent, ids(client.getProductsByPaginationParams(params)));
        }
        // a first page again leaves only that page in the category; the rest stay stored, detached
        PaginationParams params = new PaginationParams();
        params.setParentCategoryId(203);
        // A fresh params object with default sort and offset fetches the first page again, flagged
        // as first.
        client.putProductsFromJson(BackendRule.answer(l -> api.getOffers(params, null, l)), 203, true);
        // The category now reads back only those 20 products, in the first sort's order.
        assertEquals(bySort.subList(0, 20), ids(client.getProductsByPaginationParams(params)));
        // The 22nd product is still stored, but its parent id is now -1, so it is detached from
        // the category.
        assertEquals(-1, client.getProductById(bySort.get(21)).getParentId());
    }
}
