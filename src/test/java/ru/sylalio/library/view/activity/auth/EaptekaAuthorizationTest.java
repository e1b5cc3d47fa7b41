/*
 * Follows a password reset from the request to a login under EaptekaTestRunner. A guest reaches
 * the e-mail tab through the catalogue drawer and asks for a reset letter. The letter's link is
 * then resolved through the package manager and started as the system would start it, and a new
 * password is set. The app returns to the e-mail tab with the address filled in. The backend's
 * resetCode supplies the code the letter would carry, and the final login is checked on both the
 * profile and its drawer header.
 */
package ru.sylalio.library.view.activity.auth;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.ProfileActivity;

import static org.junit.Assert.assertEquals;

/** Restoring the password by the mailed link, in the library's own app (the only one offering it). */
@RunWith(EaptekaTestRunner.class)
public class EaptekaAuthorizationTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    @Test
    public void theMailedLinkSetsANewPasswordThatLogsIn() {
        // The region is set before the catalogue, the first activity, starts.
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        // the drawer's header opens the profile, which asks a guest to log in
        NavigationView drawer = host.start(new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class))
                .findViewById(R.id.navigation_drawer_view);
        drawer.getHeaderView(0).findViewById(R.id.header).performClick();
        host.settle();
        // shown.get(1) is the second activity started after the catalogue. It must be the profile,
        // which then forwards the guest to AuthorizationActivity.
        assertEquals(ProfileActivity.class, host.shown.get(1).getClass());
        ((ViewPager) host.front(AuthorizationActivity.class).findViewById(R.id.pager)).setCurrentItem(1);
        // Settling attaches the e-mail page before its field is typed into.
        host.settle();
        host.type(R.id.email_field, "oleg@example.com");
        // The restore button is used here and opens RestorePasswordActivity.
        host.click(R.id.restore_password_button);
        // The address typed on the sign-in tab is carried over into the restore screen.
        assertEquals("oleg@example.com", ((TextView) host.front(RestorePasswordActivity.class).findViewById(R.id.email_field)).getText().toString());
        host.click(R.id.restore_password);
        assertEquals("Письмо отправлено вам на почту", ShadowToast.getTextOfLatestToast());
        // Once the letter is sent, the restore screen closes back to sign-in.
        host.front(AuthorizationActivity.class);

        // the link from the letter, as the system resolves it
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("eapteka://email=oleg@example.com&code=" + backend.backend().resetCode("oleg@example.com")));
        // resolveActivity matches the link's scheme against the app's intent filters. Starting the
        // resolved component makes the test follow the same matching the system uses, rather than
        // naming an activity itself.
        ActivityInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo;
        host.start(link.setComponent(new ComponentName(target.packageName, target.name)));
        // The link opens RestorePasswordActivity again, this time to take the new password twice.
        host.front(RestorePasswordActivity.class);
        host.type(R.id.password, "newpass1");
        host.type(R.id.password2, "newpass1");
        host.click(R.id.restore_password);
        assertEquals("Пароль успешно изменен", ShadowToast.getTextOfLatestToast());

        // the e-mail tab, filled in with the address of the link
        AuthorizationActivity authorization = host.front(AuthorizationActivity.class);
        // After the change the sign-in screen opens on page 1, the e-mail tab.
        assertEquals(1, ((ViewPager) authorization.findViewById(R.id.pager)).getCurrentItem());
        assertEquals("oleg@example.com", ((TextView) authorization.findViewById(R.id.email_field)).getText().toString());
        host.type(R.id.password, "newpass1");
        host.click(R.id.login);
        ProfileActivity profile = host.front(ProfileActivity.class);
        assertEquals("Олег Петров", ((TextView) profile.findViewById(R.id.name)).getText().toString());
        NavigationView profileDrawer = profile.findViewById(R.id.navigation_drawer_view);
        // The drawer header also shows the signed-in name, so the login reached the header as well
        // as the profile body.
        assertEquals("Олег Петров", ((TextView) profileDrawer.getHeaderView(0).findViewById(R.id.user_name)).getText().toString());
    }
}
