/*
 * Checks the product page under AppTestRunner. Product 1018 is opened with a region set, the cart
 * is changed through the page's buttons, the favourite toggle is flipped twice, and the reminder
 * screen is opened and left before going to the cart. It reuses ProductActivityTest.texts, so each
 * text check matches whole |-separated entries. The cart quantity is asserted straight after the
 * clicks, with no settle call in between.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.widget.CompoundButton;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.interactor.favorites.FavoritesInteractorImpl;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.pilulj.view.activity.CreateReminderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ru.sylalio.library.view.activity.ProductActivityTest.texts;

/** The product page of the pilulj app: one page with the rating, the cart bar, the favourite mark and a reminder. */
@RunWith(AppTestRunner.class)
public class PiluljProductActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void addsToTheCartMarksAFavouriteAndSetsAReminder() {
        // The region is stored before the activity is created, so the page has one when it first
        // loads.
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        AppHost host = new AppHost();
        ProductActivity product = (ProductActivity) host.start(new Intent(RuntimeEnvironment.getApplication(),
                ProductActivity.class).putExtra("extra_product", 1018));
        assertTrue(texts(product).contains("|Производитель: Солгар|450 руб.|"));
        assertTrue(product.findViewById(R.id.rating_bar).isShown());

        // Add gives 1, two plus-ones give 3, and one minus-one gives 2, which is the quantity
        // asserted below.
        host.click(R.id.add_to_cart_button);
        host.click(R.id.plus_one);
        host.click(R.id.plus_one);
        host.click(R.id.minus_one);
        // the cart is the server's answer to each change
        assertEquals(2, CartInteractorImpl.getInstance().getCartProductQuantity(1018));
        assertTrue(texts(product).contains("|В корзине: 2|"));

        CompoundButton favorite = product.findViewById(R.id.favorite);
        // Each click flips the mark. Two clicks must return the product to not-favourite, which
        // catches a toggle that can only add.
        favorite.performClick();
        assertTrue(FavoritesInteractorImpl.getInstance().isProductContainsInFavorite(1018));
        favorite.performClick();
        assertFalse(FavoritesInteractorImpl.getInstance().isProductContainsInFavorite(1018));

        assertFalse(product.findViewById(R.id.share_btn).isShown()); // the library's own app shares
        // The reminder screen lives in the pilulj package and must show this product's name. Going
        // back returns to the product page, so its cart button can still be clicked.
        host.click(R.id.set_reminder_btn);
        CreateReminderActivity reminder = host.front(CreateReminderActivity.class);
        assertTrue(texts(reminder).contains("|Витамин D3 2000 МЕ капсулы №60|"));
        host.back();

        host.click(R.id.go_to_cart_button);
        host.front(CartActivity.class);
    }
}
