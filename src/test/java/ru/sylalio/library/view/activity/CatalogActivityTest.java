package ru.sylalio.library.view.activity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.model.realm_classes.CategoryRealm;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.view.adapter.CategoriesAdapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static ru.sylalio.library.view.activity.MainActivityTest.item;
import static ru.sylalio.library.view.activity.MainActivityTest.scrollTo;

/** The catalogue, home of the pilulj app: the category tree down to a paged product list. */
@RunWith(AppTestRunner.class)
public class CatalogActivityTest {

    @Rule
    public BackendRule backend = new BackendRule();

    /** Taps the category of that name in the shown category list. */
    static void open(AppHost host, CatalogActivity catalog, String name) {
        ListView list = catalog.findViewById(R.id.list_container);
        host.waitFor(() -> list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CategoryRealm) list.getAdapter().getItem(i)).getName().equals(name)) {
                list.performItemClick(null, i, i);
                host.settle();
                return;
            }
        }
        throw new AssertionError("no category " + name);
    }

    /** Scrolls the product list to its end until no page is left to load; returns the rows. */
    static int scrollToTheEnd(AppHost host, RecyclerView items) {
        int count;
        do {
            count = items.getAdapter().getItemCount();
            // the loading row at the end goes in the very layout that shows the last product
            scrollTo(items, count - 1);
            host.settle();
        } while (items.getAdapter().getItemCount() != count);
        return count;
    }

    @Test
    public void aBannerRowHasAPageABannerAndHandsOnTheTappedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<BannerRealm> banners = Arrays.asList(new BannerRealm(), new BannerRealm());
        List<BannerRealm> tapped = new ArrayList<>();
        CategoriesAdapter adapter = new CategoriesAdapter().setContext(activity)
                .setCategories(RealmClientFactory.getRealmClient().getCategoriesByParentId(0))
                .setBanners(banners)
                .setOnBannerClickListener(tapped::add);
        ViewPager pager = adapter.getView(0, null, new FrameLayout(activity)).findViewById(R.id.banners_pager);
        assertEquals(2, pager.getAdapter().getCount());
        ((View) pager.getAdapter().instantiateItem(pager, 1)).performClick();
        assertEquals(Collections.singletonList(banners.get(1)), tapped);
    }

    @Test
    public void browsingTwoLevelsDownOpensAProductListPagedAsItScrollsToTheLastPage() throws Exception {
        TestAccounts.regionChosen();
        AppHost host = new AppHost();
        host.launch();
        CatalogActivity catalog = host.front(CatalogActivity.class);
        open(host, catalog, "Витамины и БАД");
        ListView subcategories = catalog.findViewById(R.id.list_container);
        assertEquals(3, subcategories.getAdapter().getCount());
        open(host, catalog, "Фиточаи");
        assertEquals("Фиточаи", catalog.getSupportActionBar().getTitle());

        RecyclerView items = catalog.findViewById(R.id.items_list);
        host.waitFor(() -> items.getAdapter().getItemCount() > 0);
        assertEquals(21, items.getAdapter().getItemCount()); // the first page and the loading row
        // the second page is the last: its 2 rows come, the loading row goes, nothing more is asked
        List<Integer> removed = new ArrayList<>();
        items.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                removed.add(positionStart);
            }
        });
        assertEquals(22, scrollToTheEnd(host, items));
        assertEquals("[22]", removed.toString()); // the loading row's own place, after the products
        assertNull(ShadowToast.getTextOfLatestToast());
        // the pilulj app's own remote config defaults: filters for nobody, as its list has no filter bar
        assertEquals("none", FirebaseRemoteConfig.getInstance().getString("access_filters"));

        // a product goes into the cart from the list, here and on the server
        View first = item(items, 0);
        first.findViewById(R.id.add_to_cart_button).performClick();
        host.settle();
        assertEquals(View.VISIBLE, item(items, 0).findViewById(R.id.already_in_cart_icon).getVisibility());
        int id = RealmClientFactory.getRealmClient().getCart().first().getId();
        String answer = BackendRule.answer(l -> ServerAPIFactory.getDefaultServerAPIClient().getCart(null, l));
        JSONArray server = new JSONObject(answer).getJSONObject("cart").getJSONArray("items");
        assertEquals(1, server.length());
        assertEquals(id, server.getJSONObject(0).getInt("id"));
    }
}
