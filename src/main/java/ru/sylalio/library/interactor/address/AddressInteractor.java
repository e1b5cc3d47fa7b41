/*
 * Abstract contract for address lookup: free-text search, a delayed search history, and the user's
 * stored addresses, with results returned as Realm query results of AddressRealm.
 */
package ru.sylalio.library.interactor.address;

import io.realm.RealmResults;

import ru.sylalio.library.model.realm_classes.AddressRealm;

public abstract class AddressInteractor {

    abstract public RealmResults<AddressRealm> findAddress(String text);

    /**
     * Implementations may save the entry later instead of at once.
     */
    abstract public void addToSearchHistoryAfterDelay(String text);

    abstract public RealmResults<AddressRealm> getSearchHistory();

    abstract public void clearSearchHistory();

    abstract public RealmResults<AddressRealm> getSortedUserAdresses();

    abstract public AddressRealm getAdressById(int addressId);

    abstract public void deleteAddress(AddressRealm realm);

    abstract public void clearAddresses();

    abstract public void setUserAddress(AddressRealm userAddress);
}
