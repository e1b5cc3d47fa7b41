/*
 * Drives a first launch of the library's app against the stub backend: the city pager's button,
 * the tutorial's close button, then the home screen, whose banner list must fill from the backend.
 * Each step calls the activity's click handler directly, and the host settles between steps so the
 * next activity is in front.
 */
package ru.sylalio.library;

import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.MainActivity;
import ru.sylalio.library.view.activity.SelectCityActivity;
import ru.sylalio.library.view.activity.tutorial.TutorialActivity;

import static org.junit.Assert.assertEquals;

/** The library's own app starts from its launcher: the city pager, then (past the tutorial) the home screen from the backend. */
@RunWith(EaptekaTestRunner.class)
public class EaptekaStartTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void firstRunChoosesTheCityThenOpensHome() {
        AppHost host = new AppHost();
        host.launch();
        assertEquals(PharmaApp.class, RuntimeEnvironment.getApplication().getClass());
        host.front(SelectCityActivity.class).selectCityClick(null); // the button's XML onClick, on the first page
        host.settle();

        // home hands over to the tutorial once, on a first run
        host.front(TutorialActivity.class).closeClick(null);
        host.settle();
        MainActivity main = host.front(MainActivity.class);
        // The button picks the pager's first page, and that city is stored as region 672.
        assertEquals(672, PreferencesFactory.getDefaultPreferences().getRegionCode());
        RecyclerView banners = main.findViewById(R.id.main_banners_recyclerview);
        // Banners load asynchronously, so the test waits for the adapter to hold at least one item
        // instead of asserting at once.
        host.waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getItemCount() > 0);
    }
}
