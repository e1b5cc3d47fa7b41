/*
 * Callback handing a batch of Realm message results to the caller.
 */
package ru.sylalio.library.interactor.messages;

import io.realm.RealmResults;

import ru.sylalio.library.model.realm_classes.messages.MessageRealm;

public interface OnMessagesReceived {
    void onMessagesReceived(RealmResults<MessageRealm> results);
}
