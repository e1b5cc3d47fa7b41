/*
 * Defines string constants and nothing else: screen names for activities and fragments, menu item
 * names, and short event labels grouped by feature (cart, map, catalog, favorites, offers, chat,
 * promo gifts, banners, orders, profile and search). The class has no methods and no mutable
 * state, so no call order applies. Each field is a compile-time constant, so the Java compiler
 * copies its value into every class that reads it, and a changed value reaches only code
 * recompiled against this class. Many labels repeat across groups; for example "count_plus"
 * appears under cart, catalog, favorites and offers, so a value alone does not show which group it
 * came from.
 */
package ru.sylalio.library.model.constants;

/**
 * Declared final so no subclass can add fields that hide these names; every member is static, so
 * readers use them as Events.NAME without an instance.
 */
public final class Events {

    // Content Section
    // Activities
    public static final String ACTIVITY_USER_INFO = "UserInfoActivity";
    /**
     * Screen name values are distinct within this block, so any one of them can serve as an
     * unambiguous key among the screen names.
     */
    public static final String ACTIVITY_PROFILE = "ProfileActivity";
    public static final String ACTIVITY_UPDATE_PROFILE = "UpdateProfileActivity";
    public static final String ACTIVITY_AUTHORIZATION = "AuthorizationActivity";
    public static final String ACTIVITY_REGISTER = "RegisterActivity";
    public static final String ACTIVITY_CONFIRM_SMS = "ConfirmSMSCodeActivity";
    public static final String ACTIVITY_RESTORE_PASSWORD = "RestorePasswordActivity";
    public static final String ACTIVITY_LOYALTY = "LoyaltyActivity";
    public static final String ACTIVITY_SELECT_CITY = "SelectCityActivity";
    public static final String ACTIVITY_PAYMENTS = "PaymentsActivity";
    public static final String ACTIVITY_CONTACTS = "ContactsActivity";
    public static final String ACTIVITY_ABOUT = "AboutActivity";
    /**
     * The four WebView values share the "WebViewActivity_" prefix and differ only after the
     * underscore, so they can be matched on that prefix as a group or compared whole to tell the
     * pages apart.
     */
    public static final String ACTIVITY_WEB_VIEW_ABOUT = "WebViewActivity_About";
    public static final String ACTIVITY_WEB_VIEW_DELIVERY = "WebViewActivity_Delivery";
    public static final String ACTIVITY_WEB_VIEW_DELIVERY_SUBURB = "WebViewActivity_Delivery_Suburb";
    public static final String ACTIVITY_WEB_VIEW_PAYMENT = "WebViewActivity_Payment";
    public static final String ACTIVITY_WEB_VIEW_LICENSE = "WebViewActivity_License";
    public static final String ACTIVITY_SELF_DELIVERY = "SelectDeliveryActivity";
    public static final String ACTIVITY_BAR_CODE = "BarCodeSearchActivity";
    public static final String ACTIVITY_ORDER_HISTORY_LIST = "OrderHistoryListActivity";
    public static final String ACTIVITY_FAVORITE_LIST = "FavoritesActivity";
    public static final String ACTIVITY_MESSAGES_HISTORY_LIST = "MessagesListActivity";
    public static final String ACTIVITY_SEARCH_PRODUCTS = "TextSearchActivity";
    public static final String ACTIVITY_CATALOG = "CatalogActivity";
    public static final String ACTIVITY_IMAGE_SEARCH = "ImageSearchActivity";
    public static final String ACTIVITY_FEEDBACK = "FeedbackActivity";
    public static final String ACTIVITY_VOICE_SEARCH = "VoiceSearchActivity";
    /**
     * The "_deprecated" ending is part of each of these three strings, so matching code must use
     * the full suffixed text; "CartActivity" alone is not equal to ACTIVITY_CART.
     */
    public static final String ACTIVITY_CART = "CartActivity_deprecated";
    public static final String FRAGMENT_CART = "CartFragment_deprecated";
    public static final String FRAGMENT_CART_EMPTY_STATE = "CartEmptyStateFragment_deprecated";
    public static final String ACTIVITY_LOGIN = "LoginActivity";
    public static final String FRAGMENT_PHONE_AUTH = "PhoneAuthorizationFragment";
    public static final String FRAGMENT_EMAIL_AUTH = "EmailAuthorizationFragment";
    public static final String ACTIVITY_START = "StartActivity";
    public static final String ACTIVITY_MAIN = "MainActivity";
    public static final String FRAGMENT_FAVORITES_EMPTY_STATE = "FavoritesEmptyStateFragment";
    public static final String ACTIVITY_PRODUCT = "ProductActivity";
    public static final String ACTIVITY_ORDER_FORM = "OrderFormActivity";
    public static final String FRAGMENT_DELIVERY = "DeliveryFragment";
    public static final String ACTIVITY_DELIVERY = "DeliveryActivity";
    public static final String ACTIVITY_DELIVERY_PICKER = "DeliveryPickerActivity";
    public static final String FRAGMENT_DELIVERY_PICKER_MAP = "DeliveryPickerMapFragment";
    public static final String FRAGMENT_DELIVERY_PICKER_LIST = "DeliveryPickerListFragment";
    public static final String FRAGMENT_SELF_DELIVERY = "SelfDeliveryFragment";
    public static final String ACTIVITY_SELF_DELIVERY_PICKER = "SelfDeliveryPickerActivity";
    public static final String FRAGMENT_SELF_DELIVERY_PICKER_LIST = "SelfDeliveryListPickerFragment";
    public static final String FRAGMENT_SELF_DELIVERY_PICKER_MAP = "SelfDeliveryMapPickerFragment";
    public static final String ACTIVITY_CHANGE_LOCATION = "ChangeLocationActivity";
    public static final String ACTIVITY_CHOOSE_CALL_TIME = "ChooseCallTimeActivity";
    public static final String ACTIVITY_CHOOSE_DELIVERY_TIME = "ChooseDeliveryTimeActivity";
    public static final String ACTIVITY_CHOSE_GIFT = "ChoseGiftActivity";
    public static final String ACTIVITY_THANK_YOU = "ThankYouActivity";
    public static final String ACTIVITY_CALLBACK = "CallbackActivity";
    public static final String ACTIVITY_CHAT_REASON_CHOOSER = "ChatReasonChooserActivity";
    public static final String ACTIVITY_CHAT = "ChatActivity";
    public static final String FRAGMENT_PRODUCT_LIST = "ProductListFragment";
    public static final String FRAGMENT_CATEGORY_LIST = "CategoryListFragment";
    public static final String ACTIVITY_RECIPE_RECOGNITION = "RecipeRecognitionActivity";
    public static final String ACTIVITY_ORDER_REPEAT = "OrderRepeatActivity";

    // Menu
    public static final String MENU_PROFILE = "Profile";
    /**
     * Menu values are bare CamelCase words with no suffix, unlike the screen names above, which
     * end in "Activity" or "Fragment" before any underscore suffix.
     */
    public static final String MENU_ORDERS_HISTORY = "OrdersHistory";
    public static final String MENU_FAVORITES = "Favorites";
    public static final String MENU_DELIVERY = "Delivery";
    public static final String MENU_SELF_DELIVERY = "SelfDelivery";
    public static final String MENU_PAYMENTS = "Payments";
    public static final String MENU_CONTACTS = "Contacts";
    public static final String MENU_ABOUT_COMPANY = "AboutCompany";
    public static final String MENU_CART = "Cart";
    public static final String MENU_CATALOG = "Catalog";
    public static final String MENU_MESSAGES = "Messages";
    public static final String MENU_MAIN = "Main";
    /**
     * The value is "ChangeCity" rather than "City", so an equality check against the constant
     * name's last word would not match.
     */
    public static final String MENU_CITY = "ChangeCity";

    // Cart
    public static final String CART_COUNT_PLUS = "count_plus";
    /**
     * CART_COUNT_PLUS and CART_COUNT_MINUS hold the same strings as the catalog, favorites and
     * offer count constants below, so a switch that lists two of them as case labels fails to
     * compile with a duplicate label.
     */
    public static final String CART_COUNT_MINUS = "count_minus";
    /**
     * Both dialog labels start with "no_active_product_dialog_" and differ only in the final
     * action, "delete" or "go_back".
     */
    public static final String CART_NO_ACTIVE_PRODUCT_DIALOG_DELETE = "no_active_product_dialog_delete";
    public static final String CART_NO_ACTIVE_PRODUCT_DIALOG_GO_BACK = "no_active_product_dialog_go_back";

    // Вкладка Карта. события, отправляемые на все вкладки
    public static final String MAP_START_NAVIGATOR = "start_navigator";
    public static final String MAP_GEOCODE_FAILED = "geocode_failed";
    public static final String MAP_PARSING_OK = "parsing_ok";
    public static final String MAP_PARSING_FAILED = "parsing_failed";
    public static final String MAP_REVERSE_GEOCODE_FAILED = "reverse_geocode_failed";
    public static final String MAP_USER_LOCATION_PRESSED = "user_location_pressed";
    public static final String MAP_SELECT_ADDRESS = "select_address_pressed";
    /**
     * SELFDELIVERY_USER_LOCATION_PRESSED and SELFDELIVERY_SELECT_ADDRESS equal
     * MAP_USER_LOCATION_PRESSED and MAP_SELECT_ADDRESS character for character, so the string
     * alone cannot tell a map event from a self-delivery event.
     */
    public static final String SELFDELIVERY_USER_LOCATION_PRESSED = "user_location_pressed";
    public static final String SELFDELIVERY_SELECT_ADDRESS = "select_address_pressed";
    /**
     * "map_select" and "list_select" are the only self-delivery labels that do not also appear in
     * the map group.
     */
    public static final String SELFDELIVERY_SELECT_FROM_MAP = "map_select";
    public static final String SELFDELIVERY_SELECT_FROM_LIST = "list_select";

    // Вкладка Каталог
    public static final String CATALOG_COUNT_PLUS = "count_plus";
    public static final String CATALOG_COUNT_MINUS = "count_minus";
    /**
     * "add_to_cart" is also the value of FAVORITES_ADD_TO_CART and OFFER_ADD_TO_CART, and
     * "go_to_cart" equals OFFER_GO_TO_CART, so these compare equal across the three groups.
     */
    public static final String CATALOG_ADD_TO_CART = "add_to_cart";
    public static final String CATALOG_GO_TO_CART = "go_to_cart";
    /**
     * All four search labels end in "search_for": "barcode_search_for", "search_for",
     * "active_ingredient_search_for" and "voice_search_for", so a check like
     * endsWith("search_for") matches every one of them, while equals is needed to pick a single
     * kind.
     */
    public static final String CATALOG_BARCODE_SEARCH = "barcode_search_for";
    public static final String CATALOG_SEARCH_FOR = "search_for";
    public static final String CATALOG_INGREDIENT_SEARCH = "active_ingredient_search_for";
    public static final String CATALOG_VOICE_SEARCH = "voice_search_for";
    /**
     * These three are the shortest catalog labels; "offer" here is a different string from every
     * OFFER_ constant below.
     */
    public static final String CATALOG_MAIN = "main";
    public static final String CATALOG_SUB = "sub";
    public static final String CATALOG_OFFER = "offer";

    // Навигация из какого экрана произошла из списка можно узнать из имен предыдущих экранов:
    public static final String SEARCH_FROM_SHORTCUT = "from_shortcut";
    public static final String SELECT_ACTIVE_INGREDIENT = "select_active_ingredient";
    public static final String SELECT_PRODUCT_FORM = "select_product_form";

    // Вкладка Лояльность
    public static final String LOYALTY_PROGRAM_DETAILS = "loyalty_program_details";

    // Модельное событие фавриты
    public static final String FAVORITES_COUNT_PLUS = "count_plus";
    public static final String FAVORITES_COUNT_MINUS = "count_minus";
    /**
     * The favorites group defines no go-to-cart label; its three values are a subset of the
     * catalog values above.
     */
    public static final String FAVORITES_ADD_TO_CART = "add_to_cart";

    // Фрагмент услуги
    public static final String OFFER_COUNT_PLUS = "count_plus";
    /**
     * The offer group's four values match four of the catalog values exactly, so an offer event
     * and the same catalog event are equal as strings.
     */
    public static final String OFFER_COUNT_MINUS = "count_minus";
    public static final String OFFER_ADD_TO_CART = "add_to_cart";
    public static final String OFFER_GO_TO_CART = "go_to_cart";

    // Чат
    // генерируется, когда нажата кнопка "Обсудить с менеджером"
    public static final String CHAT_OPEN = "open";

    // генерируется, когда нажата кнопка "Обсудить с менеджером" и активна категория чата
    public static final String CHAT_CATEGORY = "category";

    // генерируется, когда приходит уведомление о сообщении в чате
    public static final String CHAT_PUSH_RECEIVED = "push_received";

    // генерируется, когда пользователь пишет на пуш в чат прямо из уведомления
    public static final String CHAT_REPLY_FROM_NOTIFICATION = "reply_from_notification";

    // генерируется, когда нажата кнопка составить заказ из чата
    public static final String CHAT_BUTTON_ORDER = "button_order";

    // генерируется, когда нажата кнопка к списку заказов из чата
    public static final String CHAT_BUTTON_ORDERS = "button_orders";

    // Меню "Еще"
    public static final String MAIN_SERVICE_HISTORY = "main_service_history";
    /**
     * Every value in this block starts with "main_service_" and is the constant name in lower
     * case, so the prefix alone separates them from all other labels in the class.
     */
    public static final String MAIN_SERVICE_FAVORITES = "main_service_favorites";
    public static final String MAIN_SERVICE_PROFILE = "main_service_profile";
    public static final String MAIN_SERVICE_PICKUP = "main_service_pickup";
    public static final String MAIN_SERVICE_CATALOG = "main_service_catalog";
    public static final String MAIN_SERVICE_LAST_ORDER = "main_service_last_order";

    // promo gifts
    /*
Order Form WO Suggested Products should hit  event:
  * 1. "shown" - hit after suggested products exist and shown to user
  * 2. apply - hit every time when user apply suggested product to order
  * 3. applied -hit after order was created successfully, and orderConfirmResult contains selected gift
  * 4. removed - hit every time user REMOVE THE GIFT. It can be 1 or more times
  * */
    public static final String PROMO_GIFT_SHOWN = "hown";
    /**
     * "apply" and "applied" share their first four letters and "applied" does not start with
     * "apply", so code must compare whole strings to tell these two events apart.
     */
    public static final String PROMO_GIFT_APPLY = "apply";
    public static final String PROMO_GIFT_APPLIED = "applied";
    /**
     * PROMO_GIFT_OPEN below has the value "open", the same as CHAT_OPEN, so those two are told
     * apart only by where they are used, not by value.
     */
    public static final String PROMO_GIFT_REMOVED = "removed";

    // подарок добавлен
    public static final String PROMO_GIFT_ADDED = "added";

    // открытие подарка
    public static final String PROMO_GIFT_OPEN = "open";

    // попытка залогиниться, из-за текущего выбранного подарка
    public static final String PROMO_GIFT_NEED_AUTH = "need_auth";

    // нажать на крестик в списке подарков
    public static final String PROMO_GIFT_OPEN_LIST = "open_list";

    // баннеры
    // показ баннера
    public static final String BANNER_SHOWN = "banner_shown";

    // клики на баннер
    public static final String BANNER_CATALOG_CLICKED = "banner_catalog_clicked";
    /**
     * Both click labels start with "banner_" like BANNER_SHOWN and end in "_clicked", which
     * separates clicks from the show event.
     */
    public static final String BANNER_MAIN_PAGE_CLICKED = "banner_main_page_clicked";

    // Финальные события заказа
    public static final String ORDER_FAILED = "failed";
    /**
     * Each quick label is the plain outcome with "quick_" in front, so "success" becomes
     * "quick_success" and an equals check on ORDER_SUCCESS does not match a quick order.
     */
    public static final String ORDER_SUCCESS = "success";
    public static final String ORDER_QUICK_FAILED = "quick_failed";
    public static final String ORDER_QUICK_SUCCESS = "quick_success";

    // получение адреса
    // кнопка получить адрес с карты на форме заказа в самовывозе
    public static final String ORDER_GET_ADDR_FROM_MAP = "get_address_from_map";

    // ввод адреса вручную на форме заказа
    public static final String ORDER_GET_ADDR_MANUALLY = "get_address_manually";

    /*
f_rate_app_dialog_shown - открытие диалога оценки приложения
f_rate_app_agree, f_rate_app_disagree - ответ на диалог оценки
*/
    public static final String RATE_APP_DIALOG_SHOWN = "rate_app_dialog_shown";
    /**
     * These values carry no "f_" prefix, so the prefixed names in the comment above are not equal
     * to them.
     */
    public static final String RATE_APP_AGREE = "rate_app_agree";
    public static final String RATE_APP_DISAGREE = "rate_app_disagree";

    // Push event
    public static final String PUSH_RECEIVED = "received";
    /**
     * SHARING_RECEIVED has the same value as PUSH_RECEIVED, "received", so the two cannot be told
     * apart by value.
     */
    public static final String SHARING_RECEIVED = "received";
    /**
     * The three sharing outcomes, "asked", "accepted" and "canceled", are plain past-tense words
     * not used by any other group.
     */
    public static final String SHARING_ASKED = "asked";
    public static final String SHARING_ACCEPTED = "accepted";
    public static final String SHARING_CANCELED = "canceled";

    // Логин
    public static final String PROFILE_LOGIN = "login";

    // Логаут
    public static final String PROFILE_LOGOUT = "logout";

    // Редактировать данные профиля
    public static final String PROFILE_EDIT = "edit";

    // Регистрация
    public static final String PROFILE_REGISTER = "register";

    // Сброс пароля
    public static final String PROFILE_RESET = "reset";

    // Смотреть историю заказов
    public static final String PROFILE_ORDER_HISTORY = "order_history";

    // Распознавание лекарств
    public static final String IMAGE_CAPTURE_FAIL = "image_capture_fail";
    /**
     * Capture results use the "image_capture_" prefix, backend results end in "_by_backend" and
     * Google results end in "_by_google", so each stage of recognition has its own distinct pair.
     */
    public static final String IMAGE_CAPTURE_OK = "image_capture_ok";
    public static final String IMAGE_QUERY_RECOGNIZED = "query_recognized_by_backend";
    public static final String IMAGE_QUERY_UNRECOGNIZED = "query_unrecognized_by_backend";
    public static final String IMAGE_RECOGNIZED_BY_GOOGLE = "image_recognized_by_google";
    public static final String IMAGE_UNRECOGNIZED_BY_GOOGLE = "image_unrecognized_by_google";

    // Голосовой поиск
    public static final String VOICE_RECOGNIZED = "recognized";
    /**
     * VOICE_RECOGNIZED and VOICE_UNRECOGNIZED equal BARCODE_RECOGNIZED and BARCODE_UNRECOGNIZED,
     * so voice and barcode results are not separable by value.
     */
    public static final String VOICE_UNRECOGNIZED = "unrecognized";

    // Поиск по ШК
    public static final String BARCODE_RECOGNIZED = "recognized";
    /**
     * "unrecognized" contains "recognized", so contains("recognized") is true for both outcomes;
     * only equals tells success from failure.
     */
    public static final String BARCODE_UNRECOGNIZED = "unrecognized";
}
