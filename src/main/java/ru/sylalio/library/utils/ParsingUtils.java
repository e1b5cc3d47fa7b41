/*
 * Converts server JSON into model objects, storing products, carts and order history through the
 * Realm Client along the way. Most parsers accept two envelope shapes, such as a key at top level
 * or nested under "cart" or "messages", trying one and then the other. Parse failures are mostly
 * swallowed and turned into null, zero, an empty list or a skipped entry, so callers must check
 * results rather than catch exceptions. The cart parser also refreshes the session's excluded
 * points before reading items.
 */
package ru.sylalio.library.utils;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import io.realm.RealmList;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.model.native_classes.delivery.Day;
import ru.sylalio.library.model.native_classes.delivery.Delivery;
import ru.sylalio.library.model.native_classes.delivery.Interval;
import ru.sylalio.library.model.native_classes.filter.FilterGroup;
import ru.sylalio.library.model.native_classes.gift.GiftsInfo;
import ru.sylalio.library.model.realm_classes.CartItemRealm;
import ru.sylalio.library.model.realm_classes.history.CartHistoryItemRealm;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.model.realm_classes.product.ProductRealm;
import ru.sylalio.library.provider.preferences.Preferences;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.Client;

public class ParsingUtils{
    public static Delivery parseDelivery(String payload){
        // Timestamps must end in a literal ".000". Any other fraction or format makes Gson throw,
        // and the whole delivery is then reported as null.
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss'.000'").create();
        Delivery delivery;
        try{
            delivery = gson.fromJson(payload, Delivery.class);
        }catch(Exception ignore){
            return null;
        }
        if(delivery == null || delivery.getDays() == null)
            return null;
        List<Day> filteredDays = new ArrayList<>();

        // Within each day, intervals with the same start and end collapse to the first occurrence,
        // then get sorted by Interval's own ordering. For example, 10-12, 12-14, 10-12 becomes
        // 10-12, 12-14.
        for(Day d : delivery.getDays()){
            List<Interval> filteredIntervals = new ArrayList<>();
            List<Interval> intervals = d.getIntervals();
            for(Interval interval : intervals){
                boolean notContains = true;
                for(Interval filteredInterval : filteredIntervals){
                    if(interval.getDateTimeFrom().equals(filteredInterval.getDateTimeFrom())
                            && interval.getDateTimeTo().equals(filteredInterval.getDateTimeTo())){
                        notContains = false;
                    }
                }
                if(notContains)
                    filteredIntervals.add(interval);
            }
            Collections.sort(filteredIntervals);
            d.setIntervals(filteredIntervals);

            filteredDays.add(d);
        }
        delivery.setDays(filteredDays);
        return delivery;
    }

    /**
     * Tries the "user" wrapper first and falls back to reading the whole response as a User only
     * when that yields null, meaning the key is missing or null. If the response is not a JSON
     * object, the User built by the no-argument constructor is returned unchanged. The token is
     * attached only when both user and token are present.
     */
    @NonNull
    public static User parseUser(String response, @Nullable String token){
        Gson gson = new Gson();
        JsonParser parser = new JsonParser();
        User user = new User();

        try{
            JsonObject jo = parser.parse(response).getAsJsonObject();
            user = gson.fromJson(jo.get("user"), User.class);
        }catch(Exception ignore){}
        if(user == null){
            try{
                user = gson.fromJson(response, User.class);
            }catch(Exception ignore){}
        }
        if(user != null && token != null)
            user.setToken(token);
        return user;
    }

    /**
     * Expects {"cart":{"token":...}}. A missing level or non-JSON input gives null.
     */
    public static String parseCartToken(String cartToken){
        try{
            JSONObject object = new JSONObject(cartToken);
            object = object.getJSONObject("cart");
            return object.getString("token");
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Reads the gift offer kept in remote config. Empty or malformed JSON gives null.
     */
    public static GiftsInfo parseGiftsInfo(String giftsJson){
        try{
            return new Gson().fromJson(giftsJson, GiftsInfo.class);
        }catch(Exception e){
            return null;
        }
    }

    /**
     * Stores the offers with -1 as parent and saves their ids in result order. When nothing is
     * stored, the previous daily-offer list is left as is.
     */
    public static void parseAndCacheDailyOffers(String response, Client client, Preferences preferences){
        RealmResults<ProductRealm> productResults = client.putProductsFromJson(response, -1, false);
        if(productResults != null && productResults.size() > 0){
            ArrayList<Integer> ids = Stream.of(productResults)
                    .map(ProductRealm::getId)
                    .collect(Collectors.toCollection(ArrayList::new));

            preferences.setDailyOffers(ids);
        }
    }

    /**
     * Reads an "orders" array, or a single "order" object when that key is missing, and neither
     * gives null. Only the first 50 array entries are parsed, and failing entries are dropped. An
     * empty "orders" array takes the single-order path with an empty object, which parses to null,
     * so an empty list is cached.
     */
    public static RealmResults<OrderHistoryRealm> parseAndCacheOrdersHistory(String response, Client client){
        List<OrderHistoryRealm> orders = new ArrayList<>();
        JSONObject orderJO = new JSONObject();
        JSONArray orderJA = new JSONArray();
        try{
            JSONObject object = new JSONObject(response);
            orderJA = object.getJSONArray("orders");
        }catch(Exception e){
            try{
                JSONObject object = new JSONObject(response);
                orderJO = object.getJSONObject("order");
            }catch(Exception error){
                return null;
            }
        }
        if(orderJA.length() > 0){
            for(int i = 0; i < orderJA.length(); i++){
                if (i < 50){
                    try{
                        OrderHistoryRealm historyItem = parseHistoryItem(orderJA.getJSONObject(i), client);
                        if(historyItem != null){
                            orders.add(historyItem);
                        }
                    }catch(Exception ignore){}
                }
            }
        }else{
            OrderHistoryRealm historyItem = parseHistoryItem(orderJO, client);
            if(historyItem != null){
                orders.add(historyItem);
            }
        }
        return client.cacheOrdersHistory(orders);
    }

    /**
     * Turns "yyyy-MM-ddTHH:mm:ss.000" into "dd.MM.yyyy HH:mm". The T becomes a space, then the
     * match ":ss.000" and everything after it is cut, leaving 16 characters that are reordered.
     * Input that is not 16 characters long after the cut is returned without reordering.
     */
    private static String formatDate(String date){
        date = date.replace("T", " ");
        Pattern p = Pattern.compile("[:0-9]{3}.[0]{3}");
        Matcher m = p.matcher(date);
        if(m.find()){
            date = date.substring(0, m.start());
        }
        p = Pattern.compile("[0-9]{4}-[0-9]{2}-[0-9]{2}");
        m = p.matcher(date);
        if(m.find() && date.length() == 16){
            String res = date.substring(8, 10) + "." +
                    date.substring(5, 7) + "." +
                    date.substring(0, 4) +
                    date.substring(10, date.length());
            date = res;
        }
        return date;
    }

    /**
     * Header fields are read in order inside one try, so a missing key leaves it and every later
     * header field unset. A price still equal to zero afterwards drops the whole order by
     * returning null.
     */
    private static OrderHistoryRealm parseHistoryItem(JSONObject order, Client client){
        OrderHistoryRealm historyItem = new OrderHistoryRealm();
        RealmList<CartHistoryItemRealm> items = new RealmList<>();
        JSONObject deliveryJO = new JSONObject();
        JSONObject deliveryContentJO = new JSONObject();
        JSONArray orderContentJA = new JSONArray();

        try{
            historyItem.setId(order.getInt("id"));
            historyItem.setStatus(order.getString("status"));
            historyItem.setPrice(order.getDouble("price"));
            historyItem.setDate(formatDate(order.getString("date")));
            historyItem.setSource(order.getString("source"));
        }catch(Exception ignore){}

        if(historyItem.getPrice() == 0){
            return null;
        }

        // A missing "delivery" object leaves an empty one, so the reads below fail quietly. Name,
        // price and date, then address and times, then point id sit in separate blocks, so a
        // failure in one group does not stop the next.
        try{
            deliveryJO = order.getJSONObject("delivery");
            try{
                historyItem.setDelivery_name(deliveryJO.getString("name"));
                historyItem.setDelivery_price(deliveryJO.getDouble("price"));
                historyItem.setDelivery_date(deliveryJO.getString("date"));
            }catch(Exception ignore){}
        }catch(Exception ignore){}
        try{
            historyItem.setDelivery_address(deliveryJO.getString("address"));
            historyItem.setDelivery_time_from(deliveryJO.getInt("time_from"));
            historyItem.setDelivery_time_to(deliveryJO.getInt("time_to"));
        }catch(Exception ignore){}
        try{
            historyItem.setDelivery_point_id(deliveryJO.getString("point_id"));
        }catch(Exception ignore){}

        // A missing "content" or "items" leaves empty defaults, so the order gets no items list
        // set.
        try{
            deliveryContentJO = order.getJSONObject("content");
            orderContentJA = deliveryContentJO.getJSONArray("items");
        }catch(Exception ignore){}
        try{
            historyItem.setContent_token(deliveryContentJO.getString("token"));
        }catch(Exception ignore){}

        if(orderContentJA.length() > 0){
            for(int i = 0; i < orderContentJA.length(); i++){
                JSONObject item;
                try{
                    // A non-object entry becomes an empty object whose first read throws, so the
                    // entry is skipped.
                    item = orderContentJA.getJSONObject(i);
                }catch(Exception e){
                    item = new JSONObject();
                }
                CartHistoryItemRealm productItem = new CartHistoryItemRealm();
                try{
                    productItem.setName(item.getString("name"));
                    productItem.setPrice(item.getDouble("price"));
                    productItem.setAmount(item.getInt("amount"));

                    ProductRealm product;
                    // Each offer is stored with -1 as parent, and the first stored product links
                    // the history line. Any failure drops just that line.
                    product = client.putProductsFromJson(item.getString("offer"), -1, false).get(0);
                    productItem.setProduct(product);
                    productItem.setId(product.getId());

                    items.add(client.setCartHistoryItem(productItem));
                }catch(Exception ignore){}
            }
            historyItem.setItems(items);
        }
        return historyItem;
    }

    /**
     * Refreshes excluded points first, then reads items from {"cart":{"cart":{"items"}}} or,
     * failing that, {"cart":{"items"}}. If neither shape matches, it returns an empty list.
     */
    public static List<CartItemRealm> parseAndCacheCart(String response, Client client, SessionPreferences preferences){
        parseAndCacheExcludePoints(response, preferences);

        Gson gson = new GsonBuilder()
                .excludeFieldsWithoutExposeAnnotation()
                .create();
        List<CartItemRealm> cart = new ArrayList<>();
        JSONArray cartJA;
        try{
            JSONObject cartJO = new JSONObject(response);
            cartJO = cartJO.getJSONObject("cart");
            cartJO = cartJO.getJSONObject("cart");
            cartJA = cartJO.getJSONArray("items");
        }catch(Exception e){
            try{
                JSONObject cartJO = new JSONObject(response);
                cartJO = cartJO.getJSONObject("cart");
                cartJA = cartJO.getJSONArray("items");
            }catch(Exception error){
                return cart;
            }
        }

        for(int i = 0; i < cartJA.length(); i++){
            try{
                JSONObject item = cartJA.getJSONObject(i);
                JSONObject offer = item.getJSONObject("offer");
                // Passes the parent id of an already stored product with this id, or -1 if none,
                // when storing the offer again.
                int parent = -1;
                ProductRealm productRealm = client.getProductById(offer.getInt("id"));
                if(productRealm != null)
                    parent = productRealm.getParentId();
                ProductRealm product = client.putProductsFromJson(offer.toString(), parent, false).get(0);

                // Only @Expose fields come from the item JSON. Product, id and timestamp are then
                // filled from the stored product and the item's timestamp, and a failing item is
                // logged and skipped.
                CartItemRealm cartItem = gson.fromJson(item.toString(), CartItemRealm.class);
                cartItem.setProduct(product);
                cartItem.setId(product.getId());
                cartItem.setTimestamp(LangUtils.parseTimestamp(item.getString("timestamp")));
                cart.add(cartItem);
            }catch(Exception e){
				e.printStackTrace();
            }
        }
        return cart;
    }

    /**
     * Looks for "exclude_points" at top level, then under "cart". If neither is an array, the
     * session value becomes null, replacing any earlier list.
     */
    private static void parseAndCacheExcludePoints(String response, SessionPreferences preferences){
        Gson gson = new Gson();
        String excludePointsString = null;
        try{
            JSONObject object = new JSONObject(response);
            excludePointsString = object.getJSONArray("exclude_points").toString();
        }catch(JSONException e){
            try{
                JSONObject object = new JSONObject(response);
                object = object.getJSONObject("cart");
                excludePointsString = object.getJSONArray("exclude_points").toString();
            }catch(JSONException ee){
                preferences.excludePoints = null;
            }
        }
        if(excludePointsString != null)
            preferences.excludePoints = gson.fromJson(excludePointsString, new TypeToken<Integer[]>(){}.getType());
        else preferences.excludePoints = null;
    }


    /**
     * Reads a top-level "count", then "messages"."count". With neither, or with non-JSON input,
     * the count is 0.
     */
    public static int parseMessageCount(String response){
        int count = 0;
        try{
            JSONObject jo = new JSONObject(response);
            count = jo.getInt("count");
        }catch(Exception e){
            try{
                JSONObject jo = new JSONObject(response);
                jo = jo.getJSONObject("messages");
                count = jo.getInt("count");
            }catch(Exception error){
                return 0;
            }
        }
        return count;
    }

    /**
     * Accepts {"filters":[...]} or a bare array, and other input gives null.
     */
    @Nullable
    public static FilterGroup[] parseFilters(String response){
        Gson gson = new Gson();
        try{
            JSONObject json = new JSONObject(response);
            JSONArray filters = json.getJSONArray("filters");
            return gson.fromJson(filters.toString(), new TypeToken<FilterGroup[]>(){}.getType());
        }catch(JSONException ignore){
        }
        try{
            JSONArray filters = new JSONArray(response);
            return gson.fromJson(filters.toString(), new TypeToken<FilterGroup[]>(){}.getType());
        }catch(JSONException ignore){
        }
        return null;
    }
}
