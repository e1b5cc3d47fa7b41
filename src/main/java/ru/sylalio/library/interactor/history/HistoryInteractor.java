package ru.sylalio.library.interactor.history;

import ru.sylalio.library.model.enums.From;

/**
 * Contract for reading, adding and clearing the orders history.
 */
public abstract class HistoryInteractor {

    /**
     * Get the orders history
     *
     * @param from specifies where to get data from local storage or server
     * @param l    object implementing {@link OnOrdersHistoryReceived} interface
     */
    public abstract void getOrdersHistory(From from, OnOrdersHistoryReceived l);

    /**
     * Add new item to order history
     *
     * @param id the ID of order, which represents in one order history item
     */
    public abstract void addOrderToHistory(int id);

    /**
     * Clear orders history items
     */
    public abstract void clearOrdersHistory();

}
