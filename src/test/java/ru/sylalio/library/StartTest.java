package ru.sylalio.library;

import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.pilulj.PiluliApplication;
import ru.sylalio.pilulj.view.activity.SelectCityActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The pilulj app starts from its launcher: first the city choice, then the catalogue from the backend. */
@RunWith(AppTestRunner.class)
public class StartTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void firstRunChoosesTheCityThenOpensTheCatalogue() {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(PiluliApplication.class.isInstance(org.robolectric.RuntimeEnvironment.getApplication()));
        host.front(SelectCityActivity.class);

        host.click(ru.sylalio.pilulj.R.id.intro_choose_town_spb);
        host.click(ru.sylalio.pilulj.R.id.intro_choose_town_continue_action);

        CatalogActivity catalog = host.front(CatalogActivity.class);
        assertEquals(618, ru.sylalio.library.provider.preferences.PreferencesFactory.getDefaultPreferences().getRegionCode());
        ListView categories = catalog.findViewById(R.id.list_container);
        host.waitFor(() -> categories.getAdapter() != null && categories.getAdapter().getCount() > 1);
    }
}
