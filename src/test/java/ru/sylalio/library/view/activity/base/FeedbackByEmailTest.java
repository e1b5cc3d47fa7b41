/*
 * Under AppTestRunner, the drawer's contacts item opens no screen. It starts a chooser that wraps
 * a SENDTO mailto intent, whose body carries the app name, app version and OS API level.
 */
package ru.sylalio.library.view.activity.base;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.support.design.widget.NavigationView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.CatalogActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In the pilulj app the drawer's contacts item writes the feedback as an e-mail with the system info. */
@RunWith(AppTestRunner.class)
public class FeedbackByEmailTest {
    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void theDrawerItemOpensAnEmailWithTheSystemInfo() {
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        Application app = RuntimeEnvironment.getApplication();
        // The item is selected by calling the listener directly, not by tapping the drawer.
        CatalogActivity catalog = (CatalogActivity) new AppHost().start(new Intent(app, CatalogActivity.class));
        NavigationView drawer = catalog.findViewById(R.id.navigation_drawer_view);
        catalog.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_contacts_or_piluli_send_email));

        // getNextStartedActivity takes the oldest intent Robolectric recorded as started, here the
        // chooser.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // MailTo.parse splits the mailto data into recipient and body.
        android.net.MailTo mail = android.net.MailTo.parse(email.getDataString());
        assertEquals("feedback@mail.example", mail.getTo());
        assertTrue(mail.getBody().contains("App: Piluli (Android)\n App Version: 3.0.0"));
        // SDK_INT is the API level the test runs at, so the body must report that same level.
        assertTrue(mail.getBody().contains("OS API Level: " + Build.VERSION.SDK_INT));
    }
}
