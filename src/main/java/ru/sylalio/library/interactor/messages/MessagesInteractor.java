/*
 * Contract for messages: offset-based fetching delivered via callback, caching parsed JSON into
 * Realm, local and unread counts, marking all read, and clearing.
 */
package ru.sylalio.library.interactor.messages;

import io.realm.RealmResults;

import ru.sylalio.library.model.realm_classes.messages.MessageRealm;

public abstract class MessagesInteractor {

    public abstract void getMessagesWithOffset(int offset, final OnMessagesReceived l);

    public abstract RealmResults<MessageRealm> cacheMessagesFromJson(String json);

    public abstract int getLocalMessagesCount();

    public abstract int getUnreadMessagesCount();

    public abstract void setAllMessagesAsRead();

    public abstract void clearMessages();
}
