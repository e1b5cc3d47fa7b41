/*
 * Feeds backend answers through the parsing and caching code and reads them back sorted. Orders go
 * in one at a time through ParsingUtils.parseAndCacheOrdersHistory and come out of
 * getSortedOrdersHistory newest first. Message pages go in through cacheMessagesFromJson, which
 * returns the whole cached list, so the second call's result already merges both pages. Every
 * answer comes from the BackendRule backend through BackendRule.answer.
 */
package ru.sylalio.library.provider.realm;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

import ru.sylalio.library.AppTestRunner;
import ru.sylalio.library.BackendRule;
import ru.sylalio.library.TestAccounts;
import ru.sylalio.library.model.realm_classes.history.OrderHistoryRealm;
import ru.sylalio.library.model.realm_classes.messages.MessageRealm;
import ru.sylalio.library.provider.api.ServerAPI;
import ru.sylalio.library.provider.api.ServerAPIFactory;
import ru.sylalio.library.utils.ParsingUtils;

import static org.junit.Assert.assertEquals;

/** The order history and the messages come out of Realm newest first, whatever order the backend's answers came in. */
@RunWith(AppTestRunner.class)
public class RealmClientHistoryAndMessagesTest {
    @Rule
    public BackendRule backend = new BackendRule();

    private final ServerAPI server = ServerAPIFactory.getDefaultServerAPIClient();

    @Test
    public void ordersAddedOneByOneOldestFirstAreListedNewestFirst() {
        TestAccounts.signIn("anna@example.com", "secret1");
        Client client = RealmClientFactory.getRealmClient();
        // 50001 is cached before 50002, so a listing in insertion order would put 50001 first; the
        // sort has to reverse it.
        ParsingUtils.parseAndCacheOrdersHistory(BackendRule.answer(l -> server.getOrderHistoryItem(50001, l)), client);
        ParsingUtils.parseAndCacheOrdersHistory(BackendRule.answer(l -> server.getOrderHistoryItem(50002, l)), client);
        List<OrderHistoryRealm> history = client.getSortedOrdersHistory();
        assertEquals(2, history.size());
        assertEquals(50002, history.get(0).getId());
        assertEquals(50001, history.get(1).getId());
    }

    @Test
    public void anOlderPageCachedFirstIsListedAfterTheNewerOne() {
        Client client = RealmClientFactory.getRealmClient();
        // The older page, requested with 20 as its second argument, is cached before the page
        // requested with 0, the opposite of reading order.
        client.cacheMessagesFromJson(BackendRule.answer(l -> server.getMessageHistory("", 20, 20, l)));
        List<MessageRealm> messages = client.cacheMessagesFromJson(BackendRule.answer(l -> server.getMessageHistory("", 0, 20, l)));
        // 23 in all: the newer page's 20 at indices 0 to 19, then the older page's 3 at indices 20
        // to 22.
        assertEquals(23, messages.size()); // a guest's: the news for everybody
        assertEquals("Скидка 10% по промокоду SALE10 до конца месяца.", messages.get(0).getText());
        assertEquals("Советы фармацевта: как хранить лекарства летом.", messages.get(19).getText()); // the newer page's last
        assertEquals("Скидка 5% на товары для мамы и малыша.", messages.get(20).getText());
        assertEquals("Новые поступления витаминов группы B.", messages.get(22).getText());
    }
}
