/*
 * Sets region 672, opens product 1004 and taps its ingredients block. It then checks that the text
 * search opened from there, with the ingredient as its query, lists three products including a
 * cold powder.
 */
package ru.sylalio.library.view.activity.search;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.ProductActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Search by active ingredient (library app, whose product page shows it). */
@RunWith(EaptekaTestRunner.class)
public class IngredientSearchTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void tappingTheIngredientListsTheProductsThatHoldIt() {
        // The region is set before host.start, so it is already in place when the product page
        // loads.
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        AppHost host = new AppHost();
        host.start(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("extra_product", 1004));
        host.click(R.id.ingredients_container);

        TextSearchActivity search = host.front(TextSearchActivity.class);
        RecyclerView list = search.findViewById(R.id.items_list);
        // Results arrive after the search opens, and the adapter may not be set yet, so both
        // conditions are polled.
        host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        List<String> texts = AppHost.texts(search);
        assertEquals("Парацетамол", texts.get(0)); // the search field
        assertEquals(3, list.getAdapter().getItemCount());
        assertTrue(texts.contains("Порошок от простуды с лимоном №10"));
    }
}
