/*
 * Static helpers that build Russian-language text and convert values for display and transport.
 * They cover plural word forms, rouble price labels, relative delivery and pickup date labels,
 * fixed-pattern date formatting and parsing, and phone formatting. They also split a free-text
 * address query into city, street and building by matching words against Realm city and street
 * results. Every method creates its own SimpleDateFormat, so no formatter is shared between calls.
 * The address path runs from splitRequestToCityAndStreet through isFoundCityByName into
 * extractBuilding, which uses changeSplitStreetParts and isFoundStreetByName.
 */
package ru.sylalio.library.utils;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import io.realm.RealmResults;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.sylalio.library.model.constants.Constants;
import ru.sylalio.library.model.native_classes.delivery.Overweight;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.model.realm_classes.CityRealm;
import ru.sylalio.library.model.realm_classes.StreetRealm;

public class LangUtils {

    public static String getProductsWordform(int count) {
        return getWordForm(count, "товар", "а", "ов");
    }

    public static String getRewievsWordform(int count) {
        return getWordForm(count, "отзыв", "а", "ов");
    }

    /**
     * Picks the Russian plural ending from the last two digits: 11–19 take postfix2, a last digit
     * of 1 takes the bare word, 2–4 take postfix1, and everything else takes postfix2. For
     * example, 21 gives "товар", 23 gives "товара", 12 and 111 give "товаров". A negative count
     * has a negative remainder, so it falls through to postfix2.
     */
    private static String getWordForm(int count, String word, String postfix1, String postfix2) {
        int r100 = count % 100;
        int r10 = count % 10;
        if(r100 >= 11 && r100 <= 19) {
            return word + postfix2;
        } else if(r10 == 1) {
            return word;
        } else if(r10 >=2 && r10 <= 4) {
            return word + postfix1;
        } else {
            return word + postfix2;
        }
    }

    /**
     * Drops the fractional part by casting, so 99.9 becomes "99". A non-breaking space keeps the
     * number and unit on one line. One specific package name gets a word abbreviation; otherwise
     * API 23 and above get the rouble sign and older versions a short letter form.
     */
    public static String numberToRoubles(Context context, double price) {
        if(context != null && "ru.sylalio.pilulj".equals(context.getPackageName())) return (int) price + "\u00a0руб.";
        if(Build.VERSION.SDK_INT >= 23) return (int) price + "\u00a0₽";
        else return (int) price + "\u00a0р.";
    }

    public static String dateToHH_mm(@Nullable Date date) {
        if(date == null) return "";
        return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(date);
    }

    public static String dateToFullDateString(@Nullable Date date){
        if(date == null) return "";
        // Writes a literal ".000" in place of milliseconds, which is the shape that parseTimestamp
        // strips back off.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000'" , Locale.getDefault()).format(date);
    }

    /**
     * Prefix bounds are local midnight plus 1, 2 and 3 fixed 24-hour days. Any date before
     * tomorrow's midnight, past dates included, gets the "today" prefix, and dates three or more
     * days ahead get no prefix.
     */
    public static String deliveryDateToText(@Nullable Date date, boolean hasPrefix) {
        if(date == null) return "";
        String prefix = "";
        long now = getStartOfCurrentDayInMillis();
        long dateTimestamp = date.getTime();
        if(hasPrefix) {
            if(now + TimeUnit.DAYS.toMillis(1) > dateTimestamp) prefix = "Сегодня, ";
            else if(now + TimeUnit.DAYS.toMillis(2) > dateTimestamp) prefix = "Завтра, ";
            else if(now + TimeUnit.DAYS.toMillis(3) > dateTimestamp) prefix = "Послезавтра, ";
        }
        return prefix + new SimpleDateFormat("d MMMM", Locale.getDefault()).format(date);
    }

    public static String pickupDateToText(@Nullable Date date) {
        if(date == null) return "";
        String prefix = "";
        long now = getStartOfCurrentDayInMillis();
        long dateTimestamp = date.getTime();
        // Compares against the current instant rather than midnight, so anything due within the
        // next hour, or already past, returns the fixed phrase with no date at all.
        if(new Date().getTime() + TimeUnit.HOURS.toMillis(1) > dateTimestamp) return "В течение часа";
        else if(now + TimeUnit.DAYS.toMillis(1) > dateTimestamp) prefix = "Сегодня, ";
        else if(now + TimeUnit.DAYS.toMillis(2) > dateTimestamp) prefix = "Завтра, ";
        else if(now + TimeUnit.DAYS.toMillis(3) > dateTimestamp) prefix = "Послезавтра, ";
        // DateFormat.format accepts a Number as epoch milliseconds, so passing the long gives the
        // same output as passing the Date.
        return prefix + new SimpleDateFormat("d MMMM 'c' HH:mm", Locale.getDefault()).format(dateTimestamp);
    }

    /**
     * Midnight of today in the default time zone, the reference point for the day-offset prefixes
     * above.
     */
    private static long getStartOfCurrentDayInMillis() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /**
     * Tries "yyyy-MM-dd" first, then "dd.MM.yyyy HH:mm", and returns the epoch Date(0) if both
     * fail, so callers never receive null. parse reads from the start of the string and ignores
     * trailing text, so "2021-03-15T10:00" matches the first pattern as midnight. Input like
     * "15.03.2021" with no time fails both patterns.
     */
    @NonNull
    public static Date parseDate(String str) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
        try {
            return sdf.parse(str);
        } catch (Exception e) {
            try {
                sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
                return sdf.parse(str);
            } catch (Exception e1) {
                return new Date(0);
            }
        }
    }

    public static Date parseTimestamp(String str){
        // Turns "2021-03-15T14:30:00.000" into "2021-03-15 14:30:00" before parsing; str must be
        // non-null because replace is called on it. Unlike parseDate, a parse failure here yields
        // the current time.
        str = str.replace("T"," ").replace(".000","");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
        try {
            return fmt.parse(str);
        } catch (ParseException e) {
            return new Date();
        }
    }

    public static String formatDateTo_dd_MM_yyyy(Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy", Locale.ENGLISH);
        return fmt.format(date);
    }

    public static String formatDateTo_dd_MM_yyyy_HH_mm(Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.ENGLISH);
        return fmt.format(date);
    }

    public static String formatDateTo_yyyy_MM_dd(Date date) {
        // Appends a fixed midnight time so the result matches the "yyyy-MM-dd'T'HH:mm:ss.000"
        // shape that parseTimestamp accepts.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date) + "T00:00:00.000";
    }

    public static String formatDateTo_d_MMMM(Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat("d MMMM");
        return fmt.format(date);
    }

    /**
     * Only 12-character input is reformatted, for example "+71234567890" becomes "+7 (123)
     * 456-78-90"; any other length is returned unchanged.
     */
    public static String formatPhoneNumber(String phone) {
        if(phone.length() == 12) {
            return phone.substring(0, 2) + " (" + phone.substring(2, 5) + ") " + phone.substring(5, 8) + "-" + phone.substring(8, 10) + "-" + phone.substring(10, 12);
        }
        return phone;
    }

    /**
     * The regex keeps only letters, digits, underscore, space and hyphen, so after trimming spaces
     * are the only whitespace left. A single word, or a null city list, puts the whole request
     * into both city and street without building extraction. Otherwise the first two words are
     * tried as a city, then the first word alone; if neither matches, the whole request again
     * becomes both city and street before extractBuilding. For example, "c s 5" with known city
     * "c" gives city "c" and street "s 5".
     */
    public static AddressRealm splitRequestToCityAndStreet(@NonNull String req, @Nullable RealmResults<CityRealm> cities, @Nullable RealmResults<StreetRealm> streets) {
        AddressRealm a = new AddressRealm();
        req = req.replaceAll("[^\\p{L}\\p{N}_ -]", "").toLowerCase().trim();
        String[] arr = req.split("\\s+");
        if (arr.length == 1 || cities == null) {
            a.setCityName(req);
            a.setStreetName(req);
            return a;
        }
        if(arr.length > 1) {
            String s = arr[0] + " " + arr[1];
            if(isFoundCityByName(s, cities)){
                a.setCityName(s);
                if(arr.length > 2) {
                    // Index of the second space, so the substring after it is everything past the
                    // two city words.
                    int i = req.indexOf(" ", req.indexOf(" ") + 1);
                    s = req.substring(i + 1);
                    a.setStreetName(s);

                }
                return extractBuilding(a, streets);
            }
        }
        if(isFoundCityByName(arr[0], cities)){
            a.setCityName(arr[0]);
            a.setStreetName(req.substring(req.indexOf(" ") + 1));
            return extractBuilding(a, streets);
        }
        a.setCityName(req);
        a.setStreetName(req);
        return extractBuilding(a, streets);
    }

    /**
     * Capitalises the first letter and accepts a city whose name contains either form; Realm's
     * contains is case-sensitive by default. It is a substring match, so a word that is only part
     * of a longer city name also counts.
     */
    private static boolean isFoundCityByName(String name, @NonNull RealmResults<CityRealm> cities) {
        if(cities == null) return false;
        String capitalizedName = name.substring(0, 1).toUpperCase() + name.substring(1);
        return cities.where().contains("name", capitalizedName).or().contains("name", name).findAll().size() > 0;
    }

    /**
     * Grows a street name word by word while some street's lower-case name still contains the
     * candidate, and stops at the first word that fits neither with a space nor with a hyphen.
     * This runs once on the original word order and once on the order from changeSplitStreetParts,
     * and the longer match wins. Whatever follows the match becomes the building. A single-word
     * street is kept as-is with no building.
     */
    private static AddressRealm extractBuilding(AddressRealm address, RealmResults<StreetRealm> streets) {
        if(streets == null) return address;
        if(address.getStreetName().length() == 0) return address;
        AddressRealm res = new AddressRealm();
        String streetName = address.getStreetName();
        String[] streetArr = streetName.split("\\s+");
        if(streetArr.length > 1) {
            String checkStreetName = "", checkStreetName2 = "";
            String[] streetStreetArr = changeSplitStreetParts(streetArr);
            for(String s: streetArr) {
                String checkPart = checkStreetName + " " + s.trim();
                if(isFoundStreetByName(checkPart, streets)) {
                    checkStreetName += " " + s.trim();
                } else {
                    checkPart = checkStreetName + "-" + s.trim();
                    if (isFoundStreetByName(checkPart, streets)) {
                        isFoundStreetByName(checkPart, streets);
                    } else {
                        break;
                    }
                }
            }
            for(String s: streetStreetArr) {
                String checkPart = checkStreetName2 + " " + s.trim();
                if(isFoundStreetByName(checkPart, streets)) {
                    checkStreetName2 += " " + s.trim();
                } else {
                    checkPart = checkStreetName2 + "-" + s.trim();
                    if (isFoundStreetByName(checkPart, streets)) {
                        checkStreetName2 += "-" + s.trim();
                    } else {
                        break;
                    }
                }
            }
            if(checkStreetName2.length() > checkStreetName.length()) checkStreetName = checkStreetName2;
            String dom = "";
            // The match starts with a leading space, so its length also covers the separator that
            // follows it. For "lenina 5", the match " lenina" has length 7 and substring(7) gives
            // the building "5".
            if(checkStreetName.length() < streetName.length()) dom = streetName.substring(checkStreetName.length());
            res.setStreetName(checkStreetName.trim());
            res.setBuilding(dom);
        } else {
            res.setStreetName(streetName);
        }
        String cityName = address.getCityName();
        // When city and street both held the whole request, the city also ends with the building
        // text, so the city is cut at the building's first occurrence.
        if(res.getBuilding().length() > 0 && cityName.contains(res.getBuilding()))
            cityName = cityName.substring(0, cityName.indexOf(res.getBuilding())).trim();
        res.setCityName(cityName);
        return res;
    }

    /**
     * Builds a reordered list in which a word equal to one of the Constants.STREET_TYPES values
     * moves to the front, or second place when the first word is hyphenated. For example, [x, t,
     * 5] with type t gives [t, x, 5]. If no word is a street type, the original array is returned.
     */
    private static String[] changeSplitStreetParts(String[] streetArr) {
        ArrayList<String> res = new ArrayList<>();
        for(int i = 0; i < streetArr.length; i++) {
            String s = streetArr[i];
            for(String street: Constants.STREET_TYPES.values()) {
                if(s.equals(street) && streetArr[0].contains("-") && i > 0) {
                    res.add(streetArr[0]);
                    res.add(street);
                    for(int j = 1; j < streetArr.length; j++) {
                        if(!streetArr[j].equals(street)) res.add(streetArr[j]);
                    }
                } else if(s.equals(street)) {
                    res.add(street);
                    for(int j = 0; j < streetArr.length; j++) {
                        if(!streetArr[j].equals(street)) res.add(streetArr[j]);
                    }
                }
            }
        }
        if(res.size() > 0) return res.toArray(new String[res.size()]);
        return streetArr;
    }

    private static boolean isFoundStreetByName(String name, @NonNull RealmResults<StreetRealm> streets) {
        name = name.toLowerCase().trim();
        // The candidate is lower-cased and trimmed, so it is compared against the lower-case
        // "name_l" field with a substring test.
        return streets.where().contains("name_l", name).findAll().size() > 0;
    }

    public static String insertEscapeCharacters(String str) {
        // Removes every backslash, single quote and double quote rather than escaping them, so
        // it's "x" becomes its x.
        return str.replaceAll("[\\\\'\"]", "");
    }

    public static String getOverweightText(Context context, Overweight overweight) {
        // getFrom() is divided by 1000 and truncated, so 5500 is shown as 5, and the surcharge
        // goes through numberToRoubles.
        return "Вес заказа более " + String.valueOf((int)(overweight.getFrom() / 1000.)) +
                " кг., доплата за доставку " + numberToRoubles(context, overweight.getExtra());
    }

}
