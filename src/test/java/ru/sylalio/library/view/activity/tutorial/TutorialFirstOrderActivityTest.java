/*
 * Opens the main activity with a region chosen, waits for the home banner list to fill, and clicks
 * the banner whose target type is "promo.code.first_order". It then checks that
 * TutorialFirstOrderActivity opens with its heading. Calling that screen's button handler must
 * finish it and leave ProfileActivity as the activity shown just before the last one.
 */
package ru.sylalio.library.view.activity.tutorial;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.model.realm_classes.banner.BannerRealm;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.view.activity.MainActivity;
import ru.sylalio.library.view.activity.ProfileActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The first-order promo of the library's own app: its banner on home opens it, its button the profile. */
@RunWith(EaptekaTestRunner.class)
public class TutorialFirstOrderActivityTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void firstOrderBannerOpensThePromoWhoseButtonOpensTheProfile() {
        TestAccounts.regionChosen();
        AppHost host = new AppHost();
        MainActivity main = (MainActivity) host.launch();
        RecyclerView banners = main.findViewById(R.id.main_banners_recyclerview);
        // Right after launch the adapter can be missing or empty, so the test waits until at least
        // one banner is bound.
        host.waitFor(() -> banners.getAdapter() != null && banners.getAdapter().getItemCount() > 0);
        List<BannerRealm> shown = RealmClientFactory.getRealmClient().getCopyOfFilteredBanners(true);
        // This relies on the filtered Realm banners being in the adapter's order. If no banner has
        // the first-order type, the loop runs off the list and get throws
        // IndexOutOfBoundsException.
        int position = 0;
        while (!"promo.code.first_order".equals(shown.get(position).getTarget().getType())) position++;
        banners.scrollToPosition(position);
        // The scroll only requests a layout. Idling the main looper runs that layout, so a holder
        // exists at the position; findViewHolderForAdapterPosition gives null for rows that are
        // not laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        banners.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.settle();

        TutorialFirstOrderActivity promo = host.front(TutorialFirstOrderActivity.class);
        assertTrue(AppHost.texts(promo).contains("Первый заказ в приложении"));
        promo.nextClick(null); // the "Войти в профиль" button's XML onClick
        host.settle();
        assertTrue(promo.isDestroyed());
        assertTrue(host.shown.get(host.shown.size() - 2) instanceof ProfileActivity);
    }
}
