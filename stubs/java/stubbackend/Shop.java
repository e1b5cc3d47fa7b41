// Stand-in for the pharmacy backend's shop: handbook, catalogue and search, cart with promo codes,
// gifts and loyalty cards, delivery and pickup dates, orders and their history, loyalty tables.
package stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.regex.Matcher;

import stubbackend.StubBackend.ApiError;
import stubbackend.StubBackend.Req;
import stubbackend.Store.Cart;
import stubbackend.Store.CartLine;
import stubbackend.Store.Category;
import stubbackend.Store.City;
import stubbackend.Store.Order;
import stubbackend.Store.OrderLine;
import stubbackend.Store.Point;
import stubbackend.Store.Product;

class Shop {

    private static final String COURIER = "smacs:courier";
    private static final String[][] FILTER_GROUPS = {
            {"form", "Форма выпуска"}, {"vendor", "Производитель"}, {"country", "Страна"}};

    private final StubBackend backend;
    private final Store store;

    Shop(StubBackend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    void routes() {
        backend.route("GET", "/handbook", this::handbook);
        backend.route("GET", "/categories/(\\d+)", this::category);
        backend.route("GET", "/offers", (req, m) -> listing(req, categoryOffers(req), true));
        // A search keeps its best matches first under the default order
        backend.route("GET", "/offers/search", (req, m) -> listing(req, search(req.param("q")), false));
        backend.route("GET", "/offers/ingredient", (req, m) -> listing(req, byIngredient(req.param("q")), true));
        backend.route("GET", "/offers/ids", this::offersByIds);
        backend.route("GET", "/offers/ean/([0-9A-Za-z]+)", this::offersByEan);
        backend.route("POST", "/offers/convert", this::convertOffers);
        backend.route("GET", "/offers/(\\d+)", this::offer);
        backend.route("GET", "/cart", (req, m) -> cartJson(req, cartFor(req), promoOf(req.param("promo"))));
        backend.route("PUT", "/cart", this::sendCart);
        backend.route("DELETE", "/cart", this::clearCart);
        backend.route("PUT", "/cart/items/(\\d+)", this::changeCartItem);
        backend.route("POST", "/cart/promo", (req, m) -> cartJson(req, cartFor(req), promoOf(req.json().get("promo"))));
        backend.route("GET", "/delivery", this::delivery);
        backend.route("POST", "/pickup/dates", this::pickupDates);
        backend.route("GET", "/loyalty", this::loyalty);
        backend.route("POST", "/orders", this::makeOrder);
        backend.route("GET", "/orders", this::orders);
        backend.route("GET", "/orders/(\\d+)", this::order);
    }

    // region Handbook and catalogue

    private Object handbook(Req req, Matcher m) {
        City city = store.cities.get(req.region());
        if (city == null) throw new ApiError(404, "Регион не найден");
        JsonObject result = new JsonObject();
        if (!"1".equals(req.param("offers_only"))) {
            if ("1".equals(req.param("cities"))) {
                JsonArray cities = new JsonArray();
                cities.add(cityJson(city));
                result.add("cities", cities);
            }
            JsonArray points = new JsonArray();
            for (Point p : city.points) points.add(pointJson(p));
            result.add("points", points);
            result.add("messages", backend.accounts.messagesJson(req, 0, 20));
            JsonObject cart = cartJson(req, cartFor(req), new JsonObject()).getAsJsonObject("cart");
            result.add("cart", cart);
        }
        JsonArray banners = new JsonArray();
        for (Store.Banner b : store.banners) banners.add(bannerJson(req, b));
        result.add("banners", banners);
        result.add("daily_offers", products(req, dailyOfferList()));
        return result;
    }

    private JsonObject cityJson(City city) {
        JsonObject o = new JsonObject();
        o.addProperty("id", city.id);
        o.addProperty("name", city.name);
        JsonArray streets = new JsonArray();
        for (Store.Street s : city.streets) {
            JsonObject street = new JsonObject();
            street.addProperty("id", s.id);
            street.addProperty("name", s.name);
            streets.add(street);
        }
        o.add("streets", streets);
        return o;
    }

    private JsonObject pointJson(Point p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("delivery_id", "smacs:pickup");
        o.addProperty("name", p.name);
        o.addProperty("address", p.address);
        o.addProperty("info", p.info);
        o.addProperty("phone", p.phone);
        o.addProperty("time_schedule", p.time_schedule);
        o.addProperty("lattitude", p.lattitude);
        o.addProperty("longitude", p.longitude);
        o.addProperty("is_partner", p.is_partner);
        o.addProperty("min_cart", p.min_cart);
        o.addProperty("max_weight", p.max_weight);
        if (p.metro != null) {
            JsonObject metro = new JsonObject();
            metro.addProperty("name", p.metro.name);
            metro.addProperty("color", p.metro.color);
            o.add("metro", metro);
        }
        return o;
    }

    private JsonObject bannerJson(Req req, Store.Banner b) {
        JsonObject text = new JsonObject();
        text.addProperty("title", b.title);
        text.addProperty("subtitle", b.subtitle);
        JsonObject content = new JsonObject();
        content.addProperty("url", b.url);
        content.addProperty("image", req.base() + "/images/banner-" + b.id + ".png");
        content.add("text", text);
        JsonObject target = new JsonObject();
        target.addProperty("type", b.type);
        target.addProperty("id", b.target);
        target.addProperty("value", "");
        target.addProperty("promo_code", b.promo_code);
        JsonObject o = new JsonObject();
        o.add("content", content);
        o.add("target", target);
        return o;
    }

    private Object category(Req req, Matcher m) {
        int id = Integer.parseInt(m.group(1));
        List<Category> children;
        if (id == 0) {
            children = store.rootCategories;
        } else {
            Category c = store.categories.get(id);
            if (c == null) throw new ApiError(404, "Категория не найдена");
            children = c.children;
        }
        JsonArray list = new JsonArray();
        int sort = 0;
        for (Category c : children) {
            int count = 0;
            for (Product p : store.products.values()) {
                if (p.active && store.inCategory(p, c.id)) count++;
            }
            JsonObject o = new JsonObject();
            o.addProperty("id", c.id);
            o.addProperty("name", c.name);
            o.addProperty("sort", sort++);
            o.addProperty("subcategories", !c.children.isEmpty());
            o.addProperty("count", count);
            o.addProperty("adults_only", c.adults_only);
            list.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("categories", list);
        return result;
    }

    private List<Product> categoryOffers(Req req) {
        int id = req.intParam("category", -1);
        if (store.categories.get(id) == null) throw new ApiError(404, "Категория не найдена");
        List<Product> result = new ArrayList<>();
        for (Product p : store.products.values()) {
            if (p.active && store.inCategory(p, id)) result.add(p);
        }
        return result;
    }

    // Every word of two letters or more that occurs in the name, vendor, form or ingredients
    // scores a point; the best matches come first when no other order is asked for
    private List<Product> search(String query) {
        String[] words = Store.lower(query).split("[^\\p{L}\\p{N}]+");
        Map<Product, Integer> scores = new LinkedHashMap<>();
        for (Product p : store.products.values()) {
            if (!p.active) continue;
            String text = Store.lower(p.name + " " + p.vendor + " " + p.form + " " + String.join(" ", p.ingredients));
            int score = 0;
            for (String w : words) {
                if (w.length() >= 2 && text.contains(w)) score++;
            }
            if (score > 0) scores.put(p, score);
        }
        List<Product> result = new ArrayList<>(scores.keySet());
        result.sort(Comparator.comparingInt((Product p) -> -scores.get(p)).thenComparingInt(p -> p.sort));
        return result;
    }

    // The ingredient by its id (as the product page passes it) or by a part of its name
    private List<Product> byIngredient(String ingredient) {
        String wanted = Store.lower(ingredient.trim());
        List<Product> result = new ArrayList<>();
        if (wanted.isEmpty()) return result;
        for (Product p : store.products.values()) {
            if (!p.active) continue;
            for (String name : p.ingredients) {
                if (wanted.equals(String.valueOf(store.ingredientId(name))) || Store.lower(name).contains(wanted)) {
                    result.add(p);
                    break;
                }
            }
        }
        return result;
    }

    // Products on sale, the deepest price cut first
    private List<Product> dailyOfferList() {
        List<Product> result = new ArrayList<>();
        for (Product p : store.products.values()) {
            if (p.active && (p.old_price > p.price || p.discount != null)) result.add(p);
        }
        result.sort(Comparator.comparingDouble((Product p) -> -(p.old_price > p.price ? (p.old_price - p.price) / p.old_price : p.discount.amount / 100.0))
                .thenComparingInt(p -> p.sort));
        return result.subList(0, Math.min(result.size(), store.settings.daily_offers));
    }

    // Filters (filter_<code>=a,b), sort order and paging over a list of products; "SORT" (the
    // default order) re-sorts by popularity rank only when sortByRank
    private Object listing(Req req, List<Product> base, boolean sortByRank) {
        List<Product> result = new ArrayList<>();
        for (Product p : base) {
            boolean keep = true;
            for (String[] group : FILTER_GROUPS) {
                String wanted = req.param("filter_" + group[0]);
                if (wanted.isEmpty()) continue;
                boolean any = false;
                for (String value : wanted.split(",")) {
                    any |= translit(field(p, group[0])).equals(value);
                }
                keep &= any;
            }
            if (keep) result.add(p);
        }
        Collator collator = Collator.getInstance(new Locale("ru"));
        switch (req.param("sort")) {
            case "PRICE_ASC":
                result.sort(Comparator.comparingDouble((Product p) -> p.price).thenComparingInt(p -> p.sort));
                break;
            case "PRICE_DESC":
                result.sort(Comparator.comparingDouble((Product p) -> -p.price).thenComparingInt(p -> p.sort));
                break;
            case "NAME_ASC":
                result.sort((a, b) -> collator.compare(a.name, b.name));
                break;
            case "NAME_DESC":
                result.sort((a, b) -> collator.compare(b.name, a.name));
                break;
            case "RATING":
                result.sort(Comparator.comparingInt((Product p) -> -p.rate).thenComparingInt(p -> p.sort));
                break;
            case "SORT":
                if (sortByRank) result.sort(Comparator.comparingInt(p -> p.sort));
                break;
            default:
                break;
        }
        int offset = Math.max(0, req.intParam("offset", 0));
        int limit = Math.max(1, req.intParam("limit", 20));
        List<Product> page = result.subList(Math.min(offset, result.size()), Math.min(offset + limit, result.size()));
        JsonObject o = new JsonObject();
        o.add("offers", products(req, page));
        o.addProperty("count", result.size());
        o.add("filters", filters(base));
        return o;
    }

    private JsonArray filters(List<Product> base) {
        JsonArray groups = new JsonArray();
        for (String[] group : FILTER_GROUPS) {
            Set<String> values = new LinkedHashSet<>();
            for (Product p : base) values.add(field(p, group[0]));
            if (values.size() < 2) continue;
            JsonArray list = new JsonArray();
            for (String v : values) {
                JsonObject f = new JsonObject();
                f.addProperty("name", v);
                f.addProperty("name_trans", translit(v));
                list.add(f);
            }
            JsonObject g = new JsonObject();
            g.addProperty("name", group[1]);
            g.addProperty("code", group[0]);
            g.add("values", list);
            groups.add(g);
        }
        return groups;
    }

    private static String field(Product p, String code) {
        switch (code) {
            case "form":
                return p.form;
            case "vendor":
                return p.vendor;
            default:
                return p.country;
        }
    }

    static String translit(String s) {
        String from = "абвгдеёжзийклмнопрстуфхцчшщъыьэюя";
        String[] to = {"a", "b", "v", "g", "d", "e", "e", "zh", "z", "i", "y", "k", "l", "m", "n", "o", "p", "r", "s", "t",
                "u", "f", "h", "ts", "ch", "sh", "sch", "", "y", "", "e", "yu", "ya"};
        StringBuilder sb = new StringBuilder();
        for (char c : s.toLowerCase(Locale.ROOT).toCharArray()) {
            int i = from.indexOf(c);
            if (i >= 0) sb.append(to[i]);
            else if (Character.isLetterOrDigit(c)) sb.append(c);
            else sb.append('_');
        }
        return sb.toString();
    }

    private Object offer(Req req, Matcher m) {
        Product p = store.products.get(Integer.parseInt(m.group(1)));
        if (p == null) throw new ApiError(404, "Товар не найден");
        return productJson(req, p, true);
    }

    private Object offersByIds(Req req, Matcher m) {
        JsonArray result = new JsonArray();
        for (String id : req.param("ids").split(",")) {
            Product p = id.trim().isEmpty() ? null : store.products.get(Integer.parseInt(id.trim()));
            if (p != null) result.add(productJson(req, p, false));
        }
        return result;
    }

    private Object offersByEan(Req req, Matcher m) {
        List<Product> found = new ArrayList<>();
        for (Product p : store.products.values()) {
            if (m.group(1).equals(p.ean)) found.add(p);
        }
        if (found.isEmpty()) throw new ApiError(404, "Товар не найден");
        JsonObject result = new JsonObject();
        result.add("offers", products(req, found));
        return result;
    }

    private Object convertOffers(Req req, Matcher m) {
        JsonArray pairs = new JsonArray();
        for (JsonElement old : req.json().getAsJsonArray("ids")) {
            for (Product p : store.products.values()) {
                if (p.old_id == old.getAsInt()) {
                    JsonObject pair = new JsonObject();
                    pair.addProperty("old", String.valueOf(p.old_id));
                    pair.addProperty("new", String.valueOf(p.id));
                    pairs.add(pair);
                }
            }
        }
        JsonObject result = new JsonObject();
        result.add("offers", pairs);
        return result;
    }

    private JsonArray products(Req req, List<Product> list) {
        JsonArray a = new JsonArray();
        for (Product p : list) a.add(productJson(req, p, false));
        return a;
    }

    // The product in the shape the app reads; "full" adds the card page parts. The instruction is
    // written before the reviews, compact, as the app's reader of it expects.
    JsonObject productJson(Req req, Product p, boolean full) {
        LocalDate today = LocalDate.now();
        City city = store.cities.get(req.region());
        String picture = req.base() + "/images/offer-" + p.id + ".png";
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        JsonArray pictures = new JsonArray();
        pictures.add(picture);
        o.add("pictures", pictures);
        o.addProperty("icon", picture);
        o.addProperty("country", p.country);
        o.addProperty("vendor", p.vendor);
        o.addProperty("form", p.form);
        o.addProperty("price", p.price);
        // The price before discounts: the product's own price when it has no older one
        o.addProperty("old_price", Math.max(p.old_price, p.price));
        o.addProperty("available_count", p.stock);
        o.addProperty("store_count", p.store_count);
        o.addProperty("ean", p.ean);
        o.addProperty("popularity", p.popularity);
        o.addProperty("rate", p.rate);
        o.addProperty("sort", p.sort);
        o.addProperty("weight", p.weight);
        o.addProperty("min_amount", p.min_amount);
        o.addProperty("adults_only", p.adults_only);
        o.addProperty("recipe_only", p.recipe_only);
        o.addProperty("no_promo", p.no_promo);
        o.addProperty("pickup_only", false);
        o.addProperty("active", p.active);
        o.addProperty("temperature", p.temperature);
        o.addProperty("gift", p.gift);
        if (p.discount != null) {
            JsonObject d = new JsonObject();
            d.addProperty("from", p.discount.from);
            d.addProperty("amount", p.discount.amount);
            d.addProperty("price", Math.round(p.price * (100 - p.discount.amount) / 100));
            o.add("discount", d);
        }
        if (p.card != null) {
            Store.Loyalty program = store.loyalty.get(p.card);
            JsonObject card = new JsonObject();
            card.addProperty("id", program.id);
            card.addProperty("name", program.name);
            card.addProperty("title", program.title);
            card.addProperty("price", store.cardPrice(p, program.card_types.get(0)));
            card.addProperty("limit", program.limit);
            o.add("card", card);
        }
        // Courier delivery takes a day, two when the local stores have none; pickup is the same
        // day from stock
        JsonObject delivery = new JsonObject();
        delivery.addProperty("date", today.plusDays(p.store_count > 0 ? 1 : 2).format(Store.DAY));
        delivery.addProperty("free_from", city != null && city.delivery != null ? city.delivery.free_from : 0);
        o.add("delivery", delivery);
        JsonObject pickup = new JsonObject();
        pickup.addProperty("date", today.plusDays(p.store_count > 0 ? 0 : 1).format(Store.DAY));
        o.add("pickup", pickup);
        if (!full) return o;

        if (p.shelflife != null) {
            JsonObject s = new JsonObject();
            s.addProperty("id", p.id * 10 + 1);
            s.addProperty("date", today.plusDays(p.shelflife.days).format(Store.DAY));
            s.addProperty("price", p.shelflife.price);
            JsonArray shelf = new JsonArray();
            shelf.add(s);
            o.add("shelflife", shelf);
        }
        JsonArray forms = new JsonArray();
        List<Product> group = store.group(p);
        double minPrice = Double.MAX_VALUE;
        for (Product f : group) minPrice = Math.min(minPrice, f.price);
        for (Product f : group) {
            JsonObject form = new JsonObject();
            form.addProperty("id", f.id);
            form.addProperty("name", f.dosage);
            form.addProperty("vendor", f.vendor);
            form.addProperty("country", f.country);
            form.addProperty("icon", req.base() + "/images/offer-" + f.id + ".png");
            form.addProperty("price", f.price);
            form.addProperty("available_count", f.stock);
            form.addProperty("ean", f.ean);
            form.addProperty("min_price", f.price == minPrice);
            form.addProperty("sort", f.sort);
            form.addProperty("old_price", f.old_price);
            form.addProperty("rate", f.rate);
            form.addProperty("reviews_count", f.reviews.size());
            form.addProperty("popularity", f.popularity);
            form.addProperty("form", f.form);
            forms.add(form);
        }
        o.add("forms", forms);
        JsonArray ingredients = new JsonArray();
        for (String name : p.ingredients) {
            JsonObject i = new JsonObject();
            i.addProperty("id", store.ingredientId(name));
            i.addProperty("name", name);
            ingredients.add(i);
        }
        o.add("ingredients", ingredients);
        JsonObject instruction = new JsonObject();
        for (Map.Entry<String, String> e : p.instruction.entrySet()) instruction.addProperty(e.getKey(), e.getValue());
        o.add("instruction", instruction);
        JsonArray reviews = new JsonArray();
        for (int i = 0; i < p.reviews.size(); i++) {
            Store.Review r = p.reviews.get(i);
            JsonObject review = new JsonObject();
            review.addProperty("id", p.id * 100 + i);
            review.addProperty("user", r.user);
            review.addProperty("rate", r.rate);
            review.addProperty("text", r.text);
            reviews.add(review);
        }
        o.add("reviews", reviews);
        return o;
    }

    private Store.PromoCode promoCode(String code) {
        for (Store.PromoCode promo : store.promoCodes) {
            if (promo.code.equalsIgnoreCase(code.trim())) return promo;
        }
        return null;
    }

    // endregion

    // region Cart

    // A signed-in user has one cart; a guest's cart is named by the "cart" cookie
    Cart cartFor(Req req) {
        Cart cart = null;
        if (req.user != null) {
            for (Cart c : store.carts.values()) {
                if (c.user == req.user.id) cart = c;
            }
        } else {
            Cart c = store.carts.get(req.cookies.get("cart"));
            if (c != null && c.user == 0) cart = c;
        }
        if (cart == null) {
            cart = new Cart();
            cart.token = store.newToken();
            cart.user = req.user != null ? req.user.id : 0;
            store.carts.put(cart.token, cart);
        }
        if (!cart.token.equals(req.cookies.get("cart"))) {
            req.setCookies.add("cart=" + cart.token + "; Path=/");
        }
        return cart;
    }

    private static JsonObject promoOf(Object raw) {
        try {
            JsonElement e = raw instanceof JsonElement ? (JsonElement) raw
                    : raw == null || raw.toString().isEmpty() ? null : new JsonParser().parse(raw.toString());
            return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
        } catch (Exception e) {
            throw new ApiError(400, "Неверный формат промокодов");
        }
    }

    private Object sendCart(Req req, Matcher m) {
        Cart cart = cartFor(req);
        LocalDateTime now = LocalDateTime.now().withNano(0);
        cart.lines.clear();
        for (JsonElement e : req.json().getAsJsonArray("items")) {
            JsonObject item = e.getAsJsonObject();
            int id = item.get("id").getAsInt();
            int amount = item.get("amount").getAsInt();
            if (store.products.containsKey(id) && amount > 0) {
                CartLine line = new CartLine();
                line.id = id;
                line.amount = amount;
                line.timestamp = now;
                cart.lines.put(id, line);
            }
        }
        return cartJson(req, cart, promoOf(req.json().get("promo")));
    }

    private Object clearCart(Req req, Matcher m) {
        Cart cart = cartFor(req);
        cart.lines.clear();
        cart.promo = new JsonObject();
        return cartJson(req, cart, new JsonObject());
    }

    private Object changeCartItem(Req req, Matcher m) {
        int id = Integer.parseInt(m.group(1));
        if (!store.products.containsKey(id)) throw new ApiError(404, "Товар не найден");
        Cart cart = cartFor(req);
        int amount = req.json().get("amount").getAsInt();
        if (amount <= 0) {
            cart.lines.remove(id);
        } else {
            CartLine line = cart.lines.computeIfAbsent(id, k -> new CartLine());
            line.id = id;
            line.amount = amount;
            line.timestamp = LocalDateTime.now().withNano(0);
        }
        return cartJson(req, cart, promoOf(req.json().get("promo")));
    }

    static class Pricing {
        final Map<Integer, Double> unit = new HashMap<>();
        final JsonArray statuses = new JsonArray();
        double sum;
        double total;
        double weight;
    }

    private static JsonObject status(String status, String program, String message) {
        JsonObject s = new JsonObject();
        s.addProperty("status", status);
        s.addProperty("program", program);
        s.addProperty("message", message);
        return s;
    }

    // Unit prices after quantity discounts, loyalty cards, promo codes and gifts, with one status
    // per code sent (only codes that pass change prices)
    Pricing price(Map<Integer, Integer> lines, JsonObject promo, Store.User user) {
        Pricing pricing = new Pricing();
        Map<Integer, Double> unit = pricing.unit;
        double baseSum = 0;
        for (Map.Entry<Integer, Integer> e : lines.entrySet()) {
            Product p = store.products.get(e.getKey());
            double price = p.price;
            if (p.discount != null && e.getValue() >= p.discount.from) {
                price = Math.round(p.price * (100 - p.discount.amount) / 100);
            }
            unit.put(p.id, price);
            baseSum += price * e.getValue();
            pricing.sum += p.price * e.getValue();
            pricing.weight += p.weight * e.getValue();
        }
        Store.PromoCode common = null;
        Store.GiftCode gift = null;
        for (Map.Entry<String, JsonElement> e : promo.entrySet()) {
            String program = e.getKey();
            JsonObject info = e.getValue().getAsJsonObject();
            String value = info.has("value") && !info.get("value").isJsonNull() ? info.get("value").getAsString().trim() : "";
            String type = info.has("type") && !info.get("type").isJsonNull() ? info.get("type").getAsString() : "COMMON";
            int offer = info.has("id") ? info.get("id").getAsInt() : 0;
            if ("GIFT".equals(type)) {
                Store.GiftCode g = null;
                for (Store.GiftCode c : store.giftCodes) {
                    if (c.code.equalsIgnoreCase(value) && c.offer == offer) g = c;
                }
                double rest = lines.containsKey(offer) ? baseSum - unit.get(offer) : baseSum;
                if (g == null) {
                    pricing.statuses.add(status("error", program, "Код подарка не найден"));
                } else if (user == null) {
                    pricing.statuses.add(status("need_auth", program, "Для получения подарка требуется авторизация"));
                } else if (!lines.containsKey(offer)) {
                    pricing.statuses.add(status("error", program, "Добавьте подарок в корзину"));
                } else if (rest < g.min_sum) {
                    pricing.statuses.add(status("error", program, "Подарок доступен при заказе от " + (int) g.min_sum + " ₽"));
                } else {
                    gift = g;
                    pricing.statuses.add(status("success", program, "Подарок добавлен в заказ"));
                }
            } else if ("promo".equals(program)) {
                Store.PromoCode c = promoCode(value);
                if (c == null) {
                    pricing.statuses.add(status("error", program, "Промокод не найден"));
                } else if (c.need_auth && user == null) {
                    pricing.statuses.add(status("need_auth", program, "Для применения промокода требуется авторизация"));
                } else if (c.first_order && hasOrders(user)) {
                    pricing.statuses.add(status("error", program, "Промокод действует только на первый заказ"));
                } else if (baseSum < c.min_sum) {
                    pricing.statuses.add(status("error", program, "Промокод действует при заказе от " + (int) c.min_sum + " ₽"));
                } else {
                    common = c;
                    pricing.statuses.add(status("success", program, ""));
                }
            } else {
                Store.Loyalty l = store.loyalty.get(program);
                boolean hasProducts = false;
                for (Integer id : lines.keySet()) hasProducts |= program.equals(store.products.get(id).card);
                if (l == null) {
                    pricing.statuses.add(status("error", program, "Программа не найдена"));
                } else if (!value.equalsIgnoreCase(l.booklet) && !l.cards.contains(value)) {
                    pricing.statuses.add(status("error", program, "Карта не найдена"));
                } else if (!hasProducts) {
                    pricing.statuses.add(status("error", program, "В корзине нет товаров программы"));
                } else {
                    for (Integer id : lines.keySet()) {
                        Product p = store.products.get(id);
                        if (program.equals(p.card)) unit.put(id, Math.min(unit.get(id), store.cardPrice(p, l.card_types.get(0))));
                    }
                    pricing.statuses.add(status("success", program, ""));
                }
            }
        }
        if (common != null) {
            double eligible = 0;
            for (Map.Entry<Integer, Integer> e : lines.entrySet()) {
                if (!store.products.get(e.getKey()).no_promo) eligible += unit.get(e.getKey()) * e.getValue();
            }
            // A fixed amount is spread over the eligible lines as a share of their sum
            double percent = common.percent > 0 ? common.percent : Math.min(100, common.amount * 100 / eligible);
            for (Integer id : lines.keySet()) {
                if (!store.products.get(id).no_promo) unit.put(id, (double) Math.round(unit.get(id) * (100 - percent) / 100));
            }
        }
        if (gift != null) unit.put(gift.offer, 1.0);
        for (Map.Entry<Integer, Integer> e : lines.entrySet()) pricing.total += unit.get(e.getKey()) * e.getValue();
        return pricing;
    }

    private boolean hasOrders(Store.User user) {
        for (Order o : store.orders.values()) {
            if (user != null && o.user == user.id) return true;
        }
        return false;
    }

    private static Map<Integer, Integer> amounts(Cart cart) {
        Map<Integer, Integer> lines = new LinkedHashMap<>();
        for (CartLine line : cart.lines.values()) lines.put(line.id, line.amount);
        return lines;
    }

    // Pickup points of the region that cannot hand this cart out: partner points take no
    // prescription or cold-chain goods
    private List<Integer> excludedPoints(Iterable<Integer> productIds) {
        boolean restricted = false;
        for (Integer id : productIds) {
            Product p = store.products.get(id);
            restricted |= p.recipe_only || !p.temperature.isEmpty();
        }
        List<Integer> result = new ArrayList<>();
        for (Point point : store.points.values()) {
            if (restricted && point.is_partner) result.add(point.id);
        }
        return result;
    }

    JsonObject cartJson(Req req, Cart cart, JsonObject promo) {
        if (promo.size() > 0) cart.promo = promo;
        Pricing pricing = price(amounts(cart), promo, req.user);
        JsonArray items = new JsonArray();
        for (CartLine line : cart.lines.values()) {
            Product p = store.products.get(line.id);
            JsonObject item = new JsonObject();
            item.addProperty("id", p.id);
            item.addProperty("name", p.name);
            item.addProperty("price", pricing.unit.get(p.id));
            item.addProperty("amount", line.amount);
            item.addProperty("timestamp", line.timestamp.format(Store.FULL));
            item.add("offer", productJson(req, p, false));
            items.add(item);
        }
        JsonObject c = new JsonObject();
        c.addProperty("token", cart.token);
        c.add("items", items);
        c.add("exclude_points", Store.ints(excludedPoints(cart.lines.keySet())));
        c.addProperty("sum", pricing.sum);
        c.addProperty("discount", pricing.sum - pricing.total);
        c.addProperty("total", pricing.total);
        JsonObject result = new JsonObject();
        result.add("cart", c);
        result.add("status", pricing.statuses);
        return result;
    }

    // endregion

    // region Delivery

    private Object delivery(Req req, Matcher m) {
        int cityId = req.intParam("city_id", 0);
        City city = store.cities.get(cityId != 0 ? cityId : req.region());
        if (city == null) throw new ApiError(404, "Город не найден");
        int streetId = req.intParam("street_id", 0);
        boolean streetKnown = streetId == 0;
        for (Store.Street s : city.streets) streetKnown |= s.id == streetId;
        if (!streetKnown) throw new ApiError(404, "Улица не найдена");
        double weight;
        try {
            weight = Double.parseDouble(req.param("weight"));
        } catch (NumberFormatException e) {
            weight = 0;
        }
        LocalDate start = notBeforeToday(() -> req.param("date"));
        JsonArray days = new JsonArray();
        Store.CourierTerms terms = city.delivery;
        // No courier in the city, or a cart too heavy for one: the operator arranges it
        if (terms != null && weight <= terms.max_weight) {
            // An interval can be booked until two hours before it starts
            LocalDateTime earliest = LocalDateTime.now().plusHours(2);
            for (int d = 0; d < terms.days; d++) {
                LocalDate day = start.plusDays(d);
                JsonArray intervals = new JsonArray();
                for (int[] hours : terms.intervals) {
                    LocalDateTime from = day.atTime(hours[0], 0);
                    if (from.isBefore(earliest)) continue;
                    JsonObject interval = new JsonObject();
                    interval.addProperty("price", terms.price);
                    interval.addProperty("free_from", terms.free_from);
                    interval.addProperty("date_time_from", from.format(Store.FULL));
                    interval.addProperty("date_time_to", day.atTime(hours[1], 0).format(Store.FULL));
                    intervals.add(interval);
                }
                if (intervals.size() == 0) continue;
                JsonObject o = new JsonObject();
                o.addProperty("date", day.atStartOfDay().format(Store.FULL));
                o.add("intervals", intervals);
                days.add(o);
            }
        }
        JsonObject result = new JsonObject();
        result.add("days", days);
        result.add("overweight", overweightJson());
        return result;
    }

    // The day asked for (yyyy-MM-dd), today when it is earlier, missing or unreadable
    private static LocalDate notBeforeToday(Supplier<String> date) {
        LocalDate today = LocalDate.now();
        try {
            LocalDate asked = LocalDate.parse(date.get(), Store.DAY);
            return asked.isAfter(today) ? asked : today;
        } catch (Exception e) {
            return today;
        }
    }

    private JsonArray overweightJson() {
        JsonArray a = new JsonArray();
        for (Store.Overweight o : store.overweight) {
            JsonObject band = new JsonObject();
            band.addProperty("from", o.from);
            band.addProperty("to", o.to);
            band.addProperty("extra", o.extra);
            a.add(band);
        }
        return a;
    }

    private double overweightPrice(double weight) {
        for (Store.Overweight o : store.overweight) {
            if (o.from < weight && weight <= o.to) return o.extra;
        }
        return 0;
    }

    // When each pickup point of the region can hand the cart out: the same day from its own stock
    // (an hour after the order, within opening hours), a day later when goods come from the
    // warehouse, one more day at partner points
    private Object pickupDates(Req req, Matcher m) {
        JsonObject body = req.json();
        LocalDate day = notBeforeToday(() -> body.get("date").getAsString());
        boolean fromWarehouse = false;
        for (JsonElement e : body.getAsJsonArray("items")) {
            Product p = store.products.get(e.getAsJsonObject().get("id").getAsInt());
            fromWarehouse |= p == null || e.getAsJsonObject().get("amount").getAsInt() > p.store_count;
        }
        City city = store.cities.get(req.region());
        JsonArray dates = new JsonArray();
        for (Point point : city != null ? city.points : new ArrayList<>(store.points.values())) {
            int lead = (fromWarehouse ? 1 : 0) + (point.is_partner ? 1 : 0);
            LocalDateTime ready = day.plusDays(lead).atTime(point.openHour(), 0);
            if (lead == 0 && day.equals(LocalDate.now())) {
                LocalDateTime soon = LocalDateTime.now().plusHours(1).withMinute(0).withSecond(0).withNano(0).plusHours(1);
                if (soon.isAfter(ready)) ready = soon;
                if (ready.toLocalDate().isAfter(day) || !ready.toLocalTime().isBefore(LocalTime.of(point.closeHour(), 0))) {
                    ready = day.plusDays(1).atTime(point.openHour(), 0);
                }
            }
            JsonObject o = new JsonObject();
            o.addProperty("point_id", String.valueOf(point.id));
            o.addProperty("date_time", ready.format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
            dates.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("dates", dates);
        return result;
    }

    // endregion

    // region Loyalty

    // The programme's price table for the offer: one row per dosage of the offer in the programme
    private Object loyalty(Req req, Matcher m) {
        Product offer = store.products.get(req.intParam("offer_id", 0));
        if (offer == null) throw new ApiError(404, "Товар не найден");
        String programId = req.param("program").isEmpty() ? offer.card : req.param("program");
        Store.Loyalty program = programId == null ? null : store.loyalty.get(programId);
        if (program == null) throw new ApiError(404, "Программа не найдена");
        List<Product> rows = store.group(offer);
        if (rows.isEmpty()) rows.add(offer);
        JsonArray result = new JsonArray();
        for (Product p : rows) {
            if (!program.id.equals(p.card)) continue;
            JsonArray types = new JsonArray();
            for (Store.CardType t : program.card_types) {
                JsonObject type = new JsonObject();
                type.addProperty("type", t.type);
                type.addProperty("name", t.name);
                type.addProperty("value", store.cardPrice(p, t));
                type.addProperty("buy_count", t.buy_count);
                types.add(type);
            }
            JsonObject row = new JsonObject();
            row.addProperty("id", p.id);
            row.addProperty("name", p.dosage != null ? p.dosage : p.name);
            row.addProperty("price", p.price);
            row.add("card_types", types);
            result.add(row);
        }
        return result;
    }

    // endregion

    // region Orders

    private Object makeOrder(Req req, Matcher m) {
        JsonObject body = req.json();
        Map<Integer, Integer> lines = new LinkedHashMap<>();
        if (body.has("products")) {
            for (JsonElement e : body.getAsJsonArray("products")) {
                JsonObject item = e.getAsJsonObject();
                int id = item.get("id").getAsInt();
                Product p = store.products.get(id);
                if (p == null) throw new ApiError(404, "Товар не найден");
                if (!p.active) throw new ApiError(400, "Товар «" + p.name + "» недоступен для заказа");
                lines.merge(id, item.get("amount").getAsInt(), Integer::sum);
            }
        }
        if (lines.isEmpty()) throw new ApiError(400, "Корзина пуста");
        String phone = Accounts.digits(req.str("userPhone"));
        if (phone.isEmpty()) throw new ApiError(400, "Укажите номер телефона");
        String shipping = req.str("shipping_id");
        if (shipping.isEmpty()) throw new ApiError(400, "Не выбран способ доставки");
        Cart cart = cartFor(req);
        JsonObject promo = body.has("promo") && body.get("promo").isJsonObject() && body.getAsJsonObject("promo").size() > 0
                ? body.getAsJsonObject("promo") : cart.promo;
        Pricing pricing = price(lines, promo, req.user);

        Order order = new Order();
        order.id = 50001;
        for (Integer id : store.orders.keySet()) order.id = Math.max(order.id, id + 1);
        order.user = req.user != null ? req.user.id : 0;
        // Every order is accepted at once with this status, and nothing in this class moves it on
        // later.
        order.status = "Принят";
        order.source = "app";
        order.date = LocalDateTime.now(Store.MOSCOW).withNano(0);
        order.phone = phone;
        order.comment = req.str("comment");
        order.contentToken = cart.token;
        String date = req.str("date");
        order.deliveryDate = date.length() >= 10 ? LocalDate.parse(date.substring(0, 10), Store.DAY) : null;
        if (COURIER.equals(shipping)) {
            City city = store.cities.get(body.has("city_id") && body.get("city_id").getAsInt() != 0
                    ? body.get("city_id").getAsInt() : req.region());
            if (req.str("deliveryAddress").isEmpty()) throw new ApiError(400, "Укажите адрес доставки");
            if (city == null || city.delivery == null) throw new ApiError(400, "В этом городе нет курьерской доставки");
            order.deliveryName = "Курьерская доставка";
            order.address = req.str("deliveryAddress");
            order.deliveryPrice = (pricing.total >= city.delivery.free_from ? 0 : city.delivery.price)
                    + overweightPrice(pricing.weight);
            order.timeFrom = hour(req.str("time_from"));
            order.timeTo = hour(req.str("time_to"));
        } else {
            Point point;
            try {
                point = store.points.get(Integer.parseInt(req.str("shipping_point")));
            } catch (NumberFormatException e) {
                point = null;
            }
            if (point == null) throw new ApiError(400, "Пункт самовывоза не найден");
            if (pricing.total < point.min_cart) {
                throw new ApiError(400, "Минимальная сумма заказа в этом пункте " + (int) point.min_cart + " ₽");
            }
            if (excludedPoints(lines.keySet()).contains(point.id)) {
                throw new ApiError(400, "Этот заказ нельзя получить в выбранном пункте");
            }
            order.deliveryName = "Самовывоз";
            order.address = point.address;
            order.pointId = String.valueOf(point.id);
            order.timeFrom = point.openHour();
            order.timeTo = point.closeHour();
        }
        for (Map.Entry<Integer, Integer> e : lines.entrySet()) {
            Product p = store.products.get(e.getKey());
            OrderLine line = new OrderLine();
            line.id = p.id;
            line.name = p.name;
            line.price = pricing.unit.get(p.id);
            line.amount = e.getValue();
            order.lines.add(line);
        }
        order.price = pricing.total + order.deliveryPrice;
        store.orders.put(order.id, order);
        if (order.user != 0) {
            backend.accounts.addMessage(order.user, "order",
                    "Заказ №" + order.id + " принят. Сумма " + (int) order.price + " ₽.");
        }
        StubBackend.log("order " + order.id + " for " + phone + ": " + (int) order.price + " rub, " + order.deliveryName);
        JsonObject result = new JsonObject();
        result.addProperty("id", order.id);
        result.addProperty("status", order.status);
        result.addProperty("price", order.price);
        return result;
    }

    private static int hour(String dateTime) {
        // "yyyy-MM-dd'T'HH:mm:ss..." → HH
        return dateTime.length() >= 13 ? Integer.parseInt(dateTime.substring(11, 13)) : 0;
    }

    private Object orders(Req req, Matcher m) {
        Store.User user = req.requireUser();
        List<Order> list = new ArrayList<>();
        for (Order o : store.orders.values()) {
            if (o.user == user.id) list.add(o);
        }
        list.sort(Comparator.comparingInt((Order o) -> -o.id));
        JsonArray orders = new JsonArray();
        for (Order o : list) orders.add(orderJson(req, o));
        JsonObject result = new JsonObject();
        result.add("orders", orders);
        return result;
    }

    private Object order(Req req, Matcher m) {
        Order o = store.orders.get(Integer.parseInt(m.group(1)));
        if (o == null) throw new ApiError(404, "Заказ не найден");
        // A guest's order is found by its number; a user's only by that user
        if (o.user != 0 && (req.user == null || req.user.id != o.user)) throw new ApiError(403, "Нет доступа к заказу");
        JsonObject result = new JsonObject();
        result.add("order", orderJson(req, o));
        return result;
    }

    JsonObject orderJson(Req req, Order o) {
        JsonObject delivery = new JsonObject();
        delivery.addProperty("name", o.deliveryName);
        delivery.addProperty("price", o.deliveryPrice);
        delivery.addProperty("date", o.deliveryDate != null ? o.deliveryDate.format(Store.DAY) : "");
        delivery.addProperty("address", o.address);
        delivery.addProperty("time_from", o.timeFrom);
        delivery.addProperty("time_to", o.timeTo);
        if (o.pointId != null) delivery.addProperty("point_id", o.pointId);
        JsonArray items = new JsonArray();
        for (OrderLine line : o.lines) {
            JsonObject item = new JsonObject();
            item.addProperty("name", line.name);
            item.addProperty("price", line.price);
            item.addProperty("amount", line.amount);
            item.add("offer", productJson(req, store.products.get(line.id), false));
            items.add(item);
        }
        JsonObject content = new JsonObject();
        content.addProperty("token", o.contentToken);
        content.add("items", items);
        JsonObject order = new JsonObject();
        order.addProperty("id", o.id);
        order.addProperty("status", o.status);
        order.addProperty("price", o.price);
        order.addProperty("date", o.date.format(Store.FULL));
        order.addProperty("source", o.source);
        order.add("delivery", delivery);
        order.add("content", content);
        return order;
    }

    // endregion
}
