/*
 * Keeps the signed-in user as a Gson JSON string in its own private SharedPreferences file. It
 * also copies the user's name, phone and email into the shared Preferences store, so checkout
 * contact fields follow the account. A single lazily built instance, created from the application
 * context, holds one editor that setUser and updateUser both reuse. Authorization is true when
 * either the cookie store's user key or the stored user's token is non-empty.
 */
package ru.sylalio.library.provider.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.provider.api.okhttp.Cookies;

public class AuthPreferencesClient extends AuthClient {

    private static final String PREFERENCES_NAME = "auth_client";

    private static AuthPreferencesClient instance;

    private static final String PREFERENCE_USER = "user";

    private SharedPreferences preferences;

    /**
     * Obtained once in the constructor and reused by every write here; each write ends with apply,
     * which persists asynchronously.
     */
    private SharedPreferences.Editor editor;

    private Gson gson;

    // Инстанс интерфейса хранения данных
    private Preferences defaultPreferences;

    // Работа с кукисами
    private Cookies cookiesManager;


    @SuppressLint("CommitPrefEdits")
    private AuthPreferencesClient(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        defaultPreferences = PreferencesFactory.getDefaultPreferences(context);
        editor = preferences.edit();
        gson = new Gson();
        cookiesManager = Cookies.getInstance(context);
    }

    public static AuthPreferencesClient getInstance() {
        if (instance == null)
            instance = new AuthPreferencesClient(PharmaApp.getInstance().getApplicationContext());

        return instance;
    }

    // Проверка авторизован ли пользователь
    @Override
    public boolean isUserAuthorized() {
        // Узнаём есть ли токен у сохранённого объекта
        String duepStoredToken = cookiesManager.getUserKey();
        String userStoredToken = "";
        // getUser reparses the stored JSON on each call, so this check and the next line each
        // parse it separately.
        if (getUser() != null) {
            userStoredToken = getUser().getToken();
        }
        return userStoredToken.length() > 0 || duepStoredToken.length() > 0;
    }

    @Nullable
    @Override
    public User getUser() {
        String userJsonString = preferences.getString(PREFERENCE_USER, null);

        if (userJsonString == null) return null;

        User user = null;

        // Заменяем subscription->1 на subscription->true,
        userJsonString = userJsonString.replace("subscription\":1", "subscription\":true");
        // Gson cannot read 0 or 1 as a boolean, so stored numeric flags are rewritten first; for
        // example {"subscription":0} becomes {"subscription":false}. A parse failure is swallowed
        // below and yields null.
        userJsonString = userJsonString.replace("subscription\":0", "subscription\":false");
        try {
            user = gson.fromJson(userJsonString, User.class);
        } catch (Exception ignored){
        }

        return user;
    }


    @Override
    public void setUser(User user) {
        // A null user removes only the stored JSON; the contact fields in the shared store keep
        // their last values.
        if (user == null) {
            editor.remove(PREFERENCE_USER);
        } else {
            editor.putString(PREFERENCE_USER, gson.toJson(user));
            defaultPreferences.setContactName(user.getName());
            defaultPreferences.setContactPhone(user.getPhone());
            defaultPreferences.setContactEmail(user.getEmail());
        }
        // Runs in both branches, so every sign-in or sign-out clears the adult confirmation.
        defaultPreferences.setIsUserAdult(false);
        editor.apply();
    }


    @Override
    public void updateUser(User user) {
        // Unlike setUser, this dereferences user without a null check and leaves the adult flag
        // untouched.
        editor.putString(PREFERENCE_USER, gson.toJson(user)).apply();
        defaultPreferences.setContactName(user.getName());
        defaultPreferences.setContactPhone(user.getPhone());
        defaultPreferences.setContactEmail(user.getEmail());
    }

}
