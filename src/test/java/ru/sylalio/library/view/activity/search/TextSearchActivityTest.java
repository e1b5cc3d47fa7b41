/*
 * Each test sets region 618, opens the catalogue and submits a query through the SearchView in its
 * toolbar menu, which opens TextSearchActivity. The tests then check three things: paging at 20
 * results a page plus a loading row, the minimum-length message for a query typed on the results
 * screen, and the toast with an empty list when the backend is stopped.
 */
package ru.sylalio.library.view.activity.search;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.CatalogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Text search (pilulj app): from a toolbar's search field to the product list, page by page. */
@RunWith(AppTestRunner.class)
public class TextSearchActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    @Before
    public void cityChosen() {
        // @Before runs ahead of each test, so the catalogue always starts with a region set.
        PreferencesFactory.getDefaultPreferences().setRegionCode(618);
    }

    private CatalogActivity catalogue() {
        return (CatalogActivity) host.start(new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class));
    }

    private TextSearchActivity search(CatalogActivity catalogue, String query) {
        // Passing submit = true fires the query-submit listener, just as the keyboard's search key
        // would.
        searchField(catalogue.findViewById(R.id.toolbar)).setQuery(query, true);
        host.settle();
        return host.front(TextSearchActivity.class);
    }

    private static SearchView searchField(Toolbar toolbar) {
        return (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    @Test
    public void toolbarSearchListsMatchingProductsPageByPage() {
        TextSearchActivity search = search(catalogue(), "таблетки капсулы мл");
        RecyclerView list = search.findViewById(R.id.items_list);
        // 22 products match: a first page of 20 with the loading row under it
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 21);

        // Position 20 is the loading row; scrolling to it asks for the next page, and the count
        // reaches 22 once that page arrives.
        list.scrollToPosition(20);
        host.waitFor(() -> list.getAdapter().getItemCount() >= 22);
        // Scrolling to the last row after everything has loaded must not change the count, which
        // stays at 22.
        list.scrollToPosition(21);
        host.settle();
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void queryUnderThreeCharactersShowsItsMessage() {
        TextSearchActivity search = search(catalogue(), "парацетамол");
        // "ас" has two characters, one under the minimum of three.
        searchField(search.findViewById(R.id.toolbar)).setQuery("ас", true);
        host.settle();
        assertEquals("Минимум 3 символа", ShadowToast.getTextOfLatestToast());
        // The earlier results stay on screen after the short query is rejected.
        assertTrue(AppHost.texts(search).contains("Парацетамол таблетки 500 мг №20"));
    }

    @Test
    public void searchWithoutTheServerTellsSo() {
        CatalogActivity catalogue = catalogue();
        // The backend is stopped after the catalogue is up but before the query, so only the
        // search request fails.
        backend.stop();
        TextSearchActivity search = search(catalogue, "парацетамол");
        assertEquals("Нет соединения с сервером. Проверьте подключение к Интернету", ShadowToast.getTextOfLatestToast());
        // The list's adapter exists but holds no rows.
        assertEquals(0, ((RecyclerView) search.findViewById(R.id.items_list)).getAdapter().getItemCount());
    }
}
