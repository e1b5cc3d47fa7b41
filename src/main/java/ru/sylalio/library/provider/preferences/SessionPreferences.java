package ru.sylalio.library.provider.preferences;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.native_classes.delivery.Day;
import ru.sylalio.library.model.native_classes.delivery.Delivery;
import ru.sylalio.library.model.native_classes.delivery.Interval;
import ru.sylalio.library.model.native_classes.delivery.Overweight;
import ru.sylalio.library.model.realm_classes.pickup.PointRealm;

/**
 * Данные, которые хранятся в рамках сессии
 * */

public class SessionPreferences {

    /**
     * Nothing in this class saves the fields, so they start over with each new instance.
     */
    private static SessionPreferences instance;

    // Корзина - промо коды, данные от бэкэнда
    public HashMap<String, PromoCodeInfo> promo;
    // искомая точка самовывоза по умолчанию
    public PointRealm selectedSelfDeliveryPoint;
    // Подтверждённая точка самовывоза
    public PointRealm confirmedSelfDeliveryPoint;
    // Выбранная пользователем дата самовывоза
    public Date selfDeliveryDate;
    // Выбор времени связи с клиентом
    public String operatorCallTime;
    // Даты доставки
    public Delivery delivery;
    // Даты доставки обновлены в
    public Date deliveryTimestamp;
    // Индекс выбранной пользователем даты доставки
    public Integer chosenDeliveryDayIndex;
    // Индекс выбранного пользователем интервала
    public Integer chosenDeliveryIntervalIndex;
    // Выбранный день доставки
    public Day chosenDeliveryDay;
    // Выбранный интервал доставки
    public Interval chosenDeliveryInterval;
    // Ответ от сервиса о доставке заказа
    public String responseBody;
    //Вес, на который следует добавить время доставки
    public List<Overweight> overweight;
    // Даты и время для самовывоза с ПВЗ
    public HashMap<String, Date> selfdeliveryDates;
    // Количество сообщений от сервера для юзера
    public int serverMessagesCount;
    // ИД способа доставки
    public String shipping_id;
    // Валидированный Способ доставки, который нужно отправить на сервер
    public String shipping_name;
    // Валидированный POINT Способа доставки, который нужно отправить на сервер
    public String shipping_point;
    // Стоимость доставки
    public int shipping_price;
    // Хранение ид ПВЗ, которые нельзя выбирать
    public Integer[] excludePoints;
    // Сохранении коммента
    public String comment;
    // Сохранении сдачи
    public double need_change;
    /**
     * Starts false for each instance. clearDeliveryData leaves it unchanged.
     */
    public boolean isCartSyncOnceCancelledByUser;
    // Сохранение емейла для поля "Сохранить корзину" в корзине
    public String recoveryEmail;


    /**
     * excludePoints is not set here and stays null until assigned.
     */
    public SessionPreferences() {
        // Хранение инфы по промокодам от бэка
        promo = new HashMap<>();
        // искомая точка самовывоза по умолчанию
        selectedSelfDeliveryPoint = null;
        // Подтверждённая точка самовывоза
        confirmedSelfDeliveryPoint = null;
        // Выбранная пользователем дата самовывоза
        selfDeliveryDate = null;
        // Настройка звонка
        operatorCallTime = null;
        // Даты доставки
        delivery = null;
        // Даты доставки обновлены в
        deliveryTimestamp = new Date(0);
        // Индекс выбранной пользователем даты
        chosenDeliveryDayIndex = null;
        // Индекс выбранного пользователем интервала
        chosenDeliveryIntervalIndex = null;
        // Выбранный пользователем даты
        chosenDeliveryDay = null;
        // Выбранный пользователем интервал
        chosenDeliveryInterval = null;
        // Ответ от сервиса о доставке заказа
        responseBody = null;
        // Вес, на который следует добавить время доставки
        overweight = null;
        // Даты и время для самовывоза с ПВЗ
        selfdeliveryDates = null;
        // Уведомление о сообщениях от сервиса
        serverMessagesCount = 0;
        // The shipping fields start empty, and clearDeliveryData resets them to these same values.
        shipping_id = null;
        shipping_name = null;
        shipping_point = null;
        shipping_price=0;
        // comment starts as an empty string, not null, both here and after clearDeliveryData.
        comment = "";
        need_change = 0;
        // Активность в ручной синхронизации корзины
        isCartSyncOnceCancelledByUser = false;
        // Присвоение е-мейла для корзину для воссоздания
        recoveryEmail = null;
    }

    /**
     * Created on first call, then shared by every caller of getInstance.
     */
    public static SessionPreferences getInstance() {
        if(instance == null) {
            instance = new SessionPreferences();
        }
        return instance;
    }

    /**
     * Clears the user's checkout choices. promo, overweight, responseBody, excludePoints,
     * recoveryEmail, serverMessagesCount and the cart sync flag are kept.
     */
    public void clearDeliveryData(boolean liveSession) {
        //  Информация, переданная от пользователя при оформлении
        delivery = null;
        chosenDeliveryDayIndex = null;
        chosenDeliveryIntervalIndex = null;
        chosenDeliveryDay = null;
        chosenDeliveryInterval = null;
        operatorCallTime= null;
        selectedSelfDeliveryPoint = null;
        confirmedSelfDeliveryPoint = null;
        selfDeliveryDate = null;
        shipping_id = null;
        shipping_name = null;
        shipping_point = null;
        shipping_price = 0;
        comment = "";
        need_change = 0;
        // Дополнительно сбрасываем время обновления доставки и даты самовывоза
        if (liveSession) {
            // Only a live session also drops the fetched schedules. The timestamp goes back to the
            // epoch and the pickup dates to null.
            deliveryTimestamp = new Date(0);
            selfdeliveryDates = null;
        }
    }
}
