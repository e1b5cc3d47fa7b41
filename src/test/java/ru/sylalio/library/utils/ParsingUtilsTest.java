/*
 * Feeds ParsingUtils JSON strings shaped like server answers and checks the User and Delivery
 * objects it builds. The delivery check builds one day with its intervals out of order and one of
 * them repeated. The result therefore shows both the sorting and the removal of duplicates. It
 * then shows two inputs for which parseDelivery returns null.
 */
package ru.sylalio.library.utils;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.model.native_classes.User;
import ru.sylalio.library.model.native_classes.delivery.Delivery;
import ru.sylalio.library.model.native_classes.delivery.Interval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How server answers become users and delivery days. */
@RunWith(AppTestRunner.class)
public class ParsingUtilsTest {

    @Test
    public void userFromWrappedOrBareObjectWithTheGivenTokenWinning() {
        // With a null token argument, the token in the JSON is kept.
        User wrapped = ParsingUtils.parseUser("{\"user\":{\"id\":7,\"name\":\"Анна\",\"token\":\"t1\",\"auth\":true}}", null);
        assertEquals(7, wrapped.getId());
        assertEquals("t1", wrapped.getToken());
        assertTrue(wrapped.isAuth());

        User bare = ParsingUtils.parseUser("{\"id\":8,\"phone\":\"+79001112233\",\"token\":\"t2\"}", "t3");
        assertEquals(8, bare.getId());
        assertEquals("+79001112233", bare.getPhone());
        // A non-null token argument replaces the one in the JSON, so "t3" wins over "t2".
        assertEquals("t3", bare.getToken());
    }

    @Test
    public void deliveryDaysKeepEachIntervalOnceInTimeOrder() {
        String day = "{\"date\":\"2026-12-16T00:00:00.000\",\"intervals\":["
                + interval("18", "22", 300) + "," + interval("09", "13", 200) + "," + interval("18", "22", 300) + "]}";
        Delivery delivery = ParsingUtils.parseDelivery("{\"days\":[" + day + "],"
                + "\"overweight\":[{\"from\":10000,\"to\":20000,\"extra\":150}]}");

        List<Interval> intervals = delivery.getDays().get(0).getIntervals();
        assertEquals(2, intervals.size());
        assertEquals(200, intervals.get(0).getPrice(), 0);
        assertEquals(300, intervals.get(1).getPrice(), 0);
        assertEquals(150, delivery.getOverweight().get(0).getExtra(), 0);
        assertEquals(10000, delivery.getOverweight().get(0).getFrom(), 0);

        // A day whose date is not in the timestamp form and has no intervals yields null. So does
        // an answer with no days at all.
        assertNull(ParsingUtils.parseDelivery("{\"days\":[{\"date\":\"16.12.2026\"}]}"));
        assertNull(ParsingUtils.parseDelivery("{}"));
    }

    private static String interval(String from, String to, int price) {
        // Only the hours vary, so every interval falls on the same date as the day.
        return "{\"price\":" + price + ",\"date_time_from\":\"2026-12-16T" + from + ":00:00.000\","
                + "\"date_time_to\":\"2026-12-16T" + to + ":00:00.000\"}";
    }
}
