/*
 * Tests the message inbox. After signing in and loading the first page, as the login would, the
 * drawer's messages item shows the unread count. The inbox pages through 24 messages, 20 at a
 * time, and leaving it hides the badge. The second test drives LoadMessagesService as a finished
 * order would, calling host.settle against real time until the messages arrive. It then wakes the
 * service's later waits so the service stops. Both read the Realm and the default preferences that
 * the app writes.
 */
package ru.sylalio.library.view.activity;

import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import io.realm.Realm;
import ru.sylalio.library.AppHost;
import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.EaptekaTestRunner;
import ru.sylalio.library.R;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.interactor.messages.MessagesInteractorImpl;
import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.service.LoadMessagesService;
import ru.sylalio.library.view.adapter.PaginationMessagesRecyclerAdapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The message inbox of the library's own app: the drawer's unread badge, pages of messages, reading them. */
@RunWith(EaptekaTestRunner.class)
public class MessagesListTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final AppHost host = new AppHost();

    /**
     * Reads the item from the drawer of whatever screen is in front, so it follows the screen
     * after each navigation.
     */
    private MenuItem messagesItem() {
        return ((NavigationView) host.front().findViewById(R.id.navigation_drawer_view)).getMenu().findItem(R.id.nav_messages);
    }

    @Test
    public void theInboxPagesThroughTheMessagesAndReadingThemClearsTheBadge() {
        TestAccounts.signIn("anna@example.com", "secret1");
        // Loads the page at offset 0, passing null for the callback; the badge's count comes from
        // this load.
        MessagesInteractorImpl.getInstance().getMessagesWithOffset(0, null); // as the login does
        host.start(new Intent(RuntimeEnvironment.getApplication(), CatalogActivity.class));
        // Waits until the item is visible before reading its badge.
        host.waitFor(() -> messagesItem().isVisible());
        TextView badge = messagesItem().getActionView().findViewById(R.id.count);
        assertEquals("24", badge.getText().toString()); // 23 for everybody, 1 of Anna's

        ((CatalogActivity) host.front()).onNavigationItemSelected(messagesItem());
        host.settle();
        RecyclerView list = host.front(MessagesListActivity.class).findViewById(R.id.address_recycler);
        PaginationMessagesRecyclerAdapter adapter = (PaginationMessagesRecyclerAdapter) list.getAdapter();
        // The first page of 20 messages, plus one footer row while more remain.
        assertEquals(21, adapter.getItemCount()); // a page of 20 and the loading footer
        assertEquals("Заказ №50002 ждёт вас в пункте самовывоза.", adapter.getItem(0).getText());
        // sent three days ago to the minute: the server's times are Moscow's, as the app reads them
        assertEquals(System.currentTimeMillis() - 3 * 86_400_000L, adapter.getItem(0).getDate().getTime(), 60_000);

        // Scrolling to the footer at position 20 asks for the next page. 20 + 4 = 24 rows, with no
        // footer once all messages are loaded.
        list.scrollToPosition(20);
        host.settle();
        assertEquals(24, adapter.getItemCount());
        assertEquals("Новые поступления витаминов группы B.", adapter.getItem(23).getText());
        // The stored message count becomes 24 as well.
        assertEquals(24, PreferencesFactory.getDefaultPreferences().getMessagesCount());

        host.back();
        // Once the messages have been read, the badge is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, messagesItem().getActionView().findViewById(R.id.count).getVisibility());
    }

    @Test
    public void afterAnOrderTheServiceReloadsTheMessagesAMinuteLater() {
        TestAccounts.signIn("anna@example.com", "secret1");
        // as the thank-you page starts it; its delays are real sleeps on its own thread
        LoadMessagesService service = Robolectric.buildService(LoadMessagesService.class).create().startCommand(0, 1).get();
        // A Realm instance on this thread, used only to count the saved messages.
        Realm realm = Realm.getDefaultInstance();
        host.settle();
        // Right after start nothing is saved yet; the first load comes after the service's delay.
        assertEquals(0, realm.where(MessageRealm.class).count());
        // Settles until 20 messages are stored or 75 s of real time have passed, which covers a
        // first load one minute after start.
        long deadline = System.currentTimeMillis() + 75_000;
        while (realm.where(MessageRealm.class).count() < 20 && System.currentTimeMillis() < deadline) host.settle();
        assertEquals(20, realm.where(MessageRealm.class).count());
        // The unread count is the full 24 the server reports, although only the first 20 messages
        // are stored.
        assertEquals(24, MessagesInteractorImpl.getInstance().getUnreadMessagesCount());

        // the later polls (6 and 11 minutes on) are not waited for: their waits are woken, and the service stops
        host.waitFor(() -> AppTestRunner.wakeMessagePollers() && shadowOf(service).isStoppedBySelf());
    }
}
