/*
 * Turns free-text address input into city and street suggestions and keeps a short search history.
 * Suggestions and history entries are both rebuilt in one shared in-memory Realm, which each of
 * those methods clears before refilling, so only the latest search or history listing is held
 * there. Matching reads cities and streets from the persistent client, and history text is saved
 * to preferences after a debounce delay, posted back to the thread that built the interactor.
 * Stored user addresses are passed straight through to the client.
 */
package ru.sylalio.library.interactor.address;

import android.os.Handler;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CityRealm;
import ru.sylalio.library.model.realm_classes.StreetRealm;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;
import ru.sylalio.library.utils.FetchAddressUtils;
import ru.sylalio.library.utils.LangUtils;

public class AddressInteractorImpl extends AddressInteractor {

    private static AddressInteractorImpl instance;

    /**
     * Named "inMemory.realm" and never written to disk; it is static so all callers share one
     * scratch store.
     */
    private static Realm realmInMemory;

    /**
     * Caps how many matching streets are expanded into suggestions.
     */
    private final int REQUEST_TRESHOLD = 20;
    /**
     * Maximum number of entries kept in the saved history, counting the newest request.
     */
    private final int HISTORY_TRESHOLD = 20;
    /**
     * Milliseconds the request must stay unchanged before it is saved to history.
     */
    private final int ADD_TO_HISTORY_DELAY = 5000;

    private Client client;
    Preferences preferences;
    Handler handler;

    private Timer timer;


    private AddressInteractorImpl() {
        this.client = RealmClientFactory.getRealmClient();
        preferences = PreferencesFactory.getDefaultPreferences();
        // Bound to the looper of the constructing thread; history writes are posted here from the
        // timer thread.
        handler = new Handler();
        timer = new Timer();
        RealmConfiguration memoryConfig = new RealmConfiguration.Builder()
                .name("inMemory.realm")
                .inMemory()
                .build();
        realmInMemory = Realm.getInstance(memoryConfig);
    }

    /**
     * Lazily creates the single instance on first call; the constructor opens the in-memory Realm,
     * so the first call must come from a thread with a looper for the Handler.
     */
    public static AddressInteractorImpl getInstance() {
        if (instance == null)
            instance = new AddressInteractorImpl();
        return instance;
    }

    @Override
    public RealmResults<AddressRealm> findAddress(String request) {
        try {
            // Drops a transaction left open by an earlier failed call; with none open this throws
            // and is ignored.
            realmInMemory.cancelTransaction();
        } catch (Exception ignored) {
        }
        realmInMemory.beginTransaction();
        realmInMemory.deleteAll();

        RealmResults<CityRealm> cities = client.getCities();
        RealmResults<StreetRealm> streets = client.getStreets();
        // Splits the request into a city part, a street part and a building, using the known
        // cities and streets.
        AddressRealm addressRealm = LangUtils.splitRequestToCityAndStreet(request, cities, streets);
        if (addressRealm.getStreetName().length() > 0) {
            RealmResults<StreetRealm> streetsFiltered = streets.where().contains("name_l", addressRealm.getStreetName())
                    .findAll();
            // For example 35 matching streets give 20 iterations, 7 matching streets give 7.
            int amount_of_streets = streetsFiltered.size() > REQUEST_TRESHOLD ? REQUEST_TRESHOLD : streetsFiltered.size();
            for (int i = 0; i < amount_of_streets; i++) {
                StreetRealm street = streetsFiltered.get(i);
                RealmResults<CityRealm> citiesFiltered = cities.where().equalTo("streets.name", street.getName()).findAll();
                if (citiesFiltered.size() == 0) {
                    // The loop stops at the first street with no city, so later matching streets
                    // are not considered.
                    break;
                }
                for (CityRealm city : citiesFiltered) {
                    // A city whose name equals the street name is skipped, which avoids a street
                    // match that is really the city itself.
                    if (!city.getName().equals(street.getName())) {
                        AddressRealm newAddress = new AddressRealm();
                        newAddress.setId(getNextKey());
                        newAddress.setCityId(city.getId());
                        newAddress.setCityName(city.getName());
                        newAddress.setStreetId(street.getId());
                        newAddress.setStreetName(street.getName());
                        newAddress.setBuilding(addressRealm.getBuilding());
                        newAddress = FetchAddressUtils.getBlockAndConstruction(newAddress);

                        // copyToRealmOrUpdate with the fresh id from getNextKey stores each
                        // combination as a new row.
                        realmInMemory.copyToRealmOrUpdate(newAddress);
                    }
                }
            }
        }
        realmInMemory.commitTransaction();

        realmInMemory.beginTransaction();
        // Holds the street-based suggestions from the first transaction and decides which
        // city-only entries follow.
        RealmResults<AddressRealm> currentAddress = realmInMemory.where(AddressRealm.class).findAll();

        if (addressRealm.getCityName().length() > 0) {
            // Capitalizes the first letter so both typed and capitalized forms match, for example
            // "мос" searches "Мос" and "мос".
            String city_name = addressRealm.getCityName().substring(0, 1).toUpperCase() + addressRealm.getCityName().substring(1);
            RealmResults<CityRealm> citiesFiltered = cities.where().contains("name", city_name).or().contains("name", addressRealm.getCityName()).findAll();
            for (CityRealm city : citiesFiltered) {
                AddressRealm newAddress = new AddressRealm();
                newAddress.setId(getNextKey());
                newAddress.setCityId(city.getId());
                newAddress.setCityName(city.getName());
                newAddress.setBuilding(addressRealm.getBuilding());
                newAddress = FetchAddressUtils.getBlockAndConstruction(newAddress);
                // With no street suggestions the city is added directly; otherwise only cities
                // other than the first suggestion's city, and not the one excluded by name, are
                // added.
                if (currentAddress.size() == 0)
                    realmInMemory.copyToRealmOrUpdate(newAddress);
                else if (currentAddress.size() > 0 &&
                        currentAddress.get(0).getCityId() != newAddress.getCityId() &&
                        !("Москва А101".equals(city.getName()))) {
                    realmInMemory.copyToRealmOrUpdate(newAddress);
                }
            }
        }
        realmInMemory.commitTransaction();

        return realmInMemory.where(AddressRealm.class).findAll();
    }

    /**
     * Returns the current largest id plus one, so ids in the in-memory store run 0, 1, 2 and
     * onward.
     */
    private int getNextKey() {
        int nextId;
        try {
            // max() yields null on an empty table, so the first key is 0
            Number currentIdNum = realmInMemory.where(AddressRealm.class).max("id");
            nextId = currentIdNum.intValue() + 1;
        } catch (Exception e) {
            return 0;
        }
        return nextId;
    }

    @Override
    public void addToSearchHistoryAfterDelay(String request) {
        // Cancelling the old timer discards its pending task, so only the last request in a burst
        // of calls is saved; calls at 0, 1 and 2 seconds save just the third request, at 7
        // seconds.
        timer.cancel();
        timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (handler != null && preferences != null)
                    handler.post(() -> addToSearchHistory(request));
            }
        };
        timer.schedule(task, ADD_TO_HISTORY_DELAY);
    }

    /**
     * Rebuilds the list with the new request first followed by older entries, keeping at most
     * HISTORY_TRESHOLD in total.
     */
    final void addToSearchHistory(String request) {
        RealmResults<AddressRealm> addresses = getSearchHistory();
        ArrayList<String> nameList = new ArrayList<>();
        nameList.add(request);
        // With 25 saved entries this takes 19, giving 20 with the new one; with 5 saved it takes
        // all 5, giving 6.
        int amount_of_addresses = addresses.size() < HISTORY_TRESHOLD ? addresses.size() : HISTORY_TRESHOLD - 1;
        for (int i = 1; i <= amount_of_addresses; i++) {
            nameList.add(addresses.get(i - 1).getCityName());
        }
        if (preferences != null)
            preferences.setSearchHistory(nameList);
    }

    @Override
    public RealmResults<AddressRealm> getSearchHistory() {
        try {
            realmInMemory.cancelTransaction();
        } catch (Exception ignored) {
        }
        // Wipes the same store findAddress fills, so earlier search suggestions are cleared by
        // this call.
        realmInMemory.beginTransaction();
        realmInMemory.deleteAll();

        for (String address : preferences.getSearchHistory()) {
            AddressRealm addressRealm = new AddressRealm();
            addressRealm.setId(getNextKey());
            // History entries hold only text, stored in the city name field with no ids or street.
            addressRealm.setCityName(address);

            realmInMemory.copyToRealmOrUpdate(addressRealm);
        }

        realmInMemory.commitTransaction();
        return realmInMemory.where(AddressRealm.class).findAll();
    }

    @Override
    public AddressRealm getAdressById(int addressId) {
        // This and the remaining address methods delegate to the persistent Realm client without
        // further logic.
        return client.getAdressById(addressId);
    }


    @Override
    public void clearSearchHistory() {
        // Saves an empty list, so later getSearchHistory calls return no entries.
        preferences.setSearchHistory(new ArrayList<>());
    }

    @Override
    public RealmResults<AddressRealm> getSortedUserAdresses() {
        return client.getSortedUserAddresses();
    }

    @Override
    public void setUserAddress(AddressRealm userAddress) {
        client.setUserAddress(userAddress);
    }

    @Override
    public void deleteAddress(AddressRealm realm) {
        client.deleteAddress(realm);
    }

    @Override
    public void clearAddresses() {
        client.clearAddresses();
    }
}
