/*
 * The shadow answers only from the static places list, so a test fills that list with place()
 * before the app looks anything up. The list is shared by every Geocoder instance and stays filled
 * until something clears it. Lookups by point rank every place by distance, and lookups by name
 * filter places by words; both stop at maxResults.
 */
package ru.sylalio.library.view.activity.order;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Plays the device's geocoding service (a test shadow of android.location.Geocoder, which the app
 * creates anew for every lookup): it knows the places a test gives it and answers as the system
 * does, the nearest place for a point and the places whose address holds every word of a name.
 */
@Implements(Geocoder.class)
public class SystemGeocoder {

    /**
     * Kept static so the test and every shadow instance see the same places; insertion order is
     * also the order in which name lookups return their matches.
     */
    public static final List<Address> places = new ArrayList<>();

    /** A place as the system's geocoder describes it: one address line, its parts and its point. */
    public static Address place(String city, String street, String house, double latitude, double longitude) {
        Address address = new Address(new Locale("ru", "RU"));
        // The address line reads "street, house, city, Россия"; for example, place("Москва",
        // "улица Арбат", "25", ...) gives "улица Арбат, 25, Москва, Россия".
        address.setAddressLine(0, street + ", " + house + ", " + city + ", Россия");
        address.setCountryName("Россия");
        address.setLocality(city);
        address.setThoroughfare(street);
        address.setSubThoroughfare(house);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Implementation
    protected static boolean isPresent() {
        // Reports the service as present whatever the list holds, even when it is empty.
        return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        List<Address> result = new ArrayList<>(places);
        // The distance is Euclidean on raw degrees, which is enough to rank nearby test places.
        // Places at the same distance keep their list order, because List.sort is stable.
        result.sort(Comparator.comparingDouble(a -> Math.hypot(a.getLatitude() - latitude, a.getLongitude() - longitude)));
        // The result is capped at the list size, so with three places and maxResults 1 only the
        // nearest place comes back, and a larger maxResults returns all three.
        return result.subList(0, Math.min(maxResults, result.size()));
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        List<Address> result = new ArrayList<>();
        for (Address address : places) {
            // The searched text is the address line followed by the locality, both lower-cased
            // with the root locale.
            String text = (address.getAddressLine(0) + " " + address.getLocality()).toLowerCase(Locale.ROOT);
            boolean all = true;
            // The name is split on every run of characters that are neither letters nor digits, so
            // "Арбат, 25" becomes "арбат" and "25". Each word matches as a substring, so "25" also
            // matches "125".
            for (String word : locationName.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                all &= text.contains(word);
            }
            // Places are taken in list order until maxResults of them have matched; the remaining
            // places are still scanned but never added.
            if (all && result.size() < maxResults) result.add(address);
        }
        return result;
    }
}
