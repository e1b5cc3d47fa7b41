/*
 * Follows the loyalty programme from a product page. The product page shows the card price, and
 * the loyalty screen lists each dosage with its regular and card prices. Two toggles switch
 * between the conditions for card holders and for those without a card, and the full-conditions
 * button hands a link to a browser. Every page is compared as texts set between bars.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.sylalio.library.view.activity.ProductActivityTest.texts;

/** The loyalty programme from the product page: raw/loyalty with the server's card prices. */
@RunWith(EaptekaTestRunner.class)
public class LoyaltyActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void showsTheProgrammeItsPricesBothPagesAndTheFullConditions() {
        // The region code is stored before the product page starts.
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        AppHost host = new AppHost();
        ProductActivity product = (ProductActivity) host.start(new Intent(RuntimeEnvironment.getApplication(),
                ProductActivity.class).putExtra("extra_product", 1015));
        assertTrue(texts(product).contains("|1403 ₽ по карте программы|"));

        host.click(R.id.loyalty_container);
        LoyaltyActivity loyalty = host.front(LoyaltyActivity.class);
        String page = texts(loyalty);
        // The page must open with the heading, the saving's caption and the product name, in that
        // order.
        assertTrue(page, page.startsWith("|Карта программы|Экономия по карте программы|Инсулин лизпро 100 ЕД/мл картриджи 3 мл №5|"));
        // one row per dosage in the programme: the regular price, then the card price
        assertTrue(page, page.contains("|картриджи 3 мл №5|1650 ₽|1403 ₽\nпосле\n1 покупок|флакон 10 мл|1450 ₽|"));
        assertTrue(page, page.contains("|Назовите номер карты программы при заказе или введите его в корзине|"));

        // no_cart swaps in the advice for those without a card and drops the hint about naming the
        // number; has_cart brings the hint back.
        host.click(R.id.no_cart);
        page = texts(loyalty);
        assertTrue(page, page.contains("|Получите карту программы у лечащего врача|"));
        assertFalse(page, page.contains("|Назовите номер карты"));
        host.click(R.id.has_cart);
        assertTrue(texts(loyalty).contains("|Назовите номер карты программы при заказе или введите его в корзине|"));

        loyalty.findViewById(R.id.full_conditions_button).performClick();
        // The browser intent is only recorded, not opened, and is taken from the application's
        // shadow.
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Only the end of the address is checked, so any host before /page/loyalty passes.
        assertTrue(browser.getDataString().endsWith("/page/loyalty"));
    }
}
