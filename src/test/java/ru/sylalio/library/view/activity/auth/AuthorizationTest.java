/*
 * Drives the sign-in screens end to end through AppHost, which starts activities, types into
 * fields, clicks and settles pending work, while BackendRule's backend records what the server
 * side sent. Most tests start on the profile and open the sign-in pager on the phone tab (page 0)
 * or the e-mail tab (page 1); the SMS test starts on the code screen itself. Each test checks both
 * what the screens show and what AuthPreferencesClient stored. The region code is set in setUp,
 * before any activity starts.
 */
package ru.sylalio.library.view.activity.auth;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.R;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.provider.preferences.AuthPreferencesClient;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.ProfileActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Logging in by phone and by e-mail, and registering, in the pilulj app. */
@RunWith(AppTestRunner.class)
public class AuthorizationTest {
    /**
     * JUnit builds a new test instance, and so a new rule, for every test method. backend() lets
     * assertions read server-side state, such as the SMS code sent to a number or the user a push
     * token belongs to.
     */
    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * A call like host.front(X.class) whose result is ignored serves as a check that X is the
     * activity now in front.
     */
    private final AppHost host = new AppHost();

    @Before
    public void setUp() {
        // This runs before any activity launches, so every screen starts with the region already
        // chosen.
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
    }

    /** The profile's "Войти", the tab of the given page. */
    private void openAuthorization(int page) {
        host.start(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class));
        // For a guest the profile's button leads to AuthorizationActivity. The pager is switched
        // only after that activity is in front.
        host.click(R.id.login_logout_button);
        ((ViewPager) host.front(AuthorizationActivity.class).findViewById(R.id.pager)).setCurrentItem(page);
        // Settling lets the selected page attach its views, so the ids typed into next resolve to
        // that tab's fields.
        host.settle();
    }

    @Test
    public void phoneLoginWithTheSmsCodeSavesTheUserSendsThePushTokenAndOpensTheProfile() {
        // Page 0 is the phone tab, as the R.id.phone field typed into next shows.
        openAuthorization(0);
        host.type(R.id.phone, "8 (900) 111-22-33"); // the same number as +7 (900) 111-22-33
        // Requesting a code must open ConfirmSMSCodeActivity; the next line only checks that.
        host.click(R.id.get_code_button);
        host.front(ConfirmSMSCodeActivity.class);

        // the fourth digit submits the code
        host.type(R.id.code, backend.backend().smsCode("79001112233"));
        // Settling lets the login request and the return to the profile finish before the
        // assertions run.
        host.settle();

        ProfileActivity profile = host.front(ProfileActivity.class);
        // The profile is reopened with the "just_logged" marker, so it can tell a fresh login from
        // a normal visit.
        assertEquals("just_logged", profile.getIntent().getStringExtra("extra_logged"));
        User user = AuthPreferencesClient.getInstance().getUser();
        assertTrue(AuthPreferencesClient.getInstance().isUserAuthorized());
        // The id the backend bound to this device's Firebase token must equal the saved user's id,
        // so the token was sent after the login. The cast unboxes that id.
        assertEquals(user.getId(), (int) backend.backend().pushTokenUser(FirebaseInstanceId.getInstance().getToken()));
        // The typed "8 (900) …" form comes back normalised to the "+7 (900) …" form.
        assertEquals("+7 (900) 111-22-33", host.text(R.id.name));
        assertEquals("Выйти", host.text(R.id.login_logout_button));
    }

    @Test
    public void aWrongSmsCodeShowsTheErrorAndAnotherCodeWaitsForTheCountdown() {
        // The assertion below needs host.start to have advanced this clock by at least 60 000 ms,
        // that is, to have run the resend countdown down to its last second.
        long opened = SystemClock.uptimeMillis();
        // The screen is started directly with the phone extra, skipping the request step.
        ConfirmSMSCodeActivity screen = (ConfirmSMSCodeActivity) host.start(
                new Intent(RuntimeEnvironment.getApplication(), ConfirmSMSCodeActivity.class)
                        .putExtra(ConfirmSMSCodeActivity.PARAM_PHONE_NUMBER, "+7 (900) 111-22-33"));
        // another code only after the minute counted down to 1 s
        assertTrue(SystemClock.uptimeMillis() - opened >= 60_000);
        View resend = screen.findViewById(R.id.send_another_code);
        View countdown = screen.findViewById(R.id.countdown_label);
        assertEquals(View.VISIBLE, resend.getVisibility());
        assertEquals("Отправить код повторно можно через 1 c", host.text(R.id.countdown_label));

        // An empty code is rejected with an inline message, without any request being sent.
        screen.confirmCodeClick(null);
        assertEquals("Введите код подтверждения", host.text(R.id.error_message));

        String code = backend.backend().smsCode("79001112233");
        // The typed code is sure to differ from the real one: if the backend's code is "0000",
        // "1111" is typed, otherwise "0000".
        host.type(R.id.code, code.equals("0000") ? "1111" : "0000");
        host.settle();
        // A wrong code is reported in a toast, the screen stays open and no user is stored.
        assertEquals("Неверный код подтверждения", ShadowToast.getTextOfLatestToast());
        host.front(ConfirmSMSCodeActivity.class);
        assertFalse(AuthPreferencesClient.getInstance().isUserAuthorized());

        // Asking again hides the resend link with INVISIBLE, which keeps its space in the layout,
        // and shows the countdown again.
        screen.sendAnotherCodeClick(resend);
        assertEquals(View.INVISIBLE, resend.getVisibility());
        assertEquals(View.VISIBLE, countdown.getVisibility());
    }

    @Test
    public void emailLoginShowsTheServersMessageForAWrongPasswordThenOpensTheProfile() {
        // Page 1 is the e-mail tab.
        openAuthorization(1);
        // the pilulj app offers no password restore
        assertEquals(View.GONE, host.front().findViewById(R.id.restore_password_button).getVisibility());
        host.type(R.id.email_field, "anna@example.com");
        host.type(R.id.password, "secret2");
        host.click(R.id.login);
        // The server's rejection comes back as a toast, and the sign-in screen stays in front.
        assertEquals("Неверный e-mail или пароль", ShadowToast.getTextOfLatestToast());
        host.front(AuthorizationActivity.class);

        // Only the password is retyped; the e-mail field keeps its earlier value.
        host.type(R.id.password, "secret1");
        host.click(R.id.login);
        host.front(ProfileActivity.class);
        assertEquals("Анна Смирнова", host.text(R.id.name));
        // texts gathers the screen's strings. The order number shows that the profile loaded this
        // account's order data.
        assertTrue(AppHost.texts(host.front()).contains("Заказ №50002"));
    }

    @Test
    public void registrationIsValidatedThenRegistersAndLogsIn() {
        openAuthorization(1);
        // The register button sits on the e-mail tab and opens RegisterActivity.
        host.click(R.id.register_button);
        host.front(RegisterActivity.class);
        host.type(R.id.name, "Мария Орлова");
        host.type(R.id.phone, "+7 (901) 555-44-33");
        host.type(R.id.email_field, "anna@example.com");
        host.type(R.id.password, "secret9");
        host.type(R.id.password2, "secret8");
        host.click(R.id.register_or_update);
        // A password mismatch is caught on the device and shown in the inline label, not as a
        // toast.
        assertEquals("Пароли не совпадают", host.text(R.id.error_message));

        host.type(R.id.password2, "secret9");
        host.click(R.id.register_or_update);
        // Once the passwords match, the request reaches the server, which refuses an e-mail that
        // is already registered.
        assertEquals("Пользователь с таким e-mail уже зарегистрирован", ShadowToast.getTextOfLatestToast());

        host.type(R.id.email_field, "maria@example.com");
        host.click(R.id.register_or_update);
        host.front(ProfileActivity.class);
        assertEquals("Мария Орлова", host.text(R.id.name));
        // The stored user carries the changed e-mail, so the retry sent the new address.
        assertEquals("maria@example.com", AuthPreferencesClient.getInstance().getUser().getEmail());
        assertTrue(AuthPreferencesClient.getInstance().isUserAuthorized());
    }
}
