/*
 * Tests the support chat about an order. A signed-in user opens the first order's chat button and
 * gets a chooser whose reasons come from the remote config defaults and depend on the order's
 * delivery type and status. Picking a nested reason opens WebimChatActivity with a prefilled
 * message. The message is sent, the chat is reopened through the order's continue button, and a
 * fatal Webim error is raised, checking that messages persist and that the error fragment replaces
 * the chat.
 */
package ru.sylalio.library.view.activity.chat;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.webimapp.android.sdk.FatalErrorHandler;
import com.webimapp.android.sdk.WebimError;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import ru.sylalio.library.AppHost;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.view.activity.OrderHistoryListActivity;
import ru.sylalio.library.view.fragment.ErrorFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** Support chat about an order in the library's own app: a reason from remote config, then the Webim chat. */
@RunWith(EaptekaTestRunner.class)
public class ChatTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    /**
     * Only the RecyclerView's attached children are scanned, so the reason must be on screen. A
     * missing reason fails the test by name instead of clicking nothing.
     */
    private void clickReason(String name) {
        RecyclerView reasons = host.front().findViewById(R.id.items_recycler);
        for (int i = 0; i < reasons.getChildCount(); i++) {
            if (name.equals(((TextView) reasons.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                reasons.getChildAt(i).performClick();
                host.settle();
                return;
            }
        }
        // Reached only when no attached row's title matched.
        fail("no reason " + name);
    }

    @Test
    public void aReasonForAnOrderOpensTheChatWhereMessagesSendAndAFatalErrorShowsTheErrorScreen() {
        // A signed-in account is needed for the order history to have orders.
        TestAccounts.signIn("anna@example.com", "secret1");
        FirebaseRemoteConfig.getInstance().setDefaults(R.xml.remote_config_defaults); // as the start does
        host.start(new Intent(RuntimeEnvironment.getApplication(), OrderHistoryListActivity.class).putExtra("callFromMenu", true));
        ListView orders = host.front().findViewById(R.id.orders_list);
        orders.getChildAt(0).findViewById(R.id.chat_btn).performClick(); // order 50002, for pickup
        host.settle();

        // the pickup order's issues, by delivery type and status; the courier's cause is left out of its problem
        List<String> texts = AppHost.texts(host.front(ChatReasonChooserActivity.class));
        // The list is the failure message, so a failing run shows which reasons were offered.
        assertTrue(texts.toString(), texts.contains("Вопрос по самовывозу") && texts.contains("Другой вопрос"));
        assertFalse(texts.contains("Вопрос по доставке") || texts.contains("Отменить заказ"));
        clickReason("Проблема с полученным заказом");
        texts = AppHost.texts(host.front());
        // The problem reason opens a second level of causes.
        assertTrue(texts.contains("Не хватает товара") && texts.contains("Товар повреждён"));
        assertFalse(texts.contains("Курьер не привёз сдачу"));
        // A cause that has no further level opens the chat.
        clickReason("Товар повреждён");

        WebimChatActivity chat = host.front(WebimChatActivity.class);
        EditText field = chat.findViewById(R.id.chat_message_field);
        // The prefilled text holds the order number, its status and the chosen path joined by
        // "->", then an empty line for the user's own words.
        assertEquals("Заказ: 50002\nСтатус: Заказ в пункте самовывоза\n\nПричина обращения:\n"
                + "Проблема с полученным заказом -> Товар повреждён\n\n", field.getText().toString());
        field.append("Упаковка смята");
        host.click(R.id.chat_send_button);
        ListView messages = chat.findViewById(R.id.chat_messages);
        // One message is sent and the field is cleared. The order id is kept under
        // LAST_CHAT_ORDER_ID in the default shared preferences.
        assertEquals(1, messages.getAdapter().getCount());
        assertTrue(messages.getAdapter().getItem(0).toString().endsWith("Товар повреждён\n\nУпаковка смята"));
        assertEquals("", field.getText().toString());
        assertEquals("50002", PreferenceManager.getDefaultSharedPreferences(chat).getString(WebimChatActivity.LAST_CHAT_ORDER_ID, ""));

        // back on the order, "Продолжить прежний чат" opens the chat with what was sent before
        host.back();
        orders.getChildAt(0).findViewById(R.id.chat_btn).performClick();
        host.settle();
        // The first click reopened the chooser; this second click hits chat_btn on the chooser,
        // which is now in front, not on the order list.
        host.click(R.id.chat_btn);
        chat = host.front(WebimChatActivity.class);
        messages = chat.findViewById(R.id.chat_messages);
        // The reopened chat still holds the one message sent before.
        assertEquals(1, messages.getAdapter().getCount());
        assertTrue(messages.getAdapter().getItem(0).toString().endsWith("Упаковка смята"));

        // onError is called directly with a VISITOR_BANNED error; only its type and string are
        // supplied.
        chat.onError(new WebimError<FatalErrorHandler.FatalErrorType>() {
            @Override
            public FatalErrorHandler.FatalErrorType getErrorType() {
                return FatalErrorHandler.FatalErrorType.VISITOR_BANNED;
            }

            @Override
            public String getErrorString() {
                return "visitor_banned";
            }
        });
        host.settle();
        // The chat container now holds an ErrorFragment, whose text says access is restricted.
        assertTrue(chat.getSupportFragmentManager().findFragmentById(R.id.webimChatContainer) instanceof ErrorFragment);
        assertTrue(AppHost.texts(chat).contains("Доступ ограничен"));
    }
}
