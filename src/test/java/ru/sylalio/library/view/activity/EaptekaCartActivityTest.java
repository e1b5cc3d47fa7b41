/*
 * Drives the cart screen end to end against the stub backend. Each test prepares the app with
 * TestAccounts and fills the cart by opening product pages through addAndOpenCart. It then acts on
 * the cart and reads back the economy and total that the server computed. All helpers share one
 * AppHost, so every call acts on whichever screen is in front. host.settle follows each click that
 * waits on the server, so the answer is on screen before the next assertion. Dialogs are reached
 * through ShadowDialog.getLatestDialog, which means the newest dialog shown.
 */
package ru.sylalio.library.view.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.view.activity.auth.AuthorizationActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.sylalio.library.view.activity.CartActivityTest.clickInRow;
import static ru.sylalio.library.view.activity.CartActivityTest.rows;

/** The library's own app's cart against the stub backend: the server's sums and economy, clearing, promo codes, card, gift. */
@RunWith(EaptekaTestRunner.class)
@Config(qualifiers = "h1000dp")
public class EaptekaCartActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * JUnit builds a new instance for every test method, so each test starts with its own AppHost.
     */
    private final AppHost host = new AppHost();

    /** Adds each product on its page, then opens the cart from the last page. */
    static CartActivity addAndOpenCart(AppHost host, int... ids) {
        // Each id opens a fresh product page and adds one unit. The go-to-cart button is then
        // pressed on the last page opened, so the ids should not be empty.
        for (int id : ids) {
            host.start(new Intent(RuntimeEnvironment.getApplication(), ProductActivity.class).putExtra("extra_product", id));
            host.click(R.id.add_to_cart_button);
        }
        host.click(R.id.go_to_cart_button);
        return host.front(CartActivity.class);
    }

    /**
     * Both fields end in a no-break space and the rouble sign, so assertSums("10", "45") expects
     * exactly "10 ₽" and "45 ₽".
     */
    private void assertSums(String economy, String total) {
        assertEquals(economy + "\u00a0₽", host.text(R.id.economy_field));
        assertEquals(total + "\u00a0₽", host.text(R.id.cart_price));
    }

    /**
     * Two dialogs are involved: the entry dialog opened from the promo container, and the server's
     * answer dialog. After settle the answer dialog is the latest one. Its message is returned as
     * a CharSequence so callers can inspect its spans.
     */
    private CharSequence enterPromoCode(String code) {
        host.click(R.id.promo_container);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.promo_code)).setText(code);
        dialog.findViewById(R.id.btn_yes).performClick();
        host.settle();
        Dialog answer = ShadowDialog.getLatestDialog();
        return ((TextView) answer.findViewById(android.R.id.message)).getText();
    }

    @Test
    public void cartShowsTheServersPricesAndEconomyThenClears() {
        TestAccounts.firstStart(host);
        CartActivity cart = addAndOpenCart(host, 1004, 1006);
        // 1006 costs 10 % less from three
        clickInRow(host, "Ибупрофен таблетки 200 мг №20", R.id.plus_one);
        clickInRow(host, "Ибупрофен таблетки 200 мг №20", R.id.plus_one);
        assertEquals("[Парацетамол таблетки 500 мг №20 ×1, Ибупрофен таблетки 200 мг №20 ×3]", rows(cart).toString());
        assertEquals("В корзине 4 товара", host.text(R.id.cart_content_description));
        assertSums("28", "222");

        Toolbar toolbar = cart.findViewById(R.id.toolbar);
        // Clearing goes through the toolbar menu and asks for confirmation; only the positive
        // button empties the cart.
        toolbar.getMenu().performIdentifierAction(R.id.clear_cart, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        assertTrue(AppHost.texts(cart).contains("Корзина пуста"));
        // An empty cart shows its placeholder and hides the main container that holds the rows and
        // sums.
        assertFalse(cart.findViewById(R.id.main_container).isShown());
        // the server's cart is empty too: the next product's answer brings back no other
        assertEquals("[Парацетамол таблетки 200 мг №10 ×1]", rows(addAndOpenCart(host, 1005)).toString());
    }

    @Test
    public void invalidPromoCodeShowsTheServersMessageAndAValidOneItsDiscount() {
        TestAccounts.firstStart(host);
        addAndOpenCart(host, 1004);
        // With 1004 alone the server gives economy 10 and total 45.
        assertSums("10", "45");

        assertEquals("Промокод не найден", enterPromoCode("SALE11").toString());
        // A rejected code leaves both sums as they were.
        assertSums("10", "45");

        Spanned applied = (Spanned) enterPromoCode("SALE10");
        assertEquals("SALE10 успешно применен.", applied.toString());
        // The first StyleSpan must cover exactly the code, so the code is bold and the rest of the
        // message is not.
        StyleSpan bold = applied.getSpans(0, applied.length(), StyleSpan.class)[0];
        assertEquals("SALE10", applied.subSequence(applied.getSpanStart(bold), applied.getSpanEnd(bold)).toString());
        assertTrue(AppHost.texts(host.front()).contains("SALE10"));
        // SALE10 moves 4 roubles from the total into the economy: 45 − 4 = 41 and 10 + 4 = 14.
        assertSums("14", "41");
    }

    @Test
    public void loyaltyCardNumberGivesTheProgramsPrice() {
        TestAccounts.firstStart(host);
        addAndOpenCart(host, 1015);
        ViewGroup bar = host.front().findViewById(R.id.bottom_bar);
        // The card control in the bottom bar is found by its tag, and its status text by the same
        // tag with "_text" appended.
        bar.findViewWithTag("EliLilly").performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.card_code)).setText("0081234567");
        dialog.findViewById(R.id.btn).performClick();
        host.settle();
        assertEquals("Активирована", ((TextView) bar.findViewWithTag("EliLilly_text")).getText().toString());
        // The card price replaces the regular one. The loyalty page lists 1650 regular and 1403 by
        // card for 1015, so the economy is 1650 − 1403 = 247.
        assertSums("247", "1403");
    }

    @Test
    public void newUsersGiftIsChosenAndCostsOneRouble() {
        TestAccounts.firstStart(host);
        // The authorization screen starts with an empty email extra. The account is then typed in
        // and signed in, so the cart that follows belongs to a signed-in new user.
        host.start(new Intent(RuntimeEnvironment.getApplication(), AuthorizationActivity.class).putExtra("param_email", ""));
        host.type(R.id.email_field, "anna@example.com");
        host.type(R.id.password, "secret1");
        host.click(R.id.login);
        CartActivity cart = addAndOpenCart(host, 1017);

        // Tapping the gift container opens ChoseGiftActivity over the cart; its first row is the
        // gift that gets checked and chosen.
        host.front().findViewById(R.id.bottom_bar).findViewById(R.id.gift_container).performClick();
        host.settle();
        RecyclerView gifts = host.front(ChoseGiftActivity.class).findViewById(R.id.chose_gift_recycler);
        View first = gifts.getChildAt(0);
        assertEquals("Гигиеническая помада «Классика» 4 г", ((TextView) first.findViewById(R.id.item_gift_title)).getText());
        first.findViewById(R.id.item_gift_button).performClick();
        host.settle();

        // After the choice, the same cart instance is back in front rather than a new one. It now
        // lists the gift as a second row.
        assertEquals(cart, host.front());
        assertEquals("[Тест-полоски для глюкометра №50 ×1, Гигиеническая помада «Классика» 4 г ×1]", rows(cart).toString());
        assertSums("119", "981");
    }
}
