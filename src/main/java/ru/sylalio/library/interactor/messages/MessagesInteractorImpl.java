package ru.sylalio.library.interactor.messages;

import android.os.Handler;

import io.realm.RealmResults;

import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.provider.api.OnServerResponseListener;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.ParsingUtils;

public class MessagesInteractorImpl extends MessagesInteractor {

    private static MessagesInteractorImpl instance;

    public static MessagesInteractorImpl getInstance() {
        if (instance == null) {
            instance = new MessagesInteractorImpl();
        }

        return instance;
    }

    private ServerAPI serverAPI;
    private Client client;
    private Handler handler;
    private SessionPreferences sp;
    private Preferences preferences;

    private OnMessagesReceived l;

    private static final int MESSAGES_COUNT = 20;

    /**
     * new Handler() binds to the looper of the constructing thread, so the first getInstance call
     * must happen on a thread with a looper.
     */
    private MessagesInteractorImpl() {
        serverAPI = ServerAPIFactory.getDefaultServerAPIClient();
        client = RealmClientFactory.getRealmClient();
        handler = new Handler();
        sp = SessionPreferences.getInstance();
        preferences = PreferencesFactory.getDefaultPreferences();
    }

    @Override
    public void getMessagesWithOffset(int offset,
                                      OnMessagesReceived l) {

        this.l = l;

        // Offset 0 always refreshes from the server. A later page is fetched only when the server
        // total differs from the locally cached count; otherwise the whole local sorted list is
        // resent.
        if (offset == 0 || sp.serverMessagesCount != getLocalMessagesCount()) {
            cacheServerMessagesWithOffset(offset);
        } else {
            sendOnMessagesReceived(client.getSortedMessages());
        }
    }

    public void cacheServerMessagesWithOffset(final int offset) {

        // Pages are MESSAGES_COUNT (20) messages long.
        serverAPI.getMessageHistory("", offset, MESSAGES_COUNT,
            new OnServerResponseListener() {
                @Override
                public void onResponse(String json) {

                    // Must be parsed before the comparison below, which uses the new server total.
                    sp.serverMessagesCount = ParsingUtils.parseMessageCount(json);

                    if (offset == 0) {
                        // The local cache is cleared on a first-page reply only when the server
                        // reports more messages than were marked read.
                        if (preferences.getMessagesCount() < sp.serverMessagesCount) {
                            clearMessages();
                        }
                    }

                    sendOnMessagesReceived(cacheMessagesFromJson(json));
                }

                // On failure the listener is never called.
                @Override
                public void onFailure(String error) {

                }
            }
        );
    }

    @Override
    public RealmResults<MessageRealm> cacheMessagesFromJson(String json) {
        
        RealmResults<MessageRealm> results =
                client.cacheMessagesFromJson(json);
        sp.serverMessagesCount = ParsingUtils.parseMessageCount(json);
        client.updateBadges();
        return results;
    }

    @Override
    public int getLocalMessagesCount() {
        return client.getSortedMessages().size();
    }

    @Override
    public int getUnreadMessagesCount() {
        // Never negative. Example: server 25, read 20 gives 5; read 30 gives 0.
        return preferences.getMessagesCount() < sp.serverMessagesCount ?
                sp.serverMessagesCount - preferences.getMessagesCount() : 0;
    }

    @Override
    public void setAllMessagesAsRead() {
        // The stored read count only grows.
        if (sp.serverMessagesCount > preferences.getMessagesCount()) {
            preferences.setMessagesCount(sp.serverMessagesCount);
        }
    }

    @Override
    public void clearMessages() {
        client.clearMessages();
    }

    private void sendOnMessagesReceived(final RealmResults<MessageRealm> results) {
        if (l != null) {
            // Results are delivered on the handler's looper thread, not the network callback
            // thread.
            handler.post(() -> l.onMessagesReceived(results));
        }
    }
}
