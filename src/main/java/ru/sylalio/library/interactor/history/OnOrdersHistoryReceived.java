package ru.sylalio.library.interactor.history;

import io.realm.RealmResults;

import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;

/**
 * Interface, used as a callback for receiving orders history from {@link HistoryInteractor}
 */
public interface OnOrdersHistoryReceived {

    /**
     * Callback, called when {@link HistoryInteractor} has received the orders history
     *
     * @param ordersHistory the orders history items
     */
    void onOrdersReceived(RealmResults<OrderHistoryRealm> ordersHistory);

}
