/*
 * Holds app-wide constants and lookup tables: intent extra and parameter keys, refresh intervals,
 * sentinel ids, a street-type normalisation map and an order-status colour map. Regions come from
 * a raw JSON resource that getRegions parses once and keeps in a static field. The two lookup
 * methods scan that array by region id and fall back to its first element when the code is 0 or
 * not found.
 */
package ru.sylalio.library.model.constants;

import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import ru.sylalio.library.R;
import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.native_classes.Region;

public final class Constants {

    // Common settings
    public final static String EXTRA_PRODUCT = "extra_product";
    public final static String EXTRA_ORDER = "extra_order";
    public final static String JUST_LOGGED_IN = "extra_logged";
    public final static String PLATFORM = "android";
    public final static String CONTENT_TYPE = "application/json";

    public final static double GIFT_PRICE_TRESHOLD = 1d;

    public final static String PARAM_LOYALTY = "param_loyalty";

    // Update intervals
    public final static long UPDATE_CITIES_INTERVAL_IN_MILLS = 15 * 24 * 60 * 60 * 1000L;
    /**
     * Cities refresh every 15 × 24 × 60 × 60 × 1000 = 1,296,000,000 ms, i.e. 15 days; products and
     * delivery every 10 × 60 × 1000 = 600,000 ms, i.e. 10 minutes; the banner interval is counted
     * in days, not milliseconds.
     */
    public final static long UPDATE_PRODUCTS_INTERVAL_IN_MILLS = 10 * 60 * 1000L;
    public final static long UPDATE_DELIVERY_INTERVAL_IN_MILLS = 10 * 60 * 1000L;
    public final static long UPDATE_BANNERS_INTERVAL_IN_DAYS = 1L;

    /**
     * ID_NOT_SET and NEW_ADDRESS share the value -1, so a stored -1 alone does not tell them
     * apart.
     */
    public final static int ID_NOT_SET = -1;
    /**
     * Code 0 is the value getRegionNameByCode and getRegionByCode treat as unset, returning the
     * first region for it.
     */
    public final static int REGION_NOT_SET = 0;
    public final static int NEW_ADDRESS = -1;
    public final static int DISTANCE_BETWEEN_CIRCLES = 12;

    public static final int REQUEST_LOCATION_PERMISSION_CODE = 547;
    public static final String PARAM_EMAIL = "param_email";

    public static final String ADDRESS_ID = "address_id";

    public static final String TARGET_CATEGORY_ID = "target_category_id";
    public static final int DEFAULT_PARENT_ID = -1;
    public static final int REALM_SCHEMA_VERSION = 22;

    // Street types
    public static final Map<String, String> STREET_TYPES;

    static {
        // Maps abbreviated and full street-type words to the full form; full forms map to
        // themselves and several abbreviations appear with and without a trailing dot, so either
        // spelling resolves, but keys are case-exact.
        STREET_TYPES = new HashMap<>();
        STREET_TYPES.put("ул", "улица");
        STREET_TYPES.put("пер", "переулок");
        STREET_TYPES.put("пр", "проезд");
        STREET_TYPES.put("ал.", "аллея");
        STREET_TYPES.put("ал", "аллея");
        STREET_TYPES.put("аллея", "аллея");
        STREET_TYPES.put("бул", "бульвар");
        STREET_TYPES.put("б-р", "бульвар");
        STREET_TYPES.put("бульвар", "бульвар");
        STREET_TYPES.put("вал", "вал");
        STREET_TYPES.put("взвоз", "взвоз");
        STREET_TYPES.put("въезд", "въезд");
        STREET_TYPES.put("дор", "дорога");
        STREET_TYPES.put("дорога", "дорога");
        STREET_TYPES.put("заезд", "заезд");
        STREET_TYPES.put("кольцо", "кольцо");
        STREET_TYPES.put("кв-л", "квартал");
        STREET_TYPES.put("квартал", "квартал");
        STREET_TYPES.put("линия", "линия");
        STREET_TYPES.put("луч", "луч");
        STREET_TYPES.put("маг", "магистраль");
        STREET_TYPES.put("магистраль", "магистраль");
        STREET_TYPES.put("мкр", "микрорайон");
        STREET_TYPES.put("наб", "набережная");
        STREET_TYPES.put("наб.", "набережная");
        STREET_TYPES.put("набережная", "набережная");
        STREET_TYPES.put("переулок", "переулок");
        STREET_TYPES.put("перспектива", "перспектива");
        STREET_TYPES.put("пл", "площадь");
        STREET_TYPES.put("площ", "площадь");
        STREET_TYPES.put("площадь", "площадь");
        STREET_TYPES.put("пос", "поселок");
        STREET_TYPES.put("поселок", "поселок");
        STREET_TYPES.put("пр-д", "проезд");
        STREET_TYPES.put("пр-зд", "проезд");
        STREET_TYPES.put("проезд", "проезд");
        STREET_TYPES.put("пр-кт", "проспект");
        STREET_TYPES.put("проспект", "проспект");
        STREET_TYPES.put("проулок", "проулок");
        STREET_TYPES.put("разъезд", "разъезд");
        STREET_TYPES.put("спуск", "спуск");
        STREET_TYPES.put("съезд", "съезд");
        STREET_TYPES.put("тер", "территория");
        STREET_TYPES.put("территория", "территория");
        STREET_TYPES.put("тракт", "тракт");
        STREET_TYPES.put("туп", "тупик");
        STREET_TYPES.put("тупик", "тупик");
        STREET_TYPES.put("у", "улица");
        STREET_TYPES.put("ул.", "улица");
        STREET_TYPES.put("улица", "улица");
        STREET_TYPES.put("ш", "шоссе");
        STREET_TYPES.put("ш.", "шоссе");
        STREET_TYPES.put("шоссе", "шоссе");
    }

    // Circle colors
    public static final Map<String, Integer> CIRCLE_COLORS;

    static {
        // Maps order status text to a marker colour: red for cancelled, yellow for accepted,
        // processing, sent and confirmed, green for delivered or pickup-ready; keys must match the
        // status exactly, including punctuation, and an unknown status gets null.
        CIRCLE_COLORS = new HashMap<>();
        CIRCLE_COLORS.put("Отменён", Color.RED);
        CIRCLE_COLORS.put("Принят", Color.YELLOW);
        CIRCLE_COLORS.put("Заказ принят, но пока не обрабатывается.", Color.YELLOW);
        CIRCLE_COLORS.put("В обработке", Color.YELLOW);
        CIRCLE_COLORS.put("Отправлен", Color.YELLOW);
        CIRCLE_COLORS.put("Подтверждён", Color.YELLOW);
        CIRCLE_COLORS.put("Заказ в пункте самовывоза", Color.GREEN);
        CIRCLE_COLORS.put("Заказ доставлен в аптеку", Color.GREEN);
        CIRCLE_COLORS.put("Доставлен", Color.GREEN);
        CIRCLE_COLORS.put("Заказ доставлен клиенту", Color.GREEN);
    }

    /**
     * Filled on the first successful parse and reused afterwards; a read failure returns an empty
     * array without storing it, so the next call retries.
     */
    private static Region[] regionsFromResources;

    public static Region[] getRegions() {

        if (regionsFromResources != null) {
            return regionsFromResources;
        }

        String json;

        try {

            InputStream is = PharmaApp.getInstance().getResources()
                    .openRawResource(R.raw.regoins);

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");

        } catch (IOException ex) {
            return new Region[0];
        }

        // Three passes of halving space runs and deleting newlines reduce any run of up to 8
        // spaces to one before parsing.
        for (int i = 0; i < 3; i++) {
            json = json.replace("  ", " ").replace("\n", "");
        }

        Gson gson = new Gson();
        regionsFromResources = gson.fromJson(json, new TypeToken<Region[]>() {}.getType());

        return regionsFromResources;
    }

    /**
     * Falls back to index 0 when code is 0 or no region has that id; with ids 5, 7, 9, code 7
     * gives index 1 and code 3 gives index 0.
     */
    public static String getRegionNameByCode(int code) {

        Region[] regions = getRegions();

        int index = 0;

        if (code != 0) {
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].getRegionId() == code) {
                    index = i;
                    break;
                }
            }
        }

        return regions[index].getRegion();
    }

    /**
     * Same fallback as getRegionNameByCode, but returns the Region itself: the first element for
     * code 0 or an unknown id.
     */
    public static Region getRegionByCode(int code) {

        Region[] regions = getRegions();

        if (code != 0) {
            for (int i = 0; i < regions.length; i++) {
                if (regions[i].getRegionId() == code) {
                    return regions[i];
                }
            }
        }

        return regions[0];
    }
}
