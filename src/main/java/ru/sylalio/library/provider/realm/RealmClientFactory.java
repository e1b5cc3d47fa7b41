/*
 * Static accessor that returns RealmClient.getInstance() typed as the abstract Client, so callers
 * depend only on that contract.
 */
package ru.sylalio.library.provider.realm;

public class RealmClientFactory {
    public static Client getRealmClient(){
        return RealmClient.getInstance();
    }
}
