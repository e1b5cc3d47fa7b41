/*
 * Opens the product page for 1004 and walks its three pager tabs. The general tab's texts are
 * checked first. The manual blocks are then compared with the product cached in Realm. Last comes
 * the forms list, whose item for another form reloads the same activity through onNewIntent. The
 * static texts helper flattens all visible texts into one |-joined string so a check can match a
 * whole entry, and the other page tests import it.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.realm.RealmClientFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The product page of the library's own app: details from the backend on three tabs. */
@RunWith(EaptekaTestRunner.class)
public class ProductActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void showsTheDetailsTheManualAndOpensAnotherForm() {
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        AppHost host = new AppHost();
        ProductActivity product = (ProductActivity) host.start(new Intent(RuntimeEnvironment.getApplication(),
                ProductActivity.class).putExtra("extra_product", 1004));

        // Opening the page fetched the full product and stored it. The cached record is then the
        // reference for the manual tab's block count and first block name.
        ProductRealm cached = RealmClientFactory.getRealmClient().getProductById(1004);
        assertTrue(cached.isGetFullData());
        ViewPager pager = product.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        String general = texts(product);
        // Entries with a trailing space, such as "|Самовывоз ", match only the start of an entry
        // whose rest varies.
        for (String text : new String[]{"|Парацетамол таблетки 500 мг №20|", "|45 ₽|", "|В наличии|", "|Самовывоз ",
                "|Доставка ", "|Парацетамол|"}) {
            assertTrue(text + " in " + general, general.contains(text));
        }

        pager.setCurrentItem(1);
        host.settle();
        ExpandableListView blocks = pager.findViewById(R.id.product_blocks);
        assertEquals(cached.getBlocks().size(), blocks.getExpandableListAdapter().getGroupCount());
        assertTrue(texts(product).contains("|" + cached.getBlocks().get(0).getName() + "|"));

        pager.setCurrentItem(2);
        host.settle();
        RecyclerView forms = pager.findViewById(R.id.forms_recycler_view);
        // Children are scanned for the form named "200 мг №10". If none matches, other stays null
        // and performClick throws.
        View other = null;
        for (int i = 0; i < forms.getChildCount(); i++) {
            TextView name = forms.getChildAt(i).findViewById(R.id.product);
            if ("200 мг №10".contentEquals(name.getText())) other = forms.getChildAt(i);
        }
        other.performClick();
        // the form opens on top of this page: the system hands it to onNewIntent (single top)
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);
        product.onNewIntent(next);
        host.settle();
        assertTrue(texts(product).startsWith("|Парацетамол таблетки 200 мг №10|"));
        assertTrue(texts(product).contains("|Лихорадка, боль слабой интенсивности.|")); // its manual
        // The same instance stays in front, so no new page was stacked.
        assertEquals(product, host.front());
    }

    /** The page's visible texts as |a|b|, with plain spaces. */
    static String texts(android.app.Activity activity) {
        // For the entries a and b this returns "|a|b|", and an empty page gives "||". No-break
        // spaces (U+00A0) become ordinary spaces, so a literal such as "|45 ₽|" can match.
        return ("|" + String.join("|", AppHost.texts(activity)) + "|").replace('\u00A0', ' ');
    }
}
