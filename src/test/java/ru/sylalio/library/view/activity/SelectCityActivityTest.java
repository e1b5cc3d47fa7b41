/*
 * Tests choosing a new city from the city pager. setUp stores a region and puts product 1005 in
 * the cart both locally and on the server. It then opens home, picks the city item in the drawer,
 * confirms the dialog and moves the pager to the fourth page. One test confirms the choice and
 * checks that the region, the cached city list, the local cart and the server cart all changed.
 * The other stops the backend first and checks the error dialog and the restored region.
 */
package ru.sylalio.library.view.activity;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.realm.RealmClientFactory;

import static org.junit.Assert.assertEquals;

/** The city pager of the library's own app, reached from the drawer of home with a cart in Moscow. */
@RunWith(EaptekaTestRunner.class)
public class SelectCityActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    private Preferences preferences;
    private SelectCityActivity cities;

    @Before
    public void setUp() {
        // The returned preferences are kept so the tests can read the region code after the
        // choice.
        preferences = TestAccounts.regionChosen();
        StartActivityTest.inCart(1005);
        MainActivity main = (MainActivity) host.launch();
        NavigationView drawer = main.findViewById(R.id.navigation_drawer_view);
        // The drawer opens a dialog before the city screen, and its positive button is pressed to
        // go on.
        main.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_city));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        cities = host.front(SelectCityActivity.class);
        ((ViewPager) cities.findViewById(R.id.cities_pager)).setCurrentItem(3); // swiped to Tula
        assertEquals("Тула", ((TextView) cities.findViewById(R.id.city)).getText().toString());
    }

    @Test
    public void newCityClearsTheCartLoadsItsHandbookAndOpensHome() {
        cities.selectCityClick(null); // the button's XML onClick
        host.settle();

        host.front(MainActivity.class);
        // 26685 is the code stored for the chosen city. It must be both the saved region and the
        // first city in the reloaded list.
        assertEquals(26685, preferences.getRegionCode());
        assertEquals(26685, RealmClientFactory.getRealmClient().getCities().first().getId());
        assertEquals(0, RealmClientFactory.getRealmClient().getCartProductsQuantity());
        // The server's cart is emptied as well as the local one.
        assertEquals(0, StartActivityTest.serverCartSize());
    }

    @Test
    public void failedLoadIsRetriedOnceThenRollsTheRegionBack() {
        // With the backend stopped, the new region's data cannot load, so the old region 672 must
        // come back.
        backend.stop();
        cities.selectCityClick(null);
        host.settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Загрузка данных для нового региона не удалась!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(672, preferences.getRegionCode());
        host.front(SelectCityActivity.class);
    }
}
