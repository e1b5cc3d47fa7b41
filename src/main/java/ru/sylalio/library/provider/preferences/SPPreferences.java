/*
 * Implements Preferences on top of one private SharedPreferences file, mapping each setting to a
 * typed key. Ints and booleans are stored directly, and strings are stored with null meaning
 * removal. Loyalty programs and daily offers are stored as Gson JSON arrays, and search history as
 * one joined string. A single lazily created instance owns an editor taken in the constructor;
 * setters write through it and then call apply, so values reach disk asynchronously while later
 * reads already see them. Getters supply defaults for missing keys: 0 for region and pickup, an
 * empty string for text, and true for last order with delivery.
 */
package ru.sylalio.library.provider.preferences;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;

import ru.sylalio.library.application.PharmaApp;
import ru.sylalio.library.model.native_classes.loyalty.Loyalty;
import ru.sylalio.library.view.activity.base.BaseActivity;

/**
 * Хранение настроек - Контактная информация, версия билда, токен корзины
 * */

public class SPPreferences extends Preferences {

    // Название на файл хранения данных
    private static final String PREFERENCES_NAME = "preferences";

    // Название преференции региона
    private static final String PREFERENCE_REGION_CODE = "regionCode";

    // ИД ПВЗ
    private static final String PICKUP_ID = "pickup_id";

    // Название преференции имени контакта в чекауте
    private static final String PREFERENCE_CONTACT_NAME = "contactName";
    // Название преференции телефона контакта в чекауте
    private static final String PREFERENCE_CONTACT_PHONE = "contactPhone";
    // Название преференции e-mail контакта в чекауте
    private static final String PREFERENCE_CONTACT_EMAIL = "contactEmail";

    // Текущий билд
    private static final String PREFERENCE_BUILD_VERSION= "build_version";

    // Статус постбэка
    private static final String PREFERENCE_IS_POSTBACK_SENT = "isPostBackSent";

    // Токен корзины
    private static final String PREFERENCE_CART_TOKEN = "cart_token";

    //Количество сообщений от сервера
    private static final String PREFERENCE_MESSAGES_MUNBER = "messagesNumber";

    // История поиска
    private static final String PREFERENCE_SEARCH_HISTORY = "searchHistory";

    // Идентификаторы посмотренных гайдов
    private static final String PREFERENCE_LAST_TUTORIAL = "lastTutorial";

    //  Идентификаторы изменения программ лояльности
    private static final String PREFERENCE_LOYALTY = "loyalty";

    //  Ежедневные скидки
    private static final String PREFERENCE_DAILY_OFFERS = "daily_offers";

    // последняя ли заказ с доставкой, если не последний- то самовывоз
    private static final String PREFERENCE_IS_LAST_ORDER_WITH_DELIVERY = "isLastOrderWithDelivery";

    // Сохрание юзерского выбора под 18+
    private static final String PREFERENCE_IS_USER_ADULT="isUserAdult";

    private static final String PREFERENCE_TIMESTAMP = "timestamp";

    // SharedPreferences singleton

    private static SPPreferences instance;
    private SharedPreferences preferences;
    /**
     * Taken once in the constructor and reused; setSearchHistory is the only setter that opens a
     * fresh editor instead.
     */
    private SharedPreferences.Editor editor;
    private Gson gson;

    @SuppressLint("CommitPrefEdits")
    private SPPreferences(Context context){
        preferences = context.getSharedPreferences(PREFERENCES_NAME,Context.MODE_PRIVATE);
        editor = preferences.edit();
        gson = new Gson();
    }

    /**
     * The context matters only on the first call, when it opens the file; later calls ignore it
     * and return the same instance.
     */
    public static SPPreferences getInstance(Context context){
        if(instance == null)
            instance = new SPPreferences(context);
        return instance;
    }

    /**
     * Shared by the contact setters: a null value deletes the key, so the getter falls back to its
     * empty-string default; the store is returned for chaining.
     */
    private Preferences setStringPreference(@NonNull String key, @Nullable String value){
        if(value == null)
            editor.remove(key);
        else
            editor.putString(key, value);
        editor.apply();
        return this;
    }

    // region Кодированиe региона
    @Override
    public Preferences setRegionCode(int code) {
        editor.putInt(PREFERENCE_REGION_CODE, code).apply();
        return this;
    }

    @Override
    public int getRegionCode() {
        // 0 is returned when no region has been saved.
        return preferences.getInt(PREFERENCE_REGION_CODE, 0);
    }
    // endregion

    // region Имя контакта в чекауте
    @Override
    public Preferences setContactName(String name){
        return setStringPreference(PREFERENCE_CONTACT_NAME, name);
    }

    @Override
    @NonNull
    public String getContactName(){
        return preferences.getString(PREFERENCE_CONTACT_NAME, "");
    }
    // endregion

    // region Телефон контакта в чекауте
    @Override
    public Preferences setContactPhone(String phone) {
        return setStringPreference(PREFERENCE_CONTACT_PHONE, phone);
    }

    @Override
    @NonNull
    public String getContactPhone() {
        return preferences.getString(PREFERENCE_CONTACT_PHONE, "");
    }
    // endregion

    // region e-mail контакта в чекауте
    @Override
    public Preferences setContactEmail(String email) {
        return setStringPreference(PREFERENCE_CONTACT_EMAIL, email);
    }

    @Override
    @NonNull
    public String getContactEmail(){
        return preferences.getString(PREFERENCE_CONTACT_EMAIL, "");
    }
    // endregion

    // region Получение версии билда
    @Override
    public Preferences setBuildVersion(String buildVersion) {
        editor.putString(PREFERENCE_BUILD_VERSION, buildVersion).apply();
        return this;
    }

    @Override
    public String getBuildVersion() {
        // The fallback is computed on every call, even when a version is stored: it reads the
        // VERSION_NAME build config value through BaseActivity and casts it to String.
        return preferences.getString(
                PREFERENCE_BUILD_VERSION, (String) BaseActivity.getBuildConfigValue(
                        PharmaApp.getInstance().getApplicationContext(), "VERSION_NAME"
                )
        );
    }
    // endregion

    // region PostBack
    @Override
    public Preferences setPostbackSendStatus(boolean isPostBackSent) {
        editor.putBoolean(PREFERENCE_IS_POSTBACK_SENT, isPostBackSent).apply();
        return this;
    }

    @Override
    public boolean getPostbackSendStatus() {
        return preferences.getBoolean(PREFERENCE_IS_POSTBACK_SENT, false);
    }
    // endregion

    // region Токен корзины
    @Override
    public Preferences setCartToken(String token){
        // Same null-removes rule as setStringPreference; after removal, getCartToken yields an
        // empty string.
        if(token == null)
            editor.remove(PREFERENCE_CART_TOKEN);
        else
            editor.putString(PREFERENCE_CART_TOKEN, token);
        editor.apply();
        return this;
    }

    @Override
    public String getCartToken(){
        return preferences.getString(PREFERENCE_CART_TOKEN, "");
    }
    // endregion

    // region Количество сообщений от сервера
    @Override
    public Preferences setMessagesCount(int messagesCount) {
        editor.putInt(PREFERENCE_MESSAGES_MUNBER, messagesCount).apply();
        return this;
    }

    @Override
    public int getMessagesCount() {
        return preferences.getInt(PREFERENCE_MESSAGES_MUNBER, 0);
    }
    // endregion

    // region История поиска
    @Override
    public void setSearchHistory(ArrayList<String> historyArray){
        // The array is sized to the list, so toArray fills it in place and returns it.
        String[] historyStringArray = new String[historyArray.size()];
        historyStringArray = historyArray.toArray(historyStringArray);
        // Entries are joined with a fixed separator string, so a list of two entries is stored as
        // the first entry, the separator, then the second entry. This round-trips only entries
        // that do not themselves contain the separator.
        preferences.edit().putString(PREFERENCE_SEARCH_HISTORY, TextUtils.join("‚‗‚", historyStringArray)).apply();
    }

    @Override
    public ArrayList<String> getSearchHistory(){
        // An empty or missing value splits into an empty array, so an empty list is returned; the
        // result is always a new, mutable ArrayList.
        String[] historyStringArray = TextUtils.split(preferences.getString(PREFERENCE_SEARCH_HISTORY, ""), "‚‗‚");
        return new ArrayList<>(Arrays.asList(historyStringArray));
    }
    // endregion

    // region Просмотренные гайды
    @Override
    public Preferences setLastViewedTutorial(String tutorialId) {
        // A null id removes the key, after which the getter returns an empty string.
        if (tutorialId == null) editor.remove(PREFERENCE_LAST_TUTORIAL);
        else editor.putString(PREFERENCE_LAST_TUTORIAL, tutorialId);
        editor.apply();
        return this;
    }

    @Override
    public String getLastViewedTutorial() {
        return preferences.getString(PREFERENCE_LAST_TUTORIAL, "");
    }
    // endregion

    // region Программы лояльности для карт
    @Override
    public Preferences setLoyalty(ArrayList<Loyalty> loyalty) {
        // A null list is stored as an empty string, which getLoyalty reads back as an empty list.
        if (loyalty == null) {
            editor.putString(PREFERENCE_LOYALTY, "");
            editor.apply();
            return this;
        }

        Loyalty[] arr = new Loyalty[loyalty.size()];
        arr = loyalty.toArray(arr);

        // Serialized as a JSON array so that getLoyalty can parse it back with a Loyalty[] type
        // token.
        String str = gson.toJson(arr);
        editor.putString(PREFERENCE_LOYALTY, str);
        editor.apply();
        return this;
    }

    // Получение списка программ лояльности
    @Override
    public ArrayList<Loyalty> getLoyalty() {
        String arrayStr = preferences.getString(PREFERENCE_LOYALTY, "");
        Loyalty[] arr = gson.fromJson(arrayStr, new TypeToken<Loyalty[]>() {
        }.getType());

        // Gson returns null for the empty string written for a null list or used for a missing
        // key, so that case becomes an empty list.
        if (arr != null) return new ArrayList<>(Arrays.asList(arr));

        else return new ArrayList<>();
    }
    //endregion

    // region Программы Ежедневных Скидок
    @Override
    public void setDailyOffers(ArrayList<Integer> offers) {
        if (offers == null) {
            editor.putString(PREFERENCE_DAILY_OFFERS, "").apply();
            return;
        }
        // For example, [3, 7] is written as the JSON text [3,7] and read back by getDailyOffers as
        // the same two integers.
        Integer[] arr = offers.toArray(new Integer[offers.size()]);

        editor.putString(PREFERENCE_DAILY_OFFERS, gson.toJson(arr)).apply();
    }

    // Получение списка ежедневных скидок
    @Override
    public ArrayList<Integer> getDailyOffers() {
        String arrayStr = preferences.getString(PREFERENCE_DAILY_OFFERS, "");
        Integer[] arr = gson.fromJson(arrayStr, new TypeToken<Integer[]>() {
        }.getType());

        // Null arises from an empty or absent value, as in getLoyalty, and maps to an empty list.
        if (arr != null) return new ArrayList<>(Arrays.asList(arr));
        else return new ArrayList<>();
    }
    //endregion

    // region Сохранение 18+
    @Override
    public Preferences setIsUserAdult(boolean isAdult){
        editor.putBoolean(PREFERENCE_IS_USER_ADULT, isAdult);
        // commit writes synchronously on the calling thread, unlike the apply used elsewhere; its
        // success result is not checked.
        editor.commit();
        return this;
    }

    @Override
    public boolean getIsUserAdult(){
        // False when never saved, and AuthPreferencesClient.setUser sets it back to false on each
        // user change.
        return preferences.getBoolean(PREFERENCE_IS_USER_ADULT, false);
    }
    // endregion

    // region Сохранение дефолтной точки самовывоза
    @Override
    public void setPickupId(int id){
        editor.putInt(PICKUP_ID, id);
        editor.apply();
    }
    @Override
    public int getPickupId(){
        // 0 when no pickup point has been saved.
        return preferences.getInt(PICKUP_ID, 0);
    }

    @Override
    public void setIsLastOrderWithDelivery(boolean isLastOrderWithDelivery) {
        editor.putBoolean(PREFERENCE_IS_LAST_ORDER_WITH_DELIVERY, isLastOrderWithDelivery).apply();
    }

    @Override
    public boolean getIsLastOrderWithDelivery() {
        // Defaults to true, so before any order is recorded, delivery is assumed rather than
        // pickup.
        return preferences.getBoolean(PREFERENCE_IS_LAST_ORDER_WITH_DELIVERY, true);
    }

    //endregion

}
