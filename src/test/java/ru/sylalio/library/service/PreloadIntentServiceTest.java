/*
 * Runs PreloadIntentService's start action against the test backend and waits for its results. One
 * run sets the remote config defaults, sends the Firebase token to the server and caches the gift
 * products. A later run with notifications turned off in the shadow NotificationManager deletes
 * the token on the server. Both tests poll the backend and the Realm cache because the service
 * finishes in the background.
 */
package ru.sylalio.library.service;

import android.app.NotificationManager;
import android.content.Context;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The background preload that the start sets off: remote config, the push token, the gift products. */
@RunWith(AppTestRunner.class)
public class PreloadIntentServiceTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void preloadSetsTheRemoteConfigSendsThePushTokenAndLoadsTheGifts() {
        PreloadIntentService.startActionSetFirebaseRomoteConfigAndLoadRelativeData(app);
        String token = FirebaseInstanceId.getInstance().getToken();
        Client client = RealmClientFactory.getRealmClient();
        // The test waits for product 1003 as well as the token, so the gifts are cached before
        // product 1001 is read below.
        host.waitFor(() -> backend.backend().pushTokenUser(token) != null && client.getProductById(1003) != null);

        assertEquals("none", FirebaseRemoteConfig.getInstance().getString("access_filters")); // the pilulj app's defaults
        assertEquals(Integer.valueOf(0), backend.backend().pushTokenUser(token)); // a guest's
        assertEquals("Гигиеническая помада «Классика» 4 г", client.getProductById(1001).getName());
    }

    @Test
    public void withNotificationsOffThePushTokenIsDeletedOnTheServer() {
        // The token is read before the first run, so both runs send the same one and pushTokenUser
        // can be checked for it, giving null once it is deleted.
        String token = FirebaseInstanceId.getInstance().getToken();
        PreloadIntentService.startActionSetFirebaseRomoteConfigAndLoadRelativeData(app);
        host.waitFor(() -> backend.backend().pushTokenUser(token) != null);

        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        PreloadIntentService.startActionSetFirebaseRomoteConfigAndLoadRelativeData(app);
        host.waitFor(() -> backend.backend().pushTokenUser(token) == null);
    }
}
