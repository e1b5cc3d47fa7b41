/*
 * Checks the favourites list across signing in. As a guest the list is empty; a product marked
 * before login is then merged with the favourites the server already keeps for the account. The
 * merged set, and any later mark, are sent without blocking the screen, so BackendRule.waitFor
 * polls serverFavourites until the expected state appears. The favorites helper opens the list
 * through the drawer of whatever navigation screen is passed in.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.base.BaseNavigationDrawerActivity;

import static org.junit.Assert.assertTrue;
import static ru.sylalio.library.interactor.favorites.FavoritesInteractorImplTest.serverFavourites;
import static ru.sylalio.library.view.activity.ProductActivityTest.texts;

/** Favourites: empty for a guest, merged with the server's after logging in, a mark reaching the server. */
@RunWith(AppTestRunner.class)
public class FavoritesActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    @Config(qualifiers = "h1200dp") // room for every row
    public void emptyThenMergedWithTheServersAfterLoginAndAMarkReachesTheServer() {
        // The region code is stored before the first screen starts.
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        AppHost host = new AppHost();
        ProductActivity product = (ProductActivity) host.start(product(1004));
        // texts puts bars around each text, so matching "|…|" takes a whole text and never a piece
        // of a longer one.
        assertTrue(texts(favorites(host, product)).contains("|В избранном пока ничего нет|"));
        host.back();

        // a guest marks a product; the server keeps 1018 and 1020 for this user
        product.findViewById(R.id.favorite).performClick();
        // Signing in after the guest's mark is what produces the merge checked below.
        TestAccounts.signIn("anna@example.com", "secret1");

        String list = texts(favorites(host, product));
        for (String name : new String[]{"Парацетамол таблетки 500 мг №20", "Витамин D3 2000 МЕ капсулы №60", "Омега-3 капсулы 1000 мг №30"}) {
            assertTrue(name + " in " + list, list.contains("|" + name + "|"));
        }
        // the merged list and the mark are sent to the server without waiting for its answer
        BackendRule.waitFor(() -> "{1004=true, 1018=true, 1020=true}".equals(serverFavourites().toString()));

        // Marking 1005 on a new product page must also reach the server. Going back then returns
        // to the favourites screen, which now lists that product.
        host.start(product(1005)).findViewById(R.id.favorite).performClick();
        BackendRule.waitFor(() -> Boolean.TRUE.equals(serverFavourites().get(1005)));
        host.back();
        assertTrue(texts(host.front(FavoritesActivity.class)).contains("|Парацетамол таблетки 200 мг №10|"));
    }

    /** Opens the favourites from the screen's drawer. */
    private static FavoritesActivity favorites(AppHost host, BaseNavigationDrawerActivity screen) {
        // The menu item is handed straight to the screen's handler, so the drawer never has to
        // open.
        NavigationView drawer = screen.findViewById(R.id.navigation_drawer_view);
        screen.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_favorites));
        host.settle();
        return host.front(FavoritesActivity.class);
    }

    private static Intent product(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("extra_product", id);
    }
}
