// Stand-in for the pharmacy backend's accounts: registration, login by e-mail or SMS code (codes
// are logged, no SMS is sent), password reset, profile, favourites, messages, push tokens,
// feedback and call-back requests.
package stubbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import stubbackend.StubBackend.ApiError;
import stubbackend.StubBackend.Req;
import stubbackend.Store.User;

import static stubbackend.StubBackend.message;

class Accounts {

    private final StubBackend backend;
    private final Store store;

    Accounts(StubBackend backend) {
        this.backend = backend;
        this.store = backend.store;
    }

    void routes() {
        backend.route("POST", "/users", this::register);
        backend.route("PUT", "/users/(\\d+)", this::updateProfile);
        backend.route("POST", "/auth/email", this::loginByEmail);
        backend.route("POST", "/auth/sms", this::sendSmsCode);
        backend.route("POST", "/auth/phone", this::loginByPhone);
        backend.route("POST", "/auth/password/reset", this::resetPassword);
        backend.route("POST", "/auth/password", this::setPassword);
        backend.route("POST", "/auth/logout", this::logout);
        backend.route("GET", "/favorites", (req, m) -> favoritesJson(req.requireUser()));
        backend.route("PUT", "/favorites", this::replaceFavorites);
        backend.route("PUT", "/favorites/(\\d+)", this::setFavorite);
        backend.route("GET", "/messages", (req, m) -> {
            JsonObject result = new JsonObject();
            result.add("messages", messagesJson(req, req.intParam("offset", 0), req.intParam("limit", 20)));
            return result;
        });
        backend.route("POST", "/push-tokens", this::addPushToken);
        backend.route("DELETE", "/push-tokens/(.+)", this::deletePushToken);
        backend.route("POST", "/feedback", this::feedback);
        backend.route("POST", "/callback", this::callback);
    }

    // A leading 8 of an 11-digit Russian number is the same number as with 7
    static String digits(String phone) {
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        return digits.length() == 11 && digits.startsWith("8") ? "7" + digits.substring(1) : digits;
    }

    private JsonObject userJson(User u, String token) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        // As the app formats it: "+7…" (LangUtils.formatPhoneNumber)
        o.addProperty("phone", u.phone.isEmpty() ? "" : "+" + u.phone);
        o.addProperty("email", u.email);
        if (token != null) o.addProperty("token", token);
        o.addProperty("auth", true);
        o.addProperty("employee", u.employee);
        o.addProperty("subscription", u.subscription);
        return o;
    }

    // A new token for the user, the user and the user's cart (which the cookie now names)
    private JsonObject login(Req req, User u) {
        String token = store.newToken();
        store.tokens.put(token, u.id);
        req.user = u;
        JsonObject result = new JsonObject();
        result.add("user", userJson(u, token));
        result.add("cart", backend.shop.cartJson(req, backend.shop.cartFor(req), new JsonObject()).getAsJsonObject("cart"));
        StubBackend.log("login of user " + u.id);
        return result;
    }

    private User byEmail(String email) {
        String wanted = email.trim();
        if (wanted.isEmpty()) return null;
        for (User u : store.users.values()) {
            if (u.email.equalsIgnoreCase(wanted)) return u;
        }
        return null;
    }

    private User byPhone(String phone) {
        for (User u : store.users.values()) {
            if (!phone.isEmpty() && u.phone.equals(phone)) return u;
        }
        return null;
    }

    private User newUser() {
        User u = new User();
        u.id = 1;
        for (Integer id : store.users.keySet()) u.id = Math.max(u.id, id + 1);
        store.users.put(u.id, u);
        store.favorites.put(u.id, new LinkedHashMap<>());
        return u;
    }

    private Object register(Req req, Matcher m) {
        String email = req.str("email").trim();
        String phone = digits(req.str("phone"));
        if (email.isEmpty() || req.str("password").isEmpty()) throw new ApiError(400, "Укажите e-mail и пароль");
        if (byEmail(email) != null) throw new ApiError(409, "Пользователь с таким e-mail уже зарегистрирован");
        if (byPhone(phone) != null) throw new ApiError(409, "Пользователь с таким телефоном уже зарегистрирован");
        User u = newUser();
        u.name = req.str("name").trim();
        u.phone = phone;
        u.email = email;
        u.password = req.str("password");
        StubBackend.log("registered user " + u.id + " <" + email + ">");
        JsonObject result = new JsonObject();
        result.add("user", userJson(u, null));
        return result;
    }

    private Object loginByEmail(Req req, Matcher m) {
        User u = byEmail(req.str("login"));
        if (u == null || !u.password.equals(req.str("password"))) throw new ApiError(401, "Неверный e-mail или пароль");
        return login(req, u);
    }

    private Object sendSmsCode(Req req, Matcher m) {
        String phone = digits(req.str("phone"));
        if (phone.length() < 10) throw new ApiError(400, "Неверный номер телефона");
        String code = String.format("%04d", store.random.nextInt(10000));
        store.smsCodes.put(phone, code);
        StubBackend.log("SMS to +" + phone + ": code " + code);
        return message("Код отправлен");
    }

    // A phone seen for the first time gets a new account
    private Object loginByPhone(Req req, Matcher m) {
        String phone = digits(req.str("phone"));
        String code = store.smsCodes.get(phone);
        if (code == null || !code.equals(req.str("code").trim())) throw new ApiError(401, "Неверный код подтверждения");
        store.smsCodes.remove(phone);
        User u = byPhone(phone);
        if (u == null) {
            u = newUser();
            u.phone = phone;
        }
        return login(req, u);
    }

    private Object resetPassword(Req req, Matcher m) {
        User u = byEmail(req.str("email"));
        if (u == null) throw new ApiError(404, "Пользователь с таким e-mail не найден");
        String code = String.format("%06d", store.random.nextInt(1000000));
        store.resetCodes.put(u.email, code);
        // Nothing is mailed: the reset code is only written to the log, though the reply says a
        // letter was sent, so the code has to be read from the log and sent back to setPassword.
        StubBackend.log("mail to " + u.email + ": eapteka://email=" + u.email + "&code=" + code);
        return message("Письмо отправлено");
    }

    private Object setPassword(Req req, Matcher m) {
        User u = byEmail(req.str("email"));
        String code = u == null ? null : store.resetCodes.get(u.email);
        if (code == null || !code.equals(req.str("code"))) throw new ApiError(400, "Неверная или устаревшая ссылка");
        if (req.str("password").isEmpty()) throw new ApiError(400, "Укажите пароль");
        u.password = req.str("password");
        store.resetCodes.remove(u.email);
        return message("Пароль изменён");
    }

    private Object logout(Req req, Matcher m) {
        store.tokens.remove(req.header("user-token"));
        return message("Выход выполнен");
    }

    private Object updateProfile(Req req, Matcher m) {
        User u = req.requireUser();
        if (u.id != Integer.parseInt(m.group(1))) throw new ApiError(403, "Нет доступа");
        String email = req.str("email").trim();
        String phone = digits(req.str("phone"));
        User other = byEmail(email);
        if (other != null && other != u) throw new ApiError(409, "Пользователь с таким e-mail уже зарегистрирован");
        other = byPhone(phone);
        if (other != null && other != u) throw new ApiError(409, "Пользователь с таким телефоном уже зарегистрирован");
        u.name = req.str("name").trim();
        u.phone = phone;
        u.email = email;
        u.subscription = req.json().has("subscription") && req.json().get("subscription").getAsBoolean();
        JsonObject result = new JsonObject();
        result.add("user", userJson(u, null));
        return result;
    }

    private JsonArray favoritesJson(User u) {
        JsonArray a = new JsonArray();
        for (Store.Favorite f : store.favorites.get(u.id).values()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", f.id);
            o.addProperty("timestamp", f.timestamp.format(Store.FULL));
            o.addProperty("status", f.status);
            a.add(o);
        }
        return a;
    }

    // A removal is kept as status false, so a device that still has it learns it was removed
    private Object setFavorite(Req req, Matcher m) {
        User u = req.requireUser();
        int id = Integer.parseInt(m.group(1));
        if (!store.products.containsKey(id)) throw new ApiError(404, "Товар не найден");
        Store.Favorite f = store.favorites.get(u.id).computeIfAbsent(id, k -> new Store.Favorite());
        f.id = id;
        f.status = req.json().get("status").getAsBoolean();
        f.timestamp = LocalDateTime.now().withNano(0);
        return favoritesJson(u);
    }

    private Object replaceFavorites(Req req, Matcher m) {
        User u = req.requireUser();
        if (req.body == null || !req.body.isJsonArray()) throw new ApiError(400, "Неверный формат запроса");
        Map<Integer, Store.Favorite> map = new LinkedHashMap<>();
        for (JsonElement e : req.body.getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject();
            Store.Favorite f = new Store.Favorite();
            f.id = o.get("id").getAsInt();
            f.status = !o.has("status") || o.get("status").getAsBoolean();
            f.timestamp = LocalDateTime.now().withNano(0);
            map.put(f.id, f);
        }
        store.favorites.put(u.id, map);
        return favoritesJson(u);
    }

    void addMessage(int user, String type, String text) {
        Store.Message msg = new Store.Message();
        msg.id = 1;
        for (Store.Message other : store.messages) msg.id = Math.max(msg.id, other.id + 1);
        msg.user = user;
        msg.type = type;
        msg.text = text;
        msg.date = LocalDateTime.now(Store.MOSCOW).withNano(0);
        store.messages.add(msg);
    }

    // News for everybody and the user's own messages, newest first
    JsonObject messagesJson(Req req, int offset, int limit) {
        User u = req.user != null ? req.user : store.userByKey(req.param("user_key"));
        List<Store.Message> list = new ArrayList<>();
        for (Store.Message msg : store.messages) {
            if (msg.user == 0 || (u != null && msg.user == u.id)) list.add(msg);
        }
        list.sort(Comparator.comparingInt((Store.Message msg) -> -msg.id));
        JsonArray page = new JsonArray();
        for (int i = Math.max(0, offset); i < Math.min(list.size(), offset + limit); i++) {
            Store.Message msg = list.get(i);
            JsonObject o = new JsonObject();
            o.addProperty("id", msg.id);
            o.addProperty("type", msg.type);
            o.addProperty("date", msg.date.format(Store.FULL));
            o.addProperty("text", msg.text);
            o.addProperty("isRead", false);
            page.add(o);
        }
        JsonObject result = new JsonObject();
        result.add("messages", page);
        result.addProperty("count", list.size());
        return result;
    }

    private Object addPushToken(Req req, Matcher m) {
        String token = req.str("token");
        if (token.isEmpty()) throw new ApiError(400, "Пустой токен");
        store.pushTokens.put(token, req.user != null ? req.user.id : 0);
        return message("Токен сохранён");
    }

    private Object deletePushToken(Req req, Matcher m) {
        store.pushTokens.remove(m.group(1));
        return message("Токен удалён");
    }

    private Object feedback(Req req, Matcher m) {
        if (req.str("text").trim().isEmpty()) throw new ApiError(400, "Введите сообщение");
        // The text is only added to the store's feedback list and logged; it is not passed on
        // anywhere, although the reply says the message was sent.
        store.feedback.add(req.json());
        StubBackend.log("feedback from " + req.str("email") + ": [" + req.str("theme") + "] " + req.str("text"));
        return message("Спасибо! Ваше сообщение отправлено");
    }

    private Object callback(Req req, Matcher m) {
        String phone = digits(req.str("phone"));
        if (phone.length() < 10) throw new ApiError(400, "Неверный номер телефона");
        store.feedback.add(req.json());
        // No call is arranged: the request only joins the feedback list and the log, although the
        // reply promises that an operator will call back.
        StubBackend.log("call back +" + phone + " at " + req.str("time"));
        return message("Оператор перезвонит вам в " + req.str("time"));
    }
}
