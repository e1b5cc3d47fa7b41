/*
 * Turns a device location into an AddressRealm. fetchAddress reverse-geocodes the point with a
 * Russian-locale Geocoder and collects the first result's text into the shared addressFragments
 * list. parseAddress then runs helpers in a fixed order: strip the country, match and remove the
 * city through the Realm client, split the first remaining fragment into street and building,
 * resolve a street id among the city's streets, and split the building into building, block and
 * construction. The helpers pass data only through the static fields, so each must run after the
 * one before it. Results and failures reach the listener through a Handler post rather than a
 * direct call.
 */
package ru.sylalio.library.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.text.TextUtils;

import io.realm.Case;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CityRealm;
import ru.sylalio.library.model.realm_classes.StreetRealm;
import ru.sylalio.library.provider.realm.Client;
import ru.sylalio.library.provider.realm.RealmClientFactory;

public class FetchAddressUtils {
	/**
	 * Realm access used for city and street lookups; it is reassigned on every parseAddress call.
	 */
	private static Client client;

	/**
	 * Working list of address text pieces, rebuilt by each fetchAddress call and shrunk in place
	 * as the parse helpers remove the country and city.
	 */
	private static ArrayList<String> addressFragments;
	/**
	 * Address being assembled; parseAddress replaces it with a fresh object before any helper
	 * writes to it.
	 */
	private static AddressRealm resultAddress;

	public static void fetchAddress(Context context, Location location,
										OnAddressListener listener) {
		// Bound to the calling thread's Looper, so listener callbacks run on that thread, and the
		// calling thread therefore needs a Looper.
		Handler handler = new Handler();
		Geocoder geocoder;
		List<Address> addresses = null;
		String errorMessage = "";

		Locale russianLocale = new Locale("ru","RU");

		geocoder = new Geocoder(context, russianLocale);

		// Reverse geocoding can throw, for example IOException on network failure; the exception
		// text becomes the failure message instead of propagating.
		try {
			addresses = geocoder.getFromLocation(location.getLatitude(),
					location.getLongitude(),
					// Get just a single address.
					1);
		} catch (Exception e) {
			errorMessage = e.toString();
		}

		if (addresses == null || addresses.size() == 0) {
			if (errorMessage.isEmpty()) {
				errorMessage = "No address found";
			}
			String finalErrorMessage = errorMessage;
			handler.post(() -> listener.onFailure(finalErrorMessage));
		} else {
			Address address = addresses.get(0);
			addressFragments = new ArrayList<>();

			for (int i = 0; i < address.getMaxAddressLineIndex(); i++)
				addressFragments.add(address.getAddressLine(i));


			// When the geocoder supplies no address lines, the list is built from structured
			// fields: locality first, then thoroughfare and sub-thoroughfare joined by ", " so
			// getStreet and getBuilding can later split them at that separator; e.g. thoroughfare
			// "ул. Ленина" and number "5" give "ул. Ленина, 5".
			if(addressFragments.size() == 0 && addresses.get(0) != null) {
				addressFragments.add(addresses.get(0).getLocality());

				if(addresses.get(0).getThoroughfare() != null && addresses.get(0).getSubThoroughfare() != null) {
					addressFragments.add(addresses.get(0).getThoroughfare() + ", " + addresses.get(0).getSubThoroughfare());
				} else {
					if(addresses.get(0).getThoroughfare() != null) addressFragments.add(addresses.get(0).getThoroughfare());
					if(addresses.get(0).getSubThoroughfare() != null) addressFragments.add(addresses.get(0).getSubThoroughfare());
				}
			}

			if (addressFragments.size() == 0) {
				handler.post(() -> listener.onFailure("No address found"));
				return;
			}

			// Consumes and shortens addressFragments and fills resultAddress.
			parseAddress();

			if (resultAddress == null) {
				handler.post(() -> listener.onFailure("Не удалось загрузить данные об улицах"));
				return;
			}

			// Joined after parseAddress ran, so the country and the matched city fragment are no
			// longer in this text.
			resultAddress.setOutputFromGoogleMaps(TextUtils.join(", ", addressFragments));

			String addressText = TextUtils.join(", ", addressFragments);
			if (resultAddress.getCityName().length() > 0) {
				addressText = resultAddress.getCityName() + ", " + addressText;
			}
			addressText = addressText.replace("Unnamed Road", "");
			// Removes the geocoder's placeholder for nameless roads from the stored street name.
			resultAddress.setStreetName(resultAddress.getStreetName().replace("Unnamed Road", ""));
			handler.post(() -> {
				listener.onAddressFetches(resultAddress);
			});

		}
	}

	private static void removeNullFragments() {

	}

	/**
	 * Order matters: country and city must be removed before getStreetAndBuilding picks the first
	 * remaining fragment, and the city id must be set before getStreetId looks up that city's
	 * streets.
	 */
	private static void parseAddress() {
		client = RealmClientFactory.getRealmClient();
		resultAddress = new AddressRealm();

		removeNullFragments();
		removeCountryFromFragments();
		getCityAndRemoveFromFragments();
		String streetAndBuilding = getStreetAndBuilding();
		getStreet(streetAndBuilding);
		getBuilding(streetAndBuilding);
		resultAddress = getBlockAndConstruction(resultAddress);
	}

	/**
	 * Marker words are tried longest first, so "строение" wins over its prefixes, and the first
	 * hit is padded with spaces so it becomes its own token. The token after a construction marker
	 * becomes the construction, the token after a block word becomes the block, and the rest are
	 * glued back as the building. Example: "12к3" becomes "12 к 3", tokens [12, к, 3]; "к" blanks
	 * itself and takes "3" as block, leaving building "12". A single token leaves the object
	 * unchanged.
	 */
	public static AddressRealm getBlockAndConstruction(AddressRealm addressRealm) {
		String[] markers = { "строение", "стр", "ст", "с" };
		String[] delimiters = {
				"корпус",
				"корп",
				"кор",
				"к" };

		String modifiedBuilding = addressRealm.getBuilding();
		modifiedBuilding = modifiedBuilding.replaceAll("[^\\p{L}\\p{N}_ -^/]", "");
		modifiedBuilding = modifiedBuilding.toLowerCase();
		modifiedBuilding = modifiedBuilding.trim();

		String topic = "";
		String marker1 = "";

		for (String s : markers) {
			// Skipped when "корпус" is present because that word itself contains "с" and would be
			// mistaken for a construction marker.
			if (modifiedBuilding.contains(s) && ! modifiedBuilding.contains("корпус")) {
				String sub1 = modifiedBuilding.substring(0, modifiedBuilding.indexOf(s));
				String sub2 = modifiedBuilding.substring(modifiedBuilding.indexOf(s) + s.length(),
						modifiedBuilding.length());
				modifiedBuilding = sub1 + " " + s + " " + sub2;
				topic = s;
				break;
			}
		}

		for (String s : delimiters) {
			if (modifiedBuilding.contains(s)) {
				String sub1 = modifiedBuilding.substring(0, modifiedBuilding.indexOf(s));
				String sub2 = modifiedBuilding.substring(modifiedBuilding.indexOf(s) + s.length(),
						modifiedBuilding.length());
				modifiedBuilding = sub1 + " " + s + " " + sub2;
				marker1 = s;
				break;
			}
		}

		String[] rawStrings = modifiedBuilding.split("\\s+");
		int rawStringsLength = rawStrings.length;

		String block = "";
		String building = "";

		if (rawStringsLength > 1) {
			for (int i = 0; i < rawStringsLength; i++) {
				String item = rawStrings[i];

				// The following token is not taken when it is itself a block word, so a
				// construction marker directly followed by a block word yields no construction.
				if (topic.equals(item) && i + 1 < rawStrings.length) {
					rawStrings[i] = "";
					if (!isInArray(rawStrings[i + 1], delimiters)) {
						building = rawStrings[i + 1];
						rawStrings[i + 1] = "";
					}
				}

				if (marker1.equals(item) && i + 1 < rawStrings.length) {
					rawStrings[i] = "";
					if (!isInArray(rawStrings[i + 1], markers)) {
						block = rawStrings[i + 1];
						rawStrings[i + 1] = "";
					}
				}

				// The setters run on every iteration, so the values left after the final token are
				// the ones kept.
				String addr = TextUtils.join("", rawStrings);
				if (addr.length() > 0) {
					addressRealm.setBuilding(addr);
				}
				if (building.length() > 0) {
					addressRealm.setConstruction(building);
				}
				if (block.length() > 0) {
					addressRealm.setBlock(block);
				}
			}
		}

		return addressRealm;
	}

	/**
	 * Exact, case-sensitive membership test; null is never a member.
	 */
	private static boolean isInArray(String toCheckValue, String[] array) {
		if (toCheckValue == null) {
			return false;
		}

		boolean isValuePresent = false;
		for (String element : array) {
			if (toCheckValue.equals(element)) {
				isValuePresent = true;
			}
		}
		return isValuePresent;
	}

	/**
	 * The break is required: removing from the list inside a for-each and then continuing would
	 * throw ConcurrentModificationException.
	 */
	private static void removeCountryFromFragments() {
		for (String fragment : addressFragments) {
			if ("Россия".equals(fragment))  {
				addressFragments.remove(fragment);
				break;
			}
		}
	}

	/**
	 * Takes the first fragment the client resolves to a city, records its id and name, and removes
	 * it; without a match the city fields stay unset.
	 */
	private static void getCityAndRemoveFromFragments() {
		for (String fragment : addressFragments) {
			CityRealm city = client.getCityByName(fragment);
			if (city != null) {
				resultAddress.setCityId(city.getId());
				resultAddress.setCityName(city.getName());
				addressFragments.remove(fragment);
				break;
			}
		}

	}

	/**
	 * Returns the first non-null fragment that does not contain "область", or an empty string when
	 * there is none.
	 */
	private static String getStreetAndBuilding() {
		if(addressFragments.size() == 0) return  "";

		for (String fragment : addressFragments) {
			if (fragment == null) continue;
			if (fragment.contains("область")) continue;
			return fragment;
		}
		return "";
	}

	/**
	 * Street is the text before the first ", ", e.g. "ул. Ленина" from "ул. Ленина, 12к3"; without
	 * a separator the whole trimmed text is used.
	 */
	private static void getStreet(String streetAndBuilding) {
		String street;
		if (streetAndBuilding.contains(", ")) {
			street = streetAndBuilding.substring(0, streetAndBuilding.indexOf(", "));
		} else {
			street = streetAndBuilding.trim();
		}
		resultAddress.setStreetName(street);
		getStreetId(street);
	}

	/**
	 * Resolves the street id in stages, each stopping once it picks one street: narrow by every
	 * word, then compare word lengths, then unique name start, then unique name end, and finally
	 * the first of several remaining candidates. Returns without an id when the city or its street
	 * list is missing or empty.
	 */
	private static void getStreetId(String street) {
		CityRealm cityRealm = client.getCityById(resultAddress.getCityId());

		if (cityRealm == null) return;

		if (cityRealm.getStreets() == null) return;

		// ё is folded to е before matching.
		String streetNameFiltered = street.trim().replace("ё", "е");
		String[] splitStreet = streetNameFiltered.split("\\s");

		RealmResults<StreetRealm> initialResults = cityRealm.getStreets().where().findAll();

		if (initialResults.size() == 0) return;

		RealmResults<StreetRealm> res = narrowStreetsByWords(splitStreet, initialResults);
		// Size 1 means narrowStreetsByWords has already set the id. If res is empty, the later
		// steps find nothing.
		if (res.size() == 1) return;

		if (findStreetByWordLengths(splitStreet, res)) return;

		if (findStreetByNameStart(splitStreet, res)) return;

		if (findStreetByNameEnd(splitStreet, res)) return;

		if (res != null) {
			if (res.size() > 1) {
				resultAddress.setStreetId(res.first().getId());
			}
		}
	}

	/**
	 * Each word filters the previous result further with a case-insensitive contains, and a single
	 * match sets the id immediately. Once the result is empty it stays empty for all later words.
	 */
	private static RealmResults<StreetRealm> narrowStreetsByWords(String[] splitStreet, RealmResults<StreetRealm> innerInitialResults) {
		RealmResults<StreetRealm> res = innerInitialResults;
		for (String item : splitStreet) {
			res = res.where().contains("name", item, Case.INSENSITIVE).findAll();

			if (res.size() == 1) {
				resultAddress.setStreetId(res.first().getId());
				return res;
			}
		}

		return res;
	}

	/**
	 * A street matches when the count of (street word, address word) pairs of equal length equals
	 * its word count; e.g. "Ленина улица" against [улица, Ленина] counts 2 of 2.
	 */
	private static boolean findStreetByWordLengths(String[] splitStreet, RealmResults<StreetRealm> streetRealms) {
		for (StreetRealm streetRealm : streetRealms) {
			int counter = 0;
			String[] twoSplitStreet = streetRealm.getName().trim().split("\\s");

			for (String sp1 : twoSplitStreet) {
				for (String sp2 : splitStreet) {
					if (sp1.length() == sp2.length()) { counter++; }
				}
			}

			if (counter == twoSplitStreet.length) {
				resultAddress.setStreetId(streetRealm.getId());
				return true;
			}
		}

		return false;
	}

	/**
	 * Only a unique hit counts: the first address word that begins exactly one candidate name sets
	 * the id.
	 */
	private static boolean findStreetByNameStart(String[] splitStreet, RealmResults<StreetRealm> streetRealms) {

		for (String item1 : splitStreet) {
			RealmResults<StreetRealm> res1 = streetRealms.where().beginsWith("name", item1, Case.INSENSITIVE).findAll();

			if (res1.size() == 1) {
				resultAddress.setStreetId(res1.first().getId());
				return true;
			}
		}

		return false;
	}

	/**
	 * Same as findStreetByNameStart, but matching name endings.
	 */
	private static boolean findStreetByNameEnd(String[] splitStreet, RealmResults<StreetRealm> streetRealms) {

		for (String item1 : splitStreet) {
			RealmResults<StreetRealm> res1 = streetRealms.where().endsWith("name", item1, Case.INSENSITIVE).findAll();

			if (res1.size() == 1) {
				resultAddress.setStreetId(res1.first().getId());
				return true;
			}
		}

		return false;
	}

	/**
	 * Building is everything after the first ", ", trimmed; with no separator the building is left
	 * unset.
	 */
	private static void getBuilding(String streetAndBuilding) {
		if (streetAndBuilding.contains(", ")) {
			int indexOfBuilding = streetAndBuilding.indexOf(", ") + 1;
			String building = streetAndBuilding.substring(indexOfBuilding).trim();
			resultAddress.setBuilding(building);
		}
	}

}
