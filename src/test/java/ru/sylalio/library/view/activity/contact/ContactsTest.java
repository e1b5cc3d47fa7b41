/*
 * Each test starts from openContacts, which selects the drawer's contacts item in the catalogue.
 * Under EaptekaTestRunner this lands on ContactsActivity, whereas FeedbackByEmailTest's runner
 * sends an e-mail instead. Tests call the screens' click handlers directly with null views, and
 * read the intents Robolectric recorded, the validation toasts, and the backend's feedback() list.
 * The sending tests wait until contacts is in front again, because the request finishes after the
 * click returns.
 */
package ru.sylalio.library.view.activity.contact;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.design.widget.NavigationView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.view.activity.CatalogActivity;
import ru.sylalio.library.view.activity.order.ChooseCallTimeActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Contacts, call back and feedback in the library's own app, reached from the drawer. */
@RunWith(EaptekaTestRunner.class)
public class ContactsTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    /**
     * The same Application is passed to shadowOf to read the intents the screens started.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set in openContacts before every test.
     */
    private ContactsActivity contacts;

    @Before
    public void openContacts() {
        // The support phone asserted in the first test is the one shown for this region code.
        PreferencesFactory.getDefaultPreferences().setRegionCode(618);
        NavigationView drawer = host.start(new Intent(app, CatalogActivity.class)).findViewById(R.id.navigation_drawer_view);
        ((CatalogActivity) host.front()).onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_contacts_or_piluli_send_email));
        // Settling lets ContactsActivity start so front can return it.
        host.settle();
        contacts = host.front(ContactsActivity.class);
    }

    @Test
    public void theRegionsSupportPhoneDialsAndGoesToTheAddressBookAndTheSocialPagesOpen() {
        assertEquals("+7 (812) 000-00-00", ((TextView) contacts.findViewById(R.id.contact_phone)).getText().toString());
        // Handlers are called with null, so they must not read their View argument.
        contacts.phoneClick(null);
        Intent dial = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel", dial.getData().getScheme());
        // The dialled number is the shown one with spaces, brackets and dashes removed: "+7 (812)
        // 000-00-00" becomes "+78120000000".
        assertEquals("+78120000000", dial.getData().getSchemeSpecificPart());

        // The method name is spelled as declared. The contact is filled in with the same stripped
        // number and the shop name.
        contacts.addToAddresbookClick(null);
        Intent insert = shadowOf(app).getNextStartedActivity();
        assertEquals(ContactsContract.Intents.Insert.ACTION, insert.getAction());
        assertEquals("+78120000000", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
        assertEquals("ЕАПТЕКА.RU", insert.getStringExtra(ContactsContract.Intents.Insert.NAME));

        contacts.findViewById(R.id.facebook_image).performClick();
        // Each social icon starts an intent whose data is a web address; only its prefix is
        // checked.
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://www.facebook.com/"));
        contacts.findViewById(R.id.odnoklassniki_image).performClick();
        assertTrue(shadowOf(app).getNextStartedActivity().getDataString().startsWith("https://ok.ru/"));
    }

    @Test
    public void aCallBackIsOrderedForTheChosenTime() {
        contacts.callbackClick(null);
        host.settle();
        CallbackActivity callback = host.front(CallbackActivity.class);
        host.type(R.id.name, "Анна");
        host.type(R.id.phone, "+7 (912) 345-67-89");
        // A request without a chosen time is refused with a toast.
        callback.clickRequestCall(null);
        assertEquals("Выберите время", ShadowToast.getTextOfLatestToast());

        callback.choseTimeClick(null);
        host.settle();
        // timeClickedHour picks the "within an hour" option and returns to the callback form.
        host.front(ChooseCallTimeActivity.class).timeClickedHour(null);
        host.settle();
        assertEquals("В течение часа", ((TextView) host.front(CallbackActivity.class).findViewById(R.id.select_call_time)).getText().toString());
        callback.clickRequestCall(null);
        // waitFor keeps settling until the request completes and the form closes back to contacts.
        host.waitFor(() -> host.front() == contacts);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Оператор перезвонит вам в "));
        // The phone reaches the backend as digits only: "+7 (912) 345-67-89" is sent as
        // "79123456789", without the plus.
        assertEquals("79123456789", backend.backend().feedback().get(0).get("phone").getAsString());
    }

    @Test
    public void aCallBackAtAnotherTimeSendsThePickedRange() {
        contacts.callbackClick(null);
        host.settle();
        CallbackActivity callback = host.front(CallbackActivity.class);
        host.type(R.id.name, "Анна");
        // The 8-prefixed form without separators is also accepted.
        host.type(R.id.phone, "89123456789");
        callback.choseTimeClick(null);
        host.settle();
        ChooseCallTimeActivity time = host.front(ChooseCallTimeActivity.class);
        // clickAnotherTime switches to the two range pickers.
        time.clickAnotherTime(null);
        NumberPicker start = time.findViewById(R.id.pickerStart);
        NumberPicker end = time.findViewById(R.id.pickerEnd);
        end.setValue(3);
        // The start stays at index 0 and the end is moved to index 3. The expected text is built
        // from the pickers' own displayed values, so the test does not fix actual hours.
        String range = start.getDisplayedValues()[0] + " - " + end.getDisplayedValues()[3];
        time.clickYes(null);
        host.settle();
        // The chosen range is shown on the form as "start - end".
        assertEquals(range, ((TextView) callback.findViewById(R.id.select_call_time)).getText().toString());
        callback.clickRequestCall(null);
        host.waitFor(() -> host.front() == contacts);
        assertEquals("Оператор перезвонит вам в " + range, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aCallBackNeedsANameAndAPhone() {
        contacts.callbackClick(null);
        host.settle();
        CallbackActivity callback = host.front(CallbackActivity.class);
        // The name is checked first; once it is filled, a five-digit phone is rejected and focus
        // moves to the phone field.
        host.type(R.id.name, "");
        callback.clickRequestCall(null);
        assertEquals("Введите имя", ShadowToast.getTextOfLatestToast());
        host.type(R.id.name, "Анна");
        host.type(R.id.phone, "12345");
        callback.clickRequestCall(null);
        assertEquals("Некорректный номер телефона", ShadowToast.getTextOfLatestToast());
        assertTrue(callback.findViewById(R.id.phone).hasFocus());
    }

    @Test
    public void feedbackIsSentWithItsTheme() {
        contacts.feedbackClick(null);
        host.settle();
        FeedbackActivity feedback = host.front(FeedbackActivity.class);
        host.type(R.id.name, "Анна");
        host.type(R.id.email_field, "anna@example.com");
        host.type(R.id.text_field, "Спасибо\nза доставку");
        feedback.clickSend(null);
        assertEquals("Выберите тему сообщения", ShadowToast.getTextOfLatestToast());

        // choseTheme opens an AlertDialog list; clicking position 2 (id 2) picks the third theme.
        feedback.choseTheme(null);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("Доставка заказа", ((TextView) feedback.findViewById(R.id.theme)).getText().toString());
        feedback.clickSend(null);
        host.waitFor(() -> host.front() == contacts);
        assertEquals("Спасибо! Ваше сообщение отправлено", ShadowToast.getTextOfLatestToast());
        com.google.gson.JsonObject sent = backend.backend().feedback().get(0);
        assertEquals("Доставка заказа", sent.get("theme").getAsString());
        // The line break in the typed text is sent as a space: "Спасибо\nза доставку" becomes
        // "Спасибо за доставку".
        assertEquals("Спасибо за доставку", sent.get("text").getAsString());
        assertEquals("anna@example.com", sent.get("email").getAsString());
    }

    @Test
    public void feedbackShowsEveryMissingFieldAtOnce() {
        contacts.feedbackClick(null);
        host.settle();
        FeedbackActivity feedback = host.front(FeedbackActivity.class);
        host.type(R.id.name, "");
        host.type(R.id.email_field, "anna@");
        feedback.clickSend(null);
        // Every failed check is listed in one toast, one per line, in field order, including the
        // unchosen theme and the empty message.
        assertEquals("Введите имя\nНекорректный e-mail\nВыберите тему сообщения\nВведите сообщение", ShadowToast.getTextOfLatestToast());
        // Focus lands on the e-mail field, not on the empty name field above it.
        assertTrue(feedback.findViewById(R.id.email_field).hasFocus());
        // Nothing is sent while any check fails.
        assertTrue(backend.backend().feedback().isEmpty());
    }
}
