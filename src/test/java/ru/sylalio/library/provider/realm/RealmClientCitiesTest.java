/*
 * Checks the Realm client's handbook cache. putHandbookFromJson stores cities with their nested
 * streets, and getCityByName, getCities and getStreets read them back. Each handbook that has a
 * city replaces the stored cities and streets as a whole, while an empty city list leaves the
 * cache as it was.
 */
package ru.sylalio.library.provider.realm;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.model.realm_classes.CityRealm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The cached city and its streets, which the address search reads. */
@RunWith(AppTestRunner.class)
public class RealmClientCitiesTest {

    private final Client client = RealmClientFactory.getRealmClient();

    @Test
    public void aCityIsFoundByTheStartOfItsNameWithItsSearchableStreets() {
        client.putHandbookFromJson("{\"cities\":[{\"id\":672,\"name\":\"Москва\",\"streets\":["
                + "{\"id\":67201,\"name\":\"Тверская улица\"},{\"id\":67205,\"name\":\"улица Щёлковская\"}]}]}");

        // A prefix of the name is enough to find the city; a name that matches no stored city
        // gives null, and so does null.
        CityRealm city = client.getCityByName("Моск");
        assertEquals(672, city.getId());
        assertEquals(2, city.getStreets().size());
        // The stored name is not the JSON one: the ё in "Щёлковская" comes back as е.
        assertEquals("улица Щелковская", city.getStreets().where().equalTo("id", 67205).findFirst().getName());
        // The name_l field matches the lowercase fragment of "Тверская улица", so street search
        // runs against a lower-cased form of the name.
        assertEquals(67201, client.getStreets().where().contains("name_l", "тверская").findFirst().getId());
        assertNull(client.getCityByName("Тверь"));
        assertNull(client.getCityByName(null));
    }

    @Test
    public void aNewCityReplacesTheOldWithItsStreetsAnEmptyListKeepsIt() {
        client.putHandbookFromJson("{\"cities\":[{\"id\":672,\"name\":\"Москва\",\"streets\":[{\"id\":67201,\"name\":\"Тверская улица\"}]}]}");
        client.putHandbookFromJson("{\"cities\":[{\"id\":618,\"name\":\"Санкт-Петербург\",\"streets\":[{\"id\":61801,\"name\":\"Невский проспект\"}]}]}");
        client.putHandbookFromJson("{\"cities\":[]}");

        // After the three writes only the second city and its one street remain: Moscow's street
        // left with Moscow, and the empty list removed nothing.
        assertEquals(1, client.getCities().size());
        assertEquals(618, client.getCities().first().getId());
        assertEquals(1, client.getStreets().size());
        assertEquals(61801, client.getStreets().first().getId());
    }
}
