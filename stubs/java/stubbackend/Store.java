// Stand-in for the pharmacy backend's data: the seed files of stubs/backend read at start, kept in memory.
package stubbackend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Reads five JSON seed files from one directory with Gson and keeps them in memory as maps keyed
 * by id. At construction it derives what the seeds leave out: each category's parent, with colour
 * and adults-only mark passed down to the children; ingredient ids in order of first appearance; a
 * popularity rank in sort, with ties going to the lower id; each point's city; favorites and carts
 * for seeded users; and dates counted back from the current Moscow time. Seed orders use current
 * product prices and add the courier price unless the sum reaches free_from. Pickup orders take
 * their hours from the point's schedule, so "09:00-21:00" gives 9 and 21.
 */
class Store {

    static final DateTimeFormatter FULL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'.000'");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    // Message and order times are Moscow's: the app reads them as +0300
    static final ZoneId MOSCOW = ZoneId.of("Europe/Moscow");

    // Seed shapes (Gson fills them by field name)
    static class Category {
        int id;
        String name;
        String color;
        boolean adults_only;
        List<Category> children = new ArrayList<>();
        transient int parent;
    }

    static class Review {
        String user;
        int rate;
        String text;
    }

    static class Discount {
        int from;
        int amount;
    }

    static class ShelfLife {
        int days;
        double price;
    }

    static class Product {
        int id;
        int old_id;
        String name;
        String form;
        String group;
        String dosage;
        String vendor;
        String country;
        double price;
        double old_price;
        String ean;
        int[] categories = new int[0];
        double weight = 100;
        int popularity;
        int rate;
        int stock = 10;
        int store_count = 5;
        int min_amount = 1;
        boolean recipe_only;
        boolean adults_only;
        boolean no_promo;
        boolean active = true;
        String temperature = "";
        String gift = "";
        String card;
        List<String> ingredients = new ArrayList<>();
        List<Review> reviews = new ArrayList<>();
        Discount discount;
        ShelfLife shelflife;
        LinkedHashMap<String, String> instruction = new LinkedHashMap<>();
        transient int sort;
    }

    static class Street {
        int id;
        String name;
    }

    static class Metro {
        String name;
        String color;
    }

    static class Point {
        int id;
        String name;
        String address;
        String info;
        String phone;
        String time_schedule;
        double lattitude;
        double longitude;
        boolean is_partner;
        double min_cart;
        double max_weight;
        Metro metro;
        transient int city;

        int openHour() {
            return Integer.parseInt(time_schedule.substring(0, 2));
        }

        int closeHour() {
            return Integer.parseInt(time_schedule.substring(time_schedule.indexOf('-') + 1).substring(0, 2));
        }
    }

    static class CourierTerms {
        double price;
        double free_from;
        double suburb_price;
        int days;
        double max_weight;
        int[][] intervals;
    }

    static class City {
        int id;
        String name;
        List<Street> streets = new ArrayList<>();
        CourierTerms delivery;
        List<Point> points = new ArrayList<>();
    }

    static class Overweight {
        double from;
        double to;
        double extra;
    }

    static class PromoCode {
        String code;
        double percent;
        double amount;
        double min_sum;
        boolean need_auth;
        boolean first_order;
    }

    static class GiftCode {
        String code;
        int offer;
        double min_sum;
    }

    static class CardType {
        String type;
        String name;
        double percent;
        int buy_count;
    }

    static class Loyalty {
        String id;
        String name;
        String title;
        int limit;
        String booklet;
        List<String> cards = new ArrayList<>();
        List<CardType> card_types = new ArrayList<>();
    }

    static class User {
        int id;
        String name = "";
        String phone = "";
        String email = "";
        String password = "";
        String token;
        String user_key;
        boolean subscription;
        boolean employee;
        int[] favorites = new int[0];
        // The cart kept on the site: [offer id, amount] pairs
        int[][] cart = new int[0][];
    }

    static class Banner {
        int id;
        String type;
        int target;
        String title;
        String subtitle;
        String promo_code = "";
        String url = "";
        String color;
    }

    static class Message {
        int id;
        int user;
        String type;
        int days_ago;
        String text;
        transient LocalDateTime date;
    }

    static class Page {
        String title;
        List<String> text = new ArrayList<>();
    }

    static class Settings {
        String api_key;
        String basic_auth;
        int daily_offers;
    }

    static class SeedOrder {
        int id;
        int user;
        int days_ago;
        String status;
        String source;
        int city;
        int street;
        int point;
        String address;
        int[] interval;
        int[][] items;
    }

    // Live state
    static class Favorite {
        int id;
        LocalDateTime timestamp;
        boolean status;
    }

    static class CartLine {
        int id;
        int amount;
        LocalDateTime timestamp;
    }

    static class Cart {
        String token;
        int user;
        LinkedHashMap<Integer, CartLine> lines = new LinkedHashMap<>();
        // The promo codes last applied to the cart, as the client sent them
        JsonObject promo = new JsonObject();
    }

    static class OrderLine {
        int id;
        String name;
        double price;
        int amount;
    }

    static class Order {
        int id;
        int user;
        String status;
        String source;
        LocalDateTime date;
        String deliveryName;
        double deliveryPrice;
        LocalDate deliveryDate;
        String address;
        int timeFrom;
        int timeTo;
        String pointId;
        String contentToken;
        double price;
        String phone;
        String comment;
        List<OrderLine> lines = new ArrayList<>();
    }

    final Settings settings;
    final Map<Integer, Category> categories = new LinkedHashMap<>();
    final List<Category> rootCategories;
    final Map<Integer, Product> products = new LinkedHashMap<>();
    // Stable ids for ingredient names, in order of first appearance
    private final Map<String, Integer> ingredientIds = new LinkedHashMap<>();
    final Map<Integer, City> cities = new LinkedHashMap<>();
    final Map<Integer, Point> points = new LinkedHashMap<>();
    final List<Overweight> overweight;
    final List<PromoCode> promoCodes;
    final List<GiftCode> giftCodes;
    final Map<String, Loyalty> loyalty = new LinkedHashMap<>();
    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Banner> banners;
    final List<Message> messages = new ArrayList<>();
    final Map<String, Page> pages;
    final Map<Integer, Order> orders = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<String, Cart> carts = new HashMap<>();
    final Map<Integer, Map<Integer, Favorite>> favorites = new HashMap<>();
    final Map<String, String> smsCodes = new HashMap<>();
    final Map<String, String> resetCodes = new HashMap<>();
    final Map<String, Integer> pushTokens = new HashMap<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final Random random = new Random();

    static class CatalogSeed {
        List<Category> categories;
        List<Product> products;
    }

    static class RegionsSeed {
        List<Overweight> overweight;
        List<City> cities;
    }

    static class PromoSeed {
        List<PromoCode> codes;
        List<GiftCode> gifts;
        List<Loyalty> loyalty;
    }

    static class UsersSeed {
        List<User> users;
        List<SeedOrder> orders;
    }

    static class ContentSeed {
        Settings settings;
        List<Banner> banners;
        List<Message> messages;
        Map<String, Page> pages;
    }

    Store(Path dir) throws IOException {
        CatalogSeed catalog = read(dir.resolve("catalog.json"), CatalogSeed.class);
        RegionsSeed regions = read(dir.resolve("regions.json"), RegionsSeed.class);
        PromoSeed promo = read(dir.resolve("promo.json"), PromoSeed.class);
        UsersSeed usersSeed = read(dir.resolve("users.json"), UsersSeed.class);
        ContentSeed content = read(dir.resolve("content.json"), ContentSeed.class);

        settings = content.settings;
        rootCategories = catalog.categories;
        for (Category c : rootCategories) {
            addCategory(c, 0);
        }
        for (Product p : catalog.products) {
            products.put(p.id, p);
            for (String n : p.ingredients) ingredientIds.putIfAbsent(n, ingredientIds.size() + 1);
        }
        // "sort" is the popularity rank, the order of the default sorting
        List<Product> byPopularity = new ArrayList<>(products.values());
        byPopularity.sort(Comparator.comparingInt((Product p) -> -p.popularity).thenComparingInt(p -> p.id));
        for (int i = 0; i < byPopularity.size(); i++) {
            byPopularity.get(i).sort = i;
        }
        for (City city : regions.cities) {
            cities.put(city.id, city);
            for (Point point : city.points) {
                point.city = city.id;
                points.put(point.id, point);
            }
        }
        overweight = regions.overweight;
        promoCodes = promo.codes;
        giftCodes = promo.gifts;
        for (Loyalty l : promo.loyalty) {
            loyalty.put(l.id, l);
        }
        LocalDateTime now = LocalDateTime.now(MOSCOW);
        for (User u : usersSeed.users) {
            users.put(u.id, u);
            if (u.token != null) tokens.put(u.token, u.id);
            Map<Integer, Favorite> fav = new LinkedHashMap<>();
            for (int id : u.favorites) {
                Favorite f = new Favorite();
                f.id = id;
                f.status = true;
                f.timestamp = now.minusDays(1).withNano(0);
                fav.put(id, f);
            }
            favorites.put(u.id, fav);
            if (u.cart.length > 0) {
                Cart cart = new Cart();
                cart.token = newToken();
                cart.user = u.id;
                for (int[] item : u.cart) {
                    CartLine line = new CartLine();
                    line.id = item[0];
                    line.amount = item[1];
                    line.timestamp = now.minusDays(1).withNano(0);
                    cart.lines.put(line.id, line);
                }
                carts.put(cart.token, cart);
            }
        }
        banners = content.banners;
        for (Message m : content.messages) {
            m.date = now.minusDays(m.days_ago).withNano(0);
            messages.add(m);
        }
        pages = content.pages;
        for (SeedOrder s : usersSeed.orders) {
            orders.put(s.id, seedOrder(s, now));
        }
    }

    private static <T> T read(Path file, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, type);
        }
    }

    private void addCategory(Category c, int parent) {
        c.parent = parent;
        categories.put(c.id, c);
        for (Category child : c.children) {
            // Children inherit the colour and the adults-only mark of their parent
            if (child.color == null) child.color = c.color;
            child.adults_only |= c.adults_only;
            addCategory(child, c.id);
        }
    }

    private Order seedOrder(SeedOrder s, LocalDateTime now) {
        Order o = new Order();
        o.id = s.id;
        o.user = s.user;
        o.status = s.status;
        o.source = s.source;
        o.date = now.minusDays(s.days_ago).withHour(11).withMinute(30).withSecond(0).withNano(0);
        o.deliveryDate = o.date.toLocalDate().plusDays(1);
        o.contentToken = newToken();
        o.phone = users.containsKey(s.user) ? users.get(s.user).phone : "";
        double sum = 0;
        for (int[] item : s.items) {
            Product p = products.get(item[0]);
            OrderLine line = new OrderLine();
            line.id = p.id;
            line.name = p.name;
            line.price = p.price;
            line.amount = item[1];
            sum += line.price * line.amount;
            o.lines.add(line);
        }
        if (s.point != 0) {
            Point point = points.get(s.point);
            o.deliveryName = "Самовывоз";
            o.address = point.address;
            o.pointId = String.valueOf(point.id);
            o.timeFrom = point.openHour();
            o.timeTo = point.closeHour();
        } else {
            CourierTerms terms = cities.get(s.city).delivery;
            o.deliveryName = "Курьерская доставка";
            o.deliveryPrice = sum >= terms.free_from ? 0 : terms.price;
            o.address = s.address;
            o.timeFrom = s.interval[0];
            o.timeTo = s.interval[1];
        }
        o.price = sum + o.deliveryPrice;
        return o;
    }

    String newToken() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE) + Long.toHexString(System.nanoTime());
    }

    boolean inCategory(Product p, int categoryId) {
        for (int c : p.categories) {
            for (int id = c; id != 0; id = categories.get(id).parent) {
                if (id == categoryId) return true;
            }
        }
        return false;
    }

    List<Product> group(Product p) {
        List<Product> result = new ArrayList<>();
        if (p.group == null) return result;
        for (Product other : products.values()) {
            if (p.group.equals(other.group)) result.add(other);
        }
        return result;
    }

    // The ingredient's id, 0 for a name no product has
    int ingredientId(String name) {
        return ingredientIds.getOrDefault(name, 0);
    }

    // The user a legacy login's user_key names, or null
    User userByKey(String key) {
        if (key == null || key.isEmpty()) return null;
        for (User u : users.values()) {
            if (key.equals(u.user_key)) return u;
        }
        return null;
    }

    double cardPrice(Product p, CardType type) {
        return Math.round(p.price * (100 - type.percent) / 100);
    }

    static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT).replace('ё', 'е');
    }

    static JsonArray ints(Iterable<Integer> values) {
        JsonArray a = new JsonArray();
        for (Integer v : values) a.add(v);
        return a;
    }
}
