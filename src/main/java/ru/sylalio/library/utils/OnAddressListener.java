/*
 * Callback receiving either an error message or the fetched address.
 */
package ru.sylalio.library.utils;

import ru.sylalio.library.model.realm_classes.AddressRealm;

public interface OnAddressListener{
    void onFailure(String error);

    void onAddressFetches(AddressRealm mCurrentAddress);
}
