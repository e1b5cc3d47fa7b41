/*
 * Twenty-nine constants naming event categories, one per app area such as cart, chat, search, push
 * and voice; the enum declares no fields or methods.
 */
package ru.sylalio.library.model.enums;

public enum EventCategory
{
    APPSFLYER,
    BANNER,
    BARCODE,
    CART,
    CATALOG,
    CHAT,
    FAVORITES,
    HISTORY,
    IMAGE_SEARCH,
    INSTALL,
    LOOK,
    LOYALTY,
    MAIN,
    MAP,
    MENU,
    MIGRATION,
    OFFER,
    ORDER,
    PRODUCT_CARD,
    PROFILE,
    PROMO_GIFT,
    PUSH,
    RATE_APP,
    SEARCH,
    SELFDELIVERY,
    SHARING_CART,
    SHARING_PRODUCT,
    TUTORIAL,
    VOICE
}
