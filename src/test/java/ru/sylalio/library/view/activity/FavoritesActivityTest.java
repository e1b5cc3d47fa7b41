package ru.sylalio.library.view.activity;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.sylalio.library.interactor.favorites.FavoritesInteractorImplTest.logIn;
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
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        AppHost host = new AppHost();
        Intent favorites = new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class);
        assertTrue(texts(host.start(favorites)).contains("|В избранном пока ничего нет|"));
        host.back();

        // a guest marks a product; the server keeps 1018 and 1020 for this user
        host.start(product(1004)).findViewById(R.id.favorite).performClick();
        host.back();
        logIn("anna@example.com", "secret1");

        String list = texts(host.start(favorites));
        for (String name : new String[]{"Парацетамол таблетки 500 мг №20", "Витамин D3 2000 МЕ капсулы №60", "Омега-3 капсулы 1000 мг №30"}) {
            assertTrue(name + " in " + list, list.contains("|" + name + "|"));
        }
        assertEquals("{1004=true, 1018=true, 1020=true}", serverFavourites().toString());

        host.start(product(1005)).findViewById(R.id.favorite).performClick();
        assertEquals(Boolean.TRUE, serverFavourites().get(1005));
        host.back();
        assertTrue(texts(host.front(FavoritesActivity.class)).contains("|Парацетамол таблетки 200 мг №10|"));
    }

    private static Intent product(int id) {
        return new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("extra_product", id);
    }
}
