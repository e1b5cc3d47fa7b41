/*
 * Covers both share flows, from the sending side to the opening side. For a product, the chooser
 * intent is read, the link is cut out of its text and tapped through StartActivityTest.tapped,
 * which must open that product alone. For a cart, the share menu item asks for confirmation first,
 * and tapping the resulting link must offer to add the shared lines. The main looper is idled
 * after each share so that work posted to the main thread runs before the started activity is
 * read.
 */
package ru.sylalio.library.view.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.provider.preferences.PreferencesFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.sylalio.library.view.activity.ProductActivityTest.texts;

/** Sharing: a link is stored and built, handed to the share chooser, and found when the app opens it. */
@RunWith(EaptekaTestRunner.class)
public class ShareTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void aSharedProductOpensFromItsLinkAtTheStart() {
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        AppHost host = new AppHost();
        ProductActivity product = (ProductActivity) host.start(new Intent(RuntimeEnvironment.getApplication(),
                ProductActivity.class).putExtra("extra_product", 1004));

        product.findViewById(R.id.share_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in EXTRA_INTENT. Its type and text are what the
        // receiving app gets.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Парацетамол таблетки 500 мг №20 в ЕАПТЕКА\n\nhttps://"));
        String link = text.substring(text.indexOf("https://"));
        // Leaves the product page, so the later start is not stacked on it.
        host.back();

        // later the link is tapped in a browser
        host.start(StartActivityTest.tapped(link));
        assertTrue(texts(host.front(ProductActivity.class)).startsWith("|Парацетамол таблетки 500 мг №20|"));
        // The product id from the link reaches the page as the same extra a normal start uses.
        assertEquals(1004, host.front().getIntent().getIntExtra("extra_product", 0));
        // the product starts a new task: nothing (no splash) stays behind it
        assertNull(host.back());
    }

    @Test
    public void aSharedCartIsFoundFromItsLinkAtTheStart() {
        AppHost host = new AppHost();
        TestAccounts.firstStart(host);
        // Adds products 1004 and 1006 and opens the cart. The offer below counts 2, one per
        // product line.
        CartActivity cart = EaptekaCartActivityTest.addAndOpenCart(host, 1004, 1006);
        Toolbar toolbar = cart.findViewById(R.id.toolbar);
        // onOptionsItemSelected returns true for a handled item, so this also checks that the
        // share id is handled.
        assertTrue(cart.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.share_cart)));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Поделиться содержимым корзины?", message(ask));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Список товаров в моей корзине ЕАПТЕКА\n\nhttps://"));

        // Tapping the cart link in the same app must show the offer, with the line count formatted
        // into add_share_cart.
        host.start(StartActivityTest.tapped(text.substring(text.indexOf("https://"))));
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(cart.getString(R.string.add_share_cart, 2), message(offer));
    }

    private static String message(AlertDialog dialog) {
        // Reads the dialog's body text from the standard message view.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }
}
