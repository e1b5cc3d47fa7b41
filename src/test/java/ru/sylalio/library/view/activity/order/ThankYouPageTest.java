/*
 * Signs a customer in through the email fragment, then either places a pickup order directly
 * through the server API or uses an existing order number, and opens the thank-you page with it.
 * The first test checks what opening the page does: the local and server carts, the last service
 * started, the order and its message in Realm, and the rate dialog's yes button with its
 * preference. The second test follows the rate dialog's no button to the feedback screen. signIn
 * comes first in both tests because every later step needs the signed-in session.
 */
package ru.sylalio.library.view.activity.order;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import io.realm.Realm;
import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.service.LoadMessagesService;
import ru.sylalio.library.utils.OrderManager;
import ru.sylalio.library.view.activity.ProductActivity;
import ru.sylalio.library.view.activity.StartActivityTest;
import ru.sylalio.library.view.activity.auth.AuthorizationActivity;
import ru.sylalio.library.view.activity.contact.FeedbackActivity;
import ru.sylalio.library.view.fragment.EmailAuthorizationFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thank-you page of the library's own app for a signed-in customer: the cart cleared, the order
 * in the history, the messages polled, and (with two orders or more) the rate dialog.
 */
@RunWith(EaptekaTestRunner.class)
public class ThankYouPageTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clearsTheCartKeepsTheOrderAndSendsTheRatingToTheStore() {
        signIn();
        host.start(new Intent(app, ProductActivity.class).putExtra("extra_product", 1009));
        host.click(R.id.add_to_cart_button);
        int order = placePickupOrder();

        Activity thanks = host.start(new Intent(app, ThankYouPageActivity.class).putExtra("extra_order", order));
        // texts gathers the strings shown on the page, and one of them must be the order-number
        // label followed by the number.
        assertTrue(AppHost.texts(thanks).contains("Номер заказа: " + order));
        assertEquals(0, CartInteractorImpl.getInstance().getCart().size());
        // serverCartSize, from StartActivityTest, asks the backend itself, so this checks that the
        // server cart was emptied and not only the local one.
        assertEquals(0, StartActivityTest.serverCartSize());
        // host.services records the services started, in order, and the last one must be the
        // message loader.
        assertEquals(LoadMessagesService.class.getName(), host.services.get(host.services.size() - 1).getComponent().getClassName());
        // The history updates after the page opens, so waitFor polls until the order appears with
        // the status "Принят".
        host.waitFor(() -> CourierOrderTest.history(order) != null && "Принят".equals(CourierOrderTest.history(order).getStatus()));
        // the order's message, made now: the server's times are Moscow's, as the app reads them
        MessagesInteractorImpl.getInstance().getMessagesWithOffset(0, null); // as the service's poll does
        // The fetch above stores messages in Realm later, so waitFor polls until a message whose
        // text starts with "Заказ №" and this order number exists.
        host.waitFor(() -> Realm.getDefaultInstance().where(MessageRealm.class).beginsWith("text", "Заказ №" + order).findFirst() != null);
        // The message time must lie within 60000 ms of now. A timestamp read in the wrong time
        // zone would be hours off and fail this check.
        assertEquals(System.currentTimeMillis(), Realm.getDefaultInstance().where(MessageRealm.class)
                .beginsWith("text", "Заказ №" + order).findFirst().getDate().getTime(), 60_000);

        // This account's order count brings up the rate dialog on the page, and getLatestDialog
        // returns it.
        Dialog rate = ShadowDialog.getLatestDialog();
        rate.findViewById(R.id.btn_yes).performClick();
        // peekNextStartedActivity leaves the intent in the queue; its data must be the store page
        // carrying the app's package id.
        assertEquals("market://details?id=ru.sylalio.eapteka", shadowOf(app).peekNextStartedActivity().getDataString());
        // Accepting the dialog sets dont_show_again in the app_rater preferences.
        assertTrue(app.getSharedPreferences("app_rater", 0).getBoolean("dont_show_again", false));
    }

    @Test
    public void theRateDialogLeadsToFeedback() {
        signIn();
        // No order is placed in this test: it opens the page for an order the backend already
        // holds for this account.
        host.start(new Intent(app, ThankYouPageActivity.class).putExtra("extra_order", 50002));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_no).performClick();
        host.settle();
        host.front(FeedbackActivity.class);
    }

    private void signIn() {
        TestAccounts.firstStart(host);
        AuthorizationActivity auth = (AuthorizationActivity) host.start(new Intent(app, AuthorizationActivity.class)
                .putExtra("param_email", "anna@example.com"));
        View login = CourierOrderTest.fragmentView(auth, EmailAuthorizationFragment.class);
        ((EditText) login.findViewById(R.id.email_field)).setText("anna@example.com");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        // settle() lets the login request finish, so later requests run as the signed-in customer.
        login.findViewById(R.id.login).performClick();
        host.settle();
    }

    /** The order as the pickup form sends it, for the first point. */
    private int placePickupOrder() {
        // These three settings put in place the choices the pickup form makes: pickup shipping,
        // the first stored point and a contact phone. They must be set before getOrderDetails
        // builds the request below.
        SessionPreferences.getInstance().shipping_id = "smacs:pickup";
        SessionPreferences.getInstance().confirmedSelfDeliveryPoint = RealmClientFactory.getRealmClient().getSelfdeliveryPoints().first();
        PreferencesFactory.getDefaultPreferences().setContactPhone("+7 900 123-45-67");
        // answer hands the API call a listener l and returns what that listener receives as a
        // string. The string is JSON whose "id" field is the new order's number.
        String order = BackendRule.answer(l -> ServerAPIFactory.getDefaultServerAPIClient().makeOrder(OrderManager.getOrderDetails(app), l));
        return new JsonParser().parse(order).getAsJsonObject().get("id").getAsInt();
    }
}
