/*
 * Fills the shared preferences with contacts and an address before each test, then sets up a cart
 * and the session's delivery choice. Each test calls OrderManager.getOrderDetails and reads the
 * private fields of the result by reflection. The tests change the SessionPreferences singleton
 * directly, just as the interval, comment and pickup screens would.
 */
package ru.sylalio.library.utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.interactor.address.AddressInteractorImpl;
import ru.sylalio.library.interactor.cart.CartInteractorImpl;
import ru.sylalio.library.model.native_classes.OrderDetails;
import ru.sylalio.library.model.native_classes.PromoCodeInfo;
import ru.sylalio.library.model.native_classes.delivery.Delivery;
import ru.sylalio.library.model.realm_classes.AddressRealm;
import ru.sylalio.library.provider.preferences.PreferencesFactory;
import ru.sylalio.library.provider.preferences.SessionPreferences;
import ru.sylalio.library.provider.realm.RealmClientFactory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** What an order carries to the server, from the session, the contacts, the address and the cart. */
@RunWith(AppTestRunner.class)
public class OrderManagerTest {

    private final SessionPreferences sp = SessionPreferences.getInstance();

    @Before
    public void contactsAndAddress() {
        // Region 672 matches the city id and region area of the address below.
        PreferencesFactory.getDefaultPreferences().setRegionCode(672);
        PreferencesFactory.getDefaultPreferences().setContactName("Иван").setContactPhone("+7 (912) 345-67-89")
                .setContactEmail("ivan@example.com");
        AddressRealm address = new AddressRealm();
        address.setCityId(672);
        address.setCityName("Москва");
        address.setStreetId(67201);
        address.setStreetName("Тверская улица");
        address.setBuilding("12");
        address.setApartment(5);
        address.setRegionArea("672");
        AddressInteractorImpl.getInstance().setUserAddress(address);
    }

    @Test
    public void aChosenIntervalGivesTheTimeAndOverFreeFromOnlyTheWeightIsPaid() {
        cart(45); // 4455 rub., 5.4 kg
        chooseInterval(2000);
        PromoCodeInfo promo = new PromoCodeInfo(0, PromoCodeInfo.Type.COMMON, "SALE10");
        sp.promo.put("promo", promo);

        OrderDetails order = OrderManager.getOrderDetails(RuntimeEnvironment.getApplication());
        // The cart of 4455 is over free_from 2000, so the interval's 199 is not charged. Its 5400
        // g falls in the 5000–15000 band, so only the extra 150 is paid.
        assertEquals(150, sent(order, "shipping_price"));
        // The date sent is the chosen day at midnight, while the interval's start goes separately
        // in time_from.
        assertEquals("2030-05-20T00:00:00.000", sent(order, "date"));
        assertEquals(sp.chosenDeliveryInterval.getDateTimeFrom(), sent(order, "time_from"));
        // Only the digits of the formatted phone are sent.
        assertEquals("79123456789", sent(order, "userPhone"));
        assertEquals("Москва, Тверская улица, 12, кв./оф. 5", sent(order, "deliveryAddress"));
        assertEquals(67201, sent(order, "street_id"));
        assertEquals(5, sent(order, "apartment"));
        assertEquals(promo, ((Map<?, ?>) sent(order, "promo")).get("promo"));
        // Building the order takes the promo out of the session.
        assertTrue(sp.promo.isEmpty());
    }

    @Test
    public void underFreeFromOrWithoutItTheIntervalPriceIsAdded() {
        cart(1);
        chooseInterval(2000);
        // A cart of 99 is under free_from 2000, so 199 is charged, and 120 g lies under the 5000 g
        // band, so nothing is added.
        assertEquals(199, sent(OrderManager.getOrderDetails(RuntimeEnvironment.getApplication()), "shipping_price"));
        cart(45);
        chooseInterval(-1);
        // With free_from -1 the interval price is charged even for 4455, and 5400 g adds the
        // band's 150, for a total of 349.
        assertEquals(199 + 150, sent(OrderManager.getOrderDetails(RuntimeEnvironment.getApplication()), "shipping_price"));
    }

    @Test
    public void aWeightOnATiersUpperLimitPaysThatTier() {
        // 125 × 120 = 15000 g sits on the band's upper bound, which the band includes, so the
        // extra is 150.
        cart(125); // 15 kg
        chooseInterval(2000);
        assertEquals(150, sent(OrderManager.getOrderDetails(RuntimeEnvironment.getApplication()), "shipping_price"));
    }

    @Test
    public void withoutAnIntervalTheOperatorIsToAgreeTheTime() {
        cart(1);
        // No delivery interval is chosen here, only courier shipping.
        sp.shipping_id = "smacs:courier";
        sp.comment = "Позвонить\nзаранее ";

        OrderDetails order = OrderManager.getOrderDetails(RuntimeEnvironment.getApplication());
        // The line break in the comment becomes a space and the trailing space is kept before the
        // operator's note is added.
        assertEquals("Позвонить заранее Необходимо уточнить адрес и время доставки! ", sent(order, "comment"));
        assertEquals(0, sent(order, "shipping_price"));
        assertNull(sent(order, "date"));
    }

    @Test
    public void aPickupOrderNamesThePointItsDayAndTheCallTime() {
        cart(1);
        // One pickup point, id 101, is put in the handbook so that the first point of the list is
        // that one.
        RealmClientFactory.getRealmClient().putHandbookFromJson("{\"points\":[{\"id\":101,\"name\":\"Аптека на Тверской\","
                + "\"address\":\"Москва, Тверская улица, 12\",\"info\":\"\",\"time_schedule\":\"08:00-22:00\"}]}");
        sp.shipping_id = "smacs:pickup";
        sp.confirmedSelfDeliveryPoint = RealmClientFactory.getRealmClient().getSelfdeliveryPoints().first();
        sp.selfDeliveryDate = LangUtils.parseTimestamp("2030-05-21T10:00:00.000");
        sp.operatorCallTime = "10:00 - 12:30";

        OrderDetails order = OrderManager.getOrderDetails(RuntimeEnvironment.getApplication());
        // The point goes as its id in text, and the 10:00 pickup time is cut to the day. The
        // address is the point's own, and no city is sent.
        assertEquals("101", sent(order, "shipping_point"));
        assertEquals("2030-05-21T00:00:00.000", sent(order, "date"));
        assertEquals("Москва, Тверская улица, 12", sent(order, "deliveryAddress"));
        assertEquals("10:00 - 12:30", sent(order, "callInterval"));
        assertNull(sent(order, "city"));
    }

    /** The cart as the server sends it: antiseptic at 99 rub., 120 g each. */
    private static void cart(int amount) {
        // Every call replaces the cached cart, which the second test relies on when it goes from 1
        // item to 45. Here 99 × amount is the price and 120 × amount is the weight in grams.
        CartInteractorImpl.getInstance().cacheCart("{\"cart\":{\"items\":[{\"id\":1026,\"name\":\"Антисептик\",\"price\":99,"
                + "\"amount\":" + amount + ",\"timestamp\":\"2030-05-19T10:00:00.000\",\"offer\":{\"id\":1026,"
                + "\"name\":\"Антисептик\",\"price\":99,\"weight\":120,\"active\":true}}]}}");
    }

    /** The first interval of the delivery days the server gave, as the interval screen keeps it. */
    private void chooseInterval(double freeFrom) {
        // One day with one interval priced 199, and one overweight band of 5000–15000 g costing
        // 150. The fields below are set as the interval screen sets them, with the bands copied
        // into the session on their own.
        Delivery delivery = ParsingUtils.parseDelivery("{\"days\":[{\"date\":\"2030-05-20T00:00:00.000\",\"intervals\":[{\"price\":199,"
                + "\"free_from\":" + freeFrom + ",\"date_time_from\":\"2030-05-20T09:00:00.000\",\"date_time_to\":\"2030-05-20T13:00:00.000\"}]}],"
                + "\"overweight\":[{\"from\":5000,\"to\":15000,\"extra\":150}]}");
        sp.shipping_id = "smacs:courier";
        sp.delivery = delivery;
        sp.overweight = delivery.getOverweight();
        sp.chosenDeliveryDayIndex = 0;
        sp.chosenDeliveryIntervalIndex = 0;
        sp.chosenDeliveryDay = delivery.getDays().get(0);
        sp.chosenDeliveryInterval = sp.chosenDeliveryDay.getIntervals().get(0);
    }

    /**
     * A field name that does not exist becomes an AssertionError, so a renamed field fails the
     * test rather than passing silently.
     */
    private static Object sent(OrderDetails order, String name) {
        try {
            Field field = OrderDetails.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(order);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
