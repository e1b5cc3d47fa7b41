/*
 * Abstract key-value settings store covering region, checkout contact details, build version,
 * postback flag, cart token, message count, search history, last tutorial, loyalty programs, daily
 * offers, adult confirmation, pickup point and last delivery choice. Most setters return the store
 * itself so calls can be chained. The search-history, daily-offers, pickup and last-order setters
 * return nothing. SPPreferences is the implementation that PreferencesFactory hands out.
 */
package ru.sylalio.library.provider.preferences;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import ru.sylalio.library.model.native_classes.loyalty.Loyalty;

/**
 * Интерфейс хранения настроек
 * */

public abstract class Preferences{

    // Текущий ID выбранного региона
    public abstract Preferences setRegionCode(int regionCode);
    public abstract int getRegionCode();

    // Контактные данные(которые пользователь ввёл в чекаут) в Preferences переменные
    public abstract Preferences setContactName(String contactName);
    /**
     * Contact getters are declared non-null; SPPreferences returns an empty string when nothing is
     * stored.
     */
    @NonNull
    public abstract String getContactName();
    public abstract Preferences setContactPhone(String contactPhone);
    @NonNull
    public abstract String getContactPhone();
    public abstract Preferences setContactEmail(String contactEmail);
    @NonNull
    public abstract String getContactEmail();

    // Текущий билд
    public abstract Preferences setBuildVersion(String buildVersion);
    public abstract String getBuildVersion();

    // Отправлялся ли Постбек
    public abstract Preferences setPostbackSendStatus(boolean isPostBackSent);
    public abstract boolean getPostbackSendStatus();

    public abstract Preferences setCartToken(String token);
    public abstract String getCartToken();

    public abstract Preferences setMessagesCount(int count);
    public abstract int getMessagesCount();

    public abstract void setSearchHistory(ArrayList<String> result);
    public abstract ArrayList<String> getSearchHistory();

    public abstract Preferences setLastViewedTutorial(String tutorialId);
    public abstract String getLastViewedTutorial();

    /**
     * Two declarations share this line: the loyalty setter and its getter.
     */
    public abstract Preferences setLoyalty(ArrayList<Loyalty> loyalty);    public abstract ArrayList<Loyalty> getLoyalty();

    public abstract void setDailyOffers(ArrayList<Integer> offers);    public abstract ArrayList<Integer> getDailyOffers();

    /**
     * AuthPreferencesClient.setUser resets this to false on every call.
     */
    public abstract Preferences setIsUserAdult(boolean isAdult);
    public abstract boolean getIsUserAdult();

    public abstract void setPickupId(int id);
    public abstract int getPickupId();

    public abstract void setIsLastOrderWithDelivery(boolean isLastOrderWithDelivery);
    public abstract boolean getIsLastOrderWithDelivery();
}
